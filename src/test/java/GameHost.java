/*
 * Gives tests a game they drive one frame at a time. launch boots the MIDlet in MicroEmulator and
 * picks up the MIDlet, its GameDisplay and its GameCanvas. start then pauses the real frame loop,
 * so only step, stepUntil and the key helpers advance the game. Key events go through the
 * emulator's display, and sync waits until they are delivered before a frame runs. frame renders
 * the game into an offscreen image for pixel checks.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

import tilemap.GameDisplay;

/**
 * Starts FAMIDlet in a headless MicroEmulator with a memory record store, as the emulator's own
 * Headless does, then drives it frame by frame: the frame loop is paused and each step runs one
 * frame of GameDisplay. Keys go through the emulator's display, as the host sends them.
 */
class GameHost {
	/**
	 * Raw key codes of the emulated navigation and soft keys; tests send digit keys as their
	 * characters, such as '6'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	FAMIDlet midlet;
	GameDisplay screen;
	GameCanvas game;

	/** Launches the game on an emulator where the trial has already counted launchesUsed launches. */
	static GameHost launch(int launchesUsed) throws Exception {
		Headless headless = new Headless();
		// Headless keeps its emulator in a private field, read through reflection so the
		// parameters can be set here.
		Field emulator = Headless.class.getDeclaredField("emulator");
		emulator.setAccessible(true);
		Common common = (Common) emulator.get(headless);
		// A memory record store starts empty on every launch, and the system class loader lets
		// tests reach the game's classes and statics directly.
		common.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--appclassloader",
				"system", "FAMIDlet" })), new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION,
				true, false), J2SEDevice.class);
		for (int i = 0; i < launchesUsed; i++) {
			TrialOnLaunches.expirationOnLaunches(null);
		}
		common.initMIDlet(true);

		GameHost host = new GameHost();
		// The emulator creates the MIDlet, so the host reaches it and the game through static
		// fields.
		host.midlet = FAMIDlet.instance;
		host.screen = host.midlet.gameScreen;
		host.game = Sprite.game;
		return host;
	}

	/** Launches the game and takes over its frames once its screen shows. */
	static GameHost start() throws Exception {
		GameHost host = launch(0);
		// The loop thread starts only once the screen shows. Pausing it right after hands every
		// later frame to the test.
		host.waitFor(() -> host.screen.running);
		host.screen.paused = true;
		return host;
	}

	void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up silently after about 5 s, 500 tries of 10 ms each; callers check the result
		// themselves.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
	}

	DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until the emulator has handled every event sent so far. */
	void sync() throws InterruptedException {
		final boolean[] done = { false };
		// callSerially runs after the events queued before it, so done turns true only once they
		// are handled.
		Display.getDisplay(midlet).callSerially(() -> done[0] = true);
		waitFor(() -> done[0]);
	}

	void step(int frames) {
		for (int i = 0; i < frames; i++) {
			screen.step();
		}
	}

	/** Runs frames until the condition holds; false if it still fails after max frames. */
	boolean stepUntil(BooleanSupplier condition, int max) {
		// Checks before each frame, so a condition that already holds costs no frame, and at most
		// max frames run.
		for (int i = 0; i < max; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			screen.step();
		}
		return condition.getAsBoolean();
	}

	/** A press and release between two frames, then one frame. */
	void press(int code) throws InterruptedException {
		// Both events land before the frame, so step sees the press as keyAction while keyCode is
		// already 0.
		access().keyPressed(code);
		access().keyReleased(code);
		sync();
		screen.step();
	}

	/** Presses each key in a menu and waits until the menu takes keys again. */
	void choose(int... codes) throws InterruptedException {
		for (int i = 0; i < codes.length; i++) {
			press(codes[i]);
			// The wait ends after 20 frames even if the menu never takes keys.
			stepUntil(() -> game.menuAnimState == 3, 20);
		}
	}

	void hold(int code) throws InterruptedException {
		access().keyPressed(code);
		sync();
	}

	void release(int code) throws InterruptedException {
		access().keyReleased(code);
		sync();
	}

	/** Runs the logos and the title up to "按任意键进入". */
	void toTitle() {
		stepUntil(() -> game.phase == 0 && game.screenState == 1, 200);
	}

	/** Opens the main menu and lets its band open. */
	void toMainMenu() throws InterruptedException {
		toTitle();
		choose(SELECT);
	}

	/** Starts a game of the given stage from the main menu and runs it until play begins. */
	void toPlay(int stage) throws InterruptedException {
		toMainMenu();
		game.stage = (byte) stage;
		press(SELECT);
		stepUntil(() -> game.phase == 2, 400);
	}

	/** Takes the frames over again once the game screen is back and its loop resumed. */
	void resume() throws InterruptedException {
		// Coming back to the screen runs showNotify, which clears paused. Setting it again keeps
		// the loop from taking frames.
		waitFor(() -> !screen.paused);
		screen.paused = true;
	}

	/** The music player that GameDisplay keeps, or null when nothing plays. */
	javax.microedition.media.Player music() throws Exception {
		// The player field is not public, so it is read through reflection.
		Field player = GameDisplay.class.getDeclaredField("musicPlayer");
		player.setAccessible(true);
		return (javax.microedition.media.Player) player.get(screen);
	}

	/** What the game draws for the current frame. */
	int[] frame() {
		Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		// Renders through the game directly rather than through paint, so no frame advances and no
		// key is read.
		game.render(image.getGraphics());
		int[] rgb = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
		image.getRGB(rgb, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		return rgb;
	}

	/** Red text, which is drawn smoothed into what lies under it. */
	static final IntPredicate RED = rgb -> (rgb >> 16 & 0xFF) > 0x80 && (rgb >> 8 & 0xFF) < 0x20;

	/** Counts the pixels of a frame from row fromY down that match. */
	int countPixels(int[] frame, int fromY, IntPredicate match) {
		int count = 0;
		for (int i = fromY * GameCanvas.screenWidth; i < frame.length; i++) {
			// The alpha byte is masked off, so matches test only the RGB value.
			count += match.test(frame[i] & 0xFFFFFF) ? 1 : 0;
		}
		return count;
	}

	int pixel(int[] frame, int x, int y) {
		return frame[y * GameCanvas.screenWidth + x] & 0xFFFFFF;
	}
}
