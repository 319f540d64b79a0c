/*
 * Runs the game's whole front end on one full-screen canvas. A thread started in the constructor
 * paces the frames. It first walks a staged start-up: logo, boot images, splash images, then the
 * menus, saved settings and texts, built over several frames. After that it feeds buffered key
 * presses and releases to the menu tree or to the level panel, then repaints. Key callbacks from
 * the UI thread only record a pending code in static fields, and the loop thread consumes them
 * between frames. The menus are static MenuScreen and MenuButton nodes linked by parent fields,
 * with currentTab as the visible node. Settings persist in one record written by saveGame and read
 * by loadGame, and music plays through a single looping MIDI Player.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/*
 * Klasa główna gry, zawiera głównie menu.
 */
public final class MainCanvas
        extends Canvas {

    /**
     * Y coordinate that paint passes to currentTab.draw for the visible menu.
     */
    public static int menuY;
    /**
     * Passed unchanged to every MenuButton built in loadStage and handleKeyAction.
     */
    public static int spriteSet;
    /**
     * pauseGame clears this; the next key press handled by the loop restarts music (level track if
     * resumeLevelMusic, else track 0) and sets it back to true.
     */
    public static boolean musicStarted = true;
    /**
     * Frame loop; it runs until running is cleared and then destroys the MIDlet itself.
     */
    public Thread loopThread = null;
    public static Yamakasi appInstance;
    public static MainCanvas _mainCanvas;
    /**
     * Anchor value handed to every MenuScreen constructor.
     */
    public static int menuAnchor = 1;
    /**
     * 0 for normal menus; 101 and 102 switch to the link screen, where back (305) returns to the
     * main menu from 101 or shuts down from 102.
     */
    public static int wapState = 0;
    /**
     * 2 while the logo image is up, 0 for menus, 1 while the level panel updates, paints and
     * receives the mapped keys.
     */
    public static int screenState = 0;
    public static Image[] menuImages;
    /**
     * Reset and advanced by the image loaders only when they are called with fullLoad true.
     */
    public static int loadProgress = 0;
    public static int totalImages = 0;
    /**
     * Packed 0xRRGGBB colours that drawGradientBackground blends from the top band to the bottom
     * band.
     */
    public static int bgColorTop = 10267827;
    public static int bgColorBottom = 1976108;
    /**
     * Two menu backgrounds indexed by theme; releaseImages drops them before an adventure is
     * resumed from Continue.
     */
    public static Image[] backgroundImages;
    /**
     * True while a horizontal slide plays; updateScreen counts motionStep up to 6, then flips
     * theme and clears this, and handleKeyAction ignores menu keys meanwhile.
     */
    public static boolean transitioning = false;
    /**
     * Slide direction for paint: true mirrors the percentage so the slide runs from 100 toward 4
     * instead of 0 toward 96.
     */
    public static boolean transitionDir = false;
    public static int motionStep = 0;
    /**
     * Index 0 or 1 into backgroundImages, toggled when each transition ends.
     */
    public static int theme = 0;
    /**
     * When set, the end of the running transition starts level 0 of mode 1 instead of staying in
     * the menu.
     */
    public static boolean isPendingGame = false;
    /**
     * Set when a level starts; confirm screens use it to return to the pause menus rather than to
     * the main menus.
     */
    public static boolean playingLevel = false;
    /**
     * paint moves bounceStep by bounceDir each menu frame and reverses at 4 and 0, so it swings
     * 0,1,2,3,4,3,…,0.
     */
    public static int bounceDir = 1;
    public static int bounceStep = 0;
    /**
     * True when the level list was opened from the scores menu: left and right then switch modes
     * and confirm shows records instead of starting a level.
     */
    public static boolean scoreTabOpened = false;
    /**
     * Decided by pauseGame: whether the restart after a pause plays the level track or menu track
     * 0.
     */
    public static boolean resumeLevelMusic = false;
    /**
     * While true, paint shows drawLevelRecords in place of the level list, and the back key closes
     * it.
     */
    public static boolean detailsOpen = false;
    /**
     * Level whose records are shown; in mode 1 the index equal to the level count stands for the
     * overall adventure record.
     */
    public static int selectedIndex = 0;
    public static boolean detailsSliding = false;
    /**
     * Level whose records slide out while selectedIndex slides in.
     */
    public static int lastSelectedIndex = 0;
    /**
     * Counts down once per paint from detailsSlideSteps; the slide ends when it reaches -5.
     */
    public static int detailsSlidePos = 0;
    public static int detailsSlideSteps = 8;
    /**
     * True when moving to the next record (rows leave to the left), false for the previous one
     * (rows leave to the right).
     */
    public static boolean detailsSlideNext = false;
    /**
     * Stays true until every loadStage step has run; keys are discarded during it.
     */
    public boolean introPhase = true;
    /**
     * True while the splash images cycle; introTick does not advance until it clears.
     */
    public boolean loadingActive = true;
    /**
     * True while the boot images are shown, before the splash set has been loaded.
     */
    public boolean loadingScreen = false;
    /**
     * Stage counter passed to loadStage. Any value above 6 + splashCount marks start-up as
     * finished, and pauseGame and the loop both test for it.
     */
    public int introTick = 0;
    /**
     * Index of the splash image on screen, advanced every 1.5 s.
     */
    public int introIndex = 0;
    /**
     * Start time of the current 1.5 s logo, boot or splash interval.
     */
    public long lastTimeMillis = 0L;
    public static Image[] splash;
    public static Image[] bootImages;
    public static AnimatedSprite images;
    public static int savedVibration = 0;
    /**
     * Extra pixel width for drawProgressBar; setProgress sets it only for the span of one
     * synchronous repaint.
     */
    public int progress = 0;
    public static boolean gameStarted = false;
    /**
     * Number of loaded splash images; every loadStage index is offset by it.
     */
    public int splashCount = 0;
    public String sendingDots = "";
    /**
     * -1 until a language is picked or loaded. At start-up, -1 with several languages makes
     * loadStage open the language menu.
     */
    public static int savedLanguage = -1;
    /**
     * While true, digit keys reach nameInputForm without directional remapping (see map), and
     * paint draws only the form over the background.
     */
    public static boolean nameFormActivate = false;
    public static boolean cheatKTParam = false;
    /**
     * Code of the key held for the active form, or -100 when none; keyPressed sets it and
     * keyReleased resets it.
     */
    public int formKeyCode = -100;
    public NameEntryForm nameInputForm;
    public CodeEntryForm ktParamForm;
    public static Image[] wapImages;
    /**
     * Starts true; loadWapLinks clears it when the link property or its image is missing, which
     * keeps wapItem out of the main menu.
     */
    public boolean wap = true;
    public String[] wapLink;
    /**
     * Set when a link is confirmed, just before shutdown.
     */
    public boolean openWapOnExit = false;
    public int focus = 0;
    /**
     * Number of link entries focus cycles through; loadWapLinks sets it to 1 on success.
     */
    public int wapLinkCount = 0;
    public static GameScreen lvlPanel = null;
    /**
     * Counts paints of the cheat message; it is drawn on even counts and hidden when the count
     * reaches 10.
     */
    public int cheatFlashFrames = 0;
    public boolean cheatKTActive = false;
    public boolean cheatWindow = false;
    public boolean cheatEnabled = false;
    /**
     * Holds the latest digit, star and pound presses, trimmed to the length of the code it is
     * compared with.
     */
    public StringBuffer cheatBuffer = new StringBuffer();
    public static Image splashImage;
    /**
     * Loop condition; shutdown clears it, and the loop thread then destroys and exits the MIDlet.
     */
    public boolean running = true;
    /**
     * Set on every shown frame and by showNotify; pauseGame clears it, so a hide pauses once even
     * though both hideNotify and the loop may call it.
     */
    public boolean wasShown;
    /**
     * Raw code of the press being handled; pauseGame sets -100.
     */
    public static int lastKeyCode = 0;
    /**
     * Hand-off flags between the UI thread and the loop: set by keyPressed or keyReleased,
     * consumed and cleared by the loop.
     */
    public static boolean keyPressPending = false;
    public static boolean keyReleasePending = false;
    /**
     * The visible menu node; menu keys, updates and menu painting all go through it.
     */
    public static MenuScreen currentTab;
    public static MenuButton soundPrompt;
    public static MenuScreen mainMenu;
    public static MenuScreen modeMenu;
    public static MenuScreen gameMenu;
    public static MenuScreen pauseOptionsMenu;
    public static MenuScreen helpMenu;
    public static MenuScreen optionsMenu;
    public static MenuButton exitConfirm;
    public static MenuButton creditsButton;
    public static MenuButton gameExitConfirm;
    public static MenuItem playItem;
    public static MenuItem helpItem1;
    public static MenuItem helpItem2;
    public static MenuItem helpItem3;
    public static MenuItem helpItem4;
    public static MenuItem helpItem5;
    public static MenuItem continueItem;
    public static MenuItem leaveLevelItem;
    public static MenuItem optionsItem;
    public static MenuItem pauseOptionsItem;
    public static MenuItem clearItem;
    public static MenuItem helpItem;
    public static MenuItem creditsItem;
    public static MenuItem scoresItem;
    public static MenuScreen levelSelect;
    public static MenuItem trainingItem;
    public static MenuItem adventureItem;
    public static MenuItem challengeItem;
    public static MenuItem freeRunItem;
    public static MenuItem hintsItem;
    public static MenuItem resetItem;
    public static MenuItem musicItem;
    public static MenuItem restartLevelItem;
    public static MenuButton newGamePrompt;
    public static MenuButton resetPrompt;
    public static MenuButton leaveLevelPrompt;
    public static MenuButton helpPage1;
    public static MenuButton helpPage2;
    public static MenuButton helpPage3;
    public static MenuButton helpPage4;
    public static MenuButton helpPage5;
    public static MenuButton nameEntryScreen;
    public static MenuButton trainingIntro;
    public static MenuButton adventureIntro;
    public static MenuButton challengeIntro;
    public static MenuButton freeRunIntro;
    public static MenuButton modeIntro5;
    public static MenuButton lockedLevelInfo;
    public static MenuItem wapItem;
    public static MenuItem exitItem;
    public static MenuItem volumeItem;
    public static MenuItem vibrationItem;
    public static MenuScreen languageMenu;
    public static MenuItem[] menuItems;
    public static MenuItem languageMenuItem;
    public static MenuScreen scoreMenu;
    public static MenuButton submitPrompt;
    public static MenuButton sendingScreen;
    public static MenuButton resultOkButton;
    public static MenuButton resultFailedButton;
    public static MenuButton clearPrompt;
    /**
     * Shared generator behind randomRange.
     */
    public static Random random = new Random();
    /**
     * Last track passed to playMusic, stored even when volume is 0 and nothing plays.
     */
    public static byte currentMusic = -1;
    /**
     * The only live player; stopMusic closes it before playMusic creates the next one.
     */
    public static Player musicPlayer = null;
    public ScoreSender scoreSender;
    private Thread sendThread;
    /**
     * Reply text stored by setStatusText; updateScreen reads it once scoreReplyPending is set.
     */
    public String scoreReply;
    public boolean scoreReplyPending = false;

    /**
     * Stores the MIDlet and this canvas in statics and makes the canvas current. The logo screen
     * is used if s.png loads; otherwise the boot images load at once. A missing or broken logo is
     * caught and simply skipped.
     */
    public MainCanvas(Yamakasi mlt) {
        setFullScreenMode(true);
        appInstance = mlt;
        _mainCanvas = this;

        appInstance.display.setCurrent(this);
        try {
            splashImage = Image.createImage(getClass().getResourceAsStream("s.png"));
        } catch (Exception ex) {
        }
        if (splashImage != null) {
            screenState = 2;
        } else {
            loadBootImages();
        }

        lastTimeMillis = System.currentTimeMillis();
        // Level panel sized for the fixed 176x208 layout that every drawing call here assumes.
        lvlPanel = new GameScreen(appInstance, 176, 208);
        wapState = 0;
        nameFormActivate = false;
        cheatKTParam = false;

        // Frame loop. Each shown frame runs one start-up step or handles the pending press,
        // updates, handles the pending release, and repaints synchronously. While the canvas is
        // hidden it pauses once, then polls every 500 ms.
        loopThread = new Thread() {
            private long lastTime;
            public long elapsed;

            public final void run() {
                lastTime = System.currentTimeMillis() - 100L;
                wasShown = true;
                lastTimeMillis = System.currentTimeMillis();
                lastTime = System.currentTimeMillis();
                while (running) {
                    if (isShown()) {
                        elapsed = System.currentTimeMillis() - lastTime;
                        // Menus and start-up run at about 20 frames per second: the thread sleeps
                        // what is left of 50 ms since the last frame ended. For example, 35 ms of
                        // work gives a 15 ms sleep.
                        if (screenState != 1) {
                            try {
                                if (50L - elapsed > 0L) {
                                    Thread.sleep(50L - elapsed);
                                }
                            } catch (InterruptedException _ex) {
                            }
                        } else {
                            // In a level the thread first sleeps 10 ms, then pads using the
                            // elapsed value taken before that sleep. For example, with 8 ms
                            // elapsed it sleeps 10 ms and then 12 ms more (20 - 8), or 292 ms more
                            // in slow motion.
                            try {
                                Thread.sleep(10L);
                            } catch (InterruptedException _ex) {
                            }
                            if (lvlPanel.slowMotion) {
                                try {
                                    if (300L - elapsed > 0L) {
                                        Thread.sleep(300L - elapsed);
                                    }
                                } catch (InterruptedException _ex) {
                                }
                            } else {
                                try {
                                    if (elapsed < 20L) {
                                        Thread.sleep(20L - elapsed);
                                        elapsed = 20L;
                                    }
                                } catch (InterruptedException _ex) {
                                }
                            }
                        }
                        lastTime = System.currentTimeMillis();
                        wasShown = true;

                        // After 1.5 s of logo, switch to state 0 and start the boot images; the
                        // logo image is dropped for collection.
                        if (screenState == 2) { //Pokazuje logo firmy
                            if (System.currentTimeMillis() - lastTimeMillis > 1500L) {
                                screenState = 0; //Ekran menu
                                loadBootImages();
                                lastTimeMillis = System.currentTimeMillis();
                                splashImage = null;
                            }
                        } else if (!loadingScreen) {
                            // loadStage is called every frame, but introTick grows only once
                            // loadingActive is false, because && skips the ++. With splashCount 3,
                            // ticks 0–2 load nothing and ticks 3–9 run the seven stages. The
                            // increment to 10 then ends introPhase, and the check below starts
                            // normal handling in that same frame.
                            if (introPhase) {
                                loadStage(introTick);
                                if (!loadingActive && ++introTick > 6 + splashCount) {
                                    introPhase = false;
                                }
                                // Presses made during start-up are discarded, so none is handled
                                // once menus appear.
                                keyPressPending = false;
                                keyReleasePending = false;
                            }
                            // Each splash image is held 1.5 s. With 3 images, indices 0 and 1
                            // advance and index 2 ends the splash phase after its own 1.5 s.
                            if (loadingActive && System.currentTimeMillis() - lastTimeMillis > 1500L) {
                                if (introIndex + 1 >= splashCount) {
                                    loadingActive = false;
                                } else {
                                    introIndex++;
                                    lastTimeMillis = System.currentTimeMillis();
                                }
                            }
                        } else if (System.currentTimeMillis() - lastTimeMillis > 1500L) {
                            //Ładuje ekran
                            splash = loadImageSet("/s", false);
                            // The splash set is loaded only after the boot images have shown for
                            // 1.5 s. A missing set skips the splash phase, and splashCount stays
                            // 0.
                            if (splash == null) {
                                loadingActive = false;
                            } else {
                                splashCount = splash.length;
                            }
                            loadingScreen = false;
                            lastTimeMillis = System.currentTimeMillis();
                        }

                        if (introTick > 6 + splashCount) {// po introPhase zaczyna się pętla
                            // The first press after a pause restarts the music before the key
                            // itself is handled.
                            if (keyPressPending) {
                                if (!musicStarted) {
                                    playMusic(resumeLevelMusic ? GameScreen.musicTrack : 0);
                                    musicStarted = true;
                                }
                                handleKeyAction();
                                keyPressPending = false;
                            }
                            updateScreen();
                            // Releases are handled after updateScreen, so a press and release in
                            // the same frame still give the update one frame with the key down.
                            if (keyReleasePending) {
                                forwardKey();
                                keyReleasePending = false;
                            }
                        }
                        // repaint plus serviceRepaints paints synchronously, so each frame is
                        // drawn before the next sleep begins.
                        repaint();
                        serviceRepaints();
                        continue;
                    }
                    // The first frame seen hidden pauses; wasShown stops it from repeating on
                    // later polls.
                    if (wasShown) {
                        pauseGame();
                    }
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException _ex) {
                    }
                }
                // Reached only after shutdown clears running; the MIDlet is destroyed from this
                // thread.
                appInstance.destroyApp(true);
                appInstance.notifyDestroyed();
            }
        };
        loopThread.start();
    }

    /**
     * Pauses sound and input when the canvas is hidden and records what should resume. Menu and
     * level work happens only once start-up is done, since menus and music do not exist before.
     */
    public final void pauseGame() {
        if (introTick > 6 + splashCount) {
            stopMusic();
            // Synthesizes the release of the last key and forwards it now, because the loop stops
            // handling keys while hidden and a held key would otherwise stay down.
            keyReleased(lastKeyCode);
            if (lastKeyCode != 0) {
                forwardKey();
            }
            musicStarted = false;
            // Phase 3 resumes menu music. Phase 2 resumes level music only while entering a level,
            // and phase 5 or phase 1 with menuMode 1, 3, 5 or 6 resume it. Any other phase also
            // resumes it but first opens the in-game menu and leaves state 1, so play comes back
            // paused.
            if (screenState == 1) {
                if (GameScreen.phase != 3) {
                    if (GameScreen.phase == 2) {
                        resumeLevelMusic = GameScreen.enteringLevel;
                    } else if (GameScreen.phase == 5) {
                        resumeLevelMusic = true;
                    } else if ((GameScreen.phase == 1)
                            && ((GameScreen.menuMode == 5) || (GameScreen.menuMode == 3) || (GameScreen.menuMode == 6) || (GameScreen.menuMode == 1))) {
                        resumeLevelMusic = true;
                    } else {
                        resumeLevelMusic = true;
                        currentTab = gameMenu;
                        currentTab.enter();
                        screenState = 0;
                    }
                } else {
                    resumeLevelMusic = false;
                }
            } else {
                // In the menus, level music resumes only when the pause menu was showing.
                resumeLevelMusic = currentTab == gameMenu;
            }
        }
        // Display.vibrate(0) stops any vibration still running.
        appInstance.display.vibrate(0);
        wasShown = false;
        // Clears every pending key so nothing pressed before the hide is acted on after return.
        lastKeyCode = -100;
        formKeyCode = -100;
        keyPressPending = false;
        keyReleasePending = false;
    }

    /**
     * Platform callback when the canvas leaves the screen; wasShown keeps it from pausing a second
     * time after the loop has already done so.
     */
    public final void hideNotify() {
        if (wasShown) {
            pauseGame();
        }
    }

    /**
     * Only marks the canvas shown; music restarts on the next handled key press through
     * musicStarted.
     */
    public final void showNotify() {
        wasShown = true;
    }

    /**
     * Saves first, then lets the loop end after its current frame; the loop thread then calls
     * destroyApp and notifyDestroyed.
     */
    private void shutdown() {
        saveGame();
        running = false;
        stopMusic();
    }

    /**
     * Per-frame logic, called by the loop after any pending press. It feeds the active text form,
     * animates the sending dots, applies a finished score reply, then runs either the menu or
     * transition step or the level update.
     */
    public final void updateScreen() {
        // Each frame the forms receive the held key code, or -100 once it is released.
        if (nameFormActivate) {
            nameInputForm.update(formKeyCode);
        }
        if (cheatKTParam) {
            ktParamForm.update(formKeyCode);
        }
        // animated dots while the score is being sent
        if (currentTab == sendingScreen) {
            // The dots string grows by one each frame and resets when it reaches five characters,
            // so it shows "", ".", "..", "...", "...." in turn.
            sendingDots = sendingDots + ".";
            if (sendingDots.compareTo(".....") == 0) {
                sendingDots = "";
            }
        }
        if (scoreReplyPending) {
            // An exact match with the fixed success reply shows resultOkButton; any other reply
            // shows resultFailedButton.
            currentTab = scoreReply.compareTo("INF/Wynik zostal wprowadzony.") == 0 ? resultOkButton : resultFailedButton;
            currentTab.enter();
            scoreReplyPending = false;
        }
        if (screenState == 0) { //Menu
            // Outside a transition, the current menu updates itself.
            if (!transitioning) {
                currentTab.update();
                return;
            }
            // motionStep 0–5 advances by one per frame; the frame that finds it at 6 ends the
            // slide, so a slide lasts seven frames.
            if (motionStep < 6) {
                motionStep++;
                return;
            }
            // x ^= x sets it to 0 ready for the next slide; the same idiom recurs below.
            motionStep ^= motionStep;
            transitioning = false;
            theme ^= 1;
            // A game queued for after the slide starts here: mode 1, level 0, and the loop
            // switches to level updates.
            if (isPendingGame) {
                isPendingGame = false;
                GameScreen.setMode(1);
                gameStarted = true;
                screenState = 1;
                playingLevel = true;
                lvlPanel.prepareLevel(GameScreen.getMode(), 0);
                return;
            }
        } else {
            lvlPanel.update();
        }
    }

    /**
     * Runs on the UI thread. Only the first press before the loop consumes it is recorded for
     * handling, but every press still feeds the cheat buffer.
     */
    public final void keyPressed(int keyCode) {
        if (!keyPressPending) {
            keyPressPending = true;
            lastKeyCode = keyCode;
        }
        // Any key closes the cheat message and clears the one-press cheatKTActive flag.
        cheatWindow = false;
        if (cheatKTActive) {
            cheatKTActive = false;
        }
        // Drops the oldest character once the buffer is as long as the code. For example, when it
        // holds seven characters, the eighth press first removes the first one.
        if (cheatBuffer.toString().length() >= "5562350".length()) {
            cheatBuffer.delete(0, 1);
        }
        // 48–57, 35 and 42 are the MIDP KEY_NUM0–KEY_NUM9, KEY_POUND and KEY_STAR codes; other
        // keys add nothing to the buffer.
        if (keyCode == 49) {
            cheatBuffer.append("1");
        } else if (keyCode == 50) {
            cheatBuffer.append("2");
        } else if (keyCode == 51) {
            cheatBuffer.append("3");
        } else if (keyCode == 52) {
            cheatBuffer.append("4");
        } else if (keyCode == 53) {
            cheatBuffer.append("5");
        } else if (keyCode == 54) {
            cheatBuffer.append("6");
        } else if (keyCode == 55) {
            cheatBuffer.append("7");
        } else if (keyCode == 56) {
            cheatBuffer.append("8");
        } else if (keyCode == 57) {
            cheatBuffer.append("9");
        } else if (keyCode == 48) {
            cheatBuffer.append("0");
        } else if (keyCode == 35) {
            cheatBuffer.append("#");
        } else if (keyCode == 42) {
            cheatBuffer.append("*");
        }
        // A match toggles cheatEnabled and opens the message window that paint flashes; the buffer
        // is not cleared, so one further matching sequence toggles it back.
        if (cheatBuffer.toString().equals("5562350")) {
            cheatKTActive = !cheatKTActive;

            if (!cheatEnabled) {
                enableCode();
            } else {
                disableCode();
            }
        }
        // An active form gets the raw key code to act on in updateScreen.
        if (nameFormActivate || cheatKTParam) {
            formKeyCode = keyCode;
        }
    }


    /**
     * Records one release per loop frame. Active forms are told at once that the key is up, and
     * formKeyCode returns to -100.
     */
    public final void keyReleased(int keyCode) {
        if (!keyReleasePending) {
            keyReleasePending = true;
            if (nameFormActivate) {
                nameInputForm.release();
                formKeyCode = -100;
            }
            if (cheatKTParam) {
                ktParamForm.release();
                formKeyCode = -100;
            }
        }
    }

    /**
     * Handles the pending press on the loop thread using the mapped code: 302 and 303 are the left
     * and right actions, 305 is back, and 299 or 304 confirm. In the menu state the checks run in
     * a fixed priority order: transition, link screen, name form, code form, left, right, back,
     * other keys, then confirm per screen. Outside the menus the key goes straight to GameScreen.
     */
    public final void handleKeyAction() {
        int key = map(lastKeyCode);
        if (screenState == 0) {
            // Menu keys are ignored while a slide plays.
            if (transitioning) {
                return;
            }
            // On the link screen, confirm leaves the app with openWapOnExit set when the focused
            // link exists, and does nothing otherwise.
            if (((wapState == 101) || (wapState == 102)) && ((key == 299) || (key == 304))) {
                if (wapLink[focus] != null) {
                    openWapOnExit = true;
                    shutdown();
                }
                return;
            }
            if ((wapState == 101) || (wapState == 102)) {
                if ((wapImages[focus] != null) && (key == 302)) {
                    // Left and right wrap focus. With wapLinkCount 1 it stays at 0.
                    focus = (focus > 0) ? (focus - 1) : (wapLinkCount - 1);
                }
                if (key == 303) {
                    focus = (focus < wapLinkCount - 1) ? (focus + 1) : 0;
                }
                if (wapState == 101) {
                    if (key == 305) {
                        transitioning = true;
                        transitionDir = true;
                        motionStep ^= motionStep;
                        wapState = 0;
                        currentTab = mainMenu;
                        currentTab.enter();
                    }
                } else if (wapState == 102) {
                    if (key == 305) {
                        shutdown();
                    }
                }
                return;
            }
            if (nameFormActivate) {
                // Back with an empty name leaves the form and returns to the level records.
                if ((key == 305) && (nameInputForm.text.length() == 0)) {
                    nameInputForm.cursor = 0;
                    nameInputForm.blink = 0;
                    nameFormActivate = false;
                    detailsOpen = true;
                    currentTab = levelSelect;
                    currentTab.enter();
                    return;
                }
                // 304 submits the name only when it is non-empty: the sending screen opens and the
                // upload starts on its own thread.
                if (key == 304) {
                    if (nameInputForm.text.length() == 0) {
                        return;
                    }
                    nameFormActivate = false;
                    currentTab = sendingScreen;
                    currentTab.enter();
                    sendScore();
                    return;
                }
                // Any other key edits the text; enter() refreshes the screen around it.
                nameInputForm.handleKey(lastKeyCode);
                currentTab.enter();
                return;
            }
            if (cheatKTParam) {
                // Back on an empty code, or 304, leaves the code form for the mode menu.
                if ((key == 305) && (ktParamForm.text.length() == 0)) {
                    cheatKTParam = false;
                    ktParamForm.cursor = 0;
                    ktParamForm.blink = 0;
                    currentTab = modeMenu;
                    currentTab.enter();
                    return;
                }
                if (key == 304) {
                    cheatKTParam = false;
                    currentTab = modeMenu;
                    currentTab.enter();
                    return;
                }
                ktParamForm.handleKey(lastKeyCode);
                currentTab.enter();
                return;
            }
            if (key == 302) {
                // In the records view, left moves to the previous record and starts the slide; it
                // is ignored while a slide is running.
                if ((currentTab == levelSelect) && (scoreTabOpened)) {
                    if (detailsOpen) {
                        if (!detailsSliding) {
                            lastSelectedIndex = selectedIndex;
                            selectedIndex--;
                            if (selectedIndex < 0) {
                                // Wraps below 0. In mode 1 with 10 levels it goes to 10, the
                                // overall record entry; in other modes it goes to 9.
                                selectedIndex = GameScreen.levelNameIds[GameScreen.gameMode].length;
                                if (GameScreen.gameMode != 1) {
                                    selectedIndex--;
                                }
                            }
                            detailsSliding = true;
                            detailsSlidePos = detailsSlideSteps;
                            detailsSlideNext = false;
                            return;
                        }
                    } else {
                        // Without open records, left switches the list's mode: mode 2 becomes 1,
                        // and any other mode becomes 2.
                        GameScreen.setMode(GameScreen.getMode() == 1 || GameScreen.getMode() != 2 ? 2 : 1);
                        buildLevelList();
                    }
                    return;
                }
                if ((currentTab == optionsMenu) || (currentTab == pauseOptionsMenu)) {
                    MenuItem curItem = currentTab.selectedItem();
                    // Left lowers the volume. At 0 the music stops; otherwise the current track
                    // restarts at the new level.
                    if (curItem == volumeItem) {
                        volumeItem.value -= 1;
                        if (volumeItem.value <= 0) {
                            volumeItem.value = 0;
                            stopMusic();
                        } else {
                            playMusic(currentTab == pauseOptionsMenu ? GameScreen.musicTrack : 0);
                        }
                    }
                    // Music choice cycles 2, 1, 0 going left and plays at once in the pause menu.
                    if (curItem == musicItem) {
                        musicItem.value -= 1;
                        if (musicItem.value < 0) {
                            musicItem.value = 2;
                        }
                        GameScreen.musicTrack = musicItem.value;
                        if (currentTab == pauseOptionsMenu) {
                            playMusic(GameScreen.musicTrack);
                        }
                        saveGame();
                        return;
                    }
                    if (curItem == vibrationItem) {
                        // Vibration value 0 means on, because vibrate() acts only on 0. Turning it
                        // on gives a 300 ms buzz as feedback.
                        if (vibrationItem.value == 1) {
                            vibrationItem.value = 0;
                            vibrate();
                        } else {
                            vibrationItem.value = 1;
                        }
                        saveGame();
                    }
                    if (curItem == hintsItem) {
                        // hintsEnabled takes the meaning of the old value before the flip, so
                        // value 0 means hints on. For example, 1 → hints on, and the value becomes
                        // 0.
                        GameScreen.hintsEnabled = hintsItem.value == 1 ? true : false;
                        if (hintsItem.value == 1) {
                            hintsItem.value = 0;
                        } else {
                            hintsItem.value = 1;
                        }
                    }
                    saveGame();
                    return;
                }
            }
            if (key == 303) {
                if ((currentTab == levelSelect) && (scoreTabOpened)) {
                    if (detailsOpen) {
                        if (!detailsSliding) {
                            lastSelectedIndex = selectedIndex;
                            selectedIndex++;
                            // Wraps past the end. In mode 1 with 10 levels, index 11 becomes 0, so
                            // 10 shows the overall record; in other modes, 10 becomes 0.
                            if (selectedIndex == GameScreen.levelNameIds[GameScreen.gameMode].length + (GameScreen.gameMode == 1 ? 1 : 0)) {
                                selectedIndex ^= selectedIndex;
                            }
                            detailsSliding = true;
                            detailsSlidePos = detailsSlideSteps;
                            detailsSlideNext = true;
                            return;
                        }
                    } else {
                        // Without open records, right switches the list's mode: mode 1 becomes 2,
                        // and any other mode becomes 1.
                        GameScreen.setMode(GameScreen.getMode() == 1 ? 2 : 1);
                        buildLevelList();
                    }
                    return;
                }
                if ((currentTab == optionsMenu) || (currentTab == pauseOptionsMenu)) {
                    MenuItem curItem = currentTab.selectedItem();
                    if (curItem == volumeItem) {
                        volumeItem.value += 1;
                        // Right raises the volume and stops one below valueCount, restarting the
                        // track only when the value changed.
                        if (volumeItem.value == volumeItem.valueCount) {
                            volumeItem.value -= 1;
                        } else {
                            playMusic(currentTab == pauseOptionsMenu ? GameScreen.musicTrack : 0);
                        }
                    }
                    if (curItem == musicItem) {
                        musicItem.value += 1;
                        // Music choice wraps to 0 at valueCount.
                        if (musicItem.value >= musicItem.valueCount) {
                            musicItem.value = 0;
                        }
                        GameScreen.musicTrack = musicItem.value;
                        if (currentTab == pauseOptionsMenu) {
                            playMusic(GameScreen.musicTrack);
                        }
                        saveGame();
                        return;
                    }
                    if (curItem == vibrationItem) {
                        if (vibrationItem.value == 1) {
                            vibrationItem.value = 0;
                            vibrate();
                        } else {
                            vibrationItem.value = 1;
                        }
                        saveGame();
                    }
                    if (curItem == hintsItem) {
                        GameScreen.hintsEnabled = hintsItem.value == 1 ? true : false;
                        if (hintsItem.value == 1) {
                            hintsItem.value = 0;
                        } else {
                            hintsItem.value = 1;
                        }
                    }
                    saveGame();
                    return;
                }
            }
            if (key == 305) {
                // Back is blocked on the first-launch language menu, so a language must be picked.
                if ((currentTab == languageMenu) && (currentTab.parent == soundPrompt)) {
                    return;
                }
                if ((currentTab == languageMenu) && (currentTab.parent == optionsMenu)) {
                    transitioning = true;
                    transitionDir = true;
                    motionStep ^= motionStep;
                }
                // Back first closes the records view and stays in the level list.
                if (detailsOpen) {
                    detailsOpen = false;
                    levelSelect.refresh();
                    return;
                }
                if ((currentTab == levelSelect) || (currentTab == newGamePrompt)) {
                    transitioning = true;
                    transitionDir = true;
                    motionStep ^= motionStep;
                }
                if ((currentTab != mainMenu) && (currentTab != gameMenu)) {
                    // For prompt screens, the checks below only choose the slide and the parent
                    // that the button's own onKey returns to.
                    if (currentTab instanceof MenuButton) {
                        if ((currentTab == trainingIntro) || (currentTab == adventureIntro) || (currentTab == challengeIntro)
                                || (currentTab == freeRunIntro) || (currentTab == modeIntro5)) {
                            transitioning = true;
                            transitionDir = true;
                            motionStep ^= motionStep;
                        }
                        // Leaving credits slides only when theme is not 0; help pages always slide
                        // back to the help menu.
                        if (((currentTab == creditsButton) && (theme != 0)) || (currentTab.parent == helpMenu)) {
                            transitioning = true;
                            transitionDir = true;
                            motionStep ^= motionStep;
                        } else if (!playingLevel && ((currentTab == resetPrompt) || (currentTab == clearPrompt))) {
                            transitioning = true;
                            transitionDir = true;
                            motionStep ^= motionStep;
                        }
                        // Back from the submit prompt or the result screens reopens the records
                        // view in the level list.
                        if ((currentTab != submitPrompt) && (currentTab != resultFailedButton) && (currentTab != resultOkButton)) {
                            // The sending screen cannot be left while an upload is running.
                            if (currentTab == sendingScreen) {
                                return;
                            }
                            // The clear and exit prompts are shared by the main and in-game menus,
                            // so their parent is set from playingLevel just before onKey leaves to
                            // it.
                            if (currentTab == clearPrompt) {
                                currentTab.parent = playingLevel ? pauseOptionsMenu : optionsMenu;
                            } else if (currentTab == exitConfirm) {
                                if (playingLevel) {
                                    currentTab.parent = gameMenu;
                                } else {
                                    transitioning = true;
                                    transitionDir = true;
                                    motionStep ^= motionStep;
                                    currentTab.parent = mainMenu;
                                }
                            }
                            if ((currentTab == soundPrompt) && (theme == 1)) {
                                transitioning = true;
                                transitionDir = true;
                                motionStep ^= motionStep;
                            }
                            currentTab.onKey(key);
                            return;
                        }
                        detailsOpen = true;
                        currentTab = levelSelect;
                        return;
                    }
                    // A menu screen returns to its parent. The level list opened from scores
                    // returns to the scores menu instead of the mode menu.
                    if (currentTab.parent != null) {
                        currentTab = (currentTab == levelSelect) && scoreTabOpened ? scoreMenu : currentTab.parent;
                    }
                    currentTab.enter();
                    return;
                }
                // Back in the in-game menu resumes the level.
                if (currentTab == gameMenu) {
                    screenState = 1;
                    return;
                }
                // Back in the main menu jumps to its last item, the exit entry, and scrolls so
                // that it is visible.
                currentTab.selected = (currentTab.items.size() - 1);
                if (currentTab.isScrollable()) {
                    int step = 0;
                    // Scroll moves up one row at a time until all rows fit above the soft keys.
                    // For example, with 10 rows of 20 px and a 20 px key image, 200 > 186, so
                    // scroll becomes -20 and 180 fits.
                    while (currentTab.scroll + currentTab.items.size() * currentTab.selectedItem().rowHeight
                            > 208 - menuImages[0].getHeight() - 2) {
                        currentTab.scroll = 0 - step * currentTab.selectedItem().rowHeight;
                        step++;
                    }
                }
                currentTab.enter();
                return;
            }
            // Keys other than confirm go to the menu, such as moving the selection, except while
            // records are open.
            if ((key != 299) && (key != 304)) {
                if (detailsOpen) {
                    return;
                }
                currentTab.onKey(key);
                return;
            }
            // Picking a language reloads texts. On first launch it moves on to the sound prompt;
            // from options it slides back, keeps the selection (option 100) and clears gameStarted
            // after calling GameBase.clearMapData.
            if (currentTab == languageMenu) {
                chooseLanguage(currentTab.selected);
                if (currentTab.parent != optionsMenu) {
                    setScreen(soundPrompt, null, 0);
                } else {
                    GameBase.clearMapData();
                    System.gc();
                    gameStarted = false;
                    transitioning = true;
                    transitionDir = true;
                    motionStep ^= motionStep;
                    setScreen(currentTab.parent, null, 100);
                }
                saveGame();
                return;
            }
            // Confirm on the exit prompt ends the app.
            if (currentTab == exitConfirm) {
                shutdown();
                return;
            }
            if (currentTab == submitPrompt) {
                // The submit prompt opens the name form pre-filled with the stored player name.
                nameInputForm.reset();
                for (int i = 0; i < GameScreen.playerName.length(); i++) {
                    nameInputForm.addChar(GameScreen.playerName.charAt(i));
                }
                nameInputForm.finishInput();
                nameFormActivate = true;
                currentTab = nameEntryScreen;
                currentTab.enter();
                repaint();
                serviceRepaints();
                return;
            }
            // Confirm while records are open moves to the submit prompt for that level, with back
            // leading to the level list.
            if (detailsOpen) {
                detailsOpen = false;
                currentTab = submitPrompt;
                currentTab.enter();
                currentTab.parent = levelSelect;
            }
            // Confirm on the sound prompt switches music on at volume 3 (level 60 in playMusic)
            // and opens the main menu.
            if (currentTab == soundPrompt) {
                if ((key == 304) || (key == 299)) {
                    volumeItem.value = 3;
                    playMusic(0);
                    musicStarted = true;
                } else if (key == 305) {
                    volumeItem.value = 0;
                }
                if (theme == 1) {
                    transitioning = true;
                    transitionDir = true;
                    motionStep ^= motionStep;
                }
                setScreen(mainMenu, null, 0);
                return;
            }
            // Clearing scores, like the reset below, returns to whichever options menu it came
            // from and sets the selection to 0.
            if (currentTab == clearPrompt) {
                GameScreen.clearScores();
                if (playingLevel) {
                    currentTab.parent = pauseOptionsMenu;
                } else {
                    transitioning = true;
                    transitionDir = true;
                    motionStep ^= motionStep;
                    currentTab.parent = optionsMenu;
                }
                setScreen(clearPrompt.parent, clearPrompt.parent.parent, 0);
                return;
            }
            if (currentTab == resetPrompt) {
                GameScreen.resetAllProgress();
                if (playingLevel) {
                    currentTab.parent = pauseOptionsMenu;
                } else {
                    transitioning = true;
                    transitionDir = true;
                    motionStep ^= motionStep;
                    currentTab.parent = optionsMenu;
                }
                setScreen(resetPrompt.parent, resetPrompt.parent.parent, 0);
                return;
            }
            // Leaving the level is handed to the level panel.
            if (currentTab == leaveLevelPrompt) {
                lvlPanel.returnToMainMenu(true, false);
                return;
            }
            MenuItem activeItem = currentTab.selectedItem();
            if (activeItem == scoresItem) {
                // Scores opens the mode list in score mode; Play clears that mode.
                scoreTabOpened = true;
                activeItem.activate(scoreMenu);
                return;
            }
            if (activeItem == playItem) {
                scoreTabOpened = false;
            }
            if ((currentTab != trainingIntro) && (currentTab != challengeIntro) && (currentTab != freeRunIntro) && (currentTab != modeIntro5)) {
                // The adventure intro asks before overwriting saved progress (nextLevel != 0);
                // otherwise it starts level 0 of mode 1 at once.
                if (currentTab == adventureIntro) {
                    if (GameScreen.nextLevel != 0) {
                        newGamePrompt.refresh();
                        newGamePrompt.scroll = 0;
                        setScreen(newGamePrompt, newGamePrompt.parent, 0);
                        return;
                    }
                    GameScreen.resetProgressFlags();
                    GameScreen.setMode(1);
                    gameStarted = true;
                    screenState = 1;
                    playingLevel = true;
                    lvlPanel.prepareLevel(GameScreen.getMode(), 0);
                    return;
                }
                // Confirming the new-game prompt resets progress flags and starts adventure level
                // 0.
                if (currentTab == newGamePrompt) {
                    GameScreen.resetProgressFlags();
                    GameScreen.setMode(1);
                    gameStarted = true;
                    screenState = 1;
                    playingLevel = true;
                    lvlPanel.prepareLevel(GameScreen.getMode(), 0);
                    return;
                }
                if (activeItem == null) {
                    return;
                }
                if ((currentTab != scoreMenu) && (currentTab != modeMenu)) {
                    if (currentTab == levelSelect) {
                        // Finds the index of the chosen item in the level list by identity.
                        for (int i = 0; i < levelSelect.items.size(); i++) {
                            if (activeItem == levelSelect.items.elementAt(i)) {
                                if (scoreTabOpened) {
                                    if (!detailsOpen) {
                                        selectedIndex = i;
                                        // Records view starts on that level, with
                                        // lastSelectedIndex one behind it, wrapping. For example,
                                        // i = 0 in an 11-item list gives 10.
                                        lastSelectedIndex = (i > 0 ? i : levelSelect.items.size()) - 1;
                                        detailsOpen = true;
                                    }
                                    return;
                                }
                                // An unlocked level starts at that index. A locked one shows an
                                // info screen built from lockedInfoIds, whose text id is 130 plus
                                // the entry.
                                if (activeItem.enabled) {
                                    gameStarted = true;
                                    screenState = 1;
                                    playingLevel = true;
                                    lvlPanel.prepareLevel(GameScreen.getMode(), i);
                                    return;
                                }
                                lockedLevelInfo = new MenuButton(130 + GameScreen.lockedInfoIds[GameScreen.gameMode][i], levelSelect, spriteSet, 1, 5, true);
                                setScreen(lockedLevelInfo, levelSelect, 0);
                                return;
                            }
                        }
                    }
                    if (currentTab == gameMenu) {
                        if (activeItem == continueItem) {
                            screenState = 1;
                            return;
                        }
                        // Opening pause options resets scroll, then lifts it 1 px at a time until
                        // all rows fit 10 px above the soft-key image.
                        activeItem.activate(gameMenu);
                        if (activeItem == pauseOptionsItem) {
                            currentTab.scroll = 0;
                            while (currentTab.scroll + currentTab.items.size() * currentTab.selectedItem().rowHeight
                                    >= 208 - menuImages[0].getHeight() - 10) {
                                currentTab.scroll = (currentTab.scroll - 1);
                            }
                            currentTab.enter();
                            return;
                        }
                        // Restarting resets the level and returns to play; outside mode 1 the
                        // phase is set to 4.
                        if (activeItem == restartLevelItem) {
                            lvlPanel.resetLevel();
                            screenState = 1;
                            if (GameScreen.gameMode != 1) {
                                GameScreen.phase = 4;
                            }
                        }
                        return;
                    }
                    if ((currentTab != pauseOptionsMenu) && (currentTab != optionsMenu)) {
                        // Confirm on either exit prompt ends the app.
                        if ((currentTab == gameExitConfirm) || (currentTab == exitConfirm)) {
                            shutdown();
                            return;
                        }
                    } else {
                        // Confirm on options items repeats the right-key actions, except that
                        // reaching the volume limit returns without replaying.
                        if (activeItem == volumeItem) {
                            volumeItem.value += 1;
                            if (volumeItem.value == volumeItem.valueCount) {
                                volumeItem.value -= 1;
                                return;
                            }
                            playMusic(currentTab == pauseOptionsMenu ? GameScreen.musicTrack : 0);
                            return;
                        }
                        if (activeItem == musicItem) {
                            musicItem.value += 1;
                            if (musicItem.value >= musicItem.valueCount) {
                                musicItem.value = 0;
                            }
                            GameScreen.musicTrack = musicItem.value;
                            if (currentTab == pauseOptionsMenu) {
                                playMusic(GameScreen.musicTrack);
                            }
                            saveGame();
                            return;
                        }
                        if (activeItem == vibrationItem) {
                            if (vibrationItem.value == 1) {
                                vibrationItem.value = 0;
                                vibrate();
                            } else {
                                vibrationItem.value = 1;
                            }
                            saveGame();
                            return;
                        }
                        if (activeItem == hintsItem) {
                            GameScreen.hintsEnabled = hintsItem.value == 1 ? true : false;
                            if (hintsItem.value == 1) {
                                hintsItem.value = 0;
                            } else {
                                hintsItem.value = 1;
                            }
                            saveGame();
                            return;
                        }
                        // The language menu opened from options gets optionsMenu as parent, so
                        // back and confirm return there.
                        if (activeItem == languageMenuItem) {
                            transitioning = true;
                            transitionDir = false;
                            motionStep ^= motionStep;
                            setScreen(languageMenu, optionsMenu, 0);
                            languageMenu.parent = optionsMenu;
                            return;
                        }
                        // From the pause menu the clear prompt opens without a slide; from options
                        // it slides.
                        if (activeItem == clearItem) {
                            if (currentTab == pauseOptionsMenu) {
                                activeItem.activate(pauseOptionsMenu);
                                return;
                            }
                            transitioning = true;
                            transitionDir = false;
                            motionStep ^= motionStep;
                            activeItem.activate(optionsMenu);
                            return;
                        }
                        if (activeItem == resetItem) {
                            if (currentTab == pauseOptionsMenu) {
                                transitioning = true;
                                transitionDir = false;
                                motionStep ^= motionStep;
                                activeItem.activate(pauseOptionsMenu);
                                return;
                            }
                            transitioning = true;
                            transitionDir = false;
                            motionStep ^= motionStep;
                            activeItem.activate(optionsMenu);
                            return;
                        }
                    }
                    if (currentTab == helpMenu) {
                        transitioning = true;
                        transitionDir = false;
                        motionStep ^= motionStep;
                        activeItem.activate(helpMenu);
                        return;
                    }
                    // Credits and exit slide before their prompt opens through activate.
                    if ((activeItem == creditsItem) || (activeItem == exitItem)) {
                        transitioning = true;
                        transitionDir = false;
                        motionStep ^= motionStep;
                    }
                    // activate returns false for items without their own target, which are then
                    // handled here.
                    if (!activeItem.activate(mainMenu)) {
                        if (activeItem == continueItem) {
                            // Continue resumes a running adventure directly. Otherwise, with saved
                            // progress, it loads level nextLevel of mode 1 with the adventure
                            // character; with neither it does nothing.
                            if ((gameStarted) && (GameScreen.gameMode == 1)) {
                                releaseImages();
                                stopMusic();
                                playMusic(GameScreen.musicTrack);
                                screenState = 1;
                                return;
                            }
                            if (GameScreen.nextLevel != 0) {
                                gameStarted = true;
                                screenState = 1;
                                GameScreen.character = GameScreen.adventureCharacter;
                                releaseImages();
                                lvlPanel.startLevel(1, GameScreen.nextLevel);
                            }
                            return;
                        }
                        // The link item slides to the link screen in state 101.
                        if (activeItem == wapItem) {
                            transitioning = true;
                            transitionDir = false;
                            motionStep ^= motionStep;
                            wapState = 101;
                            return;
                        }
                        currentTab.onKey(key);
                    }
                    return;
                }
                // In score mode, adventure lists mode 1, challenge lists mode 2, and any other
                // item lists mode 4; the level list then opens.
                if (scoreTabOpened) {
                    GameScreen.setMode(activeItem == adventureItem ? 1 : activeItem == challengeItem ? 2 : 4);
                    transitioning = true;
                    transitionDir = false;
                    motionStep ^= motionStep;
                    buildLevelList();
                    if (activeItem == adventureItem) {
                        activeItem.target = levelSelect;
                    }
                    activeItem.activate(levelSelect);
                    return;
                }
                // Outside score mode each mode item sets its mode and shows that mode's intro
                // screen.
                if (activeItem == trainingItem) {
                    GameScreen.setMode(0);
                    transitioning = true;
                    transitionDir = false;
                    motionStep ^= motionStep;
                    setScreen(trainingIntro, trainingIntro.parent, 0);
                    return;
                }
                if (activeItem == adventureItem) {
                    transitioning = true;
                    transitionDir = false;
                    motionStep ^= motionStep;
                    setScreen(adventureIntro, trainingIntro.parent, 0);
                    return;
                }
                if (activeItem == challengeItem) {
                    GameScreen.setMode(2);
                    transitioning = true;
                    transitionDir = false;
                    motionStep ^= motionStep;
                    setScreen(challengeIntro, challengeIntro.parent, 0);
                    return;
                }
                if (activeItem == freeRunItem) {
                    GameScreen.setMode(3);
                    transitioning = true;
                    transitionDir = false;
                    motionStep ^= motionStep;
                    setScreen(freeRunIntro, freeRunIntro.parent, 0);
                    return;
                }
                GameScreen.setMode(4);
                transitioning = true;
                transitionDir = false;
                motionStep ^= motionStep;
                setScreen(modeIntro5, modeIntro5.parent, 0);
                return;
            }
            // Reached by confirming on an intro screen other than adventure: the level list for
            // the mode already set opens with the first entry selected.
            buildLevelList();
            setScreen(levelSelect, modeMenu, 0);
            return;
        }
        // In a level every mapped key goes to GameScreen.
        GameScreen.handleKey(key);
    }

    /**
     * Fills the 176x208 screen with 32 bands of 7 px (224 px, enough to cover 208), each a linear
     * blend from bgColorTop to bgColorBottom.
     */
    public static void drawGradientBackground(Graphics g) {
        int rows = 32;
        g.setClip(0, 0, 176, 208);
        // Splits each packed colour into red, green and blue 0–255 with masks and shifts.
        int r1 = (bgColorTop & 16711680) >> 16;
        int g1 = (bgColorTop & 0xff00) >> 8;
        int b1 = bgColorTop & 255;
        int r2 = (bgColorBottom & 16711680) >> 16;
        int g2 = (bgColorBottom & 0xff00) >> 8;
        int b2 = bgColorBottom & 255;
        int y = 0;
        for (int i = 0; i < rows; i++) {
            // Each band lies i/32 of the way from top to bottom. For example, red 200 to 40 at i =
            // 16 gives 200 + (-160·16)/32 = 120; integer division truncates toward zero.
            int col1 = r1 + (((r2 - r1) * i) / rows);
            int col2 = g1 + (((g2 - g1) * i) / rows);
            int col3 = b1 + (((b2 - b1) * i) / rows);
            g.setColor(col1, col2, col3);
            g.fillRect(0, y, 176, 7);
            y += 7;
        }
    }

    /**
     * Drops the menu backgrounds and requests collection before level graphics load.
     */
    public static void releaseImages() {
        backgroundImages = null;
        System.gc();
    }

    /**
     * Delivers the pending release: menus get onKeyRelease and levels get the mapped key.
     */
    public static void forwardKey() {
        int key = map(lastKeyCode);
        if (screenState == 0) {
            currentTab.onKeyRelease();
            return;
        }
        GameScreen.keyReleased(key);
    }

    /**
     * Builds the front end in seven steps, one per frame, at i = splashCount through splashCount +
     * 6; other values do nothing. The order matters: images, saved game, languages, menu screens,
     * language list, first screen, then items and forms.
     */
    public final void loadStage(int i) {
        if (i == splashCount + 0) {
            menuImages = loadImageSet("/m", false);
            return;
        }
        if (i == splashCount + 1) {
            // The saved game is read here, before the language stage, so savedLanguage and
            // savedVibration are known in time.
            backgroundImages = loadImagePair("/mm", false);
            loadGame();
            return;
        }
        if (i == splashCount + 2) {
            TextRenderer.loadLanguages(appInstance, false);
            int language = 0;
            // The saved language is applied if present, otherwise index 0.
            if (savedLanguage != -1) {
                language = savedLanguage;
            }
            TextRenderer.selectLanguage(appInstance, language);
            return;
        }
        if (i == splashCount + 3) {
            // Menu screens and prompts, each created with the parent that back returns to; the
            // number argument is a text id.
            mainMenu = new MenuScreen(menuAnchor, null);
            modeMenu = new MenuScreen(menuAnchor, mainMenu);
            optionsMenu = new MenuScreen(menuAnchor, mainMenu);
            helpMenu = new MenuScreen(menuAnchor, mainMenu);
            scoreMenu = new MenuScreen(menuAnchor, mainMenu);
            gameMenu = new MenuScreen(menuAnchor, null);
            pauseOptionsMenu = new MenuScreen(menuAnchor, gameMenu);
            soundPrompt = new MenuButton(5, mainMenu, spriteSet, 1, 5, false);
            exitConfirm = new MenuButton(15, mainMenu, spriteSet, 1, 5, false);
            submitPrompt = new MenuButton(36, scoreMenu, spriteSet, 1, 5, false);
            sendingScreen = new MenuButton(41, scoreMenu, spriteSet, 1, 5, true);
            resultOkButton = new MenuButton(38, mainMenu, spriteSet, 1, 5, true);
            resultFailedButton = new MenuButton(39, mainMenu, spriteSet, 1, 5, true);
            gameExitConfirm = new MenuButton(15, exitConfirm, spriteSet, 1, 5, true);
            creditsButton = new MenuButton(14, mainMenu, spriteSet, 1, 5, true);
            helpPage1 = new MenuButton(111, helpMenu, spriteSet, 1, 5, true);
            helpPage2 = new MenuButton(112, helpMenu, spriteSet, 1, 5, true);
            helpPage3 = new MenuButton(113, helpMenu, spriteSet, 1, 5, true);
            helpPage4 = new MenuButton(114, helpMenu, spriteSet, 1, 5, true);
            helpPage5 = new MenuButton(115, helpMenu, spriteSet, 1, 5, true);
            newGamePrompt = new MenuButton(105, optionsMenu, spriteSet, 1, 5, true);
            resetPrompt = new MenuButton(116, optionsMenu, spriteSet, 1, 5, false);
            leaveLevelPrompt = new MenuButton(46, gameMenu, spriteSet, 1, 5, false);
            nameEntryScreen = new MenuButton(124, levelSelect, spriteSet, 1, 5, true);
            clearPrompt = new MenuButton(49, optionsMenu, spriteSet, 1, 5, false);
            trainingIntro = new MenuButton(125, modeMenu, spriteSet, 1, 5, true);
            adventureIntro = new MenuButton(126, modeMenu, spriteSet, 1, 5, true);
            challengeIntro = new MenuButton(127, modeMenu, spriteSet, 1, 5, true);
            freeRunIntro = new MenuButton(128, modeMenu, spriteSet, 1, 5, true);
            return;
        }
        if (i == splashCount + 4) {
            languageMenu = new MenuScreen(menuAnchor, null);
            // One item per language, with text ids 1000 onward.
            menuItems = new MenuItem[TextRenderer.languageCount()];
            for (int j = 0; j < TextRenderer.languageCount(); j++) {
                menuItems[j] = new MenuItem(1000 + j, null);
                languageMenu.addItem(menuItems[j]);
            }
            return;
        }
        if (i == splashCount + 5) {
            // Without a saved language, several languages open the language menu (back is blocked
            // there) and one language goes straight to the sound prompt. Theme 1 is set so later
            // slides start from the second background.
            if (savedLanguage == -1) {
                if (TextRenderer.languageCount() > 1) {
                    theme = 1;
                    setScreen(languageMenu, soundPrompt, 0);
                    languageMenu.parent = soundPrompt;
                    return;
                }
                theme = 1;
                setScreen(soundPrompt, mainMenu, 0);
                return;
            }
            TextRenderer.selectLanguage(appInstance, savedLanguage);
            theme = 1;
            setScreen(soundPrompt, mainMenu, 0);
            return;
        }
        if (i == splashCount + 6) {
            // Splash images are no longer needed once menus are built.
            releaseSplash();
            continueItem = new MenuItem(27, null);
            playItem = new MenuItem(8, modeMenu);
            optionsItem = new MenuItem(9, optionsMenu);
            pauseOptionsItem = new MenuItem(9, pauseOptionsMenu);
            helpItem = new MenuItem(10, helpMenu);
            clearItem = new MenuItem(24, clearPrompt);
            scoresItem = new MenuItem(26, scoreMenu);
            creditsItem = new MenuItem(11, creditsButton);
            restartLevelItem = new MenuItem(146, null);
            if (wap) {
                wapItem = new MenuItem(22, null);
            }
            exitItem = new MenuItem(12, exitConfirm);
            // Volume starts at 0, so nothing plays until the sound prompt or options raise it.
            volumeItem = new MenuItem(16, 19, 6);
            volumeItem.value = 0;
            musicItem = new MenuItem(142, 143, 3);
            musicItem.value = GameScreen.musicTrack;
            vibrationItem = new MenuItem(17, 18, 2);
            vibrationItem.value = savedVibration;
            languageMenuItem = new MenuItem(20, languageMenu);
            hintsItem = new MenuItem(96, 18, 2);
            // hintsItem uses 0 for on, matching the toggle in handleKeyAction.
            hintsItem.value = GameScreen.hintsEnabled ? 0 : 1;
            resetItem = new MenuItem(99, resetPrompt);
            mainMenu.addItem(continueItem);
            mainMenu.addItem(playItem);
            // loadWapLinks runs before wapItem is added, because it may clear wap.
            loadWapLinks();
            if (wap) {
                mainMenu.addItem(wapItem);
            }
            mainMenu.addItem(optionsItem);
            mainMenu.addItem(scoresItem);
            mainMenu.addItem(helpItem);
            mainMenu.addItem(creditsItem);
            mainMenu.addItem(exitItem);
            helpItem1 = new MenuItem(106, helpPage1);
            helpItem2 = new MenuItem(107, helpPage2);
            helpItem3 = new MenuItem(108, helpPage3);
            helpItem4 = new MenuItem(109, helpPage4);
            helpItem5 = new MenuItem(110, helpPage5);
            helpMenu.addItem(helpItem1);
            helpMenu.addItem(helpItem2);
            helpMenu.addItem(helpItem3);
            helpMenu.addItem(helpItem4);
            helpMenu.addItem(helpItem5);
            leaveLevelItem = new MenuItem(45, leaveLevelPrompt);
            gameMenu.addItem(continueItem);
            gameMenu.addItem(pauseOptionsItem);
            gameMenu.addItem(restartLevelItem);
            gameMenu.addItem(leaveLevelItem);
            gameMenu.addItem(exitItem);
            // Replaces the prompt made in the earlier stage with one whose parent is the mode
            // menu.
            newGamePrompt = new MenuButton(105, modeMenu, spriteSet, 1, 5, false);
            levelSelect = new MenuScreen(menuAnchor, modeMenu);
            trainingItem = new MenuItem(51, levelSelect);
            adventureItem = new MenuItem(52, levelSelect);
            challengeItem = new MenuItem(53, levelSelect);
            freeRunItem = new MenuItem(54, levelSelect);
            modeMenu.addItem(trainingItem);
            modeMenu.addItem(adventureItem);
            modeMenu.addItem(challengeItem);
            modeMenu.addItem(freeRunItem);
            // The same item objects sit in both the mode and score menus; handleKeyAction tells
            // them apart by scoreTabOpened.
            scoreMenu.addItem(adventureItem);
            scoreMenu.addItem(challengeItem);
            optionsMenu.addItem(volumeItem);
            pauseOptionsMenu.addItem(volumeItem);
            pauseOptionsMenu.addItem(musicItem);
            optionsMenu.addItem(vibrationItem);
            pauseOptionsMenu.addItem(vibrationItem);
            // The language entry appears in options only when more than one language exists.
            if (TextRenderer.languageCount() > 1) {
                optionsMenu.addItem(languageMenuItem);
            }
            optionsMenu.addItem(hintsItem);
            pauseOptionsMenu.addItem(hintsItem);
            optionsMenu.addItem(clearItem);
            pauseOptionsMenu.addItem(clearItem);
            optionsMenu.addItem(resetItem);
            ktParamForm = new CodeEntryForm(20, 3);
            nameInputForm = new NameEntryForm(104);
        }
    }

    /**
     * Rebuilds the level list for the current mode. Each level gets its name text (id + 150) and
     * is enabled when unlocked; mode 1 also gets an overall adventure record entry. The selection
     * is kept but clamped to the new size.
     */
    private static void buildLevelList() {
        levelSelect.items.removeAllElements();
        levelSelect.offset = 0;
        int mode = GameScreen.getMode();
        for (int i = 0; i < GameScreen.levelNameIds[mode].length; i++) {
            MenuItem item = new MenuItem(GameScreen.levelNameIds[mode][i] + 150, null);
            item.enabled = GameScreen.levelUnlocked[mode][i];
            levelSelect.addItem(item);
        }
        if (mode == 1) {
            MenuItem item = new MenuItem(117, null);
            // The overall entry is enabled once any adventure record exists: a bonus above 0 or a
            // best time under 3600.
            item.enabled = (GameScreen.adventureBestExtraBonus > 0) || (GameScreen.adventureBestTime < 3600) || (GameScreen.adventureBestBonusScore > 0);
            levelSelect.addItem(item);
        }
        levelSelect.refresh();
        if (levelSelect.selected >= levelSelect.items.size()) {
            levelSelect.selected = levelSelect.items.size() - 1;
        }
    }

    /**
     * Makes next the visible screen. Option 100 keeps its current selection, and any other value
     * becomes the selected index.
     */
    public static void setScreen(MenuScreen next, MenuScreen parent, int option) {
        currentTab = next;
        if (option != 100) {
            currentTab.selected = option;
        }
        currentTab.enter();
    }

    /**
     * Stores the choice even when unchanged. A new language reloads the texts of the screens
     * listed below.
     */
    private static void chooseLanguage(int index) {
        savedLanguage = index;
        if (index == TextRenderer.currentLanguage) {
            return;
        }
        TextRenderer.selectLanguage(appInstance, index);
        mainMenu.reload();
        gameMenu.reload();
        gameExitConfirm.reload();
        soundPrompt.reload();
        resultFailedButton.reload();
        submitPrompt.reload();
        resultOkButton.reload();
        sendingScreen.reload();
    }

    /**
     * Reads a resource made of an int count, then per image an int byte length and that many
     * encoded bytes. A length of 0 or less leaves a null entry. Any failure, including a missing
     * resource, logs the path and returns null.
     */
    public final Image[] loadImageSet(String path, boolean fullLoad) {
        InputStream is = null;
        DataInputStream dis = null;
        Image temp[] = null;
        try {
            is = getClass().getResourceAsStream(path);
            dis = new DataInputStream(is);
            int count = dis.readInt();
            if (fullLoad) {
                // With fullLoad, progress restarts from 0 out of count images, and each image
                // repaints the progress through setProgress.
                loadProgress ^= loadProgress;
                totalImages = count;
            }
            temp = new Image[count];
            for (int i = 0; i < count; i++) {
                int dataLength = dis.readInt();
                if (dataLength > 0) {
                    byte tmp[] = new byte[dataLength];
                    for (int k = 0; k < dataLength; k++) {
                        tmp[k] = dis.readByte();
                    }
                    temp[i] = Image.createImage(tmp, 0, tmp.length);
                } else {
                    temp[i] = null;
                }
                if (fullLoad) {
                    loadProgress++;
                    setProgress(i, count, 7);
                }
            }
            dis.close();
            dis = null;
            is = null;
            return temp;
        } catch (Exception ex) {
            System.out.println("loadImages Exception: Błąd pliku o nazwie:  " + path);
        }
        // After a failure the streams are closed quietly before returning null.
        if (is != null) {
            try {
                is.close();
            } catch (Exception _e) {
            }
        }
        if (dis != null) {
            try {
                dis.close();
            } catch (Exception _e) {
            }
        }
        return null;
    }

    /**
     * Same format as loadImageSet but returns a two-slot array, with slots that have no data left
     * null.
     */
    public final Image[] loadImagePair(String path, boolean fullLoad) {
        InputStream is = null;
        DataInputStream dis = null;
        Image temp[] = null;
        try {
            is = getClass().getResourceAsStream(path);
            dis = new DataInputStream(is);
            int count = dis.readInt();
            if (fullLoad) {
                loadProgress ^= loadProgress;
                totalImages = count;
            }
            temp = new Image[2];
            for (int j = 0; j < temp.length; j++) {
                temp[j] = null;
            }
            for (int i = 0; i < count; i++) {
                int dataLength = dis.readInt();
                if (dataLength > 0) {
                    byte tmp[] = new byte[dataLength];
                    for (int k = 0; k < dataLength; k++) {
                        tmp[k] = dis.readByte();
                    }
                    temp[i] = Image.createImage(tmp, 0, tmp.length);
                } else {
                    temp[i] = null;
                }
                if (fullLoad) {
                    loadProgress++;
                    setProgress(i, count, 7);
                }
            }
            dis.close();
            dis = null;
            is = null;
            return temp;
        } catch (Exception ex) {
            System.out.println("loadImages Exception: Błąd pliku o nazwie:  " + path);
        }
        if (is != null) {
            try {
                is.close();
            } catch (Exception _e) {
            }
        }
        if (dis != null) {
            try {
                dis.close();
            } catch (Exception _e) {
            }
        }
        return null;
    }

    /**
     * Loads the boot screen and starts its 1.5 s timer; the loop loads the splash set when it
     * expires.
     */
    public final void loadBootImages() {
        bootImages = loadImageSet("bps", false);
        lastTimeMillis = System.currentTimeMillis();
        loadingScreen = true;
    }

    /**
     * Reads the WAP-LINK application property into the link slots, with the value NO meaning no
     * link. A missing property disables the link item, and a missing image for slot 0 does the
     * same.
     */
    private void loadWapLinks() {
        wapLinkCount = 0;
        wapLink = new String[3];
        for (int i = 0; i < 3; i++) {
            wapLink[i] = appInstance.getAppProperty("WAP-LINK");
            if (wapLink[i] == null) {
                wap = false;
                return;
            }
            if (wapLink[i].compareTo("NO") == 0) {
                wapLink[i] = null;
            }
        }
        wapImages = new Image[3];
        try {
            // The image shown depends on whether slot 0 has a link; a failed load is caught and
            // leaves the slot null.
            wapImages[0] = Image.createImage(getClass().getResourceAsStream(wapLink[0] == null ? "NoWapLink1.png" : "WapLink1.png"));
        } catch (Exception _ex) {
        }
        if (wapImages[0] == null) {
            wapImages = null;
            wap = false;
            return;
        }
        wapLinkCount = 1;
    }

    /**
     * Drops the splash images and sprite so they can be collected.
     */
    private static void releaseSplash() {
        if (splash != null) {
            for (int i = 0; i < splash.length; i++) {
                splash[i] = null;
            }
            splash = null;
        }
        if (images != null) {
            images = null;
        }
    }

    /**
     * Both paths open the message window; paint chooses its text from cheatEnabled.
     */
    private void enableCode() {
        cheatEnabled = true;
        cheatWindow = true;
    }

    private void disableCode() {
        cheatEnabled = false;
        cheatWindow = true;
    }

    /**
     * Computes 90·k/count/total with integer steps and paints once with that width. For example, k
     * = 3, count 7, total 10 gives 270/7 = 38, then 38/10 = 3 px; it is reset to 0 after the
     * paint.
     */
    private void setProgress(int k, int total, int count) {
        progress = 90 * k;
        progress /= count;
        progress /= total;
        repaint();
        serviceRepaints();
        progress = 0;
    }

    /**
     * Draws the logo screen, a text form, the start-up screens, the menus or transition slide, or
     * the level, then the cheat message.
     */
    public final void paint(Graphics g) {
        if (screenState == 2) {
            g.setColor(0x00FFFFFF);
            g.fillRect(0, 0, 176, 208);
            if (splashImage != null) {
                // Anchor 1|2 is HCENTER|VCENTER; 4|16 below is LEFT|TOP, 16|1 TOP|HCENTER and 16|8
                // TOP|RIGHT.
                g.drawImage(splashImage, 176 / 2, 208 / 2, 1 | 2);
            }
            return;
        }

        // An active form replaces everything else, drawn over the themed background or the
        // gradient when the image is missing.
        if (nameFormActivate) {
            if (backgroundImages != null) {
                if (backgroundImages[theme] != null) {
                    g.drawImage(backgroundImages[theme], 0, 0, 4 | 16);
                } else {
                    drawGradientBackground(g);
                }
            } else {
                drawGradientBackground(g);
            }
            nameInputForm.paint(g);
            return;
        }
        if (cheatKTParam) {
            if (backgroundImages != null) {
                if (backgroundImages[theme] != null) {
                    g.drawImage(backgroundImages[theme], 0, 0, 4 | 16);
                } else {
                    drawGradientBackground(g);
                }
            } else {
                drawGradientBackground(g);
            }
            ktParamForm.paint(g);
            return;
        }
        if ((loadingActive) || (introPhase)) {
            // Boot screen on black: image 1 centred, image 0 near the bottom.
            if (loadingScreen) {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(255);
                if (bootImages != null) {
                    g.drawImage(bootImages[1], 176 / 2, 208 / 2, 1 | 2);
                    g.drawImage(bootImages[0], 176 / 2, 208 - bootImages[0].getHeight() - 5, 1 | 2);
                }
                return;
            } else if (splash != null) {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(255);
                if (splash[introIndex] != null) {
                    g.drawImage(splash[introIndex], 176 / 2, 208 / 2, 1 | 2);
                }
            }
            // The loading bar appears from the second splash image on. With splashCount 3 and
            // introTick 5 it shows 4 of 8 steps, and it is full at tick 9.
            if (introIndex > 0) {
                drawLoadingBar(g, introTick - (splashCount - 2), 8);
                return;
            }
        } else {
            if (screenState == 0) {
                bounceStep += bounceDir;
                if (bounceStep > 4) {
                    bounceStep = 4;
                    bounceDir = -1;
                } else if (bounceStep < 0) {
                    bounceStep ^= bounceStep;
                    bounceDir = 1;
                }
                if (!transitioning) {
                    if (backgroundImages != null) {
                        if (backgroundImages[theme] != null) {
                            // The gradient is painted first, so a background image that does not
                            // cover the screen still has a filled backdrop.
                            drawGradientBackground(g);
                            g.drawImage(backgroundImages[theme], 176 / 2, 10, 16 | 1);
                        } else {
                            drawGradientBackground(g);
                        }
                    } else {
                        drawGradientBackground(g);
                    }
                    if ((wapState == 101) || (wapState == 102)) {
                        drawWapLink(g);
                    } else if (wapState == 0) {
                        if (currentTab == levelSelect) {
                            // Title text for the list: mode 0–4 map to ids 51–55, placed at a
                            // percentage of screen height from the level panel.
                            int value = GameScreen.gameMode == 0 ? 51 : GameScreen.gameMode == 1 ? 52 : GameScreen.gameMode == 2 ? 53 : GameScreen.gameMode == 3 ? 54 : 55;
                            if (scoreTabOpened) {
                                g.drawImage(menuImages[8], (176 / 2) - 5 - menuImages[8].getWidth(), 208 - menuImages[8].getHeight() - 2, 0);
                                g.drawImage(menuImages[9], (176 / 2) + 5, 208 - menuImages[9].getHeight() - 2, 0);
                                TextRenderer.drawText(value, 176 / 2, lvlPanel.scoreTitleYPercent * 208 / 100, g, 1, 1);
                            } else {
                                TextRenderer.drawText(value, 176 / 2, lvlPanel.titleYPercent * 208 / 100, g, 1, 1);
                            }
                        }
                        // The in-game menus are drawn over the frozen level, and Continue is
                        // always enabled there.
                        if (currentTab == gameMenu || currentTab == pauseOptionsMenu || currentTab == leaveLevelPrompt
                                || ((currentTab == exitConfirm) && (playingLevel)) || (currentTab == clearPrompt && playingLevel)) {
                            lvlPanel.paint(g);
                            continueItem.enabled = true;
                            currentTab.draw(g, 176 / 2, menuY);
                        } else if (detailsOpen) {
                            drawLevelRecords(g);
                        } else {
                            if (currentTab == mainMenu) {
                                // In the main menu, Continue is enabled only with saved progress
                                // or an adventure still running.
                                continueItem.enabled = GameScreen.nextLevel != 0 || ((gameStarted) && (GameScreen.lastGameMode == 1));
                            } else if (currentTab == gameMenu) {
                                continueItem.enabled = true;
                            }
                            // Menus other than the level list are redrawn with scroll 16 each
                            // frame.
                            if (currentTab != levelSelect) {
                                currentTab.scroll = 16;
                            }
                            currentTab.refresh();
                            // With bit 8 in the menu flags it is drawn at x 171, 5 px from the
                            // right edge, instead of centred.
                            if ((currentTab.flags & 8) != 0) {
                                currentTab.draw(g, 176 - 5, menuY);
                            } else {
                                currentTab.draw(g, 176 / 2, menuY);
                            }
                        }
                        if (currentTab == sendingScreen) {
                            TextRenderer.drawText(37, 0, sendingDots, (176 / 2), menuY, 0, 0, g, 1);
                        }
                    }
                } else {
                    // Both backgrounds slide together. For example, motionStep 3 gives 48%, or 52%
                    // when mirrored, so they shift 84 or 91 px.
                    int slidePercent = motionStep * 16;
                    if (transitionDir) {
                        slidePercent = 100 - slidePercent;
                    }
                    int xPosition = 176 * slidePercent / 100;
                    if (backgroundImages != null) {
                        g.setClip(0, 0, 176, 208);
                        // The gradient fills in when either background is missing.
                        if ((backgroundImages[0] == null) || (backgroundImages[1] == null)) {
                            drawGradientBackground(g);
                        }
                        if (backgroundImages[0] != null) {
                            g.drawImage(backgroundImages[0], (176 / 2) + xPosition, 10, 16 | 1);
                        }
                        if (backgroundImages[1] != null) {
                            g.drawImage(backgroundImages[1], xPosition, 0, 16 | 8);
                        }
                    }
                }
            } else if (screenState == 1) {
                lvlPanel.paint(g);
            }
            if (cheatWindow) {
                // Resets translation and clip so the message is centred on the screen whatever the
                // last drawing left.
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                g.setClip(0, 0, 176, 208);
                // The message is drawn on even paint counts only, so it flashes, and it closes
                // when the count reaches 10.
                if ((++cheatFlashFrames % 2) == 0) {
                    TextRenderer.drawText(cheatEnabled ? 42 : 43, 0, "", (176 / 2), (208 / 2), 0, 0, g, 1);
                    if (cheatFlashFrames == 10) {
                        cheatWindow = false;
                        cheatFlashFrames = 0;
                    }
                }
            }
        }
    }

    // Shows the best results of the selected level; the previous level slides out line by line.
    private static void drawLevelRecords(Graphics g) {
        // Each row has an offset for the record sliding in, which stays 0 when no slide runs. The
        // nested block below draws the outgoing rows and sets these offsets.
        int titleOffset = 0;
        int timeOffset = 0;
        int pointsOffset = 0;
        int bonusOffset = 0;
        int timeLabelOffset = 0;
        int pointsLabelOffset = 0;
        int bonusLabelOffset = 0;

        int titleTextId;
        int bestTimeSeconds;
        int bestPoints;
        int bestBonusScore;
        // In mode 1 an index past the last level selects the overall adventure record in place of
        // a level row.
        if ((GameScreen.gameMode == 1) && (selectedIndex >= GameScreen.levelNameIds[1].length)) {
            titleTextId = 117;
            bestTimeSeconds = GameScreen.adventureBestTime;
            bestPoints = GameScreen.adventureBestBonusScore;
            bestBonusScore = GameScreen.adventureBestExtraBonus;
        } else {
            titleTextId = GameScreen.levelNameIds[GameScreen.gameMode][selectedIndex] + 150;
            bestTimeSeconds = GameScreen.levelRecords[GameScreen.gameMode][selectedIndex][0];
            bestPoints = GameScreen.levelRecords[GameScreen.gameMode][selectedIndex][1];
            bestBonusScore = GameScreen.levelRecords[GameScreen.gameMode][selectedIndex][2];
        }

        int prevTitleTextId;
        int prevBestTimeSeconds;
        int prevBestPoints;
        int prevBestBonusScore;
        if ((GameScreen.gameMode == 1) && (lastSelectedIndex >= GameScreen.levelNameIds[1].length)) {
            prevTitleTextId = 117;
            prevBestTimeSeconds = GameScreen.adventureBestTime;
            prevBestPoints = GameScreen.adventureBestBonusScore;
            prevBestBonusScore = GameScreen.adventureBestExtraBonus;
        } else {
            prevTitleTextId = GameScreen.levelNameIds[GameScreen.gameMode][lastSelectedIndex] + 150;
            prevBestTimeSeconds = GameScreen.levelRecords[GameScreen.gameMode][lastSelectedIndex][0];
            prevBestPoints = GameScreen.levelRecords[GameScreen.gameMode][lastSelectedIndex][1];
            prevBestBonusScore = GameScreen.levelRecords[GameScreen.gameMode][lastSelectedIndex][2];
        }

        g.setClip(0, 0, 176, 208);
        int titleHeight = TextRenderer.lineHeight(0);
        int lineHeight = TextRenderer.lineHeight(1);
        // Rows start three title heights below the title position shared with the list view.
        int baseY = 208 * lvlPanel.scoreTitleYPercent / 100 + titleHeight * 3;

        if (detailsSliding) {
            // Position drops before use, so the first slide frame uses 7 when detailsSlideSteps is
            // 8.
            detailsSlidePos--;
            if (detailsSlidePos + 5 > 0) {
                int y = baseY + titleHeight + (lineHeight << 3);
                // Each row lags one frame behind the row above it. Bottom row at pos 7:
                // (8-7-6)·10/8 = -6, giving 132, so the old row is clamped to 0 and the new row is
                // at 308. At pos 0: 2 gives -44, so the new row is at 132. At pos -4: 7 gives
                // -154, so it is at 22.
                int prevOffset = -176 * ((detailsSlideSteps - detailsSlidePos - 6) * 10 / detailsSlideSteps) / detailsSlideSteps;
                bonusOffset = prevOffset + 176;
                if (prevOffset > 0) {
                    prevOffset ^= prevOffset;
                }
                if (bonusOffset < 0) {
                    bonusOffset ^= bonusOffset;
                }
                // When sliding to the previous record the signs flip, so rows move to the right.
                if (!detailsSlideNext) {
                    prevOffset = -prevOffset;
                    bonusOffset = -bonusOffset;
                }
                TextRenderer.drawText("" + prevBestBonusScore, (176 / 2) + prevOffset, y, 1, 0, g, 1);
                if (detailsSlidePos + 5 > 0) {
                    y = baseY + titleHeight + lineHeight * 7;
                    prevOffset = -176 * ((detailsSlideSteps - detailsSlidePos - 5) * 10 / detailsSlideSteps) / detailsSlideSteps;
                    bonusLabelOffset = prevOffset + 176;
                    if (prevOffset > 0) {
                        prevOffset ^= prevOffset;
                    }
                    if (!detailsSlideNext) {
                        prevOffset = -prevOffset;
                        bonusLabelOffset = -bonusLabelOffset;
                    }
                    TextRenderer.drawText(58, (176 / 2) + prevOffset, y, g, 1, 1);
                    if (detailsSlidePos + 4 > 0) {
                        y = baseY + titleHeight + lineHeight * 5;
                        prevOffset = -176 * ((detailsSlideSteps - detailsSlidePos - 4) * 10 / detailsSlideSteps) / detailsSlideSteps;
                        pointsOffset = prevOffset + 176;
                        if (prevOffset > 0) {
                            prevOffset ^= prevOffset;
                        }
                        if (!detailsSlideNext) {
                            prevOffset = -prevOffset;
                            pointsOffset = -pointsOffset;
                        }
                        TextRenderer.drawText("" + prevBestPoints, (176 / 2) + prevOffset, y, 1, 0, g, 1);
                        if (detailsSlidePos + 3 > 0) {
                            y = baseY + titleHeight + (lineHeight << 2);
                            prevOffset = -176 * ((detailsSlideSteps - detailsSlidePos - 3) * 10 / detailsSlideSteps) / detailsSlideSteps;
                            pointsLabelOffset = prevOffset + 176;
                            if (prevOffset > 0) {
                                prevOffset ^= prevOffset;
                            }
                            if (!detailsSlideNext) {
                                prevOffset = -prevOffset;
                                pointsLabelOffset = -pointsLabelOffset;
                            }
                            TextRenderer.drawText(57, (176 / 2) + prevOffset, y, g, 1, 1);
                            if (detailsSlidePos + 2 > 0) {
                                y = baseY + titleHeight + (lineHeight << 1);
                                prevOffset = -176 * ((detailsSlideSteps - detailsSlidePos - 2) * 10 / detailsSlideSteps) / detailsSlideSteps;
                                timeOffset = prevOffset + 176;
                                if (prevOffset > 0) {
                                    prevOffset ^= prevOffset;
                                }
                                if (!detailsSlideNext) {
                                    prevOffset = -prevOffset;
                                    timeOffset = -timeOffset;
                                }
                                // Seconds are shown as minutes:seconds, padding seconds below 10.
                                // For example, 125 becomes 2:05.
                                int minutes = prevBestTimeSeconds / 60;
                                int seconds = prevBestTimeSeconds % 60;
                                String ms = "" + minutes + ":";
                                if (seconds < 10) {
                                    ms += "0";
                                }
                                ms += seconds;
                                TextRenderer.drawText(ms, (176 / 2) + prevOffset, y, 1, 0, g, 1);
                                if (detailsSlidePos + 1 > 0) {
                                    y = baseY + titleHeight + lineHeight;
                                    prevOffset = -176 * ((detailsSlideSteps - detailsSlidePos - 1) * 10 / detailsSlideSteps) / detailsSlideSteps;
                                    timeLabelOffset = prevOffset + 176;
                                    if (prevOffset > 0) {
                                        prevOffset ^= prevOffset;
                                    }
                                    if (!detailsSlideNext) {
                                        prevOffset = -prevOffset;
                                        timeLabelOffset = -timeLabelOffset;
                                    }
                                    TextRenderer.drawText(56, (176 / 2) + prevOffset, y, g, 1, 1);
                                    // The title row slides first and stops when pos reaches 0; the
                                    // lower rows keep moving for up to five more frames.
                                    if (detailsSlidePos > 0) {
                                        prevOffset = -176 * ((detailsSlideSteps - detailsSlidePos) * 10 / detailsSlideSteps) / detailsSlideSteps;
                                        titleOffset = prevOffset + 176;
                                        if (!detailsSlideNext) {
                                            prevOffset = -prevOffset;
                                            titleOffset = -titleOffset;
                                        }
                                        TextRenderer.drawText(prevTitleTextId, (176 / 2) + prevOffset, baseY, g, 1, 1);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // At pos -5 the slide is over and all offsets stay 0.
                detailsSliding = false;
            }
        }
        // The current record's rows, each shifted by its own incoming offset while sliding.
        TextRenderer.drawText(titleTextId, (176 / 2) + titleOffset, baseY, g, 1, 1);
        int y = baseY + titleHeight + lineHeight;
        TextRenderer.drawText(56, (176 / 2) + timeLabelOffset, y, g, 1, 1);
        int minutes = bestTimeSeconds / 60;
        int seconds = bestTimeSeconds % 60;
        String ms = "" + minutes + ":";
        if (seconds < 10) {
            ms += "0";
        }
        ms += seconds;
        y += lineHeight;
        TextRenderer.drawText(ms, (176 / 2) + timeOffset, y, 1, 0, g, 1);
        y += (lineHeight << 1);
        TextRenderer.drawText(57, (176 / 2) + pointsLabelOffset, y, g, 1, 1);
        y += lineHeight;
        TextRenderer.drawText("" + bestPoints, (176 / 2) + pointsOffset, y, 1, 0, g, 1);
        y += (lineHeight << 1);
        TextRenderer.drawText(58, (176 / 2) + bonusLabelOffset, y, g, 1, 1);
        TextRenderer.drawText("" + bestBonusScore, (176 / 2) + bonusOffset, y + lineHeight, 1, 0, g, 1);

        // Soft-key images 3 and 0 plus the two mode arrows stay fixed under the sliding rows.
        drawSoftKeys(g, 3, 0);
        g.drawImage(menuImages[8], (176 / 2) - 5 - menuImages[8].getWidth(), 208 - menuImages[8].getHeight() - 2, 0);
        g.drawImage(menuImages[9], (176 / 2) + 5, 208 - menuImages[9].getHeight() - 2, 0);
    }

    /**
     * Draws soft-key images from menuImages, the left at x 5 and the right 5 px from the right
     * edge, both 2 px above the bottom; -100 skips a side.
     */
    public static final void drawSoftKeys(Graphics gc, int left, int right) {
        if (right != -100) {
            gc.drawImage(menuImages[right], 176 - 5 - menuImages[right].getWidth(), 208 - menuImages[right].getHeight() - 2, 0);
        }
        if (left != -100) {
            gc.drawImage(menuImages[left], 5, 208 - menuImages[left].getHeight() - 2, 0);
        }
    }

    /**
     * Draws a 90 px bar whose clipped width is progress plus 90·position/total. A total of 0 draws
     * nothing, which avoids dividing by zero.
     */
    public final void drawProgressBar(Graphics g, int y, int position, int total) {
        if (total == 0) {
            return;
        }
        g.setColor(11184895);
        g.fillRect(41, y - 1, 92, 7);
        g.setColor(0);
        g.fillRect(42, y, 90, 5);
        g.setColor(43616);
        g.setClip(42, y, progress + 90 * position / total, 5);
        for (int i = 0; i < 90; i++) {
            g.setColor(16777215 + (i * 0 / 90 << 16) + (i * 0 / 90 << 8) + i * 0 / 90);
            g.fillRect(42 + i, y, 1, 5);
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the start-up bar as a frame and dark track, then fills the light bar clipped to the
     * progress width. For example, 4 of 8 gives 50%, which is 40 px of 81.
     */
    private static void drawLoadingBar(Graphics g, int position, int total) {
        int progressWidth = (100) * position / total;
        progressWidth *= 81;
        progressWidth /= 100;
        g.setColor(0x9BADBC);
        g.fillRect(47, 171, 82, 8);
        g.setColor(0x182A3C);
        g.fillRect(48, 172, 80, 6);
        g.setClip(47, 0, progressWidth, 208);
        for (int i = 0; i < 100; i++) {
            g.setColor(0xD0E2F4);
            g.fillRect(48, 172, 80, 6);
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the focused link image at the top; the left soft key appears only when that slot has a
     * link, and the right image depends on the link state.
     */
    private void drawWapLink(Graphics g) {
        if (wapImages[focus] != null) {
            g.drawImage(wapImages[focus], 176 / 2, 0, 16 | 1);
        }
        if (wapImages[focus] != null) {
            g.setClip(0, 0, 176, 208);
            if (wapState == 101) {
                drawSoftKeys(g, wapLink[focus] != null ? 3 : -100, 0);
            } else if (wapState == 102) {
                drawSoftKeys(g, wapLink[focus] != null ? 3 : -100, 2);
            }
        }
    }

    // Maps device key codes to the game's internal key actions.
    private static int map(int keyCode) {
        // Compares absolute values, so a code and its negation map alike. These three map in every
        // state; all other codes map only when no text form is active.
        if (Math.abs(keyCode) == Math.abs(-202)) {
            keyCode = 304;
        } else if (Math.abs(keyCode) == Math.abs(-203)) {
            keyCode = 305;
        } else if (Math.abs(keyCode) == Math.abs(-8)) {
            keyCode = 306;
        } else if ((!nameFormActivate) && (!cheatKTParam)) {
            // Outside forms, the digits 5, 2, 8, 4 and 6 give the same actions as the matching
            // device keys; unmatched codes pass through unchanged.
            if ((Math.abs(keyCode) == Math.abs(-5)) || (keyCode == 53)) {
                keyCode = 299;
            } else if ((Math.abs(keyCode) == Math.abs(-1)) || (keyCode == 50)) {
                keyCode = 300;
            } else if ((Math.abs(keyCode) == Math.abs(-2)) || (keyCode == 56)) {
                keyCode = 301;
            } else if ((Math.abs(keyCode) == Math.abs(-3)) || (keyCode == 52)) {
                keyCode = 302;
            } else if ((Math.abs(keyCode) == Math.abs(-4)) || (keyCode == 54)) {
                keyCode = 303;
            }
        }
        return keyCode;
    }

    /**
     * Writes vibration, language, then the GameScreen data into a buffer and stores it as the only
     * record. It returns GameScreen.save's result, or false if any step throws.
     */
    public static boolean saveGame() { //Zapisywanie gry
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        RecordStore rms = null;
        try {
            dout.writeInt(vibrationItem.value);
            dout.writeInt(savedLanguage);
            boolean res = GameScreen.save(dout);
            rms = RecordStore.openRecordStore("Yamakasi", true);
            // An empty store gets record 1. Otherwise the newest record, the next ID minus 1, is
            // deleted before the new one is added, so the store keeps one record.
            int index = rms.getNumRecords() == 0 ? 1 : rms.getNextRecordID();
            if (index != 1) {
                rms.deleteRecord(index - 1);
            }
            byte[] tab = bout.toByteArray();
            rms.addRecord(tab, 0, tab.length);
            rms.closeRecordStore();
            dout.close();
            bout.close();
            return res;
        } catch (Exception e) {
            try {
                rms.closeRecordStore();
            } catch (Exception re) {
            }
        }
        return false;
    }

    /**
     * Reads back the newest record in the order saveGame writes it: vibration, language,
     * GameScreen data. An empty store leaves the defaults, and any failure returns false.
     */
    public static boolean loadGame() {
        DataInputStream din = null;
        ByteArrayInputStream bin = null;
        RecordStore rms = null;
        boolean res = false;
        try {
            rms = RecordStore.openRecordStore("Yamakasi", true);
            if (rms.getNumRecords() != 0) {
                // The next ID minus 1 is the last record added, the one saveGame keeps.
                bin = new ByteArrayInputStream(rms.getRecord(rms.getNextRecordID() - 1));
                din = new DataInputStream(bin);
                savedVibration = din.readInt();
                savedLanguage = din.readInt();
                res = GameScreen.load(din);
                din.close();
                bin.close();
            }
        } catch (Exception e) {
            try {
                rms.closeRecordStore();
            } catch (Exception re) {
            }
            return false;
        } finally {
            try {
                rms.closeRecordStore();
            } catch (Exception e) {
                return false;
            }
        }
        return res;
    }

    /**
     * Returns a value from min to max inclusive. For example, min 3 and max 7 take |nextInt| % 5
     * and add 3.
     */
    public static int randomRange(int min, int max) {
        return min + (Math.abs(random.nextInt()) % ((max - min) + 1));
    }

    /**
     * Stops the current track, remembers the new one, and plays "/<n>.mid" looping without end at
     * 20 × the volume value. For example, 3 gives level 60; volume 0 plays nothing. Media errors
     * are ignored.
     */
    public static void playMusic(int mus) {
        try {
            stopMusic();
            currentMusic = (byte) mus;
            if (volumeItem.value <= 0) {
                return;
            }
            musicPlayer = null;
            // Loop count -1 makes the player repeat until it is stopped.
            musicPlayer = Manager.createPlayer(appInstance.getClass().getResourceAsStream("/" + mus + ".mid"), "audio/midi");
            musicPlayer.setLoopCount(-1);
            musicPlayer.realize();
            VolumeControl vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(20 * (volumeItem.value));
            }
            musicPlayer.start();
        } catch (Exception _e) {
        }
    }

    /**
     * Stops, frees and closes the player, then clears it, so the loop body runs once per player.
     */
    public static void stopMusic() {
        try {
            while (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (MediaException _e) {
        }
    }

    /**
     * Buzzes for 300 ms only when vibration is on, which is value 0.
     */
    public static void vibrate() {
        if (vibrationItem.value == 0) {
            try {
                appInstance.display.vibrate(300);
                return;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stores and saves the typed name, then starts the upload on its own thread with a request
     * built from the current mode and selectedIndex; the reply comes back through setStatusText.
     */
    private void sendScore() {
        GameScreen.playerName = nameInputForm.text.toString();
        saveGame();
        scoreSender = new ScoreSender("MAXX3X/R/" + GameScreen.getLevelCode(GameScreen.gameMode, selectedIndex));
        sendThread = new Thread(scoreSender);
        sendThread.start();
    }

    /**
     * Stores the reply and raises the flag; updateScreen shows the ok or failed screen on the next
     * frame.
     */
    public final synchronized void setStatusText(String str) {
        scoreReply = str;
        scoreReplyPending = true;
    }
}
