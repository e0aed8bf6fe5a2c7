/*
 * Drives the title menu with key presses and reads its state from GameActor's menuIndex and
 * GameCanvas's screenId. choose is also used by StoryTest, and toTitle resets the menus by direct
 * calls instead of keys.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu's jobs that return to it: cycling the entries, help and about. */
public class TitleMenuTest {
   @BeforeClass
   public static void start() throws Exception {
      Game.start();
   }

   /** Back to the title menu, as the game itself returns there. */
   static void toTitle() throws Exception {
      // a return to the menus through the loading screen passes screen 1 once before screen 12
      for (int i = 0; i < 100 && ((Boolean) Game.get("GameCanvas", "needReload")).booleanValue(); ++i) {
         Game.sleep(50);
      }
      // After waiting at most 100 × 50 ms for needReload to clear, the page, the first screen
      // actor's state, the screen and the cursor are reset in turn, so the title shows with entry
      // 0 selected.
      Game.set("GameActor", "menuPage", Integer.valueOf(0));
      Game.serially("GameActor", ((Object[]) Game.get("GameCanvas", "screenActors"))[0], "setState", Integer.valueOf(1), Boolean.FALSE);
      Game.serially("GameCanvas", Game.canvas, "setScreen", Byte.valueOf((byte) 1));
      Game.set("GameActor", "menuIndex", Integer.valueOf(0));
   }

   static void choose(int entry) throws Exception {
      // At most five DOWN presses: the five entries wrap, so four presses reach any entry, and an
      // entry that is never reached still gets FIRE rather than a hang.
      for (int i = 0; i < 5 && Game.i("GameActor", "menuIndex") != entry; ++i) {
         Game.press(Game.key(Canvas.DOWN));
      }
      Game.press(Game.key(Canvas.FIRE));
   }

   @Test
   public void upAndDownCycleTheFiveEntriesAndWrap() throws Exception {
      Game.set("GameActor", "menuIndex", Integer.valueOf(0));
      // UP from entry 0 wraps to 4, and the loop's fifth DOWN wraps 4 back to 0 as i % 5.
      Game.press(Game.key(Canvas.UP));
      assertEquals(4, Game.i("GameActor", "menuIndex"));
      Game.press(Game.key(Canvas.DOWN));
      assertEquals(0, Game.i("GameActor", "menuIndex"));
      for (int i = 1; i <= 5; ++i) {
         Game.press(Game.key(Canvas.DOWN));
         assertEquals(i % 5, Game.i("GameActor", "menuIndex"));
      }
   }

   @Test
   public void helpOpensEachPageAndBackReturns() throws Exception {
      choose(2);
      Game.waitFor("GameCanvas", "screenId", 8);
      int[] pages = {13, 14, 15};
      // The lowest scroll offset of help pages 13, 14 and 15, where 0 marks a page that does not
      // scroll. Starting 15 above it, holding DOWN stops at the lowest (for example -330 to -345);
      // starting at 35, holding UP stops at 50.
      int[] lowest = {-345, -130, 0};
      for (int p = 0; p < 3; ++p) {
         Game.press(Game.key(Canvas.FIRE));
         Game.waitFor("GameCanvas", "screenId", pages[p]);
         if (lowest[p] != 0) {
            Game.set("GameCanvas", "textScrollY", Integer.valueOf(lowest[p] + 15));
            Game.hold(Game.key(Canvas.DOWN), 1000);
            assertEquals(lowest[p], Game.i("GameCanvas", "textScrollY"));
            Game.set("GameCanvas", "textScrollY", Integer.valueOf(35));
            Game.hold(Game.key(Canvas.UP), 1000);
            assertEquals(50, Game.i("GameCanvas", "textScrollY"));
         }
         Game.press(Game.BACK);
         Game.waitFor("GameCanvas", "screenId", 8);
         // DOWN on the help list selects the next page before FIRE opens it.
         Game.press(Game.key(Canvas.DOWN));
      }
      Game.press(Game.BACK);
      Game.waitFor("GameCanvas", "screenId", 1);
   }

   @Test
   public void aboutOpensAndBackReturns() throws Exception {
      choose(3);
      Game.waitFor("GameCanvas", "screenId", 9);
      Game.press(Game.BACK);
      Game.waitFor("GameCanvas", "screenId", 1);
   }
}
