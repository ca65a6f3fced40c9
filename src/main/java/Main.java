import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game's screen and runs its screens one after the
 * other in a thread of its own.
 */
public final class Main extends MIDlet implements Runnable {

    public static Main midlet;

    /** Keys held at the last frame, so that a held key acts only once. */
    private static int heldKeys;

    public void startApp() {
        // The host calls startApp again after pauseApp. Only the first call starts the thread;
        // later calls just resume.
        if (midlet != null) {
            resumeGame();
            return;
        }
        midlet = this;
        Display.getDisplay(this).setCurrent(GameScreen.getInstance());
        GameScreen.updateSize();
        // Made after updateSize, which sets the screen size this image needs.
        GameState.backImage = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        new Thread(this).start();
    }

    public void pauseApp() {
        pauseGame();
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void pauseGame() {
        GameState.paused = true;
    }

    public static void resumeGame() {
        GameState.paused = false;
    }

    /** Runs the screens: start-up, language, sound, splash, then title, game and scores again and again. */
    public void run() {
        GameState.screenState = 3;
        // A failed load is swallowed and the bar is forced full, so start-up always goes on to the
        // language menu.
        try {
            Effects.overlaySprite = LoadProgress.load("/overlay.s2");
            Effects.transitions = LoadProgress.load("/sound_transition.mid", 1);
            GameScreen.sprite = LoadProgress.load("/logo.s2");
        } catch (IOException ioe) {
        }
        LoadProgress.percent = 100;

        GameState.screenState = 12;
        int keys;
        // FIRE or GAME_A picks the language. UP and DOWN keep the choice within the list.
        while (((keys = frame()) & (GameCanvas.FIRE_PRESSED | GameCanvas.GAME_A_PRESSED)) == 0) {
            if ((keys & GameCanvas.UP_PRESSED) != 0 && GameScreen.selectedItem > 0) {
                --GameScreen.selectedItem;
            }
            if ((keys & GameCanvas.DOWN_PRESSED) != 0 && GameScreen.selectedItem < GameScreen.languages.length - 1) {
                ++GameScreen.selectedItem;
            }
        }
        GameState.loadTexts(GameScreen.languages[GameScreen.selectedItem][1]);

        GameState.screenState = 7;
        // GAME_A answers yes and GAME_B no. Any other key is ignored here.
        GameState.musicOn = (waitKey(GameCanvas.GAME_A_PRESSED | GameCanvas.GAME_B_PRESSED) & GameCanvas.GAME_A_PRESSED) != 0;

        GameScreen.fadeIn();
        GameState.screenState = 11;
        // Logo frames from 1 on show for 150 ms each, and the last drawn picture stays 1.5 s.
        for (GameScreen.frameIndex = 1; GameScreen.frameIndex < GameScreen.sprite.frameCount; ++GameScreen.frameIndex) {
            frame();
            GameState.delay(150);
        }
        frame();
        GameState.delay(1500);
        GameScreen.fadeOut();

        while (true) {
            GameState.screenState = 4;
            waitKey(GameCanvas.FIRE_PRESSED | GameCanvas.GAME_A_PRESSED);
            GameScreen.slideIn();
            // The bar starts empty for the round's loading.
            LoadProgress.percent = 0;
            MemoryGame.start();
            // State 12 ends a round and starts the next with round + 1; state 9 ends the game.
            for (int round = 0; MemoryGame.state != 9; ++round) {
                MemoryGame.startRound(round);
                GameState.showBusyMark = false;
                while (MemoryGame.state != 9 && MemoryGame.state != 12) {
                    // While paused, frames still run so keys stay tracked, but the game does not
                    // advance.
                    if (!GameState.paused) {
                        MemoryGame.update();
                    }
                    frame();
                }
            }
            GameData.addScore(MemoryGame.score);
            GameState.screenState = 10;
            waitKey(GameCanvas.FIRE_PRESSED | GameCanvas.GAME_A_PRESSED);
        }
    }

    /** Draws frames until a key of mask is pressed; returns the keys pressed then. */
    private static int waitKey(int mask) {
        int keys;
        while (((keys = frame()) & mask) == 0) {
        }
        return keys;
    }

    /** Draws a frame and returns the keys pressed since the last one. */
    private static int frame() {
        int keys = GameScreen.keyState;
        // Only keys down now and not at the last frame count, so a held key acts once.
        int pressed = keys & ~heldKeys;
        heldKeys = keys;
        GameScreen.getInstance().redraw();
        GameState.delay(30);
        return pressed;
    }
}
