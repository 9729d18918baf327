package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.Billing;
import org.junit.Test;

public class PurchaseTest {

  @Test
  public void offersFailUnpaidAndUnlockOnlyWhenPaid() throws Exception {
    Game.startStory();
    ChoiceMenu menu = AppTHQindi.menu;

    // The shield offer: buying fails, cancelling returns to the game without the shield.
    Game.press(Game.SOFT_LEFT);
    assertTrue(menu.isActive());
    // The stub billing answers unpaid, so buying fails and the menu stays open.
    Game.press(Game.SOFT_LEFT);
    assertTrue(menu.isActive());
    Game.press(Game.SOFT_RIGHT);
    assertFalse(menu.isActive());
    assertEquals(0, AppTHQindi.shieldTime);
    assertEquals(15, Game.state());

    // The hint offer before state 69: it fails too and the hints stay locked.
    Game.enterFirstDoor();
    Game.waitForMenu();
    Game.press(Game.SOFT_LEFT);
    Game.press(Game.SOFT_RIGHT);
    Game.waitFor(61, 2000);
    // No hint unlock is stored after the failed purchase.
    assertEquals(0, menu.loadCount(1));
    assertFalse(menu.hasEnough(101, 1));
    // The running level ends on its own and returns to the main level; it is given up to 40 s.
    Game.waitFor(15, 40000);

    // Paid: the shield is bought and used at once.
    Billing.setPaid(true);
    Game.press(Game.SOFT_LEFT);
    Game.press(Game.SOFT_LEFT);
    Game.press(Game.SOFT_LEFT);
    assertFalse(menu.isActive());
    // A shield time above 300 shows the shield was used at once.
    assertTrue(AppTHQindi.shieldTime > 300);

    // Paid: the hint unlock is stored and the hint page opens.
    Game.walkTo(10);
    Game.press(Game.UP);
    Game.waitFor(61, 10000);
    Game.waitForMenu();
    Game.press(Game.SOFT_LEFT);
    Game.press(Game.SOFT_LEFT);
    Game.waitFor(69, 2000);
    assertEquals(1, menu.loadCount(1));
    assertTrue(menu.hasEnough(101, 1));
  }
}
