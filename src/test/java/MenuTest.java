/*
 * Menu tests take the game from its start to the main menu, pick an item by its index with choose,
 * wait for the game's state number and check the static GameCanvas fields the screens change. Two
 * tests start a second GameHost on the first run's record store manager to prove that a seen
 * opening and changed settings survive a restart. Two others check which address, if any, reaches
 * platformRequest before the MIDlet ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs around the main menu, each run from the start of the game in the emulator. */
public class MenuTest {

	GameHost host;

	@After
	public void stop() {
		if (host != null) {
			host.stop();
		}
	}

	@Test
	public void startShowsLogoPromptOpeningThenMenuAndZeroSkipsASeenOpening() {
		host = new GameHost();
		// State 0 before the prompt (1), the opening (127) and the menu (5).
		assertEquals(0, host.state());
		host.awaitState(1, 15);
		host.press(GameHost.LEFT_SOFT);
		host.awaitState(127, 15);
		host.press(GameHost.KEY_0);
		// KEY_0 does nothing on an opening not yet seen, so the test waits up to 30 seconds for it
		// to play out.
		assertEquals("an opening not yet seen is not skipped", 127, host.state());
		host.awaitState(5, 30);
		host.awaitMenu();
		assertEquals(Boolean.TRUE, host.get("openingSeen"));
		host.stop();

		// Same records: the opening is now seen, so KEY_0 must reach the menu within 2 seconds.
		host = new GameHost(host.records());
		host.awaitState(1, 15);
		host.press(GameHost.LEFT_SOFT);
		host.awaitState(127, 15);
		host.press(GameHost.KEY_0);
		host.awaitState(5, 2);
	}

	@Test
	public void settingsChangeWithKeysSaveToTheRecordStoreAndRightSoftRestores() {
		host = GameHost.atMenu(false);
		// Item 5 opens the settings, state 15; LEFT_SOFT keeps the changes the keys made.
		host.choose(5);
		host.awaitState(15, 5);
		host.press(GameHost.RIGHT);
		host.press(GameHost.DOWN);
		host.press(GameHost.RIGHT);
		host.press(GameHost.DOWN);
		host.press(GameHost.DOWN);
		host.press(GameHost.LEFT);
		host.press(GameHost.LEFT_SOFT);
		host.awaitState(5, 5);
		host.stop();

		host = new GameHost(host.records());
		host.toMenu(false);
		// The restart reads back the saved values: difficulty 2, time limit 1 and vibration on.
		assertEquals(2, ((Number) host.get("difficulty")).intValue());
		assertEquals(1, ((Number) host.get("timeLimit")).intValue());
		assertEquals(Boolean.TRUE, host.get("vibrateOn"));

		host.choose(5);
		host.awaitState(15, 5);
		host.press(GameHost.RIGHT);
		// RIGHT takes difficulty from 2 to 0; RIGHT_SOFT then leaves and puts back the saved 2.
		assertEquals(0, ((Number) host.get("difficulty")).intValue());
		host.press(GameHost.RIGHT_SOFT);
		host.awaitState(5, 5);
		assertEquals(2, ((Number) host.get("difficulty")).intValue());
	}

	@Test
	public void helpShowsItsPagesFromOneAndWrapsToOneAndAboutGoesBack() {
		host = GameHost.atMenu(false);
		host.choose(6);
		host.awaitState(12, 5);
		assertEquals(1, host.canvasInt("pageIndex"));
		for (int page = 2; page <= 3; page++) {
			host.press(GameHost.LEFT_SOFT);
			assertEquals(page, host.canvasInt("pageIndex"));
		}
		// From page 3, LEFT_SOFT wraps back to page 1.
		host.press(GameHost.LEFT_SOFT);
		assertEquals(1, host.canvasInt("pageIndex"));
		host.press(GameHost.RIGHT_SOFT);
		host.awaitMenu();

		host.choose(7);
		host.awaitState(12, 5);
		// About (item 7) uses help's state 12 and tells itself apart by gameMode 7.
		assertEquals(7, ((Number) host.get("gameMode")).intValue());
		host.press(GameHost.RIGHT_SOFT);
		host.awaitState(5, 5);
	}

	@Test
	public void gameCentreAsksThenOpensItsAddressAndEnds() {
		host = GameHost.atMenu(false);
		host.choose(3);
		host.awaitState(31, 5);
		host.press(GameHost.RIGHT_SOFT);
		host.awaitState(5, 5);
		host.choose(3);
		host.awaitState(31, 5);
		host.press(GameHost.LEFT_SOFT);
		// Only the second visit's LEFT_SOFT ends the MIDlet; requests holds the one address it
		// asked to open.
		host.await("the MIDlet's end", 5, () -> !host.running());
		assertEquals("[http://gamecenter.example.com/]", host.requests.toString());
	}

	@Test
	public void mboxShowsItsScreenAndComesBackToTheMenu() {
		host = GameHost.atMenu(false);
		host.choose(4);
		// MBox swaps the phone's current screen away from the canvas; command answers it through
		// its first command.
		host.await("the MBox screen", 5, () -> host.current() != host.canvas());
		host.command();
		host.await("the game screen", 5, () -> host.current() == host.canvas());
		host.awaitState(5, 5);
	}

	@Test
	public void exitAsksThenRecommendsGamesWhoseAddressesOpen() {
		host = GameHost.atMenu(false);
		host.choose(8);
		host.awaitState(20, 5);
		// LEFT_SOFT on the question's default answer goes back to the menu.
		host.press(GameHost.LEFT_SOFT);
		host.awaitState(5, 5);
		toRecommendedGames();
		host.press(GameHost.RIGHT);
		// RIGHT moves to the second recommended game, whose address LEFT_SOFT opens.
		assertEquals(1, ((Number) host.get("infoIndex")).intValue());
		host.press(GameHost.LEFT_SOFT);
		host.await("the MIDlet's end", 5, () -> !host.running());
		assertEquals("[http://games.example.com/2]", host.requests.toString());

		host = GameHost.atMenu(false);
		toRecommendedGames();
		// RIGHT_SOFT ends the MIDlet without opening any address.
		host.press(GameHost.RIGHT_SOFT);
		host.await("the MIDlet's end", 5, () -> !host.running());
		assertTrue(host.requests.isEmpty());
	}

	/** Exit, answered yes. */
	void toRecommendedGames() {
		host.choose(8);
		host.awaitState(20, 5);
		// UP moves the answer before LEFT_SOFT confirms it, leading to the recommendations, state
		// 33.
		host.press(GameHost.UP);
		host.press(GameHost.LEFT_SOFT);
		host.awaitState(33, 5);
	}

	@Test
	public void challengeAndVersusAreNotOpenBeforeTheyAreBought() {
		host = GameHost.atMenu(false);
		for (int item = 1; item <= 2; item++) {
			host.choose(item);
			// State 34 shows while paidFull is false; LEFT_SOFT goes back to the menu.
			host.awaitState(34, 5);
			host.press(GameHost.LEFT_SOFT);
			host.awaitState(5, 5);
		}
		assertFalse((Boolean) host.get("paidFull"));
	}

	@Test
	public void resumeAfterSuspendAsksToReturnToTheGame() throws Exception {
		host = GameHost.atMenu(false);
		// Suspending and resuming through MicroEmulator's MIDlet access; the resume shows state
		// 21.
		MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) host.midlet).pauseApp();
		assertEquals(Boolean.TRUE, host.get("paused"));
		MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) host.midlet).startApp();
		host.awaitState(21, 5);
		host.press(GameHost.LEFT_SOFT);
		host.awaitState(5, 5);
	}

	@Test
	public void musicPlaysTheMenuTrackOnlyWhenOn() {
		host = GameHost.atMenu(true);
		assertNotNull(host.get("musicPlayer"));
		assertEquals(1, ((Number) host.get("bgmId")).intValue());
		host.stop();

		host = GameHost.atMenu(false);
		// atMenu(false) answers the prompt with music off, so no player is made.
		assertNull(host.get("musicPlayer"));
		assertSame(Boolean.FALSE, host.get("musicOn"));
	}
}
