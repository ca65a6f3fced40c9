/*
 * Paints a full-screen game canvas whose content depends on GameState.screenState, and turns key
 * presses into a bitmask held in keyState. paint picks one drawer for the current state, adds the
 * busy mark, flushes, then sleeps 20 ms; redraw, blinkBusyMark and slideIn call it directly. The
 * fade and slide helpers block until they finish, changing screenState and drawing each step.
 * State lives in static fields, and getInstance must run before screenWidth and screenHeight hold
 * real values and before slideIn, which uses instance without checking it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
{
	/**
	 * Bitmask of GameCanvas *_PRESSED flags: keyPressed sets bits, keyReleased clears them, and
	 * each paint clears the fire, A and B bits.
	 */
	public static int keyState;
	public static int screenWidth ;
	public static int screenHeight;
	private static GameScreen instance = null;  
	private static long lastBlinkTime = 0;
	
	public static Sprite sprite;
	public static int scrollOffset;
	public static int frameIndex;
	public static int selectedItem;
	/**
	 * Vertical offset of the language list; it persists between frames so scrolling only changes
	 * when the selection leaves the screen.
	 */
	private static int scrollPosition;

	/**
	 * Each row holds a display name and a resource path; only the name is read in this class.
	 */
	public static String[][] languages = {
		{"English", "/strings_en.txt"},
		{"Français", "/strings_fr.txt"},
		{"Italiano", "/strings_it.txt"},
		{"Deutsch", "/strings_de.txt"},
		{"Español", "/strings_es.txt"},
		{"Português", "/strings_pt.txt"}		
	};

	/** Creates a new instance of <code>GameScreen</code> */
	public GameScreen()
	{
		// Passing false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		setFullScreenMode(true);
	}

	public final void paint(Graphics g) {
		// MicroEmulator's flushGraphics has its event thread call paint: there, show what was drawn
		if (Thread.currentThread().getName().equals("event-thread")) { super.paint(g); return; }
		if (GameState.paused) return;
		// Fire, A and B count as one-shot presses: they stay set only until the next paint, even
		// while the key is held.
		keyState = keyState & ~(FIRE_PRESSED | GAME_A_PRESSED | GAME_B_PRESSED);
		GameState.font = g.getFont();

		// States 0, 8, 9 and any other unlisted value fall to the black fill; the fades draw
		// through fillScreen instead.
		switch (GameState.screenState) {
			case 2:
				drawWaveBackground(g);
				break;
			case 6:
				MemoryGame.paint(g);
				break;
			case 7:
				drawMessage(g);
				break;
			case 12:
				drawLanguageMenu(g);
				break;
			case 4:
				Effects.render(g);
				break;
			case 11:
				drawSpriteScreen(g);
				break;
			case 3:
			case 5:
				drawLoadingBar(g);
				break;
			case 10:
				GameData.draw(g);
				break;
			case 1:
			default:
				g.setColor(0x0);
				g.fillRect(0, 0, getWidth(), getHeight());
		}

		if (GameState.showBusyMark && Effects.overlaySprite != null) {
			// Frame 3 of the overlay sits in the top-right corner, with its width taken from
			// size[2].
			Effects.overlaySprite.drawFrame(g, screenWidth - Effects.overlaySprite.size[2], 0, 3, false);
		}

		flushGraphics();
		try {Thread.sleep( 20 );} catch (Exception e) {}
	}	

	public final void redraw() {
		paint(getGraphics());
	}

	public final void fillScreen(int color) {
		Graphics g = getGraphics();
		g.setColor(color);
		g.fillRect(0,0, screenWidth, screenHeight);
		flushGraphics();
	}

	private static void drawLoadingBar(Graphics g) {
		g.setColor(0);
		g.fillRect(0,0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		// The width is multiplied before dividing to keep precision, so a 176 px screen at 50
		// percent gives an 88 px bar.
		g.fillRect(0, screenHeight - 5, screenWidth * LoadProgress.percent / 100, 4);
	}

	/**
	 * Dimensions are cached only when the instance is created; updateSize refreshes them later.
	 */
	public static GameScreen getInstance() {
		if (instance == null) {
			instance = new GameScreen();
			screenWidth = instance.getWidth();
			screenHeight = instance.getHeight();
		}
		return instance;
	}

	public static void updateSize() {
		if (instance == null) instance = new GameScreen();
		screenWidth = instance.getWidth();
		screenHeight = instance.getHeight();
	}

	public final synchronized void keyPressed(int code) {
		keyState = keyState | keyToMask(code);
	}

	public final synchronized void keyReleased(int code) {
		keyState = keyState & ~keyToMask(code);
	}

	/**
	 * Keys 0 and 5 both map to fire, and key 2 sets UP and GAME_D together; unlisted codes give 0,
	 * so press and release leave keyState unchanged.
	 */
	private final static int keyToMask(int code) {
		switch (code) { 
			case -22: return GAME_B_PRESSED;
			case -21: return GAME_A_PRESSED;
			case -20:
			case KEY_NUM0:
			case KEY_NUM5: return FIRE_PRESSED;
			case -6:
			case KEY_NUM8: return DOWN_PRESSED;
			case -5:
			case KEY_NUM6: return RIGHT_PRESSED;
			case -2:
			case KEY_NUM4: return LEFT_PRESSED;
			case -1: return UP_PRESSED;
			case KEY_NUM1: return GAME_C_PRESSED;
			case KEY_NUM2: return UP_PRESSED | GAME_D_PRESSED;
		}
		return 0;
	}

	public final void hideNotify() {
		// Pauses everything when MemoryGame.state is 9, or when it is 0 and visible is already
		// false; Main.pauseGame runs in every case.
		if ( MemoryGame.state == 0 && !GameState.visible
				|| MemoryGame.state == 9
			) {
			GameState.visible = false;
			PauseManager.pauseAll();
		}
		Main.pauseGame();
	}

	public final void showNotify() {
		if ( MemoryGame.state == 0 && GameState.visible
				|| MemoryGame.state == 9
			) {
			GameState.visible = true;
			Effects.transitions.play(false, (byte) 10);
		}
		Main.resumeGame();
	}

	public static void vibrate(int duration) {
		if (!GameState.vibrateOn) return;	
		try {Display.getDisplay(Main.midlet).vibrate(duration);} catch (Exception e) {}
	}

	private static void drawLanguageMenu(Graphics g) {
		g.setColor(0);
		g.fillRect(0,0, screenWidth, screenHeight);

		// Rows overlap by 2 px. For example, with six languages and a 16 px font, itemHeight is 14
		// and menuHeight 84, so on an 80 px screen baseY is -2.
		int itemHeight = GameState.font.getHeight() - 2;
		int menuHeight = languages.length * itemHeight;
		int baseY = (screenHeight - menuHeight) / 2;

		// keep the selected entry on screen when the list is taller than the screen
		if (menuHeight > screenHeight) {
			// With the numbers above, selecting item 5 at offset 0 gives yPos 68, and 68 plus 14
			// exceeds 80, so scrollPosition becomes 80-14+2-70 = -2 and the row ends exactly at
			// the bottom.
			int yPos = scrollPosition + baseY + (selectedItem * itemHeight);
			if (yPos < 0) {
				scrollPosition = -(baseY + (selectedItem * itemHeight));
			} else if (yPos + itemHeight > screenHeight) {
				scrollPosition = screenHeight - itemHeight - baseY - (selectedItem * itemHeight);
			}
		}

		for (int i = 0; i < languages.length; i++) {
			String name = languages[i][0];
			int color = (i == selectedItem) ? 0xdb311a : 0xffffff;
			g.setColor(color);
			g.drawString(
				name,
				(screenWidth - GameState.font.stringWidth(name)) / 2,
				scrollPosition + baseY + (i * itemHeight),
				0
			);
		}

		Effects.renderMenu(g, true, false);
	}

	private static void drawMessage(Graphics g) {
		g.setColor(0);
		g.fillRect(0,0, screenWidth, screenHeight);

		// The y position centres a fixed 14 px line rather than using the font height.
		String text = GameState.texts[1];
		g.setColor(0xffffff);
		g.drawString(
			text,
			(screenWidth - GameState.font.stringWidth(text)) / 2,
			(screenHeight - 14) / 2,
			0
		);

		Effects.renderMenu(g, true, true);
	}

	private static void drawSpriteScreen(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0,0, screenWidth, screenHeight);

		// frameIndex counts from 1; when a frame has no own size, the sprite's overall width and
		// height are used.
		short w = (sprite.frameSizes[frameIndex - 1] != null)
			? sprite.frameSizes[frameIndex - 1][2]
			: sprite.size[2];
		short h = (sprite.frameSizes[frameIndex - 1] != null)
			? sprite.frameSizes[frameIndex - 1][3]
			: sprite.size[3];

		sprite.drawFrame(g, (screenWidth - w) / 2 + scrollOffset, (screenHeight - h) / 2, frameIndex, false);

		// Only the last frame switches to black before the title is drawn.
		if (frameIndex == sprite.frameCount) {
			g.setColor(0);
		}

		String title = GameState.texts[37];
		// The title starts at the sprite's bottom edge, clamped so a full line of text stays on
		// screen.
		int y = (screenHeight + h) / 2;
		if (y > screenHeight - GameState.font.getHeight()) {
			y = screenHeight - GameState.font.getHeight();
		}

		g.drawString(
			title,
			(screenWidth - GameState.font.stringWidth(title)) / 2 + scrollOffset,
			y,
			0
		);
	}

	public static void fadeIn() {
		GameState.screenState = 8;
		GameScreen gs = GameScreen.getInstance();

		// Draws sixteen gray steps, 0 to 240 by 16, each copied into red, green and blue (for
		// example 0x30 becomes 0x303030), then finishes on pure white.
		for (int color = 0; color < 0xff; color += 0x10) {
			int rgb = color ;
			rgb = rgb | (rgb << 8);
			rgb = rgb | (rgb << 8);

			gs.fillScreen(rgb);
			GameState.delay(30);
		}

		gs.fillScreen(0xffffff);
		GameState.screenState = 1;
	}

	public static void fadeOut() {
		GameState.screenState = 9;
		GameScreen gs = GameScreen.getInstance();

		// Steps run 255, 239, down to 15, so the last fill is 0x0f0f0f; state 0 then makes paint
		// fill black.
		for (int color = 0xff; color  >= 0; color -= 0x10) {
			int rgb = color ;
			rgb = rgb | (rgb << 8);
			rgb = rgb | (rgb << 8);

			gs.fillScreen(rgb);
			GameState.delay(30);
		}

		GameState.screenState = 0;
	}

	public static void slideIn() {
		int oldScreen = GameState.screenState;
		GameState.screenState = 2;
		scrollOffset = 0;

		// Blocks until keyPressed sets fire after the last paint cleared it, moving the text 8 px
		// each 30 ms frame.
		while ( (keyState & FIRE_PRESSED) == 0) {
			scrollOffset += 8;
			instance.redraw();
			GameState.delay(30);
		}

		GameState.screenState = oldScreen;
	}

	private static void drawWaveBackground(Graphics g) {
		int width = screenWidth;
		int height = screenHeight;
		int centerY = height / 2;
		int maxAmplitude = GameState.font.getHeight();

		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffff00);
		String message = GameState.texts[38];

		// The message is drawn in the top band and moves left as scrollOffset grows; the loop then
		// copies its 2 px columns down to wavy heights, and the band is blacked out at the end.
		int xStart = screenWidth - scrollOffset;
		g.drawString(message, xStart, 0, 0);
		int dx = width - xStart;

		for (int x = dx; x >= -xStart; x -= 2) { // start right, go left
			int screenX = x + xStart;
			// Skips columns that are off screen or in the last 2 px, so copyArea stays within the
			// screen.
			if (screenX >= 0 && screenX < width - 2) {
				int sine1 = GameState.sine(x * 40 + scrollOffset * 100);
				int cosine2 = GameState.cosine(x * 30 + scrollOffset * 50);
				int sine3 = GameState.sine(x * 100 + scrollOffset * 150);
				// Because + binds tighter than >>, the whole weighted sum is divided by 1024
				// before being added to centerY.
				int y = centerY + ((GameState.product(sine1, cosine2) * 32) + (sine3 * 8) >> 10);
				g.copyArea(screenX, 0, 2, maxAmplitude, screenX, y, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setColor(0);
		g.fillRect(0, 0, width, maxAmplitude); 
	}

	public static void blinkBusyMark() {
		// Toggles the mark at most once every 150 ms, redrawing on each toggle.
		if (System.currentTimeMillis() - lastBlinkTime < 150) return;
		lastBlinkTime = System.currentTimeMillis();
		GameState.showBusyMark = !GameState.showBusyMark;
		GameScreen.getInstance().redraw();
	}	
}
