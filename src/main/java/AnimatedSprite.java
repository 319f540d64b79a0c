import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A set of images with its animations. The images come from a packed image file ("...a",
 * read by PngImageCodec), the animations from its index file ("...b", big-endian):
 *   u8 image count, per image: s8 x offset, s8 y offset (where the image's top-left corner
 *      lies from the point it is drawn at);
 *   u8 sequence count, per sequence: u8 frame count, then one u8 image number per frame.
 * A tile is a sequence of one frame.
 */
public final class AnimatedSprite {

    public byte[][] sequences;
    private Image[] images;
    private byte[] offsetX;
    private byte[] offsetY;
    private int screenWidth;
    private int screenHeight;

    // used: the sequences to load (null = all); palette: the palette set (the player's
    // character); progress: repaint the loading bar every that many images (0 = never);
    // doubling: load the images at twice their size.
    public AnimatedSprite(Yamakasi midlet, String framesRes, String indexRes, int screenW, int screenH,
                          boolean[] used, int palette, int progress, boolean doubling) {
        screenWidth = screenW;
        screenHeight = screenH;
        boolean[] wanted = null;
        try {
            DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(indexRes));
            int count = in.readUnsignedByte();
            offsetX = new byte[count];
            offsetY = new byte[count];
            for (int i = 0; i < count; i++) {
                offsetX[i] = in.readByte();
                offsetY[i] = in.readByte();
            }
            sequences = new byte[in.readUnsignedByte()][];
            if (used != null) {
                wanted = new boolean[count];
            }
            for (int s = 0; s < sequences.length; s++) {
                sequences[s] = new byte[in.readUnsignedByte()];
                in.readFully(sequences[s]);
                for (int f = 0; wanted != null && s < used.length && used[s] && f < sequences[s].length; f++) {
                    wanted[sequences[s][f] & 255] = true;
                }
            }
            in.close();
        } catch (Exception e) {
            sequences = new byte[0][];
            return;
        }
        PngImageCodec.showProgress = progress > 0;
        PngImageCodec.progressStep = progress;
        images = new PngImageCodec(midlet, framesRes, palette, wanted, doubling).images;
        PngImageCodec.showProgress = false;
    }

    // the image a frame shows, or -1 when it has none
    private int imageOf(int seq, int frame) {
        if (images == null || seq < 0 || seq >= sequences.length || sequences[seq].length == 0) {
            return -1;
        }
        int image = sequences[seq][frame % sequences[seq].length] & 255;
        return image < images.length && images[image] != null ? image : -1;
    }

    public void drawTile(int index, int x, int y, Graphics g) {
        drawAnimated(index, 0, x, y, 0, g);
    }

    // frame: the frame number, or a running clock that wraps over the sequence
    public void drawAnimated(int seq, int frame, int x, int y, Graphics g) {
        drawAnimated(seq, frame, x, y, 0, g);
    }

    // transform: a Sprite transform (0 none, 2 mirrored) applied to the image
    public void drawAnimated(int seq, int frame, int x, int y, int transform, Graphics g) {
        int i = imageOf(seq, frame);
        if (i < 0) {
            return;
        }
        Image image = images[i];
        x += offsetX[i];
        y += offsetY[i];
        if (x >= screenWidth || y >= screenHeight || x + image.getWidth() <= 0 || y + image.getHeight() <= 0) {
            return;
        }
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // how far the frame reaches right of the point it is drawn at
    public int getWidth(int seq, int frame) {
        int i = imageOf(seq, frame);
        return i < 0 ? 0 : offsetX[i] + images[i].getWidth();
    }

    // how far the frame reaches below the point it is drawn at
    public int getHeight(int seq, int frame) {
        int i = imageOf(seq, frame);
        return i < 0 ? 0 : offsetY[i] + images[i].getHeight();
    }

    // mode 0 loops the animation, mode 1 stops on its last frame
    public byte nextFrame(int seq, int frame, int mode) {
        int length = seq >= 0 && seq < sequences.length ? sequences[seq].length : 0;
        if (++frame >= length) {
            frame = mode == 1 && length > 0 ? length - 1 : 0;
        }
        return (byte) frame;
    }
}
