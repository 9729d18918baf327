package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQindi extends MIDlet implements MenuListener, PlayerListener, Runnable {
    public static int frameDelay;
    public static MainCanvas canvas;
    public static Display display;
    public static byte[] buffer;
    public static int fieldCounter;
    public static AppTHQindi instance;
    public static ChoiceMenu menu;
    public static boolean running;
    public static int frameIndex;
    public static int pendingCount;
    public static int rewardAmount;
    public static final Object lock;
    private static Image logoImage;
    private static int flashTimer2;
    public static boolean screenActive;
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int lineHeight;
    public static int selectedIndex;
    private static int[] valueStack;
    private static int levelTimer2;
    public static final int[] palette;
    public static final Object[] resources;
    public static final int[] menuIndex;
    public static int bonusCount;
    private static final byte[] keyTable;
    private static boolean loopEnabled;
    private static boolean soundFlag;
    private static int currentId;
    private static Object resource;
    private static boolean exitRequested2;
    private static boolean busy;
    private static int levelTimer;
    private static Object pendingResource;
    private static int flags;
    private static int lastTime;
    private boolean loopOnStart;
    private static int stateCode;
    private static int touchState;
    private static int cameraY2;
    private static String caption;
    private static int depth;
    private static boolean audioReady;
    public static final int[] sineTable;
    public static int[] pixels;
    public static final byte[] fontData;
    public static DataInputStream input;
    public static int loadMask;
    public static int menuCount;
    public static int loadIndex;
    public static int[] activeSet;
    private static boolean dirty2;
    private static boolean resumeRequested;
    private static boolean imageReady;
    private static boolean dirty3;
    private static long startTime;
    private static boolean soundOn2;
    private static boolean active2;
    private static byte[][] frameData;
    private static byte[][] imageInfo;
    private static byte[][] glyphTable;
    private static byte[][] imageMasks;
    private static Image[] images;
    private static byte[] byteTable;
    private static int outfitCount;
    private static boolean imageReady2;
    private static byte[] decodeBuffer;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean pixelsLoaded;
    private static byte[][] glyphPixels;
    private static short[][] glyphRanges;
    private static byte[][] byteTableB;
    private static short[][] glyphAdvanceRanges;
    private static byte[][] byteTableC;
    private static byte[][] kerningData;
    private static short[][] kerningRanges;
    private static Font[] fonts;
    public static Font currentFont;
    public static String message;
    public static int currentFontId;
    private static int lastSinIndex;
    private static long pressedKeys;
    private static long pendingReleasedActions;
    private static long heldKeys;
    private static long heldNegativeKeys;
    private static long pendingReleasedKeys;
    private static long pendingReleasedNegativeKeys;
    private static int lastKey;
    private static int lastKeyTime;
    private static int releaseTime;
    public static int[] keyPressTimes;
    public static int[] keyReleaseTimes;
    private static int savedTick;
    public static int lives;
    private static final char[] charTable;
    private static final int[] keyCodes;
    private static boolean[] keyHeldFlags;
    public static int[][] tables;
    public static int[] tableColumns;
    private static byte[] scratchBuffer;
    public static int[] tileMap;
    private static int languageCount;
    private static String baseResourcePath;
    private static int dialogState;
    private static String languageList;
    private static int clipX2;
    private static int clipY2;
    private static int clipWidth;
    private static int clipHeight;
    private static final TextPanel[] menuItems;
    private static short[] lineWidths;
    private static char alignMode;
    private static int maxLineWidth;
    public static int[] crcTable;
    private static int adlerLow;
    private static int adlerSum1;
    private static int adlerSum2;
    public static int cursorX;
    public static int currentSlot;
    public static int cursorY2;
    private static Thread[] threads;
    private static Image[] splashImages;
    private static int splashIndex;
    private static int splashStartTime;
    private static int threadIndex;
    public static boolean isLoading;
    public static int tickCount;
    public static volatile int threadSignal;
    private static boolean pauseLocked;
    private static byte[][] scripts;
    private static int[] levels;
    private static final ElapsedTimer gameTimer;
    private static int currentScreen;
    private static int pageIndex;
    private static int[] opSlots;
    private static int[] opTable;
    private static int opCount;
    private static int delay2;
    private static int minDistance;
    private static int cameraY;
    private static boolean dirty;
    private static boolean fullRedraw;
    private static boolean forceRedraw;
    private static TextPanel activeDialog;
    private static int retryFlag;
    private static int cursorIndex;
    private static boolean inTransition;
    private static boolean hasExtraFlag;
    private static boolean dirty5;
    private static boolean panelDirty;
    private static int turnCount;
    private static int[] inventory;
    public static boolean busy2;
    private static Image backImage;
    public static int scoreValue;
    public static int touchY;
    public static int bestScore;
    private static boolean firstRun;
    public static final boolean[] dirtyFlags2;
    public static final int cameraSpan;
    public static final int maxLevels;
    public static StringBuffer logBuffer2;
    public static StringBuffer logBuffer;
    public static int frameIndex3;
    public static final int tileSize;
    public static int cameraX;
    public static int cameraY3;
    public static int frameCounter;
    public static int levelIndex;
    public static int cameraLimit;
    public static int cursorX4;
    public static int viewWidth;
    public static int screenTileY;
    public static final int cellSize;
    public static final int columnCount;
    public static boolean arraysReady;
    public static int[] xPos;
    public static int[] yPos;
    public static int[] health;
    public static int[] columnWidths;
    public static int[] colors;
    public static byte[] entityType;
    public static byte[] entityHealth2;
    public static byte[] behavior;
    public static int[] animFrame4;
    public static boolean[] entityActive;
    public static int objCount;
    public static int lastSpriteFrame;
    public static int[] itemTypes;
    public static int[] cursorPositions;
    public static boolean canAct;
    public static int animFrame3;
    public static int killCount;
    public static int playerSpeedX;
    public static int animDelay;
    public static int menuDirty;
    public static int frameTicks;
    public static int pendingAction;
    public static boolean hasBonus;
    public static boolean hasExtra;
    public static final int[] colorTable;
    public static int cursorX2;
    public static int bitStream;
    public static int[] rgbBuffer;
    public static int cacheColumn;
    public static int cacheRow;
    public static int[] pixelData;
    public static byte[] mapData;
    public static short[] mapLayer;
    public static short[] overlayLayer;
    public static byte[] tileData;
    public static boolean redrawAll;
    public static boolean tileAnimated;
    public static int colorBase;
    public static int colorOffset;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static boolean bufferChanged;
    public boolean hasExtra2;
    public int savedSetting;
    public boolean active;
    public int livesLeft;
    public int menuMask;
    public int[] menuFlags;
    public int shopState;
    public int elapsedTicks;
    public int bestTime;
    public static boolean chainMode;
    public static boolean fadeActive;
    public static boolean defaultFacing;
    public static int readOffset;
    public int lastSlot;
    public Image splashImage;
    public static Image logoImage2;
    public int titleY;
    public boolean splashShown;
    public int endingCode;
    public int endingReason;
    public int bonusPoints;
    public boolean isAttacking;
    public boolean inShop;
    public boolean facingRight;
    public boolean canJump;
    public boolean onGround;
    public byte jumpPhase;
    public byte playerState;
    public byte currentAnim;
    public int playerX;
    public int playerY;
    public int lives2;
    public int coins;
    public int bonusValue;
    public int currentValue;
    public int colLast;
    public int landingTile;
    public int jumpTimer;
    public int fallSpeed;
    public int hitTimer;
    public int bufferPos;
    public int offsetY;
    public int animFrame;
    private static boolean exitRequested;
    private int transitionX;
    private int transitionY;
    private int transitionStep;
    private int transitionSteps;
    private int transitionDelay;
    private boolean inactive;
    private boolean isLoaded;
    public static final int itemCount;
    public static final int barHeight;
    public static final int buttonSize;
    public static boolean atStart;
    public static boolean attacking;
    public static int ammo;
    public static int coinCount;
    public static int currentScore;
    public static boolean hasWarning;
    public static final int padding;
    public static final int buttonWidth;
    public static final int buttonHeight;
    public static int targetIndex;
    public static int targetDist;
    public static int targetX;
    public static int targetY;
    public static int cooldownTicks;
    public static int aimAngle;
    public static int lastJump;
    public static boolean isSwinging;
    public static boolean isAiming;
    public static boolean isShaking;
    public static boolean grounded;
    public static int[][] offsetTableA;
    public static int[][] gridValues;
    public static int[] polyX;
    public static int[] polyY;
    public static boolean cheatsEnabled;
    public static boolean showHud;
    public int bufferSize;
    public ElapsedTimer layout;
    public int fallbackTime;
    public int entryMode;
    public boolean isVisible;
    public static int spriteX;
    public static int playTimer;
    private static int lastLevel;
    private static String cachedText;
    private static int bonusPoints2;
    public static int score;
    public static int bgOffset;
    public static int bonusTimer;
    public static int pendingSteps;
    public static int nextSpawn;
    public static int flashTimer;
    public static int retryCount;
    public static boolean isPaused;
    public static boolean isMenuOpen;
    public static int menuSelection;
    public static int loadStartTime;
    public static int backlight;
    public static String storeUrl;
    public static boolean storeRequestResult;
    public static boolean gameLinkRequestResult;
    public static String gameLinkName;
    public static String gameUrl;
    public static boolean textLoaded;
    public String unlockName;
    private static int pendingTasks;
    public int nextTasks;
    public int heldKeyMask;
    public int lastKeyMask;
    public boolean returnPending;
    public static int startCount = 0;

    static {
        frameDelay = 60;
        AppTHQindi.running = false;
        frameIndex = 0;
        pendingCount = 0;
        rewardAmount = 0;
        lock = new Object();
        flashTimer2 = 0;
        screenActive = true;
        valueStack = new int[72];
        palette = new int[19];
        resources = new Object[19];
        menuIndex = new int[19];
        bonusCount = -1;
        keyTable = new byte[19];
        loopEnabled = true;
        soundFlag = true;
        currentId = -1;
        levelTimer = -1;
        pendingResource = null;
        flags = 1;
        lastTime = 1;
        stateCode = 1;
        touchState = 2;
        cameraY2 = 3;
        depth = 0;
        audioReady = false;
        // Quarter-wave sine table (16-bit fraction), built by rotating a unit vector in 128 steps
        sineTable = new int[129];
        long sin = 0L;
        // cos starts at 1.0 in 24-bit fixed point (1 << 24) and sin starts at 0.
        long cos = 16777216L;
        long oneMinusCos = 1263L;
        long sinStep = 205882L;
        for (int step = 0; step < 128; step++) {
            long prevCos = cos;
            // cos is updated first, so sin must use prevCos; using the new cos would skew every
            // later step. Each step rotates (cos, sin) by π/256, so 128 steps cover a quarter
            // wave. sinStep is sin(π/256) and oneMinusCos is 1 - cos(π/256), both scaled by 2^24:
            // 0.012272 · 2^24 ≈ 205882 and 0.0000753 · 2^24 ≈ 1263.
            cos -= (oneMinusCos * cos >> 24) + (sinStep * sin >> 24);
            sin += (sinStep * prevCos >> 24) - (oneMinusCos * sin >> 24);
            // Shifting by 8 turns the 24-bit fraction into 16 bits. The first step gives 205882 >>
            // 8 = 804, and entry 128 ends near 65536. Entry 0 stays 0.
            sineTable[step + 1] = (int) (sin >> 8);
        }
        pixels = new int[2];
        fontData = new byte[29162];
        soundOn2 = false;
        frameData = new byte[26][];
        byteTableC = new byte[2][];
        fonts = new Font[2];
        currentFont = Font.getDefaultFont();
        currentFontId = -1;
        lastSinIndex = -1;
        keyPressTimes = new int[6];
        keyReleaseTimes = new int[6];
        lives = 0;
        charTable = new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
        keyCodes = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        keyHeldFlags = new boolean[12];
        scratchBuffer = new byte[17577];
        tileMap = null;
        menuItems = new TextPanel[3];
        lineWidths = new short[20];
        threads = new Thread[4];
        threadIndex = 0;
        isLoading = true;
        threadSignal = 0;
        scripts = new byte[79][8];
        levels = new int[79];
        gameTimer = new ElapsedTimer(null);
        currentScreen = 0;
        pageIndex = -1;
        opSlots = new int[6];
        opTable = new int[16];
        minDistance = Integer.MAX_VALUE;
        panelDirty = false;
        turnCount = -128;
        inventory = new int[79];
        backImage = null;
        scoreValue = 0;
        firstRun = true;
        dirtyFlags2 = new boolean[336];
        cameraSpan = toFixedPoint(120);
        maxLevels = toFixedPoint(160);
        logBuffer2 = new StringBuffer(1000);
        logBuffer = new StringBuffer();
        tileSize = toFixedPoint(16);
        cellSize = toFixedPoint(16);
        columnCount = toFixedPoint(16);
        colorTable = new int[]{16772789, 8033176, 6531239, 15726575, 6531239, 15726575, 16248985, 14782814, 16248985, 14782814};
        rgbBuffer = null;
        pixelData = new int[4043];
        mapData = null;
        mapLayer = null;
        overlayLayer = null;
        tileData = new byte[6160];
        exitRequested = false;
        itemCount = toFixedPoint(8);
        barHeight = toFixedPoint(48);
        buttonSize = toFixedPoint(32);
        padding = toFixedPoint(8);
        buttonWidth = toFixedPoint(40);
        buttonHeight = toFixedPoint(28);
        polyX = new int[5];
        polyY = new int[5];
        lastLevel = -1;
        textLoaded = false;
    }

    public final void onPackageReady(String packageName) {
        if (packageName.equals("indila")) {
            resetLanguage();
        }
        // Setup is finished whatever the package name; only "indila" gets the extra step.
        resetLevel(true, true);
    }

    public int loadPrimary(String packageName, byte[] data, int index) {
        if (packageName.equals("indila")) {
            return readLanguageByte(data, index);
        }
        return readSettings(data, index);
    }

    public int loadSecondary(String packageName, byte[] data, int index) {
        if (packageName.equals("indila")) {
            return writeLanguageByte(data, index);
        }
        return writeSettings(data, index);
    }

    public final void resetAll() {
        restoreState();
        create();
        loadTexts();
        initArrays();
        stopSounds();
    }

    public final void releaseAll() {
        releaseBackBuffer();
        stopSounds();
    }

    public static final void start(AppTHQindi midlet) {
        AppTHQindi.instance = midlet;
        display = Display.getDisplay(midlet);
        canvas = new MainCanvas();
        menu = new ChoiceMenu(AppTHQindi.instance, canvas, AppTHQindi.instance);
        // Setting 9 marks the store as initialized. The first run writes 3 to settings 6 and 7 so
        // that later runs read them back.
        if (menu.loadCount(9) == 0) {
            menu.saveCount(9, 1);
            pendingCount = 3;
            frameIndex = 3;
            menu.saveCount(6, pendingCount);
            menu.saveCount(7, frameIndex);
        } else {
            running = menu.loadCount(8) > 0;
            pendingCount = menu.loadCount(6);
            frameIndex = menu.loadCount(7);
            // On later runs a stored 0 is raised to 1.
            if (frameIndex == 0) {
                frameIndex = 1;
            }
        }
        try {
            logoImage = Image.createImage("/hp.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onBuy(int selectedId) {
        switch (selectedId) {
            case 100:
                exitRequested = true;
                rewardAmount = 400;
                menu.clearCount(0);
                break;
            case 101:
                changeState(69, false);
                break;
            case 102:
                frameIndex += 5;
                // Each change to frameIndex is written to setting 7 at once, so it is kept across
                // restarts.
                menu.saveCount(7, frameIndex);
                changeState(69, false);
                break;
            case 103:
                frameIndex += 3;
                exitRequested = true;
                rewardAmount = 50;
                menu.clearCount(3);
                menu.saveCount(7, frameIndex);
                flashTimer2 = 40;
                // The next state depends on inactive: 12 when set, 59 otherwise.
                if (inactive) {
                    changeState(12, false);
                } else {
                    changeState(59, false);
                }
                break;
            case 104:
                exitRequested = true;
                rewardAmount = 300;
                frameIndex++;
                menu.clearCount(4);
                menu.saveCount(7, frameIndex);
                flashTimer2 = 40;
                if (inactive) {
                    changeState(12, false);
                } else {
                    changeState(59, false);
                }
                break;
            case 105:
                frameIndex += 3;
                exitRequested = true;
                rewardAmount = 500;
                menu.clearCount(5);
                menu.saveCount(7, frameIndex);
                flashTimer2 = 40;
                if (inactive) {
                    changeState(12, false);
                } else {
                    changeState(59, false);
                }
                break;
            default:
                break;
        }
        // A redraw is requested for every id, including unknown ones.
        markDirty(true);
    }

    public void onSelect(int selectedId) {
        switch (selectedId) {
            case 101:
            case 102:
                changeState(32, false);
                break;
            case 103:
            case 104:
            case 105:
                // Ids 103 to 105 reset frameIndex to 1 and store it. With entryMode 1, shopState
                // is also reset before switching to state 59.
                frameIndex = 1;
                menu.saveCount(7, frameIndex);
                if (instance.entryMode == 1) {
                    instance.shopState = 0;
                    changeState(59, false);
                } else {
                    changeState(12, false);
                }
                isLoaded = false;
                break;
            default:
                break;
        }
        markDirty(true);
    }

    /**
     * Returns the current clip rectangle packed by {@link #packRect}.
     */
    public static final long getClipRect() {
        // The stack bottom holds two ints (the 240x320 base size) and each push adds six. Fewer
        // than six therefore means nothing has been pushed.
        int top = AppTHQindi.levelTimer2;
        if (top < 6) {
            return packRect(0, 0, 240, 320);
        }
        // Reads x, y, width and height of the top entry, skipping its two offset slots.
        return packRect(valueStack[top - 6], valueStack[top - 5], valueStack[top - 2], valueStack[top - 1]);
    }

    public static final void pushClip(long box) {
        pushClip(box, 0, 0);
    }

    public static final void pushClip(long box, int dx, int dy) {
        int height = (int) box & 0xffff;
        int width = (int) (box >> 16) & 0xffff;
        // Packed boxes are absolute; subtracting the summed offsets makes them relative to the
        // current translation. dx and dy move only the translation, not the recorded offsets.
        int y = ((int) (box >> 32) & 0xffff) - selectedIndex;
        int x = ((int) (box >> 48) & 0xffff) - lineHeight;
        pushClip(x + dx, y + dy, width, height, x, y);
    }

    public static final void pushClip(int x, int y, int width, int height) {
        pushClip(x, y, width, height, x, y);
    }

    public static final void popClip() {
        // Skips the top entry's width and height, then pops its other four values, which leaves
        // the parent's width and height on top. Each call must pair with a pushClip: popping the
        // base entry indexes -1 and throws ArrayIndexOutOfBoundsException.
        levelTimer2 -= 2;
        int offsetY = valueStack[--levelTimer2];
        int offsetX = valueStack[--levelTimer2];
        int translateY = valueStack[--levelTimer2];
        int translateX = valueStack[--levelTimer2];
        int height = screenHeight = valueStack[levelTimer2 - 1];
        int width = screenWidth = valueStack[levelTimer2 - 2];
        screenGraphics.translate(-translateX, -translateY);
        drawRect(screenGraphics, 0, 0, width, height);
        lineHeight -= offsetX;
        selectedIndex -= offsetY;
    }

    public static final void fillScreen(int color) {
        screenGraphics.setColor(color);
        fillRectangle(screenGraphics, 0, 0, screenWidth, screenHeight);
    }

    public static final int drawAlignedText(int font, String text, int anchor) {
        // A null text draws nothing and returns 0.
        if (text == null) {
            return 0;
        }
        int x = 0;
        int y = 0;
        // Anchor bits follow the Graphics constants: RIGHT (8) wins over HCENTER (1), and BOTTOM
        // (0x20) over VCENTER (2) over BASELINE (0x40). The point moves to that edge of the
        // current clip area, and the same anchor is passed on so the text lines up with it.
        if ((anchor & 8) != 0) {
            x += screenWidth;
        } else if ((anchor & 1) != 0) {
            x += screenWidth >> 1;
        }
        if ((anchor & 0x20) != 0) {
            y += screenHeight;
        } else if ((anchor & 2) != 0) {
            y += screenHeight >> 1;
        } else if ((anchor & 0x40) != 0) {
            // A baseline at y = 0 would put the text above the area, so the point is moved down
            // one font height.
            y += fontHeight(font);
        }
        return drawString(font, text, x, y, anchor);
    }

    /**
     * Packs a rectangle as x, y, width, height in 16-bit fields from the high end.
     */
    public static final long packRect(int x, int y, int width, int height) {
        // Readers mask each field with 0xffff, so each value must fit 0..32767. width << 16 |
        // height is computed as an int and sign-extended when ORed with the long, so a negative or
        // larger value spills into the fields above. For example, packRect(0, 0, 240, 320) gives
        // 0xF00140.
        return (long) x << 48 | (long) y << 32 | width << 16 | height;
    }

    public static final int rectWidth(long box) {
        return (int) (box >> 16) & 0xffff;
    }

    public static final int rectHeight(long box) {
        return (int) box & 0xffff;
    }

    public final void beginPaint(Graphics graphics) {
        AppTHQindi.screenGraphics = graphics;
        // Must run before any clip helper in a frame, since they all draw through screenGraphics.
        resetClip();
        if (isActive2()) {
            AppTHQindi.screenGraphics.setColor(0);
            fillRectangle(AppTHQindi.screenGraphics, 0, 0, 240, 320);
        }
    }

    public final void endPaint() {
        if (fieldCounter > 0) {
            // The overlay shows while fieldCounter is within 2500 of getTime(). Each frame
            // requests another redraw to keep it visible, and once the stamp is older it is reset
            // to 0 so the check stops.
            if (fieldCounter >= currentTime2() - 2500) {
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, 240, 320);
                screenGraphics.setColor(0);
                screenGraphics.drawString("TST " + (buffer != null), 120, 160, 17);
                markDirty(true);
            } else {
                fieldCounter = 0;
            }
        }
        // Cleared at the end of each paint, so beginPaint must set it again before any clip or
        // fill helper runs.
        screenGraphics = null;
    }

    // Clip stack entry: x, y, offsetX, offsetY, width, height
    private static final void pushClip(int x, int y, int width, int height, int offsetX, int offsetY) {
        // valueStack holds 72 ints: 2 for the base plus 6 per push. That allows at most (72 - 2) /
        // 6 = 11 nested pushes; a 12th throws partway through its writes.
        valueStack[levelTimer2++] = x;
        valueStack[levelTimer2++] = y;
        valueStack[levelTimer2++] = offsetX;
        valueStack[levelTimer2++] = offsetY;
        valueStack[levelTimer2++] = width;
        AppTHQindi.screenWidth = width;
        valueStack[levelTimer2++] = height;
        AppTHQindi.screenHeight = height;
        // The clip is set at 0,0 after translating, so it is relative to the new origin.
        // lineHeight and selectedIndex keep the summed offsets so that packed absolute boxes can
        // be mapped back.
        screenGraphics.translate(x, y);
        clipRect(screenGraphics, 0, 0, width, height);
        lineHeight += offsetX;
        selectedIndex += offsetY;
    }

    private static final void resetClip() {
        // Discards entries left from the previous frame and seeds the 240x320 base size that
        // getClipRect and popClip fall back to.
        levelTimer2 = 0;
        lineHeight = 0;
        selectedIndex = 0;
        valueStack[levelTimer2++] = 240;
        screenWidth = 240;
        valueStack[levelTimer2++] = 320;
        screenHeight = 320;
    }

    public static final void playSound(int soundId, int loops, int priority) {
        startSound(soundId);
    }

    public static final void stopSound(int soundId) {
        stopCurrentSound();
    }

    public static final void updateSound(int soundId, int value) {}

    public static final void stopSounds() {
        stopCurrentSound();
    }

    public static final int getVolume() {
        if (isMusicOn()) {
            return getVolumeLevel();
        }
        return 0;
    }

    public static final void setVolume(int volume) {
        // A volume of 0 also turns music off, and flags 0 makes isAudioOn false, so effects go
        // silent as well.
        setMusicEnabled(volume != 0);
        setVolumeLevel(volume);
    }

    public boolean isBlocked() {
        return false;
    }

    public static final void stopCurrentSound() {
        if (resource != null) {
            instance.stopPlayer(resource);
            instance.onPlayerCreated(resource);
            resource = null;
        }
        // Clearing the queued id means stopping also cancels a pending start.
        bonusCount = -1;
        currentId = -1;
    }

    public static final void startSound(int soundId) {
        // Without a resource the call is ignored and the current sound keeps playing.
        if (getItem(soundId) == null) {
            return;
        }
        if (isLooped(soundId)) {
            // A looped sound that is already playing is not restarted.
            if (isReadyFor(soundId)) {
                return;
            }
            // A looped sound sharing the running player just takes over the current id
            if (AppTHQindi.currentId != -1 && resources[soundId] == resources[AppTHQindi.currentId] && isReadyFor(AppTHQindi.currentId) && isLooped(AppTHQindi.currentId)) {
                AppTHQindi.currentId = soundId;
                return;
            }
        }
        // The current sound is stopped even while busy. stopCurrentSound also clears bonusCount,
        // so only the latest queueable request stays queued, and a sound that cannot be queued is
        // dropped.
        stopCurrentSound();
        if (busy) {
            if (canQueue(soundId)) {
                bonusCount = soundId;
            }
            return;
        }
        // currentId is set before prepareSound, so after a failed prepare it names a sound that
        // has no player.
        AppTHQindi.currentId = soundId;
        if (!shouldLoop(soundId)) {
            return;
        }
        resource = instance.startPlayer(soundId);
    }

    public static final int getVolumeLevel() {
        return flags;
    }

    public static final void setVolumeLevel(int level) {
        if (AppTHQindi.flags == level) {
            return;
        }
        // flags doubles as the on/off state: any value above 0 means audio is on. No audio update
        // runs here.
        AppTHQindi.flags = level;
    }

    public static final boolean isLooped(int soundId) {
        return (keyTable[soundId] & 1) == 1;
    }

    public static final boolean canQueue(int soundId) {
        return (keyTable[soundId] & 2) != 0;
    }

    public static final void setMusicEnabled(boolean enabled) {
        if (enabled != AppTHQindi.loopEnabled) {
            // Enabling music at level 0 would stay silent, so the level is raised to 1 first.
            if (enabled && getVolume() == 0) {
                flags = 1;
            }
            AppTHQindi.loopEnabled = enabled;
            refreshPlayback();
        }
    }

    public static final void setAudioEnabled(boolean enabled) {
        if (enabled != isAudioOn()) {
            AppTHQindi.loopEnabled = enabled;
            soundFlag = enabled;
            if (enabled) {
                // lastTime keeps the last nonzero level while audio is off, so turning audio back
                // on restores that level instead of 0.
                flags = lastTime;
            } else {
                if (flags != 0) {
                    lastTime = flags;
                }
                flags = 0;
            }
            refreshPlayback();
        }
    }

    public static final boolean isMusicOn() {
        return isAudioOn() && loopEnabled;
    }

    public static final boolean isEffectsOn() {
        return isAudioOn() && soundFlag;
    }

    public static final boolean isAudioOn() {
        return flags > 0;
    }

    public static final void loadSoundIndex() {
        // -2 marks a sound with no entry. After parsing, -1 means the sound has its own data and
        // 0..18 is the index whose data it shares.
        for (int i = 0; i < 19; i++) {
            menuIndex[i] = -2;
        }
        InputStream is = null;
        try {
            is = instance.getClass().getResourceAsStream("/audio");
            if (is == null) {
                return;
            }
            DataInputStream in = new DataInputStream(is);
            // Layout: 3 skipped bytes, then a count byte. Each sound has a supported flag; if set,
            // it is followed by a queueable flag, a mode byte and a shared-index byte. For -1, an
            // unsigned-short length and that many data bytes follow.
            in.skipBytes(3);
            int n_sounds = in.readUnsignedByte();
            // offset tracks the stream position in bytes, so palette can record where each sound's
            // length field sits.
            int offset = 4;
            for (int s = 0; s < n_sounds; s++) {
                offset++;
                boolean isSupported = in.readBoolean();
                if (isSupported) {
                    boolean queueable = in.readBoolean();
                    int mode = in.readUnsignedByte();
                    // Bit 0 of mode is the loop flag read by isLooped; bit 1 is added for
                    // queueable sounds and read by canQueue.
                    keyTable[s] = (byte) (mode | (queueable ? 2 : 0));
                    byte dep = in.readByte();
                    offset += 3;
                    // For the first sound this is 4 + 1 + 3 = 8.
                    palette[s] = offset;
                    if (dep == -1) {
                        int size = in.readUnsignedShort();
                        in.skipBytes(size);
                        offset += 2 + size;
                    } else {
                        // A shared sound reads no length or data, so offset does not advance.
                        resources[s] = resources[dep];
                    }
                    menuIndex[s] = dep;
                }
            }
            in.close();
        } catch (Exception e) {
        }
        // Reached after parsing or a read error, but not when /audio is missing.
        exitRequested2 = true;
    }

    public static final int loadSounds() {
        // The count starts at 1 and adds one for each loaded sound that still has no resource
        // after the sharing pass.
        int count = 1;
        for (int i = 0; i < 19; i++) {
            if (needsLoad(i)) {
                // A loaded sound takes the resource of the first later sound that shares its data
                // and already has one.
                for (int j = i + 1; j < 19; j++) {
                    if (menuIndex[j] == i && resources[j] != null) {
                        resources[i] = resources[j];
                        break;
                    }
                }
                if (resources[i] == null) {
                    count++;
                }
            } else {
                // A sound that fails to load disables every later sound sharing its data.
                clearResource(i);
                for (int j = i + 1; j < 19; j++) {
                    if (menuIndex[j] == i) {
                        clearResource(j);
                    }
                }
            }
        }
        return count;
    }

    public static final void openAudioStream() {
        // The stream opens only once; the read positions reset only when a new stream is created.
        if (input == null) {
            input = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
            loadIndex = 0;
            menuCount = 0;
        }
    }
}
