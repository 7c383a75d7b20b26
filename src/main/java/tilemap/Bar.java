/*
 * Draws single tiles out of a grid image for sprites, gauges and maps. drawTile finds a tile's
 * cell from its number and the column count, which it derives from the image width. It turns the
 * two flip flags into one Sprite transform and hands the cell to Graphics.drawRegion. paintFrame
 * and paintFill are thin wrappers for the parts of a gauge, and GameDisplay.loadBar fills the
 * fields.
 */
package tilemap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A tile set: an image cut into a grid of tileWidth x tileHeight tiles, numbered left to right,
 * then top to bottom.
 */
public class Bar {
	/** The image that holds the tiles. */
	public Image image = null;
	/** Size of one tile in the image. */
	public int tileWidth, tileHeight;
	/** Size of the sprite drawn with these tiles, used to place and hit-test it. */
	public int width, height;
	/** Who holds this tile set; null once it is let go. */
	public Object owner = null;

	/** Creates a tile set of the same sizes and image, whose setData does not touch this one. */
	public Bar duplicate() {
		// Only the reference to the image is copied, so both tile sets draw the same pixels until
		// one of them gets a new image through setData.
		Bar copied = new Bar();
		copied.image = image;
		copied.tileWidth = tileWidth;
		copied.tileHeight = tileHeight;
		copied.width = width;
		copied.height = height;
		copied.owner = owner;
		return copied;
	}

	/** Replaces the image of the tiles. */
	public void setData(Image image) {
		this.image = image;
	}

	/**
	 * Draws without clipping to the cell.
	 */
	public void drawTile(Graphics g, int tile, int x, int y, boolean flipH, boolean flipV) {
		drawTile(g, tile, x, y, flipH, flipV, false);
	}

	/**
	 * Draws one tile with its top-left at x, y. With clip set, the drawing is also kept inside the
	 * tile's cell, and the clip is restored afterwards.
	 */
	public void drawTile(Graphics g, int tile, int x, int y, boolean flipH, boolean flipV, boolean clip) {
		// Tile numbers run row by row. With a 64 px wide image and 16 px tiles there are 4
		// columns, so tile 6 is read from column 2, row 1, at source 32, 16.
		int columns = image.getWidth() / tileWidth;
		int transform = Sprite.TRANS_NONE;
		// Both flips together equal a half turn, so that case takes TRANS_ROT180 rather than a
		// mirror transform.
		if (flipH && flipV) {
			transform = Sprite.TRANS_ROT180;
		} else if (flipH) {
			transform = Sprite.TRANS_MIRROR;
		} else if (flipV) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		}

		int clipX = g.getClipX(), clipY = g.getClipY();
		int clipW = g.getClipWidth(), clipH = g.getClipHeight();
		if (clip) {
			g.clipRect(x, y, tileWidth, tileHeight);
		}
		g.drawRegion(image, (tile % columns) * tileWidth, (tile / columns) * tileHeight,
				tileWidth, tileHeight, transform, x, y, Graphics.LEFT | Graphics.TOP);
		if (clip) {
			g.setClip(clipX, clipY, clipW, clipH);
		}
	}

	/** Draws a tile as a frame, such as the border of a gauge. */
	public void paintFrame(Graphics g, int tile, int x, int y, boolean flipH, boolean flipV) {
		drawTile(g, tile, x, y, flipH, flipV);
	}

	/** Draws a tile inside the given clip, such as the filled part of a gauge; the clip stays set. */
	public void paintFill(Graphics g, int tile, int x, int y, boolean flipH, boolean flipV,
			int clipX, int clipY, int clipW, int clipH) {
		g.setClip(clipX, clipY, clipW, clipH);
		drawTile(g, tile, x, y, flipH, flipV);
	}
}
