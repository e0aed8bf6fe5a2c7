/*
 * Shares one running MIDlet per test class and returns to the title menu before each test.
 */
import org.junit.Before;
import org.junit.BeforeClass;

/** A test class whose tests each start from the title menu of one running MIDlet. */
public abstract class GameCase {
   @BeforeClass
   public static void start() throws Exception {
      Game.start();
   }

   @Before
   public void toTitle() throws Exception {
      TitleMenuTest.toTitle();
   }
}
