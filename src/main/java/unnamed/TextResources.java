package unnamed;

/**
 * The game's texts, filled by AppTHQindi.loadTexts from the resource of the chosen language.
 * gameTexts are reached through getMessage(id), soft-key and list labels through getLabel(id) =
 * gameTexts[20 + id]; messageTexts belong to the purchase menus and the in-game messages.
 */
public final class TextResources {

  /**
   * getLabel(id) reads index 20 + id, so label ids stay below 134 - 20 = 114.
   */
  public static String[] gameTexts = new String[134];

  public static String[] messageTexts = new String[25];
}
