package tilemap;

import javax.microedition.lcdui.Graphics;

public class TileAnimation {
	/** The current frame of the animation. */
	public int frame = 0, sequence = 0;
	int frameTick = 0; //Ticks spent on the current frame.
	/** Set to true when a non-looping animation completely finishes. */
	public boolean finished = false;
	/** Should this be drawn onscreen? */
	public boolean visible = true;
	/** Whether to loop or not. */
	public boolean looping = true;
	/** A generic key for the animation. */
	public String key = "";
	/** A path string carried along with the animation. */
	public String path = "";
	/** Indexed as frames[sequence][frame]; each frame holds its delay in ticks at index 0,
	 * followed by groups of [tile, dx, dy, flags].*/
	public byte[][][] frames = null;
	
	/** The set of tiles this animation uses. */
	public Bar tileSet = null;
	
	/** Whether to advance the animation or not. Only affects advance() calls, not draws. */
	public boolean stopped = false;
	
	/** Creates a copy of this animation with only the tiles, frames, key and path transferred. */
	public TileAnimation copy() {
		// frames and tileSet are shared by reference, not duplicated. Playback state starts from
		// the field defaults.
		TileAnimation copied = new TileAnimation();
		copied.tileSet = this.tileSet;
		copied.path = this.path;
		copied.key = this.key;
		copied.frames = this.frames;
		return copied;
	}
	
	/** 
	 * Changes to a sequence and restarts it from its first frame.
	 * @param sequence The sequence to start.
	 * @param looping Whether it should loop.*/
	public void start(int sequence, boolean looping) {
		this.sequence = sequence;
		this.frameTick = 0;
		this.frame = 0;
		this.looping = looping;
		this.finished = false;
		this.stopped = false;
	}

	public TileAnimation() {}
	

	/**
	 * Increments the state of the animation by one tick.
	 */
	public void advance() {
		// A sequence without frame data does not advance.
		if (frames[sequence] == null)
			return;
		
		if (stopped)
			return;
		
		frameTick++;
		//Get the next animation frame, if delay is over
		if (frameTick > frames[sequence][frame][0]) {
			frame++;
			frameTick = 0;
		}
		
		//Handle anim overflow at end of frames.
		if (frame >= frames[sequence].length) {
			if (looping) {
				frame = 0;
			} else {
				frame = frames[sequence].length - 1;
				finished = true;
			}
		}
	}

	/**
	 * Draws every tile of the current frame, offset by the given position.
	 * @param g The graphics object to render everything to.
	 * @param x The x-position on the screen to draw the animation.
	 * @param y The y-position on the screen to draw the animation.
	 */
	public void draw(Graphics g, int x, int y) {
		if (frames == null || !visible)
			return;
		
		if (frames[sequence] == null)
			return;
		
		if (frames[sequence][frame] == null)
			return;
		
		//for every tile; bit 0 and bit 1 of the flags select the two mirroring options
		for (int tile = 1; tile < frames[sequence][frame].length; tile += 4) {
			// The offsets are signed bytes, giving -128 to 127 pixels from x and y.
			tileSet.drawTile(g,
				frames[sequence][frame][tile],
				frames[sequence][frame][tile + 1] + x, 
				frames[sequence][frame][tile + 2] + y, 
				(frames[sequence][frame][tile + 3] & 0x01) != 0, (frames[sequence][frame][tile + 3] & 0x02) != 0 
			);
		}
	}
}
