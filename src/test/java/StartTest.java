/*
 * Starts the game and checks what the loading screen leaves behind: screen 1, at least 402 script
 * lines, a loaded font image and the UI sprite frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
   @Test
   public void loadingScreenReachesTitleMenuWithDataLoaded() throws Exception {
      Game.start();
      assertEquals(1, Game.i("GameCanvas", "screenId"));
      assertTrue(((String[]) Game.get("GameCanvas", "scriptLines")).length >= 402);
      assertNotNull(((Object[]) Game.get("GameCanvas", "images"))[Game.i("GameCanvas", "fontImageId")]);
      assertNotNull(Game.get("GameCanvas", "uiSpriteFrames"));
   }
}
