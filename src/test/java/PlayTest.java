/*
 * Plays real levels with key presses on a headless MIDlet: walking, jumping, climbing, a fatal
 * fall and its retry, finishing the first adventure level, and Continue after restarts. Each test
 * starts from empty record stores at the main menu with hints off. Helpers reach a level through
 * the menus, wait for the player's state or the game phase, and answer dialogues; states and
 * phases are compared as the numbers the game stores. Restarts reset the statics, so values
 * checked after one must come from the saved game.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Playing the levels with the keys: moves, death and retry, the end of a level, Continue. */
public class PlayTest {

    static final int SELECT = MenuTest.SELECT, FIRE = MenuTest.FIRE, UP = MenuTest.UP, RIGHT = MenuTest.RIGHT;
    private MainCanvas canvas;

    @Before
    public void setUp() throws Exception {
        MidpTestSupport.clearRecordStores();
        canvas = MidpTestSupport.start();
        MidpTestSupport.toMainMenu(canvas);
        GameScreen.hintsEnabled = false;
    }

    @After
    public void tearDown() throws Exception {
        MidpTestSupport.stop();
    }

    /**
     * Unlocks the level in the first table so it can be picked, opens it from the training entry,
     * starts it, and presses FIRE at its start prompt.
     */
    private void tutorial(int level) throws Exception {
        GameScreen.levelUnlocked[0][level] = true;
        MidpTestSupport.toCharacterSelect(canvas, MainCanvas.trainingItem, level);
        MidpTestSupport.startLevel(canvas);
        MidpTestSupport.key(canvas, FIRE);
    }

    private void waitState(final int state) throws Exception {
        MidpTestSupport.waitFor(canvas, new MidpTestSupport.Check() { public boolean ok(MainCanvas c) { return GameScreen.state == state; } });
    }

    /** Answers every page of the dialogue on the screen. */
    private void talk() throws Exception {
        // Phase 1 with menu mode 1 is a dialogue; each SELECT answers one page and two loop passes
        // let the next page appear, with 30 pages as the limit.
        for (int i = 0; i < 30 && GameScreen.phase == 1 && GameScreen.menuMode == 1; i++) {
            MidpTestSupport.key(canvas, SELECT);
            MidpTestSupport.ticks(canvas, 2);
        }
    }

    /** Plays the adventure's first level to its results: both targets, every dialogue answered. */
    private void playFirstAdventureLevel() throws Exception {
        talk();
        // The player is put at each target column and walks right into it; reaching the target
        // opens a dialogue (phase 1), which is answered before moving on, and after both targets
        // menu mode 3 shows the results.
        for (int column : new int[] {28, 75}) {
            MidpTestSupport.place(canvas, column);
            MidpTestSupport.key(canvas, RIGHT);
            MidpTestSupport.waitFor(canvas, new MidpTestSupport.Check() { public boolean ok(MainCanvas c) { return GameScreen.phase == 1; } });
            talk();
        }
        assertEquals("results", 3, GameScreen.menuMode);
    }

    @Test
    public void walkingMovesThePlayerUntilAWall() throws Exception {
        tutorial(0);
        MidpTestSupport.place(canvas, 29);
        MidpTestSupport.key(canvas, RIGHT);
        // State 4 right after RIGHT is the walk; it ends in state 0 in column 32, stopped by the
        // wall in column 33.
        assertEquals(4, GameScreen.state);
        waitState(0);
        assertEquals("stopped before the low wall at column 33", 32, MidpTestSupport.column());
    }

    @Test
    public void aJumpCrossesAGap() throws Exception {
        tutorial(0);
        MidpTestSupport.place(canvas, 23);
        int row = MidpTestSupport.row();
        MidpTestSupport.key(canvas, FIRE);
        // FIRE starts the jump in state 3; reaching state 4 past column 27 on the starting row
        // shows the gap was crossed.
        assertEquals(3, GameScreen.state);
        waitState(4);
        assertTrue(MidpTestSupport.column() > 27);
        assertEquals(row, MidpTestSupport.row());
    }

    @Test
    public void upClimbsATallWall() throws Exception {
        tutorial(0);
        MidpTestSupport.place(canvas, 57);
        int row = MidpTestSupport.row();
        MidpTestSupport.key(canvas, RIGHT);
        waitState(0);
        // After walking up to the wall, UP from standing climbs it; the player ends standing nine
        // rows higher with ground beneath.
        MidpTestSupport.key(canvas, UP);
        waitState(0);
        assertEquals(row - 9, MidpTestSupport.row());
        assertTrue(GameBase.isBlocked(GameBase.entityX[0], GameBase.entityY[0] + 1024));
    }

    @Test
    public void aFallFromTooHighKillsAndOffersTheRetry() throws Exception {
        tutorial(1);
        // The position at the start of the level is taken before place() moves the player, because
        // the retry must put the player back there.
        int start = GameBase.entityX[0];
        MidpTestSupport.place(canvas, 20);
        MidpTestSupport.keys(canvas, RIGHT);
        waitState(0);
        // at the edge of the pit, the back to it: DOWN climbs down its wall and lets go
        MidpTestSupport.keys(canvas, MenuTest.LEFT, RIGHT);
        waitState(0);
        MidpTestSupport.key(canvas, MenuTest.DOWN);
        // State 39 is the fall; the death dialogue then comes up as phase 1, and ten loop passes
        // go by before it is answered.
        waitState(39);
        MidpTestSupport.waitFor(canvas, new MidpTestSupport.Check() { public boolean ok(MainCanvas c) { return GameScreen.phase == 1; } });
        MidpTestSupport.ticks(canvas, 10);
        MidpTestSupport.key(canvas, SELECT);
        assertEquals("the retry question", 5, GameScreen.phase);
        MidpTestSupport.key(canvas, SELECT);
        // A second SELECT accepts the retry, and play resumes in phase 4 at the starting position.
        assertEquals(4, GameScreen.phase);
        assertEquals(start, GameBase.entityX[0]);
    }

    @Test
    public void theLastTargetEndsTheLevelWithItsRecordAndUnlocksTheNext() throws Exception {
        MidpTestSupport.select(canvas, MainCanvas.playItem);
        MidpTestSupport.key(canvas, SELECT);
        MidpTestSupport.select(canvas, MainCanvas.adventureItem);
        // Three SELECTs go from the adventure entry to its first level, which shows up as phase 0.
        MidpTestSupport.keys(canvas, SELECT, SELECT, SELECT);
        MidpTestSupport.waitFor(canvas, new MidpTestSupport.Check() { public boolean ok(MainCanvas c) { return GameScreen.phase == 0; } });
        assertEquals(1, GameScreen.gameMode);
        playFirstAdventureLevel();
        assertEquals(2, GameScreen.waypointsReached);
        assertTrue(GameScreen.levelRecords[1][0][0] < 210);
        assertTrue(GameScreen.levelUnlocked[2][0]);
        assertEquals(1, GameScreen.nextLevel);
        // nextLevel is cleared so that loadGame has to restore 1 from the record store.
        GameScreen.nextLevel = 0;
        assertTrue(MainCanvas.loadGame());
        assertEquals("saved", 1, GameScreen.nextLevel);
    }

    @Test
    public void aNewAdventureStartsItsTotalsFromNothing() throws Exception {
        // an earlier adventure, saved at its fourth level
        GameScreen.nextLevel = 3;
        GameScreen.adventureSeconds = 500;
        GameScreen.adventureBonusScore = 30;
        GameScreen.adventureExtraBonus = 90;
        MidpTestSupport.select(canvas, MainCanvas.playItem);
        MidpTestSupport.key(canvas, SELECT);
        MidpTestSupport.select(canvas, MainCanvas.adventureItem);
        // With nextLevel already at 3, the adventure entry leads to the new-game prompt, whose
        // SELECT must clear the level and all three totals.
        MidpTestSupport.keys(canvas, SELECT, SELECT);
        assertSame(MainCanvas.newGamePrompt, MainCanvas.currentTab);
        MidpTestSupport.key(canvas, SELECT);
        assertEquals(0, GameScreen.nextLevel);
        assertEquals(0, GameScreen.adventureSeconds);
        assertEquals("points", 0, GameScreen.adventureBonusScore);
        assertEquals(0, GameScreen.adventureExtraBonus);
    }

    @Test
    public void continueKeepsTheAdventuresCharacterAfterItsScoresWereShown() throws Exception {
        MidpTestSupport.select(canvas, MainCanvas.playItem);
        MidpTestSupport.key(canvas, SELECT);
        MidpTestSupport.select(canvas, MainCanvas.adventureItem);
        MidpTestSupport.keys(canvas, SELECT, SELECT);
        MidpTestSupport.waitFor(canvas, new MidpTestSupport.Check() { public boolean ok(MainCanvas c) { return GameScreen.phase == 3 && GameScreen.isLoaded; } });
        // RIGHT on the character select picks character 1, which Continue must bring back later.
        MidpTestSupport.key(canvas, RIGHT);
        MidpTestSupport.startLevel(canvas);
        assertEquals(1, GameScreen.character);
        playFirstAdventureLevel();
        // after a restart: the adventure's scores, then an option changed, which saves
        canvas = MidpTestSupport.start();
        MidpTestSupport.toMainMenu(canvas);
        MidpTestSupport.select(canvas, MainCanvas.scoresItem);
        MidpTestSupport.keys(canvas, SELECT, SELECT, MenuTest.BACK, MenuTest.BACK);
        MidpTestSupport.select(canvas, MainCanvas.optionsItem);
        MidpTestSupport.key(canvas, SELECT);
        MidpTestSupport.select(canvas, MainCanvas.vibrationItem);
        MidpTestSupport.keys(canvas, RIGHT, MenuTest.BACK);
        assertSame(MainCanvas.mainMenu, MainCanvas.currentTab);
        canvas = MidpTestSupport.start();
        MidpTestSupport.toMainMenu(canvas);
        MidpTestSupport.select(canvas, MainCanvas.continueItem);
        MidpTestSupport.key(canvas, SELECT);
        MidpTestSupport.waitFor(canvas, new MidpTestSupport.Check() { public boolean ok(MainCanvas c) { return GameScreen.phase == 0 || GameScreen.phase == 1; } });
        assertEquals(1, GameScreen.stage);
        assertEquals("the character chosen for the adventure", 1, GameScreen.character);
    }

    @Test
    public void continueAfterARestartStartsTheSavedLevel() throws Exception {
        // Sets the statics as if an adventure were in play at level 3 and saves them; start() then
        // resets every static, so what Continue finds can only come from the record store.
        GameScreen.nextLevel = 3;
        GameScreen.gameMode = 1;
        MainCanvas.gameStarted = true;   // an adventure in play
        GameScreen.character = 2;
        MainCanvas.saveGame();
        canvas = MidpTestSupport.start();
        MidpTestSupport.toMainMenu(canvas);
        MidpTestSupport.ticks(canvas, 2);
        assertTrue(MainCanvas.continueItem.enabled);
        MidpTestSupport.select(canvas, MainCanvas.continueItem);
        MidpTestSupport.key(canvas, SELECT);
        MidpTestSupport.waitFor(canvas, new MidpTestSupport.Check() { public boolean ok(MainCanvas c) { return GameScreen.phase == 0 || GameScreen.phase == 1; } });
        assertEquals(1, GameScreen.gameMode);
        // Stage 3 matches the saved nextLevel, and a non-null block map shows the level was
        // loaded.
        assertEquals(3, GameScreen.stage);
        assertEquals(2, GameScreen.character);
        assertNotNull(GameBase.blockMap);
    }
}
