/*
 * Checks the bag and upgrade rules by writing GameActor's static fields directly, then driving
 * updateInventory or the status menu with key presses. Both tests share one started game, so each
 * sets every field it reads. The menu test starts from screen 3 and leaves the game on screen 3
 * again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the status menu: the bag's order and capacity, and the upgrades' price and cap. */
public class StatusRulesTest {
   @BeforeClass
   public static void start() throws Exception {
      Game.start();
      Game.play(7, 7, 200);
   }

   /**
    * Adds one item the way a drop does: droppedItemId names it, and updateInventory(1) files it
    * into the bag or leaves a full bag unchanged.
    */
   static void add(int item) throws Exception {
      Game.set("GameActor", "droppedItemId", Byte.valueOf((byte) item));
      Game.call("GameActor", null, "updateInventory", Integer.valueOf(1));
   }

   /**
    * Builds an expected 18-slot bag holding the given ids in order, with -1 in every unused slot.
    */
   static byte[] bag(int... items) {
      byte[] bag = new byte[18];
      java.util.Arrays.fill(bag, (byte) -1);
      for (int i = 0; i < items.length; ++i) {
         bag[i] = (byte) items[i];
      }
      return bag;
   }

   /** The strings the status menu draws, one a line, caught by drawing it once into a recorder. */
   static String drawnStatusMenu() throws Exception {
      // Starting with a newline puts every drawn string, the first included, between newline
      // characters, so a search for a framed string matches only a whole line.
      final StringBuffer drawn = new StringBuffer("\n");
      Game.drawInto = new Graphics() {
         public void drawString(String text, int x, int y, int anchor) {
            drawn.append(text).append('\n');
         }
      };
      Game.serially("GameActor", ((Object[]) Game.get("GameCanvas", "screenActors"))[1], "drawItemMenu");
      return drawn.toString();
   }

   @Test
   public void theBagStaysInIdOrderWithinItsCapacity() throws Exception {
      // Capacity here is upgradeLevels[3][1] = 6. Adding 4, 0 and 9 to 3, 5, 5 sorts them in as 0,
      // 3, 4, 5, 5, 9, and the full bag then refuses item 1 without changing the count.
      Game.set("GameActor", "inventory", bag(3, 5, 5));
      Game.set("GameActor", "inventoryCount", Integer.valueOf(3));
      Game.set("GameActor", "upgradeLevels", new int[][] {{0, 2500}, {0, 500}, {0, 300}, {0, 6}, {12}, {0}});
      add(4);
      add(0);
      add(9);
      assertArrayEquals(bag(0, 3, 4, 5, 5, 9), (byte[]) Game.get("GameActor", "inventory"));
      add(1);
      assertArrayEquals(bag(0, 3, 4, 5, 5, 9), (byte[]) Game.get("GameActor", "inventory"));
      assertEquals(6, Game.i("GameActor", "inventoryCount"));
      // updateInventory(0) removes the item under cursor, here index 1 (id 3), and shifts the rest
      // left, so the count drops to 5.
      Game.set("GameActor", "cursor", Integer.valueOf(1));
      Game.call("GameActor", null, "updateInventory", Integer.valueOf(0));
      assertArrayEquals(bag(0, 4, 5, 5, 9), (byte[]) Game.get("GameActor", "inventory"));
      assertEquals(5, Game.i("GameActor", "inventoryCount"));
   }

   @Test
   public void upgradesNeedTheMoneyStopAtLevelTenAndTheBagJumpsFromTenToThirteen() throws Exception {
      // stats[6] is the money each purchase draws on; it is reset before each case so every
      // purchase starts from a known amount.
      int[][] upgrades = {{0, 2500}, {0, 500}, {0, 300}, {4, 10}, {12}, {0}};
      int[][] weapons = {{10, 500}, {0, 6}, {0, 16}};
      int[] stats = {1, 1, 4000, 100, 100, 100, 499};
      Game.set("GameActor", "upgradeLevels", upgrades);
      Game.set("GameActor", "weaponStats", weapons);
      Game.set("GameActor", "playerStats", stats);
      Game.press(Game.BACK);
      Game.waitFor("GameCanvas", "screenId", 5);
      // From screen 5, two RIGHT presses reach the tab whose first entry is upgrades[0]; 499
      // against its price of 500 leaves both the level and the money unchanged.
      Game.press(Game.key(Canvas.RIGHT));
      Game.press(Game.key(Canvas.RIGHT));
      // 机甲, 耐久: 500 is needed, 499 buys nothing
      Game.press(Game.OK);
      assertEquals(0, upgrades[0][0]);
      assertEquals(499, stats[6]);
      // 承重 at capacity 10 (level 4) costs 200 * 5 * 5 and takes the bag to 13
      stats[6] = 5000;
      // UP selects upgrades[3]; money set to exactly 5000 is spent down to 0, which shows the
      // price matches.
      Game.press(Game.key(Canvas.UP));
      Game.press(Game.OK);
      assertEquals(5, upgrades[3][0]);
      assertEquals(13, upgrades[3][1]);
      assertEquals(0, stats[6]);
      // 枪械, 威力 at level 10 is not sold at any price
      stats[6] = 1000000;
      // RIGHT moves to the next tab, whose first entry is weapons[0] at level 10; even a million
      // buys nothing there.
      Game.press(Game.key(Canvas.RIGHT));
      Game.press(Game.OK);
      assertEquals(10, weapons[0][0]);
      assertEquals(1000000, stats[6]);
      // 上弹 charges the price the tab shows
      Game.press(Game.key(Canvas.DOWN));
      Game.press(Game.key(Canvas.DOWN));
      // The price drawn on the tab for weapons[2] must be the amount charged: with exactly 300,
      // the level goes from 0 to 1 and the money to 0.
      assertTrue(drawnStatusMenu().indexOf("\n300 卡鲁\n") >= 0);
      stats[6] = 300;
      Game.press(Game.OK);
      assertEquals(1, weapons[2][0]);
      assertEquals(0, stats[6]);
      Game.press(Game.BACK);
      Game.waitFor("GameCanvas", "screenId", 3);
   }
}
