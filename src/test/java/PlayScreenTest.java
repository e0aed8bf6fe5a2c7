/*
 * Plays scenes 6 and 7 through key presses and checks the screen, camera, bag and stat fields the
 * game updates. Each test starts from the title as GameCase leaves it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The play screen's jobs that need no story: walking, map, status menu, in-game menu, hiding. */
public class PlayScreenTest extends GameCase {
   @Test
   public void walkingMovesThePlayerAndTheCameraStopsAtTheEnds() throws Exception {
      // Player types 7 and 10 both walk the same scene; toTitle ends each round because play
      // starts from the title menu.
      int[] types = {7, 10};
      for (int t = 0; t < 2; ++t) {
         Object player = Game.play(6, types[t], 200);
         assertEquals(types[t], ((Number) Game.member(player, "type")).intValue());
         int width = ((short[]) Game.get("GameCanvas", "sceneWidth"))[6];
         Game.hold(Game.key(Canvas.RIGHT), 3000);
         // At the right end, cameraX is the scene width less 176, so a width of 500 gives 324, and
         // the player is within 40 px of the edge; at the left end cameraX is 0.
         assertEquals(width - 176, Game.i("GameCanvas", "cameraX"));
         assertTrue(Game.x(player) > width - 40 && Game.x(player) <= width);
         Game.hold(Game.key(Canvas.LEFT), 8000);
         assertEquals(0, Game.i("GameCanvas", "cameraX"));
         assertTrue(Game.x(player) >= 0 && Game.x(player) < 40);
         assertTrue(((Boolean) Game.get("GameCanvas", "drawHudEnabled")).booleanValue());
         toTitle();
      }
   }

   @Test
   public void hashShowsTheMapAndBackReturns() throws Exception {
      Game.play(7, 7, 200);
      Game.press('#');
      Game.waitFor("GameCanvas", "screenId", 4);
      Game.press(Game.BACK);
      Game.waitFor("GameCanvas", "screenId", 3);
   }

   @Test
   public void statusMenuTabsItemsSkillsAndUpgrades() throws Exception {
      Game.play(7, 7, 200);
      int[][] upgrades = (int[][]) Game.get("GameActor", "upgradeLevels");
      int[] stats = (int[]) Game.get("GameActor", "playerStats");
      byte[] bag = (byte[]) Game.get("GameActor", "inventory");
      // HP 2000 is below the 2500 cap, so the first item's heal shows the cap.
      upgrades[0][1] = 2000;
      Game.press(Game.BACK);
      Game.waitFor("GameCanvas", "screenId", 5);
      Object menu = ((Object[]) Game.get("GameCanvas", "screenActors"))[1];
      // The status menu is screenActors[1], and its state is the open tab, 1 to 4.
      assertEquals(1, ((Number) Game.member(menu, "state")).intValue());
      // 道具: slot 0 holds 芯能胶囊 (50% of 2500): HP is capped at the maximum, the rest move up
      Game.press(Game.OK);
      // Using slot 0 fills HP to 2500 and shifts the rest of the bag up, leaving slot 2 at -1.
      assertEquals(2500, upgrades[0][1]);
      assertEquals(5, bag[0]);
      assertEquals(5, bag[1]);
      assertEquals(-1, bag[2]);
      // 助燃剂 works only in a fight: outside one it stays in the bag
      Game.press(Game.OK);
      assertEquals(5, bag[0]);
      assertEquals(5, bag[1]);
      // left/right cycle the four tabs and wrap
      Game.press(Game.key(Canvas.LEFT));
      // LEFT from tab 1 wraps to 4, and two RIGHTs go 4, 1, 2.
      assertEquals(4, ((Number) Game.member(menu, "state")).intValue());
      Game.press(Game.key(Canvas.RIGHT));
      Game.press(Game.key(Canvas.RIGHT));
      assertEquals(2, ((Number) Game.member(menu, "state")).intValue());
      // 诺婷: a skill point adds 10 to the skill picked (defence)
      Game.press(Game.key(Canvas.DOWN));
      Game.press(Game.OK);
      // DOWN then OK raises stats[4] from 100 to 110 and spends the only point, leaving stats[1]
      // at 0.
      assertEquals(110, stats[4]);
      assertEquals(0, stats[1]);
      // 机甲 and 枪械: an upgrade costs money
      Game.press(Game.key(Canvas.RIGHT));
      int money = stats[6];
      Game.press(Game.OK);
      assertEquals(1, upgrades[0][0]);
      // The first upgrade costs 500 and the weapon one 800 more, 1300 in all.
      assertEquals(money - 500, stats[6]);
      Game.press(Game.key(Canvas.RIGHT));
      Game.press(Game.OK);
      assertEquals(1, ((int[][]) Game.get("GameActor", "weaponStats"))[0][0]);
      assertEquals(money - 1300, stats[6]);
      Game.press(Game.BACK);
      Game.waitFor("GameCanvas", "screenId", 3);
   }

   @Test
   public void inGameMenuEntriesOpenAndReturn() throws Exception {
      Object player = Game.play(7, 7, 200);
      Game.press(Game.OK);
      Game.waitFor("GameCanvas", "screenId", 1);
      assertEquals(1, Game.i("GameActor", "menuPage"));
      // Maps menu entries 1 to 3 to the screens they open (10, 8 and 9); entry 0 resumes play
      // where it left off, in scene 7 at x 200.
      int[] screens = {0, 10, 8, 9};
      for (int entry = 1; entry < 4; ++entry) {
         TitleMenuTest.choose(entry);
         Game.waitFor("GameCanvas", "screenId", screens[entry]);
         Game.press(Game.BACK);
         Game.waitFor("GameCanvas", "screenId", 1);
         assertEquals(1, Game.i("GameActor", "menuPage"));
      }
      TitleMenuTest.choose(0);
      Game.waitFor("GameCanvas", "screenId", 3);
      assertEquals(7, Game.i("GameCanvas", "sceneId"));
      assertEquals(200, Game.x(player));
   }

   @Test
   public void hidingTheCanvasInPlayLeadsToTheInGameMenu() throws Exception {
      Game.play(7, 7, 200);
      Display display = Display.getDisplay(Game.midlet);
      Object canvas = display.getCurrent();
      // Showing a Form hides the canvas, which MIDP signals through Canvas.hideNotify; when the
      // canvas comes back, the game must show the in-game menu on page 1.
      display.setCurrent(new Form("call"));
      Game.sleep(500);
      display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
      Game.waitFor("GameCanvas", "screenId", 1);
      assertEquals(1, Game.i("GameActor", "menuPage"));
   }
}
