package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQindi extends MIDlet implements MenuListener, PlayerListener, Runnable {

   public static int frameDelay;
   public static MainCanvas canvas;
   public static Display display;
   public static AppTHQindi instance;
   public static ChoiceMenu menu;
   public static boolean paused;
   public static int menuIndex;
   public static final Object lock;
   private static Image logoImage;
   public static boolean isLoading;
   public static Graphics screenGraphics;
   public static int cameraY;
   public static int cameraTop;
   private static int[] levels;
   public static final int[] lookupTable;
   public static final Object[] resources;
   // -1 when a track owns its data, otherwise the index of the track whose data it shares
   public static final int[] palette;
   public static int bonusCount;
   private static final byte[] keyTable;
   private static boolean loopEnabled;
   private static boolean dirty4;
   private static int currentId;
   private static Object cache;
   private static boolean hasFocus;
   private static boolean dirty;
   private static Object resource;
   private static int delay2;
   private boolean loopOnStart;
   private static String caption;
   public static int[] counters;
   public static final byte[] fontData;
   public static DataInputStream input;
   public static int loadMask;
   public static int loadIndex;
   public static int menuCount;
   public static int[] activeSet;
   private static boolean dirty2;
   private static boolean busy;
   private static boolean imageReady;
   private static boolean dirty3;
   private static long startTime;
   private static boolean busyFlag;
   private static boolean active2;
   private static byte[][] frameData;
   private static byte[][] imageInfo;
   private static byte[][] glyphTable;
   private static byte[][] imageMasks;
   private static Image[] images;
   private static byte[] byteTable;
   private static int outfitCount;
   private static boolean imageReady2;
   private static boolean soundOn;
   public static int focusIndex;
   private static long lastTime2;
   private static long pressedKeys;
   private static long startTime3;
   private static int lastKeyTime;
   public static int[] yPos;
   public static int[] pathCosts;
   public static int[] scores;
   private static int clipX2;
   private static int clipHeight;
   private static int fontSize;
   public static int pendingCount;
   private static boolean running2;
   private static byte[][] scripts;
   private static int[] levelValues;
   private static int currentScreen;
   private static int flags;
   private static int colorBase;
   private static boolean flip;
   public static boolean busy2;
   public static int bitStream;
   public static final int cursorY2;
   public static int[] extraValues;
   public static int lastFrameTime;
   public static boolean muted;
   public static int frameCount;
   public static boolean running;
   private int selection;
   public int choice;
   private static int clipY;

   /**
    * Loads at most one of the 19 entries per call, so loading can be spread over frames. The
    * stream is read forward only: menuCount holds the absolute offset already consumed, so entries
    * must be visited in increasing offset order.
    */
   public static final boolean loadStep() {
      if (AppTHQindi.menuCount < 19) {
         try {
            if (AppTHQindi.needsLoad(AppTHQindi.menuCount)
                  && AppTHQindi.resources[AppTHQindi.menuCount] == null) {
               // Skips from the current position to the entry's absolute offset. For example, with
               // lookupTable[i] = 100 and menuCount = 40, this skips 60 bytes. The length prefix
               // is then read and menuCount becomes 100 + 2 + length.
               AppTHQindi.input.skipBytes(AppTHQindi.palette[AppTHQindi.menuCount] - AppTHQindi.loadIndex);
               int val2 = AppTHQindi.input.readUnsignedShort();
               AppTHQindi.resources[AppTHQindi.menuCount] = AppTHQindi.instance.loadBytes(AppTHQindi.menuCount, AppTHQindi.input, val2);
               AppTHQindi.loadIndex = AppTHQindi.palette[AppTHQindi.menuCount] + 2 + val2;
               // counters[1] counts finished work steps against the total kept in counters[0].
               AppTHQindi.pixels[1]++;
            }
            // On an exception, loadIndex is not advanced, so the same entry is tried again on the
            // next call.
            AppTHQindi.menuCount++;
         } catch (Exception e) {
         }
      }
      if (AppTHQindi.menuCount == 19) {
         AppTHQindi.closeStream();
         // Runs downward because entries that share data sit after their owner (see needsLoad). A
         // wanted sharer copies the owner's array before the owner itself is cleared for being
         // unwanted under loadMask.
         for (int val0 = 18; val0 >= 0; val0--) {
            if ((AppTHQindi.getTableValue(7, val0, 0) & AppTHQindi.loadMask) == 0) {
               if (AppTHQindi.menuIndex[val0] == -1) {
                  AppTHQindi.clearResource(val0);
               }
            } else if (AppTHQindi.menuIndex[val0] >= 0) {
               AppTHQindi.resources[val0] = AppTHQindi.resources[AppTHQindi.menuIndex[val0]];
            }
         }
         // The final pass counts as one more step, matching the extra unit reserved for this
         // stage.
         AppTHQindi.pixels[1]++;
         return true;
      }
      return false;
   }

   public static final Object getItem(int i) {
      return AppTHQindi.resources[i];
   }

   public static final void clearResource(int i) {
      AppTHQindi.resources[i] = null;
   }

   /**
    * Remembers the playing track in bonusCount so restoreCurrent can load and start it again. With
    * no focus and no current track, it only marks the state as released.
    */
   public static final void releaseCurrent() {
      if (!AppTHQindi.exitRequested2 && AppTHQindi.currentId == -1) {
         AppTHQindi.busy = true;
      } else {
         // id and player are read before flushOp, so the release uses the values from before it
         // ran.
         int id = AppTHQindi.currentId;
         Object player = AppTHQindi.resource;
         AppTHQindi.stopCurrentSound();
         AppTHQindi.instance.releaseResource(id, player);
         if (id != -1) {
            AppTHQindi.bonusCount = id;
         }
         AppTHQindi.busy = true;
      }
   }

   public static final void restoreCurrent() {
      if (!AppTHQindi.exitRequested2) {
         AppTHQindi.busy = false;
      } else {
         // Releases first if not already released, so two players are never kept for the same
         // track.
         if (!AppTHQindi.busy) {
            AppTHQindi.releaseCurrent();
         }
         // releaseResource dropped the track data, so it is read again from "/audio" before
         // playTrack.
         AppTHQindi.instance.loadAudioResource();
         AppTHQindi.busy = false;
         if (AppTHQindi.bonusCount != -1) {
            AppTHQindi.startSound(AppTHQindi.bonusCount);
         } else if (AppTHQindi.currentScreen == 73) {
            AppTHQindi.playSound(1, 100, 1000);
         }
         // A pending track is replayed only once.
         AppTHQindi.bonusCount = -1;
      }
   }

   public static void idleHook() {
   }

   /**
    * Restarts the current looped track when looping should go on. Otherwise it stops and drops the
    * cached player.
    */
   public static final void refreshPlayback() {
      if (AppTHQindi.currentId == -1) {
         return;
      }
      if (AppTHQindi.shouldLoop(AppTHQindi.currentId)) {
         if (AppTHQindi.isLooped(AppTHQindi.currentId)) {
            int id = AppTHQindi.currentId;
            AppTHQindi.stopCurrentSound();
            AppTHQindi.startSound(id);
         }
      } else if (AppTHQindi.resource != null) {
         AppTHQindi.instance.stopPlayer(AppTHQindi.resource);
         AppTHQindi.instance.onPlayerCreated(AppTHQindi.resource);
         AppTHQindi.resource = null;
      }
   }

   /**
    * Only entries that own their data are ever read. An owner is read when it is wanted under
    * loadMask itself, or when any later entry that shares its data is wanted.
    */
   private static boolean needsLoad(int a) {
      if (AppTHQindi.menuIndex[a] == -1) {
         if ((AppTHQindi.getTableValue(7, a, 0) & AppTHQindi.loadMask) != 0) {
            return true;
         }
         for (int i = a + 1; i < 19; i++) {
            if (AppTHQindi.menuIndex[i] == a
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
      if (AppTHQindi.currentId != a || AppTHQindi.resource == null) {
         return false;
      }
      if (AppTHQindi.isLooped(a)) {
         return true;
      }
      if (AppTHQindi.instance.isPlayerStarted(AppTHQindi.resource)) {
         return true;
      }
      return false;
   }

   /**
    * Always false while isReady is false. Blocked tracks follow loopEnabled and all others follow
    * dirty4.
    */
   private static final boolean shouldLoop(int a) {
      if (!AppTHQindi.isAudioOn()) {
         return false;
      }
      if (AppTHQindi.isLooped(a)) {
         return AppTHQindi.loopEnabled;
      }
      return AppTHQindi.soundFlag;
   }

   public final void tick() {
      AppTHQindi.loadSoundIndex();
   }

   public final Object loadBytes(int id, DataInputStream input, int size) {
      try {
         byte[] buf = new byte[size];
         AppTHQindi.readInto(input, buf, (int) 0, (int) size);
         return buf;
      } catch (Exception e) {
      }
      return null;
   }

   /**
    * busy2 is set for the duration of the call. The player is returned even if start failed. It is
    * null when createPlayer failed before creating one.
    */
   public final Object startPlayer(int id) {
      this.busy2 = true;
      Player p = this.createPlayer(id);
      if (p != null) {
         try {
            this.loopOnStart = AppTHQindi.isLooped(id);
            p.start();
         } catch (Exception e) {
         }
      }
      this.busy2 = false;
      return p;
   }

   /**
    * If stop throws, deallocate and close are skipped.
    */
   public final void stopPlayer(Object obj) {
      this.busy2 = true;
      Player p = (Player) obj;
      try {
         p.stop();
         p.deallocate();
         p.close();
      } catch (Exception e) {
      }
      this.busy2 = false;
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
         int i = AppTHQindi.menuIndex[id];
         if (i == -1) {
            i = id;
         }
         AppTHQindi.clearResource(i);
         for (int j = i + 1; j < 19; j++) {
            if (AppTHQindi.menuIndex[j] == i) {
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
    * Opens a fresh stream, so lookupTable is used here as an absolute offset, not relative to
    * menuCount.
    */
   public final void loadAudioResource() {
      if (AppTHQindi.bonusCount == -1)
         return;

      DataInputStream in = null;
      try {
         InputStream i = AppTHQindi.instance.getClass().getResourceAsStream("/audio");
         if (i == null)
            return;

         in = new DataInputStream(i);

         int id = AppTHQindi.menuIndex[AppTHQindi.bonusCount];
         if (id == -1)
            id = AppTHQindi.bonusCount;

         in.skipBytes(AppTHQindi.palette[id]);
         AppTHQindi.resources[id] = this.loadBytes(id, in, in.readUnsignedShort());
         // Fills only those sharers that are wanted under the current loadMask. The owner is then
         // dropped if it is not wanted itself.
         for (int j = 18; j > id; j--)
            if (AppTHQindi.menuIndex[j] == id && (AppTHQindi.getTableValue(7, j, 0) & AppTHQindi.loadMask) != 0)
               AppTHQindi.resources[j] = AppTHQindi.resources[id];

         if ((AppTHQindi.getTableValue(7, id, 0) & AppTHQindi.loadMask) == 0)
            AppTHQindi.clearResource(id);

         if (in != null)
            in.close();
      } catch (Exception e) {
      }
      // Only looped tracks stay pending for a later restore.
      if (AppTHQindi.bonusCount != -1 && !AppTHQindi.isLooped(AppTHQindi.bonusCount))
         AppTHQindi.bonusCount = -1;
   }

   public final boolean isPlayerStarted(Object obj) {
      // 400 is Player.STARTED.
      return ((Player) obj).getState() == 400;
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
            AppTHQindi.fillRectangle(g, (int) 0, (int) 0, w, h);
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
      // Short.parseShort throws for values above 7FFF.
      int i = Short.parseShort(hex.trim(), 16);
      return String.valueOf((char) i);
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
      int val0 = 0;
      for (int val1 = 268435456; val1 != 0; val1 >>= 2) {
         int val2 = val0 + val1;
         val0 >>= 1;
         if (val2 <= n) {
            n -= val2;
            val0 += val1;
         }
      }
      return val0;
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
      for (int val1 = 0; val1 < sb.length(); val1++) {
         if (sb.charAt(val1) == 123) {
            int val0 = 0;
            int val2 = val1 + 1;
            while (val2 < val1 + 4 && val2 < sb.length()) {
               int val3 = sb.charAt(val2) - 48;
               if (val3 >= 0 && val3 < 10) {
                  val0 = val0 * 10 + val3;
                  val2++;
               } else if (val3 == 77 && val0 == i) {
                  val2++;
                  sb.delete(val1, val2);
                  sb.insert(val1, value);
                  val1 += value.length() - 1;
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
      while (start < total - 1) {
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
   public static final int getTileIndex(int flags) {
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

   public static final boolean isKeyHeld(int key) {
      return AppTHQindi.prepare(key, null, true, true);
   }

   public static final void markSkip() {
      AppTHQindi.active2 = true;
   }

   /**
    * Reads at most fontData.length bytes into the shared fontData buffer. Returns -1 for an empty
    * resource and 0 when opening or reading fails.
    */
   public static final int readResourceLength(String res) {
      int len = 0;
      if (len == 0) {
         try {
            DataInputStream in = new DataInputStream(AppTHQindi.instance.getClass().getResourceAsStream(res));
            len = in.read(AppTHQindi.fontData);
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
         AppTHQindi.pixels[0] = 1;
         AppTHQindi.pixels[1] = 0;
         return false;
      }
      long now = ElapsedTimer.now();
      // The first call only dispatches keys and records the start time. An immediate non-zero
      // result becomes the total in counters[0].
      if (!AppTHQindi.soundOn2) {
         AppTHQindi.startTime = now;
         int val0 = AppTHQindi.instance.scheduleTasks(id);
         AppTHQindi.dirty3 = val0 == 0;
         if (!AppTHQindi.dirty3) {
            AppTHQindi.pixels[0] = val0;
            AppTHQindi.pixels[1] = 0;
         }
         AppTHQindi.soundOn2 = true;
         return false;
      }
      // A new mask, a changed active set, or markSkip restarts the counting. The pending work of
      // each stage is added to counters[0].
      if (AppTHQindi.active2 || id != AppTHQindi.loadMask
            || AppTHQindi.differs(rect, AppTHQindi.activeSet)) {
         AppTHQindi.active2 = false;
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
         if (AppTHQindi.dirty3) {
            AppTHQindi.pixels[0] = 0;
            AppTHQindi.pixels[1] = 0;
         }
         int val1 = AppTHQindi.countUnloaded();
         AppTHQindi.resumeRequested = val1 == 0;
         int val2 = AppTHQindi.loadSounds();
         AppTHQindi.imageReady = val2 == 0;
         int val3 = AppTHQindi.getDefaultValue();
         AppTHQindi.dirty2 = val3 == 0;
         AppTHQindi.pixels[0] += val1 + val2 + val3;
         if (forceGc) {
            System.gc();
         }
         return false;
      }
      if (AppTHQindi.dirty2 && AppTHQindi.resumeRequested && AppTHQindi.imageReady && AppTHQindi.dirty3) {
         // Even when everything is loaded, the screen is kept for at least one second after the
         // start.
         if (now - AppTHQindi.startTime < 1000L) {
            return false;
         }
         AppTHQindi.soundOn2 = false;
         return true;
      }
      int val4 = AppTHQindi.frameDelay;
      // Works for up to frameDelay ms per call. With showLoading false, only one step is done.
      while (AppTHQindi.loadChunk() && showLoading && ElapsedTimer.now() - now < val4) {
      }
      return false;
   }

   /**
    * Runs one step of the first unfinished stage, in a fixed order: images, then resources, then
    * init, then events. The images and resources stages share loadIndex and input, so they must
    * not overlap. Returns false once all stages are done.
    */
   private static boolean loadChunk() {
      if (!AppTHQindi.resumeRequested) {
         AppTHQindi.resumeRequested = AppTHQindi.finishLoad();
         return true;
      }
      if (!AppTHQindi.imageReady) {
         AppTHQindi.openAudioStream();
         AppTHQindi.imageReady = AppTHQindi.loadStep();
         return true;
      }
      if (!AppTHQindi.dirty2) {
         AppTHQindi.onInit();
         AppTHQindi.dirty2 = AppTHQindi.isSupported();
         return true;
      }
      if (!AppTHQindi.dirty3) {
         AppTHQindi.dirty3 = AppTHQindi.instance.runNextTask();
         return true;
      }
      return false;
   }

   private static void onResourceSized(String name, int len) {
   }

   public static final void drawBox(Graphics g, int x, int y, int state) {
      AppTHQindi.drawFrame(g, x, y, state, (int) 0);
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
      int idx = AppTHQindi.pickValue(type, variant);
      return AppTHQindi.images[idx];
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
         AppTHQindi.outfitCount = in.readUnsignedShort();
         AppTHQindi.imageInfo = new byte[AppTHQindi.outfitCount][];
         AppTHQindi.byteTable = new byte[AppTHQindi.outfitCount];
         AppTHQindi.images = new Image[AppTHQindi.outfitCount];
         for (int i = 0; i < AppTHQindi.outfitCount; i++) {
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
            System.arraycopy((byte[]) buf, 0, (byte[]) value, pos, 9);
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
         AppTHQindi.glyphTable = new byte[a][];
         AppTHQindi.imageMasks = new byte[a][];
         for (int i = 0; i < a; i++) {
            int b = in.readUnsignedShort();
            byte[] value = new byte[b * 3];
            AppTHQindi.readInto(in, value, 0, value.length);
            AppTHQindi.glyphTable[i] = value;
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
    * Returns how many needed images are still missing, and restarts loadIndex for finishLoad.
    */
   public static final int countUnloaded() {
      int newImages = 0;
      for (int i = 0; i < AppTHQindi.outfitCount; i++) {
         AppTHQindi.byteTable[i] = 0;
      }
      for (int i = 0; i < 26; i++) {
         if (AppTHQindi.isUsable(i)) {
            int count = AppTHQindi.getFrameOffset(i);
            for (int j = 0; j < count; j++) {
               int idx = AppTHQindi.pickValue(i, j);
               AppTHQindi.byteTable[idx] = 1;
            }
         }
      }
      for (int i = 0; i < AppTHQindi.outfitCount; i++) {
         if (AppTHQindi.byteTable[i] == 0) {
            AppTHQindi.images[i] = null;
         } else if (AppTHQindi.images[i] == null) {
            newImages++;
         }
      }
      AppTHQindi.menuCount = 0;
      AppTHQindi.imageReady2 = true;
      return newImages;
   }

   /**
    * Advances until one image is actually loaded or the list ends. Returns true only after the
    * last index, when the shared stream is closed.
    */
   public static final boolean finishLoad() {
      boolean val1 = false;
      while (AppTHQindi.menuCount < AppTHQindi.outfitCount && !val1) {
         val1 = AppTHQindi.loadImageStep();
      }
      if (AppTHQindi.menuCount == AppTHQindi.outfitCount) {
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
         // Images are grouped by key into "/images<key>" files. A change of key clears soundOn, so
         // no stream is reused across files.
         int idx = AppTHQindi.getOutfitKey(AppTHQindi.menuCount);
         if (AppTHQindi.menuCount != 0
            && idx != AppTHQindi.getOutfitKey(AppTHQindi.menuCount - 1)) {
            AppTHQindi.pixelsLoaded = false;
         }
         // True when an earlier image of the same key was loaded in this pass, so the open stream
         // can be read on. Otherwise the file is reopened and its 5-byte header skipped.
         boolean val0 = AppTHQindi.sameAsPrevious(idx, AppTHQindi.menuCount);
         if (AppTHQindi.byteTable[AppTHQindi.menuCount] == 1 && AppTHQindi.images[AppTHQindi.menuCount] == null) {
            if (!val0) {
               if (AppTHQindi.input != null) {
                  AppTHQindi.input.close();
               }
               AppTHQindi.input = new DataInputStream(AppTHQindi.instance.getClass().getResourceAsStream(
                     "/images".concat(String.valueOf(idx))));
               AppTHQindi.input.skipBytes(5);
            }
            AppTHQindi.images[AppTHQindi.menuCount] = AppTHQindi.loadImage(val0);
            loaded = true;
         }
      } catch (Exception e) {
      }
      // Advances even after a failure, so a failing image is skipped, not retried.
      AppTHQindi.menuCount++;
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

}
