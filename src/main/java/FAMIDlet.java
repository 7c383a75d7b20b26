/*
 * Boots the game. The constructor builds the GameDisplay, links a GameCanvas to it and initialises
 * it, and startApp, after a one-time trial check, makes it the current screen.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import tilemap.GameDisplay;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class FAMIDlet extends MIDlet {

	private static boolean isMasTrialStarted = false;


	protected void startApp() throws MIDletStateChangeException {
		// The static flag limits the check to the first start, so later starts after a pause skip
		// it; an expired trial returns without showing anything.
		if (!FAMIDlet.isMasTrialStarted) {
			if (TrialOnLaunches.expirationOnLaunches(this)) {
				return;
			}
			FAMIDlet.isMasTrialStarted = true;
			TrialOnLaunches.setIsCheckedExpiration();
		}
		mas_startApp();
	}

	static FAMIDlet instance;

	GameDisplay gameScreen;

	public static void quit() {
		// quit can run only once, since afterwards instance is null.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {
	}

	public void mas_startApp() {
		Display.getDisplay(this).setCurrent(gameScreen);
	}

	public FAMIDlet() {
		instance = this;
		gameScreen = new GameDisplay(this, 20);
		gameScreen.running = false;
		gameScreen.initialized = false;

		GameCanvas screen = new GameCanvas(gameScreen);
		gameScreen.setCanvas(screen);

		gameScreen.paused = false;
		gameScreen.debug = false;

		gameScreen.init();
	}

}
