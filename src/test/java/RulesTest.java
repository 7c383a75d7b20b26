/*
 * Checks the game's core rules inside one launched game: key mapping, the ranking table, tile map
 * lookup and scrolling, tile animations, the fixed-point sine, angle and root helpers, palette
 * recolouring and hit boxes. launch fills the static host and game once. Every test then shares
 * and changes that one game, so the test that adds sprites removes them itself. The helpers build
 * fixtures in which each tile has its own colour, so painted pixel arrays can be compared exactly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import tilemap.Bar;
import tilemap.TileAnimation;
import tilemap.TileMapView;

/** The rules that the jobs rest on, run in one launched FAMIDlet with the sprites of /1.bin loaded. */
public class RulesTest {
	static GameHost host;
	static GameCanvas game;

	@BeforeClass
	public static void launch() throws Exception {
		host = GameHost.start();
		game = host.game;
		host.toMainMenu();
		// The palette and hit-box tests rely on /1.bin and the enemy animations being loaded here,
		// once, before any test runs.
		game.display.loadData("/1.bin");
		game.loadEnemyAnimations();
		game.map = new TileMapView();
	}

	@Test
	public void keysMapToGameActionsAndHeldDirections() throws Exception {
		// Arrows and the digits 2, 8, 4 and 6 give directions, -5 and 5 give FIRE, and the soft
		// keys -6 and -7 give 1024 and 1025; any other code, such as '1' or 0, comes back
		// unchanged.
		int[][] codes = { { -1, Canvas.UP }, { '2', Canvas.UP }, { -2, Canvas.DOWN }, { '8', Canvas.DOWN },
				{ -3, Canvas.LEFT }, { '4', Canvas.LEFT }, { -4, Canvas.RIGHT }, { '6', Canvas.RIGHT },
				{ -5, Canvas.FIRE }, { '5', Canvas.FIRE }, { -6, 1024 }, { -7, 1025 }, { '1', '1' }, { 0, 0 } };
		for (int i = 0; i < codes.length; i++) {
			assertEquals(codes[i][1], game.mapKeyCode(codes[i][0]));
		}

		// While '4' is held, keyCode keeps the mapped LEFT, not '4'. A key with no direction
		// clears keyDirection and keeps its own code, and a release clears keyCode to 0.
		host.hold('4');
		host.step(1);
		assertEquals(Canvas.LEFT, game.display.keyDirection);
		assertEquals("a press is seen by one update", 0, game.display.keyAction);
		host.step(1);
		assertEquals("held", Canvas.LEFT, game.display.keyCode);
		host.release('4');
		host.hold('1');
		host.step(1);
		assertEquals(0, game.display.keyDirection);
		assertEquals('1', game.display.keyCode);
		host.release('1');
		host.step(1);
		assertEquals(0, game.display.keyCode);
	}

	@Test
	public void scoresRankInOrderAndArePadded() {
		game.loadRanks();
		// Among the defaults, which run from 10000 down to 1000, a new 9000 goes above the old
		// one, which moves to index 2, and 1000 drops off the end.
		assertEquals("a tie goes above", 1, game.insertScore(9000));
		assertEquals(9000, game.rankScores[2]);
		assertEquals("the last falls off", 2000, game.rankScores[9]);
		assertEquals(-1, game.insertScore(1999));
		assertEquals(0, game.insertScore(123456));

		// Entries start at index 2. After 123456 goes in first, the tenth score is 3000, padded
		// with zeros to the six digits of the top score; padLeft also cuts a longer string from
		// the left down to the width.
		String[] ranks = game.buildRankList();
		assertEquals("排行榜", ranks[0]);
		assertEquals("01    123456", ranks[2]);
		assertEquals("saved, and padded to the top score", "10    003000", ranks[11]);
		assertEquals("23", game.padLeft("123", 2, "0"));
	}

	/** A tile set of n tiles of 16 px, tile i filled with colour i * 0x102030 + 0x0F0F0F. */
	static Bar tiles(int n) {
		// Tile i sits at x = 16 * i. For up to 7 tiles no colour reaches 0x1000000 and none is
		// white, the fill of a new mutable image, so a wrong or undrawn tile shows.
		Image image = Image.createImage(16 * n, 16);
		Graphics g = image.getGraphics();
		for (int i = 0; i < n; i++) {
			g.setColor(i * 0x102030 + 0x0F0F0F);
			g.fillRect(i * 16, 0, 16, 16);
		}
		Bar bar = new Bar();
		bar.setData(image);
		bar.tileWidth = bar.tileHeight = bar.width = bar.height = 16;
		return bar;
	}

	/** A 6 x 8 map in chunks of 3 x 4, cell x, y holding (x + 6 * y) % 7, with a 40 x 40 view. */
	static TileMapView map(boolean wrapping) {
		TileMapView map = new TileMapView();
		map.chunkSize = new int[] { 3, 4 };
		// For example, cell 4, 1 sits in chunk 1, 0 at position 1, 1 and holds (4 + 6) % 7 = 3.
		map.chunks = new byte[2][2][3][4];
		for (int x = 0; x < 6; x++) {
			for (int y = 0; y < 8; y++) {
				map.chunks[x / 3][y / 4][x % 3][y % 4] = (byte) ((x + 6 * y) % 7);
			}
		}
		map.wrapping = wrapping;
		map.setup(tiles(7), null, 0, 0, 40, 40);
		return map;
	}

	static int[] paint(TileMapView map) {
		Image image = Image.createImage(40, 40);
		map.paint(image.getGraphics());
		int[] rgb = new int[40 * 40];
		image.getRGB(rgb, 0, 40, 0, 0, 40, 40);
		return rgb;
	}

	@Test
	public void mapCellsAndScrollingMatchAFullRedraw() {
		TileMapView map = map(false);
		assertEquals(96, map.mapPixelSize[0]);
		assertEquals((4 + 6 * 1) % 7, map.getCell(4, 1));
		assertEquals(-1, map.getCell(-1, 0));
		assertEquals(-1, map.getCell(0, 8));
		assertEquals(map(true).getCell(5, 7), map(true).getCell(-1, -1));
		// Pixels round down to cells, not toward zero: -5 / 16 gives -1 rather than 0.
		assertArrayEquals(new int[] { -1, 1 }, map.pixelToCell(-5, 20));
		assertArrayEquals(new int[] { -1, -2 }, map.pixelToCell(-16, -32));

		// At each point of the path, the scrolled map must paint the same pixels as a new map
		// redrawn there, so scrolling must leave no stale tiles.
		int[][] path = { { 20, 20 }, { 29, 37 }, { 50, 70 }, { 45, 60 }, { 20, 20 }, { 80, 100 } };
		map.redraw(path[0]);
		for (int i = 1; i < path.length; i++) {
			map.scrollTo(path[i]);
			TileMapView fresh = map(false);
			fresh.redraw(path[i]);
			assertArrayEquals("scrolled to " + path[i][0] + "," + path[i][1], paint(fresh), paint(map));
		}

		int old = map.getCell(4, 5);
		assertEquals(old, map.setCell(4, 5, 6, true));
		assertEquals(6, map.getCell(4, 5));
		TileMapView fresh = map(false);
		fresh.setCell(4, 5, 6, true);
		fresh.redraw(path[path.length - 1]);
		assertArrayEquals("the set cell is redrawn", paint(fresh), paint(map));
	}

	@Test
	public void animationsAdvanceLoopFinishAndMirror() {
		TileAnimation animation = new TileAnimation();
		// Byte 0 is the delay, byte 1 the tile and byte 4 the mirror flag. A delay of 1 keeps
		// frame 0 for two advances, and frame 1, with delay 0, lasts one.
		animation.frames = new byte[][][] { { { 1, 0, 0, 0, 0 }, { 0, 1, 0, 0, 1 } } };
		animation.tileSet = tiles(2);
		animation.advance();
		assertEquals(0, animation.frame);
		animation.advance();
		assertEquals("a delay of 1 holds the frame two ticks", 1, animation.frame);
		animation.advance();
		assertEquals("looping", 0, animation.frame);

		// Without looping, the sequence stops on its last frame, 1, which is why the mirror check
		// below edits frame 1.
		animation.start(0, false);
		for (int i = 0; i < 5; i++) {
			animation.advance();
		}
		assertTrue(animation.finished);
		assertEquals(1, animation.frame);

		// A tile that is half one colour, half another, drawn as is and mirrored.
		Image image = Image.createImage(16, 16);
		Graphics g = image.getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 8, 16);
		g.setColor(0x0000FF);
		g.fillRect(8, 0, 8, 16);
		animation.tileSet.setData(image);
		animation.frames[0][1][1] = 0;
		int[] drawn = new int[2];
		Image screen = Image.createImage(16, 16);
		animation.draw(screen.getGraphics(), 0, 0);
		screen.getRGB(drawn, 0, 2, 0, 0, 2, 1);
		assertEquals("mirrored", 0x0000FF, drawn[0] & 0xFFFFFF);
		animation.frames[0][1][4] = 0;
		animation.draw(screen.getGraphics(), 0, 0);
		screen.getRGB(drawn, 0, 2, 0, 0, 2, 1);
		assertEquals(0xFF0000, drawn[0] & 0xFFFFFF);
	}

	@Test
	public void sineTableAnglesAndRoots() {
		// Angles are in degrees and results are scaled by 1024; -90 and 450 are brought into
		// 0..359 first.
		int[][] sines = { { 30, 512 }, { 150, 512 }, { 210, -512 }, { -90, -1024 }, { 450, 1024 }, { 0, 0 } };
		for (int i = 0; i < sines.length; i++) {
			assertEquals(sines[i][1], GameCanvas.sin(sines[i][0]));
		}
		assertEquals(1024, GameCanvas.cos(0));
		assertEquals(-1024, GameCanvas.cos(180));
		// The angle of dx, dy is measured from the x axis toward y, from 0 to 359. For 3, 4 it is
		// about 53.13, giving 53, and the other quadrants give 127, 233 and 307.
		assertEquals(53, Bullet.computeAngle(3, 4));
		assertEquals(127, Bullet.computeAngle(-3, 4));
		assertEquals(233, Bullet.computeAngle(-3, -4));
		assertEquals(307, Bullet.computeAngle(3, -4));
		// The root rounds down, and a negative input gives 0.
		assertEquals(7, GameCanvas.isqrt(50));
		assertEquals(100, GameCanvas.isqrt(10000));
		assertEquals(0, GameCanvas.isqrt(-4));
	}

	@Test
	public void paletteSwapRecoloursACopyOnly() {
		// Each getAnimation call gives a new object, and the recoloured animation is a separate
		// copy, so the loaded one keeps its red.
		TileAnimation plain = game.display.getAnimation("aniEnemy_1");
		TileAnimation recoloured = game.loadAnim("aniEnemy_1", "obj_e001.png", 0);
		int[] rgb = new int[1];
		recoloured.tileSet.image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		// Pixels use palette entry 1, which row 0 of palettes makes 30, 30, 30.
		assertEquals(0x1E1E1E, rgb[0] & 0xFFFFFF);
		plain.tileSet.image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		assertEquals(0xDC2828, rgb[0] & 0xFFFFFF);
		assertNotSame(plain, game.display.getAnimation("aniEnemy_1"));
		assertEquals(plain.tileSet.width, recoloured.tileSet.width);
	}

	@Test
	public void hitBoxesTouchingCollideAndShotsHurtEnemies() {
		game.player = new Player();
		game.player.load();
		Enemy enemy = Enemy.create(1, 1);
		enemy.setPosition(40 << 16, 40 << 16);
		// The enemy's box runs 8..24 and a player shot's 0..8.
		Bullet shot = Bullet.spawnStraight(0, 40 << 16, 64 << 16);
		// The enemy spans 48..64 and the shot spans x 40..48 and y 64..72, so boxes that only
		// share an edge collide. At x 39 the shot reaches only 47 and misses.
		assertTrue(shot.collidesWith(enemy));
		shot.setPosition(39 << 16, 64 << 16);
		assertFalse(shot.collidesWith(enemy));

		shot.setPosition(40 << 16, 80 << 16);
		shot.update();
		assertEquals("moved 16 px up onto the enemy", 100 - 80, enemy.health);
		assertEquals(1, enemy.animation.sequence);
		assertTrue(game.removedSprites.contains(shot));
		// The hit look lasts at most 21 enemy updates.
		for (int i = 0; i < 21; i++) {
			enemy.update();
		}
		assertEquals("the hit look ends", 0, enemy.animation.sequence);
		// Other tests share this game in no fixed order, so the sprites made here are removed.
		game.removeSprites();
		game.enemies.removeAllElements();
		game.bullets.removeAllElements();
	}
}
