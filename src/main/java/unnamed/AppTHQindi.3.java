package unnamed;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class AppTHQindi extends MIDlet implements GameListener, PlayerListener, Runnable {
  public static GameCanvas2 canvas;

  public static AppTHQindi instance;

  public static boolean running;

  public static int pendingCount;

  public static final Object lock;

  private static Image logoImage;

  public static boolean muted;

  public static Graphics screenGraphics;

  public static int lastFrameTime;

  public static int focusIndex;

  public static final int[] lookupTable;

  private static final byte[] cacheBuffer;

  private static boolean dirty4;

  private static Object cache;

  private static boolean dirty;

  private static Object resource;

  private static String caption;

  public static int[] counters;

  public static final byte[] fontData;

  public static DataInputStream input;

  public static int loadIndex;

  private static boolean imageReady;

  private static boolean dirty3;

  private static long startTime;

  private static boolean active2;

  private static byte[][] frameData;

  private static byte[][] imageInfo;

  private static byte[][] glyphTable;

  private static byte[][] imageMasks;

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

  public static int cameraTop;

  // Bit masks of pressed game actions and of actions whose release is deferred.
  private static long pressedKeys;

  private static long pendingReleasedActions;

  // Bit masks of held key codes: non-negative codes and negated negative codes.
  private static long heldKeys;

  private static long heldNegativeKeys;

  private static long pendingReleasedKeys;

  private static long pendingReleasedNegativeKeys;

  private static int lastKey;

  private static int lastKeyTime;

  private static int releaseTime;

  public static int[] scores;

  private static int savedTick;

  private static final char[] charTable;

  public static int[][] tables;

  public static int[] tableColumns;

  private static String baseResourcePath;

  private static int clipX2;

  private static int lastAnimFrame;

  public static int cursorX;

  public static int cursorY;

  private static int mapOffset;

  public static int tickCount;

  private static int delay2;

  private static int count;

  private static boolean dirty5;

  public static final int tileSize;

  public static int menuDirty;

  public static int pendingAction;

  public static final int[] dashPattern;

  public static int bitStream;

  public static int colorOffset;

  public static boolean fadeActive;

  private boolean loaded;

  public static boolean grounded;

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
    // counters[1] counts image loads.
    pixels[1] = pixels[1] + 1;
    return image;
  }

  private static final Image decodeImage(boolean reuse) throws Exception {
    byte[] info = imageInfo[menuCount];
    int index = (info[0] & 0xFF) << 8 | info[1] & 0xFF;
    int format = info[2] & 0xFF;
    if (!reuse) {
      imageWidth = input.readUnsignedShort();
      imageHeight = input.readUnsignedShort();
      pixelsLoaded = true;
      // decodeBuffer shares fontData, where resources and records are also loaded, so reuse=true
      // is only meaningful while nothing has overwritten fontData since the last read.
      decodeBuffer = fontData;
      readInto(input, decodeBuffer, 0, imageWidth * imageHeight);
    }
    byte[] data = glyphTable[index];
    Object unused = null;
    byte[] mask = imageMasks[index];
    Image image = null;
    int effect = info[5] & 0xFF;
    // When the effect byte is positive the pixels go to processImageData and this method returns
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
      // drawImageRegion takes a top-left corner, so the RIGHT, HCENTER, BOTTOM and VCENTER bits
      // are resolved here by hand.
      if ((anchor & 0x8) > 0) {
        drawX -= width;
      } else if ((anchor & 0x1) > 0) {
        drawX -= width >> 1;
      }
      if ((anchor & 0x20) > 0) {
        drawY -= height;
      } else if ((anchor & 0x2) > 0) {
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
    short s = 0;
    short s1 = 0;
    short s2 = 0;
    // The masks match the MIDP face, style and size bit groups, so all zeros ask for the system
    // face, plain style, medium size.
    return Font.getFont(s2 & 0x60, s1 & 0x7, s & 0x18);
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
    if (byteTableC[font][i] == 1)
      return drawTextLine(font, graphics, text, start, length, x, y, anchor); 
    return i;
  }

  public static final int drawFontString(int font, Graphics graphics, String text, int x, int y, int anchor) {
    return drawText(font, graphics, text, 0, text.length(), x, y, anchor);
  }

  public static final int charClass(int font, char ch) {
    if (byteTableC[font][0] == 1)
      return (ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z' || ch == '-' || ch == ':' || ch == '/') ? 10 : 15; 
    return 0;
  }

  public static final int charWidth(int font, char ch) {
    if (byteTableC[font][0] == 1)
      return glyphAdvanceOf(font, ch); 
    return 0;
  }

  public static final int measureText(int font, Object text) {
    if (text instanceof String)
      return textWidthRange(font, text, 0, ((String)text).length()); 
    return textWidthRange(font, text, 0, ((char[])text).length);
  }

  public static final int textWidthRange(int font, Object text, int start, int length) {
    if (byteTableC[font][0] == 1)
      return textWidth(font, text, start, length); 
    return 0;
  }

  public static final int fontHeight(int font) {
    if (byteTableC[font][0] == 1)
      return getFontWidth(font); 
    return 0;
  }

  public static final int lineHeight(int font) {
    if (byteTableC[font][0] == 1)
      return getLineSpacing(font); 
    return 0;
  }

  // Reads a table of character ranges; the range array holds up to 8 (first, last, offset)
  // triples, then the range count and the lowest and highest covered characters.
  private static final int loadGlyphTable(int font, byte[][] tablesOut, short[][] rangesOut, int offset, boolean flag) {
    short size = readShort(fontData, offset);
    offset += 2;
    if (size > 0) {
      // Room for 8 ranges of 3 shorts; a ninth range overflows, and a positive size with no ranges
      // fails on index -2.
      short[] ranges = new short[27];
      rangesOut[font] = ranges;
      tablesOut[font] = new byte[size];
      int position = 0;
      byte rangeCount = fontData[offset++];
      for (int range = 0; range < rangeCount; range++) {
        short first = readShort(fontData, offset);
        offset += 2;
        short last = readShort(fontData, offset);
        offset += 2;
        int length = last - first + 1;
        System.arraycopy(fontData, offset, tablesOut[font], position, length);
        offset += length;
        ranges[3 * range + 0] = (short)first;
        ranges[3 * range + 1] = (short)last;
        ranges[3 * range + 2] = (short)position;
        position += length;
      } 
      ranges[24] = (short)rangeCount;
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
    byte fontCount = fontData[offset++];
    glyphRanges = new short[fontCount][];
    glyphPixels = new byte[fontCount][];
    glyphAdvanceRanges = new short[fontCount][];
    byteTableB = new byte[fontCount][];
    boolean[] flags = new boolean[fontCount];
    for (int font = 0; font < fontCount; font++) {
      offset += 2;
      int next = loadGlyphTable(font, glyphPixels, glyphRanges, offset, flags[font]);
      offset = loadGlyphTable(font, byteTableB, glyphAdvanceRanges, next, flags[font]);
      int languageCount = instance.getLanguageCount();
      // Per-language glyph overrides: only the current language's entries are applied.
      for (int language = 0; language < languageCount; language++) {
        byte overrideCount = readByte(fontData, offset);
        offset++;
        for (int k = 0; k < overrideCount; k++) {
          if (language == instance.getLanguageIndex()) {
            char ch = readChar(fontData, offset);
            offset += 2;
            byte pixel = readByte(fontData, offset);
            offset++;
            byte advance = readByte(fontData, offset);
            offset++;
            // An override character outside every range gets -1 here and the index below goes
            // negative.
            int pixelRange = findGlyphRange(glyphRanges[font], ch);
            glyphPixels[font][glyphRanges[font][pixelRange * 3 + 2] + ch - glyphRanges[font][pixelRange * 3 + 0]] = pixel;
            int advanceRange = findGlyphRange(glyphAdvanceRanges[font], ch);
            byteTableB[font][glyphAdvanceRanges[font][advanceRange * 3 + 2] + ch - glyphAdvanceRanges[font][advanceRange * 3 + 0]] = advance;
          } else {
            // Skipped entries must stay 4 bytes: a 2-byte character, a pixel byte and an advance
            // byte.
            offset += 4;
          } 
        } 
      } 
    } 
    byte descriptorCount = fontData[offset++];
    kerningRanges = new short[descriptorCount][];
    kerningData = new byte[descriptorCount][];
    for (int font = 0; font < descriptorCount; font++) {
      offset += 2;
      short size = readShort(fontData, offset);
      offset += 2;
      // byteTableC is not allocated here and must already hold descriptorCount slots.
      byteTableC[font] = new byte[size];
      System.arraycopy(fontData, offset, byteTableC[font], 0, size);
      offset += size;
      // A kerning table is read only for type 1 descriptors with byte 10 set; byte 11 picks the
      // flag from the font list.
      if (byteTableC[font][0] == 1 && byteTableC[font][10] == 1) {
        offset = loadGlyphTable(font, kerningData, kerningRanges, offset, flags[byteTableC[font][11]]);
      } 
    } 
    for (int font = 0; font < 2; font++) {
      if (byteTableC[font][0] == 0) {
        byte style = byteTableC[font][1];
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
    byte[] descriptor = byteTableC[font];
    byte style = descriptor[7];
    int drawY = y + descriptor[3];
    int spacing = getLineSpacing(font);
    int unusedOffset = 0;
    int textAnchor;
    // A leading '*' centres the line on the screen.
    if (line.startsWith("*")) {
      line = line.substring(1);
      x = 120 - translateX;
      textAnchor = 17;
    } else {
      if ((anchor & 0x8) > 0) {
        x -= textWidth(font, text, start, length);
      } else if ((anchor & 0x1) > 0) {
        x = x - (textWidth(font, text, start, length) >> 1) - translateX;
      } 
      textAnchor = 0;
    } 
    if ((anchor & 0x20) > 0) {
      drawY -= spacing;
    } else if ((anchor & 0x2) > 0) {
      drawY -= spacing >> 1;
    } else if ((anchor & 0x40) > 0) {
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
    byte[] descriptor = byteTableC[font];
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
    byte[] descriptor = byteTableC[font];
    return getOutfitVariant(descriptor[7]) + descriptor[3] + byteTableC[font][5];
  }

  public static final void drawCenter(Graphics graphics, int width, int height) {
    if (message != null) {
      graphics.setColor(6710886);
      fillRectangle(graphics, 0, 0, width, height);
      drawText(graphics, 0, 0, width, height, message, currentFontId, currentFontId, 6);
    } 
  }

  public static final int getGameTicks() {
    return instance.getInputDirection();
  }

  public static final boolean isKeyHeld2(int key) {
    // Negative codes live by magnitude in their own mask; only -63 to 63 are ever recorded.
    return (key >= 0) ? (((heldKeys & 1L << key) > 0L)) : (((heldNegativeKeys & 1L << -key) > 0L));
  }

  public static final boolean isKeyPressed(int action) {
    return ((pressedKeys & 1L << action) > 0L);
  }

  public static final void clearKeyPressed(int action) {
    pressedKeys &= (1L << action ^ 0xFFFFFFFFFFFFFFFFL);
  }

  public static final void clearPressedKeys() {
    pressedKeys = 0L;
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
    int now = currentTime2();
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
    pressedKeys &= pendingReleasedActions ^ 0xFFFFFFFFFFFFFFFFL;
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
      savedTick = tickCount;
      if (key == 0)
        return; 
      lastKey = key;
      lastKeyTime = currentTime2();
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
      // runPending, then handleKey2, and runOp(63) runs only if none of them took it.
      if (instance.handleKey(key))
        return; 
      // A canvas result of 8 is dropped, so action 8 is set only when isSelectKey accepts the key.
      int action = mapGameAction(key);
      if (action == 8)
        action = 0; 
      if (instance.isFireKey(key))
        action = 8; 
      if (action != 0) {
        pressedKeys |= 1L << action;
        pendingReleasedActions &= 1L << action ^ 0xFFFFFFFFFFFFFFFFL;
      } 
      if (runPending())
        return; 
      if (action != 0 && handleKey2(action))
        return; 
      runOp(63);
    } 
  }

  // A release that arrives before the next tick is only marked, so a short tap is still seen once.
  public static final void onKeyReleased(int key) {
    synchronized (lock) {
      if (key == 0)
        return; 
      releaseTime = currentTime2();
      if (tickCount > savedTick) {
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
      if (action == 8)
        action = 0; 
      if (instance.isFireKey(key))
        action = 8; 
      if (action != 0)
        if (tickCount > savedTick) {
          pressedKeys &= (1L << action ^ 0xFFFFFFFFFFFFFFFFL);
        } else {
          pendingReleasedActions |= 1L << action;
        }  
    } 
  }

  public static final int mapGameAction(int key) {
    if (key == 0)
      return 8; 
    if (key == -6)
      return 0; 
    if (key == -7)
      return 0; 
    if (key == -11)
      return 13; 
    return ((Canvas)canvas).getGameAction(key);
  }

  public static final void readRecordStore(String name) {
    try {
      RecordStore recordStore = RecordStore.openRecordStore(name, false);
      if (recordStore == null) {
        instance.onPackageReady(name);
        return;
      } 
      if (recordStore.getNumRecords() == 0) {
        instance.onPackageReady(name);
        return;
      } 
      RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
      if (recordEnumeration.hasNextElement()) {
        byte[] record = recordEnumeration.nextRecord();
        // Only the first enumerated record is read, and it must fit in fontData. A missing store
        // makes openRecordStore throw, which also resets the record.
        System.arraycopy(record, 0, fontData, 0, record.length);
      } 
      instance.loadPrimary(name, fontData, 0);
      recordStore.closeRecordStore();
    } catch (Exception exception) {
      instance.onPackageReady(name);
    } 
  }

  public static final void writeRecordStore(String name) {
    try {
      // The record is serialised into fontData first; the first record is replaced or one is
      // added, and failures are silently dropped.
      int length = instance.loadSecondary(name, fontData, 0);
      RecordStore recordStore = RecordStore.openRecordStore(name, true);
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(fontData, 0, length);
      } else {
        RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
        if (recordEnumeration.hasNextElement()) {
          recordStore.setRecord(recordEnumeration.nextRecordId(), fontData, 0, length);
        } else {
          recordStore.addRecord(fontData, 0, length);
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
    byte tableCount = fontData[offset++];
    tables = new int[tableCount][];
    tableColumns = new int[tableCount];
    for (int table = 0; table < tableCount; table++) {
      byte columns = fontData[offset++];
      byte[] widths = new byte[columns];
      for (int column = 0; column < columns; column++)
        widths[column] = fontData[offset++]; 
      // The row count is an unsigned 16-bit value; a column width of 0 yields 0.
      int rows = (fontData[offset++] & 0xFF) << 8 | fontData[offset++] & 0xFF;
      int[] values = new int[rows * columns];
      int index = 0;
      for (int row = 0; row < rows; row++) {
        for (int column = 0; column < columns; column++) {
          int value = 0;
          // The first byte is sign-extended and later bytes are not: width 1 with 0xFF gives -1,
          // width 2 with 0x01 0x2C gives 300, with 0xFF 0x38 gives -200.
          for (int b = 0; b < widths[column]; b++) {
            int shifted = value << 8;
            int next = fontData[offset++];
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
}
