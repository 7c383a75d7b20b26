/*
 * Walks a freshly launched game through its front end: the two logos with the loading bar, the
 * title, menu moves, the sound toggle, help and back, the rankings and exit. Each test starts its
 * own host and drives it by key presses and bounded update steps. The screen states seen here are
 * 201 and 202 for the logos, 1 for the title, 2 for the menu and 50 for the rankings. A
 * menuAnimState of 3 means the menu has settled.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/** The launch, the title and the main menu, each through a launched FAMIDlet. */
public class TitleTest {

	@Test
	public void launchShowsLogosWithLoadingBarThenTitle() throws Exception {
		GameHost host = GameHost.start();
		GameCanvas game = host.game;
		// stepUntil is given a step limit, so a stuck screen fails the test instead of hanging it.
		assertTrue(host.stepUntil(() -> game.screenState == 201, 10));
		// The bar was filled while both logos loaded.
		assertEquals(100, game.loadState);
		int[] frame = host.frame();
		assertEquals(0x285AC8, host.pixel(frame, 88, 110));
		assertEquals(0xFFFFFF, host.pixel(frame, 2, 2));

		assertTrue(host.stepUntil(() -> game.screenState == 202, 30));
		assertEquals(0xC85A28, host.pixel(host.frame(), 88, 110));

		assertTrue(host.stepUntil(() -> game.screenState == 1, 30));
		frame = host.frame();
		assertEquals(0x14285A, host.pixel(frame, 2, 2));
		assertTrue("按任意键进入 is drawn in red", host.countPixels(frame, 190, GameHost.RED) > 20);
		// Sound starts on, as the menu's first label says, so the title music plays.
		assertEquals(Player.STARTED, host.music().getState());
	}

	@Test
	public void anyKeyOpensMenuWhichMovesAndWraps() throws Exception {
		GameHost host = GameHost.start();
		GameCanvas game = host.game;
		host.toTitle();
		// '7' opens the menu even though it is not a menu key.
		host.press('7');
		assertEquals(2, game.screenState);
		assertTrue(host.stepUntil(() -> game.menuAnimState == 3, 20));

		// Pairs of key and expected index. From 0, UP wraps to the last entry, 4, and DOWN wraps
		// back; '8' and '2' move as DOWN and UP.
		int[] moves = { GameHost.UP, 4, GameHost.DOWN, 0, '8', 1, '2', 0 };
		for (int i = 0; i < moves.length; i += 2) {
			host.press(moves[i]);
			assertTrue(host.stepUntil(() -> game.menuAnimState == 3, 20));
			assertEquals(moves[i + 1], game.menuIndex);
		}
	}

	@Test
	public void musicTurnsOnAndOff() throws Exception {
		GameHost host = GameHost.start();
		host.toMainMenu();
		// Index 1 is the sound entry. Sound starts on, and the test ends with it on again, since
		// the mainMenu labels are static and shared.
		host.choose(GameHost.DOWN);

		// 5 and the left soft key select, as Return does.
		host.press('5');
		assertFalse(host.screen.isSoundOn());
		assertEquals("打开音乐", GameCanvas.mainMenu[1]);
		assertNull(host.music());

		host.press(GameHost.SOFT_LEFT);
		assertTrue(host.screen.isSoundOn());
		assertEquals("关闭音乐", GameCanvas.mainMenu[1]);
		assertEquals(Player.STARTED, host.music().getState());
	}

	@Test
	public void helpShowsTextAndBackReturnsToGame() throws Exception {
		GameHost host = GameHost.start();
		host.toMainMenu();
		// From 0, three UPs go to 4, then 3, then 2, the help entry.
		host.choose(GameHost.UP, GameHost.UP, GameHost.UP);
		assertEquals(2, host.game.menuIndex);
		host.press(GameHost.SELECT);
		host.sync();

		Form help = (Form) host.current();
		assertEquals("帮助", help.getTitle());
		assertTrue(help.size() > 0);
		assertTrue(host.screen.paused);

		// The back command, as the emulator's soft key sends it.
		Command back = ((CommandUI) host.access().getCurrentUI().getCommandsUI().elementAt(0)).getCommand();
		host.access().commandAction(back, help);
		host.sync();
		assertSame(host.screen, host.current());
		// The screen is paused while help shows, so it is resumed before stepping.
		host.resume();
		host.step(1);
		assertEquals(2, host.game.screenState);
	}

	@Test
	public void rankingsShowDefaultsScrollAndClose() throws Exception {
		GameHost host = GameHost.start();
		GameCanvas game = host.game;
		host.toMainMenu();
		host.choose(GameHost.DOWN, GameHost.DOWN, GameHost.DOWN);
		host.press(GameHost.SELECT);
		assertTrue(host.stepUntil(() -> game.screenState == 50 && game.menuAnimState == 3, 40));

		// The default scores are padded to the five digits of 10000.
		assertEquals("01    10000", game.ranks[2]);
		assertEquals("10    01000", game.ranks[11]);
		int top = game.menuY;
		// Holding DOWN scrolls the list up until it stops at the end. Holding '2' for as long
		// brings it back exactly to the top.
		host.hold(GameHost.DOWN);
		host.step(40);
		host.release(GameHost.DOWN);
		int bottom = game.menuY;
		assertTrue(bottom < top);
		host.step(5);
		assertEquals("the list stops at its end", bottom, game.menuY);
		host.hold('2');
		host.step(40);
		host.release('2');
		assertEquals(top, game.menuY);

		host.press(GameHost.SELECT);
		assertTrue(host.stepUntil(() -> game.screenState == 2, 20));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		GameHost host = GameHost.start();
		host.toMainMenu();
		host.choose(GameHost.UP);
		host.press(GameHost.SELECT);
		// running clears at once, while the emulator's switch away from the MIDlet has to be
		// waited for.
		assertFalse(host.screen.running);
		host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != host.midlet);
		assertNotSame(host.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
