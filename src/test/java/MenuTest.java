/*
 * Drives the menus with real key presses on a headless MIDlet and checks which screen is current,
 * option values, and what survives a restart. Each test starts from cleared record stores, so the
 * first screen is the language menu. Restarting with start() resets the game's statics, so
 * anything checked afterwards must come from the saved record store.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The menus as a player goes through them, with the MIDlet started headless. */
public class MenuTest {

    /**
     * Raw key codes passed to keyPressed; MidpTestSupport uses the same values, -2 to move down
     * and -202 and -203 for SELECT and BACK.
     */
    static final int SELECT = -202, BACK = -203, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    private MainCanvas canvas;

    @Before
    public void setUp() throws Exception {
        MidpTestSupport.clearRecordStores();
        canvas = MidpTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        MidpTestSupport.stop();
        // start() sets WAP-LINK to NO only when the key is absent, so removing it here keeps a
        // link set by one test out of the next.
        MidpTestSupport.APP_PROPERTIES.remove("WAP-LINK");
    }

    private void toMainMenu() throws Exception {
        MidpTestSupport.toMainMenu(canvas);
        assertSame(MainCanvas.mainMenu, MainCanvas.currentTab);
    }

    @Test
    public void firstRunAsksLanguageThenSoundThenShowsMainMenu() throws Exception {
        assertSame(MainCanvas.languageMenu, MainCanvas.currentTab);
        assertEquals(2, MainCanvas.languageMenu.items.size());
        // SELECT takes the first of the two languages, whose text 8 reads Graj.
        MidpTestSupport.key(canvas, SELECT);
        assertSame(MainCanvas.soundPrompt, MainCanvas.currentTab);
        assertEquals("Graj", TextRenderer.getText(8));
        MidpTestSupport.key(canvas, SELECT);
        assertSame(MainCanvas.mainMenu, MainCanvas.currentTab);
        assertEquals(3, MainCanvas.volumeItem.value);
    }

    @Test
    public void eachMainMenuEntryOpensItsScreenAndBackReturns() throws Exception {
        toMainMenu();
        MenuItem[] entries = {MainCanvas.playItem, MainCanvas.optionsItem, MainCanvas.scoresItem,
                MainCanvas.helpItem, MainCanvas.creditsItem, MainCanvas.exitItem};
        MenuScreen[] screens = {MainCanvas.modeMenu, MainCanvas.optionsMenu, MainCanvas.scoreMenu,
                MainCanvas.helpMenu, MainCanvas.creditsButton, MainCanvas.exitConfirm};
        // entries and screens are parallel arrays: each entry's SELECT must open the screen at the
        // same index, and BACK must return to the main menu.
        for (int i = 0; i < entries.length; i++) {
            MidpTestSupport.select(canvas, entries[i]);
            MidpTestSupport.key(canvas, SELECT);
            assertSame(screens[i], MainCanvas.currentTab);
            MidpTestSupport.key(canvas, BACK);
            assertSame(MainCanvas.mainMenu, MainCanvas.currentTab);
        }
        // a help topic opens its page
        MidpTestSupport.select(canvas, MainCanvas.helpItem);
        // SELECT opens help, DOWN moves to the next topic, and FIRE opens its page.
        MidpTestSupport.keys(canvas, SELECT, DOWN, FIRE);
        assertSame(MainCanvas.helpPage2, MainCanvas.currentTab);
    }

    @Test
    public void optionChangedIsSavedAndRestoredAfterRestart() throws Exception {
        toMainMenu();
        MidpTestSupport.select(canvas, MainCanvas.optionsItem);
        MidpTestSupport.key(canvas, SELECT);
        MidpTestSupport.select(canvas, MainCanvas.vibrationItem);
        MidpTestSupport.key(canvas, RIGHT);
        assertEquals(1, MainCanvas.vibrationItem.value);
        MidpTestSupport.select(canvas, MainCanvas.hintsItem);
        MidpTestSupport.key(canvas, RIGHT);
        // A hints value of 1 means hints are off, as the checks after the restart also show.
        assertFalse(GameScreen.hintsEnabled);

        // The restart resets the statics; the sound prompt instead of the language menu, and the
        // English text, show that the language picked in toMainMenu was saved.
        canvas = MidpTestSupport.start();
        assertSame("no language question again", MainCanvas.soundPrompt, MainCanvas.currentTab);
        assertEquals("Play", TextRenderer.getText(8));
        MidpTestSupport.key(canvas, SELECT);
        assertEquals(1, MainCanvas.vibrationItem.value);
        assertEquals(1, MainCanvas.hintsItem.value);
        assertFalse(GameScreen.hintsEnabled);
    }

    @Test
    public void languageChoiceInOptionsSwitchesTheTexts() throws Exception {
        toMainMenu();
        assertEquals("Play", MainCanvas.playItem.text());
        MidpTestSupport.select(canvas, MainCanvas.optionsItem);
        MidpTestSupport.key(canvas, SELECT);
        MidpTestSupport.select(canvas, MainCanvas.languageMenuItem);
        MidpTestSupport.key(canvas, SELECT);
        assertSame(MainCanvas.languageMenu, MainCanvas.currentTab);
        // Picking the first language returns to the options menu and stores index 0.
        MidpTestSupport.key(canvas, SELECT);
        assertSame(MainCanvas.optionsMenu, MainCanvas.currentTab);
        assertEquals("Graj", MainCanvas.playItem.text());
        assertEquals(0, MainCanvas.savedLanguage);
    }

    @Test
    public void volumeStaysWithinItsSteps() throws Exception {
        toMainMenu();
        MidpTestSupport.select(canvas, MainCanvas.optionsItem);
        MidpTestSupport.key(canvas, SELECT);
        // Opening options leaves the volume entry selected; seven presses right stop at the top
        // step, 5, and six presses left stop at 0, where no music player exists.
        for (int i = 0; i < 7; i++) MidpTestSupport.key(canvas, RIGHT);
        assertEquals(5, MainCanvas.volumeItem.value);
        assertNotNull("music plays", MainCanvas.musicPlayer);
        for (int i = 0; i < 6; i++) MidpTestSupport.key(canvas, LEFT);
        assertEquals(0, MainCanvas.volumeItem.value);
        assertNull("no music at volume 0", MainCanvas.musicPlayer);
    }

    @Test
    public void exitSavesAndQuits() throws Exception {
        toMainMenu();
        GameScreen.playerName = "RUNNER";
        MidpTestSupport.select(canvas, MainCanvas.exitItem);
        // The first SELECT opens the exit confirmation and the second confirms it, which saves and
        // ends the loop thread; loadGame then reads the name back.
        MidpTestSupport.keys(canvas, SELECT, SELECT);
        canvas.loopThread.join(5000);
        assertFalse(canvas.loopThread.isAlive());
        GameScreen.playerName = "";
        assertTrue(MainCanvas.loadGame());
        assertEquals("RUNNER", GameScreen.playerName);
    }

    @Test
    public void wapLinkIsHandedToPlatformRequest() throws Exception {
        // The game is stopped first because the property must be in place before start(), which
        // would otherwise fill in NO.
        MidpTestSupport.stop();
        MidpTestSupport.APP_PROPERTIES.put("WAP-LINK", "http://localhost/games");
        MidpTestSupport.PLATFORM_REQUESTS.clear();
        canvas = MidpTestSupport.start();
        toMainMenu();
        MidpTestSupport.select(canvas, MainCanvas.wapItem);
        MidpTestSupport.keys(canvas, SELECT, SELECT);
        canvas.loopThread.join(5000);
        assertEquals("http://localhost/games", MidpTestSupport.PLATFORM_REQUESTS.get(0));
    }

    @Test
    public void cheatCodeTogglesWithAFlashMessage() throws Exception {
        toMainMenu();
        MidpTestSupport.select(canvas, MainCanvas.creditsItem);
        MidpTestSupport.key(canvas, SELECT);
        // Typed on the credits screen, this digit sequence switches the cheat on; typing it again
        // switches it off.
        MidpTestSupport.keys(canvas, '5', '5', '6', '2', '3', '5', '0');
        assertTrue(canvas.cheatEnabled);
        assertTrue(canvas.cheatWindow);
        MidpTestSupport.keys(canvas, '5', '5', '6', '2', '3', '5', '0');
        assertFalse(canvas.cheatEnabled);
    }
}
