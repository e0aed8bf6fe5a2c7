/*
 * Checks the script engine in scene 6 as player type 7. Tests write one condition line into
 * scriptLines and call checkCondition, or runScript, on the event thread. With flags[1] at 1, S011
 * holds and S001 does not, and the chain tests build on that.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The script engine's rules: condition chains, element tests, D conditions and done flags. */
public class ScriptRulesTest extends GameCase {
   /**
    * The scriptLines entry that holds writes its test lines into.
    */
   static final int LINE = 400;

   static boolean holds(String line) throws Exception {
      ((String[]) Game.get("GameCanvas", "scriptLines"))[LINE] = line;
      return ((Boolean) Game.serially("GameCanvas", Game.canvas, "checkCondition", Integer.valueOf(LINE))).booleanValue();
   }

   @Test
   public void conditionsChainStrictlyLeftToRight() throws Exception {
      Game.play(6, 7, 100);
      byte[] flags = (byte[]) Game.get("GameCanvas", "flags");
      flags[1] = 1;
      // (false & false) | true would hold with precedence; left to right the '&' ends it
      assertFalse(holds("0S001&S001|S011@0"));
      // Evaluation stops early: a holding term before '|' makes the line true, and a failing one
      // before '&' makes it false, whatever follows. A line with no terms fails.
      assertTrue(holds("0S011|S001&S001@0"));
      assertTrue(holds("0S001|S011&S011@0"));
      assertFalse(holds("0@0"));
   }

   @Test
   public void anElementThatIsNotSpawnedFailsTheWholeLine() throws Exception {
      Game.play(6, 7, 100);
      ((byte[]) Game.get("GameCanvas", "flags"))[1] = 1;
      assertTrue(holds("0A0000000999@0"));
      assertFalse(holds("0A0300000999|S011@0"));
   }

   @Test
   public void aDConditionFiresOncePerFinishedDialog() throws Exception {
      Game.play(6, 7, 100);
      Game.set("GameCanvas", "lastEvent", Integer.valueOf(5));
      Game.set("GameCanvas", "activeEvent", Integer.valueOf(5));
      // While event 5 is still active, D005 fails; once activeEvent is -1 it holds once and then
      // fails again.
      assertFalse(holds("0D005@0"));
      Game.set("GameCanvas", "activeEvent", Integer.valueOf(-1));
      assertTrue(holds("0D005@0"));
      assertFalse(holds("0D005@0"));
   }

   @Test
   public void anICommandSetsTheModeOfTheElementItNamesNotThePlayers() throws Exception {
      Object player = Game.play(6, 7, 100);
      Game.field("GameActor", "holdReason").setInt(player, 0);
      Game.set("GameCanvas", "currentMission", "I002#");
      Game.set("GameCanvas", "missionIndex", Integer.valueOf(0));
      Game.serially("GameCanvas", Game.canvas, "runScript");
      // The named element is the actor that actorSlots[0] points to.
      Object element = ((Object[]) Game.get("GameCanvas", "actors"))[((int[]) Game.get("GameCanvas", "actorSlots"))[0]];
      assertEquals(1, ((Number) Game.member(element, "subMode")).intValue());
      assertEquals(2, ((Number) Game.member(element, "holdReason")).intValue());
      assertEquals(0, ((Number) Game.member(player, "holdReason")).intValue());
   }

   @Test
   public void linesOfScenesZeroAndOneFireOnceAndNewGameRearmsThem() throws Exception {
      String[] lines = (String[]) Game.get("GameCanvas", "scriptLines");
      TitleMenuTest.choose(0);
      Game.waitFor("GameCanvas", "eventType", 0);
      assertEquals('1', lines[0].charAt(0));
      lines[19] = "1" + lines[19].substring(1);
      // a line of another scene (a talk in scene 13) stays armed after it fires
      Game.serially("GameCanvas", null, "enterScene", Integer.valueOf(13), Integer.valueOf(7), Integer.valueOf(185), Integer.valueOf(166), Boolean.FALSE);
      Game.press(Game.key(Canvas.FIRE));
      Game.waitFor("GameCanvas", "lastEvent", 3);
      assertEquals('0', lines[183].charAt(0));
      StoryTest.pageThrough(3);
      toTitle();
      TitleMenuTest.choose(0);
      Game.waitFor("GameCanvas", "eventType", 0);
      assertEquals('1', lines[0].charAt(0));
      assertEquals('0', lines[19].charAt(0));
   }
}
