import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the game jar in MicroEmulator without a window, as its Headless host does, with an in-memory
 * record store, and reaches the running game through the MIDlet's class loader.
 */
final class GameHost {

	/**
	 * The key codes the game's keyPressed and keyReleased are given: the soft keys and arrows as
	 * negative numbers, and the digits as their characters (KEY_0 is '0').
	 */
	static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/** The URLs the game asked the phone to open. */
	final List<String> requests = new ArrayList<>();
	final Common common;
	final Object midlet;
	final ClassLoader loader;

	GameHost() {
		this(null);
	}

	/** Starts the game; with a record store manager of an earlier run, on that run's records. */
	GameHost(RecordStoreManager records) {
		// This context stands in for the emulator's window: nothing is drawn, and the keys come
		// only from press, hold and release.
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				// Resources are read through the running MIDlet's class, so they come from the
				// game jar and not from the test classpath.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			// The URL is only recorded, and nothing opens; tests read it from requests.
			public boolean platformRequest(String url) {
				requests.add(url);
				return false;
			}
		};
		common = new Common(context);
		// With "--rms memory", each run's records are held in memory, so a run starts with none
		// unless an earlier manager is handed in. The path of the game jar comes from the system
		// property game.jar.
		common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320",
				System.getProperty("game.jar"))),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		// This is set between initParams, which is given the --rms option, and initMIDlet, which
		// starts the game, so the game reads the earlier run's records at its start.
		if (records != null) {
			common.setRecordStoreManager(records);
		}
		common.initMIDlet(true);
		// Kept for running(), which compares by identity, so any other MIDlet or none at all
		// counts as ended.
		midlet = MIDletBridge.getCurrentMIDlet();
		// Game classes are looked up by name through this loader, since they come from the jar.
		loader = midlet.getClass().getClassLoader();
	}

	RecordStoreManager records() {
		return common.getRecordStoreManager();
	}

	/** The game's MIDlet still running. */
	boolean running() {
		return MIDletBridge.getCurrentMIDlet() == midlet;
	}

	Object canvas() {
		return get("CMIDlet", null, "game");
	}

	/** A static field of a game class. */
	Object get(String field) {
		return get("GameCanvas", null, field);
	}

	int state() {
		return ((Number) get("state")).intValue();
	}

	/** A field of a game object, or a static one of the class when the object is null. */
	Object get(String className, Object object, String field) {
		try {
			// getDeclaredField looks only at the class itself, so an inherited field is not found.
			// Any reflective failure fails the test as an AssertionError.
			Field f = (object == null ? loader.loadClass(className) : object.getClass()).getDeclaredField(field);
			f.setAccessible(true);
			return f.get(object);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	void set(String className, Object object, String field, Object value) {
		try {
			Field f = (object == null ? loader.loadClass(className) : object.getClass()).getDeclaredField(field);
			f.setAccessible(true);
			f.set(object, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	Object call(Object object, String method, Object... args) {
		try {
			// The first declared method with this name and argument count is taken. Inherited
			// methods are not searched, and boxed arguments are unboxed by invoke.
			for (Method m : object.getClass().getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(object, args);
				}
			}
			throw new AssertionError("no method " + method);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** An int field of the game screen. */
	int canvasInt(String field) {
		return ((Number) get("GameCanvas", canvas(), field)).intValue();
	}

	/** A fighter's int field: "player" or "opponent". */
	int fighter(String who, String field) {
		return ((Number) get("GameCanvas", get(who), field)).intValue();
	}

	void setFighter(String who, String field, int value) {
		set("GameCanvas", get(who), field, value);
	}

	int[] fighterInts(String who, String field) {
		return (int[]) get("GameCanvas", get(who), field);
	}

	/** Starts the game and enters the tutorial's battle, there to fight. */
	static GameHost inTutorial() {
		GameHost host = atMenu(false);
		host.choose(0);
		host.awaitState(11, 20);
		host.awaitFight();
		return host;
	}

	/**
	 * Starts the game and enters the first battle of the story with the first fighter, as after a finished
	 * tutorial, which right soft then skips.
	 */
	static GameHost inStory() {
		GameHost host = atMenu(false);
		host.toStorySelect();
		host.startFight();
		return host;
	}

	/** From the main menu to the story's fighter select, as after a finished tutorial, which right soft skips. */
	void toStorySelect() {
		set("GameCanvas", null, "tutorialSeen", true);
		choose(0);
		awaitState(11, 20);
		press(RIGHT_SOFT);
		awaitState(7, 20);
		awaitSelect();
	}

	/** Confirms the fighter now selected and waits for the first round's fight. */
	void startFight() {
		press(LEFT_SOFT);
		awaitState(11, 30);
		awaitFight();
	}

	/** Waits until the fighter select takes keys. */
	void awaitSelect() {
		await("the fighter select", 10,
				() -> canvasInt("tick") >= 0 && ((Number) get("slideCount")).intValue() >= 460);
	}

	/** Waits until the round's fight has begun. */
	void awaitFight() {
		await("the fight", 20, () -> fighter("player", "phase") == 2);
	}

	/** Ends the round now being fought: the loser's hp falls to 0. */
	void endRound(boolean playerWins) {
		awaitFight();
		// The game notices the hp of 0 on its own loop; phase 3 is the round's end.
		setFighter(playerWins ? "opponent" : "player", "hp", 0);
		await("the round's end", 5, () -> fighter("player", "phase") == 3);
	}

	/** Presses and releases a key as the phone's keypad does. */
	void press(int keyCode) {
		hold(keyCode);
		// The key is held for two frames so the game's loop sees it down before the release.
		frames(2);
		release(keyCode);
		frames(2);
	}

	void hold(int keyCode) {
		call(canvas(), "keyPressed", keyCode);
	}

	void release(int keyCode) {
		call(canvas(), "keyReleased", keyCode);
	}

	/** Waits about n frames of the game's 50 ms loop. */
	void frames(int n) {
		try {
			// 55 ms per frame is a little over the loop's 50 ms, so frames(2) sleeps 110 ms and
			// spans at least two frames.
			Thread.sleep(55L * n);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the condition holds, failing after the given seconds. */
	void await(String what, int seconds, BooleanSupplier condition) {
		// The condition is checked before the deadline, so one that already holds returns at once.
		// Otherwise it is polled once a frame: 15 seconds gives a deadline 15000 ms on.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
			}
			frames(1);
		}
	}

	void awaitState(int state, int seconds) {
		await("state " + state, seconds, () -> state() == state);
	}

	static final int KEY_0 = 48;

	/**
	 * Starts the game and brings it to the main menu, music on or off at the prompt; the opening is skipped
	 * with 0 as after a first run that watched it.
	 */
	static GameHost atMenu(boolean music) {
		GameHost host = new GameHost();
		host.awaitState(1, 15);
		// Set before toMenu so that key 0 skips the opening, which is state 127.
		host.set("GameCanvas", null, "openingSeen", true);
		host.toMenu(music);
		return host;
	}

	/** From the start of the game to the main menu: music on or off at the prompt, the seen opening skipped. */
	void toMenu(boolean music) {
		awaitState(1, 15);
		if (music) {
			press(UP);
		}
		press(LEFT_SOFT);
		awaitState(127, 15);
		press(KEY_0);
		awaitMenu();
	}

	void awaitMenu() {
		awaitState(5, 15);
		// The field is unboxed, so titleDone must be a non-null Boolean.
		await("the menu's title", 15, () -> (Boolean) get("titleDone"));
	}

	/** Moves the main menu's cursor to an item and selects it. */
	void choose(int item) {
		while (canvasInt("menuSel") != item) {
			press(RIGHT);
		}
		press(LEFT_SOFT);
	}

	/** The screen now shown by the phone. */
	Object current() {
		return javax.microedition.lcdui.Display.getDisplay((javax.microedition.midlet.MIDlet) midlet).getCurrent();
	}

	/** Gives the first command of the screen now shown, as its soft key does. */
	void command() {
		try {
			Object screen = current();
			// These methods are declared on Displayable and are not public, so setAccessible is
			// needed.
			Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
			Method listener = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
			commands.setAccessible(true);
			listener.setAccessible(true);
			// The screen's first command; a screen with no commands throws
			// ArrayIndexOutOfBoundsException here.
			Object command = ((java.util.Vector<?>) commands.invoke(screen)).get(0);
			((javax.microedition.lcdui.CommandListener) listener.invoke(screen)).commandAction(
					(javax.microedition.lcdui.Command) command, (javax.microedition.lcdui.Displayable) screen);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Ends the game's MIDlet, as the phone does when it quits it. */
	void stop() {
		// Only a MIDlet still running is destroyed, so stopping twice, or after the game ended
		// itself, does nothing.
		if (running()) {
			call(midlet, "destroyApp", true);
		}
	}
}
