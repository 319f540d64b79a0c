import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase
{
    public int moveStep = 4;
    public int fallSpeed = 4;
    public static int[] levelRates;
    public static int[] levelSpeeds;
    public static int[] levelOffsets;
    public static int[] levelFlags;
    public static int[][] levelTiles;
    public static byte[][][][] cellFlags;
    public static byte[][][][] cellTextIds;
    public static String cellText = "";
    public static String[] cellNames;
    public static byte levelState = 0;
    public static int scoreCount = 0;
    public static int cellIndex = 0;
    public static int attackTimer = 0;
    public static int[] cursorStack;
    public static int frameCounter = 0;
    public static int frameCounter2 = 0;
    public static int animFrame2 = 0;
    public static int stepIndex = 0;
    public static boolean flipFlag = false;
    public static int jumpTicks = 0;
    public static int hoveredCell = 0;
    public static int cursorX2 = 0;
    public static int mode = 0;
    public static int cameraZoom = 0;
    public static int pauseTimer = 0;
    //画面显示的阶段，主要用于切换画面
    public static int phase = 0;
    public static int menuMode = 0;
    //游戏模式
    public static int mode2 = 0;
    //当前关卡
    public static int stage = 0;
    //本关是否刷新了任一项记录
    public static boolean recordBroken = false;
    public static boolean bonusRecord = false;
    public static boolean timeRecord = false;
    public static boolean scoreRecord = false;
    //本关是否开启了新的关卡
    public static boolean unlockedNew = false;
    public static int drawObjects = 0;
    public static int messageRow = 0;
    public static int lastChapter = -1;
    public static boolean firstRun = true;
    public static String gameId = "YAMAKASI";
    public static boolean soundEnabled = true;
    //当前关卡的音乐
    public static int pendingAction = 0;
    public static int[][] levelIndex;
    public static int[][] itemId;
    public static int[][][] levelTexts;
    public static int[][] modeTimings;
    //各关卡的记录：0 时间，1 奖励，2 积分
    public static int[][][] bestRecords;
    public static boolean[][] available;
    public static int[][] stageValues;
    public static byte[][] levelMusic;
    public static boolean canBreakTile = false;
    public static boolean carryRowB = false;
    public static boolean canSpecial = false;
    public static boolean carryRowD = false;
    public static boolean canHeavyAttack = false;
    public static boolean carryColB = false;
    public static boolean canClimb = false;
    public static boolean carryColD = false;
    public static boolean canLunge = false;
    public static boolean carryDiagB = false;
    public static int nextLevel = 0;
    public static int energy = 0;
    public static boolean bonusAwarded = false;
    public static boolean bonusCarried = false;
    public static int lastBonus = 0;
    public static int elapsedSeconds = 0;
    public static int bestTime = 0;
    public static int bestBonus = 0;
    public static int bestTime2 = 3600;
    public static int bestBonus2 = 0;
    public static boolean levelFinished = false;
    public static long elapsedTicks = 0L;
    public static long cycleBudget = 0L;
    public static long pauseTicks = 0L;
    public static int bonusScore = 0;
    public static int extraBonus = 0;
    public static boolean paused = false;
    public static boolean menuOpen = false;
    public static boolean hintShown = false;
    public static boolean tutorialShown = false;
    public static boolean levelLoaded = false;
    public static boolean exitOpened = false;
    public static boolean doorsOpen = false;
    public static boolean bossActive = false;
    public static boolean timeUp = false;
    public static int blinkInterval = 0;
    public static boolean hurt;
    public static int bestLevel = -1;
    public static int[] itemXs;
    public static int[] itemYs;
    public static int[] collectedIds;
    public static int activeCount = 0;
    public static int collectedCount = 0;
    public static int[][] exitCells;
    public static boolean exitRequested = false;
    public static boolean exitsInitialized = false;
    public static boolean exitsOpen = false;
    public static boolean bonusUnlocked = false;
    public static boolean facingRight = true;
    public static boolean shaking = false;
    public static int damageTimer = 0;
    public static boolean invincible = false;
    public static int comboCount = 0;
    public static int airAttacks = 0;
    public static int attackDirection;
    public static int attackStart = 0;
    public static int attackPhase = 0;
    public static int dragLimit = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int targetX = 0;
    public static int targetY = 0;
    public static int touchX = 0;
    public static int touchY = 0;
    public static int dustFrame = 0;
    public static int keyState = 0;
    public static int fadeLevel = 0;
    public static int flashFrame = 0;
    //当前选中的角色
    public static int animFrame = 0;
    public static int resultX = 0;
    public static int resultY = 0;
    public static int waitTimer = 0;
    public static int climbTimer = 0;
    public static int fallTimer = 0;
    public static int runStep = 0;
    public static int walkStep = 0;
    public static int turnFrames = 0;
    public static long timerStart = 0L;
    public static int displayTime = 0;
    public static int hitCount = 0;
    public static int brokenBlocks = 0;
    public static boolean canBreakCeiling = false;
    public static boolean atScreenEdge = false;
    public static boolean overshot = false;
    public static int dropHeight = 0;
    public static boolean autoRepeat = false;
    public static boolean exitMessageSent = false;
    public static int giftCount = 0;
    public static boolean doorOpening = false;
    public static boolean doorClosing = false;
    public static boolean allExitsOpen = false;
    public static boolean exitPending = false;
    public static int doorProgress = 0;
    public static int doorTimer = 0;
    public static boolean resultShown = false;
    public static int pendingKey = 0;
    public static boolean keyRepeat = false;
    public static boolean keyHeld = false;
    public static int repeatTimer = 0;
    public static boolean touchActive = false;
    public static int blinkTimer = 0;
    public static boolean blinkOn = false;
    public static boolean showHud = true;
    public static long pauseStart = 0L;
    public static int currentLevel = 0;
    public static boolean isLoaded = false;
    public AnimatedSprite levelSprite = null;
    public static boolean isStarted = false;
    public static int selectedCell;
    public static int[] selectTargets;
    public static int[] bestTimes2;
    public static int[] rotation;
    public static boolean rotating = false;
    public static int glowX = 0;
    public static int glowY = 0;
    public static int glowFrame = 0;
    public static int glowTimer = 0;
    //浮动文字的各项属性，下标一一对应
    public Vector textX;
    public Vector textY;
    public Vector textVelX;
    public Vector textVelY;
    public Vector textAccelX;
    public Vector textAccelY;
    public Vector textLife;
    public Vector textAlpha;
    public Vector textContent;
    public Vector textType;
    public static boolean interrupted = false;
    public static int fpsValue = 0;
    public static boolean fpsShown = false;
    public static int fpsFrames = 0;
    public static int musicIndex = 0;
    public static int musicVolume = 0;
    public static boolean exitDone = false;
    public static boolean soundPaused = false;
    public static int aimSector = 0;
    public static byte dotCount = 0;
    public static boolean gameOver = false;
    public static String statusText = "";
    public static int cursorX = 0;
    public static int cursorY = 0;

    final public static int yc=0;
    final public static int yla=1;
    final public static int ylb=2;

    final public static int yl2=0;
    final public static int yl3=1;
    final public static int yl4=2;

    final public static int yt1=0;
    final public static int yt2=1;
    final public static int yt3=2;

  public GameScreen(Yamakasi yamakasi,int width,int height)
  {
    super(yamakasi,width,height);
    GameBase.doubleBuffered = false;
    GameBase.frameDelta = 0;
reset();
    initLevelTables();

    loadTables(false);
    initCodeTables();
    rotation=new int[3];
    selectTargets=new int[3];
    bestTimes2=new int[3];


textX=new Vector();
textY=new Vector();
textVelX=new Vector();
textVelY=new Vector();
textAccelX=new Vector();
textAccelY=new Vector();
textLife=new Vector();
textAlpha=new Vector();
textContent=new Vector();
textType=new Vector();
    cellNames = new String[10];
    cursorStack = new int[10];
    collectedIds = new int[10];

           levelSprite = new AnimatedSprite(GameBase.midlet, "ywa", "ywb", GameBase.screenWidth, GameBase.screenHeight, null, 0, 0, GameBase.graphicsMode);

   isLoaded = true;
  }

  //<<<<<<<关卡功能函数>>>>>>>>>>>

    public static void initArrays() {
        elapsedSeconds = 0;
        bestTime = 0;
        nextLevel = 0;
        bonusAwarded = false;
        levelFinished = false;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < available[row].length; col++) {
            available[row][col] = false;
        }
        }
        available[0][0] = true;
        available[1][0] = true;
        MainCanvas.gameStarted = false;
        carryRowB = false;
        canBreakTile = false;
        carryRowD = false;
        canSpecial = false;
        carryColB = false;
        canHeavyAttack = false;
        carryColD = false;
        canClimb = false;
        carryDiagB = false;
        canLunge = false;

        MainCanvas.saveGame();
    }

public static void resetProgressFlags() {
        elapsedSeconds = 0;
        bestTime = 0;
        nextLevel = 0;
        bonusAwarded = false;
        levelFinished = false;
        MainCanvas.gameStarted = false;
 canBreakTile=carryRowB;
    canSpecial=carryRowD;
    canHeavyAttack=carryColB;
    canClimb=carryColD;
        canLunge=carryDiagB;

        MainCanvas.saveGame();
    }


  public static void updateCamera()
  {
    for(int i=0;i<bestRecords[1].length;i++)
    {
     bestRecords[1][i][0] = modeTimings[1][i] / 100;
     bestRecords[1][i][1]=0;bestRecords[1][i][2]=0;
      bestTime2=3600;
      bestBonus=0;bestBonus2=0;
    }
    for(int i=0;i<bestRecords[2].length;i++)
    {
        bestRecords[2][i][0] = modeTimings[2][i] / 100;
     bestRecords[2][i][1]=0;bestRecords[2][i][2]=0;
    }
    for(int i=0;i<bestRecords[4].length;i++)
    {
        bestRecords[4][i][0] = modeTimings[4][i] / 100;
     bestRecords[4][i][1]=0;bestRecords[4][i][2]=0;
    }
  MainCanvas.saveGame();
  }

public final void startLevel(int newMode, int newStage) {
        MainCanvas.stopMusic();
        firstRun = true;
        GameBase.loading = true;
        mode2 = newMode;
        stage = newStage;
        if (levelFinished && mode2 == 1) {
            if (GameBase.endSprite == null) {
                GameBase.endSprite = new AnimatedSprite(GameBase.midlet, "yua", "yub", GameBase.screenWidth, GameBase.screenHeight, null, 0, 0, GameBase.graphicsMode);
            }
        } else {
            phase = 2;
            exitsInitialized = false;
            gameOver = false;
            GameBase.viewY ^= GameBase.viewY;
            GameBase.viewX ^= GameBase.viewX;
            PngImageCodec.percent ^= PngImageCodec.percent;
            GameBase.repaintScreen(100);
            levelSprite = null;
            isLoaded = false;
            MainCanvas.backgroundImages = null;
            GameBase.clearMapData();
            System.gc();
            //关卡文件名：编号小于10时补0
            StringBuffer buffer;
            String prefix;
            if (itemId[mode2][stage] < 10) {
                buffer = new StringBuffer();
                prefix = "y0";
            } else {
                buffer = new StringBuffer();
                prefix = "y";
            }
            buffer = buffer.append(prefix).append(itemId[mode2][stage]);
            loadLevel(buffer.toString(), "ysa", "ysb", "yda", "ydb", "yfa", "yfb", "yua", "yub", "yba", "ybb", levelTexts[mode2][stage][0], levelTexts[mode2][stage][1], levelTexts[mode2][stage][2], levelTexts[mode2][stage][3], levelTexts[mode2][stage][4], levelTexts[mode2][stage][5], levelTexts[mode2][stage][6] + 2, levelTexts[mode2][stage][6], "yta", "ytb");
            GameBase.repaintScreen(100);
            clearEntities();
            GameBase.addEntity("yca", "ycb", animFrame);
            pendingAction = levelMusic[mode2][stage];
            MainCanvas.soundPlayer.currentTrack = pendingAction;
            if (MainCanvas.musicStarted) {
                MainCanvas.playMusic(pendingAction);
            }

            GameBase.startFade(50, 50, 0);
            GameBase.updateFade();
            prepareFrame();
        }

        if (GameBase.doubleBuffered && GameBase.bufferImage == null) {
            GameBase.bufferImage = Image.createImage(GameBase.screenWidth, GameBase.screenHeight);
            GameBase.bufferGraphics = GameBase.bufferImage.getGraphics();
        }

        GameBase.loading = false;
        blinkTimer ^= blinkTimer;
        int index;
        if (mode2 == 1 || mode2 == 0) {
            activeCount ^= activeCount;

            for (index = 0; index < collectedIds.length; ++index) {
                collectedIds[index] = -1;
            }

            for (index = 0; index < cellFlags[mode2][stage].length; ++index) {
                if ((cellFlags[mode2][stage][index][0] & 32) != 0) {
                    collectedIds[activeCount] = index;
                    ++activeCount;
                }
            }
        }

        MainCanvas.lastKeyCode = 0;
        MainCanvas.keyPressPending = false;
        if (mode2 == 1) {
            phase = 0;
            if (levelFinished) {
                MainCanvas.gameStarted = false;
                phase = 1;
                GameBase.loading = false;
                pendingKey ^= pendingKey;
                exitDone= true;
                menuMode = 5;
                dragLimit ^= dragLimit;
                GameBase.startFade(0, 0, 0);
            }
        } else {
            GameBase.startFade(0, 0, 0);
            phase = 4;
        }
}

    public final void prepareLevel(int newMode, int newStage) {
        GameBase.clearMapData();
        phase = 3;
        if (!isLoaded) {
            levelSprite = new AnimatedSprite(GameBase.midlet, "ywa", "ywb", GameBase.screenWidth, GameBase.screenHeight, null, 0, 0, GameBase.graphicsMode);
            isLoaded = true;
        }
        mode2 = newMode;
        stage = newStage;
        currentLevel = animFrame;
        isStarted = true;
        pauseStart ^= pauseStart;
        bestTimes2[yt1] = levelOffsets[currentLevel] * 20 << 10;
        bestTimes2[yt2] = levelRates[currentLevel] * 20 << 10;
        bestTimes2[yt3] = levelSpeeds[currentLevel] * 20 << 10;
    }

    private void updateProgress() {
        updateTimer();
        if (this.mode2 == 1) {
            switch (this.stage) {
                case 2:
                    this.canSpecial = true;
                    break;
                case 3:
                    this.canHeavyAttack = true;
                    break;
                case 4:
                case 7:
                default:
                    break;
                case 5:
                    this.canLunge = true;
                    this.canBreakTile = true;
                    break;
                case 6:
                    this.canClimb = true;
            }
        }

        this.carryRowB = this.canBreakTile;
        this.carryRowD = this.canSpecial;
        this.carryColB = this.canHeavyAttack;
        this.carryColD = this.canClimb;
        this.carryDiagB = this.canLunge;
        this.bonusCarried = this.bonusAwarded;
        this.scoreRecord = false;
        this.bonusRecord = false;
        this.timeRecord = false;
        this.recordBroken = false;
        this.unlockedNew = false;
        if (this.mode2 != 3 && this.mode2 != 0) {
            if (!GameBase.midlet.mainCanvas.cheatEnabled) {
                if (this.bestRecords[this.mode2][this.stage][0] > (int) (elapsedTicks / 100L)) {
                    this.bestRecords[this.mode2][this.stage][0] = (int) (elapsedTicks / 100L);
                    this.recordBroken = this.timeRecord = true;
                }

                if (bestRecords[mode2][stage][1] < bonusScore) {
                    bestRecords[mode2][stage][1] = bonusScore;
                    recordBroken = bonusRecord = true;
                }

                if (bestRecords[mode2][stage][2] < extraBonus) {
                    bestRecords[mode2][stage][2] = extraBonus;
                    recordBroken = scoreRecord = true;
                }

                if (mode2 == 1) {
                    if (stage != 9) {
                        elapsedSeconds += (int) (elapsedTicks / 100L);
                    }

                    lastBonus += bonusScore;
                    bestTime += extraBonus;
                    if (stage == 9 || stage == 8 && !this.bonusUnlocked) {
                        if (this.bestTime2 == 0 || this.bestTime2 > elapsedSeconds) {
                            this.bestTime2 = elapsedSeconds;
                        }

                        if (this.bestBonus < lastBonus) {
                            this.bestBonus = lastBonus;
                        }

                        if (this.bestBonus2 < bestTime) {
                            this.bestBonus2 = bestTime;
                        }
                    }
                }
            } else if (this.mode2 == 1) {
                this.bonusUnlocked = false;
                this.elapsedSeconds += this.modeTimings[1][this.stage] / 100;
            }
        }

        switch (this.mode2) {
            case 0:
                if (this.stage < 2 && !this.available[0][this.stage + 1]) {
                    this.available[0][this.stage + 1] = true;
                    this.drawObjects = this.stage + 1;
                    this.messageRow = 0;
                    this.unlockedNew = true;
                }
                break;
            case 1:
                this.available[1][this.stage] = true;
                if (this.stage < 9) {
                    if (this.stage == 8) {
                        if (this.bonusUnlocked) {
                            this.nextLevel = this.stage + 1;
                        } else {
                            this.levelFinished = true;
                        }
                    } else {
                        this.nextLevel = this.stage + 1;
                    }
                } else {
                    this.levelFinished = true;
                }

                if (!this.available[2][this.stage]) {
                    this.drawObjects = this.stage;
                    this.messageRow = 2;
                    this.unlockedNew = true;
                }

                this.available[2][this.stage] = true;
                this.available[3][this.stage] = true;
        }

        MainCanvas.saveGame();
    }

    private void addFloatingText(int value, int delay, int type, boolean rising) {
        this.textX.addElement(new Integer(GameBase.posX[0] + 0));
        this.textY.addElement(new Integer(GameBase.posY[0] - 49152));
        Vector list;
        Integer element;
        if (rising) {
            list = this.textVelX;
            element = new Integer(this.facingRight ? 0 : 0);
            list.addElement(element);
            this.textVelY.addElement(new Integer(-614));
            this.textAccelX.addElement(new Integer(0));
            list = this.textAccelY;
            element = new Integer(-4);
        } else {
            list = this.textVelX;
            element = new Integer(this.facingRight ? -1024 : 1024);
            list.addElement(element);
            this.textVelY.addElement(new Integer(-1433));
            this.textAccelX.addElement(new Integer(0));
            list = this.textAccelY;
            element = new Integer(30);
        }

        list.addElement(element);
        this.textLife.addElement(new Integer(delay));
        this.textAlpha.addElement(new Integer(160));
        this.textType.addElement(new Integer(type));
        switch (type) {
            case 0:
                String text = new StringBuffer().append("+").append(value).toString();
                this.textContent.addElement(text);
                break;
            case 1:
            case 2:
                this.textContent.addElement(new Integer(value));
        }

    }

    private void clearFloatingTexts() {
        this.textAlpha.removeAllElements();
        this.textLife.removeAllElements();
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
        Vector list;
        for (int index = this.textX.size() - 1; index >= 0; --index) {
            int life;
            Integer element;
            if ((life = (Integer) this.textLife.elementAt(index)) <= 0) {
                int alpha;
                if ((alpha = (Integer) this.textAlpha.elementAt(index)) <= 0) {
                    this.textAlpha.removeElementAt(index);
                    this.textLife.removeElementAt(index);
                    this.textX.removeElementAt(index);
                    this.textY.removeElementAt(index);
                    this.textVelX.removeElementAt(index);
                    this.textVelY.removeElementAt(index);
                    this.textAccelX.removeElementAt(index);
                    this.textAccelY.removeElementAt(index);
                    this.textType.removeElementAt(index);
                    this.textContent.removeElementAt(index);
                } else {
                    this.textAlpha.setElementAt(new Integer(alpha - GameBase.frameDelta), index);
                    int velX = (Integer) this.textVelX.elementAt(index)
                            + (Integer) this.textAccelX.elementAt(index)
                            * GameBase.frameDelta;
                    this.textVelX.setElementAt(new Integer(velX), index);
                    int velY = (Integer) this.textVelY.elementAt(index)
                            + (Integer) this.textAccelY.elementAt(index)
                            * GameBase.frameDelta;
                    this.textVelY.setElementAt(new Integer(velY), index);
                    int newX = (Integer) this.textX.elementAt(index) + GameBase.frameDelta
                            * velX;
                    this.textX.setElementAt(new Integer(newX), index);
                    int newY = (Integer) this.textY.elementAt(index) + GameBase.frameDelta
                            * velY;
                    list = this.textY;
                    element = new Integer(newY);
                    list.setElementAt(element, index);
                }
            } else {
                list = this.textLife;
                element = new Integer(life - GameBase.frameDelta);
                list.setElementAt(element, index);
            }
        }

    }

    private void drawFloatingTexts(Graphics graphics) {
        for (int index = 0; index < this.textX.size(); ++index) {
            int life;
            if ((life = (Integer) this.textLife.elementAt(index)) <= 0) {
                int x = (Integer) this.textX.elementAt(index);
                int y = (Integer) this.textY.elementAt(index);
                int type;
                switch (type = (Integer) this.textType.elementAt(index)) {
                    case 0:
                        String text = (String) this.textContent
                                .elementAt(index);
                        TextRenderer.drawString(text, x - GameBase.cameraX >> 10,
                                y - GameBase.cameraY >> 10, 0, 1, graphics, 1);
                        break;
                    case 1:
                        int number = (Integer) this.textContent.elementAt(index);
                        TextRenderer.drawNumber(number, x - GameBase.cameraX >> 10,
                                y - GameBase.cameraY >> 10, graphics, 33, 1);
                }
            }
        }

    }


    private static void updateTimer() {
        extraBonus = (int) cycleBudget / 100;
        extraBonus += bonusScore;
    }

    /*寻找用于关卡中的各种标记主要方式是
      搜索图中指定的项目的 id
     */
    static private void locateItems() {
        bestLevel=0;
        int count=0;
        if(mode2==2) {
            for (int i = 1;i<=GameBase.objectCount; i++) {
                if (GameBase.objectTypes[i] != 7)
                    continue;
                if (GameBase.objectParams[i][0] > 0)
                    count++;
            }
        } else {
            for (int i = 1; i<=GameBase.objectCount; i++) {

                if (GameBase.objectTypes[i] != 4)
                    continue;
                if (GameBase.objectParams[i][3] > 0)
                    count++;
            }
        }

        if (mode2 == 4) {
            bestLevel=count-1;
        }
        if (count > 0) {
            itemXs = new int[count];
            itemYs = new int[count];
            int itemID=1;
            int tileX=0;
boolean suc;
            for (int i = 0; i < count; i++) {
                suc=false;
                for (int id =1; id<=GameBase.objectCount; id++) {
                    if (GameBase.objectTypes[id] != (mode2 == 2 ? 7 : 4))
                        continue;
                    if (GameBase.objectParams[id][(mode2 == 2 ? 0 : 3)] != itemID)
                        continue;
                    for (tileX = 0; tileX < GameBase.blockCount; tileX++) {
                        for (int tileY = 0; tileY < GameBase.blockRows; tileY++) {
                            for (int cellX = 0; cellX < GameBase.blockCols; cellX++) {
                                if (GameBase.blockCells[tileX][cellX][tileY] != id)
                                    continue;
                                itemXs[itemID - 1] = (GameBase.blockX[tileX] * GameBase.blockCols + cellX)
                                        * GameBase.tileWidth;
                                itemYs[itemID - 1] = (GameBase.blockY[tileX] * GameBase.blockRows + tileY)
                                        * GameBase.tileHeight;
                                itemID++;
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

    private static void initLevelTables() {
        levelRates=new int[4];
        levelOffsets=new int[4];
        levelSpeeds=new int[4];

        levelFlags=new int[4];

        levelTiles=new int[4][3];

levelRates[yc]=5; levelOffsets[yc]=3; levelSpeeds[yc]=2;
levelFlags[yc]=0;
levelTiles[yc][yl2]=63; levelTiles[yc][yl3]=64;
    levelTiles[yc][yl4]=71;

levelRates[yla]=2; levelOffsets[yla]=3; levelSpeeds[yla]=5;
levelFlags[yla]=1;
levelTiles[yla][yl2]=65; levelTiles[yla][yl3]=66;
    levelTiles[yla][yl4]=72;

levelRates[ylb]=4; levelOffsets[ylb]=4; levelSpeeds[ylb]=3;
levelFlags[ylb]=2;
levelTiles[ylb][yl2]=67; levelTiles[ylb][yl3]=68;
    levelTiles[ylb][yl4]=73;

levelRates[3]=3;  levelOffsets[3]=5; levelSpeeds[3]=4;
levelFlags[3]=3;
levelTiles[3][yl2]=69; levelTiles[3][yl3]=70;
    levelTiles[3][yl4]=74;

    }
}
