import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The memory minigame: a 5x4 grid of cards lying over a photograph. The
 * player turns cards over in pairs; matching pairs are removed until the
 * board is cleared or the countdown bar runs out.
 */
public final class MemoryGame {

    /** Not used within this class. */
    public static int spare1;
    public static int spare2;
    public static int spare3;
    public static int spare4;
    public static int spare5;
    public static int spare6;
    public static int spare7;
    public static int spare8;
    public static int spare9;
    public static int spare10;
    public static int spare11;
    /** Level passed to GameState.setLevel when the game is loaded. */
    public static int level;

    /** True until the first round of this session has been set up. */
    private static boolean firstRound;

    private static Sprite iconSprite;
    private static Sprite arrowsSprite;
    private static Sprite starsSprite;
    private static Sprite cursorSprite;
    private static Sprite titleSprite;

    /** Tile of the strip that holds the countdown bar. */
    private static Sprite barSprite;
    /** Card sheets; both entries share the same sprite. */
    private static Sprite[] squareIcons = new Sprite[2];

    private static Sprite photoSprite;
    private static PauseManager countdownSound;
    private static PauseManager explodeSound;
    private static PauseManager turnSound;
    private static PauseManager successSound;
    private static PauseManager failSound;
    private static PauseManager timeSound;

    private static int photoCount;

    private static Image backBuffer;

    /** True if a key was already held last frame, so a held key acts only once. */
    private static boolean anyKeyDown;

    /** Current screen state. */
    public static int state;

    /** Progress of the current band transition, or of the menu panel opening. */
    private static int panelOffset;
    /** End value of the band transition. */
    private static int panelTarget;
    /** Time at which the countdown runs out. */
    public static long deadline;
    /** Time at the start of the current frame. */
    public static long now;
    /** Number of the current round; shortens the countdown and makes shuffles more frequent. */
    private static byte difficulty;
    /** Full countdown in milliseconds. */
    private static int totalTime;
    /** Current on-screen width of the time bar, in pixels. */
    private static int timerBarWidth;

    /** The player's running score. */
    public static int score;
    /** Index into the score table, counted down as the score passes its entries. */
    private static int levelIndex;

    /** Vertical position of the countdown bar strip. */
    private static int barY;
    /** Frames since the bar last reached a threshold; drives the blink and the beep. */
    private static int barBlink;
    /** The last threshold the bar reached. */
    private static int prevBar;
    /** The next threshold; the bar beeps when it reaches it. */
    private static int barTarget;

    /** Top-left of the card grid. */
    private static int boardX;
    private static int boardY;
    /** Pixel cell size of one card in the 5-wide, 4-tall grid. */
    private static int cellSize;
    /** Inset of a card inside its cell. */
    private static int cardMargin;
    /** Horizontal margin of the board. */
    private static int boardPadX;
    /** Clip rectangle of the card face for each turning frame. */
    private static final byte[] cardClipX = { 0, 0, 0, 0, 11, 6, 0 };
    private static final byte[] cardClipWidths = { 0, 0, 0, 0, 13, 23, 30 };

    /** Per-card state: 0=face down, 1=face up, 2=removed, 3=turning down after dealing, 4=turning over at round end, 5=turning up, 6=turning back down. */
    private static byte[] cardStates;
    /** Per-card picture index; 10 marks a special card. */
    private static byte[] cardTypes;
    /** Per-card turning animation progress, 10.10 fixed point. */
    private static int[] cardAnim;
    /** Per-card drawing offset. */
    private static int[] cardOffsetX;
    private static int[] cardOffsetY;
    /** Per-card wobble phase and remaining strength, set when the cursor leaves a card. */
    private static int[] wobbleX;
    private static int[] wobbleY;
    private static int[] wobbleScaleX;
    private static int[] wobbleScaleY;
    /** Cursor column (0-4) and row (0-3). */
    private static int cursorCol;
    private static int cursorRow;
    /** Cursor draw origin. */
    private static int cursorDrawX;
    private static int cursorDrawY;
    /** Cards turned up by the player since the last pair was resolved. */
    private static int openCount;
    /** Frame counter started when a special card was first turned up; 0 until then. */
    private static int hintFlash;
    /** In-game menu phase: 0=opening, 1=closing, 2=open. */
    private static byte phase;
    /** Selected menu row. */
    private static byte wheelPos;
    /** Phase of the bobbing arrows beside the menu. */
    private static int wheelAngle;
    /** Scroll offset of the menu list, eased back to 0. */
    private static int wheelOffset;
    /** True once the menu has been closed this round; before that only the info text is shown. */
    private static boolean wheelShown;
    /** Countdown time left, kept while the clock is stopped. */
    public static long remainingTime;

    /** Message box state: -1=hidden, 0=sliding in, 1=sliding out, 2=holding, 3=waiting for a key. */
    private static int subState;
    /** Horizontal centre of the message. */
    private static int msgX;
    /** Slide offset; also counts the hold frames. */
    private static int msgOffset;
    /** Pixel widths of message line 1 and line 2. */
    private static int line1Width;
    private static int line2Width;
    private static String line1;
    private static String line2;
    /** Frames until the next random remark. */
    private static int remarkDelay;
    /** Wrong pairs since the last remark. */
    private static int wrongCount;
    /** Step of the end-of-round sequence. */
    private static int nextAction;
    /** Frames before the score is counted; negative while the record text is shown. */
    private static int delay;
    /** True if the round was won. */
    private static boolean playerWon;
    /** Frames to wait before resolving the turned-up pair. */
    private static int pauseTimer;

    /** >0 while star particles are animating. */
    private static int sparkTimer;
    /** Star particles: position and velocity in 10.10 fixed point, plus the animation frame (0..2). */
    private static int[] sparkX;
    private static int[] sparkY;
    private static int[] sparkVX;
    private static int[] sparkVY;
    private static byte[] sparkFrame;

    /** Time of the next shuffle. */
    private static long shuffleTime;
    /** Shuffle progress; negative while the two cards jitter in place. */
    private static int shuffleFrame;
    /** Indices of the two swapped cards. -1 = no shuffle in progress. */
    private static int shuffleA;
    private static int shuffleB;
    /** Offsets of the two swapping cards along their curved paths. */
    private static int shuffleDX;
    private static int shuffleDY;
    private static int shuffleDX2;
    private static int shuffleDY2;

    /** Loads the sprites and sounds, counts the photos and lays out the board. */
    public static void start() {
        GameState.screenState = 5;
        state = 10;
        firstRound = true;

        GameState.setLevel(level);
        try {
            if (iconSprite == null) {
                iconSprite = LoadProgress.load("/icons.s2");
            }
            if (arrowsSprite == null) {
                arrowsSprite = LoadProgress.load("/ingame_arrows.s2");
            }
            if (starsSprite == null) {
                starsSprite = LoadProgress.load("/ingame_stars.s2");
            }
            if (cursorSprite == null) {
                cursorSprite = LoadProgress.load("/ingame_cursor.s2");
            }
            if (titleSprite == null) {
                titleSprite = LoadProgress.load("/ingame_title.s2");
            }
            if (barSprite == null) {
                barSprite = LoadProgress.load("/ingame_bar.s2");
            }
            if (squareIcons[1] == null) {
                squareIcons[1] = LoadProgress.load("/square_icon.s2");
            }
            // Both sheets refer to the one card sprite. paintCards still picks a sheet by index.
            squareIcons[0] = squareIcons[1];
            if (GameState.menuBackground == null) {
                GameState.menuBackground = LoadProgress.load("/menu_background.s2");
            }
            if (countdownSound == null) {
                countdownSound = LoadProgress.load("/sound_countdown.amr", 0);
            }
            if (explodeSound == null) {
                explodeSound = LoadProgress.load("/sound_explode.amr", 0);
            }
            if (turnSound == null) {
                turnSound = LoadProgress.load("/sound_turn.amr", 0);
            }
            if (successSound == null) {
                successSound = LoadProgress.load("/sound_success.mid", 1);
            }
            if (failSound == null) {
                failSound = LoadProgress.load("/sound_failed.mid", 1);
            }
            if (timeSound == null) {
                timeSound = LoadProgress.load("/sound_time.amr", 0);
            }
        } catch (IOException ioe) {
        }

        // Count how many bundled photos are present
        GameScreen.blinkBusyMark();
        photoCount = 0;
        String path;
        // The path begins with a slash, so the lookup is absolute and the class it is called on
        // does not matter. Photos are counted from 1 until the first missing number.
        while ((path = new StringBuffer().append("/photo").append(photoCount + 1).append(".s2").toString()).getClass().getResourceAsStream(path) != null) {
            ++photoCount;
            GameScreen.blinkBusyMark();
        }

        backBuffer = GameState.backImage;
        cardStates = new byte[20];
        cardTypes = new byte[20];
        cardAnim = new int[20];
        cardOffsetX = new int[20];
        cardOffsetY = new int[20];
        wobbleX = new int[20];
        wobbleY = new int[20];
        wobbleScaleX = new int[20];
        wobbleScaleY = new int[20];
        GameScreen.blinkBusyMark();
        cellSize = GameScreen.screenWidth / 5;
        sparkX = new int[20];
        sparkY = new int[20];
        sparkVX = new int[20];
        sparkVY = new int[20];
        sparkFrame = new byte[20];
        GameScreen.blinkBusyMark();

        // Board geometry: the card grid and, above it, the countdown bar strip
        cardMargin = (iconSprite.size[2] - squareIcons[1].size[2]) / 2;
        // Centres a grid of four cells plus one icon width. Example: width 176 with 35-pixel cells
        // and a 34-pixel icon gives (176 - 140 - 34) / 2 = 1.
        boardPadX = (GameScreen.screenWidth - (cellSize * 4) - iconSprite.size[2]) / 2;
        boardX = boardPadX;
        boardY = ((GameScreen.screenHeight - (cellSize * 4)) - iconSprite.size[2]) - boardPadX + 27;
        barY = (boardY + cardMargin) - barSprite.size[3] - boardPadX;

        collectGarbage();
        score = 0;
        // levelIndex starts at the last table entry and is only counted down.
        levelIndex = GameData.levelCount - 1;
    }

    /**
     * Starts a new round on photo `timesPlayed % photoCount` and deals the
     * cards face up in random places.
     *
     * @param timesPlayed number of the round; selects the photo and sets the difficulty
     */
    public static void startRound(int timesPlayed) {
        state = 10;
        difficulty = (byte) timesPlayed;
        GameScreen.blinkBusyMark();
        GameState.setLevel(-1);

        // Photos are used in turn, looping back to the first
        int photoIndex = timesPlayed % photoCount;
        try {
            photoSprite = LoadProgress.load("/photo" + (photoIndex + 1) + ".s2");
        } catch (IOException ioe) {
        }
        // Each round gives a shorter countdown, down to 60 seconds
        totalTime = Math.max(160 * 1000 - timesPlayed * (170 * 100), 60 * 1000);

        anyKeyDown = false;
        cursorCol = 0;
        cursorRow = 0;
        cursorDrawX = cursorCol * cellSize - 4 + boardX;
        cursorDrawY = cursorRow * cellSize - 4 + boardY;
        openCount = 0;
        hintFlash = 0;
        remarkDelay = 30;
        wrongCount = 0;
        subState = -1;
        barBlink = 24;
        prevBar = GameScreen.screenWidth;
        barTarget = GameScreen.screenWidth / 2;
        delay = 0;
        wheelShown = false;
        remainingTime = 0;
        shuffleFrame = 0;
        shuffleA = -1;
        shuffleB = -1;
        // The first round starts with a full bar. Later rounds grow it from 0 toward the new
        // countdown.
        timerBarWidth = (firstRound ? GameScreen.screenWidth : 0);
        sparkTimer = 0;
        for (int i = 0; i < 20; ++i) {
            // -9999 marks an idle particle for updateSparks and paintSparks.
            sparkX[i] = -9999;
        }
        for (int i = 0; i < 20; ++i) {
            // 99 marks a free slot for the dealing loop below.
            cardTypes[i] = 99;
        }

        int mode = GameState.random(6);
        for (int i = 0; i < 20; ++i) {
            cardStates[i] = 3;
            // Put picture i/2 into a random free slot
            int count = GameState.random(20 - i);
            int pos = 0;
            // Walks to the count-th still-empty slot, marked 99. A filled slot is passed without
            // touching count, and an empty one decrements it. The loop stops on the empty slot
            // where count drops below zero, so it ends inside the array only while count is below
            // the 20 - i slots still empty.
            while (cardTypes[pos] != 99 || --count >= 0) {
                ++pos;
            }
            // Card i gets picture i / 2, so every picture from 0 to 9 is dealt exactly twice.
            cardTypes[pos] = (byte) (i / 2);
            wobbleX[i] = 0;
            wobbleY[i] = 0;
            wobbleScaleX[i] = 0;
            wobbleScaleY[i] = 0;
            // Stagger the cards turning face down with one of six patterns
            switch (mode) {
                // Each value is a delay before the card starts turning. Example for the last
                // pattern, card 7: 3 + (7 % 5 + 7 / 5) * 2 = 9, which is 9216 in fixed point. At
                // 1706 per frame it falls below 3072 after four frames and reaches 0 after six.
                case 0: cardAnim[i] = 3 + ((i * 5 % 13) * 3 / 2); break;
                case 1: cardAnim[i] = 3 + ((i * 7 % 19) * 2 / 2); break;
                case 2: cardAnim[i] = 3 + ((i * 6 % 17) * 3 / 2); break;
                case 3: cardAnim[i] = 3 + ((i * 9 % 17) * 3 / 2); break;
                case 4: cardAnim[i] = 3 + ((i * 11 % 23) * 2 / 2); break;
                case 5: cardAnim[i] = 3 + ((i % 5 + i / 5) * 2); break;
            }
            // Convert to 10.10 fixed point
            cardAnim[i] <<= 10;
            GameScreen.blinkBusyMark();
        }
        // Only the first round opens with the state 0 transition. Later rounds go straight to the
        // photo reveal.
        setState(firstRound ? 0 : 1);
        firstRound = false;
        GameState.screenState = 6;
        GameState.started = false;
    }
    
    private static void collectGarbage() {
        System.gc();
    }

    /** Starts sliding in a message, split into two lines when it is too wide for the screen. */
    private static void showMessage(String text) {
        subState = 0;
        // The message starts off to the right. msgX keeps it off screen until the first update
        // places it.
        msgOffset = GameScreen.screenWidth;
        msgX = GameScreen.screenWidth * 2;
        // Every message also puts off the next random remark by 30 frames plus a random amount.
        remarkDelay = GameState.random(60 - 15) + 30;
        if (GameState.font.stringWidth(text) < GameScreen.screenWidth) {
            line1 = text;
            line2 = "";
        } else {
            // Split the text when it is too long for one line
            int split = GameState.splitIndex(text);
            line1 = text.substring(0, split);
            // The character at the split index is left out of both lines.
            line2 = text.substring(split + 1, text.length());
        }
        line1Width = GameState.font.stringWidth(line1);
        line2Width = GameState.font.stringWidth(line2);
    }

    /** Switches to newState, finishing the current state and preparing the new one. */
    public static void setState(int newState) {
        // The first switch finishes the state being left. Leaving state 1 starts the countdown, so
        // the clock runs only once the dealt cards have settled.
        switch (state) {
            case 1:
                deadline = System.currentTimeMillis() + totalTime;
                shuffleTime = System.currentTimeMillis()
                        + ((difficulty < 2) ? (totalTime * 2) : (totalTime / difficulty));
                break;
            case 7:
                collectGarbage();
                if (!wheelShown) {
                    showMessage(GameState.texts[31]);
                }
                wheelShown = true;
                break;
        }
        switch (newState) {
            case 0:
                state = 1;
                if (backBuffer != null) {
                    // Render the board into the back buffer for the reveal
                    paint(backBuffer.getGraphics());
                }
                // The transition length for the full screen height. Example: 320 pixels gives 320
                // * 5 / 3 / 12 + 12 = 56, which is 28 frames at 2 per frame.
                panelTarget = GameScreen.screenHeight * 5 / 3 / 12 + 12;
                panelOffset = panelTarget;
                break;
            case 1:
                // Starting at -16 keeps the photo hidden for the first eight frames.
                panelOffset = -16;
                panelTarget = photoSprite.size[2] * 5 / 3 / 12 + 12;
                break;
            case 2:
                // Turn over every card still on the board
                for (int i = 0; i < 20; ++i) {
                    if (cardStates[i] != 2) {
                        cardStates[i] = 4;
                    }
                    cardAnim[i] = 0;
                }
                break;
            case 4:
                panelOffset = panelTarget;
                panelTarget = photoSprite.size[2] * 5 / 3 / 12 + 12;
                break;
            case 7:
                // Stores the time left, so the menu can hold the clock.
                remainingTime = deadline - System.currentTimeMillis();
                if (backBuffer != null) {
                    paint(backBuffer.getGraphics());
                }
                phase = 0;
                wheelPos = 0;
                wheelOffset = 24;
                panelOffset = 0;
                wheelAngle = 0;
                turnSound.play(false, (byte) 3);
                break;
            case 8:
                state = 5;
                if (backBuffer != null) {
                    paint(backBuffer.getGraphics());
                }
                panelOffset = 0;
                panelTarget = GameScreen.screenHeight * 5 / 3 / 12 + 12;
                break;
            case 11:
                remainingTime = deadline - System.currentTimeMillis();
                delay = 16;
                // A won round with a special card left starts by clearing it
                nextAction = (playerWon && findSpecialCard() != -1) ? 0 : 1;
                break;
        }
        state = newState;
    }

    /** Advances the game by one frame. */
    public static void update() {
        now = System.currentTimeMillis();
        switch (state) {
            case 0:
                panelOffset -= 2;
                if (panelOffset <= 0 || backBuffer == null) {
                    setState(1);
                }
                return;
            case 1:
                panelOffset += 2;
                break;
            case 3:
                panelOffset += 2;
                if (panelOffset > panelTarget) {
                    setState(7);
                }
                break;
            case 4:
                panelOffset -= 2;
                if (panelOffset <= 0) {
                    setState(playerWon ? 12 : 2);
                }
                break;
            // No break: during the pause the play state's work runs as well, so the timer, cursor,
            // sparks and messages keep moving.
            case 6:
                --pauseTimer;
                if (pauseTimer <= 0) {
                    setState(5);
                    resolvePair();
                }
            case 5:
                updateTimer();
                handleInput();
                updateSparks();
                updateMessage();
                updateShuffle();
                // The right soft key opens the in-game menu
                if ((GameScreen.keyState & GameCanvas.GAME_B_PRESSED) != 0 && state == 5) {
                    setState(7);
                }
                break;
            case 7:
                updateTimer();
                updateWheel();
                break;
            case 8:
                panelOffset += 2;
                if (panelOffset > panelTarget || backBuffer == null) {
                    setState(9);
                }
                return;
            case 11:
                updateTimer();
                updateSparks();
                updateMessage();
                updateRound();
                break;
        }
        updateCards();
        anyKeyDown = (GameScreen.keyState != 0);
    }

    /**
     * Runs the end-of-round sequence: clears a leftover special card, shows
     * the result and counts the remaining time into the score.
     */
    private static void updateRound() {
        // Rebuilding the deadline from remainingTime every frame holds the clock during the end
        // sequence. The bar then moves only when remainingTime is changed here.
        deadline = now + remainingTime;
        switch (nextAction) {
            case 0:
                // Clear the special card left on the board
                if (subState != -1 || sparkTimer != 0) {
                    return;
                }
                int last = findSpecialCard();
                if (last == -1) {
                    nextAction = 1;
                    return;
                }
                int px = ((last % 5) * cellSize) + boardX + cardMargin
                        + cardOffsetX[last];
                int py = ((last / 5) * cellSize) + boardY + cardMargin
                        + cardOffsetY[last];
                cardStates[last] = 2;
                spawnSparks(px, py, px, py);
                explodeSound.play(false, (byte) 4);
                GameScreen.vibrate(500);
                // Bonus time, capped at the full countdown
                deadline += 80 * 1000;
                if (deadline > now + totalTime) {
                    deadline = now + totalTime;
                }
                // Stores the new remainder, since every later frame rebuilds the deadline from it.
                remainingTime = deadline - now;
                showMessage(GameState.texts[35]);
                nextAction = 1;
                return;
            case 1:
                if (subState == -1 && sparkTimer == 0) {
                    if (playerWon) {
                        successSound.play(false, (byte) 5);
                    } else {
                        failSound.play(false, (byte) 5);
                    }
                    showMessage(GameState.texts[playerWon ? 27 : 30]);
                    nextAction = playerWon ? 3 : 2;
                }
                return;
            case 2:
            case 3:
                if (subState == -1 && sparkTimer == 0) {
                    showMessage(GameState.texts[28] + ": " + score);
                    nextAction = 4;
                    delay = 16;
                }
                return;
            default:
                // A holding message is kept on screen by switching it to waiting. While it is
                // still sliding in nothing else happens, and once it has slid out the round closes
                // through state 4.
                if (subState == 2) {
                    subState = 3;
                } else if (subState != 3) {
                    if (subState == -1) {
                        setState(4);
                    }
                    return;
                }
                if (delay > 0) {
                    --delay;
                    return;
                }
                // Time turns into points only for a won round. Each frame takes up to 1250 ms and
                // adds a twentieth of it. Example: 10 s left takes 8 frames and adds 8 * 62 = 496
                // points, and a final 500 ms step adds 25.
                if (remainingTime > 0 && playerWon) {
                    // Count the remaining time into the score, 1250 ms per frame
                    int step = 1250;
                    if (remainingTime - step < 0) {
                        step = (int) remainingTime;
                    }
                    score += step / 20;
                    remainingTime -= step;
                    timerBarWidth = (int) remainingTime * GameScreen.screenWidth
                            / totalTime;
                    line1 = GameState.texts[28] + ": "
                            + score;
                    // The levelCount check keeps levelScores from being indexed when the table is
                    // empty.
                    if (remainingTime <= 0
                            && (GameData.levelCount == 0 || (score >= GameData.levelScores[levelIndex]))) {
                        // Moves levelIndex down past every entry the score has reached, stopping
                        // at 0.
                        while (levelIndex > 0
                                && score >= GameData.levelScores[levelIndex]) {
                            --levelIndex;
                        }
                        // The score reached the table: show the record text for a while
                        line1 = GameState.texts[29];
                        // A negative delay shows the record text for 20 frames before the score
                        // line returns.
                        delay = -20;
                    }
                    line1Width = GameState.font.stringWidth(line1);
                    return;
                }
                if (delay < 0) {
                    ++delay;
                    if (delay == 0) {
                        line1 = GameState.texts[28] + ": "
                                + score;
                        line1Width = GameState.font.stringWidth(line1);
                    }
                }
                // Either confirm key dismisses the message
                if ((GameScreen.keyState & (GameCanvas.FIRE_PRESSED | GameCanvas.GAME_A_PRESSED)) != 0) {
                    subState = 1;
                }
                return;
        }
    }

    /** Runs the in-game menu: opening, key handling and closing. */
    private static void updateWheel() {
        // Holds the clock while the menu is open, in the same way as the end sequence.
        deadline = now + remainingTime;
        switch (phase) {
            case 0:
                // Opens by 4 pixels per frame up to 12, three frames in all.
                panelOffset += 4;
                if (panelOffset > 12) {
                    panelOffset = 12;
                    phase = 2;
                    return;
                }
                return;
            case 1:
                panelOffset -= 4;
                if (panelOffset <= 0) {
                    // setState runs before playerWon is cleared. State 4 reads playerWon only
                    // later, when its panel has closed.
                    setState(wheelPos == 0 ? 5 : 4);
                    if (wheelPos != 0) {
                        // Leaving from any other row ends the round as lost
                        playerWon = false;
                    }
                }
                return;
            case 2:
                wheelAngle += 804;
                if (wheelAngle >= 6432) {
                    wheelAngle -= 6432;
                }
                // Ease the list scroll back to rest
                if (wheelOffset > 0) {
                    // Eases back in steps of a third, 1 to 6 pixels. From 24 the offsets are 18,
                    // 12, 8, 6, 4, 3, 2, 1, 0.
                    wheelOffset -= Math.max(
                            Math.min(wheelOffset / 3, 6), 1);
                    if (wheelOffset < 0) {
                        wheelOffset = 0;
                    }
                } else if (wheelOffset < 0) {
                    wheelOffset += Math.max(
                            Math.min(-wheelOffset / 3, 6), 1);
                    if (wheelOffset > 0) {
                        wheelOffset = 0;
                    }
                }
                // Ignores a key still held from an earlier frame, so one press acts once.
                if (anyKeyDown) {
                    return;
                }
                if ((GameScreen.keyState & (GameCanvas.FIRE_PRESSED | GameCanvas.GAME_A_PRESSED)) != 0) {
                    if (wheelPos == 1) {
                        GameState.musicOn = !GameState.musicOn;
                    } else if (wheelPos == 2) {
                        GameState.vibrateOn = !GameState.vibrateOn;
                        GameScreen.vibrate(500);
                    } else {
                        // Rows 0 and 3 close the menu
                        phase = 1;
                    }
                    turnSound.play(false, (byte) 3);
                }
                if ((GameScreen.keyState & GameCanvas.GAME_B_PRESSED) != 0) {
                    // Resets the row to 0, so closing with this key always resumes play.
                    phase = 1;
                    wheelPos = 0;
                    turnSound.play(false, (byte) 3);
                }
                // Until the menu has been closed once, only the info row is shown. Up and down are
                // ignored, and fire resumes play from row 0.
                if (wheelShown) {
                    if ((GameScreen.keyState & GameCanvas.UP_PRESSED) != 0 && wheelPos > 0) {
                        --wheelPos;
                        wheelOffset -= 24;
                    }
                    if ((GameScreen.keyState & GameCanvas.DOWN_PRESSED) != 0 && wheelPos < 3) {
                        ++wheelPos;
                        wheelOffset += 24;
                    }
                }
                return;
        }
    }

    /**
     * Moves the time bar toward the remaining time, beeps as it reaches each
     * threshold and ends the round when the time is up.
     */
    private static void updateTimer() {
        // The bar width for the true remaining time. It goes below 0 once the deadline has passed.
        int width = (int) (((deadline - now) * GameScreen.screenWidth) / totalTime);
        // The drawn bar follows the true width at 4 pixels per frame.
        if (width < timerBarWidth) {
            timerBarWidth -= 4;
            if (timerBarWidth < width) {
                timerBarWidth = width;
            }
        }
        if (width > timerBarWidth) {
            timerBarWidth += 4;
            if (timerBarWidth > width) {
                timerBarWidth = width;
            }
        }
        ++barBlink;
        // Only an exact hit on barTarget counts. Each hit restarts barBlink and sets the next
        // target to three quarters, or one pixel lower once the bar is 24 pixels or less. Example
        // for 240 pixels: 120, 90, 67, 50, 37, 27, 20, 19, 18 and so on.
        if (barTarget == width && prevBar != width) {
            barBlink = 0;
            prevBar = barTarget;
            barTarget = (width > 24) ? ((barTarget * 3) / 4)
                    : (barTarget - 1);
        }
        // Two beeps per threshold, at barBlink 0 and 12, and only during play. barBlink starts
        // each round at 24, so a round opens silently.
        if (barBlink < 24 && (barBlink % 12 == 0) && state == 5) {
            countdownSound.play(false, (byte) 2);
        }
        // The state 11 check keeps a time-out from restarting the end sequence every frame.
        if (width <= 0 && state != 11) {
            playerWon = false;
            setState(11);
        }
    }

    /**
     * Moves the message box through sliding in, holding and sliding out; while
     * it is hidden, picks a random remark now and then, more urgent ones when
     * many cards are left and time is short.
     */
    private static void updateMessage() {
        if (subState == -1) {
            if (state != 5) {
                return;
            }
            if (remarkDelay > 0) {
                --remarkDelay;
                return;
            }
            int unopened = 0;
            for (int k = 0; k < 20; ++k) {
                unopened += (cardStates[k] == 2) ? 0 : 1;
            }
            // pct is the bar length in 64ths of the screen, so 32 is half and 16 a quarter.
            int pct = timerBarWidth * 64 / GameScreen.screenWidth;
            int chance = 4;
            if (unopened > 13 && pct < 32) {
                chance += 3;
            }
            if (unopened > 6 && pct < 16) {
                chance += 3;
            }
            // Rolls 4 to 6 need chance 7 or more, and rolls 7 to 9 need 10.
            int roll = GameState.random(chance);
            int textIndex = 23;
            switch (roll) {
                case 1: textIndex = 24; break;
                case 2: textIndex = 25; break;
                case 3: textIndex = 22; break;
                case 4:
                case 5:
                case 6: textIndex = 21; break;
                case 7:
                case 8:
                case 9: textIndex = 20; break;
                default: break;
            }
            showMessage(GameState.texts[textIndex]);
            return;
        }
        msgX = GameScreen.screenWidth / 2;
        switch (subState) {
            case 0:
                // Slide in
                msgOffset -= Math.min(
                        Math.max((GameScreen.screenWidth - msgOffset), 1), 32);
                if (msgOffset <= 0) {
                    msgOffset = 0;
                    subState = 2;
                    return;
                }
                msgX += msgOffset;
                return;
            case 1:
                // Slide out
                msgOffset += Math.min(Math.max(msgOffset, 1), 32);
                if (msgOffset > GameScreen.screenWidth) {
                    subState = -1;
                }
                msgX -= msgOffset;
                return;
            case 3:
                return;
            default:
                // Hold briefly, then slide out
                ++msgOffset;
                if (msgOffset > 10) {
                    msgOffset = 0;
                    subState = 1;
                }
        }
    }

    /**
     * Moves the cursor on directional input, wobbling the card it leaves, and
     * turns up the card under it when select is pressed.
     */
    private static void handleInput() {
        if (anyKeyDown) {
            return;
        }
        int oldCol = cursorCol;
        int oldRow = cursorRow;
        boolean moved = false;
        if ((GameScreen.keyState & GameCanvas.LEFT_PRESSED) != 0) {
            // Adding 5 before % keeps the operand non-negative, so column 0 wraps to 4 instead of
            // giving -1.
            cursorCol = (cursorCol + 5 - 1) % 5;
            moved = true;
        }
        if ((GameScreen.keyState & GameCanvas.RIGHT_PRESSED) != 0) {
            cursorCol = (cursorCol + 5 + 1) % 5;
            moved = true;
        }
        if ((GameScreen.keyState & GameCanvas.UP_PRESSED) != 0) {
            cursorRow = (cursorRow + 4 - 1) % 4;
            moved = true;
        }
        if ((GameScreen.keyState & GameCanvas.DOWN_PRESSED) != 0) {
            cursorRow = (cursorRow + 4 + 1) % 4;
            moved = true;
        }
        if (moved) {
            int idx = oldRow * 5 + oldCol;
            int dx = Math.min(Math.max(oldCol - cursorCol, -1), 1);
            int dy = Math.min(Math.max(oldRow - cursorRow, -1), 1);
            wobbleX[idx] = 3216 * dx;
            // The axis of movement gets strength 4096 and the other 2048. updateCards lowers it by
            // 192 a frame, so a full wobble fades out in 22 frames.
            wobbleScaleX[idx] = ((Math.abs(dx) + 1) * 4096) / 2;
            wobbleY[idx] = 3216 * dy;
            wobbleScaleY[idx] = ((Math.abs(dy) + 1) * 4096) / 2;
            cursorDrawX = cursorCol * cellSize - 4 + boardX;
            cursorDrawY = cursorRow * cellSize - 4 + boardY;
        }
        if ((GameScreen.keyState & GameCanvas.FIRE_PRESSED) != 0) {
            int idx = cursorRow * 5 + cursorCol;
            // openCount lets at most two cards be turned up before the pair is resolved.
            if (cardStates[idx] == 0
                    && openCount < 2
                    && (shuffleA != idx && shuffleB != idx || shuffleFrame < 0)) {
                cardStates[idx] = 5;
                ++openCount;
                cardAnim[idx] = 0;
                turnSound.play(false, (byte) 3);
            }
        }
    }

    /** Finds a card still on the board that has the special type 10, or -1 if none. */
    private static int findSpecialCard() {
        for (int i = 0; i < 20; ++i) {
            if (cardStates[i] != 2 && cardTypes[i] == 10) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Resolves the turned-up cards: a matching pair is removed, a wrong pair
     * turns back, and a special card first turns back and later is removed
     * for bonus time.
     */
    private static void resolvePair() {
        int first = -1;
        int second = -1;
        // Takes the first and the last card that is face up or still turning up. second stays -1
        // when only one is found, as when a special card was turned up alone.
        for (int i = 0; i < 20; ++i) {
            if (cardStates[i] == 1 || cardStates[i] == 5) {
                if (first == -1) {
                    first = i;
                } else {
                    second = i;
                }
            }
        }
        openCount = 0;
        int x1 = ((first % 5) * cellSize) + boardX + cardMargin
                + cardOffsetX[first];
        int y1 = ((first / 5) * cellSize) + boardY + cardMargin
                + cardOffsetY[first];
        int x2 = ((second % 5) * cellSize) + boardX + cardMargin
                + ((second != -1) ? cardOffsetX[second] : 0);
        int y2 = ((second / 5) * cellSize) + boardY + cardMargin
                + ((second != -1) ? cardOffsetY[second] : 0);
        // A pair that includes a special card, or a special card alone, never counts as a match.
        if (cardTypes[first] == 10 || second == -1 || cardTypes[second] == 10) {
            // hintFlash 0 means no special card has been handled yet. Setting it also starts the
            // flashing of the face-down special card in paintCards.
            if (hintFlash == 0) {
                // First time: turn the cards back
                hintFlash = 1;
                if (first != -1) {
                    cardStates[first] = 6;
                }
                if (second != -1) {
                    cardStates[second] = 6;
                }
                timeSound.play(false, (byte) 4);
            } else {
                // Afterwards the special card gives bonus time and is removed;
                // the card turned up with it turns back
                deadline += 40 * 1000;
                if (deadline > now + totalTime) {
                    deadline = now + totalTime;
                }
                // flipSecond is true when the second card is the special one. In that case the
                // second card is removed and the first turns back; otherwise the first is removed.
                boolean flipSecond = second != -1 && cardTypes[first] != 10;
                if (second == -1) {
                    cardStates[first] = 2;
                } else {
                    cardStates[first] = flipSecond ? ((byte) 6) : ((byte) 2);
                    cardStates[second] = flipSecond ? ((byte) 2) : ((byte) 6);
                }
                if (!flipSecond) {
                    spawnSparks(x1, y1, x1, y1);
                } else {
                    spawnSparks(x2, y2, x2, y2);
                }
                explodeSound.play(false, (byte) 4);
                GameScreen.vibrate(500);
            }
            return;
        }
        if (cardTypes[first] == cardTypes[second]) {
            cardStates[first] = 2;
            cardStates[second] = 2;
            spawnSparks(x1, y1, x2, y2);
            explodeSound.play(false, (byte) 4);
            GameScreen.vibrate(500);
            // matches counts the cards still on the board, not pairs found.
            int matches = 0;
            for (int j = 0; j < 20; ++j) {
                matches += (cardStates[j] == 2) ? 0 : 1;
            }
            if (GameState.random(2) == 0 && matches > 1) {
                showMessage(GameState.texts[32 + GameState.random(3)]);
            } else {
                remarkDelay = GameState.random(60 - 15) + 30;
            }
            // With at most one card left the round is won. A special card left over is cleared by
            // the end sequence.
            if (matches <= 1) {
                playerWon = true;
                setState(11);
            }
            return;
        }
        cardStates[first] = 6;
        cardStates[second] = 6;
        turnSound.play(false, (byte) 3);
        // After several wrong pairs, show a random remark
        if (wrongCount++ > 4 && subState == -1) {
            showMessage(GameState.texts[23 + GameState.random(3)]);
            wrongCount = 0;
        }
    }

    /**
     * Every so often picks two different cards still on the board and swaps
     * them, moving them past each other on curved paths.
     */
    private static void updateShuffle() {
        if (shuffleA == -1 && now > shuffleTime) {
            shuffleTime = now + ((difficulty < 2) ? (totalTime * 2) : (totalTime / difficulty));
            // The cards jitter in place before they start moving
            shuffleFrame = -30;
            GameScreen.vibrate(500);
            int count = 0;
            for (int k = 0; k < 20; ++k) {
                count += (cardStates[k] != 2) ? 1 : 0;
            }
            int r;
            int next;
            // Draws next again until it differs from r, so the two ranks are distinct. The loop
            // can only end when count is at least two.
            for (r = (next = GameState.random(count)); next == r; next = GameState
                    .random(count)) {
            }
            // Turns rank r into a card index by counting only cards not removed. The
            // post-increment leaves shuffleA one past the match, hence the decrement after the
            // loop. Example: with card 0 removed and r = 0, the loop stops at 2 and the card is 1.
            shuffleA = 0;
            while (r >= 0) {
                if (cardStates[shuffleA++] != 2) {
                    --r;
                }
            }
            shuffleA--;
            shuffleB = 0;
            while (next >= 0) {
                if (cardStates[shuffleB++] != 2) {
                    --next;
                }
            }
            shuffleB--;
            shuffleDX = 0;
            shuffleDY = 0;
            shuffleDX2 = 0;
            shuffleDY2 = 0;
            if (shuffleA == -1 || shuffleB == -1 || shuffleA == shuffleB) {
                shuffleA = -1;
                shuffleB = -1;
            }
        }
        if (shuffleA == -1) {
            return;
        }
        ++shuffleFrame;
        if (shuffleFrame < 0) {
            if (shuffleFrame < -10) {
                shuffleDX = GameState.random(3) - 1;
                shuffleDY = GameState.random(3) - 1;
                shuffleDX2 = GameState.random(3) - 1;
                shuffleDY2 = GameState.random(3) - 1;
                return;
            }
            if (shuffleFrame == -10) {
                shuffleDX = 0;
                shuffleDY = 0;
                shuffleDX2 = 0;
                shuffleDY2 = 0;
            }
            return;
        }
        int ax = ((shuffleA % 5) * cellSize);
        int ay = ((shuffleA / 5) * cellSize);
        int bx = ((shuffleB % 5) * cellSize);
        int by = ((shuffleB / 5) * cellSize);
        // scale is in 1/1024 units. At 1024 each card's offset equals the full distance to the
        // other card's cell.
        int scale = 512 - GameState.cosine(shuffleFrame * 3216 / 19) / 2;
        shuffleDX = ((bx - ax) * scale) >> 10;
        shuffleDY = ((by - ay) * scale) >> 10;
        shuffleDX2 = -shuffleDX;
        shuffleDY2 = -shuffleDY;
        // The sine term pushes both cards sideways, perpendicular to the line between them and in
        // opposite directions, so they pass on curves instead of overlapping.
        int sineVal = GameState.sine(shuffleFrame * 3216 / 19);
        int dxAdj = (((ay - by) * sineVal / 8) >> 10);
        int dyAdj = (((bx - ax) * sineVal / 8) >> 10);
        shuffleDX += dxAdj;
        shuffleDY += dyAdj;
        shuffleDX2 -= dxAdj;
        shuffleDY2 -= dyAdj;
        if (shuffleFrame >= 20) {
            // At frame 20 the pictures change places and the offsets are dropped, so the swap
            // shows no jump only if the curve has ended on the other card's cell.
            byte tmp = cardTypes[shuffleA];
            cardTypes[shuffleA] = cardTypes[shuffleB];
            cardTypes[shuffleB] = tmp;
            // A card that is not face down takes its state along
            if (cardStates[shuffleA] != 0 || cardStates[shuffleB] != 0) {
                tmp = cardStates[shuffleA];
                cardStates[shuffleA] = cardStates[shuffleB];
                cardStates[shuffleB] = tmp;
            }
            shuffleFrame = 0;
            shuffleA = -1;
            shuffleB = -1;
        }
    }

    /**
     * Advances every card's turning animation and wobble by one frame. Once
     * two cards are face up the pair is resolved after a short wait; the
     * opening and closing states move on when all cards have settled.
     */
    private static void updateCards() {
        boolean allSettled = true;
        boolean revealed = false;
        int pending = 0;

        for (int i = 0; i < 20; ++i) {
            switch (cardStates[i]) {
                case 1: ++pending; break;
                case 3:
                    // Turning face down after dealing
                    cardAnim[i] -= 1706;
                    if (cardAnim[i] <= 0) {
                        cardStates[i] = 0;
                    } else {
                        allSettled = false;
                    }
                    break;
                case 4:
                    // Turning over at the end of the round, then removed
                    cardAnim[i] += 1706;
                    // Takes two frames, 1706 then 3412, before the card is removed.
                    if ((cardAnim[i] >> 10) >= 2) {
                        cardStates[i] = 2;
                    } else {
                        allSettled = false;
                    }
                    break;
                case 5:
                    // Turning face up
                    cardAnim[i] += 1706;
                    // Reaches 7168 on the fifth frame, at 5 * 1706 = 8530.
                    if (cardAnim[i] >= 7168) {
                        cardStates[i] = 1;
                        revealed = true;
                        // A special card counts as two, so turning it up alone is enough to start
                        // resolving.
                        pending += (cardTypes[i] == 10) ? 2 : 1;
                        if (cardTypes[i] == 10) {
                            showMessage(GameState.texts[hintFlash == 0 ? 18 : 19]);
                        }
                    }
                    break;
                case 6:
                    // Turning back face down
                    cardAnim[i] -= 1706;
                    if (cardAnim[i] <= 0) {
                        cardStates[i] = 0;
                        cardAnim[i] = 0;
                    }
                    break;
            }
            // Let the wobble fade out
            if (wobbleScaleX[i] > 0) {
                wobbleScaleX[i] -= 192;
                wobbleX[i] += 768;
                if (wobbleScaleX[i] < 0) {
                    wobbleScaleX[i] = 0;
                }
            }
            if (wobbleScaleY[i] > 0) {
                wobbleScaleY[i] -= 192;
                wobbleY[i] += 768;
                if (wobbleScaleY[i] < 0) {
                    wobbleScaleY[i] = 0;
                }
            }
            cardOffsetX[i] = (GameState.sine(wobbleX[i]) * wobbleScaleX[i] >> 20)
                    + ((i == shuffleA) ? shuffleDX : ((i == shuffleB) ? shuffleDX2 : 0));
            cardOffsetY[i] = (GameState.sine(wobbleY[i]) * wobbleScaleY[i] >> 20)
                    + ((i == shuffleA) ? shuffleDY : ((i == shuffleB) ? shuffleDY2 : 0));
        }
        // revealed needs a card to finish turning this frame, so cards already face up do not
        // start the pause again.
        if (revealed && pending >= 2) {
            // Two cards are face up: wait a few frames, then resolve the pair
            setState(6);
            // setState does not touch pauseTimer, so four frames pass before resolvePair runs.
            pauseTimer = 4;
        }
        if (hintFlash > 0) {
            ++hintFlash;
        }
        if (state == 1 && allSettled) {
            setState(3);
        }
        // State 2 ends when every remaining card has turned over and been removed.
        if (state == 2 && allSettled) {
            setState(8);
        }
    }

    /** Starts a burst of 20 star particles, alternating between two positions. */
    private static void spawnSparks(int fromX, int fromY, int toX, int toY) {
        sparkTimer = 1;
        for (int i = 0; i < 20; ++i) {
            // Even particles start at the first position and odd ones at the second, each centred
            // on the card cell.
            sparkX[i] = (cellSize / 2) - (starsSprite.size[2] / 2)
                    + ((i % 2 == 0) ? fromX : toX);
            sparkY[i] = (cellSize / 2) - (starsSprite.size[3] / 2)
                    + ((i % 2 == 0) ? fromY : toY);
            // Positions become 10.10 fixed point, where a velocity of 4096 is 4 pixels per frame.
            sparkX[i] <<= 10;
            sparkY[i] <<= 10;
            sparkVX[i] = GameState.random(8192) - 4096;
            sparkVY[i] = GameState.random(8192) - 4096;
            sparkFrame[i] = 0;
        }
    }

    /**
     * Moves the star particles with drag and gravity and retires those that
     * have finished or fallen off the screen.
     */
    private static void updateSparks() {
        if (sparkTimer == 0) {
            return;
        }
        int screenH = GameScreen.screenHeight;
        boolean done = true;
        for (int i = 0; i < 20; ++i) {
            if (sparkX[i] == -9999) {
                continue;
            }
            done = false;
            sparkX[i] += sparkVX[i];
            sparkY[i] += sparkVY[i];
            if (sparkVX[i] < 0) {
                sparkVX[i] += 4;
                if (sparkVX[i] > 0) {
                    sparkVX[i] = 0;
                }
            } else if (sparkVX[i] > 0) {
                sparkVX[i] -= 4;
                if (sparkVX[i] < 0) {
                    sparkVX[i] = 0;
                }
            }
            sparkVY[i] += 32;
            if (sparkVY[i] > 4096) {
                sparkVY[i] = 4096;
            }
            int frame;
            // Particles with a higher i change frame later. Java division truncates toward zero,
            // so -3 to 3 all give 0, and only -4 and below show frame 1. Example for particle 0:
            // frame 0 for timer 1 to 4, 1 for 5 to 8, 2 for 9 to 12, and retired at 13.
            if ((frame = (sparkTimer - 1 - i / 3) / 4) < 0) {
                frame = 1;
            }
            sparkFrame[i] = (byte) Math.min(frame, 2);
            if (frame > 2 || (sparkY[i] >> 10) > screenH) {
                sparkX[i] = -9999;
            }
        }
        ++sparkTimer;
        // sparkTimer returns to 0 on the frame after the last particle retires. The end sequence
        // waits for this.
        if (done) {
            sparkTimer = 0;
        }
    }

    /**
     * Draws the screen: background, photo, cards, cursor, bar and message,
     * then the state's overlay and finally the star particles.
     */
    public static void paint(Graphics g) {
        // screen keeps the real target. In states 0 and 8, g is switched to the back buffer, and
        // only the banded copy reaches the screen.
        Graphics screen = g;
        switch (state) {
            case 0:
            case 8:
                // Clear the screen and draw the board into the back buffer
                g.setColor(0);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if (backBuffer != null) {
                    g = backBuffer.getGraphics();
                }
                break;
            case 9:
                g.setColor(0);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                return;
        }
        paintTiles(g);
        paintPhoto(g);
        paintCards(g);
        paintCursor(g);
        paintBar(g);
        if (subState != -1) {
            paintMessage(g);
        }
        switch (state) {
            case 0:
            case 8:
                paintPhotoBackground(screen);
                break;
            case 7:
                paintWheel(g);
                break;
            case 11:
                paintOverlay(g);
                break;
        }
        paintSparks(g);
    }

    /** Draws the soft keys while the final message waits for a key. */
    private static void paintOverlay(Graphics g) {
        if (subState == 3 && (remainingTime <= 0 || !playerWon)) {
            Effects.renderMenu(g, true, false);
        }
    }

    /** Draws the live star particles. */
    private static void paintSparks(Graphics g) {
        if (sparkTimer == 0) {
            return;
        }
        for (int i = 0; i < 20; ++i) {
            if (sparkX[i] == -9999) {
                continue;
            }
            starsSprite.drawFrame(g, sparkX[i] >> 10, sparkY[i] >> 10,
                    sparkFrame[i] + 1, false);
        }
    }

    /** Shows the back buffer in horizontal bands as the transition advances. */
    private static void paintPhotoBackground(Graphics g) {
        if (backBuffer == null) {
            return;
        }
        int w = GameScreen.screenWidth;
        int h = GameScreen.screenHeight;
        for (int y = h - 12; y >= -12; y -= 12) {
            int clipH;
            // Progress is panelTarget - panelOffset. The band at y opens once progress passes y *
            // 5 / 3 / 12, then grows upward from its bottom edge to 12 pixels, so lower bands open
            // later.
            if ((clipH = panelTarget - panelOffset - y * 5 / 3 / 12) < 0) {
                continue;
            }
            if (clipH > 12) {
                clipH = 12;
            }
            g.setClip(0, y + 12 - clipH, w, clipH);
            g.drawImage(backBuffer, 0, 0, 0);
        }
        g.setClip(0, 0, w, h);
    }

    /** Draws the message text centred above the bar, blinking while it holds or waits. */
    private static void paintMessage(Graphics g) {
        // A holding message blinks 3 frames on and 3 off.
        boolean show = (subState != 2 || msgOffset % 6 < 3);
        // While delay is 0 or more, -delay % 6 is 0 or negative, so the waiting text stays lit. It
        // blinks only while delay counts up from -20.
        show &= (subState != 3 || (-delay) % 6 < 3);
        if (!show) {
            return;
        }
        int y = (barY - GameState.font.getHeight()) / 2;
        // Falls back to the screen centre when the bar leaves no room above it.
        if (y < 0) {
            y = (GameScreen.screenHeight - GameState.font.getHeight()) / 2;
        }
        y -= (line2.length() == 0) ? 0 : (GameState.font.getHeight() / 2);
        g.setColor(0xFFFFFF);
        g.drawString(line1, msgX - (line1Width / 2), y, 0);
        if (line2.length() == 0) {
            return;
        }
        g.drawString(line2, msgX - (line2Width / 2), y
                + GameState.font.getHeight(), 0);
    }

    /** Draws the in-game menu panel with its options and the scroll arrows. */
    private static void paintWheel(Graphics g) {
        int w = GameScreen.screenWidth;
        int panelY = boardY + cellSize * 2 + cardMargin
                + ((iconSprite.size[3] - 24) / 2) - 12;
        g.setColor(0);
        g.fillRect(0, panelY + 12 - panelOffset, w, panelOffset * 2);
        g.setColor(0xFFFFFF);
        g.fillRect(0, panelY + 12 - panelOffset, w, 1);
        g.fillRect(0, panelY + 12 + panelOffset, w, 1);
        if (phase != 2) {
            return;
        }
        // The 24-pixel clip shows one row. The list moves up 24 pixels per selected row, plus the
        // easing offset.
        g.setClip(0, panelY, w, 24);
        g.setColor(0xDB311A);
        int textIdx = wheelShown ? 17 : 36;
        int x = (w - GameState.font.stringWidth(GameState.texts[textIdx])) / 2;
        int y = panelY + wheelOffset - wheelPos * 24
                + (24 - GameState.font.getHeight()) / 2;
        g.drawString(GameState.texts[textIdx], x, y, 0);
        String label = new StringBuffer().append(GameState.texts[11]).append(" ")
                .append(GameState.texts[GameState.musicOn ? 13 : 14])
                .toString();
        x = (w - GameState.font.stringWidth(label)) / 2;
        y += 24;
        g.drawString(label, x, y, 0);
        label = new StringBuffer().append(GameState.texts[12]).append(" ")
                .append(GameState.texts[GameState.vibrateOn ? 13 : 14])
                .toString();
        x = (w - GameState.font.stringWidth(label)) / 2;
        y += 24;
        g.drawString(label, x, y, 0);
        x = (w - GameState.font.stringWidth(GameState.texts[7])) / 2;
        y += 24;
        g.drawString(GameState.texts[7], x, y, 0);
        g.setClip(0, 0, w, GameScreen.screenHeight);
        if (!wheelShown) {
            return;
        }
        int bob = (GameState.cosine(wheelAngle) * 2 >> 10) + 6;
        // An arrow is shown only on a side where another row exists.
        if (wheelPos > 0) {
            arrowsSprite.drawFrame(g,
                    (GameScreen.screenWidth - arrowsSprite.size[2]) / 2,
                    panelY - arrowsSprite.size[3] - bob, 1, false);
        }
        if (wheelPos < 3) {
            arrowsSprite.drawFrame(g,
                    (GameScreen.screenWidth - arrowsSprite.size[2]) / 2,
                    panelY + 24 + bob, 2, false);
        }
    }

    /** Draws the bar strip and the remaining-time fill, blinking while the countdown beeps. */
    private static void paintBar(Graphics g) {
        int tileW = barSprite.size[2];
        // Tiles are placed from the right edge leftward, so the right end lines up.
        for (int x = GameScreen.screenWidth - tileW; x > -tileW; x -= tileW) {
            barSprite.drawFrame(g, x, barY, 1, false);
        }
        int y = barY + barSprite.size[3] - 8 - 3;
        // The fill uses the dark colour on frames 2 and 3 of every 4 for 24 frames after a
        // threshold.
        g.setColor((barBlink <= 24 && (barBlink % 4) >= 2 && state == 5) ? 0x66400A
                : 0xFFC359);
        g.fillRect(0, y, timerBarWidth, 8);
        g.setColor(0);
        g.fillRect(timerBarWidth, y, GameScreen.screenWidth - timerBarWidth, 8);
    }

    /** Draws the cursor over the selected card while the player can play. */
    private static void paintCursor(Graphics g) {
        if (state != 5 && state != 6) {
            return;
        }
        cursorSprite.drawFrame(g, cursorDrawX, cursorDrawY, 1, false);
    }

    /**
     * Draws all cards still on the board, with the two cards being shuffled
     * drawn once more on top. Face-up cards also show their picture, clipped
     * to the turning frame.
     */
    private static void paintCards(Graphics g) {
        // The two swapping cards are drawn a second time after all others, so they pass over their
        // neighbours.
        int extra = (shuffleA != -1) ? 2 : 0;
        for (int idx = 0; idx < 20 + extra; ++idx) {
            int card = (idx < 20) ? idx : ((idx == 20) ? shuffleA
                    : shuffleB);
            boolean showType = false;
            int frame = 0;
            int sheet = 1;
            switch (cardStates[card]) {
                case 0:
                    // A face-down special card flashes frames 0, 1, 2, 2, 1, 0 over the first 12
                    // frames of every 128.
                    if (cardTypes[card] == 10 && hintFlash > 0) {
                        int flashStep;
                        if ((flashStep = (hintFlash / 2) % 64) < 3) {
                            frame = flashStep;
                        } else if (flashStep < 6) {
                            frame = 5 - flashStep;
                        }
                    }
                    break;
                case 1:
                    frame = 6;
                    showType = true;
                    break;
                case 2:
                    continue;
                case 3:
                    // The card stays undrawn while its stagger delay runs, then shows frames 2
                    // down to 0 from sheet 0.
                    if (cardAnim[card] >= 3 * 1024) {
                        continue;
                    }
                    if ((frame = cardAnim[card] >> 10) > 5) {
                        frame = 5;
                    }
                    sheet = 0;
                    break;
                case 4:
                    if (cardAnim[card] < 0) {
                        continue;
                    }
                    if ((frame = cardAnim[card] >> 10) > 5) {
                        frame = 5;
                    }
                    sheet = 0;
                    break;
                case 5:
                case 6:
                    if ((frame = cardAnim[card] >> 10) > 6) {
                        frame = 6;
                    }
                    showType = true;
                    break;
            }
            int cx = (card % 5) * cellSize + cardOffsetX[card]
                    + cardMargin;
            int cy = (card / 5) * cellSize + cardOffsetY[card]
                    + cardMargin;
            squareIcons[sheet].drawFrame(g, boardX + cx, boardY + cy,
                    frame + 1, false);
            // Frames 0 to 3 have a clip width of 0, so the picture appears only from frame 4 as
            // the card opens.
            if (showType) {
                ++cx;
                ++cy;
                g.setClip(
                        boardX + cx + cardClipX[frame],
                        boardY + cy, cardClipWidths[frame],
                        iconSprite.size[3]);
                iconSprite.drawFrame(g, boardX + cx, boardY + cy,
                        cardTypes[card] + 1, false);
                g.setClip(0, 0, GameScreen.screenWidth,
                        GameScreen.screenHeight);
            }
        }
    }

    /** Tiles the menu background over the whole screen. */
    private static void paintTiles(Graphics g) {
        short tileW = GameState.menuBackground.size[2];
        short tileH = GameState.menuBackground.size[3];
        // Starts at the bottom-right corner, so the tiles line up there.
        for (int y = GameScreen.screenHeight - tileH; y > -tileH; y -= tileH) {
            for (int x = GameScreen.screenWidth - tileW; x > -tileW; x -= tileW) {
                GameState.menuBackground.drawFrame(g, x, y, 1, false);
            }
        }
    }

    /**
     * Draws the photo below the bar: not at all in states 0, 8, 9, 10 and 12,
     * revealed in bands during states 1 to 4, and whole otherwise.
     */
    private static void paintPhoto(Graphics g) {
        short w = photoSprite.size[2];
        short h = photoSprite.size[3];
        int x = (GameScreen.screenWidth - w) / 2;
        int y = boardY + ((GameScreen.screenHeight - boardY - h) / 2);
        switch (state) {
            case 0:
            case 8:
            case 9:
            case 10:
            case 12:
                return;
            case 1:
            case 2:
            case 3:
            case 4:
                // A negative offset means no band has opened yet.
                if (panelOffset < 0) {
                    return;
                }
                for (int row = h - 12; row >= -12; row -= 12) {
                    int clipH;
                    // The same band rule as paintPhotoBackground, with panelOffset as the
                    // progress.
                    if ((clipH = panelOffset - row * 5 / 3 / 12) < 0) {
                        continue;
                    }
                    if (clipH > 12) {
                        clipH = 12;
                    }
                    g.setClip(x, y + row + 12 - clipH, w, clipH);
                    photoSprite.drawFrame(g, x, y, 1, false);
                }
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                return;
        }
        photoSprite.drawFrame(g, x, y, 1, false);
    }
}
