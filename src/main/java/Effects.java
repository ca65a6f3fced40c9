import javax.microedition.lcdui.Graphics;

/** The soft key marks, the busy mark, the title screen and the transition sound. */
public final class Effects {

    /** Frame 1 the left soft key mark, 2 the right one, 3 the busy mark. */
    public static Sprite overlaySprite;
    /** Played when the game comes back into view. */
    public static PauseManager transitions;

    /** Draws the marks of the soft keys that act, in the bottom corners. */
    public static void renderMenu(Graphics g, boolean left, boolean right) {
        short[] mark = overlaySprite.frameSizes[0];
        if (left) {
            overlaySprite.drawFrame(g, 0, GameScreen.screenHeight - mark[3], 1, false);
        }
        mark = overlaySprite.frameSizes[1];
        if (right) {
            overlaySprite.drawFrame(g, GameScreen.screenWidth - mark[2],
                    GameScreen.screenHeight - mark[3], 2, false);
        }
    }

    /** Draws the title screen: the game's name and the left soft key mark. */
    public static void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString(GameState.texts[0],
                (GameScreen.screenWidth - GameState.font.stringWidth(GameState.texts[0])) / 2,
                (GameScreen.screenHeight - GameState.font.getHeight()) / 2, 0);
        renderMenu(g, true, false);
    }
}
