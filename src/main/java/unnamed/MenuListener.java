/*
 * ChoiceMenu calls these after closing, with the selected prices entry.
 */
package unnamed;

public interface MenuListener {

  public abstract void onSelect(int i);

  public abstract void onBuy(int i);
}
