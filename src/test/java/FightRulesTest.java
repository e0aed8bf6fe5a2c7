/*
 * Checks fight arithmetic inside the running game. Each test starts from a random encounter on
 * scene 2. It then edits stats, actor states or the random source by reflection and calls
 * dealDamage or onBattleEnd directly on the emulator's event thread. Some tests switch the game
 * loop off while they pose states by hand, and the @Before switches it and the other fight flags
 * back because a failing test can leave them changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The rules that fights rest on: damage both ways, the special's gauge, the payout's branches. */
public class FightRulesTest extends GameCase {
   static Object enemy;

   /**
    * JUnit runs this after GameCase's own toTitle, so it goes back to the title and starts a fresh
    * encounter; a test also calls it by hand when it needs a second fight.
    */
   @Before
   public void fight() throws Exception {
      // what an earlier test left running
      Game.set("GameCanvas", "updatesEnabled", Boolean.TRUE);
      Game.set("GameCanvas", "fightEndTimer", Integer.valueOf(0));
      Game.set("GameCanvas", "resultState", Integer.valueOf(0));
      Game.set("GameActor", "propDropped", Boolean.FALSE);
      Game.set("GameCanvas", "screenFlash", Boolean.FALSE);
      TitleMenuTest.toTitle();
      enemy = FightTest.encounter();
      assertTrue(((Boolean) Game.get("GameCanvas", "inFight")).booleanValue());
      // Tests act only after fightTimer has run down to 0.
      Game.waitFor("GameCanvas", "fightTimer", 0);
   }

   /**
    * Row 0 of upgradeLevels; these tests treat its entry 1 as the player's current HP.
    */
   static int[] hp() throws Exception {
      return ((int[][]) Game.get("GameActor", "upgradeLevels"))[0];
   }

   static void state(Object actor, int state) throws Exception {
      Game.field("GameActor", "state").setInt(actor, state);
   }

   @Test
   public void theEnemysHitsAreReducedByDefenceSkillAndEnergyAndPausedByTheHitReaction() throws Exception {
      // With updates off, the game loop does not change the states set here between the calls. If
      // the test fails before switching them back on, the next fight() does it.
      Game.set("GameCanvas", "updatesEnabled", Boolean.FALSE);
      Object player = Game.get("GameActor", "player");
      int[] stats = (int[]) Game.member(enemy, "stats");
      stats[2] = 350;
      state(enemy, 3);
      state(player, 1);
      hp()[1] = 2500;
      // 350 - 300 * (100 + 12 / 2) / 100 = 32
      Game.serially("GameActor", enemy, "dealDamage", Integer.valueOf(0));
      assertEquals(2468, hp()[1]);
      // The hit moves the player to state 7, and a second call made in that state leaves HP at
      // 2468.
      assertEquals(7, ((Number) Game.member(player, "state")).intValue());
      Game.serially("GameActor", enemy, "dealDamage", Integer.valueOf(0));
      assertEquals(2468, hp()[1]);
      // an attack below the defence takes nothing and gives nothing
      state(player, 1);
      stats[2] = 100;
      Game.serially("GameActor", enemy, "dealDamage", Integer.valueOf(0));
      assertEquals(2468, hp()[1]);
      // the last hit ends the fight at once
      state(player, 1);
      stats[2] = 5000;
      Game.serially("GameActor", enemy, "dealDamage", Integer.valueOf(0));
      // A hit larger than the HP leaves it at 0, not below. Within the same call it also clears
      // fightActor and inFight, with no frame run in between.
      assertEquals(0, hp()[1]);
      assertNull(Game.get("GameCanvas", "fightActor"));
      assertFalse(((Boolean) Game.get("GameCanvas", "inFight")).booleanValue());
      Game.set("GameCanvas", "updatesEnabled", Boolean.TRUE);
   }

   @Test
   public void aHitPutsTheEnemyInItsHitStateWhereFurtherMeleeHitsNetNothing() throws Exception {
      Game.set("GameCanvas", "updatesEnabled", Boolean.FALSE);
      Object player = Game.get("GameActor", "player");
      int[] stats = (int[]) Game.member(enemy, "stats");
      stats[1] = 3000;
      stats[3] = 250;
      state(enemy, 0);
      state(player, 3);
      // sword 500 * (100 + 6) / 100 - 250 = 280
      Game.serially("GameActor", player, "dealDamage", Integer.valueOf(1));
      // 3000 - 280 = 2720; the enemy is then in state 2, where the same call changes nothing.
      assertEquals(2720, stats[1]);
      assertEquals(2, ((Number) Game.member(enemy, "state")).intValue());
      Game.serially("GameActor", player, "dealDamage", Integer.valueOf(1));
      assertEquals(2720, stats[1]);
      Game.set("GameCanvas", "updatesEnabled", Boolean.TRUE);
   }

   @Test
   public void theSpecialNeedsAndSpendsAGaugeOf25() throws Exception {
      Object player = Game.get("GameActor", "player");
      hp()[1] = 2500;
      Game.field("GameActor", "posX").setShort(enemy, (short) (Game.x(player) + 100));
      int[][] upgrades = (int[][]) Game.get("GameActor", "upgradeLevels");
      upgrades[5][0] = 24;
      // At 24 the '0' key leaves subMode at 0: the special does not start one point short of 25.
      Game.press('0');
      assertEquals(0, ((Number) Game.member(player, "subMode")).intValue());
      upgrades[5][0] = 25;
      // Waits up to 100 × 50 ms for the player to be back in state 1 before the second press.
      for (int i = 0; i < 100 && ((Number) Game.member(player, "state")).intValue() != 1; ++i) {
         Game.sleep(50);
      }
      Game.press('0');
      assertEquals(1, ((Number) Game.member(player, "subMode")).intValue());
      // starting it spends one 25
      assertEquals(0, upgrades[5][0]);
   }

   /**
    * Drives the payout on its own: the player needs expNeeded experience, the enemy is worth 250
    * and the random source is seeded for a known drop roll. fightActor and inFight are cleared
    * before onBattleEnd(0) runs on the event thread. With 100 needed the 250 gives a level; with
    * 4000 it does not.
    */
   static void win(int expNeeded, int seed) throws Exception {
      int[] stats = (int[]) Game.get("GameActor", "playerStats");
      stats[2] = expNeeded;
      int[] enemyStats = (int[]) Game.member(enemy, "stats");
      enemyStats[4] = 250;
      Game.set("GameCanvas", "random", new Random(seed));
      Game.set("GameCanvas", "fightActor", null);
      Game.set("GameCanvas", "inFight", Boolean.FALSE);
      Game.serially("GameActor", enemy, "onBattleEnd", Integer.valueOf(0));
   }

   @Test
   public void aLevelCarriesTheSurplusExperienceAndShowsTheBanner() throws Exception {
      int[] stats = (int[]) Game.get("GameActor", "playerStats");
      win(100, 2);
      assertEquals(2, stats[0]);
      assertEquals(2, stats[1]);
      // 250 gained against 100 needed leaves 150 over, taken off the 9000 the test expects the new
      // level to need: 8850.
      assertEquals(3 * 3 * 1000 - 150, stats[2]);
      Game.waitFor("GameCanvas", "resultState", 5);
      Game.sleep(500);
      // Half a second into banner state 5, fightEndTimer is already below -50; once it has climbed
      // to -49, resultState has left 5.
      assertTrue(Game.i("GameCanvas", "fightEndTimer") < -50);
      Game.waitFor("GameCanvas", "fightEndTimer", -49);
      assertTrue(Game.i("GameCanvas", "resultState") != 5);
   }

   @Test
   public void theDropRollPicksTheItemOfItsRangeInTheDropTable() throws Exception {
      // seed 1's first roll is 25: row 0 gives item 0 for 0 to 29; seed 2's 79 is past row 0's ranges
      win(4000, 1);
      assertTrue(((Boolean) Game.get("GameActor", "propDropped")).booleanValue());
      assertEquals(0, Game.i("GameActor", "droppedItemId"));
      // Resetting the drop flag and id keeps the second win from reading the first one's drop.
      Game.set("GameActor", "propDropped", Boolean.FALSE);
      Game.set("GameActor", "droppedItemId", Byte.valueOf((byte) -1));
      win(4000, 2);
      assertFalse(((Boolean) Game.get("GameActor", "propDropped")).booleanValue());
   }

   @Test
   public void aDropIntoAFullBagAsksAndNoDropsItYesOpensTheStatusMenu() throws Exception {
      int[][] upgrades = (int[][]) Game.get("GameActor", "upgradeLevels");
      for (int answer = 0; answer < 2; ++answer) {
         // The second round needs a new fight, since the first answer ended the previous one.
         if (answer == 1) {
            fight();
         }
         // Setting inventoryCount to upgrades[3][1], which the test takes as the bag's limit,
         // fills the bag, so the seed-1 drop asks in resultState 2.
         Game.set("GameActor", "inventoryCount", Integer.valueOf(upgrades[3][1]));
         win(4000, 1);
         Game.waitFor("GameCanvas", "resultState", 2);
         // BACK answers no: nothing is dropped, fightEndTimer is 0 and control returns. OK answers
         // yes and opens screen 5, which BACK then leaves.
         Game.press(answer == 0 ? Game.BACK : Game.OK);
         if (answer == 0) {
            assertFalse(((Boolean) Game.get("GameActor", "propDropped")).booleanValue());
            assertEquals(0, Game.i("GameCanvas", "fightEndTimer"));
            assertTrue(((Boolean) Game.get("GameCanvas", "playerControl")).booleanValue());
         } else {
            Game.waitFor("GameCanvas", "screenId", 5);
            Game.press(Game.BACK);
         }
      }
   }
}
