/*
 * Holds the game logic that GameDisplay drives. Each frame of its loop calls update once and then
 * paints through render, and hideNotify calls onPause. GameDisplay keeps the result of mapKeyCode
 * for the held key as keyDirection only when it is UP, DOWN, LEFT or RIGHT.
 */
package tilemap;

import javax.microedition.lcdui.Graphics;

/**
 * The game logic that a GameDisplay runs: update once a frame, then render.
 */
public abstract class BaseCanvas {
	/** The screen that runs this canvas. */
	public GameDisplay display;
	/** The current phase of the game. */
	public int phase;
	/** A general frame counter. */
	public int timer;

	public BaseCanvas(GameDisplay display) {
		this.display = display;
	}

	/** Advances the game by one frame. */
	public abstract void update();

	/** Draws the current frame. */
	public abstract void render(Graphics g);

	/** Called when another screen hides the game. */
	public void onPause() {
	}

	/** Maps a raw key code to the game's own code; unmapped codes are returned as they are. */
	public int mapKeyCode(int keyCode) {
		return keyCode;
	}
}
