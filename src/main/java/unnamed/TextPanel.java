/*
 * Lays out a long text inside a rectangle a page of lines at a time and shows it in one of three
 * behaviours chosen by mode. Mode 1 scrolls by pixels, on the timer while paused is set and on
 * keys otherwise; mode 2 reveals the page a character at a time; any other mode turns pages on
 * keys. setText or reset prepare the layout, update is called each frame to move it, advance skips
 * ahead, and paintAt draws it through AppTHQindi. Line lengths are measured lazily into a
 * 128-entry cache, and text, cache and scroll state are static, so all panels share one layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextPanel {

	/**
	 * When true, mode 1 scrolls on the timer instead of on keys, and getScrollValue returns -128.
	 */
	private boolean paused = false;

	public final boolean isPaused(){
		return paused;
	}

	/**
	 * lastTick is reset so time from before the switch is not counted as scroll or reveal
	 * progress.
	 */
	public final void setPaused(boolean paused){
		this.paused = paused;
		lastTick = AppTHQindi.getTimerElapsed();
	}

	public final void paint(Graphics g){
		paintAt(g,0,0);
	}

	public final void paintAt(Graphics g, int dx, int dy){
		AppTHQindi.pushClip(packedBounds, dx, dy);
		int align = (centredText) ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
		// While mode 2 is still revealing, the page's finished lines are redrawn only when a full
		// redraw is needed; then the current line is drawn at subOffset, up to charPos characters.
		if ((mode == 2) && (!isLineEnd())){
			if (AppTHQindi.needsFullRedraw())
				AppTHQindi.drawGlyphRun(g,0,0,text,offset,lineLengths,-1,pageIndex,lineIndex-pageIndex,height,width,align,hasWrap);
			AppTHQindi.drawGlyphRun(g,0,subOffset,text,lineOffset,lineLengths,charPos,lineIndex,1,height,width,align,hasWrap);
		}else {
			// scrollY rests at -1, so the +1 puts an unscrolled page at the top; fineScroll adds
			// the remaining scroll-in offset.
			AppTHQindi.drawGlyphRun(g,0,(scrollY+fineScroll+1),text,offset,lineLengths,-1,pageIndex,pageSize,height,width,align,hasWrap);
		}
		AppTHQindi.popClip();
	}

	public final void advance(){
		// In mode 2 mid-page, the first call reveals the whole page and the next one turns it.
		// Other modes always take the turn branch, because isLineEnd is true for them.
		if (isLineEnd() == false){
			for (int i=lineIndex; i< (pageIndex+pageSize-1); i++){
				lineOffset += lineLengths[i];
			}
			lineIndex = (pageIndex + pageSize - 1);
			charPos = lineLengths[lineIndex];
		}else {
			// A pending scroll-in is finished instead of turning the page.
			if ((isPaused()) && (fineScroll > 0)){
				fineScroll = 0;
			}else {
				pageIndex += pageSize;
				if (mode == 2){
					charPos = 0;
					for (int i=lineIndex; i< pageIndex; i++){
						lineOffset += lineLengths[i];
					}
					lineIndex = pageIndex;
					subOffset = 0;
				}
				// A mode 1 page counts its partly visible last line, so stepping back one line
				// shows that line again at the top of the next page.
				if (mode == 1){
					scrollY = -1;
					pageIndex--;
				}
			}
			layoutLines();
		}

		lastTick = AppTHQindi.getTimerElapsed();
		AppTHQindi.markDirty(true);
	}

	public boolean isLineEnd(){
		boolean result = true;
		// Only mode 2 can be mid-page: the result is true once lineIndex is on the page's last
		// line and all its characters are shown.
		if (mode == 2){
			boolean at0 = (lineIndex >= (pageIndex + pageSize - 1)) ? true : false;

			boolean at1 = (charPos >= lineLengths[lineIndex]) ? true : false;
			result = at0 && at1;
		}
		return result;
	}

	public final boolean canScrollUp(){
		// A scrollY below its rest value of -1 means pixels of the top line have scrolled off.
		return ((pageIndex > 0)?true : (scrollY < -1));
	}

	public final boolean isAtEnd(){
		return atEnd;
	}

	public int getScrollValue(){
		// Returns level while text remains past the page or the reveal is unfinished, and the
		// panel is not paused; otherwise -128.
		return ((((isAtEnd()) || (!isLineEnd()))) && !(isPaused()))
			? level : -128;
	}

	public final void reset(long bounds, int alignment, int height, int level){
		// startX and endX come from AppTHQindi.rectWidth and rectHeight of the bounds; endX caps
		// the summed line heights of a page. The line-length cache is cleared, but the text is
		// kept.
		packedBounds = bounds;
		startX = AppTHQindi.rectWidth(bounds);
		endX = AppTHQindi.rectHeight(bounds);
		this.width = alignment;
		this.height = height;
		pageIndex = 0;
		offset = 0;
		atEnd = true;
		this.level = level;

		clearLengths();
	}

	public final void setText(String value){
		text = value;
		// value must not be null. The cache is cleared before layout because layoutLines only
		// measures entries that are still -1.
		textLength = value.length();
		hasWrap = AppTHQindi.hasSoftHyphen(value);
		clearLengths();
		resetState();
		layoutLines();
	}

	private void setAtEnd(boolean value){
		// applyState runs only when the flag actually flips.
		if (value != atEnd){
			atEnd = value;
			AppTHQindi.applyState();
		}
	}

	public final void clearText(){
		text = null;
	}

	public void update(){
		switch (mode){
		case 1:
			scrollByTick();
			break;
		case 2:
			advanceChar();
			break;
		default:
			scrollByKey();
			break;
		}
	}

	// Measures the lines of the current page; lengths are cached in lineLengths.
	private void layoutLines(){
		// top starts at scrollY + 1, so at the rest value -1 lines are placed from 0. sumLines
		// then recomputes offset as the text index of line pageIndex.
		int top = scrollY + 1;
		pageSize = 0;
		sumLines();
		int start = offset;
		int maxLines = -1;
		// Stops at the end of the text, when the lines fill endX, or at the 128-line cache limit.
		while ((start < textLength) && (top < endX)
			&& ((pageIndex + pageSize) < 128)) {
			 maxLines = AppTHQindi.pickLineBreakWidth(maxLines,text,start,height,width);
			 // -1 marks a line that has not been measured yet; measured lengths are reused on
			 // later passes.
			 if (lineLengths[pageIndex+pageSize] < 0)
				 lineLengths[pageIndex+pageSize] = (short) AppTHQindi.measureLineEnd(maxLines,startX,text,start);

			 top += AppTHQindi.lineHeight(maxLines) + 0;
			 // Mode 1 counts a line even when it only partly fits; other modes count only lines
			 // whose bottom stays within endX.
			 if (mode == 1){
				 if (top < endX)
					 start += lineLengths[pageIndex+pageSize];
			 }else {
				 if (top <= endX) {
					 start += lineLengths[pageIndex+pageSize];
					 pageSize++;
				 }
			 }

			 if (mode == 1)
				 pageSize++;
			 // With wrapFlag, a 'p' marker that indexOfMarker finds inside the line just added
			 // ends the page there.
			 int scan = start - lineLengths[pageIndex+pageSize-1];
			 int index = AppTHQindi.indexOfMarker(text,'p',scan,start);
			 if ((index >= scan) && (index < start)) {
				 if (wrapFlag)
					 break;
			 }
		}
			 // atEnd is set true when text remains beyond this page, and scrolling forward is
			 // allowed only while it is true; reaching 128 lines sets it false.
			 if ((start < textLength) && ((pageIndex + pageSize) < 128))
				 setAtEnd(true);
			 else if ((mode == 1) && (scrollsIn) && (offset < textLength))
				 setAtEnd(true);
			 else 
				 setAtEnd(false);

	}

	/**
	 * Example: lengths 20, 18, 25 and pageIndex 2 give offset 38.
	 */
	private void sumLines(){
		 offset = 0;
		for (int n = 0; n < pageIndex; n++ ){
			offset += lineLengths[n];
		}
	}

	private void scrollByKey(){
	  // getRepeatKey decides from lastTick and 800 whether a step is due; a negative result means
	  // none is.
	  int tick = AppTHQindi.getRepeatKey(lastTick, 800);
	  if (tick < 0)
		  return;
	  int dir = AppTHQindi.getPressedDirection();
	  int lastPage = pageIndex;
 	  // With wrapFlag, direction 1 goes back a screenful through backLines and direction 4 goes
 	  // forward a whole page; without it, both move one line.
 	  if (dir == 1){
		  if (wrapFlag)
			  backLines();
		  else
			  pageIndex--;
	  }else if (dir == 4) {
		  if (wrapFlag)
			  pageIndex += pageSize;
		  else
			  pageIndex++;
	  }

	  // A forward move is undone when no text remains past the page.
	  if (pageIndex < 0)
		  pageIndex = 0;
	  else if ((pageIndex > lastPage) && (!isAtEnd()))
		  pageIndex = lastPage;
	  if (pageIndex != lastPage) {
		  layoutLines();
		  AppTHQindi.markDirty(true);
		  lastTick = tick;
	  }

	}

	private void backLines(){
		int height = 0;
		int start = offset;
		int maxLines = -1;
		maxLines = AppTHQindi.pickLineBreakWidth(maxLines,text,start,this.height, width);
		height += AppTHQindi.lineHeight(maxLines) + 0;
		boolean guard = false;
		while ((height <= endX) && (pageIndex > 0)) {
			int begin = start - lineLengths[pageIndex-1];
			int pos = AppTHQindi.indexOfMarker(text,'p',begin,start);
			if ((pos >= begin) && (pos<start)) {
				if (guard)
					return;
				guard = true;
			}
			pageIndex--;
			start = begin;
			maxLines = -1;
			maxLines = AppTHQindi.pickLineBreakWidth(maxLines,text,start,this.height,width);
			height+= AppTHQindi.lineHeight(maxLines)+0;
		}
	}

	private void scrollByTick(){
		// Timed branch: nothing moves while no text remains past the page.
		if (paused) {
			int tick = AppTHQindi.getTimerElapsed();
			if (!isAtEnd())
				return;
			// delta counts frameDelay units. While fineScroll is positive, the scroll-in offset
			// shrinks first; after that scrollY drops, and once a whole line has passed (e.g. step
			// 16 and scrollY -17), pageIndex moves on and scrollY returns to -1.
			int delta = (tick - lastTick) / AppTHQindi.frameDelay;
			delta = AppTHQindi.clampValue(delta, 1);
			lastTick = tick;
			if (fineScroll > 0){
				fineScroll -= delta;
			}else{
				scrollY -= delta;
				int maxLines = -1;
				maxLines = AppTHQindi.pickLineBreakWidth(maxLines,text,offset,height,width);
				int step = AppTHQindi.lineHeight(maxLines) + 0;
				if ((step + scrollY) < 0){
					pageIndex++;
					scrollY += step;
				}
			}
			layoutLines();
			AppTHQindi.markDirty(true);
		}else {
			// Key branch: each call moves 2 pixels, up only when canScrollUp and down only while
			// text remains.
			int dir = AppTHQindi.getPressedDirection();
			int start = scrollY;
			int begin = fineScroll;
			int maxLines = -1;
			maxLines = AppTHQindi.pickLineBreakWidth(maxLines,text,offset,height,width);
			int step = AppTHQindi.lineHeight(maxLines)+0;
			if (fineScroll > 0){
			  if ((dir == 1) && (canScrollUp())){
					fineScroll += 2;
			  }else if ((dir == 4) && (isAtEnd()))
					fineScroll -= 2;
			}else {
				if ((dir == 1) && (canScrollUp()))
					scrollY += 2;
				else if ((dir == 4) && (isAtEnd()))
					scrollY -= 2;
			}

			if (scrollY != start){
				if (scrollY < start) {
					if (isAtEnd()){
						if (step + scrollY < 0) {
							pageIndex++;
							scrollY += step;
						}
					}else 
						scrollY = start;
				}else if (scrollY >= 0){
					if (pageIndex > 0){
						pageIndex--;
						sumLines();
						maxLines = -1;
						maxLines = AppTHQindi.pickLineBreakWidth(maxLines,text,offset,height,width);
						scrollY = -(AppTHQindi.lineHeight(maxLines)+0) + scrollY;
					}else 
						scrollY = -1;
				}

			}
			if ((scrollY != start) || (fineScroll != begin)){
				layoutLines();
				AppTHQindi.markDirty(true);
			}
		}
	}

	private void advanceChar(){
		// Reveals one character per 30 units of getTimerElapsed. lastTick moves only when at least
		// one character appeared, so short gaps add up: after 25 units delta is 0, and after 40
		// more it is 2.
		if (!isLineEnd()){
			boolean newline = charPos >= lineLengths[lineIndex];
			// A finished line moves the reveal down by that line's height and on to the next
			// line's text.
			if (newline){
				charPos = 0;
				int maxLines = AppTHQindi.pickLineBreakWidth(-1, text, lineOffset, height, width);
				subOffset += AppTHQindi.lineHeight(maxLines);
				lineOffset += lineLengths[lineIndex];
				lineIndex++;
			}else {
				int tick = AppTHQindi.getTimerElapsed();
				int delta = (tick - lastTick) / 30;
				charPos = AppTHQindi.min(charPos+delta, lineLengths[lineIndex]);
				if (delta > 0)
					lastTick = tick;
			}

			// The full redraw and applyState happen once the reveal ends; until then only a
			// partial redraw is requested.
			if (isLineEnd()) {
				AppTHQindi.applyState();
				AppTHQindi.markDirty(true);
			}else {
				AppTHQindi.markDirty(false);
			}
		}
	}

	private void clearLengths(){
		for (int n = 0; n < 128; n++)
			lineLengths[n] = -1;
	}

	private void resetState(){
		pageIndex = 0;
		offset = 0;
		atEnd = true;
		scrollY = -1;
		if (scrollsIn){
			// A scroll-in starts the text endX + lineHeight further down through fineScroll, and
			// setPaused(true) makes mode 1 bring it in on the timer.
			fineScroll = endX + lineHeight;
			setPaused(true);
		}else 
			fineScroll = 0;
		charPos = 0;
		lineIndex = 0;
		lineOffset = 0;
		subOffset = 0;
		lastTick = AppTHQindi.getTimerElapsed();
	}

	public long packedBounds;
	private int mode;
	private int startX;
	private int endX;
	private int width;
	private int height;
	private int level;
	public boolean centredText;
	public boolean scrollsIn;
	public boolean wrapFlag;
	/**
	 * Static, so it is shared by every TextPanel, and setText on one panel replaces the layout
	 * seen by all of them.
	 */
	private static String text;
	private static int textLength;
	/**
	 * Length in characters of each line by line number, or -1 when not yet measured.
	 */
	private static short[] lineLengths = new short[128];
	/**
	 * Number of the first line on the current page.
	 */
	public static int pageIndex;
	public static int pageSize;
	/**
	 * Text index of line pageIndex, kept up to date by sumLines.
	 */
	private static int offset;
	private static int lastTick;
	/**
	 * Pixel scroll within the top line; it rests at -1.
	 */
	private static int scrollY;
	private static int fineScroll;
	private static boolean atEnd;
	private static int lineHeight;
	/**
	 * Mode 2 reveal state: characters shown in the current line, that line's number, its text
	 * index and its pixel offset within the page.
	 */
	private static int charPos;
	private static int lineIndex;
	private static int lineOffset;
	private static int subOffset;
	private static boolean hasWrap;

	/**
	 * mode is fixed here and selects the behaviour that update runs.
	 */
	public TextPanel(int mode){
		this.paused = false;
		this.centredText = false;
		this.scrollsIn = false;
		this.wrapFlag = false;
		this.mode = mode;
	}
}
