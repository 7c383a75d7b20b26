/*
 * Hosts a BaseCanvas on a full-screen canvas and runs it at a fixed rate. A thread started by
 * showNotify calls step once a frame unless paused. step copies the keys that keyPressed and
 * keyReleased record under keyLock, runs canvas.update and paints at once through paint and
 * canvas.render. loadData reads a resource archive whole into a table of byte arrays, and
 * loadImage, loadBar and getAnimation build objects from those entries, caching tile sets and
 * animations until the next archive is loaded. Music plays through a MIDI Player, and decodeBar
 * recolours a PNG by rewriting its palette.
 */
package tilemap;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The screen that runs a BaseCanvas: the frame loop, the keys, the sound and the loading of
 * resource archives.
 *
 * An archive is read with DataInputStream: a short count of entries, then per entry its UTF name,
 * an int length and that many bytes. What an entry holds depends on how it is asked for: an image
 * is PNG bytes; a bar is the UTF name of its image and the shorts tileWidth, tileHeight, width and
 * height; an animation is the UTF name of its bar, a byte count of sequences, and per sequence a
 * byte count of frames, each frame a byte count of values and the values; a map is its UTF tag,
 * the bytes chunks across, chunks down, chunk width and chunk height, then the cells as bytes in
 * chunks[cx][cy][x][y] order, -1 for empty.
 */
public class GameDisplay extends FullCanvas implements Runnable, CommandListener {
	/** Is the frame loop running? */
	public boolean running = false;
	/** Has the setup been completed? Nothing is painted before. */
	public boolean initialized = false;
	/** While paused the frame loop skips its frames. */
	public boolean paused = false;
	public boolean debug = false;

	/** The raw code of a key pressed since the last frame, seen by one update. */
	public int keyAction;
	/** The raw code of the key held down, 0 once released. */
	public int keyCode;
	/** Canvas.UP, DOWN, LEFT or RIGHT for the key held down, 0 once released. */
	public int keyDirection;

	BaseCanvas canvas;
	MIDlet midlet;
	int frameTime;
	/**
	 * pressedKey holds the latest press until step consumes it; heldKey stays set until that same
	 * key is released.
	 */
	int pressedKey = 0, heldKey = 0;
	/** Guards the keys that the event thread sets, and lets one frame run at a time. */
	final Object keyLock = new Object(), frameLock = new Object();
	/**
	 * Set by clearScreen so that the next paint fills black instead of rendering the game; paint
	 * clears it again.
	 */
	boolean blank = false;

	String[] music;
	boolean soundOn = true;
	Player musicPlayer;

	/** The entries of the last loaded archive, and what was built from them. */
	Hashtable entries = new Hashtable();
	/**
	 * Both caches are keyed by entry name and replaced by loadData, so an object built from an
	 * older archive is never returned for a newer one.
	 */
	Hashtable bars = new Hashtable();
	Hashtable animations = new Hashtable();

	/**
	 * Lookup table for the CRC-32 that PNG chunks carry, built once with one entry per byte value.
	 */
	static final int[] crcTable = new int[256];
	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
			}
			crcTable[n] = c;
		}
	}

	/**
	 * @param midlet The MIDlet that shows this screen.
	 * @param fps Frames a second of the frame loop.
	 */
	public GameDisplay(MIDlet midlet, int fps) {
		this.midlet = midlet;
		// Integer milliseconds per frame: 20 fps gives 50 ms, and 30 fps gives 33 because the rest
		// is dropped.
		frameTime = 1000 / fps;
	}

	public void setCanvas(BaseCanvas canvas) {
		this.canvas = canvas;
	}

	/** Completes the setup once the canvas is attached. The loop starts when the screen shows. */
	public void init() {
		initialized = true;
	}

	protected void showNotify() {
		// Coming back from another screen, such as the help form, ends the pause. The thread is
		// started only the first time, so a second showNotify never starts a second loop.
		paused = false;
		if (!running) {
			running = true;
			new Thread(this).start();
		}
	}

	protected void hideNotify() {
		// The loop thread keeps running but skips step while paused.
		paused = true;
		canvas.onPause();
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			if (!paused) {
				step();
			}
			// Sleeps for the rest of the frame: at 50 ms a frame, a 20 ms step waits 30 ms. A
			// frame that ran over still sleeps 1 ms so other threads get to run.
			long wait = frameTime - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Runs one frame: the keys, canvas.update(), then a paint through canvas.render(g). */
	public void step() {
		// frameLock stops a step called from another thread from overlapping one run by the loop.
		// keyLock is held only while copying, so key events never wait a whole frame.
		synchronized (frameLock) {
			synchronized (keyLock) {
				// The press is consumed here, so each press reaches exactly one update. If the key
				// was already released before the frame, keyAction is set while keyCode is 0.
				keyAction = pressedKey;
				pressedKey = 0;
				keyCode = heldKey;
			}
			int direction = canvas.mapKeyCode(keyCode);
			// UP, DOWN, LEFT and RIGHT are the Canvas game-action constants; any other mapped code
			// gives no direction.
			keyDirection = direction == UP || direction == DOWN || direction == LEFT
					|| direction == RIGHT ? direction : 0;
			canvas.update();
			// Cleared before the paint, so render never sees a press.
			keyAction = 0;
			// Once the game has exited there is no screen left to paint.
			if (running) {
				repaint();
				// serviceRepaints makes the paint finish before step returns, so the render of one
				// frame is done before the next update.
				serviceRepaints();
			}
		}
	}

	protected void keyPressed(int code) {
		synchronized (keyLock) {
			pressedKey = code;
			heldKey = code;
		}
	}

	protected void keyReleased(int code) {
		synchronized (keyLock) {
			// Releasing an older key while a newer one is held leaves the newer one held.
			if (heldKey == code) {
				heldKey = 0;
			}
		}
	}

	protected void paint(Graphics g) {
		// One black frame is painted; the paint after it draws the game again.
		if (blank) {
			blank = false;
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
		} else if (initialized) {
			canvas.render(g);
		}
	}

	/** Blanks the screen at once. */
	public void clearScreen() {
		blank = true;
		repaint();
		serviceRepaints();
	}

	/** Shows a screen with the title and text, whose back command returns to the game. */
	public void showHelp(String title, String text) {
		Form help = new Form(title);
		help.append(text);
		// Any command brings back the game screen through commandAction, and its showNotify then
		// lifts the pause.
		help.addCommand(new Command("返回", Command.BACK, 1));
		help.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(help);
	}

	public void commandAction(Command c, Displayable d) {
		Display.getDisplay(midlet).setCurrent(this);
	}

	/** Stops the frame loop and ends the MIDlet. */
	public void exitGame() {
		// The loop ends after its current sleep. A step already running skips its paint because it
		// checks running first.
		running = false;
		midlet.notifyDestroyed();
	}

	/** Keeps the resource names of the MIDI music that playMusic plays by index. */
	public void loadMusic(String[] names) {
		music = names;
	}

	/** Stops what plays, then plays music[index] when sound is on; an index below 0 only stops. */
	public void playMusic(int index, boolean loop) {
		if (musicPlayer != null) {
			// Only one player is kept, and it is closed before a new one is made.
			musicPlayer.close();
			musicPlayer = null;
		}
		if (!soundOn || index < 0) {
			return;
		}
		try {
			musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(music[index]), "audio/midi");
			// A loop count of -1 repeats without end; 1 plays once.
			musicPlayer.setLoopCount(loop ? -1 : 1);
			musicPlayer.start();
		} catch (Exception e) {
			// Without a sound device the game goes on silent.
			musicPlayer = null;
		}
	}

	public void setSoundEnabled(boolean on) {
		soundOn = on;
		if (!on) {
			// Index -1 only stops the current music.
			playMusic(-1, false);
		}
	}

	public boolean isSoundOn() {
		return soundOn;
	}

	/** Reads every entry of an archive into a table of name to bytes. */
	Hashtable readArchive(String archive) {
		// An IOException part way through leaves the entries read before it in the returned table.
		Hashtable read = new Hashtable();
		try {
			InputStream in = getClass().getResourceAsStream(archive);
			DataInputStream dis = new DataInputStream(in);
			// The count is a signed short, so there are at most 32767 entries.
			int count = dis.readShort();
			for (int i = 0; i < count; i++) {
				String name = dis.readUTF();
				byte[] data = new byte[dis.readInt()];
				dis.readFully(data);
				read.put(name, data);
			}
			dis.close();
		} catch (IOException e) {
		}
		return read;
	}

	static DataInputStream open(byte[] entry) {
		return new DataInputStream(new ByteArrayInputStream(entry));
	}

	/** Makes the entries of the archive the ones that loadImage, loadBar and getAnimation read. */
	public void loadData(String archive) {
		entries = readArchive(archive);
		// The caches are replaced, not cleared, so tile sets handed out before keep their
		// contents.
		bars = new Hashtable();
		animations = new Hashtable();
	}

	/** Returns the bytes of one entry of an archive. */
	public byte[] readBytes(String archive, String name) {
		// Reads the whole archive again on every call and keeps nothing, unlike loadData.
		return (byte[]) readArchive(archive).get(name);
	}

	public Image loadImage(String name) {
		byte[] data = (byte[]) entries.get(name);
		return Image.createImage(data, 0, data.length);
	}

	/** Returns the tile set of that name, built once per loaded archive. */
	public Bar loadBar(String name) {
		// The same Bar object is returned for a name until the next loadData; duplicate gives an
		// independent one.
		Bar bar = (Bar) bars.get(name);
		if (bar == null) {
			bar = new Bar();
			try {
				DataInputStream dis = open((byte[]) entries.get(name));
				String imageName = dis.readUTF();
				bar.tileWidth = dis.readShort();
				bar.tileHeight = dis.readShort();
				bar.width = dis.readShort();
				bar.height = dis.readShort();
				// The image is looked up among the same entries, so it must be in the same archive
				// as the bar.
				bar.image = loadImage(imageName);
			} catch (IOException e) {
			}
			// Cached even when reading stopped part way, so the entry is not read again.
			bars.put(name, bar);
		}
		// The owner is set on every call, cached ones included.
		bar.owner = this;
		return bar;
	}

	/** Returns a new copy of the animation of that name, drawn with the tile set it names. */
	public TileAnimation getAnimation(String name) {
		TileAnimation loaded = (TileAnimation) animations.get(name);
		if (loaded == null) {
			loaded = new TileAnimation();
			loaded.key = name;
			try {
				DataInputStream dis = open((byte[]) entries.get(name));
				loaded.path = dis.readUTF();
				// The counts of sequences, frames and values are one byte each.
				loaded.frames = new byte[dis.readByte()][][];
				for (int s = 0; s < loaded.frames.length; s++) {
					loaded.frames[s] = new byte[dis.readByte()][];
					for (int f = 0; f < loaded.frames[s].length; f++) {
						loaded.frames[s][f] = new byte[dis.readByte()];
						dis.readFully(loaded.frames[s][f]);
					}
				}
			} catch (IOException e) {
			}
			// The tile set comes from the bar named in the entry, through the same cache as
			// loadBar.
			loaded.tileSet = loadBar(loaded.path);
			animations.put(name, loaded);
		}
		// The cached animation stays in the table; callers get what copy() returns from it.
		return loaded.copy();
	}

	/** Reads a map from an archive, ready for TileMapView.setup with the tile set its tag names. */
	public TileMapView loadMap(String archive, String name) {
		TileMapView map = new TileMapView();
		try {
			DataInputStream dis = open(readBytes(archive, name));
			map.tag = dis.readUTF();
			// Java evaluates array dimensions left to right, so the first byte is the count across
			// and the second the count down.
			map.chunks = new byte[dis.readByte()][dis.readByte()][][];
			map.chunkSize[0] = dis.readByte();
			map.chunkSize[1] = dis.readByte();
			for (int cx = 0; cx < map.chunks.length; cx++) {
				for (int cy = 0; cy < map.chunks[cx].length; cy++) {
					// Example: 2 across, 3 down and chunks of 4 by 5 cells read 2*3*4 rows of 5
					// bytes, which is 120 cell bytes after the header.
					map.chunks[cx][cy] = new byte[map.chunkSize[0]][map.chunkSize[1]];
					for (int x = 0; x < map.chunkSize[0]; x++) {
						// Each readFully fills one column x of a chunk, chunkSize[1] bytes along
						// y.
						dis.readFully(map.chunks[cx][cy][x]);
					}
				}
			}
		} catch (IOException e) {
		}
		return map;
	}

	/**
	 * Decodes the PNG that starts at offset in bytes with the colours of its PLTE chunk replaced by
	 * the RGB triples of palette. The chunk's CRC is computed anew.
	 */
	public Image decodeBar(byte[] bytes, int offset, byte[] palette) {
		// Working on a copy leaves the caller's array unchanged.
		byte[] png = new byte[bytes.length - offset];
		System.arraycopy(bytes, offset, png, 0, png.length);
		// Chunks follow the 8-byte signature: length, type, data, CRC of type and data.
		int pos = 8;
		while (pos + 8 <= png.length) {
			int length = readInt(png, pos);
			if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
				// At most length bytes are written, so a longer palette cannot spill into the CRC,
				// and a shorter one replaces only the first colours.
				System.arraycopy(palette, 0, png, pos + 8, Math.min(length, palette.length));
				int crc = 0xFFFFFFFF;
				// The CRC covers the type and the data, starting at pos + 4.
				for (int i = pos + 4; i < pos + 8 + length; i++) {
					crc = crcTable[(crc ^ png[i]) & 0xFF] ^ (crc >>> 8);
				}
				crc = ~crc;
				for (int i = 0; i < 4; i++) {
					// The CRC is written most significant byte first, as PNG stores its integers.
					png[pos + 8 + length + i] = (byte) (crc >>> (24 - 8 * i));
				}
				// Only the first PLTE chunk is changed; a PNG without one is decoded unchanged.
				break;
			}
			// The length counts only the data, so the next chunk starts 12 bytes further on: 4 for
			// length, 4 for type and 4 for CRC.
			pos += 12 + length;
		}
		return Image.createImage(png, 0, png.length);
	}

	static int readInt(byte[] b, int pos) {
		// Big-endian: the bytes 00 00 01 0D give 269.
		return (b[pos] & 0xFF) << 24 | (b[pos + 1] & 0xFF) << 16 | (b[pos + 2] & 0xFF) << 8 | (b[pos + 3] & 0xFF);
	}
}
