/*
 * Plays real fights on scene 2 as player type 10. encounter walks right with a seeded random
 * source until inFight is set. The tests then win by weakening the enemy and pressing FIRE, or
 * lose by leaving the player at 1 HP.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Fights on route scene 2 with the mech: a random encounter, then won and lost. */
public class FightTest extends GameCase {
   /** Walks the mech over the first trigger spot of scene 2 with a roll that spawns an enemy. */
   static Object encounter() throws Exception {
      Game.play(2, 10, 60);
      // seed 2's first roll is 79: at least 40 spawns an enemy
      Game.set("GameCanvas", "random", new Random(2));
      // a spot that rolled in an earlier test stays blocked for 50 frames of walking
      Game.set("GameCanvas", "lastTriggerIndex", Byte.valueOf((byte) -1));
      // Holding RIGHT for 1.5 s walks over the trigger spot; the loop then waits up to 5 s more,
      // and the result is null if no fight began.
      Game.hold(Game.key(Canvas.RIGHT), 1500);
      long end = System.currentTimeMillis() + 5000;
      while (!((Boolean) Game.get("GameCanvas", "inFight")).booleanValue() && System.currentTimeMillis() < end) {
         Game.sleep(50);
      }
      return Game.get("GameCanvas", "fightActor");
   }

   /**
    * Keeps the enemy 45 px to the player's right; the won fight calls it before every press.
    */
   static void closeIn(Object enemy) throws Exception {
      Object player = Game.get("GameActor", "player");
      Game.field("GameActor", "posX").setShort(enemy, (short) (Game.x(player) + 45));
   }

   @Test
   public void aRandomEncounterStartsAFight() throws Exception {
      Object enemy = encounter();
      assertTrue(((Boolean) Game.get("GameCanvas", "inFight")).booleanValue());
      // The enemy on this spot is type 13 at a level from 3 to 10. cameraMinX is cameraMaxX less
      // 88 but never below 0: a cameraMaxX of 300 gives 212, and 60 gives 0.
      assertEquals(13, ((Number) Game.member(enemy, "type")).intValue());
      int level = ((int[]) Game.member(enemy, "stats"))[0];
      assertTrue(level >= 3 && level <= 10);
      int cameraMax = Game.i("GameCanvas", "cameraMaxX");
      assertEquals(Math.max(cameraMax - 88, 0), Game.i("GameCanvas", "cameraMinX"));
   }

   @Test
   public void aWonFightPaysOutAndReturnsControl() throws Exception {
      Object enemy = encounter();
      int[] stats = (int[]) Game.get("GameActor", "playerStats");
      int money = stats[6];
      int[] enemyStats = (int[]) Game.member(enemy, "stats");
      enemyStats[1] = 1;
      // With the enemy at 1 HP, at most 20 presses must end the fight.
      for (int i = 0; i < 20 && Game.get("GameCanvas", "fightActor") != null; ++i) {
         closeIn(enemy);
         Game.press(Game.key(Canvas.FIRE));
      }
      assertNull(Game.get("GameCanvas", "fightActor"));
      Game.waitFor("GameCanvas", "fightEndTimer", 0);
      assertFalse(((Boolean) Game.get("GameCanvas", "inFight")).booleanValue());
      // Money rises by the enemy's stats[5], and the experience still needed falls from 4000 by
      // its stats[4].
      assertEquals(money + enemyStats[5], stats[6]);
      assertEquals(4000 - enemyStats[4], stats[2]);
      assertTrue(((Boolean) Game.get("GameCanvas", "playerControl")).booleanValue());
   }

   @Test
   public void aLostFightReturnsToTheTitle() throws Exception {
      Object enemy = encounter();
      int[][] upgrades = (int[][]) Game.get("GameActor", "upgradeLevels");
      // Player HP is 1 and upgrades[2][1] is 0; the loop then waits up to 30 s while play screen 3
      // and the fight both last.
      upgrades[0][1] = 1;
      upgrades[2][1] = 0;
      // pulled back to the player while it backs off, the enemy would never end its retreat
      closeIn(enemy);
      for (int i = 0; i < 300 && Game.i("GameCanvas", "screenId") == 3 && Game.get("GameCanvas", "fightActor") != null; ++i) {
         Game.sleep(100);
      }
      assertEquals(0, upgrades[0][1]);
      Game.waitFor("GameCanvas", "screenId", 1);
      assertEquals(0, Game.i("GameActor", "menuPage"));
   }
}
