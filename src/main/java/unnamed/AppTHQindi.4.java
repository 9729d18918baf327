package unnamed;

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
    public static AppTHQindi instance;
    public static ChoiceMenu menu;
    public static boolean running;
    public static int frameIndex;
    public static int pendingCount;
    private static Image logoImage;
    public static boolean muted;
    public static Graphics screenGraphics;
    public static int layoutValue;
    public static int frameValue;
    public static final int[] palette;
    private static final byte[] keyTable;
    private static boolean active;
    private static int stateCode;
    private static boolean active2;
    private static boolean busy;
    private static boolean dirty3;
    private static byte[][] glyphTable;
    private static byte[][] byteTableB;
    private static short[][] kerningRanges;
    private static long startTime3;
    private static byte[] scratchBuffer;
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
    public static int[] stateValues;
    public static int stateCount;
    private static Thread[] threads;
    private static int threadIndex;
    private static int[] scratchInts;
    private static int currentScreen;
    private static boolean halted;
    private static TextPanel activeDialog;
    private static boolean dialogVisible;
    private static Image backImage;
    private static boolean resumeFlag;
    public static int screenValue;
    public static int[] stateFlags;
    public static int menuValue;
    public static int resultValue;
    public static int scoreValue;
    public boolean ready;
    public int viewValue;
    public int queueValue;
    private static boolean exitRequested;
    public static int itemValue;
    public static boolean drawPending;
    public static boolean quitPending;
    private static int variantValue;
    public static int sessionValue;
    public static int bonusValue;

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

    public final void onLeftSoftKey() {
        startThread(0);
    }

    public final void onRightSoftKey() {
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
                resume();
            }
            return true;
        }
        if (menu.handleKey(keyCode)) {
            return true;
        }
        if ((currentScreen == 61 || currentScreen == 15) && keyCode == -6 && !exitRequested) {
            if (menu.openPriced(TextResources.messageTexts[9], new String[]{TextResources.messageTexts[10]}, new int[]{100}, new int[]{0}, screenActive)) {
                return true;
            }
        }
        if ((currentScreen == 70 || currentScreen == 20) && instance.entryMode == 1 && (frameIndex < 1 && pendingCount < 1 ? menu.openList(TextResources.messageTexts[19], new String[]{TextResources.messageTexts[20]}, new int[]{106}, screenActive) : frameIndex < 1 && menu.openPriced(TextResources.messageTexts[15], new String[]{TextResources.messageTexts[16], TextResources.messageTexts[17], TextResources.messageTexts[18]}, new int[]{103, 104, 105}, new int[]{3, 4, 5}, screenActive))) {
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
        return dialogState;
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
            if (dialogState == i) {
                g.setColor(4473924);
                fillRectangle(g, 0, y, rows, spacing);
                g.setColor(16777215);
            } else {
                g.setColor(4473924);
            }
            // Anchor 17 is TOP | HCENTER. Below, 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT.
            g.drawString(txt, rows >> 1, y + 1, 17);
            y += spacing;
        }

        if (!isPaused()) {
            g.setColor(4473924);
            String cmd_select = getSelectLabel();
            String cmd_exit = getExitLabel();
            g.drawString(cmd_select, 2, 318, 36);
            g.drawString(cmd_exit, 238, 318, 40);
        }
    }

    public final void applyLanguage() {
        setMode(dialogState);
    }

    public void setMode(int mode) {
        // This must be read before setLanguage assigns baseResourcePath. Fonts reload only when a
        // language had already been set.
        boolean first = baseResourcePath == null;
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
                indexOfLanguage("en,de,es,fr,it", baseResourcePath), ',');
    }

    public static String getSelectLabel() {
        return getField("Select,W\ufffdhlen,Selec.,S\ufffdlect.,Selez.",
                indexOfLanguage("en,de,es,fr,it", baseResourcePath), ',');
    }

    private static String getLanguageName(int index) {
        String identifier = getField(languageList, index, ',');
        int langIndex = indexOfLanguage("en,de,es,fr,it", identifier);
        return getField("English,Deutsch,Espa\ufffdol,Fran\ufffdais,Italiano", langIndex, ',');
    }

    public static String[] getLanguageNames() {
        String[] names = new String[languageCount];
        for (int i = 0; i < languageCount; i++) {
            names[i] = getLanguageName(i);
        }
        return names;
    }

    public final void selectNextLanguage() {
        int diff = getTileIndex(getGameTicks());
        if (diff != 0) {
            setLanguage(dialogState + diff);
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
        String opts = ((MIDlet) instance).getAppProperty("Multi-Language-Options");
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
        dialogState = -1;
        // A single language is selected directly, and false means no language menu is needed.
        if (languageCount == 1) {
            setLanguage(0);
            return false;
        }
        readRecordStore("indila");
        // dialogState was just set to -1, so this passes only if playTone changed it.
        if (dialogState >= 0 && dialogState < languageCount) {
            setLanguage(dialogState);
            return false;
        }
        restoreLanguage();
        if (dialogState == -1) {
            setLanguage(0);
        }
        // True means the language menu should be shown. dialogState then holds the locale match or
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
        dialogState = -1;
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
        dialogState = index;
        baseResourcePath = getField(languageList, dialogState, ',');
    }

    public static void resetLanguage() {
        dialogState = -1;
    }

    /**
     * The language is stored as one byte, and the advanced offset is returned for the next field.
     */
    public static int readLanguageByte(byte[] data, int offset) {
        dialogState = data[offset++];
        return offset;
    }

    public static int writeLanguageByte(byte[] data, int offset) {
        data[offset++] = (byte) dialogState;
        return offset;
    }

    public static final void saveClip(Graphics g) {
        clipX2 = g.getClipX();
        clipY2 = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    public static final void drawHud(Graphics g) {
        drawRect(g, clipX2, clipY2, clipWidth, clipHeight);
    }

    public static final void drawRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static final void clipRect(Graphics g, int x1, int x2, int y1, int y2) {
        g.clipRect(x1, x2, y1, y2);
    }

    public static final void drawLineInClip(Graphics g, int x1, int y1, int x2, int y2) {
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
        // index menuItems, and bits 16-23 select the text.
        int screenId = getTableValue(0, getState2(), 2);
        if ((screenId & 255) != 1)
            return null;
        int activeIndex = screenId >> 8 & 255;
        return menuItems[activeIndex];
    }

    public static final void showCurrentScreen() {
        // This is null unless the current state is a panel, so call it only in such states.
        TextPanel p = getCurrentScreen();
        setDialog(p);
        int menuType = getTableValue(0, getState2(), 2) >> 16 & 255;
        p.setText(menuType == 0 ? instance.getStateName() : getMessage(69 + menuType));
    }

    public static final void setScreen(TextPanel panel, int index, long type, int x, int y, int width) {
        panel.reset(type, x, y, width);
        menuItems[index] = panel;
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
            short lineLength = lineWidths[line];
            if (lineLength < 0) break;
            textIndex = pickLineBreakWidth(textIndex, text, y_offset, lineHeight0, lineHeight1);
            int firstChar = lineHeight(textIndex) + 0;
            if (line == 0) {
                // Bit 2 centres the block vertically and bit 32 aligns it to the bottom.
                if ((align & 2) != 0) y = y + (height >> 1) - (lines >> 1) + (firstChar >> 1);
                else if ((align & 32) != 0) y = height - lines + firstChar;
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
            lineWidths[lineNum] = (short) measureLineEnd(currentWidth, width, text, textIndex);

            totalHeight += lineH;
            textIndex += lineWidths[lineNum];
            lineNum++;
        }

        // More than 20 lines returns height + 1, which is more than fits.
        if (lineNum >= 20) {
            return height + 1;
        }

        // Unused slots are marked -1 so drawWrappedText stops there. drawWrappedText relies on
        // this shared array being filled just before.
        for (; lineNum < 20; lineNum++) {
            lineWidths[lineNum] = -1;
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
                    while ((ch == ' ' || ch == '\t') && pos < length) {
                        ch = text.charAt(pos);
                        pos++;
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

    public static final void drawGlyphRun(Graphics g, int x, int y, String text, int start, short[] glyphIndices, int arg5, int last, int len, int rc1, int rc2, int align, boolean multiline) {
        int currentWidth = -1;
        for (int i = 0; i < len; i++) {
            short glyphIndex = glyphIndices[last + i];
            findAlignTag(text, start + glyphIndex - 2);

            currentWidth = pickLineBreakWidth(currentWidth, text, start, rc1, rc2);
            drawWrappedText(g, currentWidth, text, start, glyphIndex, arg5, x, y, align, multiline, rectWidth(getClipRect()));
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

}
