package tilemap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders a chunked tile map into an off-screen buffer one tile larger than the viewport,
 * and scrolls that buffer by shifting its contents and redrawing only the uncovered tile strips.
 */
public class TileMapView {
	/** Top-left of the viewport on the screen. */
	public int[] viewport = new int[2];
	/** Size of the viewport. */
	public int[] viewSize = new int[2];
	/** Size of the buffer. */
	public int[] bufferSize = new int[2];
	/** Is the map wrapping? (I.e., essentially: infinite?) */
	public boolean wrapping = false;
	/** Top-left of the viewport in map pixels. */
	public int[] bufferOffset = new int[2];
	
	/** The last position that the screen was scrolled or redrawn to, relative to the map. */
	public int targetPosition[] = new int[2];

	/** Top-left of the buffer in map pixels, aligned to tile boundaries. */
	public int[] bufferOrigin = new int[2];
	
	/** A convenience descriptor for whatever is being rendered with the map. */
	public String caption = "";
	/** A special string for use with any generic purpose. */
	public String tag = "";
	/** Description of the map. */
	public String description = "";
	/** Have issues other than the raw data been fully set up? */
	public boolean ready = false;
	/** The tileset used for this map. */
	public Bar tiles = null;
	public Bar secondaryTiles = null;
	/** Size of entire map in pixels. */
	public int[] mapPixelSize = new int[2];
	/** Size of entire map in tiles (computed in setup()). */
	public int[] mapSize = new int[2];
	/** Size of memory chunks in tiles. */
	public int[] chunkSize = new int[2];
	/** The map data. */
	public byte[][][][] chunks = null;
	/** The background color to use for areas not filled in by the map graphics. */
	public int backgroundColor = 0x000000;

	Image buffer = null, scrollBuffer = null; 
	boolean fastScroll = false;
	
	/** Drops the references to the buffers and map data. */
	public void release() {
		buffer = null;
		scrollBuffer = null;
		chunks = null;
		chunkSize = null;
		bufferOrigin = null;
		description = null;
		targetPosition = null;
		tiles = null;
	}
	
	/** Sets the buffer and viewport values based on a particular view into a tilemap. */
	public void setup(Bar tiles, Bar secondaryTiles, int x, int y, int w, int h) {
		this.tiles = tiles;
		this.secondaryTiles = secondaryTiles;
		this.viewport[0] = x; this.viewport[1] = y;
		this.viewSize[0] = w; this.viewSize[1] = h;
		
		//Determine the buffer size based on how many tiles will be drawn, not the size of the map
		int numTilesAcross = (w / tiles.tileWidth) + (((w % tiles.tileWidth) == 0)?1:2);
		int numTilesDown = (h / tiles.tileHeight) + (((h % tiles.tileHeight) == 0)?1:2);
		// The view can begin partway into a tile, so it may touch one more tile than it holds. For
		// example, w 100 with 16-pixel tiles gives 6 + 2 = 8 tiles (128 pixels), while w 96 gives
		// 7 tiles (112 pixels).
		bufferSize[0] = numTilesAcross * tiles.tileWidth;
		bufferSize[1] = numTilesDown * tiles.tileHeight;
		
		//Create the buffer now that its size is known.
		buffer = Image.createImage(bufferSize[0], bufferSize[1]);
		bufferOrigin = new int[] { 0, 0 };
		
		//Determine the map sizes.
		mapSize[0] = chunks.length * chunkSize[0];
		// chunks is indexed [chunkX][chunkY], and chunks and chunkSize must be assigned before
		// setup.
		mapSize[1] = chunks[0].length * chunkSize[1];
		mapPixelSize[0] = mapSize[0] * tiles.tileWidth;
		mapPixelSize[1] = mapSize[1] * tiles.tileHeight;
		
		// scrollBuffer is only used by the copy-then-shift path in scrollTo.
		if (!fastScroll)
			scrollBuffer = Image.createImage(bufferSize[0], bufferSize[1]);
	}


	/** Paints the map from the buffer. */
	public void paint(Graphics g) {
		if (tiles == null)
			return;
		
		g.setClip(viewport[0], viewport[1], viewSize[0], viewSize[1]);
		// bufferOrigin is the tile-aligned floor of bufferOffset, so the buffer starts up to one
		// tile above and left of the view. With an offset of 37 and 16-pixel tiles, the origin is
		// 32 and the image is drawn 5 pixels left of the viewport.
		g.drawImage(buffer, bufferOrigin[0] - bufferOffset[0] + viewport[0], bufferOrigin[1] - bufferOffset[1] + viewport[1], Graphics.LEFT | Graphics.TOP);
	}
	
	/** Centers the viewport on the target position. Accepts negative and positive values.
	 * Unless the map is wrapping, the result is clamped to the bounds of the map.
	 * @param s Target position in map pixels.
	 */
	void centerOn(int[] s) {
		targetPosition[0] = s[0]; targetPosition[1] = s[1];
		
		//Calculate the top-left requested for the view.
		bufferOffset[0] = s[0] - (viewSize[0] / 2);
		bufferOffset[1] = s[1] - (viewSize[1] / 2);
		
		//Clamp it to the actual bounds of the map.
		if (!wrapping) { 
			// When the map is smaller than the view the upper bound is negative, and clamp then
			// pins the offset to 0.
			bufferOffset[0] = clamp(bufferOffset[0], 0, mapPixelSize[0] - viewSize[0]);
			bufferOffset[1] = clamp(bufferOffset[1], 0, mapPixelSize[1] - viewSize[1]);
		}
	}
	
	/** Redraws entire internal image and aligns the buffer to the target position. */
	public void redraw(int[] s) {
		// The order matters: centerOn sets bufferOffset, alignOrigin derives bufferOrigin from it,
		// and redrawRegion reads bufferOrigin.
		centerOn(s);
		
		alignOrigin();
		Graphics g = buffer.getGraphics();

		g.setColor(backgroundColor);
		g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
		
		redrawRegion(0, 0, bufferSize[0] / tiles.tileWidth, bufferSize[1] / tiles.tileHeight);
	}
	
	/** Converts a position on the map to a position on the screen, even if it is off-screen.
	 * @param s The map position to convert.
	 * @return The position on the screen.*/  
	public int[] toScreen(int[] s) {
		return new int[] { s[0] - bufferOffset[0] + viewport[0], s[1] - bufferOffset[1] + viewport[1] };
	}
	
	/** Shifts the buffer to a new location and calls redrawRegion() for the tiles that were uncovered.
	 * Can accept negative and positive coordinates.
	 * @param s Target position in map pixels.*/
	public void scrollTo(int[] s) { 
		//Anything ever happen?
		if (s[0] == targetPosition[0] && s[1] == targetPosition[1]) {
			// The comparison is against the requested position, not the clamped offset.
			return;
		}

		centerOn(s);

		//Tile under the top-left of the view
		int onscreenTileX = bufferOffset[0] / tiles.tileWidth;
		// Integer division truncates toward zero; the decrement moves negative offsets to the tile
		// on their left. For example, -5 with 16-pixel tiles gives tile -1, not 0.
		if (bufferOffset[0] < 0 && bufferOffset[0] % tiles.tileWidth != 0) onscreenTileX--;
		
		int onscreenTileY = bufferOffset[1] / tiles.tileHeight;
		if (bufferOffset[1] < 0 && bufferOffset[1] % tiles.tileHeight != 0) onscreenTileY--;
		
		int bufferTileOffsetX = bufferOrigin[0]  / tiles.tileWidth;
		int bufferTileOffsetY = bufferOrigin[1] / tiles.tileHeight;
		
		int deltaX = onscreenTileX - bufferTileOffsetX;
		int deltaY = onscreenTileY - bufferTileOffsetY;
		
		boolean needsRedraw = false; //the jump is larger than the buffer	
		
		// redrawRegion reads bufferOrigin to map buffer tiles to map cells, so the origin must be
		// updated before the strips are drawn.
		bufferOrigin[0] = onscreenTileX * tiles.tileWidth;
		// The vertical origin is still the old one here, so the new column strip is drawn at the
		// old rows and then carried along by the vertical shift below.
		if (deltaX != 0) {
			// First: can we do a smooth redraw at all?
			if (Math.abs(deltaX * tiles.tileWidth) > buffer.getWidth()) {
				needsRedraw = true;
			} else {
				if (fastScroll) {
					//Shift the buffer onto itself one tile column at a time.
					Graphics g = buffer.getGraphics();

					// Only the columns that stay visible are copied. For example, 8 columns with
					// deltaX 2 gives 6 rounds.
					int numRounds = (bufferSize[0] / tiles.tileWidth) - Math.abs(deltaX);
					int currOffset = 0;
					// For a negative deltaX the content moves right, so copying starts at the
					// rightmost surviving column and walks left; each source column is read before
					// it is overwritten. A positive deltaX walks left to right for the same
					// reason.
					if (deltaX < 0)
						currOffset = bufferSize[0] - tiles.tileWidth;
					int strideWidth = tiles.tileWidth;
					if (deltaX < 0)
						strideWidth *= -1;
					// For example, deltaX 2 with 16-pixel tiles draws the image at -32, so the
					// column at 32 lands at 0.
					int jumpAmount = 0 - (deltaX * tiles.tileWidth);

					for (int i = 0; i < numRounds; i++) { 
						// Clipping to one destination column keeps each draw from touching columns
						// not yet read.
						g.setClip(currOffset, 0, tiles.tileWidth, bufferSize[1]);
						g.drawImage(buffer, jumpAmount, 0, Graphics.LEFT | Graphics.TOP);
						currOffset += strideWidth;
					}
					
				} else {
					//Copy the existing buffer, then draw it back shifted.
					Graphics g = scrollBuffer.getGraphics();
					// The copy into scrollBuffer gives an unchanged source, because source and
					// destination overlap when shifting the buffer onto itself.
					g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
					g = buffer.getGraphics();
					g.setClip(0, 0, bufferSize[0], bufferSize[1]);
					g.drawImage(scrollBuffer, 0 - (deltaX * tiles.tileWidth), 0, Graphics.LEFT | Graphics.TOP);
				}

				if (deltaX < 0) {
					redrawRegion(
						0, 0, 
						0 - deltaX, //one or two tiles wide
						bufferSize[1] / tiles.tileHeight
					);
				} else { 
					redrawRegion(
						bufferSize[0] / tiles.tileWidth - deltaX, 0, 
						deltaX, //one or two tiles wide
						bufferSize[1] / tiles.tileHeight
					);
				}
			}
		}
		
		bufferOrigin[1] = onscreenTileY * tiles.tileHeight;
		if (deltaY != 0) {
			if (Math.abs(deltaY * tiles.tileHeight) > buffer.getHeight()) {
				needsRedraw = true;
			} else {
				if (fastScroll) {
					//Shift the buffer onto itself one tile row at a time.
					Graphics g = buffer.getGraphics();

					int numRounds = (bufferSize[1] / tiles.tileHeight) - Math.abs(deltaY);
					int currOffset = 0;
					if (deltaY < 0)
						currOffset = bufferSize[1] - tiles.tileHeight;
					int strideWidth = tiles.tileHeight;
					if (deltaY < 0)
						strideWidth *= -1;
					int jumpAmount = 0 - (deltaY * tiles.tileHeight);

					for (int i = 0; i < numRounds; i++) { 
						g.setClip(0, currOffset, bufferSize[0], tiles.tileHeight);
						g.drawImage(buffer, 0, jumpAmount, Graphics.LEFT | Graphics.TOP);
						currOffset += strideWidth;
					}
					
				} else {
					//Copy the existing buffer, then draw it back shifted.
					Graphics g = scrollBuffer.getGraphics();
					g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
					g = buffer.getGraphics();
					g.setClip(0, 0, bufferSize[0], bufferSize[1]);
					g.drawImage(scrollBuffer, 0, 0 - (deltaY * tiles.tileHeight), Graphics.LEFT | Graphics.TOP);
				}

				if (deltaY < 0) {
					redrawRegion(
						0,
						0,
						bufferSize[0] / tiles.tileWidth, //entire width
						0 - deltaY //one or two tiles tall
					);
				} else { 
					//Only the bottom strip needs to be drawn
					redrawRegion(
						0,
						bufferSize[1] / tiles.tileHeight - deltaY, //bottom
						bufferSize[0] / tiles.tileWidth, //entire width
						deltaY //one or two tiles tall
					);
				}
			}
		}
		
		// This runs after both origins are final, so it replaces any strip drawn for the other
		// axis.
		if (needsRedraw) {
			redrawRegion(
				0, 0,
				bufferSize[0] / tiles.tileWidth, bufferSize[1] / tiles.tileHeight
			);
		}
	}

	
	/** Returns a cell of the current map data.
	 * @param x X of the cell.
	 * @param y Y of the cell
	 * @return The cell data, or -1 if there is none.
	 */
	public int getCell(int x, int y) { 
		if (!wrapping && (x < 0 || y < 0 || x >= mapSize[0] || y >= mapSize[1])) {
			return -1;
		}
		// Java's % keeps the sign of x, so -3 on a 10-wide map stays -3 here and becomes 7 on the
		// next line.
		x %= mapSize[0]; y %= mapSize[1];

		//handle negative indices
		x = (x + mapSize[0]) % mapSize[0]; y = (y + mapSize[1]) % mapSize[1];

		// For example, x 20 with chunks 8 tiles wide is chunk 2, local cell 4.
		int cx = (x / chunkSize[0]), cy = (y / chunkSize[1]);
		x %= chunkSize[0]; y %= chunkSize[1];
		
		// An unallocated chunk reads as empty and is painted with the background color.
		if (chunks[cx][cy] == null) {
			return -1;
		}
		
		// The byte is sign-extended, so stored values 128 to 255 come back negative, and 255 reads
		// as -1.
		return chunks[cx][cy][x][y];
	}

	/** Converts a pixel location to a cell.
	 * @param x The pixel x to convert.
	 * @param y The pixel y to convert.
	 * @return The cell where the pixel lies.
	 */
	public int[] pixelToCell(int x, int y) {
		int[] ret = new int[2];
		ret[0] = x / tiles.tileWidth;
		ret[1] = y / tiles.tileHeight;
		
		// Same floor adjustment as in scrollTo for negative pixels.
		if (x < 0 && x % tiles.tileWidth != 0)
			ret[0]--;
		if (y < 0 && y % tiles.tileHeight != 0)
			ret[1]--;

		return ret;
	}
	
	/** Converts a cell to a pixel location.  Simple convenience method.
	 * @param x The cell x to convert.
	 * @param y The cell y to convert.
	 * @return The position of the upper-left corner of the tile at the cell's location.
	 */
	public int[] cellToPixel(int x, int y) {
		int[] ret = new int[2];
		
		ret[0] = x * tiles.tileWidth;
		ret[1] = y * tiles.tileHeight;
		
		return ret;
	}
	/** Aligns bufferOrigin to the tile under the top-left of the view.
	 */
	void alignOrigin() {
		int x, y;
		x = bufferOffset[0] / tiles.tileWidth;
		if (bufferOffset[0] < 0 && bufferOffset[0] % tiles.tileWidth != 0) x--; 
		bufferOrigin[0] = x * tiles.tileWidth;
		
		y = bufferOffset[1] / tiles.tileHeight;
		if (bufferOffset[1] < 0 && bufferOffset[1] % tiles.tileHeight != 0) y--; 
		bufferOrigin[1] = y * tiles.tileHeight;
	}
	
	int clamp(int amount, int min, int max) {
		//The range may be empty when the map is smaller than the view
		if (max < min)
			max = min;
			
		if (amount < min)
			amount = min;
		else if (amount > max)
			amount = max;
		return amount;
	}
	
	/** Sets a cell of the map and redraws it if it lies in the buffer.
	 * @param x The x-position of the cell to change.
	 * @param y The y-position of the cell to change.
	 * @param cell The value to set the position to.
	 * @param redraw Whether to set and draw the cell (set to false if you are only concerned with return value).
	 * @return The old cell value, or -1 if there is no such cell.
	 */
	public int setCell(int x, int y, int cell, boolean redraw) {
		if (!wrapping && (x < 0 || y < 0 || x >= mapSize[0] || y >= mapSize[1])) {
			return -1;
		}

		int bufferTileOffsetX = bufferOrigin[0]  / tiles.tileWidth;
		int bufferTileOffsetY = bufferOrigin[1] / tiles.tileHeight;
		
		int bufferX = x - bufferTileOffsetX; int bufferY = y - bufferTileOffsetY;
		
		int absX = x % mapSize[0]; int absY = y % mapSize[1];
		//handle negative indices
		absX = (absX + mapSize[0]) % mapSize[0]; absY = (absY + mapSize[1]) % mapSize[1];

		int cx = (absX / chunkSize[0]), cy = (absY / chunkSize[1]);
		absX %= chunkSize[0]; absY %= chunkSize[1];
		
		if (chunks[cx][cy] == null) {
			return -1;
		}

		int oldCell = chunks[cx][cy][absX][absY];
		// With redraw false the cell is only read, not written.
		if (redraw == false)
			return oldCell;

		// Only the low 8 bits of cell are stored.
		chunks[cx][cy][absX][absY] = (byte)cell;

		// Cells outside the buffer are stored but not drawn; they are drawn when scrolled into
		// view.
		if (bufferX < 0 || bufferY < 0)
			return oldCell;
		
		if (bufferX >= bufferSize[0] / tiles.tileWidth)
			return oldCell;
		
		if (bufferY >= bufferSize[1] / tiles.tileHeight) 
			return oldCell;
		
		this.redrawRegion(bufferX, bufferY, 1, 1);

		return oldCell;
	}
/** Rewrite a portion of the buffer, starting at an internal tile location and going by tile width/height
	  * (NOT in pixels).
	  * @param x The origin x to draw.
	  * @param y The origin y to draw.
	  * @param w The width (not in pixels) to draw.
	  * @param h The height (not in pixels) to draw.
	  */
	 public void redrawRegion(int x, int y, int w, int h) {
		 Graphics g = buffer.getGraphics();
		 g.setColor(backgroundColor);
		 // The clip keeps the background fill and tiles from spilling into neighbouring tiles that
		 // are kept.
		 g.setClip(x * tiles.tileWidth, y * tiles.tileHeight, tiles.tileWidth * w, tiles.tileHeight * h);			

		 g.fillRect(x * tiles.tileWidth, y * tiles.tileHeight, tiles.tileWidth * w, tiles.tileHeight * h);			

			int bufferTileOffsetX = bufferOrigin[0]  / tiles.tileWidth;
			int bufferTileOffsetY = bufferOrigin[1] / tiles.tileHeight;
		
		 for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {
				 // Buffer tile plus origin tile gives the map cell.
				 int cell = getCell(i + x + bufferTileOffsetX, j + y + bufferTileOffsetY);
				 if (cell == -1) continue; //leave the background color
			 	tiles.drawTile(g, cell, (i + x) * tiles.tileWidth, (j + y) * tiles.tileHeight, false, false, true);
			 }
		 }
	 }	
}
