import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames, read from a .s2 file: the frame count, each frame's
 * rectangle in the image (x, y, w, h), then the image as a PNG.
 */
public final class Sprite {

    /** Rectangle of each frame: frameSizes[i] is frame i + 1's. */
    public short[][] frameSizes;
    /** Rectangle of frame 1. */
    public short[] size;
    public int frameCount;

    private Image image;

    public Sprite(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        frameCount = in.readShort();
        frameSizes = new short[frameCount][4];
        for (int i = 0; i < frameCount; ++i) {
            for (int j = 0; j < 4; ++j) {
                frameSizes[i][j] = in.readShort();
            }
        }
        size = frameSizes[0];
        image = Image.createImage(in);
        in.close();
    }

    /** Draws frame (from 1) with its top-left at x, y, mirrored when flip. */
    public void drawFrame(Graphics g, int x, int y, int frame, boolean flip) {
        short[] r = frameSizes[frame - 1];
        g.drawRegion(image, r[0], r[1], r[2], r[3],
                flip ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0,
                x, y, Graphics.TOP | Graphics.LEFT);
    }
}
