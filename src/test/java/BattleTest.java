/*
 * Battle tests drive the game running in MicroEmulator through GameHost: each starts the game,
 * reaches a fight with inTutorial or inStory, sends keys to the canvas and polls fighter fields by
 * reflection until an expected action, hp or phase shows, each wait failing after its seconds. The
 * @After method ends the MIDlet after every test. Two tests use no battle: one reads the common
 * tables straight through DataLoader, and one loads a hand-built SpriteSheet stream.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

/** Battles: the fighters' rules as GameCanvas runs them, in the emulator. */
public class BattleTest {

	/**
	 * Keypad digit key codes are the character codes of the digits, so 49 is '1' and 53 is '5'.
	 */
	static final int KEY_1 = 49, KEY_5 = 53, KEY_7 = 55, KEY_8 = 56;
	/**
	 * Handed to the opponent's own press method, so the opponent attacks without any AI.
	 */
	static final int ATTACK = 8;

	/**
	 * Stays null in the common tables test, which starts no game, so stop skips it.
	 */
	GameHost host;

	@After
	public void stop() {
		if (host != null) {
			host.stop();
		}
	}

	/** The opponent stands still, in reach of the player's punch. */
	void faceToFace() {
		// fighterInts hands back the game's own array, so this write turns off the opponent's AI
		// level, the value theOpponentActsOnlyWithAnAiLevel shows deciding whether the opponent
		// acts.
		host.fighterInts("opponent", "params")[9] = 0;
		host.await("the opponent standing", 5, () -> host.fighter("opponent", "action") == 0);
		// 40 pixels apart; the two frames let the game take up the new positions before the test
		// goes on.
		host.setFighter("player", "x", 200);
		host.setFighter("opponent", "x", 240);
		host.frames(2);
	}

	@Test
	public void movesFollowTheirKeys() {
		host = GameHost.inTutorial();
		host.hold(GameHost.RIGHT);
		host.await("a walk", 2, () -> host.fighter("player", "action") == 10);
		int x = host.fighter("player", "x");
		host.frames(5);
		assertTrue(host.fighter("player", "x") > x);
		host.release(GameHost.RIGHT);
		host.await("a stand", 2, () -> host.fighter("player", "action") == 0);

		// Each press holds for 2 frames and releases for 2, so the two taps land close enough to
		// count as a double tap.
		host.press(GameHost.RIGHT);
		host.press(GameHost.RIGHT);
		host.await("a dash", 2, () -> host.fighter("player", "action") == 20);
		host.await("a stand", 3, () -> host.fighter("player", "action") == 0);
		host.press(GameHost.LEFT);
		host.press(GameHost.LEFT);
		host.await("a step back", 2, () -> host.fighter("player", "action") == 21);
		host.await("a stand", 3, () -> host.fighter("player", "action") == 0);

		host.press(KEY_5);
		host.press(KEY_5);
		host.press(KEY_5);
		host.await("the chain's third hit", 3, () -> host.fighter("player", "action") == 1020);

		host.await("the stand after the chain", 5, () -> host.fighter("player", "action") == 0);
		host.press(KEY_1);
		host.await("a jump to the left", 2, () -> host.fighter("player", "action") == 40);
	}

	@Test
	public void aHitTakesHpStunsGivesPowerAndCountsCombos() {
		host = GameHost.inStory();
		faceToFace();
		// Integer division of the attacker's params[2] by the defender's params[3], times 5: with
		// 10 and 10 the punch takes 5, leaving 95 of 100 hp.
		int damage = 5 * host.fighterInts("player", "params")[2] / host.fighterInts("opponent", "params")[3];
		host.press(KEY_5);
		host.await("the hit", 2, () -> host.fighter("opponent", "hp") < 100);
		assertEquals(100 - damage, host.fighter("opponent", "hp"));
		host.await("the hit stun", 2, () -> host.fighter("opponent", "action") == 150);
		assertEquals(1280, host.fighter("opponent", "hitState"));
		assertEquals(1, host.fighter("player", "comboCount"));
		assertTrue(host.fighter("player", "power") > host.fighter("opponent", "power"));
		assertTrue(host.fighter("opponent", "power") > 0);
		host.press(KEY_5);
		host.await("the second hit", 2, () -> host.fighter("player", "comboCount") == 2);
	}

	@Test
	public void holdingBackGuardsANormalHit() {
		host = GameHost.inStory();
		faceToFace();
		// The player at x 200 faces the opponent at 240, so holding LEFT is holding back.
		host.hold(GameHost.LEFT);
		host.frames(2);
		// The opponent goes back to 240 in case the player's step back pushed it away, keeping it
		// in reach.
		host.setFighter("opponent", "x", 240);
		host.call(host.get("opponent"), "press", ATTACK);
		host.await("the guard", 2, () -> host.fighter("player", "action") == 130);
		assertEquals(100, host.fighter("player", "hp"));
		// A guard spark with no hit spark tells a guard apart from a hit that left hp untouched.
		assertTrue(host.fighterInts("player", "guardSparkTicks")[0] > 0);
		assertEquals(0, host.fighterInts("player", "hitSparkTicks")[0]);
		host.release(GameHost.LEFT);
	}

	@Test
	public void supersNeedAPowerLevelAndHoldTheOtherSide() {
		host = GameHost.inStory();
		faceToFace();
		// 999 is one short of the 1000 the super takes.
		host.setFighter("player", "power", 999);
		host.press(KEY_7);
		host.frames(4);
		assertNotEquals(4100, host.fighter("player", "action"));

		host.setFighter("player", "power", 1000);
		host.press(KEY_8);
		host.frames(4);
		// paidFull is false in a fresh story, so KEY_8's super stays locked even with enough
		// power.
		assertNotEquals("the funny super is not bought", 4200, host.fighter("player", "action"));

		host.press(KEY_7);
		host.await("the super", 2, () -> host.fighter("player", "action") == 4100);
		// Power falls from 1000 to 0, so this super spends all 1000.
		assertEquals(0, host.fighter("player", "power"));
		assertEquals(13824, host.fighterInts("player", "status")[1]);
		assertTrue(host.fighter("opponent", "freezeTimer") > 0);

		host.fighterInts("player", "params")[7] = 1;
		host.await("unlimited power", 2, () -> host.fighter("player", "power") == 3000);
	}

	@Test
	public void aKnockOutEndsTheRoundWithAWinPoseAndTheNextRoundBegins() {
		host = GameHost.inStory();
		faceToFace();
		// Little enough hp for one punch to knock the opponent out.
		host.setFighter("opponent", "hp", 3);
		host.press(KEY_5);
		host.await("the KO", 3, () -> host.fighter("opponent", "action") == 5150);
		assertEquals(180, host.fighter("player", "action"));
		assertEquals(3, host.fighter("player", "phase"));
		assertEquals(1, host.fighter("player", "wins"));
		assertEquals(1, host.fighter("player", "round"));
		assertEquals(1, host.fighter("player", "roundEnded"));
		host.await("the second round", 15, () -> host.fighter("player", "action") == 190);
		assertEquals(100, host.fighter("opponent", "hp"));
	}

	@Test
	public void timeOverGivesTheRoundToMoreHpAndEqualHpIsADoubleKo() {
		host = GameHost.inStory();
		faceToFace();
		host.setFighter("opponent", "hp", 60);
		// A countdown of 1 runs the round's clock out at once; at that point the player has 100 hp
		// and the opponent 60.
		host.set("GameCanvas", null, "countdown", 1);
		host.await("the time over", 4, () -> host.fighter("player", "phase") == 3);
		assertEquals(1, host.fighter("player", "timeOver"));
		host.await("the win pose", 2, () -> host.fighter("player", "action") == 180);
		assertEquals(170, host.fighter("opponent", "action"));

		host.awaitFight();
		faceToFace();
		host.setFighter("player", "hp", 70);
		host.setFighter("opponent", "hp", 70);
		host.set("GameCanvas", null, "countdown", 1);
		host.await("the second time over", 4, () -> host.fighter("player", "phase") == 3);
		// With equal hp neither side gains a win, so the player keeps the single win from the
		// first round.
		assertEquals(1, host.fighter("player", "doubleKo"));
		assertEquals(1, host.fighter("player", "wins"));
		assertEquals(0, host.fighter("opponent", "wins"));
	}

	@Test
	public void theOpponentActsOnlyWithAnAiLevel() {
		host = GameHost.inStory();
		assertEquals(50, host.fighterInts("opponent", "params")[9]);
		faceToFace();
		// About 40 frames in all with the AI level at 0; the opponent must stand still for every
		// one of them.
		for (int i = 0; i < 20; i++) {
			host.frames(2);
			assertEquals(0, host.fighter("opponent", "action"));
		}
		host.fighterInts("opponent", "params")[9] = 75;
		host.await("the AI's attack", 10, () -> host.fighter("opponent", "action") >= 1000
				|| host.fighter("player", "hp") < 100);
	}

	/** The common tables load through the game's own classes on a Java 17 runtime, outside the emulator too. */
	@Test
	public void theCommonTablesHaveARowForEachActionOnAModularRuntime() {
		// No host here: DataLoader reads through its own class's resources on the test's class
		// path, so the three tables must have the same row count.
		int actions = DataLoader.readShortTable("/CommondefIndex.bin").length;
		assertTrue(actions > 0);
		assertEquals(actions, DataLoader.readTriggerTable("/Commontrigger.bin").length);
		assertEquals(actions, DataLoader.readDataTable("/Commondata.bin").length);
	}

	/** A glyph of 15x15 pixels, more than the shadow's 14x14 table, draws its white in the shadow's colour. */
	@Test
	public void aGlyphBiggerThanTheShadowTableDrawsWhiteInTheShadowColour() throws IOException {
		// The game is started too, so stop has a MIDlet to end after this test.
		host = new GameHost();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream sheet = new DataOutputStream(bytes);
		// SpriteSheet's format: one palette of one colour, white, then 225 single pixels of it, one 15x15 image
		sheet.writeInt(SpriteSheet.FLAG_MORE_FRAMES);
		sheet.writeByte(4);
		// 225 pixels are the 15 by 15 image.
		sheet.writeInt(225);
		sheet.writeByte(1);
		sheet.writeByte(1);
		sheet.writeShort(0xffff);
		// Each pixel byte is 0, the palette's only colour.
		sheet.write(new byte[225]);
		sheet.writeShort(1);
		sheet.writeByte(15);
		sheet.writeByte(15);
		sheet.writeByte(225);
		SpriteSheet glyphs = new SpriteSheet();
		glyphs.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		glyphs.prepareFilled(0xff000000, 0, 0);
		glyphs.prepare(0, 0);
		// Indexes 0 and 224 are the first and last of the 225 pixels, so the fill reaches both
		// corners.
		assertEquals(0xff000000, glyphs.pixelBuffer[0]);
		assertEquals(0xff000000, glyphs.pixelBuffer[224]);
	}
}
