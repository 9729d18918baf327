package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQindi extends MIDlet implements MenuListener, PlayerListener, Runnable
{
    public static MainCanvas canvas;
    public static byte[] buffer;
    public static AppTHQindi instance;
    public static boolean running;
    public static int frameIndex;
    public static int pendingCount;
    private static Image logoImage;
    private static int flashTimer2;
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight2;
    private static int levelTimer2;
    public static final Object[] gameMap;
    public static int bonusCount;
    private static final byte[] keyTable;
    private static int flags;
    public static int loadIndex;
    private static boolean busy;
    private static boolean active2;
    private static byte[][] glyphPixels;
    private static short[][] glyphRanges;
    public static int cameraTop;
    private static long startTime3;
    private static int releaseTime;
    public static int[] pathCosts;
    private static final int[] scoreBits;
    private static int dialogState;
    private static int clipHeight;
    private static int lastAnimFrame;
    private static int activeTab;
    public static int tickCount;
    private static boolean isLoading;
    private static int cameraY;
    private static boolean gameOver;
    public static final boolean[] dirtyFlags;
    public static final int cameraSpan;
    public static StringBuffer logBuffer2;
    public static int frameIndex3;
    public static final int tileSize;
    public static int delay;
    public static int[] xPos;
    public static int[] yPos;
    public static int[] health;
    public static int[] columnWidths;
    public static byte[] entityType;
    public static byte[] entityHealth2;
    public static byte[] behavior;
    public static int[] animFrame4;
    public static boolean canAct;
    public static int killCount;
    public static int menuDirty;
    public static int frameTicks;
    public static int pendingAction;
    public static boolean hasBonus;
    public static int bitStream;
    public static int[] bitPackedTiles;
    public static boolean isSelected;
    public static boolean cellChanged;
    public boolean hasExtra2;
    public int livesLeft;
    public int menuMask;
    public int animFrame2;
    public int elapsedTicks;
    public int bestTime;
    public static boolean chainMode;
    public static boolean fadeActive;
    public static boolean defaultFacing;
    public static int bonusTimer2;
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
    public int colLast;
    public int landingTile;
    public int jumpTimer;
    public int fallSpeed;
    public int hitTimer;
    public int bufferPos;
    private int bufferLength;
    private int hitCount;
    public static final int playerWidth;
    public static int coinCount;
    public static int currentScore;
    public static final int gridSize;
    public static final int heightCrouch;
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
    public static int[] levelCounters;
    public static int[] polyY;
    public static boolean cheatsEnabled;
    public int bufferSize;
    public ElapsedTimer progressBar;
    public int fallbackTime;
    public int mode;
    public boolean isVisible;
    public static int spriteX;
    public static int playTimer;
    public static int bgOffset;
    public static boolean isPaused;
    public static boolean isReady;
    public static int backlight;
    public static String statusText;
    public static boolean isMuted;
    public static String errorText;
    public static boolean gameLinkEnabled;
    public int flashTimer3;

    public final void runAction()
    {
    }

    public final void resetPlayerMotion()
    {
        fadeActive = chainMode;
        playerState = 1;
        isSwinging = false;
        targetIndex = -1;
        setPendingOp(67);
    }

    public final void updateTracking(int pressed)
    {
        // Tracking starts with cooldownTicks at 1023, and each call takes 200 off it. So calls one
        // to five only re-aim, and the rope physics starts on the sixth call, when the value
        // reaches -177.
        cooldownTicks -= 200;
        if (targetIndex != -1)
        {
            if (cooldownTicks < 0)
            {
                // A targetDist of 0 is the mark set when a target is grabbed. The rope length is
                // taken once, from the distance at that moment.
                if (targetDist == 0)
                {
                    int dx = xPos[targetIndex] - targetX;
                    int dy = yPos[targetIndex] - targetY;
                    targetDist = fixedSqrt(fixedMul(dx, dx) + fixedMul(dy, dy));
                }

                // lastJump is 10 when the grab began from any state other than 1. The rope then
                // shortens by 6000 on each of the next ten calls before player input counts.
                if (lastJump > 0)
                {
                    targetDist -= 6000;
                    lastJump--;
                    grounded = true;
                } else
                {
                    // Pulling up reels in only while the rope is longer than 35000, which is also
                    // the floor enforced below.
                    if (pressed < 0 && targetDist > 35000)
                    {
                        grounded = true;
                        targetDist -= 6000;
                    } else
                        grounded = false;

                    // Pushing down lets go of the target and starts the fall animation.
                    if (pressed > 0)
                    {
                        playerState = 1;
                        targetIndex = -1;
                        setAnimation((byte)9);
                        return;
                    }
                }
                if (targetDist < 35000)
                    targetDist = 35000;

                int dx = xPos[targetIndex] - targetX;
                int dy = yPos[targetIndex] - targetY;
                int dist = fixedSqrt(fixedMul(dx, dx) + fixedMul(dy, dy));

                // A zero distance would make the divisor of fixedDiv zero.
                if (dist == 0)
                    dist = 1;

                // frac is how far the current distance is past the rope length, as a share of that
                // distance. It turns negative when the rope is slack, so the pull works both
                // inward and outward.
                int frac =  fixedDiv(dist - targetDist, dist);
                // Multiplying by 256 and shifting right by 10 scales the pull to a quarter of its
                // strength.
                frac = (256 * frac) >> 10;
                jumpTimer += fixedMul(dx, frac);
                fallSpeed += fixedMul(dy, frac);
                jumpTimer -= fixedMul(jumpTimer, 256);
                fallSpeed -= fixedMul(fallSpeed, 1024);
                // Gravity is applied here because updatePlayer2 skips it while playerState is 3.
                fallSpeed += 3000;
            } else
            {
                aimAngle = angleOf(packLongs(targetX - xPos[targetIndex],
                        targetY - yPos[targetIndex]));
            }
        }
    }

    public final void updatePlayer2()
    {
        int a3;
        int a4;
        int jumpDir = getDirectionMask(false);
        jumpDir |= bonusPoints;

        if (!isFirePressed() && !isAttacking)
            isShaking = true;

        if (currentAnim == 4)
        {
            jumpDir = 0;
            isShaking = false;
            isSwinging = false;
        }
        int lr = horizontalDir(jumpDir) * 2400;
        int ud = getTileIndex(jumpDir) * 2400 >> 1;
        onGround = hitsCeiling();
        lives2 = playerX;
        coins = playerY;
        if (ud == 0)
            canJump = true;
        if (lr == 0)
            isAiming = false;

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
                if (jumpPhase == 2)
                    playerY -= (buttonWidth - buttonHeight) >> 1;

                jumpPhase = 1;
                jumpTimer = lr * 4;
                setAnimation((byte)1);
                next = 1;
            } else if (jumpPhase != 2 && !isSwinging)
            {
                setAnimation((byte)0);
            }

            if (ud > 0 && next == 0 && !isSwinging)
            {
                // This is the reverse of standing: crouching lowers the centre by the same
                // half-difference.
                if (jumpPhase == 1)
                    playerY += (buttonWidth - buttonHeight) >> 1;

                hitTimer = 10;
                jumpPhase = 2;
                canJump = false;
                targetIndex = -1;
                setAnimation((byte)2);
            }

            if (ud < 0 && jumpPhase == 2)
            {
                jumpPhase = 1;
                setAnimation((byte)0);
                canJump = false;
            }
        }

        if (ud < 0 && !isSwinging && jumpPhase != 2 && playerState != 3)
        {
            if (canJump)
            {
                int target = findNearestTarget(true);

                if (target != -1)
                {
                    clearKeyPressed(2);
                    clearKeyPressed(5);
                    targetIndex = target;
                    aimAngle = angleOf(packLongs(targetX - xPos[target], targetY - yPos[target]));
                    jumpPhase = 1;
                    setAnimation((byte)6);
                    targetDist = 0;
                    isAiming = true;
                    // This sets the aim phase length that updateTracking counts down.
                    cooldownTicks = 1023;
                    jumpTimer = 0;
                    fallSpeed >>= 1;

                    // A grab made while already airborne (state 1) skips the automatic reel-in.
                    if (playerState == 1)
                        lastJump = 0;
                    else
                        lastJump = 10;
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
            if (targetIndex != -1 && !isAiming)
            {
                if (lr > 0)
                {
                    playerState = 1;
                    jumpTimer = 12000;
                    fallSpeed = -6000;
                    targetIndex = -1;
                    facingRight = true;
                    setAnimation((byte)9);
                    clearKeyPressed(1);
                } else if (lr < 0)
                {
                    playerState = 1;
                    jumpTimer = -12000;
                    fallSpeed = -6000;
                    targetIndex = -1;
                    facingRight = false;
                    setAnimation((byte)9);
                    clearKeyPressed(1);
                }
            }
        }

        if ((isFirePressed() || isAttacking) && playerState == 2 && !isSwinging)
        {
            if (isShaking)
            {
                if (jumpPhase == 2)
                    playerY -= (buttonWidth - buttonHeight) >> 1;

                jumpPhase = 1;
                int index = allocEntity((byte)8, playerX, playerY - 30000);

                if (index != -1)
                {
                    health[index] = facingRight ? 50000 : -50000;
                    columnWidths[index] = 4;
                    isSwinging = true;
                    setAnimation((byte)5);
                }
                isShaking = false;
                playEffect(7, 100);
            }
        }
        playerX += jumpTimer;
        playerY += fallSpeed;

        // State 3 gets its gravity inside updateTracking instead.
        if (playerState != 3)
            fallSpeed += 3000;

        // The player is pushed back out of the wall to half the body width plus one unit from the
        // column edge. This stops the next frame from registering the same collision.
        if (jumpTimer < 0 && isBlockedVertically(true))
            playerX = colLast * toFixedPoint(16) + (itemCount >> 1) + 1;

        if (jumpTimer > 0 && isBlockedVertically(false))
            playerX = colLast * toFixedPoint(16) - (itemCount >> 1) - 1;

        // Landing is not checked while the automatic reel-in is still running.
        if (fallSpeed > 0 && (playerState != 3 || lastJump == 0))
        {
            if (isBlockedHorizontally(false))
            {
                // Landing from a fall (state 1) triggers the impact effect. Walking onto ground
                // does not.
                if (playerState == 1)
                {
                    fillBox(playerX, playerY + (buttonWidth >> 1) - (buttonWidth >> 4), 256, 5);
                    playEffect(14, 100);
                }

                playerState = 2;
                targetIndex = -1;
                fallSpeed = 0;
                jumpTimer = 0;
                // The player snaps so the body rests on the landing tile, using the half height
                // that fits standing or crouching.
                playerY = landingTile * toFixedPoint(16) - (jumpPhase == 1 ?
                    buttonWidth >> 1 : buttonHeight >> 1);
            } else
            {
                // Walking off a ledge cuts horizontal speed to a quarter and switches to falling.
                if (playerState == 2)
                {
                    isSwinging = false;
                    jumpTimer >>= 2;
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

        a3 = jumpPhase == 2 ? 100000 : 0;

        if (ud < 0)
            a3 = -80000;

        updateCamera(playerX + a4, playerY + (fallSpeed << 2) + a3, 40, 40);
        bufferPos = playerX + a4;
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
            // behind flips facing when flipEn is set.
            if (!df_before)
            {
                if (len >= best)
                    continue;
                best = len;
                idx = i;

                if (!same_dir && flipEn)
                    facingRight = !facingRight;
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
        shopState |= 1 << (battleCount - 1);
    }

    public final boolean isFlagSet(int flag)
    {
        return (shopState & 1 << (flag - 1)) != 0;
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
                            // Type 9 gives kind entityHealth2 + 1, type 29 gives 1 and type 4
                            // gives 0. Callers tell these apart by the low 16 bits.
                            kind = entityHealth2[k] + 1;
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
        shopState = shopState & 0xf | (level << 4);
        defaultFacing = facingRight;
        flashTimer2 = 40;
    }

    public final int getLevel()
    {
        // Only 8 bits of level come back, so levels above 255 lose their high bits.
        return (shopState >> 4) & 0xFF;
    }

    public static final void readCheatsProperty()
    {
        String p = instance.getAppProperty("Enable-Cheats");
        // getAppProperty returns null when the attribute is absent. The match is case-sensitive
        // after trimming.
        cheatsEnabled = p != null && "TRUE".equals(p.trim());
    }

    public static final int getRecordCount()
    {
        return instance.layout.getElapsed();
    }

    public final void startSession()
    {
        hasExtra2 = true;
        resetLevel(false, false );
    }

    public final void incrementPress()
    {
        // This clears both the flags and the level stored in animFrame2.
        shopState = 0;
        livesLeft++;

        // bestTime 0 means no time is stored yet. It is replaced only on reaching 4 with a faster
        // time.
        if (livesLeft == 4 && (elapsedTicks < bestTime || bestTime == 0))
            bestTime = elapsedTicks;
        defaultFacing = true;
    }

    public final void stopSession()
    {
        layout.update();
        updateTick();
    }

    public final void startRecording()
    {
        frameIndex3 = 0;
        layout.start();
        bufferSize = 1;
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
        layout.start();
        bufferSize = 1;
        clearHeldKeys();
        clearPressedKeys();

        if (exit)
            restoreCurrent();
    }

    public final void suspendState(boolean minimize)
    {
        layout.pause();
        // bufferSize is 1 while running, 2 while suspended and 0 after endSession. drawUnitHealth
        // advances animation only when it is 1.
        bufferSize = 2;
        backlight = currentTime2();

        if (minimize)
            releaseCurrent();
    }

    public final void endSession()
    {
        // Ticks are added only while mode is 1.
        if (hasNext())
            elapsedTicks += frameIndex3;
        fallbackTime = layout.getElapsed();
        layout.reset();
        bufferSize = 0;
        onLevelEnd();
    }

    public final void showDefeatScreen()
    {
        releaseCurrent();
        playSound(4, 100, 0);
    }

    public final void showWinScreen()
    {
        releaseCurrent();
        playSound(5, 100, 0);
    }

    public final boolean isActive()
    {
        return hasExtra2 && !isFinishedState();
    }

    public final boolean isIdle()
    {
        return menuMask == 0;
    }

    public final boolean isFinishedState()
    {
        return isDemoMode() || livesLeft == 4;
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

    public final boolean hasNext()
    {
        return entryMode == 1;
    }

    public final boolean hasPrevious()
    {
        return entryMode == 2;
    }

    public final boolean isNotReady()
    {
        return !inShop;
    }

    public final boolean isVisibleOrActive()
    {
        return isVisible || settingChanged();
    }

    public static final void renderFrame()
    {
        Graphics g = screenGraphics;
        pushClip(0xF00000L);
        int x0 = 0;
        int x2 = getViewLeft();
        int y1 = getViewTop();
        boolean flag = false;
        // This is the tile row at the bottom of the view. When it is past bitStream, the picture
        // shifts down by half the overflow and is letterboxed. For example, 2 rows over gives 2 *
        // 16 / 2 = 16 pixels.
        int lt = (y1 / 16 + 21) - 1;

        if (lt > bitStream)
        {
            x0 += ((lt - bitStream) * 16) >> 1;
            flag = true;
            g.translate(0, x0);
        }
        drawMapBackground(g);

        if (instance.entryMode == 1)
        {
            g.drawImage(logoImage, screenWidth / 2, 2, 17);
            g.setColor(0);
            // The count is drawn at y 3 and again at y 4 to thicken it.
            g.drawString((new StringBuffer()).append(frameIndex).append("").toString(),
                    screenWidth / 2 + 3, 3, 0);
            g.drawString((new StringBuffer()).append(frameIndex).append("").toString(),
                    screenWidth / 2 + 3, 4, 0);
            // setState sets this to 40, so the message shows for 40 frames. The counter keeps
            // decreasing after that.
            if (flashTimer2-- > 0)
            {
                g.setColor(0xFFD800);
                g.drawString(TextResources.messageTexts[21],
                        screenWidth / 2, screenHeight / 2, 17);
            }
        }
        spriteX = x2;
        playTimer = y1 + 8;
        // Everything until the matching translate back is drawn in world coordinates, offset by 8
        // pixels. The two calls must stay paired.
        g.translate(-x2, -y1 - 8);
        preUpdateEntities();
        updateEnemies();
        instance.paintPlayer2(g);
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

        if (instance.inShop == false)
        {
            drawMenuButtons();
        } else
        {
            drawTopBar();

            if (instance.hasPrevious())
            {
                setStatusText(getMessage(96));
                replaceFormatArg(logBuffer2, 0, Integer.toString(currentScore));
                replaceFormatArg(logBuffer2, 1, Integer.toString(coinCount));
                screenGraphics.translate(0, 0);
                drawAlignedText(0, logBuffer2.toString(), 24);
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

    public static final void drawTopBorder()
    {
        Graphics g = screenGraphics;
        g.setColor(0xE9D8AB);
        int off = 0;
        int count = screenWidth - 1;

        // Each row is 2 pixels shorter and 1 pixel further in, which draws a triangle. A width of
        // 176 gives 88 rows.
        while (count >= 0)
        {
            drawLineInClip(g, off, off, off + count, off);
            off++;
            count -= 2;
        }
        g.setColor(0);
        drawLineInClip(g, 0, 1, screenWidth / 2 - 1, screenHeight - 1);
        drawLineInClip(g, screenWidth - 1, 1, screenWidth / 2, screenHeight - 1);
    }

    public static final void drawBottomBorder()
    {
        Graphics g = screenGraphics;
        g.setColor(0xE9D8AB);
        int count = screenWidth - 1;
        int off = 0;

        while (count >= 0)
        {
            drawLineInClip(g, off, screenHeight - off - 2, off + count, screenHeight - off - 2);
            off++;
            count -= 2;
        }
        g.setColor(0);
        drawLineInClip(g, 0, screenHeight - 1, screenWidth, screenHeight - 1);
    }

    public final void drawBarsDark(Graphics g, int x, int y, int w, int h, int value)
    {
        drawButtonFrame(0xE9D8AB, g, x, y, w, h, value);
    }

    public final void drawBarsLight(Graphics g, int x, int y, int w, int h, int value)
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

    public static final void drawTargetCursor(int i)
    {
        Graphics g = screenGraphics;
        int sx = fromFixedPoint(xPos[i]);
        int sy = fromFixedPoint(yPos[i]);
        int u = angleOf(packLongs(health[i], columnWidths[i]));
        int o = 16;
        int val = o * cosFixed(u) >> 18;
        int ex = sx - val;
        val = o * sinFixed(u) >> 18;
        int ey = sy - val;

        g.setColor(0x999999);
        drawLineInClip(g, sx, sy, ex, ey + -1);
        g.setColor(0);
        drawLineInClip(g, sx, sy, ex, ey);

        val = -2;
        g.setColor(0xFF3333);

        // For angles between 128 and 384 the arrowhead wings point the other way.
        if (u > 128 && u < 384)
            val = 2;
        drawLineInClip(g, ex, ey, ex + val, ey - val);
        drawLineInClip(g, ex, ey, ex + val, ey + val);
    }

    public static final void drawUnitHealth(int i)
    {
        Graphics g = screenGraphics;
        int x1 = fromFixedPoint(xPos[i]);
        int y1 = fromFixedPoint(yPos[i]);

        // Animation advances only while running (bufferSize 1) and while abs(health) is over 100.
        // Each frame lasts 128 units of animFrame4.
        if (abs(health[i]) > 100 && instance.bufferSize == 1)
            animFrame4[i] += entityHealth2[i];
        drawFrame(g, 25, x1, y1, animFrame4[i] >> 7);
    }

    public static final void drawCooldownRing(int i)
    {
        Graphics g = screenGraphics;
        int x1 = fromFixedPoint(xPos[i]);
        int y1 = fromFixedPoint(yPos[i]);

        // Integer.MIN_VALUE shows a full ring. Otherwise columnWidths maps 0 to 6 onto 0 to 1024,
        // so 3 gives 512.
        if (health[i] == -2147483648)
            drawSpinner(g, x1, y1, 1023);
        else
            drawSpinner(g, x1, y1, (columnWidths[i] << 10) / 6);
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
                drawHud(g);
            } else
                drawFrame(g, 21, x, y, 1);
            // The second copy is drawn 4 pixels lower and 2 pixels to the right.
            y += 4;
            x += 2;
        }
    }

    public static final void drawUnitTypeA(int i)
    {
        Graphics g = screenGraphics;
        int x1 = fromFixedPoint(xPos[i]);
        int y1 = fromFixedPoint(yPos[i]);
        boolean flip = (health[i] == 0) ? false : true;

          switch (behavior[i])
        {
            case 0:
                drawAnimatedSprite(g, 16, x1, y1, 0, 1, flip, animFrame4[i], true, 3);
                break;
            case 1:
                // When the one-shot animation ends, an entityHealth2 of 1 goes back to 0.
                if (drawAnimatedSprite(g, 16, x1, y1, 2, 6, flip, animFrame4[i], false, 2)
                        && entityHealth2[i] == 1)
                    entityHealth2[i] = 0;
                break;
            case 2:
                drawAnimatedSprite(g, 16, x1, y1, 14, 12, flip, animFrame4[i], true, 1);
                break;
            case 4:
                // When the one-shot animation ends, the entity returns to state 0.
                if (drawAnimatedSprite(g, 16, x1, y1, 44, 1, flip, animFrame4[i], false, 5))
                    setEntityState(i, (byte)0);
                break;
        }
    }

    public static final void drawUnitTypeB(int i)
    {
        Graphics g = screenGraphics;
        int x1 = fromFixedPoint(xPos[i]);
        int y1 = fromFixedPoint(yPos[i]);
        boolean flip = (entityHealth2[i] == 0) ? false : true;
        y1 += 2;

        switch (behavior[i])
        {
            case 0:
                drawAnimatedSprite(g, 17, x1, y1, 0, 1, flip, animFrame4[i], true, 3);
                break;
            case 1:
                drawAnimatedSprite(g, 17, x1, y1, 2, 3, flip, animFrame4[i], false, 2);
                break;
            case 2:
                if (drawAnimatedSprite(g, 17, x1, y1, 8, 5, flip, animFrame4[i], false, 2))
                    setEntityState(i, (byte)0);
                break;
            case 4:
                if (drawAnimatedSprite(g, 17, x1, y1, 30, 1, flip, animFrame4[i], false, 5))
                    setEntityState(i, (byte)0);
                break;
        }
    }
}
