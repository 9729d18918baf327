package game;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing service, which is not part of this project. It answers unpaid:
 * every purchase fails. Only a test may set it paid, through setPaid.
 */
public final class Billing {

  private static boolean paid = false;

  public Billing(MIDlet midlet) {
  }

  // For tests only: the service then accepts every purchase.
  public static void setPaid(boolean value) {
    paid = value;
  }

  public static boolean countingDisabled() {
    return false;
  }

  public static boolean savingDisabled() {
    return false;
  }

  // Buys one unit of the item with the given code; returns whether the payment went through.
  public boolean purchase(int code, int unitNo, boolean confirm) {
    return paid;
  }

  // Each item costs one unit.
  public int getRequiredCount(int code) {
    return 1;
  }

  public String getLabel(int code) {
    return getRequiredCount(code) + " SMS";
  }
}
