/*
 * Modal purchase menu drawn over a 240 by 320 screen. openPriced or openList fills the item arrays
 * and sizes a centred box, paint draws it according to the current state, and handleKey moves the
 * selection, runs purchases and closes it, reporting the chosen prices entry to the MenuListener.
 * Owned counts per key are four-byte big-endian records in one RecordStore, read and written
 * through loadCount, incrementCount, saveCount and clearCount. Required counts and labels come
 * from the Billing object. The open flag is static, so every instance shares it.
 */
package unnamed;

import game.Billing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class ChoiceMenu {

  public boolean isOpen() {
    return open;
  }

  /**
   * Reports the same static flag as isOpen.
   */
  public boolean isActive(){
	  return open;
  }

  public void paint(Graphics g) {
    if (!open)
      return;
    // The old clip and colour are kept so they can be put back at the end; the clip is then
    // widened to the whole screen so the box can draw outside the caller's clip.
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    int color = g.getColor();
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 5, 5);
    g.setColor(0xb5bdb5);
    g.drawRoundRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4, 5, 5);
    g.setColor(0x423942);
    g.drawRoundRect(boxX + 3, boxY + 3, boxWidth - 6, boxHeight - 6, 5, 5);
    g.setFont(font);
    g.setColor(0xffffff);
    // While the purchase loop runs, only the remaining shortfall is shown, required minus owned: 3
    // required and 1 owned shows 2. It drops as each incrementCount lands, because the loop
    // repaints before every attempt.
    if (buying) {
      g.drawString(TextResources.messageTexts[2] + (required[selected] - loadCount(costs[selected])) +TextResources.messageTexts[8],
                   120, (320 - font.getHeight()) / 2, 17);
      return;
    }
    // After a failed purchase, the failure text is shown with labels in the bottom corners; in
    // this state handleKey still lets -6 or -5 start the purchase again.
    if (failed) {
      g.drawString(TextResources.messageTexts[3], 120, (320 - font.getHeight()) / 2, 17);
      g.drawString(TextResources.messageTexts[4], boxX + padding, boxY + boxHeight - padding, 36);
      g.drawString(TextResources.messageTexts[1], boxX + boxWidth - padding, boxY + boxHeight - padding, 40);
      return;
    }
    // After success only the left label is drawn, which matches the -6 and -5 keys that handleKey
    // accepts in this state.
    if (succeeded) {
      g.drawString(TextResources.messageTexts[5], 120, (320 - font.getHeight()) / 2, 17);
      g.drawString(TextResources.messageTexts[0], boxX + padding, boxY + boxHeight - padding, 36);
      return;
    }
    
    g.setColor(0xffffff);
   
    // lineCount holds the wrapped lines drawn so far, title first, so each item starts below every
    // earlier line. Example: a title wrapped to 2 lines with font height 16 and spacing 5 puts the
    // first item at y = 2 * 21 + boxY + padding.
    int lineCount = 0;
    lineCount += drawWrapped(g, title, font, boxX + padding, boxY + padding, boxWidth - 2 * padding, 20);
    int py = 0;
    for (int n = 0; n < items.length; ++n) {
      if (n == selected){
        g.setColor(16766976);
      }else {
        g.setColor(8421504);
      }
     
      py = lineCount * (lineSpacing+lineHeight(font)) + boxY + padding;
      lineCount += drawWrapped(g, items[n], font,boxX + padding,py, boxWidth - 2 * padding, 20);
    }
    
    g.setColor(0xffffff);
    g.drawString(TextResources.messageTexts[0], boxX + padding, boxY + boxHeight - padding, 36);
    g.drawString(TextResources.messageTexts[1], boxX + boxWidth - padding, boxY + boxHeight - padding, 40);
    // Puts back the clip and colour saved at the top.
    g.setClip(cx, cy, cw, ch);
    g.setColor(color);
  }

  /**
   * Returns false only when the menu is closed, so the caller can pass the key on; while open
   * every key is consumed, and during a purchase run keys are ignored.
   */
  public boolean handleKey(int key) {
    if (!open)
      return false;
    if (buying)
      return true;
    // In the success state, -6 or -5 closes the menu and reports the purchase through onBuy.
    if (succeeded) {
      switch (key) {
        case -6:
        case -5:
        	close();
        	listener.onBuy(prices[selected]);
          	break;
      }
      return true;
    }
    // openList menus have no selection movement, so the reported entry is always prices[0]: -7
    // closes with onSelect, and -6 or -5 close with onBuy.
    if (fromList) {
      switch (key) {
        case -7:
          close();
          listener.onSelect(prices[selected]);
          break;

        case -6:
        case -5:
          close();
          listener.onBuy(prices[selected]);
          break;
      }
      return true;
    }
    switch (key) {

      case -7:
        close();
        listener.onSelect(prices[selected]);
        break;

      // Up and down wrap around the list: from item 0, -1 goes to the last item. Both are ignored
      // after a failure.
      case -1:
        if (failed)
          break;
        --selected;
        if (selected < 0)
          selected = items.length - 1;
        break;

      case -2:
        if (failed)
          break;
        ++selected;
        if (selected >= items.length)
          selected = 0;
        break;

      // Buys the shortfall one unit at a time. With 3 required and 1 owned, the loop calls
      // tryPurchase twice, with qty 1 and then 2, and stores each success at once, so a later
      // failure keeps the earlier units. If nothing is missing the loop does not run, success
      // stays false and no state change is visible.
      case -6:
      case -5:
        failed = false;
        buying = true;
        int ownedOld = loadCount(costs[selected]);
        boolean 
        	success = false;
        for (int s = 0; s < required[selected] -ownedOld; s++) {
        	canvas.repaint();
        	canvas.serviceRepaints();  
        	success=tryPurchase(prices[selected],s+1);
        	if (success){
        		incrementCount(costs[selected]);
            }else{
            	failed = true;
            	buying = false;
            	break;
            }
        }
        buying = false;
        if (success) {
        	succeeded = true;
        }
        break;

    }
    return true;
  }

  /**
   * True when the stored count under key count reaches the count Billing requires for code
   * paymentType.
   */
  public boolean hasEnough(int paymentType, int count) {
    int current = loadCount(count);
    int required = getPrice(paymentType);
    if (current < required)
      return false;
    return true;
  }

  /**
   * Opens a plain list without checking any counts. It fails if any menu is already open, because
   * the flag is shared.
   */
  public boolean openList(String title, String items[], int prices[], boolean allowCancel) {
    if (isOpen())
      return false;
    open = true;
    this.allowCancel = allowCancel;
    buying = false;
    fromList = true;
    failed = false;
    succeeded = false;
    boxWidth = 180;
    // The height reserves 2 * items + 3 text rows plus 15 pixels: 3 items with font height 16 give
    // (3*2+3)*21+15 = 204. Anything above 320 is capped to 310. The box is then centred, e.g. x =
    // (240-180)/2 = 30.
    boxHeight = (items.length * 2 + 3) * (lineSpacing + lineHeight(font)) + 15;
    if (boxHeight > 320)
      boxHeight = 310;
    boxX = (240 - boxWidth) / 2;
    boxY = (320 - boxHeight) / 2;
    selected = 0;
    this.title = title;
    this.items = items;
    this.prices = prices;
    canvas.repaint();
    canvas.serviceRepaints();
    return true;
  }

  /**
   * Opens only when at least one item's stored count is below its required count; otherwise it
   * returns false and nothing is drawn.
   */
  public boolean openPriced(String title, String items[], int prices[], int costs[], boolean allowCancel) {
	  System.out.println("nCode[]"+prices[0]);
    if (isOpen())
      return false;
    buying = false;
    failed = false;
    open = false;
    this.allowCancel = allowCancel;
    succeeded = false;
    fromList = false;
    // required and labels are filled for every item before the open check, because painting and
    // the purchase loop read them by index.
    required = new int[items.length];
    labels = new String[items.length];
    for (int n = 0; n < items.length; ++n) {
      required[n] = getPrice(prices[n]);
      labels[n] = getLabel(prices[n]);
    }

    for (int n = 0; n < items.length; ++n) {
      int have = loadCount(costs[n]);
      if (have < required[n]) {
        open = true;
        selected = 0;
      }
    }

    if (open) {
      boxWidth = 180;
      boxHeight = (items.length * 2 + 3) * (lineSpacing + lineHeight(font)) + 15;
      if (boxHeight > 320)
        boxHeight = 310;
      boxX = (240 - boxWidth) / 2;
      boxY = (320 - boxHeight) / 2;
      this.title = title;
      this.costs = costs;
      this.prices = prices;
      this.items = items;
      // a '|' in an item is replaced by its label
      for (int n = 0; n < items.length; ++n) {
         // this.items is the caller's array, so the label substitution also changes it; only the
         // first '|' in each item is replaced.
         int b = items[n].indexOf("|");
          if(b > -1) {
	         this.items[n] = items[n].substring(0, b) + labels[n] + items[n].substring(b+1); 
          }else
          	this.items[n] = this.items[n];
      }
      canvas.repaint();
      canvas.serviceRepaints();
    }
    return open;
  }

  /**
   * Clears only the shared flag; after this, paint returns without drawing.
   */
  public void close() {
    open = false;
  }

  // Record key + 1 of the store holds the count for key.
  public int loadCount(int key) {
    // When counting is disabled, every count reads as 0.
    if (Billing.countingDisabled())
      return 0;
    byte data[] = new byte[4];
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("indi_sms", true);
      // A new store is seeded with ten zero records, so keys 0 to 9 are valid and the first read
      // gives 0. Any other key makes getRecord throw; the exception is printed and 0 is returned.
      if (rs.getNumRecords() == 0) {
        for (int n = 0; n < 10; ++n)
          rs.addRecord(data, 0, data.length);

      } else {
        data = rs.getRecord(key + 1);
      }
      int value = decodeInt(data);
      rs.closeRecordStore();
      return value;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * Overwrites the count for key, using the same ten-record layout as loadCount.
   */
  public void saveCount(int key, int count) {
    if (Billing.savingDisabled())
      return;
    byte data[] = new byte[4];
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("indi_sms", true);
      if (rs.getNumRecords() == 0) {
        for (int n = 0; n < 10; ++n)
          rs.addRecord(data, 0, data.length);

      } else {
        data = encodeInt(count);
        rs.setRecord(key + 1, data, 0, 4);
      }
      rs.closeRecordStore();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Read-modify-write of one record, called after each successful purchase in handleKey.
   */
  private void incrementCount(int key) {
    if (Billing.countingDisabled())
      return;
    byte data[] = new byte[4];
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("indi_sms", true);
      if (rs.getNumRecords() == 0) {
        for (int n = 0; n < 10; ++n)
          rs.addRecord(data, 0, data.length);

      } else {
        int value = decodeInt(rs.getRecord(key + 1));
        value++;
        data = encodeInt(value);
        rs.setRecord(key + 1, data, 0, 4);
      }
      rs.closeRecordStore();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Zeroes the record for key; unlike the other accessors, it does not check the Billing switches.
   */
  public void clearCount(int key) {
    byte data[] = new byte[4];
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("indi_sms", true);
      if (rs.getNumRecords() == 0) {
        for (int n = 0; n < 10; ++n) {
          rs.addRecord(data, 0, data.length);
        }
      } else {
        rs.setRecord(key + 1, data, 0, 4);
      }
      rs.closeRecordStore();
    }catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * qty is the position of this attempt within the current run, starting at 1.
   */
  private boolean tryPurchase(int price, int qty){
     return gameData.purchase(price, qty, true);
  }

  
  private int getPrice(int code){
    return gameData.getRequiredCount(code);
  }

  private String getLabel(int code){
    return gameData.getLabel(code);
  }

  /**
   * Big-endian: 258 becomes the bytes 0, 0, 1, 2, and decodeInt reverses this.
   */
  private static final byte[] encodeInt(int value) {
    byte ret[] = new byte[4];
    ret[0] = (byte)(value >> 24);
    ret[1] = (byte)(value >> 16);
    ret[2] = (byte)(value >> 8);
    ret[3] = (byte)value;
    return ret;
  }

  private static final int decodeInt(byte data[]) {
    int value = 0;
    // Only the lower three bytes are masked; the sign bits of the top byte are shifted out past
    // bit 31, so negative values also round-trip.
    value = data[0] << 24;
    value |= (data[1] & 0xff) << 16;
    value |= (data[2] & 0xff) << 8;
    value |= data[3] & 0xff;
    return value;
  }

  /**
   * Each menu creates its own Billing from the midlet; padding is the 5-pixel margin inside the
   * box.
   */
  public ChoiceMenu(MIDlet midlet, Canvas canvas, MenuListener listener) {
    buying = false;
    failed = false;
    succeeded = false;
    fromList = false;
    allowCancel = true;
    selected = 0;
    font = Font.getFont(0, 0, 8);
    this.midlet = midlet;
    gameData = new Billing(midlet);
    this.canvas = canvas;
    this.listener = listener;
    padding = 5;
  }

  // Draws the text wrapped to the given width and returns the number of lines drawn.
  public static int drawWrapped(Graphics g, String str, Font fnt, int x, int y, int width, int anchor) {
		// str must not be null, because findWrapIndex reads its length before the null check
		// below. Each pass cuts one line off the front and moves y down by the font height plus
		// lineSpacing.
		int count = 0;
		while (true) {
			int cut = findWrapIndex(str, fnt, width);
			if (cut == 0) {
				if (str != null && str.length() != 0) {
					g.drawString(str, x, y, anchor);
					count++;
				}
				return count;
			}
			String tmp;
			// A cut that ends on a newline drops it both from the drawn line and from the
			// remainder.
			if (str.charAt(cut - 1) == '\n') {
				tmp = str.substring(0, cut - 1);
			} else {
				tmp = str.substring(0, cut);
			}
			g.drawString(tmp, x, y, anchor);
			str = str.substring(cut, str.length());
				
			y +=  lineHeight(fnt) + lineSpacing;
				
			count++;
		}
	}
  
	  private static final int lineHeight(Font fnt) {
			return fnt.getHeight();
	  }
	
	// Returns where the first line ends, or 0 if the whole text fits.
	private static int findWrapIndex(String str, Font fnt, int width) {
		// Adds character widths from left to right. It returns 0 for an empty string or when every
		// character fits. It also returns 0 when the first character alone is wider than width and
		// is not punctuation; drawWrapped then draws the rest on one line.
		int currentWidth = 0;

		for (int i = 0; i < str.length(); ++i) {
			char c = str.charAt(i);
			// A newline ends the line, and the cut includes it.
			if (c == '\n') {
				return i + 1;
			}

            currentWidth += fnt.charWidth(c);
            
			if (currentWidth > width) {
				// The overflowing character normally starts the next line. Example with 10-pixel
				// characters and width 50: in "abcde!f" the '!' overflows at 60, is kept on this
				// line, and 6 is returned.
				int padding = 2;
				
				// keep trailing punctuation on the current line
				for (int j = 0; j < padding; j++) {
					if (i < str.length()) {
						c = str.charAt(i);
						if (c == '\u3002' || c == '\uff01' || c == '\uff1f' || c == '\uff0c' || 
								c == '.' || c == '!' || c == '?' || c == '"' || c == ',') {
							++i;
						}
					}}
				return i;
			}	
		}
		
	 return 0;
	}
	
  /**
   * Set while the purchase loop runs; paint then shows only the remaining count.
   */
  private boolean buying;
  private boolean failed;
  private boolean succeeded;
  /**
   * True for openList menus, which skip selection movement and purchasing.
   */
  private boolean fromList;
  private boolean allowCancel;
  private String title;
  private String items[];
  private int prices[];
  /**
   * Record store keys of each item's owned count.
   */
  private int costs[];
  /**
   * Index into items, prices, costs and required.
   */
  private int selected;
  /**
   * Count needed for each item, taken from Billing.getRequiredCount on that item's prices code.
   */
  private int required[];
  private String labels[];
  private Billing gameData;
  private int boxX;
  private int boxY;
  private int boxWidth;
  private int boxHeight;
  private int padding;
  /**
   * Gap in pixels between wrapped lines; it is static because drawWrapped is static.
   */
  private static int lineSpacing = 5;

  private Font font;
  private Canvas canvas;
  private MenuListener listener;
  public MIDlet midlet;
 
  /**
   * Shared by all menus, so openList and openPriced refuse while any menu is open.
   */
  private static boolean open = false;

}
