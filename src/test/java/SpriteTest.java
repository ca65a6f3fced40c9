/*
 * Checks sprite drawing by reading pixel colours. One test compares the colour of MemoryGame's
 * photoSprite after rounds 4 and 6. The other draws frame 2 of the overlay.s2 sprite into a 40 by
 * 40 image and samples pixels.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest {

    @Test
    public void roundNShowsPhotoNModuloThePhotoCount() throws Exception {
        Phone.start();
        Phone.waitFor("GameState", "screenState", 12);
        Phone.call("MemoryGame", "start");
        Phone.call("MemoryGame", "startRound", new Integer(4));
        assertEquals(0x8B3A62, Phone.colour(Phone.get("MemoryGame", "photoSprite")));
        Phone.call("MemoryGame", "startRound", new Integer(6));
        assertEquals(0x2E8B57, Phone.colour(Phone.get("MemoryGame", "photoSprite")));
    }

    @Test
    public void drawFrameDrawsTheFrameItIsGivenAtItsPlace() throws Exception {
        Phone.start();
        Sprite overlay = new Sprite(getClass().getResourceAsStream("/overlay.s2"));
        Image target = Image.createImage(40, 40);
        // The frame is drawn with its corner at x 10, y 5, so pixel (x, y) sits at index y * 40 +
        // x, for example 5 * 40 + 10.
        overlay.drawFrame(target.getGraphics(), 10, 5, 2, false);
        int[] rgb = new int[40 * 40];
        target.getRGB(rgb, 0, 40, 0, 0, 40, 40);
        // The mask drops the alpha byte so only RGB is compared.
        assertEquals(0xE00000, rgb[5 * 40 + 10] & 0xFFFFFF);
        assertEquals(0xE00000, rgb[16 * 40 + 21] & 0xFFFFFF);
        // Pixel (21, 16) still has the frame colour while (22, 17) is background, which bounds the
        // drawn area.
        assertEquals(0xFFFFFF, rgb[17 * 40 + 22] & 0xFFFFFF);
        // The pixel just left of x 10 stays white, so nothing is drawn before the given place.
        assertEquals(0xFFFFFF, rgb[5 * 40 + 9] & 0xFFFFFF);
    }
}
