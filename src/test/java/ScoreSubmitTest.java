/*
 * Drives the hall-of-fame submission end to end: each test starts ScoreServer on a free local
 * port, points SCORE-URL at it, starts the game at the main menu with a record for the third
 * adventure level, and walks to the name form. The tests cover keypad entry, an accepted post
 * written to the scores file, a refused line and a stopped server.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The hall of fame: a level's record, the name typed on the keypad, the score server. */
public class ScoreSubmitTest {

    private MainCanvas canvas;
    private HttpServer server;
    private File scores;

    @Before
    public void setUp() throws Exception {
        MidpTestSupport.clearRecordStores();
        // Deleting the new temp file keeps a unique path whose file exists only once the server
        // accepts a line.
        scores = File.createTempFile("scores", ".txt");
        scores.delete();
        server = ScoreServer.start(0, scores.getPath());
        MidpTestSupport.APP_PROPERTIES.put("SCORE-URL", "http://localhost:" + server.getAddress().getPort() + "/score");
        canvas = MidpTestSupport.start();
        MidpTestSupport.toMainMenu(canvas);
        GameScreen.levelRecords[1][2][0] = 150;
        GameScreen.levelRecords[1][2][1] = 40;
        GameScreen.levelRecords[1][2][2] = 75;
    }

    @After
    public void tearDown() throws Exception {
        MidpTestSupport.stop();
        MidpTestSupport.APP_PROPERTIES.remove("SCORE-URL");
        server.stop(0);
        scores.delete();
    }

    /** Scores, Adventure, the third level's record, submit: the name entry. */
    private void toNameEntry() throws Exception {
        MidpTestSupport.select(canvas, MainCanvas.scoresItem);
        // SELECT opens Scores, then Adventure; two DOWN presses reach the third level, index 2,
        // and SELECT opens its details.
        MidpTestSupport.keys(canvas, MenuTest.SELECT, MenuTest.SELECT, MenuTest.DOWN, MenuTest.DOWN, MenuTest.SELECT);
        assertTrue(MainCanvas.detailsOpen);
        // Each slide must end before the next key; after RIGHT then LEFT the selection must be
        // back on index 2.
        for (int key : new int[] {MenuTest.RIGHT, MenuTest.LEFT}) {
            MidpTestSupport.key(canvas, key);
            MidpTestSupport.waitFor(canvas, new MidpTestSupport.Check() { public boolean ok(MainCanvas c) { return !MainCanvas.detailsSliding; } });
        }
        assertEquals(2, MainCanvas.selectedIndex);
        MidpTestSupport.key(canvas, MenuTest.SELECT);
        assertSame(MainCanvas.submitPrompt, MainCanvas.currentTab);
        MidpTestSupport.key(canvas, MenuTest.SELECT);
        assertTrue(MainCanvas.nameFormActivate);
        assertEquals("YAMAKASI", canvas.nameInputForm.text.toString());
    }

    private void send() throws Exception {
        MidpTestSupport.key(canvas, MenuTest.SELECT);
        // The reply comes over HTTP, so this polls until either result page is current.
        MidpTestSupport.waitFor(canvas, new MidpTestSupport.Check() {
            public boolean ok(MainCanvas c) { return MainCanvas.currentTab == MainCanvas.resultOkButton || MainCanvas.currentTab == MainCanvas.resultFailedButton; } });
    }

    @Test
    public void theNameIsTypedOnTheKeypad() throws Exception {
        toNameEntry();
        // Key -8 deletes one character; eight presses empty YAMAKASI.
        for (int i = 0; i < 8; i++) MidpTestSupport.key(canvas, -8);
        assertEquals("", canvas.nameInputForm.text.toString());
        // Key 7 runs P, Q, R and key 2 runs A, B, C, so three presses give R and C; a new key
        // keeps the previous letter.
        MidpTestSupport.keys(canvas, '7', '7', '7', '2', '2', '2');
        assertEquals("the same key steps through its letters", "RC", canvas.nameInputForm.text.toString());
        MidpTestSupport.ticks(canvas, 25);
        // After the pause, 2 starts a new A instead of cycling on from C; 0 gives a space, 9 a W.
        MidpTestSupport.keys(canvas, '2', '0', '9');
        assertEquals("after a pause the letter is kept", "RCA W", canvas.nameInputForm.text.toString());
        MidpTestSupport.key(canvas, -8);
        assertEquals("RCA ", canvas.nameInputForm.text.toString());
    }

    @Test
    public void anAcceptedResultShowsTheEnteredPage() throws Exception {
        toNameEntry();
        send();
        assertSame(MainCanvas.resultOkButton, MainCanvas.currentTab);
        // Adventure_2 is index 2, and 3600 − 150 = 3450.
        assertEquals("MAXX3X/R/YAMAKASI/Yamakasi_Adventure_2/3450/40/75\n", new String(Files.readAllBytes(scores.toPath()), "UTF-8"));
    }

    @Test
    public void aRefusedResultShowsTheErrorPage() throws Exception {
        // ScoreServer accepts at most six digits here, so the line is refused and no file is
        // created.
        GameScreen.levelRecords[1][2][2] = 123456789;
        toNameEntry();
        send();
        assertSame(MainCanvas.resultFailedButton, MainCanvas.currentTab);
        assertFalse(scores.exists());
    }

    @Test
    public void anUnreachableServerShowsTheErrorPage() throws Exception {
        server.stop(0);
        toNameEntry();
        send();
        assertSame(MainCanvas.resultFailedButton, MainCanvas.currentTab);
    }
}
