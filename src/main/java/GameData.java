import javax.microedition.lcdui.Graphics;

/** The score table, best first, kept in memory. */
public final class GameData {

    public static int[] levelScores = new int[5];
    /** Number of entries in the table. */
    public static int levelCount;

    /** Puts a game's final score in the table when there is room or it reaches the last entry. */
    public static void addScore(int score) {
        if (levelCount == levelScores.length) {
            if (score < levelScores[levelCount - 1]) {
                return;
            }
            --levelCount;
        }
        int i = levelCount++;
        while (i > 0 && levelScores[i - 1] < score) {
            levelScores[i] = levelScores[i - 1];
            --i;
        }
        levelScores[i] = score;
    }

    /** Draws the score table under its heading, texts[2]. */
    public static void draw(Graphics g) {
        int w = GameScreen.screenWidth;
        int lineH = GameState.font.getHeight() + 4;
        g.setColor(0);
        g.fillRect(0, 0, w, GameScreen.screenHeight);
        g.setColor(0xDB311A);
        String line = GameState.texts[2];
        int y = (GameScreen.screenHeight - (levelScores.length + 1) * lineH) / 2;
        g.drawString(line, (w - GameState.font.stringWidth(line)) / 2, y, 0);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < levelCount; ++i) {
            y += lineH;
            line = new StringBuffer().append(i + 1).append(". ")
                    .append(levelScores[i]).toString();
            g.drawString(line, (w - GameState.font.stringWidth(line)) / 2, y, 0);
        }
        Effects.renderMenu(g, true, false);
    }
}
