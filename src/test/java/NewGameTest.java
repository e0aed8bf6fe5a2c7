/*
 * Starts the MIDlet and picks New Game; once screenId is 3, play must be in scene 0 with the
 * player at x 39.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NewGameTest {
   @Test
   public void newGameEntersPlayInSceneZeroWithThePlayerPlaced() throws Exception {
      Game.start();
      TitleMenuTest.choose(0);
      Game.waitFor("GameCanvas", "screenId", 3);
      assertEquals(0, Game.i("GameCanvas", "sceneId"));
      assertEquals(39, ((Number) Game.member(Game.get("GameActor", "player"), "posX")).intValue());
   }
}
