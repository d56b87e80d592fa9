import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the Game, shows it and sets its loop going.
 */
public class GameMidlet extends MIDlet {

	Game game;

	protected void startApp() {
		// startApp runs again after a pause; the guard keeps a single Game and a single loop
		// thread.
		if (game == null) {
			game = new Game();
			GameData.screenState = 0;
			Display.getDisplay(this).setCurrent(game);
			game.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		game.stop();
	}
}
