import javax.microedition.lcdui.Graphics;

/** The soft key marks, the busy mark, the title screen and the transition sound. */
public final class Effects {

    /** Frame 1 the left soft key mark, 2 the right one, 3 the busy mark. */
    public static Sprite overlaySprite;
    /** Played when the game comes back into view. */
    public static PauseManager transitions;

    /** Draws the marks of the soft keys that act, in the bottom corners. */
    public static void renderMenu(Graphics g, boolean left, boolean right) {
        int y = GameScreen.screenHeight - overlaySprite.size[3];
        if (left) {
            overlaySprite.drawFrame(g, 0, y, 1, false);
        }
        if (right) {
            overlaySprite.drawFrame(g, GameScreen.screenWidth - overlaySprite.size[2], y, 2, false);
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
