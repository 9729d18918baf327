package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Entities live in parallel static arrays indexed by slot: xPos and yPos in fixed point,
 * stateFlags, behavior, health, columnWidths, colors and animFrame4. The draw routines read
 * screenGraphics.
 */
public class AppTHQindi extends MIDlet implements MenuListener, PlayerListener, Runnable  {

    public static MainCanvas canvas;
    public static byte[] resourceData;
    public static AppTHQindi instance;
    private static Image bufferImage;
    public static Graphics screenGraphics;
    private static final byte[] byteTable;
    private static boolean enabledFlag;
    private static int stateCounter;
    private static boolean pendingFlag;
    private static boolean visibleFlag;
    public static int stateValue;
    private static long timeStamp;
    public static int[] intTable;
    private static char inputChar;
    public static int[] valueTable;
    private static int auxValue;
    public static int seedValue;
    private static boolean redrawFlag;
    private static int modeValue;
    private static boolean overlayFlag;
    private static boolean extraFlag;
    public static int frameIndex3;
    public static int[] xPos;
    public static int[] yPos;
    public static int[] health;
    public static int[] columnWidths;
    public static int[] colors;
    public static byte[] stateFlags;
    public static byte[] behavior;
    public static int[] animFrame4;
    public static int lastSpriteFrame;
    public static int[] recordValues;
    public boolean active;
    public int subState;
    public boolean inShop;
    public boolean facingRight;
    public byte currentAnim;
    public int playerX;
    public int playerY;
    public int animFrame;
    public static final int screenWidth2;
    public static final int screenHeight;
    public static boolean atStart;
    public static boolean attacking;
    public static int ammo;
    public static boolean optionEnabled;
    public static final int maxValue;
    public static int targetIndex;
    public static int anchorX;
    public static int anchorY;
    public static int beamTime;
    public static int beamAngle;
    public static boolean beamActive;
    public static boolean holdFlag;
    public static int[][] offsetTableA;
    public static int[][] gridValues;
    public static int[] levelCounters;
    public static int[] polyY;
    public int bufferSize;
    public int fallbackTime;
    public static int randomValue;
    public static String messageText;

    public static final void drawBlock(int index)
    {
        Graphics gfx = screenGraphics;
        int x = fromFixedPoint(xPos[index]);
        int y = fromFixedPoint(yPos[index]);
        boolean facingLeft = entityHealth2[index] != 0;
        int gin = behavior[index];
        switch(gin)
        {
        case 0:
            drawAnimatedSprite(gfx, 24, x, y, 0, 1, facingLeft, animFrame4[index], true, 3);
            break;

        case 1:
            if (drawAnimatedSprite(gfx, 24, x, y, 2, 6, facingLeft, animFrame4[index], false, 1))
            {
                setEntityState(index, (byte)0);
                return;
            }
            break;

        case 2:
            drawAnimatedSprite(gfx, 24, x, y, 28, 4, facingLeft, animFrame4[index], false, 3);
            break;
        }
    }

    public static final void drawPowerup(int index)
    {
        Graphics gfx = screenGraphics;
        // For powerups, stateFlags holds the kind and a non-zero health picks the facing. In
        // drawBlock, stateFlags is the facing.
        byte powerup = entityHealth2[index];
        int x = fromFixedPoint(xPos[index]);
        int y = fromFixedPoint(yPos[index]);

        switch(powerup)
        {
            case 5:
                drawAnimatedSprite(gfx, 16, x, y, 38, 3, health[index] != 0, animFrame4[index], false, 2);
                break;

            case 6:
                y += 3;
                drawAnimatedSprite(gfx, 17, x, y, 18, 6, health[index] != 0, animFrame4[index], false, 2);
                break;

            case 19:
                y += 6;
                drawAnimatedSprite(gfx, 24, x, y, 14, 7, health[index] != 0, animFrame4[index], false, 2);

            break;
        }
    }

    public static final void drawTwinkle(int horTwinkle)
    {
        Graphics gfx = screenGraphics;
        int x = fromFixedPoint(xPos[horTwinkle]);
        int y = fromFixedPoint(yPos[horTwinkle]);
        
        // frames 0,1,2,2,1,0 played back and forth
        int type = ((health[horTwinkle] + frameIndex3) >> 1) % 6;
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

    public static final void drawPlayerShip(int i)
    {
        Graphics gfx = screenGraphics;
        int x = fromFixedPoint(xPos[i]);
        int y = fromFixedPoint(yPos[i]);

        // The jitter is seeded from frameIndex3, so the shake depends only on the frame count.
        setRandomSeed(frameIndex3);
        if (entityHealth2[i] == 1 && instance.inShop)
        {
            x += nextRandom(4) - 2;
        }
        
        drawBox(gfx, 22, x, y);
    }

    public static final void drawWarning(int i)
    {
        // No warnings are drawn while inShop and atStart are both set.
        if (instance.inShop && atStart)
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
            byte flags = entityHealth2[i];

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
        
        if (attacking && ammo > 0)
        {
            // Raising the start frame by 2 on each paint shortens elapsed, which holds the attack
            // animation back unless bufferSize is 2 or isRunning() is true.
            if (bufferSize != 2 && !isPaused())
                animFrame += 2;
        }
        
        switch (currentAnim)
        {
        case 0:
            drawAnimatedSprite(gfx, 13, screenPlayerX, screenPlayerY, 0, 1, facingRight, animFrame, true, 4);
            break;

        case 1:
            drawAnimatedSprite(gfx, 13, screenPlayerX, screenPlayerY, 2, 12, facingRight, animFrame, true, 1);
            break;

        case 4:
            drawAnimatedSprite(gfx, 13, screenPlayerX, screenPlayerY, 56, 5, facingRight, animFrame, false, 1);
            break;

        case 2:
            drawAnimatedSprite(gfx, 13, screenPlayerX, screenPlayerY - fromFixedPoint((barHeight - buttonSize) >> 1), 26, 11, facingRight, animFrame, true, 1);
            break;

        case 3:
            drawAnimatedSprite(gfx, 13, screenPlayerX, screenPlayerY, 48, 4, facingRight, animFrame, false, 2);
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
            int fromX = fromFixedPoint(targetX);
            int fromY = fromFixedPoint(targetY);
            int toX = fromFixedPoint(xPos[targetIndex]);
            int toY = fromFixedPoint(yPos[targetIndex]);
            int dx = fromX - toX;
            int dy = fromY - toY;
            // The beam scale comes from a quarter of the anchor-to-target distance, clamped to
            // 8..16. For example, 100 px gives 16 and then 4096 / 7 = 585.
            int length = clamp(isqrt(dx * dx + dy * dy) >> 2, 8, 16);
            if (cooldownTicks > 0)
            {
                // beamTime counts down, so 1024 - beamTime grows as the beam plays.
                drawBeam(fromX, fromY, instance.facingRight, 1024 - cooldownTicks, aimAngle, (length << 8) / 7);
            }
            else
            {
                gfx.setColor(0x95632C);
                drawLineInClip(gfx, fromX - 1, fromY, toX, toY);
                gfx.setColor(0x4B3312);
                drawLineInClip(gfx, fromX, fromY, toX, toY);
            }
        }

        if (isSwinging)
            drawBeam(fromFixedPoint(playerX + (3000 + (cooldownTicks << 5)) * (facingRight ? 1 : -1)), fromFixedPoint(playerY - 25000), instance.facingRight, cooldownTicks, 0, 475);

        drawLabelBubble(playerX, playerY, 16);

        switch (currentAnim)
        {
        case 0:
            drawAnimatedSprite(gfx, 12, screenPlayerX, screenPlayerY, 0, 1, facingRight, animFrame, true, 4);
            break;

        case 1:
            drawAnimatedSprite(gfx, 12, screenPlayerX, screenPlayerY, 2, 12, facingRight, animFrame, true, 1);
            break;

        case 2:
            screenPlayerY -= 7;
            drawAnimatedSprite(gfx, 12, screenPlayerX, screenPlayerY, 26, 1, facingRight, animFrame, false, 1);
            break;

        case 4:
            drawAnimatedSprite(gfx, 12, screenPlayerX, screenPlayerY, 44, 5, facingRight, animFrame, false, 2);
            break;

        case 5:
            drawAnimatedSprite(gfx, 12, screenPlayerX, screenPlayerY, 28, 3, facingRight, animFrame, false, 2);
            break;

        case 6:
            // This is the same hold-back as in paintPlayer, applied only when holdFlag is off,
            // bufferSize is 1 and isRunning() is false.
            if (!grounded && bufferSize == 1 && !isPaused())
                animFrame += 2;
            drawAnimatedSprite(gfx, 12, screenPlayerX, screenPlayerY, 34, 4, facingRight, animFrame, true, 4);
            break;

        case 9:
            drawAnimatedSprite(gfx, 12, screenPlayerX, screenPlayerY, 42, 1, facingRight, animFrame, false, 1);
            break;
        }
    }

    // Draws the current animation frame; returns true once a non-looping animation reached its last frame.
    public static final boolean drawAnimatedSprite(Graphics gfx, int sprite, int x, int y, int firstFrame, int frameCount,
            boolean facingRight, int startFrame, boolean loop, int frameDelay)
    {
        boolean finished = false;
        int elapsed = frameIndex3 - startFrame;
        int frame;
        if (loop)
        {
            // Java's % keeps the sign of elapsed, so a start frame later than frameIndex3 gives a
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
        
        // multiplier is clamped to 0..1023, so z is 0..5 and selects a row of offsetTableA and
        // gridValues; each row needs four entries. For example, 512 gives z = 3.
        int z = (6 * multiplier) >> 10;
        int dir = flipped ? -1 : 1;

        int fixedX = intToFixed(x);
        int fixedY = intToFixed(y);
        
        polyX[0] = fixedX;
        // levelCounters and polyY hold five control points, [0] at the start and [1..4] from the
        // tables, so both arrays need at least five slots.
        polyY[0] = fixedY;

        for (int i = 0; i < 4; i++)
        {
            int a, b;
            a = intToFixed(x - ((((offsetTableA[z][i] * statScale) >> 8)) * dir) / 5);
            b = intToFixed(y + (((gridValues[z][i] * statScale) >> 8) >> 3));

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
                    drawLineInClip(
                            g,
                            fixedToInt(mdx + 0x1000/2), fixedToInt(mdy + offs + 0x1000/2),
                            fixedToInt(_x + 0x1000/2), fixedToInt(_y + offs + 0x1000/2));
                    
                    g.setColor(0x95632C);
                    drawLineInClip(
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
        byte count = entityHealth2[i];
        int angle = health[i];
        int maxSize = 20;
        
        // The same seed is set on every call so the nextRandom draws repeat and each particle
        // keeps its path. The seed must be set before the loop.
        setRandomSeed(columnWidths[i]);

        // Progress through the effect's lifetime runs 0..1023. columnWidths[i] is the start count
        // and getDelay(i) is the length, which must not be zero. For example, start 100, now 150
        // and delay 200 give 50 * 1024 / 200 = 256.
        int alpha = ((getRecordCount() - columnWidths[i]) << 10) / getDelay(i);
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
        byte sparks = entityHealth2[i];
        int angleZ = health[i];
        int dotSize = 3;
        int color = 0x333333;
        graphics.setColor(color);
        
        setRandomSeed(columnWidths[i]);

        int alpha = ((getRecordCount() - columnWidths[i]) << 10) / getDelay(i);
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
        byte debris = entityHealth2[i];
        int dotSize = 12;

        setRandomSeed(columnWidths[i]);

        int alpha = ((getRecordCount() - columnWidths[i]) << 10) / getDelay(i);
        if(alpha > 1023)
        {
            freeSlot(i);
            return;
        }

        int ai = 1024 - alpha;
        int x = fromFixedPoint(xPos[i]);
        int y = fromFixedPoint(yPos[i]);
        
        int color = colors[i];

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
        byte flares = entityHealth2[i];
        int dotSize = 16;

        setRandomSeed(columnWidths[i]);

        int alpha = ((getRecordCount() - columnWidths[i]) << 10) / getDelay(i);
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
                  // full turn for sinFixed, which makes the sway follow frameIndex3.
                  flareX = fromFixedPoint(flareX) + (fromFixedPoint(sinFixed((frameIndex3 << 4)+flareAngle & 511)) >> 3);

            int flareY = fromFixedPoint(flareDist);
            flareY += (fromFixedPoint(0x55730) * alpha) >> 10;

            // dotSize 16 gives a base size of 2 plus nextRandom(2), shrunk by ai. The + 1 when
            // drawing keeps at least one pixel.
            int randomInSize = (dotSize >> 3) + nextRandom((dotSize >> 3));
            int dotSizeResiult = (randomInSize * ai) >> 10;

            int flareColor = blendColor(0x2E7D2A, 0x344317, nextRandom(255));
            graphics.setColor(flareColor);
            drawSquareDot(graphics, x + flareX - (dotSizeResiult >> 1), y + flareY - (dotSizeResiult >> 1), dotSizeResiult + 1, columnWidths[i] + (n << 6));
        }
    }

    public static final void drawFlames(int i)
    {
        Graphics graphics = screenGraphics;
        int alpha = ((getRecordCount() - columnWidths[i]) << 10) / getDelay(i);
        if(alpha > 1023)
        {
            freeSlot(i);
            return;
        }

        byte flames = entityHealth2[i];
        int dotSize = 12;
        int x = fromFixedPoint(xPos[i]);
        int y = fromFixedPoint(yPos[i]) - 4;

        setRandomSeed(columnWidths[i]);
        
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
        int recordCount = getRecordCount();
        // When getRecordCount() is 0, fallbackTime stands in as the current count.
        if (recordCount == 0)
            recordCount = instance.fallbackTime;
        
        int alpha = ((recordCount - columnWidths[i]) << 10) / getDelay(i);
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

        setRandomSeed(columnWidths[i]);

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
        setRandomSeed(columnWidths[i]);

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

        setRandomSeed(columnWidths[i]);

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

        setRandomSeed(columnWidths[i]);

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
        Graphics g = gfx;
        g.setColor(color);
        drawBlob(gfx, x, y, size);
    }

    public static final boolean isLowDetail()
    {
        return false;
    }
}
