/*
 * Starts the MIDlet, picks title entry 4 and polls every 50 ms, for at most 10 seconds, until the
 * emulator's current MIDlet is no longer the game.
 */
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
   @Test
   public void exitEndsTheMidlet() throws Exception {
      Game.start();
      TitleMenuTest.choose(4);
      long end = System.currentTimeMillis() + 10000;
      while (MIDletBridge.getCurrentMIDlet() == Game.midlet && System.currentTimeMillis() < end) {
         Game.sleep(50);
      }
      assertNotEquals(Game.midlet, MIDletBridge.getCurrentMIDlet());
   }
}
