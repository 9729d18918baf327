package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQindi extends MIDlet implements MenuListener, PlayerListener, Runnable {
    public static MainCanvas canvas;
    public static byte[] resourceData;
    public static int loadStep;
    public static AppTHQindi instance;
    public static boolean paused;
    public static int keyStates;
    public static int frameTime;
    public static int fadeFrames;
    private static Image backBuffer;
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    private static final byte[] keyMap;
    private static int lastKey;
    private static int keyRepeat;
    private static int heldKeys;
    private static int releasedKeys;
    public static final int[] bitMasks;
    public static int[] progress;
    public static int pressedKey;
    public static int releasedKey;
    private static boolean repaintNeeded;
    private static boolean screenReady;
    private static int softKeyHeight;
    private static boolean suspended;
    private static short[][] glyphRanges;
    private static long startTime;
    private static final int[] palette;
    public static int[] tempValues;
    private static int fontHeight;
    private static String resourcePath;
    private static int lineSpacing;
    public static int currentSlot;
    public static int languageIndex;
    private static Thread[] threads;
    private static int threadCount;
    public static int tickCount;
    public static volatile int threadState;
    private static int[] stack;
    private static int currentState;
    private static int nextState;
    private static int[] stateHistory;
    private static int stateTimer;
    private static int previousState;
    public static int pointerX;
    public static int pointerY;
    public static final int stateCount;
    public static StringBuffer textBuffer;
    public static StringBuffer lineBuffer;
    public static int textWidth;
    public static int textHeight;
    public static int textColor;
    public static int textAlign;
    public static final int maxLines;
    public static final int lineHeight;
    public static int[] lineOffsets;
    public static int lineCount;
    public static boolean soundEnabled;
    public static int musicTrack;
    public static int volume;
    public static boolean hasBonus;
    public static boolean hasExtra;
    public static int menuIndex;
    public static int menuCount;
    public static short[] menuItems;
    public static boolean menuVisible;
    public int gameMode;
    public int episode;
    public int unlockedMask;
    public int[] scoreTable;
    public int elapsedTime;
    public int bestTime;
    public static int bonusCount;
    public int attempts;
    public Image splashImage;
    public int splashStartTime;
    public boolean splashShown;
    public int labelId;
    public int pageId;
    public int pageIndex;
    public boolean canResume;
    public boolean saved;
    public boolean loaded;
    public byte difficulty;
    public int score;
    public int lives;
    public int level;
    public int stage;
    public int checkpoint;
    public int bonus;
    private static boolean fading;
    private int transitionX;
    private int transitionY;
    private int transitionStep;
    private int transitionSteps;
    private int transitionDelay;
    private boolean transitionRunning;
    private boolean transitionDone;
    public static final int defaultColor;
    public static boolean vibrationEnabled;
    public static boolean gameCompleted;
    public static int itemsTotal;
    public static int itemsFound;
    public static boolean secretFound;
    public static final int maxScore;
    public static final int maxLives;
    public static final int maxLevel;
    public static int hudX;
    public static int hudY;
    public static int hudHeight;
    public static int[][] levelData;
    public Layout layout;
    public int variant;
    public static int cursorX;
    private static int cursorY;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static int scrollLimit;
    public static boolean promptVisible;
    public static int menuSelection;
    public static int loadStartTime;
    public static String storeUrl;
    public static boolean storeRequestResult;
    public static boolean gameLinkRequestResult;
    public static String gameLinkName;
    public static String gameUrl;
    public static boolean gameLinkEnabled;
    public String unlockName;
    private static int pendingTasks;
    public int nextTasks;
    public int heldKeyMask;
    public int lastKeyMask;
    public boolean returnPending;

    public final void drawLoadingScreen(String text) {
        Graphics g = screenGraphics;
        pushClip(1030807879710L);
        drawAlignedText(1, text, 3);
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
        showTitledScreen(getMessage(endingReason), false, true, true);
    }

    public final String getHintText() {
        return getMessage(endingCode);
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
        if (!isActive2()) {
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
                drawText(screenGraphics, 0, 0, screenWidth, screenHeight, text, 0, 0, 17);
                popClip();
            }
            paintScreenDefault();
        }
    }

    public static final void showTitledScreen(String title, boolean animated, boolean clearTitle, boolean clearKeys) {
        if (!isActive2()) {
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
        // fadeFrames counts down only in states 61 and 15; in other states it is held. fading is
        // cleared only after it reaches 0.
        if (rewardAmount > 0) {
            if (currentScreen == 61 || currentScreen == 15) {
                rewardAmount--;
            }
        } else {
            exitRequested = false;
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
            drawString(0, getMessage(9), screenWidth >> 1, screenHeight >> 1, 3);
        } else {
            drawString(0, getMessage(10), screenWidth >> 1, screenHeight >> 1, 3);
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
            storeRequestResult = ((MIDlet) this).platformRequest(storeUrl);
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
        replaceFormatArg(logBuffer2, 0, storeUrl);
        return logBuffer2.toString();
    }

    public static final void readGameLinkProperties() {
        String appProperty = ((MIDlet) instance).getAppProperty("GameLinkEnabled");
        // The match is case-sensitive: only "TRUE" enables the link.
        if (appProperty != null && "TRUE".equals(appProperty)) {
            textLoaded = true;
            String locale = instance.getLocale();
            // URL and name are looked up with the locale as suffix. A missing URL leaves gameUrl
            // null.
            gameUrl = ((MIDlet) instance).getAppProperty(new StringBuffer().append("GameUrl-").append(locale).toString());
            String linkName = ((MIDlet) instance)
                    .getAppProperty(new StringBuffer().append("GameLinkName-").append(locale).toString());
            // A missing name keeps whatever gameLinkName held before.
            if (linkName != null) {
                gameLinkName = decodeText(linkName);
            }
        } else {
            textLoaded = false;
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
        return textLoaded;
    }

    public void openGameUrl() {
        try {
            gameLinkRequestResult = ((MIDlet) this).platformRequest(gameUrl);
        } catch (Exception ignored) {}
    }

    public void suspendForLink() {
        pauseGame();
        setPauseLocked(true);
    }

    public final void showLoadProgress() {
        pixels[0] = 128;
        // Fills a 128-step scale: 30 loaded of 40 gives 128 * 30 / 40 = 96. A total of 0 throws
        // ArithmeticException. This overwrites the count runNextTask keeps in progress[1].
        pixels[1] = 128 * min(elapsedTime(), gameTime()) / gameTime();
        showLoading(getMessage(1));
    }

    public void resumeFromLink() {
        setPauseLocked(false);
        resume();
    }

    public String getGameLinkLabel() {
        setStatusText(getMessage(gameLinkRequestResult ? 108 : 107));
        replaceFormatArg(logBuffer2, 0, gameUrl);
        return logBuffer2.toString();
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
        pixels[0] = 128;
        pixels[1] = 128 * min(elapsedTime(), gameTime()) / gameTime();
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
        showCenteredText((String) null, true);
    }

    public final void showLoadingResume() {
        showLoading(getMessage(1));
    }

    public final void showEmptyFrame() {
        showCenteredText((String) null, true);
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
        if (!isActive2() && tickCount % 2 != 0) {
            return;
        }
        updateFrame();
    }

    public final void drawFadeIn() {
        loadStartTime = currentTime2();
        updateFrame();
        drawFadeBars(screenHeight >> 1, elapsedTime() * 100 / gameTime());
    }

    public final void drawFadeInAlt() {
        loadStartTime = currentTime2();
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
        showTitledScreen(getMessage(livesLeft == 3 ? 19 : 16), true, true, false);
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
        screenGraphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
        popClip();
        int percent = 0;
        // -1 means no timer. Otherwise the bar fills over 1000 time units: 250 elapsed gives 25.
        if (titleY != -1) {
            percent = (currentTime2() - titleY) * 100 / 1000;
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
        // Draw sections nest here. Each beginDraw needs its own endDraw in reverse order.
        pushClip(1127145462562846L);
        drawAlignedText(0, TextResources.messageTexts[23], 6);
        drawAlignedText(0, TextResources.messageTexts[24], 10);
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
        setStatusText(getMessage(livesLeft + 1 == 4 ? 98 : 97));
        replaceFormatArg(logBuffer2, 0, formatValue(elapsedTicks));
        // Message 99 is added only in episode 3, when a best time exists (non-zero) and the new
        // time is strictly lower.
        if (livesLeft + 1 == 4 && bestTime != 0 && elapsedTicks < bestTime) {
            logBuffer2.append(getMessage(99));
        }
        return logBuffer2.toString();
    }

    public final boolean isSplashOnly() {
        return false;
    }

    public final void startSplashTimer() {
        titleY = currentTime2();
        startSplash();
    }

    public final boolean isSplashIdle() {
        return titleY == -1;
    }

    public final void finishSplash() {
        // Op 66 is set only once a splash timer has started.
        if (titleY != -1) {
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
        String first = getMessage(76);
        String joined = new StringBuffer().append(first).append("||").toString();
        return new StringBuffer().append(joined).append(getMessage(77)).toString();
    }

    public final void showLoadingNext() {
        showLoading(getMessage(1));
    }

    public final boolean isFullVersion() {
        return !isDemoMode();
    }

    public final boolean isAllFound() {
        return currentScore == coinCount;
    }

    public final boolean isSlotUnlocked() {
        // unlockName is set even when the slot is locked, and getScoreText relies on it being set
        // here first.
        unlockName = getMessage(114 + currentSlot);
        // Shift binds tighter than &, so this tests bit currentSlot: slot 2 tests mask value 4.
        return (1 << currentSlot & menuMask) != 0;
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
        if (!isActive2() && tickCount % 2 != 0) {
            return;
        }
        updateFrame();
    }

    public final void drawFadeInNext() {
        loadStartTime = currentTime2();
        updateFrame();
        drawFadeBars(screenHeight >> 1, elapsedTime() * 100 / gameTime());
    }

    public final void drawFadeInLast() {
        loadStartTime = currentTime2();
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
                replaceFormatArg(logBuffer2, 0, getMessage(114 + currentSlot));
                return logBuffer2.toString();
            }
            return getMessage(111);
        }
        return getMessage(110);
    }

    public final void showSlotTitle() {
        setStatusText(getMessage(109));
        replaceFormatArg(logBuffer2, 0, Integer.toString(currentSlot + 1));
        showCenteredText(logBuffer2.toString(), false);
    }

    public final String getScoreText() {
        logBuffer2.setLength(0);
        if (hasPrevious()) {
            logBuffer2.append(getMessage(100));
            replaceFormatArg(logBuffer2, 0, Integer.toString(currentScore));
            replaceFormatArg(logBuffer2, 1, Integer.toString(coinCount));
            if (!isDemoMode()) {
                if (hasBonus) {
                    logBuffer2.append(getMessage(101));
                }
                if (hasWarning) {
                    logBuffer2.append(getMessage(113));
                }
                // "||" is the same separator getAboutText puts between its two messages.
                if (getSlotScore(currentSlot) == getBestScore(currentSlot)) {
                    logBuffer2.append("||");
                    logBuffer2.append(unlockName);
                }
            }
            return logBuffer2.toString();
        }
        setStatusText(getMessage(97));
        replaceFormatArg(logBuffer2, 0, formatValue(elapsedTicks));
        return logBuffer2.toString();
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
        int messageId = attacking && hasExtra ? 16 : 14;
        showTitledScreen(getMessage(messageId), false, true, false);
        if (instance.entryMode == 1 && messageId == 14) {
            pushClip(1245556244510L);
            pushClip(1127145462562846L);
            drawAlignedText(0, TextResources.messageTexts[23], 6);
            drawAlignedText(0, TextResources.messageTexts[24], 10);
            popClip();
            popClip();
        }
    }

    public final String getLabelCopy() {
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
                titleY = -1;
                splashShown = false;
                // Image path is "/" followed by episode - 1: episode 2 loads "/1".
                splashImage = loadImage(new StringBuffer().append("/").append(livesLeft - 1).toString());
                break;
            case 32:
                setLanguage(cursorY2);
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
        // XOR clears just the bit taken above. progress[1] still rises once per call, even for an
        // empty call.
        pendingTasks ^= task;
        pixels[1]++;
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
        // initSounds.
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
     * consumeKeys accepts the mask. Returns whether it was accepted.
     */
    private final boolean handleKey(int keyMask, int tasks) {
        this.nextTasks = tasks;
        this.lastKeyMask = keyMask;
        // Every mask except 256 is OR-ed into heldKeyMask and stays there across calls; nothing
        // here clears it.
        if (keyMask != 256) {
            heldKeyMask |= keyMask;
            keyMask = heldKeyMask;
        }
        // every request other than 256 is checked against the full key mask
        if (keyMask != 256) {
            // 767 has every bit up to 512 set except 256, so mask 256 is the only request tested
            // on its own.
            keyMask = 767;
        }
        if (isKeyHeld(keyMask)) {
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
        handleKey(3, 0);
    }

    public final void keyForward() {
        // Repeats the mask of the previous request with a new task set.
        handleKey(lastKeyMask, 64);
    }

    public final void keyStart() {
        inShop = false;
        // canResume is cleared before the request, so it stays false even if consumeKeys rejects
        // it.
        handleKey(13, 72);
    }

    public final void keyUp() {
        handleKey(3, 64);
    }

    public final void keyJump() {
        handleKey(19, 64);
    }

    public final void keyAction() {
        inShop = true;
        int index;
        if (hasNext()) {
            // Four entries per episode, with the sub level counted from 1: episode 2, sub level 3
            // gives 8 + 2 = 10.
            index = (livesLeft << 2) + (instance.getLevel() - 1);
        } else {
            index = currentSlot;
        }
        // Even index adds 64, odd adds 128 to base 0x25. Index 10 gives 0x25 | 64 = 101.
        handleKey(0x25 | ((index & 1) == 0 ? 64 : 128), 72);
    }

    public final void keyConfirm() {
        handleKey(3, 64);
    }

    public final void keyDown() {
        handleKey(lastKeyMask, 4);
    }

    public final void keyLeft() {
        handleKey(1, 1);
    }

    public final void keyRight() {
        handleKey(3, 0);
    }

    public final void keySelect() {
        handleKey(13, 80);
    }

    public final void keyCollect() {
        // Garbage collection runs only when the 256 request was consumed.
        if (handleKey(256, 0)) {
            System.gc();
        }
    }

    public final void keyPause() {
        handleKey(lastKeyMask, 32);
    }

    public final void keyResume() {
        handleKey(lastKeyMask, 0);
    }

    public static final void onLevelStart() {}

    public static final void onLevelEnd() {}

    public static final void onLevelReset() {}

    public void createState() {
        // Sixteen score entries. Transition fields start cleared on every create.
        menuFlags = new int[16];
        inShop = true;
        transitionX = 0;
        transitionY = 0;
        transitionStep = 0;
        transitionSteps = 0;
        transitionDelay = 0;
        inactive = false;
        isLoaded = false;
        layout = new ElapsedTimer(getTimer());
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

    // The texts are compiled into TextResources, so there is nothing to load.
    public static final void loadTexts() {}

    public static final void startSplash() {}
}
