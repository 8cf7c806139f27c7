/*
 * Mode tests run each mode from the main menu to its end with GameHost. Tests that need bought
 * modes set paidFull by reflection first. endRound waits for a fight, sets the loser's hp to 0 and
 * waits for the round's end, so a match is played by calling it once per round in the order of the
 * wins wanted. Two tests end at a payment whose send fails, checking where the game goes next and
 * that nothing is marked bought.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Every mode from the main menu to its end, in the emulator. */
public class ModesTest {

	/**
	 * Keypad digit key codes, the character codes of '1', '2', '5', '7', '8' and '9'.
	 */
	static final int KEY_1 = 49, KEY_2 = 50, KEY_5 = 53, KEY_7 = 55, KEY_8 = 56, KEY_9 = 57;

	GameHost host;

	@After
	public void stop() {
		if (host != null) {
			host.stop();
		}
	}

	/**
	 * Waits for both the step number and at least that many ticks spent in it, up to 20 seconds.
	 */
	void awaitTutorial(int step, int ticks) {
		host.await("tutorial step " + step, 20, () -> ((Number) host.get("subStep")).intValue() == step
				&& host.canvasInt("tutorialTicks") >= ticks);
	}

	@Test
	public void tutorialRunsItsSevenStepsIntoTheStoryAndIsThenSkipped() {
		host = GameHost.inTutorial();
		host.hold(GameHost.RIGHT);
		awaitTutorial(1, 0);
		host.release(GameHost.RIGHT);
		awaitTutorial(1, 20);
		host.press(KEY_5);
		host.press(KEY_5);
		host.press(KEY_5);
		awaitTutorial(2, 30);
		host.press(KEY_2);
		// tutorialSub turns 1 once the jump is held; KEY_5 in the air then gives action 1200.
		host.await("the jump held", 5, () -> ((Number) host.get("tutorialSub")).intValue() == 1);
		host.press(KEY_5);
		host.await("the air attack", 2, () -> host.fighter("player", "action") == 1200);
		awaitTutorial(3, 50);
		host.press(KEY_7);
		awaitTutorial(4, 100);
		host.press(KEY_9);
		awaitTutorial(5, 80);
		host.press(KEY_8);
		awaitTutorial(6, 0);
		// After the last step the tutorial goes straight to the story's fighter select, state 7,
		// with tutorialSeen set.
		host.awaitState(7, 20);
		assertEquals(Boolean.TRUE, host.get("tutorialSeen"));
		assertEquals(0, ((Number) host.get("gameMode")).intValue());

		host.awaitSelect();
		host.press(GameHost.RIGHT_SOFT);
		host.awaitMenu();
		host.choose(0);
		host.awaitState(11, 20);
		// Now that the tutorial is seen, RIGHT_SOFT skips it and goes to the select.
		host.press(GameHost.RIGHT_SOFT);
		host.awaitState(7, 20);
	}

	@Test
	public void storyFightsSixOpponentsBestOfThreeToTheCongratulations() {
		host = GameHost.atMenu(false);
		host.set("GameCanvas", null, "paidFull", true);
		host.toStorySelect();
		// DOWN then RIGHT picks character 1 with palette 1; KEY_5 confirms here instead of
		// LEFT_SOFT.
		host.press(GameHost.DOWN);
		host.press(GameHost.RIGHT);
		assertEquals(1, host.canvasInt("paletteChoice"));
		host.press(KEY_5);
		host.awaitState(11, 30);
		int[] order = (int[]) host.get("GameCanvas", host.canvas(), "storyChoices");
		assertEquals(1, host.fighter("player", "character"));
		// The sixth and last opponent is always character 5.
		assertEquals(5, order[5]);
		for (int stage = 0; stage < 6; stage++) {
			host.awaitFight();
			assertEquals(order[stage], host.fighter("opponent", "character"));
			host.endRound(true);
			// Even stages are won 2-0; odd stages lose the second round and take a third, winning
			// 2-1.
			host.endRound(stage % 2 == 0);
			if (stage % 2 != 0) {
				host.endRound(true);
			}
		}
		// After six won matches the game shows state 23, which LEFT_SOFT leaves for the menu.
		host.awaitState(23, 20);
		host.press(GameHost.LEFT_SOFT);
		host.awaitMenu();
	}

	@Test
	public void aLostStoryMatchAsksForAKeyAndReturnsToTheMenu() {
		host = GameHost.inStory();
		host.endRound(false);
		host.endRound(false);
		// Two lost rounds lose the match and show state 17; any key, here KEY_1, goes to the menu.
		host.awaitState(17, 20);
		host.press(KEY_1);
		host.awaitMenu();
	}

	@Test
	public void challengeCarriesHpBringsCharacterFiveSixthAndUploadsTheRecord() {
		host = GameHost.atMenu(true);
		host.set("GameCanvas", null, "paidFull", true);
		host.choose(1);
		host.awaitState(7, 20);
		host.awaitSelect();
		host.press(GameHost.LEFT_SOFT);
		host.awaitState(11, 30);
		for (int stage = 0; stage < 5; stage++) {
			host.awaitFight();
			// The hp set before each win carries on: the fifth stage's 90 - 4 = 86 is the sixth
			// fight's starting hp.
			host.setFighter("player", "hp", 90 - stage);
			host.endRound(true);
			// State 10 comes between challenge fights, along with sound 16.
			host.await("the next opponent", 10, () -> host.state() == 10);
			assertEquals("the win's sound", 16, ((Number) host.get("sfxId")).intValue());
		}
		host.awaitFight();
		assertEquals(86, host.fighter("player", "hp"));
		assertEquals(5, host.fighter("opponent", "character"));
		host.endRound(false);
		host.awaitState(17, 20);
		// Five opponents beaten before the loss, so the best stage is 5.
		assertEquals(5, ((Number) host.get("bestStage")).intValue());
		host.press(GameHost.LEFT_SOFT);
		host.await("the MBox screen", 5, () -> host.current() != host.canvas());
		host.command();
		host.awaitMenu();
	}

	@Test
	public void versusPicksBothFightersForOneMatch() {
		host = GameHost.atMenu(false);
		host.set("GameCanvas", null, "paidFull", true);
		host.choose(2);
		host.awaitState(7, 20);
		host.awaitSelect();
		host.press(GameHost.LEFT_SOFT);
		host.awaitSelect();
		// UP changes the second pick from the first fighter to character 4.
		host.press(GameHost.UP);
		host.press(GameHost.LEFT_SOFT);
		host.awaitState(11, 30);
		assertEquals(0, host.fighter("player", "character"));
		assertEquals(4, host.fighter("opponent", "character"));
		host.endRound(true);
		host.endRound(true);
		host.awaitMenu();
	}

	@Test
	public void pauseResumesSetsHelpsAndGoesBackToTheMenu() {
		host = GameHost.inStory();
		host.press(GameHost.LEFT_SOFT);
		host.awaitState(16, 5);
		host.press(GameHost.RIGHT_SOFT);
		host.awaitState(11, 5);

		host.press(GameHost.LEFT_SOFT);
		host.awaitState(16, 5);
		host.press(GameHost.DOWN);
		// DOWN then LEFT_SOFT opens the settings, state 15, from the pause.
		host.press(GameHost.LEFT_SOFT);
		host.awaitState(15, 5);
		// The game began with music off, so RIGHT turns it on.
		host.press(GameHost.RIGHT);
		assertEquals(Boolean.TRUE, host.get("musicOn"));
		host.press(GameHost.LEFT_SOFT);
		host.awaitState(16, 5);

		// The pause cursor is still on settings, so RIGHT turns the music back off.
		host.press(GameHost.LEFT_SOFT);
		host.awaitState(15, 5);
		host.press(GameHost.RIGHT);
		host.press(GameHost.LEFT_SOFT);
		host.awaitState(16, 5);
		assertEquals(Boolean.FALSE, host.get("musicOn"));

		host.press(GameHost.DOWN);
		host.press(GameHost.LEFT_SOFT);
		host.awaitState(12, 5);
		host.press(GameHost.RIGHT_SOFT);
		host.awaitState(16, 5);

		host.press(GameHost.DOWN);
		host.press(GameHost.LEFT_SOFT);
		// The last item asks first; UP moves the answer before LEFT_SOFT leads to the menu.
		host.press(GameHost.UP);
		host.press(GameHost.LEFT_SOFT);
		host.awaitMenu();
	}

	@Test
	public void theThirdRoundOfATrialStopsAtThePaymentWhoseSendFails() {
		host = GameHost.inStory();
		host.endRound(true);
		host.awaitFight();
		// One won round brings the trial's progress to 2, saved in the records that the restart
		// reads back.
		assertEquals(2, ((Number) host.get("progress")).intValue());
		host.stop();

		host = new GameHost(host.records());
		host.toMenu(false);
		host.toStorySelect();
		host.startFight();
		// On the restart, the fight stops for the trial and KEY_5 leads to the payment, state 27.
		host.await("the trial's stop", 10, () -> (Boolean) host.get("hitPause"));
		host.press(KEY_5);
		host.awaitState(27, 5);
		host.press(GameHost.LEFT_SOFT);
		host.await("the failed send", 10, () -> ((Number) host.get("payPhase")).intValue() == 5);
		host.press(KEY_5);
		// The failed send goes to the pause, state 16, with the game still not bought.
		host.awaitState(16, 5);
		assertFalse((Boolean) host.get("paidFull"));
		host.press(GameHost.RIGHT_SOFT);
		host.awaitState(11, 5);
		host.await("the trial's stop again", 10, () -> (Boolean) host.get("hitPause"));
		int playerX = host.fighter("player", "x");
		int opponentX = host.fighter("opponent", "x");
		// About 40 frames of the stop; both fighters' x must stay where they were.
		host.frames(40);
		assertEquals("the stop holds the player", playerX, host.fighter("player", "x"));
		assertEquals("the stop holds the opponent", opponentX, host.fighter("opponent", "x"));
		host.press(KEY_5);
		host.awaitState(27, 5);
	}

	@Test
	public void theFunnySuperAsksItsFeeOnceTheGameIsBought() {
		host = GameHost.atMenu(false);
		host.set("GameCanvas", null, "paidFull", true);
		host.toStorySelect();
		host.startFight();
		host.press(KEY_8);
		// The bought game still asks before the funny super, state 37, then shows the payment
		// screen with payKind 2.
		host.awaitState(37, 5);
		host.press(GameHost.LEFT_SOFT);
		host.awaitState(27, 5);
		assertEquals(2, ((Number) host.get("payKind")).intValue());
		host.press(GameHost.LEFT_SOFT);
		host.await("the failed send", 10, () -> ((Number) host.get("payPhase")).intValue() == 5);
		host.press(KEY_5);
		host.awaitState(16, 5);
		assertFalse((Boolean) host.get("paidExtra"));
		// The failed send leaves paidExtra false and a note to show.
		assertTrue(((String) host.get("payNote")).length() > 0);
	}
}
