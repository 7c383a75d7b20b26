/*
 * Runs the whole game from one per-frame update and render pair. update remaps keys, then
 * dispatches on phase: 0 title, 1 and 3 stage transitions, 2 play, 50 pause, 100 game over. Inside
 * a stage it also dispatches on gameState: name card, curtain, fly-in, play, result. render draws
 * whatever those states currently describe. Slow loading is split into small steps keyed by
 * screenState and loadState, so each frame does only a little work. Sprites sit in shared vectors,
 * and removals queued in removedSprites are applied after every update pass. The menus all share
 * menuIndex, menuX, menuY, halfHeight and menuAnimState; updateMenu animates them and drawMenu
 * draws them.
 */
import tilemap.BaseCanvas;
import tilemap.Bar;
import tilemap.GameDisplay;
import tilemap.TileAnimation;
import tilemap.TileMapView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends BaseCanvas {

	/**
	 * Quarter-wave sine table with 91 entries, one per degree from 0 to 90, scaled so that 1024
	 * means 1.0; for example sinTable[30] is 512. sin and cos mirror it to cover the full circle.
	 */
	static short[] sinTable = { 0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178,
			195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400,
			416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602,
			616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773,
			784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904,
			912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989,
			994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022,
			1023, 1023, 1024, 1024 };

	/**
	 * Current stage, 0 to 2. It indexes stageNames, picks the map file "/m" + stage + ".bin" and
	 * music track stage + 1, and updateResult advances it modulo 3.
	 */
	public byte stage;

	public TileMapView map;
	// camera scroll speed, 16.16 fixed point
	public int scrollSpeed;

	/**
	 * Vectors for the level are rebuilt by initLists and emptied by releaseLevel; render paints
	 * bullets first, then enemies, then sprites, so later lists appear on top.
	 */
	public Vector sprites;
	public Vector bullets;
	public Vector enemies;
	/**
	 * Sprites queued for removal; removeSprites drops them from whichever list holds them after
	 * all update passes finish.
	 */
	public Vector removedSprites;
	public Player player;
	/**
	 * Enemy type for the next wave, used as an index into Enemy.healthTable and the enemyAnims
	 * slots. Stage 0 rolls 1 to 3, stage 1 rolls 4 to 6 and stage 2 rolls 7 or 8.
	 */
	public int enemyType = 1;
	public int spawnPattern = 1;
	/**
	 * Incremented on every spawnEnemies call that gets past the boss checks; a wave spawns only
	 * when the old value is a multiple of 45.
	 */
	public int spawnTimer;
	public Random random;

	/**
	 * Doubles as the step key of updateLoading and as the percentage drawLoading shows, so its
	 * steps 0, 5, 10, 15, 20, 50, 70 and 100 also move the bar.
	 */
	public int loadState = 0;
	/**
	 * Starts at 200 so the logo sequence runs first. The states are 200 load logos, 201 and 202
	 * show them, 203 free them, 0 load the title, 1 press any key, 2 main menu, 50 rank list and
	 * 100 level loading.
	 */
	public int screenState = 200;
	public int gameState = 0;
	/**
	 * While true, render draws only the loading bar and skips every other screen.
	 */
	public boolean loading = false;
	public int targetY;
	public int menuX;
	public int menuY;
	public int lineHeight;
	public int menuIndex;
	/**
	 * Half the height of the black menu band centred on the screen; updateMenu grows or shrinks it
	 * by 4 pixels per frame.
	 */
	public int halfHeight;
	/**
	 * Menu animation step: 2 opening, 3 waiting for input, 4 and 5 scrolling one row, 6 closing.
	 */
	public int menuAnimState;

	/**
	 * Counts frames in gameState 0 and 1; each phase lasts 21 ticks, and drawGameState opens the
	 * curtain 4 pixels per tick on each side.
	 */
	public int transitionTimer = 0;
	/**
	 * Raised only while scrollSpeed is 0, that is once the map has stopped scrolling. In stage 0
	 * it ends the stage once it reaches 20 and no enemies are left.
	 */
	public int spawnCount = 0;

	/**
	 * Result sequence: 0 start flying off, 1 flying, 2 curtain closing, 3 score table, 4 loading
	 * the next stage.
	 */
	public int resultState = 0;
	public int resultTimer = 0;

	public Sprite boss;

	public boolean bossExists = false;

	/**
	 * Allocated per stage in updateLoading and set to null when a game ends.
	 */
	public int[] killCounts;

	public int totalScore = 0;
	public TileAnimation[] enemyAnims;
	public TileAnimation bulletAnim;
	public TileAnimation[] bulletAnims;
	public TileAnimation itemAnim;
	Font font;
	public Image livesImg;
	public Bar slotLeft;
	public Bar slotMiddle;

	Image[] logoImgs;
	int logoTicks;

	Image titleImg;

	int[] rankScores;
	String[] ranks;
	/**
	 * Rank slot to draw in red on the rank list, as returned by insertScore; -1 marks none. The
	 * drawn list has two header lines, so slot n is item n + 2.
	 */
	int highlightIndex = -1;
	/**
	 * Set while the warning band is shown in play; while it holds, the pause key is ignored,
	 * because both use the same menu fields.
	 */
	boolean warning = false;
	/**
	 * Static so that static drawing helpers such as fillCircle can clip to the screen.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static String[] stageNames = { "云之界郊外", "彩虹通道", "云彩之塔" };

	/**
	 * Colour tables passed to display.decodeBar; loadAnim picks a row by its paletteRow argument,
	 * and loadEnemyAnimations uses rows 0 to 5.
	 */
	public static final byte[][] palettes = {
			{ 0, 0, 0, 30, 30, 30, 14, 52, 25, 54, 54, 54, -88, 0, 68, 60, 60,
					60, 28, 106, 50, -6, 0, 72, 39, 123, 43, 89, 89, 89, -3, 0,
					-117, 108, 108, 108, 59, -62, 64, 78, -12, 86, -78, -78,
					-78, -73, -73, -73, -112, -24, 117, 118, -3, -128, -30,
					-30, -30, -35, -4, -47, -3, -3, -22, -1, -1, -1 },
			{ 0, 0, 0, 72, 11, 3, 109, 0, 30, 0, 77, 63, -111, 22, 7, -91, 24,
					71, -37, 0, 60, 0, -101, 127, -2, 48, -112, -12, 71, 119,
					0, -67, -88, 32, -37, -35, 0, -2, -1, -10, -112, -66, 23,
					-3, -20, -2, -114, -17, 46, -2, -1, 64, -2, -1, 120, -14,
					-8, -3, -59, -16, -16, -2, -2, -1, -1, -1 },
			{ 0, 0, 0, 0, 3, 37, 0, 8, 75, 13, 38, -105, 26, 77, -2, 12, 117,
					-16, 84, -89, -3, 26, -21, -1, 123, -20, -1, -88, -2, -1,
					-39, -13, -1, -10, -2, -1, -1, -1, -1 },
			{ 0, 0, 0, 54, 37, 17, 108, 0, -124, -109, 0, -57, 108, 77, 32,
					-51, 0, -1, -38, 0, -3, -3, 0, -2, -25, -110, -4, -4, -14,
					-7, -1, -1, -1, 78, -67, -10, -78, -78, -78 },
			{ 0, 0, 0, 32, 35, 0, 55, 55, 56, 65, 71, 0, 0, 116, 20, 116, 87,
					0, 110, 111, 112, 113, 115, 113, 118, 118, 118, 0, -23, 40,
					63, -46, 93, -53, -92, 1, -84, -84, -84, -22, -81, 1, -80,
					-80, -80, -76, -76, -76, -52, -52, -52, 126, -2, -70, -1,
					-45, 73, -88, -3, -88, -37, -37, -37, -2, -2, 2, -26, -26,
					-26, -28, -24, -28, -20, -20, -20, -1, -2, -110, -3, -3,
					-86, -1, -1, -1 },
			{ 0, 0, 0, 32, 35, 0, 65, 71, 0, 116, 87, 0, -53, -92, 1, -22, -81,
					1, -1, -45, 73, -2, -2, 2, -1, -2, -110, -3, -3, -86, -1,
					-1, -1 } };

	/**
	 * Text shown by display.showHelp when the help item is chosen from either menu.
	 */
	static String helpText = "游戏说明：\n"
			+ "这是一个俯视的射击游戏。在游戏中，玩家需要合理的操控机关鸟打败源源不断出现的敌人，击败最终的boss救出自己的发明人公输般。\n\n"
			+ "内容说明：\n" + "1．特殊武器飞弹轰炸：释放后会产生对整个画面内的敌人进行摧毁性的打击。\n"
			+ "2．特殊武器能量护盾：释放后产生一个能量护盾，把机关鸟笼罩起来，不让机关鸟收到伤害，持续一段时间。\n" + "游戏操作说明：\n"
			+ "左软键是默认的开启菜单键。\n" + "4向操纵杆，可以控制左右上下移动。\n" + "数字键[1]，飞弹轰炸\n" + "数字键[2]，控制向上移动\n"
			+ "数字键[3]，能量护盾\n" + "数字键[4]，控制向左移动\n" + "数字键[5]，确定键\n" + "数字键[6]，控制向右移动\n" + "数字键[8]，控制向下移动\n"
					+"\n"
			+"客服电话: 010-55550100\n"
			+"客服mail：support@service.example\n";
	
	/**
	 * onMenuSelect matches items by reference, so entries must stay the same string objects. Item
	 * 1 is swapped between two literals when sound is toggled.
	 */
	static String[] mainMenu = { "开始游戏", "关闭音乐", "游戏帮助", "排  行  榜", "退出游戏" };
	/**
	 * Items 1 and 2 are the same literals as mainMenu items 1 and 2, so choosing them runs the
	 * main-menu branches of onMenuSelect.
	 */
	static String[] pauseMenu = { "返回游戏", "关闭音乐", "游戏帮助", "结束游戏" };
	static String[] warningText = { "危险！！！！" };	


	/**
	 * Publishes this canvas through the static Sprite.game before the lists are built. Music is
	 * registered in the order used by playMusic: 0 for the title, then 1 to 3 for stages 0 to 2.
	 */
	public GameCanvas(GameDisplay gameDisplay) {
		super(gameDisplay);
		screenWidth = gameDisplay.getWidth();
		screenHeight = gameDisplay.getHeight();
		random = new Random();
		Sprite.game = this;
		initLists();
		gameDisplay.loadMusic(new String[] { "/title.mid", "/stage1.mid",
				"/stage2.mid", "/stage3.mid" });
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		// Row spacing for scrolling (type 0) menus: the font baseline plus 8 pixels.
		lineHeight = font.getBaselinePosition() + 8;
		phase = 0;
		stage = 0;
	}

	// maps raw key codes to game actions; 1024 and 1025 are the soft keys
	public int mapKeyCode(int keyCode) {
		// Code 0 means no key, and stays 0 so that checks such as keyAction != 0 keep working.
		// Codes not listed below pass through unchanged.
		if (keyCode == 0) {
			return 0;
		}

		switch (keyCode) {
		case Canvas.KEY_NUM2:
		case -1:
			keyCode = Canvas.UP;
			break;
		case Canvas.KEY_NUM4:
		case -3:
			keyCode = Canvas.LEFT;
			break;
		case Canvas.KEY_NUM5:
		case -5:
			keyCode = Canvas.FIRE;
			break;
		case Canvas.KEY_NUM6:
		case -4:
			keyCode = Canvas.RIGHT;
			break;
		case Canvas.KEY_NUM8:
		case -2:
			keyCode = Canvas.DOWN;
			break;
		case -6:
			keyCode = 1024;
			break;
		case -7:
			keyCode = 1025;
			break;
		}
		return keyCode;
	}

	public void update() {
		// Both the one-shot action and the held key code are remapped before any state reads them,
		// so every handler compares against Canvas game actions or 1024 and 1025.
		display.keyAction = mapKeyCode(display.keyAction);
		display.keyCode = mapKeyCode(display.keyCode);

		if (phase == 0) {
			updateTitle();
			return;
		} else if (phase == 100) {
			// Game over: the level is torn down on every frame of the wait. timer++ > 50 first
			// holds when timer was 51, so the message stays for 52 frames.
			releaseLevel();
			player = null;
			if (map != null) {
				map.release();
			}
			map = null;
			boss = null;
			display.clearScreen();

			if (timer++ > 50) {
				// Records the final score in the ranks and keeps the slot so the rank list can
				// highlight it.
				highlightIndex = insertScore(totalScore);
				timer = 0;
				phase = 0;
				stage = 0;
				bossExists = false;
				killCounts = null;
				spawnPattern = 0;
				spawnTimer = 0;
				enemyType = 0;
				totalScore = 0;
			
				menuIndex = 0;
				// screenState 0 makes updateTitle reload the title data and rebuild the rank
				// strings, so the new score is included.
				screenState = 0;
			}
			return;
		}

		// Runs in every phase except 0 and 100, including pause; in gameState 3 it only checks
		// whether the stage has ended.
		updateGame();

		if (phase == 2) {
			updateCamera();

			spawnEnemies();
			updateSprites();

			// The warning band opens once, while bufferOffset[1] is between an eighth and a
			// quarter of the screen height; at 320 pixels that window is 41 to 79.
			if (!warning && map.bufferOffset[1] < screenHeight / 4 && map.bufferOffset[1] > screenHeight / 8) {
				warning = true;
				menuAnimState = 2;
				halfHeight = 0;
				menuIndex = 0;
			}
			
			if (warning) {
				// Once the view is within an eighth of the screen height from the top, the band
				// starts closing; updateMenu returns true when it has shrunk below zero.
				if (map.bufferOffset[1] <= screenHeight / 8) {
					menuAnimState = 6;
				}
				if (updateMenu(warningText, 2, 10)) {
					warning = false;
				}
			}
			
			// The left soft key opens the pause menu at its rest position, with the band growing
			// from 0.
			if (display.keyAction == 1024 && !warning) {
				menuX = (GameCanvas.screenWidth - font.stringWidth(pauseMenu[0])) / 2;
				menuY = screenHeight / 2 - 24 - lineHeight;
				menuAnimState = 2;
				halfHeight = 0;
				menuIndex = 0;
				phase = 50;

			}

		} else if (phase == 50) {
			// menuIndex 0 resumes play. The right soft key sets it to -1, which also resumes, and
			// index 3 quits to the title. Toggling sound and help do not close the band.
			if (updateMenu(pauseMenu, 0, 28)) {

				if (menuIndex <= 0) {
					phase = 2;
				} else if (menuIndex == 3) {

					releaseLevel();
					player = null;
					boss = null;
					map.release();
					map = null;
					phase = 0;
					screenState = 0;
					stage = 0;
					bossExists = false;
					killCounts = null;
					spawnPattern = 0;
					enemyType = 0;
					totalScore = 0;

					menuIndex = 0;
				}
			}
		}
	}

	/**
	 * Update order is player, then sprites, enemies and bullets; queued removals are applied only
	 * after all four passes.
	 */
	public void updateSprites() {
		player.update();

		for (int i = 0; i < sprites.size(); i++) {
			((Sprite) sprites.elementAt(i)).update();
		}

		for (int i = 0; i < enemies.size(); i++) {
			((Sprite) enemies.elementAt(i)).update();
		}

		for (int i = 0; i < bullets.size(); i++) {
			((Sprite) bullets.elementAt(i)).update();
		}

		removeSprites();
	}

	/**
	 * Each frame first clears the whole screen to black with a full clip, since the helpers below
	 * narrow the clip.
	 */
	public void render(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.setFont(font);

		
		// The loading bar takes priority over every phase.
		if (loading) {
			drawLoading(g);
			return;
		}
		
		if (phase == 0) {
			drawTitleScreen(g);
			return;
		} else if (phase == 100) {
			g.setColor(0xff0000);
			drawCenteredText(g, "游戏结束", 0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
			return;
		}

		// Draws the transition or result layer for gameState. During play (gameState 3) nothing is
		// drawn there, and the scene comes from the block below.
		drawGameState(g);

		if (phase == 2 || phase == 50) {

			map.paint(g);

			for (int i = 0; i < bullets.size(); i++) {
				((Sprite) bullets.elementAt(i)).paint(g);
			}

			for (int i = 0; i < enemies.size(); i++) {
				((Sprite) enemies.elementAt(i)).paint(g);
			}

			for (int i = 0; i < sprites.size(); i++) {
				((Sprite) sprites.elementAt(i)).paint(g);
			}

			player.paint(g);
			drawHud(g);
			drawPowerBar(g);

			// The pause band is drawn last, over the frozen scene.
			if (phase == 50) {
				drawMenu(g, pauseMenu, menuX, menuY, menuAnimState == 3, 0);
			}

			if (warning) {
				drawWarning(g);
			}
		}
	}

	/**
	 * Centres text in the given box by font metrics. It always draws in red, whatever colour was
	 * set before the call.
	 */
	public void drawCenteredText(Graphics g, String text, int x, int y,
			int width, int height) {
		int textWidth = font.stringWidth(text);
		int textHeight = font.getHeight();
		int textX = x + (width - textWidth) / 2;
		int textY = y + (height - textHeight) / 2;

		g.setColor(0xff0000);
		g.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
	}


	/**
	 * Bar height is a eighteenth of the screen but at least 12 pixels. The fill is loadState
	 * percent of the inner width; with a width of 240 and loadState 60 it is 60 * 234 / 100 = 140
	 * pixels.
	 */
	public void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.drawString("读取中", screenWidth / 2, screenHeight / 2 - 1, Graphics.BOTTOM
				| Graphics.HCENTER);
		int barHeight = screenHeight / 18 < 12 ? 12 : screenHeight / 18;
		int barOffsetY = screenHeight / 2 + 1;
		g.setColor(0x242A45);
		fillRoundBar(g, 1, barOffsetY, screenWidth - 2, barHeight);
		g.setColor(0xCECECE);
		fillRoundBar(g, 2, barOffsetY + 2, loadState * (screenWidth - 6)
				/ 100, barHeight - 4);
	}
	

	/**
	 * Two overlapping rectangles leave the four corner pixels unpainted, which rounds the ends;
	 * bars 2 pixels high or less are filled plain.
	 */
	public static final void fillRoundBar(Graphics g, int x, int y, int width,
			int height) {
		if (height <= 2) {
			g.fillRect(x, y, width, height);
		} else {
			g.fillRect(x, y + 1, width, height - 2);
			g.fillRect(x + 1, y, width - 2, height);
		}
	}

	public static final void fillCircleWhite(Graphics g, int x, int y, int radius) {
		fillCircle(g, x, y, radius, 0xFFFFFF);
	}

	/**
	 * Resets the clip to the full screen before drawing. The bounding box is twice the radius in
	 * each direction.
	 */
	public static final void fillCircle(Graphics g, int x, int y, int radius,
			int color) {
		g.setColor(color);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
	}

	/**
	 * screenState 0 is the frame that loads the title, so nothing is drawn then. States 200 and
	 * 203 show a blank white screen, and 201 and 202 centre one logo each.
	 */
	public void drawTitleScreen(Graphics g) {
		if (screenState == 0) {
			return;
		}

		if (screenState >= 200) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);

			if (screenState == 201) {
				g.drawImage(logoImgs[0], (screenWidth - logoImgs[0].getWidth()) / 2,
						(screenHeight - logoImgs[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			} else if (screenState == 202) {
				g.drawImage(logoImgs[1], (screenWidth - logoImgs[1].getWidth()) / 2,
						(screenHeight - logoImgs[1].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}

		g.drawImage(titleImg, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (screenState == 1) 
		{
			
			g.setColor(0xff0000);
			String title = "按任意键进入";
			
			g.drawString(title, (screenWidth - font.stringWidth(title)) / 2, screenHeight
					- (font.getBaselinePosition() + 10), Graphics.TOP | Graphics.LEFT);
		} else if (screenState == 2) {
			drawMenu(g, mainMenu, menuX, menuY, menuAnimState == 3, 0);
			g.setColor(0xff0000);
			g.setClip(0, 0, screenWidth, screenHeight);
			String title = "按确认键确定";
			g.drawString(title, (screenWidth - font.stringWidth(title)) / 2, screenHeight
					- (font.getBaselinePosition() + 10), Graphics.TOP
					| Graphics.LEFT);
		} else if (screenState == 50) {
			drawMenu(g, ranks, menuX, menuY, menuAnimState == 3, 1);

			g.setColor(0xff0000);
			g.setClip(0, 0, screenWidth, screenHeight);
			String title = "按确认键确定";
			g.drawString(title, (screenWidth - font.stringWidth(title)) / 2, screenHeight
					- (font.getBaselinePosition() + 10), Graphics.TOP
					| Graphics.LEFT);
		}
	}

	/**
	 * Draws two 2-pixel white lines just outside the band, then leaves the clip set to the band,
	 * so that menu items drawn next are cut off at its edges.
	 */
	public void drawMenuFrame(Graphics g) {

		g.setColor(0xFFFFFF);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, screenHeight / 2 - halfHeight - 2, screenWidth, 2);
		g.fillRect(0, screenHeight / 2 + halfHeight + 2, screenWidth, 2);
		g.setClip(0, screenHeight / 2 - halfHeight, screenWidth, halfHeight * 2 + 2);
		g.setColor(0x000000);
		g.fillRect(0, screenHeight / 2 - halfHeight, screenWidth, halfHeight * 2 + 2);
	}

	public void drawMenuItems(Graphics g, String[] items, int x, int y,
			boolean isActive, int type) {
		// Type 0 shows five rows, menuIndex - 2 to menuIndex + 2, wrapping around. With five items
		// and menuIndex 0 the rows show items 3, 4, 0, 1, 2, so the current item is always the
		// middle row.
		if (type == 0) {
			int j = 0;
			for (int i = menuIndex - 2; i < menuIndex + 3; i++, j++) {
				int k = (i + items.length) % items.length;
				if (k == menuIndex && isActive) {
					g.setColor(0xffffff);
				} else {
					g.setColor(0x808080);
				}
				g.drawString(items[k], x, y + lineHeight * j, Graphics.TOP
						| Graphics.LEFT);
			}
		} else if (type == 1) {
			g.setColor(0xffffff);
			for (int i = 0; i < items.length; i++) {
				int x2 = (GameCanvas.screenWidth - font.stringWidth(items[i])) / 2;
				// The +2 skips the title and blank header lines at the top of the rank strings.
				if (highlightIndex + 2 == i) {
					g.setColor(0xFF0000);
				} else {
					g.setColor(0xffffff);
				}
				g.drawString(items[i], x2, y + (font.getBaselinePosition() + 5) *  i,
						Graphics.TOP
								| Graphics.LEFT);
			}

			// The up and down arrows appear only when lines lie past the band's top or bottom
			// edge; these are the same bounds updateMenu clamps scrolling to.
			if (menuAnimState == 3) {
				if (menuY < screenHeight / 2 - halfHeight + 2) {
					drawArrowColor(g, screenWidth / 2, screenHeight / 2
							- halfHeight - 15, 2, 0xffffff);
				}

				int itemsTotalHeight = items.length
						* (font.getBaselinePosition() + 5);
				if (menuY > screenHeight / 2 + halfHeight - itemsTotalHeight) {
					drawArrowColor(g, screenWidth / 2, screenHeight / 2
							+ halfHeight + 15, 3, 0xffffff);
				}

			}
		} else if (type == 2) {
			g.setColor(0xffffff);
			for (int i = 0; i < items.length; i++) {
				int x2 = (GameCanvas.screenWidth - font.stringWidth(items[i])) / 2;
				g.drawString(items[i], x2,  y + (font.getBaselinePosition() + 5) *  i, Graphics.TOP
						| Graphics.LEFT);
			}
		}
	}

	public void drawMenu(Graphics g, String[] items, int x, int y,
			boolean isActive, int type) {
		drawMenuFrame(g);
		drawMenuItems(g, items, x, y, isActive, type);
	}

	public static void drawArrow(Graphics g, int x, int y, int direction) {
		drawArrowColor(g, x, y, direction, 0x000000);
	}

	// draws a small arc-shaped arrow: 0/1 horizontal, 2 up, 3 down
	public static void drawArrowColor(Graphics g, int x, int y, int direction,
			int color) {
		g.setColor(color);
		switch (direction) {
		case 0:
		case 1:
			// A 60-degree wedge of a 50-pixel circle is clipped to a 9-pixel strip next to the
			// centre, so only the wedge tip shows, as a small triangle.
			g.setClip(x - 25 + (direction == 0 ? 25 : 18), y - 25, 9, 50);
			g.fillArc(x - 25, y - 25, 50, 50, direction == 0 ? -30 : 150, 60);
			break;
		case 2:
		case 3:
			g.setClip(x - 25, y - 25 + (direction == 2 ? 25 : 18), 50, 9);
			g.fillArc(x - 25, y - 25, 50, 50, direction == 2 ? -120 : 60, 60);
			break;
		}
	}

	public void onPause() {
	}

	/**
	 * Passes type 2, so the x position computed here is not used by drawMenuItems, which centres
	 * each line itself.
	 */
	public void drawWarning(Graphics g) {
		g.setColor(0x0fffff);
		int x2 = (GameCanvas.screenWidth - font.stringWidth(warningText[0])) / 2;
		int y2 = screenHeight / 2 - 5;
		 
		drawMenu(g, warningText, x2, y2, true, 2);
	}

	public void drawGameState(Graphics g) {

		// gameState 0 shows the stage name. In gameState 1 two black halves shrink 4 pixels per
		// tick from the centre; at tick 10 each has moved back by 40 pixels.
		switch (gameState) {
		case 0:
			g.setColor(0x0fffff);
			drawCenteredText(g, stageNames[stage], 0, 0, GameCanvas.screenWidth,
					GameCanvas.screenHeight);
			break;
		case 1:
			map.paint(g);

			g.setColor(0);
			g.fillRect(0, 0, screenWidth / 2 - transitionTimer * 4, screenHeight);
			g.fillRect(screenWidth / 2 + transitionTimer * 4, 0, screenWidth,
					screenHeight);
			break;

		case 2:
			map.paint(g);
			player.paint(g);
			drawHud(g);
			drawPowerBar(g);
			break;

		// After the curtain closes, updateResult releases the map, which is why map is checked for
		// null here.
		case 4:
			if (map != null) {
				map.paint(g);
				player.paint(g);
				drawHud(g);
				drawPowerBar(g);
			}
			drawResult(g);
			break;
		}
	}

	public void drawResult(Graphics g) {
		// Curtains close from both edges, 4 pixels per resultTimer tick, until updateResult moves
		// to the table.
		if (resultState == 2) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, resultTimer * 4, screenHeight);
			g.fillRect(screenWidth - resultTimer * 4, 0, resultTimer * 4,
					screenHeight);
			return;
		} else if (resultState == 3) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);

			int y = 0;
			// Lists the three regular enemy types of the stage at killCounts[stage * 3 + 1] to
			// [stage * 3 + 3]; stage 0 uses 1 to 3 and stage 1 uses 4 to 6. y counts the rows
			// drawn, so the lines below continue underneath.
			for (int i = 1; i <= 3; i++) {
				int index = stage * 3 + i;
				if (index >= Enemy.labels.length) {
					break;
				}

				y++;

				String label = Enemy.labels[index];
				int count = killCounts[index];
				int score = count * Enemy.scoreValues[index];

				String line = label + "x" + count;
				g.setColor(0xffffff);
				g.drawString(line, 2, (i - 1) * (font.getBaselinePosition() + 10) + 5, Graphics.TOP
						| Graphics.LEFT);

				String s2 = "" + score;
				g.drawString(s2, screenWidth - 2 - font.stringWidth(s2), (i - 1)
						* (font.getBaselinePosition() + 10) + 5, Graphics.TOP | Graphics.LEFT);
			}

			String temp = "";
			// The boss rows are fixed at one kill each: index 9 in stage 1, and indices 10 and 11
			// in stage 2.
			if (stage == 1) {
				temp = Enemy.labels[9] + "x1";
				g.drawString(temp, 2, y * (font.getBaselinePosition() + 10)
						+ 5, Graphics.TOP | Graphics.LEFT);

				String s2 = "" + Enemy.scoreValues[9];
				g.drawString(s2, screenWidth - 2 - font.stringWidth(s2), y
						* (font.getBaselinePosition() + 10) + 5, Graphics.TOP | Graphics.LEFT);
				y++;
			}
			if (stage == 2) {
				temp = Enemy.labels[10] + "x1";
				g.drawString(temp, 2, y * (font.getBaselinePosition() + 10)
						+ 5, Graphics.TOP | Graphics.LEFT);

				String s2 = "" + Enemy.scoreValues[10];
				g.drawString(s2, screenWidth - 2 - font.stringWidth(s2), y
						* (font.getBaselinePosition() + 10) + 5, Graphics.TOP | Graphics.LEFT);
				y++;

				temp = Enemy.labels[11] + "x1";
				g.drawString(temp, 2, y * (font.getBaselinePosition() + 10)
						+ 5, Graphics.TOP | Graphics.LEFT);

				String s3 = "" + Enemy.scoreValues[11];
				g.drawString(s3, screenWidth - 2 - font.stringWidth(s3), y
						* (font.getBaselinePosition() + 10) + 5, Graphics.TOP | Graphics.LEFT);
				y++;
			}
			temp = "总计";
			g.drawString(temp, 2, y * (font.getBaselinePosition() + 10)
					+ 5, Graphics.TOP | Graphics.LEFT);

			String s2 = "" + totalScore;
			g.drawString(s2, screenWidth - 2 - font.stringWidth(s2), y
					* (font.getBaselinePosition() + 10) + 5, Graphics.TOP | Graphics.LEFT);

			String text = "按确认键继续";

			g.drawString(text, (screenWidth - font.stringWidth(text)) / 2, screenHeight
					- font.getBaselinePosition() - 5, Graphics.TOP
					| Graphics.LEFT);
		}
	}

	public void drawHud(Graphics g) {
		// Health is scaled against 800, so a health of 400 fills half of slotMiddle's width. The
		// life icons that follow are 13 pixels apart.
		int hpBarWidth = (slotMiddle.width * player.health) / 800;
		slotLeft.paintFrame(g, 0, 2, 2, false, false);
		slotMiddle.paintFill(g, 0, 8, 5,
				false, false, 8, 5, hpBarWidth,
				3);

		g.setClip(0, 0, screenWidth, screenHeight);

		for (int i = 0; i < player.lives; i++) {
			g.drawImage(livesImg, 2 + i * 13, 15, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawPowerBar(Graphics g) {
		// Energy is scaled against 100. The fill is right-aligned: gap moves its start, so with a
		// width of 60 and energy 50 it begins 30 pixels in and is 30 wide.
		int powerBarWidth = (slotMiddle.width * player.energy) / 100;
		int gap = slotMiddle.width - powerBarWidth;
		int powerBarX = screenWidth - 2 - slotLeft.width + 6 + gap;
		slotLeft.paintFrame(g, 1, screenWidth - 2 - slotLeft.width, 2, false, false);
		slotMiddle.paintFill(g, 1, screenWidth - 2 - slotLeft.width + 6,
				5, false, false, powerBarX,
				5, powerBarWidth, 3);
	}

	/**
	 * Forces an immediate repaint; setLoadState uses it to show progress while the logo images
	 * load within a single frame.
	 */
	public void refresh() {
		display.repaint();
		display.serviceRepaints();
	}

	public TileAnimation loadAnim(String animId, String imageName, int paletteRow) {
		TileAnimation animation = display.getAnimation(animId);

		byte[] bytes = display.readBytes("/1.bin", imageName);

		Bar bar = animation.tileSet.duplicate();

		// The returned animation's tileSet is replaced by a duplicate carrying data decoded from
		// imageName in /1.bin, using row paletteRow of palettes.
		bar.setData(display.decodeBar(bytes, 0, palettes[paletteRow]));
		animation.tileSet = bar;

		return animation;
	}

	/**
	 * Enemy and bullet tile sets have their owner cleared before the slot is dropped; bulletAnim
	 * and itemAnim are only dropped.
	 */
	public void unloadAnimations() {
		if (enemyAnims != null) {
			for (int i = 0; i < enemyAnims.length; i++) {
				if (enemyAnims[i] != null) {
					enemyAnims[i].tileSet.owner = null;
					enemyAnims[i] = null;
				}
			}
		}

		bulletAnim = null;
		itemAnim = null;

		if (bulletAnims != null) {
			for (int i = 0; i < bulletAnims.length; i++) {
				if (bulletAnims[i] != null) {
					bulletAnims[i].tileSet.owner = null;
					bulletAnims[i] = null;
				}
			}
		}
	}

	/**
	 * Thirteen slots indexed by enemy type or boss index, with slots for other stages left null.
	 * Stage 1 uses 4, 5, 6, 9 and 12, and stage 2 uses 7, 8, 10, 11 and 12; boss indices 9 and 10
	 * match the Enemy2 created in spawnEnemies.
	 */
	public void loadEnemyAnimations() {
		enemyAnims = new TileAnimation[13];

		if (stage == 0) {
			enemyAnims[1] = display.getAnimation("aniEnemy_1");
			enemyAnims[2] = display.getAnimation("aniEnemy_2");
			enemyAnims[3] = display.getAnimation("aniEnemy_3");
		} else if (stage == 1) {
			enemyAnims[4] = loadAnim("aniEnemy_1", "obj_e001.png", 0);
			enemyAnims[5] = loadAnim("aniEnemy_3", "obj_e003.png", 1);
			enemyAnims[6] = loadAnim("aniEnemy_4", "obj_e004.png", 2);
			enemyAnims[9] = display.getAnimation("aniEnemy_6");
			enemyAnims[12] = display.getAnimation("aniEnemy_7");
		} else if (stage == 2) {
			enemyAnims[7] = display.getAnimation("aniEnemy_4");
			enemyAnims[8] = loadAnim("aniEnemy_4", "obj_e004.png", 3);
			enemyAnims[10] = loadAnim("aniEnemy_6", "obj_e006.png", 4);
			enemyAnims[11] = display.getAnimation("aniEnemy_5");
			enemyAnims[12] = loadAnim("aniEnemy_7", "obj_e007.png", 5);
		}

		bulletAnim = display.getAnimation("ani_bullet_2");
		itemAnim = display.getAnimation("aniItem_1");

		bulletAnims = new TileAnimation[3];
		bulletAnims[0] = display.getAnimation("ani_bullet_0");
		bulletAnims[1] = display.getAnimation("ani_bullet_1");
		bulletAnims[2] = display.getAnimation("aniRock");
	}
	/**
	 * Each call does one step. The waits in steps 5 and 15 pass when timer was 11, after 12
	 * frames. It is driven from updateTitle (screenState 100) for the first stage and from
	 * updateResult (resultState 4) for later ones.
	 */
	public void updateLoading() {
		switch (loadState) {
		case 0:
			releaseLevel();
			initLists();
			if (map != null) {
				map.release();
			}
			map = null;
			display.clearScreen();

			loadState = 5;
			timer = 0;
			break;

		case 5:
			if (timer++ > 10) {
				timer = 0;
				loadState = 10;
			}
			break;

		case 10:
			// Loads the stage map, then starts the view at the bottom: centred horizontally, half
			// a screen above the map's lower edge, so play scrolls upward.
			map = display.loadMap("/m" + stage + ".bin", "map" + stage);
			map.wrapping = false;

			display.loadData("/m" + stage + ".bin");
			map.setup(display.loadBar(map.tag), null, 0, 0, screenWidth, screenHeight);
			map.redraw(new int[] { screenWidth / 2,
					map.mapPixelSize[1] - screenHeight / 2 });
			display.clearScreen();
			loadState = 15;
			break;

		case 15:
			if (timer++ > 10) {
				timer = 0;
				loadState = 20;
			}
			break;

		case 20:
			// Data from /1.bin is loaded before step 50 fetches animations, images and bars by
			// name.
			display.loadData("/1.bin");
			loadState = 50;
			break;

		case 50:
			loadEnemyAnimations();

			livesImg = display.loadImage("obj_f006.png");

			slotLeft = display.loadBar("tile_slot_0");
			slotMiddle = display.loadBar("tile_slot_1");

			// The player object survives stage changes, since releaseLevel keeps it and only its
			// animations are released; later stages just reset its timer and state.
			if (player == null) {
				player = new Player();
			} else {
				player.timer = 0;
				player.state = 1;
			}

			player.load();

			display.clearScreen();
			loadState = 70;
			break;

		case 70:

			// The first wave of each stage uses that stage's lowest enemy type.
			enemyType = stage == 0 ? 1 : (stage == 1 ? 4 : 7);
			spawnPattern = 1;
			spawnTimer = 0;
			spawnCount = 0;
			bossExists = false;
			boss = null;

			// Slot 0 counts spawns. drawResult reads killCounts[stage * 3 + i], up to index 9.
			killCounts = new int[12];

			loadState = 100;
			break;

		case 100:
			loadState = 0;
			gameState = 0;
			resultState = 0;

			transitionTimer = 0;
			resultTimer = 0;
			// Phase 1 hands control to updateGame with gameState 0, the stage name card.
			phase = 1;

			loading = false;
			break;
		}
	}

	/**
	 * Drops level objects and resources but not the map, the boss or the player object; callers
	 * release those separately where needed.
	 */
	public void releaseLevel() {
		display.clearScreen();

		if (bullets != null) {
			bullets.removeAllElements();
		}
		bullets = null;

		if (enemies != null) {
			enemies.removeAllElements();
		}
		bullets = null;

		if (removedSprites != null) {
			removedSprites.removeAllElements();
		}
		removedSprites = null;

		if (player != null) {
			player.releaseAnimations();
		}

		if (slotLeft != null) {
			slotLeft.owner = null;
			slotLeft = null;
		}

		if (slotMiddle != null) {
			slotMiddle.owner = null;
			slotMiddle = null;
		}

		livesImg = null;

		unloadAnimations();
	}

	/**
	 * Sets the bar value and repaints synchronously, so the bar moves even though the caller has
	 * not returned from its frame.
	 */
	public void setLoadState(int value) {
		loadState = value;
		refresh();
	}

	/**
	 * Start, ranks, resume and end only set the band to close; after updateMenu reports the close,
	 * the caller decides by menuIndex. Toggling sound restarts track 0 on the title and track
	 * stage + 1 otherwise.
	 */
	public void onMenuSelect(String item) {
		if (item == mainMenu[0]) {
			display.playMusic(-1, false);
			menuAnimState = 6;
		} else if (item == mainMenu[1]) {
			display.setSoundEnabled(!display.isSoundOn());

			if (display.isSoundOn()) {
				mainMenu[1] = "关闭音乐";
				pauseMenu[1] = "关闭音乐";

				if (phase == 0) {
					display.playMusic(0, true);
				} else {
					display.playMusic(stage + 1, true);
				}
			} else {
				mainMenu[1] = "打开音乐";
				pauseMenu[1] = "打开音乐";
			}
		} else if (item == mainMenu[2]) {
			display.showHelp("帮助", helpText);
		} else if (item == mainMenu[3]) {
			menuAnimState = 6;
		} else if (item == mainMenu[4]) {
			display.playMusic(-1, false);
			display.exitGame();
		} else if (item == pauseMenu[0]) {
			menuAnimState = 6;
		} else if (item == pauseMenu[3]) {
			menuAnimState = 6;
		}
	}

	/**
	 * Returns true on the frame the closing band drops below zero. From 28 the band closes in 8
	 * frames, and opening to 28 takes 8 frames: 4, 8 and so on up to 32, clamped to 28.
	 */
	public boolean updateMenu(String[] menuItems, int type, int initHeight) {
		boolean removeNow = false;
		switch (menuAnimState) {
		case 2:
			halfHeight += 4;
			if (halfHeight > initHeight) {
				halfHeight = initHeight;
				menuAnimState = 3;
			}
			break;

		case 3:
			if (type == 0) {
				// UP starts a one-row scroll: menuY grows by 4 per frame until it reaches targetY,
				// so a lineHeight of 20 takes 5 frames.
				if (display.keyAction == Canvas.UP) {
					menuAnimState = 4;
					targetY = menuY + lineHeight;
				}
				if (display.keyAction == Canvas.DOWN) {
					menuAnimState = 5;
					targetY = menuY - lineHeight;
				}
				if (display.keyAction == Canvas.FIRE) {
					onMenuSelect(menuItems[menuIndex]);
				} else if (display.keyAction == 1024) {
					onMenuSelect(menuItems[menuIndex]);
				}

				if (phase == 50) {
					if (display.keyAction == 1025) {
						menuAnimState = 6;
						menuIndex = -1;
					}
				}
			} else if (type == 1) {
				// The rank list scrolls by held key code, 4 pixels per frame, clamped so that its
				// top and bottom stay within the band.
				if (display.keyCode == Canvas.UP) {
					menuY += 4;
					if (menuY > screenHeight / 2 - halfHeight + 2) {
						menuY = screenHeight / 2 - halfHeight + 2;
					}
				}
				if (display.keyCode == Canvas.DOWN) {
					menuY -= 4;
					int itemsTotalHeight = ranks.length
							* (font.getBaselinePosition() + 5);
					if (menuY <= screenHeight / 2 + halfHeight - itemsTotalHeight) {
						menuY = screenHeight / 2 + halfHeight - itemsTotalHeight;
					}
				}
				if (display.keyAction == Canvas.FIRE) {
					menuAnimState = 6;
				}
			}
			break;

		case 4:
			menuY += 4;
			if (menuY >= targetY) {
				// After a row scroll, menuY snaps back to rest and the index moves with
				// wraparound; the list is redrawn around the new menuIndex.
				menuY = screenHeight / 2 - 24 - lineHeight;
				menuAnimState = 3;
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = menuItems.length - 1;
				}
			}
			break;

		case 5:
			menuY -= 4;
			if (menuY <= targetY) {
				menuY = screenHeight / 2 - 24 - lineHeight;
				menuAnimState = 3;
				menuIndex++;
				if (menuIndex >= menuItems.length) {
					menuIndex = 0;
				}
			}
			break;

		case 6:
			// halfHeight ends negative; each opener resets it to 0, or gets it from updateTitle,
			// before the next menu opens.
			halfHeight -= 4;
			if (halfHeight < 0) {
				removeNow = true;
			}
		}
		return removeNow;
	}

	/**
	 * screenState 0 runs once per title visit, loading the title image, building rank strings from
	 * stored scores and starting music track 0.
	 */
	public void updateTitle() {
		switch (screenState) {
		case 0:
			display.loadData("/t.bin");
			titleImg = display.loadImage("title.png");
			display.clearScreen();
			ranks = buildRankList();
			display.playMusic(0, true);
			screenState = 1;
			break;

		case 1:
			if (display.keyAction != 0) {
				screenState = 2;

				menuX = (GameCanvas.screenWidth - font.stringWidth(mainMenu[0])) / 2;
				menuY = screenHeight / 2 - 24
						- lineHeight;
				menuAnimState = 2;
				menuIndex = 0;
			}
			break;

		case 2:
			// Only start and ranks close the band, so only menu indices 0 and 3 are handled here.
			if (updateMenu(mainMenu, 0, 28)) {
				if (menuIndex == 0) {
					halfHeight = 0;
					loading = true;
					titleImg = null;
					screenState = 100;

				} else if (menuIndex == 3) {
					halfHeight = 0;

					menuAnimState = 2;
					menuX = (GameCanvas.screenWidth - font.stringWidth(mainMenu[0])) / 2;
					// With halfHeight 28 this puts the rank list at the band top plus 2, the upper
					// scroll limit in updateMenu.
					menuY = screenHeight / 2 - 28 + 2;

					screenState = 50;
				}
			}
			break;

		case 50:
			if (updateMenu(ranks, 1, 28)) {
				screenState = 2;

				menuX = (GameCanvas.screenWidth - font.stringWidth(mainMenu[0])) / 2;
				menuY = screenHeight / 2 - 24
						- lineHeight;
				menuAnimState = 2;
				menuIndex = 0;
			}
			break;

		case 100:
			updateLoading();
			break;

		// Loads both logos within one frame, calling refresh to draw progress in between. Any
		// exception stops the remaining loads and is ignored.
		case 200:
			loading = true;
			logoImgs = new Image[2];
			setLoadState(20);
			try {
				logoImgs[0] = Image.createImage("/001-ui60-01.png");
				setLoadState(60);
				logoImgs[1] = Image.createImage("/001-ui60-02.png");
				setLoadState(100);
			} catch (Exception e) {
			}
			loading = false;
			screenState++;
			break;

		case 201:
		case 202:
			// Each logo stays until logoTicks++ > 20 holds, which happens on the 22nd frame.
			if (logoTicks++ > 20) {
				logoTicks = 0;
				screenState++;
			}
			break;

		case 203:
			for (int i = 0; i < logoImgs.length; i++) {
				logoImgs[i] = null;
			}
			logoImgs = null;
			loadState = 0;
			screenState = 0;
			break;
		}
	}

	public void updateGame() {
		switch (gameState) {
		case 0:
			// Both transition states advance once transitionTimer passes 20, that is after 21
			// frames.
			transitionTimer++;
			if (transitionTimer > 20) {
				transitionTimer = 0;
				gameState = 1;
			}
			break;
		case 1:
			transitionTimer++;
			if (transitionTimer > 20) {
				transitionTimer = 0;
				gameState = 2;
				// Centres the player horizontally and places it one and a half screen heights past
				// bufferOffset[1], converted to 16.16.
				player.position[0] = screenWidth / 2 - player.animation.tileSet.width / 2
						<< 16;
				player.position[1] = map.bufferOffset[1] + 3 * screenHeight / 2 << 16;
				display.playMusic(stage + 1, true);
			}
			break;
		case 2:
			// velocities are 16.16 fixed point
			player.velocity[0] = 0;
			// -262144 is -4 << 16, so the player flies up 4 pixels per frame until its screen y
			// reaches half the screen height. Scrolling then starts at 65536, 1 pixel per frame.
			player.velocity[1] = -262144;
			player.move();
			if (player.getScreenPosition()[1] <= screenHeight / 2) {
				scrollSpeed = 65536;
				player.velocity[0] = 262144;
				player.velocity[1] = 262144;
				phase = 2;
				gameState = 3;
			}
			break;
		case 3:
			switch (stage) {
			case 0:
				// Stage 0 ends once 20 spawns were counted after scrolling stopped and no enemy is
				// left; any bullets still flying are marked for removal.
				if (spawnCount >= 20 && enemies.size() <= 0) {
					for (int i = 0; i < bullets.size(); i++) {
						((Bullet) bullets.elementAt(i)).markForRemoval();
					}
					phase = 3;
					gameState = 4;
					spawnCount = 0;
				}
				break;
			case 1:
				// A boss ends stages 1 and 2: bossExists marks that one was made, and the stage
				// ends once boss is back to null.
				if (bossExists && boss == null) {
					phase = 3;
					gameState = 4;
				}
				break;
			case 2:
				if (bossExists && boss == null) {
					phase = 3;
					gameState = 4;
				}
				break;
			}
			break;
		case 4:
			updateResult();
			break;
		}
	}

	public void updateResult() {
		switch (resultState) {
		case 0:
			// The player flies up 4 pixels per frame until it is more than 50 pixels above the
			// screen.
			player.velocity[0] = 0;
			player.velocity[1] = -262144;
			player.timer = 0;
			resultState = 1;
			break;
		case 1:
			player.move();

			if (player.getScreenPosition()[1] < -50) {
				resultState = 2;
			}
			break;
		case 2:
			// The closing curtain runs for 22 frames, then the level, map and music are released
			// before the score table shows.
			if (resultTimer++ > 20) {
				resultTimer = 0;
				resultState = 3;
				display.clearScreen();
				map.release();
				map = null;
				display.playMusic(-1, true);
				releaseLevel();
			}
			break;
		case 3:
			if (display.keyAction == Canvas.FIRE) {
				// After stage 2 the stage wraps to 0. Step 100 of updateLoading resets resultState
				// to 0 for the next result.
				stage = (byte) ((stage + 1) % 3);
				loading = true;
				resultState = 4;
			}
			break;
		case 4:
			updateLoading();
			break;
		}
	}

	public void initLists() {
		sprites = new Vector();
		enemies = new Vector();
		bullets = new Vector();
		removedSprites = new Vector();
	}

	public void spawnEnemyGroup(int count, int type, int pattern, int x, int y) {

		for (int i = 0; i < count; i++) {
			// Members of a group are stacked 40 pixels apart, starting 10 pixels above
			// bufferOffset[1].
			int y2 = map.bufferOffset[1] - i * 40 - 10;
			Enemy e = Enemy.create(type, pattern);
			e.setPosition(x << 16, y2 << 16);

			// killCounts[0] counts every spawned enemy. Each 15th carries a drop: type 1 for draws
			// 0..59, otherwise type 2.
			killCounts[0]++;
			if (killCounts[0] % 15 == 0) {
				e.dropType = (byte) (Math.abs(random.nextInt()) % 100 < 60 ? 1
						: 2);
			}
		}
	}

	/**
	 * Enemies with pattern 5 come from spawnPattern 6; while any is alive, spawnEnemies adds no
	 * new wave.
	 */
	public boolean hasSpecialEnemy() {
		for (int i = 0; i < enemies.size(); i++) {
			Enemy e = (Enemy) enemies.elementAt(i);
			if (e.pattern == 5) {
				return true;
			}
		}
		return false;
	}

	public void spawnEnemies() {
		if (stage == 0 && spawnCount > 20) {
			return;
		}

		// In stages 1 and 2 the boss is created once, when scrolling stops. While bossExists
		// holds, no regular waves spawn.
		if (stage >= 1) {
			// In stage 1 or 2, stopped scrolling with no boss creates an Enemy2 with boss index 9
			// or 10, centred at the top.
			if (scrollSpeed == 0 && boss == null) {
				int bossIndex = stage == 1 ? 9 : 10;
				boss = new Enemy2(bossIndex);
				boss.setPosition(screenWidth / 2 - 8 << 16, 0);
				bossExists = true;
			}

			if (bossExists) {
				return;
			}
		}

		if (spawnTimer++ % 45 != 0) {
			return;
		}

		if (hasSpecialEnemy()) {
			return;
		}

		int x, y;

		int[] position = new int[2];
		y = 0;

		int w = screenWidth - 60;
		// Spawn x lies in 20 .. screenWidth - 41; at a width of 240 that is 20 to 199.
		x = (Math.abs(random.nextInt()) % w) + 20;

		position[0] = x;
		position[1] = y;

		int spawnType = spawnPattern;
		// Enemy types with health of 400 or more force pattern 6 on 61 of 100 rolls (0 to 60). The
		// saved spawnType restores the cycle afterwards.
		if (Enemy.healthTable[enemyType] >= 400
				&& Math.abs(random.nextInt()) % 100 <= 60) {
			spawnPattern = 6;
		}

		// Pattern 5 sends two columns of three, from the left with pattern 4 and from the right
		// with pattern 3. Pattern 6 sends one pattern-5 enemy from each side.
		if (spawnPattern == 5) {
			position[0] = 20;
			spawnEnemyGroup(3, enemyType, 4, position[0], position[1]);
			position[0] = screenWidth - 60;
			spawnEnemyGroup(3, enemyType, 3, position[0], position[1]);
			if (scrollSpeed == 0) {
				spawnCount += 6;
			}
		} else if (spawnPattern == 6) {
			position[0] = 20;
			spawnEnemyGroup(1, enemyType, 5, position[0], position[1]);
			position[0] = screenWidth - 60;
			spawnEnemyGroup(1, enemyType, 5, position[0], position[1]);
			if (scrollSpeed == 0) {
				spawnCount += 2;
			}
		} else {
			spawnEnemyGroup(3, enemyType, spawnPattern, position[0], position[1]);

			if (scrollSpeed == 0) {
				spawnCount += 3;
			}
		}

		spawnPattern = spawnType;

		// Patterns cycle from 1 to 6. Once scrolling has stopped, 91 of 100 rolls pick pattern 5
		// and the rest pick 0 to 4.
		spawnPattern++;
		int percent = Math.abs(random.nextInt()) % 100;
		if (spawnPattern > 6) {
			spawnPattern = 1;
		}

		if (scrollSpeed == 0) {
			if (percent <= 90) {
				spawnPattern = 5;
			} else {
				spawnPattern = Math.abs(random.nextInt()) % 5;
			}
		}

		// Weights per stage: stage 0 gives 71, 20 and 9 percent for types 1, 2 and 3; stage 1
		// gives 41, 30 and 29 for 4, 5 and 6; stage 2 gives 51 and 49 for 7 and 8.
		int typeRatio = Math.abs(random.nextInt()) % 100;
		switch (stage) {
		case 0:
			if (typeRatio <= 70) {
				enemyType = 1;

			} else if (typeRatio <= 90) {
				enemyType = 2;
			} else {
				enemyType = 3;
			}
			break;
		case 1:
			if (typeRatio <= 40) {
				enemyType = 4;
			} else if (typeRatio <= 70) {
				enemyType = 5;
			} else {
				enemyType = 6;
			}
			break;
		case 2:
			if (typeRatio <= 50) {
				enemyType = 7;
			} else {
				enemyType = 8;
			}
			break;
		}
	}

	public void updateCamera() {

		// Moves the target up by getCameraY, 1 pixel per frame while scrollSpeed is 65536.
		int[] newPos = { map.targetPosition[0],
				map.targetPosition[1] - getCameraY() };

		// At half a screen height the top of the map is in view. scrollSpeed 0 is the signal
		// spawnEnemies reads to bring in the boss and to start counting spawnCount.
		if (newPos[1] <= screenHeight / 2) {
			scrollSpeed = 0;
			newPos[1] = screenHeight / 2;
		} else {
			scrollSpeed = 65536;
		}

		map.scrollTo(newPos);
	}

	public void addSprite(Sprite sprite) {
		sprites.addElement(sprite);
	}

	public void addBullet(Sprite sprite) {
		bullets.addElement(sprite);
	}
	
	/**
	 * Drops the 16 fraction bits: 65536 gives 1 pixel and 0 gives none.
	 */
	public short getCameraY() {
		return (short) (scrollSpeed >> 16);
	}

	/**
	 * A queued sprite is removed from every list that holds it, and duplicates in the queue are
	 * harmless; the queue is then replaced with an empty vector.
	 */
	public void removeSprites() {
		for (int i = 0; i < removedSprites.size(); i++) {
			Sprite s = (Sprite) removedSprites.elementAt(i);
			if (sprites.contains(s)) {
				sprites.removeElement(s);
			}
			if (enemies.contains(s)) {
				enemies.removeElement(s);
			}
			if (bullets.contains(s)) {
				bullets.removeElement(s);
			}
		}
		removedSprites.removeAllElements();
		removedSprites = new Vector();
	}

	/**
	 * The store keeps a single record: the first save adds it, and later saves overwrite record id
	 * 1.
	 */
	public void saveRecord(String name, byte[] data) throws Exception {
		RecordStore record = RecordStore.openRecordStore(name, true);

		if (record.getNumRecords() != 1) {
			record.addRecord(data, 0, data.length);
		} else {
			record.setRecord(1, data, 0, data.length);
		}

		record.closeRecordStore();
	}

	public byte[] loadRecord(String name) throws Exception {
		// Opens without creating, so it throws when no scores were ever saved; loadRanks catches
		// that and keeps its defaults.
		RecordStore record = RecordStore.openRecordStore(name, false);
		byte[] found = record.getRecord(1);
		record.closeRecordStore();
		return found;
	}

	public void loadRanks() {
		// Default table, descending: (10 - i) * 1000 gives 10000 down to 1000. A partial read
		// keeps the values read so far and the defaults after them.
		rankScores = new int[10];
		for (int i = 0; i < rankScores.length; i++) {
			rankScores[i] = (rankScores.length - i) * 1000;
		}

		try {
			byte[] record = loadRecord("flyingrank");

			ByteArrayInputStream bais = new ByteArrayInputStream(record);
			DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < rankScores.length; i++) {
				rankScores[i] = dis.readInt();
			}

			dis.close();
			bais.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Pads on the left, then keeps the last len characters: padLeft("7", 2, "0") gives "07", and
	 * "123" with len 2 gives "23".
	 */
	public String padLeft(String s, int len, String c) {
		String left = "";
		for (int i = 0; i < len; i++) {
			left += c;
		}

		String padded = left + s;
		return padded.substring(padded.length() - len, padded.length());
	}

	public String[] buildRankList() {
		loadRanks();

		String[] items = new String[rankScores.length + 2];
		items[0] = "排行榜";
		items[1] = "";

		for (int i = 2; i < items.length; i++) {
			int rank = i - 1;
			// Scores are zero-padded to the digit count of the top score, so with 10000 first the
			// lines read "01    10000" and "02    09000".
			items[i] = padLeft(rank + "", 2, "0") + "    "
					+ padLeft(rankScores[i - 2] + "", ("" + rankScores[0]).length(),"0");
		}

		return items;
	}

	/**
	 * The table is kept in descending order. A score takes the first slot whose entry it equals or
	 * beats, so ties rank above older entries, and the last entry drops off. With 10000 and 9000
	 * at the top, 9500 lands at slot 1.
	 */
	public int insertScore(int score) {
		int index = 0;
		boolean found = false;
		for (int i = 0; i < rankScores.length; i++) {
			if (score >= rankScores[i]) {
				index = i;
				found = true;
				break;
			}
		}

		if (found) {
			for (int i = rankScores.length - 1; i >= index + 1; i--) {
				rankScores[i] = rankScores[i - 1];
			}
			rankScores[index] = score;

			saveRanks();
			return index;
		}

		return -1;
	}

	/**
	 * Writes ten big-endian ints, 40 bytes, as the single record that loadRanks reads back; errors
	 * are ignored.
	 */
	public void saveRanks() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < rankScores.length; i++) {
				dos.writeInt(rankScores[i]);
			}

			saveRecord("flyingrank", baos.toByteArray());
			dos.close();
			baos.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Newton iteration for the floor square root, starting from the larger of x and 100, and
	 * stopping once the estimate stops falling. For x = 50 the estimates go 100, 50, 25, 13, 8, 7,
	 * 7, giving 7; non-positive input gives 0.
	 */
	public static final int isqrt(int x) {
		if (!(x > 0)) {
			return 0;
		}

		int a = x > 100 ? x : 100;
		int b;

		do {
			b = a;
			a = (b + x / b) >> 1;
		} while (a < b);

		return b;
	}

	/**
	 * Reduces any angle to 0..359, then mirrors into the table. sin(120) reads sinTable[60], which
	 * is 887, and sin(210) and sin(-30) both give -sinTable[30], which is -512.
	 */
	public static short sin(int angle) {
		int value = angle % 360;
		if (value < 0) {
			value += 360;
		}

		if (value <= 180) {
			return value > 90 ? sinTable[180 - value] : sinTable[value];
		} else {
			value -= 180;
			return value > 90 ? (short) -sinTable[180 - value] : (short) -sinTable[value];
		}
	}

	/**
	 * A 90-degree shift of sin, so cos(0) is sinTable[90], which is 1024.
	 */
	public static short cos(int angle) {
		return sin(angle + 90);
	}

}
