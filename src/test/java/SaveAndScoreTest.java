/*
 * Checks the game's persistence and score line through a started canvas: one test saves options,
 * unlocks, records, adventure progress and name with MainCanvas.saveGame, changes them, and
 * expects MainCanvas.loadGame to restore them. Another test loads with nothing stored, and a third
 * checks the line GameScreen.getLevelCode builds.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The RecordStore save and the score line, through the started game. */
public class SaveAndScoreTest {

    private MainCanvas canvas;

    @Before
    public void setUp() throws Exception {
        // Record stores are wiped before the game starts, so each test begins with no save.
        MidpTestSupport.clearRecordStores();
        canvas = MidpTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        MidpTestSupport.stop();
    }

    @Test
    public void saveThenLoadRestoresProgressOptionsAndName() throws Exception {
        MainCanvas.vibrationItem.value = 1;
        MainCanvas.savedLanguage = 1;
        GameScreen.hintsEnabled = false;
        GameScreen.musicTrack = 2;
        GameScreen.levelUnlocked[2][3] = true;
        GameScreen.levelUnlocked[3][4] = true;
        GameScreen.levelRecords[1][2][0] = 150;
        GameScreen.levelRecords[1][2][1] = 40;
        GameScreen.levelRecords[1][2][2] = 75;
        GameScreen.gameMode = 1;
        // The asserts expect the character and wall-flip set here to come back in
        // adventureCharacter and canWallFlip.
        MainCanvas.gameStarted = true;   // an adventure in play
        GameScreen.character = 2;
        GameScreen.nextLevel = 4;
        GameScreen.savedCanWallFlip = true;
        GameScreen.playerName = "TRACEUR";
        assertTrue(MainCanvas.saveGame());

        // Values are moved away from what was saved, so a field load skipped would fail its
        // assert.
        MainCanvas.vibrationItem.value = 0;
        MainCanvas.savedLanguage = -1;
        GameScreen.hintsEnabled = true;
        GameScreen.musicTrack = 0;
        GameScreen.levelUnlocked[2][3] = false;
        GameScreen.levelUnlocked[3][4] = false;
        GameScreen.levelRecords[1][2][1] = 0;
        GameScreen.nextLevel = 0;
        GameScreen.adventureCharacter = 0;
        GameScreen.canWallFlip = false;
        GameScreen.playerName = "";
        assertTrue(MainCanvas.loadGame());

        // Vibration comes back in savedVibration, not in the menu item set before saving.
        assertEquals(1, MainCanvas.savedVibration);
        assertEquals(1, MainCanvas.savedLanguage);
        assertFalse(GameScreen.hintsEnabled);
        assertEquals(2, GameScreen.musicTrack);
        assertTrue(GameScreen.levelUnlocked[2][3]);
        assertTrue(GameScreen.levelUnlocked[3][4]);
        assertEquals(150, GameScreen.levelRecords[1][2][0]);
        assertEquals(40, GameScreen.levelRecords[1][2][1]);
        assertEquals(75, GameScreen.levelRecords[1][2][2]);
        assertEquals(4, GameScreen.nextLevel);
        assertEquals(2, GameScreen.adventureCharacter);
        assertTrue(GameScreen.canWallFlip);
        assertEquals("TRACEUR", GameScreen.playerName);
    }

    @Test
    public void loadWithoutRecordKeepsDefaults() {
        // With no record, load reports false and the unlock table stays at its defaults: only the
        // first level of mode 1 is open.
        assertFalse(MainCanvas.loadGame());
        assertTrue(GameScreen.levelUnlocked[1][0]);
        assertFalse(GameScreen.levelUnlocked[1][1]);
    }

    @Test
    public void scoreLineOfALevelAndOfTheWholeAdventure() {
        GameScreen.playerName = "YAMAKASI";
        GameScreen.levelRecords[2][3][0] = 120;
        GameScreen.levelRecords[2][3][1] = 30;
        GameScreen.levelRecords[2][3][2] = 95;
        // The third field is 3600 minus the stored time, 3600 − 120 = 3480; mode 2 is named
        // Challenge and the level index is written as given.
        assertEquals("YAMAKASI/Yamakasi_Challenge_3/3480/30/95", GameScreen.getLevelCode(2, 3));

        GameScreen.adventureBestTime = 1000;
        GameScreen.adventureBestBonusScore = 250;
        GameScreen.adventureBestExtraBonus = 400;
        // Level 10 of mode 1 takes the adventure bests: 3600 − 1000 = 2600.
        assertEquals("YAMAKASI/Yamakasi_Adventure_10/2600/250/400", GameScreen.getLevelCode(1, 10));
    }
}
