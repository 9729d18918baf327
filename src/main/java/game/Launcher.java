package game;

import javax.microedition.midlet.MIDlet;

import unnamed.AppTHQindi;

/**
 * Starts the game for the MIDlet that created it.
 */
public final class Launcher {

  private final MIDlet midlet;

  /**
   * The MIDlet must be an AppTHQindi, or the cast in launch throws ClassCastException.
   */
  public Launcher(MIDlet midlet, int mode) {
    this.midlet = midlet;
  }

  // Hands the start on to the game's own initialisation.
  public final void launch() {
    ((AppTHQindi) midlet).initApp();
  }
}
