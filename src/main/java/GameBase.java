/*
 * Loads a binary level resource into per-block static arrays, builds the sprite sets and a
 * background colour ramp, then draws the level each frame. Drawing first moves and clamps a
 * camera, then draws the back tiles, the middle tiles, enemies, the front tiles with entity 0
 * placed among them, and finally items. World positions are fixed point with 10 fractional bits,
 * and nearly all state is static and shared. reset must run before loadLevel, because loadMapData
 * writes into the trigger arrays that reset allocates. addEntity must place entity 0 before the
 * first renderFrame. Subclasses react to trigger entry through onTriggerEntered.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameBase
{
    public boolean             slowMotion     = false;
    public boolean             showSolidTiles = false;
    public boolean             showDebugCrosshair = false;
    public static boolean      doubleSizeSprites = false;
    public static boolean      doubleBuffered      = false;
    public static Image        bufferImage      = null;
    public static Graphics     bufferGraphics  = null;
    public static Graphics     mainGraphics    = null;
    public static Yamakasi       game;
    public static int          screenWidth;
    public static int          screenHeight;
    /**
     * Screen size shifted left by 10, so it can be compared directly with camera and entity
     * coordinates.
     */
    public static int          screenWidthFx;
    public static int          screenHeightFx;
    public static boolean      loading    = false;
    public static int          pressedKey   = 0;
    public static int          releasedKey   = 0;
    /**
     * Band sizes for drawFade, given as a percentage of the screen height shifted left by 10; for
     * example 50 << 10 covers half the screen.
     */
    public static int          fadeTop = 0;
    public static int          fadeTopTarget     = 0;
    public static int          fadeBottom  = 0;
    public static int          fadeBottomTarget  = 0;
    /**
     * Set by startFade so that updateFade knows from which side an overshoot comes.
     */
    public static boolean            fadeTopGrowing = false;
    public static boolean      fadeBottomGrowing  = false;
    public static int          fadeColor  = 0;
    public static boolean      fadeActive       = false;
    public static int          fadeTime       = 0;
    public static int          playerOffsetX    = 0;
    public static int          playerOffsetY    = 0;
    public static boolean      cameraMoving    = false;
    public static boolean      keyDown         = false;
    public static int          speedBoost      = 0;
    /**
     * Loading progress: loadProgressBase sums the finished step sizes, loadStepSize weights the
     * current step, and loadStepProgress is zeroed whenever repaintScreen starts a new step.
     */
    public static int          loadStepSize       = 0;
    public static int          loadStepProgress     = 0;
    public static int          loadProgressBase      = 0;
    public long        lastFrameTime;
    public long            frameTime;
    /**
     * Time added per frame; advanceTicks turns every 10 accumulated units into one tickCount.
     */
    public static int          tickDelta       = 0;
    private static int         tickRemainder       = 0;
    public static int          tickCount;
    public static boolean      panning         = false;
    public static boolean      panQueued         = false;
    /**
     * Pan state: panX and panY are the current offset added to the focus, panTarget is where the
     * running pan ends, and the pending values hold a chained pan that starts when the current one
     * finishes.
     */
    public static int          panTicks        = 0;
    public static int          pendingPanX          = 0;
    public static int          pendingPanY          = 0;
    public static int          pendingPanTicks          = 0;
    public static int          panX     = 0;
    public static int          panY     = 0;
    public static boolean      clampToBounds          = false;
    public static int          gradientSteps           = 0;
    public static int          gradientBands           = 0;
    public static int          panTargetX          = 0;
    public static int          panTargetY          = 0;
    /**
     * Sixteen RGB triples from initGradient, indexed [step][0..2].
     */
    public static int          gradientColors[][];
    public static int            blockCols;
    public static int            blockRows;
    public static int            focusX;
    public static int            focusY;
    public static int            camX;
    public static int            camY;
    /**
     * Size of the level grid measured in blocks.
     */
    public static byte           mapBlocksX;
    public static byte           mapBlocksY;
    public static int            tileWidthFx;
    public static int            tileHeightFx;
    /**
     * One sixteenth of the tile height in pixels; height nibbles 0..15 are multiplied by it to get
     * pixels.
     */
    public static int            heightStep;
    public static int            heightStepFx;
    public static int            blockWidthFx;
    public static int            blockHeightFx;
    public static byte           spriteBaseX;
    public static byte           blockCount;
    public static short          tileWidth;
    public static short          tileHeight;
    public static int            spriteCount;
    /**
     * Fixed-point level edges that computeBounds fills and clampCamera enforces.
     */
    public static int            boundBottom;
    public static int            boundLeft;
    public static int            boundRight;
    /**
     * Indexed [gridX][gridY]; holds block number plus one, so 0 marks an empty grid cell.
     */
    public static byte[][]       blockMap;
    public static byte[]         blockX;
    public static byte[]         blockY;
    /**
     * Per-block tile data, each indexed [block][col][row] with col < blockCols and row <
     * blockRows; layer entries hold 1-based tile ids, and 0 means no tile.
     */
    public static byte[][][]     tileHeights;
    public static boolean[][][]  tileSolid;
    public static byte[][][]     backTiles;
    public static byte[][][]     midTiles;
    public static byte[][][]     frontTiles;
    public static byte[][][]     backOffsets;
    public static byte[][][]     midOffsets;
    public static byte[][][]     frontOffsets;
    /**
     * Per-block lists of enemies and items; the id, tile and offset arrays for one block share an
     * index.
     */
    public static byte[][]       enemyIds;
    public static byte[][]       itemIds;
    public static byte[][]       enemyTileX;
    public static byte[][]       itemTileX;
    public static byte[][]       enemyTileY;
    public static byte[][]       itemTileY;
    public static short[][]      enemyOffX;
    public static short[][]      itemOffX;
    public static short[][]      enemyOffY;
    public static short[][]      itemOffY;
    /**
     * Slot 1 draws middle and front tiles, slot 2 draws enemies and items, slot 3 draws back
     * tiles.
     */
    public static AnimatedSprite[]  sprites;
    /**
     * Set while the map is read; each is handed to the matching AnimatedSprite in loadSpriteSet
     * and dropped afterwards.
     */
    public static boolean[]      usedTileIds;
    public static boolean[]      usedObjectIds;
    public static boolean[]      usedBackTileIds;
    /**
     * Entity arrays have one slot, filled by addEntity; drawMapLayers treats slot 0 as the entity
     * it places among the front tiles.
     */
    public static int            entityCount;
    public static boolean[]      entityUsed;
    public static boolean[]      entityVisible;
    public static byte[]         entityAnimFrame;
    public static byte[]         entityAnim;
    public static int[]          entityAnimMode;
    public static int[]          entityX;
    public static int[]          entityY;
    public static AnimatedSprite[] entities;
    /**
     * Holds the trigger number, from 1 to triggerCount, at each cell that has a trigger, and 0
     * elsewhere; the arrays below are indexed by that number.
     */
    public static byte[][][]     triggerMap;
    public static byte[]         triggerIds;
    public static byte[]         triggerHits;
    public static boolean[]      triggerDone;
    public static byte[]         triggerLen;
    public static short[][]      triggerArgs;
    /**
     * Index most recently passed to enterTrigger; -1 after resetFlags.
     */
    public static int            currentTrigger       = 0;
    public static byte           triggerCount;
    /**
     * Per-block event records read by loadMapData.
     */
    public static byte[][]       eventKind;
    public static byte[][]       eventFlags;
    public static byte[][]       eventArg1;
    public static byte[][]       eventArg2;
    public static AnimatedSprite hudSprite    = null;
    /**
     * Scratch values that drawMapLayers writes while it walks the visible tiles.
     */
    public static int            tileX;
    public static int            tileXInBlock;
    public static int            screenX;
    public static int            tileY;
    public static int            tileYInBlock;
    public static int            blockIdx;
    public static int            playerTileX;
    public static int            playerW;
    public static int            playerTileY;
    public static int            playerH;

    static
    {
        new Random();
    }

    /**
     * Records the start time and the owning midlet, then derives the fixed-point screen size from
     * the pixel size.
     */
    public GameBase(Yamakasi midlet, int width, int height)
    {
        this.lastFrameTime = System.currentTimeMillis();
        this.frameTime = 0L;
        game = midlet;
        screenWidth = width;
        screenHeight = height;
        // world coordinates use 10 fractional bits
        screenWidthFx = screenWidth << 10;
        screenHeightFx = screenHeight << 10;
    }

    /**
     * Zeroes the tick counter and allocates fresh entity and trigger arrays; loadMapData writes
     * trigger slots, so this must run before loadLevel.
     */
    public final void reset()
    {
        tickCount = 0;
        initEntityArrays();
        initTriggerArrays();
    }

    /**
     * Drops references to all map, sprite and drawing data so the memory can be reclaimed; entity
     * 0's per-slot arrays other than entities keep their contents.
     */
    public static void clearMapData()
    {
        mainGraphics = null;
        bufferGraphics = null;
        bufferImage = null;
        tickCount = 0;
        blockMap = null;
        blockX = null;
        blockY = null;
        tileHeights = null;
        tileSolid = null;
        backTiles = null;
        midTiles = null;
        frontTiles = null;
        backOffsets = null;
        midOffsets = null;
        frontOffsets = null;
        enemyIds = null;
        itemIds = null;
        enemyTileX = null;
        enemyTileY = null;
        itemTileX = null;
        itemTileY = null;
        enemyOffX = null;
        itemOffX = null;
        enemyOffY = null;
        itemOffY = null;
        triggerMap = null;
        eventKind = null;
        eventFlags = null;
        eventArg1 = null;
        eventArg2 = null;
        sprites = null;
        // XOR of a value with itself sets spriteCount to 0.
        spriteCount ^= spriteCount;
        entities = null;
    }

    /**
     * Loads the map before the sprites, because loadMapData collects the used-id flags that
     * loadSpriteSet passes on. Each repaintScreen call moves the loading display forward. The HUD
     * sprite is built only the first time and is then kept across levels.
     */
    public final void loadLevel(String gameMap, String tileFrames, String tileIndex,
                                String objectFrames, String objectIndex, String backTileFrames,
                                String backTileIndex, String hudFrames, String hudIndex,
                                String itemFrames, String itemIndex, int gradTop, int gradBottom,
                                int parm1, int parm2, int parm3, int parm4, int parm5, int parm6,
                                String unusedBg1, String unusedBg2)
    {
        tickCount = 0;
        loadMapData(gameMap);
        loadSpriteSet(tileFrames, tileIndex, objectFrames, objectIndex, backTileFrames, backTileIndex);
        initGradient(gradTop, gradBottom, parm1, parm2, parm3, parm4, parm5, parm6);
        repaintScreen(100);
        if (hudSprite == null)
        {
            hudSprite = new AnimatedSprite(game, hudFrames, hudIndex, screenWidth, screenHeight,
                                           null, 0, 10, doubleSizeSprites);
        }
    }

    private static void initTriggerArrays()
    {
        // 100 slots, while loadMapData numbers triggers from 1, so a level can hold at most 99
        // triggers.
        triggerHits = new byte[100];
        triggerDone = new boolean[100];
        triggerIds = new byte[100];
        triggerLen = new byte[100];
        triggerArgs = new short[100][];
    }

    /**
     * Clears the hit counts and done flags; setting currentTrigger to -1 makes the next
     * enterTrigger fire for any index, including 0.
     */
    public static void resetFlags()
    {
        for (int i = 0; i < 100; ++i)
        {
            triggerHits[i] = 0;
            triggerDone[i] = false;
        }
        currentTrigger = -1;
    }

    /**
     * Fires only when the index differs from the last one, so repeated calls while standing in the
     * same cell do nothing. For example, calls with 3, 3, 5 give one hit each for 3 and 5 and two
     * callbacks. Passing 0, which getTriggerAt returns for no trigger, also counts as a change, so
     * re-entering trigger 3 afterwards fires again.
     */
    public final void enterTrigger(int newIndex)
    {
        if (newIndex != currentTrigger)
        {
            triggerDone[newIndex] = true;
            triggerHits[newIndex]++;
            currentTrigger = newIndex;
            onTriggerEntered(newIndex);
        }
    }

    public abstract void onTriggerEntered(int index);

    /**
     * Fills a bar whose width is width * percentage / 100, truncated; for example width 50 at 40
     * percent gives 20 pixels. With leftAlign false, x is the right edge and the bar grows
     * leftward.
     */
    public static void drawPercentBar(Graphics gfx, int x, int y, int width, int height,
                                      int color, int percentage, boolean leftAlign)
    {
        gfx.setColor(color);
        if (leftAlign)
        {
            gfx.fillRect(x, y, (width * percentage) / 100, height);
        }
        else
        {
            gfx.fillRect(x - (width * percentage) / 100, y,
                         (width * percentage) / 100, height);
        }
    }

    public static void drawGradientBar(Graphics gfx, int x, int y, int width, int height,
                                       int colorStart, int colorEnd, int percentage, boolean leftAlign)
    {
        // Splits each packed RGB colour into its red, green and blue channels using masks and
        // shifts.
        int startRed = (colorStart & 16711680) >> 16;
        int startGreen = (colorStart & '\uff00') >> 8;
        int startBlue = colorStart & 255;
        int endRed = (colorEnd & 16711680) >> 16;
        int endGreen = (colorEnd & '\uff00') >> 8;
        int endBlue = colorEnd & 255;
        // Draws one-pixel rows, each with its colour linearly interpolated. Row r gets start +
        // (end - start) * r / height, so the last row stops one step short of the end colour; for
        // example, red from 0 to 200 over 4 rows gives 0, 50, 100, 150.
        for (int row = 0; row < height; ++row)
        {
            gfx.setColor(startRed + ((endRed - startRed) * row) / height,
                         startGreen + ((endGreen - startGreen) * row) / height,
                         startBlue + ((endBlue - startBlue) * row) / height);
            if (leftAlign)
            {
                gfx.fillRect(x, y + row, (width * percentage) / 100, 1);
            }
            else
            {
                gfx.fillRect(x - (width * percentage) / 100, y + row,
                             (width * percentage) / 100, 1);
            }
        }
    }

    /**
     * Allocates single-slot arrays, so addEntity accepts exactly one entity until clearEntities.
     */
    private static void initEntityArrays()
    {
        entities = new AnimatedSprite[1];
        entityAnimFrame = new byte[1];
        entityAnim = new byte[1];
        entityAnimMode = new int[1];
        entityUsed = new boolean[1];
        entityVisible = new boolean[1];
        entityX = new int[1];
        entityY = new int[1];
    }

    /**
     * Builds the object, tile and back-tile sprite sets into slots 2, 1 and 3. Each set receives
     * the used-id flags that loadMapData filled, and the flags are released right after. The
     * repaintScreen calls between steps advance the loading display with weights 200, 200, 100 and
     * 200.
     */
    private void loadSpriteSet(String tileFrames, String tileIndex, String objectFrames, String objectIndex,
                               String backTileFrames, String backTileIndex)
    {
        spriteCount = 4;
        sprites = new AnimatedSprite[spriteCount + 1];
        repaintScreen(200);
        sprites[2] = new AnimatedSprite(game, objectFrames, objectIndex, screenWidth, screenHeight,
                                        usedObjectIds, 0, 10, doubleSizeSprites);
        usedObjectIds = null;
        repaintScreen(200);
        sprites[1] = new AnimatedSprite(game, tileFrames, tileIndex, screenWidth, screenHeight,
                                        usedTileIds, 0, 10, doubleSizeSprites);
        usedTileIds = null;
        repaintScreen(100);
        sprites[3] = new AnimatedSprite(game, backTileFrames, backTileIndex, screenWidth, screenHeight,
                                        usedBackTileIds, 0, 10, doubleSizeSprites);
        usedBackTileIds = null;
        repaintScreen(200);
    }

    private static void initGradient(int topColor, int bottomColor, int parm1, int parm2, int parm3,
                                     int parm4, int parm5, int parm6)
    {
        // Splits both colours into channels for the ramp.
        int startRed = (topColor & 16711680) >> 16;
        int startGreen = (topColor & '\uff00') >> 8;
        int startBlue = topColor & 255;
        int endRed = (bottomColor & 16711680) >> 16;
        int endGreen = (bottomColor & '\uff00') >> 8;
        int endBlue = bottomColor & 255;
        gradientSteps = 16;
        // Number of screen bands of height screenHeight / 16, plus one to cover the remainder; for
        // example, a height of 240 gives 16.
        gradientBands = screenHeight / gradientSteps;
        gradientBands++;
        gradientColors = new int[gradientSteps][3];
        // Step s gets start + (end - start) * s / 16, so step 0 is exactly the top colour;
        // clearBackground uses that step.
        for (int step = 0; step < gradientSteps; ++step)
        {
            gradientColors[step][0] = startRed + ((endRed - startRed) * step) / gradientSteps;
            gradientColors[step][1] = startGreen + ((endGreen - startGreen) * step) / gradientSteps;
            gradientColors[step][2] = startBlue + ((endBlue - startBlue) * step) / gradientSteps;
        }
    }

    /**
     * Finds fixed-point level edges from the blocks at the extreme grid positions. Because of >=,
     * a later block at the same extreme grid position rescans and overrides the earlier one. For
     * bottom, the scan keeps the last row that contains a back tile. For right, it keeps the last
     * column with a middle or front tile. For left, the column loop runs downward, so it ends on
     * the lowest such column.
     */
    public static void computeBounds(String map)
    {
        byte bottomBlockY = 0;
        int bottomRow = 0;
        byte leftBlockX = mapBlocksX;
        int leftCol = 0;
        byte rightBlockX = 0;
        int rightCol = 0;
        for (int block = 0; block < blockCount; ++block)
        {
            if (blockY[block] >= bottomBlockY)
            {
                bottomBlockY = blockY[block];
                for (int row = 0; row < blockRows; ++row)
                {
                    for (int col = 0; col < blockCols; ++col)
                    {
                        if (backTiles[block][col][row] != 0)
                        {
                            bottomRow = row;
                            break;
                        }
                    }
                }
            }
            if (blockX[block] >= rightBlockX)
            {
                rightBlockX = blockX[block];
                for (int col = 0; col < blockCols; ++col)
                {
                    for (int row = 0; row < blockRows; ++row)
                    {
                        if (midTiles[block][col][row] != 0 || frontTiles[block][col][row] != 0)
                        {
                            rightCol = col;
                            break;
                        }
                    }
                }
            }
            if (blockX[block] <= leftBlockX)
            {
                leftBlockX = blockX[block];
                for (int col = blockCols - 1; col >= 0; --col)
                {
                    for (int row = 0; row < blockRows; ++row)
                    {
                        if (midTiles[block][col][row] != 0 || frontTiles[block][col][row] != 0)
                        {
                            leftCol = col;
                            break;
                        }
                    }
                }
            }
        }
        // Each index is advanced by one tile, so the edge lands after that row or column. For
        // example, blockRows 16, tileHeight 16, bottom block 2 and row 9 give (2 * 256 + 10 * 16)
        // << 10, which is 672 pixels.
        bottomRow++;
        boundBottom = bottomBlockY * blockHeightFx + bottomRow * tileHeightFx;
        rightCol++;
        boundRight = rightBlockX * blockWidthFx + rightCol * tileWidthFx;
        leftCol++;
        boundLeft = leftBlockX * blockWidthFx + leftCol * tileWidthFx;
        if (map.compareTo("y05") == 0)
        {
            return;
        }
        else if (map.compareTo("y07") == 0)
        {
            return;
        }
        else if (map.compareTo("y08") == 0)
        {
            return;
        }
        else if (map.compareTo("y13") == 0)
        {
            return;
        }
        map.compareTo("y14");
    }

    /**
     * Reads a big-endian binary map. The header holds the grid size, the block size, the tile size
     * and spriteBaseX, plus several skipped bytes. Each block record follows, containing three
     * tile layers with packed height offsets, a skipped 4-byte-per-entry section, enemies, items,
     * height nibbles, solid bits, triggers and events. Any exception ends reading and closes the
     * streams, and the arrays keep whatever was read so far. computeBounds runs in every case.
     */
    public final void loadMapData(String mapResource)
    {
        triggerCount = 0;
        InputStream is = null;
        DataInputStream dis = null;
        usedTileIds = new boolean[256];
        usedObjectIds = new boolean[256];
        usedBackTileIds = new boolean[256];
        for (int id = 0; id < 256; ++id)
        {
            usedBackTileIds[id] = usedTileIds[id] = usedObjectIds[id] = false;
        }
        try
        {
            is = game.getClass().getResourceAsStream(mapResource);
            dis = new DataInputStream(is);
            dis.readByte();
            dis.readByte();
            mapBlocksX = dis.readByte();
            mapBlocksY = dis.readByte();
            blockCols = dis.readByte();
            blockRows = dis.readByte();
            tileWidth = dis.readByte();
            tileHeight = dis.readByte();
            // For example, tileHeight 32 gives heightStep 2, so offset nibbles 0..15 map to 0..30
            // pixels.
            heightStep = tileHeight >> 4;
            heightStepFx = heightStep << 10;
            dis.readByte();
            spriteBaseX = dis.readByte();
            dis.readByte();
            // Stored in a byte, so a count above 127 becomes negative.
            blockCount = (byte) dis.readShort();
            tileWidthFx = tileWidth << 10;
            tileHeightFx = tileHeight << 10;
            // Fixed-point size of a whole block; for example, 16 columns of 16-pixel tiles gives
            // 256 << 10.
            blockWidthFx = (tileWidth * blockCols) << 10;
            blockHeightFx = (tileHeight * blockRows) << 10;
            blockMap = new byte[mapBlocksX][mapBlocksY];
            blockX = new byte[blockCount];
            blockY = new byte[blockCount];
            tileHeights = new byte[blockCount][blockCols][blockRows];
            tileSolid = new boolean[blockCount][blockCols][blockRows];
            backTiles = new byte[blockCount][blockCols][blockRows];
            midTiles = new byte[blockCount][blockCols][blockRows];
            frontTiles = new byte[blockCount][blockCols][blockRows];
            backOffsets = new byte[blockCount][blockCols][blockRows];
            midOffsets = new byte[blockCount][blockCols][blockRows];
            frontOffsets = new byte[blockCount][blockCols][blockRows];
            enemyIds = new byte[blockCount][];
            itemIds = new byte[blockCount][];
            enemyTileX = new byte[blockCount][];
            itemTileX = new byte[blockCount][];
            enemyTileY = new byte[blockCount][];
            itemTileY = new byte[blockCount][];
            enemyOffX = new short[blockCount][];
            itemOffX = new short[blockCount][];
            enemyOffY = new short[blockCount][];
            itemOffY = new short[blockCount][];
            triggerMap = new byte[blockCount][blockCols][blockRows];
            eventKind = new byte[blockCount][];
            eventFlags = new byte[blockCount][];
            eventArg1 = new byte[blockCount][];
            eventArg2 = new byte[blockCount][];
            for (int blockNum = 0; blockNum < blockCount; ++blockNum)
            {
                dis.readByte();
                dis.readByte();
                byte gridX = dis.readByte();
                byte gridY = dis.readByte();
                // Stores the number plus one so that 0 can mean an empty grid cell.
                blockMap[gridX][gridY] = (byte) (blockNum + 1);
                blockX[blockNum] = gridX;
                blockY[blockNum] = gridY;
                short count = dis.readShort();
                for (int entry = 0; entry < count; ++entry)
                {
                    byte tileIndex = dis.readByte();
                    // The cell is read unsigned, 0..255, row-major within the block; for example,
                    // with 16 columns, cell 37 is column 5, row 2.
                    short cell = (short) dis.readUnsignedByte();
                    byte col = (byte) (cell % blockCols);
                    byte row = (byte) (cell / blockCols);
                    backTiles[blockNum][col][row] = tileIndex;
                    // Tile ids are 1-based, so id n marks flag n - 1.
                    usedBackTileIds[(tileIndex & 255) - 1] = true;
                }
                // height offsets are packed two per byte, low nibble first
                int backOffsetState = 0;
                int packedOffsets = 0;
                for (int row = 0; row < blockRows; ++row)
                {
                    for (int col = 0; col < blockCols; ++col)
                    {
                        // Only cells holding a tile consume a nibble, visited row by row and then
                        // column by column. The file must list offsets in that order; for example,
                        // three tiled cells use two bytes, and the second byte's high nibble is
                        // ignored.
                        if (backTiles[blockNum][col][row] != 0)
                        {
                            if (backOffsetState == 0)
                            {
                                packedOffsets = dis.readUnsignedByte();
                                backOffsets[blockNum][col][row] = (byte) ((packedOffsets & 15) * heightStep);
                                backOffsetState = 1;
                            }
                            else
                            {
                                // Second cell of the pair takes the high nibble of the byte read
                                // for the first.
                                backOffsets[blockNum][col][row] = (byte) (((packedOffsets & 240) >> 4) * heightStep);
                                backOffsetState = 0;
                            }
                        }
                    }
                }
                count = dis.readShort();
                for (int entry = 0; entry < count; ++entry)
                {
                    byte tileIndex = dis.readByte();
                    short cell = (short) dis.readUnsignedByte();
                    byte col = (byte) (cell % blockCols);
                    byte row = (byte) (cell / blockCols);
                    midTiles[blockNum][col][row] = tileIndex;
                    usedTileIds[(tileIndex & 255) - 1] = true;
                }
                int midOffsetState = 0;
                for (int row = 0; row < blockRows; ++row)
                {
                    for (int col = 0; col < blockCols; ++col)
                    {
                        if (midTiles[blockNum][col][row] != 0)
                        {
                            if (midOffsetState == 0)
                            {
                                packedOffsets = dis.readUnsignedByte();
                                midOffsets[blockNum][col][row] = (byte) ((packedOffsets & 15) * heightStep);
                                midOffsetState = 1;
                            }
                            else
                            {
                                midOffsets[blockNum][col][row] = (byte) (((packedOffsets & 240) >> 4) * heightStep);
                                midOffsetState = 0;
                            }
                        }
                    }
                }
                count = dis.readShort();
                for (int entry = 0; entry < count; ++entry)
                {
                    byte tileIndex = dis.readByte();
                    short cell = (short) dis.readUnsignedByte();
                    byte col = (byte) (cell % blockCols);
                    byte row = (byte) (cell / blockCols);
                    frontTiles[blockNum][col][row] = tileIndex;
                    usedTileIds[(tileIndex & 255) - 1] = true;
                }
                int frontOffsetState = 0;
                for (int row = 0; row < blockRows; ++row)
                {
                    for (int col = 0; col < blockCols; ++col)
                    {
                        if (frontTiles[blockNum][col][row] != 0)
                        {
                            if (frontOffsetState == 0)
                            {
                                packedOffsets = dis.readUnsignedByte();
                                frontOffsets[blockNum][col][row] = (byte) ((packedOffsets & 15) * heightStep);
                                frontOffsetState = 1;
                            }
                            else
                            {
                                frontOffsets[blockNum][col][row] = (byte) (((packedOffsets & 240) >> 4) * heightStep);
                                frontOffsetState = 0;
                            }
                        }
                    }
                }
                // Entries of four bytes each, read and discarded.
                short skipEntities = dis.readShort();
                for (int entry = 0; entry < skipEntities; ++entry)
                {
                    dis.readByte();
                    dis.readUnsignedByte();
                    dis.readByte();
                    dis.readByte();
                }
                count = dis.readShort();
                enemyIds[blockNum] = new byte[count];
                enemyTileX[blockNum] = new byte[count];
                enemyTileY[blockNum] = new byte[count];
                enemyOffX[blockNum] = new short[count];
                enemyOffY[blockNum] = new short[count];
                for (int entry = 0; entry < count; ++entry)
                {
                    // File ids are 1-based and stored 0-based; a file id of 0 becomes -1, which
                    // drawSprites skips, and its & 255 mask marks flag 255.
                    enemyIds[blockNum][entry] = (byte) (dis.readByte() - 1);
                    short cell = (short) dis.readUnsignedByte();
                    byte col = (byte) (cell % blockCols);
                    byte row = (byte) (cell / blockCols);
                    usedObjectIds[enemyIds[blockNum][entry] & 255] = true;
                    enemyTileX[blockNum][entry] = col;
                    enemyTileY[blockNum][entry] = row;
                    // Signed pixel offsets from the tile corner, widened to short.
                    enemyOffX[blockNum][entry] = dis.readByte();
                    enemyOffY[blockNum][entry] = dis.readByte();
                }
                count = dis.readShort();
                itemIds[blockNum] = new byte[count];
                itemTileX[blockNum] = new byte[count];
                itemTileY[blockNum] = new byte[count];
                itemOffX[blockNum] = new short[count];
                itemOffY[blockNum] = new short[count];
                for (int entry = 0; entry < count; ++entry)
                {
                    itemIds[blockNum][entry] = (byte) (dis.readByte() - 1);
                    short cell = (short) dis.readUnsignedByte();
                    byte col = (byte) (cell % blockCols);
                    byte row = (byte) (cell / blockCols);
                    usedObjectIds[itemIds[blockNum][entry] & 255] = true;
                    itemTileX[blockNum][entry] = col;
                    itemTileY[blockNum][entry] = row;
                    itemOffX[blockNum][entry] = dis.readByte();
                    itemOffY[blockNum][entry] = dis.readByte();
                }
                int row = 0;
                int col = 0;
                // 128 bytes, each holding two cells low nibble first, cover 256 cells, for example
                // a 16 by 16 block. The row advances when the column reaches blockCols.
                for (int entry = 0; entry < 128; ++entry)
                {
                    int heightByte = dis.readUnsignedByte();
                    int lowNibble = heightByte & 15;
                    int highNibble = (heightByte >> 4) & 15;
                    tileHeights[blockNum][col++][row] = (byte) lowNibble;
                    tileHeights[blockNum][col++][row] = (byte) highNibble;
                    if (col == blockCols)
                    {
                        col = 0;
                        ++row;
                    }
                }
                row = 0;
                col = 0;
                // 32 bytes of 8 bits cover 256 cells, bit 0 first. The row advances only after a
                // whole byte, so each row must span a multiple of 8 columns.
                for (int entry = 0; entry < 32; ++entry)
                {
                    int solidByte = dis.readUnsignedByte();
                    for (int bit = 0; bit < 8; ++bit)
                    {
                        if ((solidByte & (1 << bit)) != 0)
                        {
                            tileSolid[blockNum][col++][row] = true;
                        }
                        else
                        {
                            tileSolid[blockNum][col++][row] = false;
                        }
                    }
                    if (col == blockCols)
                    {
                        col = 0;
                        ++row;
                    }
                }
                // Trigger numbers run across all blocks of the level and start at 1 because of the
                // pre-increment. triggerMap stores that number at the trigger's cell, and the
                // arguments are kept as shorts.
                short triggerTotal = dis.readShort();
                for (int t = 0; t < triggerTotal; ++t)
                {
                    byte triggerId = dis.readByte();
                    byte trigCol = dis.readByte();
                    byte trigRow = dis.readByte();
                    byte len = dis.readByte();
                    int trigger = ++triggerCount;
                    triggerHits[trigger] = 0;
                    triggerDone[trigger] = false;
                    triggerIds[trigger] = triggerId;
                    triggerLen[trigger] = len;
                    // With a length of 0, triggerArgs for that trigger stays null.
                    if (len > 0)
                    {
                        triggerArgs[trigger] = new short[len];
                    }
                    triggerMap[blockNum][trigCol][trigRow] = (byte) trigger;
                    for (int i = 0; i < len; ++i)
                    {
                        triggerArgs[trigger][i] = dis.readShort();
                    }
                }
                // Each event has a kind, two byte arguments and a length-prefixed list of shorts;
                // the list is read and discarded.
                short eventCount = dis.readShort();
                eventKind[blockNum] = new byte[eventCount];
                eventArg1[blockNum] = new byte[eventCount];
                eventArg2[blockNum] = new byte[eventCount];
                eventFlags[blockNum] = new byte[eventCount];
                for (int i = 0; i < eventCount; ++i)
                {
                    eventKind[blockNum][i] = dis.readByte();
                    eventArg1[blockNum][i] = dis.readByte();
                    eventArg2[blockNum][i] = dis.readByte();
                    byte listLen = dis.readByte();
                    for (int k = 0; k < listLen; ++k)
                    {
                        dis.readShort();
                    }
                }
            }
            dis.close();
            dis = null;
            is = null;
        }
        catch (Exception e)
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (Exception ex)
                {
                }
            }
            if (dis != null)
            {
                try
                {
                    dis.close();
                }
                catch (Exception ex2)
                {
                }
            }
        }
        computeBounds(mapResource);
    }

    /**
     * Takes fixed-point world coordinates and returns the trigger number at that cell, or 0 for an
     * empty block or no trigger. The coordinates must fall inside the grid, or the blockMap lookup
     * throws.
     */
    public static int getTriggerAt(int x, int y)
    {
        byte blockIndex = blockMap[x / blockWidthFx][y / blockHeightFx];
        if (blockIndex == 0 || blockIndex > triggerMap.length)
        {
            return 0;
        }
        return triggerMap[blockIndex - 1][(x / tileWidthFx) % blockCols]
        [(y / tileHeightFx) % blockRows];
    }

    /**
     * Takes a fixed-point point and splits the pixel row inside its tile into 16 levels, 15 at the
     * tile top and 0 at the bottom. The point is blocked when the tile is solid and its height
     * nibble reaches that level. For example, with tileHeight 32 and the point 20 pixels into the
     * tile, the level is 15 - 10 = 5, so a solid height of 7 blocks and a height of 4 does not.
     * Points outside an occupied block are never blocked.
     */
    public static boolean isBlocked(int worldX, int worldY)
    {
        int blockX = worldX / blockWidthFx;
        int blockY = worldY / blockHeightFx;
        int tileX = (worldX / tileWidthFx) % blockCols;
        int tileY = (worldY / tileHeightFx) % blockRows;
        int blockIndex = blockMap[blockX][blockY];
        if (blockIndex == 0)
        {
            return false;
        }
        blockIndex--;
        int heightLevel = 15 - ((worldY >> 10) % tileHeight) / heightStep;
        if (tileSolid[blockIndex][tileX][tileY])
        {
            if (tileHeights[blockIndex][tileX][tileY] >= heightLevel)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Steps the point upward one height step at a time, as worldY decreases, while it stays
     * blocked, and returns the number of steps; 0 means the point was already free.
     */
    public final int countSolidBelow(int worldX, int worldY)
    {
        int depth = 0;
        while (isBlocked(worldX, worldY))
        {
            worldY -= heightStepFx;
            depth++;
        }
        return depth;
    }

    /**
     * Carries the remainder between calls. With tickDelta 25, the first call yields 2 ticks and
     * leaves 5; the next leaves 30, yields 3 ticks and leaves 0. Each tick also advances
     * tickCount.
     */
    public static int advanceTicks()
    {
        int accumulated = 0;
        tickRemainder += tickDelta;
        for (; tickRemainder >= 10; accumulated++)
        {
            tickRemainder -= 10;
            ++tickCount;
        }
        return accumulated;
    }

    /**
     * Closes the previous loading step by adding its size to the base, starts a new step of the
     * given size with zero progress, and repaints synchronously; serviceRepaints waits until the
     * paint has run.
     */
    public static void repaintScreen(int stepSize)
    {
        loadProgressBase += loadStepSize;
        loadStepSize = stepSize;
        loadStepProgress ^= loadStepProgress;
        PngImageCodec.percent ^= PngImageCodec.percent;
        game.mainCanvas.repaint();
        game.mainCanvas.serviceRepaints();
    }

    /**
     * An interruption simply ends the sleep early.
     */
    public static void sleepMillis(int duration)
    {
        try
        {
            Thread.sleep(duration);
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Coordinates are fixed point, shifted left by 10.
     */
    public static void setPosition(int index, int x, int y)
    {
        entityX[index] = x;
        entityY[index] = y;
    }

    /**
     * Adds only while the single slot is free, so later calls are ignored until clearEntities; the
     * new entity starts at animation 0, frame 0.
     */
    public static void addEntity(String frames, String index, int palette)
    {
        if (entityCount < 1)
        {
            entityAnimFrame[entityCount] = 0;
            entityAnim[entityCount] = 0;
            entityAnimMode[entityCount] = 0;
            entities[entityCount++] = new AnimatedSprite(game, frames, index,
                    screenWidth, screenHeight,
                    null, palette, 10, doubleSizeSprites);
        }
    }

    public final void clearEntities()
    {
        entityCount = 0;
        entities = null;
        initEntityArrays();
    }

    /**
     * Puts the entity at the screen centre; for example, a 176-pixel-wide screen sets focusX to
     * entityX minus 88 << 10.
     */
    public static void centerCameraOn(int index)
    {
        focusX = entityX[index] - (screenWidthFx >> 1);
        focusY = entityY[index] - (screenHeightFx >> 1);
    }

    /**
     * The camera is focus plus pan. With clamping on, only the bottom, right and left edges are
     * limited. When the level is narrower than the screen, the right clamp applies and the left
     * one is not checked.
     */
    public static void clampCamera()
    {
        camX = focusX + panX;
        camY = focusY + panY;
        if (clampToBounds)
        {
            if (camY + screenHeightFx > boundBottom)
            {
                camY = boundBottom - screenHeightFx;
            }
            if (camX + screenWidthFx > boundRight)
            {
                camX = boundRight - screenWidthFx;
            }
            else if (camX < boundLeft)
            {
                camX = boundLeft;
            }
        }
    }

    /**
     * Converts screen percentages to fixed-point pan offsets; for example, 50 percent of 176
     * pixels gives 88 << 10.
     */
    public final void smoothPanTo(int xPercent, int yPercent, int ticks)
    {
        setCameraTarget(screenWidthFx * xPercent / 100,
                        screenHeightFx * yPercent / 100, ticks);
    }

    /**
     * With ticks of 0 or less the pan jumps at once and stops; otherwise updateCamera moves it
     * over that many ticks. In both cases any chained pan is dropped.
     */
    public static void setCameraTarget(int x, int y, int ticks)
    {
        if (ticks <= 0)
        {
            panX = x;
            panTargetX = x;
            panY = y;
            panTargetY = y;
            panTicks ^= panTicks;
            panning = false;
        }
        else
        {
            panTargetX = x;
            panTargetY = y;
            panTicks = ticks;
            panning = true;
        }
        panQueued = false;
    }

    /**
     * Sets the first leg like setCameraTarget and queues the chain values; updateCamera starts the
     * queued leg when the first one ends.
     */
    public static void setCameraTween(int x, int y, int ticks,
                                      int chainX, int chainY, int chainTicks)
    {
        if (ticks <= 0)
        {
            panX = x;
            panY = y;
            panTicks ^= panTicks;
        }
        else
        {
            panTicks = ticks;
            panning = true;
            panTargetX = x;
            panTargetY = y;
        }
        pendingPanX = chainX;
        pendingPanY = chainY;
        pendingPanTicks = chainTicks;
        panQueued = true;
    }

    public final void smoothPanToPercent(int xPercent, int yPercent, int ticks,
                                         int chainXPercent, int chainYPercent, int chainTicks)
    {
        setCameraTween(screenWidthFx * xPercent / 100, screenHeightFx * yPercent / 100,
                       ticks, screenWidthFx * chainXPercent / 100,
                       screenHeightFx * chainYPercent / 100, chainTicks);
    }

    /**
     * Nothing moves while screenState is 0. Each frame subtracts tickDelta from the remaining
     * ticks and moves the pan by the remaining distance divided by the frames left. For example,
     * from 0 to 300 over 30 ticks at tickDelta 10, panX goes to 150, then 300, then the run ends.
     * At the end a queued pan starts, and otherwise panning and cameraMoving are cleared.
     */
    private void updateCamera()
    {
        if (MainCanvas.screenState == 0)
        {
            return;
        }
        if (panning && tickDelta > 0)
        {
            if (panTicks <= 0)
            {
                panX = panTargetX;
                panY = panTargetY;
                if (panQueued)
                {
                    panning = true;
                    panQueued = false;
                    setCameraTarget(pendingPanX, pendingPanY, pendingPanTicks);
                }
                else
                {
                    panning = false;
                    cameraMoving = false;
                }
            }
            else
            {
                panTicks -= tickDelta;
                int steps = panTicks / tickDelta;
                if (steps <= 0)
                {
                    panX = panTargetX;
                    panY = panTargetY;
                    if (panQueued)
                    {
                        panning = true;
                        panQueued = false;
                        setCameraTarget(pendingPanX, pendingPanY, pendingPanTicks);
                    }
                    else
                    {
                        panning = false;
                        cameraMoving = false;
                    }
                }
                else
                {
                    panX += (panTargetX - panX) / steps;
                    panY += (panTargetY - panY) / steps;
                }
            }
        }
    }

    /**
     * The camera must be updated and clamped before any layer uses camX and camY.
     */
    public final void renderFrame(Graphics gfx)
    {
        gfx.setClip(0, 0, screenWidth, screenHeight);
        updateCamera();
        clampCamera();
        clearBackground(gfx);
        drawMapLayers(gfx);
    }

    public final void drawMapLayers(Graphics gfx)
    {
        // Visible tiles, plus the loops from -1 to this value inclusive, cover partial tiles at
        // both edges; for example, 176 pixels of 16-pixel tiles walks columns -1..12.
        int visibleWidth = screenWidth / tileWidth + 1;
        int visibleHeight = screenHeight / tileHeight + 1;
        int originX = (camX >> 10) / tileWidth;
        int originY = (camY >> 10) / tileHeight;
        int col;
        int row;
        // Walks from the right column to the left and the bottom row to the top, so later tiles in
        // that order overlap earlier ones.
        for (col = visibleWidth; col >= -1; col--)
        {
            tileX = originX + col;
            if (tileX < 0 || tileX >= mapBlocksX * blockCols)
            {
                continue;
            }
            tileXInBlock = tileX % blockCols;
            screenX = tileX * tileWidth - (camX >> 10);
            for (row = visibleHeight; row >= -1; row--)
            {
                tileY = originY + row;
                if (tileY < 0 || tileY >= mapBlocksY * blockRows)
                {
                    continue;
                }
                blockIdx = blockMap[tileX / blockCols][tileY / blockRows] - 1;
                if (blockIdx <= -1)
                {
                    continue;
                }
                tileYInBlock = tileY % blockRows;
                if (backTiles[blockIdx][tileXInBlock][tileYInBlock] != 0)
                {
                    sprites[3].drawTile((backTiles[blockIdx][tileXInBlock][tileYInBlock] - 1) & 255,
                                        screenX, tileY * tileHeight - (camY >> 10)
                                        + backOffsets[blockIdx][tileXInBlock][tileYInBlock], gfx);
                }
            }
        }
        for (col = visibleWidth; col >= -1; col--)
        {
            tileX = originX + col;
            if (tileX < 0 || tileX >= mapBlocksX * blockCols)
            {
                continue;
            }
            tileXInBlock = tileX % blockCols;
            screenX = tileX * tileWidth - (camX >> 10);
            for (row = visibleHeight; row >= -1; row--)
            {
                tileY = originY + row;
                if (tileY < 0 || tileY >= mapBlocksY * blockRows)
                {
                    continue;
                }
                blockIdx = blockMap[tileX / blockCols][tileY / blockRows] - 1;
                if (blockIdx <= -1)
                {
                    continue;
                }
                tileYInBlock = tileY % blockRows;
                if (midTiles[blockIdx][tileXInBlock][tileYInBlock] != 0)
                {
                    sprites[1].drawTile((midTiles[blockIdx][tileXInBlock][tileYInBlock] - 1) & 255,
                                        screenX, tileY * tileHeight - (camY >> 10)
                                        + midOffsets[blockIdx][tileXInBlock][tileYInBlock], gfx);
                }
            }
        }
        for (int block = 0; block < blockCount; ++block)
        {
            drawSprites(gfx, block);
        }
        // The reference point of entity 0 is its position plus the current frame size plus
        // playerOffset.
        playerW = entities[0].getWidth(entityAnim[0], entityAnimFrame[0]);
        playerH = entities[0].getHeight(entityAnim[0], entityAnimFrame[0]);
        playerW += playerOffsetX;
        playerH += playerOffsetY;
        playerTileX = (entityX[0] >> 10) + playerW;
        playerTileX /= tileWidth;
        playerTileX--;
        playerTileY = (entityY[0] >> 10) + playerH;
        playerTileY /= tileHeight;
        // The row is recomputed after subtracting the front-tile offset under the point, so a
        // raised front tile moves the entity into the row it visually stands on.
        playerTileY = (entityY[0] >> 10) + playerH
                      - getDecorAt(playerTileX, playerTileY);
        playerTileY /= tileHeight;
        for (col = visibleWidth; col >= -1; col--)
        {
            tileX = originX + col;
            if (tileX < 0 || tileX >= mapBlocksX * blockCols)
            {
                continue;
            }
            tileXInBlock = tileX % blockCols;
            screenX = tileX * tileWidth - (camX >> 10);
            for (row = visibleHeight; row >= -1; row--)
            {
                tileY = originY + row;
                // Tested before the row bounds check, so the entity is drawn even on a row outside
                // the map. It is drawn before the front tile of its own cell, so that tile and
                // those drawn after it cover the entity.
                if (tileX == playerTileX && tileY == playerTileY)
                {
                    drawEntity(0, gfx);
                }
                if (tileY < 0 || tileY >= mapBlocksY * blockRows)
                {
                    continue;
                }
                blockIdx = blockMap[tileX / blockCols][tileY / blockRows] - 1;
                if (blockIdx <= -1)
                {
                    continue;
                }
                tileYInBlock = tileY % blockRows;
                if (frontTiles[blockIdx][tileXInBlock][tileYInBlock] != 0)
                {
                    sprites[1].drawTile((frontTiles[blockIdx][tileXInBlock][tileYInBlock] - 1) & 255,
                                        screenX, tileY * tileHeight - (camY >> 10)
                                        + frontOffsets[blockIdx][tileXInBlock][tileYInBlock], gfx);
                }
            }
        }
        for (int block = 0; block < blockCount; ++block)
        {
            drawOverlays(gfx, block);
        }
        // The flag starts from the column parity and flips per drawn cell, alternating colours in
        // the solid-tile overlay.
        boolean toggle = (originX % 2) == 0;
        if (showSolidTiles)
        {
            int yOffset = -2;
            while (yOffset < visibleHeight)
            {
                int xOffset = visibleWidth;
                while (xOffset >= -5)
                {
                    drawSolidTile(gfx, originX + xOffset, originY + yOffset, toggle);
                    toggle = !toggle;
                    xOffset--;
                }
                yOffset++;
            }
        }
        if (showDebugCrosshair)
        {
            gfx.setColor(-256);
            gfx.setStrokeStyle(1);
            // Shift binds looser than minus, so each coordinate is (entity - camera) >> 10 in
            // screen pixels. The first cross marks the entity origin and the second marks the
            // reference point, each arm 20 pixels long.
            gfx.drawLine(entityX[0] - camX >> 10, (entityY[0] - camY >> 10) - 20,
                         entityX[0] - camX >> 10, (entityY[0] - camY >> 10) + 20);
            gfx.drawLine((entityX[0] - camX >> 10) - 20, entityY[0] - camY >> 10,
                         (entityX[0] - camX >> 10) + 20, entityY[0] - camY >> 10);
            gfx.setColor(-65536);
            gfx.drawLine((entityX[0] - camX >> 10) + playerW,
                         (entityY[0] - camY >> 10) - 20 + playerH,
                         (entityX[0] - camX >> 10) + playerW,
                         (entityY[0] - camY >> 10) + 20 + playerH);
            gfx.drawLine((entityX[0] - camX >> 10) - 20 + playerW,
                         (entityY[0] - camY >> 10) + playerH,
                         (entityX[0] - camX >> 10) + 20 + playerW,
                         (entityY[0] - camY >> 10) + playerH);
        }
    }

    public static void drawFade(Graphics gfx)
    {
        if (fadeBottom == 0 && fadeTop == 0)
        {
            return;
        }
        gfx.setColor(fadeColor);
        // Converts a fixed-point percentage to pixels; for example, 50 << 10 on a 208-pixel screen
        // gives 104.
        int topHeight = fadeTop * screenHeight / 100 >> 10;
        gfx.fillRect(0, 0, screenWidth, topHeight);
        int bottomHeight = fadeBottom * screenHeight / 100 >> 10;
        gfx.fillRect(0, screenHeight - bottomHeight, screenWidth, screenHeight);
    }

    /**
     * Targets are percentages, shifted left by 10 to match fadeTop and fadeBottom.
     */
    public static void startFade(int top, int bottom, int durationTicks)
    {
        fadeTime = durationTicks;
        fadeTopTarget = top << 10;
        fadeBottomTarget = bottom << 10;
        fadeActive = true;
        fadeTopGrowing = fadeTopTarget > fadeTop;
        fadeBottomGrowing = fadeBottomTarget > fadeBottom;
    }

    public static void updateFade()
    {
        if (fadeTime > 0)
        {
            // Divides first, then scales by tickDelta, giving a linear fade. For example, from 0
            // to 100 << 10 over 40 with tickDelta 10, each call adds 25600, or 25 percent.
            // Overshoot past the target is clamped using the growing flags.
            fadeBottom += ((fadeBottomTarget - fadeBottom) / fadeTime) * tickDelta;
            fadeTop += ((fadeTopTarget - fadeTop) / fadeTime) * tickDelta;
            fadeTime -= tickDelta;
            if (fadeBottomGrowing ? fadeBottom > fadeBottomTarget : fadeBottom < fadeBottomTarget)
            {
                fadeBottom = fadeBottomTarget;
            }
            if (fadeTopGrowing ? fadeTop > fadeTopTarget : fadeTop < fadeTopTarget)
            {
                fadeTop = fadeTopTarget;
            }
        }
        else
        {
            // Once time runs out, snaps to the targets; fadeActive clears only when both bands are
            // closed.
            fadeTop = fadeTopTarget;
            fadeBottom = fadeBottomTarget;
            if ((fadeTop == 0) && (fadeBottom == 0))
            {
                fadeActive = false;
            }
        }
    }

    /**
     * Hidden entities are skipped; the position is converted to screen pixels relative to the
     * camera.
     */
    public static void drawEntity(int index, Graphics gfx)
    {
        if (!entityVisible[index])
        {
            return;
        }
        entities[index].drawAnimated(entityAnim[index], entityAnimFrame[index],
                                     entityX[index] - camX >> 10, entityY[index] - camY >> 10, gfx);
    }

    /**
     * Fills the screen with ramp step 0, the top colour.
     */
    public static void clearBackground(Graphics gfx)
    {
        gfx.setColor(gradientColors[0][0], gradientColors[0][1], gradientColors[0][2]);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Takes map tile coordinates and draws a bar rising from the tile bottom with height + 1
     * steps, alternating two colours. For example, heightStep 2 and height 7 give a 16-pixel bar
     * starting 16 pixels below the tile top. Cells outside the grid, in empty blocks or not solid
     * draw nothing.
     */
    public static void drawSolidTile(Graphics gfx, int tileX, int tileY, boolean lightSide)
    {
        if (tileX < 0 || tileX >= mapBlocksX * blockCols || tileY < 0
                || tileY >= mapBlocksY * blockRows)
        {
            return;
        }
        int blockIndex = blockMap[tileX / blockCols][tileY / blockRows] - 1;
        if (blockIndex == -1)
        {
            return;
        }
        int localX = tileX % blockCols;
        int localY = tileY % blockRows;
        if (tileSolid[blockIndex][localX][localY])
        {
            if (lightSide)
            {
                gfx.setColor(6299824);
            }
            else
            {
                gfx.setColor(8396976);
            }
            int height = tileHeights[blockIndex][localX][localY];
            gfx.fillRect(tileX * tileWidth - (camX >> 10),
                         tileY * tileHeight - (camY >> 10)
                         + heightStep * (15 - height),
                         tileWidth, heightStep * (height + 1));
        }
    }

    /**
     * Returns the front-tile height offset in pixels at a map tile, or 0 outside the grid, in
     * empty blocks or where there is no front tile.
     */
    public static int getDecorAt(int tileX, int tileY)
    {
        if (tileX < 0 || tileX >= mapBlocksX * blockCols || tileY < 0
                || tileY >= mapBlocksY * blockRows)
        {
            return 0;
        }
        int blockIndex = blockMap[tileX / blockCols][tileY / blockRows] - 1;
        if (blockIndex == -1)
        {
            return 0;
        }
        int localX = tileX % blockCols;
        int localY = tileY % blockRows;
        return frontTiles[blockIndex][localX][localY] != 0
               ? frontOffsets[blockIndex][localX][localY]
               : 0;
    }

    /**
     * Draws one block's enemies in reverse list order, skipping negative ids. Each screen x is
     * block origin plus tile position plus offset, minus the camera, plus spriteBaseX, and y is
     * computed the same way without the base. tickCount selects the animation frame.
     */
    public static void drawSprites(Graphics gfx, int block)
    {
        for (int i = enemyIds[block].length - 1; i >= 0; i--)
        {
            if (enemyIds[block][i] >= 0)
            {
                sprites[2].drawAnimated(enemyIds[block][i] & 255, tickCount,
                                        blockX[block] * blockCols * tileWidth
                                        + enemyTileX[block][i] * tileWidth + enemyOffX[block][i] - (camX >> 10)
                                        + spriteBaseX, blockY[block] * blockRows * tileHeight
                                        + enemyTileY[block][i] * tileHeight + enemyOffY[block][i] - (camY >> 10), 2, gfx);
            }
        }
    }

    /**
     * Draws one block's items after the front layer, so they appear above all tiles, using the
     * same position rule as drawSprites.
     */
    public static void drawOverlays(Graphics gfx, int block)
    {
        for (int i = itemIds[block].length - 1; i >= 0; i--)
        {
            sprites[2].drawAnimated(itemIds[block][i] & 255, tickCount,
                                    blockX[block] * blockCols * tileWidth + itemTileX[block][i]
                                    * tileWidth + itemOffX[block][i] - (camX >> 10) + spriteBaseX,
                                    blockY[block] * blockRows * tileHeight + itemTileY[block][i] * tileHeight
                                    + itemOffY[block][i] - (camY >> 10), gfx);
        }
    }
}
