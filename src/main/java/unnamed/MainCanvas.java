/*
 * Full-screen GameCanvas that forwards visibility and key events to AppTHQindi. On refresh, it
 * lets AppTHQindi paint into its off-screen graphics and then flushes them to the display.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas {

	private Graphics graphics;

	public MainCanvas() {
		// false keeps the keyPressed and keyReleased callbacks coming; refresh fetches the
		// graphics again if they are null.
		super(false);
		setFullScreenMode(true);
		this.graphics = this.getGraphics();
	}

	public final void showNotify() {
		AppTHQindi.resume();
	}

	public final void hideNotify() {
	}

	public final void keyPressed(int keyCode) {
		AppTHQindi.onKeyPressed(keyCode);
	}

	public final void keyReleased(int keyCode) {
		AppTHQindi.onKeyReleased(keyCode);
	}

	public final void refresh() {
		if (this.graphics == null) {
			this.graphics = this.getGraphics();
		}
		AppTHQindi.paintGame(this.graphics, this.getWidth(), this.getHeight());
		this.repaint();
		this.serviceRepaints();
	}
}
