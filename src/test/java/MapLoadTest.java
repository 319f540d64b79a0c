/*
 * Writes a one-block map file byte by byte into the test class path, loads it through the level
 * panel and checks the tile layers, object ids, solidity and triggers the loader built from it.
 * map() lays the bytes out in the order the loader reads them, so a change to the file format must
 * be mirrored there.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;

/** GameBase.loadMapData on a one-block map written by the test. */
public class MapLoadTest {

    @After
    public void tearDown() throws Exception {
        MidpTestSupport.stop();
    }

    /**
     * Writes the tile count, then for each tile its id and its cell packed as row times 16 plus
     * column: {1, 7, 10} gives bytes 1 and 167.
     */
    private static void layer(DataOutputStream out, int[][] tiles) throws Exception {
        out.writeShort(tiles.length);
        for (int[] t : tiles) { out.writeByte(t[0]); out.writeByte(t[2] * 16 + t[1]); }
        for (int i = 0; i < (tiles.length + 1) / 2; i++) out.writeByte(0);   // no height offsets
    }

    /** 16x16 cells of 16 px: ground on row 10, a half-height step at column 12 of row 9. */
    private static byte[] map() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0, 0, 1, 1, 16, 16, 16, 16, 0, 0, 0});
        out.writeShort(1);
        out.write(new byte[] {0, 0, 0, 0});
        layer(out, new int[][] {{3, 0, 0}});                               // back: tile 3 at 0,0
        int[][] ground = new int[16][];
        for (int c = 0; c < 16; c++) ground[c] = new int[] {1, c, 10};
        layer(out, ground);                                                // mid: tile 1 on row 10
        layer(out, new int[][] {{2, 5, 9}});                               // front: tile 2 at 5,9
        out.writeShort(0);
        out.writeShort(1); out.write(new byte[] {11, (byte) (9 * 16 + 7), 0, 0});   // object layer A
        out.writeShort(1); out.write(new byte[] {2, (byte) (9 * 16 + 2), 0, 0});    // object layer B
        // Eight bytes per row, each covering a pair of columns because c steps by two; row 10 is
        // all 0xFF, and the pair holding column 12 on row 9 gets 7.
        for (int row = 0; row < 16; row++)
            for (int c = 0; c < 16; c += 2)
                out.writeByte(row == 10 ? 0xFF : row == 9 && c == 12 ? 7 : 0);
        for (int row = 0; row < 16; row++)
            for (int b = 0; b < 2; b++)
                out.writeByte(row == 10 ? 0xFF : row == 9 && b == 1 ? 0x10 : 0);
        // Two triggers follow; in each, the fourth byte equals the number of shorts written after
        // it, 5 and 3.
        out.writeShort(2);
        out.write(new byte[] {4, 4, 9, 5}); for (int a : new int[] {0, 1, 0, 1, 0}) out.writeShort(a);
        out.write(new byte[] {8, 6, 9, 3}); for (int a : new int[] {5, 5, 2}) out.writeShort(a);
        out.writeShort(0);
        return bytes.toByteArray();
    }

    @Test
    public void mapBlocksLayersSolidityAndTriggers() throws Exception {
        MidpTestSupport.clearRecordStores();
        MainCanvas canvas = MidpTestSupport.start();
        // The emulator context resolves resources through the test class path, so the loader finds
        // the file here.
        File file = new File(new File(MapLoadTest.class.getResource("/").toURI()), "ytest");
        FileOutputStream out = new FileOutputStream(file);
        out.write(map());
        out.close();

        MainCanvas.lvlPanel.loadMapData("ytest");

        // Coordinates carry 10 fractional bits: a 16 px cell spans 16 << 10 = 16384, and n * t + 5
        // lies just inside cell n.
        int t = 16 << 10;
        assertEquals(1, GameBase.blockMap[0][0]);
        assertEquals(3, GameBase.backTiles[0][0][0]);
        assertEquals(1, GameBase.midTiles[0][7][10]);
        assertEquals(2, GameBase.frontTiles[0][5][9]);
        // Object ids read back one lower: the stored 11 becomes enemy 10 and the stored 2 becomes
        // item 1.
        assertEquals(10, GameBase.enemyIds[0][0]);
        assertEquals(1, GameBase.itemIds[0][0]);
        assertEquals(2, GameBase.itemTileX[0][0]);
        assertTrue(GameBase.usedTileIds[0] && GameBase.usedTileIds[1] && GameBase.usedBackTileIds[2]);

        assertTrue(GameBase.isBlocked(3 * t + 5, 10 * t + 5));
        assertFalse(GameBase.isBlocked(3 * t + 5, 9 * t + 5));
        // the half-height step blocks its lower half only
        assertTrue(GameBase.isBlocked(12 * t + 5, 9 * t + (12 << 10)));
        // Row 9 spans 9 * t to 10 * t; 3 px down is in its upper half, above the step, while 12 px
        // down, checked above, hits it.
        assertFalse(GameBase.isBlocked(12 * t + 5, 9 * t + (3 << 10)));
        assertEquals(0, MainCanvas.lvlPanel.countSolidBelow(3 * t, 9 * t + (15 << 10)));
        assertEquals(16, MainCanvas.lvlPanel.countSolidBelow(3 * t, 10 * t + (15 << 10)));

        assertEquals(2, GameBase.triggerCount);
        int waypoint = GameBase.getTriggerAt(4 * t + 5, 9 * t + 5);
        assertEquals(4, GameBase.triggerIds[waypoint]);
        assertEquals(1, GameBase.triggerArgs[waypoint][3]);
        int hazard = GameBase.getTriggerAt(6 * t + 5, 9 * t + 5);
        assertEquals(8, GameBase.triggerIds[hazard]);
        assertEquals(2, GameBase.triggerArgs[hazard][2]);
        assertEquals(0, GameBase.getTriggerAt(8 * t, 9 * t));
    }
}
