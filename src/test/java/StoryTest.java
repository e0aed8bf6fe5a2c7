/*
 * Plays the story as one session. JUnit runs the tests in name order, a1 to b1, and each starts
 * where the previous one left the game, so none can run alone. The helpers move the player by
 * writing its posX next to a scene element, then wait on GameCanvas fields for screens, scenes and
 * dialogs to change. The static money carries the expected balance from the fight to the gift
 * check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shipped story path, played in order from New Game to the credits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
   static int money;

   @BeforeClass
   public static void start() throws Exception {
      Game.start();
   }

   static Object player() throws Exception {
      return Game.get("GameActor", "player");
   }

   /**
    * Looks up the actor placed for scene element number element through actorSlots, sets the
    * player's posX to that actor's x plus dx, and sleeps so the game notices the new position.
    */
   static void standBy(int element, int dx) throws Exception {
      Object actor = ((Object[]) Game.get("GameCanvas", "actors"))[((int[]) Game.get("GameCanvas", "actorSlots"))[element]];
      Game.field("GameActor", "posX").setShort(player(), (short) (Game.x(actor) + dx));
      Game.sleep(300);
   }

   /** Waits until enterScene, which sets sceneId first, has placed the player. */
   static void enter(int scene) throws Exception {
      Game.waitFor("GameCanvas", "sceneId", scene);
      Game.sleep(500);
   }

   static int count(byte[] bag, int item) {
      int n = 0;
      for (int i = 0; i < bag.length; ++i) {
         n += bag[i] == item ? 1 : 0;
      }
      return n;
   }

   /**
    * Pages through dialog with FIRE, at most ten presses, so a dialog that never closes fails the
    * final check instead of hanging; activeEvent -1 means no dialog is open.
    */
   static void pageThrough(int dialog) throws Exception {
      Game.waitFor("GameCanvas", "activeEvent", dialog);
      for (int i = 0; i < 10 && Game.i("GameCanvas", "activeEvent") == dialog; ++i) {
         Game.press(Game.key(Canvas.FIRE));
      }
      assertEquals(-1, Game.i("GameCanvas", "activeEvent"));
   }

   @Test
   public void a1ThePrologueReachesSceneOne() throws Exception {
      // a help page read before New Game leaves its lines behind
      TitleMenuTest.choose(2);
      Game.waitFor("GameCanvas", "screenId", 8);
      // menuCursor 2 picks the third help page, screen 15, so its lines are loaded before the
      // story starts.
      Game.set("GameCanvas", "menuCursor", Byte.valueOf((byte) 2));
      Game.press(Game.key(Canvas.FIRE));
      Game.waitFor("GameCanvas", "screenId", 15);
      Game.press(Game.BACK);
      Game.press(Game.BACK);
      Game.waitFor("GameCanvas", "screenId", 1);
      TitleMenuTest.choose(0);
      Game.waitFor("GameCanvas", "eventType", 0);
      pageThrough(1);
      Game.waitFor("GameCanvas", "eventType", 3);
      Game.sleep(300);
      // The story's first line, the text from index 1 up to the next '&', must have replaced the
      // help page's lines as dialogLines[0].
      String story = (String) Game.get("GameCanvas", "storyText");
      String[] lines = (String[]) Game.member(Game.canvas, "dialogLines");
      assertEquals(story.substring(1, story.indexOf('&', 1)), lines[0]);
      Game.press(Game.OK);
      enter(1);
   }

   @Test
   public void a2ADialogPagesAndCloses() throws Exception {
      // Scene 1 opens with dialog 2, which has two pages, with the player as type 7 in chapter 1;
      // each FIRE moves dialogIndex on, and the second FIRE closes the dialog.
      Game.waitFor("GameCanvas", "activeEvent", 2);
      assertEquals(7, ((Number) Game.member(player(), "type")).intValue());
      assertEquals(1, Game.i("GameCanvas", "chapter"));
      assertEquals(0, Game.i("GameCanvas", "dialogIndex"));
      Game.press(Game.key(Canvas.FIRE));
      assertEquals(1, Game.i("GameCanvas", "dialogIndex"));
      Game.press(Game.key(Canvas.FIRE));
      assertEquals(-1, Game.i("GameCanvas", "activeEvent"));
   }

   @Test
   public void a3TheScriptedFightsWinContinuesTheScript() throws Exception {
      // Encounter 2 starts a fight with the player as type 10; the money before the fight is kept
      // so a4 can add the fight's reward.
      Game.waitFor("GameCanvas", "encounterId", 2);
      assertTrue(((Boolean) Game.get("GameCanvas", "inFight")).booleanValue());
      assertEquals(10, ((Number) Game.member(player(), "type")).intValue());
      money = ((int[]) Game.get("GameActor", "playerStats"))[6];
      Object enemy = Game.get("GameCanvas", "fightActor");
      ((int[]) Game.member(enemy, "stats"))[1] = 1;
      Game.waitFor("GameCanvas", "fightTimer", 0);
      for (int i = 0; i < 20 && Game.get("GameCanvas", "fightActor") != null; ++i) {
         FightTest.closeIn(enemy);
         Game.press(Game.key(Canvas.FIRE));
      }
      Game.waitFor("GameCanvas", "eventId", 0);
      // The enemy's stats[5] is the amount the win is expected to pay; it is added to the recorded
      // money before waiting out the end timers and eventState 2.
      money += ((int[]) Game.member(enemy, "stats"))[5];
      Game.waitFor("GameCanvas", "fightEndTimer", 0);
      Game.waitFor("GameCanvas", "eventState", 2);
   }

   @Test
   public void a4TheGiftReachesTheInventoryAndMoney() throws Exception {
      // The gift adds 1000 on top of the fight's pay plus at least one item 2, and the message
      // lists both.
      assertEquals(money + 1000, ((int[]) Game.get("GameActor", "playerStats"))[6]);
      assertTrue(count((byte[]) Game.get("GameActor", "inventory"), 2) >= 1);
      assertTrue(((String) Game.get("GameCanvas", "pendingMessage")).indexOf("卡鲁：1000  芯能药剂X1") >= 0);
   }

   @Test
   public void a5TheOfferedMapEntryTakenMovesThePlayer() throws Exception {
      Game.waitFor("GameCanvas", "screenId", 4);
      // declined, it comes back each time the mech walks up to the scene's right end
      for (int i = 0; i < 2; ++i) {
         Game.press(Game.BACK);
         Game.waitFor("GameCanvas", "screenId", 3);
         Game.sleep(500);
         assertEquals(3, Game.i("GameCanvas", "screenId"));
         // Moving the player to 500 and then to 1000 walks the mech away from the right end and
         // back, which offers the route again as offeredRoute 1.
         Game.field("GameActor", "posX").setShort(player(), (short) 500);
         Game.sleep(300);
         Game.field("GameActor", "posX").setShort(player(), (short) 1000);
         Game.waitFor("GameCanvas", "screenId", 4);
         assertEquals(1, Game.i("GameCanvas", "offeredRoute"));
      }
      // Accepting the offer enters scene 2 with the player still type 10.
      Game.press(Game.OK);
      enter(2);
      assertEquals(10, ((Number) Game.member(player(), "type")).intValue());
      // near the far end of route 2 the village is offered: the hero enters scene 13
      Game.field("GameActor", "posX").setShort(player(), (short) 1000);
      Game.waitFor("GameCanvas", "screenId", 4);
      Game.press(Game.OK);
      enter(13);
      assertEquals(7, ((Number) Game.member(player(), "type")).intValue());
   }

   @Test
   public void a6StarShowsTheHint() throws Exception {
      // The '*' key opens the hint, shown as resultState 4.
      Game.press('*');
      assertEquals(4, Game.i("GameCanvas", "resultState"));
   }

   @Test
   public void a7ATriggerElementShowsItsPromptAndFireTalks() throws Exception {
      // Standing 15 to the left of element 0 shows its prompt as eventState 3; FIRE then opens
      // dialog 3.
      standBy(0, -15);
      assertEquals(3, Game.i("GameCanvas", "eventState"));
      Game.press(Game.key(Canvas.FIRE));
      pageThrough(3);
   }

   @Test
   public void a8TheShopBuysAndSells() throws Exception {
      int[] stats = (int[]) Game.get("GameActor", "playerStats");
      byte[] bag = (byte[]) Game.get("GameActor", "inventory");
      // Element 1 opens the shop, screen 11, whose actor is screenActors[2]; after a RIGHT press
      // its state is 1, for selling.
      standBy(1, 15);
      Game.press(Game.key(Canvas.FIRE));
      Game.waitFor("GameCanvas", "screenId", 11);
      Object shop = ((Object[]) Game.get("GameCanvas", "screenActors"))[2];
      // buy 芯矿石 (id 0, 50): it goes first in the bag
      stats[6] = 60;
      int count = Game.i("GameActor", "inventoryCount");
      int ores = count(bag, 0);
      Game.press(Game.key(Canvas.FIRE));
      assertEquals(10, stats[6]);
      assertEquals(0, bag[0]);
      assertEquals(ores + 1, count(bag, 0));
      assertEquals(count + 1, Game.i("GameActor", "inventoryCount"));
      Game.press(Game.key(Canvas.FIRE));
      assertEquals(10, stats[6]);
      assertTrue(Game.i("GameActor", "messageTimer") < 0);
      // The money is now enough, but inventoryCount forced to 6 fills the bag, so the buy is
      // refused and a positive messageTimer shows the message; the real count is restored
      // afterwards.
      stats[6] = 1000;
      Game.set("GameActor", "inventoryCount", Integer.valueOf(6));
      Game.press(Game.key(Canvas.FIRE));
      assertEquals(1000, stats[6]);
      assertTrue(Game.i("GameActor", "messageTimer") > 0);
      Game.set("GameActor", "inventoryCount", Integer.valueOf(count + 1));
      // sell the first item back
      Game.press(Game.key(Canvas.RIGHT));
      assertEquals(1, ((Number) Game.member(shop, "state")).intValue());
      // Selling the first slot, the ore, pays 50 back (1000 to 1050) and restores the count and
      // ore number from before the buy.
      Game.press(Game.key(Canvas.FIRE));
      assertEquals(1050, stats[6]);
      assertEquals(count, Game.i("GameActor", "inventoryCount"));
      assertEquals(ores, count(bag, 0));
      Game.press(Game.BACK);
      Game.waitFor("GameCanvas", "screenId", 3);
   }

   @Test
   public void a9TheFlashbackReachesSceneFifteen() throws Exception {
      // Element 2's dialog 4 passes through scene 16 on the way to scene 15.
      standBy(2, -15);
      Game.press(Game.key(Canvas.FIRE));
      pageThrough(4);
      Game.waitFor("GameCanvas", "sceneId", 16);
      enter(15);
   }

   @Test
   public void b1TheCreditsReturnToTheMenus() throws Exception {
      // Element 0 of scene 15 starts the credits on screen 7; every creditY entry is moved by 600
      // before waiting for the return to screen 1.
      standBy(0, -15);
      Game.press(Game.key(Canvas.FIRE));
      Game.waitFor("GameCanvas", "screenId", 7);
      int[] creditY = (int[]) Game.get("GameCanvas", "creditY");
      for (int i = 0; i < creditY.length; ++i) {
         creditY[i] += 600;
      }
      Game.waitFor("GameCanvas", "screenId", 1);
   }
}
