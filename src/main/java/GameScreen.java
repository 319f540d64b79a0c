import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase
{
    public int titleYPercent = 4;
    public int scoreTitleYPercent = 4;
    public static int[] characterStaminas;
    public static int[] characterSpeeds;
    public static int[] characterRecoveries;
    public static int[] characterSpecialMoves;
    public static int[][] characterTextIds;
    /**
     * Dialog tables, indexed [mode][stage][dialog][page]. Flags and text ids are parallel and must
     * keep the same shape.
     */
    public static byte[][][][] dialogFlags;
    public static byte[][][][] dialogTextIds;
    public static String dialogText = "";
    /**
     * Run-time text appended to dialog pages flagged with bit 4, indexed by page.
     */
    public static String[] resultLines;
    public static byte dialogLineCount = 0;
    public static int dialogId = 0;
    public static int dialogPage = 0;
    public static int dialogEndLine = 0;
    /**
     * Start line of each screen scrolled past on the current page, used to scroll back.
     */
    public static int[] cursorStack;
    public static int dialogStackPos = 0;
    public static int dialogTopLine = 0;
    public static int dialogPanTilesX = 0;
    public static int dialogPanY = 0;
    public static boolean dialogFacingRight = false;
    public static int waypointOrder = 0;
    public static int hoveredCell = 0;
    public static int panOffsetX = 0;
    public static int panOffsetY = 0;
    public static int panDuration = 0;
    public static int panHoldTimer = 0;
    //画面显示的阶段，主要用于切换画面
    public static int phase = 0;
    public static int menuMode = 0;
    //游戏模式
    public static int gameMode = 0;
    //当前关卡
    public static int stage = 0;
    //本关是否刷新了任一项记录
    public static boolean recordBroken = false;
    public static boolean bonusScoreRecord = false;
    public static boolean timeRecord = false;
    public static boolean extraBonusRecord = false;
    //本关是否开启了新的关卡
    public static boolean unlockedNew = false;
    public static int unlockedStage = 0;
    public static int unlockedMode = 0;
    public static int lastGameMode = -1;
    public static boolean enteringLevel = true;
    public static String playerName = "YAMAKASI";
    public static boolean hintsEnabled = true;
    //当前关卡的音乐
    public static int musicTrack = 0;
    public static int[][] lockedInfoIds;
    public static int[][] levelFileIds;
    public static int[][][] levelColors;
    public static int[][] levelTimeLimits;
    //各关卡的记录：0 时间，1 奖励，2 积分
    public static int[][][] levelRecords;
    public static boolean[][] levelUnlocked;
    public static int[][] levelNameIds;
    public static byte[][] levelMusic;
    public static boolean canCharacterTrick = false;
    public static boolean savedCanCharacterTrick = false;
    public static boolean canReverseOrTurnVault = false;
    public static boolean savedCanReverseOrTurnVault = false;
    public static boolean canDoubleKongOrThiefVault = false;
    public static boolean savedCanDoubleKongOrThiefVault = false;
    public static boolean canWallFlip = false;
    public static boolean savedCanWallFlip = false;
    public static boolean canKongOrDashVault = false;
    public static boolean savedCanKongOrDashVault = false;
    public static int nextLevel = 0;
    public static int adventureCharacter = 0;
    public static boolean bonusAwarded = false;
    public static boolean bonusCarried = false;
    public static int adventureBonusScore = 0;
    public static int adventureSeconds = 0;
    public static int adventureExtraBonus = 0;
    public static int adventureBestBonusScore = 0;
    /**
     * In seconds. The default of 3600 is what getLevelCode reports as 0.
     */
    public static int adventureBestTime = 3600;
    public static int adventureBestExtraBonus = 0;
    public static int drawX = 0;
    public static boolean adventureFinished = false;
    public static long elapsedTicks = 0L;
    public static long remainingTime = 0L;
    public static long timeLimit = 0L;
    public static int bonusScore = 0;
    public static int extraBonus = 0;
    public static boolean usedLazyVault = false;
    public static boolean usedKongVault = false;
    public static boolean usedSpeedVault = false;
    public static boolean usedDashVault = false;
    public static boolean usedDoubleKong = false;
    public static boolean usedThiefVault = false;
    public static boolean usedReverseVault = false;
    public static boolean usedTurnVault = false;
    public static boolean usedWallFlip = false;
    public static int aimSector = 0;
    public static boolean compassEnabled;
    /**
     * -1 until locateItems runs. After that it counts the markers reached in order and indexes the
     * next one.
     */
    public static int waypointsReached = -1;
    public static int[] waypointXs;
    public static int[] waypointYs;
    /**
     * Dialog ids flagged as hints for this stage, -1 once used. Only the first hintDialogCount
     * entries are valid.
     */
    public static int[] hintDialogIds;
    public static int hintDialogCount = 0;
    // Which of the exit cells is restored once the exit sequence ends.
    public static int exitIndex = 0;
    /**
     * Three [enemy row, column] pairs for the exits of adventure stage 2.
     */
    public static int[][] exitCells;
    public static boolean exitOpened = false;
    public static boolean exitsInitialized = false;
    public static boolean exitRevealPending = false;
    public static boolean stageCleared = false;
    public static boolean facingLeft = true;
    public static boolean climbIntent = false;
    public static int climbHeight = 0;
    public static boolean lookingAround = false;
    public static int lookSpeedX = 0;
    public static int lookSpeedY = 0;
    public static int walkSpeed;
    public static int velocityX = 0;
    public static int velocityY = 0;
    public static int stateTimer = 0;
    public static int state = 0;
    public static int lowestY = 0;
    public static int startY = 0;
    /**
     * Success window of the balance meter, in percent.
     */
    public static int barMinPercent = 0;
    public static int barMaxPercent = 0;
    /**
     * Balance meter position as a fixed-point percentage, 0 to 102400.
     */
    public static int meterValue = 0;
    public static int meterSpeed = 0;
    public static int meterTile = 0;
    public static int hangStartY = 0;
    /**
     * elapsedTicks at the last dive key press, 0 for none.
     */
    public static int diveKeyTime = 0;
    //当前选中的角色
    public static int character = 0;
    public static int charRecovery = 0;
    public static int charSpeed = 0;
    /**
     * Energy values are fixed point (<<10). displayedEnergy trails energy for the HUD animation.
     */
    public static int displayedEnergy = 0;
    public static int energyRegen = 0;
    public static int trickVariant = 0;
    public static int maxEnergy = 0;
    public static int energy = 0;
    public static int energyAnimTime = 0;
    /**
     * elapsedTicks when energy last regenerated.
     */
    public static long lastRegenTime = 0L;
    public static int ledgeJumpY = 0;
    public static int ledgeOffsetY = 0;
    public static int jumpDelay = 0;
    public static boolean jumping = false;
    public static boolean canMove = false;
    public static boolean ledgeOverhead = false;
    public static int climbOffsetY = 0;
    public static boolean edgeWarned = false;
    public static boolean stopAtEdge = false;
    public static int edgeStopX = 0;
    public static boolean fromRoll = false;
    public static boolean walkRestart = false;
    public static boolean closeCallPending = false;
    public static boolean closeCallChecked = false;
    public static int closeCallBonus = 0;
    public static int closeCallRange = 0;
    public static boolean rollBonus = false;
    public static int pendingKey = 0;
    public static boolean diveActive = false;
    public static boolean ignoreNextJump = false;
    public static int energyWarnTimer = 0;
    public static boolean blinkOn = false;
    public static int blinkTimer = 0;
    public static boolean unlockInfoShown = false;
    public static boolean timerVisible = true;
    public static long pauseStart = 0L;
    public static int charCursor = 0;
    public static boolean isLoaded = false;
    public AnimatedSprite charSelectSprite = null;
    public static boolean charSelectReady = false;
    public static int tweenTimer;
    /**
     * Character select bars in fixed-point pixels, with their targets and per-tick steps, indexed
     * by BAR_*.
     */
    public static int[] selectTargets;
    public static int[] charBars;
    public static int[] charBarSteps;
    public static boolean hintBlinkOn = false;
    public static int hintTimer = 0;
    public static int blinkInterval = 0;
    public static int blinkMessageId = 0;
    public static int moveNameId = 0;
    //浮动文字的各项属性，下标一一对应
    public Vector textX;
    public Vector textY;
    public Vector textVelX;
    public Vector textVelY;
    public Vector textAccelX;
    public Vector textAccelY;
    public Vector textDelay;
    public Vector textTimeLeft;
    public Vector textContent;
    public Vector textType;
    public static boolean resultsShown = false;
    public static int resultTimer = 0;
    public static boolean eventIconShown = false;
    public static int effectTimer = 0;
    public static int eventIconSeq = 0;
    public static int eventFrame = 0;
    public static boolean exitDone = false;
    public static boolean talkPrompt = false;
    public static int haltMessageId = 0;
    public static byte dotCount = 0;
    public static boolean loadingMenu = false;
    public static String hudText = "";
    public static int fpsValue = 0;
    public static int fpsFrames = 0;

    final public static int CHAR_YANN=0;
    final public static int CHAR_KAI=1;
    final public static int CHAR_MALIK=2;

    final public static int TEXT_NAME=0;
    final public static int TEXT_TITLE=1;
    final public static int TEXT_INFO=2;

    final public static int BAR_RECOVERY=0;
    final public static int BAR_STAMINA=1;
    final public static int BAR_SPEED=2;

  public GameScreen(Yamakasi yamakasi,int width,int height)
  {
    super(yamakasi,width,height);
    GameBase.doubleBuffered = false;
    GameBase.tickDelta = 0;
reset();
    initCharacterTables();

    // load() indexes levelNameIds, levelUnlocked and levelRecords. The default tables must
    // therefore exist before any saved data is read over them.
    loadTables(false);
    initDialogTables();
    charBarSteps=new int[3];
    selectTargets=new int[3];
    charBars=new int[3];


textX=new Vector();
textY=new Vector();
textVelX=new Vector();
textVelY=new Vector();
textAccelX=new Vector();
textAccelY=new Vector();
textDelay=new Vector();
textTimeLeft=new Vector();
textContent=new Vector();
textType=new Vector();
    resultLines = new String[10];
    cursorStack = new int[10];
    hintDialogIds = new int[10];

           charSelectSprite = new AnimatedSprite(GameBase.game, "ywa", "ywb", GameBase.screenWidth, GameBase.screenHeight, null, 0, 0, GameBase.doubleSizeSprites);

   isLoaded = true;
  }

  //<<<<<<<关卡功能函数>>>>>>>>>>>

    public static void resetAllProgress() {
        adventureSeconds = 0;
        adventureExtraBonus = 0;
        adventureBonusScore = 0;
        nextLevel = 0;
        bonusAwarded = false;
        adventureFinished = false;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < levelUnlocked[row].length; col++) {
            levelUnlocked[row][col] = false;
        }
        }
        levelUnlocked[0][0] = true;
        levelUnlocked[1][0] = true;
        MainCanvas.gameStarted = false;
        savedCanCharacterTrick = false;
        canCharacterTrick = false;
        savedCanReverseOrTurnVault = false;
        canReverseOrTurnVault = false;
        savedCanDoubleKongOrThiefVault = false;
        canDoubleKongOrThiefVault = false;
        savedCanWallFlip = false;
        canWallFlip = false;
        savedCanKongOrDashVault = false;
        canKongOrDashVault = false;

        MainCanvas.saveGame();
    }

/**
 * Restarts the adventure run but keeps unlocks and records. Live abilities fall back to the saved
 * set.
 */
public static void resetProgressFlags() {
        adventureSeconds = 0;
        adventureExtraBonus = 0;
        adventureBonusScore = 0;
        nextLevel = 0;
        bonusAwarded = false;
        adventureFinished = false;
        MainCanvas.gameStarted = false;
 canCharacterTrick=savedCanCharacterTrick;
    canReverseOrTurnVault=savedCanReverseOrTurnVault;
    canDoubleKongOrThiefVault=savedCanDoubleKongOrThiefVault;
    canWallFlip=savedCanWallFlip;
        canKongOrDashVault=savedCanKongOrDashVault;

        MainCanvas.saveGame();
    }


  /**
   * Resets the records of modes 1, 2 and 4 to the defaults loadTables sets, plus the adventure
   * bests, then saves. Modes 0 and 3 keep no records.
   */
  public static void clearScores()
  {
    for(int i=0;i<levelRecords[1].length;i++)
    {
     levelRecords[1][i][0] = levelTimeLimits[1][i] / 100;
     levelRecords[1][i][1]=0;levelRecords[1][i][2]=0;
      adventureBestTime=3600;
      adventureBestBonusScore=0;adventureBestExtraBonus=0;
    }
    for(int i=0;i<levelRecords[2].length;i++)
    {
        levelRecords[2][i][0] = levelTimeLimits[2][i] / 100;
     levelRecords[2][i][1]=0;levelRecords[2][i][2]=0;
    }
    for(int i=0;i<levelRecords[4].length;i++)
    {
        levelRecords[4][i][0] = levelTimeLimits[4][i] / 100;
     levelRecords[4][i][1]=0;levelRecords[4][i][2]=0;
    }
  MainCanvas.saveGame();
  }

/**
 * With the adventure already finished, mode 1 loads only the HUD sprite and goes straight to the
 * stats screen (menuMode 5). Otherwise the whole level is loaded.
 */
public final void startLevel(int newMode, int newStage) {
        MainCanvas.stopMusic();
        enteringLevel = true;
        GameBase.loading = true;
        gameMode = newMode;
        stage = newStage;
        if (adventureFinished && gameMode == 1) {
            if (GameBase.hudSprite == null) {
                GameBase.hudSprite = new AnimatedSprite(GameBase.game, "yua", "yub", GameBase.screenWidth, GameBase.screenHeight, null, 0, 0, GameBase.doubleSizeSprites);
            }
        } else {
            phase = 2;
            exitsInitialized = false;
            loadingMenu = false;
            // x ^= x sets a value to 0; the same idiom appears throughout.
            GameBase.loadStepSize ^= GameBase.loadStepSize;
            GameBase.loadProgressBase ^= GameBase.loadProgressBase;
            PngImageCodec.percent ^= PngImageCodec.percent;
            GameBase.repaintScreen(100);
            charSelectSprite = null;
            isLoaded = false;
            MainCanvas.backgroundImages = null;
            GameBase.clearMapData();
            System.gc();
            //关卡文件名：编号小于10时补0
            StringBuffer buffer;
            String prefix;
            // Level files are named y plus a two-digit id: id 7 gives y07, id 13 gives y13.
            if (levelFileIds[gameMode][stage] < 10) {
                buffer = new StringBuffer();
                prefix = "y0";
            } else {
                buffer = new StringBuffer();
                prefix = "y";
            }
            buffer = buffer.append(prefix).append(levelFileIds[gameMode][stage]);
            // The last colour entry is passed twice, once raised by 2.
            loadLevel(buffer.toString(), "ysa", "ysb", "yda", "ydb", "yfa", "yfb", "yua", "yub", "yba", "ybb", levelColors[gameMode][stage][0], levelColors[gameMode][stage][1], levelColors[gameMode][stage][2], levelColors[gameMode][stage][3], levelColors[gameMode][stage][4], levelColors[gameMode][stage][5], levelColors[gameMode][stage][6] + 2, levelColors[gameMode][stage][6], "yta", "ytb");
            GameBase.repaintScreen(100);
            clearEntities();
            GameBase.addEntity("yca", "ycb", character);
            musicTrack = levelMusic[gameMode][stage];
            MainCanvas.musicItem.value = musicTrack;
            if (MainCanvas.musicStarted) {
                MainCanvas.playMusic(musicTrack);
            }

            GameBase.startFade(50, 50, 0);
            GameBase.updateFade();
            resetLevel();
        }

        if (GameBase.doubleBuffered && GameBase.bufferImage == null) {
            GameBase.bufferImage = Image.createImage(GameBase.screenWidth, GameBase.screenHeight);
            GameBase.bufferGraphics = GameBase.bufferImage.getGraphics();
        }

        GameBase.loading = false;
        blinkTimer ^= blinkTimer;
        int index;
        if (gameMode == 1 || gameMode == 0) {
            hintDialogCount ^= hintDialogCount;

            // hintDialogIds has 10 slots, so a stage can flag at most 10 dialogs with bit 32. -1
            // marks a slot that is used or empty.
            for (index = 0; index < hintDialogIds.length; ++index) {
                hintDialogIds[index] = -1;
            }

            for (index = 0; index < dialogFlags[gameMode][stage].length; ++index) {
                // Bit 32 in a dialog's first page flags marks a hint dialog. It plays on its own
                // the first time its marker is touched; after that it only offers the talk prompt.
                if ((dialogFlags[gameMode][stage][index][0] & 32) != 0) {
                    hintDialogIds[hintDialogCount] = index;
                    ++hintDialogCount;
                }
            }
        }

        MainCanvas.lastKeyCode = 0;
        MainCanvas.keyPressPending = false;
        // The adventure starts in play (phase 0); other modes wait on the start prompt (phase 4).
        if (gameMode == 1) {
            phase = 0;
            if (adventureFinished) {
                MainCanvas.gameStarted = false;
                phase = 1;
                GameBase.loading = false;
                pendingKey ^= pendingKey;
                exitDone= true;
                menuMode = 5;
                stateTimer ^= stateTimer;
                GameBase.startFade(0, 0, 0);
            }
        } else {
            GameBase.startFade(0, 0, 0);
            phase = 4;
        }
}

    /**
     * Opens character select (phase 3) with the bars already at the current character's values, so
     * no tween runs on entry.
     */
    public final void prepareLevel(int newMode, int newStage) {
        GameBase.clearMapData();
        phase = 3;
        if (!isLoaded) {
            charSelectSprite = new AnimatedSprite(GameBase.game, "ywa", "ywb", GameBase.screenWidth, GameBase.screenHeight, null, 0, 0, GameBase.doubleSizeSprites);
            isLoaded = true;
        }
        gameMode = newMode;
        stage = newStage;
        charCursor = character;
        charSelectReady = true;
        pauseStart ^= pauseStart;
        // A bar is stat * 20 pixels in fixed point. Stamina 5 gives 100 px, drawn as 50 two-pixel
        // segments.
        charBars[BAR_RECOVERY] = characterRecoveries[charCursor] * 20 << 10;
        charBars[BAR_STAMINA] = characterStaminas[charCursor] * 20 << 10;
        charBars[BAR_SPEED] = characterSpeeds[charCursor] * 20 << 10;
    }

    private void updateProgress() {
        computeTotalScore();
        if (this.gameMode == 1) {
            switch (this.stage) {
                case 2:
                    this.canReverseOrTurnVault = true;
                    break;
                case 3:
                    this.canDoubleKongOrThiefVault = true;
                    break;
                case 4:
                case 7:
                default:
                    break;
                case 5:
                    this.canKongOrDashVault = true;
                    this.canCharacterTrick = true;
                    break;
                case 6:
                    this.canWallFlip = true;
            }
        }

        // resetLevel restores and save() writes the saved ability flags, so copying them here
        // makes abilities gained in this level permanent.
        this.savedCanCharacterTrick = this.canCharacterTrick;
        this.savedCanReverseOrTurnVault = this.canReverseOrTurnVault;
        this.savedCanDoubleKongOrThiefVault = this.canDoubleKongOrThiefVault;
        this.savedCanWallFlip = this.canWallFlip;
        this.savedCanKongOrDashVault = this.canKongOrDashVault;
        // Likewise, the stamina bonus becomes permanent for the run only once results are reached.
        this.bonusCarried = this.bonusAwarded;
        this.extraBonusRecord = false;
        this.bonusScoreRecord = false;
        this.timeRecord = false;
        this.recordBroken = false;
        this.unlockedNew = false;
        // Modes 0 and 3 have no record rows (levelRecords[0] and [3] are never allocated), so they
        // must skip this block.
        if (this.gameMode != 3 && this.gameMode != 0) {
            // With the cheat on, no records are written and an adventure stage counts as taking
            // its full time limit. stageCleared is dropped too, so stage 8 then ends the
            // adventure.
            if (!GameBase.game.mainCanvas.cheatEnabled) {
                // Records hold whole seconds, compared against the ticks divided by 100.
                if (this.levelRecords[this.gameMode][this.stage][0] > (int) (elapsedTicks / 100L)) {
                    this.levelRecords[this.gameMode][this.stage][0] = (int) (elapsedTicks / 100L);
                    this.recordBroken = this.timeRecord = true;
                }

                if (levelRecords[gameMode][stage][1] < bonusScore) {
                    levelRecords[gameMode][stage][1] = bonusScore;
                    recordBroken = bonusScoreRecord = true;
                }

                if (levelRecords[gameMode][stage][2] < extraBonus) {
                    levelRecords[gameMode][stage][2] = extraBonus;
                    recordBroken = extraBonusRecord = true;
                }

                if (gameMode == 1) {
                    // Stage 9 time is left out of the adventure total.
                    if (stage != 9) {
                        adventureSeconds += (int) (elapsedTicks / 100L);
                    }

                    adventureBonusScore += bonusScore;
                    adventureExtraBonus += extraBonus;
                    // The adventure ends after stage 9, or after stage 8 when that was not
                    // cleared. Only then are the run totals compared with the bests. An
                    // adventureBestTime of 0 counts as unset.
                    if (stage == 9 || stage == 8 && !this.stageCleared) {
                        if (this.adventureBestTime == 0 || this.adventureBestTime > adventureSeconds) {
                            this.adventureBestTime = adventureSeconds;
                        }

                        if (this.adventureBestBonusScore < adventureBonusScore) {
                            this.adventureBestBonusScore = adventureBonusScore;
                        }

                        if (this.adventureBestExtraBonus < adventureExtraBonus) {
                            this.adventureBestExtraBonus = adventureExtraBonus;
                        }
                    }
                }
            } else if (this.gameMode == 1) {
                this.stageCleared = false;
                this.adventureSeconds += this.levelTimeLimits[1][this.stage] / 100;
            }
        }

        // Training (mode 0) unlocks the next of its three stages. An adventure stage unlocks
        // itself plus the same stage in modes 2 and 3; only the mode 2 unlock is announced on the
        // results screen.
        switch (this.gameMode) {
            case 0:
                if (this.stage < 2 && !this.levelUnlocked[0][this.stage + 1]) {
                    this.levelUnlocked[0][this.stage + 1] = true;
                    this.unlockedStage = this.stage + 1;
                    this.unlockedMode = 0;
                    this.unlockedNew = true;
                }
                break;
            case 1:
                this.levelUnlocked[1][this.stage] = true;
                // After stage 8 the adventure goes on to stage 9 only when stageCleared; otherwise
                // it is over.
                if (this.stage < 9) {
                    if (this.stage == 8) {
                        if (this.stageCleared) {
                            this.nextLevel = this.stage + 1;
                        } else {
                            this.adventureFinished = true;
                        }
                    } else {
                        this.nextLevel = this.stage + 1;
                    }
                } else {
                    this.adventureFinished = true;
                }

                if (!this.levelUnlocked[2][this.stage]) {
                    this.unlockedStage = this.stage;
                    this.unlockedMode = 2;
                    this.unlockedNew = true;
                }

                this.levelUnlocked[2][this.stage] = true;
                this.levelUnlocked[3][this.stage] = true;
        }

        MainCanvas.saveGame();
    }

    /**
     * Adds one entry to all ten parallel vectors. An index must refer to the same text in every
     * vector, so entries are only ever added and removed together.
     */
    private void addFloatingText(int value, int delay, int type, boolean rising) {
        this.textX.addElement(new Integer(GameBase.entityX[0]));
        // Starts 48 px (49152 = 48 << 10) above the player.
        this.textY.addElement(new Integer(GameBase.entityY[0] - 49152));
        // Rising texts drift up and speed up upward. The others are thrown sideways in the facing
        // direction and fall back under +30 per tick.
        if (rising) {
            this.textVelX.addElement(new Integer(0));
            this.textVelY.addElement(new Integer(-614));
            this.textAccelX.addElement(new Integer(0));
            this.textAccelY.addElement(new Integer(-4));
        } else {
            this.textVelX.addElement(new Integer(this.facingLeft ? -1024 : 1024));
            this.textVelY.addElement(new Integer(-1433));
            this.textAccelX.addElement(new Integer(0));
            this.textAccelY.addElement(new Integer(30));
        }

        this.textDelay.addElement(new Integer(delay));
        // Lives 160 ticks (1.6 s) once its delay is over.
        this.textTimeLeft.addElement(new Integer(160));
        this.textType.addElement(new Integer(type));
        // Type 0 holds a ready-made "+n" string, types 1 and 2 an Integer text id.
        // drawFloatingTexts draws only types 0 and 1.
        switch (type) {
            case 0:
                this.textContent.addElement(new StringBuffer().append("+").append(value).toString());
                break;
            case 1:
            case 2:
                this.textContent.addElement(new Integer(value));
        }

    }

    private void clearFloatingTexts() {
        this.textTimeLeft.removeAllElements();
        this.textDelay.removeAllElements();
        this.textX.removeAllElements();
        this.textY.removeAllElements();
        this.textVelX.removeAllElements();
        this.textVelY.removeAllElements();
        this.textAccelX.removeAllElements();
        this.textAccelY.removeAllElements();
        this.textType.removeAllElements();
        this.textContent.removeAllElements();
    }

    //延时结束后文字才开始移动并计时消失
    private void updateFloatingTexts() {
        // Walks backwards so that removing an entry does not skip the next one.
        for (int index = this.textX.size() - 1; index >= 0; --index) {
            int life;
            if ((life = (Integer) this.textDelay.elementAt(index)) <= 0) {
                int alpha;
                if ((alpha = (Integer) this.textTimeLeft.elementAt(index)) <= 0) {
                    this.textTimeLeft.removeElementAt(index);
                    this.textDelay.removeElementAt(index);
                    this.textX.removeElementAt(index);
                    this.textY.removeElementAt(index);
                    this.textVelX.removeElementAt(index);
                    this.textVelY.removeElementAt(index);
                    this.textAccelX.removeElementAt(index);
                    this.textAccelY.removeElementAt(index);
                    this.textType.removeElementAt(index);
                    this.textContent.removeElementAt(index);
                } else {
                    this.textTimeLeft.setElementAt(new Integer(alpha - GameBase.tickDelta), index);
                    // Velocity is advanced before position, and both are scaled by the ticks in
                    // this frame.
                    int velX = (Integer) this.textVelX.elementAt(index)
                            + (Integer) this.textAccelX.elementAt(index)
                            * GameBase.tickDelta;
                    this.textVelX.setElementAt(new Integer(velX), index);
                    int velY = (Integer) this.textVelY.elementAt(index)
                            + (Integer) this.textAccelY.elementAt(index)
                            * GameBase.tickDelta;
                    this.textVelY.setElementAt(new Integer(velY), index);
                    int newX = (Integer) this.textX.elementAt(index) + GameBase.tickDelta
                            * velX;
                    this.textX.setElementAt(new Integer(newX), index);
                    int newY = (Integer) this.textY.elementAt(index) + GameBase.tickDelta
                            * velY;
                    this.textY.setElementAt(new Integer(newY), index);
                }
            } else {
                this.textDelay.setElementAt(new Integer(life - GameBase.tickDelta), index);
            }
        }

    }

    private void drawFloatingTexts(Graphics graphics) {
        for (int index = 0; index < this.textX.size(); ++index) {
            if ((Integer) this.textDelay.elementAt(index) <= 0) {
                int x = (Integer) this.textX.elementAt(index);
                int y = (Integer) this.textY.elementAt(index);
                switch ((Integer) this.textType.elementAt(index)) {
                    case 0:
                        // World fixed-point position minus the camera, shifted down by 10, gives
                        // screen pixels.
                        TextRenderer.drawText((String) this.textContent.elementAt(index), x - GameBase.camX >> 10,
                                y - GameBase.camY >> 10, 0, 1, graphics, 1);
                        break;
                    case 1:
                        TextRenderer.drawText((Integer) this.textContent.elementAt(index), x - GameBase.camX >> 10,
                                y - GameBase.camY >> 10, graphics, 33, 1);
                }
            }
        }

    }


    private static void computeTotalScore() {
        // Extra bonus is the whole seconds left plus the move points. With 4550 ticks left and 12
        // points it is 45 + 12 = 57. The cast to int happens before the division.
        extraBonus = (int) remainingTime / 100;
        extraBonus += bonusScore;
    }

    /*寻找用于关卡中的各种标记主要方式是
      搜索图中指定的项目的 id
     */
    static private void locateItems() {
        // Mode 2 uses type 7 markers with their order in argument 0; other modes use type 4
        // markers with the order in argument 3. Markers with order 0 are not counted. Trigger ids
        // start at 1, and 0 means no trigger.
        waypointsReached=0;
        int count=0;
        if(gameMode==2) {
            for (int i = 1;i<=GameBase.triggerCount; i++) {
                if (GameBase.triggerIds[i] != 7)
                    continue;
                if (GameBase.triggerArgs[i][0] > 0)
                    count++;
            }
        } else {
            for (int i = 1; i<=GameBase.triggerCount; i++) {

                if (GameBase.triggerIds[i] != 4)
                    continue;
                if (GameBase.triggerArgs[i][3] > 0)
                    count++;
            }
        }

        // In mode 4 the last marker is tracked from the start.
        if (gameMode == 4) {
            waypointsReached=count-1;
        }
        if (count > 0) {
            waypointXs = new int[count];
            waypointYs = new int[count];
            int itemID=1;
            int tileX=0;
boolean suc;
            // Fills the arrays in order 1, 2, and so on; each pass looks for the marker whose
            // order equals itemID. The orders must be exactly 1 to count, each placed on the map,
            // or later entries stay 0.
            for (int i = 0; i < count; i++) {
                suc=false;
                for (int id =1; id<=GameBase.triggerCount; id++) {
                    if (GameBase.triggerIds[id] != (gameMode == 2 ? 7 : 4))
                        continue;
                    if (GameBase.triggerArgs[id][(gameMode == 2 ? 0 : 3)] != itemID)
                        continue;
                    for (tileX = 0; tileX < GameBase.blockCount; tileX++) {
                        for (int tileY = 0; tileY < GameBase.blockRows; tileY++) {
                            for (int cellX = 0; cellX < GameBase.blockCols; cellX++) {
                                if (GameBase.triggerMap[tileX][cellX][tileY] != id)
                                    continue;
                                // Stored in pixels, not fixed point: the block origin times the
                                // block size plus the cell, times the tile size.
                                waypointXs[itemID - 1] = (GameBase.blockX[tileX] * GameBase.blockCols + cellX)
                                        * GameBase.tileWidth;
                                waypointYs[itemID - 1] = (GameBase.blockY[tileX] * GameBase.blockRows + tileY)
                                        * GameBase.tileHeight;
                                itemID++;
                                // Returns as soon as the last order is found.
                                if (itemID > count)
                                    return;

                                suc=true;
                                break;
                            }
                            if(suc) break;
                        }
                        if(suc) break;
                    }
                    if(suc) break;
                }
            }
        }
    }

    private static void initCharacterTables() {
        characterStaminas=new int[4];
        characterRecoveries=new int[4];
        characterSpeeds=new int[4];

        characterSpecialMoves=new int[4];

        characterTextIds=new int[4][3];

// Each stat is 2 to 5. Index 3 has no constant but is a full fourth character, and the select
// screen cycles through 0 to 3.
characterStaminas[CHAR_YANN]=5; characterRecoveries[CHAR_YANN]=3; characterSpeeds[CHAR_YANN]=2;
characterSpecialMoves[CHAR_YANN]=0;
characterTextIds[CHAR_YANN][TEXT_NAME]=63; characterTextIds[CHAR_YANN][TEXT_TITLE]=64;
    characterTextIds[CHAR_YANN][TEXT_INFO]=71;

characterStaminas[CHAR_KAI]=2; characterRecoveries[CHAR_KAI]=3; characterSpeeds[CHAR_KAI]=5;
characterSpecialMoves[CHAR_KAI]=1;
characterTextIds[CHAR_KAI][TEXT_NAME]=65; characterTextIds[CHAR_KAI][TEXT_TITLE]=66;
    characterTextIds[CHAR_KAI][TEXT_INFO]=72;

characterStaminas[CHAR_MALIK]=4; characterRecoveries[CHAR_MALIK]=4; characterSpeeds[CHAR_MALIK]=3;
characterSpecialMoves[CHAR_MALIK]=2;
characterTextIds[CHAR_MALIK][TEXT_NAME]=67; characterTextIds[CHAR_MALIK][TEXT_TITLE]=68;
    characterTextIds[CHAR_MALIK][TEXT_INFO]=73;

characterStaminas[3]=3;  characterRecoveries[3]=5; characterSpeeds[3]=4;
characterSpecialMoves[3]=3;
characterTextIds[3][TEXT_NAME]=69; characterTextIds[3][TEXT_TITLE]=70;
    characterTextIds[3][TEXT_INFO]=74;

    }

  // Fills the level tables; on the first pass it runs once more when MainCanvas.loadGame() finds no saved game.
  private void loadTables(boolean repeated) {
    // The outer index is the game mode (0 to 4) and the inner index is the stage. Modes 0 and 3
    // get no levelRecords row, and mode 1 gets no lockedInfoIds row.
    lockedInfoIds = new int[5][];
    levelFileIds = new int[5][];
    levelColors = new int[5][][];
    levelTimeLimits = new int[5][];
    levelRecords = new int[5][][];
    levelUnlocked = new boolean[5][];
    levelNameIds = new int[5][];
    lockedInfoIds = new int[5][];
    levelMusic = new byte[5][];
    levelFileIds[0] = new int[3];
    levelColors[0] = new int[3][7];
    levelTimeLimits[0] = new int[3];
    levelUnlocked[0] = new boolean[3];
    levelNameIds[0] = new int[3];
    lockedInfoIds[0] = new int[3];
    levelMusic[0] = new byte[3];
    levelFileIds[0][0] = 10;
    levelColors[0][0][0] = 10537180;
    levelColors[0][0][1] = 14738376;
    levelColors[0][0][2] = 11188413;
    levelColors[0][0][3] = 0;
    levelColors[0][0][4] = 10397611;
    levelColors[0][0][5] = 1;
    levelColors[0][0][6] = 1;
    // Time limits are in 10 ms ticks, so 60000 is 600 s.
    levelTimeLimits[0][0] = 60000;
    levelUnlocked[0][0] = true;
    levelNameIds[0][0] = 10;
    lockedInfoIds[0][0] = 0;
    levelMusic[0][0] = 1;
    levelFileIds[0][1] = 11;
    levelColors[0][1][0] = 10537180;
    levelColors[0][1][1] = 14738376;
    levelColors[0][1][2] = 11188413;
    levelColors[0][1][3] = 0;
    levelColors[0][1][4] = 10397611;
    levelColors[0][1][5] = 1;
    levelColors[0][1][6] = 1;
    levelTimeLimits[0][1] = 60000;
    levelUnlocked[0][1] = false;
    levelNameIds[0][1] = 11;
    lockedInfoIds[0][1] = 5;
    levelMusic[0][1] = 1;
    levelFileIds[0][2] = 12;
    levelColors[0][2][0] = 10537180;
    levelColors[0][2][1] = 14738376;
    levelColors[0][2][2] = 11188413;
    levelColors[0][2][3] = 0;
    levelColors[0][2][4] = 10397611;
    levelColors[0][2][5] = 1;
    levelColors[0][2][6] = 1;
    levelTimeLimits[0][2] = 60000;
    levelUnlocked[0][2] = false;
    levelNameIds[0][2] = 12;
    lockedInfoIds[0][2] = 6;
    levelMusic[0][2] = 1;
    levelFileIds[1] = new int[10];
    levelColors[1] = new int[10][7];
    levelTimeLimits[1] = new int[10];
    levelRecords[1] = new int[10][3];
    levelUnlocked[1] = new boolean[10];
    levelNameIds[1] = new int[10];
    levelMusic[1] = new byte[10];
    levelFileIds[1][0] = 0;
    levelColors[1][0][0] = 10537180;
    levelColors[1][0][1] = 14738376;
    levelColors[1][0][2] = 11188413;
    levelColors[1][0][3] = 0;
    levelColors[1][0][4] = 10397611;
    levelColors[1][0][5] = 1;
    levelColors[1][0][6] = 1;
    levelTimeLimits[1][0] = 21000;
    levelUnlocked[1][0] = true;
    levelNameIds[1][0] = 0;
    levelMusic[1][0] = 1;
    // A record time starts at the limit in seconds (21000 / 100 = 210), the slowest allowed
    // finish, with zero points and zero extra bonus. Any finish within the limit beats it.
    levelRecords[1][0][0] = levelTimeLimits[1][0] / 100;
    levelRecords[1][0][1] = 0;
    levelRecords[1][0][2] = 0;
    levelFileIds[1][1] = 1;
    levelColors[1][1][0] = 10537180;
    levelColors[1][1][1] = 14738376;
    levelColors[1][1][2] = 11188413;
    levelColors[1][1][3] = 0;
    levelColors[1][1][4] = 10397611;
    levelColors[1][1][5] = 1;
    levelColors[1][1][6] = 1;
    levelTimeLimits[1][1] = 24000;
    levelUnlocked[1][1] = false;
    levelNameIds[1][1] = 1;
    levelMusic[1][1] = 1;
    levelRecords[1][1][0] = levelTimeLimits[1][1] / 100;
    levelRecords[1][1][1] = 0;
    levelRecords[1][1][2] = 0;
    levelFileIds[1][2] = 2;
    levelColors[1][2][0] = 12289650;
    levelColors[1][2][1] = 16759634;
    levelColors[1][2][2] = 11707799;
    levelColors[1][2][3] = 0;
    levelColors[1][2][4] = 10722189;
    levelColors[1][2][5] = 1;
    levelColors[1][2][6] = 0;
    levelTimeLimits[1][2] = 30000;
    levelUnlocked[1][2] = false;
    levelNameIds[1][2] = 2;
    levelMusic[1][2] = 2;
    levelRecords[1][2][0] = levelTimeLimits[1][2] / 100;
    levelRecords[1][2][1] = 0;
    levelRecords[1][2][2] = 0;
    levelFileIds[1][3] = 3;
    levelColors[1][3][0] = 10537180;
    levelColors[1][3][1] = 14738376;
    levelColors[1][3][2] = 11188413;
    levelColors[1][3][3] = 0;
    levelColors[1][3][4] = 10397611;
    levelColors[1][3][5] = 1;
    levelColors[1][3][6] = 1;
    levelTimeLimits[1][3] = 18000;
    levelUnlocked[1][3] = false;
    levelNameIds[1][3] = 3;
    levelMusic[1][3] = 1;
    levelRecords[1][3][0] = levelTimeLimits[1][3] / 100;
    levelRecords[1][3][1] = 0;
    levelRecords[1][3][2] = 0;
    levelFileIds[1][4] = 4;
    levelColors[1][4][0] = 10537180;
    levelColors[1][4][1] = 14738376;
    levelColors[1][4][2] = 11188413;
    levelColors[1][4][3] = 0;
    levelColors[1][4][4] = 10397611;
    levelColors[1][4][5] = 1;
    levelColors[1][4][6] = 1;
    levelTimeLimits[1][4] = 9500;
    levelUnlocked[1][4] = false;
    levelNameIds[1][4] = 4;
    levelMusic[1][4] = 1;
    levelRecords[1][4][0] = levelTimeLimits[1][4] / 100;
    levelRecords[1][4][1] = 0;
    levelRecords[1][4][2] = 0;
    levelFileIds[1][5] = 5;
    levelColors[1][5][0] = 10537180;
    levelColors[1][5][1] = 14738376;
    levelColors[1][5][2] = 11188413;
    levelColors[1][5][3] = 0;
    levelColors[1][5][4] = 10397611;
    levelColors[1][5][5] = 1;
    levelColors[1][5][6] = 1;
    levelTimeLimits[1][5] = 15000;
    levelUnlocked[1][5] = false;
    levelNameIds[1][5] = 5;
    levelMusic[1][5] = 1;
    levelRecords[1][5][0] = levelTimeLimits[1][5] / 100;
    levelRecords[1][5][1] = 0;
    levelRecords[1][5][2] = 0;
    levelFileIds[1][6] = 6;
    levelColors[1][6][0] = 12289650;
    levelColors[1][6][1] = 16759634;
    levelColors[1][6][2] = 11707799;
    levelColors[1][6][3] = 0;
    levelColors[1][6][4] = 10722189;
    levelColors[1][6][5] = 1;
    levelColors[1][6][6] = 0;
    levelTimeLimits[1][6] = 18000;
    levelUnlocked[1][6] = false;
    levelNameIds[1][6] = 6;
    levelMusic[1][6] = 2;
    levelRecords[1][6][0] = levelTimeLimits[1][6] / 100;
    levelRecords[1][6][1] = 0;
    levelRecords[1][6][2] = 0;
    levelFileIds[1][7] = 7;
    levelColors[1][7][0] = 6456209;
    levelColors[1][7][1] = 14733263;
    levelColors[1][7][2] = 8033947;
    levelColors[1][7][3] = 0;
    levelColors[1][7][4] = 7572371;
    levelColors[1][7][5] = 1;
    levelColors[1][7][6] = 2;
    levelTimeLimits[1][7] = 30000;
    levelUnlocked[1][7] = false;
    levelNameIds[1][7] = 7;
    levelMusic[1][7] = 1;
    levelRecords[1][7][0] = levelTimeLimits[1][7] / 100;
    levelRecords[1][7][1] = 0;
    levelRecords[1][7][2] = 0;
    levelFileIds[1][8] = 8;
    levelColors[1][8][0] = 6456209;
    levelColors[1][8][1] = 14733263;
    levelColors[1][8][2] = 8033947;
    levelColors[1][8][3] = 0;
    levelColors[1][8][4] = 7572371;
    levelColors[1][8][5] = 1;
    levelColors[1][8][6] = 2;
    levelTimeLimits[1][8] = 30000;
    levelUnlocked[1][8] = false;
    levelNameIds[1][8] = 8;
    levelMusic[1][8] = 2;
    levelRecords[1][8][0] = levelTimeLimits[1][8] / 100;
    levelRecords[1][8][1] = 0;
    levelRecords[1][8][2] = 0;
    levelFileIds[1][9] = 9;
    levelColors[1][9][0] = 12289650;
    levelColors[1][9][1] = 16759634;
    levelColors[1][9][2] = 11707799;
    levelColors[1][9][3] = 0;
    levelColors[1][9][4] = 10722189;
    levelColors[1][9][5] = 1;
    levelColors[1][9][6] = 0;
    levelTimeLimits[1][9] = 24000;
    levelUnlocked[1][9] = false;
    levelNameIds[1][9] = 9;
    levelMusic[1][9] = 1;
    levelRecords[1][9][0] = levelTimeLimits[1][9] / 100;
    levelRecords[1][9][1] = 0;
    levelRecords[1][9][2] = 0;
    levelFileIds[2] = new int[10];
    levelColors[2] = new int[10][7];
    levelTimeLimits[2] = new int[10];
    levelRecords[2] = new int[10][3];
    levelUnlocked[2] = new boolean[10];
    levelNameIds[2] = new int[10];
    lockedInfoIds[2] = new int[10];
    levelMusic[2] = new byte[10];
    levelFileIds[2][0] = 0;
    levelColors[2][0][0] = 10537180;
    levelColors[2][0][1] = 14738376;
    levelColors[2][0][2] = 11188413;
    levelColors[2][0][3] = 0;
    levelColors[2][0][4] = 10397611;
    levelColors[2][0][5] = 1;
    levelColors[2][0][6] = 1;
    levelTimeLimits[2][0] = 12000;
    levelUnlocked[2][0] = false;
    levelNameIds[2][0] = 0;
    lockedInfoIds[2][0] = 0;
    levelMusic[2][0] = 1;
    levelRecords[2][0][0] = levelTimeLimits[2][0] / 100;
    levelRecords[2][0][1] = 0;
    levelRecords[2][0][2] = 0;
    levelFileIds[2][1] = 1;
    levelColors[2][1][0] = 10537180;
    levelColors[2][1][1] = 14738376;
    levelColors[2][1][2] = 11188413;
    levelColors[2][1][3] = 0;
    levelColors[2][1][4] = 10397611;
    levelColors[2][1][5] = 1;
    levelColors[2][1][6] = 1;
    levelTimeLimits[2][1] = 9000;
    levelUnlocked[2][1] = false;
    levelNameIds[2][1] = 1;
    lockedInfoIds[2][1] = 0;
    levelMusic[2][1] = 1;
    levelRecords[2][1][0] = levelTimeLimits[2][1] / 100;
    levelRecords[2][1][1] = 0;
    levelRecords[2][1][2] = 0;
    levelFileIds[2][2] = 2;
    levelColors[2][2][0] = 12289650;
    levelColors[2][2][1] = 16759634;
    levelColors[2][2][2] = 11707799;
    levelColors[2][2][3] = 0;
    levelColors[2][2][4] = 10722189;
    levelColors[2][2][5] = 1;
    levelColors[2][2][6] = 0;
    levelTimeLimits[2][2] = 10500;
    levelUnlocked[2][2] = false;
    levelNameIds[2][2] = 2;
    lockedInfoIds[2][2] = 0;
    levelMusic[2][2] = 2;
    levelRecords[2][2][0] = levelTimeLimits[2][2] / 100;
    levelRecords[2][2][1] = 0;
    levelRecords[2][2][2] = 0;
    levelFileIds[2][3] = 3;
    levelColors[2][3][0] = 10537180;
    levelColors[2][3][1] = 14738376;
    levelColors[2][3][2] = 11188413;
    levelColors[2][3][3] = 0;
    levelColors[2][3][4] = 10397611;
    levelColors[2][3][5] = 1;
    levelColors[2][3][6] = 1;
    levelTimeLimits[2][3] = 11000;
    levelUnlocked[2][3] = false;
    levelNameIds[2][3] = 3;
    lockedInfoIds[2][3] = 0;
    levelMusic[2][3] = 1;
    levelRecords[2][3][0] = levelTimeLimits[2][3] / 100;
    levelRecords[2][3][1] = 0;
    levelRecords[2][3][2] = 0;
    levelFileIds[2][4] = 4;
    levelColors[2][4][0] = 10537180;
    levelColors[2][4][1] = 14738376;
    levelColors[2][4][2] = 11188413;
    levelColors[2][4][3] = 0;
    levelColors[2][4][4] = 10397611;
    levelColors[2][4][5] = 1;
    levelColors[2][4][6] = 1;
    levelTimeLimits[2][4] = 13500;
    levelUnlocked[2][4] = false;
    levelNameIds[2][4] = 4;
    lockedInfoIds[2][4] = 0;
    levelMusic[2][4] = 1;
    levelRecords[2][4][0] = levelTimeLimits[2][4] / 100;
    levelRecords[2][4][1] = 0;
    levelRecords[2][4][2] = 0;
    levelFileIds[2][5] = 5;
    levelColors[2][5][0] = 10537180;
    levelColors[2][5][1] = 14738376;
    levelColors[2][5][2] = 11188413;
    levelColors[2][5][3] = 0;
    levelColors[2][5][4] = 10397611;
    levelColors[2][5][5] = 1;
    levelColors[2][5][6] = 1;
    levelTimeLimits[2][5] = 8500;
    levelUnlocked[2][5] = false;
    levelNameIds[2][5] = 5;
    lockedInfoIds[2][5] = 0;
    levelMusic[2][5] = 1;
    levelRecords[2][5][0] = levelTimeLimits[2][5] / 100;
    levelRecords[2][5][1] = 0;
    levelRecords[2][5][2] = 0;
    levelFileIds[2][6] = 6;
    levelColors[2][6][0] = 12289650;
    levelColors[2][6][1] = 16759634;
    levelColors[2][6][2] = 11707799;
    levelColors[2][6][3] = 0;
    levelColors[2][6][4] = 10722189;
    levelColors[2][6][5] = 1;
    levelColors[2][6][6] = 0;
    levelTimeLimits[2][6] = 15000;
    levelUnlocked[2][6] = false;
    levelNameIds[2][6] = 6;
    lockedInfoIds[2][6] = 0;
    levelMusic[2][6] = 2;
    levelRecords[2][6][0] = levelTimeLimits[2][6] / 100;
    levelRecords[2][6][1] = 0;
    levelRecords[2][6][2] = 0;
    levelFileIds[2][7] = 7;
    levelColors[2][7][0] = 6456209;
    levelColors[2][7][1] = 14733263;
    levelColors[2][7][2] = 8033947;
    levelColors[2][7][3] = 0;
    levelColors[2][7][4] = 7572371;
    levelColors[2][7][5] = 1;
    levelColors[2][7][6] = 2;
    levelTimeLimits[2][7] = 12500;
    levelUnlocked[2][7] = false;
    levelNameIds[2][7] = 7;
    lockedInfoIds[2][7] = 0;
    levelMusic[2][7] = 1;
    levelRecords[2][7][0] = levelTimeLimits[2][7] / 100;
    levelRecords[2][7][1] = 0;
    levelRecords[2][7][2] = 0;
    levelFileIds[2][8] = 8;
    levelColors[2][8][0] = 6456209;
    levelColors[2][8][1] = 14733263;
    levelColors[2][8][2] = 8033947;
    levelColors[2][8][3] = 0;
    levelColors[2][8][4] = 7572371;
    levelColors[2][8][5] = 1;
    levelColors[2][8][6] = 2;
    levelTimeLimits[2][8] = 15000;
    levelUnlocked[2][8] = false;
    levelNameIds[2][8] = 8;
    lockedInfoIds[2][8] = 0;
    levelMusic[2][8] = 2;
    levelRecords[2][8][0] = levelTimeLimits[2][8] / 100;
    levelRecords[2][8][1] = 0;
    levelRecords[2][8][2] = 0;
    levelFileIds[2][9] = 9;
    levelColors[2][9][0] = 12289650;
    levelColors[2][9][1] = 16759634;
    levelColors[2][9][2] = 11707799;
    levelColors[2][9][3] = 0;
    levelColors[2][9][4] = 10722189;
    levelColors[2][9][5] = 1;
    levelColors[2][9][6] = 0;
    levelTimeLimits[2][9] = 10500;
    levelUnlocked[2][9] = false;
    levelNameIds[2][9] = 9;
    lockedInfoIds[2][9] = 0;
    levelMusic[2][9] = 1;
    levelRecords[2][9][0] = levelTimeLimits[2][9] / 100;
    levelRecords[2][9][1] = 0;
    levelRecords[2][9][2] = 0;
    levelFileIds[3] = new int[10];
    levelColors[3] = new int[10][7];
    levelTimeLimits[3] = new int[10];
    levelUnlocked[3] = new boolean[10];
    levelNameIds[3] = new int[10];
    lockedInfoIds[3] = new int[10];
    levelMusic[3] = new byte[10];
    levelFileIds[3][0] = 0;
    levelColors[3][0][0] = 10537180;
    levelColors[3][0][1] = 14738376;
    levelColors[3][0][2] = 11188413;
    levelColors[3][0][3] = 0;
    levelColors[3][0][4] = 10397611;
    levelColors[3][0][5] = 1;
    levelColors[3][0][6] = 1;
    levelTimeLimits[3][0] = 60000;
    levelUnlocked[3][0] = false;
    levelNameIds[3][0] = 0;
    lockedInfoIds[3][0] = 0;
    levelMusic[3][0] = 1;
    levelFileIds[3][1] = 1;
    levelColors[3][1][0] = 12289650;
    levelColors[3][1][1] = 16759634;
    levelColors[3][1][2] = 11707799;
    levelColors[3][1][3] = 0;
    levelColors[3][1][4] = 10722189;
    levelColors[3][1][5] = 1;
    levelColors[3][1][6] = 0;
    levelTimeLimits[3][1] = 60000;
    levelUnlocked[3][1] = false;
    levelNameIds[3][1] = 1;
    lockedInfoIds[3][1] = 0;
    levelMusic[3][1] = 1;
    levelFileIds[3][2] = 2;
    levelColors[3][2][0] = 6456209;
    levelColors[3][2][1] = 14733263;
    levelColors[3][2][2] = 8033947;
    levelColors[3][2][3] = 0;
    levelColors[3][2][4] = 7572371;
    levelColors[3][2][5] = 1;
    levelColors[3][2][6] = 2;
    levelTimeLimits[3][2] = 60000;
    levelUnlocked[3][2] = false;
    levelNameIds[3][2] = 2;
    lockedInfoIds[3][2] = 0;
    levelMusic[3][2] = 2;
    levelFileIds[3][3] = 3;
    levelColors[3][3][0] = 10537180;
    levelColors[3][3][1] = 14738376;
    levelColors[3][3][2] = 11188413;
    levelColors[3][3][3] = 0;
    levelColors[3][3][4] = 10397611;
    levelColors[3][3][5] = 1;
    levelColors[3][3][6] = 1;
    levelTimeLimits[3][3] = 60000;
    levelUnlocked[3][3] = false;
    levelNameIds[3][3] = 3;
    lockedInfoIds[3][3] = 0;
    levelMusic[3][3] = 1;
    levelFileIds[3][4] = 4;
    levelColors[3][4][0] = 10537180;
    levelColors[3][4][1] = 14738376;
    levelColors[3][4][2] = 11188413;
    levelColors[3][4][3] = 0;
    levelColors[3][4][4] = 10397611;
    levelColors[3][4][5] = 1;
    levelColors[3][4][6] = 1;
    levelTimeLimits[3][4] = 60000;
    levelUnlocked[3][4] = false;
    levelNameIds[3][4] = 4;
    lockedInfoIds[3][4] = 0;
    levelMusic[3][4] = 1;
    levelFileIds[3][5] = 5;
    levelColors[3][5][0] = 6456209;
    levelColors[3][5][1] = 14733263;
    levelColors[3][5][2] = 8033947;
    levelColors[3][5][3] = 0;
    levelColors[3][5][4] = 7572371;
    levelColors[3][5][5] = 1;
    levelColors[3][5][6] = 2;
    levelTimeLimits[3][5] = 60000;
    levelUnlocked[3][5] = false;
    levelNameIds[3][5] = 5;
    lockedInfoIds[3][5] = 0;
    levelMusic[3][5] = 1;
    levelFileIds[3][6] = 6;
    levelColors[3][6][0] = 12289650;
    levelColors[3][6][1] = 16759634;
    levelColors[3][6][2] = 11707799;
    levelColors[3][6][3] = 0;
    levelColors[3][6][4] = 10722189;
    levelColors[3][6][5] = 1;
    levelColors[3][6][6] = 0;
    levelTimeLimits[3][6] = 60000;
    levelUnlocked[3][6] = false;
    levelNameIds[3][6] = 6;
    lockedInfoIds[3][6] = 0;
    levelMusic[3][6] = 2;
    levelFileIds[3][7] = 7;
    levelColors[3][7][0] = 6456209;
    levelColors[3][7][1] = 14733263;
    levelColors[3][7][2] = 8033947;
    levelColors[3][7][3] = 0;
    levelColors[3][7][4] = 7572371;
    levelColors[3][7][5] = 1;
    levelColors[3][7][6] = 2;
    levelTimeLimits[3][7] = 60000;
    levelUnlocked[3][7] = false;
    levelNameIds[3][7] = 7;
    lockedInfoIds[3][7] = 0;
    levelMusic[3][7] = 1;
    levelFileIds[3][8] = 8;
    levelColors[3][8][0] = 12289650;
    levelColors[3][8][1] = 16759634;
    levelColors[3][8][2] = 11707799;
    levelColors[3][8][3] = 0;
    levelColors[3][8][4] = 10722189;
    levelColors[3][8][5] = 1;
    levelColors[3][8][6] = 0;
    levelTimeLimits[3][8] = 60000;
    levelUnlocked[3][8] = false;
    levelNameIds[3][8] = 8;
    lockedInfoIds[3][8] = 0;
    levelMusic[3][8] = 2;
    levelFileIds[3][9] = 9;
    levelColors[3][9][0] = 6456209;
    levelColors[3][9][1] = 14733263;
    levelColors[3][9][2] = 8033947;
    levelColors[3][9][3] = 0;
    levelColors[3][9][4] = 7572371;
    levelColors[3][9][5] = 1;
    levelColors[3][9][6] = 2;
    levelTimeLimits[3][9] = 3000;
    levelUnlocked[3][9] = false;
    levelNameIds[3][9] = 9;
    lockedInfoIds[3][9] = 0;
    levelMusic[3][9] = 1;
    levelFileIds[4] = new int[3];
    levelColors[4] = new int[3][7];
    levelTimeLimits[4] = new int[3];
    levelRecords[4] = new int[3][3];
    levelUnlocked[4] = new boolean[3];
    levelNameIds[4] = new int[3];
    lockedInfoIds[4] = new int[3];
    levelMusic[4] = new byte[3];
    levelFileIds[4][0] = 13;
    levelColors[4][0][0] = 6456209;
    levelColors[4][0][1] = 14733263;
    levelColors[4][0][2] = 8033947;
    levelColors[4][0][3] = 0;
    levelColors[4][0][4] = 7572371;
    levelColors[4][0][5] = 1;
    levelColors[4][0][6] = 2;
    levelTimeLimits[4][0] = 60000;
    levelUnlocked[4][0] = false;
    levelNameIds[4][0] = 13;
    lockedInfoIds[4][0] = 2;
    levelMusic[4][0] = 1;
    levelRecords[4][0][0] = levelTimeLimits[4][0] / 100;
    levelRecords[4][0][1] = 0;
    levelRecords[4][0][2] = 0;
    levelFileIds[4][1] = 14;
    levelColors[4][1][0] = 6456209;
    levelColors[4][1][1] = 14733263;
    levelColors[4][1][2] = 8033947;
    levelColors[4][1][3] = 0;
    levelColors[4][1][4] = 7572371;
    levelColors[4][1][5] = 1;
    levelColors[4][1][6] = 2;
    levelTimeLimits[4][1] = 60000;
    levelUnlocked[4][1] = false;
    levelNameIds[4][1] = 14;
    lockedInfoIds[4][1] = 3;
    levelMusic[4][1] = 1;
    levelRecords[4][1][0] = levelTimeLimits[4][1] / 100;
    levelRecords[4][1][1] = 0;
    levelRecords[4][1][2] = 0;
    levelFileIds[4][2] = 15;
    levelColors[4][2][0] = 10537180;
    levelColors[4][2][1] = 14738376;
    levelColors[4][2][2] = 11188413;
    levelColors[4][2][3] = 0;
    levelColors[4][2][4] = 10397611;
    levelColors[4][2][5] = 1;
    levelColors[4][2][6] = 1;
    levelTimeLimits[4][2] = 60000;
    levelUnlocked[4][2] = false;
    levelNameIds[4][2] = 15;
    lockedInfoIds[4][2] = 4;
    levelMusic[4][2] = 1;
    levelRecords[4][2][0] = levelTimeLimits[4][2] / 100;
    levelRecords[4][2][1] = 0;
    levelRecords[4][2][2] = 0;
    // The repeated pass does not call loadGame again, so it cannot recurse. It only rebuilds the
    // default tables.
    if (!repeated && !MainCanvas.loadGame()) {
      loadTables(true);
    }
  }

    // Builds the nested cell flag and text id tables, two parallel jagged arrays.
    private static void initDialogTables() {
        // Indexed [mode][stage][dialog][page], and only modes 0 and 1 have dialogs. Flag bits read
        // in this file: 1 centres the camera above the player, 4 appends resultLines[page], and 32
        // on the first page marks a hint dialog. Text ids are fetched with 170 added.
        dialogFlags = new byte[2][][][];
        dialogTextIds = new byte[2][][][];
        dialogFlags[0] = new byte[3][][];
        dialogTextIds[0] = new byte[3][][];
        dialogFlags[0][0] = new byte[5][];
        dialogTextIds[0][0] = new byte[5][];
        dialogFlags[0][0][0] = new byte[1];
        dialogTextIds[0][0][0] = new byte[1];
        dialogFlags[0][0][0][0] = 35;
        dialogTextIds[0][0][0][0] = 3;
        dialogFlags[0][0][1] = new byte[1];
        dialogTextIds[0][0][1] = new byte[1];
        dialogFlags[0][0][1][0] = 35;
        dialogTextIds[0][0][1][0] = 0;
        dialogFlags[0][0][2] = new byte[1];
        dialogTextIds[0][0][2] = new byte[1];
        dialogFlags[0][0][2][0] = 35;
        dialogTextIds[0][0][2][0] = 1;
        dialogFlags[0][0][3] = new byte[1];
        dialogTextIds[0][0][3] = new byte[1];
        dialogFlags[0][0][3][0] = 35;
        dialogTextIds[0][0][3][0] = 2;
        dialogFlags[0][0][4] = new byte[1];
        dialogTextIds[0][0][4] = new byte[1];
        dialogFlags[0][0][4][0] = 35;
        dialogTextIds[0][0][4][0] = 99;
        dialogFlags[0][1] = new byte[6][];
        dialogTextIds[0][1] = new byte[6][];
        dialogFlags[0][1][0] = new byte[1];
        dialogTextIds[0][1][0] = new byte[1];
        dialogFlags[0][1][0][0] = 0;
        dialogTextIds[0][1][0][0] = 0;
        dialogFlags[0][1][1] = new byte[2];
        dialogTextIds[0][1][1] = new byte[2];
        dialogFlags[0][1][1][0] = 35;
        dialogTextIds[0][1][1][0] = 3;
        dialogFlags[0][1][1][1] = 3;
        dialogTextIds[0][1][1][1] = 4;
        dialogFlags[0][1][2] = new byte[2];
        dialogTextIds[0][1][2] = new byte[2];
        dialogFlags[0][1][2][0] = 35;
        dialogTextIds[0][1][2][0] = 5;
        dialogFlags[0][1][2][1] = 3;
        dialogTextIds[0][1][2][1] = 6;
        dialogFlags[0][1][3] = new byte[1];
        dialogTextIds[0][1][3] = new byte[1];
        dialogFlags[0][1][3][0] = 35;
        dialogTextIds[0][1][3][0] = 7;
        dialogFlags[0][1][4] = new byte[1];
        dialogTextIds[0][1][4] = new byte[1];
        dialogFlags[0][1][4][0] = 35;
        dialogTextIds[0][1][4][0] = 8;
        dialogFlags[0][1][5] = new byte[1];
        dialogTextIds[0][1][5] = new byte[1];
        dialogFlags[0][1][5][0] = 35;
        dialogTextIds[0][1][5][0] = 9;
        dialogFlags[0][2] = new byte[2][];
        dialogTextIds[0][2] = new byte[2][];
        dialogFlags[0][2][0] = new byte[2];
        dialogTextIds[0][2][0] = new byte[2];
        dialogFlags[0][2][0][0] = 35;
        dialogTextIds[0][2][0][0] = 95;
        dialogFlags[0][2][0][1] = 35;
        dialogTextIds[0][2][0][1] = 96;
        dialogFlags[0][2][1] = new byte[2];
        dialogTextIds[0][2][1] = new byte[2];
        dialogFlags[0][2][1][0] = 35;
        dialogTextIds[0][2][1][0] = 97;
        dialogFlags[0][2][1][1] = 35;
        dialogTextIds[0][2][1][1] = 98;
        dialogFlags[1] = new byte[10][][];
        dialogTextIds[1] = new byte[10][][];
        dialogFlags[1][0] = new byte[8][];
        dialogTextIds[1][0] = new byte[8][];
        dialogFlags[1][0][0] = new byte[1];
        dialogTextIds[1][0][0] = new byte[1];
        dialogFlags[1][0][0][0] = 3;
        dialogTextIds[1][0][0][0] = 10;
        dialogFlags[1][0][1] = new byte[1];
        dialogTextIds[1][0][1] = new byte[1];
        dialogFlags[1][0][1][0] = 35;
        dialogTextIds[1][0][1][0] = 0;
        dialogFlags[1][0][2] = new byte[1];
        dialogTextIds[1][0][2] = new byte[1];
        dialogFlags[1][0][2][0] = 35;
        dialogTextIds[1][0][2][0] = 2;
        dialogFlags[1][0][3] = new byte[1];
        dialogTextIds[1][0][3] = new byte[1];
        dialogFlags[1][0][3][0] = 3;
        dialogTextIds[1][0][3][0] = 11;
        dialogFlags[1][0][4] = new byte[1];
        dialogTextIds[1][0][4] = new byte[1];
        dialogFlags[1][0][4][0] = 35;
        dialogTextIds[1][0][4][0] = 12;
        dialogFlags[1][0][5] = new byte[1];
        dialogTextIds[1][0][5] = new byte[1];
        dialogFlags[1][0][5][0] = 35;
        dialogTextIds[1][0][5][0] = 9;
        dialogFlags[1][0][6] = new byte[1];
        dialogTextIds[1][0][6] = new byte[1];
        dialogFlags[1][0][6][0] = 35;
        dialogTextIds[1][0][6][0] = 8;
        dialogFlags[1][0][7] = new byte[4];
        dialogTextIds[1][0][7] = new byte[4];
        dialogFlags[1][0][7][0] = 2;
        dialogTextIds[1][0][7][0] = 13;
        dialogFlags[1][0][7][1] = 3;
        dialogTextIds[1][0][7][1] = 14;
        dialogFlags[1][0][7][2] = 2;
        dialogTextIds[1][0][7][2] = 15;
        dialogFlags[1][0][7][3] = 2;
        dialogTextIds[1][0][7][3] = 16;
        dialogFlags[1][1] = new byte[7][];
        dialogTextIds[1][1] = new byte[7][];
        dialogFlags[1][1][0] = new byte[1];
        dialogTextIds[1][1][0] = new byte[1];
        dialogFlags[1][1][0][0] = 3;
        dialogTextIds[1][1][0][0] = 17;
        dialogFlags[1][1][1] = new byte[1];
        dialogTextIds[1][1][1] = new byte[1];
        dialogFlags[1][1][1][0] = 35;
        dialogTextIds[1][1][1][0] = 18;
        dialogFlags[1][1][2] = new byte[1];
        dialogTextIds[1][1][2] = new byte[1];
        dialogFlags[1][1][2][0] = 35;
        dialogTextIds[1][1][2][0] = 19;
        dialogFlags[1][1][3] = new byte[3];
        dialogTextIds[1][1][3] = new byte[3];
        dialogFlags[1][1][3][0] = 2;
        dialogTextIds[1][1][3][0] = 20;
        dialogFlags[1][1][3][1] = 3;
        dialogTextIds[1][1][3][1] = 21;
        dialogFlags[1][1][3][2] = 2;
        dialogTextIds[1][1][3][2] = 22;
        dialogFlags[1][1][4] = new byte[2];
        dialogTextIds[1][1][4] = new byte[2];
        dialogFlags[1][1][4][0] = 35;
        dialogTextIds[1][1][4][0] = 3;
        dialogFlags[1][1][4][1] = 35;
        dialogTextIds[1][1][4][1] = 4;
        dialogFlags[1][1][5] = new byte[4];
        dialogTextIds[1][1][5] = new byte[4];
        dialogFlags[1][1][5][0] = 3;
        dialogTextIds[1][1][5][0] = 23;
        dialogFlags[1][1][5][1] = 2;
        dialogTextIds[1][1][5][1] = 24;
        dialogFlags[1][1][5][2] = 3;
        dialogTextIds[1][1][5][2] = 25;
        dialogFlags[1][1][5][3] = 2;
        dialogTextIds[1][1][5][3] = 26;
        dialogFlags[1][1][6] = new byte[1];
        dialogTextIds[1][1][6] = new byte[1];
        dialogFlags[1][1][6][0] = 3;
        dialogTextIds[1][1][6][0] = 27;
        dialogFlags[1][2] = new byte[8][];
        dialogTextIds[1][2] = new byte[8][];
        dialogFlags[1][2][0] = new byte[2];
        dialogTextIds[1][2][0] = new byte[2];
        dialogFlags[1][2][0][0] = 3;
        dialogTextIds[1][2][0][0] = 79;
        dialogFlags[1][2][0][1] = 3;
        dialogTextIds[1][2][0][1] = 94;
        dialogFlags[1][2][1] = new byte[1];
        dialogTextIds[1][2][1] = new byte[1];
        dialogFlags[1][2][1][0] = 3;
        dialogTextIds[1][2][1][0] = 0;
        dialogFlags[1][2][2] = new byte[5];
        dialogTextIds[1][2][2] = new byte[5];
        dialogFlags[1][2][2][0] = 2;
        dialogTextIds[1][2][2][0] = 80;
        dialogFlags[1][2][2][1] = 3;
        dialogTextIds[1][2][2][1] = 81;
        dialogFlags[1][2][2][2] = 2;
        dialogTextIds[1][2][2][2] = 82;
        dialogFlags[1][2][2][3] = 3;
        dialogTextIds[1][2][2][3] = 83;
        dialogFlags[1][2][2][4] = 2;
        dialogTextIds[1][2][2][4] = 84;
        dialogFlags[1][2][3] = new byte[2];
        dialogTextIds[1][2][3] = new byte[2];
        dialogFlags[1][2][3][0] = 3;
        dialogTextIds[1][2][3][0] = 85;
        dialogFlags[1][2][3][1] = 2;
        dialogTextIds[1][2][3][1] = 86;
        dialogFlags[1][2][4] = new byte[2];
        dialogTextIds[1][2][4] = new byte[2];
        dialogFlags[1][2][4][0] = 3;
        dialogTextIds[1][2][4][0] = 87;
        dialogFlags[1][2][4][1] = 2;
        dialogTextIds[1][2][4][1] = 88;
        dialogFlags[1][2][5] = new byte[5];
        dialogTextIds[1][2][5] = new byte[5];
        dialogFlags[1][2][5][0] = 3;
        dialogTextIds[1][2][5][0] = 89;
        dialogFlags[1][2][5][1] = 2;
        dialogTextIds[1][2][5][1] = 90;
        dialogFlags[1][2][5][2] = 3;
        dialogTextIds[1][2][5][2] = 91;
        dialogFlags[1][2][5][3] = 2;
        dialogTextIds[1][2][5][3] = 92;
        dialogFlags[1][2][5][4] = 2;
        dialogTextIds[1][2][5][4] = 93;
        dialogFlags[1][2][6] = new byte[5];
        dialogTextIds[1][2][6] = new byte[5];
        dialogFlags[1][2][6][0] = 3;
        dialogTextIds[1][2][6][0] = 89;
        dialogFlags[1][2][6][1] = 2;
        dialogTextIds[1][2][6][1] = 90;
        dialogFlags[1][2][6][2] = 3;
        dialogTextIds[1][2][6][2] = 91;
        dialogFlags[1][2][6][3] = 2;
        dialogTextIds[1][2][6][3] = 92;
        dialogFlags[1][2][6][4] = 2;
        dialogTextIds[1][2][6][4] = 93;
        dialogFlags[1][2][7] = new byte[5];
        dialogTextIds[1][2][7] = new byte[5];
        dialogFlags[1][2][7][0] = 3;
        dialogTextIds[1][2][7][0] = 89;
        dialogFlags[1][2][7][1] = 2;
        dialogTextIds[1][2][7][1] = 90;
        dialogFlags[1][2][7][2] = 3;
        dialogTextIds[1][2][7][2] = 91;
        dialogFlags[1][2][7][3] = 2;
        dialogTextIds[1][2][7][3] = 92;
        dialogFlags[1][2][7][4] = 2;
        dialogTextIds[1][2][7][4] = 93;
        dialogFlags[1][3] = new byte[4][];
        dialogTextIds[1][3] = new byte[4][];
        dialogFlags[1][3][0] = new byte[1];
        dialogTextIds[1][3][0] = new byte[1];
        dialogFlags[1][3][0][0] = 3;
        dialogTextIds[1][3][0][0] = 28;
        dialogFlags[1][3][1] = new byte[1];
        dialogTextIds[1][3][1] = new byte[1];
        dialogFlags[1][3][1][0] = 3;
        dialogTextIds[1][3][1][0] = 29;
        dialogFlags[1][3][2] = new byte[5];
        dialogTextIds[1][3][2] = new byte[5];
        dialogFlags[1][3][2][0] = 2;
        dialogTextIds[1][3][2][0] = 30;
        dialogFlags[1][3][2][1] = 3;
        dialogTextIds[1][3][2][1] = 31;
        dialogFlags[1][3][2][2] = 2;
        dialogTextIds[1][3][2][2] = 32;
        dialogFlags[1][3][2][3] = 2;
        dialogTextIds[1][3][2][3] = 33;
        dialogFlags[1][3][2][4] = 3;
        dialogTextIds[1][3][2][4] = 34;
        dialogFlags[1][3][3] = new byte[1];
        dialogTextIds[1][3][3] = new byte[1];
        dialogFlags[1][3][3][0] = 2;
        dialogTextIds[1][3][3][0] = 35;
        dialogFlags[1][4] = new byte[2][];
        dialogTextIds[1][4] = new byte[2][];
        dialogFlags[1][4][0] = new byte[2];
        dialogTextIds[1][4][0] = new byte[2];
        dialogFlags[1][4][0][0] = 2;
        dialogTextIds[1][4][0][0] = 36;
        dialogFlags[1][4][0][1] = 2;
        dialogTextIds[1][4][0][1] = 37;
        dialogFlags[1][4][1] = new byte[1];
        dialogTextIds[1][4][1] = new byte[1];
        dialogFlags[1][4][1][0] = 2;
        dialogTextIds[1][4][1][0] = 38;
        dialogFlags[1][5] = new byte[5][];
        dialogTextIds[1][5] = new byte[5][];
        dialogFlags[1][5][0] = new byte[1];
        dialogTextIds[1][5][0] = new byte[1];
        dialogFlags[1][5][0][0] = 3;
        dialogTextIds[1][5][0][0] = 39;
        dialogFlags[1][5][1] = new byte[4];
        dialogTextIds[1][5][1] = new byte[4];
        dialogFlags[1][5][1][0] = 3;
        dialogTextIds[1][5][1][0] = 40;
        dialogFlags[1][5][1][1] = 2;
        dialogTextIds[1][5][1][1] = 41;
        dialogFlags[1][5][1][2] = 3;
        dialogTextIds[1][5][1][2] = 42;
        dialogFlags[1][5][1][3] = 2;
        dialogTextIds[1][5][1][3] = 43;
        dialogFlags[1][5][2] = new byte[2];
        dialogTextIds[1][5][2] = new byte[2];
        dialogFlags[1][5][2][0] = 35;
        dialogTextIds[1][5][2][0] = 44;
        dialogFlags[1][5][2][1] = 35;
        dialogTextIds[1][5][2][1] = 45;
        dialogFlags[1][5][3] = new byte[4];
        dialogTextIds[1][5][3] = new byte[4];
        dialogFlags[1][5][3][0] = 2;
        dialogTextIds[1][5][3][0] = 46;
        dialogFlags[1][5][3][1] = 3;
        dialogTextIds[1][5][3][1] = 47;
        dialogFlags[1][5][3][2] = 2;
        dialogTextIds[1][5][3][2] = 48;
        dialogFlags[1][5][3][3] = 3;
        dialogTextIds[1][5][3][3] = 49;
        dialogFlags[1][5][4] = new byte[3];
        dialogTextIds[1][5][4] = new byte[3];
        dialogFlags[1][5][4][0] = 3;
        dialogTextIds[1][5][4][0] = 50;
        dialogFlags[1][5][4][1] = 2;
        dialogTextIds[1][5][4][1] = 51;
        dialogFlags[1][5][4][2] = 2;
        dialogTextIds[1][5][4][2] = 52;
        dialogFlags[1][6] = new byte[2][];
        dialogTextIds[1][6] = new byte[2][];
        dialogFlags[1][6][0] = new byte[2];
        dialogTextIds[1][6][0] = new byte[2];
        dialogFlags[1][6][0][0] = 3;
        dialogTextIds[1][6][0][0] = 53;
        dialogFlags[1][6][0][1] = 3;
        dialogTextIds[1][6][0][1] = 54;
        dialogFlags[1][6][1] = new byte[1];
        dialogTextIds[1][6][1] = new byte[1];
        dialogFlags[1][6][1][0] = 3;
        dialogTextIds[1][6][1][0] = 55;
        dialogFlags[1][7] = new byte[4][];
        dialogTextIds[1][7] = new byte[4][];
        dialogFlags[1][7][0] = new byte[1];
        dialogTextIds[1][7][0] = new byte[1];
        dialogFlags[1][7][0][0] = 2;
        dialogTextIds[1][7][0][0] = 56;
        dialogFlags[1][7][1] = new byte[1];
        dialogTextIds[1][7][1] = new byte[1];
        dialogFlags[1][7][1][0] = 2;
        dialogTextIds[1][7][1][0] = 57;
        dialogFlags[1][7][2] = new byte[1];
        dialogTextIds[1][7][2] = new byte[1];
        dialogFlags[1][7][2][0] = 3;
        dialogTextIds[1][7][2][0] = 58;
        // Stage 7 dialog 3 is rewritten at run time by updateScoreText. These are the values for a
        // won race.
        dialogFlags[1][7][3] = new byte[1];
        dialogTextIds[1][7][3] = new byte[1];
        dialogFlags[1][7][3][0] = 3;
        dialogTextIds[1][7][3][0] = 59;
        dialogFlags[1][8] = new byte[3][];
        dialogTextIds[1][8] = new byte[3][];
        dialogFlags[1][8][0] = new byte[2];
        dialogTextIds[1][8][0] = new byte[2];
        dialogFlags[1][8][0][0] = 2;
        dialogTextIds[1][8][0][0] = 64;
        dialogFlags[1][8][0][1] = 2;
        dialogTextIds[1][8][0][1] = 65;
        dialogFlags[1][8][1] = new byte[1];
        dialogTextIds[1][8][1] = new byte[1];
        dialogFlags[1][8][1][0] = 3;
        dialogTextIds[1][8][1][0] = 66;
        dialogFlags[1][8][2] = new byte[4];
        dialogTextIds[1][8][2] = new byte[4];
        // Bit 4 on pages 0 to 2 of stage 8 dialog 2 shows resultLines 0 to 2, built by
        // updateScoreText.
        dialogFlags[1][8][2][0] = 4;
        dialogTextIds[1][8][2][0] = 67;
        dialogFlags[1][8][2][1] = 4;
        dialogTextIds[1][8][2][1] = 68;
        dialogFlags[1][8][2][2] = 4;
        dialogTextIds[1][8][2][2] = 72;
        dialogFlags[1][8][2][3] = 2;
        dialogTextIds[1][8][2][3] = 73;
        dialogFlags[1][9] = new byte[4][];
        dialogTextIds[1][9] = new byte[4][];
        dialogFlags[1][9][0] = new byte[2];
        dialogTextIds[1][9][0] = new byte[2];
        dialogFlags[1][9][0][0] = 3;
        dialogTextIds[1][9][0][0] = 74;
        dialogFlags[1][9][0][1] = 3;
        dialogTextIds[1][9][0][1] = 75;
        dialogFlags[1][9][1] = new byte[1];
        dialogTextIds[1][9][1] = new byte[1];
        dialogFlags[1][9][1][0] = 2;
        dialogTextIds[1][9][1][0] = 76;
        dialogFlags[1][9][2] = new byte[1];
        dialogTextIds[1][9][2] = new byte[1];
        dialogFlags[1][9][2][0] = 2;
        dialogTextIds[1][9][2][0] = 77;
        dialogFlags[1][9][3] = new byte[1];
        dialogTextIds[1][9][3] = new byte[1];
        dialogFlags[1][9][3][0] = 2;
        dialogTextIds[1][9][3][0] = 78;
    }

    public static void setMode(int v) { gameMode = v; }
    public static int getMode() { return gameMode; }

    /**
     * Negates an offset when facing right, so offsets are written for a left-facing player with
     * negative meaning left.
     */
    private static int applyFacing(int x) { return facingLeft ? x : -x; }

    /**
     * Leads the camera 30 toward the facing side and 20 up, in smoothPanTo's units.
     */
    private void panToLookAhead(int v) {
        smoothPanTo(applyFacing(-30), -20, v);
    }

    public final void resetLevel() {
        if (gameMode == 1) {
            markExitCells();
        }
        resultsShown = false;
        hintTimer ^= hintTimer;
        clearFloatingTexts();
        compassEnabled = gameMode != 3;
        eventIconShown = false;
        charRecovery = characterRecoveries[character];
        charSpeed = characterSpeeds[character];
        energyRegen = characterStaminas[character];
        // bonusAwarded restarts from bonusCarried, the value stored at the last results screen. A
        // stamina bonus picked up in an attempt that failed is therefore not kept on retry.
        if (gameMode == 1 && bonusCarried) {
            energyRegen++;
        }
        bonusAwarded = bonusCarried;
        trickVariant = characterSpecialMoves[character];
        // Positions, speeds and energy are fixed point with 10 fraction bits (<<10 is ×1024, >>10
        // gives pixels). Stamina 5 gives (5*10 + 80) << 10 = 133120, i.e. 130 units. The adventure
        // stamina bonus adds one point, giving 140 units.
        int initialValue = (energyRegen * 10 + 80) << 10;
        maxEnergy = initialValue;
        displayedEnergy = initialValue;
        energy = initialValue;
        lastRegenTime = 0;
        // Each speed point adds 6 % of 1024: speed 2 gives 1044 + 122 = 1166, speed 5 gives 1044 +
        // 307 = 1351. With stats up to 5 this stays below 1433, the sprint and gap-jump speed.
        // That is why moveAndCollide and moveWithCollision can treat a velocityX of ±1433 as
        // sprinting.
        walkSpeed = 1044 + ((charSpeed * 6) << 10) / 100;
        bonusScore = 0;
        elapsedTicks = 0;
        timeLimit = levelTimeLimits[gameMode][stage];
        remainingTime = timeLimit;
        timerVisible = true;
        closeCallPending = false;
        closeCallChecked = false;
        extraBonusRecord = false;
        GameScreen.bonusScoreRecord = false;
        timeRecord = false;
        GameScreen.recordBroken = false;
        unlockedNew = false;
        usedLazyVault = false;
        usedKongVault = false;
        usedSpeedVault = false;
        usedDashVault = false;
        usedDoubleKong = false;
        usedThiefVault = false;
        usedReverseVault = false;
        usedTurnVault = false;
        usedWallFlip = false;
        // Abilities go back to the saved set. updateProgress copies the live flags into the saved
        // ones only when results are reached, so an ability learnt in a failed attempt is gone
        // after a retry.
        canCharacterTrick = savedCanCharacterTrick;
        canReverseOrTurnVault = savedCanReverseOrTurnVault;
        canDoubleKongOrThiefVault = savedCanDoubleKongOrThiefVault;
        canWallFlip = savedCanWallFlip;
        canKongOrDashVault = savedCanKongOrDashVault;
        GameBase.resetFlags();
        velocityX = 0;
        velocityY = 0;
        state = 0;
        // Clear one data slot of every object of type 3 or 5.
        for (int i = 0; i < 100; i++) {
            // Slot 6 of a type 3 tile and slot 3 of a type 5 tile record that a first-time reward
            // was paid (see tickBalanceMeter and tryCharacterTrick). Clearing them makes each
            // reward pay its first-time value again. The loop reads slots 0 to 99, so the trigger
            // arrays need at least 100 entries.
            if (GameBase.triggerIds[i] == 3) {
                GameBase.triggerArgs[i][6] = 0;
            } else if (GameBase.triggerIds[i] == 5) {
                GameBase.triggerArgs[i][3] = 0;
            }
        }
        // locateItems must run before the first updateAimSector call, which indexes waypointXs by
        // waypointsReached.
        locateItems();
        placePlayerAtStart();
        GameBase.entityUsed[0] = true;
        GameBase.entityVisible[0] = true;
        updateTimers();
        GameBase.centerCameraOn(0);
        facingLeft = true;
        GameBase.playerOffsetX = 8;
        GameBase.playerOffsetY = 12;
        // facingLeft was just set to true, so this flip always starts a level with the player
        // facing right.
        toggleFacing();
        panToLookAhead(100);
        GameBase.startFade(0, 0, 100);
        if (gameMode == 1) {
            initExitCells();
        }
        GameBase.clampToBounds = gameMode != 4;
        pendingKey ^= pendingKey;
        GameBase.pressedKey ^= GameBase.pressedKey;
        GameBase.releasedKey ^= GameBase.releasedKey;
        diveKeyTime ^= diveKeyTime;
        diveActive = false;
        GameBase.keyDown = false;
    }

	// Picks one of eight direction sectors pointing from the player toward the tracked item.
	private static void updateAimSector() {
		int px = GameBase.entityX[0] >> 10;
		int py = GameBase.entityY[0] >> 10;
		// waypointsReached must be a valid index into waypointXs here.
		int tx = waypointXs[waypointsReached];
		// The target is taken one tile lower than the marker's stored y.
		int ty = waypointYs[waypointsReached] + GameBase.tileHeight;
		int dx;
		int quadrant;
		int bottomY;
		int topY;
		if (px > tx) {
			dx = px - tx;
			if (py >= ty) {
				quadrant = 3; bottomY = py; topY = ty;
			} else {
				quadrant = 2; bottomY = ty; topY = py;
			}
		} else {
			dx = tx - px;
			if (py >= ty) {
				quadrant = 0; bottomY = py; topY = ty;
			} else {
				quadrant = 1; bottomY = ty; topY = py;
			}
		}
		int dy = bottomY - topY;
		int sector;
		// Sectors run clockwise from up: 0 up, 1 up-right, 2 right, 3 down-right, 4 down, 5
		// down-left, 6 left, 7 up-left, with screen y growing downward. One axis alone sets the
		// direction when it is at least twice the other: dx 30 and dy 10 give right, while dx 15
		// and dy 10 give the diagonal.
		switch (quadrant) {
			case 0:
				sector = dx >= dy << 1 ? 2 : dy >= dx << 1 ? 0 : 1;
				break;
			case 1:
				sector = dx >= dy << 1 ? 2 : dy >= dx << 1 ? 4 : 3;
				break;
			case 2:
				sector = dx >= dy << 1 ? 6 : dy >= dx << 1 ? 4 : 5;
				break;
			case 3:
				sector = dx >= dy << 1 ? 6 : dy >= dx << 1 ? 0 : 7;
				break;
			default:
				return;
		}
		aimSector = sector;
		
	}

	// Places the player on the start marker tile used by the current mode.
	private void placePlayerAtStart() {
		// Mode 2 starts on item 2 and other modes on item 1. If a map has several, the last one
		// found wins.
		if (gameMode == 2) {
			for (int row = 0; row < GameBase.blockCount; ++row) {
				for (int col = 0; col < GameBase.itemIds[row].length; ++col) {
					if (GameBase.itemIds[row][col] == 2) {
						GameBase.setPosition(0, (GameBase.blockX[row] * GameBase.blockCols + GameBase.itemTileX[row][col]) * GameBase.tileWidth << 10,
								(GameBase.blockY[row] * GameBase.blockRows + GameBase.itemTileY[row][col]) * GameBase.tileHeight << 10);
					}
				}
			}
		} else {
			for (int row = 0; row < GameBase.blockCount; ++row) {
				for (int col = 0; col < GameBase.itemIds[row].length; ++col) {
					if (GameBase.itemIds[row][col] == 1) {
						GameBase.setPosition(0, (GameBase.blockX[row] * GameBase.blockCols + GameBase.itemTileX[row][col]) * GameBase.tileWidth << 10,
								(GameBase.blockY[row] * GameBase.blockRows + GameBase.itemTileY[row][col]) * GameBase.tileHeight << 10);
					}
				}
			}
		}
		snapToGround();
		// Mode 4 stage 0 starts half a tile further right.
		if (gameMode == 4 && stage == 0) {
			GameBase.entityX[0] += GameBase.tileWidthFx >> 1;
		}
	}

	private void toggleFacing() {
		stopAtEdge = false;
		byte dir;
		if (facingLeft) {
			facingLeft = false;
			dir = 2;
		} else {
			facingLeft = true;
			dir = 3;
		}
		setPlayerAnim(dir, 0);
		panToLookAhead(40); 	
	} 
	/**
	 * Pays whenTrue when useTrue is set, else whenFalse. Vault callers pass "already used" as
	 * useTrue, so a move's first use pays the larger whenFalse: a lazy vault pays 3 the first time
	 * and 1 after that. With flash, the number waits 30 ticks while the move name rises first.
	 */
	private void addPoints(int whenTrue, int whenFalse, boolean useTrue, boolean flash) {
		bonusScore += useTrue ? whenTrue : whenFalse;
		if ((useTrue && whenTrue != 0) || (!useTrue && whenFalse != 0)) {
			addFloatingText(useTrue ? whenTrue : whenFalse, flash ? 30 : 0, 0, false);
		}
			if (flash) {addFloatingText(moveNameId, 0, 1, true);}
		
			}

public final void paint(Graphics graphics) {
	graphics.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
	// The labelled do-while(false) lets each phase leave with break paintPhase.
	paintPhase:
	do {
		if (GameBase.doubleBuffered)
			GameBase.mainGraphics = GameBase.bufferGraphics; 
		else
			GameBase.mainGraphics = graphics;

		if (MainCanvas.screenState == 1) {	
			super.frameTime = System.currentTimeMillis();
			// Frame time becomes 10 ms ticks, rounded to the nearest: 37 ms gives (37 + 5) / 10 =
			// 4 ticks. A gap over 100 ms, such as after a pause, counts as only 10 ticks, so no
			// update takes one huge step. A frame under 5 ms still counts as 1 tick, so every
			// update advances.
			super.tickDelta = (int) (super.frameTime - super.lastFrameTime);
			super.lastFrameTime = super.frameTime; 
			if (super.tickDelta > 100)
				super.tickDelta = 10;  
			else
				super.tickDelta = (super.tickDelta + 5) / 10; 
			if (super.tickDelta < 1)
				super.tickDelta = 1; 

			// Phases: 0 play, 1 menuMode screens, 2 loading, 3 character select, 4 start prompt, 5
			// retry prompt.
			switch (phase) {
			case 0: // '\0'
			case 4: // '\004'
				renderFrame(GameBase.mainGraphics);
				drawHud(GameBase.mainGraphics);
				if (GameBase.fadeActive) {
					GameBase.updateFade();
					GameBase.drawFade(GameBase.mainGraphics);
				}
				
				if (phase == 4 && blinkOn)
					TextRenderer.drawText(80, GameBase.screenWidth >> 1, GameBase.screenHeight / 3,
							GameBase.mainGraphics, 33, 1);
				GameBase.mainGraphics.setColor(0);
				GameBase.mainGraphics.fillRect(
						GameBase.screenWidth - 14,
						GameBase.screenHeight - 14,
						3, 8);
				GameBase.mainGraphics.fillRect(
						GameBase.screenWidth - 9,
						GameBase.screenHeight - 14,
						3, 8);
				if(super.showDebugCrosshair){
					GameBase.mainGraphics.setColor(super.slowMotion ? 0xff5000 : 0xffff00);
					GameBase.mainGraphics.drawString("P: "+ super.tickDelta, 5, 0, 0); 

				                    	// The fps figure waits five frames, then comes from the
				                    	// last frame's ticks: 4 ticks give 1000 / 40 = 25.
				                    	if (fpsFrames < 5){
				                    		fpsFrames++;
				                    	}else{
				        			    	if((super.tickDelta * 10) != 0)
				        			    		fpsValue =  (int)(1000L / (super.tickDelta * 10));  
				                    	}
				                    	GameBase.mainGraphics.setColor(-144);
				    					GameBase.mainGraphics.drawString("fps: " + fpsValue, 5, 20, 0);
				                    	GameBase.mainGraphics.setColor(0xFF0000); 
				                    	GameBase.mainGraphics.drawString("spd: " + velocityX , 5, 30, 0); 
				} 
		 
				if (GameBase.doubleBuffered)
					graphics.drawImage(GameBase.bufferImage, 0, 0, 0);

				// Animation frames step only when advanceTicks reports at least one tick.
				if (GameBase.advanceTicks() > 0)
					updateSprites(); 
				break paintPhase;

			case 1: // '\001'
				if (menuMode == 3){
					if (!resultsShown) {
						renderFrame(GameBase.mainGraphics);
						if (GameBase.fadeActive) {
							GameBase.updateFade();
							GameBase.drawFade(GameBase.mainGraphics);
						}
						if (GameBase.fadeTime <= 0) { 
						resultsShown = true;
						resultTimer ^= resultTimer;
							GameBase.startFade(50, 50, 0);
							GameBase.startFade(0, 0, 200);
							
						}
					} else {
						resultTimer += super.tickDelta;
						if (resultTimer < 0) {
							resultTimer = 150;
						}
						drawResults(GameBase.mainGraphics);
					} 
				}  else if(menuMode == 6) {	
					if (stateTimer > 0){	drawResults(GameBase.mainGraphics);
					}else
					    drawMessageScreen(GameBase.mainGraphics);
					} else if(menuMode == 5) {	 
						if (stateTimer > 0){	drawResults(GameBase.mainGraphics);
						}else
					drawStats(GameBase.mainGraphics);
			} else {
					renderFrame(GameBase.mainGraphics);
					if (GameBase.fadeActive) {
						GameBase.updateFade();
						GameBase.drawFade(GameBase.mainGraphics);
					}
					if (menuMode == 1 && GameBase.fadeTime <= 0) {
						drawMessage(GameBase.mainGraphics);
						
					} else if (menuMode == 2 && GameBase.fadeTime <= 0 && !GameBase.panning) {
						TextRenderer.drawText(haltMessageId, GameBase.screenWidth >> 1, GameBase.screenHeight >> 3, GameBase.mainGraphics, 33,
								1);
					} 
					if (GameBase.advanceTicks() > 0)
						updateSprites();
				}	
				if (GameBase.doubleBuffered)
					graphics.drawImage(GameBase.bufferImage, 0, 0, 0);
				break paintPhase;

			case 2: // '\002'
				graphics.setColor(GameBase.fadeColor);
				graphics.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
				String dots = "";
				String raw = TextRenderer.getText(79);
				// Drops the last character of text 79 before the dots are added.
				String label = raw.substring(0, raw.length() - 1);
				byte dotIndex = 0;
				while(dotIndex < dotCount) {	dots = new StringBuffer().append(dots).append(".").toString();
				dotIndex = (byte)(dotIndex + 1);}
				// The dot count cycles from 0 to 3 across frames.
				dotCount++;
				if(dotCount > 3) {	dotCount ^= dotCount;}
				int textLen = TextRenderer.textWidth(79, 0) >> 1;
				label = new StringBuffer().append(label).append(dots).toString();
				TextRenderer.drawText(label, (GameBase.screenWidth >> 1) - (textLen + 4), (GameBase.screenHeight >> 1) - (TextRenderer.lineHeight(1) << 1), 1,-1, graphics, 4);	
				if(!loadingMenu){ 
					// While a level loads, progress is the base plus the current image's share,
					// out of 1000.
					GameBase.loadStepProgress = PngImageCodec.percent * 100 / GameBase.loadStepSize;
				    GameBase.game.mainCanvas.drawProgressBar(graphics, GameBase.screenHeight >> 1,
				    		GameBase.loadProgressBase + GameBase.loadStepProgress, 1000);
				    } else { 
				    GameBase.game.mainCanvas.drawProgressBar(graphics, GameBase.screenHeight >> 1, MainCanvas.loadProgress, MainCanvas.totalImages);
				    }
				break paintPhase;

			case 3: // '\003'
				drawCharacterSelect(graphics);
				break paintPhase;
				
			case 5: // '\005'
				if (GameBase.fadeTime > 0)
					renderFrame(graphics);
				GameBase.updateFade();
				GameBase.drawFade(graphics);
				if (GameBase.fadeTime <= 0) {
					TextRenderer.drawText(
							102,
							GameBase.screenWidth >> 1,
							GameBase.screenHeight >> 1,
							graphics,
							33, 1);
					MainCanvas.drawSoftKeys(graphics, 4, 2);
				}
				break paintPhase;
			}
		} else {
			renderFrame(graphics);
		}
	} while (false);
}

private void drawCharacterSelect(Graphics graphics) {
	// lineStep is 1000 / screenHeight, e.g. 3 on a 320-px screen, and serves as the top margin.
	int lineStep = 1000 / GameBase.screenHeight;
	int centerX = GameBase.screenWidth >> 1;
	int startX = centerX - 50;
	int rowY = 110 + lineStep;
	if (MainCanvas.backgroundImages[1] != null) {
		graphics.drawImage(MainCanvas.backgroundImages[1], 0, 0,
				Graphics.LEFT | Graphics.TOP);
	} else {
		MainCanvas.drawGradientBackground(graphics);
	} 
	if(isLoaded) {
	int i = 0;
	while (i < 16) {
		charSelectSprite.drawAnimated(charCursor + 0, 0, centerX, lineStep, graphics);
		++i;
	}
	charSelectSprite.drawAnimated(6, 0, centerX + 40, lineStep + 40, graphics);
	charSelectSprite.drawAnimated(7, 0, centerX - 40, lineStep + 40, graphics);
	} 
	if (!isLoaded) {  
		GameBase.sleepMillis(100);
		return;
	}
	TextRenderer.drawText(characterTextIds[charCursor][TEXT_NAME], 
			centerX, lineStep + 85, graphics, 1, 1);
	TextRenderer.drawText(characterTextIds[charCursor][TEXT_TITLE],
			centerX, lineStep + 85 + TextRenderer.lineHeight(1), graphics, 1, 1);
	TextRenderer.drawText(77, startX, rowY, graphics, 4, 1);
	rowY += TextRenderer.lineHeight(1);
	rowY += 4;
	int speedBar = charBars[BAR_SPEED] >> 10;
	charSelectSprite.drawAnimated(5, 0, startX, rowY, graphics);
	// One segment every 2 px: a 60-px bar (stat 3) draws 30 segments.
	for (int i = 0; i < speedBar; i += 2) {
		charSelectSprite.drawAnimated(4, 0, startX + i, rowY, graphics);
	}
	rowY += TextRenderer.lineHeight(1);
	rowY += 4;
	TextRenderer.drawText(75, startX, rowY, graphics, 4, 1);
	rowY += TextRenderer.lineHeight(1);
	rowY += 4;
	int recoveryBar = charBars[BAR_RECOVERY] >> 10;
	charSelectSprite.drawAnimated(5, 0, startX, rowY, graphics);
	for (int i = 0; i < recoveryBar; i += 2) {
		charSelectSprite.drawAnimated(4, 0, startX + i, rowY, graphics);
	}
	rowY += TextRenderer.lineHeight(1);
	rowY += 4; 
	TextRenderer.drawText(76, startX, rowY, graphics, 4, 1);
	rowY += TextRenderer.lineHeight(1); 
	rowY += 4;
	int staminaBar = charBars[BAR_STAMINA] >> 10;
	charSelectSprite.drawAnimated(5, 0, startX, rowY, graphics);
	for (int i = 0; i < staminaBar; i += 2) {
		charSelectSprite.drawAnimated(4, 0, startX + i, rowY, graphics);
	}
	rowY += TextRenderer.lineHeight(1);
	rowY += 4;
	TextRenderer.drawText(characterTextIds[charCursor][TEXT_INFO], centerX, rowY, graphics, 1, 1);
	MainCanvas.drawSoftKeys(graphics, 4, 0);
}
private void drawHud(Graphics graphics) {
	if (energyWarnTimer > 0) {
		GameBase.drawPercentBar(graphics, GameBase.screenWidth - 40, 10, 51,
				2, -987104, 100, false);
		energyWarnTimer -= super.tickDelta;
	}
	// Percent of maximum energy. maxEnergy is at least 80 << 10 after resetLevel, so it is never
	// zero.
	GameBase.drawGradientBar(graphics, GameBase.screenWidth - 40, 10, 51,
			2, 15024, 20205, displayedEnergy
					* 100 / maxEnergy, false);
	GameBase.hudSprite.drawAnimated(9, 0, GameBase.screenWidth - 40, 10, graphics);
	GameBase.hudSprite.drawAnimated(compassEnabled ? aimSector : 8, 0, (GameBase.screenWidth - 40) + 22,
			18, graphics);
	// Pads the score to four digits: 7 becomes 0007, 42 becomes 0042, 100 becomes 0100.
	hudText = bonusScore >= 100 ? "0" : (bonusScore >= 10 ? "00" : "000");
	hudText = new StringBuffer().append(hudText).append(bonusScore)
			.toString();
	TextRenderer.drawText(hudText, (GameBase.screenWidth - 40) + 4, 15, 1, 1,
			graphics, 8);
	if (gameMode != 3) {
		GameBase.hudSprite.drawAnimated(11, 0, 10, 8, graphics);
		if (timerVisible) {
			// Ticks to m:ss: 6543 ticks is 65 s, shown as 1:05.
			int totalSec = (int) remainingTime / 100;
			int mins = totalSec / 60; 
			int secs = totalSec % 60;
			hudText = new StringBuffer().append(mins)
					.append(":").toString();
			hudText = new StringBuffer()
					.append(hudText)
					.append(secs < 10 ? "0" : "")
					.append(secs).toString();
			TextRenderer.drawText(hudText, 22, 8, 0, 1,
					graphics, 4);
		}
	}
	if (state == 20 || state == 21) { 	drawBalanceMeter(graphics);
	} if (eventIconShown) 	drawIcon(graphics);
	drawFloatingTexts(graphics);  
	// The talk prompt shows only in the two story modes and while standing, walking, sprinting or
	// airborne (states 0, 4, 5, 3).
	if ((gameMode == 1 || gameMode == 0) 
			&& talkPrompt && 
			(state == 0 || state == 4
			|| state == 5 || state == 3)) {
		TextRenderer.drawText(120, 10, GameBase.screenHeight - 12,
				graphics, 36, 0);
		GameBase.hudSprite.drawAnimated(18, 0,
				(GameBase.entityX[0] - GameBase.camX) >> 10,
				((GameBase.entityY[0] - GameBase.camY) >> 10) - 48,
				graphics);
	}
	if (hintTimer > 0) {
		if (hintBlinkOn) {
			TextRenderer.drawText(blinkMessageId, GameBase.screenWidth >> 1,
					GameBase.screenHeight / 3, GameBase.mainGraphics, 33, 1);
			// The waypoint hint (id 100) also draws the aim arrow below the text.
			if (blinkMessageId == 100) {
				GameBase.hudSprite.drawAnimated(aimSector, 0, GameBase.screenWidth >> 1,
						(GameBase.screenHeight / 3) + 20, graphics);
			}
		}
		hintTimer -= super.tickDelta; 
		blinkInterval -= super.tickDelta;
		// The hint text blinks every 20 ticks until hintTimer runs out.
		if (blinkInterval <= 0) {
			blinkInterval = 20; 
			hintBlinkOn = !hintBlinkOn;
		} 
	} 
}             
 
private static void drawIcon(Graphics graphics) {
	GameBase.hudSprite.drawAnimated(eventIconSeq, eventFrame, GameBase.screenWidth >> 1,
			GameBase.screenHeight - 30, graphics);
}
private static void drawBalanceMeter(Graphics graphics) {
	int barW;
	int barH;
	// State 21 grows the bar from nothing to 90x12 over its 30 ticks. With stateTimer at 15 it is
	// 45x6.
	if (state == 21) {
		barW = 90 * (30 - stateTimer) / 30;
		barH = 12 * (30 - stateTimer) / 30;
	} else {
		barW = 90;
		barH = 12;
	}
	int barX = GameBase.screenWidth - barW >> 1;
	int barY = 80 * GameBase.screenHeight / 100 - (barH >> 1);
	graphics.setColor(-14933470);
	graphics.fillRect(barX, barY, barW, barH);
	graphics.setColor(-7623776);
	// The lighter fill is the success window, from barMinPercent to barMaxPercent of the bar.
	graphics.fillRect(barX + barMinPercent * barW / 100, barY, (barMaxPercent - barMinPercent) * barW / 100, barH);
	graphics.setColor(-5197648);
	graphics.drawRect(barX, barY, barW, barH);
	if (state == 20) {
		graphics.setColor(-1554617);
		// meterValue is a percentage in fixed point, so >>10 gives whole percent.
		graphics.drawRect(barX + (meterValue >> 10) * barW / 100, barY, 1, barH);
	}
}

private static void drawResults(Graphics graphics) {
	int midY = GameBase.screenHeight >> 1;
	int midX = GameBase.screenWidth >> 1;
	graphics.setColor(0);
	graphics.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
	int topY;
	if (!unlockInfoShown) { 
		int y = (topY = midY - TextRenderer.lineHeight(1))
				- (TextRenderer.lineHeight(1) >> 1);
		y -= 1;
		int rightX = 80 * GameBase.screenWidth / 100;
		int leftX = 20 * GameBase.screenWidth / 100;
		TextRenderer.drawText(59, midX, 3 * GameBase.screenHeight / 100, graphics, 1, 1);  
			// Rows appear one by one as resultTimer passes 50, 100 and 150 ticks, and the record
			// banner from 200. A broken record blinks.
			if (resultTimer >= 50) {
				TextRenderer.drawText(56, leftX, y, graphics, 4, 1);
				if ((timeRecord && blinkOn) || !timeRecord) {
					int totalSec = (int) elapsedTicks / 100;
					int mins = totalSec / 60;
					int secs = totalSec % 60;  
					String label = new StringBuffer().append("").append(mins)
							.append(":").toString();
					label = new StringBuffer().append(label).append(secs < 10 ? "0" : "")
							.append(secs).toString();
					TextRenderer.drawText(label, rightX, y, 1, 1, graphics, 10);
				} 
			}
			y += TextRenderer.lineHeight(1);
			y += 1;
			if (resultTimer >= 100) {
				TextRenderer.drawText(57, leftX, y, graphics, 4, 1);
				if ((bonusScoreRecord && blinkOn)|| !bonusScoreRecord) {
					TextRenderer.drawText(new StringBuffer().append("").append(bonusScore).toString(), rightX, y, 1, 1, graphics, 10);
				}
				y += TextRenderer.lineHeight(1);
				y += 1;
			}
			if (resultTimer >= 150) {
				TextRenderer.drawText(58, leftX, y, graphics, 4, 1);
				if ((extraBonusRecord && blinkOn)
						|| !extraBonusRecord) {
					TextRenderer.drawText(new StringBuffer().append("").append(extraBonus).toString(), rightX, y, 1, 1, graphics, 10);
				}
			} 
			if (resultTimer >= 200) {
				if (recordBroken && blinkOn) {
					TextRenderer.drawText(
							60,
							midX,
							(GameBase.screenHeight - 3 * GameBase.screenHeight / 100)
									- TextRenderer.lineHeight(1),
							graphics, 1, 1);
				}
			}
		return;
	}
	graphics.setColor(0); 
	graphics.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight); 	
	topY = midY - TextRenderer.lineHeight(1);
	TextRenderer.drawText(61, midX, topY - TextRenderer.lineHeight(1), graphics, 1, 0);
	// Level names are text ids offset by 150.
	int msgW = TextRenderer.measureText(TextRenderer.getText(levelNameIds[unlockedMode][unlockedStage] + 150), 1,
			TextRenderer.textMetrics[levelNameIds[unlockedMode][unlockedStage] + 150]);
	TextRenderer.drawTextLine(levelNameIds[unlockedMode][unlockedStage] + 150,
			1, midX - (msgW >> 1), topY + 2, graphics, 4, -1);
	TextRenderer.drawText(62, midX, topY + TextRenderer.lineHeight(1) + 4, graphics,
			1, 0);
}
private void drawMessageScreen(Graphics graphics) {
	int midY = GameBase.screenHeight >> 1;
	graphics.setColor(0);
	graphics.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
	TextRenderer.drawText(123, GameBase.screenWidth >> 1, midY, graphics, 1, 1);
	if (GameBase.fadeActive) {
		GameBase.updateFade();
		GameBase.drawFade(graphics);
	}
}
private void drawStats(Graphics graphics) {
	int midY = GameBase.screenHeight >> 1;
	int midX = GameBase.screenWidth >> 1;
	graphics.setColor(0);
	graphics.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
	int topY;
	int y = (topY = midY - TextRenderer.lineHeight(1))
			- (TextRenderer.lineHeight(1) >> 1);
	y -= 1;
	int rightX = 80 * GameBase.screenWidth / 100;
	int leftX = 20 * GameBase.screenWidth / 100;
	TextRenderer.layoutText(103, GameBase.screenWidth, true);
	TextRenderer.drawText(103, midX, 3 * GameBase.screenHeight / 100, graphics, 1, 1); 
	TextRenderer.drawText(56, leftX, y, graphics, 4, 1);
	int totalSec = adventureSeconds;
	int mins = totalSec / 60;
	int secs = totalSec % 60;
	String label = new StringBuffer().append("").append(mins)
			.append(":").toString();
	label = new StringBuffer().append(label).append(secs < 10 ? "0" : "")
			.append(secs).toString();
	TextRenderer.drawText(label, rightX, y, 1, 1, graphics, 10);
	y += TextRenderer.lineHeight(1);
	y += 1;
	
	TextRenderer.drawText(57, leftX, y, graphics, 4, 1);
	TextRenderer.drawText(new StringBuffer().append("").append(adventureBonusScore).toString(), rightX, y, 1, 1, graphics, 10);
	y += TextRenderer.lineHeight(1);
	y += 1;
	
	TextRenderer.drawText(58, leftX, y, graphics, 4, 1);
	TextRenderer.drawText(new StringBuffer().append("").append(adventureExtraBonus).toString(), rightX, y, 1, 1, graphics, 10);
	
	TextRenderer.drawText(
			104, midX, GameBase.screenHeight
					- 3 * GameBase.screenHeight / 100
					- TextRenderer.lineHeight(1),
			graphics, 1, 1);
	if (GameBase.fadeActive) {
		GameBase.updateFade();
		GameBase.drawFade(graphics);
	}
}

	private static void drawMessage(Graphics graphics) {
		if (GameBase.panning) {
			return;
		}
		// Returns the first line not shown, which updateDialogMode uses to page through long text.
		dialogEndLine = TextRenderer.drawText(dialogText, dialogTopLine, 4, 10,
				GameBase.screenWidth - 8, (GameBase.fadeTop * GameBase.screenHeight / 100 >> 10) - 20,
				graphics, 4, 1, 1, -1);
		// On the last screen of the last page the close prompt shows; otherwise the "more" arrow
		// and two key labels show.
		if (dialogEndLine >= dialogLineCount && dialogPage >= dialogFlags[gameMode][stage][dialogId].length - 1) {
			TextRenderer
					.drawText(
							141,
							4,
							GameBase.screenHeight - TextRenderer.lineHeight(1) - 4,
							graphics, 36, 1);
		} else {
			GameBase.hudSprite.drawAnimated(12, GameBase.tickCount, GameBase.screenWidth,
					GameBase.fadeTop * GameBase.screenHeight / 100 >> 10, 0, graphics);
			TextRenderer
					.drawText(
							119,
							4,
							GameBase.screenHeight - TextRenderer.lineHeight(1) - 4,
							graphics, 36, 1);
			TextRenderer
					.drawText(
							81,
							GameBase.screenWidth - 4,
							GameBase.screenHeight - TextRenderer.lineHeight(1) - 4,
							graphics, 40, 1);
		}
		if (gameMode == 1 || gameMode == 0) {
			if (stage == 0) {
				if (dialogId == 1) {
					final int i = GameBase.screenHeight >> 1;
					GameBase.hudSprite.drawAnimated(9, 0, GameBase.screenWidth >> 1, i, graphics);
					GameBase.hudSprite.drawAnimated(GameBase.tickCount / 4 % 8, 0, (GameBase.screenWidth >> 1) + 22, i + 8, graphics);
				}
			} else if (stage == 5) {
				if (dialogId == 2) {
					final int i = GameBase.screenHeight - (GameBase.fadeBottom * GameBase.screenHeight / 100 >> 10);
					GameBase.hudSprite.drawAnimated(17, GameBase.tickCount, GameBase.screenWidth >> 1, i, graphics);
				}
			}
		}
	}

	/**
	 * Ignored while loading. Key 305 is queued like any other key on character select, the retry
	 * prompt and the dialog, fail, results and end screens. Anywhere else it opens the in-game
	 * menu.
	 */
	public static void handleKey(final int keyCode) {
		if (phase == 2) {
			return;
		}
		GameBase.releasedKey = 0;
		GameBase.keyDown = true;
		if (keyCode == 305) {
			switch (phase) {
				case 3:
				case 5:
					pendingKey = keyCode;
					return;
				case 1:
					if (menuMode == 1 || menuMode == 2 || menuMode == 3
							|| menuMode == 6 || menuMode == 5) {
						pendingKey = keyCode;
						return;
					}
					break;
			}
			MainCanvas.screenState = 0;
			MainCanvas.playingLevel = true;
			MainCanvas.setScreen(MainCanvas.gameMenu, null, 0);
			return;
		}
		GameBase.pressedKey = keyCode;
	}

	public static void keyReleased(final int keyCode) {
		if (phase == 2) {
			return;
		}
		GameBase.releasedKey = keyCode;
		GameBase.pressedKey = 0;
		GameBase.keyDown = false;
		// Only the four diagonal look keys (keypad 1, 3, 7, 9) are cleared on release, so looking
		// around lasts only while held. Other keys stay queued until the player code consumes
		// them.
		if (keyCode == 49 || keyCode == 51 || keyCode == 55 || keyCode == 57) {
			if (keyCode == pendingKey) {
				pendingKey ^= pendingKey;
			}
		}
	}

	private void updateInput() {
		processAction();
	}


	private void processAction() {
		// Turns the raw key into pendingKey for the update code. Keys 42, 48 and 35 are swallowed;
		// unlisted keys stay in pressedKey.
		switch (GameBase.pressedKey) {
			case 49:
				// With the cheat on, key 1 ends the level at once with results, except in mode 3
				// or while a mode screen is already up.
				if (GameBase.game.mainCanvas.cheatEnabled) {
					if (phase != 1 && gameMode != 3) {
						startMode(3);
						return;
					}
				}
				pendingKey = 49;
				break;
			case 299:
				pendingKey = 299;
				break;

			case 302:
				pendingKey = 302;
				break;
			case 301:
				pendingKey = 301;
				break;
			case 42:
				break;
			case 48:
				// FALL THROUGH
			case 35:
				break;
			case 304:
				pendingKey = 304;
				break;
			case 300:
				pendingKey = 300;
				break;
			case 303:
				pendingKey = 303;
				break;
			case 51:
				pendingKey = 51;
				break;
			case 57:
				pendingKey = 57;
				break;
			case 55:
				pendingKey = 55;
				break;
			default:
				return;
		}
		GameBase.pressedKey = 0;
	}


	private void updateCharacterSelect() {
		if (charSelectReady) {
			switch (pendingKey) {
				case 299:
				// Confirm keeps the cursor as the chosen character and loads the level.
				case 304:
					pendingKey ^= pendingKey;
					character = charCursor;
					MainCanvas.releaseImages();
					startLevel(gameMode, stage);
					break;
				case 302:
				case 303:
					if (pendingKey == 302) {
						if (--charCursor < 0) {
							charCursor = 3;
						}
					} else if (++charCursor > 3) {
						charCursor = 0;
					}
					// Bars tween over 50 ticks, each tick moving a fiftieth of the distance.
					// Integer steps may fall short, which the snap to targets at the end covers.
					tweenTimer = 50;
					charSelectReady = false;
					selectTargets[BAR_RECOVERY] = characterRecoveries[charCursor] * 20 << 10;
					selectTargets[BAR_STAMINA] = characterStaminas[charCursor] * 20 << 10;
					selectTargets[BAR_SPEED] = characterSpeeds[charCursor] * 20 << 10;
					charBarSteps[BAR_RECOVERY] = (selectTargets[BAR_RECOVERY] - charBars[BAR_RECOVERY]) / 50;
					charBarSteps[BAR_STAMINA] = (selectTargets[BAR_STAMINA] - charBars[BAR_STAMINA]) / 50;
					charBarSteps[BAR_SPEED] = (selectTargets[BAR_SPEED] - charBars[BAR_SPEED]) / 50;
					break;
				case 305:
					MainCanvas.playingLevel = false;
					MainCanvas.gameStarted = false;
					// The main menu images are reloaded only if they were released.
					if (MainCanvas.backgroundImages == null) {
						phase = 2;
						loadingMenu = true;
						MainCanvas.loadProgress ^= MainCanvas.loadProgress;
						GameBase.game.mainCanvas.repaint();
						GameBase.game.mainCanvas.serviceRepaints();
						MainCanvas.backgroundImages = GameBase.game.mainCanvas.loadImagePair("/mm", false);
					}
					pendingKey ^= pendingKey;
					MainCanvas.keyPressPending = false;
					MainCanvas.keyReleasePending = false;
					MainCanvas.lastKeyCode = 0;
					MainCanvas.playingLevel = false;
					lastGameMode = gameMode;
					if (gameMode == 1) {
						MainCanvas.transitioning = true;
						MainCanvas.transitionDir = true;
						MainCanvas.motionStep ^= MainCanvas.motionStep;
						MainCanvas.setScreen(MainCanvas.mainMenu, null, 0);
					}
					MainCanvas.screenState = 0;
					break;
			}
		} else if (tweenTimer > 0) {
			// Step the current values towards their targets, clamping on overshoot.
			tweenTimer -= GameBase.tickDelta;
			for (int i = 0; i < 3; i++) {
				charBars[i] += GameBase.tickDelta * charBarSteps[i];
				if (charBarSteps[i] > 0 && charBars[i] > selectTargets[i]) {
					charBars[i] = selectTargets[i];
				} else if (charBarSteps[i] < 0 && charBars[i] < selectTargets[i]) {
					charBars[i] = selectTargets[i];
				}
			}
		} else {
			tweenTimer ^= tweenTimer;
			charSelectReady = true;
			charBars[BAR_RECOVERY] = selectTargets[BAR_RECOVERY];
			charBars[BAR_STAMINA] = selectTargets[BAR_STAMINA];
			charBars[BAR_SPEED] = selectTargets[BAR_SPEED];
		}
		// Every key is consumed on each call, so keys pressed during the tween are not carried
		// over.
		GameBase.releasedKey = GameBase.pressedKey;
		GameBase.pressedKey = 0;
		pendingKey ^= pendingKey;
		MainCanvas.keyPressPending = false;
		MainCanvas.keyReleasePending = false;
	}

	/**
	 * menuMode values: 1 dialog, 2 fail message, 3 results, 4 scripted camera pan, 5 adventure
	 * end, 6 training end. phase 1 routes both update and paint through menuMode.
	 */
	private void startMode(final int kind) {
		phase = 1;
		menuMode = kind;
		switch (menuMode) {
			case 1:
				startDialogMode();
				break;
			case 2:
				startFailMode();
				break;
			case 3:
				startResultsMode();
				break;
			case 4:
				startScriptPanMode();
				break;
			case 5:
				startAdventureEndMode();
				break;
			case 6:
				startTrainingEndMode();
				break;
		}
	}

	private void updateMode() {
		switch (menuMode) {
			case 1:
				updateDialogMode();
				break;
			case 2:
				updateFailMode();
				break;
			case 3:
				updateResultsMode();
				break;
			case 4:
				updateScriptPanMode();
				break;
			case 5:
				updateAdventureEndMode();
				break;
			case 6:
				updateTrainingEndMode();
				break;
		}
	}

	private void startScriptPanMode() {
		GameBase.startFade(GameBase.fadeTopTarget >> 11, GameBase.fadeBottom >> 11, panDuration);
		GameBase.setCameraTarget(panOffsetX, panOffsetY, panDuration);
	}

	private void startTrainingEndMode() {
		pendingKey ^= pendingKey;
		GameBase.startFade(50, 50, 80);
		stateTimer = 80;
		exitDone = false;
	}

	private void startAdventureEndMode() {
		pendingKey ^= pendingKey;
		GameBase.startFade(50, 50, 80);
		stateTimer = 80;
		exitDone = false;
	}

	private void startResultsMode() {
		// Records and unlocks are settled and saved as the results start, before the screen shows
		// them.
		updateProgress();
		pendingKey ^= pendingKey;
		stateTimer = 0;
		blinkTimer = 50;
		resultTimer ^= resultTimer;
		unlockInfoShown = false;
		GameBase.startFade(50, 50, 80);
	}

	private void startFailMode() {
		pendingKey ^= pendingKey;
		smoothPanTo(0, -15, 100);
	}

	private void startDialogMode() {
		pendingKey ^= pendingKey;
		facingLeft = dialogFacingRight;
		setPlayerAnim((byte) (facingLeft ? 3 : 2), 0);
		GameBase.startFade(40, 20, 80);
		showDialogLine();
	}

	private void showDialogLine() {
		// Bit 1 centres the camera above the player. Otherwise the camera pans dialogPanTilesX
		// tiles to the facing side and dialogPanY up. It only moves when the target differs.
		if ((dialogFlags[gameMode][stage][dialogId][dialogPage] & 1) != 0) {
			if (0 != GameBase.panTargetX
					|| -20 != GameBase.panTargetY) {
				smoothPanTo(0, -20, 40);
			}
		} else {
			final int i = (facingLeft ? -dialogPanTilesX : dialogPanTilesX) * GameBase.tileWidthFx;
			final int k = -dialogPanY - (GameBase.tileHeightFx >> 1);
			if (i != GameBase.panTargetX || k != GameBase.panTargetY) {
				GameBase.setCameraTarget(i, k, 40);
			}
		}
		dialogEndLine ^= dialogEndLine;
		dialogTopLine ^= dialogTopLine;
		// Each page starts with an empty scroll stack.
		for (int i = 0; i < cursorStack.length; i++) {
			cursorStack[i] = 0;
		}
		dialogStackPos ^= dialogStackPos;
		dialogText = TextRenderer.getText(dialogTextIds[gameMode][stage][dialogId][dialogPage] + 170);
		if ((dialogFlags[gameMode][stage][dialogId][dialogPage] & 4) != 0) {
			// Bit 4 appends a line built at run time, such as a time or a score.
			dialogText += resultLines[dialogPage];
		}
		dialogLineCount = (byte) TextRenderer.splitLines(dialogText, GameBase.screenWidth - 8, 1, -1, '\n', false).length;
	}

	private void updateDialogMode() {
		if (pendingKey == 0) {
			return;
		}
		if ((pendingKey != 304) && (pendingKey != 305) && (pendingKey != 299)
				&& (pendingKey != 301) && (pendingKey != 300)) {
			pendingKey ^= pendingKey;
			return;
		}
		// Key 300 scrolls back one screen using the stack of start lines, then steps to the
		// previous page.
		if (pendingKey == 300) {
			pendingKey ^= pendingKey;
			if (dialogTopLine > 0) {
				dialogEndLine = (dialogTopLine = cursorStack[--dialogStackPos]);
				return;
			}
			if (dialogPage > 0) {
				--dialogPage;
				dialogEndLine = 0;
				showDialogLine();
			}
			return;
		}
		if (((pendingKey == 304) || (pendingKey == 299)) || (pendingKey == 301)) {
			if (dialogEndLine < dialogLineCount) {
				dialogTopLine = dialogEndLine;
				// cursorStack has 10 slots and index 0 stays 0, so a page can scroll forward at
				// most 9 screens.
				cursorStack[++dialogStackPos] = dialogEndLine;
				pendingKey ^= pendingKey;
				return;
			}
			if (dialogPage < dialogTextIds[gameMode][stage][dialogId].length - 1) {
				dialogPage++;
				showDialogLine();
				pendingKey ^= pendingKey;
				return;
			}
			// Key 301 pages through a dialog but never closes it.
			if (pendingKey == 301) {
				pendingKey ^= pendingKey;
				return;
			}
		}
		pendingKey ^= pendingKey;
		// After the last page, adventure dialogs may run a script step, and if every waypoint is
		// reached the level ends with results. talkPrompt set means the dialog was replayed from
		// the prompt, which skips both.
		if ((gameMode == 1)
				|| (gameMode == 0)) {
			if (!talkPrompt) {
				if (gameMode == 1) {
					if (runScriptStep()) {
						return;
					}
				}
				if (waypointsReached == waypointXs.length) {
					startMode(3);
					return;
				}
			}
		}
		talkPrompt = true;
		returnToIdle();
	}

	private void updateFailMode() {
		if (pendingKey == 0) {
			return;
		}
		pendingKey ^= pendingKey;
		phase = 5;
		GameBase.startFade(50, 50, 40);
		GameBase.updateFade();
	}

	private void updateTrainingEndMode() {
		if (!exitDone) {
			if (stateTimer > 0) {
				stateTimer -= GameBase.tickDelta;
			} else {
				GameBase.startFade(0, 0, 80);
				exitDone = true;
			}
		} else {
			if (pendingKey != 0) {
				returnToMainMenu(true, false);
			}
		}
	}

	private void updateAdventureEndMode() {
		if (!exitDone) {
			if (stateTimer > 0) {
				stateTimer -= GameBase.tickDelta;
			} else {
				GameBase.startFade(0, 0, 80);
				exitDone = true;
			}
		} else {
			if (pendingKey != 0) {
				returnToMainMenu(true, false);
			}
		}
	}

	private void updateResultsMode() {
		if (resultTimer > 200) {
			if (blinkTimer <= 0) {
				blinkOn = !blinkOn;
				blinkTimer = 50;
			} else {
				blinkTimer -= GameBase.tickDelta;
			}
		} else {
			blinkOn = true;
		}
		// stateTimer starts at 0, so keys are dropped for the first call.
		if (stateTimer >= 0) {
			pendingKey ^= pendingKey;
			stateTimer -= GameBase.tickDelta;
			return;
		}
		// The first key skips the row animation, the next shows the unlock page if one is due, and
		// the next moves on.
		if (pendingKey != 0) {
			pendingKey ^= pendingKey;
			GameBase.pressedKey = 0;
			if (resultTimer < 200) {
				GameBase.startFade(0, 0, 0);
				resultTimer = 200;
				return;
			}
			if (unlockedNew && !unlockInfoShown) {
				unlockInfoShown = true;
				return;
			}
			switch (gameMode) {
				case 1:
					pendingKey ^= pendingKey;
					GameBase.pressedKey = 0;
					// Stages 0 to 7 run on, stage 8 runs on only when cleared, and stage 9 ends
					// the adventure.
					if (stage < 8) {
						startLevel(gameMode, stage + 1);
					} else if (stage == 8) {
						if (stageCleared) {
							startLevel(gameMode, stage + 1);
						} else {
							startMode(5);
						}
					} else {
						startMode(5);
					}
					break;
				case 0:
					if (stage < 2) {
						startLevel(gameMode, stage + 1);
					} else {
						startMode(6);
					}
					break;
				case 2:
				case 4:
					pendingKey ^= pendingKey;
					phase = 5;
					GameBase.startFade(50, 50, 0);
					break;
			}
		}
	}

	private void updateScriptPanMode() {
		// The camera holds for panHoldTimer ticks, and any key cuts the hold short.
		if (panHoldTimer > 0) {
			panHoldTimer -= GameBase.tickDelta;
			if (pendingKey != 0) {
				pendingKey ^= pendingKey;
				panHoldTimer ^= panHoldTimer;
			}
		} else {
			pendingKey ^= pendingKey;
			// Stage 2 reveal: the first pass after the exit opened pans back and holds again. The
			// pass after that restores id 10 on the chosen exit cell, which initExitCells had
			// hidden.
			if (gameMode == 1 && stage == 2) {
				if (exitOpened) {
					exitRevealPending = true;
					exitOpened = false;
					panHoldTimer = 100;
					GameBase.startFade(GameBase.fadeTopTarget >> 11, GameBase.fadeBottom >> 11,
							panDuration);
					panToLookAhead(100);
					return;
				} else if (exitRevealPending) {
					exitRevealPending = false;
					GameBase.enemyIds[exitCells[exitIndex][0]][exitCells[exitIndex][1]] = 10;
				}
			}
			GameBase.cameraMoving = true;
			returnToIdle();
		}
	}

	private void returnToIdle() {
		panToLookAhead(100);
		phase = 0;
		state = 0;
		pendingKey ^= pendingKey;
		GameBase.startFade(0, 0, 50);
	}

	/**
	 * All player code works on entity slot 0. An animation change always restarts at frame 0.
	 */
	private static void setPlayerAnim(byte anim, int arg) {
		GameBase.entityAnim[0] = anim;
		GameBase.entityAnimFrame[0] = 0;
		GameBase.entityAnimMode[0] = arg;
	}

	private static void updateSprites() {
		if (GameBase.entityUsed[0]) {
			GameBase.entityAnimFrame[0] = (GameBase.entities[0].nextFrame(GameBase.entityAnim[0], GameBase.entityAnimFrame[0],
					GameBase.entityAnimMode[0]));
		}
		if (eventIconShown) {
			eventFrame++;
			if (eventFrame > 7) {
				eventFrame ^= eventFrame;
			}
		}
	}

	private void handleTouch() {
		// Checks the trigger at the feet, then one tile above; the feet take priority.
		final int i = GameBase.getTriggerAt(GameBase.entityX[0], GameBase.entityY[0]);
		final int j = GameBase.getTriggerAt(GameBase.entityX[0], GameBase.entityY[0] - GameBase.tileHeightFx);
		// A dying player touches nothing.
		if (state == 39) {
			return;
		}
		if (i > 0) {
			if ((GameBase.triggerIds[i] == 4)
					&& ((gameMode != 0 || GameBase.triggerArgs[i][3] <= 0))
			) {
				hoveredCell = i;
			} else {
				hoveredCell = -1;
				talkPrompt = false;
			}
			// Talk markers are not entered while airborne, sliding down a wall, crouching for or
			// rising in a ledge jump, or in trick flight (states 3, 32, 7, 10, 35).
			if (GameBase.triggerIds[i] == 4
					&& ((state == 3) || (state == 32)
							|| (state == 10) || (state == 7) || (state == 35))) {
				return;
			}
			enterTrigger(GameBase.getTriggerAt(GameBase.entityX[0], GameBase.entityY[0]));
		} else if (j > 0) {
			if ((GameBase.triggerIds[j] == 4)) {
				hoveredCell = j;
			} else {
				hoveredCell = -1;
				talkPrompt = false;
			}
			// Close-call markers (type 8) count only at the feet.
			if (GameBase.triggerIds[j] == 8
					|| (GameBase.triggerIds[j] == 4 && ((state == 3) || (state == 32)
							|| (state == 10) || (state == 7) || (state == 35)))) {
				return;
			}
			enterTrigger(j);
		} else {
			GameBase.currentTrigger = -1;
			talkPrompt = false;
		}
	}

	public final void onTriggerEntered(final int index) {
		// Decrementing triggerHits undoes this entry, so the next contact counts as a first hit
		// again.
		switch (GameBase.triggerIds[index]) {
			case 4:
				if (gameMode == 2) {
					return;
				}
				talkPrompt = false;
				if (GameBase.triggerHits[index] == 1) {
					waypointOrder = GameBase.triggerArgs[index][3];
					if (((gameMode == 1) || (gameMode == 0))) {
						if (gameMode == 0) {
							// Training markers with an order must be reached in sequence; an
							// out-of-order touch is undone. Reaching the last one ends the level.
							if (waypointOrder != 0) {
								if (waypointOrder != waypointsReached + 1) {
									GameBase.triggerHits[index]--;
									return;
								}
								waypointsReached++;
								if (waypointOrder != 0 && waypointOrder == waypointXs.length) {
									becomeIdle(false);
									startMode(3);
									return;
								}
								hintTimer = 200;
								blinkInterval = 20;
								hintBlinkOn = true;
								blinkMessageId = 100;
								return;
							}
						}
						// Hint dialogs are skipped while hints are off, and they play on their own
						// only once. After that the marker only offers the talk prompt.
						if ((dialogFlags[gameMode][stage][GameBase.triggerArgs[index][1]][0] & 32) != 0) {
							if (!hintsEnabled) {
								GameBase.triggerHits[index]--;
								return;
							}
							boolean flag = false;
							for (int i = 0; i < hintDialogCount; i++) {
								if (GameBase.triggerArgs[index][1] == hintDialogIds[i]) {
									flag = true;
									hintDialogIds[i] = -1;
									break;
								}
							}
							if (!flag) {
								talkPrompt = true;
								GameBase.triggerHits[index]--;
								return;
							}
						}
						// Story dialogs tied to an order must also come in sequence.
						if (waypointOrder != 0) {
							if (waypointOrder != waypointsReached + 1) {
								GameBase.triggerHits[index]--;
								return;
							}
							waypointsReached++;
						}
						dialogId = GameBase.triggerArgs[index][1];
						dialogPage ^= dialogPage;
						// Argument 0 sets the facing: 0 faces left, 1 faces right, anything else
						// keeps the current facing.
						dialogFacingRight = (GameBase.triggerArgs[index][0] == 0) ? true
								: (GameBase.triggerArgs[index][0] == 1) ? false : facingLeft;
						dialogPanTilesX = GameBase.triggerArgs[index][2];
						// The pan height is argument 4, in height steps.
						dialogPanY = GameBase.triggerArgs[index][4] * GameBase.heightStepFx;
						becomeIdle(false);
						if (gameMode == 1
								|| gameMode == 0) {
							updateScoreText();
						}
						startMode(1);
					} else if ((gameMode == 4)) {
						if ((waypointOrder != 0) && (waypointOrder == waypointXs.length)) {
							becomeIdle(false);
							startMode(3);
						}
					}
					return;
				} else if (GameBase.triggerHits[index] == 2) {
					if (hoveredCell != -1) {
						if ((waypointOrder != 0)
								&& (GameBase.triggerArgs[index][3] >= waypointsReached + 1)) {
							hoveredCell = -1;
							talkPrompt = false;
							return;
						}
						talkPrompt = true;
						GameBase.triggerHits[index]--;
						return;
					}
				}
				hoveredCell = -1;
				talkPrompt = false;
				return;
			case 7:
				if (gameMode == 2) {
					waypointOrder = GameBase.triggerArgs[index][0];
					if (waypointOrder == 0) {
						return;
					}
					if (waypointOrder != waypointsReached + 1) {
						GameBase.triggerHits[index]--;
						return;
					}
					waypointsReached++;
					// Mode 2 finishes only while standing, walking, sprinting or rolling (states
					// 0, 4, 5, 18). Otherwise the hit is undone, so the marker fires again once
					// the player settles.
					if ((waypointOrder != 0) && (waypointOrder == waypointXs.length)) {
						if ((state == 4) || (state == 0) || (state == 5)
								|| (state == 18)) {
							becomeIdle(false);
							startMode(3);
						} else {
							waypointsReached--;
							GameBase.triggerHits[index]--;
							if (state == 39) {
								return;
							}
							GameBase.currentTrigger = -1;
						}
						return;
					}
					blinkMessageId = 100;
					hintTimer = 200;
					blinkInterval = 20;
					hintBlinkOn = true;
				}
				return;
			case 6:
				// An event icon shows when argument 2 matches the facing (0 either way, 1 left, 2
				// right). An argument 0 of 4 needs the character trick; other icons need hints on.
				if (((GameBase.triggerArgs[index][2] == 0)
						|| ((GameBase.triggerArgs[index][2] == 1) && facingLeft) || ((GameBase.triggerArgs[index][2] == 2) && !facingLeft))
						&& ((hintsEnabled && (GameBase.triggerArgs[index][0] != 4))
						|| ((GameBase.triggerArgs[index][0] == 4) && canCharacterTrick))) {
					eventIconShown = true;
					eventIconSeq = GameBase.triggerArgs[index][0] + 13;
					effectTimer = GameBase.triggerArgs[index][1];
					eventFrame ^= eventFrame;
				}
				return;
			case 8:
				if ((!fromRoll) && (!closeCallPending)) {
					// For a close call, argument 0 pays when facing left and argument 1 when
					// facing right; a range of 0 means 4 rows. It is ignored during a roll-off
					// fall or while one is already pending.
					closeCallBonus = GameBase.triggerArgs[index][facingLeft ? 0 : 1];
					closeCallRange = GameBase.triggerArgs[index][2];
					if (closeCallRange == 0) {
						closeCallRange = 4;
					}
					if (closeCallBonus > 0) {
						closeCallPending = true;
					}
				}
				return;
		}
	}

	private void startTalk(final int index) {
		final short order = GameBase.triggerArgs[index][3];
		// A marker ordered later than the next waypoint cannot be replayed before its turn.
		if (waypointOrder != 0 && order > waypointsReached + 1) {
			return;
		}
		dialogId = GameBase.triggerArgs[index][1];
		dialogPage ^= dialogPage;
		dialogFacingRight =
				(GameBase.triggerArgs[index][0] == 0) ? true : (GameBase.triggerArgs[index][0] == 1) ? false
						: facingLeft;
		dialogPanTilesX = GameBase.triggerArgs[index][2];
		dialogPanY = GameBase.triggerArgs[index][4] * GameBase.heightStepFx;
		becomeIdle(false);
		startMode(1);
	}

	/**
	 * On stage 2 the three exit dialogs (5, 6, 7) start as prompt-only with no order, so none can
	 * open until a script step arms one.
	 */
	private static void markExitCells() {
		if (stage == 2) {
			for (int i = 0; i < GameBase.triggerIds.length; i++) {
				if (GameBase.triggerIds[i] != 4) {
					continue;
				}
				if (GameBase.triggerArgs[i][1] == 5
						|| GameBase.triggerArgs[i][1] == 6
						|| GameBase.triggerArgs[i][1] == 7) {
					GameBase.triggerHits[i] = 2;
					GameBase.triggerArgs[i][3] = 0;
				}
			}
		}
	}


	private static void initExitCells() {
		if (stage == 2) {
			exitOpened = false;
			compassEnabled = false;
			// exitCells is filled only on the first pass after a load. The cells are set to -1
			// below, so later passes find nothing to record.
			if (!exitsInitialized) {
				exitCells = new int[3][2];
			}
			int i = 0;
			for (int j = 0; j < GameBase.enemyIds.length; j++) {
				for (int k = 0; k < GameBase.enemyIds[j].length; k++) {
					if (GameBase.enemyIds[j][k] != 10) {
						continue;
					}
					GameBase.enemyIds[j][k] = -1;
					if (!exitsInitialized) {
						// The first three id-10 cells in scan order go to slots 2, 0 and 1.
						switch (i) {
							case 0:
								exitCells[2][0] = j;
								exitCells[2][1] = k;
								break;
							case 1:
								exitCells[0][0] = j;
								exitCells[0][1] = k;
								break;
							case 2:
								exitCells[1][0] = j;
								exitCells[1][1] = k;
								break;
							default:
								break;
						}
						i++;
					}
				}
			}
			exitsInitialized = true;
			for (int j = 0; j < GameBase.triggerIds.length; j++) {
				if (GameBase.triggerIds[j] == 4
						&& (GameBase.triggerArgs[j][1] == 5
						|| GameBase.triggerArgs[j][1] == 6
						|| GameBase.triggerArgs[j][1] == 7)) {
					GameBase.triggerHits[j] = 2;
					GameBase.triggerArgs[j][3] = 0;
				}
				// Picks which of the exit dialogs 2 to 4 will open; runScriptStep compares
				// dialogId - 2 with exitIndex.
				exitIndex = MainCanvas.randomRange(0, 2);
			}
		} else if (stage == 9) {
			compassEnabled = false;
		}
	}

    private static void updateScoreText() {
        // Stage 7 dialog 3 is a race against a random limit of 14000 to 17000 ticks (140 to 170
        // s). A loss rewrites the dialog entry to the failure text with bit 4 set, puts the limit
        // into resultLines[0] and takes back one waypoint so the race can be run again.
        if (stage == 7) {
            if (dialogId == 3) {
                int limit = MainCanvas.randomRange(14000, 17000);
                if ((int) elapsedTicks < limit) {
                    dialogFlags[1][7][3][0] = 3;
                    dialogTextIds[1][7][3][0] = 59;
                    stageCleared = true;
                } else {
                    waypointsReached--;
                    dialogFlags[1][7][3][0] = 5;
                    dialogTextIds[1][7][3][0] = 60;
                    // For example, 15432 ticks is 154 s, shown as 2:34.
                    int totalSeconds = limit / 100;
                    int minutes = totalSeconds / 60;
                    int seconds = totalSeconds % 60;
                    resultLines[0] = new StringBuffer().append(minutes).append(":").toString();
                    resultLines[0] = seconds < 10 ? new StringBuffer().append(resultLines[0]).append("0").append(seconds).toString() : new StringBuffer().append(resultLines[0]).append(seconds).toString();
                    stageCleared = false;
                }
                return;
            }
        } else if (stage == 8 && dialogId == 2) {
            int totalSeconds = (int) elapsedTicks / 100;
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            String timeText = new StringBuffer().append(minutes).append(":").toString();
            timeText = seconds < 10 ? new StringBuffer().append(timeText).append("0").append(seconds).toString() : new StringBuffer().append(timeText).append(seconds).toString();
            String pointsText = new StringBuffer().append("").append(bonusScore).toString();
            int remainingSeconds = (int) remainingTime / 100;
            int totalPoints = remainingSeconds + bonusScore;
            String totalText = new StringBuffer().append("").append(totalPoints).toString();
            int targetBonus = MainCanvas.randomRange(150, 170);
            int targetTime = MainCanvas.randomRange(12000, 13000);
            // Points needed are the seconds the target time leaves under stage 8's limit, plus a
            // target bonus. With limit 30000, target 12500 and bonus 160, 175 + 160 = 335 are
            // needed. The player's total is seconds left plus bonus points.
            int meritPointsRequired = (levelTimeLimits[1][8] - targetTime) / 100 + targetBonus;
            resultLines[0] = new StringBuffer().append(timeText).append(" ").toString();
            resultLines[0] = new StringBuffer().append(resultLines[0]).append(TextRenderer.getText(239)).toString();
            resultLines[0] = new StringBuffer().append(resultLines[0]).append(pointsText).append(" ").toString();
            resultLines[0] = new StringBuffer().append(resultLines[0]).append(TextRenderer.getText(240)).toString();
            resultLines[0] = new StringBuffer().append(resultLines[0]).append(TextRenderer.getText(241)).toString();
            resultLines[0] = new StringBuffer().append(resultLines[0]).append(totalText).append(" ").toString();
            int targetSeconds = targetTime / 100;
            int minutes2 = targetSeconds / 60;
            int seconds2 = targetSeconds % 60;
            String timeText2 = new StringBuffer().append(minutes2).append(":").toString();
            timeText2 = seconds2 < 10 ? new StringBuffer().append(timeText2).append("0").append(seconds2).toString() : new StringBuffer().append(timeText2).append(seconds2).toString();
            String bonusText = new StringBuffer().append("").append(targetBonus).toString();
            String requiredText = new StringBuffer().append("").append(meritPointsRequired).toString();
            resultLines[1] = new StringBuffer().append(timeText2).append(" ").toString();
            resultLines[1] = new StringBuffer().append(resultLines[1]).append(TextRenderer.getText(239)).toString();
            resultLines[1] = new StringBuffer().append(resultLines[1]).append(bonusText).append(" ").toString();
            resultLines[1] = new StringBuffer().append(resultLines[1]).append(TextRenderer.getText(240)).toString();
            resultLines[1] = new StringBuffer().append(resultLines[1]).append(TextRenderer.getText(241)).toString();
            resultLines[1] = new StringBuffer().append(resultLines[1]).append(requiredText).append(" ").toString();
            int firstTextId = 0;
            int secondTextId = 0;
            if (totalPoints >= meritPointsRequired) {
                // The success message depends on the selected character
                switch (character) {
                    case 0:
                        firstTextId = 63;
                        secondTextId = 64;
                        break;
                    case 1:
                        firstTextId = 65;
                        secondTextId = 66;
                        break;
                    case 2:
                        firstTextId = 67;
                        secondTextId = 68;
                        break;
                    case 3:
                        firstTextId = 69;
                        secondTextId = 70;
                        break;
                    default:
                        break;
                }
                resultLines[2] = new StringBuffer().append(TextRenderer.getText(firstTextId)).append(TextRenderer.getText(secondTextId)).append("!!!").toString();
                stageCleared = true;
            } else {
                resultLines[2] = new StringBuffer().append(TextRenderer.getText(231)).append("!!!").toString();
                stageCleared = false;
            }
        }
    }

    /**
     * Runs the adventure script for the dialog just closed. Returns true when it switched to
     * another mode, so the dialog must not return to play by itself.
     */
    private boolean runScriptStep() {
        if (stage == 1) {
            if (dialogId == 3) {
                // Stage 1 dialog 3 grants 2000 ticks (20 s) of extra time.
                timeLimit += 2000L;
                addFloatingText(97, 0, 1, true);
            } else if (dialogId == 5) {
                // Pan targets are fixed map positions in fixed point. Subtracting the player
                // position turns them into an offset from the player for setCameraTarget.
                panOffsetX = 4643856;
                panOffsetY = 1833984;
                panOffsetX -= GameBase.entityX[0];
                panOffsetY -= GameBase.entityY[0];
                panHoldTimer = 500;
                panDuration = 200;
                startMode(4);
                return true;
            }
        } else if (stage == 2) {
            if (dialogId == 0 && !canReverseOrTurnVault) {
                canReverseOrTurnVault = true;
                hintTimer = 200;
                blinkInterval = 20;
                hintBlinkOn = true;
                blinkMessageId = 131;
            }
            // Dialogs 2, 3 and 4 match exits 0, 1 and 2. The matching one arms the exit trigger
            // whose dialog is dialogId + 3.
            if (dialogId - 2 == exitIndex) {
                exitOpened = true;
                for (int i = 0; i < GameBase.triggerIds.length; i++) {
                    if (GameBase.triggerIds[i] == 4 && GameBase.triggerArgs[i][1] == dialogId + 3) {
                        GameBase.triggerHits[i] = 0;
                        GameBase.triggerArgs[i][3] = 1;
                        break;
                    }
                }
            }
            if (dialogId == 2) {
                panOffsetX = 3611712;
                panOffsetY = 1854464;
                panOffsetX -= GameBase.entityX[0];
                panOffsetY -= GameBase.entityY[0];
                panHoldTimer = 300;
                panDuration = 100;
                startMode(4);
                return true;
            }
            if (dialogId == 3) {
                panOffsetX = 5060704;
                panOffsetY = 2096128;
                panOffsetX -= GameBase.entityX[0];
                panOffsetY -= GameBase.entityY[0];
                panDuration = 100;
                panHoldTimer = 300;
                startMode(4);
                return true;
            }
            if (dialogId == 4) {
                panOffsetX = 2971296;
                panOffsetY = 1854464;
                panOffsetX -= GameBase.entityX[0];
                panOffsetY -= GameBase.entityY[0];
                panHoldTimer = 300;
                panDuration = 200;
                startMode(4);
                return true;
            }
        } else if (stage == 3) {
            if (dialogId == 1) {
                panOffsetX = 3988545;
                panOffsetY = 1842176;
                panOffsetX -= GameBase.entityX[0];
                panOffsetY -= GameBase.entityY[0];
                panHoldTimer = 500;
                panDuration = 150;
                startMode(4);
                return true;
            }
            if (dialogId == 2) {
                for (int i = 0; i < GameBase.triggerIds.length; i++) {
                    // Moves a marker that has not yet been hit past its first-hit state.
                    if (GameBase.triggerIds[i] == 4 && GameBase.triggerArgs[i][1] == 1 && GameBase.triggerHits[i] == 0) {
                        GameBase.triggerHits[i] += 2;
                        break;
                    }
                }
                if (!canDoubleKongOrThiefVault) {
                    canDoubleKongOrThiefVault = true;
                    hintTimer = 200;
                    blinkInterval = 20;
                    hintBlinkOn = true;
                    blinkMessageId = 131;
                }
                return false;
            }
        } else if (stage == 5) {
            if (dialogId == 1) {
                if (!canCharacterTrick) {
                    canCharacterTrick = true;
                    hintTimer = 200;
                    blinkInterval = 20;
                    hintBlinkOn = true;
                    blinkMessageId = 131;
                }
                panOffsetX = 3003975;
                panOffsetY = 2739200;
                panOffsetX -= GameBase.entityX[0];
                panOffsetY -= GameBase.entityY[0];
                panHoldTimer = 200;
                panDuration = 100;
                startMode(4);
                return true;
            }
            if (dialogId == 3) {
                // The stamina bonus is given once per run: one more stamina point, with energy
                // refilled to the new maximum.
                if (!bonusAwarded) {
                    bonusAwarded = true;
                    energyRegen = characterStaminas[character] + 1;
                    int fullEnergy = energyRegen * 10 + 80 << 10;
                    maxEnergy = fullEnergy;
                    displayedEnergy = fullEnergy;
                    energy = fullEnergy;
                    lastRegenTime = 0L;
                    addFloatingText(98, 0, 1, true);
                }
            } else if (dialogId == 4 && !canKongOrDashVault) {
                canKongOrDashVault = true;
                hintTimer = 200;
                blinkInterval = 20;
                hintBlinkOn = true;
                blinkMessageId = 131;
            }
        } else if (stage == 6) {
            if (dialogId == 0 && !canWallFlip) {
                canWallFlip = true;
                hintTimer = 200;
                blinkInterval = 20;
                hintBlinkOn = true;
                blinkMessageId = 131;
            }
        } else if (stage == 7) {
            if (dialogId == 0) {
                panOffsetX = 4240092;
                panOffsetY = 2030592;
                panOffsetX -= GameBase.entityX[0];
                panOffsetY -= GameBase.entityY[0];
                panHoldTimer = 500;
                panDuration = 300;
                startMode(4);
                return true;
            }
            if (dialogId == 2) {
                for (int i = 0; i < GameBase.triggerIds.length; i++) {
                    if (GameBase.triggerIds[i] == 4 && GameBase.triggerArgs[i][1] == 3 && GameBase.triggerHits[i] == 0) {
                        GameBase.triggerHits[i] += 2;
                        return false;
                    }
                }
                return false;
            }
            // Losing the stage 7 race goes straight to the retry prompt.
            if (dialogId == 3 && !stageCleared) {
                pendingKey = 0;
                phase = 5;
                GameBase.startFade(50, 50, 40);
                GameBase.updateFade();
                return true;
            }
        } else if (stage == 8 && dialogId == 0) {
            panOffsetX = 6512193;
            panOffsetY = 2907136;
            panOffsetX -= GameBase.entityX[0];
            panOffsetY -= GameBase.entityY[0];
            panHoldTimer = 500;
            panDuration = 300;
            startMode(4);
            return true;
        }
        return false;
    }

    private void updateTimers() {
        // elapsedTicks counts 10 ms ticks, so /100 is seconds. A 21000 limit is 210 s, shown as
        // 3:30.
        elapsedTicks += GameBase.tickDelta;
        remainingTime = timeLimit - elapsedTicks;
        if (gameMode != 3) {
            if (remainingTime <= 0L) {
                // Running out of time on adventure stage 9 ends it with results instead of a fail.
                if (gameMode == 1 && stage == 9) {
                    becomeIdle(false);
                    startMode(3);
                    return;
                }
                GameBase.startFade(40, 20, 100);
                haltMessageId = 101;
                startMode(2);
                return;
            }
            // Blink the timer during the last seconds
            if (remainingTime <= 2000L) {
                // With 20 seconds or less left (2000 ticks), the timer toggles its visibility
                // every 20 ticks.
                if (blinkTimer <= 0) {
                    timerVisible = !timerVisible;
                    blinkTimer = 20;
                } else {
                    blinkTimer -= GameBase.tickDelta;
                }
            }
        }
        updateFloatingTexts();
        if (eventIconShown) {
            effectTimer -= GameBase.tickDelta;
            if (effectTimer <= 0) {
                eventIconShown = false;
            }
        }
        // A dive key press stays active for 50 ticks (half a second). diveKeyTime 0 means none is
        // pending.
        if (diveKeyTime > 0 && diveKeyTime + 50 <= (int) elapsedTicks) {
            diveKeyTime = 0;
            diveActive = false;
        }
        if (energy < 0) {
            energy = 0;
        }
        if (displayedEnergy < 0) {
            displayedEnergy = 0;
        }
        // Animate the displayed energy bar toward the actual value
        if (displayedEnergy != energy) {
            if (energyAnimTime > 0) {
                // Closes the gap in proportion to the ticks left. A gap of 30720 with
                // energyAnimTime 60 moves 512 per tick. When the timer runs out the display snaps
                // to the real value.
                displayedEnergy -= (displayedEnergy - energy) / energyAnimTime * GameBase.tickDelta;
                energyAnimTime -= GameBase.tickDelta;
                if (energyAnimTime < 0) {
                    energyAnimTime = 0;
                }
            } else {
                energyAnimTime = 0;
                displayedEnergy = energy;
            }
        }
        // Energy regenerates once every 100 ticks (one second) while standing (about 8 units) or
        // walking (about 4 units). energyRegen is added without the <<10 shift, so each stamina
        // point adds 1/1024 of a unit.
        if (energy < maxEnergy && lastRegenTime + 100L <= elapsedTicks && (state == 0 || state == 4)) {
            switch (state) {
                case 0:
                    energy += 8192 + energyRegen;
                    break;
                case 4:
                    energy += 4096 + energyRegen;
                    break;
                default:
                    break;
            }
            energyAnimTime = 100;
            if (energy > maxEnergy) {
                energy = maxEnergy;
            }
            lastRegenTime = elapsedTicks;
        }
    }

    /**
     * Nothing runs while GameBase.loading is set. In play the aim sector is updated before the
     * timers, and triggers are checked before the player moves.
     */
    public final void update() {
        if (!GameBase.loading) {
            updateInput();
            switch (phase) {
                case 0:
                    updateAimSector();
                    updateTimers();
                    handleTouch();
                    updatePlayer();
                    return;
                case 1:
                    updateMode();
                    return;
                case 3:
                    updateCharacterSelect();
                    return;
                case 4:
                    updateStartPrompt();
                    return;
                case 5:
                    updateRetryPrompt();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves the player and re-centres the camera; translateBy moves without re-centring.
     */
    private void movePlayer(int dx, int dy) {
        GameBase.entityX[0] += dx;
        GameBase.entityY[0] += dy;
        GameBase.centerCameraOn(0);
    }

    private static void translateBy(int dx, int dy) {
        GameBase.entityX[0] += dx;
        GameBase.entityY[0] += dy;
    }

    private void updateRetryPrompt() {
        if (pendingKey != 0) {
            if (pendingKey == 304 || pendingKey == 299) {
                pendingKey = 0;
                resetLevel();
                returnToIdle();
                // An adventure retry goes straight back to play; other modes show the start prompt
                // again.
                if (gameMode != 1) {
                    phase = 4;
                }
            } else if (pendingKey == 305) {
                returnToMainMenu(true, false);
            }
        }
    }

    private static void updateStartPrompt() {
        if (pendingKey != 0) {
            pendingKey = 0;
            phase = 0;
            // Mode 4 stage 0 begins airborne (state 3).
            if (gameMode == 4 && stage == 0) {
                state = 3;
            }
        }
        // The prompt blinks every 50 ticks, and only while no key is held.
        if (!GameBase.keyDown) {
            if (blinkTimer <= 0) {
                blinkOn = !blinkOn;
                blinkTimer = 50;
            } else {
                blinkTimer -= GameBase.tickDelta;
            }
        } else {
            blinkTimer = 0;
            blinkOn = false;
        }
    }

    public final void returnToMainMenu(boolean reset, boolean fade) {
        GameBase.pressedKey = 0;
        GameBase.releasedKey = 0;
        pendingKey = 0;
        // With reset true gameStarted is cleared; otherwise it takes the value of fade.
        MainCanvas.gameStarted = reset ? false : fade;
        // Shows the loading screen (phase 2) while the menu images load, then restores the phase.
        int savedState = phase;
        phase = 2;
        loadingMenu = true;
        MainCanvas.loadProgress = 0;
        enteringLevel = false;
        MainCanvas.screenState = 1;
        GameBase.game.mainCanvas.repaint();
        GameBase.game.mainCanvas.serviceRepaints();
        MainCanvas.releaseImages();
        if (reset) {
            GameBase.clearMapData();
            System.gc();
        }
        MainCanvas.backgroundImages = GameBase.game.mainCanvas.loadImagePair("/mm", true);
        lastGameMode = gameMode;
        phase = savedState;
        MainCanvas.playingLevel = false;
        MainCanvas.lastKeyCode = 0;
        pendingKey = 0;
        MainCanvas.keyPressPending = false;
        MainCanvas.keyReleasePending = false;
        MainCanvas.theme = 0;
        MainCanvas.screenState = 0;
        MainCanvas.setScreen(MainCanvas.mainMenu, null, 0);
        MainCanvas.currentTab.update();
        MainCanvas.playMusic(0);
    }

    /**
     * Look-around: keys 1 and 7 pan left, 3 and 9 right, 1 and 3 up, 7 and 9 down. Speed falls
     * back toward 0 by 40 per tick. The pan is clamped to 6 tiles sideways and 2 tiles up or down,
     * on the side being moved.
     */
    private static void scrollMapKeys(int keyCode) {
        GameBase.panTargetX = GameBase.panX += GameBase.tickDelta * lookSpeedX;
        GameBase.panTargetY = GameBase.panY += GameBase.tickDelta * lookSpeedY;
        if (keyCode != 57 && keyCode != 51) {
            lookSpeedX -= GameBase.tickDelta * -40;
            if (lookSpeedX > 0) {
                lookSpeedX = 0;
            }
            if (GameBase.panX < -6 * GameBase.tileWidthFx) {
                GameBase.panX = -6 * GameBase.tileWidthFx;
            }
        } else {
            lookSpeedX += GameBase.tickDelta * -40;
            if (lookSpeedX < 0) {
                lookSpeedX = 0;
            }
            if (GameBase.panX > 6 * GameBase.tileWidthFx) {
                GameBase.panX = 6 * GameBase.tileWidthFx;
            }
        }
        if (keyCode != 57 && keyCode != 55) {
            lookSpeedY -= GameBase.tickDelta * -40;
            if (lookSpeedY > 0) {
                lookSpeedY = 0;
            }
            if (GameBase.panY < -2 * GameBase.tileHeightFx) {
                GameBase.panY = -2 * GameBase.tileHeightFx;
            }
        } else {
            lookSpeedY += GameBase.tickDelta * -40;
            if (lookSpeedY < 0) {
                lookSpeedY = 0;
            }
            if (GameBase.panY > 2 * GameBase.tileHeightFx) {
                GameBase.panY = 2 * GameBase.tileHeightFx;
            }
        }
    }

    /**
     * States used here: 0 standing, 3 airborne, 4 walking, 5 sprinting, 14 hanging from a ledge,
     * 18 rolling, 19 vaulting, 20 to 22 balance meter, 39 dying and 40 braking. The rest are timed
     * steps of a single move.
     */
    private void updatePlayer() {
        switch (state) {
            case 0:
                // No input is taken while a scripted hold or camera move runs, and the key is
                // dropped.
                if (panHoldTimer <= 0 && !GameBase.cameraMoving) {
                    switch (pendingKey) {
                        case 0:
                            if (lookingAround) {
                                lookingAround = false;
                                panToLookAhead(50);
                                return;
                            }
                            break;
                        case 49:
                        case 51:
                        case 55:
                        case 57:
                            if (!GameBase.panning) {
                                if (!lookingAround) {
                                    lookingAround = true;
                                    // The first look key only sets the speeds; later calls scroll.
                                    lookSpeedX = pendingKey != 57 && pendingKey != 51 ? -2457 : 2457;
                                    lookSpeedY = pendingKey != 57 && pendingKey != 55 ? -2252 : 2252;
                                    return;
                                }
                                scrollMapKeys(pendingKey);
                                return;
                            }
                            break;
                        case 299:
                            pendingKey = 0;
                            state = 4;
                            // Jump gives a gap jump when the way ahead is open. Failing that it
                            // walks on to climb a wall just ahead, or else jumps straight up
                            // toward a ledge.
                            if (!tryGapJump()) {
                                if (climbIntent) {
                                    startWalkingWithEdgeStop();
                                    return;
                                }
                                scanLedge();
                                return;
                            }
                            break;
                        case 300:
                            scanLedge();
                            pendingKey = 0;
                            return;
                        case 301:
                            tryClimbDown();
                            pendingKey = 0;
                            return;
                        case 302:
                            // Pressing against the facing turns the player; pressing along it
                            // walks.
                            if (!facingLeft) {
                                turnAround();
                            } else {
                                startWalkingWithEdgeStop();
                            }
                            pendingKey = 0;
                            return;
                        case 303:
                            if (facingLeft) {
                                turnAround();
                            } else {
                                startWalkingWithEdgeStop();
                            }
                            pendingKey = 0;
                            return;
                        case 304:
                            if (talkPrompt) {
                                startTalk(hoveredCell);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                pendingKey = 0;
                return;
            case 3:
                if (pendingKey == 301) {
                    diveKeyTime = (int) elapsedTicks;
                    diveActive = true;
                }
                moveWithCollision();
                return;
            case 4:
                switch (pendingKey) {
                    case 299:
                    case 300:
                        // ignoreNextJump drops one jump key. It is set when a landing swallowed a
                        // queued jump.
                        if (!ignoreNextJump) {
                            if (!tryGapJump()) {
                                moveAndCollide(false);
                            }
                            break;
                        }
                        ignoreNextJump = false;
                        moveAndCollide(false);
                        break;
                    case 301:
                        diveKeyTime = (int) elapsedTicks;
                        diveActive = true;
                        // falls through
                    default:
                        ignoreNextJump = false;
                        moveAndCollide(false);
                        break;
                    case 302:
                        if (!facingLeft) {
                            becomeIdle(true);
                            break;
                        }
                        trySprint();
                        moveAndCollide(false);
                        break;
                    case 303:
                        if (facingLeft) {
                            becomeIdle(true);
                            break;
                        }
                        trySprint();
                        moveAndCollide(false);
                        break;
                }
                pendingKey = 0;
                return;
            case 5:
                switch (pendingKey) {
                    case 299:
                    case 300:
                        tryGapJump();
                        break;
                    case 301:
                        diveKeyTime = (int) elapsedTicks;
                        diveActive = true;
                        // falls through
                    default:
                        tickSprint();
                        break;
                    case 302:
                        if (!facingLeft) {
                            becomeIdle(true);
                            break;
                        }
                        tickSprint();
                        break;
                    case 303:
                        if (facingLeft) {
                            becomeIdle(true);
                            break;
                        }
                        tickSprint();
                        break;
                }
                pendingKey = 0;
                return;
            case 6:
                tickStepUp();
                return;
            case 7:
                tickDelay();
                return;
            case 8:
            case 9:
                tickPullUp();
                return;
            case 10:
                scanCeiling();
                return;
            case 12:
                tickCrouch();
                return;
            case 13:
                tickWallClimb();
                return;
            // Hanging: jump pulls up, down drops into the wall slide, and pressing away pushes
            // off.
            case 14:
                switch (pendingKey) {
                    case 0:
                        if (lookingAround) {
                            lookingAround = false;
                            smoothPanTo(applyFacing(0), 0, 50);
                        }
                        break;
                    case 49:
                    case 51:
                    case 55:
                    case 57:
                        if (!GameBase.panning) {
                            if (!lookingAround) {
                                lookingAround = true;
                                lookSpeedX = pendingKey != 57 && pendingKey != 51 ? -2457 : 2457;
                                lookSpeedY = pendingKey != 57 && pendingKey != 55 ? -2252 : 2252;
                                return;
                            }
                            scrollMapKeys(pendingKey);
                            return;
                        }
                        break;
                    case 299:
                    case 300:
                        startPullUp(false, facingLeft ? -1024 : 1024, 0, false);
                        pendingKey = 0;
                        return;
                    case 301:
                        startSlide();
                        pendingKey = 0;
                        return;
                    case 302:
                        if (!facingLeft) {
                            startTurn();
                        }
                        pendingKey = 0;
                        return;
                    case 303:
                        if (facingLeft) {
                            startTurn();
                        }
                        pendingKey = 0;
                        return;
                    default:
                        break;
                }
                return;
            case 16:
                tickWindup();
                return;
            case 17:
                tickMantle();
                return;
            case 18:
                tickRoll();
                return;
            case 19:
                tickVault();
                return;
            case 20:
                tickBalanceMeter();
                return;
            case 21:
                tickBalanceStart();
                return;
            case 22:
                tickBalanceFail();
                return;
            case 23:
                scanDownward();
                return;
            case 24:
                tickFallCheck();
                return;
            case 25:
                tickRest();
                return;
            case 26:
                tickClimb();
                return;
            case 27:
                tickClimbEnd();
                return;
            case 28:
                tickWallFlip();
                return;
            case 29:
                tickFlip();
                return;
            case 31:
                tickClimbDown();
                return;
            case 32:
                if (pendingKey == 301) {
                    diveKeyTime = (int) elapsedTicks;
                    diveActive = true;
                }
                scanWall();
                return;
            case 33:
                tickLaunch();
                return;
            case 34:
                tickTurn();
                return;
            case 35:
                tickTrickFlight();
                return;
            case 37:
                tickRecover();
                return;
            case 38:
                tickLanding();
                return;
            case 39:
                tickDying();
                return;
            case 40:
                tickBrake();
                break;
            default:
                break;
        }
    }

   /**
    * brake slides on at half walk speed for 20 ticks before standing.
    */
   private void becomeIdle(boolean brake) {
      if (brake) {
         setPlayerAnim(facingLeft ? (byte) 105 : (byte) 104, 1);
         stateTimer = 20;
         velocityX = facingLeft ? -walkSpeed : walkSpeed;
         velocityX >>= 1;
         state = 40;
      } else {
         setPlayerAnim(facingLeft ? (byte) 3 : (byte) 2, 0);
         state = 0;
      }
   }

   private static void startWalking(boolean restartWalk) {
      walkRestart = restartWalk;
      state = 4;
      velocityY = 0;
   }

   /**
    * A sprint costs 60 units (61440) and lasts 100 ticks at 1433. With less energy the bar flashes
    * instead.
    */
   private boolean trySprint() {
      if (energy < 61440) {
         energyWarnTimer = 10;
         return false;
      } else {
         energy -= 61440;
         if (energy < 0) {
            energy = 0;
         }

         energyAnimTime = 100;
         if (!panning) {
            smoothPanTo(applyFacing(0), -20, 100);
         }

         velocityX = facingLeft ? -1433 : 1433;
         velocityY = 0;
         state = 5;
         stateTimer = 100;
         blinkMessageId = 140;
         hintTimer = 100;
         blinkInterval = 20;
         hintBlinkOn = true;
         return true;
      }
   }

   // Scans up to 24 rows above the player for a ledge edge; the number of rows
   // left decides between a plain fall, a climb or a pull-up onto the ledge.
   private void scanLedge() {
      boolean hasTile = false;
      // wallTiles starts at 24 and loses one for each row passed from the top without a ledge
      // edge. It ends as the number of rows between the ledge and the player, or 0 when there is
      // none.
      int wallTiles = 24;
      int slopeType = 0;
      int probeTile;
      if (facingLeft) {
         probeTile = entityY[0] - 24 * tileHeightFx;
         while (true) {
            if (probeTile < entityY[0]) {
               if (isBlocked(entityX[0], probeTile) && !isBlocked(entityX[0], probeTile - tileHeightFx) && !isBlocked(entityX[0] + tileWidthFx, probeTile)) {
                  hasTile = true;
               } else {
                  --wallTiles;
                  probeTile += tileHeightFx;
                  continue;
               }
            }

            // A ledge under 8 rows, or none, leads to a second scan half a tile ahead. If that
            // finds a vault tile, the low climbs are ruled out.
            if (wallTiles < 8) {
               wallTiles = 24;
               probeTile = entityY[0] - 24 * tileHeightFx;
               while (probeTile < entityY[0]) {
                  if (isBlocked(entityX[0] - (tileWidthFx >> 1), probeTile) && !isBlocked(entityX[0] - (tileWidthFx >> 1), probeTile - tileHeightFx) && !isBlocked(entityX[0], probeTile)) {
                     slopeType = getTriggerAt(entityX[0] - tileWidthFx, probeTile);
                     if (slopeType != 0) {
                        slopeType = triggerIds[slopeType];
                     }
                     break;
                  }

                  --wallTiles;
                  probeTile += tileHeightFx;
               }
            }
            break;
         }
      } else {
         for (int k = entityY[0] - 24 * tileHeightFx; k < entityY[0]; k += tileHeightFx) {
            if (isBlocked(entityX[0], k) && !isBlocked(entityX[0], k - tileHeightFx) && !isBlocked(entityX[0] - tileWidthFx, k)) {
               hasTile = true;
               break;
            } else {
               --wallTiles;
            }
         }

         if (wallTiles < 8) {
            wallTiles = 24;

            for (int k = entityY[0] - 24 * tileHeightFx; k < entityY[0]; k += tileHeightFx) {
               if (isBlocked(entityX[0] + (tileWidthFx >> 1), k) && !isBlocked(entityX[0] + (tileWidthFx >> 1), k - tileHeightFx) && !isBlocked(entityX[0], k)) {
                  slopeType = getTriggerAt(entityX[0] + (tileWidthFx >> 1), k);
                  if (slopeType != 0) {
                     slopeType = triggerIds[slopeType];
                  }
                  break;
               }

               --wallTiles;
            }
         }
      }

      // The outcome depends on the row count. A vault tile, or under 7 rows, gives a jump straight
      // up with no target. 7 to 10 rows gives a pull-up from the ground, and 11 to 15 a pull-up
      // from the air. Over 15 gives a jump straight up that scanCeiling can catch on the ledge.
      // For example, a ledge 12 rows up gives the air pull-up.
      if (slopeType != 0 && (slopeType == 3 || slopeType == 1 || slopeType == 2)) {
         playerOffsetX = 4;
         playerOffsetY = 24;
         setPlayerAnim(facingLeft ? (byte) 9 : (byte) 8, 1);
         velocityX = 0;
         ledgeOffsetY = 0;
         jumpDelay = 40;
         state = 7;
      } else if (wallTiles > 15) {
         setPlayerAnim(facingLeft ? (byte) 9 : (byte) 8, 1);
         playerOffsetX = 4;
         playerOffsetY = 24;
         velocityX = 0;
         ledgeOffsetY = -(wallTiles * tileHeightFx);
         jumpDelay = 40;
         state = 7;
         ledgeOverhead = hasTile;
      } else if (wallTiles >= 11) {
         panY += wallTiles * tileHeightFx;
         int targetY = -(wallTiles * tileHeightFx);
         // Aligns the target to a tile top, 1 px (1024) above it.
         targetY -= (entityY[0] + targetY) % tileHeightFx;
         targetY -= 1024;
         if (hasTile) {
            startPullUp(true, -(entityX[0] % tileWidthFx) + (facingLeft ? tileWidthFx - 1024 : 0), targetY, false);
         } else {
            startPullUp(true, -(entityX[0] % tileWidthFx) + (facingLeft ? -1024 : tileWidthFx), targetY, false);
         }
      } else if (wallTiles < 7 || slopeType == 1 || slopeType == 2 || slopeType == 3) {
         playerOffsetX = 4;
         playerOffsetY = 24;
         setPlayerAnim(facingLeft ? (byte) 9 : (byte) 8, 1);
         velocityX = 0;
         ledgeOffsetY = 0;
         jumpDelay = 40;
         state = 7;
      } else {
         int targetY = -(wallTiles * tileHeightFx);
         targetY -= (entityY[0] + targetY) % tileHeightFx;
         targetY -= 1024;
         panY -= targetY;
         startPullUp(false, -(entityX[0] % tileWidthFx) + (facingLeft ? -1024 : tileWidthFx), targetY, false);
      }
   }

   private void startGapJump() {
      edgeWarned = false;
      stopAtEdge = false;
      jumping = true;
      canMove = false;
      startY = entityY[0];
      // Takeoff speed is 1433 from standing, walking or the balance meter, and 1638 from a sprint.
      // Any other state keeps its current speed.
      switch (state) {
         case 0:
         case 4:
         case 20:
            velocityX = 1433;
            break;
         case 5:
            velocityX = 1638;
         default:
      }

      byte cellAnimId;
      if (facingLeft) {
         velocityX = -velocityX;
         cellAnimId = 5;
      } else {
         cellAnimId = 4;
      }

      setPlayerAnim(cellAnimId, 1);
      jumpDelay = 10;
      state = 3;
   }

   private static void startFalling() {
      jumping = false;
      lowestY = entityY[0];
      // A fall that starts from a roll keeps the roll's speed and timer; any other fall walks off
      // at 1351.
      if (state == 18) {
         fromRoll = true;
      } else {
         fromRoll = false;
         velocityX = facingLeft ? -1351 : 1351;
      }

      state = 3;
      velocityY = 102;
      startY = entityY[0];
   }

   private void stepUp() {
      state = 6;
      velocityY = velocityX = 0;
      stateTimer = 20;
      setPlayerAnim(facingLeft ? (byte) 11 : (byte) 10, 1);
   }

   /**
    * isAir picks the long pull-up (170 ticks) over the standing one (80). walkOn picks state 9,
    * which walks on at the end, over state 8, which stands.
    */
   private void startPullUp(boolean isAir, int slantWidth, int slantHeight, boolean walkOn) {
      movePlayer(slantWidth, slantHeight);
      if (isAir) {
         if (facingLeft) {
            velocityX = 0;
         }
         setPlayerAnim(facingLeft ? (byte) 13 : (byte) 12, 1);
         stateTimer = 170;
         panToLookAhead(170);
         state = walkOn ? 9 : 8;
      } else {
         if (facingLeft) {
            velocityX = 0;
         }
         setPlayerAnim(facingLeft ? (byte) 15 : (byte) 14, 1);
         stateTimer = 80;
         panToLookAhead(80);
         state = walkOn ? 9 : 8;
      }

      panX -= slantWidth;
   }

   private void startCrouch() {
      state = 12;
      velocityY = velocityX = 0;
      stateTimer = 10;
      setPlayerAnim(facingLeft ? (byte) 17 : (byte) 16, 1);
   }

   private void startWallClimb() {
      state = 13;
      velocityY = velocityX = 0;
      stateTimer = 60;
      panToLookAhead(60);
      setPlayerAnim(facingLeft ? (byte) 19 : (byte) 18, 1);
      smoothPanTo(applyFacing(0), 0, 60);
   }

   private void startLedgeGrab() {
      state = 14;
      velocityY = velocityX = 0;
      setPlayerAnim(facingLeft ? (byte) 21 : (byte) 20, 0);
   }

   private void startSlide() {
      pendingKey = 0;
      diveActive = false;
      state = 32;
      velocityY = velocityX = 0;
      if (facingLeft) {
         // The slide starts eight tiles lower, and scanWall carries on down from there.
         translateBy(1024, tileHeightFx << 3);
         setPlayerAnim((byte) 7, 0);
      } else {
         translateBy(-1024, tileHeightFx << 3);
         setPlayerAnim((byte) 6, 0);
      }

      startY = entityY[0];
      panToLookAhead(100);
   }

   private void startTurn() {
      stateTimer = 30;
      state = 16;
      jumping = false;
      canMove = true;
      if (facingLeft) {
         setPlayerAnim((byte) 24, 1);
         facingLeft = false;
         movePlayer(1024, 27648);
         panX -= 1024;
         panY -= 27648;
      } else {
         setPlayerAnim((byte) 25, 1);
         facingLeft = true;
         movePlayer(-1024, 27648);
         panX += 1024;
         panY -= 27648;
         velocityX = -2048;
      }

      startY = entityY[0];
      panToLookAhead(50);
   }

   private void startMantle(int stepX, int stepY) {
      state = 17;
      stateTimer = 30;
      movePlayer(stepX, stepY);
      panX -= stepX;
      panY -= stepY;
      int vecX;
      if (facingLeft) {
         setPlayerAnim((byte) 27, 1);
         vecX = -((screenWidthFx >> 2) + (speedBoost << 1));
      } else {
         setPlayerAnim((byte) 26, 1);
         vecX = (screenWidthFx >> 2) + (speedBoost << 1);
      }

      setCameraTarget(vecX, -screenHeightFx >> 2, 30);
   }

   /**
    * A dive first tries the double kong or thief vault, then the reverse or turn vault, each
    * costing 30 units (30720). Without the energy the bar flashes and a free vault is used
    * instead. A sprint with the unlock gives a kong or dash vault; otherwise it is a lazy or speed
    * vault. Splits use values below 70, 55 and 60 of randomRange(0, 99).
    */
   private void chooseVault(int slantX, int slantY, boolean sprinting, boolean diving, boolean doubleKongFits) {
      diveKeyTime = 0;
      diveActive = false;
      movePlayer(slantX, slantY);
      panX -= slantX;
      panY -= slantY;
      climbOffsetY = slantY;
      int vaultRoll = MainCanvas.randomRange(0, 99);
      if (diving) {
         if (doubleKongFits && canDoubleKongOrThiefVault) {
            if (energy >= 30720) {
               energy -= 30720;
               energyAnimTime = 60;
               if (vaultRoll < 70) {
                  startDoubleKong();
               } else {
                  startThiefVault();
               }

               return;
            }

            energyWarnTimer = 10;
         }

         if (canReverseOrTurnVault) {
            if (energy >= 30720) {
               energy -= 30720;
               energyAnimTime = 60;
               if (vaultRoll < 70) {
                  startReverseVault();
               } else {
                  startTurnVault();
               }

               return;
            }

            energyWarnTimer = 10;
         }
      }

      if (sprinting && canKongOrDashVault) {
         if (vaultRoll < 55) {
            startKongVault();
         } else {
            startDashVault();
         }
      } else if (vaultRoll < 60) {
         startLazyVault();
      } else {
         startSpeedVault();
      }
   }

   private void startLazyVault() {
      moveNameId = 83;
      addPoints(1, 3, usedLazyVault, true);
      usedLazyVault = true;
      state = 19;
      stateTimer = 70;
      if (facingLeft) {
         setPlayerAnim((byte) 35, 1);
         setCameraTarget(panX - (tileWidthFx << 1), panY, 70);
      } else {
         setPlayerAnim((byte) 34, 1);
         setCameraTarget(panX + (tileWidthFx << 1), panY, 70);
      }
   }

   private void startKongVault() {
      moveNameId = 84;
      addPoints(5, 7, usedKongVault, true);
      usedKongVault = true;
      state = 19;
      stateTimer = 80;
      if (facingLeft) {
         setPlayerAnim((byte) 37, 1);
         setCameraTarget(panX - (tileWidthFx << 1), panY, 70);
      } else {
         setPlayerAnim((byte) 36, 1);
         setCameraTarget(panX + (tileWidthFx << 1), panY, 70);
      }
   }

   private void startReverseVault() {
      moveNameId = 86;
      addPoints(2, 6, usedReverseVault, true);
      usedReverseVault = true;
      state = 19;
      stateTimer = 90;
      if (facingLeft) {
         setPlayerAnim((byte) 39, 1);
         setCameraTarget(panX - (tileWidthFx << 1), panY, 70);
      } else {
         setPlayerAnim((byte) 38, 1);
         setCameraTarget(panX + (tileWidthFx << 1), panY, 70);
      }
   }

   private void startDashVault() {
      moveNameId = 85;
      addPoints(7, 9, usedDashVault, true);
      usedDashVault = true;
      state = 19;
      stateTimer = 90;
      if (facingLeft) {
         setPlayerAnim((byte) 33, 1);
         setCameraTarget(panX - (tileWidthFx << 1), panY, 70);
      } else {
         setPlayerAnim((byte) 32, 1);
         setCameraTarget(panX + (tileWidthFx << 1), panY, 70);
      }
   }

   private void startSpeedVault() {
      moveNameId = 82;
      addPoints(1, 3, usedSpeedVault, true);
      usedSpeedVault = true;
      state = 19;
      stateTimer = 70;
      if (facingLeft) {
         setPlayerAnim((byte) 45, 1);
         setCameraTarget(panX - (tileWidthFx << 1), panY, 70);
      } else {
         setPlayerAnim((byte) 44, 1);
         setCameraTarget(panX + (tileWidthFx << 1), panY, 70);
      }
   }

   private void startTurnVault() {
      moveNameId = 87;
      addPoints(4, 8, usedTurnVault, true);
      usedTurnVault = true;
      state = 19;
      stateTimer = 90;
      if (facingLeft) {
         setPlayerAnim((byte) 91, 1);
         setCameraTarget(panX - (tileWidthFx << 1), panY, 70);
      } else {
         setPlayerAnim((byte) 90, 1);
         setCameraTarget(panX + (tileWidthFx << 1), panY, 70);
      }
   }

   private void startDoubleKong() {
      moveNameId = 88;
      addPoints(2, 4, usedDoubleKong, true);
      usedDoubleKong = true;
      state = 19;
      stateTimer = 80;
      if (facingLeft) {
         setPlayerAnim((byte) 41, 1);
         setCameraTarget(panX - (tileWidthFx << 1), panY, 70);
      } else {
         setPlayerAnim((byte) 40, 1);
         setCameraTarget(panX + (tileWidthFx << 1), panY, 70);
      }
   }

   private void startThiefVault() {
      moveNameId = 89;
      addPoints(4, 7, usedThiefVault, true);
      usedThiefVault = true;
      state = 19;
      stateTimer = 90;
      if (facingLeft) {
         setPlayerAnim((byte) 43, 1);
         setCameraTarget(panX - (tileWidthFx << 1), panY, 70);
      } else {
         setPlayerAnim((byte) 42, 1);
         setCameraTarget(panX + (tileWidthFx << 1), panY, 70);
      }
   }

   private void startBalance(int slantX, int slantY, int tileIndex) {
      pendingKey = 0;
      meterTile = tileIndex;
      meterValue = 0;
      // The window width is argument 1, in percent, and its start is random so the window fits
      // inside 0 to 100. Argument 2 is the number of ticks the marker takes to cross, so it must
      // not be 0. For example, 102400 / 50 = 2048 per tick covers 100 % in 50 ticks.
      barMinPercent = MainCanvas.randomRange(1, 100 - triggerArgs[tileIndex][1]);
      barMaxPercent = barMinPercent + triggerArgs[tileIndex][1];
      meterSpeed = 102400 / triggerArgs[tileIndex][2];
      movePlayer(slantX, slantY);
      panX -= slantX;
      panY -= slantY;
      state = 21;
      stateTimer = 30;
      setPlayerAnim(facingLeft ? (byte) 55 : (byte) 54, 1);
      setCameraTarget(0, -30, 30);
      blinkMessageId = 91;
      hintTimer = 200;
      blinkInterval = 20;
      hintBlinkOn = true;
      MainCanvas.vibrate();
   }

   private void onMeterSuccess() {
      int moveType = triggerArgs[meterTile][0];
      // Argument 0 of 1, 4 or 7 faces right and of 2, 5 or 8 faces left. These then map to 3 (gap
      // jump), 6 (drop off the side) or 9 (no move). Values 3 and 6 keep the current facing.
      switch (moveType) {
         case 1:
         case 4:
         case 7:
            facingLeft = false;
            moveType += 2;
            break;
         case 2:
         case 5:
         case 8:
            facingLeft = true;
            ++moveType;
         case 3:
         case 6:
         default:
      }

      switch (moveType) {
         case 3:
            startGapJump();
            break;
         case 6:
            if (facingLeft) {
               velocityX = -819;
               setPlayerAnim((byte) 7, 0);
               movePlayer((-tileWidthFx >> 1) - 10, 0);
            } else {
               velocityX = 819;
               setPlayerAnim((byte) 6, 0);
               movePlayer(tileWidthFx >> 1, 0);
            }

            velocityY = 0;
            jumpDelay = 0;
            startFalling();
      }

      panToLookAhead(100);
   }

   private void startClimb(int slant, int ledgeHeight) {
      climbIntent = false;
      climbHeight = ledgeHeight;
      int timer;
      // Climb wind-up by ledge height in height steps. Over 28 gives 100 ticks, and tickClimb then
      // backs off. From 9 to 28 the formula is 1.5 * (h - 10) - 1, so 20 gives 14. Up to 8 gives
      // 10.
      if (ledgeHeight > 28) {
         timer = 100;
      } else if (ledgeHeight > 8) {
         timer = ((1024 + 512) * (ledgeHeight - 10) >> 10) - 1;
      } else {
         timer = 10;
      }

      stateTimer = timer;
      state = 26;
      movePlayer(slant, 0);
      panX -= slant;
      setPlayerAnim(facingLeft ? (byte) 73 : (byte) 72, 1);
   }

   private void startWallFlip() {
      moveNameId = 90;
      addPoints(3, 10, usedWallFlip, true);
      usedWallFlip = true;
      // Costs 45 units (46080). moveAndCollide checks the energy before calling this.
      energy -= 46080;
      energyAnimTime = 170;
      stateTimer = 170;
      state = 28;
      setPlayerAnim(facingLeft ? (byte) 79 : (byte) 78, 1);
      setCameraTarget(-tileWidthFx, panY, 50);
   }

   private void turnAround() {
      stateTimer = 30;
      state = 29;
      byte cellAnimId;
      if (facingLeft) {
         facingLeft = false;
         cellAnimId = 81;
      } else {
         facingLeft = true;
         cellAnimId = 80;
      }

      setPlayerAnim(cellAnimId, 1);
      panToLookAhead(30);
   }

   private void tryClimbDown() {
      boolean hasGap = true;

      // Climbing down needs 8 free rows below the tile behind the player and no vault tile under
      // the feet. Otherwise a type 5 tile may start the character trick.
      for (int k = 1; k <= 8; ++k) {
         if (isBlocked(entityX[0] + (facingLeft ? tileWidthFx : -tileWidthFx), entityY[0] + k * tileHeightFx)) {
            hasGap = false;
            break;
         }
      }

      if (hasGap) {
         int tileIndex = getTriggerAt(entityX[0], entityY[0]);
         if (tileIndex > 0) {
            byte tileType = triggerIds[tileIndex];
            if (tileType == 3 || tileType == 1 || tileType == 2) {
               hasGap = false;
            }
         }
      }

      if (hasGap) {
         edgeWarned = false;
         stopAtEdge = false;
         movePlayer(-(entityX[0] % tileWidthFx) + (facingLeft ? tileWidthFx - 1024 : 0), 0);
         state = 31;
         stateTimer = 140;
         setPlayerAnim(facingLeft ? (byte) 89 : (byte) 88, 1);
         smoothPanTo(applyFacing(0), 0, 60);
      } else {
         int tileIndex = getTriggerAt(entityX[0], entityY[0]);
         if (triggerIds[tileIndex] == 5 && canCharacterTrick) {
            tryCharacterTrick(tileIndex);
         }
      }
   }

   private boolean tryCharacterTrick(int tileIndex) {
      diveKeyTime = 0;
      diveActive = false;
      // The character trick costs 30 units (30720).
      if (energy >= 30720) {
         energy -= 30720;
         energyAnimTime = 60;
         MainCanvas.vibrate();
         movePlayer(-(entityX[0] % tileWidthFx) + (tileWidthFx >> 1), 0);
         // Argument 0 of 0 turns the player left; anything else turns it right.
         facingLeft = triggerArgs[tileIndex][0] == 0;
         switch (trickVariant) {
            case 0:
               moveNameId = 92;
               setPlayerAnim(facingLeft ? (byte) 47 : (byte) 46, 1);
               stateTimer = 20;
               smoothPanTo(-applyFacing(-30), -20, 100);
               break;
            case 1:
               moveNameId = 93;
               setPlayerAnim(facingLeft ? (byte) 49 : (byte) 48, 1);
               stateTimer = 40;
               break;
            case 2:
               moveNameId = 94;
               setPlayerAnim(facingLeft ? (byte) 53 : (byte) 52, 1);
               stateTimer = 10;
               smoothPanTo(-applyFacing(-30), -20, 100);
               break;
            case 3:
               moveNameId = 95;
               setPlayerAnim(facingLeft ? (byte) 51 : (byte) 50, 1);
               stateTimer = 10;
               smoothPanTo(-applyFacing(-30), -20, 100);
         }

         // The first hit on a tile marks it as used.
         if (triggerArgs[tileIndex][3] == 0) {
            // The first hit on a tile pays argument 2 and later hits pay argument 1, since
            // addPoints pays its second value when useTrue is false.
            addPoints(triggerArgs[tileIndex][1], triggerArgs[tileIndex][2], false, true);
            triggerArgs[tileIndex][3] = 1;
         } else {
            addPoints(triggerArgs[tileIndex][1], triggerArgs[tileIndex][2], true, true);
         }

         lowestY = entityY[0];
         state = 33;
         // Adventure stage 7: the trick after the first waypoint moves dialog 1's marker past its
         // first hit and resets dialog 3's marker.
         if (gameMode == 1 && stage == 7 && waypointsReached == 1) {
            int cell;
            for (cell = 0; cell < triggerIds.length; ++cell) {
               if (triggerIds[cell] == 4 && triggerArgs[cell][1] == 1 && triggerHits[cell] == 0) {
                  triggerHits[cell] += 2;
                  break;
               }
            }

            for (cell = 0; cell < triggerIds.length; ++cell) {
               if (triggerIds[cell] == 4 && triggerArgs[cell][1] == 3) {
                  triggerHits[cell] = 0;
                  break;
               }
            }
         }

         return true;
      } else {
         return false;
      }
   }

   private void startRecover() {
      velocityX = 0;
      velocityY = 0;
      pendingKey = 0;
      diveActive = false;
      state = 37;
      setPlayerAnim(facingLeft ? (byte) 101 : (byte) 100, 1);
      // Recovery time falls by 20 ticks per recovery point: recovery 3 gives 90 ticks, 5 gives 50.
      // It costs 50 units (51200), floored at 0.
      stateTimer = 150 - charRecovery * 20;
      energy -= 51200;
      if (energy < 0) {
         energy = 0;
      }

      energyAnimTime = stateTimer;
      MainCanvas.vibrate();
   }

   private void checkFallRecovery() {
      pendingKey = 0;
      diveActive = false;
      diveKeyTime = 0;
      // A dive landing becomes a roll when the ground ahead is under 4 steps high and solid within
      // 4 rows; otherwise the player recovers. A roll after a hard fall pays 5, shown after any
      // close-call text.
      int tileHeight = countSolidBelow(entityX[0] + (facingLeft ? -tileWidthFx : tileWidthFx), entityY[0]);
      if (tileHeight < 4) {
         boolean hasSolidBelow = false;

         for (int k = 0; k < 4; ++k) {
            if (isBlocked(entityX[0] + (facingLeft ? -tileWidthFx : tileWidthFx), entityY[0] + k * tileHeightFx)) {
               hasSolidBelow = true;
               break;
            }
         }

         if (hasSolidBelow) {
            diveActive = false;
            velocityY = 0;
            velocityX = facingLeft ? -614 : 614;
            state = 18;
            stateTimer = 110;
            setPlayerAnim(facingLeft ? (byte) 31 : (byte) 30, 1);
            walkRestart = false;
            if (rollBonus) {
               rollBonus = false;
               bonusScore += 5;
               if (!closeCallChecked) {
                  addFloatingText(5, 0, 0, false);
               } else {
                  closeCallChecked = false;
                  addFloatingText(5, 30, 0, false);
               }
            }

            return;
         }
      }

      startRecover();
   }

   private void startDeath(int messageId) {
      haltMessageId = messageId;
      velocityX = 0;
      velocityY = 0;
      state = 39;
      setPlayerAnim(facingLeft ? (byte) 85 : (byte) 84, 1);
      stateTimer = 40;
      MainCanvas.vibrate();
      startFade(40, 20, 100);
   }

    // Looks up to two tiles ahead; starts a gap jump when the way is clear.
    private boolean tryGapJump() {
        int height = 0;
        for (int step = 1; step <= 2; step++) {
            // If nothing 6 or more steps high lies within two tiles, the player gap jumps.
            // Otherwise climbIntent is set so walking climbs the obstacle. The exception is
            // something within 20 rows overhead, or a vault tile up to 12 steps high: climbIntent
            // is then cleared, and the player jumps if the obstacle is two tiles away or walks
            // into it if it is one.
            if ((height = countSolidBelow(GameBase.entityX[0] + (facingLeft ? -GameBase.tileWidthFx : GameBase.tileWidthFx) * step, GameBase.entityY[0] + height * GameBase.heightStepFx)) >= 6) {
                climbIntent = true;
                for (int row = 1; row <= 20; row++) {
                    if (GameBase.isBlocked(GameBase.entityX[0] + (facingLeft ? -GameBase.tileWidthFx : GameBase.tileWidthFx) * (step - 1), GameBase.entityY[0] - row * GameBase.tileHeightFx)) {
                        climbIntent = false;
                        if (step > 1) {
                            startGapJump();
                            return true;
                        }
                        return false;
                    }
                }
                if (height <= 12) {
                    int tile = GameBase.getTriggerAt(GameBase.entityX[0] + (facingLeft ? -GameBase.tileWidthFx : GameBase.tileWidthFx) * step, GameBase.entityY[0] - height * GameBase.heightStepFx);
                    byte type;
                    if ((type = GameBase.triggerIds[tile]) == 3 || type == 1 || type == 2) {
                        climbIntent = false;
                        if (step == 1) {
                            return false;
                        }
                        startGapJump();
                        return true;
                    }
                }
                return false;
            }
        }
        startGapJump();
        return true;
    }

    // Starts walking; first time a drop lies ahead, remembers where to stop.
    private void startWalkingWithEdgeStop() {
        if (edgeWarned) {
            edgeWarned = false;
            startWalking(true);
            return;
        }
        // A drop with no solid for 8 rows within two tiles sets edgeStopX, so walking halts at the
        // brink; a second press walks off. No stop is set when the floor 2 px ahead (2048) is
        // already gone.
        int scanned = 0;
        int dropAhead = 0;
        int noFloorNear = 0;
        int heightAhead = countSolidBelow(GameBase.entityX[0] + (facingLeft ? -GameBase.tileWidthFx : GameBase.tileWidthFx), GameBase.entityY[0] + 0 * GameBase.tileHeightFx);
        int step = 0;
        if (heightAhead < 12) {
            for (step = 1; step <= 2; step++) {
                dropAhead = 1;
                if (!GameBase.isBlocked(GameBase.entityX[0] + (facingLeft ? -2048 : 2048), GameBase.entityY[0] + GameBase.tileHeightFx)) {
                    noFloorNear = 1;
                }
                for (int depth = 1; depth <= 8; depth++) {
                    if (GameBase.isBlocked(GameBase.entityX[0] + (facingLeft ? -GameBase.tileWidthFx : GameBase.tileWidthFx) * step, GameBase.entityY[0] + depth * GameBase.tileHeightFx)) {
                        dropAhead = 0;
                        break;
                    }
                }
                if (dropAhead != 0) {
                    break;
                }
            }
        }
        if (dropAhead != 0 && noFloorNear == 0) {
            edgeWarned = true;
            stopAtEdge = true;
            edgeStopX = GameBase.entityX[0];
            // The stop is tile-aligned. Facing right it is the last pixel before the drop tile.
            edgeStopX -= GameBase.entityX[0] % GameBase.tileWidthFx;
            if (facingLeft) {
                edgeStopX -= GameBase.tileWidthFx * (step - 1);
            } else {
                edgeStopX += GameBase.tileWidthFx * step;
                edgeStopX -= 1024;
            }
        } else {
            stopAtEdge = false;
        }
        startWalking(true);
    }

    private void tickDying() {
        if (stateTimer <= 0) {
            startMode(2);
            return;
        }
        stateTimer -= GameBase.tickDelta;
    }

    private void tickRecover() {
        if (stateTimer <= 0) {
            if (pendingKey == 300 || pendingKey == 301) {
                pendingKey ^= pendingKey;
            }
            state = 38;
            stateTimer = 20;
            setPlayerAnim(facingLeft ? (byte) 103 : (byte) 102, 1);
            panToLookAhead(50);
            return;
        }
        stateTimer -= GameBase.tickDelta;
    }

    private void tickLanding() {
        if (stateTimer <= 0) {
            becomeIdle(false);
            return;
        }
        stateTimer -= GameBase.tickDelta;
    }

    private static void tickLaunch() {
        if (stateTimer <= 0) {
            velocityY = -3072;
            velocityX = facingLeft ? -1024 : 1024;
            state = 35;
            return;
        }
        stateTimer -= GameBase.tickDelta;
    }

    // Applies gravity for the frame and handles the landing.
    private void tickTrickFlight() {
        int offsetX = 0;
        int offsetY = 0;
        for (int tick = 1; tick <= GameBase.tickDelta; tick++) {
            velocityY += 102;
            if (velocityY > 6553) {
                velocityY = 6553;
            }
            offsetY += velocityY;
            if (velocityX != 0) {
                offsetX = velocityX * tick;
            }
            // A landing counts only at or below lowestY, the height the trick started from.
            if (lowestY <= GameBase.entityY[0] + offsetY && GameBase.isBlocked(GameBase.entityX[0] + offsetX, GameBase.entityY[0] + offsetY)) {
                int landY = offsetY - (GameBase.entityY[0] + offsetY) % GameBase.tileHeightFx;
                landY -= 1024;
                int stepX = offsetX;
                int stepY = landY;
                // Push the player up until it no longer stands inside the ground.
                while (true) {
                    movePlayer(stepX, stepY);
                    if (!GameBase.isBlocked(GameBase.entityX[0], GameBase.entityY[0])) {
                        break;
                    }
                    stepX = 0;
                    stepY = -GameBase.tileHeightFx;
                }
                int tile = GameBase.getTriggerAt(GameBase.entityX[0], GameBase.entityY[0]);
                if (GameBase.triggerIds[tile] == 3) {
                    closeCallPending = false;
                    closeCallChecked = false;
                    startBalance(-GameBase.entityX[0] % GameBase.tileWidthFx + (facingLeft ? GameBase.tileWidthFx - (GameBase.tileWidthFx >> 1) : GameBase.tileWidthFx >> 1), 0, tile);
                    return;
                }
                closeCallPending = false;
                closeCallChecked = false;
                state = 34;
                byte anim;
                switch (trickVariant) {
                    case 0:
                        anim = facingLeft ? (byte) 97 : (byte) 96;
                        break;
                    case 1:
                        anim = facingLeft ? (byte) 93 : (byte) 92;
                        break;
                    case 2:
                        anim = facingLeft ? (byte) 92 : (byte) 93;
                        break;
                    case 3:
                        anim = facingLeft ? (byte) 92 : (byte) 93;
                        break;
                    default:
                        return;
                }
                setPlayerAnim(anim, 1);
                stateTimer = 40;
                return;
            }
        }
        movePlayer(offsetX, offsetY);
    }

    private void tickTurn() {
        if (stateTimer <= 0) {
            rollBonus = false;
            // Variants 0, 2 and 3 end facing the other way; variant 1 keeps its facing.
            if (trickVariant == 0 || trickVariant == 2 || trickVariant == 3) {
                facingLeft = !facingLeft;
            }
            becomeIdle(false);
            return;
        }
        stateTimer -= GameBase.tickDelta;
    }

    private void tickClimbEnd() {
        if (stateTimer <= 0) {
            pendingKey ^= pendingKey;
            endAction();
            return;
        }
        stateTimer -= GameBase.tickDelta;
    }

    private void tickWindup() {
        if (stateTimer <= 0) {
            velocityY = -3072;
            // Push-off: the player moves 32 px up (32768) and jumps away from the wall. A key held
            // in the new direction is kept, so the player walks on after landing.
            movePlayer(0, -32768);
            GameBase.panY += 32768;
            canMove = true;
            if (!facingLeft) {
                velocityX = 1433;
                setPlayerAnim((byte) 82, 1);
                if (pendingKey != 303) {
                    pendingKey ^= pendingKey;
                }
            } else {
                setPlayerAnim((byte) 83, 1);
                velocityX = -1433;
                if (pendingKey != 302) {
                    pendingKey ^= pendingKey;
                }
            }
            state = 3;
            startY = GameBase.entityY[0];
            return;
        }
        stateTimer -= GameBase.tickDelta;
    }

    private void tickWallFlip() {
        if (stateTimer <= 0) {
            diveKeyTime ^= diveKeyTime;
            diveActive = false;
            pendingKey ^= pendingKey;
            if (facingLeft) {
                movePlayer(GameBase.tileWidthFx << 1, 0);
                GameBase.entityX[0] -= GameBase.entityX[0] % GameBase.tileWidthFx;
                GameBase.entityX[0] -= 1024;
                GameBase.panX -= GameBase.tileWidthFx << 1;
            } else {
                movePlayer(-GameBase.tileWidthFx << 1, 0);
                GameBase.entityX[0] -= GameBase.entityX[0] % GameBase.tileWidthFx;
                GameBase.entityX[0] += 1024;
                GameBase.panX += GameBase.tileWidthFx << 1;
            }
            panToLookAhead(50);
            becomeIdle(false);
            return;
        }
        stateTimer -= GameBase.tickDelta;
    }

    private void tickClimb() {
        if (stateTimer <= 0) {
            pendingKey ^= pendingKey;
            // Above 28 steps the climb fails and the player steps half a tile back. Above 14 steps
            // it uses the tall climb (100 ticks), otherwise the short one (70).
            if (climbHeight <= 28) {
                int delay;
                if (climbHeight > 14) {
                    byte anim;
                    if (facingLeft) {
                        movePlayer(-1024, -climbHeight * GameBase.heightStepFx);
                        GameBase.panX += 1024;
                        anim = 75;
                    } else {
                        movePlayer(1024, -climbHeight * GameBase.heightStepFx);
                        GameBase.panX -= 1024;
                        anim = 74;
                    }
                    setPlayerAnim(anim, 1);
                    delay = 100;
                } else {
                    byte anim;
                    if (facingLeft) {
                        movePlayer(-1024, -climbHeight * GameBase.heightStepFx);
                        GameBase.panX += 1024;
                        anim = 77;
                    } else {
                        movePlayer(1024, -climbHeight * GameBase.heightStepFx);
                        GameBase.panX -= 1024;
                        anim = 76;
                    }
                    setPlayerAnim(anim, 1);
                    delay = 70;
                }
                stateTimer = delay;
                state = 27;
                GameBase.panY += climbHeight * GameBase.heightStepFx;
                panToLookAhead(stateTimer);
                return;
            }
            if (facingLeft) {
                movePlayer(GameBase.tileWidthFx >> 1, 0);
                GameBase.panX -= GameBase.tileWidthFx >> 1;
            } else {
                movePlayer(-GameBase.tileWidthFx >> 1, 0);
                GameBase.panX += GameBase.tileWidthFx >> 1;
            }
            becomeIdle(false);
            return;
        }
        stateTimer -= GameBase.tickDelta;
    }

    private void tickFlip() {
        if (stateTimer <= 0) {
            panToLookAhead(100);
            if (pendingKey == 302 && !facingLeft || pendingKey == 303 && facingLeft) {
                pendingKey ^= pendingKey;
                becomeIdle(false);
                return;
            }
            pendingKey ^= pendingKey;
            startWalking(true);
            return;
        }
        stateTimer -= GameBase.tickDelta;
    }

    /**
     * Aligns the player to the tile top, drops a tile at a time until inside solid ground, then
     * lifts 1 px (1024) to stand just above it. There must be solid ground somewhere below,
     * because the loop has no other exit.
     */
    private void snapToGround() {
        GameBase.entityY[0] -= GameBase.entityY[0] % GameBase.tileHeightFx;
        while (!GameBase.isBlocked(GameBase.entityX[0], GameBase.entityY[0])) {
            movePlayer(0, GameBase.tileHeightFx);
        }
        movePlayer(0, -1024);
    }

    private static void tickBalanceStart() {
        if (stateTimer <= 0) {
            state = 20;
            return;
        }
        stateTimer -= GameBase.tickDelta;
    }

    // Swinging meter: a key press inside the window succeeds, otherwise the attempt fails.
    private void tickBalanceMeter() {
        byte anim;
        if (facingLeft) {
            // Switches to the balance loop once the start animation reaches its last frame.
            if (GameBase.entityAnim[0] == 55 && GameBase.entityAnimFrame[0] == GameBase.entities[0].sequences[55].length - 1) {
                anim = 57;
                setPlayerAnim(anim, 0);
            }
        } else if (GameBase.entityAnim[0] == 54 && GameBase.entityAnimFrame[0] == GameBase.entities[0].sequences[54].length - 1) {
            anim = 56;
            setPlayerAnim(anim, 0);
        }
        if (pendingKey == 302 || pendingKey == 303 || pendingKey == 300 || pendingKey == 301 || pendingKey == 299) {
            pendingKey ^= pendingKey;
            hintTimer ^= hintTimer;
            // A press inside the window pays argument 4 the first time on this tile and 2
            // afterwards. Slot 6 marks the tile as paid and is cleared by resetLevel.
            if (meterValue >> 10 >= barMinPercent && meterValue >> 10 <= barMaxPercent) {
                if (GameBase.triggerArgs[meterTile][6] == 0) {
                    bonusScore += GameBase.triggerArgs[meterTile][4];
                    addFloatingText(GameBase.triggerArgs[meterTile][4], 0, 0, false);
                    GameBase.triggerArgs[meterTile][6] = 1;
                } else {
                    bonusScore += 2;
                    addFloatingText(2, 0, 0, false);
                }
                onMeterSuccess();
                return;
            }
            // A press outside the window forces meterValue far below 0, so the fail check below
            // fires at once.
            meterValue = -1024000;
        }
        meterValue += meterSpeed * GameBase.tickDelta;
        // The marker bounces off 100 %. Coming back below 0 is a fail.
        if (meterValue >= 102400) {
            meterValue = 102400;
            meterSpeed = -meterSpeed;
            return;
        }
        if (meterValue < 0) {
            state = 22;
            stateTimer = 20;
            setPlayerAnim(facingLeft ? (byte) 59 : (byte) 58, 1);
            panToLookAhead(100);
        }
    }

    private void tickClimbDown() {
        if (stateTimer <= 0) {
            velocityY ^= velocityY;
            state = 23;
            hangStartY = GameBase.entityY[0];
            if (facingLeft) {
                movePlayer(GameBase.tileWidthFx, 0);
                GameBase.panX -= GameBase.tileWidthFx;
                setPlayerAnim((byte) 61, 0);
                return;
            }
            setPlayerAnim((byte) 60, 0);
            movePlayer(-GameBase.tileWidthFx, 0);
            GameBase.panX += GameBase.tileWidthFx;
            return;
        }
        stateTimer -= GameBase.tickDelta;
    }

    private void tickFallCheck() {
        if (stateTimer <= 0) {
            // A hang-drop that ends more than 30 tiles below where it began kills the player with
            // message 121.
            if (GameBase.entityY[0] >= 30 * GameBase.tileHeightFx + hangStartY) {
                haltMessageId = 121;
                velocityX ^= velocityX;
                velocityY ^= velocityY;
                state = 39;
                stateTimer = 40;
                GameBase.startFade(40, 20, 100);
                return;
            }
            state = 25;
            stateTimer = 50;
            if (facingLeft) {
                setPlayerAnim((byte) 65, 1);
                return;
            }
            setPlayerAnim((byte) 64, 1);
            return;
        }
        stateTimer -= GameBase.tickDelta;
    }

    private void tickRest() {
        if (stateTimer <= 0) {
            pendingKey ^= pendingKey;
            becomeIdle(false);
            return;
        }
        stateTimer -= GameBase.tickDelta;
    }

    private void tickVault() {
        if (stateTimer <= 0) {
            if (facingLeft) {
                movePlayer(-GameBase.tileWidthFx, -climbOffsetY);
                GameBase.panX += GameBase.tileWidthFx;
            } else {
                movePlayer(GameBase.tileWidthFx, -climbOffsetY);
                GameBase.panX -= GameBase.tileWidthFx;
            }
            GameBase.panY += climbOffsetY;
            panToLookAhead(100);
            // After the vault, holding the facing direction starts a sprint and holding the other
            // way stops. Anything else walks on, with a down key arming a dive.
            switch (pendingKey) {
                case 302:
                    {
                        if (!facingLeft) {
                            becomeIdle(false);
                            break;
                        }
                        setPlayerAnim(facingLeft ? (byte) 1 : (byte) 0, 0);
                        startWalking(true);
                        trySprint();
                        break;
                    }
                case 303:
                    {
                        if (facingLeft) {
                            becomeIdle(false);
                            break;
                        }
                        setPlayerAnim(facingLeft ? (byte) 1 : (byte) 0, 0);
                        startWalking(true);
                        trySprint();
                        break;
                    }
                default:
                    if (pendingKey == 301) {
                        diveKeyTime = (int) elapsedTicks;
                        diveActive = true;
                    }
                    setPlayerAnim(facingLeft ? (byte) 1 : (byte) 0, 0);
                    startWalking(true);
                    break;
            }
            pendingKey ^= pendingKey;
            return;
        }
        stateTimer -= GameBase.tickDelta;
    }

    private void tickMantle() {
        if (stateTimer <= 0) {
            state = 18;
            stateTimer = 70;
            if (facingLeft) {
                velocityX = -614;
                setPlayerAnim((byte) 29, 1);
                movePlayer(-GameBase.tileWidthFx, 0);
                GameBase.panX += GameBase.tileWidthFx;
                return;
            }
            velocityX = 614;
            setPlayerAnim((byte) 28, 1);
            movePlayer(GameBase.tileWidthFx, 0);
            GameBase.panX -= GameBase.tileWidthFx;
            return;
        }
        stateTimer -= GameBase.tickDelta;
    }

    private void tickRoll() {
        if (stateTimer <= 0) {
            byte anim;
            if (facingLeft) {
                velocityX = -walkSpeed;
                anim = 1;
            } else {
                velocityX = walkSpeed;
                anim = 0;
            }
            setPlayerAnim(anim, 0);
            startWalking(false);
            panToLookAhead(50);
            return;
        }
        stateTimer -= GameBase.tickDelta;
        walkRestart = false;
        moveAndCollide(false);
    }

    private void tickBalanceFail() {
        if (stateTimer <= 0) {
            if (pendingKey != 300) {
                pendingKey ^= pendingKey;
            }
            endAction();
            return;
        }
        stateTimer -= GameBase.tickDelta;
    }

    // A finished action ends standing, with the camera back on its look-ahead.
    private void endAction() {
        becomeIdle(false);
        panToLookAhead(100);
    }

    private static void tickWallClimb() {
        if (stateTimer <= 0) {
            jumping = true;
            velocityX = !facingLeft ? 2048 : -2048;
            velocityY = -3276;
            state = 3;
            startY = GameBase.entityY[0];
            lowestY = GameBase.entityY[0];
            return;
        }
        stateTimer -= GameBase.tickDelta;
    }

    private void tickCrouch() {
        if (stateTimer <= 0) {
            pendingKey ^= pendingKey;
            becomeIdle(false);
            return;
        }
        stateTimer -= GameBase.tickDelta;
    }

    private void tickDelay() {
        if (jumpDelay > 0) {
            jumpDelay -= GameBase.tickDelta;
            if (jumpDelay <= 0) {
                smoothPanToPercent(applyFacing(-30), -35, 30, applyFacing(-30), -20, 30);
                jumpDelay = 0;
                velocityY = -2457;
                ledgeJumpY = GameBase.entityY[0];
                state = 10;
            }
        }
    }

    private void tickStepUp() {
        if (stateTimer <= 0) {
            startWalking(true);
            panToLookAhead(100);
            return;
        }
        stateTimer -= GameBase.tickDelta;
        // The camera leads by a quarter of walk speed per tick during the step.
        GameBase.panX = facingLeft ? GameBase.panX - (GameBase.tickDelta * walkSpeed >> 2) : GameBase.panX + (GameBase.tickDelta * walkSpeed >> 2);
    }

    private void tickPullUp() {
        if (stateTimer <= 0) {
            if (state == 8) {
                pendingKey ^= pendingKey;
                becomeIdle(false);
                return;
            }
            if (pendingKey == 302 && !facingLeft || pendingKey == 303 && facingLeft) {
                pendingKey ^= pendingKey;
                becomeIdle(false);
                return;
            }
            pendingKey ^= pendingKey;
            startWalking(true);
            return;
        }
        stateTimer -= GameBase.tickDelta;
    }

    private void tickSprint() {
        stateTimer -= GameBase.tickDelta;
        if (stateTimer <= 0) {
            stateTimer ^= stateTimer;
            state = 4;
            velocityX = facingLeft ? -walkSpeed : walkSpeed;
            panToLookAhead(100);
        }
        moveAndCollide(false);
    }

    private void tickBrake() {
        stateTimer -= GameBase.tickDelta;
        if (stateTimer <= 0) {
            stateTimer ^= stateTimer;
            becomeIdle(false);
            return;
        }
        moveAndCollide(true);
    }

    // Moves the player along the ground and reacts to walls, ledges and drops.
    private void moveAndCollide(boolean idleAtEdge) {
        if (walkRestart) {
            byte anim;
            if (facingLeft) {
                velocityX = -walkSpeed;
                if (GameBase.entityAnim[0] != 1) {
                    anim = 1;
                    setPlayerAnim(anim, 0);
                }
            } else {
                velocityX = walkSpeed;
                if (GameBase.entityAnim[0] != 0) {
                    anim = 0;
                    setPlayerAnim(anim, 0);
                }
            }
            walkRestart = false;
        }
        int height = 0;
        int step;
        // Sweeps one tick at a time and stops at the first tick where countSolidBelow reports an
        // obstacle. step is then that tick, or tickDelta + 1 when the way is clear.
        for (step = 1; step <= GameBase.tickDelta && (height = countSolidBelow(GameBase.entityX[0] + step * velocityX, GameBase.entityY[0] + step * velocityY)) <= 0; step++) {}
        // The edge stop does not apply at 1433, the sprint and jump speed.
        if (stopAtEdge & (velocityX != 1433 && velocityX != -1433)) {
            if (facingLeft) {
                if (GameBase.entityX[0] + step * velocityX < edgeStopX) {
                    GameBase.entityX[0] = edgeStopX;
                    stopAtEdge = false;
                    becomeIdle(false);
                    return;
                }
            } else if (GameBase.entityX[0] + step * velocityX > edgeStopX) {
                GameBase.entityX[0] = edgeStopX;
                stopAtEdge = false;
                becomeIdle(false);
                return;
            }
        }
        // Below 4 height steps the way counts as open. The obstacle one tile further on decides
        // between dives, climbs, vaults, wall climbs and mantles.
        if (height < 4) {
            int heightAhead = countSolidBelow(GameBase.entityX[0] + step * velocityX + (facingLeft ? -GameBase.tileWidthFx : GameBase.tileWidthFx), GameBase.entityY[0] + step * velocityY);
            if (diveActive) {
                int tile = GameBase.getTriggerAt(GameBase.entityX[0] + step * velocityX, GameBase.entityY[0] + step * velocityY);
                byte type;
                if ((type = GameBase.triggerIds[tile]) == 5 && canCharacterTrick) {
                    rollBonus = false;
                    movePlayer(step * velocityX, step * velocityY);
                    stopAtEdge = false;
                    if (tryCharacterTrick(tile)) {
                        return;
                    }
                }
                // A dive against an obstacle 16 or more steps high becomes a wall flip. This needs
                // a wall within 3 rows behind, the wall-flip unlock and at least 45 units of
                // energy (46080).
                if (heightAhead >= 16) {
                    if (energy >= 46080) {
                        int wallBehind = 0;
                        for (int row = 1; row < 4; row++) {
                            if (GameBase.isBlocked(GameBase.entityX[0] + (facingLeft ? GameBase.tileWidthFx : -GameBase.tileWidthFx), GameBase.entityY[0] + row * GameBase.tileHeightFx)) {
                                wallBehind = 1;
                                break;
                            }
                        }
                        if (wallBehind != 0 && canWallFlip) {
                            rollBonus = false;
                            int snapX = step * velocityX - (GameBase.entityX[0] + step * velocityX) % GameBase.tileWidthFx;
                            if (!facingLeft) {
                                snapX += GameBase.tileWidthFx;
                            }
                            movePlayer(snapX, 0);
                            GameBase.panX -= snapX;
                            startWallFlip();
                            stopAtEdge = false;
                            return;
                        }
                    } else {
                        energyWarnTimer = 10;
                        diveActive = false;
                    }
                }
            }
            // climbIntent, set by tryGapJump, climbs anything 8 or more steps high.
            if (climbIntent && heightAhead >= 8) {
                rollBonus = false;
                int snapX = step * velocityX - (GameBase.entityX[0] + step * velocityX) % GameBase.tileWidthFx;
                if (!facingLeft) {
                    snapX += GameBase.tileWidthFx + 1024;
                } else {
                    snapX -= 1024;
                }
                stopAtEdge = false;
                startClimb(snapX, heightAhead);
                return;
            }
            byte typeAhead = 0;
            int tileAhead = 0;
            try {
                tileAhead = GameBase.getTriggerAt(GameBase.entityX[0] + step * velocityX + (facingLeft ? -GameBase.tileWidthFx : GameBase.tileWidthFx), GameBase.entityY[0] - heightAhead * GameBase.heightStepFx);
                typeAhead = GameBase.triggerIds[tileAhead];
            } catch (Exception ignored) {}
            // Type 1 or 2 vault tiles count at any height, type 3 only up to 8 steps, because &&
            // binds tighter than ||.
            if (typeAhead == 1 || typeAhead == 2 || typeAhead == 3 && heightAhead <= 8) {
                int snapX = step * velocityX - (GameBase.entityX[0] + step * velocityX) % GameBase.tileWidthFx;
                int grabX = (facingLeft ? snapX - GameBase.tileWidthFx : snapX + GameBase.tileWidthFx) + (GameBase.tileWidthFx >> 1);
                rollBonus = false;
                stopAtEdge = false;
                chooseVault(grabX, -heightAhead * GameBase.heightStepFx, velocityX == 1433 || velocityX == -1433 || state == 5, diveActive, typeAhead != 1 && (typeAhead != 3 || GameBase.triggerArgs[tileAhead][5] == 1));
                return;
            }
            // When sprinting, an obstacle over 12 steps with 20 clear rows above it becomes a wall
            // climb. One of 5 to 11 steps, with less than 4 steps of solid beyond it, becomes a
            // mantle.
            if (state == 5) {
                int clearAbove = 1;
                for (int row = 0; row < 20; row++) {
                    if (true == GameBase.isBlocked(GameBase.entityX[0] + step * velocityX, GameBase.entityY[0] - row * GameBase.tileHeightFx)) {
                        clearAbove = 0;
                        break;
                    }
                }
                if (12 < heightAhead && clearAbove == 1) {
                    rollBonus = false;
                    int snapX = step * velocityX - (GameBase.entityX[0] + step * velocityX) % GameBase.tileWidthFx;
                    if (!facingLeft) {
                        snapX += GameBase.tileWidthFx;
                    }
                    movePlayer(snapX, 0);
                    GameBase.panX -= snapX;
                    stopAtEdge = false;
                    startWallClimb();
                    return;
                }
                if (4 < heightAhead && heightAhead < 12
                        && 4 > countSolidBelow(GameBase.entityX[0] + step * velocityX + ((facingLeft ? -GameBase.tileWidthFx : GameBase.tileWidthFx) << 1), GameBase.entityY[0] + step * velocityY + heightAhead * GameBase.heightStepFx)) {
                    rollBonus = false;
                    int snapX = step * velocityX - (GameBase.entityX[0] + step * velocityX) % GameBase.tileWidthFx;
                    if (!facingLeft) {
                        snapX += GameBase.tileWidthFx;
                    } else {
                        snapX -= 10;
                    }
                    stopAtEdge = false;
                    startMantle(snapX, -heightAhead * GameBase.heightStepFx);
                    return;
                }
            }
        }
        // The obstacle was hit mid-sweep, so step goes back to the last free tick. 4 to 7 steps is
        // a step up. 8 or more stops the walk unless it is a vault tile. Below 4 the player rises
        // onto it.
        if (height > 0) {
            step--;
            if (height >= 4) {
                byte type = 0;
                int tile = 0;
                try {
                    tile = GameBase.getTriggerAt(GameBase.entityX[0] + step * velocityX + (facingLeft ? -GameBase.tileWidthFx : GameBase.tileWidthFx), GameBase.entityY[0] - height * GameBase.heightStepFx);
                    type = GameBase.triggerIds[tile];
                } catch (Exception ignored) {}
                if (type != 1 && type != 2 && type != 3) {
                    if (height < 8) {
                        rollBonus = false;
                        GameBase.panY += height * GameBase.heightStepFx;
                        movePlayer(GameBase.tickDelta * velocityX, -height * GameBase.heightStepFx);
                        stopAtEdge = false;
                        stepUp();
                        return;
                    }
                    rollBonus = false;
                    stopAtEdge = false;
                    climbIntent = false;
                    translateBy((step - 1) * velocityX, 0);
                    becomeIdle(false);
                    return;
                }
                int snapX = step * velocityX - (GameBase.entityX[0] + step * velocityX) % GameBase.tileWidthFx;
                int grabX = (facingLeft ? snapX - GameBase.tileWidthFx : snapX + GameBase.tileWidthFx) + (GameBase.tileWidthFx >> 1);
                rollBonus = false;
                stopAtEdge = false;
                chooseVault(grabX, -height * GameBase.heightStepFx, velocityX == 1433 || velocityX == -1433 || state == 5, diveActive, type != 1 && (type != 3 || GameBase.triggerArgs[tile][5] == 1));
                return;
            }
            GameBase.panY += height * GameBase.heightStepFx;
            movePlayer(GameBase.tickDelta * velocityX, -height * GameBase.heightStepFx);
            panToLookAhead(40);
        }
        // With no ground 1 px below, the player snaps 1 px inside the tile edge and falls, or
        // stops there when braking.
        if (!GameBase.isBlocked(GameBase.entityX[0] + step * velocityX, GameBase.entityY[0] + step * velocityY + 1024)) {
            stopAtEdge = false;
            GameBase.entityX[0] -= GameBase.entityX[0] % GameBase.tileWidthFx;
            if (facingLeft) {
                GameBase.entityX[0] += 1024;
            } else {
                GameBase.entityX[0] += GameBase.tileWidthFx;
                GameBase.entityX[0] -= 1024;
            }
            pendingKey = 0;
            if (idleAtEdge) {
                rollBonus = false;
                becomeIdle(false);
                return;
            }
            startFalling();
        } else {
            translateBy((step - 1) * velocityX, 0);
        }
        GameBase.centerCameraOn(0);
    }

    private void moveWithCollision() {
        // A gap jump first moves level for jumpDelay ticks, then leaves the ground at -3276.
        if (jumpDelay > 0) {
            if (jumpDelay > tickDelta) {
                jumpDelay -= tickDelta;
                movePlayer(velocityX * tickDelta, 0);
                return;
            }
            movePlayer(velocityX * jumpDelay, 0);
            jumpDelay = jumpDelay ^ jumpDelay;
            velocityY = -3276;
            lowestY = entityY[0];
        }
        if (fromRoll) {
            stateTimer -= tickDelta;
        }
        boolean ledgeAhead = false;
        boolean landed = false;
        boolean allSolid = true;
        int i, j, k = 0, l = 0, k2 = 0;
        // Gravity adds 102 per tick, capped at 6553, about 6.4 px per tick. Each tick scans the
        // column ahead from 16 tiles above the new position down to lowestY, and l counts the rows
        // scanned.
        for (i = 1; i <= tickDelta; i++) {
            velocityY += 102;
            if (velocityY > 6553) {
                velocityY = 6553;
            }
            k2 = k2 + velocityY;
            k = velocityX * i;
            l = 0;
            allSolid = true;
            if (entityY[0] + k2 > lowestY) {
                lowestY = entityY[0] + k2;
            }
            for (j = entityY[0] + k2 - 16 * tileHeightFx; j <= lowestY; j = j + tileHeightFx) {
                if (isBlocked(entityX[0] + k, j)) {
                    // A free-topped solid found 13 to 16 rows down the scan is a floor. Higher up,
                    // with open space behind it, it is a ledge to grab.
                    if (!isBlocked(entityX[0] + k, j - tileHeightFx) && l <= 16) {
                        if (l > 12) {
                            landed = true;
                            allSolid = false;
                            break;
                        }
                        if (!isBlocked(entityX[0] + k + (facingLeft ? tileWidthFx : -tileWidthFx), j)) {
                            ledgeAhead = true;
                            allSolid = false;
                            break;
                        }
                    }
                } else {
                    allSolid = false;
                }
                l++;
            }
            if (ledgeAhead || landed || allSolid) {
                break;
            }
        }
        // Every scanned row ahead is solid. The player stops sideways at the tile edge and stands
        // on it if its top is free.
        if (allSolid) {
            velocityX = 0;
            k = k - (entityX[0] + k) % tileWidthFx + (facingLeft ? tileWidthFx + 1024 : -1024);
            if (isBlocked(entityX[0] + k, entityY[0] + k2) && !isBlocked(entityX[0] + k, entityY[0] + k2 - tileHeightFx)) {
                landed = true;
                while (isBlocked(entityX[0] + k, entityY[0] + k2)) {
                    entityY[0] -= tileHeightFx;
                }
                l = 16;
            }
        } else if (ledgeAhead) {
            // A ledge fewer than 10 rows from the scan top is hung from (state 14), unless it is a
            // vault tile, which is landed on instead. At 10 to 12 rows the player pulls up and
            // walks on; a type 3 tile there drops the player onto the balance tile.
            if (l < 10 && ledgeAhead) {
                int tileX = entityX[0] + k - (entityX[0] + k) % tileWidthFx + (facingLeft ? tileWidthFx - 1024 : 0);
                int tileY = entityY[0] + k2 - (16 - l) * tileHeightFx - (entityY[0] + k2) % tileHeightFx - 1024;
                int iTile = getTriggerAt(tileX, tileY);
                byte btile = (iTile > 0 ? triggerIds[iTile] : 0);
                if (btile != 3 && btile != 1 && btile != 2) {
                    movePlayer(k - (entityX[0] + k) % tileWidthFx + (facingLeft ? tileWidthFx - 1024 : 0),
                            k2 - (16 - l) * tileHeightFx - (entityY[0] + k2) % tileHeightFx - 1024);
                    panX -= k - (entityX[0] + k) % tileWidthFx + (facingLeft ? tileWidthFx : 0);
                    panY -= k2 - (16 - l) * tileHeightFx - ((entityY[0] + k2) % tileHeightFx + 1024);
                    checkCloseCall();
                    startLedgeGrab();
                    return;
                }
                if (velocityX != 0) {
                    k = velocityX * (i - 1);
                    velocityX = velocityX ^ velocityX;
                }
                landed = true;
                for (entityY[0] = tileY; isBlocked(entityX[0] + k, entityY[0]); entityY[0] = entityY[0] - tileHeightFx) {
                }
                l = 16;
            } else if (l <= 12 && ledgeAhead) {
                int iTile = getTriggerAt(entityX[0] + k, entityY[0] + k2 - (16 - l + 1) * tileHeightFx);
                byte btile = (iTile > 0 ? triggerIds[iTile] : 0);
                if (btile != 3 && btile != 1 && btile != 2) {
                    startPullUp(false, k - (entityX[0] + k) % tileWidthFx + (facingLeft ? tileWidthFx - 1024 : 1024),
                            k2 - (16 - l) * tileHeightFx - (entityY[0] + k2) % tileHeightFx - 1024, true);
                    checkCloseCall();
                    return;
                }
                if (btile == 3) {
                    if (velocityX != 0) {
                        k = velocityX * (i - 1);
                    }
                    velocityX = velocityX ^ velocityX;
                    entityX[0] += k + (facingLeft ? -(tileWidthFx >> 1) : (tileWidthFx >> 1));
                    entityY[0] += k2 - (16 - l) * tileHeightFx;
                    return;
                }
            }
        }
        if (landed) {
            j = k2 - (entityY[0] + k2) % tileHeightFx;
            for (j = j - (16 - l) * tileHeightFx; !isBlocked(entityX[0] + k, entityY[0] + j); j = j + tileHeightFx) {
            }
            j = j - 1024;
            velocityY = 0;
            int iTile = getTriggerAt(entityX[0] + k, entityY[0] + j);
            if (triggerIds[iTile] == 3) {
                checkCloseCall();
                startBalance(k - (entityX[0] + k) % tileWidthFx + (facingLeft ? (tileWidthFx - (tileWidthFx >> 1)) : (tileWidthFx >> 1)), j, iTile);
                return;
            } else {
                translateBy(k, j);
                checkCloseCall();
                // convert the fall distance into rows
                if (startY > 0) {
                    startY = entityY[0] - startY;
                    startY >>= 10;
                    startY = startY / tileHeight;
                }
                // Fall outcomes by rows fallen: under 31 is a normal landing, with a screen shake
                // above 4. From 31 to 51 the landing is hard and the player recovers, or rolls
                // when diving. From 52 to 69 the player dies (message 122) unless diving. At 70 or
                // more the player dies (message 121).
                if (startY < 31) {
                    if (startY > 4) {
                        shakeScreen(0);
                    }
                    if (velocityX != 0) {
                        // A dive key pressed for a fall of 4 or more rows, or for a jump, turns
                        // the landing into a roll check.
                        if (diveActive && (startY >= 4 || jumping)) {
                            checkFallRecovery();
                            return;
                        }
                        if (entityAnim[0] == 7 || entityAnim[0] == 6 || jumping || canMove) {
                            panToLookAhead(50);
                            if ((pendingKey == 302 && !facingLeft) || (pendingKey == 303 && facingLeft)) {
                                pendingKey = pendingKey ^ pendingKey;
                                becomeIdle(false);
                            } else {
                                if ((facingLeft && pendingKey == 302) || (!facingLeft && pendingKey == 303)) {
                                    pendingKey = pendingKey ^ pendingKey;
                                }
                                if (facingLeft) {
                                    if (velocityX != -614) {
                                        velocityX = -walkSpeed;
                                    }
                                } else {
                                    if (velocityX != 614) {
                                        velocityX = walkSpeed;
                                    }
                                }
                                // A jump key queued during the fall is dropped and the next one
                                // ignored, so it does not fire on touchdown.
                                if (pendingKey == 299 || pendingKey == 300) {
                                    MainCanvas.lastKeyCode = 0;
                                    MainCanvas.keyPressPending = false;
                                    pendingKey = pendingKey ^ pendingKey;
                                    ignoreNextJump = true;
                                }
                                startWalking(true);
                            }
                        } else {
                            velocityY = 0;
                            if (fromRoll) {
                                fromRoll = false;
                                state = 18;
                            } else {
                                if (velocityX == 1433 || velocityX == -1433) {
                                    state = 5;
                                } else {
                                    velocityX = facingLeft ? -walkSpeed : walkSpeed;
                                    state = 4;
                                }
                            }
                        }
                    } else {
                        becomeIdle(false);
                    }
                    if (startY > 8) {
                        smoothPanToPercent(applyFacing((-30)), -10, 10, applyFacing((-30)), -20, 20);
                        return;
                    }
                } else if (startY < 52) {
                    shakeScreen(0);
                    smoothPanToPercent(applyFacing((-30)), -10, 0, applyFacing((-30)), -20, 20);
                    if (diveActive) {
                        rollBonus = true;
                        checkFallRecovery();
                        return;
                    } else {
                        startRecover();
                    }
                } else {
                    if (startY < 70) {
                        shakeScreen(0);
                        if (diveActive) {
                            rollBonus = true;
                            smoothPanToPercent(applyFacing((-30)), -10, 0, applyFacing((-30)), -20, 20);
                            checkFallRecovery();
                            return;
                        } else {
                            startDeath(122);
                        }
                    } else {
                        shakeScreen(0);
                        startDeath(121);
                    }
                }
                return;
            }
        } else {
            // Once fall speed passes 1638 (or 0 during a jump) the fall animation starts, and
            // canMove is cleared.
            if (velocityY > (jumping ? 0 : 1638) && (entityAnim[0] != 7 && entityAnim[0] != 6)) {
                canMove = false;
                setPlayerAnim(facingLeft ? (byte) 7 : (byte) 6, 0);
            }
            movePlayer(k, k2);
            return;
        }
    }

    private void checkCloseCall() {
        closeCallChecked = closeCallPending;
        if (closeCallChecked) {
            // Pays when the landing is within closeCallRange rows above or below the takeoff
            // height.
            if (entityY[0] <= startY + closeCallRange * tileHeightFx && entityY[0] >= startY - closeCallRange * tileHeightFx) {
                blinkMessageId = 137 + MainCanvas.randomRange(0, 2);
                hintTimer = 150;
                blinkInterval = 20;
                hintBlinkOn = true;
                addPoints(closeCallBonus, 0, true, false);
            }
            closeCallPending = false;
        }
    }

    // A hard landing jolts the view down and lets it settle back.
    private void shakeScreen(int rows) {
        GameBase.setCameraTween(GameBase.panX, GameBase.panY + (rows + 1) * (GameBase.tileHeightFx >> 1), 1,
                GameBase.panX, GameBase.panY, 10);
    }

    // Ends a slide down a wall as scanCeiling's landing does: no more fall speed, the player
    // sorted against its own tile again and the view centred on it.
    private void resetFall() {
        velocityY = 0;
        GameBase.playerOffsetX = 8;
        GameBase.playerOffsetY = 12;
        GameBase.centerCameraOn(0);
    }

    private void scanDownward() {
        boolean landed = false;
        int j = 0, i = 0, i2 = 0;
        for (i = 1; i <= tickDelta; i++) {
            velocityY = velocityY + 102;
            i2 = velocityY;
            if (i2 > tileHeightFx) {
                j = 0;
                while (j < i2) {
                    if (isBlocked(entityX[0], entityY[0] + j)) {
                        landed = true;
                        break;
                    }
                    j = j + tileHeightFx;
                }
            }
            if (isBlocked(entityX[0], entityY[0] + i2)) {
                landed = true;
            }
            if (landed == true) {
                break;
            }
            movePlayer(0, i2);
        }
        if (landed) {
            j = 0 - entityY[0] % tileHeightFx;
            j = j + tileHeightFx;
            j = j - 1024;
            movePlayer(0, j);
            setPlayerAnim(facingLeft ? (byte) 63 : (byte) 62, 1);
            // Landing pause after a hang-drop: argument 3 of meterTile plus 50, less 10 per
            // recovery point.
            stateTimer = (meterTile > 0 ? triggerArgs[meterTile][3] : 0) + 50 - (charRecovery * 10);
            state = 24;
        }
    }

    private void scanCeiling() {
        boolean landed = false;
        int j;
        int i;
        for (j = 0, i = 0; i < tickDelta; i = i + 1) {
            velocityY = velocityY + 102;
            j = j + velocityY;
            // While rising after a ledge jump, once the player is 64 px (65536) above the ledge
            // target it grabs and pulls up. ledgeOffsetY 0 means no ledge, so the jump comes back
            // down to a crouch.
            if (entityY[0] + j - 65536 <= ledgeJumpY + ledgeOffsetY && ledgeOffsetY != 0) {
                movePlayer(0, ledgeJumpY - entityY[0]);
                panY -= ledgeJumpY - entityY[0] + ledgeOffsetY;
                ledgeOffsetY -= (entityY[0] + ledgeOffsetY) % tileHeightFx;
                ledgeOffsetY -= 1024;
                int offsetX;
                if (ledgeOverhead) {
                    offsetX = -(entityX[0] % tileWidthFx) + (facingLeft ? -1024 + tileWidthFx : 1024);
                } else {
                    offsetX = -(entityX[0] % tileWidthFx) + (facingLeft ? -1024 : tileWidthFx);
                }
                startPullUp(true, offsetX, ledgeOffsetY, false);
                playerOffsetX = 8;
                playerOffsetY = 12;
                return;
            }
        }
        int l = 0;
        while (l <= j) {
            l = l + tileHeightFx;
            if (isBlocked(entityX[0], entityY[0] + l) && !isBlocked(entityX[0], entityY[0] + l - tileHeightFx)) {
                landed = true;
                j = l;
                break;
            }
        }
        if ((landed == true) && (j > 0)) {
            diveKeyTime = diveKeyTime ^ diveKeyTime;
            diveActive = false;
            pendingKey = pendingKey ^ pendingKey;
            playerOffsetX = 8;
            playerOffsetY = 12;
            int k = j - (entityY[0] + j) % tileHeightFx;
            k = k - 1024;
            velocityY = 0;
            movePlayer(0, k);
            entityUsed[0] = true;
            startCrouch();
        } else {
            translateBy(0, j);
        }
    }

    private void scanWall() {
        boolean landed = false;
        boolean landedAhead = false;
        int l, j, k2, i;
        for (i = 0, k2 = 0; i < tickDelta; i = i + 1) {
            velocityY += 102;
            if (velocityY > 6553) {
                velocityY = 6553;
            }
            k2 = k2 + velocityY;
            // Slides down checking each tile passed. Solid under the player stops the slide, and
            // so does a free-topped tile ahead, which the player steps onto.
            for (j = 0; j <= k2; j = j + tileHeightFx) {
                if (isBlocked(entityX[0], entityY[0] + j)) {
                    landed = true;
                    k2 = j;
                    break;
                }
                if (!isBlocked(entityX[0] + (facingLeft ? (-tileWidthFx) : tileWidthFx), entityY[0] + j)
                        || isBlocked(entityX[0] + (facingLeft ? (-tileWidthFx) : tileWidthFx), entityY[0] + j - tileHeightFx)) {
                    continue;
                }
                landed = true;
                landedAhead = true;
                k2 = j;
                break;
            }
        }
        if (landed == true) {
            pendingKey = pendingKey ^ pendingKey;
            k2 = k2 - (entityY[0] + k2) % tileHeightFx;
            k2 = k2 - 1024;
            entityY[0] += k2;
            if (landedAhead) {
                translateBy(facingLeft ? -1024 : 1024, 0);
            }
            l = getTriggerAt(entityX[0], entityY[0]);
            if (triggerIds[l] == 3) {
                startBalance(
                        landedAhead ? (facingLeft ? -(tileWidthFx >> 1) : (tileWidthFx >> 1)) : ((facingLeft ? tileWidthFx : -tileWidthFx) >> 1), 0, l);
                diveKeyTime = diveKeyTime ^ diveKeyTime;
                diveActive = false;
                return;
            } else {
                startY = entityY[0] - startY;
                startY >>= 10;
                startY = startY / tileHeight;
                resetFall();
                // Same fall bands as moveWithCollision, except that 31 to 51 always recovers and
                // only the 52 to 69 band is saved by a dive.
                if (startY < 31) {
                    diveKeyTime = diveKeyTime ^ diveKeyTime;
                    diveActive = false;
                    startCrouch();
                } else if (startY < 52) {
                    diveKeyTime = diveKeyTime ^ diveKeyTime;
                    diveActive = false;
                    panToLookAhead(50);
                    startRecover();
                } else {
                    if (startY < 70) {
                        if (diveActive) {
                            diveKeyTime = diveKeyTime ^ diveKeyTime;
                            diveActive = false;
                            panToLookAhead(50);
                            startRecover();
                        } else {
                            diveKeyTime = diveKeyTime ^ diveKeyTime;
                            diveActive = false;
                            startDeath(122);
                        }
                    } else {
                        diveKeyTime = diveKeyTime ^ diveKeyTime;
                        diveActive = false;
                        startDeath(121);
                    }
                }
                startY = startY ^ startY;
                return;
            }

        } else {
            movePlayer(0, k2);
        }
    }

    /**
     * The field order here is the save format. load() reads the same fields in the same order, so
     * a change must be made in both.
     */
    public static boolean save(DataOutputStream dataOutputStream) {
        if (gameMode == 1 && MainCanvas.gameStarted) { // the adventure in play, not its scores
            adventureCharacter = character;
        }
        try {
            // writeByte keeps only the low 8 bits, which is enough for a character index of 0 to 3
            // and a stage number.
            dataOutputStream.writeByte(adventureCharacter);
            dataOutputStream.writeByte(nextLevel);
            dataOutputStream.writeBoolean(bonusCarried);
            dataOutputStream.writeInt(adventureSeconds);
            dataOutputStream.writeInt(adventureBonusScore);
            dataOutputStream.writeInt(adventureExtraBonus);
            dataOutputStream.writeInt(adventureBestTime);
            dataOutputStream.writeInt(adventureBestBonusScore);
            dataOutputStream.writeInt(adventureBestExtraBonus);
            dataOutputStream.writeBoolean(adventureFinished);
            int i;
            // Modes 0 and 3 store only unlock flags because they have no record rows. The mode 3
            // flags are written a second time in the loop below, and load() reads both copies, so
            // the two methods stay in step.
            for (i = 0; i < 5; i = i + 1) {
                for (int j = 0; j < levelNameIds[i].length; j = j + 1) {
                    dataOutputStream.writeBoolean(levelUnlocked[i][j]);
                    if (i == 0 || i == 3) {
                        continue;
                    }
                    dataOutputStream.writeInt(levelRecords[i][j][0]);
                    dataOutputStream.writeInt(levelRecords[i][j][1]);
                    dataOutputStream.writeInt(levelRecords[i][j][2]);
                }

            }

            for (i = 0; i < levelNameIds[3].length; i = i + 1) {
                dataOutputStream.writeBoolean(levelUnlocked[3][i]);
            }

            dataOutputStream.writeBoolean(savedCanCharacterTrick);
            dataOutputStream.writeBoolean(savedCanReverseOrTurnVault);
            dataOutputStream.writeBoolean(savedCanDoubleKongOrThiefVault);
            dataOutputStream.writeBoolean(savedCanWallFlip);
            dataOutputStream.writeBoolean(savedCanKongOrDashVault);
            dataOutputStream.writeBoolean(hintsEnabled);
            dataOutputStream.writeInt(musicTrack);
            dataOutputStream.writeUTF(playerName);
        } catch (Exception exception) {
            return false;
        }
        return true;
    }

    /**
     * Returns false on any read error. Fields read before the error keep their new values.
     */
    public static boolean load(DataInputStream dataInputStream) {
        try {
            adventureCharacter = dataInputStream.readByte();
            nextLevel = dataInputStream.readByte();
            // The stamina bonus is restored as both the live and the carried flag, which is the
            // pair resetLevel expects.
            bonusAwarded = dataInputStream.readBoolean();
            bonusCarried = bonusAwarded;
            adventureSeconds = dataInputStream.readInt();
            adventureBonusScore = dataInputStream.readInt();
            adventureExtraBonus = dataInputStream.readInt();
            adventureBestTime = dataInputStream.readInt();
            adventureBestBonusScore = dataInputStream.readInt();
            adventureBestExtraBonus = dataInputStream.readInt();
            adventureFinished = dataInputStream.readBoolean();
            int i;
            for (i = 0; i < 5; i = i + 1) {
                for (int j = 0; j < levelNameIds[i].length; j = j + 1) {
                    levelUnlocked[i][j] = dataInputStream.readBoolean();
                    if (i == 0 || i == 3) {
                        continue;
                    }
                    levelRecords[i][j][0] = dataInputStream.readInt();
                    levelRecords[i][j][1] = dataInputStream.readInt();
                    levelRecords[i][j][2] = dataInputStream.readInt();
                }

            }

            for (i = 0; i < levelNameIds[3].length; i = i + 1) {
                levelUnlocked[3][i] = dataInputStream.readBoolean();
            }

            // Abilities are stored once and restored into both the live and the saved flags, so a
            // retry after loading keeps them.
            canCharacterTrick = dataInputStream.readBoolean();
            canReverseOrTurnVault = dataInputStream.readBoolean();
            canDoubleKongOrThiefVault = dataInputStream.readBoolean();
            canWallFlip = dataInputStream.readBoolean();
            canKongOrDashVault = dataInputStream.readBoolean();
            savedCanCharacterTrick = canCharacterTrick;
            savedCanReverseOrTurnVault = canReverseOrTurnVault;
            savedCanDoubleKongOrThiefVault = canDoubleKongOrThiefVault;
            savedCanWallFlip = canWallFlip;
            savedCanKongOrDashVault = canKongOrDashVault;
            hintsEnabled = dataInputStream.readBoolean();
            musicTrack = dataInputStream.readInt();
            playerName = dataInputStream.readUTF();
            return true;
        } catch (Exception exception) {
        }
        return false;
    }

    public static String getLevelCode(int i, int j) {
        String s = new StringBuffer().append(playerName).append("/").append("Yamakasi").append("_").toString();
        switch (i) {
            case 0:
                break;

            case 1:
                s = new StringBuffer().append(s).append("Adventure").toString();
                break;

            case 2:
                s = new StringBuffer().append(s).append("Challenge").toString();
                break;

            case 3:
                break;

            case 4:
                s = new StringBuffer().append(s).append("Bonus").toString();
                break;
        }
        int recordTime, recordPoints, recordTotal;
        // Stages run 0 to 9, so stage 10 of mode 1 stands for the whole adventure's best totals.
        if (i == 1 && j == 10) {
            recordTime = adventureBestTime;
            recordPoints = adventureBestBonusScore;
            recordTotal = adventureBestExtraBonus;
        } else {
            // Modes 0 and 3 have no record rows, so i must be 1, 2 or 4 when j is a stage.
            recordTime = levelRecords[i][j][0];
            recordPoints = levelRecords[i][j][1];
            recordTotal = levelRecords[i][j][2];
        }
        // Time is written as 3600 minus the record, so a faster run gives a larger number. A 95 s
        // record becomes 3505, and the default adventureBestTime of 3600 gives 0.
        s = new StringBuffer().append(s).append("_").append(j).append("/").append(3600 - recordTime).append("/").append(recordPoints).append("/").append(recordTotal)
                .toString();

        return s;
    }
}
