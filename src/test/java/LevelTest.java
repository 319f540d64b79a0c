/*
 * Drives the game through MidpTestSupport key presses and ticks, then checks the static state of
 * MainCanvas, GameScreen and GameBase. The level tests take the training entry to character
 * select, then start a level, restart it from the pause menu and leave it from there. The sprite
 * tests write a small image file and index file into the class directory and read them back
 * through AnimatedSprite. Others decode the same image resource through two MIDlets and compare
 * the pixels, or decode a PngImageCodec.encodePng result.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** From the menus into a level: character select, the loaded level, the pause menu; sprite files. */
public class LevelTest {

    private MainCanvas canvas;

    /**
     * The record stores are cleared and hints turned off before each test, so every test starts at
     * the main menu from the same state.
     */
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
     * getRGB returns ARGB, so the alpha byte is masked off and expected colours can be written as
     * 0xRRGGBB.
     */
    static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    /** The colour of the player's body on the screen. */
    static int bodyColour(MainCanvas canvas) {
        Image screen = MidpTestSupport.screen(canvas);
        // Subtraction binds tighter than the shift, so (entityX - camX) >> 10 is the screen
        // column: with 1024 units a pixel, a difference of 40960 gives column 40, and the sampled
        // point is column 39, 28 rows above the entity's y.
        return pixel(screen, (GameBase.entityX[0] - GameBase.camX >> 10) - 1, (GameBase.entityY[0] - GameBase.camY >> 10) - 28);
    }

    @Test
    public void fromTheMainMenuToARunningTutorialLevel() throws Exception {
        MidpTestSupport.toCharacterSelect(canvas, MainCanvas.trainingItem, 0);
        assertEquals(1, MainCanvas.screenState);
        assertEquals(0, GameScreen.gameMode);
        MidpTestSupport.startLevel(canvas);
        assertNotNull(GameBase.blockMap);
        assertEquals(5, GameScreen.waypointXs.length);
        // the player stands on the start marker: its cell, just above the ground
        int marker = -1;
        // The start marker is the item with id 1, and its column is the block's x times 16 plus
        // the item's tile x within the block.
        for (int b = 0; b < GameBase.blockCount; b++)
            for (int i = 0; i < GameBase.itemIds[b].length; i++)
                if (GameBase.itemIds[b][i] == 1) marker = GameBase.blockX[b] * 16 + GameBase.itemTileX[b][i];
        assertEquals(marker, MidpTestSupport.column());
        assertFalse(GameBase.isBlocked(GameBase.entityX[0], GameBase.entityY[0]));
        // 1024 units lower, one pixel at the scale bodyColour uses, is blocked while the player's
        // own point is free, so the player stands directly on the ground.
        assertTrue(GameBase.isBlocked(GameBase.entityX[0], GameBase.entityY[0] + 1024));
        MidpTestSupport.key(canvas, MenuTest.FIRE);
        assertEquals(0, GameScreen.phase);
    }

    @Test
    public void characterSelectChangesTheCharacterAndItsColours() throws Exception {
        MidpTestSupport.toCharacterSelect(canvas, MainCanvas.trainingItem, 0);
        assertEquals(0, GameScreen.charCursor);
        MidpTestSupport.key(canvas, MenuTest.RIGHT);
        assertEquals(1, GameScreen.charCursor);
        MidpTestSupport.startLevel(canvas);
        assertEquals(1, GameScreen.character);
        // RIGHT moves the cursor from character 0 to 1, and the colour on screen shows the palette
        // of character 1 was loaded.
        assertEquals(0x4060D0, bodyColour(canvas));
    }

    @Test
    public void restartFromThePauseMenuPutsThePlayerBackOnTheStart() throws Exception {
        MidpTestSupport.toCharacterSelect(canvas, MainCanvas.trainingItem, 0);
        MidpTestSupport.startLevel(canvas);
        int start = GameBase.entityX[0];
        MidpTestSupport.keys(canvas, MenuTest.FIRE, MenuTest.RIGHT);
        MidpTestSupport.ticks(canvas, 20);
        // Twenty ticks after FIRE and RIGHT the player must have moved right, so the restart below
        // has a position to undo.
        assertTrue(GameBase.entityX[0] > start);
        MidpTestSupport.key(canvas, MenuTest.BACK);
        assertSame(MainCanvas.gameMenu, MainCanvas.currentTab);
        assertEquals(0, MainCanvas.screenState);
        MidpTestSupport.select(canvas, MainCanvas.restartLevelItem);
        MidpTestSupport.key(canvas, MenuTest.SELECT);
        assertEquals(1, MainCanvas.screenState);
        // After the restart, screenState 1 shows the level is running again, with the player at
        // the recorded start x and no waypoints reached.
        assertEquals(start, GameBase.entityX[0]);
        assertEquals(0, GameScreen.waypointsReached);
    }

    @Test
    public void pauseMenuLeavesTheLevelForTheMainMenu() throws Exception {
        MidpTestSupport.toCharacterSelect(canvas, MainCanvas.trainingItem, 0);
        MidpTestSupport.startLevel(canvas);
        MidpTestSupport.key(canvas, MenuTest.BACK);
        MidpTestSupport.select(canvas, MainCanvas.leaveLevelItem);
        MidpTestSupport.keys(canvas, MenuTest.SELECT, MenuTest.SELECT);
        assertSame(MainCanvas.mainMenu, MainCanvas.currentTab);
        assertEquals(0, MainCanvas.screenState);
        // Leaving takes two SELECT presses here, and afterwards blockMap is null: the level's
        // block map is dropped.
        assertNull(GameBase.blockMap);
    }

    @Test
    public void spriteFileReadsBackAsWritten() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // packed images: 2 palette sets of one layer, 2 palettes, 2 images of one 3x2 group
        out.write(new byte[] {'Y', 'M', 'K', 1, 2, 1, 0, 1, 2});
        out.write(new byte[] {1, 0, 0, 0, (byte) 255, 0, 0, 1, 0, 1});   // palette 0: transparent, red
        out.write(new byte[] {1, 0, 0, 0, 0, 0, (byte) 255, 1, 0, 1});   // palette 1: transparent, blue
        out.write(new byte[] {2, 0, 0, 0, 4, 0, 0, 1});                  // image 0 plain, image 1 mirrored
        out.writeShort(3); out.writeShort(2); out.writeByte(0);
        out.write(new byte[] {1, 1, 0, 1, 1, 0});
        File dir = new File(LevelTest.class.getResource("/").toURI());
        FileOutputStream file = new FileOutputStream(new File(dir, "testa"));
        file.write(bytes.toByteArray());
        file.close();
        // index: image offsets, then a two-frame sequence and a one-frame sequence
        file = new FileOutputStream(new File(dir, "testb"));
        // In the index format: 2 images with offsets (0,-2) and (-1,-2), then 2 sequences, the
        // first of frames 0 and 1, the second of frame 1 alone.
        file.write(new byte[] {2, 0, -2, -1, -2, 2, 2, 0, 1, 1, 1});
        file.close();

        AnimatedSprite sprite = new AnimatedSprite(Yamakasi.instance, "testa", "testb", 176, 208, null, 1, 0, false);
        assertEquals(2, sprite.sequences.length);
        assertEquals(2, sprite.sequences[0].length);
        // getWidth is offset plus width, so image 0 is 3 wide (0 + 3); getHeight gives -2 + 2 = 0,
        // making it 2 high.
        assertEquals(3, sprite.getWidth(0, 0));
        assertEquals(0, sprite.getHeight(0, 0));
        assertEquals(1, sprite.nextFrame(0, 0, 0));
        // From the last frame, 1, mode 0 wraps to 0, while mode 1 stays on frame 1.
        assertEquals(0, sprite.nextFrame(0, 1, 0));
        assertEquals(1, sprite.nextFrame(0, 1, 1));

        Image image = Image.createImage(10, 10);
        Graphics g = image.getGraphics();
        // Image 1's offsets (-1,-2) move the draw point (5,5) to (4,3), so its 3x2 area covers x 4
        // to 6 and y 3 to 4; (7,4) lies outside and keeps the blank image's white.
        sprite.drawAnimated(1, 0, 5, 5, g);   // the mirrored image, from palette set 1: blue
        assertEquals(0xFFFFFF, pixel(image, 4, 3));
        assertEquals(0x0000FF, pixel(image, 5, 3));
        assertEquals(0x0000FF, pixel(image, 6, 4));
        assertEquals(0xFFFFFF, pixel(image, 7, 4));
    }

    /** A MIDlet of its own class loader, whose resources come at most 100 bytes a read, as from a packed jar. */
    public static class PieceMidlet extends MIDlet {
        protected void startApp() { }
        protected void pauseApp() { }
        protected void destroyApp(boolean unconditional) { }
    }

    @Test
    public void spriteFileReadInPiecesGivesTheSameImages() throws Exception {
        // Only PieceMidlet is defined by this loader and all other classes come from the parent,
        // so the same PngImageCodec class reads resources through the capped stream.
        ClassLoader pieces = new ClassLoader(LevelTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(PieceMidlet.class.getName())) return super.loadClass(name, resolve);
                try {
                    InputStream in = getParent().getResourceAsStream(name + ".class");
                    ByteArrayOutputStream code = new ByteArrayOutputStream();
                    for (int b; (b = in.read()) != -1;) code.write(b);
                    return defineClass(name, code.toByteArray(), 0, code.size());
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(getParent().getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 100)); }
                };
            }
        };
        final Class<?> midletClass = pieces.loadClass(PieceMidlet.class.getName());
        final MIDlet[] midlet = new MIDlet[1];
        // made on a thread of its own, so that the game's MIDlet stays the test thread's one
        Thread maker = new Thread() { public void run() { try { midlet[0] = (MIDlet) midletClass.newInstance(); } catch (Exception e) { } } };
        maker.start();
        maker.join();

        Image[] whole = new PngImageCodec(Yamakasi.instance, "ywa", 0, null, false).images;
        Image[] read = new PngImageCodec(midlet[0], "ywa", 0, null, false).images;
        assertNotNull(read);
        // Images that are null in the whole read are skipped; every other one must match pixel for
        // pixel after the reads of at most 100 bytes.
        for (int i = 0; i < whole.length; i++) {
            if (whole[i] == null) continue;
            int w = whole[i].getWidth(), h = whole[i].getHeight();
            int[] a = new int[w * h], b = new int[w * h];
            whole[i].getRGB(a, 0, w, 0, 0, w, h);
            read[i].getRGB(b, 0, w, 0, 0, w, h);
            assertArrayEquals("image " + i, a, b);
        }
    }

    @Test
    public void encodedPngOfWholeDeflateBlocksDecodes() {
        // 255 x 256: two stored blocks of 128 lines, none left for the last block
        byte[] pixels = new byte[255 * 256];
        // i / 255 is the row, so even rows hold index 0 (red) and odd rows index 1 (blue): row 254
        // is red and row 255, the last, is blue.
        for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) (i / 255 % 2);
        Image image = PngImageCodec.encodePng(255, 256, (byte) 0, pixels,
                new byte[] {(byte) 255, 0, 0, 0, 0, (byte) 255}, null, false, false);
        assertEquals(255, image.getWidth());
        assertEquals(0xFF0000, pixel(image, 3, 254));
        assertEquals(0x0000FF, pixel(image, 3, 255));
    }
}
