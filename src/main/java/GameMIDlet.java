/*
 * Starts the game: the constructor creates the canvas and makes it the current screen, then
 * startApp runs that canvas's run method on a new thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

	public static GameMIDlet instance = null;
	public GameCanvas screen = null;

	private Display display = null;

	public GameMIDlet() {

		// Set here so other classes can reach the running MIDlet.
		instance = this;
		screen = new GameCanvas();
		display = Display.getDisplay(this);
		display.setCurrent(screen);

	}

	public final void startApp() {

		new Thread(screen).start(); // Inicia thread

	}

	public final void destroyApp(boolean conditional) {

		display.setCurrent(null);
		notifyDestroyed();

	}

	public final void pauseApp() {
		// Não utilizado
	}

}
