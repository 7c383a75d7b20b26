/*
 * Launches with nine or ten launches already counted. At ten the trial has expired, so the game
 * screen never shows or runs and stays in state 200; at nine the game still runs.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The launch-count trial, through FAMIDlet.startApp. */
public class TrialTest {

	@Test
	public void gameRunsForTenLaunchesThenShowsNothing() throws Exception {
		GameHost expired = GameHost.launch(10);
		Thread.sleep(300);
		assertNotSame(expired.screen, expired.current());
		assertFalse(expired.screen.running);
		assertEquals(200, expired.game.screenState);

		// On a phone with nine launches counted, the tenth still plays.
		GameHost tenth = GameHost.launch(9);
		tenth.waitFor(() -> tenth.screen.running);
		assertTrue(tenth.screen.running);
	}
}
