import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows the canvas and holds its animation while the phone pauses the game.
 */
public class GameMIDlet extends MIDlet {

	private GameCanvas canvas;

	protected void startApp() {
		// startApp runs again after every pause; reusing the canvas keeps one repaint thread and
		// one load.
		if (canvas == null) {
			canvas = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
		GameCanvas.paused = false;
	}

	protected void pauseApp() {
		GameCanvas.paused = true;
	}

	protected void destroyApp(boolean unconditional) {
	}
}
