/*
 * Plays the game through GameHost and checks each part of play: loading and the fly-in, movement
 * and firing, damage, lives and the shield, the bomb, pickups, the pause menu, stage results,
 * bosses, and game over with its saved ranking. Each test launches a fresh emulator with an empty
 * memory record store and runs frames one at a time. Tests set game fields directly to reach a
 * state quickly, such as spare lives or a given score. Positions are 16.16 fixed point, so << 16
 * turns pixels into position units.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.device.ui.CommandUI;

/** Games started from the main menu of a launched FAMIDlet and played frame by frame. */
public class GameTest {

	/**
	 * Counts in the game's sprite and bullet Vectors; all Bullets minus enemy bullets leaves the
	 * player's shots.
	 */
	int count(java.util.Vector sprites, Class type) {
		int n = 0;
		for (int i = 0; i < sprites.size(); i++) {
			n += type.isInstance(sprites.elementAt(i)) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void startLoadsStageShowsNameOpensCurtainsAndFliesPlayerIn() throws Exception {
		GameHost host = GameHost.start();
		GameCanvas game = host.game;
		host.toMainMenu();
		host.press(GameHost.SELECT);
		assertTrue(host.stepUntil(() -> game.loading && game.loadState > 0, 20));
		int[] frame = host.frame();
		// Checked four pixels below the middle: the fill is grey at the left end, and the bar
		// keeps its empty colour near the right.
		assertEquals("loading bar fill", 0xCECECE, host.pixel(frame, 3, GameCanvas.screenHeight / 2 + 4));
		assertEquals("loading bar", 0x242A45, host.pixel(frame, 172, GameCanvas.screenHeight / 2 + 4));

		assertTrue(host.stepUntil(() -> game.phase == 1, 100));
		assertEquals(0, game.gameState);
		assertTrue("stage name", host.countPixels(host.frame(), 0, GameHost.RED) > 20);

		assertTrue(host.stepUntil(() -> game.gameState == 1 && game.transitionTimer == 5, 30));
		frame = host.frame();
		// Five frames into the opening, x = 2 is still black curtain while x = 88 already shows
		// the map.
		assertEquals("curtain", 0, host.pixel(frame, 2, 100));
		assertNotEquals("the map between the curtains", 0, host.pixel(frame, 88, 100));

		assertTrue(host.stepUntil(() -> game.gameState == 2, 30));
		// The player starts below the screen and must reach the upper half by the time play
		// begins.
		assertTrue(game.player.getScreenPosition()[1] > GameCanvas.screenHeight);
		assertTrue(host.stepUntil(() -> game.phase == 2, 60));
		assertTrue(game.player.getScreenPosition()[1] <= GameCanvas.screenHeight / 2);
		// 65536 is 1 px a frame in 16.16 fixed point.
		assertEquals(65536, game.scrollSpeed);
	}

	@Test
	public void playMovesFiresSpawnsWavesAndWarnsNearTheTop() throws Exception {
		GameHost host = GameHost.start();
		GameCanvas game = host.game;
		host.toPlay(0);
		// Nine lives keep enemy fire from ending the game during the long waits below.
		game.player.lives = 9;

		int[] frame = host.frame();
		assertEquals("health fill", 0xE61E1E, host.pixel(frame, 9, 6));
		assertEquals("health frame", 0x969696, host.pixel(frame, 3, 3));
		assertEquals("energy fill", 0x1E78F0, host.pixel(frame, GameCanvas.screenWidth - 9, 6));
		assertEquals("a life", 0xFFDC00, host.pixel(frame, 16, 16));

		int x = game.player.getX();
		host.hold(GameHost.LEFT);
		host.step(3);
		host.release(GameHost.LEFT);
		// Three frames held left move 12 px, 4 px a frame. Two frames of '6' then move 8 px back,
		// leaving x - 4.
		assertEquals(x - 12, game.player.getX());
		host.hold('6');
		host.step(2);
		host.release('6');
		assertEquals(x - 4, game.player.getX());

		// The player's own shots fire without any key.
		assertTrue("auto fire", host.stepUntil(() -> count(game.bullets, Bullet.class)
				- countEnemyBullets(game) > 0, 8));
		assertTrue("a wave", host.stepUntil(() -> game.enemies.size() >= 3, 50));
		assertTrue("enemy bullets", host.stepUntil(() -> countEnemyBullets(game) > 0, 100));

		assertTrue(host.stepUntil(() -> game.warning, 500));
		// The warning starts while the camera is between 27 and 55 px from the top of the map.
		assertTrue(game.map.bufferOffset[1] < 55 && game.map.bufferOffset[1] > 27);
		assertTrue(host.stepUntil(() -> game.halfHeight == 10, 5));
		frame = host.frame();
		assertEquals("warning band", 0xFFFFFF, host.pixel(frame, 88, GameCanvas.screenHeight / 2 - 12));
		assertTrue(host.stepUntil(() -> !game.warning, 100));
		assertTrue(host.stepUntil(() -> game.scrollSpeed == 0, 30));
		// The scroll stops with the camera at the top of the map.
		assertEquals(0, game.map.bufferOffset[1]);
	}

	/** Starts stage 0 with no enemies, no waves and no enemy bullets. */
	GameHost quietPlay() throws Exception {
		GameHost host = GameHost.start();
		host.toPlay(0);
		// More than 20 counted waves stops new ones from coming.
		host.game.spawnCount = 21;
		host.game.enemies.removeAllElements();
		host.game.bullets.removeAllElements();
		// One enemy parked far above the screen keeps the stage from ending.
		Enemy.create(1, 0).setPosition(0, -1000 << 16);
		return host;
	}

	/** An enemy bullet that hits the player in the next frame. */
	void shootPlayer(GameCanvas game, int power) {
		// Type 4 counts as an enemy bullet, since that is type 2 and above. Placed 12 px into the
		// player with no speed, it hits on the next frame.
		Bullet.spawnWithPower(4, game.player.position[0] + (12 << 16), game.player.position[1] + (12 << 16), 0,
				0, power);
	}

	@Test
	public void hitsCostHealthThenALifeAndTheShieldTakesThem() throws Exception {
		GameHost host = quietPlay();
		GameCanvas game = host.game;
		Player player = game.player;

		shootPlayer(game, 100);
		host.step(1);
		// One hit of power 100 takes 800 down to 700.
		assertEquals(700, player.health);
		shootPlayer(game, 100);
		host.step(1);
		assertEquals("no damage while blinking", 700, player.health);
		// 41 more frames let the blinking end before the next hit.
		host.step(41);

		player.health = 50;
		shootPlayer(game, 100);
		// At 50 health a hit of 100 costs a life and refills health to 800.
		assertTrue(host.stepUntil(() -> player.lives == 1, 10));
		assertEquals(800, player.health);
		assertTrue("flies in again", host.stepUntil(() -> player.state == 1, 40));

		host.hold('3');
		host.step(1);
		host.release('3');
		// '3' raises the shield: energy drops to 50 and hitBox[1][0] grows from 20 to 32.
		assertEquals(50, player.energy);
		assertEquals(32, player.hitBox[1][0]);
		// A hit of 450 leaves health alone; the next hit of 100 uses the shield up.
		shootPlayer(game, 450);
		host.step(1);
		assertEquals("the shield takes the hit", 800, player.health);
		shootPlayer(game, 100);
		host.step(2);
		assertEquals("worn out, the shield drops", 20, player.hitBox[1][0]);

		player.energy = 30;
		host.hold('3');
		host.step(1);
		host.release('3');
		// At 30 energy the shield does not start and no energy is taken.
		assertEquals("too little energy for the shield", 20, player.hitBox[1][0]);
		assertEquals(30, player.energy);

		// An enemy aims from 10 px inside its corner, here right where the player is once it has
		// moved up with the camera.
		Enemy gunner = Enemy.create(1, 0);
		gunner.setPosition(player.position[0] - (10 << 16),
				player.position[1] - game.scrollSpeed - (10 << 16));
		// fireCounter is preset so that this enemy fires in the one frame stepped.
		gunner.fireCounter = 14;
		host.step(1);
		assertEquals(1, countEnemyBullets(game));
	}

	@Test
	public void bombDestroysEnemiesAndClearsTheirBullets() throws Exception {
		GameHost host = quietPlay();
		GameCanvas game = host.game;
		// + binds tighter than <<, so bufferOffset[1] + 20 is shifted as a whole, which puts the
		// enemy 20 px below the camera's top edge.
		Enemy.create(1, 1).setPosition(20 << 16, game.map.bufferOffset[1] + 20 << 16);
		Enemy.create(3, 1).setPosition(100 << 16, game.map.bufferOffset[1] + 20 << 16);
		Bullet.spawnWithPower(2, 0, game.map.bufferOffset[1] + 60 << 16, 0, 0, 30);

		host.hold('1');
		host.step(1);
		host.release('1');
		assertEquals(50, game.player.energy);
		// The bomb takes energy down to 50, sends out eight Projectiles and removes every enemy
		// bullet at once.
		assertEquals(8, count(game.sprites, Projectile.class));
		assertEquals(0, countEnemyBullets(game));
		assertTrue(host.stepUntil(() -> game.enemies.isEmpty(), 5));
		// Three kills count: two of type 1, including the one quietPlay parks far above, at 100
		// each, and the type 3 at 300.
		assertEquals(100 + 100 + 300, game.totalScore);
		assertEquals(2, game.killCounts[1]);
		assertEquals(1, game.killCounts[3]);
	}

	int countEnemyBullets(GameCanvas game) {
		int n = 0;
		for (int i = 0; i < game.bullets.size(); i++) {
			n += ((Bullet) game.bullets.elementAt(i)).type >= 2 ? 1 : 0;
		}
		return n;
	}

	@Test
	public void droppedPickupsRaiseWeaponAndHeal() throws Exception {
		GameHost host = quietPlay();
		GameCanvas game = host.game;
		Player player = game.player;
		Enemy carrier = Enemy.create(1, 0);
		carrier.setPosition(player.position[0], player.position[1] - (40 << 16));
		carrier.dropType = 1;
		carrier.takeDamage(500);
		// takeDamage(500) kills the carrier, and dropType 1 leaves a pickup that raises the weapon
		// level.
		assertTrue("the drop falls out", host.stepUntil(() -> count(game.sprites, Pickup.class) == 1, 6));
		assertTrue(host.stepUntil(() -> player.weaponLevel == 1, 40));
		assertEquals(0, count(game.sprites, Pickup.class));

		for (int i = 0; i < 3; i++) {
			Pickup.spawn(1, player.position[0], player.position[1]);
			host.step(1);
		}
		// Three more weapon pickups after level 1 would make 4, but the level stops at 3.
		assertEquals("weapon level stops at 3", 3, player.weaponLevel);
		host.step(8);
		assertTrue("diagonal shots", count(game.bullets, Bullet.class) >= 8);

		player.health = 750;
		Pickup.spawn(2, player.position[0], player.position[1]);
		host.step(1);
		// 750 plus a heal stops at 800.
		assertEquals("healing stops at 800", 800, player.health);
	}

	@Test
	public void pauseMenuResumesTogglesMusicHelpsAndEnds() throws Exception {
		GameHost host = quietPlay();
		GameCanvas game = host.game;
		// The left soft key opens the pause menu, phase 50, and select resumes play.
		host.choose(GameHost.SOFT_LEFT);
		assertEquals(50, game.phase);
		host.press(GameHost.SELECT);
		assertTrue("resume", host.stepUntil(() -> game.phase == 2, 20));

		host.choose(GameHost.SOFT_LEFT);
		host.press(GameHost.SOFT_RIGHT);
		assertTrue("the right soft key resumes", host.stepUntil(() -> game.phase == 2, 20));
		int y = game.map.bufferOffset[1];

		host.choose(GameHost.SOFT_LEFT);
		host.step(10);
		// One pixel scrolls before the pause takes hold; the ten paused frames add nothing.
		assertEquals("no scrolling while paused", y - 1, game.map.bufferOffset[1]);
		host.choose(GameHost.DOWN);
		// The second item turns sound off, which closes the music player and drops it.
		host.press(GameHost.SELECT);
		assertFalse(host.screen.isSoundOn());
		assertNull(host.music());

		host.choose(GameHost.DOWN);
		host.press(GameHost.SELECT);
		host.sync();
		javax.microedition.lcdui.Displayable help = host.current();
		assertNotSame(host.screen, help);
		// Fires the help form's only command as if it were pressed. commandAction puts the game
		// screen back, and showNotify lifts the pause, which resume takes back.
		host.access().commandAction(((CommandUI) host.access().getCurrentUI().getCommandsUI().elementAt(0))
				.getCommand(), help);
		host.sync();
		host.resume();
		assertEquals(50, game.phase);

		host.choose(GameHost.DOWN);
		host.press(GameHost.SELECT);
		// The fourth item ends the game and returns to the title, dropping the map and the player.
		assertTrue("end game", host.stepUntil(() -> game.phase == 0 && game.screenState == 1, 30));
		assertNull(game.map);
		assertNull(game.player);

		host.choose(GameHost.SELECT);
		host.press(GameHost.SELECT);
		assertTrue(host.stepUntil(() -> game.phase == 2, 400));
		// quietPlay set 21 counted waves; a new game starts again from 0.
		assertEquals("the new game counts its waves afresh", 0, game.spawnCount);
	}

	/**
	 * Runs stage 0 to its end: the camera reaches the top, the waves stop once more than 20 are
	 * counted, and the last enemies are shot.
	 */
	void clearStageZero(GameHost host) {
		GameCanvas game = host.game;
		game.player.lives = 9;
		// && binds tighter than ||: either the camera has stopped and more than 20 waves came, or
		// the stage has already ended.
		assertTrue(host.stepUntil(() -> game.scrollSpeed == 0 && game.spawnCount > 20 || game.phase == 3, 3000));
		for (int i = 0; i < game.enemies.size(); i++) {
			((Enemy) game.enemies.elementAt(i)).takeDamage(1000);
		}
	}

	@Test
	public void clearedStageTalliesThenSelectLoadsTheNext() throws Exception {
		GameHost host = GameHost.start();
		GameCanvas game = host.game;
		host.toPlay(0);
		clearStageZero(host);
		assertTrue(host.stepUntil(() -> game.phase == 3, 10));
		assertTrue("the player flies off", host.stepUntil(() -> game.resultState == 2, 100));
		assertTrue(host.stepUntil(() -> game.resultState == 3, 30));
		assertNull(game.map);

		// Pixels with every channel at 0x80 or above count as the light text of the tally.
		assertTrue("the tally", host.countPixels(host.frame(), 0, rgb -> (rgb & 0x808080) == 0x808080) > 50);
		int score = game.totalScore;
		// Kills of types 1, 2 and 3 are worth 100, 200 and 300, and stage 0 scores nothing else.
		assertEquals(score, game.killCounts[1] * 100 + game.killCounts[2] * 200 + game.killCounts[3] * 300);

		host.step(5);
		assertEquals("waits for select", 3, game.resultState);
		host.press(GameHost.SELECT);
		assertTrue(host.stepUntil(() -> game.phase == 1, 100));
		assertEquals(1, game.stage);
		// The next stage keeps the score.
		assertEquals(score, game.totalScore);
		assertTrue(host.stepUntil(() -> game.phase == 2, 100));
	}

	/** Plays the stage up to its boss, with lives to spare. */
	GameHost toBoss(int stage) throws Exception {
		GameHost host = GameHost.start();
		host.toPlay(stage);
		host.game.player.lives = 9;
		assertTrue(host.stepUntil(() -> host.game.boss != null, 600));
		return host;
	}

	@Test
	public void stageOneBossEndsTheStage() throws Exception {
		GameHost host = toBoss(1);
		GameCanvas game = host.game;
		Enemy2 boss = (Enemy2) game.boss;
		assertEquals(9, boss.type);
		int waves = game.spawnTimer;
		host.step(100);
		assertSame(boss, game.boss);
		// spawnTimer does not move for 100 frames while the boss lives.
		assertEquals("no waves while the boss is there", waves, game.spawnTimer);

		boss.takeDamage(boss.health);
		assertTrue(host.stepUntil(() -> game.phase == 3, 80));
		assertTrue(game.totalScore >= 2000);
	}

	@Test
	public void stageTwoBossTurnsIntoTheLastBossThenTheGameWraps() throws Exception {
		GameHost host = toBoss(2);
		GameCanvas game = host.game;
		assertEquals(10, ((Enemy2) game.boss).type);

		game.boss.takeDamage(game.boss.health);
		// Killing the type 10 Enemy2 brings in a type 11 Enemy as the new boss.
		assertTrue(host.stepUntil(() -> game.boss != null && !(game.boss instanceof Enemy2), 80));
		Enemy last = (Enemy) game.boss;
		assertEquals(11, last.type);
		// Once kills of types 7 and 8, at 1000 and 1500 each, are taken off, exactly 10000
		// remains.
		assertEquals(10000, game.totalScore - game.killCounts[7] * 1000 - game.killCounts[8] * 1500);
		assertTrue("it comes down and stops", host.stepUntil(() -> last.state == 1, 100));
		assertEquals(5, last.getY());

		int score = game.totalScore;
		last.takeDamage(last.health);
		assertTrue(host.stepUntil(() -> game.phase == 3, 10));
		assertEquals("scored once", score + 12000, game.totalScore);
		assertTrue(host.stepUntil(() -> game.resultState == 3, 200));
		host.press(GameHost.SELECT);
		assertTrue(host.stepUntil(() -> game.phase == 1, 100));
		// After the third stage the stage number wraps to 0.
		assertEquals("after the third stage, the first", 0, game.stage);
	}

	@Test
	public void gameOverSavesTheScoreAndHighlightsItInTheRankings() throws Exception {
		GameHost host = quietPlay();
		GameCanvas game = host.game;
		game.totalScore = 5500;
		game.player.lives = 0;
		game.player.health = 1;
		// With lives at 0 and health at 1, this hit is the last one, and lives go to -1.
		shootPlayer(game, 100);
		// An enemy that never moves rests over the wreck through the game-over delay.
		Enemy.create(1, 0).setPosition(game.player.position[0] - (12 << 16),
				game.player.position[1] - game.scrollSpeed - (12 << 16));
		assertTrue(host.stepUntil(() -> game.phase == 100, 60));
		assertEquals(-1, game.player.lives);
		assertTrue("游戏结束", host.countPixels(host.frame(), 0, GameHost.RED) > 20);

		assertTrue(host.stepUntil(() -> game.phase == 0 && game.screenState == 1, 80));
		// 5500 ranks sixth, at zero-based place 5, which highlightIndex marks.
		assertEquals(5, game.highlightIndex);
		assertEquals("06    05500", game.ranks[7]);
		assertEquals(0, game.totalScore);
		// From the title: into the main menu, down three items to the rankings, then select.
		host.choose(GameHost.SELECT, GameHost.DOWN, GameHost.DOWN, GameHost.DOWN);
		host.press(GameHost.SELECT);
		assertTrue(host.stepUntil(() -> game.screenState == 50 && game.menuAnimState == 3, 40));
		host.hold(GameHost.DOWN);
		host.step(20);
		host.release(GameHost.DOWN);
		int red = host.countPixels(host.frame(), 0, GameHost.RED);
		game.highlightIndex = -1;
		// The same frame drawn without the highlight has more than 20 fewer red pixels.
		assertTrue("the new score is red", red > host.countPixels(host.frame(), 0, GameHost.RED) + 20);

		RecordStore store = RecordStore.openRecordStore("flyingrank", false);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// The saved record holds ten ints, highest first, with 5500 placed between 6000 and 5000.
		int[] expected = { 10000, 9000, 8000, 7000, 6000, 5500, 5000, 4000, 3000, 2000 };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], saved.readInt());
		}
	}
}
