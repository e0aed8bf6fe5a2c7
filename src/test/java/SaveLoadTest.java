/*
 * Saves and loads through the save-point dialog, the menus, and the game's saveGame, loadGame and
 * loadRecords methods, with the emulator's record stores kept in memory. Each test starts from the
 * title menu, with both save records of the store record5 overwritten by a single zero byte, which
 * the game reads as an empty slot. Slots are numbered 1 and 2 in saveRecordId and the store, but 0
 * and 1 in saveSlots.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Saving at a save point and loading from the title and the in-game menu. */
public class SaveLoadTest {
   @BeforeClass
   public static void start() throws Exception {
      Game.start();
   }

   @Before
   public void emptySlots() throws Exception {
      // Opens the store, creating it if absent. An empty store is left as it is; a store with
      // records must already hold records 1 and 2 for setRecord to succeed.
      RecordStore store = RecordStore.openRecordStore("record5", true);
      if (store.getNumRecords() > 0) {
         store.setRecord(1, new byte[] {0}, 0, 1);
         store.setRecord(2, new byte[] {0}, 0, 1);
      }
      store.closeRecordStore();
      TitleMenuTest.toTitle();
   }

   static byte[][] slots() throws Exception {
      return (byte[][]) Game.get("GameCanvas", "saveSlots");
   }

   @Test
   public void saveAtASavePointThenLoadFromTitleAndInGameMenu() throws Exception {
      Object player = Game.play(4, 7, 180);
      ((int[]) Game.get("GameActor", "playerStats"))[6] = 4321;
      // FIRE at x 180 of scene 4 opens dialog screen 10 with dialogChoice 2; the FIRE, RIGHT, FIRE
      // and FIRE presses that follow move it to 4 and then 5, with the second slot chosen.
      Game.press(Game.key(Canvas.FIRE));
      Game.waitFor("GameCanvas", "screenId", 10);
      assertEquals(2, Game.i("GameCanvas", "dialogChoice"));
      Game.press(Game.key(Canvas.FIRE));
      Game.press(Game.key(Canvas.RIGHT));
      Game.press(Game.key(Canvas.FIRE));
      assertEquals(4, Game.i("GameCanvas", "dialogChoice"));
      Game.press(Game.key(Canvas.FIRE));
      assertEquals(5, Game.i("GameCanvas", "dialogChoice"));
      // Only the second slot now holds more than the one-byte placeholder, and the last FIRE
      // closes the dialog back to play.
      assertEquals(1, slots()[0].length);
      assertTrue(slots()[1].length > 1);
      Game.press(Game.key(Canvas.FIRE));
      Game.waitFor("GameCanvas", "screenId", 3);

      // in-game menu, 读取进度: the empty slot 1 does not load, slot 2 resumes in scene 4
      Game.serially("GameCanvas", null, "enterScene", Integer.valueOf(7), Integer.valueOf(10), Integer.valueOf(300), Integer.valueOf(166), Boolean.TRUE);
      ((int[]) Game.get("GameActor", "playerStats"))[6] = 1;
      // OK opens the in-game menu. The scene 7, type 10 and money 1 set just before make the later
      // load visible in sceneId, player type and money.
      Game.press(Game.OK);
      Game.waitFor("GameCanvas", "screenId", 1);
      TitleMenuTest.choose(1);
      Game.waitFor("GameCanvas", "screenId", 10);
      // On slot 1, the empty one, two FIREs leave dialog screen 10 open; BACK, RIGHT and two FIREs
      // then load slot 2.
      Game.press(Game.key(Canvas.FIRE));
      Game.press(Game.key(Canvas.FIRE));
      assertEquals(10, Game.i("GameCanvas", "screenId"));
      Game.press(Game.BACK);
      Game.press(Game.key(Canvas.RIGHT));
      Game.press(Game.key(Canvas.FIRE));
      Game.press(Game.key(Canvas.FIRE));
      Game.waitFor("GameCanvas", "screenId", 3);
      assertEquals(4, Game.i("GameCanvas", "sceneId"));
      assertEquals(4321, ((int[]) Game.get("GameActor", "playerStats"))[6]);
      assertEquals(7, ((Number) Game.member(Game.get("GameActor", "player"), "type")).intValue());

      // the title's 读取进度 does the same
      TitleMenuTest.toTitle();
      // sceneId is set to 7 so that the title's load must bring it back to 4.
      Game.set("GameCanvas", "sceneId", Integer.valueOf(7));
      TitleMenuTest.choose(1);
      Game.waitFor("GameCanvas", "screenId", 10);
      Game.press(Game.key(Canvas.LEFT));
      Game.press(Game.key(Canvas.FIRE));
      Game.press(Game.key(Canvas.FIRE));
      Game.waitFor("GameCanvas", "screenId", 3);
      assertEquals(4, Game.i("GameCanvas", "sceneId"));
   }

   @Test
   public void everyFieldOfTheRecordRoundTripsInBothSlots() throws Exception {
      Game.play(13, 10, 300);
      for (int slot = 1; slot <= 2; ++slot) {
         Game.set("GameCanvas", "saveRecordId", Integer.valueOf(slot));
         // Each round gives every saved field a distinct value, with money differing per slot. The
         // game gets clones, so the expected arrays cannot change along with the game's.
         int[] stats = {3, 2, 777, 110, 120, 130, 9000 + slot};
         int[][] upgrades = {{2, 3000}, {1, 620}, {1, 380}, {4, 10}, {7}, {30}};
         int[][] weapons = {{1, 230}, {2, 5}, {3, 13}};
         byte[] bag = {0, 2, 9, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
         Game.set("GameActor", "playerStats", stats.clone());
         Game.set("GameActor", "upgradeLevels", new int[][] {upgrades[0].clone(), upgrades[1].clone(), upgrades[2].clone(), upgrades[3].clone(), upgrades[4].clone(), upgrades[5].clone()});
         Game.set("GameActor", "weaponStats", new int[][] {weapons[0].clone(), weapons[1].clone(), weapons[2].clone()});
         Game.set("GameActor", "inventory", bag.clone());
         Game.set("GameActor", "inventoryCount", Integer.valueOf(3));
         Game.set("GameCanvas", "chapter", Integer.valueOf(2));
         Game.set("GameCanvas", "selectedItem", Integer.valueOf(5));
         Game.set("GameCanvas", "cameraTarget", Integer.valueOf(-2));
         byte[] flags = (byte[]) Game.get("GameCanvas", "flags");
         flags[57] = 1;
         byte[] elements = ((byte[][]) Game.get("GameCanvas", "elementStates"))[13];
         elements[6] = 1;
         Object player = Game.get("GameActor", "player");
         assertTrue(((Boolean) Game.serially("GameCanvas", null, "saveGame")).booleanValue());

         // resetGame and a move to scene 7 overwrite the state before loadGame, so the checks
         // below see what the record restored.
         Game.serially("GameCanvas", Game.canvas, "resetGame");
         Game.serially("GameCanvas", null, "enterScene", Integer.valueOf(7), Integer.valueOf(7), Integer.valueOf(100), Integer.valueOf(166), Boolean.FALSE);
         assertTrue(((Boolean) Game.serially("GameCanvas", Game.canvas, "loadGame")).booleanValue());

         assertArrayEquals(stats, (int[]) Game.get("GameActor", "playerStats"));
         int[][] loaded = (int[][]) Game.get("GameActor", "upgradeLevels");
         for (int r = 0; r < upgrades.length; ++r) {
            assertArrayEquals(upgrades[r], loaded[r]);
         }
         int[][] loadedWeapons = (int[][]) Game.get("GameActor", "weaponStats");
         for (int r = 0; r < weapons.length; ++r) {
            assertArrayEquals(weapons[r], loadedWeapons[r]);
         }
         assertArrayEquals(bag, (byte[]) Game.get("GameActor", "inventory"));
         assertEquals(3, Game.i("GameActor", "inventoryCount"));
         assertEquals(2, Game.i("GameCanvas", "chapter"));
         assertEquals(13, Game.i("GameCanvas", "sceneId"));
         assertEquals(5, Game.i("GameCanvas", "selectedItem"));
         assertEquals(-2, Game.i("GameCanvas", "cameraTarget"));
         assertEquals(1, ((byte[]) Game.get("GameCanvas", "flags"))[57]);
         assertEquals(1, ((byte[][]) Game.get("GameCanvas", "elementStates"))[13][6]);
         // With elementStates[13][6] saved as 1, actorSlots[6] is -1 after the load.
         assertEquals(-1, ((int[]) Game.get("GameCanvas", "actorSlots"))[6]);
         player = Game.get("GameActor", "player");
         assertEquals(10, ((Number) Game.member(player, "type")).intValue());
         assertEquals(300, Game.x(player));
         assertFalse(((Boolean) Game.member(player, "flipped")).booleanValue());
      }
      // loadRecords reads both records back into saveSlots, and each is now longer than one byte.
      Game.serially("GameCanvas", null, "loadRecords");
      assertTrue(slots()[0].length > 1 && slots()[1].length > 1);
   }

   @Test
   public void anEmptySlotIsAOneBytePlaceholderThatDoesNotLoad() throws Exception {
      // After the @Before, loadRecords finds both slots as one-byte placeholders, and loadGame
      // from slot 2 returns false.
      Game.serially("GameCanvas", null, "loadRecords");
      assertEquals(1, slots()[0].length);
      assertEquals(1, slots()[1].length);
      Game.set("GameCanvas", "saveRecordId", Integer.valueOf(2));
      assertFalse(((Boolean) Game.serially("GameCanvas", Game.canvas, "loadGame")).booleanValue());
   }
}
