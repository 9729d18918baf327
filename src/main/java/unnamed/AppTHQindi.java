package unnamed;

import game.Launcher;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class AppTHQindi extends MIDlet implements MenuListener, PlayerListener, Runnable {
    public static int frameDelay;
    public static MainCanvas canvas;
    public static Display display;
    public static byte[] buffer;
    public static int debugOverlayTime;
    public static AppTHQindi instance;
    public static ChoiceMenu menu;
    public static boolean running;
    public static int lifeCount;
    public static int pendingCount;
    public static int shieldTime;
    public static final Object lock;
    private static Image livesIcon;
    private static int goodLuckTimer;
    public static boolean menuCancelable;
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int clipOffsetX;
    public static int clipOffsetY;
    private static int[] clipStack;
    private static int clipStackTop;
    public static final int[] soundOffsets;
    public static final Object[] soundData;
    // -1 when a track owns its data, otherwise the index of the track whose data it shares
    public static final int[] sharedSoundIndex;
    public static int pendingSoundId;
    private static final byte[] soundModes;
    private static boolean musicEnabled;
    private static boolean effectsEnabled;
    private static int currentSoundId;
    private static Object currentPlayer;
    private static boolean soundIndexLoaded;
    private static boolean soundReleased;
    private static int levelTimer;
    private static Object pendingResource;
    private static int volumeLevel;
    private static int savedVolumeLevel;
    private boolean loopOnStart;
    private static int stateCode;
    private static int touchState;
    private static int cameraY2;
    private static String caption;
    private static int depth;
    private static boolean audioReady;
    public static final int[] sineTable;
    public static int[] loadProgress;
    public static final byte[] loadBuffer;
    public static DataInputStream input;
    public static int loadMask;
    public static int loadItemIndex;
    public static int audioStreamOffset;
    public static int[] activeSet;
    private static boolean initStageDone;
    private static boolean imagesStageDone;
    private static boolean soundsStageDone;
    private static boolean tasksStageDone;
    private static long startTime;
    private static boolean prepareStarted;
    private static boolean loadRestartPending;
    private static byte[][] frameData;
    private static byte[][] imageInfo;
    private static byte[][] imagePalettes;
    private static byte[][] imageMasks;
    private static Image[] images;
    private static byte[] imageNeeded;
    private static int imageCount;
    private static boolean imageReady2;
    private static byte[] decodeBuffer;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean pixelsLoaded;
    private static byte[][] glyphPixels;
    private static short[][] glyphRanges;
    private static byte[][] glyphAdvances;
    private static short[][] glyphAdvanceRanges;
    private static byte[][] fontDescriptors;
    private static byte[][] kerningData;
    private static short[][] kerningRanges;
    private static Font[] fonts;
    public static Font currentFont;
    public static String message;
    public static int currentFontId;
    private static int lastSinIndex;
    // Bit masks of pressed game actions and of actions whose release is deferred.
    private static long pressedActions;
    private static long pendingReleasedActions;
    // Bit masks of held key codes: non-negative codes and negated negative codes.
    private static long heldKeys;
    private static long heldNegativeKeys;
    private static long pendingReleasedKeys;
    private static long pendingReleasedNegativeKeys;
    private static int lastKey;
    private static int lastKeyTime;
    private static int releaseTime;
    public static int[] keyPressTimes;
    public static int[] keyReleaseTimes;
    private static int lastPressTick;
    public static int lives;
    private static final char[] charTable;
    private static final int[] keyCodes;
    private static boolean[] keyHeldFlags;
    public static int[][] tables;
    public static int[] tableColumns;
    private static byte[] scratchBuffer;
    public static int[] tileMap;
    private static int languageCount;
    private static String languageCode;
    private static int languageIndex;
    private static String languageList;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    private static final TextPanel[] screenPanels;
    private static short[] wrappedLineLengths;
    private static char alignMode;
    private static int maxLineWidth;
    // lookup table for crc32, built on first use
    public static int[] crcTable;
    private static int adlerSeed;
    private static int adlerSum1;
    private static int adlerSum2;
    public static int helpTopic;
    public static int currentSlot;
    public static int languageChoice;
    private static Thread[] threads;
    private static Image[] splashImages;
    private static int splashIndex;
    private static int splashStartTime;
    private static int threadIndex;
    public static boolean isLoading;
    public static int tickCount;
    // 0 = not started, 1 = running, 2 = paused
    public static volatile int runState;
    private static boolean pauseLocked;
    private static byte[][] screenEntryMasks;
    private static int[] screenSelections;
    private static final ElapsedTimer gameTimer;
    private static int currentScreen;
    private static int pendingOp;
    private static int[] opSlots;
    private static int[] opTable;
    private static int opCount;
    private static int screenStartTime;
    private static int screenDeadline;
    private static int lastRenderTime;
    private static boolean dirty;
    private static boolean fullRedraw;
    private static boolean forceRedraw;
    private static TextPanel activeDialog;
    private static int listSize;
    private static int cursorIndex;
    private static boolean visitOpDone;
    private static boolean visitTaskStarted;
    private static boolean firstFrameDrawn;
    private static boolean changingState;
    private static int lastDialogValue;
    private static int[] parentScreens;
    public static boolean inPlayerCall;
    private static Image backImage;
    public static int touchX;
    public static int touchY;
    public static int bestScore;
    private static boolean firstRun;
    public static final boolean[] dirtyTiles;
    public static final int minCameraX;
    public static final int minCameraY;
    public static StringBuffer textBuffer;
    public static StringBuffer timeTextBuffer;
    public static int gameTick;
    public static final int tileSize;
    public static int cameraX;
    public static int cameraCenterY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int maxCameraX;
    public static int maxCameraY;
    public static int screenTileX;
    public static int screenTileY;
    public static final int cellWidth;
    public static final int cellHeight;
    public static boolean arraysReady;
    public static int[] xPos;
    public static int[] yPos;
    public static int[] entityParamA;
    public static int[] entityParamB;
    public static int[] entityParamC;
    public static byte[] entityType;
    public static byte[] entityParamByte;
    public static byte[] behavior;
    public static int[] entityAnimStart;
    public static boolean[] entityActive;
    public static int randomState;
    public static int lastSpriteFrame;
    public static int[] railFirstColumn;
    public static int[] railLastColumn;
    public static boolean iconFlying;
    public static int iconStartX;
    public static int iconStartY;
    public static int iconEndX;
    public static int iconEndY;
    public static int iconStartTime;
    public static int iconImageId;
    public static int pendingAction;
    public static boolean isNewRecord;
    public static boolean exitReached;
    public static final int[] colorTable;
    public static int mapColumns;
    public static int mapRows;
    public static int[] rgbBuffer;
    public static int cacheColumn;
    public static int cacheRow;
    public static int[] tileLayerBits;
    public static byte[] mapData;
    public static short[] mapLayer;
    public static short[] overlayLayer;
    public static byte[] tileData;
    public static boolean redrawAll;
    public static boolean tileAnimated;
    public static int gradientTopColor;
    public static int gradientBottomColor;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static boolean bufferChanged;
    public boolean hasProgress;
    public int savedVolume;
    public boolean active;
    public int currentEpisode;
    public int unlockedSlotMask;
    public int[] slotScores;
    public int episodeProgress;
    public int elapsedTicks;
    public int bestTime;
    public static boolean bonusItemSaved;
    public static boolean bonusItemTaken;
    public static boolean respawnFacingRight;
    public static int readOffset;
    public int lastSlot;
    public Image splashImage;
    public static Image logoImage2;
    public int episodeSplashTime;
    public boolean splashShown;
    public int hintTextId;
    public int hintTitleId;
    public int forcedDirections;
    public boolean isAttacking;
    public boolean runningLevel;
    public boolean facingRight;
    public boolean verticalReleased;
    public boolean ceilingAbove;
    public byte stance;
    public byte playerState;
    public byte currentAnim;
    public int playerX;
    public int playerY;
    public int prevPlayerX;
    public int prevPlayerY;
    public int colFirst;
    public int rowFirst;
    public int colLast;
    public int rowLast;
    public int velocityX;
    public int velocityY;
    public int crouchTimer;
    public int anchorX;
    public int cameraOffsetY;
    public int animStartTick;
    private static boolean shieldActive;
    private int transitionX;
    private int transitionY;
    private int transitionStep;
    private int transitionSteps;
    private int transitionDelay;
    private boolean stashedRunningLevel;
    private boolean modeStashed;
    public static final int runnerWidth;
    public static final int runnerHeight;
    public static final int runnerCrouchHeight;
    public static boolean headingBack;
    public static boolean keyCollected;
    public static int keyPauseTicks;
    public static int coinTotal;
    public static int currentScore;
    public static boolean allCoinsFound;
    public static final int ropeWidth;
    public static final int ropeHeight;
    public static final int ropeCrouchHeight;
    public static int targetIndex;
    public static int ropeLength;
    public static int ropeOriginX;
    public static int ropeOriginY;
    public static int beamPhase;
    public static int aimAngle;
    public static int autoReelSteps;
    public static boolean isSwinging;
    public static boolean awaitSideRelease;
    public static boolean fireReleased;
    public static boolean reelingIn;
    public static int[][] beamOffsetX;
    public static int[][] beamOffsetY;
    public static int[] polyX;
    public static int[] polyY;
    public static boolean cheatsEnabled;
    public static boolean showHud;
    public int sessionState;
    public ElapsedTimer sessionTimer;
    public int lastSessionTime;
    public int entryMode;
    public boolean isVisible;
    public static int worldOffsetX;
    public static int worldOffsetY;
    private static int cachedHelpTopic;
    private static String cachedText;
    private static int listScrollTop;
    public static int slideStartTime;
    public static int slideDuration;
    public static int previousIndex;
    public static int pendingSteps;
    public static int lastStepDelta;
    public static int slideOffset;
    public static int slideStartOffset;
    public static boolean isPaused;
    public static boolean isMenuOpen;
    public static int menuSelection;
    public static int loadStartTime;
    public static int suspendTime;
    public static String storeUrl;
    public static boolean storeRequestResult;
    public static boolean gameLinkRequestResult;
    public static String gameLinkName;
    public static String gameUrl;
    public static boolean gameLinkEnabled;
    public String treasureName;
    private static int pendingTasks;
    public int nextTasks;
    public int heldLoadMask;
    public int lastLoadMask;
    public boolean returnPending;
    public static int startCount = 0;

    static {
        frameDelay = 60;
        AppTHQindi.running = false;
        lifeCount = 0;
        pendingCount = 0;
        shieldTime = 0;
        lock = new Object();
        goodLuckTimer = 0;
        menuCancelable = true;
        clipStack = new int[72];
        soundOffsets = new int[19];
        soundData = new Object[19];
        sharedSoundIndex = new int[19];
        pendingSoundId = -1;
        soundModes = new byte[19];
        musicEnabled = true;
        effectsEnabled = true;
        currentSoundId = -1;
        levelTimer = -1;
        pendingResource = null;
        volumeLevel = 1;
        savedVolumeLevel = 1;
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
        loadProgress = new int[2];
        loadBuffer = new byte[29162];
        prepareStarted = false;
        frameData = new byte[26][];
        fontDescriptors = new byte[2][];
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
        screenPanels = new TextPanel[3];
        wrappedLineLengths = new short[20];
        threads = new Thread[4];
        threadIndex = 0;
        isLoading = true;
        runState = 0;
        screenEntryMasks = new byte[79][8];
        screenSelections = new int[79];
        gameTimer = new ElapsedTimer(null);
        currentScreen = 0;
        pendingOp = -1;
        opSlots = new int[6];
        opTable = new int[16];
        screenDeadline = Integer.MAX_VALUE;
        changingState = false;
        lastDialogValue = -128;
        parentScreens = new int[79];
        backImage = null;
        touchX = 0;
        firstRun = true;
        dirtyTiles = new boolean[336];
        minCameraX = toFixedPoint(120);
        minCameraY = toFixedPoint(160);
        textBuffer = new StringBuffer(1000);
        timeTextBuffer = new StringBuffer();
        tileSize = toFixedPoint(16);
        cellWidth = toFixedPoint(16);
        cellHeight = toFixedPoint(16);
        colorTable = new int[]{16772789, 8033176, 6531239, 15726575, 6531239, 15726575, 16248985, 14782814, 16248985, 14782814};
        rgbBuffer = null;
        tileLayerBits = new int[4043];
        mapData = null;
        mapLayer = null;
        overlayLayer = null;
        tileData = new byte[6160];
        shieldActive = false;
        runnerWidth = toFixedPoint(8);
        runnerHeight = toFixedPoint(48);
        runnerCrouchHeight = toFixedPoint(32);
        ropeWidth = toFixedPoint(8);
        ropeHeight = toFixedPoint(40);
        ropeCrouchHeight = toFixedPoint(28);
        polyX = new int[5];
        polyY = new int[5];
        cachedHelpTopic = -1;
        gameLinkEnabled = false;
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
            lifeCount = 3;
            menu.saveCount(6, pendingCount);
            menu.saveCount(7, lifeCount);
        } else {
            running = menu.loadCount(8) > 0;
            pendingCount = menu.loadCount(6);
            lifeCount = menu.loadCount(7);
            // On later runs a stored 0 is raised to 1.
            if (lifeCount == 0) {
                lifeCount = 1;
            }
        }
        try {
            livesIcon = Image.createImage("/hp.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onBuy(int selectedId) {
        switch (selectedId) {
            case 100:
                shieldActive = true;
                shieldTime = 400;
                menu.clearCount(0);
                break;
            case 101:
                changeState(69, false);
                break;
            case 102:
                lifeCount += 5;
                // Each change to lifeCount is written to setting 7 at once, so it is kept across
                // restarts.
                menu.saveCount(7, lifeCount);
                changeState(69, false);
                break;
            case 103:
                lifeCount += 3;
                shieldActive = true;
                shieldTime = 50;
                menu.clearCount(3);
                menu.saveCount(7, lifeCount);
                goodLuckTimer = 40;
                // The next state depends on stashedRunningLevel: 12 when set, 59 otherwise.
                if (stashedRunningLevel) {
                    changeState(12, false);
                } else {
                    changeState(59, false);
                }
                break;
            case 104:
                shieldActive = true;
                shieldTime = 300;
                lifeCount++;
                menu.clearCount(4);
                menu.saveCount(7, lifeCount);
                goodLuckTimer = 40;
                if (stashedRunningLevel) {
                    changeState(12, false);
                } else {
                    changeState(59, false);
                }
                break;
            case 105:
                lifeCount += 3;
                shieldActive = true;
                shieldTime = 500;
                menu.clearCount(5);
                menu.saveCount(7, lifeCount);
                goodLuckTimer = 40;
                if (stashedRunningLevel) {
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
                // Ids 103 to 105 reset lifeCount to 1 and store it. With entryMode 1, episodeProgress
                // is also reset before switching to state 59.
                lifeCount = 1;
                menu.saveCount(7, lifeCount);
                if (instance.entryMode == 1) {
                    instance.episodeProgress = 0;
                    changeState(59, false);
                } else {
                    changeState(12, false);
                }
                modeStashed = false;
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
        int top = AppTHQindi.clipStackTop;
        if (top < 6) {
            return packRect(0, 0, 240, 320);
        }
        // Reads x, y, width and height of the top entry, skipping its two offset slots.
        return packRect(clipStack[top - 6], clipStack[top - 5], clipStack[top - 2], clipStack[top - 1]);
    }

    public static final void pushClip(long box) {
        pushClip(box, 0, 0);
    }

    public static final void pushClip(long box, int dx, int dy) {
        int height = (int) box & 0xffff;
        int width = (int) (box >> 16) & 0xffff;
        // Packed boxes are absolute; subtracting the summed offsets makes them relative to the
        // current translation. dx and dy move only the translation, not the recorded offsets.
        int y = ((int) (box >> 32) & 0xffff) - clipOffsetY;
        int x = ((int) (box >> 48) & 0xffff) - clipOffsetX;
        pushClip(x + dx, y + dy, width, height, x, y);
    }

    public static final void pushClip(int x, int y, int width, int height) {
        pushClip(x, y, width, height, x, y);
    }

    public static final void popClip() {
        // Skips the top entry's width and height, then pops its other four values, which leaves
        // the parent's width and height on top. Each call must pair with a pushClip: popping the
        // base entry indexes -1 and throws ArrayIndexOutOfBoundsException.
        clipStackTop -= 2;
        int offsetY = clipStack[--clipStackTop];
        int offsetX = clipStack[--clipStackTop];
        int translateY = clipStack[--clipStackTop];
        int translateX = clipStack[--clipStackTop];
        int height = screenHeight = clipStack[clipStackTop - 1];
        int width = screenWidth = clipStack[clipStackTop - 2];
        screenGraphics.translate(-translateX, -translateY);
        drawRect(screenGraphics, 0, 0, width, height);
        clipOffsetX -= offsetX;
        clipOffsetY -= offsetY;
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
        if ((anchor & Graphics.RIGHT) != 0) {
            x += screenWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x += screenWidth >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y += screenHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y += screenHeight >> 1;
        } else if ((anchor & Graphics.BASELINE) != 0) {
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
        if (needsFullRedraw()) {
            AppTHQindi.screenGraphics.setColor(0);
            fillRectangle(AppTHQindi.screenGraphics, 0, 0, 240, 320);
        }
    }

    public final void endPaint() {
        if (debugOverlayTime > 0) {
            // The overlay shows while debugOverlayTime is within 2500 of getTimerElapsed(). Each frame
            // requests another redraw to keep it visible, and once the stamp is older it is reset
            // to 0 so the check stops.
            if (debugOverlayTime >= getTimerElapsed() - 2500) {
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, 240, 320);
                screenGraphics.setColor(0);
                screenGraphics.drawString("TST " + (buffer != null), 120, 160, Graphics.TOP | Graphics.HCENTER);
                markDirty(true);
            } else {
                debugOverlayTime = 0;
            }
        }
        // Cleared at the end of each paint, so beginPaint must set it again before any clip or
        // fill helper runs.
        screenGraphics = null;
    }

    // Clip stack entry: x, y, offsetX, offsetY, width, height
    private static final void pushClip(int x, int y, int width, int height, int offsetX, int offsetY) {
        // clipStack holds 72 ints: 2 for the base plus 6 per push. That allows at most (72 - 2) /
        // 6 = 11 nested pushes; a 12th throws partway through its writes.
        clipStack[clipStackTop++] = x;
        clipStack[clipStackTop++] = y;
        clipStack[clipStackTop++] = offsetX;
        clipStack[clipStackTop++] = offsetY;
        clipStack[clipStackTop++] = width;
        AppTHQindi.screenWidth = width;
        clipStack[clipStackTop++] = height;
        AppTHQindi.screenHeight = height;
        // The clip is set at 0,0 after translating, so it is relative to the new origin.
        // clipOffsetX and clipOffsetY keep the summed offsets so that packed absolute boxes can
        // be mapped back.
        screenGraphics.translate(x, y);
        clipRect(screenGraphics, 0, 0, width, height);
        clipOffsetX += offsetX;
        clipOffsetY += offsetY;
    }

    private static final void resetClip() {
        // Discards entries left from the previous frame and seeds the 240x320 base size that
        // getClipRect and popClip fall back to.
        clipStackTop = 0;
        clipOffsetX = 0;
        clipOffsetY = 0;
        clipStack[clipStackTop++] = 240;
        screenWidth = 240;
        clipStack[clipStackTop++] = 320;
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
        // A volume of 0 also turns music off, and volumeLevel 0 makes isAudioOn false, so effects go
        // silent as well.
        setMusicEnabled(volume != 0);
        setVolumeLevel(volume);
    }

    public boolean isBlocked() {
        return false;
    }

    public static final void stopCurrentSound() {
        if (currentPlayer != null) {
            instance.stopPlayer(currentPlayer);
            instance.onPlayerCreated(currentPlayer);
            currentPlayer = null;
        }
        // Clearing the queued id means stopping also cancels a pending start.
        pendingSoundId = -1;
        currentSoundId = -1;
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
            if (AppTHQindi.currentSoundId != -1 && soundData[soundId] == soundData[AppTHQindi.currentSoundId] && isReadyFor(AppTHQindi.currentSoundId) && isLooped(AppTHQindi.currentSoundId)) {
                AppTHQindi.currentSoundId = soundId;
                return;
            }
        }
        // The current sound is stopped even while soundReleased is set. stopCurrentSound also clears pendingSoundId,
        // so only the latest queueable request stays queued, and a sound that cannot be queued is
        // dropped.
        stopCurrentSound();
        if (soundReleased) {
            if (canQueue(soundId)) {
                pendingSoundId = soundId;
            }
            return;
        }
        // currentSoundId is set before shouldLoop, so after a failed prepare it names a sound that
        // has no player.
        AppTHQindi.currentSoundId = soundId;
        if (!shouldLoop(soundId)) {
            return;
        }
        currentPlayer = instance.startPlayer(soundId);
    }

    public static final int getVolumeLevel() {
        return volumeLevel;
    }

    public static final void setVolumeLevel(int level) {
        if (AppTHQindi.volumeLevel == level) {
            return;
        }
        // volumeLevel doubles as the on/off state: any value above 0 means audio is on. No audio update
        // runs here.
        AppTHQindi.volumeLevel = level;
    }

    public static final boolean isLooped(int soundId) {
        return (soundModes[soundId] & 1) == 1;
    }

    public static final boolean canQueue(int soundId) {
        return (soundModes[soundId] & 2) != 0;
    }

    public static final void setMusicEnabled(boolean enabled) {
        if (enabled != AppTHQindi.musicEnabled) {
            // Enabling music at level 0 would stay silent, so the level is raised to 1 first.
            if (enabled && getVolumeLevel() == 0) {
                volumeLevel = 1;
            }
            AppTHQindi.musicEnabled = enabled;
            refreshPlayback();
        }
    }

    public static final void setAudioEnabled(boolean enabled) {
        if (enabled != isAudioOn()) {
            AppTHQindi.musicEnabled = enabled;
            effectsEnabled = enabled;
            if (enabled) {
                // savedVolumeLevel keeps the last nonzero level while audio is off, so turning audio back
                // on restores that level instead of 0.
                volumeLevel = savedVolumeLevel;
            } else {
                if (volumeLevel != 0) {
                    savedVolumeLevel = volumeLevel;
                }
                volumeLevel = 0;
            }
            refreshPlayback();
        }
    }

    public static final boolean isMusicOn() {
        return isAudioOn() && musicEnabled;
    }

    public static final boolean isEffectsOn() {
        return isAudioOn() && effectsEnabled;
    }

    public static final boolean isAudioOn() {
        return volumeLevel > 0;
    }

    public static final void loadSoundIndex() {
        // -2 marks a sound with no entry. After parsing, -1 means the sound has its own data and
        // 0..18 is the index whose data it shares.
        for (int i = 0; i < 19; i++) {
            sharedSoundIndex[i] = -2;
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
            // offset tracks the stream position in bytes, so soundOffsets can record where each sound's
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
                    soundModes[s] = (byte) (mode | (queueable ? 2 : 0));
                    byte dep = in.readByte();
                    offset += 3;
                    // For the first sound this is 4 + 1 + 3 = 8.
                    soundOffsets[s] = offset;
                    if (dep == -1) {
                        int size = in.readUnsignedShort();
                        in.skipBytes(size);
                        offset += 2 + size;
                    } else {
                        // A shared sound reads no length or data, so offset does not advance.
                        soundData[s] = soundData[dep];
                    }
                    sharedSoundIndex[s] = dep;
                }
            }
            in.close();
        } catch (Exception e) {
        }
        // Reached after parsing or a read error, but not when /audio is missing.
        soundIndexLoaded = true;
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
                    if (sharedSoundIndex[j] == i && soundData[j] != null) {
                        soundData[i] = soundData[j];
                        break;
                    }
                }
                if (soundData[i] == null) {
                    count++;
                }
            } else {
                // A sound that fails to load disables every later sound sharing its data.
                clearResource(i);
                for (int j = i + 1; j < 19; j++) {
                    if (sharedSoundIndex[j] == i) {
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
            audioStreamOffset = 0;
            loadItemIndex = 0;
        }
    }

   /**
    * Loads at most one of the 19 entries per call, so loading can be spread over frames. The
    * stream is read forward only: audioStreamOffset holds the absolute offset already consumed, so entries
    * must be visited in increasing offset order.
    */
   public static final boolean loadStep() {
      if (AppTHQindi.loadItemIndex < 19) {
         try {
            if (AppTHQindi.needsLoad(AppTHQindi.loadItemIndex)
                  && AppTHQindi.soundData[AppTHQindi.loadItemIndex] == null) {
               // Skips from the current position to the entry's absolute offset. For example, with
               // soundOffsets[i] = 100 and audioStreamOffset = 40, this skips 60 bytes. The length prefix
               // is then read and audioStreamOffset becomes 100 + 2 + length.
               AppTHQindi.input.skipBytes(AppTHQindi.soundOffsets[AppTHQindi.loadItemIndex] - AppTHQindi.audioStreamOffset);
               int entryLength = AppTHQindi.input.readUnsignedShort();
               AppTHQindi.soundData[AppTHQindi.loadItemIndex] = AppTHQindi.instance.loadBytes(AppTHQindi.loadItemIndex, AppTHQindi.input, entryLength);
               AppTHQindi.audioStreamOffset = AppTHQindi.soundOffsets[AppTHQindi.loadItemIndex] + 2 + entryLength;
               // loadProgress[1] counts finished work steps against the total kept in loadProgress[0].
               AppTHQindi.loadProgress[1]++;
            }
            // On an exception, audioStreamOffset is not advanced, so the same entry is tried again on the
            // next call.
            AppTHQindi.loadItemIndex++;
         } catch (Exception e) {
         }
      }
      if (AppTHQindi.loadItemIndex == 19) {
         AppTHQindi.closeStream();
         // Runs downward because entries that share data sit after their owner (see needsLoad). A
         // wanted sharer copies the owner's array before the owner itself is cleared for being
         // unwanted under loadMask.
         for (int entry = 18; entry >= 0; entry--) {
            if ((AppTHQindi.getTableValue(7, entry, 0) & AppTHQindi.loadMask) == 0) {
               if (AppTHQindi.sharedSoundIndex[entry] == -1) {
                  AppTHQindi.clearResource(entry);
               }
            } else if (AppTHQindi.sharedSoundIndex[entry] >= 0) {
               AppTHQindi.soundData[entry] = AppTHQindi.soundData[AppTHQindi.sharedSoundIndex[entry]];
            }
         }
         // The final pass counts as one more step, matching the extra unit reserved for this
         // stage.
         AppTHQindi.loadProgress[1]++;
         return true;
      }
      return false;
   }

   public static final Object getItem(int i) {
      return AppTHQindi.soundData[i];
   }

   public static final void clearResource(int i) {
      AppTHQindi.soundData[i] = null;
   }

   /**
    * Remembers the playing track in pendingSoundId so restoreCurrent can load and start it again. With
    * no focus and no current track, it only marks the state as released.
    */
   public static final void releaseCurrent() {
      if (!AppTHQindi.soundIndexLoaded && AppTHQindi.currentSoundId == -1) {
         AppTHQindi.soundReleased = true;
      } else {
         // id and player are read before stopCurrentSound, so the release uses the values from before it
         // ran.
         int id = AppTHQindi.currentSoundId;
         Object player = AppTHQindi.currentPlayer;
         AppTHQindi.stopCurrentSound();
         AppTHQindi.instance.releaseResource(id, player);
         if (id != -1) {
            AppTHQindi.pendingSoundId = id;
         }
         AppTHQindi.soundReleased = true;
      }
   }

   public static final void restoreCurrent() {
      if (!AppTHQindi.soundIndexLoaded) {
         AppTHQindi.soundReleased = false;
      } else {
         // Releases first if not already released, so two players are never kept for the same
         // track.
         if (!AppTHQindi.soundReleased) {
            AppTHQindi.releaseCurrent();
         }
         // releaseResource dropped the track data, so it is read again from "/audio" before
         // startSound.
         AppTHQindi.instance.loadAudioResource();
         AppTHQindi.soundReleased = false;
         if (AppTHQindi.pendingSoundId != -1) {
            AppTHQindi.startSound(AppTHQindi.pendingSoundId);
         } else if (AppTHQindi.currentScreen == 73) {
            AppTHQindi.playSound(1, 100, 1000);
         }
         // A pending track is replayed only once.
         AppTHQindi.pendingSoundId = -1;
      }
   }

   public static void idleHook() {
   }

   /**
    * Restarts the current looped track when looping should go on. Otherwise it stops and drops the
    * cached player.
    */
   public static final void refreshPlayback() {
      if (AppTHQindi.currentSoundId == -1) {
         return;
      }
      if (AppTHQindi.shouldLoop(AppTHQindi.currentSoundId)) {
         if (AppTHQindi.isLooped(AppTHQindi.currentSoundId)) {
            int id = AppTHQindi.currentSoundId;
            AppTHQindi.stopCurrentSound();
            AppTHQindi.startSound(id);
         }
      } else if (AppTHQindi.currentPlayer != null) {
         AppTHQindi.instance.stopPlayer(AppTHQindi.currentPlayer);
         AppTHQindi.instance.onPlayerCreated(AppTHQindi.currentPlayer);
         AppTHQindi.currentPlayer = null;
      }
   }

   /**
    * Only entries that own their data are ever read. An owner is read when it is wanted under
    * loadMask itself, or when any later entry that shares its data is wanted.
    */
   private static boolean needsLoad(int a) {
      if (AppTHQindi.sharedSoundIndex[a] == -1) {
         if ((AppTHQindi.getTableValue(7, a, 0) & AppTHQindi.loadMask) != 0) {
            return true;
         }
         for (int i = a + 1; i < 19; i++) {
            if (AppTHQindi.sharedSoundIndex[i] == a
                  && (AppTHQindi.getTableValue(7, i, 0) & AppTHQindi.loadMask) != 0) {
               return true;
            }
         }
      }
      return false;
   }

   private static void closeStream() {
      if (AppTHQindi.input != null) {
         try {
            AppTHQindi.input.close();
         } catch (Exception e) {
         }
         AppTHQindi.input = null;
      }
   }

   /**
    * True only when a is the current track, a player exists, and the track either loops or is in
    * the started state.
    */
   private static final boolean isReadyFor(int a) {
      if (AppTHQindi.currentSoundId != a || AppTHQindi.currentPlayer == null) {
         return false;
      }
      if (AppTHQindi.isLooped(a)) {
         return true;
      }
      if (AppTHQindi.instance.isPlayerStarted(AppTHQindi.currentPlayer)) {
         return true;
      }
      return false;
   }

   /**
    * Always false while isAudioOn is false. Looped tracks follow musicEnabled and all others follow
    * effectsEnabled.
    */
   private static final boolean shouldLoop(int a) {
      if (!AppTHQindi.isAudioOn()) {
         return false;
      }
      if (AppTHQindi.isLooped(a)) {
         return AppTHQindi.musicEnabled;
      }
      return AppTHQindi.effectsEnabled;
   }

   public final void tick() {
      AppTHQindi.loadSoundIndex();
   }

   public final Object loadBytes(int id, DataInputStream input, int size) {
      try {
         byte[] buf = new byte[size];
         AppTHQindi.readInto(input, buf, 0, size);
         return buf;
      } catch (Exception e) {
      }
      return null;
   }

   /**
    * inPlayerCall is set for the duration of the call. The player is returned even if start failed. It is
    * null when createPlayer failed before creating one.
    */
   public final Object startPlayer(int id) {
      this.inPlayerCall = true;
      Player p = this.createPlayer(id);
      if (p != null) {
         try {
            this.loopOnStart = AppTHQindi.isLooped(id);
            p.start();
         } catch (Exception e) {
         }
      }
      this.inPlayerCall = false;
      return p;
   }

   /**
    * If stop throws, deallocate and close are skipped.
    */
   public final void stopPlayer(Object obj) {
      this.inPlayerCall = true;
      Player p = (Player) obj;
      try {
         p.stop();
         p.deallocate();
         p.close();
      } catch (Exception e) {
      }
      this.inPlayerCall = false;
   }

   public final void onPlayerCreated(Object obj) {
   }

   public final void onPlayerReleased(Object obj) {
   }

   /**
    * Data may be shared, so the id is resolved to its owning entry. The owner and every later
    * entry pointing at it are cleared together.
    */
   public final void releaseResource(int id, Object obj) {
      if (id != -1) {
         int i = AppTHQindi.sharedSoundIndex[id];
         if (i == -1) {
            i = id;
         }
         AppTHQindi.clearResource(i);
         for (int j = i + 1; j < 19; j++) {
            if (AppTHQindi.sharedSoundIndex[j] == i) {
               AppTHQindi.clearResource(j);
            }
         }
      }
      if (obj != null) {
         try {
            ((Player) obj).close();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Opens a fresh stream, so soundOffsets is used here as an absolute offset, not relative to
    * audioStreamOffset.
    */
   public final void loadAudioResource() {
      if (AppTHQindi.pendingSoundId == -1)
         return;

      DataInputStream in = null;
      try {
         InputStream i = AppTHQindi.instance.getClass().getResourceAsStream("/audio");
         if (i == null)
            return;

         in = new DataInputStream(i);

         int id = AppTHQindi.sharedSoundIndex[AppTHQindi.pendingSoundId];
         if (id == -1)
            id = AppTHQindi.pendingSoundId;

         in.skipBytes(AppTHQindi.soundOffsets[id]);
         AppTHQindi.soundData[id] = this.loadBytes(id, in, in.readUnsignedShort());
         // Fills only those sharers that are wanted under the current loadMask. The owner is then
         // dropped if it is not wanted itself.
         for (int j = 18; j > id; j--)
            if (AppTHQindi.sharedSoundIndex[j] == id && (AppTHQindi.getTableValue(7, j, 0) & AppTHQindi.loadMask) != 0)
               AppTHQindi.soundData[j] = AppTHQindi.soundData[id];

         if ((AppTHQindi.getTableValue(7, id, 0) & AppTHQindi.loadMask) == 0)
            AppTHQindi.clearResource(id);

         if (in != null)
            in.close();
      } catch (Exception e) {
      }
      // Only looped tracks stay pending for a later restore.
      if (AppTHQindi.pendingSoundId != -1 && !AppTHQindi.isLooped(AppTHQindi.pendingSoundId))
         AppTHQindi.pendingSoundId = -1;
   }

   public final boolean isPlayerStarted(Object obj) {
      // 400 is Player.STARTED.
      return ((Player) obj).getState() == Player.STARTED;
   }

   public final void playerUpdate(Player p, String event, Object eventData) {
      if ("deviceAvailable".equals(event)) {
         AppTHQindi.refreshPlayback();
      } else if ("deviceUnavailable".equals(event)) {
         try {
            // Blocks the listener thread for two seconds before trying to resume.
            Thread.sleep(2000L);
         } catch (Exception e) {
         }
         AppTHQindi.refreshPlayback();
      }
   }

   private final Player createPlayer(int id) {
      Player p = null;
      try {

         // A missing entry makes the stream constructor throw, and then null is returned.
         byte[] data = (byte[]) this.getItem(id);
         ByteArrayInputStream bais = new ByteArrayInputStream(data);
         p = Manager.createPlayer(bais, "audio/midi");
         bais.close();
         this.setLooping(p, AppTHQindi.isLooped(id));
         p.setMediaTime(0);
         this.onPlayerReleased(p);
      } catch (Exception e) {
      }
      return p;
   }

   private final void setLooping(Player p, boolean loop) {
      // A loop count of -1 repeats without end, and 1 plays once.
      p.setLoopCount(loop ? -1 : 1);
   }

   public static final String getMessage(int id) {
      if (id < 0) {
         return null;
      }
      return TextResources.gameTexts[id];
   }

   public static final String getLabel(int id) {
      // Labels start at index 20 of gameTexts.
      return TextResources.gameTexts[20 + id];
   }

   public static final void onSuspend() {
   }

   public static final int getDefaultValue() {
      return 0;
   }

   public static final void onInit() {
   }

   public static final boolean isSupported() {
      return true;
   }

   /**
    * A null caption draws nothing. An empty one fills the top half with green. Otherwise the text
    * is drawn in white on red, wrapped at the spaces to width w.
    */
   public static final void drawCaption(Graphics g, int w, int h) {
      String text = AppTHQindi.caption;
      if (text != null) {
         if (text.length() > 0) {
            g.setColor(16711680);
            AppTHQindi.fillRectangle(g, 0, 0, w, h);
            g.setColor(16777215);
            int len = text.length();
            int offset = 0;
            int lineNo = 0;
            Font fnt = g.getFont();
            int ch = fnt.getHeight();
            while (offset < len) {
               int lineLen = AppTHQindi.measureLine(fnt, w, text, offset);
               g.drawSubstring(text, offset, lineLen, 0, lineNo * ch, 0);
               offset += lineLen;
               lineNo++;
            }
         } else {
            g.setColor(65280);
            AppTHQindi.fillRectangle(g, 0, 0, w, h >> 1);
         }
      }
   }

   /**
    * Returns how many characters fit on one line starting at offset, including the trailing space.
    * The result is always at least 1 while offset < length, so drawCaption's loop ends. If the
    * text before the first space is already too wide, the whole remainder is returned.
    */
   private static int measureLine(Font fnt, int width, String text, int offset) {
      int len = text.length();
      int result = len - offset;
      int space = text.indexOf(32, offset);
      if (space < 0) {
         return result;
      }
      while (fnt.substringWidth(text, offset, space - offset) < width && space < len) {
         result = space - offset + 1;
         space = text.indexOf(32, space + 1);
         if (space < 0) {
            space = len;
            if (fnt.substringWidth(text, offset, space - offset) < width) {
               return len - offset;
            }
         }
      }
      return result;
   }

   public static final String decodeText(String s) {
      StringBuffer sb = new StringBuffer();
      if (s != null) {
         int prevIndex = -2;
         int newIndex = s.indexOf("\\u");
         for (int length = s.length(); newIndex < length && newIndex >= 0; newIndex = s.indexOf("\\u", newIndex + 1)) {
            if (newIndex > 0) {
               sb.append(s.substring(prevIndex >= 0 ? prevIndex + 6 : 0, newIndex));
            }
            sb.append(AppTHQindi.parseHexChar(s.substring(newIndex + 2, newIndex + 6)));
            prevIndex = newIndex;
         }
         if (prevIndex >= 0) {
            sb.append(s.substring(prevIndex + 6));
         } else if (prevIndex == -2) {
            sb.append(s);
         }
      }
      return sb.toString();
   }

   public static final String parseHexChar(String hex) {
      return String.valueOf((char) Integer.parseInt(hex.trim(), 16));
   }

   private static void noopSetup() {
   }

   public static final int abs(int a) {
      return a < 0 ? -a : a;
   }

   /**
    * Returns the larger of the two values.
    */
   public static final int clampValue(int a, int b) {
      return a > b ? a : b;
   }

   public static final int min(int a, int b) {
      return a < b ? a : b;
   }

   public static final int clamp(int a, int lo, int hi) {
      if (a < lo) {
         return lo;
      }
      if (a > hi) {
         return hi;
      }
      return a;
   }

   /**
    * Integer square root, computed bit by bit from 2^28 downward. For example, isqrt(10) = 3. A
    * negative n gives 0.
    */
   public static final int isqrt(int n) {
      int root = 0;
      for (int bit = 268435456; bit != 0; bit >>= 2) {
         int trial = root + bit;
         root >>= 1;
         if (trial <= n) {
            n -= trial;
            root += bit;
         }
      }
      return root;
   }

   /**
    * n must be positive.
    */
   public static final int randomBelow(int n) {
      return AppTHQindi.abs(ElapsedTimer.nextRandom()) % n;
   }

   /**
    * Replaces every "{i}" placeholder with value. Only up to two digits are scanned, so i ranges
    * from 0 to 99. For example, "Score {0}" with i = 0 and "42" becomes "Score 42". The index then
    * moves past the inserted text so it is not scanned again.
    */
   public static final void replaceFormatArg(StringBuffer sb, int i, String value) {
      for (int pos = 0; pos < sb.length(); pos++) {
         if (sb.charAt(pos) == 123) {
            int number = 0;
            int end = pos + 1;
            while (end < pos + 4 && end < sb.length()) {
               int digit = sb.charAt(end) - 48;
               if (digit >= 0 && digit < 10) {
                  number = number * 10 + digit;
                  end++;
               } else if (digit == 77 && number == i) {
                  end++;
                  sb.delete(pos, end);
                  sb.insert(pos, value);
                  pos += value.length() - 1;
                  break;
               } else {
                  break;
               }
            }
         }
      }
   }

   /**
    * Returns the idx-th field split on sep, or null past the end. For example, ("a,b,c", 1, ',')
    * gives "b".
    */
   public static final String getField(String data, int idx, char sep) {
      int total = data.length();
      int start = 0;
      while (start < total) {
         int end = data.indexOf(sep, start);
         if (end == -1) {
            end = total;
         }
         if (idx == 0) {
            return data.substring(start, end);
         }
         idx--;
         start = end + 1;
      }
      return null;
   }

   /**
    * Tests all 32 bits. The loop ends when the shift moves the bit past bit 31.
    */
   public static final int bitCount(int n) {
      int count = 0;
      int bit = 1;
      while (bit != 0) {
         if ((n & bit) != 0) {
            count++;
         }
         bit <<= 1;
      }
      return count;
   }

   /**
    * Flag 2 gives +1 and flag 8 gives -1, so both set gives 0.
    */
   public static final int horizontalDir(int flags) {
      return ((flags & 2) == 0 ? 0 : 1) + ((flags & 8) == 0 ? 0 : -1);
   }

   /**
    * Flag 4 gives +1 and flag 1 gives -1.
    */
   public static final int verticalDir(int flags) {
      return ((flags & 4) == 0 ? 0 : 1) + ((flags & 1) == 0 ? 0 : -1);
   }

   public static long packLongs(int hi, int lo) {
      // lo is masked so its sign does not spill into the high word. For example, (1, -1) gives
      // 0x1FFFFFFFF.
      return (long) hi << 32 | (long) lo & 4294967295L;
   }

   public static int elapsedHigh(long time) {
      return (int) (time >> 32);
   }

   public static int elapsedLow(long time) {
      return (int) time;
   }

   public static final int angleOf(long t) {
      if (t == 0L) {
         return 0;
      }
      int hi = AppTHQindi.elapsedHigh(t);
      int lo = AppTHQindi.elapsedLow(t);
      int absLo = lo < 0 ? -lo : lo;
      int angle;
      if (hi >= 0) {
         angle = 64 - AppTHQindi.cubicPolynomial(AppTHQindi.fixedDiv(hi - absLo, hi + absLo));
      } else {
         angle = 192 - AppTHQindi.cubicPolynomial(AppTHQindi.fixedDiv(hi + absLo, absLo - hi));
      }
      // A negative low half mirrors the result to 512 - angle.
      if (lo < 0) {
         angle = 512 - angle;
      }
      return angle;
   }

   public static final boolean advanceLoading(int key) {
      return AppTHQindi.prepare(key, null, true, true);
   }

   public static final void markSkip() {
      AppTHQindi.loadRestartPending = true;
   }

   /**
    * Reads at most loadBuffer.length bytes into the shared loadBuffer. Returns -1 for an empty
    * resource and 0 when opening or reading fails.
    */
   public static final int readResourceLength(String res) {
      int len = 0;
      if (len == 0) {
         try {
            DataInputStream in = new DataInputStream(AppTHQindi.instance.getClass().getResourceAsStream(res));
            len = in.read(AppTHQindi.loadBuffer);
            in.close();
            AppTHQindi.onResourceSized(res, len);
         } catch (Exception e) {
         }
      }
      return len;
   }

   public final void onBackground() {
   }

   public static final int readInto(DataInputStream in, byte[] buf, int offset, int len) throws Exception {
      in.readFully(buf, offset, len);
      return len;
   }

   private static final boolean differs(int[] a, int[] b) {
      // Two nulls count as equal, and exactly one null counts as different.
      if (a == null || b == null) {
         return (a == null && b == null) ? false : true;
      }
      if (a.length != b.length) {
         return true;
      }
      for (int i = a.length - 1; i >= 0; i--) {
         if (a[i] != b[i]) {
            return true;
         }
      }
      return false;
   }

   // Advances the staged loading for the given mask; true once everything is loaded and shown long enough
   private static final boolean prepare(int id, int[] rect, boolean showLoading, boolean forceGc) {
      if (AppTHQindi.instance.isBlocked()) {
         AppTHQindi.loadProgress[0] = 1;
         AppTHQindi.loadProgress[1] = 0;
         return false;
      }
      long now = ElapsedTimer.now();
      // The first call only dispatches keys and records the start time. An immediate non-zero
      // result becomes the total in loadProgress[0].
      if (!AppTHQindi.prepareStarted) {
         AppTHQindi.startTime = now;
         int taskSteps = AppTHQindi.instance.scheduleTasks(id);
         AppTHQindi.tasksStageDone = taskSteps == 0;
         if (!AppTHQindi.tasksStageDone) {
            AppTHQindi.loadProgress[0] = taskSteps;
            AppTHQindi.loadProgress[1] = 0;
         }
         AppTHQindi.prepareStarted = true;
         return false;
      }
      // A new mask, a changed active set, or markSkip restarts the counting. The pending work of
      // each stage is added to loadProgress[0].
      if (AppTHQindi.loadRestartPending || id != AppTHQindi.loadMask
            || AppTHQindi.differs(rect, AppTHQindi.activeSet)) {
         AppTHQindi.loadRestartPending = false;
         AppTHQindi.loadMask = id;
         if (rect != null) {
            if (AppTHQindi.activeSet == null || AppTHQindi.activeSet.length != rect.length) {
               AppTHQindi.activeSet = new int[rect.length];
            }
            // Copied so that later changes to the caller's array show up as a difference.
            System.arraycopy(rect, 0, AppTHQindi.activeSet, 0, rect.length);
         } else {
            AppTHQindi.activeSet = null;
         }
         if (AppTHQindi.tasksStageDone) {
            AppTHQindi.loadProgress[0] = 0;
            AppTHQindi.loadProgress[1] = 0;
         }
         int imageSteps = AppTHQindi.countUnloaded();
         AppTHQindi.imagesStageDone = imageSteps == 0;
         int soundSteps = AppTHQindi.loadSounds();
         AppTHQindi.soundsStageDone = soundSteps == 0;
         int initSteps = AppTHQindi.getDefaultValue();
         AppTHQindi.initStageDone = initSteps == 0;
         AppTHQindi.loadProgress[0] += imageSteps + soundSteps + initSteps;
         if (forceGc) {
            System.gc();
         }
         return false;
      }
      if (AppTHQindi.initStageDone && AppTHQindi.imagesStageDone && AppTHQindi.soundsStageDone && AppTHQindi.tasksStageDone) {
         // Even when everything is loaded, the screen is kept for at least one second after the
         // start.
         if (now - AppTHQindi.startTime < 1000L) {
            return false;
         }
         AppTHQindi.prepareStarted = false;
         return true;
      }
      int budgetMs = AppTHQindi.frameDelay;
      // Works for up to frameDelay ms per call. With showLoading false, only one step is done.
      while (AppTHQindi.loadChunk() && showLoading && ElapsedTimer.now() - now < budgetMs) {
      }
      return false;
   }

   /**
    * Runs one step of the first unfinished stage, in a fixed order: images, then resources, then
    * init, then events. The images and resources stages share loadItemIndex and input, so they must
    * not overlap. Returns false once all stages are done.
    */
   private static boolean loadChunk() {
      if (!AppTHQindi.imagesStageDone) {
         AppTHQindi.imagesStageDone = AppTHQindi.finishLoad();
         return true;
      }
      if (!AppTHQindi.soundsStageDone) {
         AppTHQindi.openAudioStream();
         AppTHQindi.soundsStageDone = AppTHQindi.loadStep();
         return true;
      }
      if (!AppTHQindi.initStageDone) {
         AppTHQindi.onInit();
         AppTHQindi.initStageDone = AppTHQindi.isSupported();
         return true;
      }
      if (!AppTHQindi.tasksStageDone) {
         AppTHQindi.tasksStageDone = AppTHQindi.instance.runNextTask();
         return true;
      }
      return false;
   }

   private static void onResourceSized(String name, int len) {
   }

   public static final void drawBox(Graphics g, int x, int y, int state) {
      AppTHQindi.drawFrame(g, x, y, state, 0);
   }

   public static final void drawFrame(Graphics g, int baseX, int baseY, int p3, int p4) {
      AppTHQindi.drawFrame(g, baseX, AppTHQindi.frameData[baseX], baseY, p3, p4);
   }

   public static final boolean hasOutfit(int i) {
      return AppTHQindi.frameData[i] != null;
   }

   public static final int getOutfitType(int idx) {
      return AppTHQindi.frameData[idx][6] & 255;
   }

   public static final int getOutfitVariant(int idx) {
      return AppTHQindi.frameData[idx][7] & 255;
   }

   public static final Image getOutfitImage(int type, int variant) {
      return AppTHQindi.images[AppTHQindi.pickValue(type, variant)];
   }

   /**
    * Layout of the "/outfits" resource: 3 skipped bytes, then the image count and 3 bytes per
    * image. These bytes are stored at [2..4] of a 6-byte entry. Bytes 0, 1 and 5 are filled from
    * the frame headers.
    */
   public static final void loadOutfits() {
      try {
         DataInputStream in = new DataInputStream(AppTHQindi.instance.getClass().getResourceAsStream("/outfits"));
         in.skipBytes(3);
         AppTHQindi.imageCount = in.readUnsignedShort();
         AppTHQindi.imageInfo = new byte[AppTHQindi.imageCount][];
         AppTHQindi.imageNeeded = new byte[AppTHQindi.imageCount];
         AppTHQindi.images = new Image[AppTHQindi.imageCount];
         for (int i = 0; i < AppTHQindi.imageCount; i++) {
            byte[] buf = new byte[6];
            AppTHQindi.readInto(in, buf, 2, 3);
            AppTHQindi.imageInfo[i] = buf;
         }
         int a = in.readUnsignedShort();
         for (int i = 0; i < a; i++) {
            byte[] buf = new byte[9];
            AppTHQindi.readInto(in, buf, 0, 9);
            int b = in.readByte() & 255;
            byte[] data1 = new byte[b << 2];
            AppTHQindi.readInto(in, data1, 0, b << 2);
            int c = in.readUnsignedShort();
            byte[] data2 = new byte[c << 1];
            AppTHQindi.readInto(in, data2, 0, c << 1);
            // Packed frame record layout: 9 header bytes, count b, 4b bytes, count c as 2 bytes,
            // then 2c bytes. For example, b = 2 and c = 3 gives 10 + 8 + 2 + 6 = 26 bytes.
            int size = 10 + (b << 2) + 2 + (c << 1);
            byte[] value = new byte[size];
            AppTHQindi.frameData[i] = value;
            int pos = 0;
            System.arraycopy(buf, 0, value, pos, 9);
            pos += 9;
            value[pos++] = (byte) b;
            System.arraycopy(data1, 0, value, pos, b << 2);
            pos += b << 2;
            value[pos++] = (byte) (c >> 8);
            value[pos++] = (byte) c;
            System.arraycopy(data2, 0, value, pos, c << 1);
            int count = AppTHQindi.getFrameOffset(i);
            for (int j = 0; j < count; j++) {
               int idx = AppTHQindi.pickValue(i, j);
               AppTHQindi.imageInfo[idx][0] = buf[0];
               AppTHQindi.imageInfo[idx][1] = buf[1];
               AppTHQindi.imageInfo[idx][5] = buf[8];
            }
         }
         a = in.readUnsignedShort();
         AppTHQindi.imagePalettes = new byte[a][];
         AppTHQindi.imageMasks = new byte[a][];
         for (int i = 0; i < a; i++) {
            int b = in.readUnsignedShort();
            byte[] value = new byte[b * 3];
            AppTHQindi.readInto(in, value, 0, value.length);
            AppTHQindi.imagePalettes[i] = value;
            b = in.readUnsignedShort();
            // A zero length leaves the mask entry null.
            if (b > 0) {
               value = new byte[b];
               AppTHQindi.readInto(in, value, 0, value.length);
               AppTHQindi.imageMasks[i] = value;
            }
         }
         // Any exception leaves the tables partly filled and is ignored.
         in.close();
      } catch (Exception e) {
      }
   }

   /**
    * Marks each image used by a usable frame among the first 26. Unused images are dropped.
    * Returns how many needed images are still missing, and restarts loadItemIndex for finishLoad.
    */
   public static final int countUnloaded() {
      int newImages = 0;
      for (int i = 0; i < AppTHQindi.imageCount; i++) {
         AppTHQindi.imageNeeded[i] = 0;
      }
      for (int i = 0; i < 26; i++) {
         if (AppTHQindi.isUsable(i)) {
            int count = AppTHQindi.getFrameOffset(i);
            for (int j = 0; j < count; j++) {
               AppTHQindi.imageNeeded[AppTHQindi.pickValue(i, j)] = 1;
            }
         }
      }
      for (int i = 0; i < AppTHQindi.imageCount; i++) {
         if (AppTHQindi.imageNeeded[i] == 0) {
            AppTHQindi.images[i] = null;
         } else if (AppTHQindi.images[i] == null) {
            newImages++;
         }
      }
      AppTHQindi.loadItemIndex = 0;
      AppTHQindi.imageReady2 = true;
      return newImages;
   }

   /**
    * Advances until one image is actually loaded or the list ends. Returns true only after the
    * last index, when the shared stream is closed.
    */
   public static final boolean finishLoad() {
      boolean loaded = false;
      while (AppTHQindi.loadItemIndex < AppTHQindi.imageCount && !loaded) {
         loaded = AppTHQindi.loadImageStep();
      }
      if (AppTHQindi.loadItemIndex == AppTHQindi.imageCount) {
         try {
            AppTHQindi.input.close();
         } catch (Exception e) {
         }
         AppTHQindi.input = null;
         return true;
      }
      return false;
   }

   public static byte[] passThrough(byte[] data, int srcPos, int dstOffset, int count, int srcStride,
         int period) {
      return data;
   }

   private static boolean loadImageStep() {
      boolean loaded = false;
      try {
         // Images are grouped by key into "/images<key>" files. A change of key clears pixelsLoaded, so
         // no stream is reused across files.
         int idx = AppTHQindi.getOutfitKey(AppTHQindi.loadItemIndex);
         if (AppTHQindi.loadItemIndex != 0
            && idx != AppTHQindi.getOutfitKey(AppTHQindi.loadItemIndex - 1)) {
            AppTHQindi.pixelsLoaded = false;
         }
         // True when an earlier image of the same key was loaded in this pass, so the open stream
         // can be read on. Otherwise the file is reopened and its 5-byte header skipped.
         boolean reuseStream = AppTHQindi.sameAsPrevious(idx, AppTHQindi.loadItemIndex);
         if (AppTHQindi.imageNeeded[AppTHQindi.loadItemIndex] == 1 && AppTHQindi.images[AppTHQindi.loadItemIndex] == null) {
            if (!reuseStream) {
               if (AppTHQindi.input != null) {
                  AppTHQindi.input.close();
               }
               AppTHQindi.input = new DataInputStream(AppTHQindi.instance.getClass().getResourceAsStream(
                     "/images".concat(String.valueOf(idx))));
               AppTHQindi.input.skipBytes(5);
            }
            AppTHQindi.images[AppTHQindi.loadItemIndex] = AppTHQindi.loadImage(reuseStream);
            loaded = true;
         }
      } catch (Exception e) {
      }
      // Advances even after a failure, so a failing image is skipped, not retried.
      AppTHQindi.loadItemIndex++;
      return loaded;
   }

   private static boolean isActiveIndex(int i) {
      if (AppTHQindi.activeSet != null) {
         for (int j = AppTHQindi.activeSet.length - 1; j >= 0; j--) {
            if (AppTHQindi.activeSet[j] == i) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * A frame is usable when it exists and is either wanted by loadMask in column 6 or listed in
    * activeSet.
    */
   private static boolean isUsable(int i) {
      if (!AppTHQindi.hasOutfit(i)) {
         return false;
      }
      return (AppTHQindi.getTableValue(6, i, 0) & AppTHQindi.loadMask) == 0
            ? AppTHQindi.isActiveIndex(i)
            : true;
   }

   private static boolean sameAsPrevious(int key, int i) {
      if (AppTHQindi.pixelsLoaded && i > 0 && key == AppTHQindi.getOutfitKey(i - 1)) {
         if (AppTHQindi.images[i - 1] != null) {
            return true;
         }
         return AppTHQindi.sameAsPrevious(key, i - 1);
      }
      return false;
   }

   private static int getOutfitKey(int idx) {
      byte[] entry = AppTHQindi.imageInfo[idx];
      // Bytes 3 and 4 of the entry, read as an unsigned big-endian value.
      return (entry[3] & 255) << 8 | entry[4] & 255;
   }


  /**
   * Byte 9 is the step count; a 16-bit count follows the 10-byte header and the 4-byte steps, so 3
   * steps put it at offset 22.
   */
  private static int getFrameOffset(int index) {
    byte[] frame = frameData[index];
    int offset = 10 + (frame[9] & 0xFF) * 4;
    return (frame[offset] & 0xFF) << 8 | frame[offset + 1] & 0xFF;
  }

  private static int pickValue(int index, int n) {
    byte[] frame = frameData[index];
    int offset = 10 + (frame[9] & 0xFF) * 4;
    // Entries are 2 bytes, and n wraps by the count: with a count of 5, n = 7 reads entry 2 at
    // offset + 6. A count of zero throws ArithmeticException.
    int position = offset + 2 + (n % ((frame[offset] & 0xFF) << 8 | frame[offset + 1] & 0xFF) << 1);
    return (frame[position] & 0xFF) << 8 | frame[position + 1] & 0xFF;
  }

  private static Image loadImage(boolean reuse) throws Exception {
    Object unused = null;
    Image image = decodeImage(reuse);
    // loadProgress[1] counts image loads.
    loadProgress[1] = loadProgress[1] + 1;
    return image;
  }

  private static final Image decodeImage(boolean reuse) throws Exception {
    byte[] info = imageInfo[loadItemIndex];
    int index = (info[0] & 0xFF) << 8 | info[1] & 0xFF;
    int format = info[2] & 0xFF;
    if (!reuse) {
      imageWidth = input.readUnsignedShort();
      imageHeight = input.readUnsignedShort();
      pixelsLoaded = true;
      // decodeBuffer shares loadBuffer, where resources and records are also loaded, so reuse=true
      // is only meaningful while nothing has overwritten loadBuffer since the last read.
      decodeBuffer = loadBuffer;
      readInto(input, decodeBuffer, 0, imageWidth * imageHeight);
    }
    byte[] data = imagePalettes[index];
    Object unused = null;
    byte[] mask = imageMasks[index];
    Image image = null;
    int effect = info[5] & 0xFF;
    // When the effect byte is positive the pixels go to placeholderDraw and this method returns
    // null.
    if (effect > 0) {
      placeholderDraw(effect, data.length, data, (mask == null) ? 0 : mask.length, mask, imageWidth, imageHeight, decodeBuffer);
    } else {
      image = createEncodedImage(decodeBuffer, imageWidth, imageHeight, data, mask, format);
    }
    return image;
  }

  private static final void drawFrame(Graphics graphics, int imageId, byte[] frame, int x, int y, int tick) {
    int drawX = x + frame[4];
    int drawY = y + frame[5];
    int width = frame[6] & 0xFF;
    int height = frame[7] & 0xFF;
    byte anchor = frame[2];
    int stepCount = frame[9] & 0xFF;
    int special = frame[8] & 0xFF;
    if (special > 0) {
      drawLayer(special, graphics, drawX, drawY, width, height, tick);
      return;
    }
    byte speed = frame[3];
    int delay;
    // With bit 7 set the low bits count tens, so 0x83 gives a delay of 30. With steps present the
    // delay must not be 0, or the division below throws.
    if ((speed & 0x80) != 0) {
      delay = (speed & 0x7F) * 10;
    } else {
      delay = speed & 0x7F;
    }
    int imageFrame = tick;
    byte transform = 0;
    if (stepCount > 0) {
      // Each step is 4 bytes from offset 10: image frame, transform, x shift, y shift. With delay
      // 30, tick 95 and 4 steps, step 3 starts at 22.
      int step = 10 + tick / delay % stepCount * 4;
      transform = frame[1 + step];
      drawX += frame[2 + step];
      drawY += frame[3 + step];
      imageFrame = frame[0 + step] & 0xFF;
    }
    int scaled = 1;
    Image image = null;
    int unusedWidth = 0;
    int unusedHeight = 0;
    // Frames longer than header, steps and 5 bytes never use the region path.
    if (frame.length > 10 + stepCount * 4 + 2 + 3) {
      scaled = 0;
    } else {
      image = getOutfitImage(imageId, 0);
      int sourceWidth = image.getWidth();
      int sourceHeight = image.getHeight();
      // Only images that do not fit the frame box, even rotated, are drawn through the region helper.
      if (width == 0 || height == 0 || sourceWidth <= width && sourceHeight <= height || sourceHeight <= width && sourceWidth <= height) {
        scaled = 0;
      }
    }
    if (scaled != 0) {
      // drawFrame takes a top-left corner, so the RIGHT, HCENTER, BOTTOM and VCENTER bits
      // are resolved here by hand.
      if ((anchor & Graphics.RIGHT) > 0) {
        drawX -= width;
      } else if ((anchor & Graphics.HCENTER) > 0) {
        drawX -= width >> 1;
      }
      if ((anchor & Graphics.BOTTOM) > 0) {
        drawY -= height;
      } else if ((anchor & Graphics.VCENTER) > 0) {
        drawY -= height >> 1;
      }
      drawFrame(graphics, drawX, drawY, width, height, image, imageFrame, transform);
    } else {
      Image frameImage = getOutfitImage(imageId, imageFrame);
      if (transform == 0) {
        graphics.drawImage(frameImage, drawX, drawY, anchor);
      } else {
        drawImageTransformed(graphics, frameImage, drawX, drawY, anchor, transform);
      }
    }
  }

  public static final Font createDefaultFont() {
    return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  }

  public static final int drawString(int font, String text, int x, int y, int anchor) {
    return drawFontString(font, screenGraphics, text, x, y, anchor);
  }

  private static Font getCurrentFont() {
    return currentFont;
  }

  public static final int drawText(int font, Graphics graphics, Object text, int start, int length, int x, int y, int anchor) {
    int i = 0;
    // Only type 1 descriptors draw; others draw nothing and return 0.
    if (fontDescriptors[font][i] == 1)
      return drawTextLine(font, graphics, text, start, length, x, y, anchor); 
    return i;
  }

  public static final int drawFontString(int font, Graphics graphics, String text, int x, int y, int anchor) {
    return drawText(font, graphics, text, 0, text.length(), x, y, anchor);
  }

  public static final int charClass(int font, char ch) {
    if (fontDescriptors[font][0] == 1)
      return (ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z' || ch == '-' || ch == ':' || ch == '/') ? 10 : 15; 
    return 0;
  }

  public static final int charWidth(int font, char ch) {
    if (fontDescriptors[font][0] == 1)
      return glyphAdvanceOf(font, ch); 
    return 0;
  }

  public static final int measureText(int font, Object text) {
    if (text instanceof String)
      return textWidthRange(font, text, 0, ((String)text).length()); 
    return textWidthRange(font, text, 0, ((char[])text).length);
  }

  public static final int textWidthRange(int font, Object text, int start, int length) {
    if (fontDescriptors[font][0] == 1)
      return textWidth(font, text, start, length); 
    return 0;
  }

  public static final int fontHeight(int font) {
    if (fontDescriptors[font][0] == 1)
      return getFontWidth(font); 
    return 0;
  }

  public static final int lineHeight(int font) {
    if (fontDescriptors[font][0] == 1)
      return getLineSpacing(font); 
    return 0;
  }

  // Reads a table of character ranges; the range array holds up to 8 (first, last, offset)
  // triples, then the range count and the lowest and highest covered characters.
  private static final int loadGlyphTable(int font, byte[][] tablesOut, short[][] rangesOut, int offset, boolean flag) {
    short size = readShort(loadBuffer, offset);
    offset += 2;
    if (size > 0) {
      // Room for 8 ranges of 3 shorts; a ninth range overflows, and a positive size with no ranges
      // fails on index -2.
      short[] ranges = new short[27];
      rangesOut[font] = ranges;
      tablesOut[font] = new byte[size];
      int position = 0;
      byte rangeCount = loadBuffer[offset++];
      for (int range = 0; range < rangeCount; range++) {
        short first = readShort(loadBuffer, offset);
        offset += 2;
        short last = readShort(loadBuffer, offset);
        offset += 2;
        int length = last - first + 1;
        System.arraycopy(loadBuffer, offset, tablesOut[font], position, length);
        offset += length;
        ranges[3 * range + 0] = first;
        ranges[3 * range + 1] = last;
        ranges[3 * range + 2] = (short)position;
        position += length;
      } 
      ranges[24] = rangeCount;
      // Lowest and highest covered characters assume ranges are in ascending order. For A-Z then
      // a-z the triples are (65, 90, 0) and (97, 122, 26).
      ranges[25] = ranges[0];
      ranges[26] = ranges[3 * (rangeCount - 1) + 1];
    } 
    return offset;
  }

  public static final void loadFonts() {
    readResourceLength("/fnt");
    int offset = 3;
    byte fontCount = loadBuffer[offset++];
    glyphRanges = new short[fontCount][];
    glyphPixels = new byte[fontCount][];
    glyphAdvanceRanges = new short[fontCount][];
    glyphAdvances = new byte[fontCount][];
    boolean[] flags = new boolean[fontCount];
    for (int font = 0; font < fontCount; font++) {
      offset += 2;
      int next = loadGlyphTable(font, glyphPixels, glyphRanges, offset, flags[font]);
      offset = loadGlyphTable(font, glyphAdvances, glyphAdvanceRanges, next, flags[font]);
      int languageCount = instance.getLanguageCount();
      // Per-language glyph overrides: only the current language's entries are applied.
      for (int language = 0; language < languageCount; language++) {
        byte overrideCount = readByte(loadBuffer, offset);
        offset++;
        for (int k = 0; k < overrideCount; k++) {
          if (language == instance.getLanguageIndex()) {
            char ch = readChar(loadBuffer, offset);
            offset += 2;
            byte pixel = readByte(loadBuffer, offset);
            offset++;
            byte advance = readByte(loadBuffer, offset);
            offset++;
            // An override character outside every range gets -1 here and the index below goes
            // negative.
            int pixelRange = findGlyphRange(glyphRanges[font], ch);
            glyphPixels[font][glyphRanges[font][pixelRange * 3 + 2] + ch - glyphRanges[font][pixelRange * 3 + 0]] = pixel;
            int advanceRange = findGlyphRange(glyphAdvanceRanges[font], ch);
            glyphAdvances[font][glyphAdvanceRanges[font][advanceRange * 3 + 2] + ch - glyphAdvanceRanges[font][advanceRange * 3 + 0]] = advance;
          } else {
            // Skipped entries must stay 4 bytes: a 2-byte character, a pixel byte and an advance
            // byte.
            offset += 4;
          } 
        } 
      } 
    } 
    byte descriptorCount = loadBuffer[offset++];
    kerningRanges = new short[descriptorCount][];
    kerningData = new byte[descriptorCount][];
    for (int font = 0; font < descriptorCount; font++) {
      offset += 2;
      short size = readShort(loadBuffer, offset);
      offset += 2;
      // fontDescriptors is not allocated here and must already hold descriptorCount slots.
      fontDescriptors[font] = new byte[size];
      System.arraycopy(loadBuffer, offset, fontDescriptors[font], 0, size);
      offset += size;
      // A kerning table is read only for type 1 descriptors with byte 10 set; byte 11 picks the
      // flag from the font list.
      if (fontDescriptors[font][0] == 1 && fontDescriptors[font][10] == 1) {
        offset = loadGlyphTable(font, kerningData, kerningRanges, offset, flags[fontDescriptors[font][11]]);
      } 
    } 
    for (int font = 0; font < 2; font++) {
      if (fontDescriptors[font][0] == 0) {
        byte style = fontDescriptors[font][1];
        // One style byte packs face, style and size, because the MIDP constants use separate bits.
        // At least two descriptors must exist.
        fonts[font] = Font.getFont(style & 0x60, style & 0x7, style & 0x18);
      } 
    } 
  }

  private static final int drawTextLine(int font, Graphics graphics, Object text, int start, int length, int x, int y, int anchor) {
    int unusedWidth = 0;
    int translateX = graphics.getTranslateX();
    String unusedText = "";
    String line = ((String)text).substring(start, start + length);
    byte[] descriptor = fontDescriptors[font];
    byte style = descriptor[7];
    int drawY = y + descriptor[3];
    int spacing = getLineSpacing(font);
    int unusedOffset = 0;
    int textAnchor;
    // A leading '*' centres the line on the screen.
    if (line.startsWith("*")) {
      line = line.substring(1);
      x = 120 - translateX;
      textAnchor = Graphics.TOP | Graphics.HCENTER;
    } else {
      if ((anchor & Graphics.RIGHT) > 0) {
        x -= textWidth(font, text, start, length);
      } else if ((anchor & Graphics.HCENTER) > 0) {
        x = x - (textWidth(font, text, start, length) >> 1) - translateX;
      } 
      textAnchor = 0;
    } 
    if ((anchor & Graphics.BOTTOM) > 0) {
      drawY -= spacing;
    } else if ((anchor & Graphics.VCENTER) > 0) {
      drawY -= spacing >> 1;
    } else if ((anchor & Graphics.BASELINE) > 0) {
      drawY -= spacing - descriptor[4];
    } 
    switch (style) {
      case 1:
        {
          int clipX = graphics.getClipX();
          int clipY = graphics.getClipY();
          int clipWidth = graphics.getClipWidth();
          int clipHeight = graphics.getClipHeight();
          graphics.setColor(16768619);
          graphics.setClip(0, drawY, 240, 30);
          // Four copies one pixel apart thicken the text; the caller's clip is saved before and
          // restored after.
          graphics.drawString(line, x, drawY + 1, textAnchor);
          graphics.drawString(line, x + 1, drawY + 1, textAnchor);
          graphics.drawString(line, x, drawY + 2, textAnchor);
          graphics.drawString(line, x + 1, drawY + 2, textAnchor);
          graphics.setClip(clipX, clipY, clipWidth, clipHeight);
          break;
        }
      case 3:
        graphics.setColor(13544778);
        graphics.setClip(0, drawY, 240, 60);
        graphics.drawString(line, x, drawY + 1, textAnchor);
        break;
      default:
        graphics.setColor(16777215);
        graphics.setClip(0, drawY, 240, 60);
        graphics.drawString(line, x, drawY + 1, textAnchor);
        break;
    } 
    // Measured with currentFont on the line after any leading '*' is removed, whatever font index
    // was passed.
    return getCurrentFont().stringWidth(line);
  }

  private static int findGlyphRange(short[] ranges, char ch) {
    for (int range = 0; range < ranges[24]; range++) {
      int i = range * 3;
      if (ch >= ranges[0 + i] && ch <= ranges[1 + i])
        return range; 
    } 
    return -1;
  }

  private static final int glyphAdvanceOf(int font, char ch) {
    byte[] descriptor = fontDescriptors[font];
    short[] ranges = glyphRanges[descriptor[11]];
    if (ch >= ranges[25] && ch <= ranges[26])
      return descriptor[1] - getOutfitType(descriptor[7]); 
    if (descriptor[2] < 0)
      return getOutfitType(descriptor[7]); 
    return descriptor[2];
  }

  private static final int textWidth(int font, Object text, int start, int length) {
    return getCurrentFont().stringWidth(((String)text).substring(start, start + length));
  }

  private static final int getLineSpacing(int font) {
    return 30;
  }

  private static final int getFontWidth(int font) {
    byte[] descriptor = fontDescriptors[font];
    return getOutfitVariant(descriptor[7]) + descriptor[3] + fontDescriptors[font][5];
  }

  public static final void drawCenter(Graphics graphics, int width, int height) {
    if (message != null) {
      graphics.setColor(6710886);
      fillRectangle(graphics, 0, 0, width, height);
      drawText(graphics, 0, 0, width, height, message, currentFontId, currentFontId, Graphics.VCENTER | Graphics.LEFT);
    } 
  }

  public static final int getPressedDirection() {
    return instance.getInputDirection();
  }

  public static final boolean isKeyCodeHeld(int key) {
    // Negative codes live by magnitude in their own mask; only -63 to 63 are ever recorded.
    return (key >= 0) ? (((heldKeys & 1L << key) > 0L)) : (((heldNegativeKeys & 1L << -key) > 0L));
  }

  public static final boolean isKeyPressed(int action) {
    return ((pressedActions & 1L << action) > 0L);
  }

  public static final void clearKeyPressed(int action) {
    pressedActions &= (1L << action ^ 0xFFFFFFFFFFFFFFFFL);
  }

  public static final void clearPressedKeys() {
    pressedActions = 0L;
  }

  public static final void clearHeldKeys() {
    heldKeys = 0L;
    heldNegativeKeys = 0L;
  }

  public static final int getPressTime() {
    return lastKeyTime;
  }

  public static final int getReleaseTime() {
    return releaseTime;
  }

  public static final void resetKeyTimes() {
    lastKeyTime = 0;
    releaseTime = 0;
  }

  public static final int getRepeatKey(int time, int interval) {
    int now = getTimerElapsed();
    int pressTime = getPressTime();
    int releaseAt = getReleaseTime();
    // Returns the latest press time negated when time matches it and that press has since been
    // released or began less than interval ago; otherwise returns the press time unchanged.
    if (time == pressTime && (pressTime < releaseAt || now - pressTime < interval))
      return -pressTime; 
    return pressTime;
  }

  public static final void clearKeyMasks() {
    // Applies the releases queued by onKeyReleased; press bits that were never queued stay set.
    pressedActions &= pendingReleasedActions ^ 0xFFFFFFFFFFFFFFFFL;
    pendingReleasedActions = 0L;
    heldKeys &= pendingReleasedKeys ^ 0xFFFFFFFFFFFFFFFFL;
    pendingReleasedKeys = 0L;
    heldNegativeKeys &= pendingReleasedNegativeKeys ^ 0xFFFFFFFFFFFFFFFFL;
    pendingReleasedNegativeKeys = 0L;
  }

  public static final void onKeyPressed(int key) {
    synchronized (lock) {
      // Recording the tick here is what lets onKeyReleased tell a same-tick release from a later
      // one.
      lastPressTick = tickCount;
      if (key == 0)
        return; 
      lastKey = key;
      lastKeyTime = getTimerElapsed();
      if (key >= 0 && key <= 63) {
        heldKeys |= 1L << key;
        // A new press cancels any queued release of the same key, so a quick release and re-press
        // leaves it held.
        pendingReleasedKeys &= 1L << key ^ 0xFFFFFFFFFFFFFFFFL;
      } else if (key < 0 && key >= -63) {
        heldNegativeKeys |= 1L << -key;
        pendingReleasedNegativeKeys &= (1L << -key ^ 0xFFFFFFFFFFFFFFFFL);
      } 
      // Order matters: handleKey can consume the key before any action bit is set, then
      // runPending, then handleGameAction, and runOp(63) runs only if none of them took it.
      if (instance.handleKey(key))
        return; 
      // A canvas result of 8 is dropped, so action 8 is set only when isFireKey accepts the key.
      int action = mapGameAction(key);
      if (action == Canvas.FIRE)
        action = 0; 
      if (instance.isFireKey(key))
        action = Canvas.FIRE; 
      if (action != 0) {
        pressedActions |= 1L << action;
        pendingReleasedActions &= 1L << action ^ 0xFFFFFFFFFFFFFFFFL;
      } 
      if (runPending())
        return; 
      if (action != 0 && handleGameAction(action))
        return; 
      runOp(63);
    } 
  }

  // A release that arrives before the next tick is only marked, so a short tap is still seen once.
  public static final void onKeyReleased(int key) {
    synchronized (lock) {
      if (key == 0)
        return; 
      releaseTime = getTimerElapsed();
      if (tickCount > lastPressTick) {
        // A release in the same tick as its press is queued in the pending masks, and
        // clearKeyMasks applies it later; releasing at once would erase a tap before any tick
        // could see it.
        if (key >= 0 && key <= 63) {
          heldKeys &= 1L << key ^ 0xFFFFFFFFFFFFFFFFL;
        } else if (key < 0 && key >= -63) {
          heldNegativeKeys &= (1L << -key ^ 0xFFFFFFFFFFFFFFFFL);
        } 
      } else if (key >= 0 && key <= 63) {
        pendingReleasedKeys |= 1L << key;
      } else if (key < 0 && key >= -63) {
        pendingReleasedNegativeKeys |= 1L << -key;
      } 
      int action = mapGameAction(key);
      if (action == Canvas.FIRE)
        action = 0; 
      if (instance.isFireKey(key))
        action = Canvas.FIRE; 
      if (action != 0)
        if (tickCount > lastPressTick) {
          pressedActions &= (1L << action ^ 0xFFFFFFFFFFFFFFFFL);
        } else {
          pendingReleasedActions |= 1L << action;
        }  
    } 
  }

  public static final int mapGameAction(int key) {
    if (key == 0)
      return Canvas.FIRE; 
    if (key == -6)
      return 0; 
    if (key == -7)
      return 0; 
    if (key == -11)
      return 13; 
    return canvas.getGameAction(key);
  }

  public static final void readRecordStore(String name) {
    try {
      RecordStore recordStore = RecordStore.openRecordStore(name, false);
      if (recordStore == null) {
        instance.onPackageReady(name);
        return;
      } 
      if (recordStore.getNumRecords() == 0) {
        recordStore.closeRecordStore();
        instance.onPackageReady(name);
        return;
      } 
      RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
      if (recordEnumeration.hasNextElement()) {
        byte[] record = recordEnumeration.nextRecord();
        // Only the first enumerated record is read, and it must fit in loadBuffer. A missing store
        // makes openRecordStore throw, which also resets the record.
        System.arraycopy(record, 0, loadBuffer, 0, record.length);
      } 
      instance.loadPrimary(name, loadBuffer, 0);
      recordStore.closeRecordStore();
    } catch (Exception exception) {
      instance.onPackageReady(name);
    } 
  }

  public static final void writeRecordStore(String name) {
    try {
      // The record is serialised into loadBuffer first; the first record is replaced or one is
      // added, and failures are silently dropped.
      int length = instance.loadSecondary(name, loadBuffer, 0);
      RecordStore recordStore = RecordStore.openRecordStore(name, true);
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(loadBuffer, 0, length);
      } else {
        RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
        if (recordEnumeration.hasNextElement()) {
          recordStore.setRecord(recordEnumeration.nextRecordId(), loadBuffer, 0, length);
        } else {
          recordStore.addRecord(loadBuffer, 0, length);
        } 
      } 
      recordStore.closeRecordStore();
    } catch (Exception exception) {} 
  }

  public static final boolean readBoolean(byte[] data, int offset) {
    return (data[offset++] != 0);
  }

  public static final byte readByte(byte[] data, int offset) {
    return data[offset++];
  }

  public static final char readChar(byte[] data, int offset) {
    // The sign-extended high byte is cut off by the 16-bit cast, so 0xFF 0x38 still reads as
    // 0xFF38.
    return (char)(data[offset] << 8 | data[offset + 1] & 0xFF);
  }

  public static final int readInt(byte[] data, int offset) {
    return data[offset] << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
  }

  public static final short readShort(byte[] data, int offset) {
    return (short)(data[offset] << 8 | data[offset + 1] & 0xFF);
  }

  public static final int writeBoolean(byte[] data, int offset, boolean value) {
    data[offset++] = (byte)(value ? 1 : 0);
    return offset;
  }

  public static final int writeByte(byte[] data, int offset, int value) {
    data[offset++] = (byte)value;
    return offset;
  }

  public static final int writeInt(byte[] data, int offset, int value) {
    data[offset++] = (byte)(value >> 24);
    data[offset++] = (byte)(value >> 16);
    data[offset++] = (byte)(value >> 8);
    data[offset++] = (byte)value;
    return offset;
  }

  public static final int writeShort(byte[] data, int offset, int value) {
    data[offset++] = (byte)(value >> 8);
    data[offset++] = (byte)value;
    return offset;
  }

  public static final int getTableValue(int table, int row, int column) {
    // Values are stored row by row, tableColumns[table] wide.
    return tables[table][tableColumns[table] * row + column];
  }

  public static final int getTableRows(int table) {
    return tables[table].length / tableColumns[table];
  }

  // Each table lists its column byte widths and row count; values are big-endian and sign-extended from the first byte.
  public static final void loadTables() {
    readResourceLength("/db");
    int offset = 3;
    byte tableCount = loadBuffer[offset++];
    tables = new int[tableCount][];
    tableColumns = new int[tableCount];
    for (int table = 0; table < tableCount; table++) {
      byte columns = loadBuffer[offset++];
      byte[] widths = new byte[columns];
      for (int column = 0; column < columns; column++)
        widths[column] = loadBuffer[offset++]; 
      // The row count is an unsigned 16-bit value; a column width of 0 yields 0.
      int rows = (loadBuffer[offset++] & 0xFF) << 8 | loadBuffer[offset++] & 0xFF;
      int[] values = new int[rows * columns];
      int index = 0;
      for (int row = 0; row < rows; row++) {
        for (int column = 0; column < columns; column++) {
          int value = 0;
          // The first byte is sign-extended and later bytes are not: width 1 with 0xFF gives -1,
          // width 2 with 0x01 0x2C gives 300, with 0xFF 0x38 gives -200.
          for (int b = 0; b < widths[column]; b++) {
            int shifted = value << 8;
            int next = loadBuffer[offset++];
            if (b > 0)
              next &= 0xFF; 
            value = shifted | next;
          } 
          values[index++] = value;
        } 
      } 
      tables[table] = values;
      tableColumns[table] = columns;
    } 
  }

  // Fixed-point helpers with 12 fractional bits.
  public static final int fixedToInt(int value) {
    return value >> 12;
  }

  public static final int intToFixed(int value) {
    return value << 12;
  }

  /**
   * The long product avoids overflow: 1.5 times 2.0 is 6144 * 8192 >> 12 = 12288, which is 3.0.
   */
  public static final int fixedMul(int a, int b) {
    return (int)((long)a * b >> 12);
  }

  public static final int fixedDiv(int a, int b) {
    // A divisor of zero throws ArithmeticException.
    return (int)(((long)a << 12) / b);
  }

  public static final int fixedSqrt(int value) {
    // Shifting by 12 keeps the result in the same format: 4.0 (16384) gives 8192, which is 2.0.
    // The first bit, 1 << 42, covers any int shifted by 12, and negative input returns 0.
    long remainder = (long)value << 12;
    long root = 0L;
    for (long bit = 1L << 42; bit != 0L; bit >>= 2) {
      long trial = root + bit;
      root >>= 1;
      if (trial <= remainder) {
        remainder -= trial;
        root += bit;
      } 
    } 
    return (int)root;
  }

  public static final int cubicPolynomial(int x) {
    // x = 4096 (1.0) gives 64. x * x overflows int once |x| reaches 46341.
    return -((65519 * (x * (x * x >> 12) >> 12) >> 12) - (327664 * x >> 12)) >> 12;
  }

  public static final Image loadImage(String path) {
    try {
      Image image = Image.createImage(path);
      // Collects after each load; null is returned on any failure.
      System.gc();
      return image;
    } catch (Exception exception) {
      return null;
    } 
  }

    public static final void drawImageTransformed(Graphics g, Image image, int x, int y, int anchor, int transform) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    public static final void drawFrame(Graphics g, int x, int y, int frameWidth, int frameHeight, Image image,
                                       int frame, int transform) {
        int sheetWidth = clampValue(frameWidth, image.getWidth());
        int sheetHeight = image.getHeight();
        int columns = sheetWidth / frameWidth;
        // Frames are numbered row by row. The row offset wraps at the sheet height. Example: a
        // 64-wide sheet with 16x16 frames has 4 columns, so frame 5 is drawn from (16, 16). Anchor
        // 20 is TOP | LEFT.
        g.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight % sheetHeight, frameWidth,
                frameHeight, transform, x, y, 20);
    }

    public static final Image createEncodedImage(byte[] pixels, int width, int height,
                                                 byte[] paletteData, byte[] alphaChunk, int transform) {
        // scratchBuffer is shared, so two encodes must not overlap, and it must be large enough
        // for the whole PNG.
        int length = buildImageData(scratchBuffer, pixels, width, height, paletteData, alphaChunk, transform);
        Image img = Image.createImage(scratchBuffer, 0, length);
        System.gc();

        return img;
    }

    // Writes an indexed-colour PNG into output and returns its length
    private static final int buildImageData(byte[] output, byte[] pixels, int width, int height, byte[] paletteData,
                                            byte[] alphaChunk, int transform) {
        int dataOffset = 0; // position in output
        // Transforms whose low two bits are 1 or 3 swap the axes, so IHDR and the row layout use
        // the swapped size.
        boolean swapAxes = ((transform & 3) == 1) || ((transform & 3) == 3);
        int outWidth = swapAxes ? height : width;
        int outHeight = swapAxes ? width : height;

        // PNG signature
        dataOffset = writeInt(output, dataOffset, -1991225785);
        dataOffset = writeInt(output, dataOffset, 218765834);

        // IHDR chunk
        dataOffset = writeInt(output, dataOffset, 13);            // Length = 13
        int ihdrStart = dataOffset;
        dataOffset = writeInt(output, dataOffset, 1229472850);    // Type: "IHDR"
        dataOffset = writeInt(output, dataOffset, outWidth);      // Width
        dataOffset = writeInt(output, dataOffset, outHeight);     // Height
        dataOffset = writeInt(output, dataOffset, 134414336);     // Bit depth 8, indexed colour, compression 0, filter 0
        output[dataOffset++] = 0;                                 // no interlace
        dataOffset = writeInt(output, dataOffset, (int) crc32(output, ihdrStart, dataOffset - ihdrStart));

        // PLTE chunk
        dataOffset = writeInt(output, dataOffset, paletteData.length);
        int plteStart = dataOffset;
        dataOffset = writeInt(output, dataOffset, 1347179589);    // Type: "PLTE"
        for (int i = 0; i < paletteData.length; i++) {
            output[dataOffset++] = paletteData[i];
        }
        dataOffset = writeInt(output, dataOffset, (int) crc32(output, plteStart, dataOffset - plteStart));

        // tRNS chunk
        if (alphaChunk != null) {
            // The first four bytes are the big-endian chunk length. The caller passes a complete
            // chunk, and a zero length emits no tRNS at all.
            int chunkLength = (alphaChunk[0] & 0xFF) << 24 |
                    (alphaChunk[1] & 0xFF) << 16 |
                    (alphaChunk[2] & 0xFF) << 8 |
                    (alphaChunk[3] & 0xFF);

            if (chunkLength > 0) {
                // Copy the whole chunk: length, type, data and CRC
                int chunkSize = 12 + chunkLength;
                System.arraycopy(alphaChunk, 0, output, dataOffset, chunkSize);
                dataOffset += chunkSize;
            }
        } else {
            // Palette entry 0 is fully transparent
            dataOffset = writeInt(output, dataOffset, 1);
            int trnsStart = dataOffset;
            dataOffset = writeInt(output, dataOffset, 1951551059);    // Type: "tRNS"
            output[dataOffset++] = 0;
            dataOffset = writeInt(output, dataOffset, (int) crc32(output, trnsStart, dataOffset - trnsStart));
        }

        // IDAT chunk
        byte[] rows = passThrough(pixels, width, height, outWidth, outHeight, transform);

        // A single stored deflate block holds at most 65535 bytes, and LEN/NLEN below carry only
        // the low 16 bits, so outWidth * outHeight + outHeight must stay at or under 65535. For a
        // 16x16 image that is 256 + 16 = 272 bytes.
        int idatDataLength = outWidth * outHeight + outHeight;   // one filter byte per row
        // The 11 extra bytes are the 2-byte zlib header, the 1-byte block header, 2 bytes each of
        // LEN and NLEN, and the 4-byte Adler-32. For 16x16 the chunk length is 283.
        dataOffset = writeInt(output, dataOffset, 11 + idatDataLength);
        int idatChunkStart = dataOffset;
        dataOffset = writeInt(output, dataOffset, 1229209940);    // Type: "IDAT"

        // zlib header and a single stored deflate block
        output[dataOffset++] = 120;
        output[dataOffset++] = -38;
        // BFINAL is set and BTYPE is 00, so the block is stored uncompressed and is the last one.
        output[dataOffset++] = 1;
        output[dataOffset++] = (byte) idatDataLength;
        output[dataOffset++] = (byte) (idatDataLength >>> 8);
        output[dataOffset++] = (byte) (idatDataLength ^ 0xff);
        output[dataOffset++] = (byte) (idatDataLength >>> 8 ^ 0xff);

        // Pixels with filter bytes
        int pixelStart = dataOffset;
        for (int iy = 0; iy < outHeight; iy++) {
            output[dataOffset++] = 0; // filter byte per row
            System.arraycopy(rows, iy * outWidth, output, dataOffset, outWidth);
            dataOffset += outWidth;
        }

        // Adler-32 checksum
        dataOffset = writeInt(output, dataOffset, (int) adler32Default(output, pixelStart, dataOffset - pixelStart));
        dataOffset = writeInt(output, dataOffset, (int) crc32(output, idatChunkStart, dataOffset - idatChunkStart));

        // IEND chunk
        dataOffset = writeInt(output, dataOffset, 0);             // Length = 0
        int iendStart = dataOffset;
        dataOffset = writeInt(output, dataOffset, 1229278788);    // Type: "IEND"
        return writeInt(output, dataOffset, (int) crc32(output, iendStart, dataOffset - iendStart));
    }

    public final void runLoop() {
        while (!isThreadStale(0)) {
            long frameStart = ElapsedTimer.now();

            advanceFrame();

            long logicDone = ElapsedTimer.now();
            int logicDuration = (int) (logicDone - frameStart);

            canvas.refresh();

            int sleepTime = clampValue(10, frameDelay - logicDuration);

            // Busy-wait, yielding, until the frame time has passed
            do {
                Thread.yield();
            } while (ElapsedTimer.now() - logicDone < sleepTime);
        }
    }

    public final void hideNotify() {
    }

    public final void startLoopThread() {
        startThread(0);
    }

    public final void stopLoopThread() {
        clearThread(0);
    }

    public final void onSelect() {
        clearThread(0);
    }

    public final void drawAt(Graphics g, int width, int height) {
        if (!isPaused()) {
            tickGameTimer();
            update();
            clearKeyMasks();
        }

        drawRect(g, 0, 0, width, height);

        renderScene(g);

        runPending();
    }

    public final void showNotify() {
    }

    public final boolean handleKey(int keyCode) {
        // While running, every key is consumed.
        if (isPaused()) {
            if (keyCode == -6 || keyCode == -11) {
                resumeFromLink();
            }
            return true;
        }
        if (menu.handleKey(keyCode)) {
            return true;
        }
        if ((currentScreen == 61 || currentScreen == 15) && keyCode == -6 && !shieldActive) {
            if (menu.openPriced(TextResources.messageTexts[9], new String[]{TextResources.messageTexts[10]}, new int[]{100}, new int[]{0}, menuCancelable)) {
                return true;
            }
        }
        if ((currentScreen == 70 || currentScreen == 20) && instance.entryMode == 1 && (lifeCount < 1 && pendingCount < 1 ? menu.openList(TextResources.messageTexts[19], new String[]{TextResources.messageTexts[20]}, new int[]{106}, menuCancelable) : lifeCount < 1 && menu.openPriced(TextResources.messageTexts[15], new String[]{TextResources.messageTexts[16], TextResources.messageTexts[17], TextResources.messageTexts[18]}, new int[]{103, 104, 105}, new int[]{3, 4, 5}, menuCancelable))) {
            return true;
        }
        if (keyCode == -6) {
            if (tryOp(0)) {
                return true;
            }
            return tryOp(5);
        }
        if (keyCode == -7) {
            if (tryOp(1)) {
                return true;
            }
            return tryOp(3);
        }
        if (keyCode != -11) {
            return false;
        }
        return tryOp(3);
    }

    public final void onResume() {
    }

    public final void onPause() {
    }

    public final String getLocale() {
        return "en";
    }

    public final int getLanguageIndex() {
        return languageIndex;
    }

    public final int getHeightValue() {
        return languageCount;
    }

    public final void paintLanguageMenu() {
        Graphics g = screenGraphics;
        // rows is used as the screen width and cols as the height.
        int rows = 240;
        int cols = 320;
        drawRect(g, 0, 0, rows, cols);
        g.setColor(16777215);
        fillRectangle(g, 0, 0, rows, cols);
        Font font = createDefaultFont();
        int font_height = font.getHeight() + 2;
        cols -= font_height;
        // Row spacing is the font height plus 2, reduced so that every language fits. A zero count
        // divides by 1. Example: font height 14, 5 languages: spacing = min(16, 304 / 5) = 16,
        // first y = 152 - 40 = 112.
        int spacing = min(font_height, cols / (languageCount == 0 ? 1 : languageCount));
        g.setFont(font);
        int y = (cols >> 1) - (languageCount * spacing >> 1);
        for (int i = 0; i < languageCount; i++) {
            String txt = getLanguageName(i);
            int x = rows >> 1;
            if (languageIndex == i) {
                g.setColor(4473924);
                fillRectangle(g, 0, y, rows, spacing);
                g.setColor(16777215);
            } else {
                g.setColor(4473924);
            }
            // Anchor 17 is TOP | HCENTER. Below, 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT.
            g.drawString(txt, rows >> 1, y + 1, Graphics.TOP | Graphics.HCENTER);
            y += spacing;
        }

        if (!isPaused()) {
            g.setColor(4473924);
            String cmd_select = getSelectLabel();
            String cmd_exit = getExitLabel();
            g.drawString(cmd_select, 2, 318, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(cmd_exit, 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public final void applyLanguage() {
        setMode(languageIndex);
    }

    public void setMode(int mode) {
        // This must be read before setLanguage assigns languageCode. Fonts reload only when a
        // language had already been set.
        boolean first = languageCode == null;
        setLanguage(mode);
        writeRecordStore("indila");
        if (!first) {
            loadFonts();
            onSuspend();
        }
    }

    public static String getExitLabel() {
        // Fields follow the order of "en,de,es,fr,it".
        return getField("Exit,Been.,Salir,Quit.,Esci",
                indexOfLanguage("en,de,es,fr,it", languageCode), ',');
    }

    public static String getSelectLabel() {
        return getField("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.",
                indexOfLanguage("en,de,es,fr,it", languageCode), ',');
    }

    private static String getLanguageName(int index) {
        String identifier = getField(languageList, index, ',');
        int langIndex = indexOfLanguage("en,de,es,fr,it", identifier);
        return getField("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", langIndex, ',');
    }

    public static String[] getLanguageNames() {
        String[] names = new String[languageCount];
        for (int i = 0; i < languageCount; i++) {
            names[i] = getLanguageName(i);
        }
        return names;
    }

    public final void selectNextLanguage() {
        int diff = verticalDir(getPressedDirection());
        if (diff != 0) {
            setLanguage(languageIndex + diff);
            clearHeldKeys();
            clearPressedKeys();
            markDirty(true);
            onResume();
        }
    }

    /**
     * Only codes from the supported list are kept, in the order the property gives them.
     */
    private static void loadLanguageOptions() {
        String opts = instance.getAppProperty("Multi-Language-Options");
        if (opts == null) {
            languageList = "en,de,es,fr,it";
        } else {
            opts = opts.trim();
            int count = countLanguageEntries(opts);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < count; i++) {
                String lang = getField(opts, i, ',');
                if (indexOfLanguage("en,de,es,fr,it", lang) != -1) {
                    if (sb.length() != 0) {
                        sb.append(",");
                    }
                    sb.append(lang);
                }
            }
            languageList = sb.toString();
        }
    }

    private static int indexOfLanguage(String haystack, String needle) {
        int count = countLanguageEntries(haystack);
        for (int i = 0; i < count; i++) {
            if (getField(haystack, i, ',').equals(needle)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This counts the commas not at index 0, plus one. "en,de,es" gives 3.
     */
    // The number of languages offered: the same before and after initLanguage, since /fnt holds
    // one override block per language.
    public static final int countLanguages() {
        if (languageList == null) {
            loadLanguageOptions();
        }
        return countLanguageEntries(languageList);
    }

    private static int countLanguageEntries(String list) {
        int count = 0, pos = -1;
        do {
            pos = list.indexOf(",", pos + 1);
            if (pos != 0) {
                count++;
            }
        } while (pos != -1);
        return count;
    }

    public final boolean initLanguage() {
        loadLanguageOptions();
        languageCount = countLanguageEntries(languageList);
        languageIndex = -1;
        // A single language is selected directly, and false means no language menu is needed.
        if (languageCount == 1) {
            setLanguage(0);
            return false;
        }
        readRecordStore("indila");
        // languageIndex was just set to -1, so this passes only if readRecordStore changed it.
        if (languageIndex >= 0 && languageIndex < languageCount) {
            setLanguage(languageIndex);
            return false;
        }
        restoreLanguage();
        if (languageIndex == -1) {
            setLanguage(0);
        }
        // True means the language menu should be shown. languageIndex then holds the locale match or
        // 0.
        return true;
    }

    private static void restoreLanguage() {
        String locale = readSystemLocale();
        if (locale != null) {
            for (int i = 0; i < languageCount; i++) {
                if (getField(languageList, i, ',').equals(locale)) {
                    setLanguage(i);
                    return;
                }
            }
        }
        languageIndex = -1;
    }

    private static String readSystemLocale() {
        String locale = null;
        try {
            locale = System.getProperty("microedition.locale");
        } catch (Exception e) {
        }
        if ((locale == null) || locale.equals("")) {
            return null;
        }
        // The region suffix after '-' or '_' is dropped, so "de-AT" becomes "de".
        int idx = locale.indexOf('-');
        if (idx == -1) {
            idx = locale.indexOf('_');
        }
        if (idx != -1) {
            locale = locale.substring(0, idx);
        }
        if (locale.equals("") || "en,de,es,fr,it".indexOf(locale) == -1) {
            return null;
        }
        if (locale.equals("ml")) {
            locale = "en";
        }
        return locale;
    }

    /**
     * The index wraps at both ends, so -1 picks the last language and languageCount picks the
     * first. This lets selectNextLanguage cycle.
     */
    public static void setLanguage(int index) {
        if (index < 0) {
            index = languageCount - 1;
        }
        if (index >= languageCount) {
            index = 0;
        }
        languageIndex = index;
        languageCode = getField(languageList, languageIndex, ',');
        loadTexts();
    }

    public static void resetLanguage() {
        languageIndex = -1;
    }

    /**
     * The language is stored as one byte, and the advanced offset is returned for the next field.
     */
    public static int readLanguageByte(byte[] data, int offset) {
        languageIndex = data[offset++];
        return offset;
    }

    public static int writeLanguageByte(byte[] data, int offset) {
        data[offset++] = (byte) languageIndex;
        return offset;
    }

    public static final void saveClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
    }

    public static final void restoreClip(Graphics g) {
        drawRect(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public static final void drawRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static final void clipRect(Graphics g, int x1, int x2, int y1, int y2) {
        g.clipRect(x1, x2, y1, y2);
    }

    public static final void drawLineUnclipped(Graphics g, int x1, int y1, int x2, int y2) {
        int dx = g.getTranslateX();
        int dy = g.getTranslateY();
        // The translation is removed first so the clip is read, and later restored, in
        // untranslated coordinates. The clip must be restored before the translation is, or it
        // lands shifted.
        g.translate(-dx, -dy);

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        g.setClip(0, 0, 240, 320);
        g.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
        g.setClip(cx, cy, cw, ch);

        g.translate(dx, dy);
    }

    public static final void drawBorder(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawRect(x1, y1, x2, y2);
    }

    public static final void fillRectangle(Graphics g, int x1, int y1, int x2, int y2) {
        g.fillRect(x1, y1, x2, y2);
    }

    public static final void fillCircle(Graphics g, int x1, int y1, int x2, int y2) {
        g.fillArc(x1, y1, x2, y2, 0, 360);
    }

    public static final void drawPoint(Graphics g, int x1, int y1) {
        g.drawLine(x1, y1, x1, y1);
    }

    public static final void drawHorizontalLine(Graphics g, int x, int y, int x2) {
        g.drawLine(x, y, x2, y);
    }

    public static final int packRgb(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    /**
     * t is a fraction out of 256, from 0 to 256. Red and blue are blended in one multiply because
     * the 8-bit gap between them holds the product.
     */
    public static final int blendColor(int startColor, int endColor, int t) {
        int startRB = startColor & 0xFF00FF;
        int endRB = (endColor & 0xFF00FF) - startRB;
        startRB = (startRB + ((endRB * t) >> 8)) & 0xFF00FF;
        int startG = startColor & 0xFF00;
        int endG = (endColor & 0xFF00) - startG;
        return startRB | ((startG + ((endG * t) >> 8)) & 0xFF00);
    }

    /**
     * factor runs from 0 to 256, where 256 keeps the colour. Example: 0xFFFFFF with 128 gives
     * 0x7F7F7F.
     */
    public static final int scaleColor(int color, int factor) {
        int rb = (((color & 0xFF00FF) * factor) & 0xFF00FF00)
                | (((color & 0xFF00) * factor) & 0xFF0000);
        return rb >>> 8;
    }

    public static final TextPanel getCurrentScreen() {
        // The table value is packed. The low byte is 1 when the state shows a panel, bits 8-15
        // index screenPanels, and bits 16-23 select the text.
        int screenId = getTableValue(0, getScreenId(), 2);
        if ((screenId & 255) != 1)
            return null;
        return screenPanels[screenId >> 8 & 255];
    }

    public static final void showCurrentScreen() {
        // This is null unless the current state is a panel, so call it only in such states.
        TextPanel p = getCurrentScreen();
        setDialog(p);
        int menuType = getTableValue(0, getScreenId(), 2) >> 16 & 255;
        p.setText(menuType == 0 ? instance.getStateName() : getMessage(69 + menuType));
    }

    public static final void setScreen(TextPanel panel, int index, long type, int x, int y, int width) {
        panel.reset(type, x, y, width);
        screenPanels[index] = panel;
    }

    public static final void drawText(Graphics g, int x, int y, int w, int h, String message, int h1, int h2, int an) {
        drawWrappedText(g, x, y, w, h, message, h1, h2, an, true);
    }

    public static final void drawWrappedText(Graphics g, int x, int y, int width, int height,
                                             String text, int lineHeight0, int lineHeight1, int align, boolean multiline) {
        boolean is_number = false;
        if (multiline) {
            is_number = hasSoftHyphen(text);
        }
        int lines = measureWrappedLines(width, height, text, lineHeight0, lineHeight1);
        int y_offset = 0;
        int textIndex = -1;
        for (int line = 0; line < 20; line++) {
            short lineLength = wrappedLineLengths[line];
            if (lineLength < 0) break;
            textIndex = pickLineBreakWidth(textIndex, text, y_offset, lineHeight0, lineHeight1);
            int firstChar = lineHeight(textIndex) + 0;
            if (line == 0) {
                // Bit 2 centres the block vertically and bit 32 aligns it to the bottom.
                if ((align & Graphics.VCENTER) != 0) y = y + (height >> 1) - (lines >> 1) + (firstChar >> 1);
                else if ((align & Graphics.BOTTOM) != 0) y = y + height - lines + firstChar;
            }
            drawWrappedText(g, textIndex, text, y_offset, lineLength, -1, x, y, align, is_number, width);
            y += firstChar;
            y_offset += lineLength;
        }
    }

    public static final int measureWrappedLines(int width, int height, String text, int headerHeight, int defaultWidth) {
        int totalHeight = 0;
        int textIndex = 0;
        int lineNum = 0;
        int currentWidth = -1;

        int textLength = text.length();
        while (lineNum < 20 && textIndex < textLength && totalHeight < height) {
            currentWidth = pickLineBreakWidth(currentWidth, text, textIndex, headerHeight, defaultWidth);
            int lineH = lineHeight(currentWidth) + 0;
            wrappedLineLengths[lineNum] = (short) measureLineEnd(currentWidth, width, text, textIndex);

            totalHeight += lineH;
            textIndex += wrappedLineLengths[lineNum];
            lineNum++;
        }

        // More than 20 lines returns height + 1, which is more than fits.
        if (lineNum >= 20) {
            return height + 1;
        }

        // Unused slots are marked -1 so drawWrappedText stops there. drawWrappedText relies on
        // this shared array being filled just before.
        for (; lineNum < 20; lineNum++) {
            wrappedLineLengths[lineNum] = -1;
        }
        return totalHeight;
    }

    // Returns how many characters from start fit on one line of maxWidth
    public static final int measureLineEnd(int font, int maxWidth, String text, int start) {
        int length = text.length();
        if (length >= 1 && start < length) {
            int breakIndex = -1;
            boolean lineBreak = false;
            int pos = start;
            int advance = 0;
            findAlignTag(text, start - 2);
            // In alignment mode 'i' the line starts one 24-pixel tab stop in.
            int lineWidth = 'i' == alignMode ? 24 : 0;
            while (!lineBreak && lineWidth < maxWidth && pos < length) {
                char ch = text.charAt(pos);
                if (ch == '{') {
                    // skip a {..} tag, a 't' inside moves to the next tab stop
                    pos++;
                    for (; ch != '}' && pos < length; pos++) {
                        ch = text.charAt(pos);
                        if (ch == 't') {
                            int tabWidth = 24;
                            lineWidth = (lineWidth / tabWidth + 1) * tabWidth;
                        }
                    }
                    continue;
                }
                int widthBefore = lineWidth + advance;
                advance = charWidth(font, ch);
                lineWidth = widthBefore + charClass(font, ch);
                if (ch != ' ' && ch != '\t') {
                    // A hyphen is a break point only after a non-space. It stays on the current
                    // line.
                    if (pos > 0 && ch == '-' && lineWidth < maxWidth) {
                        char prev = text.charAt(pos - 1);
                        if (prev != ' ' && prev != '}') {
                            breakIndex = pos;
                            if (lineWidth > maxLineWidth) {
                                maxLineWidth = lineWidth;
                            }
                        }
                        pos++;
                        continue;
                    }
                    // A soft hyphen is a break point with no width unless the line breaks there.
                    if (ch == '\u00ad' && lineWidth < maxWidth) {
                        breakIndex = pos;
                        if (lineWidth > maxLineWidth) {
                            maxLineWidth = lineWidth;
                        }
                        pos++;
                        lineWidth -= charClass(font, ch) + advance;
                        continue;
                    }
                    // '|' forces a line break.
                    if (ch == '|') {
                        lineBreak = true;
                        pos++;
                        continue;
                    }
                    if (0 < lineWidth && lineWidth < maxWidth) {
                        pos++;
                    }
                    continue;
                }
                if (pos < length - 1) {
                    char next = text.charAt(pos + 1);
                    if (next >= '0' && next <= '9') {
                        if (pos > 0) {
                            char prev = text.charAt(pos - 1);
                            if (prev < '0' || prev > '9') {
                                breakIndex = pos;
                                if (lineWidth > maxLineWidth) {
                                    maxLineWidth = lineWidth;
                                }
                            }
                        }
                    } else if (next != ':' && next != '?' && next != '!') {
                        breakIndex = pos;
                        if (lineWidth > maxLineWidth) {
                            maxLineWidth = lineWidth;
                        }
                    }
                } else {
                    breakIndex = pos;
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }
                }
                pos++;
            }
            // Trailing whitespace is used up by this line. Otherwise the line backs up to just
            // after the last break point.
            if (!lineBreak && pos < length) {
                char ch = text.charAt(pos);
                if (ch == ' ' || ch == '\t') {
                    while ((ch == ' ' || ch == '\t') && ++pos < length) {
                        ch = text.charAt(pos);
                    }
                } else if (breakIndex > -1) {
                    pos = breakIndex + 1;
                }
            }
            if (lineWidth < maxWidth && lineWidth > maxLineWidth) {
                maxLineWidth = lineWidth;
            }
            return pos - start;
        }
        return 0;
    }

    public static final void drawGlyphRun(Graphics g, int x, int y, String text, int start, short[] glyphIndices, int maxLen, int last, int len, int rc1, int rc2, int align, boolean multiline) {
        int currentWidth = -1;
        for (int i = 0; i < len; i++) {
            short glyphIndex = glyphIndices[last + i];
            findAlignTag(text, start + glyphIndex - 2);

            currentWidth = pickLineBreakWidth(currentWidth, text, start, rc1, rc2);
            drawWrappedText(g, currentWidth, text, start, glyphIndex, maxLen, x, y, align, multiline, rectWidth(getClipRect()));
            y = y + lineHeight(currentWidth) + 0;
            start += glyphIndex;
        }
    }

    /**
     * A negative currentWidth means the width is unknown. The scan goes back to the last '|' or
     * the start of the text, and the line gets rc1 only if it opens with "{h}".
     */
    public static final int pickLineBreakWidth(int currentWidth, String s, int charNumber, int rc1, int rc2) {
        int len = s.length();
        if (currentWidth < 0) {
            if (len - charNumber > 2) {
                char prev2 = s.charAt(charNumber + 1);
                char prev1 = s.charAt(charNumber + 2);
                for (int j = charNumber; j >= 0; j--) {
                    char curr = s.charAt(j);
                    if (curr == '{' && prev2 == 'h' && prev1 == '}' &&
                            (j == 0 || s.charAt(j - 1) == '|')) {
                        return rc1;
                    } else if (curr == '|') {
                        return rc2;
                    }
                    prev1 = prev2;
                    prev2 = curr;
                }
            }
            return rc2;
        } else if (charNumber <= 0 || s.charAt(charNumber - 1) == '|') {
            if (len - charNumber > 2 &&
                    s.charAt(charNumber) == '{' &&
                    s.charAt(charNumber + 1) == 'h' &&
                    s.charAt(charNumber + 2) == '}') {
                return rc1;
            }
            return rc2;
        }
        return currentWidth;
    }

    public static final int indexOfMarker(String s, char marker, int start, int end) {
        int i = s.indexOf('{', start);
        // The whole "{m}" marker must lie before end. Returns -1 if none is found.
        while (i >= start && i < end - 2) {
            if (s.charAt(i + 1) == marker && s.charAt(i + 2) == '}') {
                return i;
            }
            i = s.indexOf('{', i + 3);
        }
        return -1;
    }


	public static final boolean hasSoftHyphen( String text) {
		// U+00AD is the soft hyphen. drawWrappedText shows it only at a line end.
		return (text.indexOf('\u00AD') >= 0);
	}

	private static final void drawWrappedText(Graphics g, int font, String text, int offset, int len, int maxlen, int x, int y, int flags, boolean draw, int maxWidth) {
		int measureLen = len;
		if (maxlen >= 0) {
			len = maxlen;
		}
		// Trailing spaces, tabs and '|' are never drawn or measured. If the text is all of these,
		// len ends at 0.
		while (len > 0) {
			char c = text.charAt(offset + len - 1);
			if (((c != ' ') && (c != '\t')) && (c != '|') ) {
				break;
			}
			len--;
		}
		if( draw )
		{
			StringBuffer buf = new StringBuffer();
			for( int i = 0; i < len; i++ )
			{
				char c =  text.charAt(offset + i);
				// A soft hyphen is dropped unless it is the last drawn character, where it becomes
				// a visible '-'.
				if (c == '\u00AD')
				{
					if( i == len - 1 )
						buf.append('-');
				}
				else
					buf.append(c);
			}
			text = buf.toString();
			offset = 0;
			len = text.length();
			// After the rebuild, measuring uses the rebuilt text. Otherwise measureLen keeps the
			// caller's len even when maxlen shortened the drawn part.
			measureLen = len;
		}
		int end = offset + len;
		// an {r} marker ends the line; the rest is drawn by the recursive call below
		int pos = indexOfMarker(text, 'r', offset, end);
		if (pos >= offset) {
			// The marker's three characters "{r}" stay in this line, and the rest starts right
			// after them.
			end = pos + 3;
		}
		if (alignMode != 0) {
			if (alignMode == 'c') {
				// Flags are MIDP anchor bits. 'c' sets HCENTER and clears LEFT and RIGHT (-13 is
				// ~12). Every other mode sets LEFT and clears HCENTER and RIGHT (-9 less one, i.e.
				// ~9).
				flags = (flags | 1) & -13;
			} else {
				flags = (flags | 4) & -10;
				if (alignMode == 'i') {
					pos = text.indexOf("{i}", offset);
					// The indent is skipped only when an {i} marker lies strictly inside this line
					// and is not right after another tag.
					boolean markerInLine = (offset < pos) && (pos < (offset + len)) && (text.charAt(pos - 1) != '}');
					if (!markerInLine) {
						x += 24;
					}
				}
			}
		}
		if ((flags & Graphics.HCENTER) != 0) {
			// Centering is done by moving x, so the pieces are then drawn left-anchored. Example:
			// maxWidth 200 and text width 120 give x += 40.
			x += ((maxWidth - textWidthRange(font, text, offset, measureLen)) >> 1);
			flags = (flags & -2) | 4;
		} else if ((flags & Graphics.RIGHT) != 0) {
			// A RIGHT anchor takes x as the right edge of the line box.
			x += maxWidth;
		}
		int i = offset;
		int brace = text.indexOf('{', i);
		while (brace >= 0 && brace < end) {
			x += drawText(font, g, text, i, brace - i, x, y, flags);
			i = text.indexOf('}', i);
			if (i < 0 || i >= end) {
				i = end;
				break;
			}
			char tag = text.charAt(i - 1);
			// {t} moves to the next 24-pixel tab stop
			if (tag == 't') {
				// This always moves forward, even when x is already on a stop. Both x = 50 and x =
				// 48 become 72.
				x = ((x / 24) + 1) * 24;
			}
			i++;
			brace = text.indexOf('{', i);
		}
		drawText(font, g, text, i, end - i, x, y, flags);
		if (end < offset + len) {
			// The rest of the line is drawn at x = 0 with flags 24 (RIGHT | TOP), so the next call
			// adds maxWidth to anchor it at the right edge.
			drawWrappedText(g, font, text, end, len + offset - end, -1, 0, y, 24, draw, maxWidth);
		}
	}

	/**
	 * Scans backwards from 'from'. A '|' found before any {l}, {c} or {i} tag resets the mode to
	 * 0. The index must be within the text.
	 */
	private static final void findAlignTag(String text, int from) {
		int pos = from;
		while (pos >= 0) {
			char letter = text.charAt(pos);
			if (letter == '|') {
				alignMode = 0;
				return;
			}
			if ((letter == '}') && (pos > 1) && (text.charAt(pos - 2) == '{')) {
				letter = text.charAt(pos - 1);
				if ((letter == 'l') || (letter == 'c') || (letter == 'i')) {
					alignMode = letter;
					return;
				}
			}
			pos--;
		}
		alignMode = 0;
	}

	public final TextPanel createDialogPlain() {
		return new TextPanel(0);
	}

	public final TextPanel createDialogFlagged() {
		TextPanel d = new TextPanel(1);
		// This panel starts paused, with centred text that scrolls in from the bottom (credits style).
		d.setPaused(true);
		d.centredText = true;
		d.scrollsIn = true;
		return d;
	}
	
	public final TextPanel createDialogMenu() {
		return new TextPanel(2);
	}

	public static long crc32(byte[] b, int i, int n) {
		// Standard CRC-32 with the reflected polynomial 0xEDB88320. The result is the unsigned
		// 32-bit value held in a long. n bytes are read from b starting at i.
		int crc = -1;
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n2 = 0; n2 < 256; ++n2) {
				int c = n2;
				for (int k = 7; k >= 0; --k) {
					if ((c & 1) != 0) {
						c = 0xEDB88320 ^ c >>> 1;
					} else {
						c >>>= 1;
					}
				}
				crcTable[n2] = c;
			}
		}

		while (--n >= 0) {
			crc = crcTable[(crc ^ b[i++]) & 255] ^ crc >>> 8;
		}
		return ~crc & 0xffffffffl;
	}
	
	public static long adler32(boolean init, byte[] b, int i, int n) {
		// Init starts the checksum at 1 (sum1 = 1, sum2 = 0). Without it the stored sums continue,
		// so data can be fed in pieces.
		if (init) {
			adlerSeed = 1;
			adlerSum1 = adlerSeed & 0xffff;
			adlerSum2 = adlerSeed >>> 16;
		}
		while (n > 0) {
			// sums are reduced modulo 65521 after each block of at most 5552 bytes
			int n2 = (n < 5552) ? n : 5552;
			n -= n2;
			while (--n2 >= 0) {
				adlerSum1 += (b[i++] & 255);
				adlerSum2 += adlerSum1;
			}
			adlerSum1 %= 65521;
			adlerSum2 %= 65521;
		}
		// sum2 goes in the high 16 bits and sum1 in the low 16 bits, as an unsigned value.
		return ((adlerSum2 << 16) | adlerSum1) & 0xffffffffl;
	}
	
	public static long adler32Default(byte[] b, int i, int n) {
		return adler32(true, b, i, n);
	}

	public final void initPanels() {
		setScreen(instance.createDialogPlain(), 0, 2815265176944790L, 1, 0, 15);
		setScreen(instance.createDialogMenu(), 1, 4222597110825140L, 1, 0, 15);
		setScreen(instance.createDialogFlagged(), 2, 2815265176944790L, 1, 0, -128);
	}

	public final String getStateName() {
		switch (getScreenId()) {
			case 6:
				return getLabelA();
			case 7:
				return getLabelB();
			case 8:
				return getScoreText();
			case 11:
				return getLabel();
			case 16:
				return getLabelText();
			case 19:
				return getTimeText();
			case 20:
				return getStoreLabel();
			case 25:
				return getUnlockLabel();
			case 28:
				return getAppTitle();
			case 47:
				return getGameLinkLabel();
			case 49:
				return getMenuHint();
			case 54:
				return getRank();
			case 62:
				return getHowToPlayText();
			case 65:
				return getLivesHelpText();
			case 69:
				return getHintPageText();
			case 70:
				return getEndingText();
			case 73:
				return getAboutText();
			case 75:
				return getMessageText();
			default:
				return null;
		}
	}

	public static final int getCurrentValue() {
		switch (getScreenId()) {
			case 24:
				return AppTHQindi.currentSlot;
			case 26:
				return AppTHQindi.helpTopic;
			case 43:
				return AppTHQindi.languageChoice;
			// States 26 and 48 share helpTopic.
			case 48:
				return AppTHQindi.helpTopic;
			default:
				return getSlotValue();
		}
	}

	public static final void setCurrentValue(int value) {
		int i = getCurrentValue();
		switch (getScreenId()) {
			case 24:
				AppTHQindi.currentSlot = value;
				break;
			case 26:
				AppTHQindi.helpTopic = value;
				break;
			case 43:
				AppTHQindi.languageChoice = value;
				break;
			case 48:
				AppTHQindi.helpTopic = value;
				break;
			default:
				setSlotValue(value);
		}
		// applyState runs only when the value actually changes.
		if (value != i) {
			applyState();
		}
	}

	public static final int getCurrentCount() {
		switch (getScreenId()) {
			case 24:
				return instance.getSlotCount();
			case 26:
				return instance.getOptionCount();
			case 43:
				return instance.getLanguageCount();
			case 48:
				return instance.getOptionCount();
			default:
				return getCounter();
		}
	}
        
	public static final int getItemFlags(int index) {
		// The state is read but does not change the result.
		getScreenId();
		return instance.getEntryFlags(index);
	}

	public static final String getItemText(int index) {
		switch (getScreenId()) {
			case 24:
				return instance.getNumbered(index);
			case 26:
				return instance.getOptionText(index);
			case 43:
				return instance.getLanguageNameAt(index);
			case 48:
				return instance.getOptionText(index);
			default:
				return getStringAt(index);
		}
	}

	public final void runTask(int task) {
		switch (task) {
		case 0:
			runLoop();
			break;
		case 1:
			onHook();
			break;
		case 2:
			onBackground();
			break;
		case 3:
			loadStartup();
			break;
		}
	}

	/**
	 * Each worker finds its task by the slot that holds its own Thread. A thread with no slot
	 * returns at once.
	 */
	public final void run() {
		int i;
		synchronized (threads) {
			i = findThreadIndex();
			if (i == -1) {
				return;
			}
		}

		try {
			runTask(i);
		} catch (Exception e) {}
		synchronized (threads) {
			// The slot is cleared only if it still holds this thread. A newer thread started for
			// the same task keeps its slot.
			if (!isThreadStale(i)) {
				clearThread(i);
			}
		}
	}

	public static final boolean isThreadStale(int index) {
		synchronized (threads) {
			return threads[index] != Thread.currentThread();
		}
	}

	public static final void clearThread(int index) {
		synchronized (threads) {
			threads[index] = null;
		}
	}

	public static final void startThread(int task) {
		startThreadWithPriority(task, 1);
	}

	public static final void startThreadWithPriority(int task, int priority) {
		Thread t = new Thread(instance);
		// Priority 1 is Thread.MIN_PRIORITY.
		t.setPriority(priority);
		// The slot is filled before start(), so run() can always find its own index. task must be
		// 0..3, the range findThreadIndex scans.
		synchronized (threads) {
			threads[task] = t;
		}
		t.start();
	}

	private static final int findThreadIndex() {
		Thread current = Thread.currentThread();
		for (int i = 0; i < 4; i++) {
			if (threads[i] == current) {
				return i;
			}
		}
		return -1;
	}

	public void destroyApp(boolean unconditional) {
		exitApp(unconditional);
	}

	public void startApp() {
		// Only the first start runs the launcher. Later starts, after a pause, restart the loop.
		if (startCount == 0) {
			new Launcher(this, 0).launch();
			startCount++;
		} else {
			resume();
		}
	}

	public final void requestSplashTick() {
		updateSplash();
	}

	public final void loadStartup() {
		try {
			// The sleep is interrupted quietly, and loading continues either way.
			Thread.sleep(500);
		} catch (Exception e) {
		}
		loadFonts();
		loadOutfits();
		initPanels();
		tick();
		readRecordStore("indigd");
		readGameLinkProperties();
		// keep the splash up for at least 8 seconds
		int delay = 8000 - elapsedTime();
		while (delay >= 100) {
			try {
				Thread.sleep(delay);
			} catch (Exception e) {
			}
			delay = 8000 - elapsedTime();
		}
		synchronized (lock) {
			runOp(70);
		}
	}

	public final void clearSplashImages() {
		splashImages = null;
	}
	
	public static final void loadSplashImages() {
		splashImages = new Image[4];
		for (int i = 0; i < 4; i++) {
			splashImages[i] = loadImage("/splash" + i + ".png");
		}
		logoImage2 = loadImage("/splash4.png");
		initTables(canvas);
	}

	private static final void updateSplash() {
		int i = AppTHQindi.splashIndex;
		int j = elapsedTime();
		int k = i;
		// Images move forward one at a time every 2000 ms and stop at index 3.
		if (j - AppTHQindi.splashStartTime > 2000 && k < 3) {
			k++;
		}
		// The frame is redrawn only when forced, paused, or the image changed.
		if (needsFullRedraw() || k != i) {
			drawSplashBackground(k);
			// Anchor 3 (HCENTER | VCENTER) centers the image on the 240x320 screen.
			AppTHQindi.screenGraphics.drawImage(splashImages[k], 240 / 2, 320 / 2, Graphics.VCENTER | Graphics.HCENTER);
			if (AppTHQindi.splashIndex != k) {
				AppTHQindi.splashIndex = k;
				AppTHQindi.splashStartTime = j;
				if (AppTHQindi.splashIndex > 0) {
					// The previous image is released once it is no longer shown.
					splashImages[(AppTHQindi.splashIndex - 1)] = null;
				}
			}
		}
	}

	private static final void drawSplashBackground(int varA) {
		int j;
		if (varA == 1) {
			j = 0x00FFFFFF;
		} else if (varA == 2){
			j = 0x00FFFFFF;
		} else if ( varA == 3){
			j = 0x00000000;
		} else {
			j = 0x00FFFFFF;
		}
		drawRect(screenGraphics, 0, 0, 240, 320);
		screenGraphics.setColor(j);
		fillRectangle(screenGraphics, 0, 0, 240, 320);
	}

	public void pauseApp() {
		synchronized (lock) {
			pauseGame();
		}
	}

	public void onHook() {
	}

	public static final void advanceFrame() {
		synchronized (lock) {
			tickCount++;
			instance.onPause();
			idleHook();
		}
	}

	public static final void requestRepaint() {
		synchronized (lock) {
			if (runState == 2) {
			}
			canvas.refresh();
		}
	}

	public static final void resume() {
		resumeGame(false);
	}

	public static final void paintGame(Graphics g, int w, int h) {
		g.setFont(getCurrentFont());
		synchronized (lock) {
			instance.drawAt(g, w, h);
			menu.paint(g);
			if (isPaused()) {
				drawBackground(g);
			}
			drawCenter(g, w, h);
			drawCaption(g, w, h);
		}
	}

	private static final void drawBackground(Graphics g) {
		int backgroundHeight = clampValue(44, 106);
		g.setColor(0x000000);
		fillRectangle(g, 0, 320 - backgroundHeight, 240, backgroundHeight);
		g.setColor(0x00CCCCCC);
		drawLineUnclipped(g, 1, 320 - backgroundHeight + 2, 238, 320 - backgroundHeight + 2);
		g.setFont(createDefaultFont());
		// Anchors are TOP | HCENTER here, and BOTTOM | LEFT for the line below.
		g.drawString(TextResources.gameTexts[0], 120, 320 - backgroundHeight + 6, Graphics.TOP | Graphics.HCENTER);
		g.drawString(TextResources.gameTexts[30], 2, 320 - 2, Graphics.BOTTOM | Graphics.LEFT);
	}

	public static final boolean isPaused() {
		return runState == 2;
	}

	public static final void resumeGame(boolean s) {
		clearPressedKeys();
		clearHeldKeys();
		markSkip();
		// Only a paused game resumes, and the argument is not used. Keys are cleared either way.
		if (runState == 2) {
			AppTHQindi.runState = 1;
			resumeTimer();
			instance.startLoopThread();
			restoreCurrent();
			markDirty(true);
			canvas.refresh();
		}
	}

	public static final void setPauseLocked(boolean s) {
		AppTHQindi.pauseLocked = s;
	}

	public static final void pauseGame() {
		// While pause is locked, pause requests are ignored. Only a running game (state 1) pauses.
		if (AppTHQindi.pauseLocked) {
			return;
		}
		if (AppTHQindi.runState == 1) {
			AppTHQindi.runState = 2;
			clearPressedKeys();
			clearHeldKeys();
			releaseCurrent();
			markDirty(true);
			pauseTimer();
			instance.stopLoopThread();
			instance.onResume();
		}
	}
	
	public final void drawSplash() {
		screenGraphics.setColor(0x00FFFFFF);
		screenGraphics.fillRect(0, 0, 240, 320);
		screenGraphics.drawImage(splashImages[0], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
	}

	public void exitApp(boolean unconditional) {
		synchronized (lock) {
			stopTimer();
			onSelect();
			// In state 50 the last op is not saved.
			if (getScreenId() == 50) {
				return;
			}
			writeRecordStore("indigd");
		}
	}

	public void initApp() {
		synchronized (lock) {
			// runState is set to paused before resumeGame, which acts only on state 2. That way
			// the resume steps run and the state becomes 1.
			if (runState == 0) {
				AppTHQindi.runState = 2;
				resetAll();
				start(this);
				hideNotify();
				loadTables();
				showNotify();
				AppTHQindi.resumeGame(true);
				display.setCurrent(canvas);
				loadSplashImages();
			}
		}
	}

	public static final int getTimerElapsed() {
		return AppTHQindi.gameTimer.getElapsed();
	}

	public static final int elapsedTime() {
		// Capped at screenDeadline - screenStartTime, so the time stops growing past the limit.
		return min(getTimerElapsed() - AppTHQindi.screenStartTime, AppTHQindi.screenDeadline - AppTHQindi.screenStartTime);
	}

	public static final int gameTime() {
		return AppTHQindi.screenDeadline - AppTHQindi.screenStartTime;
	}

	public static final int getScreenId() {
		return AppTHQindi.currentScreen;
	}
	
	public static final ElapsedTimer getTimer() {
		return AppTHQindi.gameTimer;
	}

	public static final String getLeftSoftKeyLabel() {
		// -128 marks an empty slot. Slot 0 falls back to slot 5, and slot 1 falls back to slot 3.
		int i = AppTHQindi.opSlots[0];
		if (i == -128) {
			i = AppTHQindi.opSlots[5];
		}
		if (i == -128) {
			return null;
		}
		return getLabel(i);
	}

	public static final String getRightSoftKeyLabel() {
		int i = AppTHQindi.opSlots[1];
		if (i == -128) {
			i = AppTHQindi.opSlots[3];
		}
		if (i == -128) {
			return null;
		}
		return getLabel(i);
	}

	public static final int getLeftSoftKeyOp() {
		int i = AppTHQindi.opSlots[0];
		if (i == -128) {
			i = AppTHQindi.opSlots[5];
		}
		return i;
	}

	public static final int getRightSoftKeyOp() {
		int i = AppTHQindi.opSlots[1];
		if (i == -128) {
			i = AppTHQindi.opSlots[3];
		}
		return i;
	}

	public static final boolean tryOp(int varA) {
		int i = AppTHQindi.opSlots[varA];
		if (i == -128) {
			return false;
		}
		runOp(i);
		return true;
	}

	public static final int getCounter() {
		return AppTHQindi.opCount;
	}

	public static final int getSlotValue() {
		return screenSelections[currentScreen];
	}

	public static final void setSlotValue(int level) {
		screenSelections[AppTHQindi.currentScreen] = level;
		markDirty(false);
	}

	public static final String getStringAt(int index) {
		return getLabel(opTable[index]);
	}

	public static final int getValueAt(int index) {
		// Indexes at or past opCount give the empty marker -128.
		if (opCount <= index) {
			return -128;
		}
		return opTable[index];
	}

	public static final void markDirty(boolean forceUpdate) {
		AppTHQindi.dirty = true;
		// Once a full redraw is requested it stays set. A later call with false does not clear it.
		AppTHQindi.fullRedraw |= forceUpdate;
	}

	private static final boolean needsRedraw() {
		boolean b2 = (getTableValue(0, AppTHQindi.currentScreen, 1) & 0xFF) != 0;
		return (AppTHQindi.dirty) || (b2) || (isPaused());
	}

	public static final boolean needsFullRedraw() {
		return (AppTHQindi.forceRedraw) || isPaused();
	}

	public static final void resumeTimer() {
		AppTHQindi.gameTimer.start();
	}

	public static final void pauseTimer() {
		AppTHQindi.gameTimer.pause();
	}

	public static final void stopTimer() {
		AppTHQindi.gameTimer.pause();
	}

	public static final void setDialog(TextPanel dialog) {
		AppTHQindi.activeDialog = dialog;
	}
	
	private static final void changeState(int idx, boolean shouldClean) {
		if (idx == 42) {
			idx = 50;
		}
		System.out.println("newState : " + idx + " , back" + shouldClean);
		// State 69 opens only if item 101 has 1 or item 102 has 2. Otherwise, if the priced menu
		// opens, the change is dropped.
		if (idx == 69
		        && !AppTHQindi.menu.hasEnough(101, 1)
		        && !AppTHQindi.menu.hasEnough(102, 2)
		        && AppTHQindi.menu.openPriced(TextResources.messageTexts[12], 
						new String[]{TextResources.messageTexts[13], TextResources.messageTexts[14]}, 
						new int[]{101, 102}, 
						new int[]{1, 2}, 
						AppTHQindi.menuCancelable)) {
			return;
		}

		int i = AppTHQindi.currentScreen;
		if (!shouldClean) {
			// A non-zero parent means idx is already on the back chain. Going there unwinds the
			// chain; otherwise the current state is recorded as its parent.
			if (AppTHQindi.parentScreens[idx] != 0) {
				// unwind the back chain up to the target state
				int cur = AppTHQindi.currentScreen;
				int next;
				while ((cur != idx) && (cur != 0)) {
					next = AppTHQindi.parentScreens[cur];
					AppTHQindi.parentScreens[cur] = 0;
					cur = next;
				}
			} else {
				AppTHQindi.parentScreens[idx] = i;
			}
		} else {
			// With shouldClean the current state leaves the chain, so back navigation will not
			// return to it.
			AppTHQindi.parentScreens[i] = 0;
		}
		// This flag is true only while the old state closes and the new one resets.
		AppTHQindi.changingState = true;
		closeSession();
		AppTHQindi.currentScreen = idx;
		resetLevel();
		AppTHQindi.changingState = false;
		instance.onResume();
		// A full redraw is forced only when the state really changed.
		markDirty((i != idx));
	}
	
	private static final boolean tryTransition(int direction) {
		if (AppTHQindi.opSlots[direction] != -128) {
			tryOp(direction);
			clearHeldKeys();
			return true;
		}
		return false;
	}

	public static final boolean handleGameAction(int keyCode) {
		if ((keyCode == Canvas.FIRE) && (tryTransition(5))) {
			return true;
		}
		if ((keyCode == 0) && (tryTransition(4))) {
			return true;
		}
		// Key ops are stored as negated key codes. Codes 8 and 0 first try slots 5 and 4.
		if (AppTHQindi.runOp(-keyCode)) {
			return true;
		}
		return false;
	}

	public static final void setPendingOp(int op) {
		AppTHQindi.pendingOp = op;
	}

	public static final boolean runPending() {
		if (AppTHQindi.pendingOp != -1) {
			return AppTHQindi.runOp(AppTHQindi.pendingOp);
		}
		return false;
	}

	public static final boolean runOp(int op) {
		// The pending op is cleared first, so an op can queue a new pending op while it runs.
		AppTHQindi.pendingOp = -1;
		// A dialog waiting for this op consumes it, and the op table is not consulted.
		if ((AppTHQindi.activeDialog != null)
		        && (AppTHQindi.activeDialog.getScrollValue() == op)) {
			AppTHQindi.activeDialog.advance();
			refreshState();
			return true;
		}
		int startState = AppTHQindi.currentScreen;
		// low byte: condition, second byte: operation, upper bits: follow-up command
		int flags = getOpFlags(op);
		if (!evalCondition(flags & 0xFF)) {
			return false;
		}
		dispatchOp((flags >> 8) & 0xFF);
		// If the op changed the screen, the follow-up command is skipped and false is returned.
		return (startState == AppTHQindi.currentScreen) && (dispatchCommand(flags >> 16));
	}

	private static final void dispatchOp(int op) {
		System.out.println("op:   " + op);
		// While the menu is active every op is ignored. Unknown codes do nothing.
		if (menu.isActive()) {
			return;
		}
		switch (op) {
		case 1:
			AppTHQindi.instance.keyLeft();
			break;
		case 2:
			AppTHQindi.instance.keyRight();
			break;
		case 3:
			AppTHQindi.instance.activate();
			break;
		case 4:
			AppTHQindi.instance.deactivate();
			break;
		case 5:
			AppTHQindi.instance.commitSettings();
			break;
		case 6:
			AppTHQindi.instance.processMenuInput();
			break;
		case 7:
			AppTHQindi.instance.startSplashTimer();
			break;
		case 8:
			AppTHQindi.instance.openGameUrl();
			break;
		case 9:
			AppTHQindi.instance.finishSplash();
			break;
		case 10:
			AppTHQindi.instance.initPrompt();
			break;
		case 11:
			AppTHQindi.instance.playDefeatSound();
			break;
		case 12:
			AppTHQindi.instance.setStateIdle();
			break;
		case 13:
			AppTHQindi.instance.setStateDone();
			break;
		case 14:
			AppTHQindi.instance.finishSession();
			break;
		case 15:
			AppTHQindi.instance.suspendForLink();
			break;
		case 16:
			AppTHQindi.instance.resumeFromLink();
			break;
		case 17:
			AppTHQindi.instance.handleMenu();
			break;
		case 18:
			AppTHQindi.instance.setStateWaiting();
			break;
		case 19:
			AppTHQindi.instance.tickLevel();
			break;
		case 20:
			AppTHQindi.instance.startSession();
			break;
		case 21:
			AppTHQindi.instance.endSession();
			break;
		case 22:
			AppTHQindi.instance.keyResume();
			break;
		case 23:
			AppTHQindi.instance.keyDown();
			break;
		case 24:
			AppTHQindi.instance.beginLevel();
			break;
		case 25:
			AppTHQindi.instance.keyJump();
			break;
		case 26:
			AppTHQindi.instance.checkScreenReady();
			break;
		case 27:
			AppTHQindi.instance.keyJump();
			break;
		case 28:
			AppTHQindi.instance.keySelect();
			break;
		case 29:
			AppTHQindi.instance.applyLanguage();
			break;
		case 30:
			AppTHQindi.instance.selectNextLanguage();
			break;
		case 31:
			AppTHQindi.instance.keyStart();
			break;
		case 32:
			AppTHQindi.instance.setStateActive();
			break;
		case 33:
			AppTHQindi.instance.keyJump();
			break;
		case 34:
			AppTHQindi.instance.keyForward();
			break;
		case 35:
			AppTHQindi.instance.restore();
			break;
		case 36:
			AppTHQindi.instance.keyAction();
			break;
		case 37:
			AppTHQindi.instance.advanceSelection();
			break;
		case 38:
			AppTHQindi.instance.clearAnimating();
			break;
		case 39:
			AppTHQindi.instance.suspend();
			break;
		case 40:
			AppTHQindi.instance.releaseSplash();
			break;
		case 41:
			AppTHQindi.instance.toggleMode();
			break;
		case 42:
			AppTHQindi.instance.suspendAndSave();
			break;
		case 43:
			AppTHQindi.instance.restoreAndExit();
			break;
		case 44:
			AppTHQindi.instance.keyPause();
			break;
		case 45:
			AppTHQindi.instance.keyAction();
			break;
		case 46:
			AppTHQindi.instance.clearSplashImages();
			break;
		case 47:
			AppTHQindi.instance.advanceEpisode();
			break;
		case 48:
			AppTHQindi.instance.keyBack();
			break;
		case 49:
			AppTHQindi.instance.keyBack();
			break;
		case 50:
			AppTHQindi.instance.keyBack();
			break;
		case 51:
			AppTHQindi.instance.keyConfirm();
			break;
		case 52:
			AppTHQindi.instance.advanceByKey();
			break;
		case 53:
			AppTHQindi.instance.resetMoveState();
			break;
		case 54:
			AppTHQindi.instance.keyCollect();
			break;
		case 55:
			AppTHQindi.instance.togglePause();
			break;
		case 56:
			AppTHQindi.instance.pause();
			break;
		case 57:
			AppTHQindi.instance.storeLanguage();
			break;
		case 58:
			AppTHQindi.instance.keyUp();
			break;
		case 59:
			AppTHQindi.instance.keyDown();
			break;
		case 60:
			AppTHQindi.instance.refreshStats();
			break;
		}
	}

	private static final void maybeStart(int task) {
		// 255 means no task to start.
		if (task == 255) {
			return;
		}
		startThread(task);
	}

	private static final void runCurrentOp() {
		// Runs the op at the index the current state has selected.
		runOp(AppTHQindi.opTable[AppTHQindi.screenSelections[AppTHQindi.currentScreen]]);
	}


  /**
   * A return of false means code 0 did nothing. -3 is accepted without any action. Codes 79 and up
   * are table-driven blocks, and all other non-negative codes are screen numbers.
   */
  private static final boolean dispatchCommand(int code) {
    if (code == 0) {
      return false;
    }
    if (code == -3) {
      return true;
    }
    if (code == -2) {
      runCurrentOp();
    } else if (code == -1) {
      exitApp();
    } else if (code == -4) {
      // Re-enters the screen stored in parentScreens for the current screen, passing true where plain
      // screen codes pass false.
      changeState(parentScreens[currentScreen], true);
    } else if (code >= 79) {
      executeBlock(code);
    } else {
      changeState(code, false);
    }

    return true;
  }

  private static final void exitApp() {
    // currentScreen is reset before shutdown so renderScene's switch matches no screen.
    currentScreen = 0;
    clearList();
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }

  /**
   * Table 2 row (code - 79) gives the first row to try in table 3. Each table 3 row packs a
   * condition in bits 0-7, an op in bits 8-15 and a follow-up command in bits 16-31. The scan
   * stops at the first row whose condition holds. For example, 0x00220305 tests condition 5, runs
   * op 3, then dispatches command 34 (0x22).
   */
  private static final void executeBlock(int code) {
    int index = getTableValue(2, code - 79, 0);
    while (true) {
      int value = getTableValue(3, index, 0);
      if (evalCondition(value & 0xFF)) {
        dispatchOp(value >> 8 & 0xFF);
        // The shift is unsigned, so commands reached from here are 0..65535 and never the negative
        // codes -1 to -4.
        dispatchCommand(value >>> 16);
        return;
      } else {
        index++;
      }
    }
  }

  /**
   * Bits 0-6 pick the test and bit 7 inverts it. Codes 0 and above 22 leave result true, so 0
   * always holds and 128 never does. For example, 0x85 is the negation of test 5.
   */
  private static final boolean evalCondition(int op) {
    boolean result = true;
    switch (op & 0x7F) {
      case 1:
        result = instance.hasGameLink();
        break;
      case 2:
        result = instance.isStateDone();
        break;
      case 3:
        result = instance.isFirstSelection();
        break;
      case 4:
        result = instance.isDemoMode();
        break;
      case 5:
        result = instance.supportsSound();
        break;
      case 6:
        result = instance.isAllFound();
        break;
      case 7:
        result = instance.isIdle();
        break;
      case 8:
        result = instance.isSlotUnlocked();
        break;
      case 9:
        result = instance.initLanguage();
        break;
      case 10:
        result = instance.hasMultipleLanguages();
        break;
      case 11:
        result = instance.settingChanged();
        break;
      case 12:
        result = instance.isSplashIdle();
        break;
      case 13:
        result = instance.isFullVersion();
        break;
      case 14:
        result = instance.isAudioOn();
        break;
      case 15:
        result = instance.isNotDone();
        break;
      case 16:
        result = instance.isActive();
        break;
      case 17:
        result = instance.isFinishedState();
        break;
      case 18:
        result = instance.isStoryMode();
        break;
      case 19:
        result = instance.isSlotMode();
        break;
      case 20:
        result = instance.isVisibleOrActive();
        break;
      case 21:
        result = instance.isNotReady();
        break;
      case 22:
        result = instance.isAvailable();
        break;
    }
    return (op > 127) ? !result : result;
  }

  public static final void renderScene(Graphics graphics) {
    // The time is stored before the redraw check, so it advances even on calls that draw nothing.
    lastRenderTime = getTimerElapsed();
    if (!needsRedraw()) {
      return;
    }
    dirty = false;
    // forceRedraw exposes the previous fullRedraw value only while this frame's screen draws, then
    // it is cleared.
    forceRedraw = fullRedraw;
    fullRedraw = false;

    instance.beginPaint(graphics);

    switch (currentScreen) {
      case 1 :
        instance.showLoadingMenu();
        break;
      case 2 :
        instance.showIdleScreen();
        break;
      case 3 :
        instance.showLoadingLevel();
        break;
      case 4 :
        instance.showMenuPanel();
        break;
      case 5 :
        instance.showLoadProgress();
        break;
      case 6 :
        instance.openGameLink();
        break;
      case 7 :
        instance.showErrorNotice();
        break;
      case 8 :
        instance.showNoticePage();
        break;
      case 9 :
        instance.showErrorDialog();
        break;
      case 10 :
        instance.showRestartPanel();
        break;
      case 11 :
        instance.showPanelFrame();
        break;
      case 12 :
        instance.showLoadingSlot();
        break;
      case 13 :
        instance.showLoadingResume();
        break;
      case 14 :
        instance.drawFadeOut();
        break;
      case 15 :
        instance.drawTick();
        break;
      case 16 :
        instance.redrawPage();
        break;
      case 17 :
        instance.drawFadeIn();
        break;
      case 18 :
        instance.drawFadeInAlt();
        break;
      case 19 :
        instance.showEpisodeTitle();
        break;
      case 20 :
        instance.showHintPanelAlt();
        break;
      case 21 :
        instance.showSaving();
        break;
      case 22 :
        instance.showLoadingScores();
        break;
      case 23 :
        instance.showEmptyPanel();
        break;
      case 24 :
        instance.showRestartPanel();
        break;
      case 25 :
        instance.showSlotTitle();
        break;
      case 26 :
        instance.showOptionsMenu();
        break;
      case 27 :
        instance.showGameOverTitle();
        break;
      case 28 :
        instance.showHelpText();
        break;
      case 29 :
        instance.showEmptyText();
        break;
      case 30 :
        instance.showLoadingGame();
        break;
      case 31 :
        instance.showEmptyFrame();
        break;
      case 32 :
        instance.showIdleScreen();
        break;
      case 33 :
        instance.showMenuList();
        break;
      case 34 :
        instance.drawSplash();
        break;
      case 35 :
        instance.showMenuList();
        break;
      case 36 :
        instance.showPromptEmpty();
        break;
      case 37 :
        instance.showPromptText();
        break;
      case 38 :
        instance.showPromptTitle();
        break;
      case 39 :
        instance.showExitPanel();
        break;
      case 40 :
        instance.showResetPanel();
        break;
      case 41 :
        instance.showLevelLoadProgress();
        break;
      case 42 :
        instance.paintLanguageMenu();
        break;
      case 43 :
        instance.showMenuList();
        break;
      case 44 :
        instance.showLoadingIntro();
        break;
      case 45 :
        instance.showLoadingEnding();
        break;
      case 46 :
        instance.showOptionsMenu();
        break;
      case 47 :
        instance.showPromptText();
        break;
      case 48 :
        instance.resetDialog();
        break;
      case 49 :
        instance.drawSplashOrTitle();
        break;
      case 50 :
        instance.requestSplashTick();
        break;
      case 51 :
        instance.onMenuClosed();
        break;
      case 52 :
        instance.showOptionToggle();
        break;
      case 53 :
        instance.hidePrompt();
        break;
      case 54 :
        instance.showEpisodeTitle();
        break;
      case 55 :
        instance.showLoadingOptions();
        break;
      case 56 :
        instance.showSavePanel();
        break;
      case 57 :
        instance.showInfoText();
        break;
      case 58 :
        instance.showEmptyHelp();
        break;
      case 59 :
        instance.showLoadingNext();
        break;
      case 60 :
        instance.drawFadeOutAlt();
        break;
      case 61 :
        instance.drawTickAlt();
        break;
      case 62 :
        instance.redrawPageAgain();
        break;
      case 63 :
        instance.drawFadeInNext();
        break;
      case 64 :
        instance.drawFadeInLast();
        break;
      case 65 :
        instance.showHelpText();
        break;
      case 66 :
        instance.showResetMessage();
        break;
      case 67 :
        instance.showHelpHint();
        break;
      case 68 :
        instance.showMenuPanel();
        break;
      case 69 :
        instance.showPage();
        break;
      case 70 :
        instance.showInfoText();
        break;
      case 71 :
        instance.showBlankMenu();
        break;
      case 72 :
        instance.showBlankMenuAlt();
        break;
      case 73 :
        instance.drawSplashOrTitle();
        break;
      case 74 :
        instance.showResultHintAlt();
        break;
      case 75 :
        instance.showHintPanel();
        break;
      case 76 :
        instance.showMessagePage();
        break;
      case 77 :
        instance.showMenuListAlt();
        break;
      case 78 :
        instance.showHelpPage();
        break;
    }

    instance.endPaint();
    forceRedraw = false;
    firstFrameDrawn = true;
  }

  public static final void tickGameTimer() {
    gameTimer.update();
  }

  public static final void update() {
    // screenDeadline is the deadline set by updateTimer. lastRenderTime holds the time of the last renderScene
    // call, so the deadline is checked against paint time.
    if (lastRenderTime >= screenDeadline) {
      runOp(62);
    }

    // Column 0 of table 0 packs one op per byte for each screen. Bits 0-7 run every tick, bits
    // 8-15 on close, bits 16-23 on entry, and bits 24-31 once per visit.
    int value = getTableValue(0, currentScreen, 0);
    dispatchOp(value & 0xFF);

    // firstFrameDrawn is set only after renderScene finishes a frame. The once-per-visit ops therefore wait
    // for the first drawn frame of the screen.
    if (firstFrameDrawn) {
      if (!visitOpDone) {
        visitOpDone = true;
        // visitOpDone makes this op run once per visit, either here or in closeSession, whichever
        // comes first.
        dispatchOp(value >>> 24);
      }
      if (!visitTaskStarted) {
        visitTaskStarted = true;
        value = getTableValue(0, currentScreen, 1);
        maybeStart((value >> 8) & 0xFF);
      }
    }

    if (activeDialog != null) {
      activeDialog.update();
      refreshState();
    }
  }

  private static void refreshState() {
    if (activeDialog != null) {
      int scrollValue = activeDialog.getScrollValue();
      // lastDialogValue caches the last scroll value, so the entry list is only rebuilt when that value
      // changes. -128 means no value, the same marker that opSlots uses for an empty slot.
      if (lastDialogValue != scrollValue) {
        // Slots 0 and 5 are emptied before the new entry goes in. The new entry's type then
        // decides which slot it refills.
        removeEntry(opSlots[0]);
        removeEntry(opSlots[5]);

        if (scrollValue != -128) {
          lastDialogValue = scrollValue;
          addEntry(scrollValue);
        } else {
          lastDialogValue = -128;
          applyState();
        }

        instance.onResume();
        markDirty(true);
      }
    }
  }

  public static final void applyState() {
    // Skipped while a state change is in progress. It also does nothing when the listed entries
    // already match the screen's conditions.
    if (!changingState && hasPendingChanges()) {
      clearList();
      processActive();
      instance.onResume();
      markDirty(true);
    }
  }

  private static final void resetLevel() {
    visitOpDone = false;
    firstFrameDrawn = false;
    visitTaskStarted = false;

    dispatchOp((getTableValue(0, currentScreen, 0) >> 16) & 0xFF);

    int mode = getTableValue(0, currentScreen, 2) & 0xFF;
    if (mode == 1) {
      showCurrentScreen();
    } else if (mode == 2) {
      listSize = getCurrentCount();
      cursorIndex = getCurrentValue();
      // Clamps the cursor to the last item. With a count of 0 this stores -1.
      if (cursorIndex >= listSize) {
        cursorIndex = listSize - 1;
        setCurrentValue(cursorIndex);
      }
    }

    processActive();
    updateTimer();
  }

  private static final void closeSession() {
    int value = getTableValue(0, currentScreen, 0);
    // The once-per-visit op must still run before the close op if the screen closed before its
    // first frame.
    if (!visitOpDone) {
      dispatchOp(value >>> 24);
      visitOpDone = true;
    }
    dispatchOp((value >> 8) & 0xFF);

    // The text is cleared before the reference is dropped, while the dialog can still be reached.
    if (activeDialog != null) activeDialog.clearText();
    activeDialog = null;
    listSize = 0;
    cursorIndex = 0;
    clearList();
    resetKeyTimes();
  }

  private static final int findSlot(int key) {
    // Table 4 keys hold the screen in bits 0-15 and the entry key above them. The screen number
    // must therefore fit in 16 bits.
    int searchKey = currentScreen | (key << 16);
    int rows = getTableRows(4);
    for (int i = 0; i < rows; i++) {
      if (getTableValue(4, i, 0) == searchKey) return i;
    }
    return -1;
  }

  // Get the stored flags for the given key in the current state
  private static final int getOpFlags(int key) {
    int slot = findSlot(key);
    if (slot == -1) return 0;
    return getTableValue(4, slot, 1);
  }

  // Fills in the per-screen entry bit masks, then enters screen 34
  public static void initTables(MainCanvas parent) {
    clearList();
    // Bit j of byte i enables entry i*8+j for that screen. 80 is 0x50, which enables entries 4 and
    // 6.
    screenEntryMasks[2][0] = 80;
    screenEntryMasks[4][1] = 17;
    // Negative bytes set bit 7. -52 is 0xCC, which enables entries 26, 27, 30 and 31.
    screenEntryMasks[4][3] = -52;
    screenEntryMasks[4][4] = 98;
    screenEntryMasks[4][5] = -112;
    screenEntryMasks[7][0] = 1;
    screenEntryMasks[7][1] = 4;
    screenEntryMasks[8][0] = 2;
    screenEntryMasks[9][0] = 48;
    screenEntryMasks[11][1] = 4;
    screenEntryMasks[13][0] = 2;
    screenEntryMasks[15][2] = 2;
    screenEntryMasks[16][0] = 2;
    screenEntryMasks[19][0] = 2;
    screenEntryMasks[20][0] = 48;
    screenEntryMasks[22][0] = 2;
    screenEntryMasks[23][1] = 4;
    screenEntryMasks[24][1] = 5;
    screenEntryMasks[25][1] = 4;
    screenEntryMasks[25][2] = 1;
    screenEntryMasks[26][1] = 5;
    screenEntryMasks[28][1] = 4;
    screenEntryMasks[33][0] = 2;
    screenEntryMasks[35][1] = 5;
    screenEntryMasks[35][4] = 4;
    screenEntryMasks[35][5] = 1;
    screenEntryMasks[36][1] = 5;
    screenEntryMasks[36][5] = 12;
    screenEntryMasks[38][1] = 4;
    screenEntryMasks[38][2] = 80;
    screenEntryMasks[40][1] = 4;
    screenEntryMasks[40][2] = 80;
    screenEntryMasks[42][7] = 48;
    screenEntryMasks[43][1] = 5;
    screenEntryMasks[46][1] = 1;
    screenEntryMasks[46][2] = -96;
    screenEntryMasks[46][4] = 37;
    screenEntryMasks[46][6] = 1;
    screenEntryMasks[47][0] = 48;
    screenEntryMasks[48][1] = 5;
    screenEntryMasks[49][1] = 4;
    screenEntryMasks[52][1] = 4;
    screenEntryMasks[52][2] = 32;
    screenEntryMasks[54][1] = 84;
    screenEntryMasks[54][3] = 2;
    screenEntryMasks[56][1] = 5;
    screenEntryMasks[56][3] = 48;
    screenEntryMasks[57][0] = 48;
    screenEntryMasks[58][0] = 2;
    screenEntryMasks[58][1] = 4;
    screenEntryMasks[61][2] = 2;
    screenEntryMasks[62][0] = 2;
    screenEntryMasks[65][0] = 2;
    screenEntryMasks[67][0] = 2;
    screenEntryMasks[68][3] = 1;
    screenEntryMasks[69][3] = 1;
    screenEntryMasks[70][0] = 48;
    screenEntryMasks[71][0] = 2;
    screenEntryMasks[73][1] = 64;
    screenEntryMasks[75][0] = 48;
    screenEntryMasks[77][0] = 2;

    // clearList runs first so that screen 34 starts with no entries left from before.
    changeState(34, false);
  }

  private static final void processActive() {
    // Each screen has 8 mask bytes; every set bit whose condition holds adds the entry with that bit's index
    byte flags;
    byte[] block = screenEntryMasks[currentScreen];
    for (int i = 0; i < 8; i++) {
      flags = block[i];
      int state = (i << 3);
      for (int j = 0; j < 8; j++) {
        if ((flags & (1 << j)) != 0) {
          if (evalCondition((getOpFlags(state) & 0xFF))) {
            addEntry(state);
          }
        }
        state++;
      }
    }

    // A stored level beyond the last listed op is pulled back to opCount - 1. That becomes -1 when
    // the list is empty.
    int level = screenSelections[currentScreen];
    if (level > 0 && level > opCount - 1) {
      screenSelections[currentScreen] = opCount - 1;
    }
    // Resetting to -128 makes refreshState treat any scroll value other than -128 as a change.
    lastDialogValue = -128;

    refreshState();
  }

  public static final void addEntry(int id) {
    // Type 2 entries are appended to opTable, and the same id can be added twice. Any other type
    // owns the single slot opSlots[type] and replaces what was there.
    int type = getTableValue(1, id, 0);
    switch (type) {
      case 2:
        opTable[opCount++] = id;
        break;
      default:
        opSlots[type] = id;
        break;
    }
  }

  public static final void removeEntry(int id) {
    // -128 is the empty-slot marker, so there is nothing to remove.
    if (id == -128) return;
    int i;
    int type = getTableValue(1, id, 0);
    switch (type) {
      case 2:
        for (i = 0; i < opCount; i++) {
          if (opTable[i] == id) {
            // Shifts the tail left over the match. Only the first matching copy is removed.
            System.arraycopy(opTable, i + 1, opTable, i, opTable.length - (i + 1));
            opCount--;
            break;
          }
        }
        break;
      default:
        opSlots[type] = -128;
        break;
    }
  }

  // Checks whether the listed entries differ from those the current screen's conditions call for
  private static final boolean hasPendingChanges() {
    int i;
    byte entryBits;
    byte[] block = screenEntryMasks[currentScreen];
    for (i = 0; i < 8; i++) {
      entryBits = block[i];
      int state = (i << 3);
      for (int j = 0; j < 8; j++) {
        if ((entryBits & (1 << j)) != 0) {
          if (evalCondition((getOpFlags(state) & 0xFF))) {
            if (!isListed(state)) {
              return true;
            }
          } else if (isListed(state)) {
            return true;
          }

        }
        state++;
      }
    }

    return (false);
  }

  private static final boolean isListed(int id) {
    int result = 0;
    int type = getTableValue(1, id, 0);
    switch (type) {
      case 2:
        for (int i = 0; i < opCount; i++) {
          if (opTable[i] == id) {
            result = 1;
            break;
          }
        }

        if (result == 1) {
          return true;
        }
        break;
      default:
        if (opSlots[type] == id) return true;
        break;
    }

    return false;
  }

  private static final void updateTimer() {
    gameTimer.update();
    screenStartTime = getTimerElapsed();
    // The deadline is only changed when entry 62's condition holds. Otherwise the previous
    // deadline stays.
    if (evalCondition((getOpFlags(62) & 0xFF))) {
      // The upper 16 bits of column 1 are a timeout in getTimerElapsed units, and 0 means no
      // deadline. For example, now 1000 and timeout 3000 give a deadline of 4000.
      int i = getTableValue(0, currentScreen, 1) >>> 16;
      if (i > 0) {
        screenDeadline = (screenStartTime + i);
      } else {
        screenDeadline = Integer.MAX_VALUE;
      }
    }
  }

  private static final void clearList() {
    opCount = 0;
    for (int i = 0; i < opSlots.length; i++)
      opSlots[i] = -128;
  }

  public static final void clearInput() {
    pollInput(0, 0, 0);
  }

  public static final boolean isMode1() {
    return bestScore == 1;
  }

  public static final void pollInput(int baseX, int baseY, int mode) {

  }

  public static final void placeholderDraw(int x, int y, byte[] tileMap, int animFrame, byte[] animOffsets, int animOffsetsOffset, int animOffsetsStride, byte[] frameBuffer) {
  }

  public static final void drawLayer(int layer, Graphics graphics, int x, int y, int h, int w, int color) {

    // Layers outside 1..4 draw nothing.
    switch (layer) {
      case 1:
        instance.drawCheckBoxDark(graphics, x, y, h, w, color);
        break;
      case 2:
        instance.drawCheckBoxLight(graphics, x, y, h, w, color);
        break;
      case 3:
        instance.drawBarsWhite(graphics, x, y, h, w, color);
        break;
      case 4:
        instance.drawBarsWhiteAlt(graphics, x, y, h, w, color);
        break;
    }
  }

  /**
   * Scales by counters[1]/counters[0]. When counters[0] is 0, the ratio is 1/1, leaving the value
   * unchanged. State 44 halves the result. State 45 falls through after adding the denominator,
   * giving (num+den)/(2*den). For example, with 3/4 and 100, the results are 75 by default, 37 in
   * state 44 and 87 in state 45.
   */
  public int scaleByRatio(int absValue) {
    int scaleNum = loadProgress[1];
    int scaleDen = loadProgress[0];
    if (scaleDen == 0) {
      scaleDen = 1;
      scaleNum = 1;
    }
    switch (getScreenId()) {
      case 45:
        scaleNum += scaleDen;
      case 44:
        scaleDen <<= 1;
        break;
    }
    return (absValue * scaleNum) / scaleDen;
  }

  public static void restoreState() {
    createBackBuffer();
    prepareFrame();
  }

  public static final void setStatusText(String text) {
    textBuffer.setLength(0);
    // null just empties the buffer.
    if (text != null) {
      textBuffer.append(text);
    }
  }

  public static void prepareFrame() {

  }

  public static void clearTemp() {

  }

  public static final int toFixedPoint(int value) {
    // Multiplies by 3072, so 62 becomes 190464. The product overflows once |value| exceeds 43690.
    return value * 49152 / 16;
  }

  public static final int fromFixedPoint(int value) {
    // Truncates toward zero, so the round trip loses any remainder below 3072.
    return value * 16 / 49152;
  }

  public static final int sinFixed(int angle) {
    // A full turn is 512 units and a quarter turn is 128. sineTable holds one quarter wave,
    // indexed 0..128. For example, angle 640 wraps to 128 and reads sineTable[128].
    int index = (angle & 0x1FF);
    switch (index >> 7) {
      case 0:
        return sineTable[index];
      case 1:
        return sineTable[256 - index];
      case 2:
        return -sineTable[index - 256];
      case 3:
      default:
        return -sineTable[512 - index];
    }
  }

  public static final int cosFixed(int angle) {
    // A quarter-turn shift turns the sine lookup into cosine.
    return sinFixed(angle + (1 << 7));
  }

  // Returns the value when it is positive, 0 otherwise
  public static final int negMask(int value) {
    // -value >> 31 is all ones only when -value is negative. Integer.MIN_VALUE negates to itself,
    // so it comes back unchanged.
    return value & (-value >> 31);
  }

  public static void updateCamera(int targetX, int targetY, int speedX, int speedY) {
    cameraTargetX = clamp(targetX, minCameraX, maxCameraX);
    // The vertical target is offset by 62 units in fixed point before clamping.
    cameraTargetY = clamp(targetY - toFixedPoint(62), minCameraY, maxCameraY);
    // Smooth camera
    cameraX -= ((cameraX - cameraTargetX) * speedX) >> 8;
    cameraCenterY -= ((cameraCenterY - cameraTargetY) * speedY) >> 8;
    screenTileX = getViewLeft() / 16;
    screenTileY = getViewTop() / 16;
  }

  public static final void startIconFlight(int targetX, int targetY, int mode, int type, int flags) {
    // The first request wins. Later calls are ignored until iconFlying is cleared elsewhere.
    if (!iconFlying) {
      iconStartX = targetX;
      iconStartY = targetY;
      iconEndX = mode;
      iconEndY = type;
      iconImageId = flags;
      iconFlying = true;
      iconStartTime = getLevelTime();
    }
  }

  public static final int scrambleSeed(int seed) {
    // + binds tighter than &, so the mask applies to the whole product. The result is therefore
    // never negative.
    return (seed ^ 0xdeece66d) * -554899859 + 11 & 0x7fffffff;
  }

  public static final void setRandomSeed(int value) {
    randomState = value;
  }

  /**
   * The same seed always yields the same sequence. bound must be positive, because 0 throws
   * ArithmeticException. The result is 0..bound-1.
   */
  public static final int nextRandom(int bound) {
    randomState++;
    return scrambleSeed(randomState) % bound;
  }

  public static final void spawnExplosion(int x, int y, int type, int value) {
    int slot = allocEntity((byte) 13, x, y);
    // allocEntity returns -1 when no slot is free, and then nothing is stored.
    if (slot != -1) {
      entityParamByte[slot] = (byte) value;
      entityParamA[slot] = type;
      entityParamB[slot] = getLevelTime();
    }

  }

  public static final void spawnSparks(int x, int y, int type, int value) {
    int slot = allocEntity((byte) 14, x, y);
    if (slot != -1) {
      entityParamByte[slot] = (byte) value;
      entityParamA[slot] = type;
      entityParamB[slot] = getLevelTime();
    }
  }

  public static final void spawnFlames(int x, int y, int value) {
    int slot = allocEntity((byte) 30, x, y);
    // Doubled before the slot check and then cut to a byte. 100 doubled is stored as -56.
    if (instance.active) value *= 2;
    if (slot != -1) {
      entityParamByte[slot] = (byte) value;
      entityParamB[slot] = getLevelTime();
    }
  }

  public static final void spawnDefeatedEnemy(int x, int y, int type, int subtype) {
    int slot = allocEntity((byte) 28, x, y);
    if (slot != -1) {
      entityParamByte[slot] = (byte) type;
      entityParamA[slot] = subtype;
      entityAnimStart[slot] = gameTick;
    }
    // This second entity is added even when the first allocation failed.
    spawnFlames(x, y, 6);
  }

  public static final void spawnDebris(int width, int height, int value) {
    int slot = allocEntity((byte) 22, width, height);
    if (slot != -1) {
      entityParamByte[slot] = (byte) 5;
      entityParamB[slot] = getLevelTime();
      entityParamC[slot] = value;
    }
  }

  public static final void spawnBurstWithShake(int width, int height) {
    int slot = allocEntity((byte) 21, width, height);
    if (slot != -1) {
      entityParamB[slot] = getLevelTime();
      // The camera is only shifted when the entity got a slot. The result stays within the same
      // clamp as updateCamera.
      cameraCenterY = clamp(cameraCenterY + (-100000 + randomBelow(200000)), minCameraY, maxCameraY);
    }
  }

  public static final int getDelay(int i) {
    switch (entityType[i]) {
      case 13:
        return 1500;
      case 14:
        return 700;
      case 21:
        return 4000;
      case 22:
        return 1000;
      case 23:
        return 6000;
      case 24:
        return 2000;
      case 25:
        return 1000;
      // Types not listed here use 1000, like 22 and 25.
      default:
        return 1000;
    }
  }

  public static final boolean isSolid(int i) {
    switch (entityType[i]) {
      case 7:
      case 13:
      case 14:
      case 20:
      case 21:
      case 23:
      case 24:
      case 27:
        return true;
      default:
        return false;
    }
  }

  public static final void initArrays() {
    // The 200 entity slots and 15 item slots are allocated once. Later calls only clear them.
    if (!arraysReady) {
      xPos = new int[200];
      yPos = new int[200];
      entityParamA = new int[200];
      entityParamB = new int[200];
      entityParamC = new int[200];
      entityType = new byte[200];
      entityParamByte = new byte[200];
      behavior = new byte[200];
      entityAnimStart = new int[200];
      entityActive = new boolean[200];

      railFirstColumn = new int[15];
      railLastColumn = new int[15];
      arraysReady = true;
    }
    resetEntities();
  }

  public static final int allocEntity(byte type, int x, int y) {
    int idx = findFreeEntity();
    if (idx != -1) {
      // Every field is reset so a reused slot carries nothing from its last entity.
      entityType[idx] = type;
      xPos[idx] = x;
      yPos[idx] = y;
      entityParamByte[idx] = 0;
      entityParamA[idx] = 0;
      entityParamB[idx] = 0;
      entityParamC[idx] = 0;
      behavior[idx] = 0;
      entityAnimStart[idx] = gameTick;
      entityActive[idx] = true;
      return idx;
    }
    return -1;
  }

  public static final void freeSlot(int i) {
    // Freeing a type 8 entity also ends the swing state.
    if (entityType[i] == 8) isSwinging = false;
    // -1 marks the slot as free.
    entityType[i] = -1;
  }


    public static final void resetEntities() {
        for (int i = 0; i < 200; i++) {
            freeSlot(i);
        }
        for (int i = 0; i < 15; i++) {
            railFirstColumn[i] = 0;
            railLastColumn[i] = 0;
        }
    }

    public static final int findFreeEntity() {
        // A slot is free when its type is -1. When all 200 are taken this returns -1, which
        // callers must handle.
        for (int i = 0; i < 200; i++) {
            if (entityType[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    public static final void setEntityState(int index, byte state) {
        // The timestamp moves only on a real change. Setting the same state every frame keeps the
        // time the state began.
        if (behavior[index] != state) {
            behavior[index] = state;
            entityAnimStart[index] = gameTick;
        }
    }

    public static final int getEntityWidth(int index) {
        switch (entityType[index]) {
            case 1:
            case 12:
            case 16:
            case 18:
            case 20:
                return cellWidth >> 1;
            case 2:
                return cellWidth >> 1;
            case 3:
                return cellWidth >> 1;
            case 5:
                return cellWidth << 1;
            case 6:
            case 19:
                return cellWidth;
            case 7:
                return cellWidth >> 3;
            case 8:
                return cellWidth;
            case 9:
                return cellWidth;
            case 11:
                return cellWidth - (cellWidth >> 3);
            case 17:
                return cellWidth;
            default:
                return cellWidth;
        }
    }

    public static final int getEntityHeight(int index) {
        switch (entityType[index]) {
            case 1:
            case 12:
            case 16:
            case 18:
            case 20:
                return cellHeight >> 1;
            case 2:
                return (cellHeight << 1) / 3;
            case 4:
                return cellHeight * 3;
            case 5:
            case 6:
            case 19:
                return cellHeight << 1;
            case 7:
                return cellHeight >> 3;
            case 8:
                return cellHeight;
            case 9:
            case 29:
                return cellHeight << 1;
            case 11:
                return cellHeight << 1;
            case 17:
                return cellHeight >> 2;
            default:
                return cellHeight;
        }
    }

    public static final boolean touchesPlayer(int index) {
        // Entities more than half a screen width from the player horizontally are rejected before
        // the box test.
        if (xPos[index] >= instance.playerX - toFixedPoint(screenWidth >> 1) && xPos[index] <= instance.playerX + toFixedPoint(screenWidth >> 1)) {
            int left = instance.getLeftEdge();
            int top = instance.getTopEdge();
            int width = instance.getPlayerWidth();
            int height = instance.getPlayerHeight();
            // A shrunk player loses toFixedPoint(8) from the top of its hitbox.
            if (instance.runningLevel) {
                int shrink = toFixedPoint(8);
                top += shrink;
                height -= shrink;
            }
            int entityWidth = getEntityWidth(index);
            int entityHeight = getEntityHeight(index);
            // Entity positions are box centres, while the player hitbox is given by its left and
            // top.
            int entityLeft = xPos[index] - (entityWidth >> 1);
            int entityTop = yPos[index] - (entityHeight >> 1);
            // Strict comparisons: boxes that only share an edge do not touch.
            if (left + width > entityLeft && left < entityLeft + entityWidth && top + height > entityTop && top < entityTop + entityHeight) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static final boolean entitiesOverlap(int first, int second) {
        int firstWidth = getEntityWidth(first);
        int firstX = xPos[first];
        int secondWidth = getEntityWidth(second);
        int secondX = xPos[second];
        // Strict comparisons, so edges that only touch are no overlap. Heights are fetched only
        // once the horizontal test passes.
        if (firstX + firstWidth > secondX && firstX < secondX + secondWidth) {
            int firstHeight = getEntityHeight(first);
            int firstY = yPos[first];
            int secondHeight = getEntityHeight(second);
            int secondY = yPos[second];
            if (firstY + firstHeight > secondY && firstY < secondY + secondHeight) {
                return true;
            }
        }
        return false;
    }

    // With tileOffset the offsets are counted in tiles, otherwise in fixed-point units.
    public static final boolean hitsSolidTile(int index, int dx, int dy, boolean topRowOnly, boolean tileOffset) {
        // The box is centred on the entity position. With tileOffset set, dx and dy shift the tile
        // indices looked up, not the box.
        int width = getEntityWidth(index);
        int height = getEntityHeight(index);
        int left = xPos[index] - (width >> 1) + (tileOffset ? 0 : dx);
        int top = yPos[index] - (height >> 1) + (tileOffset ? 0 : dy);
        // The scan is clamped to the map, and tiles that dx or dy shift outside it never count as
        // solid.
        int firstColumn = clampValue(0, fromFixedPoint(left) / 16);
        int firstRow = clampValue(0, fromFixedPoint(top) / 16);
        int lastColumn = min(mapColumns - 1, fromFixedPoint(left + width) / 16);
        int lastRow;
        // Only the row under the box's top edge is checked.
        if (topRowOnly) {
            lastRow = firstRow;
        } else {
            lastRow = min(mapRows - 1, fromFixedPoint(top + height) / 16);
        }
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                int tileX = column + (tileOffset ? dx : 0);
                int tileY = row + (tileOffset ? dy : 0);
                if (isInMap(tileX, tileY) && isSet(getCollisionAt(tileIndex(tileX, tileY)))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final int distanceTo(int x, int y, int index) {
        // The low 10 bits of each difference are dropped before squaring to keep the sum small.
        // The result is shifted back, so it moves in steps of 1024.
        int dx = x - xPos[index] >> 10;
        int dy = y - yPos[index] >> 10;
        return isqrt(dx * dx + dy * dy) << 10;
    }

    public static final boolean isNearCamera(int index) {
        int x = fromFixedPoint(xPos[index]);
        int viewX = fromFixedPoint(cameraX);
        int margin = 96;
        // 120 and 160 are half the view size. An entity counts as near while its position lies
        // within 96 pixels of the view.
        if (x + margin > viewX - 120 && x - margin < viewX + 120) {
            int y = fromFixedPoint(yPos[index]);
            int viewY = fromFixedPoint(cameraCenterY);
            if (y + margin > viewY - 160 && y - margin < viewY + 160) {
                return true;
            }
        }
        return false;
    }

    public static final boolean isInsideMap(int index) {
        int x = fromFixedPoint(xPos[index]);
        // One tile (16 pixels) of slack is allowed beyond each map edge.
        if (x - 16 < mapColumns * 16 && x + 16 > 0) {
            int y = fromFixedPoint(yPos[index]);
            if (y - 16 < mapRows * 16 && y + 16 > 0) {
                return true;
            }
        }
        return false;
    }

    public static final void preUpdateEntities() {}

    public static final void drawEntitiesBehind() {
        for (int i = 0; i < 200; i++) {
            if (entityType[i] != -1 && entityActive[i]) {
                switch (entityType[i]) {
                    case 1:
                        drawTwinkle(i);
                        break;
                    case 2:
                        drawDropTrap(i);
                        break;
                    case 3:
                        drawStar(i);
                        break;
                    case 6:
                        drawShooterEnemy(i);
                        break;
                    case 7:
                        drawProjectile(i);
                        break;
                    case 10:
                        drawHookMarker(i);
                        break;
                    case 11:
                        drawFallingBlock(i);
                        break;
                    case 12:
                        // Type 12 is drawn only while the story is active.
                        if (instance.isActive()) {
                            drawWarning(i);
                        }
                        break;
                    case 16:
                        drawOrbiter(i);
                        break;
                    case 18:
                        drawCooldownRing(i);
                        break;
                    case 19:
                        drawBoss(i);
                        break;
                    case 26:
                        drawGlow(i);
                        break;
                    case 28:
                        drawDefeatedEnemy(i);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static final void drawObjects() {
        for (int i = 0; i < 200; i++) {
            if (entityType[i] != -1 && entityActive[i]) {
                switch (entityType[i]) {
                    case 5:
                        drawWalkerEnemy(i);
                        break;
                    case 13:
                        drawExplosion(i);
                        break;
                    case 14:
                        drawSparks(i);
                        break;
                    case 17:
                        drawPatrol(i);
                        break;
                    case 20:
                        drawFlyer(i);
                        break;
                    case 21:
                        drawBurst(i);
                        break;
                    case 22:
                        drawDebris(i);
                        break;
                    case 23:
                        drawFlares(i);
                        break;
                    case 24:
                        drawSparkle(i);
                        break;
                    case 25:
                        expireEffect(i);
                        break;
                    case 30:
                        drawFlames(i);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static final void createBackBuffer() {
        int width = 256;
        int height = 336;
        // A buffer of the wrong size is dropped and rebuilt. One of the right size is reused.
        if (backBuffer != null && (backBuffer.getWidth() != width || backBuffer.getHeight() != height)) {
            backBuffer = null;
        }
        if (backBuffer == null) {
            backBuffer = Image.createImage(width, height);
            backGraphics = backBuffer.getGraphics();
        }
        // Reused or new, its content no longer matches the view, so the next pass redraws every
        // tile.
        redrawAll = true;
    }

    public static final void releaseBackBuffer() {
        backBuffer = null;
        backGraphics = null;
    }

    public static final void invalidateBackground() {
        redrawAll = true;
        markBufferChanged();
    }

    public static final void markTileDirty(int column, int row) {
        // Tiles outside the cached window are drawn in full when they scroll in, so they need no
        // flag.
        if (isOutsideCache(column, row)) {
            return;
        }
        dirtyTiles[row % 21 * 16 + column % 16] = true;
        markBufferChanged();
    }

    public static final void markBufferChanged() {
        bufferChanged = true;
    }

    public static final int getViewLeft() {
        // cameraX marks the view centre, and 120 is half the 240-pixel width.
        return fromFixedPoint(cameraX) - 120;
    }

    public static final int getViewTop() {
        // The view never starts above minCameraY, while cameraCenterY itself is left unchanged.
        if (cameraCenterY < minCameraY) {
            return fromFixedPoint(minCameraY) - 160;
        }
        return fromFixedPoint(cameraCenterY) - 160;
    }

    // The back buffer wraps around, so the view is drawn in up to four pieces.
    public static final void drawMapBackground(Graphics graphics) {
        // The 256x336 back buffer is one 16-pixel tile wider and taller than the 240x320 view, so
        // a window of 16 by 21 tiles covers any scroll position. offset is where the view starts
        // inside the buffer, and split is where the buffer's edge lands on screen. For left 300,
        // offsetX is 44 and splitX is 212: screen x 0..211 comes from buffer x 44..255, and
        // 212..239 from buffer x 0..27.
        int left = getViewLeft();
        int top = getViewTop();
        // The buffer must be brought up to date before it is copied.
        updateBackBuffer(left, top);
        int offsetX = abs(left) % 256;
        int offsetY = abs(top) % 336;
        int splitX = 256 - offsetX;
        int splitY = 336 - offsetY;
        saveClip(graphics);
        int clipWidth = 240 < splitX ? 240 : splitX;
        int clipHeight = 320 < splitY ? 320 : splitY;
        drawRect(graphics, 0, 0, clipWidth, clipHeight);
        clipRect(graphics, 0, 0, 240, 320);
        graphics.drawImage(backBuffer, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
        // The lower, right and lower-right pieces exist only when a buffer edge falls inside the
        // view.
        if (splitY < 320) {
            drawRect(graphics, 0, splitY, clipWidth, 320 - splitY);
            clipRect(graphics, 0, 0, 240, 320);
            graphics.drawImage(backBuffer, -offsetX, splitY, Graphics.TOP | Graphics.LEFT);
        }
        if (splitX < 240) {
            drawRect(graphics, splitX, 0, 240 - splitX, clipHeight);
            clipRect(graphics, 0, 0, 240, 320);
            graphics.drawImage(backBuffer, splitX, -offsetY, Graphics.TOP | Graphics.LEFT);
        }
        if (splitX < 240 && splitY < 320) {
            drawRect(graphics, splitX, splitY, 240 - splitX, 320 - splitY);
            clipRect(graphics, 0, 0, 240, 320);
            graphics.drawImage(backBuffer, splitX, splitY, Graphics.TOP | Graphics.LEFT);
        }
        restoreClip(graphics);
    }

    public static final void updateBackBuffer(int left, int top) {
        int width = mapColumns;
        int height = AppTHQindi.mapRows;
        int column = left / 16;
        int row = top / 16;
        // It must run before cacheColumn and cacheRow move. redrawTiles compares each tile with
        // the previous window to find the ones that just scrolled in.
        redrawTiles(row, column, row + 21 - 1, column + 16 - 1);
        cacheColumn = column;
        cacheRow = row;
        // Cleared only after the pass, so every tile in it is drawn in full.
        redrawAll = false;
    }

    /**
     * Tiles map into the wrapping buffer and the dirty grid by column % 16 and row % 21. A column
     * and the one 16 further on share a buffer slot.
     */
    private static final void redrawTiles(int firstRow, int firstColumn, int lastRow, int lastColumn) {
        Graphics graphics = AppTHQindi.backGraphics;
        int pixelY = firstRow * 16;
        int row = firstRow;
        while (row <= lastRow) {
            int bufferY = pixelY % 336;
            int dirtyRow = row % 21 * 16;
            int pixelX = firstColumn * 16;
            int column = firstColumn;
            while (column <= lastColumn) {
                tile: {
                    // Cells outside the map are always cleared to black, whatever their dirty
                    // flag.
                    if (!isInMap(column, row)) {
                        drawRect(graphics, pixelX % 256, bufferY, 16, 16);
                        graphics.setColor(0);
                        fillRectangle(graphics, pixelX % 256, bufferY, 16, 16);
                    } else {
                        boolean full;
                        // A tile that was already in the previous window and is not dirty is still
                        // correct and is skipped. Tiles that just scrolled in, or all tiles after
                        // redrawAll, are drawn with full set.
                        if (!redrawAll && !isOutsideCache(column, row)) {
                            if (!dirtyTiles[dirtyRow + column % 16]) {
                                break tile;
                            }
                            full = false;
                        } else {
                            full = true;
                        }
                        int bufferX = pixelX % 256;
                        tileAnimated = false;
                        drawRect(graphics, bufferX, bufferY, 16, 16);
                        drawTile(graphics, column, row, pixelX, pixelY, bufferX, bufferY, full);
                        // A tile that raised tileAnimated while drawing stays dirty, so it is
                        // redrawn on the next pass too.
                        dirtyTiles[dirtyRow + column % 16] = tileAnimated;
                        if (tileAnimated) {
                            markBufferChanged();
                        }
                    }
                }
                column++;
                pixelX += 16;
            }
            row++;
            pixelY += 16;
        }
    }

    // A tile holds three 7-bit layers; each non-zero layer value is its frame plus one.
    public static void drawTile(Graphics graphics, int column, int row, int pixelX, int pixelY, int x, int y, boolean full) {
        int layers = readTileBits(tileBitOffset(column, row));
        // The blend argument runs from 0 on the top row to just under 256 on the bottom row. Every
        // tile is first filled with its row's shade. mapRows must not be zero.
        graphics.setColor(blendColor(gradientTopColor, gradientBottomColor, (row << 8) / mapRows));
        fillRectangle(graphics, x, y, 16, 16);
        if (layers == 0) {
            return;
        }
        int shift = 21;
        int start = 0;
        int count = 0;
        int layer = 4;
        // Layers are read from the highest bits down and drawn in that order, so the field in the
        // lowest bits paints over the others. Layer 0 is skipped by the check below and takes no
        // bits.
        while (--layer >= 0) {
            count++;
            if (layer < 1) {
                continue;
            }
            // Each nibble of the constant gives one layer's field width. shift walks down from bit
            // 21 by that width.
            int bits = 30576 >> (layer << 2) & 0xf;
            shift -= bits;
            int value = layers >> shift & (1 << bits) - 1;
            // A zero field means no image. Otherwise the frame is one less than the stored value.
            if (value-- > 0) {
                // A layer whose nibble in 4368 is 1 uses tile set 11; any other passes -1.
                drawTileLayer(graphics, x, y, column, row, (4368 >> (layer << 2) & 0xf) == 1 ? 11 : -1, value, full);
            }
        }
    }

    public static void drawTileLayer(Graphics graphics, int x, int y, int column, int row, int tileSet, int frame, boolean full) {
        if (tileSet == 11) {
            if (frame == 2) {
                // Frame 2 is drawn as an item centred in the tile, not as a tile image.
                drawSpinner(graphics, x + 8, y + 8, 1024);
                return;
            }
            if (frame == 64) {
                saveClip(graphics);
                // The clip height alternates between 8 and 9 pixels from frame to frame, so only
                // the top of image 63 shows.
                clipRect(graphics, x, y, 16, 8 + (gameTick & 1));
                drawFrame(graphics, tileSet, x, y, 63);
                restoreClip(graphics);
                for (int i = 0; i < 8; i++) {
                    // Eight pixels per frame at a hashed angle and radius. Upward offsets are
                    // scaled by 350/256.
                    int seed = scrambleSeed(i + (gameTick << 4));
                    graphics.setColor(12320750);
                    int radius = (seed >> 2) % 5;
                    int angle = (seed >> 7) % 511;
                    int offsetY = sinFixed(angle) * radius >> 17;
                    if (offsetY < 0) {
                        offsetY = offsetY * 350 >> 8;
                    }
                    drawPoint(graphics, x + 8 + (cosFixed(angle) * radius >> 16), y + 8 + offsetY);
                }
                return;
            }
            if (frame == 63 || frame == 62 || frame == 59) {
                // The image is drawn twice, 16 pixels apart, so the scrolling copy fills the tile.
                // Even columns are shifted 8 pixels against odd ones.
                int scroll = gameTick * 7 - (16 >> (column & 1)) + 16;
                if (frame == 63) {
                    graphics.setColor(490402);
                    fillRectangle(graphics, x + 6, y + (((scroll >> 1) + ((row & 1) == 0 ? 0 : 16)) % 32 - 16), 4, 16);
                }
                int offset = scroll % 16;
                drawFrame(graphics, tileSet, x, y + offset, frame);
                drawFrame(graphics, tileSet, x, y + offset - 16, frame);
                return;
            }
            if (frame == 61) {
                // The >>> 1 keeps the hash non-negative, so the offset is 0..15. A second copy
                // fills the gap it leaves.
                int offset = (scrambleSeed(gameTick) >>> 1) % 16;
                drawFrame(graphics, tileSet, x + offset, y, frame);
                drawFrame(graphics, tileSet, x + offset - 16, y, frame);
                return;
            }
            if (frame == 50) {
                // The group is in the high 16 bits and the index in the low 16. -1 means nothing
                // is drawn for this tile.
                int switchInfo = instance.findNearestMarker(column, row);
                if (switchInfo != -1) {
                    int group = switchInfo >> 16;
                    int switchIndex = switchInfo & 0xffff;
                    int extra = 0;
                    boolean enabled = true;
                    boolean visible;
                    if (switchIndex == 0) {
                        if (instance.runningLevel) {
                            visible = !keyCollected;
                        } else {
                            visible = !instance.areAllFlagsSet();
                        }
                    } else if (switchIndex == 1) {
                        if (instance.runningLevel) {
                            visible = !keyCollected;
                        } else {
                            visible = true;
                        }
                    } else {
                        visible = instance.isFlagSet(switchIndex - 1);
                        enabled = visible;
                    }
                    // A hidden switch tile shows frame 0 of tile set 9 instead.
                    if (visible) {
                        drawFrame(graphics, tileSet, x, y, frame);
                    } else {
                        drawFrame(graphics, 9, x, y, 0);
                    }
                }
                return;
            }
            if (frame == 65) {
                // Frame 65 draws image 63 with a wave offset, then falls through to draw its own
                // image too.
                drawFrame(graphics, tileSet, x, y + wave(8), 63);
            }
        }
        drawFrame(graphics, tileSet, x, y, frame);
    }

    private static final boolean isOutsideCache(int column, int row) {
        // The window is 16 columns by 21 rows from cacheColumn and cacheRow, the back buffer's
        // size in tiles.
        return row < cacheRow || column < cacheColumn || row >= cacheRow + 21 || column >= cacheColumn + 16;
    }

    public static final int tileIndex(int column, int row) {
        return row * mapColumns + column;
    }

    public static final int getCollisionAt(int index) {
        return tileData[index] & 0xff;
    }

    public static final int getCollision(int column, int row) {
        return tileData[row * mapColumns + column] & 0xff;
    }

    public static final void setCollision(int value, int column, int row) {
        tileData[row * mapColumns + column] = (byte) value;
        markTileDirty(column, row);
    }

    public static final boolean isInMap(int column, int row) {
        return column >= 0 && column < mapColumns && row >= 0 && row < mapRows;
    }

    public static final boolean isSet(int collision) {
        return collision == 1 || collision == 2;
    }

    public static final int tileBitOffset(int column, int row) {
        return (row * mapColumns + column) * 21;
    }

    // Reads the 21 bits starting at bitOffset, which may span two words.
    public static final int readTileBits(int bitOffset) {
        // Each tile owns 21 bits at bitOffset, packed from the high bit down. The part in the
        // first word is left-aligned and shifted right by 11 (32 - 21). When shift exceeds 11 the
        // field runs on into the next word. For bitOffset 21, shift is 21, so 11 bits come from
        // word 0 and the last 10 are the top 10 bits of word 1 (>>> 22).
        int word = bitOffset >> 5;
        int shift = bitOffset & 0x1f;
        int value = tileLayerBits[word] << shift >>> 11;
        if (shift > 11) {
            value |= tileLayerBits[word + 1] >>> 32 - (21 - (32 - shift));
        }
        return value;
    }

    /**
     * Stores the low 21 bits of value in the field that readTileBits reads. Higher bits are
     * dropped by the << 11. -2048 has its top 21 bits set, so shifted right by shift it clears
     * exactly this tile's bits. A field that spans two words needs tileLayerBits to have a word after
     * it.
     */
    public static final void writeTileBits(int bitOffset, int value) {
        int word = bitOffset >> 5;
        int shift = bitOffset & 0x1f;
        tileLayerBits[word] = tileLayerBits[word] & ~(-2048 >>> shift) | value << 11 >>> shift;
        if (shift > 11) {
            // The next word keeps its low 32 - overflow bits and takes the last overflow bits of
            // value at its top, matching the read side.
            int overflow = 21 - (32 - shift);
            tileLayerBits[word + 1] = tileLayerBits[word + 1] << overflow >>> overflow | value << 32 - overflow;
        }
    }

    /**
     * Only one direction is reported, in the order up, down, left, right. The bits match
     * getDirectionMask: 1 up, 2 right, 4 down, 8 left.
     */
    public static int getDirection(boolean ignored) {
        if (isUpPressed(ignored)) {
            return 1;
        }
        if (isDownPressed(ignored)) {
            return 4;
        }
        if (isLeftPressed(ignored)) {
            return 8;
        }
        if (isRightPressed(ignored)) {
            return 2;
        }
        return 0;
    }

    public static int getDirectionMask(boolean ignored) {
        int mask = 0;
        if (isUpPressed(ignored)) {
            mask |= 1;
        }
        if (isDownPressed(ignored)) {
            mask |= 4;
        }
        if (isLeftPressed(ignored)) {
            mask |= 8;
        }
        if (isRightPressed(ignored)) {
            mask |= 2;
        }
        return mask;
    }

    public static boolean isDownPressed(boolean ignored) {
        // 6 and 56 are Canvas.DOWN and KEY_NUM8. The other checks likewise pair a game action with
        // keypad digit 2, 4, 6, or 5 for fire.
        return isKeyPressed(Canvas.DOWN) || isKeyCodeHeld(Canvas.KEY_NUM8);
    }

    public static boolean isUpPressed(boolean ignored) {
        return isKeyPressed(Canvas.UP) || isKeyCodeHeld(Canvas.KEY_NUM2);
    }

    public static boolean isLeftPressed(boolean ignored) {
        return isKeyPressed(Canvas.LEFT) || isKeyCodeHeld(Canvas.KEY_NUM4);
    }

    public static boolean isRightPressed(boolean ignored) {
        return isKeyPressed(Canvas.RIGHT) || isKeyCodeHeld(Canvas.KEY_NUM6);
    }

    public static boolean isFirePressed() {
        return isKeyPressed(Canvas.FIRE) || isKeyCodeHeld(Canvas.KEY_NUM5);
    }

    public int getInputDirection() {
        return getDirection(false);
    }

    public boolean isFireKey(int keyCode) {
        return mapGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5;
    }

    public final void vibrate() {
        display.vibrate(1000);
    }

    public final void playRequestedTones() {
        int requests = instance.heldLoadMask;
        // Tones play only while no media is active, and flag 2 wins over flag 4.
        if ((requests & 2) != 0 && instance.currentPlayer == null) {
            playFirstTone();
        } else if ((requests & 4) != 0 && instance.currentPlayer == null) {
            playSecondTone();
        }
    }

    public final void playFirstTone() {
        playSound(0, 100, 1000);
    }

    public final void playSecondTone() {
        playSound(1, 100, 1000);
    }

    public final void commitSettings() {
        storeSetting();
    }

    public final void storeSetting() {
        savedVolume = getVolume();
    }

    public final boolean settingChanged() {
        return savedVolume != getVolume();
    }

    public final boolean isAvailable() {
        return true;
    }

    public final void activate() {
        setAudioEnabled(true);
    }

    public final void deactivate() {
        // With savedVolume cleared, settingChanged reports a change unless the current setting is
        // 0.
        savedVolume = 0;
        setAudioEnabled(false);
    }

    public final void toggleMode() {
        setMusicEnabled(!isMusicOn());
        refreshPlayback();
    }

    public final void handleMenu() {
        processMenuInput();
    }

    public final boolean isFirstSelection() {
        return getCurrentValue() == 1;
    }

    public void processMenuInput() {
        if (horizontalDir(getDirectionMask(false)) != 0) {
            setCurrentValue(getCurrentValue());
        }
    }

    public final boolean hasMultipleLanguages() {
        return countLanguages() > 1;
    }

    public int getLanguageCount() {
        return countLanguages();
    }

    public String getLanguageNameAt(int index) {
        return getLanguageNames()[index];
    }

    public void reloadTexts() {
        loadTexts();
        applyState();
    }

    public void storeLanguage() {
        setMode(getLanguageIndex());
    }

    public final int writeSettings(byte[] data, int offset) {
        // readSettings reads this record back in the same order: hasProgress, the setting byte,
        // then cheatsEnabled. With progress come score (int), level (byte), world (short), time
        // (int), bonus (int), two flags and 16 int slots. That is 81 more bytes, 84 in all if a
        // boolean takes one byte.
        int position = writeBoolean(data, writeByte(data, writeBoolean(data, offset, hasProgress), getVolume()), cheatsEnabled);
        if (hasProgress) {
            int next = writeInt(data, writeInt(data, writeShort(data, writeByte(data, writeInt(data, position, unlockedSlotMask), currentEpisode), episodeProgress), elapsedTicks), bestTime);
            // Saving turns an earned bonus into an unlocked one.
            if (bonusItemTaken) {
                bonusItemSaved = true;
            }
            position = writeBoolean(data, writeBoolean(data, next, bonusItemSaved), respawnFacingRight);
            for (int i = 0; i < 16; i++) {
                position = writeInt(data, position, slotScores[i]);
            }
        }
        return position;
    }

    public final int readSettings(byte[] data, int offset) {
        // Offsets advance by hand here, so sizes must match the writer: one byte per boolean and
        // per byte, two per short, four per int.
        hasProgress = readBoolean(data, offset++);
        setVolume(readByte(data, offset++));
        cheatsEnabled = readBoolean(data, offset++);
        // The loaded setting becomes the stored baseline, so settingChanged is false right after a
        // load.
        instance.storeSetting();
        if (hasProgress) {
            unlockedSlotMask = readInt(data, offset);
            offset += 4;
            currentEpisode = readByte(data, offset++);
            episodeProgress = readShort(data, offset);
            offset += 2;
            elapsedTicks = readInt(data, offset);
            offset += 4;
            bestTime = readInt(data, offset);
            offset += 4;
            bonusItemSaved = readBoolean(data, offset++);
            respawnFacingRight = readBoolean(data, offset++);
            for (int i = 0; i < 16; i++) {
                slotScores[i] = readInt(data, offset);
                offset += 4;
            }
        } else {
            // Without saved progress, the progress fields are reset instead of read.
            resetLevel(false, true);
        }
        return offset;
    }

    // Vertical bob in pixels for animated tiles, one cycle every 32 ticks.
    public static final int wave(int amplitude) {
        return sinFixed(gameTick << 4) * amplitude >> 16;
    }

	public final void resetLevel(final boolean execute_code, final boolean no_bonus) {

		if (execute_code) {
			hasProgress = false;
			cheatsEnabled = false;
			storeSetting();
		}

		currentEpisode = 0;
		episodeProgress = 0;
		elapsedTicks = 0;
		bonusItemSaved = false;
		bonusItemTaken = false;
		respawnFacingRight = true;

		instance.facingRight = true;

		if (no_bonus) {
			bestTime = 0;
			unlockedSlotMask = 0;
			// slotScores must hold at least 16 entries.
			for (int i = 0; i < 4 * 4; i++) {
				slotScores[i] = 0;
			}
		}

	}

	public static int loadLevelTile(final int index) {

		readResourceLength("/nexus" + index);
		return readShortAt(loadBuffer, 0);

	}

	public static int loadNexusQuad(final int index) {

		readResourceLength("/nexus" + (index >> 2));
		return readShortAt(loadBuffer, (index & 3) + 1);

	}

	/**
	 * Walks length-prefixed blocks starting at readOffset, which is not reset here (loadLevel
	 * zeroes it first). Each pass first skips the body of the block whose length was read last,
	 * then reads the next 2-byte length. For count = 3 it reads four lengths, returns the fourth,
	 * and leaves readOffset at the start of that block's body.
	 */
	public static int readShortAt(final byte[] data, int count) {
		short tmp = 0;
		do {
			readOffset += tmp; //skip the block whose length was read last
			tmp = readShort(data, readOffset);
			readOffset += 2; //read the 2 bytes for this short
		} while (--count >= 0);
		return tmp;
	}

	//load the current level and update everything that depends on it
	public void loadLevel() {
		
		/*
		 * load level
		 */
		readOffset = 0;
		if (instance.runningLevel) {
			lastSlot = currentSlot;
			if (instance.isStoryMode()) {
				// For example, currentEpisode 1 at level 3 gives slot 6. loadNexusQuad then opens
				// "/nexus1" and takes block (6 & 3) + 1 = 3.
				lastSlot = (currentEpisode << 2) + (instance.getLevel() - 1);
			}
			unlockedSlotMask |= 1 << lastSlot;
			loadNexusQuad(lastSlot);

		} else {
			loadLevelTile(currentEpisode);
		}

		/*
		 * read the map size, then four run-length encoded layers
		 */
		if (tileLayerBits != null) {
			// Layers 1 to 3 are ORed into these bits, so leftovers from the previous level must be
			// cleared first. Layer 0 overwrites tileData and needs no clearing.
			for (int i = tileLayerBits.length; --i >= 0;) {
				tileLayerBits[i] = 0;
			}
		}
		int i = readOffset, length;
		byte[] array = loadBuffer;
		// The first two bytes are the width and height in tiles, each 0 to 255. The runs of every
		// layer must add up to exactly width * height cells.
		mapColumns = (array[i++] & 0xFF);
		mapRows = (array[i++] & 0xFF);
		length = mapColumns * mapRows;
		int bitShift = 0;
		for (int b = 0; b < 4; b++) {
			for (int k = 0, j2 = 0; k < length; ) {
				// Each run is one value byte, then a length in 7-bit groups, most significant
				// first, with bit 7 meaning another group follows. For example, bytes 0x81 0x05
				// give a length of (1 << 7) | 5 = 133 cells.
				int v = (array[i++] & 255) << bitShift;
				int l = 0, i3;
				do {
					i3 = array[i++] & 255;
					l = (l << 7) | (i3 & 127);
				} while ((i3 & 128) != 0);
				for (int i4 = 0; i4 < l; i4++) {
					if (b == 0) {
						tileData[k] = (byte) v;
					} else {
						writeTileBits(j2, readTileBits(j2) | v);
						j2 += 21;
					}
					k++;
				}

			}
			// The added shift is 0 after layer 0, then 7, then 7, so layers 1, 2 and 3 are shifted
			// by 0, 7 and 14. Together they fill the 21 bits that j2 steps over per cell.
			bitShift += (30576 >> (b << 2)) & 15;
		}
		// For a 20-column map this is 320 - 121 = 199 pixels before conversion.
		maxCameraX = toFixedPoint(mapColumns * 16 - 120 - 1);
		maxCameraY = toFixedPoint(mapRows * 16 - 160 - 1);

		// Two entries are used per colour set: twice the number of set bits in the low four bits
		// of episodeProgress. For 0b0101 that is index 4, so colorTable[4] and [5]. colorTable needs
		// at least 10 entries.
		int idx = bitCount(episodeProgress & 15) << 1;
		if (instance.isSlotMode()) {
			idx = 2;
		}
		gradientTopColor = scaleColor(colorTable[idx], 0xFF);
		gradientBottomColor = scaleColor(colorTable[idx + 1], 0xFF);
		invalidateBackground();

		//reset data
		gameTick = 0;
		// initPlayer zeroes playerX and playerY, and the start tiles in buildLevelObjects then set
		// them, so this order must stay. The camera origin comes last because it depends on that
		// position.
		instance.initPlayer();
		instance.populateLevel();

		//lastly fix the view point
		updateBackBuffer(getViewLeft(), getViewTop());

	}

	public static void clearPending() {
	}

	public void updateTick() {

		gameTick++;

		if (isFirePressed()) {}

		/*
		 * first tick of the first level
		 */
		if (!runningLevel && gameTick == 1 && instance.getLevel() == 0 && currentEpisode == 0) {

			hintTitleId = -1;
			hintTextId = 82;
			setPendingOp(69);
			return;

		}

		/*
		 * first tick in one of the first four slots
		 */
		if (instance.isStoryMode() && gameTick == 1 && runningLevel && lastSlot < 4) {

			hintTitleId = -1;
			hintTextId = 83 + lastSlot;
			setPendingOp(69);
			return;

		}

		updatePlayerByMode();
		updateWorld();

	}

	public void populateLevel() {

		/*
		 * reset moving stuff related to the world
		 */
		initArrays();

		/*
		 * create all the level elements
		 */
		buildLevelObjects();

		if (runningLevel) {
			instance.saveScore();
		} else {
			instance.drawEffects();
		}

		exitReached = false;

	}

	//reset the player state
	public void initPlayer() {

		stance = 0x1;
		playerState = 0;
		facingRight = true;
		playerX = playerY = 0;
		anchorX = playerX;
		velocityX = 0;
		velocityY = 0;
		ceilingAbove = false;
		setAnimation((byte) 0);
		if (runningLevel) {
			instance.resetState();
		} else {
			instance.resetFlags();
		}

		/*
		 * sync with the tick counter
		 */
		animStartTick = gameTick;
		// Assigned directly because setAnimation ignores every request while animation 4 is
		// current. Without this, a player who died would keep the death animation after
		// respawning.
		currentAnim = 0;

	}

	public void setAnimation(final byte animation) {

		//animation 4 can't be replaced
		if (currentAnim == animation || currentAnim == 4) {
			return;
		}

		currentAnim = animation;
		animStartTick = gameTick;

	}

	public void updatePlayerByMode() {

		if (runningLevel) {
			if (keyPauseTicks == 0) {
				instance.updatePlayer();
			}
		} else {
			instance.updateTetheredPlayer();
		}

		/*
		 * fell below the map
		 */
		if (playerY - toFixedPoint(160) > maxCameraY) {
			loseLife();
		}
		if (velocityY > (tileSize >> 8) * 220) {
			velocityY = (tileSize >> 8) * 220;
		}

	}

	public void updateWorld() {

		if (!runningLevel) {
			instance.updateObjects();
		} else {
			instance.updateRunningWorld();
		}

	}

	public final boolean hitsCeiling() {
		// These fields are kept for later use by checkSpikes, not just as locals.
		this.colFirst = clampValue(0, fromFixedPoint(getLeftEdge()) / 16);
		this.rowFirst = fromFixedPoint(getTopEdge()) / 16;
		if (this.rowFirst < 0) {
			return true;
		}
		this.colLast = min(mapColumns - 1, fromFixedPoint(getLeftEdge() + getPlayerWidth()) / 16);
		int row = clampValue(0, this.rowFirst - 1);
		int idx = tileIndex(this.colFirst, row);
		for (int c = this.colFirst; c <= this.colLast; ++c) {
			if (idx < mapColumns * mapRows && isSet(getCollisionAt(idx))) {
				return true;
			}
			++idx;
		}
		return false;
	}

	/**
	 * Despite the name, this checks one row: the top row when upward, otherwise the row under the
	 * feet. Going up, a solid tile blocks only if the tile below it is not solid. It also stores
	 * the tile bounds that checkSpikes reads.
	 */
	public final boolean isBlockedHorizontally(final boolean upward) {
		this.colFirst = clampValue(0, fromFixedPoint(getLeftEdge()) / 16);
		this.rowFirst = fromFixedPoint(getTopEdge()) / 16;
		if (this.rowFirst < 0) {
			return true;
		}
		this.colLast = min(mapColumns - 1, fromFixedPoint(getLeftEdge() + getPlayerWidth()) / 16);

		this.rowLast = fromFixedPoint(getTopEdge() + getPlayerHeight()) / 16;

		// Feet below the last row count as a death.
		if (this.rowLast > mapRows - 1 && !upward) {

			loseLife();
			return true;

		}

		int row = upward ? this.rowFirst : this.rowLast;
		int idx = tileIndex(this.colFirst, row);
		for (int xTile = this.colFirst; xTile <= this.colLast; ++xTile) {
			if (isSet(getCollisionAt(idx))) {
				if (!upward || !isSet(getCollisionAt(idx + mapColumns))) {
					return true;
				}
			}
			++idx;
		}
		return false;
	}

	/**
	 * Scans a single column, the left or right edge, from the top row down to the row above
	 * rowLast.
	 */
	public final boolean isBlockedVertically(final boolean leftSide) {
		this.colFirst = clampValue(0, fromFixedPoint(getLeftEdge()) / 16);
		this.rowFirst = clampValue(0, fromFixedPoint(getTopEdge()) / 16);
		this.colLast = min(mapColumns - 1, fromFixedPoint(getLeftEdge() + getPlayerWidth()) / 16);
		this.rowLast = min(mapRows - 1, fromFixedPoint(getTopEdge() + getPlayerHeight()) / 16);
		int col = leftSide ? this.colFirst : this.colLast;
		int idx = tileIndex(col, this.rowFirst);
		for (int yTile = this.rowFirst; yTile < this.rowLast; ++yTile) {
			if (isSet(getCollisionAt(idx))) {
				return true;
			}
			idx += mapColumns;
		}
		return false;
	}

	/**
	 * playerX and playerY are centre points, so the edges are offset by half the size.
	 */
	public int getLeftEdge() {
		return playerX - (getPlayerWidth() >> 1);
	}

	public int getTopEdge() {
		return playerY - (getPlayerHeight() >> 1);
	}

	public int getPlayerWidth() {
		return (runningLevel ? runnerWidth : ropeWidth);
	}

	public int getPlayerHeight() {
		if (!runningLevel) {
			return (stance == 2 ? ropeCrouchHeight : ropeHeight);
		}
		return (stance == 2 ? runnerCrouchHeight : runnerHeight);
	}

	public void paintPlayerByMode(final Graphics g) {
		
		//blink: skip every fourth frame
		if ((shieldTime % 4) == 3) {

			return;

		}

		if (!runningLevel) {
			instance.paintTetheredPlayer(g);
		} else {
			instance.paintPlayer(g);
		}
	}

	/*
	 * turn the marker tiles of the map into entities
	 */
	public final void buildLevelObjects() {

		int id;
		int spawnX, spawnY;
		int sblockCount = 0;
		boolean inMinecart = false;
		int playerLevel = instance.getLevel();
		int h = mapRows, w = mapColumns;
		for (int r = 0; r < h; ++r) {
			for (int c = 0; c < w; ++c) {
				int item = getCollision(c, r);
				int startOffset = 0;
				int itemOffset = 0;
				switch (item) {
					case 2: {
						id = allocEntity((byte) 11, toFixedPoint(16 * c + 8), toFixedPoint(16 * r + 8));
						if (id != -1) {
							entityParamA[id] = c;
							entityParamB[id] = r;
							// Counts down while shaking. updateFallingBlock clears the tile at
							// (entityParamA, entityParamB) when it reaches 0.
							entityParamByte[id] = 8;
						}
						break;
					}

					case 4: {
						allocEntity((byte) 10, toFixedPoint(16 * c + 8), toFixedPoint(16 * r + 16));
						break;
					}

					case 6: {
						allocEntity((byte) 2, toFixedPoint(c * 16 + 8), toFixedPoint(r * 16 + 8 + 4));
						setCollision(0, c, r);
						break;
					}

					case 7: {
						id = allocEntity((byte) 3, toFixedPoint(c * 16 + 8), toFixedPoint(r * 16));
						if (id != -1) {
							entityParamA[id] = randomBelow(9999);
							setCollision(0, c, r);
						}
						break;
					}

					/*
					 * player start while in the shop
					 */
					case 8: {
						spawnX = toFixedPoint(16 * c + 8);
						spawnY = toFixedPoint(16 * r + 8);
						id = allocEntity((byte) 4, spawnX, spawnY);
						if (id != -1) {
							yPos[id] -= getEntityHeight(id) >> 1;
						}
						if (runningLevel) {
							playerX = spawnX;
							playerY = spawnY - (getPlayerHeight() >> 1) + toFixedPoint(8);
							if (modeStashed) {
								modeStashed = false;
								restoreMode();
							}
							updateCamera(playerX, playerY, 255, 255);
						}
						setCollision(0, c, r);
						break;
					}

					/*
					 * player start of level 0
					 */
					case 9: {
						spawnX = toFixedPoint(16 * c + 8);
						spawnY = toFixedPoint(16 * r + 8);
						id = allocEntity((byte) 29, spawnX, spawnY);
						if (id != -1) {
							yPos[id] -= getEntityHeight(id) >> 1;
						}
						if (!runningLevel && playerLevel == 0) {
							playerX = spawnX;
							playerY = spawnY - (getPlayerHeight() >> 1) + toFixedPoint(8);
							if (modeStashed) {
								modeStashed = false;
								restoreMode();
							}
							updateCamera(playerX, playerY, 255, 255);
						}
						setCollision(0, c, r);
						break;
					}

					/*
					 * player starts of levels 1 - 4 (tile 10 is level 1, tile 13 is level 4)
					 */
					case 10:
						startOffset++;
					case 11:
						startOffset++;
					case 12:
						startOffset++;
					case 13: {
						startOffset++;
						int startLevel = 5 - startOffset;
						spawnX = toFixedPoint(16 * c + 8);
						spawnY = toFixedPoint(16 * r + 8);
						id = allocEntity((byte) 9, spawnX, spawnY);
						if (id != -1) {
							entityParamByte[id] = (byte) startLevel;
							yPos[id] -= getEntityHeight(id) >> 1;
						}
						if (playerLevel == startLevel && !runningLevel) {
							playerX = spawnX;
							playerY = spawnY - (getPlayerHeight() >> 1) + toFixedPoint(8);
							if (modeStashed) {
								modeStashed = false;
								restoreMode();
							}
							updateCamera(playerX, playerY, 255, 255);
						}
						setCollision(0, c, r);
						break;
					}

					case 14: {
						//a marker standing on a rail is handled by the rail
						if (getCollision(c, r + 1) != 22) {
							id = allocEntity((byte) 5, toFixedPoint(c * 16 + 8), toFixedPoint(r * 16 - 8));
							setCollision(0, c, r);
							if (id != -1) {
								entityParamC[id] = -1;
								entityParamA[id] = 1;
								entityParamB[id] = 2;
								setEntityState(id, (byte) 0);
							}
						}
						break;
					}

					case 15: {
						id = allocEntity((byte) 6, toFixedPoint(c * 16 + 8), toFixedPoint(r * 16 - 8));
						setCollision(0, c, r);
						if (id != -1) {
							entityParamA[id] = 8;
							entityParamB[id] = 1;
							setEntityState(id, (byte) 0);
						}
						break;
					}

					/*
					 * coins
					 */
					case 16: {
						if (!instance.isStoryMode()) {
							id = allocEntity((byte) 1, toFixedPoint(c * 16 + 8), toFixedPoint(r * 16 + 16));
							if (id != -1) {

								entityParamA[id] = randomBelow(9999);

							}
						}
						// Counted even when no coin entity is spawned.
						coinTotal++;
						setCollision(0, c, r);
						break;
					}

					/*
					 * items 0 - 4 (tile 17 is item 4, tile 21 is item 0)
					 */
					case 17:
						itemOffset++;
					case 18:
						itemOffset++;
					case 19:
						itemOffset++;
					case 20:
						itemOffset++;
					// Tile 17 falls through four increments, so itemId is 4 - 4 = 0. Tile 21 gives
					// 4.
					case 21: {
						int itemId = 4 - itemOffset;
						id = allocEntity((byte) 12, toFixedPoint(16 * c + 8), toFixedPoint(16 * r + 8));
						if (id != -1) {
							entityParamByte[id] = (byte) itemId;
							setCollision(0, c, r);
						}
						break;
					}

					/*
					 * rails: remember where each run starts and ends
					 */
					case 22: {
						// Runs are collected left to right within a row. A run ends where the next
						// tile to the right is not a rail, and sblockCount indexes railFirstColumn and
						// railLastColumn.
						if (!inMinecart) {
							railFirstColumn[sblockCount] = c;
							inMinecart = true;
						}
						if (inMinecart) {
							/*
							 * spawning things on top of the rail
							 */
							if (getCollision(c, r - 1) == 14) {
								id = allocEntity((byte) 5, toFixedPoint(c * 16 + 8), toFixedPoint((r - 1) * 16 - 8));
								if (id != -1) {
									entityParamA[id] = 1;
									entityParamC[id] = sblockCount;
									setEntityState(id, (byte) 0);
									entityParamB[id] = 2;
								}
								setCollision(0, c, r - 1);

							}
							if (getCollision(c, r - 1) == 24) {
								id = allocEntity((byte) 17, toFixedPoint(c * 16 + 8), toFixedPoint((r - 1) * 16 + 8 + 4));
								setCollision(0, c, r - 1);
								if (id != -1) {
									entityParamByte[id] = 1;
									entityParamC[id] = sblockCount;
								}
							}
							if (getCollision(c + 1, r) != 22) {
								railLastColumn[sblockCount] = c;
								inMinecart = false;
								++sblockCount;
							}
						}
						// The rail tile stays in the map as tile value 1.
						setCollision(1, c, r);

						break;
					}

					/*
					 * entity circling around this tile, three tiles above the next solid tile below
					 */
					case 23: {
						int new_r;
						// The column must have a solid tile below the marker; this loop has no
						// other stop.
						for (new_r = r + 1; !isSet(getCollision(c, new_r)); ++new_r) {}
						new_r -= 3;
						spawnX = toFixedPoint(c * 16 + 8);
						spawnY = toFixedPoint(new_r * 16 + 8);
						id = allocEntity((byte) 16, spawnX, spawnY);
						if (id != -1) {
							// entityParamA and entityParamB hold the circle centre, which is the marker
							// tile. entityParamC holds the radius, which is the vertical distance
							// to the spawn point. updateOrbiter reads these.
							entityParamA[id] = spawnX;
							entityParamB[id] = toFixedPoint(r * 16 + 8);
							entityParamC[id] = abs(entityParamB[id] - spawnY);
						}
						setCollision(0, c, r);
						break;
					}

					case 24:
						// Kept when standing on a rail, because the rail case spawns it from the
						// tile above and then clears it.
						if (getCollision(c, r + 1) != 22) {
							setCollision(0, c, r);
						}
						break;

					case 25: {
						id = allocEntity((byte) 18, toFixedPoint(16 * c + 8), toFixedPoint(16 * r + 16));
						if (id != -1) {
							entityParamA[id] = c;
						}
						setCollision(0, c, r);
						break;
					}

					case 26: {
						id = allocEntity((byte) 19, toFixedPoint(c * 16 + 8), toFixedPoint(r * 16 - 8));
						setCollision(0, c, r);
						if (id != -1) {
							entityParamB[id] = 1;
							setEntityState(id, (byte) 0);
						}
						break;
					}

					case 27: {
						if (!bonusItemTaken) {

						}
						setCollision(0, c, r);
						break;
					}

					default:
						break;
				}
			}
		}

	}

	public final void loseLife() {
		
		if (shieldActive) {

			return; 

		}

		if (runningLevel) {
			instance.pressFire();
		} else {
			instance.resetPlayerMotion();
		}
		// Guards against repeated hits during one death: the effect and the life count change only
		// once. The pressFire or resetPlayerMotion calls above still run on every hit.
		if (currentAnim == 4) {
			return;
		}
		setAnimation((byte) 4);

		playEffect(10, 100);

		if (instance.entryMode == 1) {

			--lifeCount;
			menu.saveCount(7, lifeCount);
			if (lifeCount < 1) {
				lifeCount = 0;
				// Saves runningLevel so that the next player-start tile restores it through restoreMode.
				stashMode();
			}

		}

	}

	private void stashMode() {
		// stashedRunningLevel holds the saved runningLevel value here.
		stashedRunningLevel = runningLevel;
		modeStashed = true;
	}

	private void restoreMode() {
		runningLevel = stashedRunningLevel;
	}

	public final void checkSpikes() {

		for (int xTile = this.colFirst; xTile <= this.colLast; ++xTile) {
			// Uses the bounds left by the last collision check, and tests the lowest row the
			// player covers.
			int yTile = clampValue(0, this.rowLast - 1);

			int tileType = getCollisionAt(tileIndex(xTile, yTile));
			if (tileType == 3) {
				/*
				 * death
				 */
				loseLife();
			}
		}
	}

	public final void updateCoin(final int i) {
		// Parsed as (entityParamA + tick) << 5, so the phase advances 32 of 512 steps per tick, a full
		// cycle every 16 ticks. The random entityParamA from the spawn keeps items out of step.
		yPos[i] += cosFixed((entityParamA[i] + gameTick << 5) & 0x1ff) >> 6;
		xPos[i] += sinFixed((entityParamA[i] + gameTick << 5) & 0x1ff) >> 6;

		/*
		 * check collision
		 */
		if (touchesPlayer(i)) {

			spawnDebris(xPos[i], yPos[i], 16768512);
			freeSlot(i);

			++currentScore;
			playEffect(12, 100);

		}
	}

	public final void updateKeyItem(final int i) {
		yPos[i] += cosFixed((entityParamA[i] + gameTick << 5) & 0x1ff) >> 6;
		xPos[i] += sinFixed((entityParamA[i] + gameTick << 5) & 0x1ff) >> 6;

		/*
		 * check collision
		 */
		if (touchesPlayer(i)) {

			freeSlot(i);

			keyCollected = true;
			// While keyPauseTicks is non-zero, updatePlayerByMode skips updatePlayer.
			keyPauseTicks = 25;
			startIconFlight((xPos[i] - toFixedPoint(getViewLeft())), (yPos[i] - toFixedPoint(getViewTop())), toFixedPoint(7), toFixedPoint(18), 19);
			playEffect(11, 100);

		}
	}

	public final void updateMainLevelPickup(final int i) {
		yPos[i] += cosFixed((entityParamA[i] + gameTick << 5) & 0x1ff) >> 6;
		xPos[i] += sinFixed((entityParamA[i] + gameTick << 5) & 0x1ff) >> 6;

		/*
		 * check collision
		 */
		if (touchesPlayer(i)) {

			startIconFlight((xPos[i] - toFixedPoint(getViewLeft())), (yPos[i] - toFixedPoint(getViewTop())), toFixedPoint(8), toFixedPoint(10), 23);

			freeSlot(i);

			bonusItemTaken = true;
			playEffect(11, 100);
			pendingAction = 5;

		}
	}

	public final void handleExit(final int i) {

		if (keyCollected) {

			if (touchesPlayer(i)) {

				setPendingOp(66);
				isNewRecord = currentScore > instance.getBestScore(lastSlot);
				instance.setLower(lastSlot, currentScore);

				exitReached = true;

				if (instance.isStoryMode()) {

					instance.setFlag(instance.getLevel());

					pendingAction = instance.getLevel();

				}
			}
		} else if (runningLevel && headingBack) {
			loseLife();
		}

	}

	public final void updateFallingBlock(final int i) {
		if (entityParamByte[i] > 0) {
			/*
			 * shaking
			 */
			if ((((playerY - yPos[i]) < 0) || (velocityY > 0)) &&
					(touchesPlayer(i) ||
							entityParamByte[i] < 8)) { //already activated
				entityParamByte[i]--;
				if (entityParamByte[i] == 0) {
					setCollision(0, entityParamA[i], entityParamB[i]);
					// From here on, entityParamA holds the tick when the fall began, so the fall speed
					// grows with elapsed ticks. Three ticks later it moves 9000 per tick.
					entityParamA[i] = gameTick;
					playEffect(16, 100);
				}
			}
		} else {

			/*
			 * check if hit ground
			 */
			if (hitsSolidTile(i, 0, 0, false, true)) {
				spawnSparks(xPos[i], yPos[i] + (getEntityHeight(i) >> 1), 256, 7);
				freeSlot(i);

				playEffect(17, 100);

			}
			yPos[i] += 3000 * (gameTick - entityParamA[i]);
		}

	}

	public final void tryEnterDoor(final int e) {
		if (touchesPlayer(e)) {

			int z = toFixedPoint(verticalDir(getDirectionMask(false) | forcedDirections));
			instance.setState(entityParamByte[e]);
			if (z < 0) {

				if (!instance.isFlagSet(entityParamByte[e])) {

					setPendingOp(65);
				} else {

					hintTextId = 75 + 16;
					hintTitleId = 18;
					setPendingOp(69);
				}
			}
		}
	}

	public final void tryUseExit(final int e) {
		if (touchesPlayer(e) && toFixedPoint(verticalDir(getDirectionMask(false) | forcedDirections)) < 0) {

			if (instance.areAllFlagsSet()) {

				setPendingOp(66);
			} else {
				hintTextId = 75 + 17;
				hintTitleId = 18;
				setPendingOp(69);
			}
		}
	}

	public final void updateTimedTrap(final int e) {
		// Integer.MIN_VALUE marks an entity that is always active. Any other entityParamA value staggers
		// the 40-tick cycle by 3 ticks per unit.
		if (entityParamA[e] != Integer.MIN_VALUE) {
			/*
			 * state -> entityParamByte
			 */
			if (((gameTick - (entityParamA[e] * 3)) % 40) == 0) { //activates every 40 ticks
				// After a trigger, entityParamByte stays 1 and collisions are checked on that tick
				// and the next four. On the fifth tick entityParamB drops from 3 to 2 and clears
				// it.
				entityParamB[e] = (7);
				entityParamByte[e] = 0x1;

				playEffect(15, 100);

			}
		} else {
			entityParamByte[e] = 0x1;
		}
		if (entityParamByte[e] == 0x1) {
			if (touchesPlayer(e)) {
				loseLife();
			}
		}

		if (entityParamB[e] > 0) {
			--entityParamB[e];
		}
		if (entityParamB[e] < 3) {
			entityParamByte[e] = 0;
		}
	}

	public final void updatePatrol(final int e) {
		xPos[e] += (entityParamByte[e] == 0x1 ? 1 : -1) * 3000;
		//check borders
		int num = entityParamC[e];
		// -1 means no rail: the entity never turns. Otherwise it reverses only after passing the
		// pixel centre of the first or last rail tile.
		if (num != -1) {
			int limit1 = railFirstColumn[num] * 16 + 8;
			int limit2 = railLastColumn[num] * 16 + 8;

			int left = fromFixedPoint(xPos[e]);
			if (left < limit1) {
				entityParamByte[e] = 0x1;
			}
			if (left > limit2) {
				entityParamByte[e] = 0;
			}
		}
		if (touchesPlayer(e)) {
			loseLife();
		}
	}

	public final void updateOrbiter(final int e) {
		int tpi = sinFixed((gameTick * 10)) >> 10;
		int xCenter = entityParamA[e];
		int yCenter = entityParamB[e];
		int radius = entityParamC[e];

		xPos[e] = xCenter + fixedMul(radius, sinFixed(tpi) >> 4);
		yPos[e] = yCenter + fixedMul(radius, cosFixed(tpi) >> 4);
		if (touchesPlayer(e)) {
			loseLife();
		}
	}


	public final void updateWalkerEnemy(int index) {
		int toPlayerX = xPos[index] - playerX;
		if (abs(toPlayerX) < 600000 && entityParamByte[index] == 0 && behavior[index] != 4) {
			// entityParamA holds the walk direction here, 1 for +x and 0 for -x. The walker turns when a
			// wall is a quarter width ahead or there is no ground one unit ahead.
			boolean blocked3 = hitsSolidTile(index, (entityParamA[index] == 1) ? (getEntityWidth(index) >> 2) : (-(getEntityWidth(index) >> 2)), 0, false, false);
			boolean groundAhead = hitsSolidTile(index, (entityParamA[index] == 1) ? 1 : -1, 3, true, true);
			if (blocked3 || !groundAhead) {
				entityParamA[index] = 1 - entityParamA[index];
				setEntityState(index, (byte) 0);
			} else if (behavior[index] == 0 || behavior[index] == 1) {
				setEntityState(index, (byte) 2);
			}
			int oldDirection = entityParamA[index];
			int spd = 2;
			int toPlayerY = yPos[index] - playerY;
			if (abs(toPlayerX) < 300000 && abs(toPlayerY) < 150000) {
				if (toPlayerX < 0) {
					entityParamA[index] = 1;
				} else {
					entityParamA[index] = 0;
				}
				spd = 3;
			} else {
				int zone = entityParamC[index];
				if (zone != -1) {
					int current = clampValue(0, fromFixedPoint(xPos[index]) / 16);
					if (current < railFirstColumn[zone]) {
						entityParamA[index] = 1;
					}
					if (current > railLastColumn[zone]) {
						entityParamA[index] = 0;
					}
				}
			}
			// A tick in which the direction changed does not move the walker, so each turn costs
			// one frame.
			if (oldDirection == entityParamA[index]) {
				xPos[index] += ((entityParamA[index] == 1) ? 1 : -1) * 2000 * spd;
			}
			if (touchesPlayer(index)) {
				setEntityState(index, (byte) 1);
				entityParamByte[index] = 15;
			}
		}
		// The attack counter starts at 15. At 11 a type-27 shell is spawned facing the same way,
		// and the counter then skips to 10. If no slot is free it stays at 11 and retries every
		// tick.
		if (entityParamByte[index] > 0) {
			if (entityParamByte[index] == 11) {
				int n3 = allocEntity((byte) 27, xPos[index], yPos[index]);
				if (n3 != -1) {
					entityParamA[n3] = entityParamA[index];
					entityParamByte[index] = 10;
				}
			} else if (entityParamByte[index] > 0) {
				--entityParamByte[index];
			}
		}
		if (touchesPlayer(index) && !runningLevel && playerState == 1) {
			spawnDefeatedEnemy(xPos[index], yPos[index], 5, entityParamA[index]);
			freeSlot(index);
			spawnSparks(xPos[index], yPos[index], 256, 5);
		}
	}

	public final void advanceShell(int i) {
		int i2 = entityParamA[i] == 0 ? -1 : 1;
		// entityParamB remembers the start x on the first tick, with 0 meaning not yet recorded.
		// At 10000 per tick the shell passes the 50000 limit and is freed on its 6th tick.
		if (entityParamB[i] == 0) {
			entityParamB[i] = xPos[i];
		}
		xPos[i] += i2 * 10000;
		if (touchesPlayer(i)) {
			freeSlot(i);
			loseLife();
		}
		if (abs(entityParamB[i] - xPos[i]) > 50000) {
			freeSlot(i);
			return;
		}
	}

	public final void updateShooterEnemy(int index) {
		int direction = 0;
		int dX = xPos[index] - playerX;
		int dY = yPos[index] - playerY;
		if (dX > 0) {
			direction = 0;
			entityParamByte[index] = 0;
		} else {
			direction = 1;
			entityParamByte[index] = 1;
		}
		// entityParamByte mirrors the facing: 0 when the player is to the left, 1 when to the right.
		if (abs(dX) < 330000 && abs(dY) < 200000 && behavior[index] != 4) {
			if (entityParamA[index] < 1) {
				// The projectile spawns 50000 ahead and a third of the height up, with ±25000
				// horizontal speed and -2800 vertical speed. updateDropper then adds 375 to the
				// vertical speed every tick.
				int slot = allocEntity((byte) 7, xPos[index] + ((direction != 0) ? 50000 : -50000), yPos[index] - getEntityHeight(index) / 3);
				if (slot != -1) {
					entityParamA[slot] = ((direction != 0) ? 25000 : -25000);
					entityParamB[slot] = -2800;
				}
				setEntityState(index, (byte) 2);
				// This reloads 55 ticks after each shot; below 13 the shooter shows state 1 as a
				// warning.
				entityParamA[index] = 55;
				playEffect(18, 100);
			} else if (entityParamA[index] < 13) {
				setEntityState(index, (byte) 1);
			}
			if (entityParamA[index] > 0) {
				--entityParamA[index];
			}
			if (touchesPlayer(index)) {
				if (!runningLevel && playerState == 1) {
					spawnDefeatedEnemy(xPos[index], yPos[index], 6, entityParamByte[index]);
					freeSlot(index);
					spawnSparks(xPos[index], yPos[index], 256, 5);
				} else {
					loseLife();
				}
			}
		}
	}

	public final void updateBoss(int index) {
		int direction = 0;
		int dX = xPos[index] - playerX;
		int dY = yPos[index] - playerY;
		if (dX > 0) {
			direction = 0;
			entityParamByte[index] = 0;
		} else {
			direction = 1;
			entityParamByte[index] = 1;
		}
		// n4 is the launch speed, growing with horizontal distance (200000 away gives 10000), and
		// n3 is the minimum firing range. With the player to the right and currentAnim 1, facing
		// away multiplies speed by 2.5 (to 25000), and facing toward divides it by 2.5 (to 4000)
		// while raising the minimum range to 300000.
		int n3 = 120000;
		int n4 = abs(xPos[index] - playerX) / 20;
		if (direction != 0 && currentAnim == 1) {
			if (facingRight) {
				n4 = n4 * 5 / 2;
			} else {
				n4 = n4 / 5 * 2;
				n3 = n3 * 5 / 2;
			}
		}
		if (abs(dX) < 400000 && abs(dX) > n3 && abs(dY) < 300000) {
			if (entityParamA[index] < 25 && behavior[index] == 0) {
				setEntityState(index, (byte) 2);
			}
			if (entityParamA[index] < 1) {
				int n5 = allocEntity((byte) 20, xPos[index], yPos[index] - (getEntityHeight(index) >> 1));
				if (n5 != -1) {
					entityParamA[n5] = ((direction != 0) ? (sinFixed(180) >> 4) : (-sinFixed(180) >> 4));
					entityParamB[n5] = cosFixed(180) >> 4;
					entityParamA[n5] = fixedMul(n4, entityParamA[n5]);
					// Fuse for the flyer: updateFlyer checks it before decrementing, so the
					// projectile explodes on its 42nd update.
					entityParamC[n5] = 40;
					entityAnimStart[n5] = 262144;
					entityParamByte[n5] = ((direction != 0) ? (byte) -128 : (byte) 127);
				}
				entityParamA[index] = 50;
				setEntityState(index, (byte) 1);
			}
			if (entityParamA[index] > 0) {
				--entityParamA[index];
			}
		} else if (entityParamA[index] > 8) {
			--entityParamA[index];
		}
		if (touchesPlayer(index)) {
			if (!runningLevel && playerState == 1) {
				spawnDefeatedEnemy(xPos[index], yPos[index], 19, entityParamByte[index]);
				freeSlot(index);
				spawnSparks(xPos[index], yPos[index], 256, 5);
			} else {
				loseLife();
			}
		}
	}

	public final void updateDropper(int index) {
		if (hitsSolidTile(index, 0, 0, false, true)) {
			if (entityParamByte[index] == 0) {
				spawnSparks(xPos[index], yPos[index], 256, 5);
			}
			// Once on solid ground, entityParamByte counts ticks since landing. The edge effect is
			// drawn only on the first of these ticks, and the slot is freed after 31 of them.
			++entityParamByte[index];
		} else if (entityParamByte[index] == 0) {
			xPos[index] += entityParamA[index];
			yPos[index] += entityParamB[index];
			entityParamB[index] += 375;
			if (touchesPlayer(index)) {
				freeSlot(index);
				loseLife();
			}
		}
		if (entityParamByte[index] > 30) {
			freeSlot(index);
		}
	}

	public final void updateFlyer(int index) {
		xPos[index] += entityParamA[index];
		if (entityParamA[index] < 0) {
			int tile = getCollision(fromFixedPoint(xPos[index]) / 16, fromFixedPoint(yPos[index]) / 16);
			if (isSet(tile)) {
				// On a side hit the flyer reverses, steps back by the new velocity to leave the
				// tile, and halves its speed.
				entityParamA[index] = -entityParamA[index];
				xPos[index] += entityParamA[index];
				entityParamA[index] >>= 1;
				entityParamByte[index] = (byte) ElapsedTimer.nextRandom();
			}
		} else if (entityParamA[index] > 0) {
			int tile2 = getCollision(fromFixedPoint(xPos[index]) / 16, fromFixedPoint(yPos[index]) / 16);
			if (isSet(tile2)) {
				entityParamA[index] = -entityParamA[index];
				xPos[index] += entityParamA[index];
				entityParamA[index] >>= 1;
				entityParamByte[index] = (byte) ElapsedTimer.nextRandom();
			}
		}
		yPos[index] += entityParamB[index];
		if (entityParamB[index] > 0) {
			int tileX = fromFixedPoint(xPos[index]) / 16;
			int tileY = fromFixedPoint(yPos[index]) / 16;
			if (isSet(getCollision(tileX, tileY))) {
				entityParamB[index] = -entityParamB[index];
				if (abs(entityParamB[index]) < 5000) {
					entityParamB[index] = 0;
				}
				// On landing the flyer is snapped to the top of the tile row. It bounces with a
				// quarter of the reversed speed, or stops once that speed is under 5000, and loses
				// a quarter of its horizontal speed.
				yPos[index] = toFixedPoint(tileY * 16) + (entityParamB[index] >> 1);
				entityParamB[index] >>= 2;
				entityParamA[index] -= entityParamA[index] >> 2;
				entityParamByte[index] = (byte) ElapsedTimer.nextRandom();
			}
		}
		entityParamB[index] += 1500;
		// fuse ran out: blast the player and nearby enemies
		if (entityParamC[index] < 0) {
			if (distanceTo(playerX, playerY, index) < 80000) {
				loseLife();
			}
			for (int i = 0; i < 200; ++i) {
				if (entityType[i] != -1) {
					switch (entityType[i]) {
						case 17: {
							if (distanceTo(xPos[i], yPos[i], index) < 80000) {
								freeSlot(i);
								break;
							}
							break;
						}
						case 19: {
							if (distanceTo(xPos[i], yPos[i], index) < 80000) {
								spawnDefeatedEnemy(xPos[i], yPos[i], 19, entityParamByte[i]);
								freeSlot(i);
								break;
							}
							break;
						}
						case 5: {
							if (distanceTo(xPos[i], yPos[i], index) < 80000) {
								spawnDefeatedEnemy(xPos[i], yPos[i], 5, entityParamA[i]);
								freeSlot(i);
								break;
							}
							break;
						}
						case 6: {
							if (distanceTo(xPos[i], yPos[i], index) < 80000) {
								spawnDefeatedEnemy(xPos[i], yPos[i], 6, entityParamByte[i]);
								freeSlot(i);
								break;
							}
							break;
						}
					}
				}
			}
			spawnBurstWithShake(xPos[index], yPos[index]);
			playEffect(9, 100);
			freeSlot(index);
		}
		--entityParamC[index];
	}

	public final void updateChaser(int i) {
		int n2 = xPos[i] - playerX;
		// entityParamB acts as hit points. At 3 or fewer the chaser stops moving and only counts
		// down until it is freed.
		if (abs(n2) <= 210000 && entityParamB[i] >= 4) {
			// The sound delay scales linearly with distance over 0..1024; a chaser 105000 away
			// gives 512.
			beamPhase = (abs(n2) << 10) / 210000;
			if (isSet(getCollision(fromFixedPoint(xPos[i]) / 16, fromFixedPoint(yPos[i]) / 16))) {
				--entityParamB[i];
				spawnSparks(xPos[i], yPos[i], 256, 5);
				playEffect(8, 100);
			} else {
				xPos[i] += entityParamA[i];
			}
			// entityParamByte limits the chaser to one enemy hit. It returns after that hit, so
			// later slots are not checked this tick.
			if (entityParamByte[i] == 0) {
				for (int j = 0; j < 200; ++j) {
					switch (entityType[j]) {
						case 5: {
							if (entitiesOverlap(i, j)) {
								setEntityState(j, (byte) 4);
								--entityParamB[j];
								if (entityParamB[j] < 1) {
									spawnDefeatedEnemy(xPos[j], yPos[j], 5, entityParamA[j]);
									freeSlot(j);
									playEffect(8, 100);
								} else {
									playEffect(8, 100);
								}
								entityParamByte[i] = 1;
								spawnSparks(xPos[j], yPos[j], 256, 5);
								entityParamC[i] = 100;
								return;
							}
							break;
						}
						case 6: {
							if (entitiesOverlap(i, j)) {
								setEntityState(j, (byte) 4);
								--entityParamB[j];
								if (entityParamB[j] < 1) {
									spawnDefeatedEnemy(xPos[j], yPos[j], 6, entityParamByte[j]);
									freeSlot(j);
									playEffect(8, 100);
								} else {
									playEffect(8, 100);
								}
								entityParamByte[i] = 1;
								spawnSparks(xPos[j], yPos[j], 256, 5);
								entityParamC[i] = 100;
								return;
							}
							break;
						}
						case 19: {
							if (entitiesOverlap(i, j)) {
								--entityParamB[j];
								if (entityParamB[j] < 1) {
									freeSlot(j);
									spawnDefeatedEnemy(xPos[j], yPos[j], 19, entityParamByte[j]);
									playEffect(8, 100);
								} else {
									playEffect(8, 100);
								}
								entityParamByte[i] = 1;
								spawnSparks(xPos[j], yPos[j], 256, 5);
								entityParamC[i] = 100;
								return;
							}
							break;
						}
					}
				}
			}
		} else {
			--entityParamB[i];
			if (entityParamB[i] < 1) {
				freeSlot(i);
			}
			if (entityParamB[i] == 3 && entityParamC[i] != 100) {
				playEffect(8, 100);
			}
		}
	}

	public final void updateLauncher(int index) {
		// Distance is measured from the scroll anchor anchorX, not from playerX. The launcher
		// arms at 200000 and triggers at 100000, but only while it is above the player.
		int abde = abs(xPos[index] - anchorX);
		int dY = yPos[index] - playerY;
		if (dY < 0 && abs(dY) < 300000) {
			if (abde < 200000 && entityParamByte[index] == 0) {
				entityParamByte[index] = 1;
			}
			if (abde < 100000 && entityParamByte[index] == 1) {
				entityParamByte[index] = 2;
				entityParamA[index] = gameTick;
			}
		}
		if (entityParamByte[index] == 2) {
			// The fall speed grows with the frames elapsed since triggering, so the launcher
			// accelerates each tick.
			yPos[index] += 3000 * (gameTick - entityParamA[index]);
			if (hitsSolidTile(index, 0, 0, false, true)) {
				spawnSparks(xPos[index], yPos[index] + (getEntityHeight(index) >> 1), 256, 5);
				freeSlot(index);
				return;
			}
		}
		if (touchesPlayer(index)) {
			loseLife();
		}
	}

	public final void updateObjects() {
		int count2 = 0;
		int n3 = 0;
		for (int i = 0; i < 200; ++i) {
			if (entityType[i] != -1) {
				++n3;
				entityActive[i] = false;
				boolean b = false;
				// Entities outside the map are always freed. Those more than 256 pixels from the
				// camera are skipped for this tick, and freed only when isSolid is true.
				if (!isInsideMap(i)) {
					freeSlot(i);
					b = true;
				} else if (xPos[i] < cameraX - toFixedPoint(256) || xPos[i] > cameraX + toFixedPoint(256)) {
					if (isSolid(i)) {
						freeSlot(i);
					}
					b = true;
				} else if (yPos[i] < cameraCenterY - toFixedPoint(256) || yPos[i] > cameraCenterY + toFixedPoint(256)) {
					if (isSolid(i)) {
						freeSlot(i);
					}
					b = true;
				}
				if (!b) {
					++count2;
					// This choice picks which of two handler sets runs for types 1, 3, 4, 9 and
					// 26; the shared switch below runs in both cases.
					if (!runningLevel) {
						switch (entityType[i]) {
							case 4: {
								tryUseExit(i);
								break;
							}
							case 9: {
								tryEnterDoor(i);
								break;
							}
							case 26: {
								updateMainLevelPickup(i);
								break;
							}
						}
					} else {
						switch (entityType[i]) {
							case 1: {
								updateCoin(i);
								break;
							}
							case 3: {
								updateKeyItem(i);
								break;
							}
							case 4: {
								handleExit(i);
								break;
							}
						}
					}
					switch (entityType[i]) {
						case 2: {
							updateLauncher(i);
							break;
						}
						case 5: {
							updateWalkerEnemy(i);
							break;
						}
						case 6: {
							updateShooterEnemy(i);
							break;
						}
						case 7: {
							updateDropper(i);
							break;
						}
						case 8: {
							updateChaser(i);
							break;
						}
						case 11: {
							updateFallingBlock(i);
							break;
						}
						case 16: {
							updateOrbiter(i);
							break;
						}
						case 17: {
							updatePatrol(i);
							break;
						}
						case 18: {
							updateTimedTrap(i);
							break;
						}
						case 19: {
							updateBoss(i);
							break;
						}
						case 20: {
							updateFlyer(i);
							break;
						}
						case 27: {
							advanceShell(i);
							break;
						}
					}
					// entityActive was cleared above, so it is true only for entities updated this
					// tick.
					entityActive[i] = isNearCamera(i);
				}
			}
		}
	}

	public final void resetState() {
		keyCollected = false;
		headingBack = false;
		coinTotal = 0;
		currentScore = 0;
		keyPauseTicks = 0;
		iconFlying = false;
	}

	public final void saveScore() {
		setUpper(lastSlot, coinTotal);
	}

	public final void updatePlayer() {
		boolean jumping = false;
		// While currentAnim is 4 all input is ignored.
		int mask = getDirectionMask(false) | forcedDirections;
		if (currentAnim == 4) {
			mask = 0;
		}
		int direction = horizontalDir(mask) * 2000;
		int vert = (verticalDir(mask) * 2000 >> 1);
		ceilingAbove = hitsCeiling();
		// These hold the position from before this tick's movement.
		prevPlayerX = playerX;
		prevPlayerY = playerY;
		if (vert == 0) {
			verticalReleased = true;
		}
		int dirSign = facingRight ? 1 : -1;
		if (playerState == 2) {
			if (currentAnim != 4) {
				if (stance == 1) {
					velocityX = dirSign * 2000 * 5;
				}
				if (stance == 2) {
					velocityX = dirSign * 2000 * 7;
				}
			}
			if (vert < 0 && !ceilingAbove) {
				playerState = 1;
				if (stance == 2) {
					// Input of -1 gives vert -1000, so the jump starts at -22000, or -33000 from
					// stance 2. Gravity of 3000 per tick brings it to zero after about 8 ticks.
					velocityY = vert * 33;
				} else {
					velocityY = vert * 22;
				}
				stance = 1;
				velocityX = 2000 * dirSign * 7;
				setAnimation((byte) 3);
				playEffect(13, 100);
			} else if (stance == 1) {
				if (direction > 0) {
					int ledgeRight = anchorX + toFixedPoint(screenWidth >> 1);
					if (facingRight || (!facingRight && playerX < ledgeRight)) {
						velocityX += direction * 3;
						if (!facingRight) {
							velocityX = 0;
							jumping = true;
						}
					}
				} else if (direction < 0) {
					int ledgeLeft = anchorX - toFixedPoint(screenWidth >> 1);
					if (!facingRight || (facingRight && playerX > ledgeLeft)) {
						velocityX += direction * 3;
						if (facingRight) {
							velocityX = 0;
							jumping = true;
						}
					}
				}
			}
		} else {
			cameraOffsetY += 64000;
		}
		if (vert > 0 && verticalReleased) {
			if (playerState == 2) {
				// Operator precedence makes this (runnerHeight - runnerCrouchHeight) >> 1. stance 1
				// measures the body with runnerHeight and stance 2 with runnerCrouchHeight, so
				// shifting by half the difference keeps the bottom edge in place when the phase
				// changes on the ground.
				playerY += runnerHeight - runnerCrouchHeight >> 1;
			}
			crouchTimer = 12;
			stance = 2;
			playerState = 1;
			verticalReleased = false;
			setAnimation((byte) 2);
		}
		if (crouchTimer > 0)
			--crouchTimer;
		if (crouchTimer == 0 && stance == 2 && playerState == 2 && !ceilingAbove) {
			stance = 1;
			// This undoes the shift applied when stance became 2, so it must stay equal and
			// opposite to that one.
			playerY -= runnerHeight - runnerCrouchHeight >> 1;
			setAnimation((byte) 1);
		}
		playerY += velocityY;
		boolean blockedX = false;
		if (velocityY < 0) {
			blockedX = isBlockedHorizontally(true);
		}
		if (blockedX && playerState == 1) {
			if (velocityY < 0) {
				velocityY = -velocityY >> 1;
			}
			// After a head bump the player is placed just below row rowFirst, offset by half
			// of the current body height.
			playerY = (rowFirst + 1) * toFixedPoint(16) + (stance == 1 ? runnerHeight >> 1 : runnerCrouchHeight >> 1);
		}
		velocityY += 3000;
		playerX += velocityX;
		if (!hitWall() && currentAnim == 0 && !jumping) {
			setAnimation((byte) 1);
		}
		if (currentAnim == 1 && jumping) {
			setAnimation((byte) 0);
		}
		if (velocityY > 0) {
			if (isBlockedHorizontally(false)) {
				if (playerState != 2 && stance != 2) {
					playEffect(14, 100);
				}
				if (playerState != 2 && (stance != 2 || (gameTick - animStartTick & 1) == 0)) {
					int x = playerX;
					int y = playerY + (runnerHeight >> 1) - (runnerHeight >> 4) - ((stance == 2) ? (runnerHeight >> 2) : 0);
					spawnExplosion(x, y, 192 + randomBelow(64), 3);
				}
				playerState = 2;
				velocityY = 0;
				velocityX = 0;
				// On landing the feet are snapped to the top of row rowLast.
				playerY = rowLast * toFixedPoint(16) - (stance == 1 ? runnerHeight >> 1 : runnerCrouchHeight >> 1);
				if (currentAnim == 3) {
					setAnimation((byte) 1);
				}
			} else {
				if (playerState == 2 && stance != 2) {
					setAnimation((byte) 3);
				}
				playerState = 1;
			}
		}
		checkSpikes();
		cameraOffsetY -= fixedMul(cameraOffsetY, 2048);
		updateCamera(anchorX, playerY + cameraOffsetY, 64, 64);
	}

	public final boolean hitWall() {
		boolean blocked1 = isBlockedVertically(true);
		boolean blocked2 = isBlockedVertically(false);
		if (blocked1 && velocityX < 0) {
			// The player is pushed one unit clear of the wall column, and only when moving toward
			// that wall.
			playerX = colLast * toFixedPoint(16) + (runnerWidth >> 1) + 1;
			if (currentAnim == 1) {
				setAnimation((byte) 0);
			}
		}
		if (blocked2 && velocityX > 0) {
			playerX = colLast * toFixedPoint(16) - (runnerWidth >> 1) - 1;
			if (currentAnim == 1) {
				setAnimation((byte) 0);
			}
		}
		return blocked1 || blocked2;
	}

	public final void pressFire() {
		setPendingOp(67);
	}

	public final void updateRunningWorld() {
		// Entities update against the anchor from the previous tick, before it moves below.
		updateObjects();
		int dirSign = facingRight ? 1 : -1;
		if (playerState != 0 && keyPauseTicks == 0 && (playerState != 1 || velocityX != 0)) {
			// The anchor scrolls 10000 per tick in the facing direction, paused while keyPauseTicks counts
			// down, and is clamped to [minCameraX, maxCameraX].
			anchorX += 10000 * dirSign;
			anchorX = clamp(anchorX, minCameraX, maxCameraX);
		}
		int ledge = toFixedPoint(32);
		if (keyPauseTicks > 0) {
			--keyPauseTicks;
		}
		if (!headingBack) {
			if (playerX > anchorX - ledge) {
				anchorX = playerX + ledge;
			}
			if ((keyCollected && keyPauseTicks == 0) || colFirst >= mapColumns - 2) {
				facingRight = false;
				if (velocityX > 0) {
					velocityX = 0;
				}
			}
		} else if (playerX < anchorX + ledge) {
			anchorX = playerX - ledge;
		}
		if (!facingRight && playerX < cameraX + ledge) {
			// Once the player gets back near the left camera edge, headingBack is latched and never
			// cleared here; it reverses which side the anchor trails on.
			headingBack = true;
		}
		if (shieldActive) {
			if (headingBack) {
				anchorX = playerX - minCameraX;
			} else {
				anchorX = playerX + minCameraX;
			}
		}
		// If the player falls more than half a screen plus two body widths behind the anchor, a
		// life is lost.
		if (abs(playerX - anchorX) > toFixedPoint(screenWidth >> 1) + (runnerWidth << 1)) {
			loseLife();
		}
	}

	// each slot packs two 16-bit scores: upper half and lower (best) half
	public void setUpper(int slot, int score) {
		// Only the upper half is replaced; the best score in the lower 16 bits is carried over.
		// For example, slot 0x00050003 with score 9 becomes 0x00090003.
		slotScores[slot] = (score << 16 | getBestScore(slot));
	}

	/**
	 * The stored best only ever rises: an equal or lower score returns early with allCoinsFound
	 * cleared. allCoinsFound is set only when the new best equals the slot's upper-half score.
	 */
	public void setLower(int slot, int score) {
		allCoinsFound = false;
		if (getBestScore(slot) >= score) {
			return;
		}
		if (getSlotScore(slot) == score) {
			allCoinsFound = true;
		}
		slotScores[slot] = ((slotScores[slot] & 0xFFFF0000) | score);
	}

	public int getSlotScore(int slot) {
		// This is a signed shift, so an upper half of 0x8000 or more reads back as negative.
		return slotScores[slot] >> 16;
	}

	public int getBestScore(int i) {
		return slotScores[i] & 0xFFFF;
	}

	public final void drawEffects() {
		if (beamOffsetX == null) {
			// These tables are built once on first use and kept for later calls.
			beamOffsetX = new int[][]{{-8, -47, -76, -63}, {14, -23, -60, -95}, {59, 55, 0, -51}, {32, 70, 76, 18}, {25, 89, 136, 207}, {12, 70, 127, 179}};
			beamOffsetY = new int[][]{{-34, -40, -8, 26}, {-27, -47, -28, -3}, {-14, -42, -41, -31}, {-3, -21, -53, -49}, {-14, -14, -10, -12}, {-29, -31, 0, 5}};
		}
		int n = pendingAction;
		if (n > 0) {
			// The effect width is 8 + 15 + 11·(n-1) pixels: 23 for n = 1 and 45 for n = 3.
			startIconFlight(playerX - toFixedPoint(getViewLeft()), playerY - toFixedPoint(getViewTop()), toFixedPoint(8 + (15 + 11 * (n - 1))), toFixedPoint(10), 19);
		} else {
			iconFlying = false;
		}
		if (instance.currentEpisode > 0) {
			bonusItemTaken = true;
		}
	}

	public final void resetFlags() {
		targetIndex = -1;
		isSwinging = false;
		facingRight = respawnFacingRight;
	}

	public final void updateTargets() {
		ropeOriginX = playerX + (facingRight ? 2000 : -2000);
		// The target point is 2000 ahead in the facing direction and 45000 above the player.
		ropeOriginY = playerY - (45000);
	}

	// Plays a sound effect; startSound leaves it silent while effects are off.
	public static final void playEffect(int soundId, int priority) {
		playSound(soundId, 1, priority);
	}

    public final void runAction()
    {
    }

    public final void resetPlayerMotion()
    {
        bonusItemTaken = bonusItemSaved;
        playerState = 1;
        isSwinging = false;
        targetIndex = -1;
        setPendingOp(67);
    }

    public final void updateTracking(int pressed)
    {
        // Tracking starts with beamPhase at 1023, and each call takes 200 off it. So calls one
        // to five only re-aim, and the rope physics starts on the sixth call, when the value
        // reaches -177.
        beamPhase -= 200;
        if (targetIndex != -1)
        {
            if (beamPhase < 0)
            {
                // A ropeLength of 0 is the mark set when a target is grabbed. The rope length is
                // taken once, from the distance at that moment.
                if (ropeLength == 0)
                {
                    int dx = xPos[targetIndex] - ropeOriginX;
                    int dy = yPos[targetIndex] - ropeOriginY;
                    ropeLength = fixedSqrt(fixedMul(dx, dx) + fixedMul(dy, dy));
                }

                // autoReelSteps is 10 when the grab began from any state other than 1. The rope then
                // shortens by 6000 on each of the next ten calls before player input counts.
                if (autoReelSteps > 0)
                {
                    ropeLength -= 6000;
                    autoReelSteps--;
                    reelingIn = true;
                } else
                {
                    // Pulling up reels in only while the rope is longer than 35000, which is also
                    // the floor enforced below.
                    if (pressed < 0 && ropeLength > 35000)
                    {
                        reelingIn = true;
                        ropeLength -= 6000;
                    } else
                        reelingIn = false;

                    // Pushing down lets go of the target and starts the fall animation.
                    if (pressed > 0)
                    {
                        playerState = 1;
                        targetIndex = -1;
                        setAnimation((byte)9);
                        return;
                    }
                }
                if (ropeLength < 35000)
                    ropeLength = 35000;

                int dx = xPos[targetIndex] - ropeOriginX;
                int dy = yPos[targetIndex] - ropeOriginY;
                int dist = fixedSqrt(fixedMul(dx, dx) + fixedMul(dy, dy));

                // A zero distance would make the divisor of fixedDiv zero.
                if (dist == 0)
                    dist = 1;

                // frac is how far the current distance is past the rope length, as a share of that
                // distance. It turns negative when the rope is slack, so the pull works both
                // inward and outward.
                int frac =  fixedDiv(dist - ropeLength, dist);
                // Multiplying by 256 and shifting right by 10 scales the pull to a quarter of its
                // strength.
                frac = (256 * frac) >> 10;
                velocityX += fixedMul(dx, frac);
                velocityY += fixedMul(dy, frac);
                velocityX -= fixedMul(velocityX, 256);
                velocityY -= fixedMul(velocityY, 1024);
                // Gravity is applied here because updateTetheredPlayer skips it while playerState is 3.
                velocityY += 3000;
            } else
            {
                aimAngle = angleOf(packLongs(ropeOriginX - xPos[targetIndex],
                        ropeOriginY - yPos[targetIndex]));
            }
        }
    }

    public final void updateTetheredPlayer()
    {
        int a3;
        int a4;
        int jumpDir = getDirectionMask(false);
        jumpDir |= forcedDirections;

        if (!isFirePressed() && !isAttacking)
            fireReleased = true;

        if (currentAnim == 4)
        {
            jumpDir = 0;
            fireReleased = false;
            isSwinging = false;
        }
        int lr = horizontalDir(jumpDir) * 2400;
        int ud = verticalDir(jumpDir) * 2400 >> 1;
        ceilingAbove = hitsCeiling();
        prevPlayerX = playerX;
        prevPlayerY = playerY;
        if (ud == 0)
            verticalReleased = true;
        if (lr == 0)
            awaitSideRelease = false;

        // walking / flipping
        if (playerState == 2)
        {
            int next = 0;

            if (lr != 0 && !isSwinging)
            {
                if (lr > 0)
                    facingRight = true;
                else
                    facingRight = false;

                // Standing up from a crouch lifts playerY by half the height difference so the
                // feet stay on the floor.
                if (stance == 2)
                    playerY -= (ropeHeight - ropeCrouchHeight) >> 1;

                stance = 1;
                velocityX = lr * 4;
                setAnimation((byte)1);
                next = 1;
            } else if (stance != 2 && !isSwinging)
            {
                setAnimation((byte)0);
            }

            if (ud > 0 && next == 0 && !isSwinging)
            {
                // This is the reverse of standing: crouching lowers the centre by the same
                // half-difference.
                if (stance == 1)
                    playerY += (ropeHeight - ropeCrouchHeight) >> 1;

                crouchTimer = 10;
                stance = 2;
                verticalReleased = false;
                targetIndex = -1;
                setAnimation((byte)2);
            }

            if (ud < 0 && stance == 2)
            {
                stance = 1;
                setAnimation((byte)0);
                verticalReleased = false;
            }
        }

        if (ud < 0 && !isSwinging && stance != 2 && playerState != 3)
        {
            if (verticalReleased)
            {
                int target = findNearestTarget(true);

                if (target != -1)
                {
                    clearKeyPressed(Canvas.LEFT);
                    clearKeyPressed(Canvas.RIGHT);
                    targetIndex = target;
                    aimAngle = angleOf(packLongs(ropeOriginX - xPos[target], ropeOriginY - yPos[target]));
                    stance = 1;
                    setAnimation((byte)6);
                    ropeLength = 0;
                    awaitSideRelease = true;
                    // This sets the aim phase length that updateTracking counts down.
                    beamPhase = 1023;
                    velocityX = 0;
                    velocityY >>= 1;

                    // A grab made while already airborne (state 1) skips the automatic reel-in.
                    if (playerState == 1)
                        autoReelSteps = 0;
                    else
                        autoReelSteps = 10;
                    playerState = 3;
                    playEffect(7, 100);
                }
            }
        }

        if (playerState == 3)
        {
            updateTracking(ud);

            // While hanging, with aiming over, a sideways press throws the player off the target
            // in that direction.
            if (targetIndex != -1 && !awaitSideRelease)
            {
                if (lr > 0)
                {
                    playerState = 1;
                    velocityX = 12000;
                    velocityY = -6000;
                    targetIndex = -1;
                    facingRight = true;
                    setAnimation((byte)9);
                    clearKeyPressed(Canvas.UP);
                } else if (lr < 0)
                {
                    playerState = 1;
                    velocityX = -12000;
                    velocityY = -6000;
                    targetIndex = -1;
                    facingRight = false;
                    setAnimation((byte)9);
                    clearKeyPressed(Canvas.UP);
                }
            }
        }

        if ((isFirePressed() || isAttacking) && playerState == 2 && !isSwinging)
        {
            if (fireReleased)
            {
                if (stance == 2)
                    playerY -= (ropeHeight - ropeCrouchHeight) >> 1;

                stance = 1;
                int index = allocEntity((byte)8, playerX, playerY - 30000);

                if (index != -1)
                {
                    entityParamA[index] = facingRight ? 50000 : -50000;
                    entityParamB[index] = 4;
                    isSwinging = true;
                    setAnimation((byte)5);
                }
                fireReleased = false;
                playEffect(7, 100);
            }
        }
        playerX += velocityX;
        playerY += velocityY;

        // State 3 gets its gravity inside updateTracking instead.
        if (playerState != 3)
            velocityY += 3000;

        // The player is pushed back out of the wall to half the body width plus one unit from the
        // column edge. This stops the next frame from registering the same collision.
        if (velocityX < 0 && isBlockedVertically(true))
            playerX = colLast * toFixedPoint(16) + (runnerWidth >> 1) + 1;

        if (velocityX > 0 && isBlockedVertically(false))
            playerX = colLast * toFixedPoint(16) - (runnerWidth >> 1) - 1;

        // Landing is not checked while the automatic reel-in is still running.
        if (velocityY > 0 && (playerState != 3 || autoReelSteps == 0))
        {
            if (isBlockedHorizontally(false))
            {
                // Landing from a fall (state 1) triggers the impact effect. Walking onto ground
                // does not.
                if (playerState == 1)
                {
                    spawnExplosion(playerX, playerY + (ropeHeight >> 1) - (ropeHeight >> 4), 256, 5);
                    playEffect(14, 100);
                }

                playerState = 2;
                targetIndex = -1;
                velocityY = 0;
                velocityX = 0;
                // The player snaps so the body rests on the landing tile, using the half height
                // that fits standing or crouching.
                playerY = rowLast * toFixedPoint(16) - (stance == 1 ?
                    ropeHeight >> 1 : ropeCrouchHeight >> 1);
            } else
            {
                // Walking off a ledge cuts horizontal speed to a quarter and switches to falling.
                if (playerState == 2)
                {
                    isSwinging = false;
                    velocityX >>= 2;
                    setAnimation((byte)9);
                }

                if (playerState != 3)
                    playerState = 1;
            }
        }
        updateTargets();
        checkSpikes();
        // The hitbox is placed ahead of the facing direction, unless hanging. It is raised when
        // pushing up, lowered when crouched, and shifted by four times the vertical speed.
        a4 = facingRight ? 100000 : -100000;

        if (playerState == 3)
            a4 = 0;

        a3 = stance == 2 ? 100000 : 0;

        if (ud < 0)
            a3 = -80000;

        updateCamera(playerX + a4, playerY + (velocityY << 2) + a3, 40, 40);
        anchorX = playerX + a4;
    }

    public final int findNearestTarget(boolean flipEn)
    {
        int idx = -1;
        int best = 999999;
        boolean df = facingRight;
        boolean df_before = false;

        for (int i = 0; i < 200; i++)
        {
            if (entityType[i] != 10)
                continue;

            int dist = fromFixedPoint(playerX - xPos[i]);
            int dy = fromFixedPoint(playerY - yPos[i]);

            // Only type-10 entities above the player (dy > 0) are candidates, and they must be
            // inside the horizontal and vertical range.
            if (abs(dist) >= fromFixedPoint(120000) || dy <= 0 || abs(dy) >= 160)
                continue;

            int len = isqrt(dist * dist + dy * dy);
            boolean same_dir = false;

            // a target in front of the player takes priority over any behind
            if ((dist > 0 && !df) || (dist < 0 && df))
            {
                df_before = true;
                same_dir = true;
            }

            // Until a target in front has been seen, any nearer target is taken. Taking one from
            // behind turns the player to face it when flipEn is set.
            if (!df_before)
            {
                if (len >= best)
                    continue;
                best = len;
                idx = i;

                if (!same_dir && flipEn)
                    facingRight = !df;
            } else
            {
                // After a target in front has been seen, only nearer targets in front replace the
                // choice, and the facing held at entry is put back.
                if (!same_dir || len >= best)
                    continue;
                best = len;
                idx = i;
                facingRight = df;
            }
            // This runs each time the chosen candidate changes, not once per scan.
            updateTargets();
        }
        return idx;
    }

    public final void setFlag(int battleCount)
    {
        // The flag number is 1-based: flag 1 is bit 0. Flags 1 to 4 fill the nibble that setState
        // keeps.
        episodeProgress |= 1 << (battleCount - 1);
    }

    public final boolean isFlagSet(int flag)
    {
        return (episodeProgress & 1 << (flag - 1)) != 0;
    }

    public final boolean areAllFlagsSet()
    {
        for (int flag = 1; flag < 5; flag++)
        {
            if (!isFlagSet(flag))
                return false;
        }
        return true;
    }

    public final int findNearestMarker(int column, int row)
    {
        int centerX = column * 16 + 8;
        int fixedY = toFixedPoint(row * 16 + 8);
        int fixedX = toFixedPoint(centerX);
        int best = Integer.MAX_VALUE;
        int kind = -1;

        for (int k = 0; k < 200; k++)
        {
            // Markers match only when their x equals the column centre exactly, so they must sit
            // on tile centres.
            if (xPos[k] == fixedX && (entityType[k] == 9 || entityType[k] == 4 || entityType[k] == 29))
            {
                // The distance is measured from the row centre to the marker's centre, which is
                // yPos plus half of tileSize.
                int dist = fixedY - (yPos[k] + (tileSize >> 1));

                if (dist < 0)
                    dist = -dist;

                if (best > dist)
                {
                    switch (entityType[k])
                    {
                        case 4:
                            kind = 0;
                            break;
                        case 9:
                            // Type 9 gives kind entityParamByte + 1, type 29 gives 1 and type 4
                            // gives 0. Callers tell these apart by the low 16 bits.
                            kind = entityParamByte[k] + 1;
                            break;
                        case 29:
                            kind = 1;
                            break;
                        default:
                            break;
                    }
                    best = dist;
                }
            }
        }

        // kind stays -1 only when no marker of types 4, 9 or 29 is in the column.
        if (kind == -1)
            return -1;
        // upper half: distance in tiles, lower half: marker kind
        return fromFixedPoint(best) / 16 << 16 | kind;
    }

    public final void setState(int level)
    {
        // The low 4 bits hold the flags from setFlag and are kept. The level goes in from bit 4
        // up. For example, level 3 with flags 1 and 3 set gives 0x35.
        episodeProgress = episodeProgress & 0xf | (level << 4);
        respawnFacingRight = facingRight;
        goodLuckTimer = 40;
    }

    public final int getLevel()
    {
        // Only 8 bits of level come back, so levels above 255 lose their high bits.
        return (episodeProgress >> 4) & 0xFF;
    }

    public static final void readCheatsProperty()
    {
        String p = instance.getAppProperty("Enable-Cheats");
        // getAppProperty returns null when the attribute is absent. The match is case-sensitive
        // after trimming.
        cheatsEnabled = p != null && "TRUE".equals(p.trim());
    }

    public static final int getLevelTime()
    {
        return instance.sessionTimer.getElapsed();
    }

    public final void startSession()
    {
        hasProgress = true;
        resetLevel(false, false );
    }

    public final void advanceEpisode()
    {
        // This clears both the flags and the level stored in episodeProgress.
        episodeProgress = 0;
        currentEpisode++;

        // bestTime 0 means no time is stored yet. It is replaced only on reaching 4 with a faster
        // time.
        if (currentEpisode == 4 && (elapsedTicks < bestTime || bestTime == 0))
            bestTime = elapsedTicks;
        respawnFacingRight = true;
    }

    public final void tickLevel()
    {
        sessionTimer.update();
        updateTick();
    }

    public final void beginLevel()
    {
        gameTick = 0;
        sessionTimer.start();
        sessionState = 1;
        clearHeldKeys();
        clearPressedKeys();
        onLevelStart();
   }

    public final void suspendAndSave()
    {
        suspendState(true);
    }

    public final void restoreAndExit()
    {
        restoreState(true);
    }

    public final void suspend()
    {
        suspendState(false);
    }

    public final void restore()
    {
        restoreState(false);
    }

    public final void restoreState(boolean exit)
    {
        sessionTimer.start();
        sessionState = 1;
        clearHeldKeys();
        clearPressedKeys();

        if (exit)
            restoreCurrent();
    }

    public final void suspendState(boolean minimize)
    {
        sessionTimer.pause();
        // sessionState is 1 while running, 2 while suspended and 0 after endSession. drawFlyer
        // advances animation only when it is 1.
        sessionState = 2;
        suspendTime = getTimerElapsed();

        if (minimize)
            releaseCurrent();
    }

    public final void endSession()
    {
        // Ticks are added only while mode is 1.
        if (isStoryMode())
            elapsedTicks += gameTick;
        lastSessionTime = sessionTimer.getElapsed();
        sessionTimer.reset();
        sessionState = 0;
        onLevelEnd();
    }

    public final void playDefeatSound()
    {
        releaseCurrent();
        playSound(4, 100, 0);
    }

    public final void playWinSound()
    {
        releaseCurrent();
        playSound(5, 100, 0);
    }

    public final boolean isActive()
    {
        return hasProgress && !isFinishedState();
    }

    public final boolean isIdle()
    {
        return unlockedSlotMask == 0;
    }

    public final boolean isFinishedState()
    {
        return isDemoMode() || currentEpisode == 4;
    }

    public final void initPrompt()
    {
        isMenuOpen = true;
        pendingAction = 0;
        isPaused = false;
    }

    public final void setStateIdle()
    {
        entryMode = 0;
    }

    public final void setStateDone()
    {
        entryMode = 3;
    }

    public final void setStateActive()
    {
        entryMode = 1;
    }

    public final void setStateWaiting()
    {
        pendingAction = 0;
        entryMode = 2;
    }

    public final boolean isStateDone()
    {
        return entryMode == 3;
    }

    public final boolean isNotDone()
    {
        return entryMode != 3;
    }

    public final boolean isStoryMode()
    {
        return entryMode == 1;
    }

    public final boolean isSlotMode()
    {
        return entryMode == 2;
    }

    public final boolean isNotReady()
    {
        return !runningLevel;
    }

    public final boolean isVisibleOrActive()
    {
        return isVisible || settingChanged();
    }

    public static final void renderFrame()
    {
        Graphics g = screenGraphics;
        pushClip(0xF00140L);
        int x0 = 0;
        int x2 = getViewLeft();
        int y1 = getViewTop();
        boolean flag = false;
        // This is the tile row at the bottom of the view. When it is past mapRows, the picture
        // shifts down by half the overflow and is letterboxed. For example, 2 rows over gives 2 *
        // 16 / 2 = 16 pixels.
        int lt = (y1 / 16 + 21) - 1;

        if (lt > mapRows)
        {
            x0 += ((lt - mapRows) * 16) >> 1;
            flag = true;
            g.translate(0, x0);
        }
        drawMapBackground(g);

        if (instance.entryMode == 1)
        {
            g.drawImage(livesIcon, screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0);
            // The count is drawn at y 3 and again at y 4 to thicken it.
            g.drawString((new StringBuffer()).append(lifeCount).append("").toString(),
                    screenWidth / 2 + 3, 3, 0);
            g.drawString((new StringBuffer()).append(lifeCount).append("").toString(),
                    screenWidth / 2 + 3, 4, 0);
            // setState sets this to 40, so the message shows for 40 frames. The counter keeps
            // decreasing after that.
            if (goodLuckTimer-- > 0)
            {
                g.setColor(0xFFD800);
                g.drawString(TextResources.messageTexts[21],
                        screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
        worldOffsetX = x2;
        worldOffsetY = y1 + 8;
        // Everything until the matching translate back is drawn in world coordinates, offset by 8
        // pixels. The two calls must stay paired.
        g.translate(-x2, -y1 - 8);
        preUpdateEntities();
        drawEntitiesBehind();
        instance.paintPlayerByMode(g);
        drawObjects();
        g.translate(x2, y1 + 8);

        if (flag)
        {
            // The letterbox shift is undone first so the black bars land at the real screen edges.
            g.translate(0, -x0);
            g.setColor(0);
            fillRectangle(g, 0, 0, screenWidth, x0);
            fillRectangle(g, 0, screenHeight - x0, screenWidth, x0);
        }

        if (instance.runningLevel == false)
        {
            drawMainLevelHud();
        } else
        {
            drawRunningLevelHud();

            if (instance.isSlotMode())
            {
                setStatusText(getMessage(96));
                replaceFormatArg(textBuffer, 0, Integer.toString(currentScore));
                replaceFormatArg(textBuffer, 1, Integer.toString(coinTotal));
                screenGraphics.translate(0, 0);
                drawAlignedText(0, textBuffer.toString(), Graphics.TOP | Graphics.RIGHT);
                screenGraphics.translate(0, 0);
            }
        }
        popClip();

    }

    public static final void onPauseNoop()
    {
    }

    public static final void drawFadeBars(int level, int opacity)
    {
        // Each bar's height is level scaled by opacity percent. For example, level 80 at 50 gives
        // 40-pixel bars at the top and bottom.
        int myear = level * opacity / 100;
        Graphics g = screenGraphics;
        g.setColor(0);
        fillRectangle(g, 0, 0, screenWidth, myear);
        fillRectangle(g, 0, screenHeight - myear, screenWidth, myear);
    }

    public static final void clearProgress()
    {
    }

    public static final void drawDownMarker()
    {
        Graphics g = screenGraphics;
        g.setColor(0xE9D8AB);
        int off = 0;
        int count = screenWidth - 1;

        // Each row is 2 pixels shorter and 1 pixel further in, which draws a triangle. A width of
        // 176 gives 88 rows.
        while (count >= 0)
        {
            drawLineUnclipped(g, off, off, off + count, off);
            off++;
            count -= 2;
        }
        g.setColor(0);
        drawLineUnclipped(g, 0, 1, screenWidth / 2 - 1, screenHeight - 1);
        drawLineUnclipped(g, screenWidth - 1, 1, screenWidth / 2, screenHeight - 1);
    }

    public static final void drawUpMarker()
    {
        Graphics g = screenGraphics;
        g.setColor(0xE9D8AB);
        int count = screenWidth - 1;
        int off = 0;

        while (count >= 0)
        {
            drawLineUnclipped(g, off, screenHeight - off - 2, off + count, screenHeight - off - 2);
            off++;
            count -= 2;
        }
        g.setColor(0);
        drawLineUnclipped(g, 0, screenHeight - 1, screenWidth, screenHeight - 1);
    }

    public final void drawCheckBoxDark(Graphics g, int x, int y, int w, int h, int value)
    {
        drawButtonFrame(0xE9D8AB, g, x, y, w, h, value);
    }

    public final void drawCheckBoxLight(Graphics g, int x, int y, int w, int h, int value)
    {
        drawButtonFrame(0xFFFFFF, g, x, y, w, h, value);
    }

    public final void drawBarsWhite(Graphics g, int x, int y, int w, int h, int value)
    {
        drawSegmentedBar(0xFFFFFF, g, x, y, w, h, value);
    }

    public final void drawBarsWhiteAlt(Graphics g, int x, int y, int w, int h, int value)
    {
        drawSegmentedBar(0xFFFFFF, g, x, y, w, h, value);
    }

    private void drawSegmentedBar(int color, Graphics g, int x, int y, int w, int h, int value)
    {
        y += 0;
        int count = 4;
        // Integer division can leave up to 3 pixels on the right unused. Each segment also leaves
        // a 1-pixel gap.
        int sw = w / count;
        int sx = x + (count - 1) * sw;
        for (int i = count; i > 0; i--)
        {
            // Segments are numbered 1 to 4 from the left. Segment i is lit when i <= value, so a
            // value of 2 lights the two leftmost and 0 lights none.
            g.setColor((i <= value) ? color : 0x666666);
            fillRectangle(g, sx, y, sw - 1, h - 1);
            sx -= sw;
        }
    }

    private void drawButtonFrame(int color, Graphics g, int x, int y, int w, int h, int pressed)
    {
        y += 0;
        g.setColor(0);
        fillRectangle(g, (x + 2), y + 3, w - 4, h - 5);
        fillRectangle(g, x, y, w + 1, h);
        g.setColor(color);
        drawBorder(g, x, y, w - 1, h - 2);

        // Any non-zero value fills the inside to show the pressed look.
        if (pressed != 0)
            fillRectangle(g, (x + 2), y + 2, w - 4, h - 5);
    }

    public static final void drawProjectile(int i)
    {
        Graphics g = screenGraphics;
        int sx = fromFixedPoint(xPos[i]);
        int sy = fromFixedPoint(yPos[i]);
        int u = angleOf(packLongs(entityParamA[i], entityParamB[i]));
        int o = 16;
        int val = o * cosFixed(u) >> 18;
        int ex = sx - val;
        val = o * sinFixed(u) >> 18;
        int ey = sy - val;

        g.setColor(0x999999);
        drawLineUnclipped(g, sx, sy, ex, ey + -1);
        g.setColor(0);
        drawLineUnclipped(g, sx, sy, ex, ey);

        val = -2;
        g.setColor(0xFF3333);

        // For angles between 128 and 384 the arrowhead wings point the other way.
        if (u > 128 && u < 384)
            val = 2;
        drawLineUnclipped(g, ex, ey, ex + val, ey - val);
        drawLineUnclipped(g, ex, ey, ex + val, ey + val);
    }

    public static final void drawFlyer(int i)
    {
        Graphics g = screenGraphics;
        int x1 = fromFixedPoint(xPos[i]);
        int y1 = fromFixedPoint(yPos[i]);

        // Animation advances only while running (sessionState 1) and while abs(entityParamA) is over 100.
        // Each frame lasts 128 units of entityAnimStart.
        if (abs(entityParamA[i]) > 100 && instance.sessionState == 1)
            entityAnimStart[i] += entityParamByte[i];
        drawFrame(g, 25, x1, y1, entityAnimStart[i] >> 7);
    }

    public static final void drawCooldownRing(int i)
    {
        Graphics g = screenGraphics;
        int x1 = fromFixedPoint(xPos[i]);
        int y1 = fromFixedPoint(yPos[i]);

        // Integer.MIN_VALUE shows a full ring. Otherwise entityParamB maps 0 to 6 onto 0 to 1024,
        // so 3 gives 512.
        if (entityParamA[i] == -2147483648)
            drawSpinner(g, x1, y1, 1023);
        else
            drawSpinner(g, x1, y1, (entityParamB[i] << 10) / 6);
    }

    public static final void drawSpinner(Graphics g, int x, int y, int percent)
    {
        saveClip(g);
        y -= 4;
        x -= 2;

        for (int i = 0; i < 2; i++)
        {
            if (percent > 0)
            {
                // v is how many of the 10 pixels stay covered. For example, a percent of 512 gives
                // v = 5.
                int v = (10 * (1024 - percent)) >> 10;
                drawFrame(g, 21, x, y, 1);
                clipRect(g, x - 6, (y - 5 + v), 13, 10 - v);
                drawFrame(g, 21, x, y + v, 0);
                restoreClip(g);
            } else
                drawFrame(g, 21, x, y, 1);
            // The second copy is drawn 4 pixels lower and 2 pixels to the right.
            y += 4;
            x += 2;
        }
    }

    public static final void drawWalkerEnemy(int i)
    {
        Graphics g = screenGraphics;
        int x1 = fromFixedPoint(xPos[i]);
        int y1 = fromFixedPoint(yPos[i]);
        boolean flip = (entityParamA[i] == 0) ? false : true;

          switch (behavior[i])
        {
            case 0:
                drawAnimatedSprite(g, 16, x1, y1, 0, 1, flip, entityAnimStart[i], true, 3);
                break;
            case 1:
                // When the one-shot animation ends, an entityParamByte of 1 goes back to 0.
                if (drawAnimatedSprite(g, 16, x1, y1, 2, 6, flip, entityAnimStart[i], false, 2)
                        && entityParamByte[i] == 1)
                    entityParamByte[i] = 0;
                break;
            case 2:
                drawAnimatedSprite(g, 16, x1, y1, 14, 12, flip, entityAnimStart[i], true, 1);
                break;
            case 4:
                // When the one-shot animation ends, the entity returns to state 0.
                if (drawAnimatedSprite(g, 16, x1, y1, 44, 1, flip, entityAnimStart[i], false, 5))
                    setEntityState(i, (byte)0);
                break;
        }
    }

    public static final void drawShooterEnemy(int i)
    {
        Graphics g = screenGraphics;
        int x1 = fromFixedPoint(xPos[i]);
        int y1 = fromFixedPoint(yPos[i]);
        boolean flip = (entityParamByte[i] == 0) ? false : true;
        y1 += 2;

        switch (behavior[i])
        {
            case 0:
                drawAnimatedSprite(g, 17, x1, y1, 0, 1, flip, entityAnimStart[i], true, 3);
                break;
            case 1:
                drawAnimatedSprite(g, 17, x1, y1, 2, 3, flip, entityAnimStart[i], false, 2);
                break;
            case 2:
                if (drawAnimatedSprite(g, 17, x1, y1, 8, 5, flip, entityAnimStart[i], false, 2))
                    setEntityState(i, (byte)0);
                break;
            case 4:
                if (drawAnimatedSprite(g, 17, x1, y1, 30, 1, flip, entityAnimStart[i], false, 5))
                    setEntityState(i, (byte)0);
                break;
        }
    }

    public static final void drawBoss(int index)
    {
        Graphics gfx = screenGraphics;
        int x = fromFixedPoint(xPos[index]);
        int y = fromFixedPoint(yPos[index]);
        boolean facingLeft = entityParamByte[index] != 0;
        switch(behavior[index])
        {
        case 0:
            drawAnimatedSprite(gfx, 24, x, y, 0, 1, facingLeft, entityAnimStart[index], true, 3);
            break;

        case 1:
            if (drawAnimatedSprite(gfx, 24, x, y, 2, 6, facingLeft, entityAnimStart[index], false, 1))
            {
                setEntityState(index, (byte)0);
                return;
            }
            break;

        case 2:
            drawAnimatedSprite(gfx, 24, x, y, 28, 4, facingLeft, entityAnimStart[index], false, 3);
            break;
        }
    }

    public static final void drawDefeatedEnemy(int index)
    {
        Graphics gfx = screenGraphics;
        // For defeated enemies, entityParamByte holds the kind and a non-zero entityParamA picks the facing. In
        // drawBoss, entityParamByte is the facing.
        byte kind = entityParamByte[index];
        int x = fromFixedPoint(xPos[index]);
        int y = fromFixedPoint(yPos[index]);

        switch(kind)
        {
            case 5:
                drawAnimatedSprite(gfx, 16, x, y, 38, 3, entityParamA[index] != 0, entityAnimStart[index], false, 2);
                break;

            case 6:
                y += 3;
                drawAnimatedSprite(gfx, 17, x, y, 18, 6, entityParamA[index] != 0, entityAnimStart[index], false, 2);
                break;

            case 19:
                y += 6;
                drawAnimatedSprite(gfx, 24, x, y, 14, 7, entityParamA[index] != 0, entityAnimStart[index], false, 2);

            break;
        }
    }

    public static final void drawTwinkle(int horTwinkle)
    {
        Graphics gfx = screenGraphics;
        int x = fromFixedPoint(xPos[horTwinkle]);
        int y = fromFixedPoint(yPos[horTwinkle]);
        
        // frames 0,1,2,2,1,0 played back and forth
        int type = ((entityParamA[horTwinkle] + gameTick) >> 1) % 6;
        if (type > 2)
            type = 5 - type;
        
        drawFrame(gfx, 14, x, y, type);
    }

    public static final void drawStar(int i)
    {
        drawFrame(screenGraphics, 19, fromFixedPoint(xPos[i]), fromFixedPoint(yPos[i]), 0);
    }

    public static final void drawGlow(int i)
    {
        drawFrame(screenGraphics, 23, fromFixedPoint(xPos[i]), fromFixedPoint(yPos[i]), 0);
    }

    public static final void drawDropTrap(int i)
    {
        Graphics gfx = screenGraphics;
        int x = fromFixedPoint(xPos[i]);
        int y = fromFixedPoint(yPos[i]);

        // The jitter is seeded from gameTick, so the shake depends only on the frame count.
        setRandomSeed(gameTick);
        if (entityParamByte[i] == 1 && instance.runningLevel)
        {
            x += nextRandom(4) - 2;
        }
        
        drawBox(gfx, 22, x, y);
    }

    public static final void drawWarning(int i)
    {
        // No warnings are drawn while runningLevel and headingBack are both set.
        if (instance.runningLevel && headingBack)
            return;

        int ii = fromFixedPoint(xPos[i] - instance.playerX);
        int jj = fromFixedPoint(yPos[i] - instance.playerY);
        // Squared pixel distance to the player is compared against a squared radius, so no square
        // root is needed.
        int k = ii * ii + jj * jj;
        ii = fromFixedPoint(0x249f0);
        jj = ii * ii;

        if (k < (jj << 1))
        {
            Graphics gfx = screenGraphics;
            int x = fromFixedPoint(xPos[i]);
            int y = fromFixedPoint(yPos[i]);
            byte flags = entityParamByte[i];

            if (k < jj + jj)
                drawFrame(gfx, 15, x, y, flags);
        }
    }

    public final void paintPlayer(Graphics gfx)
    {
        int screenPlayerX = fromFixedPoint(playerX);
        int screenPlayerY = fromFixedPoint(playerY);

        drawLabelBubble(playerX, playerY, 16);
        
        screenPlayerY += 2;
        
        if (keyCollected && keyPauseTicks > 0)
        {
            // Raising the start frame by 2 on each paint shortens elapsed, which holds the attack
            // animation back unless sessionState is 2 or isPaused() is true.
            if (sessionState != 2 && !isPaused())
                animStartTick += 2;
        }
        
        switch (currentAnim)
        {
        case 0:
            drawAnimatedSprite(gfx, 13, screenPlayerX, screenPlayerY, 0, 1, facingRight, animStartTick, true, 4);
            break;

        case 1:
            drawAnimatedSprite(gfx, 13, screenPlayerX, screenPlayerY, 2, 12, facingRight, animStartTick, true, 1);
            break;

        case 4:
            drawAnimatedSprite(gfx, 13, screenPlayerX, screenPlayerY, 56, 5, facingRight, animStartTick, false, 1);
            break;

        case 2:
            drawAnimatedSprite(gfx, 13, screenPlayerX, screenPlayerY - fromFixedPoint((runnerHeight - runnerCrouchHeight) >> 1), 26, 11, facingRight, animStartTick, true, 1);
            break;

        case 3:
            drawAnimatedSprite(gfx, 13, screenPlayerX, screenPlayerY, 48, 4, facingRight, animStartTick, false, 2);
            break;
        }
    }

    public final void paintTetheredPlayer(Graphics gfx)
    {
        int screenPlayerX = fromFixedPoint(playerX);
        int screenPlayerY = fromFixedPoint(playerY);
        screenPlayerY -= 2;

        // line or beam from the anchor point to the target entity
        if (targetIndex != -1)
        {
            int fromX = fromFixedPoint(ropeOriginX);
            int fromY = fromFixedPoint(ropeOriginY);
            int toX = fromFixedPoint(xPos[targetIndex]);
            int toY = fromFixedPoint(yPos[targetIndex]);
            int dx = fromX - toX;
            int dy = fromY - toY;
            // The beam scale comes from a quarter of the anchor-to-target distance, clamped to
            // 8..16. For example, 100 px gives 16 and then 4096 / 7 = 585.
            int length = clamp(isqrt(dx * dx + dy * dy) >> 2, 8, 16);
            if (beamPhase > 0)
            {
                // beamPhase counts down, so 1024 - beamPhase grows as the beam plays.
                drawBeam(fromX, fromY, instance.facingRight, 1024 - beamPhase, aimAngle, (length << 8) / 7);
            }
            else
            {
                gfx.setColor(0x95632C);
                drawLineUnclipped(gfx, fromX - 1, fromY, toX, toY);
                gfx.setColor(0x4B3312);
                drawLineUnclipped(gfx, fromX, fromY, toX, toY);
            }
        }

        if (isSwinging)
            drawBeam(fromFixedPoint(playerX + (3000 + (beamPhase << 5)) * (facingRight ? 1 : -1)), fromFixedPoint(playerY - 25000), instance.facingRight, beamPhase, 0, 475);

        drawLabelBubble(playerX, playerY, 16);

        switch (currentAnim)
        {
        case 0:
            drawAnimatedSprite(gfx, 12, screenPlayerX, screenPlayerY, 0, 1, facingRight, animStartTick, true, 4);
            break;

        case 1:
            drawAnimatedSprite(gfx, 12, screenPlayerX, screenPlayerY, 2, 12, facingRight, animStartTick, true, 1);
            break;

        case 2:
            screenPlayerY -= 7;
            drawAnimatedSprite(gfx, 12, screenPlayerX, screenPlayerY, 26, 1, facingRight, animStartTick, false, 1);
            break;

        case 4:
            drawAnimatedSprite(gfx, 12, screenPlayerX, screenPlayerY, 44, 5, facingRight, animStartTick, false, 2);
            break;

        case 5:
            drawAnimatedSprite(gfx, 12, screenPlayerX, screenPlayerY, 28, 3, facingRight, animStartTick, false, 2);
            break;

        case 6:
            // This is the same hold-back as in paintPlayer, applied only when reelingIn is off,
            // sessionState is 1 and isPaused() is false.
            if (!reelingIn && sessionState == 1 && !isPaused())
                animStartTick += 2;
            drawAnimatedSprite(gfx, 12, screenPlayerX, screenPlayerY, 34, 4, facingRight, animStartTick, true, 4);
            break;

        case 9:
            drawAnimatedSprite(gfx, 12, screenPlayerX, screenPlayerY, 42, 1, facingRight, animStartTick, false, 1);
            break;
        }
    }

    // Draws the current animation frame; returns true once a non-looping animation reached its last frame.
    public static final boolean drawAnimatedSprite(Graphics gfx, int sprite, int x, int y, int firstFrame, int frameCount,
            boolean facingRight, int startFrame, boolean loop, int frameDelay)
    {
        boolean finished = false;
        int elapsed = gameTick - startFrame;
        int frame;
        if (loop)
        {
            // Java's % keeps the sign of elapsed, so a start frame later than gameTick gives a
            // frame below firstFrame. Only a result below 0 is clamped further down.
            frame = firstFrame + elapsed / frameDelay % frameCount;
        }
        else
        {
            int step = elapsed / frameDelay;
            // A non-looping animation holds its last frame and reports completion. For example,
            // frameCount 6, frameDelay 1 and elapsed 7 clamp step to 5 and return true.
            if (step > frameCount - 1)
            {
                finished = true;
                step = frameCount - 1;
            }
            frame = firstFrame + step;
        }
        // the other facing uses the frames that follow
        if (!facingRight)
            frame += frameCount;
        if (frame < 0)
            frame = 0;
        drawFrame(gfx, sprite, x, y, frame);
        // This records the frame actually drawn, including the offset for the other facing.
        lastSpriteFrame = frame;
        return finished;
    }
    
    public static final void drawBeam(int x, int y, boolean flipped, int multiplier, int statAngle, int statScale)
    {
        Graphics g = screenGraphics;

        multiplier = clamp(multiplier, 0, 1023);
        // applyRotation is decided before the flip adds a half turn (256 of 512). A flipped beam
        // with angle 0 is therefore only mirrored through dir and is never rotated.
        boolean applyRotation = ((statAngle != 0));
        if (flipped)
            statAngle += 256;
        
        // multiplier is clamped to 0..1023, so z is 0..5 and selects a row of beamOffsetX and
        // beamOffsetY; each row needs four entries. For example, 512 gives z = 3.
        int z = (6 * multiplier) >> 10;
        int dir = flipped ? -1 : 1;

        int fixedX = intToFixed(x);
        int fixedY = intToFixed(y);
        
        polyX[0] = fixedX;
        // polyX and polyY hold five control points, [0] at the start and [1..4] from the
        // tables, so both arrays need at least five slots.
        polyY[0] = fixedY;

        for (int i = 0; i < 4; i++)
        {
            int a, b;
            a = intToFixed(x - ((((beamOffsetX[z][i] * statScale) >> 8)) * dir) / 5);
            b = intToFixed(y + (((beamOffsetY[z][i] * statScale) >> 8) >> 3));

            if (applyRotation)
            {
                int x0 = fixedX;
                int y0 = fixedY;

                a -= x0;
                b -= y0;
                
                int a1 = fixedMul(a, cosFixed(statAngle) >> 4) - fixedMul(b, sinFixed(statAngle) >> 4);
                int b1 = fixedMul(a, sinFixed(statAngle) >> 4) + fixedMul(b, cosFixed(statAngle) >> 4);
                
                a = x0 + a1;
                b = y0 + b1;
            }

            polyX[1 + i] = a;
            polyY[1 + i] = b;
        }
        int count2 = 2;
        int i;
        for (i = 0; i < 4; i++)
        {
            if(count2 > 0)
            {
                // Neighbour indices are clamped to 0..4, so the first and last spans reuse the end
                // point as their outer neighbour.
                int s1 = clamp(i - 1, 0, 4);
                int s2 = clamp(i + 0, 0, 4);
                int s3 = clamp(i + 1, 0, 4);
                int s4 = clamp(i + 2, 0, 4);
                // Each span between control points is cut into count2 + 1 = 3 segments. invStep is
                // 4096 / 3 = 1365, so t runs 1365, 2730, 4095 and stops one short of the span end.
                int invStep = 4096 / (count2 + 1);
                int invT = invStep;
                int mdx = polyX[i];
                int mdy = polyY[i];
                
                for(int j = 0; j < count2 + 1; j++)
                {
                    int _x = splineValue(polyX[s1], polyX[s2], polyX[s3], polyX[s4], invT);
                    int _y = splineValue(polyY[s1], polyY[s2], polyY[s3], polyY[s4], invT);
                    // The shadow's downward offset shrinks toward the tip. i = 0 gives 8192,
                    // capped to 4096; i = 1 gives 4096, i = 2 gives 2730 and i = 3 gives 2048.
                    int offs = (0x1000 / (i + 1)) << 1;
                    if (offs > 0x1000)
                        offs = 0x1000;
                    
                    // shadow
                    g.setColor(0x4B3312);
                    drawLineUnclipped(
                            g,
                            fixedToInt(mdx + 0x1000/2), fixedToInt(mdy + offs + 0x1000/2),
                            fixedToInt(_x + 0x1000/2), fixedToInt(_y + offs + 0x1000/2));
                    
                    g.setColor(0x95632C);
                    drawLineUnclipped(
                            g,
                            fixedToInt(mdx+ 0x1000/2), fixedToInt(mdy+ 0x1000/2),
                            fixedToInt(_x+ 0x1000/2), fixedToInt(_y+ 0x1000/2));
                    mdx = _x;
                    mdy = _y;
                    invT += invStep;
                }
            }
        }

    }

    // Cubic interpolation between b and c; t is fixed point with 4096 as 1.
    public static final int splineValue(int a, int b, int c, int d, int t)
    {
        int t2 = fixedMul(t, t);
        int b4 = (d - c - a + b);
        return fixedMul(fixedMul(b4, t), t2) +
                fixedMul((a - b - b4), t2) +
                fixedMul((c - a), t) +
                b;
    }

    public static final void drawExplosion(int i)
    {
        Graphics graphics = screenGraphics;
        byte count = entityParamByte[i];
        int angle = entityParamA[i];
        int maxSize = 20;
        
        // The same seed is set on every call so the nextRandom draws repeat and each particle
        // keeps its path. The seed must be set before the loop.
        setRandomSeed(entityParamB[i]);

        // Progress through the effect's lifetime runs 0..1023. entityParamB[i] is the start count
        // and getDelay(i) is the length, which must not be zero. For example, start 100, now 150
        // and delay 200 give 50 * 1024 / 200 = 256.
        int alpha = ((getLevelTime() - entityParamB[i]) << 10) / getDelay(i);
        if(alpha > 1023)
        {
            // Once past the end of its lifetime the slot is released and nothing more is read from
            // it.
            freeSlot(i);
            return;
        }
        
        int color = 0x9E8B70;
        int originX = xPos[i];
        int originY = yPos[i];
        int sin = sinFixed(angle) >> 4;
        int cos = cosFixed(angle) >> 4;
        for(int n = 0; n < count; n++)
        {
            // All three nextRandom calls come before the visibility test, so hidden particles use
            // up the same draws. Moving a call inside the test would change every later particle.
            int dist = 10000 + nextRandom(15000);
            int xyRand = 512 + nextRandom(512);
            int px = (((dist * sin) >> 10) * alpha) >> 10;
            int py = (((dist * cos) >> 10) * alpha) >> 10;
            int zRand = -1024 + nextRandom(2048);
            // (px, py) rotated a quarter turn and scaled by zRand spreads particles sideways from
            // the main direction. Sparks use half this spread, ±512.
            int offsX = (-py >> 10) * zRand;
            int offsY = (px >> 10) * zRand;
            px += originX + offsX;
            py += originY + offsY;
            
            if(alpha < xyRand)
            {
                int t = (alpha << 10) / xyRand;
                if(t < 1024)
                {
                    int fade = ((255 * (1024 - t)) >> 10);
                    // The size rises and then falls over the particle's life. With maxSize 20, t
                    // is scaled to 0..19 and anything above 9 is mirrored, so 12 becomes 7.
                    t = (maxSize * t) >> 10;
                    if(t > ((maxSize - 1) >> 1))
                        t = maxSize - 1 - t;
                    drawColoredDot(graphics, fromFixedPoint(px), fromFixedPoint(py), t >> 1, color, fade);
                }
            }
        }
        
    }

    public static final void drawSparks(int i)
    {
        Graphics graphics = screenGraphics;
        byte sparks = entityParamByte[i];
        int angleZ = entityParamA[i];
        int dotSize = 3;
        graphics.setColor(0x333333);
        
        setRandomSeed(entityParamB[i]);

        int alpha = ((getLevelTime() - entityParamB[i]) << 10) / getDelay(i);
        if(alpha > 1023)
        {
            freeSlot(i);
            return;
        }
      
        int x = xPos[i];
        int y = yPos[i];
        int sin = sinFixed(angleZ) >> 4;
        int cos = cosFixed(angleZ) >> 4;
        
        for(int n = 0; n < sparks; n++)
        {
            int dist = 20000 + nextRandom(35000);
            int xyRand = 512 + nextRandom(512);
            int px = (((dist * sin) >> 10) * alpha) >> 10;
            int py = (((dist * cos) >> 10) * alpha) >> 10;
            int zRand = -512 + nextRandom(1024);
            int offsX = (-py >> 10) * zRand;
            int offsY = (px >> 10) * zRand;
            px += x + offsX;
            
            // sparks fall along a parabola
            int fall = (0xBB8 * alpha) >> 10;
            py += y + offsY + ((fall * fall) >> 6);
            
            if(alpha < xyRand)
            {
                int t = (alpha << 10) / xyRand;
                if(t < 1024)
                {
                    int size = (dotSize * (1024 - t)) >> 10;
                    drawDot(graphics, fromFixedPoint(px) - (size >> 1), fromFixedPoint(py) - (size >> 1), size + 1);
                }
            }
        }
    }

    public static final void drawDebris(int i)
    {
        Graphics graphics = screenGraphics;
        byte debris = entityParamByte[i];
        int dotSize = 12;

        setRandomSeed(entityParamB[i]);

        int alpha = ((getLevelTime() - entityParamB[i]) << 10) / getDelay(i);
        if(alpha > 1023)
        {
            freeSlot(i);
            return;
        }

        int ai = 1024 - alpha;
        int x = fromFixedPoint(xPos[i]);
        int y = fromFixedPoint(yPos[i]);
        
        int color = entityParamC[i];

        for(int n = 0; n < debris; n++)
        {
            int debrisAngle = nextRandom(512);
            int debrisDist = 30 + nextRandom(30);
            int debrisX = fromFixedPoint(((sinFixed(debrisAngle) >> 5) * debrisDist) << 0);
            int debrisY = fromFixedPoint(((cosFixed(debrisAngle) >> 5) * debrisDist) << 0);

            debrisX = (debrisX * alpha) >> 10;
            debrisY = (debrisY * alpha) >> 10;

            int debrisColor = blendColor(color, 0xffffff, nextRandom(255));
            graphics.setColor(debrisColor);
            drawDot(graphics, x + debrisX, y + debrisY, (((dotSize>> 2) * ai) >> 10) + 1);
        }
    }

    public static final void drawFlares(int i)
    {
        Graphics graphics = screenGraphics;
        byte flares = entityParamByte[i];
        int dotSize = 16;

        setRandomSeed(entityParamB[i]);

        int alpha = ((getLevelTime() - entityParamB[i]) << 10) / getDelay(i);
        if(alpha > 1023)
        {
            freeSlot(i);
            return;
        }

        int ai = 1024 - alpha;
        int x = fromFixedPoint(xPos[i]);
        int y = fromFixedPoint(yPos[i]);

        for(int n = 0; n < flares; n++)
        {
            int flareAngle   = nextRandom(512);
            int flareDist    = 10000 + nextRandom(40000);
            int flareX       = -15000 + nextRandom(30000);
                
                  // + binds tighter than &, so the sum is wrapped into 0..511. That range is one
                  // full turn for sinFixed, which makes the sway follow gameTick.
                  flareX = fromFixedPoint(flareX) + (fromFixedPoint(sinFixed((gameTick << 4)+flareAngle & 511)) >> 3);

            int flareY = fromFixedPoint(flareDist);
            flareY += (fromFixedPoint(0x55730) * alpha) >> 10;

            // dotSize 16 gives a base size of 2 plus nextRandom(2), shrunk by ai. The + 1 when
            // drawing keeps at least one pixel.
            int randomInSize = (dotSize >> 3) + nextRandom((dotSize >> 3));
            int dotSizeResiult = (randomInSize * ai) >> 10;

            int flareColor = blendColor(0x2E7D2A, 0x344317, nextRandom(255));
            graphics.setColor(flareColor);
            drawSquareDot(graphics, x + flareX - (dotSizeResiult >> 1), y + flareY - (dotSizeResiult >> 1), dotSizeResiult + 1, entityParamB[i] + (n << 6));
        }
    }

    public static final void drawFlames(int i)
    {
        Graphics graphics = screenGraphics;
        int alpha = ((getLevelTime() - entityParamB[i]) << 10) / getDelay(i);
        if(alpha > 1023)
        {
            freeSlot(i);
            return;
        }

        byte flames = entityParamByte[i];
        int dotSize = 12;
        int x = fromFixedPoint(xPos[i]);
        int y = fromFixedPoint(yPos[i]) - 4;

        setRandomSeed(entityParamB[i]);
        
        int ai = 1024 - alpha;
        if(alpha < 1024)
        {
            int color =  instance.active ?
                    packRgb(230, 0, 0) : 0x808F98;
            int color2 = instance.active ?
                    packRgb(200, 70, 70) : 0x525F66;
            // ai >> 2 maps the remaining life 0..1024 onto a blend weight of 0..256.
            graphics.setColor(blendColor(color, color2, ai >> 2));

            for(int n = 0; n < flames; n++)
            {
                int flameAngle = 128 + nextRandom(256);
                int flameDist = 40 + nextRandom(40);
                int flX = fromFixedPoint(((sinFixed(flameAngle) >> 4) * flameDist) << 0);
                int flY = fromFixedPoint(((cosFixed(flameAngle) >> 4) * flameDist * 3) << 0);
                flX = (flX * alpha) >> 10;
                flY = (flY * alpha) >> 10;
                
                // The drop grows with the square of alpha. At alpha 1023 it is 1023 * 1023 * 12 >>
                // 16 = 191.
                flY += (alpha * alpha * dotSize) >> 16;
                
                int flSize = (((32 + nextRandom(64)) * dotSize) >> 8);
                int size = (flSize * ai) >> 10;
                fillRectangle(graphics,  x + flX, y + flY, size + 1, size + 1);
            }
        }
    }

    public static final void drawBurst(int i)
    {
        Graphics graphics = screenGraphics;
        int recordCount = getLevelTime();
        // When getLevelTime() is 0, lastSessionTime stands in as the current count.
        if (recordCount == 0)
            recordCount = instance.lastSessionTime;
        
        int alpha = ((recordCount - entityParamB[i]) << 10) / getDelay(i);
        if(alpha > 1023)
        {
            freeSlot(i);
            return;
        }

        int star = 6;
        int subdot = 4;
        int debris = 5;
        int dotSize = 12;
        
        int x = fromFixedPoint(xPos[i]);
        int y = fromFixedPoint(yPos[i]) - 4;

        setRandomSeed(entityParamB[i]);

        // The layers end at different points in the lifetime. The flash ends at 1/6 (alpha * 6),
        // the white dots at 1/3, the coloured pieces at 1/2, and the debris lasts the full life.
        int it = clamp(alpha * 6, 0, 1024);
        if (it < 1024)
        {
            int ai = 1024 - it;

            if (isLowDetail())
                drawColoredDot(graphics, x, y, (dotSize * it * it) >> 18, 0xFFA800, ai >> 4);

            graphics.setColor(0xFFDE00);
            // The yellow flash radius shrinks from 24 to 0 while the white core radius grows from
            // 0 to 12. fillCircle takes a top-left corner and a diameter of 2s.
            int s = (2 * dotSize * ai) >> 10;
            fillCircle(graphics, x - s, y - s, s << 1, s << 1);

            graphics.setColor(0xffffff);
            s = (3 * dotSize / 3 * it) >> 10;
            fillCircle(graphics, x - s, y - s, s << 1, s << 1);
        }

        // Each layer reseeds, so its random draws do not depend on how many draws the earlier
        // layers used.
        setRandomSeed(entityParamB[i]);

        it = clamp(alpha * 3, 0, 1024);
        int ai = 1024 - it;
        if (it < 1024)
        {
            for(int n = 0; n < subdot; n++)
            {
                int subdotAngle   = nextRandom(512);
                int subdotDist    = 20 + nextRandom(20);
                int subdotX       = fromFixedPoint(((sinFixed(subdotAngle) >> 4) * subdotDist) << 0);
                int subdotY       = fromFixedPoint(((cosFixed(subdotAngle) >> 4) * subdotDist) << 0);
                subdotX = (subdotX * it) >> 10;
                subdotY = (subdotY * it) >> 10;
                int subdotSize = ((dotSize / 3 * ai) >> 10);
                drawColoredDot(graphics, x + subdotX, y + subdotY, subdotSize, 0xffffff, ai >> 2);
            }
        }

        setRandomSeed(entityParamB[i]);

        it = clamp(alpha * 2, 0, 1024);

        ai = 1024 - it;
        if(it < 1024)
        {
            int color = blendColor(0x838F6B, 0x000000, ai >> 2);
            graphics.setColor(color);

            for(int n = 0; n < star; n++)
            {
                int starAngle = 128 + nextRandom(256);
                int starDist = 40 + nextRandom(40);
                int fxx = fromFixedPoint(((sinFixed(starAngle) >> 4) * starDist) << 0);
                int fyy = fromFixedPoint(((cosFixed(starAngle) >> 4) * starDist * 3) << 0);
                fxx = (fxx * it) >> 10;
                fyy = (fyy * it) >> 10;

                fyy += (it * it * dotSize) >> 16;

                int fss = (((32 + nextRandom(30)) * dotSize) >> 8);
                int size = (fss * ai) >> 10;
                fillRectangle(graphics,  x + fxx, y + fyy, size + 1, size + 1);
            }
        }

        setRandomSeed(entityParamB[i]);

        it = clamp(alpha, 0, 1024);

        int angleZ = 0x100;
        int xx = xPos[i];
        int yy = yPos[i];

        int sin = sinFixed(angleZ) >> 4;
        int cos = cosFixed(angleZ) >> 4;
        
        int ss = dotSize*3;

        for(int n = 0; n < debris; n++)
        {
            int dist = 30000 + nextRandom(35000);
            int xyRand = 512 + nextRandom(512);
            int px = (((dist * sin) >> 10) * it) >> 10;
            int py = (((dist * cos) >> 10) * it) >> 10;
            int zRand = -512 + nextRandom(1024);
            int offsX = (-py >> 10) * zRand;
            int offsY = (px >> 10) * zRand;
            px += xx + offsX;
            py += yy + offsY;
            
            int color = blendColor(0x9E8B70, 0x000000, nextRandom(64) + 64);

            if(it < xyRand)
            {
                int t = (it << 10) / xyRand;
                if(t < 1024)
                {
                    int fade = ((1024 - t) >> 2);
                    t = (ss * t) >> 10;
                    if(t > ((ss - 1) >> 1))
                        t = ss - 1 - t;
                    drawColoredDot(graphics, fromFixedPoint(px), fromFixedPoint(py), t >> 1, color, fade);
                }
            }
        }
    }

    public static final void drawDot(Graphics gfx, int x, int y, int size)
    {
        // This centres a size-by-size square on (x, y). For example, size 5 starts at x - 2.
        fillRectangle(gfx, x - (size >> 1), y - (size >> 1), size, size);
    }

    public static final void drawSquareDot(Graphics gfx, int x, int y, int size, int seed)
    {
        fillRectangle(gfx, x - (size >> 1), y - (size >> 1), size, size);
    }

    public static final void drawColoredDot(Graphics gfx, int x, int y, int size, int color, int alpha)
    {
        gfx.setColor(color);
        drawBlob(gfx, x, y, size);
    }

    public static final boolean isLowDetail()
    {
        return false;
    }

    public static final void drawOrbiter(int index) {
        Graphics g = screenGraphics;
        // Scales the entity size by 5/3, so a width of 12 becomes 20.
        int w = fromFixedPoint(getEntityWidth(index)) * 5 / 3;
        int h = fromFixedPoint(getEntityHeight(index)) * 5 / 3;
        int cx = fromFixedPoint(xPos[index]);
        int cy = fromFixedPoint(yPos[index]);
        g.setColor(5398374);
        drawThickLine(g, cx, cy, fromFixedPoint(entityParamA[index]), fromFixedPoint(entityParamB[index]), 2);
        int angle = (sinFixed(gameTick * 10) >> 10);
        int step = 42;
        g.setColor(1448991);
        for (int k = 0; k < 6; k++) {
            // Spoke half-length is 11 pixels. sinFixed is treated as fixed point with 65536 as
            // one.
            int dx = sinFixed(angle) * 11 >> 16;
            int dy = cosFixed(angle) * 11 >> 16;
            drawLineUnclipped(g, cx - dx, cy - dy, cx + dx, cy + dy);
            angle = angle + step;
        }
        g.setColor(1448991);
        fillCircle(g, cx - (w >> 1), cy - (h >> 1), w, h);
    }

    public static final void drawThickLine(Graphics g, int x1, int y1, int x2, int y2, int thickness) {
        int spanX = 0;
        int spanY = 0;
        int dirX;
        int dirY;
        // Copies are stacked across the dominant direction and shifted back by half the thickness.
        // Thickness 2 gives offsets 0 and +1.
        if (abs(x2 - x1) > abs(y1 - y2)) {
            dirX = 0;
            dirY = 1;
            y1 = y1 - (thickness >> 1);
            y2 = y2 - (thickness >> 1);
        } else {
            x1 = x1 - (thickness >> 1);
            x2 = x2 - (thickness >> 1);
            dirX = 1;
            dirY = 0;
        }
        for (int k = 1; k < thickness + 1; k++) {
            drawLineUnclipped(g, x1 + dirX * k, y1 + dirY * k, x2 + dirX * k, y2 + dirY * k);
        }
    }

    public static final void drawBlob(Graphics g, int x, int y, int radius) {
        // inset is about 0.7 of radius (radius 10 gives 7). Three rectangles form an octagon-like
        // blob. Radius 1..5 draws one radius-sized square, and radius 0 or less draws nothing.
        int inset = (radius * 180) >> 8;
        if (radius > 5) {
            fillRectangle(g, x - inset, y - radius, inset << 1, radius << 1);
            fillRectangle(g, x - radius, y - inset, radius - inset, inset << 1);
            fillRectangle(g, x + inset, y - inset, radius - inset, inset << 1);
        } else if (radius > 0) {
            fillRectangle(g, x - radius, y - radius, radius, radius);
        }
    }

    public static final void drawFallingBlock(int index) {
        drawBox(screenGraphics, 18, fromFixedPoint(xPos[index]), fromFixedPoint(yPos[index]));
    }

    public static final void drawPatrol(int index) {
        drawFrame(screenGraphics, 20, fromFixedPoint(xPos[index]), fromFixedPoint(yPos[index]), entityParamByte[index] == 0 ? 0 : 1);
    }

    public static final void drawSparkle(int index) {
        Graphics g = screenGraphics;
        int size = 16;
        setRandomSeed(entityParamB[index]);
        // Lifetime progress scaled to 0..1024 of getDelay(index), which must not be zero. Past
        // 1023 the slot is freed instead of drawn.
        int ratio = ((getLevelTime() - entityParamB[index]) << 10) / getDelay(index);
        if (ratio > 1023) {
            freeSlot(index);
            return;
        }
        int dot = 1;
        int dirX;
        int offX;
        if (nextRandom(2) == 0) {
            dirX = 1;
            offX = -8;
        } else {
            dirX = -1;
            offX = 8;
        }
        // Travels 16 * ratio / 1024 pixels from a start 8 pixels the other way, so it crosses the
        // centre at ratio 512.
        int x = fromFixedPoint(xPos[index]) + ((dirX * size * ratio) >> 10) + offX;
        int y = (fromFixedPoint(yPos[index]) + (nextRandom(8) - 1));
        g.setColor(0);
        fillRectangle(g, x - dot, y, dot, dot);
        // The middle dot bobs up one pixel every 3 frames.
        fillRectangle(g, x, y - ((gameTick / 3 & 1) == 0 ? dot : 0), dot, dot);
        fillRectangle(g, x + dot, y, dot, dot);
    }

    public static final void drawLabelBubble(int x, int y, int width) {
        Graphics g = screenGraphics;
        boolean done = false;
        int px = fromFixedPoint(x);
        int py = fromFixedPoint(y);
        int tileX = 0;
        int tileY = 0;
        int tries = 80;
        while (!done) {
            tileX = px / 16;
            tileY = py / 16;
            // Probes downward 8 pixels per step until a solid tile. Rows past mapRows - 1 abort
            // the search. tries falls 80, 75, ..., so the seventeenth probe sees -5 and returns.
            if (tileY > mapRows - 1 || tries < 0) {
                return;
            }
            done = isSet(getCollision(tileX, tileY));
            py = py + 8;
            width++;
            tries -= 5;
        }
        int by = tileY * 16;
        int bh = width >> 2;
        // Keeps the ellipse at least bh pixels below the start point when the found tile top is
        // higher than that.
        if (toFixedPoint(by) < (y + toFixedPoint(bh))) {
            by = fromFixedPoint(y) + bh;
        }
        saveClip(g);
        g.setColor(0);
        // When the neighbouring column is open at this row, or solid just above, the part of the
        // ellipse reaching past that tile edge (2 pixels inside it) is clipped off.
        if (isInMap(tileX + 1, tileY - 1) && (!isSet(getCollision(tileX + 1, tileY)) || isSet(getCollision(tileX + 1, tileY - 1)))) {
            int over = px - ((width >> 1)) + width - ((tileX + 1) * 16 - 2);
            if (over > 0) clipRect(g, px - (width >> 1), by - (bh >> 1), width - over, bh);
        } else if (isInMap(tileX - 1, tileY - 1) && (!isSet(getCollision(tileX - 1, tileY)) || isSet(getCollision(tileX - 1, tileY - 1)))) {
            int over = (tileX * 16 - 2) - (px - (width >> 1));
            if (over > 0) clipRect(g, px - (width >> 1) + over, by - (bh >> 1), width, bh);
        }
        // After n probes tries is 80 - 5n, so the ellipse is drawn only if a solid tile was found
        // within 15 probes.
        if (tries > 0) {
            g.setColor(8621931);
            fillCircle(g, px - (width >> 1), by - (bh >> 1), width, bh);
        }
        restoreClip(g);
    }

    public static final void expireEffect(int index) {
        setRandomSeed(entityParamB[index]);
        // Same lifetime test as drawSparkle, without drawing.
        if (((getLevelTime() - entityParamB[index]) << 10) / getDelay(index) > 1023) {
            freeSlot(index);
            return;
        }
    }

    public static final void drawRunningLevelHud() {
        screenGraphics.translate(0, 0);
        drawFrame(screenGraphics, 19, 7, 18, !iconFlying && keyCollected ? 0 : 1);
        screenGraphics.translate(0, 0);
        if (iconFlying) drawIconFlight();
    }

    public static final void drawMainLevelHud() {
        Graphics g = screenGraphics;
        int x = 8;
        int s;
        if (pendingAction == 5) {
            // With action 5 pending and iconFlying still set, the first button is drawn in state 1.
            s = iconFlying ? 1 : bonusItemTaken ? 0 : 1;
        } else {
            s = bonusItemTaken ? 0 : 1;
        }
        drawFrame(g, 23, x, 10, s);
        x += 15;
        for (int i2 = 1; i2 < 5; i2++) {
            int s2;
            if (i2 == pendingAction) {
                s2 = iconFlying ? 1 : instance.isFlagSet(i2) ? 0 : 1;
            } else {
                s2 = instance.isFlagSet(i2) ? 0 : 1;
            }
            drawFrame(g, 19, x, 10, s2);
            x += 11;
        }
        drawIconFlight();
    }

    public static final void drawIconFlight() {
        if (iconFlying) {
            Graphics g = screenGraphics;
            // t runs 0..1023 over 1500 time units after iconStartTime. On expiry the action is
            // cancelled and the icon is drawn at its end point (iconEndX, iconEndY).
            int t = ((getLevelTime() - iconStartTime) << 10) / 1500;
            if (t > 1023) {
                iconFlying = false;
                pendingAction = 0;
                drawFrame(g, iconImageId, fromFixedPoint(iconEndX), fromFixedPoint(iconEndY), 0);
                return;
            }
            // Moves from (iconStartX, iconStartY) toward the end point: at t = 512 it is halfway. w
            // adds a sideways bulge on x only.
            int w = sinFixed(512 * t >> 10);
            int dx = iconStartX - iconEndX;
            int dy = iconStartY - iconEndY;
            int m = (dx * t >> 10);
            int n = (dy * t >> 10);
            int px = fromFixedPoint(iconStartX - m + w);
            int py = fromFixedPoint(iconStartY - n);
            spawnDebris((toFixedPoint(px) + cameraX) - toFixedPoint(120), (toFixedPoint(py) + cameraCenterY) - toFixedPoint(160), 8619427);
            drawFrame(g, iconImageId, px, py, 0);
        }
    }

    public static final void drawHookMarker(int index) {
        // Drawn only for the locked target, or for the nearest one when no target is locked (-1).
        if (targetIndex != -1 && targetIndex != index) {
            return;
        }
        if (index != instance.findNearestTarget(false)) {
            return;
        }
        Graphics g = screenGraphics;
        g.setColor(16777215);
        int x = fromFixedPoint(xPos[index]);
        int y = fromFixedPoint(yPos[index]);
        // r pulses between 12 and 20. Each segment runs from r/8 to r/4 pixels out, mirrored
        // through the centre, and the second pair is offset by 128 in the angle argument.
        int r = (sinFixed(gameTick << 5) * 16 >> 18) + 16;
        int c1 = (cosFixed(gameTick << 3) * r >> 18);
        int s1 = (sinFixed(gameTick << 3) * r >> 18);
        int c2 = (cosFixed(gameTick << 3) * r >> 19);
        int s2 = (sinFixed(gameTick << 3) * r >> 19);
        drawLineUnclipped(g, x + c1, y + s1, x + c2, y + s2);
        drawLineUnclipped(g, x - c1, y - s1, x - c2, y - s2);
        c1 = (cosFixed((gameTick << 3) + 128) * r >> 18);
        s1 = (sinFixed((gameTick << 3) + 128) * r >> 18);
        c2 = (cosFixed((gameTick << 3) + 128) * r >> 19);
        s2 = (sinFixed((gameTick << 3) + 128) * r >> 19);
        drawLineUnclipped(g, x + c1, y + s1, x + c2, y + s2);
        drawLineUnclipped(g, x - c1, y - s1, x - c2, y - s2);
    }

    public static final boolean canShow() {
        if ((getTimerElapsed() - slideStartTime) < slideDuration) return true;
        if (!needsFullRedraw()) return needsFullRedraw();
        return true;
    }

    public final void togglePause() {
        TextPanel s = getCurrentScreen();
        s.setPaused(!s.isPaused());
        applyState();
    }

    public final boolean isScreenPaused() {
        return getCurrentScreen().isPaused();
    }

    public static final void paintScreenDefault() {
        paintScreen(0, 0);
    }

    public static final void drawTextPanel(String m) {
        int i = ((screenHeight >> 1) - 195) >> 1;
        if (m != null) {
            pushClip(281818589691934L, 0, i);
            drawText(screenGraphics, 0, 0, screenWidth, screenHeight, m, 0, 0, Graphics.BOTTOM | Graphics.HCENTER);
            popClip();
        }
        paintScreen(0, i >> 1);
    }

    public static final void paintScreen(int i, int i2) {
        TextPanel s = getCurrentScreen();
        if (s == null) {
            return;
        }
        pushClip(2815265176944790L, i, i2);
        s.paint(screenGraphics);
        popClip();
        pushClip(32370803438387210L, i, i2);
        if (s.isAtEnd()) drawDownMarker();
        popClip();
        pushClip(32370094768783370L, i, i2);
        if (s.canScrollUp()) drawUpMarker();
        popClip();
    }

    public static final void hideText() {
        TextPanel s = getCurrentScreen();
        if (s.isPaused()) {
            pushClip(2815265176944790L);
            s.paint(screenGraphics);
            popClip();
        } else paintScreenDefault();
    }

    public final int getOptionCount() {
        return 3;
    }

    public final String getOptionText(int i) {
        return getMessage(104 + i);
    }

    public final String getLabelA() {
        return getMessage(70 + helpTopic);
    }

    public final String getLabelB() {
        return getMessage(70 + helpTopic);
    }

    public final String getMessageText() {
        return TextResources.messageTexts[22];
    }

    public static final String getLabel() {
        // The label is rebuilt only when helpTopic differs from cachedHelpTopic. Otherwise the cached text
        // is returned.
        if (helpTopic != cachedHelpTopic) {
            setStatusText("{h}");
            textBuffer.append(getMessage(104 + helpTopic));
            cachedText = textBuffer.toString();
        }
        return cachedText;
    }

    public final String getAppTitle() {
        setStatusText(getMessage(93));
        replaceFormatArg(textBuffer, 0, instance.getAppProperty("MIDlet-Name"));
        replaceFormatArg(textBuffer, 1, instance.getAppProperty("MIDlet-Version"));
        return textBuffer.toString();
    }

    public final String getRank() {
        // currentEpisode 1 maps to message 87, so currentEpisode must be at least 1 for a rank message.
        return getMessage(87 + currentEpisode - 1);
    }

    public final String formatValue(int i) {
        timeTextBuffer.setLength(0);
        timeTextBuffer.append(getMessage(94));
        // For example, 58000 >> 4 is 3625, which formats as hour 1, minutes 00, seconds 25.
        // Minutes and seconds are zero-padded to two digits.
        i = i >> 4;
        int sec = i % 60;
        int minTotal = i / 60;
        int min = minTotal % 60;
        int hour = minTotal / 60;
        replaceFormatArg(timeTextBuffer, 0, Integer.toString(hour));
        replaceFormatArg(timeTextBuffer, 1, (min >= 10 ? "" : "0") + Integer.toString(min));
        replaceFormatArg(timeTextBuffer, 2, (sec >= 10 ? "" : "0") + Integer.toString(sec));
        return timeTextBuffer.toString();
    }

    public final String getHowToPlayText() {
        return getMessage(132);
    }

    public final String getLivesHelpText() {
        return getMessage(133);
    }

    public final String getMenuHint() {
        return getMessage(isStoryMode() && !runningLevel && !isDemoMode() ? 80 : 81);
    }

    public final int getSlotCount() {
        return 16;
    }

    public final String getNumbered(int i) {
        setStatusText(getMessage(109));
        replaceFormatArg(textBuffer, 0, Integer.toString(i + 1));
        return textBuffer.toString();
    }

    public final void refreshStats() {
        menuSelection = getCurrentValue();
        loadStartTime = getCurrentCount();
    }

    public final void clearAnimating() {
        isMenuOpen = false;
    }

    public final int getEntryFlags(int i) {
        // The tag 0x10000000 makes drawMenuEntry draw a two-state box, with getMusicCheckState() in the low
        // bits.
        if (getValueAt(i) == 34) return 0x10000000 | getMusicCheckState();
        return 0;
    }

    public static final void resetDialog() {
        pushClip(2815265176944790L);
        int current = getCurrentValue();
        int total = getCurrentCount();
        // Scrolls the 5-row window just enough to keep the selection visible. For example, current
        // 7 with offset 0 gives offset 3.
        if (current < listScrollTop) listScrollTop = current;
        if (current >= (listScrollTop + 5)) listScrollTop = current - 5 + 1;
        if ((listScrollTop + 5) > total) listScrollTop = clampValue(0, total - 5);
        int visible = min(5, getCurrentCount());
        for (int row = 0; row < visible; row++)
            drawMenuEntry(row + listScrollTop, row);

        popClip();
        // Scroll markers appear only while rows are hidden above or below the window.
        if (listScrollTop > 0) {
            pushClip(32370094768783370L);
            drawUpMarker();
            popClip();
        }
        if (listScrollTop < getCurrentCount() - 5) {
            pushClip(32370803438387210L);
            drawDownMarker();
            popClip();
        }
    }

    private static final void drawMenuEntry(int index, int slot) {
        Graphics g = screenGraphics;
        pushClip(4222554161152030L, 0, slot * rectHeight(4222554161152030L) + 20);
        int selected = (index == getCurrentValue()) ? 1 : 0;
        int alignMode = selected != 0 ? 0 : 1;
        String text = getItemText(index);
        if (text.equals(getMessage(64))) text = gameLinkName;

        int textWidth = measureText(alignMode, text);
        int x = screenWidth / 2 - textWidth / 2;
        int flagsValue = getItemFlags(index);
        // The top nibble tags the entry. 0x20000000 draws an icon whose frame is the low 12 bits.
        // 0x10000000 (see getEntryFlags) draws a two-state box from the low bit.
        if ((flagsValue & 0xf0000000) == 536870912) {
            int icon = selected != 0 ? 8 : 7;
            int top = x - ((getOutfitType(icon) / 2) + 2);
            int textY = top + (drawString(alignMode, text, top, screenHeight / 2, Graphics.VCENTER | Graphics.LEFT));
            textY = textY + (4);
            drawFrame(g, icon, textY, screenHeight / 2, flagsValue & 0xfff);
            int iconRight = textY + (getOutfitType(icon));
        } else if ((flagsValue & 0xf0000000) == 268435456) {
            int icon = selected != 0 ? 6 : 5;
            int top = x - ((getOutfitType(icon) / 2) + 2);
            drawFrame(g, icon, top, (screenHeight - getOutfitVariant(icon)) / 2 + 1, flagsValue & 1);
            drawString(alignMode, text, (top + (getOutfitType(icon) + 4)), screenHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        } else drawString(alignMode, text, x, screenHeight / 2, Graphics.VCENTER | Graphics.LEFT);

        popClip();
    }

    public final void advanceSelection() {
        int steps = verticalDir(getPressedDirection());
        if (steps != 0) {
            int total = getCurrentCount();
            // Adding total keeps the result non-negative for steps >= -total. For example, total
            // 4, current 0 and steps -1 give 3.
            setCurrentValue((total + getCurrentValue() + steps) % total);
            clearPressedKeys();
            clearHeldKeys();
            markDirty(true);
        } else {
            processMenuInput();
        }
    }

    public final void advanceByKey() {
        applyMoveStep(horizontalDir(getPressedDirection()));
    }

    public final void pause() {
        TextPanel s = getCurrentScreen();
        if (s.isPaused() && !s.isAtEnd()) {
            setPendingOp(66);
        }
        try {
            Thread.sleep(10);
        } catch (Exception e) {
        }
    }

    public final void applyMoveStep(int delta) {
        int now = getTimerElapsed();
        if (delta != 0) {
            pendingSteps = delta;
            lastStepDelta = delta;
            finishMove();
            // A step arriving within slideDuration of the previous one returns here, so it skips
            // markDirty and the slide update below.
            if ((now - slideStartTime) <= slideDuration) {
                int rowWidth = measureRow();
                // The slide lasts 5 time units per pixel of label distance, so rowWidth 60 gives
                // slideDuration 300. The start offset is opposite the move direction.
                slideDuration = 500 * rowWidth / 100;
                slideStartOffset = (-rowWidth * delta);
                slideStartTime = now;
                clearHeldKeys();
                clearPressedKeys();
                return;
            } else {
                int rowWidth = measureRow();
                slideDuration = 500 * rowWidth / 100;
                slideStartOffset = (-rowWidth * delta);
                slideStartTime = now;
                clearHeldKeys();
                clearPressedKeys();
                markDirty(true);
            }
        }
        if (slideStartOffset != 0) {
            int elapsed = now - slideStartTime;
            if (elapsed >= slideDuration) {
                finishMove();
            } else {
                // Eases the slide offset from slideStartOffset to 0 as elapsed goes 0..slideDuration, since
                // the sine argument runs 0..128. With sinFixed(0) = 0, the offset starts at
                // slideStartOffset.
                slideOffset = (65536 - sinFixed(128 * elapsed / slideDuration)) * slideStartOffset >> 16;
            }
            markDirty(true);
        }
    }

    public final void resetMoveState() {
        // -1 keeps now - slideStartTime large, so the next step is never taken as a repeat within slideDuration.
        slideStartTime = -1;
        finishMove();
        clearHeldKeys();
        clearPressedKeys();
    }

    private void finishMove() {
        int total = getCurrentCount();
        previousIndex = getCurrentValue();
        // Commits the queued steps with wraparound and keeps the old index in previousIndex, which
        // measureRow uses as the label being left.
        setCurrentValue((total + getCurrentValue() + pendingSteps) % total);
        pendingSteps = 0;
        slideOffset = 0;
        slideStartOffset = 0;
    }

    private static final int measureRow() {
        String s = getEntryText(previousIndex);
        String s2 = getEntryText(getCurrentValue());
        // The distance between the two label centres: half of each width plus the 8-pixel gap
        // drawn between labels.
        return measureText(0, s) / 2 + measureText(0, s2) / 2 + 8;
    }

    public static final void hideAll() {
        drawMenuList(getCurrentValue(), getCurrentCount());
    }

    public static final void closeOverlay() {
    }

    public static final void openOverlay() {
        Graphics g = screenGraphics;
        fillScreen(0);
        g.setColor(4469521);
        drawHorizontalLine(g, 0, 0, screenWidth);
        drawHorizontalLine(g, 0, screenHeight - 1, screenWidth);
    }

    public static final void drawMenuList(int index, int count) {
        pushClip(1030807879720L);
        openOverlay();
        // Slides the list in from 1.5 screen widths to the right over the first 500 time units of
        // elapsedTime().
        int centerX = (isMenuOpen ? (screenWidth * 3 / 2 - (sinFixed(128 * min(500, elapsedTime()) / 500) * (screenWidth * 3 / 2) >> 16)) : 0) + (screenWidth >> 1);
        String s = getEntryText(index);
        int width = measureText(0, s);
        int x0 = -(width >> 1) - slideOffset;
        drawString(0, s, x0 + centerX, (screenHeight >> 1) + 0, Graphics.VCENTER | Graphics.LEFT);
        int x = x0 + width + 8;
        int index2 = index + 1;
        int dir = 1;
        while (true) {
            // Adding count << 8 keeps the modulo non-negative while index2 walks left, for index2
            // down to -256 * count.
            String other = getEntryText((index2 + (count << 8)) % count);
            // Labels are laid out rightward from the centred one until past the right edge, then
            // leftward from x0, and the loop ends only once x drops below -screenWidth >> 1
            // (parsed as (-screenWidth) >> 1). The +8 gap in w2 guarantees progress even for empty
            // labels.
            if (x > screenWidth && dir == 1) {
                index2 = index - 1;
                x = x0;
                dir = -1;
            } else if (x < -screenWidth >> 1) {
                // A touch inside the centred label's column issues the select command.
                if (isTouched() && isInsideRect(touchX, touchY, (screenWidth >> 1) - (width >> 1), 0, width, screenHeight))
                    setPendingOp(getLeftSoftKeyOp());
                popClip();
                closeOverlay();
                return;
            } else {
                int w2 = measureText(1, other) + 8;
                if (dir == -1) {
                    x -= w2;
                    w2 = 0;
                }
                drawString(1, other, x + centerX, (screenHeight >> 1) - 1, Graphics.VCENTER | Graphics.LEFT);
                x += w2;
                index2 += dir;
            }
        }
    }

    public static final boolean isInsideRect(int x, int y, int left, int top, int w, int h) {
        // Edges are inclusive, so the hit area is w + 1 by h + 1 pixels.
        return x >= left && y >= top && x <= left + w && y <= top + h;
    }

    private static String getEntryText(int index) {
        String s = getItemText(index);
        if (s.equals(getMessage(64))) s = gameLinkName;
        return s;
    }

    public static final void clearOverlay() {
        clearLabel();
    }

    public static final void clearLabel() {
        fillScreen(0);
    }

    public static final void clearBuffer() {
        pushClip(15728740L, 0, 0);
        screenGraphics.drawImage(logoImage2, screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
        popClip();
    }

    public final void setLabel(String text) {
        // Slides the text up from 40 pixels below to its place over 500 time units.
        int offset = isMenuOpen ? (40 - (sinFixed(128 * min(500, elapsedTime()) / 500) * 40 >> 16)) : 0;
        if (getScreenId() == 24) {
            int mode = 0;
            int slot = getCurrentValue();
            // unlockedSlotMask has one bit per slot. An unset bit shows message 102 with a frame in state
            // 0.
            if ((0x1 << slot & unlockedSlotMask) == 0) {
                setStatusText(getMessage(102));
                mode = 1;
            } else {
                int won = getBestScore(slot);
                int lost = getSlotScore(slot);
                setStatusText(getMessage(96));
                replaceFormatArg(textBuffer, 0, Integer.toString(won));
                replaceFormatArg(textBuffer, 1, Integer.toString(lost));
                // A frame in state 1 marks a slot whose two scores are equal and non-zero.
                if (won == lost && lost != 0) mode = 2;
            }
            if (mode != 0) {
                int textW = measureText(0, textBuffer.toString());
                int gap = (10);
                gap += ((0));
                drawFrame(screenGraphics, 10, ((screenWidth >> 1) - (textW >> 1)) - 10 - 5, (200 + offset) + gap, mode - 1);
            }
            drawText(screenGraphics, 0, 200 + offset, screenWidth, screenHeight, textBuffer.toString(), 0, 0, Graphics.TOP | Graphics.HCENTER);
            // Moves later lines: with offset 0 they are drawn at y 160 instead of 200.
            offset = (offset << 1) - 40;
        }
        if (bestTime != 0 && getScreenId() == 4 && getMessage(50).equals(getItemText(getCurrentValue()))) {
            drawText(screenGraphics, 0, 200 + offset, screenWidth, screenHeight, formatValue(bestTime), 0, 0, Graphics.TOP | Graphics.HCENTER);
            text = getMessage(103);
            offset = (offset << 1) - 40;
        }
        if (text != null) drawText(screenGraphics, 0, 200 + offset, screenWidth, screenHeight, text, 0, 0, Graphics.TOP | Graphics.HCENTER);
    }

    public static final void showTextCentered(String m) {
        pushClip(281818589691934L, 0, ((screenHeight >> 1) - 195) >> 1);
        drawText(screenGraphics, 0, 0, screenWidth, screenHeight, m, 0, 0, Graphics.TOP | Graphics.HCENTER);
        popClip();
    }

    public static final void flushFrame() {
    }

    public static final void setTitle(String s) {
        pushClip(4222597110825140L);
        drawText(screenGraphics, 0, 0, screenWidth, screenHeight, s, 0, 1, Graphics.TOP | Graphics.HCENTER);
        popClip();
    }

    public static final void endPanel() {
        setMenuIndex(0);
    }

    public static final void setMenuIndex(int index) {
        pushClip(1245556244510L);
        pushClip(1127145462562846L);
        if (getLeftSoftKeyOp() == 17) {
            int buttonW = 8;
            int buttonH = 5;
            pushClip(screenWidth - buttonW, (screenHeight >> 1) + 5, buttonW, buttonH);
            drawDownMarker();
            popClip();
            pushClip(0, (screenHeight >> 1) - 2, 40, buttonH);
            if (!shieldActive) drawAlignedText(0, TextResources.messageTexts[11], Graphics.VCENTER | Graphics.LEFT);
            else drawAlignedText(0, new StringBuffer().append(shieldTime / 10).append("").toString(), Graphics.VCENTER | Graphics.LEFT);
            popClip();
        } else {
            String s = getLeftSoftKeyLabel();
            String s1 = getRightSoftKeyLabel();
            drawAlignedText(0, s, Graphics.VCENTER | Graphics.LEFT);
            drawAlignedText(0, s1, Graphics.VCENTER | Graphics.RIGHT);
        }
        popClip();
        popClip();
    }

    // State of the checkbox entry 34 (sound): 1 while music plays.
    public final int getMusicCheckState() {
        return isMusicOn() ? 1 : 0;
    }

    // MainCanvas takes no pointer input, so nothing is ever touched.
    public static final boolean isTouched() {
        return false;
    }

    public final void drawLoadingScreen(String text) {
        Graphics g = screenGraphics;
        pushClip(1030807879710L);
        drawAlignedText(1, text, Graphics.VCENTER | Graphics.HCENTER);
        popClip();
        pushClip(5630659188490250L);
        // The bar starts 2 pixels in from each side, so its largest width is screenWidth - 4.
        int barWidth = scaleByRatio(screenWidth - 4);
        // Paint order matters: background, then bar, then outline and bottom line drawn over both.
        g.setColor(3154959);
        fillRectangle(g, 0, 0, screenWidth, screenHeight);
        g.setColor(16636780);
        fillRectangle(g, 2, 2, barWidth, screenHeight - 4);
        g.setColor(5981211);
        drawBorder(g, 0, 0, screenWidth - 1, screenHeight - 1);
        g.setColor(11501616);
        fillRectangle(g, 0, screenHeight - 1, screenWidth - 1, 1);
        popClip();
    }

    public final void showPage() {
        showTitledScreen(getMessage(hintTitleId), false, true, true);
    }

    public final String getHintText() {
        return getMessage(hintTextId);
    }

    public final void showPanel(String text, boolean modal, boolean withStatus) {
        if (canShow()) {
            prepareFrame(false);
            hideAll();
            if (withStatus) {
                setLabel(text);
            }
        }
    }

    public static final void prepareFrame(boolean withFrame) {
        pushClip(15728960L);
        fillScreen(0);
        drawDecorations();
        if (withFrame) {
            clearBuffer();
        }
        endPanel();
        flushFrame();
        popClip();
    }

    public static final void drawDecorations() {}

    public static final void resetBackground(boolean clearTitle, boolean clearKeys) {
        fillScreen(0);
    }

    public static final void showMessageScreen(String text, boolean clearTitle, boolean clearKeys) {
        if (!needsFullRedraw()) {
            return;
        }
        resetBackground(clearTitle, clearKeys);
        // A null text keeps the current title.
        if (text != null) {
            setTitle(text);
        }
        closeOverlay();
        flushFrame();
    }

    public static final void showEmptyScreen(String text, boolean modal) {
        if (canShow()) {
            prepareFrame(false);
        }
    }

    public static final void showCenteredText(String text, boolean modal) {
        if (canShow()) {
            prepareFrame(true);
            if (text != null) {
                pushClip(281818589691934L);
                drawText(screenGraphics, 0, 0, screenWidth, screenHeight, text, 0, 0, Graphics.TOP | Graphics.HCENTER);
                popClip();
            }
            paintScreenDefault();
        }
    }

    public static final void showTitledScreen(String title, boolean animated, boolean clearTitle, boolean clearKeys) {
        if (!needsFullRedraw()) {
            return;
        }
        resetBackground(clearTitle, clearKeys);
        drawTextPanel(title);
        flushFrame();
    }

    public static final void showMenuScreen(String title, boolean modal) {
        if (canShow()) {
            prepareFrame(true);
        }
        // The menu is drawn even when canShow() refuses the frame.
        resetDialog();
    }

    public static final void showHintScreen(String title, boolean modal, String hint) {
        if (canShow()) {
            prepareFrame(true);
            showTextCentered(hint);
        }
    }

    public final void showLoading(String text) {
        if (canShow()) {
            clearOverlay();
        }
        // The progress screen is drawn whether or not the panel was.
        drawLoadingScreen(text);
    }

    public static final void updateFrame() {
        // shieldTime counts down only in states 61 and 15; in other states it is held. shieldActive is
        // cleared only after it reaches 0.
        if (shieldTime > 0) {
            if (currentScreen == 61 || currentScreen == 15) {
                shieldTime--;
            }
        } else {
            shieldActive = false;
        }
        renderFrame();
        onPauseNoop();
        clearProgress();
        setMenuIndex(-1);
    }

    public static final void showToggleScreen(String title, int value, boolean musicOption) {
        if (!canShow()) {
            return;
        }
        prepareFrame(false);
        pushClip(1030807879720L);
        openOverlay();
        popClip();
        pushClip(1030807879720L);
        // Message 9 when the chosen option is on (music or effects), message 10 otherwise.
        if (musicOption && isMusicOn() || !musicOption && isEffectsOn()) {
            drawString(0, getMessage(9), screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            drawString(0, getMessage(10), screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        }
        popClip();
        drawDecorations();
        instance.setLabel(title);
    }

    public static final void onIdle() {}

    public final boolean isDemoMode() {
        return false;
    }

    public final boolean supportsSound() {
        return true;
    }

    public final void openStoreLink() {
        setPauseLocked(true);
        try {
            // Any exception is swallowed, and storeRequestResult then keeps its previous value.
            storeRequestResult = platformRequest(storeUrl);
        } catch (Exception ignored) {}
    }

    public final void closeStoreLink() {
        setPauseLocked(false);
    }

    public final void finishSession() {
        closeStoreLink();
        display.setCurrent(canvas);
        runPending();
    }

    public final String getStoreLabel() {
        // Message 108 when the last request returned true, 107 otherwise. Argument 0 gets the URL.
        setStatusText(getMessage(storeRequestResult ? 108 : 107));
        replaceFormatArg(textBuffer, 0, storeUrl);
        return textBuffer.toString();
    }

    public static final void readGameLinkProperties() {
        String appProperty = instance.getAppProperty("GameLinkEnabled");
        // The match is case-sensitive: only "TRUE" enables the link.
        if (appProperty != null && "TRUE".equals(appProperty)) {
            gameLinkEnabled = true;
            String locale = instance.getLocale();
            // URL and name are looked up with the locale as suffix. A missing URL leaves gameUrl
            // null.
            gameUrl = instance.getAppProperty(new StringBuffer().append("GameUrl-").append(locale).toString());
            String linkName = instance
                    .getAppProperty(new StringBuffer().append("GameLinkName-").append(locale).toString());
            // A missing name keeps whatever gameLinkName held before.
            if (linkName != null) {
                gameLinkName = decodeText(linkName);
            }
        } else {
            gameLinkEnabled = false;
        }
    }

    public static final int getExtraTasks(int level) {
        return 0;
    }

    public static void loadExtraContent() {}

    public static void loadExtraData() {}

    public final void openGameLink() {
        showCenteredText(gameLinkName, true);
    }

    public final boolean hasGameLink() {
        return gameLinkEnabled;
    }

    public void openGameUrl() {
        try {
            gameLinkRequestResult = platformRequest(gameUrl);
        } catch (Exception ignored) {}
    }

    public void suspendForLink() {
        pauseGame();
        setPauseLocked(true);
    }

    public final void showLoadProgress() {
        loadProgress[0] = 128;
        // Fills a 128-step scale: 30 loaded of 40 gives 128 * 30 / 40 = 96. A total of 0 throws
        // ArithmeticException. This overwrites the count runNextTask keeps in loadProgress[1].
        loadProgress[1] = 128 * min(elapsedTime(), gameTime()) / gameTime();
        showLoading(getMessage(1));
    }

    public void resumeFromLink() {
        setPauseLocked(false);
        resume();
    }

    public String getGameLinkLabel() {
        setStatusText(getMessage(gameLinkRequestResult ? 108 : 107));
        replaceFormatArg(textBuffer, 0, gameUrl);
        return textBuffer.toString();
    }

    public final void showIdleScreen() {
        renderFrame();
        setMenuIndex(-1);
    }

    public final void showBlankScreen() {
        pushClip(15728960L);
        fillScreen(0);
        popClip();
        setMenuIndex(-1);
    }

    public final void showSaving() {
        showLoading(getMessage(2));
    }

    public final void showPausedMenu() {
        showCenteredText(getMessage(4), true);
    }

    public final void showMainMenu() {
        showCenteredText(getMessage(4), true);
    }

    public final void showMessagePage() {
        showMessageScreen(getMessage(37), true, true);
    }

    public final void showNoticePage() {
        showTitledScreen(getMessage(68), false, false, false);
    }

    public final void showLoadingMenu() {
        showLoading(getMessage(1));
    }

    public final void showLoadingLevel() {
        showLoading(getMessage(1));
    }

    public final void showLoadingGame() {
        showLoading(getMessage(1));
    }

    public final void showLoadingOptions() {
        showLoading(getMessage(1));
    }

    public final void showLoadingHelp() {
        showLoading(getMessage(1));
    }

    public final void showLoadingAbout() {
        showLoading(getMessage(1));
    }

    public final void showLoadingScores() {
        showLoading(getMessage(1));
    }

    public final void showEmptyPanel() {
        showPanel(null, true, false);
    }

    public final void showErrorNotice() {
        showCenteredText(getMessage(130), true);
    }

    public final void showErrorDialog() {
        showCenteredText(getMessage(130), true);
    }

    public final void showLevelLoadProgress() {
        loadProgress[0] = 128;
        loadProgress[1] = 128 * min(elapsedTime(), gameTime()) / gameTime();
        showLoading(getMessage(1));
    }

    public final void showErrorPrompt() {
        showCenteredText(getMessage(130), true);
    }

    public final void showQuitPanel() {
        showPanel(getMessage(50), true, true);
    }

    public final void showInfoText() {
        showCenteredText(getMessage(49), true);
    }

    public final void showEmptyText() {
        showCenteredText(null, true);
    }

    public final void showLoadingResume() {
        showLoading(getMessage(1));
    }

    public final void showEmptyFrame() {
        showCenteredText(null, true);
    }

    public final void showRestartPanel() {
        showPanel(getMessage(51), true, true);
    }

    public final void showExitPanel() {
        showPanel(getMessage(53), true, true);
    }

    public final void showOptionToggle() {
        showToggleScreen(getMessage(54), getVolume(), true);
    }

    public final void showSavePanel() {
        showPanel(getMessage(59), true, false);
    }

    public final void showResetPanel() {
        showPanel(getMessage(57), true, true);
    }

    public final void showResetMessage() {
        showMessageScreen(getMessage(57), false, false);
    }

    public final void showHelpHint() {
        showHintScreen(getMessage(11), false, getMessage(12));
    }

    public final void showEmptyHelp() {
        showEmptyScreen(getMessage(58), true);
    }

    public final void showHelpText() {
        showCenteredText(getMessage(58), true);
    }

    public final void showPromptEmpty() {
        showEmptyScreen(getStateName(), false);
    }

    public final void showPromptText() {
        showCenteredText(getStateName(), false);
    }

    public final void showPromptTitle() {
        showTitledScreen(getStateName(), false, false, false);
    }

    public final void showPanelFrame() {
        if (canShow()) {
            clearOverlay();
            flushFrame();
            paintScreenDefault();
        }
    }

    public final void showMenuPanel() {
        showPanel(getMessage(6), false, true);
    }

    public final void showBlankMenu() {
        showEmptyScreen(getMessage(6), true);
    }

    public final void showMenuList() {
        showMenuScreen(getMessage(6), true);
    }

    public final void showBlankMenuAlt() {
        showEmptyScreen(getMessage(6), true);
    }

    public final void showMenuListAlt() {
        showMenuScreen(getMessage(6), true);
    }

    public final void onMenuClosed() {}

    public final void hidePrompt() {
        isMenuOpen = false;
    }

    public final String getMenuTitle() {
        return getMessage(13);
    }

    public final void showHelpPage() {
        showCenteredText(getMessage(11), true);
    }

    public final void showSavingAlt() {
        showLoading(getMessage(2));
    }

    public final void showLoadingIntro() {
        showLoading(getMessage(1));
    }

    public final void showLoadingEnding() {
        showLoading(getMessage(1));
    }

    public final void drawFadeOut() {
        updateFrame();
        // Shows the remaining share: 25 of 100 loaded draws 100 - 25 = 75. A total of 0 throws
        // ArithmeticException.
        drawFadeBars(screenHeight >> 1, 100 - clampValue(elapsedTime() * 100 / gameTime(), 0));
    }

    public final void drawTick() {
        // Returns only when the screen is inactive on an odd tick, so an inactive screen still
        // updates every other tick.
        if (!needsFullRedraw() && tickCount % 2 != 0) {
            return;
        }
        updateFrame();
    }

    public final void drawFadeIn() {
        loadStartTime = getTimerElapsed();
        updateFrame();
        drawFadeBars(screenHeight >> 1, elapsedTime() * 100 / gameTime());
    }

    public final void drawFadeInAlt() {
        loadStartTime = getTimerElapsed();
        updateFrame();
        drawFadeBars(screenHeight >> 1, elapsedTime() * 100 / gameTime());
    }

    public final void showHintPanel() {
        clearOverlay();
        showTextCentered(getMessage(74));
        flushFrame();
    }

    public final void showHintPanelAlt() {
        clearOverlay();
        showTextCentered(getMessage(74));
        flushFrame();
    }

    public final String getLabelText() {
        return getHintText();
    }

    public final void redrawPage() {
        showPage();
    }

    public final void showEpisodeTitle() {
        showTitledScreen(getMessage(currentEpisode == 3 ? 19 : 16), true, true, false);
    }

    public final void showLoadingEpisode() {
        showLoading(getMessage(1));
    }

    public final void drawSplashScreen() {
        drawEpisodeSplash();
        flushFrame();
    }

    public final void drawEpisodeSplash() {
        pushClip(15728960L);
        fillScreen(0);
        screenGraphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        popClip();
        int percent = 0;
        // -1 means no timer. Otherwise the bar fills over 1000 time units: 250 elapsed gives 25.
        if (episodeSplashTime != -1) {
            percent = (getTimerElapsed() - episodeSplashTime) * 100 / 1000;
        } else if (elapsedTime() < 1000) {
            // Without a timer the bar counts down while the loaded count is under 1000: 400 loaded
            // gives 60. At 1000 or more it stays 0.
            percent = 100 - elapsedTime() * 100 / 1000;
        }
        if (percent > 100) {
            percent = 100;
        }
        // A zero percentage draws no bar at all.
        if (percent != 0) {
            drawFadeBars(screenHeight >> 1, percent);
        }
    }

    public final void drawCreditsScreen() {
        fillScreen(0);
        drawTextPanel(getMessage(14));
        pushClip(1245556244510L);
        // Draw sections nest here. Each pushClip needs its own popClip in reverse order.
        pushClip(1127145462562846L);
        drawAlignedText(0, TextResources.messageTexts[23], Graphics.VCENTER | Graphics.LEFT);
        drawAlignedText(0, TextResources.messageTexts[24], Graphics.VCENTER | Graphics.RIGHT);
        popClip();
        popClip();
    }

    public final void drawSplashOrTitle() {
        if (isSplashOnly()) {
            drawEpisodeSplash();
            drawTextPanel(null);
            flushFrame();
        } else {
            showTitledScreen(null, true, false, false);
        }
    }

    public final String getTimeText() {
        // Episode 3 (episode + 1 == 4) uses message 98; every other episode uses 97.
        setStatusText(getMessage(currentEpisode + 1 == 4 ? 98 : 97));
        replaceFormatArg(textBuffer, 0, formatValue(elapsedTicks));
        // Message 99 is added only in episode 3, when a best time exists (non-zero) and the new
        // time is strictly lower.
        if (currentEpisode + 1 == 4 && bestTime != 0 && elapsedTicks < bestTime) {
            textBuffer.append(getMessage(99));
        }
        return textBuffer.toString();
    }

    public final boolean isSplashOnly() {
        return false;
    }

    public final void startSplashTimer() {
        episodeSplashTime = getTimerElapsed();
        startSplash();
    }

    public final boolean isSplashIdle() {
        return episodeSplashTime == -1;
    }

    public final void finishSplash() {
        // Op 66 is set only once a splash timer has started.
        if (episodeSplashTime != -1) {
            setPendingOp(66);
        }
        // startSplash runs once until task 16 clears splashShown.
        if (!splashShown) {
            splashShown = true;
            startSplash();
        }
    }

    public final void checkScreenReady() {
        if (!getCurrentScreen().isAtEnd()) {
            setPendingOp(66);
        }
    }

    public final void showOptionsMenu() {
        showMenuScreen(getMessage(6), true);
    }

    public final String getAboutText() {
        return new StringBuffer().append(getMessage(76)).append("||").append(getMessage(77)).toString();
    }

    public final void showLoadingNext() {
        showLoading(getMessage(1));
    }

    public final boolean isFullVersion() {
        return !isDemoMode();
    }

    public final boolean isAllFound() {
        return currentScore == coinTotal;
    }

    public final boolean isSlotUnlocked() {
        // treasureName is set even when the slot is locked, and getScoreText relies on it being set
        // here first.
        treasureName = getMessage(114 + currentSlot);
        // Shift binds tighter than &, so this tests bit currentSlot: slot 2 tests mask value 4.
        return (1 << currentSlot & unlockedSlotMask) != 0;
    }

    public final void showLoadingSlot() {
        showLoading(getMessage(1));
    }

    public final void showResultHint() {
        clearOverlay();
        showTextCentered(getMessage(74));
        flushFrame();
    }

    public final void showResultHintAlt() {
        clearOverlay();
        showTextCentered(getMessage(74));
        flushFrame();
    }

    public final void drawFadeOutAlt() {
        updateFrame();
        drawFadeBars(screenHeight >> 1, 100 - clampValue(elapsedTime() * 100 / gameTime(), 0));
    }

    public final void drawTickAlt() {
        if (!needsFullRedraw() && tickCount % 2 != 0) {
            return;
        }
        updateFrame();
    }

    public final void drawFadeInNext() {
        loadStartTime = getTimerElapsed();
        updateFrame();
        drawFadeBars(screenHeight >> 1, elapsedTime() * 100 / gameTime());
    }

    public final void drawFadeInLast() {
        loadStartTime = getTimerElapsed();
        updateFrame();
        drawFadeBars(screenHeight >> 1, elapsedTime() * 100 / gameTime());
    }

    public final String getUnlockLabel() {
        if (isSlotUnlocked()) {
            int best = getBestScore(currentSlot);
            int slotScore = getSlotScore(currentSlot);
            // A slot score of 0 never counts as matching the best, even when the best is also 0.
            if (slotScore != 0 && best == slotScore) {
                setStatusText(getMessage(112));
                replaceFormatArg(textBuffer, 0, getMessage(114 + currentSlot));
                return textBuffer.toString();
            }
            return getMessage(111);
        }
        return getMessage(110);
    }

    public final void showSlotTitle() {
        setStatusText(getMessage(109));
        replaceFormatArg(textBuffer, 0, Integer.toString(currentSlot + 1));
        showCenteredText(textBuffer.toString(), false);
    }

    public final String getScoreText() {
        textBuffer.setLength(0);
        if (isSlotMode()) {
            textBuffer.append(getMessage(100));
            replaceFormatArg(textBuffer, 0, Integer.toString(currentScore));
            replaceFormatArg(textBuffer, 1, Integer.toString(coinTotal));
            if (!isDemoMode()) {
                if (isNewRecord) {
                    textBuffer.append(getMessage(101));
                }
                if (allCoinsFound) {
                    textBuffer.append(getMessage(113));
                }
                // "||" is the same separator getAboutText puts between its two messages.
                if (getSlotScore(currentSlot) == getBestScore(currentSlot)) {
                    textBuffer.append("||");
                    textBuffer.append(treasureName);
                }
            }
            return textBuffer.toString();
        }
        setStatusText(getMessage(97));
        replaceFormatArg(textBuffer, 0, formatValue(elapsedTicks));
        return textBuffer.toString();
    }

    public final void showGameOverTitle() {
        showTitledScreen(getMessage(17), false, true, false);
    }

    public final String getEndingText() {
        if (instance.entryMode == 1) {
            return TextResources.messageTexts[22];
        }
        return getMessage(15);
    }

    public final void showEndingTitle() {
        // Message 16 needs both a completed game and the extra flag. Otherwise 14, and only with
        // 14 does variant 1 add the two extra lines.
        int messageId = keyCollected && exitReached ? 16 : 14;
        showTitledScreen(getMessage(messageId), false, true, false);
        if (instance.entryMode == 1 && messageId == 14) {
            pushClip(1245556244510L);
            pushClip(1127145462562846L);
            drawAlignedText(0, TextResources.messageTexts[23], Graphics.VCENTER | Graphics.LEFT);
            drawAlignedText(0, TextResources.messageTexts[24], Graphics.VCENTER | Graphics.RIGHT);
            popClip();
            popClip();
        }
    }

    public final String getHintPageText() {
        return getHintText();
    }

    public final void redrawPageAgain() {
        showPage();
    }

    public boolean runNextTask() {
        // lowest pending task bit
        int task = pendingTasks & -pendingTasks;
        switch (task) {
            case 1:
                readRecordStore("indigd");
                break;
            case 2:
                resetLevel(false, false);
                break;
            case 4:
                resetLevel(true, true);
                writeRecordStore("indigd");
                break;
            case 8:
                loadSoundIndex();
                break;
            case 16:
                // Resetting these lets finishSplash start the splash again for the new image.
                episodeSplashTime = -1;
                splashShown = false;
                // Image path is "/" followed by episode - 1: episode 2 loads "/1".
                splashImage = loadImage(new StringBuffer().append("/").append(currentEpisode - 1).toString());
                break;
            case 32:
                setLanguage(languageChoice);
                readGameLinkProperties();
                break;
            case 64:
                writeRecordStore("indigd");
                loadTexts();
                break;
            case 16777216:
                loadExtraContent();
                break;
            case 33554432:
                loadExtraData();
                break;
            default:
                break;
        }
        // XOR clears just the bit taken above. loadProgress[1] still rises once per call, even for an
        // empty call.
        pendingTasks ^= task;
        loadProgress[1]++;
        return pendingTasks == 0;
    }

    public int scheduleTasks(int level) {
        int count = 0;
        // Only bits 0 to 23 come from nextTasks; the two higher task bits (16777216 and 33554432)
        // can enter only through getExtraTasks, which returns 0 here.
        int baseTasks = nextTasks & 0xffffff;
        if (baseTasks != 0) {
            pendingTasks |= baseTasks;
            count += bitCount(baseTasks);
        }
        int extraTasks = getExtraTasks(level);
        if (extraTasks != 0) {
            pendingTasks |= extraTasks;
            count += bitCount(extraTasks);
        }
        // Sound preparation happens while scheduling, before runNextTask reaches bit 8 and calls
        // loadSoundIndex.
        if ((pendingTasks & 8) != 0) {
            stopSounds();
        }
        return count;
    }

    public final void stopIfRunning() {
        if (isPaused()) {
            pauseGame();
        }
    }

    /**
     * Stores the task set and mask for this request, then applies pending op 71 or 66 only when
     * advanceLoading accepts the mask. Returns whether it was accepted.
     */
    private final boolean requestLoad(int mask, int tasks) {
        this.nextTasks = tasks;
        this.lastLoadMask = mask;
        // Every mask except 256 is OR-ed into heldLoadMask and stays there across calls; nothing
        // here clears it.
        if (mask != 256) {
            heldLoadMask |= mask;
            mask = heldLoadMask;
        }
        // every request other than 256 is checked against the full load mask
        if (mask != 256) {
            // 767 has every bit up to 512 set except 256, so mask 256 is the only request tested
            // on its own.
            mask = 767;
        }
        if (advanceLoading(mask)) {
            // A pending return takes op 71 and keeps nextTasks. Otherwise nextTasks is cleared
            // before op 66 is applied.
            if (returnPending) {
                returnPending = false;
                setPendingOp(71);
                runPending();
            } else {
                this.nextTasks = 0;
                setPendingOp(66);
                runPending();
            }
            return true;
        }
        return false;
    }

    public final void releaseSplash() {
        splashImage = null;
    }

    public final void keyBack() {
        requestLoad(3, 0);
    }

    public final void keyForward() {
        // Repeats the mask of the previous request with a new task set.
        requestLoad(lastLoadMask, 64);
    }

    public final void keyStart() {
        runningLevel = false;
        // runningLevel is cleared before the request, so it stays false even if advanceLoading rejects
        // it.
        requestLoad(13, 72);
    }

    public final void keyUp() {
        requestLoad(3, 64);
    }

    public final void keyJump() {
        requestLoad(19, 64);
    }

    public final void keyAction() {
        runningLevel = true;
        int index;
        if (isStoryMode()) {
            // Four entries per episode, with the sub level counted from 1: episode 2, sub level 3
            // gives 8 + 2 = 10.
            index = (currentEpisode << 2) + (instance.getLevel() - 1);
        } else {
            index = currentSlot;
        }
        // Even index adds 64, odd adds 128 to base 0x25. Index 10 gives 0x25 | 64 = 101.
        requestLoad(0x25 | ((index & 1) == 0 ? 64 : 128), 72);
    }

    public final void keyConfirm() {
        requestLoad(3, 64);
    }

    public final void keyDown() {
        requestLoad(lastLoadMask, 4);
    }

    public final void keyLeft() {
        requestLoad(1, 1);
    }

    public final void keyRight() {
        requestLoad(3, 0);
    }

    public final void keySelect() {
        requestLoad(13, 80);
    }

    public final void keyCollect() {
        // Garbage collection runs only when the 256 request was consumed.
        if (requestLoad(256, 0)) {
            System.gc();
        }
    }

    public final void keyPause() {
        requestLoad(lastLoadMask, 32);
    }

    public final void keyResume() {
        requestLoad(lastLoadMask, 0);
    }

    public static final void onLevelStart() {
        instance.loadLevel();
    }

    public static final void onLevelEnd() {}

    public static final void onLevelReset() {}

    public void createState() {
        // Sixteen score entries. Transition fields start cleared on every create.
        slotScores = new int[16];
        runningLevel = true;
        transitionX = 0;
        transitionY = 0;
        transitionStep = 0;
        transitionSteps = 0;
        transitionDelay = 0;
        stashedRunningLevel = false;
        modeStashed = false;
        sessionTimer = new ElapsedTimer(getTimer());
    }

    public void destroyState() {
        releaseBackBuffer();
    }

    public void create() {
        createState();
    }

    public void destroy() {
        destroyState();
    }

    // Reads the texts of the language in languageCode (English while none is set) from
    // "/<code>/texts": one UTF-8 text a line, gameTexts first, then messageTexts.
    public static final void loadTexts() {
        String[][] texts = {TextResources.gameTexts, TextResources.messageTexts};
        try {
            InputStreamReader in = new InputStreamReader(TextResources.class.getResourceAsStream(
                    "/" + (languageCode == null ? "en" : languageCode) + "/texts"), "UTF-8");
            StringBuffer line = new StringBuffer();
            int array = 0, index = 0;
            for (int ch = in.read(); ch != -1 && array < texts.length; ch = in.read()) {
                if (ch != '\n') {
                    line.append((char) ch);
                    continue;
                }
                texts[array][index++] = line.toString();
                line.setLength(0);
                if (index == texts[array].length) {
                    array++;
                    index = 0;
                }
            }
            in.close();
        } catch (Exception e) {
        }
    }

    public static final void startSplash() {}
}
