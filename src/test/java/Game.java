/*
 * Drives the real game from JUnit. start launches the MIDlet and waits for its title screen. The
 * reflection helpers resolve the game's classes through the MIDlet's class loader, press and hold
 * feed key events to the canvas, serially runs game methods on the emulator's event thread, and
 * waitFor polls a field until it takes a value. Every helper relies on midlet and canvas, so start
 * must run first.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in headless MicroEmulator (once per JVM; surefire forks one
 * JVM per test class), presses keys on its canvas and reads or sets the game's static fields by
 * reflection through the MIDlet's own class loader.
 */
final class Game {
   /** The soft keys' codes, as the start's device descriptor sends them. */
   static final int BACK = -21, OK = -22;
   /**
    * Set by start: the running game MIDlet, and the Displayable it shows once the title is up.
    */
   static MIDlet midlet;
   static Object canvas;

   static void start() throws Exception {
      // The headless property is set before the emulator starts, so no AWT window is opened.
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "GameMIDlet"});
      long end = System.currentTimeMillis() + 20000;
      // Polls for up to 20 seconds until the current MIDlet is the game's GameMIDlet class.
      while (!(MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMIDlet"))) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the MIDlet did not start");
         }
         Thread.sleep(50);
      }
      midlet = MIDletBridge.getCurrentMIDlet();
      // The canvas is taken only once screenId is 1, the title screen the tests start from.
      waitFor("GameCanvas", "screenId", 1);
      canvas = Display.getDisplay(midlet).getCurrent();
   }

   static Class type(String name) throws Exception {
      return midlet.getClass().getClassLoader().loadClass(name);
   }

   static Field field(String cls, String name) throws Exception {
      // getDeclaredField finds only fields declared on that class itself, private ones included
      // once made accessible here; a field of a superclass throws NoSuchFieldException.
      Field f = type(cls).getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   static Object get(String cls, String name) throws Exception {
      return field(cls, name).get(null);
   }

   static int i(String cls, String name) throws Exception {
      return ((Number) get(cls, name)).intValue();
   }

   static void set(String cls, String name, Object value) throws Exception {
      field(cls, name).set(null, value);
   }

   /**
    * Reads an instance field declared on target's own runtime class, under the same rule as field.
    */
   static Object member(Object target, String name) throws Exception {
      Field f = target.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(target);
   }

   /** Calls a method of the game's class by name, on target (null for a static one). */
   static Object call(String cls, Object target, String name, Object... args) throws Exception {
      // Matches by name and argument count only, so among same-arity overloads the first one
      // getDeclaredMethods lists is called. invoke unboxes Integer and Boolean arguments for int
      // and boolean parameters, and wraps an exception from the game in InvocationTargetException.
      for (Method m : type(cls).getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
            m.setAccessible(true);
            return m.invoke(target, args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   /** The key code of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
   static int key(int gameAction) throws Exception {
      // getKeyCode is Canvas's public mapping from a game action to a key code, so the codes match
      // the emulated device.
      return ((Integer) type("GameCanvas").getMethod("getKeyCode", int.class).invoke(canvas, gameAction)).intValue();
   }

   /** When set, the next serially call draws into it in place of the screen, then clears it. */
   static javax.microedition.lcdui.Graphics drawInto;

   /** Like call, but run on the emulator's event thread between two frames, as the game's own calls run. */
   static Object serially(final String cls, final Object target, final String name, final Object... args) throws Exception {
      // Slot 0 carries the return value and slot 1 any exception, which is rethrown on the test
      // thread after the latch opens.
      final Object[] result = new Object[2];
      final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
      Display.getDisplay(midlet).callSerially(new Runnable() {
         public void run() {
            try {
               Object screen = get("GameCanvas", "graphics");
               if (drawInto != null) {
                  set("GameCanvas", "graphics", drawInto);
               }
               // The inner finally puts the screen's Graphics back and clears drawInto even when
               // the call throws.
               try {
                  result[0] = call(cls, target, name, args);
               } finally {
                  set("GameCanvas", "graphics", screen);
                  drawInto = null;
               }
            } catch (Exception e) {
               result[1] = e;
            } finally {
               done.countDown();
            }
         }
      });
      // Waits up to 10 seconds for the event thread to run the call.
      done.await(10, java.util.concurrent.TimeUnit.SECONDS);
      if (result[1] != null) {
         throw (Exception) result[1];
      }
      return result[0];
   }

   /** Holds a key for 300 ms (three frames), then releases it. */
   static void press(int keyCode) throws Exception {
      hold(keyCode, 300);
   }

   static void hold(int keyCode, int millis) throws Exception {
      canvasCall("keyPressed", keyCode);
      Thread.sleep(millis);
      canvasCall("keyReleased", keyCode);
      // The pause after the release lets the game see it before the next press.
      Thread.sleep(120);
   }

   static void canvasCall(String name, int keyCode) throws Exception {
      Method m = type("GameCanvas").getMethod(name, int.class);
      m.invoke(canvas, keyCode);
   }

   static void waitFor(String cls, String name, int value) throws Exception {
      long end = System.currentTimeMillis() + 20000;
      // Polls every 20 ms for up to 20 seconds, then fails with the value the field last held.
      while (i(cls, name) != value) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError(cls + "." + name + " stayed " + get(cls, name) + ", not " + value);
         }
         Thread.sleep(20);
      }
   }

   /** New Game from the title, then the player stood in a scene by the game's own enterScene. */
   static Object play(int scene, int playerType, int x) throws Exception {
      TitleMenuTest.choose(0);
      waitFor("GameCanvas", "screenId", 3);
      sleep(300);
      // Runs enterScene on the event thread with the chosen scene, player type and x, then 166 and
      // false; the player is read only after the call.
      serially("GameCanvas", null, "enterScene", Integer.valueOf(scene), Integer.valueOf(playerType), Integer.valueOf(x), Integer.valueOf(166), Boolean.FALSE);
      sleep(300);
      return get("GameActor", "player");
   }

   static int x(Object actor) throws Exception {
      return ((Number) member(actor, "posX")).intValue();
   }

   static void sleep(int millis) throws Exception {
      Thread.sleep(millis);
   }
}
