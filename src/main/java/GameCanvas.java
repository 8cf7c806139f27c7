/*
 * Runs the whole game on one 240×320 canvas. run() asks for a repaint about every 50 ms. Each
 * paint polls the buffered key and pointer input, updates a one-second tick, and dispatches on the
 * static byte state to one screen method, which both draws the frame and handles its keys by
 * assigning the next state. The screens share static fields: input masks, sprite sheets, the
 * single background image, the two fighters and per-screen counters such as stateTimer and tick.
 * Heavy loads are split into one step per frame, keyed by those counters. Data comes from pak
 * files (backgrounds and sounds), a glyph string table and anim.bin sprite tables, and options,
 * unlocks and purchase flags are kept in one record-store record. Purchases are sent as SMS
 * through the QQSMS helper and SmsSender, and MBoxClient reports back through notify.
 */
import com.qq.sms.QQSMS;
import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static apart from a few per-screen fields, so the screen methods below talk to
 * each other only through these fields; the constructor passes this object to MBoxClient as both
 * listener arguments.
 */
public final class GameCanvas extends Canvas implements Runnable, GameTexts, InfoListener {

	/**
	 * Kept only to build the SMS and MBox helpers; application calls such as platformRequest and
	 * destroyApp go through CMIDlet.instance instead.
	 */
	CMIDlet midlet;
	public static QQSMS sms;
	public static MBoxClient mbox;

	/**
	 * Graphics of the paint call in progress, stored by paint. Every draw helper reads it, so they
	 * can only be called from inside a paint.
	 */
	static Graphics graphics = null;

	/**
	 * Command tables read once in the constructor from three binary resources.
	 */
	static short commandDefs[][] = null;
	static int commandDefTriggers[][][] = null;
	static int commandDefData[][][] = null;

	/**
	 * Both fighters are rebuilt for every match by prepareBattle and chooseOpponent and set to
	 * null by releaseBattleAssets. selectedChars[0] is the player's character index and
	 * selectedChars[1] the opponent's.
	 */
	static Fighter player;
	static Fighter opponent;
	static int[] selectedChars = new int[2];

	/**
	 * frameCount counts battle frames; its parity drives the screen shake and the red/white flash.
	 * While fadeFrames is above 0, drawBattleScene fills the screen with the fade colour: before
	 * the fighters when fadeMode is 1, over everything when it is 0.
	 */
	static int frameCount = 0;
	static int fadeFrames = 0;
	static int fadeMode = 0;
	static int fadeRed = 0;
	static int fadeGreen = 0;
	static int fadeBlue = 0;

	/**
	 * shakeTimer is the number of frames left in which updateBattle moves offsetY by
	 * shakeMagnitude. hitPause skips Fighter.update and collision checks.
	 */
	static int shakeTimer = 0;
	static int shakeMagnitude = 0;
	static boolean hitPause = false;

	/**
	 * The one full-screen image loaded from the tileset pak. loadPakImage replaces it on every
	 * load, so each screen that shows a different background must reload it.
	 */
	static Image stageImage = null;
	/**
	 * snapshots[0] keeps the main-menu background so the payment screen can still draw it after
	 * stageImage has been replaced.
	 */
	static Image[] snapshots = null;

	/**
	 * pakStream stays open between openPak and closePak. offsetX/offsetY are camera offsets added
	 * to world coordinates; in battle offsetY rests at 64.
	 */
	static DataInputStream pakStream;
	static int offsetX = 120;
	static int offsetY = 64;
	/**
	 * Seconds left in the round, set by enterBattle to 99 or 60 and drawn as two digits.
	 */
	static int countdown = 60;

	/**
	 * state is the id of the current screen and selects the method in drawCurrentState.
	 * returnState records where some screens go back to: 16 means the pause menu, and 35 or 3 make
	 * showNotify skip the resume prompt.
	 */
	static byte state = 0;
	static byte returnState = 0;
	/**
	 * Wall time taken at the start of each frame.
	 */
	static long now = 0L;

	/**
	 * Time of the last one-second tick. enterBattle resets it to now so that a round starts with a
	 * full second.
	 */
	long lastSecond = 0L;

	/**
	 * True for exactly one frame each time more than 1000 ms have passed since lastSecond.
	 */
	static boolean secondTick = false;
	/**
	 * Added to menuSel before the modulo in updateMainMenu. It is 0 here, so the chosen row equals
	 * menuSel.
	 */
	static int menuBase = 0;
	/**
	 * Chooses the rules. 0 takes opponents from storyChoices, 1 chains random opponents and tracks
	 * bestStage, 2 and 9 let the player also pick the opponent, 6 and 7 show the help and about
	 * pages, and 10 runs the tutorial.
	 */
	static int gameMode = 0;
	/**
	 * Mode to restore after the help pages, or to go on to after the tutorial; -1 means none.
	 */
	static int pendingMode = -1;
	int menuCursor = 1;
	static boolean vibrateOn = false;

	/**
	 * Gates both playMusic and playSound, so turning music off also silences sound effects.
	 */
	static boolean musicOn = false;
	/**
	 * Set by loadSettings when the record store has no record yet; drawMusicPrompt then applies
	 * default difficulty and time.
	 */
	static boolean firstRun = true;

	/**
	 * Opponent order for mode 0, one entry per stage. It is built once per run in
	 * updateCharSelect, and its last slot is always character 5.
	 */
	int[] storyChoices = null;
	/**
	 * Set by prepareBattle so that chooseOpponent starts at step 1 on its first frame and does not
	 * stop the music.
	 */
	boolean resetPending = false;
	/**
	 * How many glyphs of each text line the typewriter effects have revealed; the screen that uses
	 * it sets the array length.
	 */
	int[] charCounts = null;
	/**
	 * Tileset index of the battle stage, 5 to 7. It selects the stage layer and decoration sprites
	 * in chooseOpponent and drawBattleScene.
	 */
	int sceneId = 0;
	int bgmChoice = 0;
	/**
	 * Height of the 480-wide battle image created when returning to the pause menu.
	 */
	static int stageHeight = 210;

	/**
	 * When set, updateBattle stops all audio once, after drawing the frame.
	 */
	static boolean pendingStop = false;
	/**
	 * Keep chooseOpponent from rolling a new stage more than once per load; updateBattle clears
	 * sceneChosen so the next load rolls again.
	 */
	static int prevScene = 0;
	static boolean sceneChosen = false;

	/**
	 * 240 × 320 = 76800 ARGB pixels. It is drawn with alpha over the screen as the dimming layer
	 * behind popups and the pause menu.
	 */
	static int[] screenBuffer;
	/**
	 * stageNo counts stages cleared in the current run. bestStage is the highest stageNo reached;
	 * it is saved as one byte.
	 */
	int stageNo = 0;
	static int bestStage = 0;

	/**
	 * Two ints per character. saveLockedPlayer fills the player's row from lockX/lockY, and each
	 * row is saved as 8 big-endian bytes.
	 */
	static int[][] lockedPlayers = {
			{ 0, -1 }, { 1, -1 }, { 2, -1 }, { 3, -1 },
			{ 4, -1 }, { 5, -1 }, { 6, -1 }, { 7, -1 }
	};
	/**
	 * Copied from player.params[45] and [46] when the story run ends. They are written into
	 * lockedPlayers only if the player answers yes in state 22.
	 */
	int lockX = -1;
	int lockY = -1;
	/**
	 * Threshold for a popup having slid away. animatePopup sets slideY to -500 on dismissal, so
	 * this value and slideEnd / 2 are both passed on the next frame.
	 */
	static int slideEnd = -200;

	/**
	 * Each SpriteSheet pairs with the Sprites built on it. Sheets are loaded and released per
	 * screen. The third Sprite constructor argument matches the animation ids read by
	 * readAnimation, for example 28 for the main-menu sheet and 31 plus the character index for
	 * fighters.
	 */
	static SpriteSheet playerSheet = new SpriteSheet();
	static SpriteSheet opponentSheet = new SpriteSheet();
	static SpriteSheet logoSheet;
	static Sprite logoSprite;
	static SpriteSheet arrowSheet = new SpriteSheet();
	static Sprite arrowSprites[] = new Sprite[6];
	static SpriteSheet settingSheet = new SpriteSheet();
	static Sprite settingSprites[] = new Sprite[1];
	static SpriteSheet selectSheet = new SpriteSheet();
	static Sprite selectSprites[] = new Sprite[5];
	static SpriteSheet peopleSheet0 = new SpriteSheet();
	static Sprite peopleSprite0;
	static SpriteSheet peopleSheet1 = new SpriteSheet();
	static Sprite peopleSprite1;
	static SpriteSheet peopleSheet2 = new SpriteSheet();
	static Sprite peopleSprite2;
	static SpriteSheet peopleSheet3 = new SpriteSheet();
	static Sprite peopleSprite3;
	static SpriteSheet peopleSheet4 = new SpriteSheet();
	static Sprite peopleSprite4;
	static SpriteSheet peopleSheet5 = new SpriteSheet();
	static Sprite peopleSprite5;
	static SpriteSheet currentPeopleSheet = new SpriteSheet();
	static SpriteSheet faceSheet0 = new SpriteSheet();
	static Sprite faceSprites0[] = new Sprite[1];
	static SpriteSheet faceSheet1 = new SpriteSheet();
	static Sprite faceSprites1[] = new Sprite[1];
	static SpriteSheet faceSheet2 = new SpriteSheet();
	static Sprite faceSprites2[] = new Sprite[1];
	static SpriteSheet faceSheet3 = new SpriteSheet();
	static Sprite faceSprites3[] = new Sprite[1];
	static SpriteSheet faceSheet4 = new SpriteSheet();
	static Sprite faceSprites4[] = new Sprite[1];
	static SpriteSheet faceSheet5 = new SpriteSheet();
	static Sprite faceSprites5[] = new Sprite[1];
	static SpriteSheet hudSheet = new SpriteSheet();
	static Sprite hudSprites[] = new Sprite[6];
	static SpriteSheet loadingSheet = new SpriteSheet();
	static Sprite loadingSprites[] = new Sprite[4];
	static SpriteSheet mainMenuSheet = new SpriteSheet();
	static Sprite mainMenuSprites[] = new Sprite[8];
	static SpriteSheet openCgSheet = new SpriteSheet();
	static Sprite openCgSprites[] = new Sprite[5];
	static Sprite openCgOverlay;
	static SpriteSheet stageSheet = new SpriteSheet();
	static Sprite stageSprites[] = new Sprite[3];
	static SpriteSheet adornSheet00 = new SpriteSheet();
	static Sprite adornSprites00[] = new Sprite[1];
	static SpriteSheet adornSheet01 = new SpriteSheet();
	static Sprite adornSprites01[] = new Sprite[1];
	static SpriteSheet adornSheet02 = new SpriteSheet();
	static Sprite adornSprites02[] = new Sprite[1];
	static SpriteSheet adornSheet10 = new SpriteSheet();
	static Sprite adornSprites10[] = new Sprite[1];
	static SpriteSheet adornSheet11 = new SpriteSheet();
	static Sprite adornSprites11[] = new Sprite[1];
	static SpriteSheet adornSheet20 = new SpriteSheet();
	static Sprite adornSprites20[] = new Sprite[2];
	static SpriteSheet teachSheet = new SpriteSheet();
	static Sprite teachSprites[] = new Sprite[11];
	static SpriteSheet effectSheet = new SpriteSheet();

	/**
	 * Per-screen counter reused for load steps, the character-select cursor and the chosen
	 * main-menu row. A screen resets it before moving to a screen that counts with it.
	 */
	static int stateTimer = 0;
	/**
	 * After a random first pick the battle track alternates between 3 and 4. bgmPicked is cleared
	 * in updateBattle, so each opponent load picks once.
	 */
	private static int lastBgmPick = 0;
	private static boolean bgmPicked = false;

	/**
	 * infoIndex selects the entry of gameTitles and gameDescriptions on screen. margin and
	 * wrapWidth bound the wrapped text on the payment screen.
	 */
	static int infoIndex;
	static int margin;
	static int wrapWidth;

	static String[] gameTitles;
	static String[] gameDescriptions;

	/**
	 * Width of one reference glyph plus 2. Two-glyph labels are right-aligned at x = 240 - (2 ×
	 * charSpacing + 2).
	 */
	static int charSpacing;

	/**
	 * 0 selects the upper option of a popup and 1 the lower. Each popup resets it to 1 when it
	 * closes.
	 */
	int dialogChoice = 1;
	/**
	 * Popup state animated by animatePopup: slideOut is set on dismissal, and slideY is the
	 * current position.
	 */
	boolean slideOut = false;
	int slideY = 0;
	/**
	 * Phase counter and slide-in offset for drawStoryText.
	 */
	int endingStep = 0;
	int endingSlide = -200;
	/**
	 * openingPhase is the phase of drawOpening. tutorialTicks counts battle frames within one
	 * tutorial step and is reset when the step passes.
	 */
	int openingPhase = 0;
	int tutorialTicks = 0;
	int tutorialLimit = 0;

	/**
	 * subStep is the current tutorial step, 0 to 6. tutorialSub is the sub-step within step 2.
	 */
	static int subStep;
	static int tutorialSub;
	static boolean tutorialFlag;

	/**
	 * tutorialSeen is saved; with it set and pendingMode 0, the tutorial can be left with the
	 * right soft key. canAdvance is set and cleared at tutorial steps and round boundaries.
	 */
	static boolean tutorialSeen;
	static boolean canAdvance;

	/**
	 * Counts battles started, capped at 4, and is saved. At 3 or more without paidFull, the round
	 * timer stops and each battle freezes behind the payment prompt.
	 */
	static byte progress;
	/**
	 * timerRunning lets the countdown run only after the fight has started. showCounters enables
	 * the intro dialogue text.
	 */
	static boolean timerRunning;
	static boolean showCounters;
	/**
	 * playerFirst chooses whose line pair shows first, and choiceToggled records the switch to the
	 * second speaker. textStartA and textStartB are the string indices of the two pairs.
	 */
	boolean playerFirst = true;
	boolean choiceToggled = false;
	int textStartA = 0;
	int textStartB = 0;
	static boolean awaitingChoice;

	/**
	 * Layers -5..5 in the order they are drawn. Shadows, fighters and effects are drawn when their
	 * layer equals the current entry.
	 */
	static int[] depthOrder;
	/**
	 * While set, the battle shows alternating red and white frames instead of the stage.
	 */
	static boolean flashing;
	/**
	 * In mode 9, values sampled at the previous check to detect HP or power that has not changed.
	 */
	int prevOppHp = 0;
	int prevPlayerBar = 0;
	int flashTimer = 0;
	static boolean choiceConfirmed;
	static boolean popupActive;
	/**
	 * x of the hint line that scrolls across the bottom during battle.
	 */
	static int hintX;
	/**
	 * menuSel is the highlighted main-menu row. pageCount and pageIndex page through the help and
	 * about texts.
	 */
	int menuSel = 0;
	int pageCount = 0;
	int pageIndex = 0;

	/**
	 * Drive the title animation in drawMainMenu.
	 */
	private static int titleY;
	private static int titleOffset;
	private static boolean titleDone;
	private static boolean logoShown;
	/**
	 * Panel marker of the opening CG: it moves 0, 61, 121, 181, 241, 242, and is set to -1 after
	 * leaving.
	 */
	static int introIndex;

	/**
	 * Letterbox fade amount and direction for the opening CG.
	 */
	static int introFade;
	static boolean introFadeIn;

	/**
	 * Shared offset written by drawWrappedText in both its scrolling and fixed modes.
	 */
	public static int scrollX;

	/**
	 * Saved. Once set, key 0 skips the opening CG and the title animation.
	 */
	static boolean openingSeen;

	/**
	 * 0 to 2. When the fight starts, the opponent's params[9] is set to difficulty × 25 + 25.
	 */
	static int difficulty;

	/**
	 * 0 to 2. 0 gives 60-second rounds, 1 gives 99, and 2 stops the countdown.
	 */
	static int timeLimit;
	/**
	 * When set, player.params[7] is set to 1 at fight start and when leaving settings to the pause
	 * menu.
	 */
	static boolean unlimitedRage;
	/**
	 * A confirmation popup is open inside the settings or pause screen.
	 */
	boolean optionsOpen = false;
	/**
	 * optionRowCap is the lowest row the settings cursor can reach. menuSelMax is the last
	 * main-menu row, so there are nine rows, 0 to 8.
	 */
	static int optionRowCap;
	int pauseRow = 0;
	static int menuSelMax;
	static int spareLimit;
	/**
	 * Steps counted by drawLoading, capped at 12. A value of 0 makes drawLoading reload its
	 * strings and loading sprites.
	 */
	int loadStep;

	/**
	 * loadProgress is the x position of the loading runners. loadDone is set once it reaches 330,
	 * past the right edge.
	 */
	private static int loadProgress;
	private static boolean loadDone;
	/**
	 * Counter for drawBlinkingText and the drawOpeningMovie reset; mode 9 also uses it to time its
	 * HP and power checks.
	 */
	int blinkCounter;
	/**
	 * Starts the HUD slide in battle and the exit wipe of the opening movie.
	 */
	boolean skipReady;
	/**
	 * Colour variant 0 or 1 of the portrait being chosen.
	 */
	int paletteChoice;
	/**
	 * 0 to 2, rolled on character confirm; chooseOpponent uses randomScene + 5 as the stage when
	 * the player picks the opponent.
	 */
	int randomScene;
	int slideTarget;
	int slideOffset;
	int slideDir;
	/**
	 * Cursor value of the previous frame, compared to detect cursor moves.
	 */
	int lastAnim;
	boolean pickingOpponent;
	boolean selectionConfirmed;
	/**
	 * Character under the character-select cursor, 0 to 5.
	 */
	static int selectedIndex;
	int[] flagCells;
	/**
	 * Portrait sheet, animation id and resource of the cursor's character, kept so the sheet can
	 * be reloaded in another palette.
	 */
	private static int peopleAnimId;
	private static String peopleResource;
	/**
	 * Progress of the character-select intro; the panel appears once it reaches 460.
	 */
	private static int slideCount;
	/**
	 * Colour variants chosen for the player and the opponent.
	 */
	private static int playerPalette;
	private static int opponentPalette;
	/**
	 * Saved counter. A nonzero value shows the unlock notice after the lock prompt, and clearing
	 * story mode lowers it by 1.
	 */
	static int lockPoints;
	/**
	 * General frame counter reused by many screens; drawHud also writes bar widths into it.
	 */
	int tick;
	/**
	 * Width or offset of the current wipe, and the scroll offset of tiled backgrounds.
	 */
	int wipeCount;
	int slideOffsetY;
	/**
	 * Full power levels and remainder of each fighter, computed in drawHud.
	 */
	int playerPowerLevel;
	int playerPowerRemainder;
	int oppPowerLevel;
	int oppPowerRemainder;
	/**
	 * introSlide is the HUD slide distance. hpBarP1 and hpBarP2 are the HP bar widths on screen (0
	 * to 86); they step toward the real HP.
	 */
	int introSlide;
	int hpBarP1;
	int hpBarP2;

	/**
	 * String table: string i has stringLengths[i] glyph ids starting at
	 * stringChars[stringOffsets[i]], drawn from stringSheet.
	 */
	static short stringIndexCache[];
	static short stringCount;
	static byte stringLengths[];
	static short stringChars[];
	static short stringOffsets[];
	static SpriteSheet stringSheet;
	static Font bigFont;
	static Random random;
	/**
	 * Key callbacks collect pressedBits and releasedBits between frames. pollKeys folds them into
	 * keyState (keys held) and prevKeys (last frame). tappedBits holds keys pressed and released
	 * within one frame.
	 */
	static int pressedBits;
	static int releasedBits;
	static int prevKeys;
	static int keyState;
	static int tappedBits;
	/**
	 * Path of the pak whose header is parsed into pakCount, pakOffsets, pakSizes and
	 * pakHeaderSize.
	 */
	static String loadedPak;
	static int pakCount;
	static int[] pakOffsets;
	static int pakHeaderSize;
	static int[] pakSizes;
	/**
	 * 19 slots: 0 to 7 are music from BGM.pak and 8 to 18 are effects from SFX.pak.
	 */
	static byte soundData[][];
	static Player musicPlayer;
	static Player sfxPlayer;
	static int sfxId;
	static int bgmId;
	/**
	 * Serialised save record: 5 option bytes, 64 bytes for lockedPlayers (8 rows × 2 ints × 4
	 * bytes) and 8 trailing bytes, 77 in all.
	 */
	static byte saveBuffer[];
	/**
	 * lastStateBeforeHide is the screen to resume after hideNotify. paused stops repainting while
	 * hidden.
	 */
	static byte lastStateBeforeHide;
	static boolean exitRequested;
	static boolean paused;
	static long lastPaintTime;

	/**
	 * choiceTable[player][opponent] > 0 puts the player's line pair first in the story intro.
	 */
	static int[][] choiceTable;

	static String feeText;

	/**
	 * payStep counts SMS messages and is saved. payPhase is the step of updatePayment: 0 info, 2
	 * send, 3 waiting, 4 success, 5 failure, 6 confirm next message. payKind selects the product,
	 * 1 to 4.
	 */
	static byte payStep;
	static int payPhase;
	static String payNote;
	static String smsContent;
	static String smsUrl;
	static int payKind;
	/**
	 * Purchase flags. specialTicks is the number of seconds left on the revive bonus, counted down
	 * in drawCurrentState.
	 */
	static boolean paidFull;
	static boolean paidSpecial;
	static boolean paidExtra;
	static int specialTicks;
	static String feeCodeSuffix;

	static {
		System.currentTimeMillis();
		infoIndex = 0;
		margin = 2;
		// wrapWidth is 240 - 2 = 238, so payment text spans x 2 to 238.
		wrapWidth = 240 - margin;

		gameTitles = new String[] { "\u771f\u6218\u9b42\u65e0\u53cc", "KO\u683c\u6597\u5929\u738b2010" };

		gameDescriptions = new String[] {
				"\u6d41\u7545\u7684\u64cd\u4f5c\u611f\u3001\u6253\u51fb\u611f\u3002\u534e\u4e3d\u7684\u8fde\u7eed\u6280\u3001\u7279\u6548\u3002\u52a0\u4e0a\u6fc0\u70ab\u7684\u7a7a\u4e2d\u8fde\u51fb\u7cfb\u7edf\uff0c\u723d\u5feb\u611f\u987f\u589e120%\u3002\u9009\u62e9\u95e8\u6d3e\uff0c\u4e0e\u6b66\u6797\u9ad8\u624b\u5bf9\u51b3\u5427\uff01\uff08\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
				"\u6fc0\u723d\u6218\u6597\u3001\u73b0\u4ee3\u6218\u4e89\u3002\u4f17\u591a\u89d2\u8272\u9f50\u4eae\u76f8\uff01\u706b\u7206\u7684\u683c\u6597+\u6b66\u5668\u5c3d\u5728\u300aKO\u683c\u6597\u5929\u738b2010\u300b\uff01\uff08\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09" };

		charSpacing = 0;
		subStep = 0;
		tutorialSub = 0;
		tutorialFlag = false;
		tutorialSeen = false;
		canAdvance = false;
		progress = 0;
		timerRunning = true;
		showCounters = false;
		awaitingChoice = false;
		depthOrder = new int[] { -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5 };
		flashing = false;
		choiceConfirmed = false;
		popupActive = false;
		hintX = 360;
		titleY = 0;
		titleOffset = 0;
		titleDone = false;
		logoShown = false;
		introIndex = 0;
		introFade = 0;
		introFadeIn = false;
		scrollX = 106;
		openingSeen = false;
		difficulty = 1;
		timeLimit = 1;
		unlimitedRage = false;
		optionRowCap = 3;
		menuSelMax = 8;
		spareLimit = 4;
		loadProgress = 0;
		loadDone = false;
		selectedIndex = 0;
		peopleAnimId = 0;
		peopleResource = " ";
		slideCount = 0;
		playerPalette = 0;
		opponentPalette = 0;
		lockPoints = 0;
		stringIndexCache = new short[64];
		bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		random = new Random();
		// Room for 50 pak entries. SFX entries are stored from slot 8 upward, after the music
		// entries.
		pakOffsets = new int[50];
		pakSizes = new int[50];
		soundData = null;
		musicPlayer = null;
		sfxPlayer = null;
		sfxId = -1;
		bgmId = -1;
		// 77 bytes, matching the record written by saveSettings.
		saveBuffer = new byte[77];
		lastStateBeforeHide = 0;
		exitRequested = false;
		paused = false;
		lastPaintTime = 0L;
		choiceTable = new int[][] { { 1, 0, 0, 1, 1, 1, 0, 0 }, { 1, 1, 0, 0, 0, 1, 1, 0 }, { 1, 1, 1, 0, 1, 1, 1, 0 },
				{ 0, 1, 1, 1, 1, 0, 1, 0 }, { 0, 1, 0, 0, 1, 1, 1, 0 }, { 0, 0, 0, 1, 0, 0, 0, 0 },
				{ 1, 0, 0, 1, 0, 1, 1, 0 }, { 1, 1, 1, 1, 1, 1, 1, 1 } };
		feeText = "\u641e\u7b11\u5fc5\u6740\u529f\u80fd\u6682\u672a\u5f00\u542f\uff0c\u9700\u8d2d\u4e70\u540e\u5f00\u542f\uff0c\u662f\u5426\u53d1\u9001\u77ed\u4fe1\u8d2d\u4e70\uff1f";
		payStep = 0;
		payPhase = 0;
		payNote = "";
		payKind = -1;
		paidFull = false;
		paidSpecial = false;
		paidExtra = false;
		specialTicks = 0;
		feeCodeSuffix = "";
	}

	/**
	 * Creates the SMS and MBox helpers, switches to full screen, builds every animation table and
	 * reads the command tables; screen assets are loaded later, a step per frame.
	 */
	public GameCanvas(CMIDlet midlet) {
		int[][] slotPositions = { { 120, 189 }, { 120, 214 }, { 120, 239 }, { 120, 264 }, { 120, 289 },
				{ 120, 314 } };
		loadStep = 0;
		skipReady = false;
		paletteChoice = 0;
		randomScene = 0;
		slideTarget = -1;
		slideOffset = 0;
		slideDir = 1;
		lastAnim = 0;
		pickingOpponent = false;
		selectionConfirmed = false;
		int[][] colorPresets = { { 75, 50, 25 }, { 50, 25, 75 }, { 25, 50, 75 }, { 100, 50, 25 }, { 25, 25, 100 },
				{ 25, 50, 100 }, { 25, 40, 80 }, { 50, 50, 50 } };
		flagCells = new int[3];
		this.introSlide = 86;
		this.hpBarP1 = 86;
		this.hpBarP2 = 86;

		String[] splashNames = { "/Splash", "/menubg", "/help", "/select", "/changjing_0", "/changjing_1",
				"/changjing_2", "/teachbg", "/end_1" };
		this.midlet = midlet;
		sms = new QQSMS(this.midlet);
		// The screen size 240 × 320 passed here matches the fixed coordinates used throughout this
		// class.
		mbox = new MBoxClient(midlet, CMIDlet.display, this, this, 240, 320, -21, -22, 13, 91, "");

		setFullScreenMode(true);
		// Must run before any Sprite is created, because sprites index the tables this fills.
		loadAnimations();

		commandDefs = DataLoader.readShortTable("/CommondefIndex.bin");
		commandDefTriggers = DataLoader.readTriggerTable("/Commontrigger.bin");
		commandDefData = DataLoader.readDataTable("/Commondata.bin");
	}

	public final void paint(Graphics graphics) {

		// hideNotify sets paused, so while hidden nothing is drawn or updated and game time stops.
		if (paused) {
			return;
		}
		// Stored statically for all draw helpers; it is only valid for the length of this call.
		GameCanvas.graphics = graphics;
		try {
			drawCurrentState();
		} catch (Exception error) {
			error.printStackTrace();
		}

	}

	/**
	 * Per-frame step: input first, then time, then the current screen. Screen methods test key
	 * edges against prevKeys, so pollKeys must run before dispatch, and exactly once per frame.
	 */
	private final void drawCurrentState() {

		pollKeys();
		now = System.currentTimeMillis();
		secondTick = false;
		// Ticks once per more than 1000 ms. The revive bonus loses one second per tick.
		if (now - lastSecond > 1000L) {
			if (paidSpecial && specialTicks > 0) {
				specialTicks--;
			}
			secondTick = true;
			lastSecond = now;
		}
		try {
			// Starts a music player left in REALIZED state; media errors are ignored.
			if (musicPlayer != null && musicPlayer.getState() == Player.REALIZED) {
				musicPlayer.start();
			}
		} catch (MediaException error) {
		} catch (IllegalStateException error) {
		}
		// Each case draws its screen and may change state for the next frame.
		switch (state) {
			case 0:
				drawLogoSplash();
				return;
			case 1:
				drawMusicPrompt();
				return;
			case 127:
				drawIntroCG();
				return;
			case 34:
				drawGameInfo();
				return;
			case 18:
				drawOpening();
				return;
			case 19:
				drawStoryText();
				return;
			case 20:
				drawQuitPrompt();
				return;
			case 8:
				drawSceneSelect();
				return;
			case 21:
				drawResumePrompt();
				return;
			case 35:
				startMBoxSession();
				return;
			case 31:
				drawExitConfirm();
				return;
			case 22:
				saveLockedPlayer();
				return;
			case 23:
				drawEnding();
				return;
			case 25:
				drawLocked();
				return;
			case 26:
				pageFadeOut();
				return;
			case 27:
				updatePayment();
				return;
			case 37:
				drawFeeConfirm();
				return;
			case 12:
				drawHelpOrAbout();
				return;
			case 17:
				drawStageClear();
				return;
			case 5:
				updateMainMenu();
				return;
			case 6:
				loadCharacterSelect();
				return;
			case 7:
				updateCharSelect();
				clearKeys();
				return;
			case 9:
				prepareBattle();
				return;
			case 13:
				enterBattle();
				return;
			case 11:
				updateBattle();
				return;
			case 16:
				updatePause();
				return;
			case 30:
				drawAngerMenu();
				return;
			case 2:
				drawOpeningMovie();
				return;
			case 32:
			case 33:
				drawRecommendedGames();
				return;
			case 3:
				loadMainMenu();
				return;
			case 10:
				chooseOpponent();
				return;
			case 4:
				startLoad();
				return;
			// State 14 (settings just opened) becomes 15. Both break out of the switch to
			// drawSettingsBox, while every other case returns.
			case 14:
				state = 15;
				break;
			case 15:
				break;
			case 36:
				return;
			default:
				return;
		}
		drawSettingsBox();
	}

	/**
	 * Calls startMBox on every frame while the state is 35. This method never changes the state;
	 * showNotify later sends returnState 35 back to the menu.
	 */
	private final void startMBoxSession() {
		mbox.startMBox(1, 10);
	}

	/**
	 * Resume prompt (state 21) shown by showNotify. It waits for the left soft key, then restores
	 * the screen that was active when the app was hidden.
	 */
	private final void drawResumePrompt() {
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, 240, 320);
		animatePopup();
		drawSoftKeys(0, -1);
		slideOut = false;
		dialogChoice = 1;
		slideY = 0;
		stateTimer = 0;

		// After an MBox session the menu comes back at once; after an upload (returnState 3) the
		// menu reloads.
		if (returnState == 35) {
			state = 5;
			return;
		}
		if (returnState == 3) {
			state = returnState;
			return;
		}
		// keyState & ~prevKeys & mask is nonzero only on the frame a key in the mask goes down.
		// 0x200000 is keyBit(21), which a tap in the bottom-left corner also raises.
		if ((keyState & ~prevKeys & 0x200000) != 0) {
			// Each restored screen restarts its own music track. A hidden battle resumes into the
			// pause menu (state 16) rather than into live play.
			state = lastStateBeforeHide;
			switch (state) {
				case 2:
					loadStep = 0;
					playMusic(0, 99, 100);
					return;

				case 5:
				case 127:
					playMusic(1, 99, 100);
					return;

				case 7:
					playMusic(2, 99, 100);
					return;

				case 11:
					state = 16;
					break;

				case 12:
				case 15:
					if (returnState != 16) {
						playMusic(1, 99, 100);
						return;
					}
					break;

				case 18:
					playMusic(5, 99, 100);
					return;

				case 19:
					playMusic(5, 99, 100);
					return;

				default:
					break;
			}
		}
	}

	/**
	 * Unlock notice popup (state 26). animatePopup dismisses it on any key, and then the menu
	 * reloads through state 3.
	 */
	private final void pageFadeOut() {
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, 240, 320);
		animatePopup();
		if (slideY < slideEnd) {
			state = 3;
		}
	}

	/**
	 * Lock prompt (state 22). "Yes" (dialogChoice 0) writes lockX/lockY into the player's row of
	 * lockedPlayers and saves before leaving.
	 */
	private final void saveLockedPlayer() {
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, 240, 320);
		animatePopup();
		if (slideY < slideEnd) {
			slideOut = false;
			slideY = 0;
			if (dialogChoice == 0) {
				lockedPlayers[selectedChars[0]][0] = lockX;
				lockedPlayers[selectedChars[0]][1] = lockY;
				saveSettings();
			}
			// A nonzero lockPoints shows the unlock notice first; otherwise the menu reloads
			// directly.
			if (lockPoints != 0) {
				state = 26;
			} else {
				state = 3;
			}
			System.out.println(new StringBuffer().append("s_lockplayer:").append(lockPoints).toString());
			dialogChoice = 1;
		}
	}

	/**
	 * Result screen (state 17) after a lost match. Modes other than 0 and 1 use a popup: yes leads
	 * to character select (6), no to the menu (3). Mode 1 shows the stages reached and the record
	 * and can upload the record. Mode 0 returns on any key.
	 */
	private final void drawStageClear() {
		stageImage = null;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setFont(bigFont);
		if (gameMode != 1 && gameMode != 0) {
			animatePopup();
			if (slideY < slideEnd / 2) {
				slideOut = false;
				slideY = 0;
				if (dialogChoice == 0) {
					loadStep = 0;
					state = 6;
				} else {
					stateTimer = 0;
					state = 3;
				}
				dialogChoice = 1;
			}
		} else {
			if (gameMode == 1) {
				drawOutlinedText(new StringBuffer().append("\u60a8\u5df2\u6210\u529f\u95ef\u8fc7 ").append(stageNo)
						.append(" \u5173").toString(), -1, -10921473, 120, 130, 17);
				drawOutlinedText(new StringBuffer().append("\u76ee\u524d\u6700\u9ad8\u8bb0\u5f55").append(bestStage)
						.append(" \u5173").toString(), -1, -10921473, 120, 190, 17);
				drawOutlinedText("\u662f\u5426\u4e0a\u4f20\u79ef\u5206", -1, -10921473, 120, 316, 33);
			} else {
				drawOutlinedText("\u6309\u4efb\u610f\u952e\u8fd4\u56de\u4e3b\u83dc\u5355", -1, -10921473, 120, 160, 33);
			}
			charSpacing = graphics.getFont().stringWidth("\u6676") + 2;
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(-1);
			graphics.setFont(bigFont);
			if (gameMode == 1) {
				graphics.drawString("\u786e\u8ba4", 5, 296, 0);
				graphics.drawString("\u8fd4\u56de", 240 - (charSpacing * 2 + 2), 296, 0);
			}
			if (gameMode == 1) {
				if ((keyState & ~prevKeys & 0x200000) != 0) {
					dialogChoice = 1;
					stateTimer = 0;
					state = 3;
					// returnState ends up as 3 because state was just set to 3; showNotify and
					// drawResumePrompt then go straight to the menu reload once the upload screen
					// returns.
					if (bestStage > 0) {
						returnState = state;
						// The record is uploaded only when there is one; bestStage is passed as
						// the score.
						mbox.uploadUserData(bestStage, "", 0, 0, "", "", "");
					}
				}
				if ((keyState & ~prevKeys & 0x400000) != 0) {
					dialogChoice = 1;
					stateTimer = 0;
					state = 3;
					return;
				}
			} else if ((keyState & ~prevKeys) != 0) {
				dialogChoice = 1;
				stateTimer = 0;
				state = 3;
				return;
			}
		}
	}

	/**
	 * State 4 loads the menu background (tileset 4) and hands over to the opening CG (127). After
	 * the first viewing that screen goes straight on to the menu.
	 */
	private final void startLoad() {
		loadBackground(4, 0);
		state = 127;
	}

	/**
	 * State 3 runs one loadMenuStep per frame, so callers must set stateTimer to 0 first. Steps 0
	 * to 5 return 1; step 6 returns 0, which starts the menu music and moves on to state 4.
	 */
	private final void loadMainMenu() {
		slideOffsetY = 0;
		wipeCount = 0;
		tick = 0;
		drawLoading(7);
		if (loadMenuStep(stateTimer) != 1) {
			playMusic(1, 99, 100);
			state = 4;
		}
		stateTimer++;
	}

	/**
	 * First screen (state 0). It runs loadStartStep once per frame for eight steps, and logoSprite
	 * only exists from step 2, hence the null check. It then waits for the logo animation to end
	 * and stateTimer to pass 20, frees the logo sheet and opens the music prompt.
	 */
	private final void drawLogoSplash() {
		graphics.setColor(16749056);
		graphics.fillRect(0, 0, 240, 320);
		if (logoSprite != null) {
			drawSprite(logoSprite, 120, 160);
		}
		if (loadStartStep(stateTimer) != -1) {
			stateTimer++;
			return;
		}
		stateTimer++;
		if (logoSprite.finished && stateTimer > 20) {
			state = 1;
			logoSheet.release();
			System.gc();
		}
	}

	/**
	 * Music prompt (state 1), a popup drawn from the setting sheet. Once dismissed it loads the
	 * saved options, lets this answer overwrite musicOn, saves, and reloads the menu through state
	 * 3.
	 */
	private final void drawMusicPrompt() {

		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, 240, 320);
		animatePopup();

		if (slideY <= -50) {
			loadSettings();
			// On a first run, difficulty becomes 1 and timeLimit 0 (60-second rounds).
			if (firstRun) {
				difficulty = 1;
				timeLimit = 0;
			}
			loadBackground(0, 0);
			musicOn = dialogChoice == 0;
			slideOut = false;
			dialogChoice = 1;
			slideY = 0;
			stateTimer = 0;
			saveSettings();
			blinkCounter = 0;
			wipeCount = 0;
			tick = 0;
			skipReady = false;
			stateTimer = 0;
			state = 3;
		}
	}

	/**
	 * Battle load (state 9). stateTimer is incremented before the switch, so entering with 0 runs
	 * step 1 on the first frame. Steps 1 to 7 free the menu sheets and load the HUD, the player
	 * Fighter, the tutorial sprites, the player's sprites and the effects. After step 7 the
	 * opponent load (state 10) follows.
	 */
	private final void prepareBattle() {
		pickingOpponent = false;
		slideOffsetY = 0;
		wipeCount = 0;
		tick = 0;
		paletteChoice = 0;
		loadStep = 0;
		slideCount = 0;
		stateTimer++;
		// The tutorial always gives the player character 4.
		if (gameMode == 10) {
			selectedChars[0] = 4;
		}
		switch (stateTimer) {
			case 1:
				stopAllMusic();
				mainMenuSheet.release();
				peopleSheet0.release();
				peopleSheet1.release();
				peopleSheet2.release();
				peopleSheet3.release();
				peopleSheet4.release();
				peopleSheet5.release();
				selectSheet.release();
				System.gc();
				break;
			case 2:
				hudSheet.load("/interface_z");
				hudSheet.prepare(0, 60);
				hudSprites[0] = new Sprite(-1, -1, 7, 0, hudSheet, true);
				hudSprites[1] = new Sprite(-1, -1, 7, 1, hudSheet, true);
				hudSprites[2] = new Sprite(-1, -1, 7, 3, hudSheet, true);
				hudSprites[3] = new Sprite(-1, -1, 7, 9, hudSheet, true);
				hudSprites[4] = new Sprite(-1, -1, 7, 10, hudSheet, true);
				hudSprites[5] = new Sprite(-1, -1, 7, -1, hudSheet, false);
				break;
			case 3:
				player = new Fighter(selectedChars[0]);
				break;
			case 4:
				if (gameMode == 10) {
					teachSheet.load("/Teach_Z");
					teachSheet.prepare(0, 0);
					teachSprites[0] = new Sprite(-1, -1, 37, 0, teachSheet, true);
					teachSprites[1] = new Sprite(-1, -1, 37, 1, teachSheet, true);
					teachSprites[2] = new Sprite(-1, -1, 37, 2, teachSheet, true);
					teachSprites[3] = new Sprite(-1, -1, 37, 3, teachSheet, true);
					teachSprites[4] = new Sprite(-1, -1, 37, 4, teachSheet, true);
					teachSprites[5] = new Sprite(-1, -1, 37, 5, teachSheet, true);
					teachSprites[6] = new Sprite(-1, -1, 37, 6, teachSheet, true);
					teachSprites[7] = new Sprite(-1, -1, 37, 7, teachSheet, true);
					teachSprites[8] = new Sprite(-1, -1, 37, 8, teachSheet, true);
					teachSprites[9] = new Sprite(-1, -1, 37, 9, teachSheet, true);
					teachSprites[10] = new Sprite(-1, -1, 37, 10, teachSheet, true);
				}
				break;
			case 5:
				playerSheet = new SpriteSheet();
				playerSheet.load(GameTexts.FIGHTER_FILES[selectedChars[0]]);
				// Uses the colour variant chosen on the character-select screen.
				playerSheet.prepare(playerPalette, 0);
				player.loadResource(GameTexts.FIGHTER_FILES[selectedChars[0]]);
				player.sprite = new Sprite(-1, -1, selectedChars[0] + 31, 0, playerSheet, true);
				break;
			case 7:
				effectSheet.load("/effect");
				effectSheet.prepare(0, 0);
				break;
			default:
				break;
		}
		// Makes chooseOpponent start at its step 1 without stopping the music.
		resetPending = true;
		drawLoading(12);
		if (stateTimer > 6) {
			state = 10;
		}
	}

	/**
	 * Character-select load (state 6). stateTimer is incremented after the switch, so the first
	 * frame only draws. Steps 1, 2, 4 and 5 load the background, the panel and the six portraits.
	 * When stateTimer passes 6, the cursor goes to 0 and state 7 starts with music track 2.
	 */
	private final void loadCharacterSelect() {
		// Mode 10 becomes mode 0 here, so leaving the tutorial for character select continues in
		// story mode.
		if (gameMode == 10) {
			gameMode = 0;
		}
		subStep = 0;
		offsetX = 0;
		offsetY = 0;
		tick = -100;
		slideOffsetY = -120;
		wipeCount = 0;
		if (gameMode == 10) {
			selectedChars[0] = 0;
		}
		switch (stateTimer) {
			case 1:
				releaseBattleAssets();
				loadBackground(4, 0);
				mainMenuSheet.release();
				System.gc();
				break;
			case 2:
				selectSheet.load("/UIselectPlayer");
				selectSheet.prepare(0, 0);
				selectSprites[0] = new Sprite(-1, -1, 20, 0, selectSheet, true);
				selectSprites[1] = new Sprite(-1, -1, 20, 1, selectSheet, true);
				selectSprites[2] = new Sprite(-1, -1, 20, 2, selectSheet, true);
				selectSprites[3] = new Sprite(-1, -1, 20, 3, selectSheet, true);
				selectSprites[4] = new Sprite(-1, -1, 20, 4, selectSheet, true);
				break;
			case 4:
				peopleSheet0.load("/UIpeople_00");
				peopleSheet0.prepare(0, 0);
				peopleSprite0 = new Sprite(-1, -1, 14, 0, peopleSheet0, true);
				peopleSheet1.load("/UIpeople_01");
				peopleSheet1.prepare(0, 0);
				peopleSprite1 = new Sprite(-1, -1, 15, 0, peopleSheet1, true);
				peopleSheet2.load("/UIpeople_02");
				peopleSheet2.prepare(0, 0);
				peopleSprite2 = new Sprite(-1, -1, 16, 0, peopleSheet2, true);
				peopleSheet3.load("/UIpeople_03");
				peopleSheet3.prepare(0, 0);
				peopleSprite3 = new Sprite(-1, -1, 17, 0, peopleSheet3, true);
				peopleSheet4.load("/UIpeople_04");
				peopleSheet4.prepare(0, 0);
				peopleSprite4 = new Sprite(-1, -1, 18, 0, peopleSheet4, true);
				peopleSheet5.load("/UIpeople_05");
				peopleSheet5.prepare(0, 0);
				peopleSprite5 = new Sprite(-1, -1, 19, 0, peopleSheet5, true);
				break;
			case 5:
				loadingSheet.load("/loading_anim");
				loadingSheet.prepare(0, 0);
				loadingSprites[2] = new Sprite(-1, -1, 27, 2, loadingSheet, true);
				loadingSprites[3] = new Sprite(-1, -1, 27, 3, loadingSheet, true);
				break;
			default:
				break;
		}
		drawLoading(6);
		stateTimer++;
		if (stateTimer > 6) {
			stateTimer = 0;
			pickingOpponent = false;
			selectionConfirmed = false;
			playMusic(2, 99, 100);
			state = 7;
		}
	}

	/**
	 * Opponent and stage load (state 10), one step per frame. The steps pick the stage, load its
	 * background, pick the opponent, build the Fighter, load its sprites and both faces, load the
	 * stage sprites and music, and reset the HUD slide. From step 14 on, it waits for drawLoading
	 * to set loadDone, then enters the battle (state 13).
	 */
	private final void chooseOpponent() {
		// After a win, updateBattle re-enters this state without resetPending, so every frame
		// stops audio and advances a step. The first entry after prepareBattle starts at 1
		// instead.
		if (!resetPending) {
			stopAllMusic();
			stateTimer++;
		} else {
			stateTimer = 1;
			resetPending = false;
		}
		switch (stateTimer) {
			case 1:
				// Modes without a player-chosen stage roll stage 5, 6 or 7 and re-roll once if it
				// equals the previous stage, so a repeat is still possible. Modes 2, 9 and 10 use
				// randomScene + 5.
				if (gameMode != 2 && gameMode != 9 && gameMode != 10 || randomScene == 5) {
					if (!sceneChosen) {
						prevScene = sceneId;
						int scene = randomInt(5, 8);
						if (prevScene == scene) {
							scene = randomInt(5, 8);
						}
						sceneId = scene;
						sceneChosen = true;
					}
				} else {
					sceneId = randomScene + 5;
				}
				stageImage = null;
				break;
			case 2:
				loadBackground(sceneId, 0);
				break;
			case 3:
				if (gameMode == 0) {
					player.stage = stageNo;
					selectedChars[1] = storyChoices[player.stage];
					break;
				}
				if (gameMode == 1) {
					// In mode 1 every sixth stage (stage 5, 11, …) is against character 5.
					// Otherwise a random 0 to 5 is rolled until it differs from the previous
					// opponent.
					if ((player.stage + 1) % 6 == 0) {
						selectedChars[1] = 5;
						break;
					}
					int previous = selectedChars[1];
					selectedChars[1] = randomInt(0, 6);
					while (selectedChars[1] == previous) {
						selectedChars[1] = randomInt(0, 6);
					}
					break;
				}
				if (gameMode == 10) {
					selectedChars[1] = 1;
				}
				break;
			case 4:
				opponent = new Fighter(selectedChars[1]);
				break;
			case 6:
				opponentSheet = new SpriteSheet();
				opponentSheet.load(GameTexts.FIGHTER_FILES[selectedChars[1]]);
				// In a mirror match the opponent gets the colour variant the player did not use.
				if (playerPalette == 1 && selectedChars[0] == selectedChars[1]) {
					opponentSheet.prepare(0, 0);
				} else if (playerPalette == 0 && selectedChars[0] == selectedChars[1]) {
					opponentSheet.prepare(1, 0);
				} else {
					opponentSheet.prepare(opponentPalette, 0);
				}
				opponent.loadResource(GameTexts.FIGHTER_FILES[selectedChars[1]]);
				opponent.sprite = new Sprite(-1, -1, selectedChars[1] + 31, 0, opponentSheet, true);
				// The face sheet is keyed by character: 0→face_04, 1→face_03, 2→face_01,
				// 3→face_02, 4→face_05, 5→face_00. drawHud uses the same mapping.
				switch (player.character) {
					case 0:
						faceSheet4.load("/face_04");
						faceSheet4.prepare(0, 0);
						faceSprites4[0] = new Sprite(-1, -1, 25, -1, faceSheet4, false);
						break;
					case 1:
						faceSheet3.load("/face_03");
						faceSheet3.prepare(0, 0);
						faceSprites3[0] = new Sprite(-1, -1, 24, -1, faceSheet3, false);
						break;
					case 2:
						faceSheet1.load("/face_01");
						faceSheet1.prepare(0, 0);
						faceSprites1[0] = new Sprite(-1, -1, 22, -1, faceSheet1, false);
						break;
					case 3:
						faceSheet2.load("/face_02");
						faceSheet2.prepare(0, 0);
						faceSprites2[0] = new Sprite(-1, -1, 23, -1, faceSheet2, false);
						break;
					case 4:
						faceSheet5.load("/face_05");
						faceSheet5.prepare(0, 0);
						faceSprites5[0] = new Sprite(-1, -1, 26, -1, faceSheet5, false);
						break;
					case 5:
						faceSheet0.load("/face_00");
						faceSheet0.prepare(0, 0);
						faceSprites0[0] = new Sprite(-1, -1, 21, -1, faceSheet0, false);
						break;
					default:
						break;
				}
				switch (opponent.character) {
					case 0:
						faceSheet4.load("/face_04");
						faceSheet4.prepare(0, 0);
						faceSprites4[0] = new Sprite(-1, -1, 25, -1, faceSheet4, false);
						break;
					case 1:
						faceSheet3.load("/face_03");
						faceSheet3.prepare(0, 0);
						faceSprites3[0] = new Sprite(-1, -1, 24, -1, faceSheet3, false);
						break;
					case 2:
						faceSheet1.load("/face_01");
						faceSheet1.prepare(0, 0);
						faceSprites1[0] = new Sprite(-1, -1, 22, -1, faceSheet1, false);
						break;
					case 3:
						faceSheet2.load("/face_02");
						faceSheet2.prepare(0, 0);
						faceSprites2[0] = new Sprite(-1, -1, 23, -1, faceSheet2, false);
						break;
					case 4:
						faceSheet5.load("/face_05");
						faceSheet5.prepare(0, 0);
						faceSprites5[0] = new Sprite(-1, -1, 26, -1, faceSheet5, false);
						break;
					case 5:
						faceSheet0.load("/face_00");
						faceSheet0.prepare(0, 0);
						faceSprites0[0] = new Sprite(-1, -1, 21, -1, faceSheet0, false);
						break;
					default:
						break;
				}
				break;
			case 7:
				for (int i = 0; i < stageSprites.length; i++) {
					stageSprites[i] = null;
				}
				// Example: the first load rolls 3 or 4, say 3; bgmPicked is cleared in battle, so
				// the next load picks 4, then 3 again.
				if (!bgmPicked) {
					if (lastBgmPick == 0) {
						bgmChoice = randomInt(3, 5);
						lastBgmPick = bgmChoice;
					} else if (lastBgmPick == 3) {
						bgmChoice = 4;
						lastBgmPick = bgmChoice;
					} else if (lastBgmPick == 4) {
						bgmChoice = 3;
						lastBgmPick = bgmChoice;
					}
					bgmPicked = true;
				}
				// Stage 6 has no stage layer, only two decorations. Stages 5 and 7 load a layer
				// that drawBattleScene draws before the tileset image.
				switch (sceneId) {
					case 5:
						stageSheet.load("/changjing_0");
						stageSheet.prepare(0, 0);
						stageSprites[0] = new Sprite(-1, -1, 1, -1, stageSheet, false);
						adornSheet00.load("/changjing0_adorn0");
						adornSheet00.prepare(0, 0);
						adornSprites00[0] = new Sprite(-1, -1, 8, 0, adornSheet00, true);
						adornSheet01.load("/changjing0_adorn1");
						adornSheet01.prepare(0, 0);
						adornSprites01[0] = new Sprite(-1, -1, 9, 0, adornSheet01, true);
						adornSheet02.load("/changjing0_adorn2");
						adornSheet02.prepare(0, 0);
						adornSprites02[0] = new Sprite(-1, -1, 10, 0, adornSheet02, true);
						break;
					case 6:
						adornSheet10.load("/changjing1_adorn0");
						adornSheet10.prepare(0, 0);
						adornSprites10[0] = new Sprite(-1, -1, 11, 0, adornSheet10, true);
						adornSheet11.load("/changjing1_adorn1");
						adornSheet11.prepare(0, 0);
						adornSprites11[0] = new Sprite(-1, -1, 12, 0, adornSheet11, true);
						break;
					case 7:
						stageSheet.load("/changjing_2");
						stageSheet.prepare(0, 0);
						stageSprites[0] = new Sprite(-1, -1, 3, -1, stageSheet, false);
						adornSheet20.load("/changjing2_adorn0");
						adornSheet20.prepare(0, 0);
						adornSprites20[0] = new Sprite(-1, -1, 13, 0, adornSheet20, true);
						adornSprites20[1] = new Sprite(-1, -1, 13, 1, adornSheet20, true);
						break;
					default:
						break;
				}
				break;
			case 8:
				skipReady = false;
				introSlide = 86;
				break;
			default:
				break;
		}
		drawLoading(12);
		// The loading sheet is released only once the runners have left the screen.
		if (stateTimer > 13) {
			if (loadDone) {
				loadingSheet.release();
				loadProgress = 0;
				loadStep = 0;
			}
			if (gameMode != 10) {
				// Outside the tutorial, stringSheet is released on every frame from step 14 on;
				// the tutorial keeps it for its instruction text.
				stringSheet.release();
			}
			if (loadDone) {
				stateTimer = 0;
				state = 13;
				loadDone = false;
				loadProgress = 0;
				loadStep = 0;
			}
		}
	}

	/**
	 * Info screen (state 34) shown when a paid mode is picked without paidFull. It waits for the
	 * left soft key to return to the menu.
	 */
	private final void drawGameInfo() {
		graphics.drawImage(stageImage, 120, 160, 3);
		drawSprite(arrowSprites[0], 0, 0);
		if (arrowSprites[0].finished) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setFont(bigFont);
			for (int i = 0; i < GameTexts.INFO_LINES.length; i++) {
				drawOutlinedText(GameTexts.INFO_LINES[i], -16777216, 16777164, 120,
						110 + (graphics.getFont().stringWidth("\u6676") + 2) * i, 17);
			}
		}
		drawSoftKeys(0, -1);
		if ((keyState & ~prevKeys & 0x200000) != 0) {
			state = 5;
		}
	}

	/**
	 * Exit prompt (state 31). The left soft key opens the GameCenterUrl application property and
	 * then ends the app whether or not the request throws. The right soft key returns to the menu.
	 */
	private final void drawExitConfirm() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.setFont(bigFont);
		graphics.drawString("\u4f60\u786e\u5b9a\u8981\u8bbf\u95eeQQ\u6e38\u620f", 120, 140, 17);
		graphics.drawString("\u4e2d\u5fc3\u5e76\u9000\u51fa\u6e38\u620f\u5417?", 120, 180, 17);
		drawSoftKeys(0, 1);
		String url = CMIDlet.instance.getAppProperty("GameCenterUrl");
		if ((keyState & ~prevKeys & 0x200000) != 0) {
			try {
				CMIDlet.instance.platformRequest(url);
			} catch (Exception error) {
				CMIDlet.instance.destroyApp(false);
			}
			CMIDlet.instance.destroyApp(false);
			return;
		}
		if ((keyState & ~prevKeys & 0x400000) != 0) {
			state = 5;
		}
	}

	/**
	 * Recommended-games page (states 32 and 33). Left and right page through the entries and their
	 * images (/GAME plus the index). The left soft key opens the Tj<n>Url property and ends the
	 * app. The right soft key ends the app in state 33 and returns to the menu in state 32.
	 */
	private final void drawRecommendedGames() {
		charSpacing = graphics.getFont().stringWidth("\u6676") + 2;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setFont(bigFont);
		if (state == 20) {
			infoIndex = 3;
		} else {
			if ((keyState & ~prevKeys & 0x804) != 0) {
				// Wraps around: at index 0 it subtracts -(length - 1), giving the last index; with
				// two entries, 0 becomes 1.
				infoIndex -= infoIndex > 0 ? 1 : -(gameDescriptions.length - 1);
				scrollX = 10;
			}
			if ((keyState & ~prevKeys & 0x2008) != 0) {
				infoIndex += infoIndex < gameDescriptions.length - 1 ? 1 : -(gameDescriptions.length - 1);
				scrollX = 10;
			}
		}
		graphics.setClip(20, 185, 200, 80);
		graphics.drawRect(20, 200, 200, 80);
		drawWrappedText(graphics, gameDescriptions[infoIndex], -1, -16777216, 155, -40, 120, 20, true);
		graphics.setClip(0, 0, 240, 320);
		Image[] images = new Image[gameDescriptions.length];
		if (state == 20) {
			try {
				if (images[infoIndex] == null) {
					images[infoIndex] = Image.createImage(new StringBuffer().append("/GAME").append(infoIndex).toString());
				}
			} catch (Exception error) {
				error.printStackTrace();
			}
		} else {
			for (int i = 0; i < gameTitles.length; i++) {
				if (infoIndex != i && images[i] != null) {
					images[i] = null;
				}
			}
			try {
				if (images[infoIndex] == null) {
					images[infoIndex] = Image.createImage(new StringBuffer().append("/GAME").append(infoIndex).toString());
				}
			} catch (Exception error) {
				error.printStackTrace();
			}
		}
		graphics.drawImage(images[infoIndex], 120, 111, 3);
		graphics.setColor(16711680);
		graphics.drawString(gameTitles[infoIndex], 120, 0, 17);
		graphics.drawString("\u514d\u8d39\u4e0b\u8f7d", 5, 296, 0);
		if (state == 33) {
			graphics.drawString("\u9000\u51fa", 240 - (charSpacing * 2 + 2), 296, 0);
		} else {
			graphics.drawString("\u8fd4\u56de", 240 - (charSpacing * 2 + 2), 296, 0);
		}
		drawSprite(mainMenuSprites[7], -5, -40);
		if ((keyState & ~prevKeys & 0x200000) != 0) {
			String url = CMIDlet.instance
					.getAppProperty(new StringBuffer().append("Tj").append(infoIndex + 1).append("Url").toString());
			System.out.println(url);
			try {
				CMIDlet.instance.platformRequest(url);
			} catch (Exception error) {
				error.printStackTrace();
			}
			CMIDlet.instance.destroyApp(false);
		}
		if ((keyState & ~prevKeys & 0x400000) != 0) {
			if (state == 33) {
				images[infoIndex] = null;
				CMIDlet.instance.destroyApp(false);
				return;
			}
			images[infoIndex] = null;
			state = 5;
		}
	}

	/**
	 * Shared popup for yes/no and notice dialogs. It eases the panel in, draws the text for the
	 * current state, and handles up/down and confirm. On confirm it only sets slideOut; the caller
	 * reads dialogChoice once slideY drops below its own threshold.
	 */
	private final void animatePopup() {
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, 240, 320);
		// The pause screen pins slideY at 160, so its popups open with no easing.
		if (state == 16) {
			slideY = 160;
		}
		if (slideOut) {
			// Dismissal jumps straight to -500, so every caller's threshold (-50, -100 or -200) is
			// passed on the next frame.
			slideY -= (160 - slideY + 1) / 2;
			slideY = -500;
			if (state != 16) {
				arrowSprites[0].frameIndex = 0;
				arrowSprites[0].finished = false;
			}
		} else {
			// Closes half the remaining gap each frame: 0 → 80 → 120 → 140 → 150. The text, drawn
			// from 78 on, appears on the first frame.
			slideY += (160 - slideY) / 2;
		}
		drawSprite(arrowSprites[0], 0, 0);
		if (slideY >= 78) {
			graphics.setFont(bigFont);
			if (state == 22) {
				drawOutlinedText("\u662f\u5426\u4fdd\u5b58\u5b66\u4e60\u6280\u80fd", -1, -16777216, 120, 128, 17);
			} else if (state == 21) {
				drawOutlinedText("\u5de6\u8f6f\u952e\u8fd4\u56de\u6e38\u620f", -1, -16777216, 120, 140, 17);
			} else if (state == 17) {
				drawOutlinedText("\u662f\u5426\u8fd4\u56de\u6e38\u620f", -1, -16777216, 120, 128, 17);
			} else if (state == 19) {
				drawOutlinedText("\u662f\u5426\u653e\u5f03\u5b66\u4e60", -1, -16777216, 120, 128, 17);
			} else if (state == 20) {
				drawOutlinedText("\u662f\u5426\u7ed3\u675f\u6e38\u620f", -1, -16777216, 120, 128, 17);
			} else if (state == 15) {
				drawOutlinedText("\u662f\u5426\u6062\u590d\u9ed8\u8ba4\u8bbe\u7f6e", -1, -16777216, 120, 128, 17);
			} else if (state == 16) {
				drawOutlinedText("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", -1, -16777216, 120, 128, 17);
			} else if (state == 1) {
				settingSprites[0].drawFrame(graphics, 0, 0, 0);
			} else if (state == 26) {
				drawOutlinedText("\u65b0\u89d2\u8272\u5df2\u5f00\u542f\uff01", -1, -16777216, 120, 128, 17);
				drawOutlinedText("\u4efb\u610f\u952e\u8fd4\u56de\u4e3b\u83dc\u5355", -1, -16777216, 120, 160, 17);
			}
			if (state != 21 && state != 26) {
				if (state != 1) {
					drawOutlinedText("\u662f", -1, -16777216, 120, 156, 17);
					drawOutlinedText("\u5426", -1, -16777216, 120, 178, 17);
					drawSprite(arrowSprites[2], 105, 160 + dialogChoice * 22);
				} else {
					switch (dialogChoice) {
						case 0:
							settingSprites[0].drawFrame(graphics, 0, 0, 1);
							break;
						case 1:
							settingSprites[0].drawFrame(graphics, 0, 0, 2);
							break;
						default:
							break;
					}
					drawSprite(arrowSprites[2], 105, 160 + dialogChoice * 22 - 10);
				}
			}
			if (state != 26) {
				drawSoftKeys(0, -1);
			}
			// In state 26 any key dismisses the notice.
			if ((keyState & ~prevKeys) != 0 && state == 26) {
				slideOut = true;
			}
			// Up selects the upper option and down the lower, clamped to 0 and 1.
			if ((keyState & ~prevKeys & 0x201) != 0) {
				dialogChoice = dialogChoice - 1 > 0 ? dialogChoice - 1 : 0;
				return;
			}
			if ((keyState & ~prevKeys & 0x8002) != 0) {
				dialogChoice = dialogChoice + 1 > 1 ? 1 : dialogChoice + 1;
				return;
			}
			// The left soft key confirms the highlighted option. Key 5 also confirms, except on
			// the resume prompt.
			if ((keyState & ~prevKeys & 0x200000) != 0) {
				slideOut = true;
				return;
			}
			if ((keyState & ~prevKeys & 0x1010) != 0 && state != 21) {
				slideOut = true;
			}
		}
	}

	/**
	 * Draws the given frames of arrowSprites[5] in the bottom corners; -1 leaves that side empty.
	 */
	public final void drawSoftKeys(int left, int right) {
		if (left != -1) {
			arrowSprites[5].drawFrame(graphics, 0, 320, left);
		}
		if (right != -1) {
			arrowSprites[5].drawFrame(graphics, 206, 320, right);
		}
	}

	/**
	 * Quit prompt (state 20) from the main menu. Yes frees the sounds and every sheet and shows
	 * the recommended games in their exiting form (33). No goes back to state 4, with returnState
	 * 20.
	 */
	private final void drawQuitPrompt() {
		graphics.setClip(0, 0, 240, 320);
		animatePopup();
		if (slideY < slideEnd / 2) {
			slideOut = false;
			slideY = 0;
			screenBuffer = null;
			if (dialogChoice == 0) {
				releaseSounds();
				releaseBattleAssets();
				arrowSheet.release();
				settingSheet.release();
				stageImage = null;
				if (loadDone) {
					loadingSheet.release();
					loadProgress = 0;
					loadStep = 0;
				}
				state = 33;
			} else {
				returnState = state;
				state = 4;
			}
			dialogChoice = 1;
		}
	}

	/**
	 * Story text after a story win. Phases run on endingStep: slide in, type two line pairs for
	 * the current opponent with pauses between, show the fixed prompt lines, take a star or pound
	 * choice with a confirm popup, then go on to the next opponent load.
	 */
	private final void drawStoryText() {
		drawBackground();
		if (endingStep < 20) {
			drawSoftKeys(3, -1);
		}
		if (endingStep >= 0) {
			// Slides in by halving the offset, -200 → -100 → -50 …, and snaps to 0 once within 2
			// px.
			endingSlide += -endingSlide / 2;
			if (endingSlide >= -2) {
				endingStep = endingStep <= 0 ? 1 : endingStep;
				endingSlide = 0;
			}
		}
		graphics.setClip(0, 0, 240, 320);
		if (endingStep >= 1) {
			if (player.character == 5) {
				if (charCounts[0] < stringLengths[5]) {
					charCounts[0]++;
				} else {
					endingStep = endingStep <= 1 ? 2 : endingStep;
				}
				for (int i = 0; i < charCounts[0]; i++) {
				}
			} else {
				// The opponent of the cleared stage, c, selects strings 127 + 2c and 128 + 2c; for
				// example c = 2 uses 131 and 132. One glyph is revealed per frame, 14 px apart.
				if (charCounts[0] < stringLengths[127 + storyChoices[player.stage - 1] * 2]) {
					charCounts[0]++;
				} else if (charCounts[1] < stringLengths[128 + storyChoices[player.stage - 1] * 2]) {
					charCounts[1]++;
				} else {
					endingStep = endingStep <= 1 ? 2 : endingStep;
				}
				for (int line = 0; line < 2; line++) {
					for (int i = 0; i < charCounts[line]; i++) {
						drawStringGlyph(graphics,
								stringChars[stringOffsets[127 + storyChoices[player.stage - 1] * 2 + line] + i],
								73 + i * 14, line * 22 + 28);
					}
				}
			}
		}
		// Steps 2 to 13 are a 12-frame pause before the second pair, strings 111 + 2c and 112 +
		// 2c.
		if (endingStep >= 2 && endingStep <= 13) {
			endingStep++;
		}
		graphics.setClip(0, 0, 240, 320);
		if (endingStep >= 14) {
			if (charCounts[2] < stringLengths[111 + storyChoices[player.stage - 1] * 2]) {
				charCounts[2]++;
			} else if (charCounts[3] < stringLengths[112 + storyChoices[player.stage - 1] * 2]) {
				charCounts[3]++;
			} else {
				endingStep = endingStep <= 14 ? 15 : endingStep;
			}
			for (int line = 0; line < 2; line++) {
				for (int i = 0; i < charCounts[line + 2]; i++) {
					drawStringGlyph(graphics,
							stringChars[stringOffsets[111 + storyChoices[player.stage - 1] * 2 + line] + i],
							87 - line * 48 + i * 14, line * 22 + 106 + 34);
				}
			}
		}
		if (endingStep >= 15 && endingStep <= 18) {
			endingStep++;
		}
		graphics.setClip(0, 0, 240, 320);
		// From step 19 the two fixed prompt lines, strings 143 and 144, stay on screen.
		if (endingStep >= 19) {
			for (int line = 0; line < 2; line++) {
				for (int i = 0; i < stringLengths[143 + line]; i++) {
					drawStringGlyph(graphics, stringChars[stringOffsets[143 + line] + i], 20 + i * 14,
							line * 22 + 320 - 53 - 20);
				}
			}
		}
		if (endingStep >= 20) {
			graphics.setClip(0, 0, 240, 320);
			graphics.drawRGB(screenBuffer, 0, 240, 0, 0, 240, 320, true);
			animatePopup();
			// After the popup: confirming "yes", or a popup opened from step 20, leads to step 22;
			// otherwise it returns to step 19.
			if (slideY < slideEnd) {
				slideOut = false;
				screenBuffer = null;
				slideY = 0;
				if (dialogChoice != 0 && endingStep != 20) {
					endingStep = 19;
				} else {
					endingStep = 22;
				}
				dialogChoice = 1;
			}
		}
		// Key 5 skips the typing by filling all four counters and jumping to step 19.
		if ((keyState & ~prevKeys & 0x1010) != 0 && endingStep >= 1 && endingStep < 20) {
			endingStep = 19;
			charCounts[0] = stringLengths[127 + storyChoices[player.stage - 1] * 2];
			charCounts[1] = stringLengths[128 + storyChoices[player.stage - 1] * 2];
			charCounts[2] = stringLengths[111 + storyChoices[player.stage - 1] * 2];
			charCounts[3] = stringLengths[112 + storyChoices[player.stage - 1] * 2];
			return;
		}
		if (endingStep >= 19) {
			if ((keyState & ~prevKeys & 0x200000) == 0 && endingStep != 22) {
				// Star and pound store the opponent index in different player params (45 or 46)
				// and open the confirm popup (step 20).
				if ((keyState & ~prevKeys & 0x40000) != 0 && endingStep < 20) {
					endingStep = 20;
					player.params[45] = storyChoices[player.stage - 1];
				} else if ((keyState & ~prevKeys & 0x80000) != 0 && endingStep < 20) {
					endingStep = 20;
					player.params[46] = storyChoices[player.stage - 1];
				}
			} else if (endingStep == 22) {
				// Step 22 frees the glyph sheet and counters and returns to the opponent load
				// (state 10).
				stringSheet.release();
				charCounts = null;
				System.gc();
				endingStep = 0;
				endingSlide = -200;
				playSound(0, 16);
				state = 10;
			} else if (endingStep != 20) {
				endingStep = 21;
			}
			if ((endingStep == 20 || endingStep == 21) && screenBuffer == null) {
				screenBuffer = new int[76800];
				for (int i = 0; i < screenBuffer.length; i++) {
					screenBuffer[i] = 1694498816;
				}
			}
		}
	}

	/**
	 * Ending screen (state 23), shown after clearing story mode. It waits for the left soft key,
	 * then reloads the menu.
	 */
	private final void drawEnding() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(stageImage, offsetX, offsetY, 20);
		graphics.setFont(bigFont);
		for (int i = 0; i < GameTexts.ENDING_LINES.length; i++) {
			drawOutlinedText(GameTexts.ENDING_LINES[i], -1, -10921473, 120, 160 + 20 * i, 33);
		}
		drawSoftKeys(0, -1);
		if ((keyState & ~prevKeys & 0x200000) != 0) {
			state = 3;
		}
	}

	/**
	 * Opening text (state 18). Phase 0 types string 108 over a background. A column wipe then
	 * switches to tileset 12, and phase 1 scrolls strings 109 and 110 up before the lock prompt
	 * (state 22).
	 */
	private final void drawOpening() {
		drawBackground();
		graphics.setClip(0, 0, 240, 290);
		tick++;
		if (openingPhase == 0) {
			for (int i = 0; i < charCounts[0]; i++) {
				drawStringGlyph(graphics, stringChars[stringOffsets[108] + i], 12 + i * 16, 160);
			}
			// One glyph every third frame.
			if (tick % 3 == 0 && charCounts[0] < stringLengths[108]) {
				charCounts[0]++;
				tick = 0;
			}
		} else if (openingPhase == 1) {
			// Phase 1 first uncovers the new image as wipeCount counts down, then scrolls the two
			// lines up from the bottom at y = 320 - tick, starting from tick 100.
			if (wipeCount > 0) {
				wipeCount--;
			} else {
				if (wipeCount == 0) {
					wipeCount = -1;
					tick = 100;
				}
				for (int line = 0; line < 2; line++) {
					for (int i = 0; i < stringLengths[109 + line]; i++) {
						drawStringGlyph(graphics, stringChars[stringOffsets[109 + line] + i], 12 + i * 16,
								line * 22 + 320 - tick);
					}
				}
				// Once the lines have scrolled past 320, the lock prompt follows.
				if (tick > 320) {
					wipeCount = 0;
					tick = 0;
					openingPhase = 0;
					stateTimer = 0;
					state = 22;
				}
			}
		}
		// Fifteen frames after the typing ends, the wipe columns widen 1 px per frame. Past 20 px
		// they cover the screen (columns are 20 px apart), and the next background is loaded.
		if (charCounts[0] >= stringLengths[108] && openingPhase == 0 && tick > 15) {
			wipeCount++;
			if (wipeCount > 20) {
				loadBackground(12, 0);
				openingPhase = 1;
			}
		}
		graphics.setClip(0, 0, 240, 320);
		for (int i = 0; i < 13; i++) {
			graphics.fillRect(i * 20, 0, wipeCount, 320);
		}
		drawSoftKeys(-1, 1);
		// The right soft key jumps phase 0 to a full wipe, or ends phase 1.
		if ((keyState & ~prevKeys & 0x400000) != 0) {
			if (openingPhase == 0) {
				wipeCount = 20;
				loadBackground(12, 0);
				openingPhase = 1;
				return;
			}
			wipeCount = 0;
			tick = 0;
			openingPhase = 0;
			stateTimer = 0;
			state = 22;
		}
	}

	/**
	 * Called each battle frame in mode 10. tutorialTicks, counted in updateBattle, sets a wait
	 * before each step. The step then shows instruction strings and a hint sprite, and passes once
	 * the player performs the required move, which resets tutorialTicks.
	 */
	private final void updateTutorial() {
		switch (subStep) {
			case 0:
				if (tutorialTicks >= 50) {
					canAdvance = false;
					drawTutorialText(49, 2);
					drawSprite(teachSprites[6], 0, 0);
					drawSprite(teachSprites[0], 120, 255);
					player.phase = opponent.phase = 2;
					// Step 0 also starts both fighters and passes once the player has walked past
					// x 236.
					if (player.x > 236) {
						subStep++;
						tutorialTicks = 0;
						canAdvance = true;
						return;
					}
					break;
				}
				if (tutorialTicks >= 0) {
					drawTutorialText(46, 1);
					return;
				}
				break;
			case 1:
				if (tutorialTicks >= 20) {
					canAdvance = false;
					drawTutorialText(52, 1);
					drawSprite(teachSprites[5], 0, 0);
					if (player.action == 1020) {
						subStep++;
						canAdvance = true;
						tutorialTicks = 0;
						tutorialSub = 0;
						return;
					}
				}
				break;
			case 2:
				if (tutorialTicks >= 30) {
					switch (tutorialSub) {
						case 0:
							canAdvance = false;
							drawTutorialText(54, 1);
							drawSprite(teachSprites[3], 0, 0);
							// Step 2a waits for action 40, 41 or 42 at its fifth frame.
							if (player.action != 41 && player.action != 42 && player.action != 40
									|| player.actionTimer != 5) {
								break;
							}
							tutorialSub++;
							break;
						case 1:
							drawTutorialText(56, 1);
							drawSprite(teachSprites[5], 0, 0);
							// Step 2b freezes the fight with hitPause until key 5, then forces
							// action 1200 on the player.
							hitPause = true;
							if ((keyState & ~prevKeys & 0x1010) != 0) {
								tutorialFlag = false;
								hitPause = false;
								player.pauseTimer = 0;
								player.nextAction = 1200;
								player.action = 1200;
								player.actionTimer = 0;
								player.actionStep++;
								tutorialSub++;
							}
							break;
						case 2:
							canAdvance = true;
							subStep++;
							tutorialTicks = 0;
							break;
						default:
							break;
					}
					return;
				}
				break;
			case 3:
				if (tutorialTicks >= 50) {
					canAdvance = false;
					drawTutorialText(58, 1);
					player.power = 1000;
					drawSprite(teachSprites[7], 0, 0);
					// Steps 3 to 5 fill power to 1000 and each wait for one key: 7 starts action
					// 4100, 9 action 4300, and 2 or 8 action 4200.
					if ((keyState & ~prevKeys & 0x4000) != 0) {
						tutorialFlag = false;
						hitPause = false;
						player.pauseTimer = 0;
						player.nextAction = 4100;
						player.action = 4100;
						player.actionTimer = 0;
						player.actionStep++;
						subStep++;
						tutorialTicks = 0;
						canAdvance = true;
						return;
					}
				}
				break;
			case 4:
				if (tutorialTicks >= 100) {
					canAdvance = false;
					drawTutorialText(63, 1);
					player.power = 1000;
					drawSprite(teachSprites[9], 0, 0);
					if ((keyState & ~prevKeys & 0x10000) != 0) {
						tutorialFlag = false;
						hitPause = false;
						player.pauseTimer = 0;
						player.nextAction = 4300;
						player.action = 4300;
						player.actionTimer = 0;
						player.actionStep++;
						subStep++;
						tutorialTicks = 0;
						canAdvance = true;
						return;
					}
					break;
				}
				if (tutorialTicks >= 50) {
					drawTutorialText(60, 2);
					return;
				}
				break;
			case 5:
				if (tutorialTicks >= 80) {
					canAdvance = false;
					drawTutorialText(65, 1);
					player.power = 1000;
					drawSprite(teachSprites[8], 0, 0);
					if ((keyState & ~prevKeys & 0x8002) != 0) {
						tutorialFlag = false;
						hitPause = false;
						player.pauseTimer = 0;
						player.nextAction = 4200;
						player.action = 4200;
						player.actionTimer = 0;
						player.actionStep++;
						subStep++;
						tutorialTicks = 0;
						canAdvance = true;
						return;
					}
				}
				break;
			case 6:
				// Step 6 ends after 120 ticks: it marks the tutorial as seen, saves, and loads
				// character select.
				if (tutorialTicks >= 120) {
					loadStep = 0;
					state = 6;
					tutorialSeen = true;
					saveSettings();
					return;
				}
				if (tutorialTicks >= 50) {
					drawTutorialText(67, 1);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Fills a band from y 80, 22 px per line, and draws lineCount consecutive strings starting at
	 * firstLine, with glyphs 16 px apart.
	 */
	final void drawTutorialText(int firstLine, int lineCount) {
		graphics.setColor(3767963);
		graphics.fillRect(0, 80, 240, 22 * lineCount);
		graphics.setClip(0, 0, 240, 320);
		for (int line = 0; line < lineCount; line++) {
			for (int i = 0; i < stringLengths[firstLine + line]; i++) {
				drawStringGlyph(graphics, stringChars[stringOffsets[firstLine + line] + i], 12 + i * 16,
						line * 22 + 80 + 5);
			}
		}
	}

	/**
	 * Round setup (state 13). It resets both fighters, the timers and the HUD, prepares the story
	 * dialogue on a first story round, counts the battle toward progress, and enters the fight
	 * (state 11).
	 */
	private final void enterBattle() {
		// Mode 9 clears every spark, effect and projectile slot. The loop runs to the projectile
		// count and guards the shorter arrays.
		if (gameMode == 9) {
			hitPause = false;
			shakeTimer = 0;
			player.chainCount = opponent.chainCount = 0;
			for (int i = 0; i < player.projectileActive.length; i++) {
				if (i < player.guardSparkActive.length) {
					player.guardSparkActive[i] = 0;
					player.hitSparkActive[i] = 0;
				}
				if (i < player.effectActive.length) {
					player.effectActive[i] = 0;
				}
				player.projectileActive[i] = 0;
			}
		}
		// Mode 1 carries the player's HP from stage to stage; every other mode refills it.
		if (gameMode != 1) {
			player.hp = 100;
		}
		opponent.hp = 100;
		opponent.params[9] = 0;
		player.params[7] = opponent.params[7] = 0;
		lastSecond = now;
		offsetX = -120;
		offsetY = 64;
		player.enemy = opponent;
		opponent.enemy = player;
		player.facing = 1;
		opponent.facing = -1;
		opponent.controlMode = 2;
		player.phase = opponent.phase = 1;
		player.timeOver = player.perfectWin = player.doubleKo = player.roundEnded = 0;
		opponent.timeOver = opponent.perfectWin = opponent.doubleKo = opponent.roundEnded = 0;
		player.nextAction = opponent.nextAction = 190;
		player.x = 184;
		opponent.x = 296;
		player.y = opponent.y = 194;
		hpBarP2 = 86;
		hpBarP1 = 86;
		introSlide = 86;
		// 99 seconds for timeLimit 1 or 2, 60 for 0.
		countdown = timeLimit > 0 ? 99 : 60;
		frameCount = 0;
		wipeCount = 0;
		player.actionTimer = opponent.actionTimer = 0;
		canAdvance = true;
		timerRunning = false;
		awaitingChoice = false;
		showCounters = false;
		flashTimer = 0;
		// Story dialogue is prepared only on the first round, and not for character 5 against
		// itself.
		if (gameMode == 0 && player.round == 0 && (player.character != opponent.character || player.character != 5)) {
			loadStrings();
			charCounts = new int[2];
			showCounters = true;
			choiceToggled = false;
			if (player.character == opponent.character) {
				// In a mirror match the first pair is the character's own block start, and the
				// second is the block entry for that same character.
				textStartA = 149 + player.character * 18;
				textStartB = 149 + player.character * 18 + (opponent.character + 1) * 2;
				if (player.character == 4) {
					playerFirst = false;
				} else {
					playerFirst = true;
				}
			} else {
				if (choiceTable[player.character][opponent.character] > 0) {
					playerFirst = true;
				} else {
					playerFirst = false;
				}
				// Each character owns an 18-string block from 149, two strings per opposing
				// character. Example: player 1 against 3 gives A = 149 + 18 + 8 = 175 and B = 149
				// + 54 + 4 = 207.
				textStartA = 149 + player.character * 18 + (opponent.character + 1) * 2;
				textStartB = 149 + opponent.character * 18 + (player.character + 1) * 2;
			}
		}
		if (gameMode != 1 && gameMode != 9) {
			if (player.round < 3) {
				// The round announcement uses animation 2, 3 or 4 for rounds 0 to 2; single-round
				// modes use 5.
				hudSprites[2].setAnimation(2 + player.round);
			}
		} else {
			hudSprites[2].setAnimation(5);
		}
		if (player.round == 0) {
			playMusic(bgmChoice, 99, 100);
		}
		if (gameMode != 10) {
			// progress rises by one per battle to at most 4: 3 → 4, and then it stays at 4.
			progress += progress <= 3 ? 1 : 0;
			saveSettings();
		}
		state = 11;
	}

	/**
	 * Help and about pages (state 12). The left soft key pages through the help in mode 6, and the
	 * right soft key leaves to the pause menu or the menu, restoring pendingMode.
	 */
	private final void drawHelpOrAbout() {
		drawBackground();
		if (pageCount > 0) {
			if ((keyState & ~prevKeys & 0x200000) != 0) {
				if (gameMode == 6) {
					pageIndex++;
				}
				// Help wraps back to page 1, because page 0 is the touch map; about wraps to page
				// 0.
				if (pageIndex >= pageCount) {
					pageIndex = 1;
					if (gameMode == 7) {
						pageIndex = 0;
					}
				}
			}
			if (gameMode == 6) {
				drawBottomBar(12);
			} else {
				drawBottomBar(2);
			}
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(-1);
		} else {
			drawBottomBar(2);
		}
		if ((keyState & ~prevKeys & 0x400000) != 0) {
			stateTimer = 0;
			gameMode = pendingMode;
			pendingMode = -1;
			if (returnState == 16) {
				state = 16;
			} else {
				state = 4;
			}
		}
		graphics.setFont(bigFont);
		graphics.setColor(-16777216);
		if (gameMode != 6 && returnState != 16) {
			if (gameMode == 7) {
				for (int i = 0; i < GameTexts.ABOUT_PAGES[pageIndex].length; i++) {
					drawOutlinedText(GameTexts.ABOUT_PAGES[pageIndex][i], -16777216, -1, 20, 32 + i * 25, 20);
				}
			}
		} else if (pageIndex == 0) {
			// Page 0 draws the 3×3 grid whose cells match the touch zones handled in
			// pointerPressed.
			graphics.drawLine(0, 64, 240, 64);
			graphics.drawLine(0, 134, 240, 134);
			graphics.drawLine(0, 204, 240, 204);
			graphics.drawLine(0, 274, 240, 274);
			graphics.drawLine(80, 64, 80, 274);
			graphics.drawLine(160, 64, 160, 274);
			drawOutlinedText("\u89e6\u6478\u533a\u5e2e\u52a9", 18270, 16777215, 120, 40, 17);
			drawOutlinedText("\u89e6\u6478\u533a\u5de6\u4e0b\u89d2\u4e3a\u5de6\u8f6f\u952e", 18270, 16777215, 120, 200, 17);
			drawOutlinedText("\u89e6\u6478\u533a\u53f3\u4e0b\u89d2\u4e3a\u53f3\u8f6f\u952e", 18270, 16777215, 120, 220, 17);
			drawOutlinedText("1\u952e", 18270, 16777215, 40, 100, 17);
			drawOutlinedText("3\u952e", 18270, 16777215, 200, 100, 17);
			drawOutlinedText("2\u952e", 18270, 16777215, 120, 100, 17);
			drawOutlinedText("4\u952e", 18270, 16777215, 40, 160, 17);
			drawOutlinedText("6\u952e", 18270, 16777215, 200, 160, 17);
			drawOutlinedText("5\u952e", 18270, 16777215, 120, 160, 17);
			drawOutlinedText("7\u952e", 18270, 16777215, 48, 250, 17);
			drawOutlinedText("9\u952e", 18270, 16777215, 192, 250, 17);
			drawOutlinedText("8\u952e", 18270, 16777215, 120, 250, 17);
			drawOutlinedText(new StringBuffer().append(pageIndex + 1).append("/").append(pageCount).toString(), 16229385,
					0, 120, 320, 33);
		} else {
			for (int i = 0; i < GameTexts.HELP_PAGES[pageIndex].length; i++) {
				graphics.drawString(GameTexts.HELP_PAGES[pageIndex][i], 10, 40 + i * 25, 20);
			}
			drawOutlinedText(new StringBuffer().append(pageIndex).append("/").append(pageCount - 1).toString(), 16229385,
					-16777216, 120, 320, 33);
		}
		// On the way back to pause, the battle background is reloaded, because the help page
		// replaced stageImage.
		if (state == 16) {
			switch (sceneId) {
				case 5:
				case 6:
				case 7:
					stageImage = Image.createImage(480, stageHeight);
					break;
				default:
					break;
			}
			loadBackground(sceneId, 0);
		}
	}

	/**
	 * Draws the battle and, unless the state is 16, runs the fighters' movement, attacks and
	 * action timers. The pause screen calls it to redraw a frozen frame.
	 */
	private final void drawBattleScene() {
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, 240, 320);
		// The flash alternates solid red and white by frame parity in place of the stage.
		if (flashing) {
			graphics.setClip(0, 0, 240, 320);
			if (frameCount % 2 == 0) {
				graphics.setColor(248, 0, 0);
				graphics.fillRect(0, 0, 240, 320);
			} else {
				graphics.setColor(248, 248, 248);
				graphics.fillRect(0, 0, 240, 320);
			}
		} else {
			// Stages 5 and 7 draw the stage layer before the tileset image. The decorations use
			// world coordinates shifted by the camera.
			switch (sceneId) {
				case 5:
					stageSprites[0].drawFrame(graphics, 0, offsetY, 0);
					drawBackground();
					drawSprite(adornSprites00[0], offsetX + 395, offsetY + 174);
					drawSprite(adornSprites01[0], offsetX + 170, offsetY + 115);
					drawSprite(adornSprites02[0], offsetX + 328, offsetY + 160);
					break;
				case 6:
					drawBackground();
					drawSprite(adornSprites10[0], offsetX + 352, offsetY + 174);
					drawSprite(adornSprites11[0], offsetX + 177, offsetY + 174);
					break;
				case 7:
					stageSprites[0].drawFrame(graphics, 0, offsetY, 0);
					drawBackground();
					drawSprite(adornSprites20[0], offsetX + 367, offsetY + 169);
					drawSprite(adornSprites20[1], offsetX + 412, offsetY + 169);
					break;
				default:
					break;
			}
		}
		graphics.setClip(0, 0, 240, 320);
		// Fade mode 1 tints the screen before the fighters, so they stay visible on top; mode 0
		// tints everything at the end. Neither counts down while paused.
		if (fadeFrames > 0 && fadeMode == 1) {
			graphics.setColor(fadeRed, fadeGreen, fadeBlue);
			graphics.fillRect(0, 0, 240, 320);
			if (state != 16) {
				fadeFrames--;
			}
		}
		if (gameMode == 10 && state != 16) {
			updateTutorial();
		}
		player.projectileCount = opponent.projectileCount = 0;
		// For each layer, back to front: both shadows, both fighters, then the effects in that
		// layer.
		for (int i = 0; i < depthOrder.length; i++) {
			if (player.layer == depthOrder[i]) {
				hudSprites[5].drawFrameFlipped(graphics, player.x + offsetX, 258, 24, false, 5);
			}
			if (opponent.layer == depthOrder[i]) {
				hudSprites[5].drawFrameFlipped(graphics, opponent.x + offsetX, 258, 24, false, 5);
			}
			if (player.layer == depthOrder[i]) {
				drawSpriteFlipped(player.sprite, player.x + offsetX, player.y + offsetY, player.facing < 0);
			}
			if (opponent.layer == depthOrder[i]) {
				drawSpriteFlipped(opponent.sprite, opponent.x + offsetX, opponent.y + offsetY, opponent.facing < 0);
			}
			if (state != 16) {
				drawEffects(player, i);
				drawEffects(opponent, i);
			}
		}
		drawSparks(player);
		drawSparks(opponent);
		if (state != 16) {
			// When neither fighter's status[1] is one of the three listed values, both update,
			// player first. When exactly one is, that fighter updates, and the other only once the
			// first's superTimer is 0. When both are, neither updates.
			if (player.status[1] != 13824 && player.status[1] != 14080 && player.status[1] != 14336
					|| opponent.status[1] != 13824 && opponent.status[1] != 14080 && opponent.status[1] != 14336) {
				if (opponent.status[1] != 13824 && opponent.status[1] != 14080 && opponent.status[1] != 14336) {
					player.updateMovement();
					player.updateAttack();
					if (player.status[1] != 13824 && player.status[1] != 14080 && player.status[1] != 14336
							|| player.superTimer <= 0) {
						opponent.updateMovement();
						opponent.updateAttack();
					}
				} else {
					opponent.updateMovement();
					opponent.updateAttack();
					if (opponent.superTimer <= 0) {
						player.updateMovement();
						player.updateAttack();
					}
				}
			}
			// Action timers advance only outside hit pause, freeze time and a positive actionStep.
			if (player.actionStep <= 0 && player.freezeTimer <= 0 && !hitPause) {
				player.actionTimer++;
			}
			if (opponent.actionStep <= 0 && opponent.freezeTimer <= 0 && !hitPause) {
				opponent.actionTimer++;
			}
		}
		if (fadeFrames > 0 && fadeMode == 0) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(fadeRed, fadeGreen, fadeBlue);
			graphics.fillRect(0, 0, 240, 320);
			if (state != 16) {
				fadeFrames--;
			}
		}
	}

	/**
	 * Live fight (state 11). Order within a frame: timers, fighter updates, drawing, mode rules,
	 * HUD, the paywall or the opening and closing wipes with the choice of the next screen, then
	 * pause and purchase keys.
	 */
	private final void updateBattle() {
		arrowSprites[0].frameIndex = 0;
		arrowSprites[0].finished = false;
		bgmPicked = false;
		sceneChosen = false;
		// Ticks once per second only while the fight runs, in timed modes, and while battles are
		// not frozen by the payment check.
		if ((progress < 3 || paidFull || gameMode == 10) && secondTick && timerRunning && timeLimit != 2
				&& gameMode != 10 && gameMode != 9 && player.phase != 3) {
			countdown--;
			if (countdown <= 0) {
				countdown = 0;
			}
		}
		if (!hitPause) {
			player.update();
			opponent.update();
			player.checkCollision();
			// A held fighter follows its holder, at an offset mirrored by the holder's facing.
			if (player.holdTimer > 0) {
				player.x = player.enemy.x + player.holdOffsetX * player.enemy.facing;
				player.y = player.enemy.y + player.holdOffsetY;
			}
			if (opponent.holdTimer > 0) {
				opponent.x = opponent.enemy.x + opponent.holdOffsetX * opponent.enemy.facing;
				opponent.y = opponent.enemy.y + opponent.holdOffsetY;
			}
		}
		frameCount++;
		// Hit pause lasts while either fighter's pause timer is above 0; both count down together.
		if (player.pauseTimer <= 0 && opponent.pauseTimer <= 0) {
			hitPause = false;
			flashing = false;
		} else {
			player.pauseTimer--;
			opponent.pauseTimer--;
		}
		drawBattleScene();
		if (pendingStop) {
			stopAllMusic();
			pendingStop = false;
		}
		// Shake alternates every frame. Example: magnitude 4 from 64 gives 60, 64, 60, … until
		// shakeTimer runs out and offsetY returns to 64.
		if (shakeTimer > 0) {
			if (frameCount % 2 == 0) {
				offsetY -= shakeMagnitude;
			} else {
				offsetY += shakeMagnitude;
			}
			shakeTimer--;
		} else {
			offsetY = 64;
		}
		// During the tutorial the opponent's HP and bar are refilled on every frame.
		if (gameMode == 10 && tutorialLimit < 5) {
			opponent.hp = opponent.maxHp;
			hpBarP2 = 86;
			tutorialTicks++;
		} else if (gameMode == 9) {
			blinkCounter++;
			if (blinkCounter % 20 == 0) {
				if (opponent.hp == prevOppHp) {
					opponent.hp = opponent.maxHp;
				}
				prevOppHp = opponent.hp;
			}
			if (blinkCounter % 35 == 0) {
				if (player.power == prevPlayerBar) {
					player.power = player.powerMax;
				}
				prevPlayerBar = player.power;
			}
			if (opponent.hp <= 0) {
				opponent.hp = 2;
			}
		}
		drawHud();
		showCounters = false;
		if (showCounters && wipeCount >= 160) {
			if (playerFirst) {
				if (charCounts[0] < stringLengths[textStartA]) {
					charCounts[0]++;
				} else if (charCounts[1] < stringLengths[textStartA + 1]) {
					charCounts[1]++;
				}
				graphics.setClip(0, 0, 240, 320);
				for (int line = 0; line < 2; line++) {
					for (int i = 0; i < charCounts[line]; i++) {
						drawStringGlyph(graphics, stringChars[stringOffsets[textStartA + line] + i], 12 + i * 14,
								line * 22 + 80);
					}
				}
			} else {
				if (charCounts[0] < stringLengths[textStartB]) {
					charCounts[0]++;
				} else if (charCounts[1] < stringLengths[textStartB + 1]) {
					charCounts[1]++;
				}
				graphics.setClip(0, 0, 240, 320);
				for (int line = 0; line < 2; line++) {
					for (int i = 0; i < charCounts[line]; i++) {
						drawStringGlyph(graphics, stringChars[stringOffsets[textStartB + line] + i], 70 + i * 14,
								line * 22 + 80);
					}
				}
			}
			if ((keyState & ~prevKeys & 0x1010) != 0) {
				if (choiceToggled) {
					showCounters = false;
					charCounts = null;
					stringSheet.release();
				} else {
					choiceToggled = true;
					playerFirst = !playerFirst;
					charCounts[0] = charCounts[1] = 0;
				}
			}
		} else if (gameMode != 10) {
			// Round over: the announcement switches to the perfect, time-over or double-KO
			// animation (6, 7, 8) according to the player's result flags.
			if (player.phase == 3) {
				opponent.params[9] = 0;
				canAdvance = true;
				if (player.roundEnded == 1 && hudSprites[2].animation == 5) {
					if (player.perfectWin == 1) {
						hudSprites[2].setAnimation(6);
					}
					if (player.timeOver == 1) {
						hudSprites[2].setAnimation(7);
					}
					if (player.doubleKo == 1) {
						hudSprites[2].setAnimation(8);
					}
				} else if (hudSprites[2].finished) {
					if (player.doubleKo == 1 && hudSprites[2].animation != 8) {
						hudSprites[2].setAnimation(8);
					} else if (player.timeOver == 1 && hudSprites[2].animation != 7) {
						hudSprites[2].setAnimation(7);
					} else if (player.perfectWin == 1 && hudSprites[2].animation != 6) {
						hudSprites[2].setAnimation(6);
					}
				}
				drawSprite(hudSprites[2], 120, 160);
			} else if (awaitingChoice && player.action == 0) {
				// Fight start: once animation 5 has played after confirmation, the timer runs and
				// the AI level is set; difficulty 1 gives 50.
				if (choiceConfirmed && hudSprites[2].finished && hudSprites[2].animation == 5) {
					choiceConfirmed = false;
					timerRunning = true;
					canAdvance = false;
					awaitingChoice = false;
					if (gameMode != 9) {
						opponent.params[9] = difficulty * 25 + 25;
					}
					if (unlimitedRage) {
						player.params[7] = 1;
					}
					player.phase = opponent.phase = 2;
					player.nextAction = opponent.nextAction = 0;
				} else if (hudSprites[2].finished) {
					hudSprites[2].setAnimation(5);
				}
				drawSprite(hudSprites[2], 120, 160);
			}
		}
		// 0x1FF1F covers the keyBit values of codes 1 to 5 and digits 1 to 9; it leaves out 0, the
		// soft keys, star and pound.
		int anyKey = 130847;
		// From the third battle on without paidFull, the fight stays frozen after the announcement
		// until one of those keys opens payment kind 1. In fee mode 0 with payStep 1, payment
		// resumes at the next-message confirm (phase 6).
		if (progress >= 3 && !paidFull && hudSprites[2].finished) {
			hitPause = true;
			if ((keyState & ~prevKeys & anyKey) != 0) {
				loadSettings();
				payKind = 1;
				returnState = state;
				if (sms.getFeeMode() == 0 && payStep == 1) {
					payPhase = 6;
				}
				state = 27;
			}
		} else if (paidFull || progress < 3) {
			graphics.setClip(0, 0, 240, 320);
			// Opening: the black bars open 8 px per frame from the centre. After 160 / 8 = 20
			// frames they are fully open, and skipReady starts the HUD slide.
			if (wipeCount <= 160 && frameCount < 25) {
				wipeCount += 8;
				graphics.setColor(-16777216);
				graphics.fillRect(0, 0, 240, 160 - wipeCount);
				graphics.fillRect(0, 160 + wipeCount, 240, 160 - wipeCount);
				if (wipeCount >= 160) {
					skipReady = true;
				}
			} else if ((hudSprites[2].finished || gameMode == 10) && player.phase == 3) {
				popupActive = false;
				flashTimer++;
				// hudSprites[3] shows while a fighter in action 180 still has 100 HP; otherwise it
				// is rewound.
				if (player.hp == 100 && player.action == 180 || opponent.hp == 100 && opponent.action == 180) {
					drawSprite(hudSprites[3], 120, 80);
					graphics.setClip(0, 0, 240, 320);
				} else {
					hudSprites[3].frameIndex = 0;
					hudSprites[3].finished = false;
				}
				// More than 40 frames into one of the listed end actions, the bars close again 8
				// px per frame. Once they are closed, the next screen is chosen.
				if (player.action == 180 && player.actionTimer > 40 || opponent.action == 180 && opponent.actionTimer > 40
						|| player.action == 5150 && player.actionTimer > 40
						|| player.action == 170 && player.actionTimer > 40) {
					canAdvance = true;
					if (wipeCount > 0) {
						wipeCount -= 8;
						graphics.setColor(-16777216);
						graphics.fillRect(0, 0, 240, 160 - wipeCount);
						graphics.fillRect(0, 160 + wipeCount, 240, 160 - wipeCount);
					} else {
						graphics.fillRect(0, 0, 240, 320);
						if (pendingMode == 0 && gameMode == 10) {
							loadStep = 0;
							tutorialSeen = true;
							saveSettings();
							gameMode = 0;
							state = 6;
							pendingMode = -1;
						} else if (gameMode == 10) {
							stateTimer = 0;
							state = 3;
						} else if ((gameMode != 0 && gameMode != 2
								|| (player.round < 2 || opponent.wins != 2)
										&& (player.round < 3 || opponent.wins <= player.wins))
								&& (gameMode != 1 || opponent.wins <= player.wins)) {
							// Reached only when the opponent has not won the match (in modes 0 and
							// 2: two wins, or more wins than the player from round 3 on; in mode
							// 1: more wins). The same test for the player decides: if the player
							// has not won either, the next round starts (13). Example: mode 0,
							// round 2, player.wins 2 leads to the win branch.
							if ((gameMode != 0 && gameMode != 2
									|| (player.round < 2 || player.wins != 2)
											&& (player.round < 3 || player.wins < opponent.wins))
									&& (gameMode != 1 || player.wins < opponent.wins)) {
								state = 13;
							} else {
								player.stage++;
								stageNo = player.stage;
								// Keeps the maximum: best 4 and stage 5 gives 5, while stage 3
								// keeps 4.
								bestStage = bestStage != 0 && stageNo <= bestStage ? bestStage : stageNo;
								wipeCount = 0;
								tick = 0;
								if (player.stage > 0 && gameMode == 2) {
									stateTimer = 0;
									state = 3;
								} else if (player.stage > 5 && gameMode == 0) {
									lockX = player.params[45];
									lockY = player.params[46];
									releaseBattleAssets();
									loadBackground(4, 0);
									charCounts = new int[4];
									loadStrings();
									offsetY = 0;
									offsetX = 0;
									playMusic(5, 99, 100);
									if (lockPoints != 0) {
										lockPoints--;
										saveSettings();
									}
									state = 23;
								} else {
									// Any other win loads the next opponent (state 10) with rounds
									// and wins reset. Outside mode 1, power is cleared; in mode 0
									// the story text sheet is loaded for drawStoryText.
									opponentSheet.release();
									stageSheet.release();
									opponent = null;
									System.gc();
									player.round = 0;
									player.wins = 0;
									if (gameMode != 1) {
										player.power = 0;
									}
									if (gameMode == 0) {
										stageSheet.release();
										peopleSheet0.release();
										peopleSheet1.release();
										peopleSheet2.release();
										peopleSheet3.release();
										peopleSheet4.release();
										peopleSheet5.release();
										selectSheet.release();
										System.gc();
										offsetY = 0;
										offsetX = 0;
										charCounts = new int[6];
										loadStrings();
										stringSheet.prepareFilled(-16777216, 0, 0);
										playMusic(5, 99, 100);
										state = 10;
									} else {
										stateTimer = 0;
										playSound(0, 16);
										state = 10;
									}
								}
							}
						} else if (gameMode == 2) {
							// Losing in mode 2 goes back to the menu.
							stateTimer = 0;
							state = 3;
						} else {
							// Losing in any other mode shows the result screen (17) with "yes"
							// preselected.
							stageNo = player.stage;
							releaseBattleAssets();
							dialogChoice = 0;
							state = 17;
						}
					}
				}
			}
		}
		if (!paidExtra && gameMode != 10 && hudSprites[2].finished && countdown <= 99 && countdown > 0) {
			// The hint moves left 5 px per frame. At -120 it jumps to 360 (-120 + 480) and enters
			// from the right again.
			hintX -= hintX > -120 ? 5 : -480;
			String hint = paidFull ? "\u63098\u952e\u53d1\u52a8\u641e\u7b11\u5fc5\u6740\uff01"
					: "8\u952e\u641e\u7b11\u5fc5\u6740\uff0c\u53ea\u6709\u5728\u6b63\u7248\u6fc0\u6d3b\u540e\u624d\u80fd\u4f7f\u7528\u3002";
			drawOutlinedText(hint, -1, -16777216, hintX, 298, 17);
		}
		// The right soft key leaves a tutorial started from menu row 0, once tutorialSeen is set,
		// and goes straight to character select.
		if ((keyState & ~prevKeys & 0x400000) != 0 && gameMode == 10 && tutorialSeen && pendingMode == 0) {
			loadStep = 0;
			subStep = 0;
			gameMode = 0;
			state = 6;
			tutorialFlag = false;
			hitPause = false;
			return;
		}
		// The left soft key pauses: it stops audio and builds the dimming overlay for state 16.
		if ((keyState & ~prevKeys & 0x200000) != 0) {
			stopAllMusic();
			menuCursor = 0;
			pauseRow = 0;
			screenBuffer = new int[76800];
			for (int i = 0; i < screenBuffer.length; i++) {
				screenBuffer[i] = 1694498816;
			}
			state = 16;
			return;
		}
		// Key 8 offers the extra purchase (state 37) once paidFull is set.
		if (paidFull && gameMode != 10 && hudSprites[2].finished && !paidExtra
				&& (keyState & ~prevKeys & 0x8000) != 0) {
			state = 37;
		}
	}

	/**
	 * Main menu (state 5). drawMainMenu plays the title animation; only after it finishes do the
	 * keys move the cursor over nine rows and open the chosen screen.
	 */
	private final void updateMainMenu() {
		drawMainMenu();
		if (titleDone) {
			titleY = 320;
			titleOffset = 0;
			titleOffset = -31;
			drawSprite(mainMenuSprites[5], 0, 0);
			drawSoftKeys(0, -1);
			// 0x804 (code 3 or digit 4) moves up and 0x2008 (code 4 or digit 6) moves down, both
			// wrapping between 0 and menuSelMax.
			if ((keyState & ~prevKeys & 0x804) != 0) {
				if (menuSel > 0) {
					menuSel--;
					return;
				}
				menuSel = menuSelMax;
				return;
			}
			if ((keyState & ~prevKeys & 0x2008) != 0) {
				if (menuSel < menuSelMax) {
					menuSel++;
					return;
				}
				menuSel = 0;
				return;
			}
			if ((keyState & ~prevKeys & 0x201010) != 0) {
				// The row is (menuBase + menuSel) mod 9; confirming uses the left soft key or key
				// 5.
				stateTimer = (menuBase + menuSel) % (menuSelMax + 1);
				switch (stateTimer) {
					// Row 0 runs the tutorial with pendingMode 0, so finishing it goes on to story
					// mode.
					case 0:
						stateTimer = 0;
						tutorialTicks = 0;
						tutorialLimit = 0;
						pendingMode = 0;
						gameMode = 10;
						state = 9;
						return;
					case 1:
						// Rows 1 and 2 need paidFull; otherwise the info screen (34) shows.
						if (!paidFull) {
							state = 34;
							return;
						}
						loadStep = 0;
						gameMode = 1;
						state = 6;
						return;
					case 2:
						if (!paidFull) {
							state = 34;
							return;
						}
						loadStep = 0;
						gameMode = 2;
						state = 6;
						return;
					case 3:
						gameMode = 3;
						state = 31;
						return;
					case 4:
						returnState = 35;
						state = 35;
						return;
					case 5:
						menuCursor = 0;
						state = 14;
						return;
					case 6:
						pageIndex = 1;
						pageCount = GameTexts.HELP_PAGES.length;
						gameMode = 6;
						state = 12;
						return;
					case 7:
						pageIndex = 0;
						pageCount = 0;
						gameMode = 7;
						pageCount = GameTexts.ABOUT_PAGES.length;
						state = 12;
						return;
					case 8:
						// Quit row: builds the dimming overlay and opens the quit popup (20).
						dialogChoice = 1;
						screenBuffer = new int[76800];
						for (int i = 0; i < screenBuffer.length; i++) {
							screenBuffer[i] = 1694498816;
						}
						returnState = state;
						state = 20;
						break;
					case 10:
						pendingMode = 10;
						stateTimer = 0;
						tutorialTicks = 0;
						tutorialLimit = 0;
						gameMode = 10;
						state = 9;
						return;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Opening CG (state 127): five panels with captions. Panels 1 to 4 close and reopen with a
	 * letterbox fade; after the last one, a final fade leads to the menu and saves openingSeen.
	 */
	private final void drawIntroCG() {
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(stageImage, 120, 160, 3);
		mainMenuSprites[6].drawFrame(graphics, 0, 0, 0);
		// Each panel plays its sprite, then the bars close. The top bar is (introFade >> 1) × 8
		// high and the bottom bar starts at 160 + (20 - (introFade >> 1)) × 8, so at 40 both meet
		// at y 160. The fade rises 3 per frame until it reaches 50, then falls back to 0 over the
		// next panel's caption, and introIndex jumps to that panel.
		if (introIndex >= 0 && introIndex <= 60) {
			if (!introFadeIn) {
				drawSprite(openCgSprites[0], 0, 0);
				drawCaption(graphics, GameTexts.INTRO_CAPTIONS[0]);
			} else {
				openCgOverlay.drawFrame(graphics, 0, 0, 111);
				drawCaption(graphics, GameTexts.INTRO_CAPTIONS[1]);
			}
			if (openCgSprites[0].finished) {
				fillClipped(graphics, -16777216, 0, 0, 240, (introFade >> 1) * 8);
				fillClipped(graphics, -16777216, 0, 160 + (20 - (introFade >> 1)) * 8, 240, 320);
				if (introFade >= 50) {
					introFadeIn = true;
				}
				if (introFadeIn) {
					introFade -= 3;
				} else {
					introFade += 3;
				}
				if (introFadeIn && introFade <= 0) {
					introFadeIn = false;
					introFade = 0;
					introIndex = 61;
				}
			}
		} else if (introIndex >= 61 && introIndex <= 120) {
			if (!introFadeIn) {
				drawSprite(openCgSprites[1], 0, 0);
				drawCaption(graphics, GameTexts.INTRO_CAPTIONS[1]);
			} else {
				openCgOverlay.drawFrame(graphics, 0, 0, 143);
				drawCaption(graphics, GameTexts.INTRO_CAPTIONS[2]);
			}
			if (openCgSprites[1].finished) {
				fillClipped(graphics, -16777216, 0, 0, 240, (introFade >> 1) * 8);
				fillClipped(graphics, -16777216, 0, 160 + (20 - (introFade >> 1)) * 8, 240, 320);
				if (introFade >= 50) {
					introFadeIn = true;
				}
				if (introFadeIn) {
					introFade -= 3;
				} else {
					introFade += 3;
				}
				if (introFadeIn && introFade <= 0) {
					introFadeIn = false;
					introFade = 0;
					introIndex = 121;
				}
			}
		} else if (introIndex >= 121 && introIndex <= 180) {
			if (!introFadeIn) {
				drawSprite(openCgSprites[2], 0, 0);
				drawCaption(graphics, GameTexts.INTRO_CAPTIONS[2]);
			} else {
				openCgOverlay.drawFrame(graphics, 0, 0, 3);
				drawCaption(graphics, GameTexts.INTRO_CAPTIONS[3]);
			}
			if (openCgSprites[2].finished) {
				fillClipped(graphics, -16777216, 0, 0, 240, (introFade >> 1) * 8);
				fillClipped(graphics, -16777216, 0, 160 + (20 - (introFade >> 1)) * 8, 240, 320);
				if (introFade >= 50) {
					introFadeIn = true;
				}
				if (introFadeIn) {
					introFade -= 3;
				} else {
					introFade += 3;
				}
				if (introFadeIn && introFade <= 0) {
					introFadeIn = false;
					introFade = 0;
					introIndex = 181;
				}
			}
		} else if (introIndex >= 181 && introIndex <= 240) {
			if (!introFadeIn) {
				drawSprite(openCgSprites[3], 0, 0);
				drawCaption(graphics, GameTexts.INTRO_CAPTIONS[3]);
			} else {
				openCgOverlay.drawFrame(graphics, 0, 0, 141);
				drawCaption(graphics, GameTexts.INTRO_CAPTIONS[4]);
			}
			if (openCgSprites[3].finished) {
				fillClipped(graphics, -16777216, 0, 0, 240, (introFade >> 1) * 8);
				fillClipped(graphics, -16777216, 0, 160 + (20 - (introFade >> 1)) * 8, 240, 320);
				if (introFade >= 50) {
					introFadeIn = true;
				}
				if (introFadeIn) {
					introFade -= 3;
				} else {
					introFade += 3;
				}
				if (introFadeIn && introFade <= 0) {
					introFadeIn = false;
					introFade = 0;
					introIndex = 241;
				}
			}
		} else if (introIndex == 241) {
			if (!introFadeIn) {
				drawSprite(openCgSprites[4], 0, 0);
				drawCaption(graphics, GameTexts.INTRO_CAPTIONS[4]);
			}
			if (openCgSprites[4].finished) {
				introIndex = 242;
			}
		} else if (introIndex != 242 && ((keyState & ~prevKeys & 0x20000) == 0 || !openingSeen)) {
			// Outside the panels, and unless key 0 is pressed after a first viewing, the menu
			// follows at once; this is the path when introIndex is -1 on later visits.
			returnState = 4;
			state = 5;
			introIndex = -1;
		} else {
			// After the last panel a slower fade, 2 per frame, closes and reopens, then marks the
			// opening as seen and saves.
			fillClipped(graphics, -16777216, 0, 0, 240, (introFade >> 1) * 8);
			fillClipped(graphics, -16777216, 0, 160 + (20 - (introFade >> 1)) * 8, 240, 320);
			if (introFade >= 50) {
				introFadeIn = true;
			}
			if (introFadeIn) {
				introFade -= 2;
			} else {
				introFade += 2;
			}
			if (introFadeIn && introFade <= 0) {
				returnState = 4;
				state = 5;
				introIndex = -1;
				introFadeIn = false;
				introFade = 0;
				openingSeen = true;
				saveSettings();
			}
		}
		// The skip hint shows for 900 ms of each second once the opening has been seen.
		if (now % 1000L < 900L && openingSeen) {
			drawOutlinedText("\u63090\u952e\u8df3\u8fc7", -1, -16777216, 120, 317, 33);
		}
		if ((keyState & ~prevKeys & 0x20000) != 0 && openingSeen) {
			returnState = 4;
			state = 5;
			introIndex = -1;
			introFadeIn = false;
			introFade = 0;
		}
	}

	/**
	 * Sets the clip to the rectangle, fills it, and restores the full-screen clip.
	 */
	static final void fillClipped(Graphics g, int color, int x, int y, int width, int height) {
		g.setColor(color);
		g.setClip(x, y, width, height);
		g.fillRect(x, y, width, height);
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Captions use the fixed (non-scrolling) mode of drawWrappedText, centred on x 5.
	 */
	private static final void drawCaption(Graphics g, String text) {
		g.setClip(0, 0, 240, 320);
		drawWrappedText(g, text, -1, -10921473, 120, -110, 120, 20, false);
	}

	/** Draws outlined text wrapped to fixed-width lines; returns the height used. */
	private static final int drawWrappedText(Graphics g, String text, int color, int outline, int y, int left,
			int right, int anchor, boolean scroll) {
		// Example: with a 12 px reference glyph, lineHeight is 14, and a span of -40..120 holds
		// 160 / 13 = 12 characters per line. A 30-character text gives two full lines plus a
		// remainder line, and the method returns 3 × 14 = 42. Lines are centred on (left + right)
		// / 2. Empty text draws nothing and returns 0.
		g.setFont(bigFont);
		short lineHeight = (short) (g.getFont().stringWidth("\u6676") + 2);
		short charsPerLine = (short) ((right - left) / (lineHeight - 1));
		int length = text.length();
		short lineCount = (short) (length / charsPerLine);
		int centerX = right + left >> 1;
		// Fixed mode writes scrollX = 30 - y. Scrolling mode moves up 2 px per frame and, once
		// past -(lines + 1) × lineHeight, restarts at +(lines + 1) × lineHeight.
		if (320 - lineHeight >= lineCount * lineHeight && !scroll) {
			scrollX = 30 - y;
		} else {
			scrollX -= 2;
			if (scrollX < -lineCount * lineHeight - lineHeight) {
				scrollX = lineCount * lineHeight + lineHeight;
			}
		}
		for (int i = 0; i < lineCount; i++) {
			// Four 1-px offsets in the outline colour, then the text on top.
			g.setColor(outline);
			g.drawSubstring(text, i * charsPerLine, charsPerLine, centerX - 1, (scroll ? scrollX : 0) + y + i * lineHeight, anchor);
			g.drawSubstring(text, i * charsPerLine, charsPerLine, centerX + 1, (scroll ? scrollX : 0) + y + i * lineHeight, anchor);
			g.drawSubstring(text, i * charsPerLine, charsPerLine, centerX, (scroll ? scrollX : 0) + y + i * lineHeight - 1, anchor);
			g.drawSubstring(text, i * charsPerLine, charsPerLine, centerX, (scroll ? scrollX : 0) + y + i * lineHeight + 1, anchor);
			g.setColor(color);
			g.drawSubstring(text, i * charsPerLine, charsPerLine, centerX, (scroll ? scrollX : 0) + y + i * lineHeight, anchor);
		}
		byte remainder = (byte) (length % charsPerLine == 0 ? 0 : 1);
		if (remainder == 1) {
			g.setColor(outline);
			g.drawSubstring(text, lineCount * charsPerLine, length - lineCount * charsPerLine, centerX - 1,
					(scroll ? scrollX : 0) + y + lineCount * lineHeight, anchor);
			g.drawSubstring(text, lineCount * charsPerLine, length - lineCount * charsPerLine, centerX + 1,
					(scroll ? scrollX : 0) + y + lineCount * lineHeight, anchor);
			g.drawSubstring(text, lineCount * charsPerLine, length - lineCount * charsPerLine, centerX,
					(scroll ? scrollX : 0) + y + lineCount * lineHeight - 1, anchor);
			g.drawSubstring(text, lineCount * charsPerLine, length - lineCount * charsPerLine, centerX,
					(scroll ? scrollX : 0) + y + lineCount * lineHeight + 1, anchor);
			g.setColor(color);
			g.drawSubstring(text, lineCount * charsPerLine, length - lineCount * charsPerLine, centerX,
					(scroll ? scrollX : 0) + y + lineCount * lineHeight, anchor);
		}
		return (lineCount + remainder) * lineHeight;
	}

	/**
	 * Title animation of the main menu. The first two sprites play, then the next two. The title
	 * slides down 31 px per frame, a further sprite plays, and the highlighted row frame slides up
	 * into place, after which titleDone is set and updateMainMenu accepts keys.
	 */
	private final void drawMainMenu() {
		arrowSprites[0].frameIndex = 0;
		arrowSprites[0].finished = false;
		subStep = 0;
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, 240, 320);
		// Keeps the menu background for the payment screen.
		snapshots[0] = stageImage;
		graphics.drawImage(stageImage, 120, 160, 3);
		mainMenuSprites[6].drawFrame(graphics, 0, 0, 0);
		if (!mainMenuSprites[0].finished && !titleDone && titleY < 320) {
			mainMenuSprites[6].drawFrame(graphics, 0, 0, 1);
		}
		if (!logoShown) {
			drawSprite(mainMenuSprites[0], 0, titleY);
		}
		if (mainMenuSprites[0].finished && !mainMenuSprites[1].finished) {
			drawSprite(mainMenuSprites[1], 0, titleY);
		}
		if (mainMenuSprites[1].finished) {
			logoShown = true;
			mainMenuSprites[6].drawFrame(graphics, 0, titleY, 13);
			drawSprite(mainMenuSprites[2], 0, titleY);
			drawSprite(mainMenuSprites[3], 0, titleY);
		}
		// Once sprite 3 finishes, the title moves down 31 px per frame until it reaches 320.
		if (mainMenuSprites[3].finished) {
			titleY += 31;
		}
		if (titleY >= 320) {
			mainMenuSprites[6].drawFrame(graphics, 0, 0, 11);
			if (!titleDone) {
				drawSprite(mainMenuSprites[4], 0, 0);
			} else {
				mainMenuSprites[6].drawFrame(graphics, 0, 0, 12);
			}
		}
		// The row highlight starts 31 px low and rises 5 px per frame: 31, 26, …, 1. At -4 it is
		// clamped to 0 and titleDone is set.
		if (mainMenuSprites[4].finished || titleDone) {
			mainMenuSprites[6].drawFrame(graphics, 0, 31 + titleOffset, 2 + menuSel);
			if (31 + titleOffset <= 0) {
				titleOffset = -31;
				titleDone = true;
			} else {
				titleOffset -= 5;
			}
			mainMenuSprites[6].drawFrame(graphics, 0, 0, 12);
		}
		if (titleY < 320 && now % 1000L < 900L && openingSeen) {
			drawOutlinedText("\u63090\u952e\u8df3\u8fc7", -1, -16777216, 120, 300, 33);
		}
		// Key 0 skips the slide-down once the opening has been seen.
		if ((keyState & ~prevKeys & 0x20000) != 0 && openingSeen) {
			titleY = 320;
			titleOffset = 0;
		}
	}

	/**
	 * Options screen (states 14 and 15): difficulty, round time, music and vibration rows, with a
	 * reset popup. It saves or reverts on leaving and applies the music setting on the way back to
	 * the menu.
	 */
	private final void drawSettingsBox() {
		drawBackground();
		drawSprite(arrowSprites[1], 160, 106 + menuCursor * 30);
		graphics.setClip(0, 0, 240, 320);
		graphics.setFont(bigFont);
		// Opened from pause (returnState 16), the difficulty and time rows are hidden and greyed,
		// and the cursor is limited to rows 2 and 3.
		if (returnState == 16) {
			graphics.setColor(9868950);
		} else {
			graphics.setColor(-16777216);
		}
		if (returnState != 16) {
			graphics.drawString("\u6e38\u620f\u96be\u5ea6:", 88, 106, 17);
			graphics.drawString(GameTexts.DIFFICULTY_NAMES[difficulty], 168, 106, 17);
			graphics.drawString("\u6218\u6597\u65f6\u95f4:", 88, 136, 17);
			graphics.drawString(GameTexts.TIME_LIMIT_NAMES[timeLimit], 168, 136, 17);
		}
		graphics.setColor(-16777216);
		graphics.drawString("\u6e38\u620f\u97f3\u4e50:", 88, 166, 17);
		graphics.drawString(musicOn ? "\u5f00" : "\u5173", 168, 166, 17);
		graphics.drawString("\u9707\u52a8\u6548\u679c:", 88, 196, 17);
		graphics.drawString(vibrateOn ? "\u5f00" : "\u5173", 168, 196, 17);
		if (!optionsOpen) {
			drawSoftKeys(0, 1);
			if ((keyState & ~prevKeys & 0x8002) != 0) {
				// Down stops at optionRowCap.
				menuCursor = menuCursor + 1 > optionRowCap ? optionRowCap : menuCursor + 1;
			} else if ((keyState & ~prevKeys & 0x201) != 0) {
				if (returnState == 16) {
					menuCursor = menuCursor - 1 < optionRowCap - 1 ? optionRowCap - 1 : menuCursor - 1;
				} else {
					menuCursor = menuCursor - 1 < 0 ? 0 : menuCursor - 1;
				}
			} else if ((keyState & ~prevKeys & 0x804) != 0) {
				// Left changes the row's value and right changes it the other way; difficulty and
				// time wrap around 0 to 2.
				switch (menuCursor) {
					case 0:
						difficulty = difficulty - 1 < 0 ? 2 : difficulty - 1;
						break;
					case 1:
						timeLimit = timeLimit - 1 < 0 ? 2 : timeLimit - 1;
						break;
					case 2:
						musicOn = !musicOn;
						break;
					case 3:
						vibrateOn = !vibrateOn;
						break;
					case 4:
						unlimitedRage = !unlimitedRage;
						break;
					case 5:
						optionsOpen = true;
						break;
					default:
						break;
				}
			} else if ((keyState & ~prevKeys & 0x3018) != 0) {
				switch (menuCursor) {
					case 0:
						difficulty = difficulty + 1 > 2 ? 0 : difficulty + 1;
						break;
					case 1:
						timeLimit = timeLimit + 1 > 2 ? 0 : timeLimit + 1;
						break;
					case 2:
						musicOn = !musicOn;
						break;
					case 3:
						vibrateOn = !vibrateOn;
						break;
					case 4:
						unlimitedRage = !unlimitedRage;
						break;
					case 5:
						optionsOpen = true;
						break;
					default:
						break;
				}
			} else if ((keyState & ~prevKeys & 0x200000) != 0) {
				// The left soft key saves; the right soft key reloads the saved values and drops
				// the edits.
				menuCursor = 0;
				saveSettings();
				stateTimer = 0;
				if (returnState == 16) {
					state = 16;
				} else {
					if (musicOn) {
						playMusic(1, 99, 100);
					} else {
						stopMusic(true, false);
					}
					state = 4;
				}
			} else if ((keyState & ~prevKeys & 0x400000) != 0) {
				loadSettings();
				menuCursor = 0;
				stateTimer = 0;
				if (returnState == 16) {
					state = 16;
				} else {
					state = 4;
				}
			}
		}
		if (optionsOpen) {
			// Reset popup: yes restores the defaults (difficulty and time only outside pause) and
			// turns music and rage off. These take effect for saving only when leaving with the
			// left soft key.
			animatePopup();
			if (slideY <= -200) {
				slideOut = false;
				optionsOpen = false;
				slideY = 0;
				if (dialogChoice == 0) {
					if (returnState != 16) {
						difficulty = 1;
						timeLimit = 0;
					}
					musicOn = false;
					unlimitedRage = false;
				}
				dialogChoice = 1;
			}
		}
		// On return to pause the battle background is reloaded, because settings replaced it, and
		// the rage setting is applied to the player.
		if (state == 16) {
			switch (sceneId) {
				case 5:
				case 6:
				case 7:
					stageImage = Image.createImage(480, stageHeight);
					break;
				default:
					break;
			}
			loadBackground(sceneId, 0);
			if (unlimitedRage) {
				player.params[7] = 1;
				return;
			}
			player.params[7] = 0;
			return;
		}
		if (state == 4) {
			if (musicOn) {
				playMusic(1, 99, 100);
				return;
			}
			stopMusic(true, false);
		}
	}

	/**
	 * Pause menu (state 16). It redraws the frozen battle and HUD, shows the rows, and runs a quit
	 * popup when needed. Mode 9 uses a text menu of six rows; other modes use sprite frames for
	 * four.
	 */
	private final void updatePause() {
		// drawBattleScene skips all updates while the state is 16, so only the frozen picture is
		// drawn.
		drawBattleScene();
		drawHud();
		graphics.setClip(0, 0, 240, 320);
		tick++;
		// Triggers garbage collection every 200 frames while paused.
		if (tick > 200) {
			tick = 0;
			System.gc();
		}
		if (gameMode == 9) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, 240, 320);
			drawOutlinedText("\u8fd4\u56de\u6e38\u620f", 16777215, 2829099, 120, 106, 17);
			drawOutlinedText("\u6e38\u620f\u8bbe\u7f6e", 16777215, 2829099, 120, 128, 17);
			drawOutlinedText("\u91cd\u65b0\u6218\u6597", 16777215, 2829099, 120, 150, 17);
			drawOutlinedText("\u66f4\u6362\u89d2\u8272", 16777215, 2829099, 120, 172, 17);
			drawOutlinedText("\u5e2e    \u52a9", 16777215, 2829099, 120, 194, 17);
			drawOutlinedText("\u8fd4\u56de\u83dc\u5355", 16777215, 2829099, 120, 216, 17);
		} else {
			drawSprite(arrowSprites[0], 0, 0);
		}
		if (!optionsOpen) {
			drawSoftKeys(0, 1);
		}
		if (arrowSprites[0].finished || gameMode == 9) {
			if (gameMode != 9) {
				settingSprites[0].drawFrame(graphics, 0, 0, 26);
				settingSprites[0].drawFrame(graphics, 0, 0, 27 + pauseRow);
			}
			drawSprite(arrowSprites[4], 120, 106 + pauseRow * 18);
			if (optionsOpen) {
				// Quit popup: yes reloads the menu (state 3) with returnState 11.
				animatePopup();
				if (slideY <= slideEnd) {
					slideOut = false;
					optionsOpen = false;
					slideY = 0;
					if (dialogChoice == 0) {
						stateTimer = 0;
						screenBuffer = null;
						returnState = 11;
						state = 3;
					}
					dialogChoice = 1;
					return;
				}
			} else {
				// The right soft key resumes the fight and restarts its track if music is on.
				if ((keyState & ~prevKeys & 0x400000) != 0) {
					tick = 0;
					pauseRow = 0;
					screenBuffer = null;
					if (musicOn) {
						playMusic(bgmChoice, 99, 100);
					} else {
						stopAllMusic();
					}
					returnState = 11;
					state = 11;
					return;
				}
				if ((keyState & ~prevKeys & 0x201010) != 0) {
					returnState = 16;
					// Rows: 0 resumes, 1 opens settings on the music row, 2 opens help (mode 9:
					// restarts the round), 3 opens the quit popup (mode 9: character select), 4
					// opens help and 5 opens the quit popup. Outside mode 9 only rows 0 to 3 can
					// be reached.
					switch (pauseRow) {
						case 0:
							screenBuffer = null;
							tick = 0;
							pauseRow = 0;
							saveSettings();
							if (musicOn) {
								playMusic(bgmChoice, 99, 100);
							} else {
								stopAllMusic();
							}
							returnState = 11;
							state = 11;
							break;
						case 1:
							state = 14;
							menuCursor = 2;
							loadBackground(4, 0);
							break;
						case 2:
							if (gameMode == 9) {
								screenBuffer = null;
								playMusic(0, 99, 100);
								returnState = 11;
								state = 13;
								break;
							}
							pageIndex = 1;
							pageCount = GameTexts.HELP_PAGES.length;
							state = 12;
							pendingMode = gameMode;
							gameMode = 6;
							stageImage = null;
							loadBackground(4, 0);
							break;
						case 3:
							if (gameMode == 9) {
								loadStep = 0;
								screenBuffer = null;
								returnState = 11;
								state = 6;
								break;
							}
							optionsOpen = true;
							break;
						case 4:
							pageIndex = 1;
							pageCount = GameTexts.HELP_PAGES.length;
							state = 12;
							stageImage = null;
							break;
						case 5:
							optionsOpen = true;
							break;
						default:
							break;
					}
					return;
				}
				// Up and down wrap over rows 0 to 5 in mode 9 and rows 0 to 3 otherwise.
				if ((keyState & ~prevKeys & 0x201) != 0) {
					if (gameMode == 9) {
						pauseRow = pauseRow - 1 < 0 ? 5 : pauseRow - 1;
						return;
					}
					pauseRow = pauseRow - 1 < 0 ? 3 : pauseRow - 1;
					return;
				}
				if ((keyState & ~prevKeys & 0x8002) != 0) {
					if (gameMode == 9) {
						pauseRow = pauseRow + 1 > 5 ? 0 : pauseRow + 1;
						return;
					}
					pauseRow = pauseRow + 1 > 3 ? 0 : pauseRow + 1;
				}
			}
		}
	}

	/**
	 * Loading screen drawn once per frame of a multi-frame load. With loadStep at 0 it first loads
	 * the strings and loading sprites.
	 */
	private final void drawLoading(int steps) {
		if (loadStep == 0) {
			loadStrings();
			loadingSheet.load("/loading_anim");
			loadingSheet.prepare(0, 0);
			loadingSprites[0] = new Sprite(-1, -1, 27, 0, loadingSheet, true);
			loadingSprites[1] = new Sprite(-1, -1, 27, 1, loadingSheet, true);
			loadingSprites[2] = new Sprite(-1, -1, 27, 2, loadingSheet, true);
			loadingSprites[3] = new Sprite(-1, -1, 27, 3, loadingSheet, true);
		}
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, 240, 320);
		if (loadStep < 12) {
			loadStep++;
		}
		// The bar spans the screen when half the steps are done. Example: steps 6 and loadStep 3
		// give a width of 240 and 50 %. The percentage is capped at 100.
		int barWidth = 480 * loadStep / steps;
		int rawPercent = 100 * loadStep / steps;
		int percent = rawPercent > 100 ? 100 : rawPercent;
		// The runners advance 6 px per frame (11 once at 100 %), but are held at the bar's end
		// while the bar is narrower than the screen. loadDone is set once they pass 330, off the
		// right edge.
		loadProgress++;
		if (loadProgress >= barWidth && barWidth < 240) {
			loadProgress = barWidth;
		} else if (percent >= 100) {
			loadProgress += 10;
		} else {
			loadProgress += 5;
		}
		graphics.setColor(-1);
		graphics.fillRect(0, 160, barWidth, 5);
		// The runners are drawn only for loads of more than 7 steps.
		if (steps > 7) {
			drawSprite(loadingSprites[0], loadProgress, 160);
			drawSprite(loadingSprites[1], loadProgress - 90, 160);
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(-1);
		graphics.drawString(new StringBuffer().append(percent).append(" %").toString(), 120, 197, 33);
		graphics.drawString("\u8bfb\u53d6\u4e2d...", 120, 222, 33);
		if (loadProgress >= 330) {
			loadDone = true;
		}
	}

	/**
	 * Scrolling story text (state 2). Fifteen strings rise 2 px per frame and music starts when
	 * tick reaches 10. Key 5, or tick passing 960 (480 frames), starts a 20-bar wipe that grows 2
	 * px per frame; once it passes 18 the menu reloads.
	 */
	private final void drawOpeningMovie() {
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, 240, 320);
		drawBackground();
		tick += 2;
		if (tick > 9 && tick < 12) {
			playMusic(0, 99, 100);
		}
		graphics.setClip(0, 0, 240, 285);
		for (int line = 0; line < 15; line++) {
			for (int i = 0; i < stringLengths[line]; i++) {
				drawStringGlyph(graphics, stringChars[stringOffsets[line] + i], 15 + i * 16, line * 22 + 320 - tick);
			}
		}
		drawBlinkingText("\u8bf7\u63095\u952e\u8df3\u8fc7\u52a8\u753b", 6, 120, 308);
		if ((keyState & ~prevKeys & 0x1010) != 0) {
			skipReady = true;
		}
		if (skipReady || tick > 960) {
			graphics.setColor(-16777216);
			wipeCount += 2;
			for (int i = 0; i < 20; i++) {
				graphics.fillRect(0, i * 20, 240, wipeCount);
			}
			if (wipeCount > 18) {
				blinkCounter = 0;
				wipeCount = 0;
				tick = 0;
				skipReady = false;
				stateTimer = 0;
				playSound(0, 16);
				state = 3;
			}
		}
	}

	/**
	 * Hidden on one frame in every period, via the shared blinkCounter.
	 */
	private final void drawBlinkingText(String text, int period, int x, int y) {
		graphics.setClip(0, 0, 240, 320);
		blinkCounter++;
		if (blinkCounter % period != 0) {
			graphics.setFont(bigFont);
			drawOutlinedText(text, -1, 255, x, y, 33);
		}
	}

	/**
	 * Stage screen (state 8), reached from the rage menu. The background scrolls as two tiles, and
	 * the title text slides in. The left soft key starts the battle load (9), the right soft key
	 * returns to character select, and up and down pick a colour variant.
	 */
	private final void drawSceneSelect() {
		// The background moves left 1 px per frame, drawn twice 240 px apart, and wraps after 240
		// px.
		wipeCount--;
		if (-wipeCount > 240) {
			wipeCount = 0;
		}
		graphics.drawImage(stageImage, offsetX + wipeCount, offsetY, 20);
		graphics.drawImage(stageImage, offsetX + 240 + wipeCount, offsetY, 20);
		graphics.setColor(-16777216);
		graphics.fillRect(0, 300, 240, 20);
		graphics.drawRGB(screenBuffer, 0, 240, 0, 0, 240, 320, true);
		drawSoftKeys(0, 1);
		// The title slides in by halving: -100 → -38 → -7 → 0, clamped when the step would go
		// above 0.
		if (tick < 0) {
			tick = tick + (24 - tick) / 2 > 0 ? 0 : tick + (24 - tick) / 2;
		}
		for (int line = 0; line < 2; line++) {
			for (int i = 0; i < stringLengths[145 + line]; i++) {
				drawStringGlyph(graphics, stringChars[stringOffsets[145 + line] + i], 160 + i * 14 - tick, line * 44 + 64);
			}
		}
		// The slide eases toward ±240 and resets once within 1 px.
		if (slideTarget != -1) {
			if (slideDir == 1) {
				slideOffset += (240 - slideOffset) / 2;
			} else {
				slideOffset -= (240 + slideOffset) / 2;
			}
			if (slideOffset * slideDir >= 239) {
				slideOffset = 0;
				slideTarget = -1;
			}
		}
		if (tick >= 0) {
			if (randomScene == 5 && slideTarget == -1) {
				graphics.setClip(0, 0, 240, 320);
				if (gameMode != 1 && gameMode != 0) {
					for (int i = 0; i < stringLengths[147]; i++) {
						drawStringGlyph(graphics, stringChars[stringOffsets[147] + i], 120 + (i - 2) * 14, 271);
					}
				} else {
					for (int i = 0; i < stringLengths[148]; i++) {
						drawStringGlyph(graphics, stringChars[stringOffsets[148] + i], 120 + (i - 2) * 14, 271);
					}
				}
			}
			if (gameMode == 2 || gameMode == 9) {
				if ((keyState & ~prevKeys & 0x804) != 0 && slideTarget == -1) {
					slideTarget = randomScene;
					slideDir = 1;
				} else if ((keyState & ~prevKeys & 0x2008) != 0 && slideTarget == -1) {
					slideTarget = randomScene;
					slideDir = -1;
				}
			}
			if ((keyState & ~prevKeys & 0x400000) != 0) {
				if (gameMode == 2 || gameMode == 9) {
					pickingOpponent = false;
				}
				selectionConfirmed = false;
				tick = -100;
				slideOffsetY = -120;
				stateTimer = 0;
				state = 7;
				return;
			}
			if ((keyState & ~prevKeys & 0x200000) != 0) {
				slideOffsetY = 0;
				wipeCount = 0;
				tick = 0;
				stateTimer = 0;
				playSound(0, 16);
				state = 9;
				return;
			}
			// Up and down choose colour variant 0 or 1.
			if ((keyState & ~prevKeys & 0x201) != 0) {
				paletteChoice = paletteChoice - 1 < 0 ? 0 : paletteChoice - 1;
				return;
			}
			if ((keyState & ~prevKeys & 0x8002) != 0) {
				paletteChoice = paletteChoice + 1 > 1 ? 1 : paletteChoice + 1;
			}
		}
	}

	/**
	 * Character select (state 7). stateTimer is the cursor, 0 to 5. Confirming stores the
	 * character, builds the story order in mode 0, and in modes 2 and 9 asks a second time for the
	 * opponent. The right soft key steps back.
	 */
	private final void updateCharSelect() {
		int changed = 0;
		drawCharSelect();
		drawSoftKeys(0, 1);
		// The right soft key returns to the menu, or from the opponent pick in modes 2 and 9 back
		// to the player pick.
		if ((keyState & ~prevKeys & 0x400000) != 0 && tick >= 0) {
			titleDone = false;
			titleY = 320;
			titleOffset = 0;
			loadStep = 0;
			slideCount = 0;
			stateTimer = 0;
			selectedIndex = 0;
			slideCount = 460;
			if (gameMode != 2 && gameMode != 9 || !pickingOpponent) {
				state = 3;
			} else {
				changed = 1;
				tick = -100;
				pickingOpponent = false;
			}
			selectSprites[0].frameIndex = 0;
			selectSprites[4].frameIndex = 0;
			selectSprites[0].finished = false;
			selectSprites[4].finished = false;
		} else if ((keyState & ~prevKeys & 0x2008) == 0 && (keyState & ~prevKeys & 0x804) == 0) {
			// Up and down move only when left or right is not pressed in the same frame, and wrap
			// between 5 and 0.
			if ((keyState & ~prevKeys & 0x8002) != 0) {
				if (stateTimer < 5) {
					stateTimer++;
				} else {
					stateTimer = 0;
				}
				selectSprites[0].frameIndex = 0;
				selectSprites[4].frameIndex = 0;
				selectSprites[0].finished = false;
				selectSprites[4].finished = false;
			} else if ((keyState & ~prevKeys & 0x201) != 0) {
				if (stateTimer > 0) {
					stateTimer--;
				} else {
					stateTimer = 5;
				}
				selectSprites[0].frameIndex = 0;
				selectSprites[4].frameIndex = 0;
				selectSprites[0].finished = false;
				selectSprites[4].finished = false;
			}
		}
		switch (stateTimer) {
			case 0:
				selectedIndex = 0;
				break;
			case 1:
				selectedIndex = 1;
				break;
			case 2:
				selectedIndex = 2;
				break;
			case 3:
				selectedIndex = 3;
				break;
			case 4:
				selectedIndex = 4;
				break;
			case 5:
				selectedIndex = 5;
				break;
			default:
				break;
		}
		if ((keyState & ~prevKeys & 0x201010) != 0 && tick >= 0) {
			// randomScene becomes 0, 1 or 2.
			randomScene = randomInt(0, 3);
			if (gameMode != 2 && gameMode != 9) {
				selectedChars[0] = selectedIndex;
				if (gameMode == 0 && storyChoices == null) {
					storyChoices = new int[6];
					storyChoices[5] = 5;
					for (int slot = 0; slot < storyChoices.length - 1; slot++) {
						int searching = 1;
						while (searching != 0) {
							int pick = randomInt(0, 5);
							int check = 0;
							if (slot != 0) {
								for (check = slot - 1; check >= 0 && pick != storyChoices[check]; check--) {
								}
							}
							// Slot 0 is re-rolled when it equals the player's character; later
							// slots are re-rolled when the pick already sits in an earlier slot.
							// randomInt(0, 5) gives 0 to 4, so slots 0 to 4 end up a permutation
							// of 0 to 4. Example: player 2 gets 0, 1, 3 or 4 first.
							if (check >= 0 && (slot != 0 || pick == selectedChars[0])) {
								continue;
							}
							searching = 0;
							storyChoices[slot] = pick;
							System.out.println(new StringBuffer().append("i ").append(slot)
									.append(" m_storyChoicePlayer[i] ").append(storyChoices[slot]).toString());
						}
					}
				}
				selectionConfirmed = true;
			} else if (pickingOpponent) {
				selectedChars[1] = selectedIndex;
				selectionConfirmed = true;
			} else {
				// First confirm in modes 2 and 9: stores the player and moves the cursor to 5 for
				// the opponent pick.
				changed = 1;
				tick = -100;
				selectedChars[0] = selectedIndex;
				stateTimer = 5;
				selectedIndex = 5;
				pickingOpponent = true;
			}
		}
		// Any cursor change, or leaving the screen, clears flagCells.
		if (lastAnim != stateTimer) {
			changed = 1;
		}
		lastAnim = stateTimer;
		if (changed != 0 || state != 7) {
			for (int i = 0; i < flagCells.length; i++) {
				flagCells[i] = 0;
			}
		}
	}

	/**
	 * Locked-character notice (state 25); any key returns to character select.
	 */
	private final void drawLocked() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, 240, 320);
		drawOutlinedText("\u8be5\u6e38\u620f\u4eba\u7269\u5c1a\u672a\u89e3\u9501", 16777215, 0, 120, 128, 17);
		drawOutlinedText("\u9700\u8981\u901a\u5173\u6545\u4e8b\u6a21\u5f0f\uff01", 16777215, 0, 120, 160, 17);
		drawOutlinedText("\u6309\u4efb\u610f\u952e\u8fd4\u56de", 16777215, 0, 120, 220, 17);
		if ((keyState & ~prevKeys) != 0) {
			loadStep = 0;
			state = 6;
		}
	}

	/**
	 * Draws the character-select panel and its intro and exit slides, and reloads the cursor's
	 * portrait whenever its colour variant changes. Arrow keys are read here as well as in
	 * updateCharSelect.
	 */
	private final void drawCharSelect() {
		popupActive = false;
		wipeCount--;
		if (-wipeCount > 240) {
			wipeCount = 0;
		}
		graphics.drawImage(stageImage, offsetX + wipeCount, offsetY, 20);
		graphics.drawImage(stageImage, offsetX + 240 + wipeCount, offsetY, 20);
		// Until slideCount reaches 460, the loading runners cross the screen at 20 px per frame
		// instead of the panel.
		if (slideCount >= 460) {
			// tick slides the panel in while it is negative and out after confirmation.
			if (selectionConfirmed) {
				tick -= 20;
			} else if (tick < 0) {
				tick += 20;
			}
			graphics.setClip(0, 0, 240, 320);
			drawSprite(selectSprites[1], 0, 0);
			drawSprite(selectSprites[2], 0, 0);
			drawSprite(selectSprites[3], 0, 0);
			if (selectSprites[1].finished) {
				selectSprites[0].drawFrame(graphics, 0, 0, 6);
				selectSprites[0].drawFrame(graphics, 0, 0, 7);
				if (!pickingOpponent) {
					drawSprite(selectSprites[0], 60, 98 + stateTimer * 27);
				} else {
					drawSprite(selectSprites[4], 60, 98 + stateTimer * 27);
				}
				selectSprites[0].drawFrame(graphics, 0, 0, stateTimer);
				// The cursor maps to portrait sheets: 0→04, 1→03, 2→01, 3→02, 4→05, 5→00. The
				// sheet, resource and animation id are kept for reloading in another colour.
				switch (stateTimer) {
					case 0:
						drawSprite(peopleSprite4, 180, 106);
						currentPeopleSheet = peopleSheet4;
						peopleAnimId = 18;
						peopleResource = "/UIpeople_04";
						break;
					case 1:
						drawSprite(peopleSprite3, 180, 106);
						currentPeopleSheet = peopleSheet3;
						peopleAnimId = 17;
						peopleResource = "/UIpeople_03";
						break;
					case 2:
						drawSprite(peopleSprite1, 180, 106);
						currentPeopleSheet = peopleSheet1;
						peopleAnimId = 15;
						peopleResource = "/UIpeople_01";
						break;
					case 3:
						drawSprite(peopleSprite2, 180, 106);
						currentPeopleSheet = peopleSheet2;
						peopleAnimId = 16;
						peopleResource = "/UIpeople_02";
						break;
					case 4:
						drawSprite(peopleSprite5, 180, 106);
						currentPeopleSheet = peopleSheet5;
						peopleAnimId = 19;
						peopleResource = "/UIpeople_05";
						break;
					case 5:
						drawSprite(peopleSprite0, 180, 106);
						currentPeopleSheet = peopleSheet0;
						peopleAnimId = 14;
						peopleResource = "/UIpeople_00";
						break;
					default:
						break;
				}
				drawSprite(arrowSprites[3], 170, 84);
				// Left and right toggle the colour variant; up and down reset it to 0; confirm
				// stores it for the player or the opponent. Each of these reloads the portrait
				// sheet in that variant.
				if ((keyState & ~prevKeys & 0x2008) == 0 && (keyState & ~prevKeys & 0x804) == 0) {
					if ((keyState & ~prevKeys & 0x8002) == 0 && (keyState & ~prevKeys & 0x201) == 0) {
						if ((keyState & ~prevKeys & 0x201010) != 0) {
							if (!pickingOpponent) {
								playerPalette = paletteChoice;
							} else {
								opponentPalette = paletteChoice;
							}
							currentPeopleSheet.release();
							currentPeopleSheet.load(peopleResource);
							currentPeopleSheet.prepare(paletteChoice, 0);
							new Sprite(-1, -1, peopleAnimId, 0, currentPeopleSheet, true);
						}
					} else {
						paletteChoice = 0;
						currentPeopleSheet.release();
						currentPeopleSheet.load(peopleResource);
						currentPeopleSheet.prepare(paletteChoice, 0);
						new Sprite(-1, -1, peopleAnimId, 0, currentPeopleSheet, true);
					}
				} else {
					if (paletteChoice == 0) {
						paletteChoice = 1;
					} else {
						paletteChoice = 0;
					}
					currentPeopleSheet.release();
					currentPeopleSheet.load(peopleResource);
					currentPeopleSheet.prepare(paletteChoice, 0);
					new Sprite(-1, -1, peopleAnimId, 0, currentPeopleSheet, true);
				}
				graphics.setClip(0, 0, 240, 320);
				graphics.setFont(GameTexts.smallFont);
				// Four info lines per character, FIGHTER_INFO[cursor × 4 + i].
				for (int i = 0; i < 4; i++) {
					drawOutlinedText(GameTexts.FIGHTER_INFO[stateTimer * 4 + i], -1, -10921473, 179, 180 + i * 20, 17);
				}
			}
			// The info panel slides 30 px per frame: down until it reaches 0, or up once
			// confirmed.
			if (!selectionConfirmed) {
				slideOffsetY = slideOffsetY + 30 > 0 ? 0 : slideOffsetY + 30;
				return;
			}
			// From 0 it passes -120 after 5 frames. The dimming overlay is then built, and the
			// battle load (9) follows.
			slideOffsetY -= 30;
			if (slideOffsetY < -120) {
				screenBuffer = new int[76800];
				for (int i = 0; i < screenBuffer.length; i++) {
					screenBuffer[i] = -1879048192;
				}
				selectionConfirmed = false;
				stateTimer = 0;
				state = 9;
				return;
			}
		} else {
			slideCount += 20;
			drawSprite(loadingSprites[2], 270 - slideCount, 160);
			drawSprite(loadingSprites[3], 440 - slideCount, 160);
			selectSprites[0].drawFrame(graphics, 350 - slideCount, 160, 8);
		}
	}

	/**
	 * Battle and pause screens draw the background at the camera offset; all other screens draw it
	 * at the origin.
	 */
	private final void drawBackground() {
		graphics.setClip(0, 0, 240, 320);
		if (state != 11 && state != 16) {
			graphics.drawImage(stageImage, 0, 0, 20);
			return;
		}
		graphics.drawImage(stageImage, offsetX, offsetY, 20);
	}

	/**
	 * Draws the battle HUD: faces, HP and power bars, combos, win marks and the timer. The
	 * displayed HP bars move 1 px per frame toward the real values.
	 */
	private final void drawHud() {
		hudSprites[5].drawFrame(graphics, 120, 160, 0);
		switch (player.character) {
			case 0:
				faceSprites4[0].drawFrame(graphics, 0, 0, 0);
				break;
			case 1:
				faceSprites3[0].drawFrame(graphics, 0, 0, 0);
				break;
			case 2:
				faceSprites1[0].drawFrame(graphics, 0, 0, 0);
				break;
			case 3:
				faceSprites2[0].drawFrame(graphics, 0, 0, 0);
				break;
			case 4:
				faceSprites5[0].drawFrame(graphics, 0, 0, 0);
				break;
			case 5:
				faceSprites0[0].drawFrame(graphics, 0, 0, 0);
				break;
			default:
				break;
		}
		switch (opponent.character) {
			case 0:
				faceSprites4[0].drawFrame(graphics, 0, 0, 1);
				break;
			case 1:
				faceSprites3[0].drawFrame(graphics, 0, 0, 1);
				break;
			case 2:
				faceSprites1[0].drawFrame(graphics, 0, 0, 1);
				break;
			case 3:
				faceSprites2[0].drawFrame(graphics, 0, 0, 1);
				break;
			case 4:
				faceSprites5[0].drawFrame(graphics, 0, 0, 1);
				break;
			case 5:
				faceSprites0[0].drawFrame(graphics, 0, 0, 1);
				break;
			default:
				break;
		}
		// The HUD slides by 4 px per frame while skipReady is set, and skipReady clears once the
		// slide ends.
		if (introSlide > 0 && skipReady) {
			introSlide -= 4;
		} else {
			skipReady = false;
		}
		// Target width 86 × hp / maxHp; for example 50 of 100 gives 43. The bar on screen steps 1
		// px per frame toward it.
		tick = 86 * player.hp / player.maxHp;
		if (hpBarP1 > tick) {
			hpBarP1--;
		} else if (hpBarP1 < tick) {
			hpBarP1++;
		}
		// At 1 HP the bar is forced to 2 px so a sliver stays visible.
		if (player.hp == 1) {
			hpBarP1 = 2;
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(-400417);
		graphics.fillRect(11, 46, hpBarP1 - 1, 14);
		hudSprites[5].setClipRect(11, 46, tick, 14);
		hudSprites[5].drawFrame(graphics, 120, 160, 1);
		tick = 86 * opponent.hp / opponent.maxHp;
		if (hpBarP2 > tick) {
			hpBarP2--;
		} else if (hpBarP2 < tick) {
			hpBarP2++;
		}
		if (opponent.hp == 1) {
			hpBarP2 = 2;
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(-400417);
		// The opponent's bar grows leftward from x 229.
		graphics.fillRect(229 - hpBarP2 + 1, 46, hpBarP2 - 1, 14);
		hudSprites[5].setClipRect(229 - tick, 46, 86, 14);
		hudSprites[5].drawFrame(graphics, 120, 160, 2);
		// Example: power 1500 with powerUnit 1000 gives level 1 and a partial bar of 81 × 500 /
		// 1000 = 40 px. Level frames start at 6 for the player and 10 for the opponent, offset by
		// level - 1.
		playerPowerLevel = player.power / player.powerUnit;
		playerPowerRemainder = player.power % player.powerUnit;
		tick = 81 * playerPowerRemainder / player.powerUnit;
		hudSprites[5].setClipRect(10, 276, tick, 10);
		hudSprites[5].drawFrame(graphics, 120, 160, 3);
		oppPowerLevel = opponent.power / opponent.powerUnit;
		oppPowerRemainder = opponent.power % opponent.powerUnit;
		tick = 81 * oppPowerRemainder / opponent.powerUnit;
		hudSprites[5].setClipRect(230 - tick, 276, tick, 10);
		hudSprites[5].drawFrame(graphics, 120, 160, 4);
		hudSprites[5].setClipRect(0, 0, 240, 320);
		if (playerPowerLevel >= 0) {
			hudSprites[5].drawFrame(graphics, 120, 160, 6 + playerPowerLevel - 1);
		}
		if (oppPowerLevel >= 0) {
			hudSprites[5].drawFrame(graphics, 120, 160, 10 + oppPowerLevel - 1);
		}
		if (gameMode != 10) {
			// Combos of 2 or more show digits from frame 124 + digit; the tens digit appears only
			// from 10 up.
			if (player.comboCount >= 2) {
				drawSprite(hudSprites[4], 80, 106);
				if (player.comboCount / 10 > 0) {
					hudSprites[5].drawFrame(graphics, 16, 106, player.comboCount / 10 + 124);
				}
				hudSprites[5].drawFrame(graphics, 40, 106, player.comboCount % 10 + 124);
			}
			if (opponent.comboCount >= 2) {
				drawSprite(hudSprites[4], 200, 106);
				if (opponent.comboCount / 10 > 0) {
					hudSprites[5].drawFrame(graphics, 136, 106, opponent.comboCount / 10 + 124);
					hudSprites[5].drawFrame(graphics, 160, 106, opponent.comboCount % 10 + 124);
				} else {
					hudSprites[5].drawFrame(graphics, 160, 106, opponent.comboCount % 10 + 124);
				}
			}
		}
		hudSprites[5].setClipRect(0, 0, 240, 320);
		if (player.wins > 0) {
			drawSprite(hudSprites[0], 120, 160);
		}
		if (opponent.wins > 0) {
			drawSprite(hudSprites[1], 120, 160);
		}
		// Timer digits use frame 13 + digit, so 57 shows frames 18 and 20. Untimed modes show
		// frame 13 for both digits.
		if (timeLimit != 2 && gameMode != 10 && gameMode != 9) {
			hudSprites[5].drawFrame(graphics, 0, 0, 23);
			hudSprites[5].drawFrame(graphics, 109, 32, countdown / 10 + 13);
			hudSprites[5].drawFrame(graphics, 131, 32, countdown % 10 + 13);
		} else if (gameMode == 10) {
			hudSprites[5].drawFrame(graphics, 0, 0, 23);
			drawOutlinedText("\u6559\u5b66", -1, -16777216, 120, 32, 33);
		} else {
			hudSprites[5].drawFrame(graphics, 0, 0, 23);
			hudSprites[5].drawFrame(graphics, 109, 32, 13);
			hudSprites[5].drawFrame(graphics, 131, 32, 13);
		}
		// In a skippable tutorial, the right soft key label is drawn.
		if (gameMode == 10 && tutorialSeen && pendingMode == 0 && state != 16) {
			graphics.setClip(0, 300, 240, 20);
			graphics.setFont(bigFont);
			drawSoftKeys(-1, 1);
		}
		graphics.setColor(-16777216);
		graphics.setClip(0, 0, 240, 320);
		if (state != 16) {
			drawSoftKeys(4, -1);
		}
	}

	/**
	 * One menu load step per call, keyed by the step number. Step 0 frees the battle state, 1
	 * reloads the options, 3 and 4 build the menu sprites, and 5 builds the opening CG sprites. It
	 * returns 0 from step 6, which tells loadMainMenu to finish.
	 */
	private final int loadMenuStep(int step) {
		switch (step) {
			case 0:
				charCounts = null;
				storyChoices = null;
				stageNo = 0;
				stopAllMusic();
				releaseBattleAssets();
				return 1;
			case 1:
				loadSettings();
				offsetX = 0;
				offsetY = 0;
				return 1;
			case 2:
				return 1;
			case 3:
				mainMenuSheet.load("/MainMenu_Z");
				mainMenuSheet.prepare(0, 0);
				return 1;
			case 4:
				mainMenuSprites[0] = new Sprite(-1, -1, 28, 0, mainMenuSheet, true);
				mainMenuSprites[1] = new Sprite(-1, -1, 28, 1, mainMenuSheet, true);
				mainMenuSprites[2] = new Sprite(-1, -1, 28, 2, mainMenuSheet, true);
				mainMenuSprites[3] = new Sprite(-1, -1, 28, 3, mainMenuSheet, true);
				mainMenuSprites[4] = new Sprite(-1, -1, 28, 4, mainMenuSheet, true);
				mainMenuSprites[5] = new Sprite(-1, -1, 28, 5, mainMenuSheet, true);
				mainMenuSprites[6] = new Sprite(-1, -1, 28, 6, mainMenuSheet, false);
				mainMenuSprites[7] = new Sprite(-1, -1, 28, 7, mainMenuSheet, true);
				return 1;
			case 5:
				openCgSheet.load("/Open_CG");
				openCgSheet.prepare(0, 0);
				openCgSprites[0] = new Sprite(-1, -1, 38, 0, openCgSheet, false);
				openCgSprites[1] = new Sprite(-1, -1, 38, 1, openCgSheet, false);
				openCgSprites[2] = new Sprite(-1, -1, 38, 2, openCgSheet, false);
				openCgSprites[3] = new Sprite(-1, -1, 38, 3, openCgSheet, false);
				openCgSprites[4] = new Sprite(-1, -1, 38, 4, openCgSheet, false);
				openCgOverlay = new Sprite(-1, -1, 38, 0, openCgSheet, true);
				return 1;
			default:
				return 0;
		}
	}

	/**
	 * One start-up load step per call: the snapshot slot, strings, logo, arrows and settings,
	 * glyph sheet, loading sprites and all sounds. It returns -1 from step 8 on, which tells
	 * drawLogoSplash that loading is done.
	 */
	private final int loadStartStep(int step) {
		switch (step) {
			case 0:
				snapshots = new Image[1];
				return 1;
			case 1:
				loadStrings();
				offsetX = 0;
				offsetY = 0;
				return 1;
			case 2:
				logoSheet = new SpriteSheet();
				logoSheet.load("/BJAlogo");
				logoSheet.prepare(0, 0);
				logoSprite = new Sprite(-1, -1, 0, 0, logoSheet, true);
				return 1;
			case 3:
				arrowSheet.load("/Arrow_Z");
				arrowSheet.prepare(0, 0);
				arrowSprites[0] = new Sprite(-1, -1, 29, 0, arrowSheet, true);
				arrowSprites[1] = new Sprite(-1, -1, 29, 1, arrowSheet, true);
				arrowSprites[2] = new Sprite(-1, -1, 29, 2, arrowSheet, true);
				arrowSprites[3] = new Sprite(-1, -1, 29, 3, arrowSheet, true);
				arrowSprites[4] = new Sprite(-1, -1, 29, 4, arrowSheet, true);
				arrowSprites[5] = new Sprite(-1, -1, 29, -1, arrowSheet, true);
				settingSheet.load("/Setting");
				settingSheet.prepare(0, 20);
				settingSprites[0] = new Sprite(-1, -1, 30, -1, settingSheet, false);
				return 1;
			case 4:
				return 1;
			case 5:
				stringSheet.load("/stringc");
				stringSheet.prepare(0, 300);
				return 1;
			case 6:
				loadingSheet.load("/loading_anim");
				loadingSheet.prepare(0, 0);
				loadingSprites[0] = new Sprite(-1, -1, 27, 0, loadingSheet, true);
				loadingSprites[1] = new Sprite(-1, -1, 27, 1, loadingSheet, true);
				loadingSprites[2] = new Sprite(-1, -1, 27, 2, loadingSheet, true);
				loadingSprites[3] = new Sprite(-1, -1, 27, 3, loadingSheet, true);
				return 1;
			case 7:
				loadAllSounds();
				return 1;
			default:
				return -1;
		}
	}

	/**
	 * Sets both fighters to null and releases every battle and selection sheet. Any later use of
	 * player or opponent must wait until prepareBattle and chooseOpponent have rebuilt them.
	 */
	private final void releaseBattleAssets() {
		player = null;
		opponent = null;
		stageSheet.release();
		peopleSheet0.release();
		peopleSheet1.release();
		peopleSheet2.release();
		peopleSheet3.release();
		peopleSheet4.release();
		peopleSheet5.release();
		selectSheet.release();
		teachSheet.release();
		playerSheet.release();
		opponentSheet.release();
		effectSheet.release();
		selectSheet.release();
		peopleSheet0.release();
		peopleSheet1.release();
		peopleSheet2.release();
		peopleSheet3.release();
		peopleSheet4.release();
		peopleSheet5.release();
		selectSheet.release();
		hudSheet.release();
		adornSheet00.release();
		adornSheet01.release();
		adornSheet02.release();
		adornSheet10.release();
		adornSheet11.release();
		adornSheet20.release();
		faceSheet0.release();
		faceSheet1.release();
		faceSheet2.release();
		faceSheet3.release();
		faceSheet4.release();
		faceSheet5.release();
		System.gc();
	}

	/** Loads the glyph table: per-string lengths, then the glyph ids of all strings. */
	static final void loadStrings() {
		// Each call also rebuilds stringSheet, so callers that released it can use glyphs again
		// afterwards.
		stringSheet = new SpriteSheet();
		stringSheet.load("/stringc");
		stringSheet.prepare(0, 300);
		for (int i = 0; i < 64; i++) {
			stringIndexCache[i] = -1;
		}
		try {
			DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream("/Str_index"));
			stringCount = stream.readShort();
			stringLengths = new byte[stringCount];
			stringOffsets = new short[stringCount];
			stream.readFully(stringLengths);
			short total = 0;
			// Offsets are running sums: lengths 3, 5, 2 give offsets 0, 3, 8 and 10 glyphs in
			// total.
			for (int i = 0; i < stringCount; i++) {
				stringOffsets[i] = total;
				total += stringLengths[i];
			}
			stringChars = new short[total];
			for (int i = 0; i < total; i++) {
				stringChars[i] = stream.readShort();
			}
			stream.close();
		} catch (IOException error) {
			error.printStackTrace();
		}
	}

	/**
	 * Draws one glyph id from stringSheet at the given top-left.
	 */
	static final void drawStringGlyph(Graphics g, int glyph, int x, int y) {
		stringSheet.draw(g, glyph, x, y, 0);
	}

	/**
	 * Draws soft-key labels index and index + 1 in the bottom corners, anchored LEFT|BOTTOM and
	 * RIGHT|BOTTOM.
	 */
	private final void drawBottomBar(int index) {
		graphics.setClip(0, 300, 240, 20);
		graphics.setFont(bigFont);
		drawOutlinedText(GameTexts.SOFTKEY_LABELS[index], 16777215, 2829099, 3, 316, 36);
		drawOutlinedText(GameTexts.SOFTKEY_LABELS[index + 1], 16777215, 2829099, 238, 316, 40);
	}

	/**
	 * Draws eight 1-px neighbours in the outline colour, then the text itself. It leaves colour 0
	 * and the full-screen clip set.
	 */
	static final void drawOutlinedText(String text, int color, int outline, int x, int y, int anchor) {
		graphics.setFont(bigFont);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(outline);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.drawString(text, x + 1, y - 1, anchor);
		graphics.drawString(text, x - 1, y + 1, anchor);
		graphics.drawString(text, x - 1, y - 1, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
		graphics.setColor(0);
	}

	/**
	 * Advances and draws one effect slot of a fighter. Motion only runs when the fighter is not in
	 * hit pause, unless the slot ignores pause.
	 */
	public final void drawEffect(Fighter fighter, int index) {
		// The flip is decided once, on the effect's first tick, from facing × direction.
		if (fighter.effectTicks[index] == 1) {
			fighter.effectFlip[index] = fighter.facing * fighter.effectDirection[index] <= 0;
		}
		if (fighter.pauseTimer <= 0 || fighter.effectIgnorePause[index] == 1) {
			// Move modes: -1 stays anchored to the fighter; 0 moves freely, with x velocity
			// multiplied by facing; n > 0 stays anchored for n frames while velocity builds, then
			// counts down to 0 and flies. Example: 3 is anchored for three frames and free from
			// the fourth.
			switch (fighter.effectMoveMode[index]) {
				case -1:
					fighter.anchorEffect(fighter, fighter.effectPos, fighter.effectAnchor[index],
							fighter.effectOffset[index * 2], fighter.effectOffset[index * 2 + 1], index * 2);
					break;
				case 0:
					fighter.effectVelocity[index * 2] += fighter.effectAccel[index * 2];
					fighter.effectVelocity[index * 2 + 1] += fighter.effectAccel[index * 2 + 1];
					fighter.effectPos[index * 2] += fighter.effectVelocity[index * 2] * fighter.facing;
					fighter.effectPos[index * 2 + 1] += fighter.effectVelocity[index * 2 + 1];
					break;
				default:
					fighter.anchorEffect(fighter, fighter.effectPos, fighter.effectAnchor[index],
							fighter.effectOffset[index * 2], fighter.effectOffset[index * 2 + 1], index * 2);
					fighter.effectVelocity[index * 2] += fighter.effectAccel[index * 2];
					fighter.effectVelocity[index * 2 + 1] += fighter.effectAccel[index * 2 + 1];
					fighter.effectMoveMode[index]--;
					break;
			}
		}
		drawSpriteFlipped(fighter.effectSprites[index], fighter.effectPos[index * 2] + offsetX,
				fighter.effectPos[index * 2 + 1] + offsetY, fighter.effectFlip[index]);
	}

	/**
	 * Draws active hit and guard sparks and frees each slot when its animation finishes.
	 */
	public final void drawSparks(Fighter fighter) {
		graphics.setClip(0, 0, 240, 320);
		for (int i = 0; i < fighter.hitSparkActive.length; i++) {
			if (fighter.hitSparkActive[i] != 0) {
				fighter.hitSparkTicks[i]++;
				drawSpriteFlipped(fighter.hitSparkSprites[i], fighter.hitSparkPos[i * 2] + offsetX,
						fighter.hitSparkPos[i * 2 + 1] + offsetY, fighter.hitSparkFlip[i]);
				if (fighter.hitSparkSprites[i].finished) {
					fighter.hitSparkActive[i] = 0;
				}
			}
		}
		for (int i = 0; i < fighter.guardSparkActive.length; i++) {
			if (fighter.guardSparkActive[i] != 0) {
				fighter.guardSparkTicks[i]++;
				drawSpriteFlipped(fighter.guardSparkSprites[i], fighter.guardSparkPos[i * 2] + offsetX,
						fighter.guardSparkPos[i * 2 + 1] + offsetY, fighter.guardSparkFlip[i]);
				if (fighter.guardSparkSprites[i].finished) {
					fighter.guardSparkActive[i] = 0;
				}
			}
		}
	}

	/**
	 * Draws the effects and projectiles of one fighter that sit in layer depthOrder[depth],
	 * advancing their lifetimes and motion.
	 */
	public final void drawEffects(Fighter fighter, int depth) {
		graphics.setClip(0, 0, 240, 320);
		for (int i = 0; i < fighter.effectActive.length; i++) {
			if (fighter.effectActive[i] != 0 && fighter.effectLayer[i] == depthOrder[depth]) {
				fighter.effectTicks[i]++;
				// Lifetime -2 lasts until the animation ends, -1 lasts forever, 0 frees the slot,
				// and a positive value counts down each frame.
				switch (fighter.effectLife[i]) {
					case -2:
						drawEffect(fighter, i);
						if (fighter.effectSprites[i].finished) {
							fighter.effectActive[i] = 0;
						}
						break;
					case -1:
						drawEffect(fighter, i);
						break;
					case 0:
						fighter.effectActive[i] = 0;
						break;
					default:
						drawEffect(fighter, i);
						fighter.effectLife[i]--;
						break;
				}
				// Cancelable effects are removed when the fighter's hitState is 1280.
				if (fighter.effectCancelable[i] != 0 && fighter.hitState == 1280) {
					fighter.effectActive[i] = 0;
				}
			}
		}
		for (int i = 0; i < fighter.projectileActive.length; i++) {
			if (fighter.projectileActive[i] != 0 && fighter.projectileLayer[i] == depthOrder[depth]) {
				// A delay reaching exactly 0 switches the animation (or frees the slot) and zeroes
				// the motion; the following decrement to -1 keeps that from repeating. Positive
				// delays count down only outside hit pause.
				if (fighter.projectileDelay[i] == 0) {
					if (fighter.projectileNextAnim[i] != -1) {
						fighter.projectileSprites[i].setAnimation(fighter.projectileNextAnim[i]);
					} else {
						fighter.projectileActive[i] = 0;
						fighter.projectileData[i] = null;
						fighter.projectileBoxes[i] = null;
					}
					fighter.projectileVelocity[i * 2] = 0;
					fighter.projectileVelocity[i * 2 + 1] = 0;
					fighter.projectileAccel[i * 2] = 0;
					fighter.projectileAccel[i * 2 + 1] = 0;
					fighter.projectileDelay[i]--;
				} else if (fighter.projectileDelay[i] > 0 && fighter.pauseTimer <= 0) {
					fighter.projectileDelay[i]--;
				}
				fighter.projectileCount++;
				fighter.projectileTicks[i]++;
				drawSpriteFlipped(fighter.projectileSprites[i], fighter.projectilePos[i * 2] + offsetX,
						fighter.projectilePos[i * 2 + 1] + offsetY, fighter.projectileFlip[i]);
				if (fighter.projectileHold[i] <= 0 && fighter.pauseTimer <= 0) {
					fighter.projectileVelocity[i * 2] += fighter.projectileAccel[i * 2];
					fighter.projectileVelocity[i * 2 + 1] += fighter.projectileAccel[i * 2 + 1];
					fighter.projectilePos[i * 2] += fighter.projectileVelocity[i * 2];
					fighter.projectilePos[i * 2 + 1] += fighter.projectileVelocity[i * 2 + 1];
				}
				// A projectile is freed when more than 40 px outside the screen (x < -40 or x >
				// 280, y < -40 or y > 360) or when its animation ends.
				if (fighter.projectilePos[i * 2] + offsetX < -40 || fighter.projectilePos[i * 2] + offsetX > 280
						|| fighter.projectilePos[i * 2 + 1] + offsetY < -40
						|| fighter.projectilePos[i * 2 + 1] + offsetY > 360 || fighter.projectileSprites[i].finished) {
					fighter.projectileActive[i] = 0;
					fighter.projectileData[i] = null;
					fighter.projectileBoxes[i] = null;
				}
			}
		}
	}

	/**
	 * Returns a value from min to max - 1; >>> 1 makes the random value non-negative. randomInt(5,
	 * 8) gives 5, 6 or 7. Equal bounds return max.
	 */
	static final int randomInt(int min, int max) {
		if (max != min) {
			return min + (random.nextInt() >>> 1) % (max - min);
		}
		return max;
	}

	/**
	 * Bits accumulate until the next pollKeys, so presses between frames are not lost.
	 */
	public final void keyPressed(int keyCode) {
		pressedBits |= keyBit(keyCode);
	}

	public final void keyReleased(int keyCode) {
		releasedBits |= keyBit(keyCode);
	}

	/** Maps a key code to its bit in the key state mask. */
	private static final int keyBit(int keyCode) {
		// Uses the absolute value, so a code and its negative map to the same bit. Codes 21 and 22
		// are the soft keys.
		switch (Math.abs(keyCode)) {
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 4;
			case 4:
				return 8;
			case 5:
				return 16;
			case 21:
				return 2097152;
			case 22:
				return 4194304;
			case KEY_POUND:
				return 524288;
			case KEY_STAR:
				return 262144;
			case KEY_NUM0:
				return 131072;
			case KEY_NUM1:
				return 256;
			case KEY_NUM2:
				return 512;
			case KEY_NUM3:
				return 1024;
			case KEY_NUM4:
				return 2048;
			case KEY_NUM5:
				return 4096;
			case KEY_NUM6:
				return 8192;
			case KEY_NUM7:
				return 16384;
			case KEY_NUM8:
				return 32768;
			case KEY_NUM9:
				return 65536;
			default:
				return 0;
		}
	}

	/**
	 * Touch grid: y 64 to 274, in three 70 px rows and three 80 px columns, acts as digits 1 to 9.
	 * Below it, the bottom centre is digit 0 and the bottom corners (x < 50, x > 190) are the soft
	 * keys. Boundary pixels such as x 80 in the top row, or y 204, match nothing. Example: a tap
	 * at (20, 300) gives code 21.
	 */
	protected final void pointerPressed(int x, int y) {
		if (y >= 64 && y <= 134) {
			if (x > 0 && x < 80) {
				pressedBits |= keyBit(KEY_NUM1);
			}
			if (x > 80 && x < 160) {
				pressedBits |= keyBit(KEY_NUM2);
			}
			if (x > 160 && x < 240) {
				pressedBits |= keyBit(KEY_NUM3);
				return;
			}
		} else if (y > 134 && y < 204) {
			if (x >= 0 && x < 80) {
				pressedBits |= keyBit(KEY_NUM4);
			}
			if (x >= 80 && x < 160) {
				pressedBits |= keyBit(KEY_NUM5);
			}
			if (x > 160 && x < 240) {
				pressedBits |= keyBit(KEY_NUM6);
				return;
			}
		} else if (y > 204 && y < 274) {
			if (x >= 0 && x < 80) {
				pressedBits |= keyBit(KEY_NUM7);
			}
			if (x >= 80 && x < 160) {
				pressedBits |= keyBit(KEY_NUM8);
			}
			if (x > 160 && x < 240) {
				pressedBits |= keyBit(KEY_NUM9);
				return;
			}
		} else {
			if (y > 274 && y < 320 && x >= 80 && x < 160) {
				pressedBits |= keyBit(KEY_NUM0);
				return;
			}
			if (y > 270 && y < 320) {
				if (x >= 0 && x < 50) {
					pressedBits |= keyBit(21);
				}
				if (x > 190 && x < 240) {
					pressedBits |= keyBit(22);
				}
			}
		}
	}

	/**
	 * Releases every touch-mapped key at once, whatever the position.
	 */
	protected final void pointerReleased(int x, int y) {
		releasedBits |= keyBit(KEY_NUM1);
		releasedBits |= keyBit(KEY_NUM2);
		releasedBits |= keyBit(KEY_NUM3);
		releasedBits |= keyBit(KEY_NUM4);
		releasedBits |= keyBit(KEY_NUM5);
		releasedBits |= keyBit(KEY_NUM6);
		releasedBits |= keyBit(KEY_NUM7);
		releasedBits |= keyBit(KEY_NUM8);
		releasedBits |= keyBit(KEY_NUM9);
		releasedBits |= keyBit(21);
		releasedBits |= keyBit(KEY_NUM0);
		releasedBits |= keyBit(22);
	}

	/**
	 * Order matters. Released keys and last frame's taps are cleared before new presses are added,
	 * so a key pressed and released between two frames still shows for this one frame and is
	 * recorded in tappedBits. The next call then clears it. Example: digit 5 tapped between frames
	 * is set now and gone one frame later.
	 */
	private static final void pollKeys() {
		prevKeys = keyState;
		keyState &= ~releasedBits;
		keyState &= ~tappedBits;
		tappedBits = pressedBits & releasedBits;
		keyState |= pressedBits;
		pressedBits = 0;
		releasedBits = 0;
	}

	/**
	 * Forgets all held and previous keys so that a key held across a screen change or a hide does
	 * not count as a new press.
	 */
	static final void clearKeys() {
		keyState = 0;
		prevKeys = 0;
		tappedBits = 0;
	}

	/**
	 * Fills the static Sprite tables for 39 animation ids from anim.bin, reading records until
	 * readAnimation returns false.
	 */
	final void loadAnimations() {
		try {
			DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream("/anim.bin"));
			Sprite.moduleData = new short[39][];
			Sprite.frameModuleData = new short[39][];
			Sprite.frameBoxes = new short[39][];
			Sprite.frameModuleOffsets = new short[39][];
			Sprite.animFrameOffsets = new short[39][];
			Sprite.animFrameIds = new byte[39][];
			Sprite.animFrameDelays = new byte[39][];
			Sprite.animFrameShifts = new byte[39][];
			while (readAnimation(stream)) {
			}
			stream.close();
		} catch (IOException error) {
			error.printStackTrace();
		}
	}

	/**
	 * Reads one animation record: an id, modules, frames and their module lists, boxes, then
	 * animations with per-frame ids, delays and shifts. It returns false at the end of the stream,
	 * at id 255 or on an error.
	 */
	public static final boolean readAnimation(DataInputStream stream) {
		try {
			if (stream.available() <= 0) {
				return false;
			}
			// The id is an unsigned byte; 255 marks the end.
			int id = readValue(stream, 3);
			if (id == 255) {
				return false;
			}
			// Type 4 reads an unsigned short; each module has 5 shorts.
			int moduleCount = readValue(stream, 4);
			Sprite.moduleData[id] = new short[5 * moduleCount];
			for (int i = 0; i < 5 * moduleCount; i++) {
				Sprite.moduleData[id][i] = stream.readShort();
			}
			int frameCount = readValue(stream, 3);
			Sprite.frameModuleOffsets[id] = new short[frameCount + 1];
			int frameModuleTotal = 0;
			// Each frame adds 4 shorts per module, as running offsets: frames of 3 and 1 modules
			// give 0, 12, 16.
			for (int i = 1; i <= frameCount; i++) {
				frameModuleTotal += readValue(stream, 3) * 4;
				Sprite.frameModuleOffsets[id][i] = (short) frameModuleTotal;
			}
			Sprite.frameModuleData[id] = new short[frameModuleTotal];
			for (int i = 0; i < frameModuleTotal; i++) {
				Sprite.frameModuleData[id][i] = stream.readShort();
			}
			// only fighter animations keep their collision boxes
			if (id >= 31) {
				Sprite.frameBoxes[id] = new short[12 * frameCount];
				for (int i = 0; i < 12 * frameCount; i++) {
					Sprite.frameBoxes[id][i] = stream.readShort();
				}
			} else {
				for (int i = 0; i < 12 * frameCount; i++) {
					stream.readShort();
				}
			}
			System.gc();
			// Animations store running offsets into the frame-id, delay and shift arrays; shifts
			// take two bytes per frame.
			int animCount = readValue(stream, 3);
			Sprite.animFrameOffsets[id] = new short[animCount + 1];
			int animFrameTotal = 0;
			for (int i = 1; i <= animCount; i++) {
				animFrameTotal += readValue(stream, 3);
				Sprite.animFrameOffsets[id][i] = (short) animFrameTotal;
			}
			Sprite.animFrameIds[id] = readBytes(stream, animFrameTotal);
			Sprite.animFrameDelays[id] = readBytes(stream, animFrameTotal);
			Sprite.animFrameShifts[id] = readBytes(stream, animFrameTotal << 1);
			// When read during state 10, the module data of the logo, menu and selection ids (0,
			// 14 to 20, 28) is dropped.
			if (state == 10) {
				Sprite.frameModuleData[0] = null;
				Sprite.moduleData[0] = null;
				Sprite.frameModuleData[28] = null;
				Sprite.moduleData[28] = null;
				Sprite.frameModuleData[20] = null;
				Sprite.moduleData[20] = null;
				Sprite.frameModuleData[14] = null;
				Sprite.moduleData[14] = null;
				Sprite.frameModuleData[15] = null;
				Sprite.moduleData[15] = null;
				Sprite.frameModuleData[16] = null;
				Sprite.moduleData[16] = null;
				Sprite.frameModuleData[17] = null;
				Sprite.moduleData[17] = null;
				Sprite.frameModuleData[18] = null;
				Sprite.moduleData[18] = null;
				Sprite.frameModuleData[19] = null;
				Sprite.moduleData[19] = null;
			}
			return true;
		} catch (Exception error) {
			error.printStackTrace();
			return false;
		}
	}

	/**
	 * Types: 0 signed byte, 1 short, 2 int, 3 unsigned byte, anything else unsigned short. A read
	 * error is printed and 0 is returned.
	 */
	public static final int readValue(DataInputStream stream, int type) {
		try {
			if (type == 0) {
				return stream.readByte();
			}
			if (type == 1) {
				return stream.readShort();
			}
			if (type == 2) {
				return stream.readInt();
			}
			if (type == 3) {
				return stream.readUnsignedByte();
			}
			return stream.readUnsignedShort();
		} catch (Exception error) {
			error.printStackTrace();
			return 0;
		}
	}

	/**
	 * On a read error the array is still returned, holding whatever was read before it.
	 */
	public static final byte[] readBytes(DataInputStream stream, int length) {
		byte[] bytes = new byte[length];
		try {
			stream.readFully(bytes);
		} catch (Exception error) {
			error.printStackTrace();
		}
		return bytes;
	}

	public final void drawSprite(Sprite sprite, int x, int y) {
		drawSpriteFull(sprite, x, y, false, false);
	}

	public final void drawSpriteFlipped(Sprite sprite, int x, int y, boolean flip) {
		drawSpriteFull(sprite, x, y, flip, false);
	}

	/**
	 * Positions the sprite, calls its update, then draws it with the given flip.
	 */
	public final void drawSpriteFull(Sprite sprite, int x, int y, boolean flip, boolean overlay) {
		sprite.setPosition(x, y);
		sprite.update();
		sprite.draw(graphics, overlay, flip);
	}

	/**
	 * Loads a tileset entry into stageImage; it returns 1 whether or not the load succeeded.
	 */
	final int loadBackground(int index, int variant) {
		loadPakImage("/TILESET1.pak", 0, index, variant, 0);
		if ((state == 16 || state == 9 || state == 10) && sceneId != 6 && sceneId != 8) {
			int width = stageImage.getWidth();
			int height = stageImage.getHeight();
			int[] pixels = new int[width * height];
			stageImage.getRGB(pixels, 0, width, 0, 0, width, height);
		}
		System.gc();
		return 1;
	}

	/** Opens a pak file and skips ahead to the entry with the given index. */
	static final void openPak(String path, int index) {
		try {
			// Opens a fresh stream on every call, whatever was opened before.
			pakStream = new DataInputStream(GameCanvas.class.getResourceAsStream(path));
			int skip = 0;
			// The cache test compares references; the callers pass string literals.
			if (path != loadedPak) {
				loadedPak = path;
				// The little-endian entry count comes first; the header is 2 + 4 × count bytes of
				// little-endian offsets.
				pakCount = pakStream.read() & 0xff | (pakStream.read() & 0xff) << 8;
				pakHeaderSize = 2 + (pakCount << 2);
				int entry = 0;
				// SFX entries are stored from slot index on. Called with 8 and eleven entries,
				// they fill slots 8 to 18, so sound ids index pakOffsets directly.
				if (path.equals("/SFX.pak")) {
					entry = index;
					pakCount += index;
				}
				for (; entry < pakCount; entry++) {
					pakOffsets[entry] = pakStream.read() & 0xff | (pakStream.read() & 0xff) << 8
							| ((pakStream.read() & 0xff) << 16 | (pakStream.read() & 0xff) << 24);
					// Each size is the difference of consecutive offsets.
					if (entry != 0) {
						pakSizes[entry - 1] = pakOffsets[entry] - pakOffsets[entry - 1];
					}
				}
			} else {
				skip = pakHeaderSize;
			}
			// Offsets count from the end of the header. A fresh parse leaves the stream there,
			// while a cached reopen skips the header first.
			int remaining = skip + pakOffsets[index];
			byte[] buffer = new byte[1024];
			// Skips forward by reading 1024-byte chunks.
			for (; remaining > 1024; remaining -= 1024) {
				pakStream.readFully(buffer, 0, 1024);
			}
			if (remaining > 0) {
				pakStream.readFully(buffer, 0, remaining);
			}
			System.gc();
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	static final void closePak() {
		try {
			pakStream.close();
			pakStream = null;
		} catch (Exception error) {
			error.printStackTrace();
		}
		System.gc();
	}

	/** Rebuilds a PNG from its shared header, chosen palette and trailing data stored in the pak. */
	final int loadPakImage(String path, int base, int index, int variant, int mode) {
		byte[] buffer = new byte[25600];
		int headerLength;
		int tailLength;
		int paletteLength;
		try {
			// Index 13 and above reads entry index - 13.
			openPak(path, index >= 13 ? index - 13 : index);
			// Three little-endian 16-bit lengths: header, tail and palette.
			headerLength = pakStream.read() & 0xff | (pakStream.read() & 0xff) << 8;
			tailLength = pakStream.read() & 0xff | (pakStream.read() & 0xff) << 8;
			paletteLength = pakStream.read() & 0xff | (pakStream.read() & 0xff) << 8;
			if (pakStream.read(buffer, 0, headerLength) != headerLength) {
				return -1;
			}
			// The tail goes after the palette slot. With header 40, palette 30 and tail 500, the
			// buffer holds [0,40) header, [40,70) palette and [70,570) tail.
			if (pakStream.read(buffer, headerLength + paletteLength, tailLength) != tailLength) {
				return -1;
			}
			int variantCount = pakStream.read() & 0xff | (pakStream.read() & 0xff) << 8;
			if (variantCount < variant) {
				return -1;
			}
			// Variant v skips v palettes before reading one; a variant above the stored count
			// fails with -1.
			if (variant != 0) {
				pakStream.skip(variant * paletteLength);
			}
			if (pakStream.read(buffer, headerLength, paletteLength) != paletteLength) {
				return -1;
			}
		} catch (Exception error) {
			error.printStackTrace();
			return -1;
		}
		closePak();
		try {
			// The 25600-byte buffer caps the image size. On any failure -1 is returned and
			// stageImage keeps its previous image.
			stageImage = Image.createImage(buffer, 0, headerLength + paletteLength + tailLength);
		} catch (Exception error) {
			return -1;
		}
		System.gc();
		return 1;
	}

	/**
	 * Sound ids 0 to 7 come from BGM.pak and 8 to 18 from SFX.pak, each read whole into soundData.
	 */
	static final void loadSound(int index) {
		if (index >= 0 && index <= 18) {
			try {
				if (index < 8) {
					openPak("/BGM.pak", index);
				} else {
					openPak("/SFX.pak", index);
				}
				byte[] data = new byte[pakSizes[index]];
				pakStream.readFully(data);
				closePak();
				soundData[index] = data;
				System.gc();
			} catch (Exception error) {
				error.printStackTrace();
			}
		}
	}

	static final void playMusic(int track, int loops, int volume) {
		// Replaces the running music with track 0 to 8 from soundData, so loadAllSounds must have
		// run. Sound effects keep playing.
		if (musicOn && track >= 0 && track <= 8) {
			try {
				stopMusic(true, false);
				ByteArrayInputStream stream = new ByteArrayInputStream(soundData[track]);
				musicPlayer = Manager.createPlayer(stream, "audio/midi");
				stream.close();
				System.gc();
				musicPlayer.realize();
				musicPlayer.prefetch();
				((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volume);
				musicPlayer.setLoopCount(loops);
				musicPlayer.start();
				bgmId = track;
			} catch (Exception error) {
				error.printStackTrace();
			}
		}
	}

	/** Plays sound effect {@code effect} (8..18) once, then {@code repeats} times more. */
	static final void playSound(int repeats, int effect) {
		// Only the previous effect is stopped; music continues.
		if (musicOn && effect >= 8 && effect <= 18) {
			try {
				stopMusic(false, true);
				ByteArrayInputStream stream = new ByteArrayInputStream(soundData[effect]);
				sfxPlayer = Manager.createPlayer(stream, "audio/midi");
				stream.close();
				sfxPlayer.realize();
				sfxPlayer.prefetch();
				sfxPlayer.setLoopCount(repeats + 1);
				sfxPlayer.start();
				sfxId = effect;
			} catch (Exception error) {
				error.printStackTrace();
			}
		}
	}

	/**
	 * True only when the chosen player is started and its last track or effect id equals id.
	 */
	static final boolean isPlaying(int id, boolean music) {
		boolean playing = false;
		if (musicPlayer != null && music) {
			if (musicPlayer.getState() == Player.STARTED && bgmId == id) {
				playing = true;
			}
		} else if (sfxPlayer.getState() == Player.STARTED && sfxPlayer != null && !music && sfxId == id) {
			playing = true;
		}
		return playing;
	}

	static final void stopAllMusic() {
		stopMusic(true, true);
	}

	/**
	 * Both flags stop and release both players. One flag releases just that player, stopping it
	 * first only if it is playing its own id. Errors are printed and ignored.
	 */
	static final void stopMusic(boolean music, boolean effects) {
		try {
			if (effects && music) {
				if (musicPlayer != null) {
					musicPlayer.stop();
					musicPlayer.deallocate();
					musicPlayer.close();
					musicPlayer = null;
				}
				if (sfxPlayer != null) {
					sfxPlayer.stop();
					sfxPlayer.deallocate();
					sfxPlayer.close();
					sfxPlayer = null;
				}
			} else if (music) {
				if (musicPlayer != null) {
					if (bgmId <= 8 && isPlaying(bgmId, true)) {
						musicPlayer.stop();
					}
					musicPlayer.deallocate();
					musicPlayer.close();
					musicPlayer = null;
				}
			} else if (effects && sfxPlayer != null) {
				if (sfxId >= 8 && isPlaying(sfxId, false)) {
					sfxPlayer.stop();
				}
				sfxPlayer.deallocate();
				sfxPlayer.close();
				sfxPlayer = null;
			}
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Fills all 19 sound slots at start-up.
	 */
	final void loadAllSounds() {
		soundData = new byte[19][];
		for (int i = 0; i < 19; i++) {
			loadSound(i);
		}
	}

	/**
	 * Stops audio and drops every sound. Playback then needs loadAllSounds again.
	 */
	static final void releaseSounds() {
		try {
			stopAllMusic();
			for (int i = 0; i < 19; i++) {
				soundData[i] = null;
			}
			soundData = null;
			System.gc();
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Writes one 77-byte record to the "FTG7" store. Bytes 0 to 4 are the options, 5 to 68
	 * lockedPlayers big-endian, and 69 to 76 tutorialSeen, lockPoints, payStep, openingSeen,
	 * bestStage, paidFull, paidExtra and progress.
	 */
	static final void saveSettings() {
		try {
			int index = 0;
			RecordStore store = RecordStore.openRecordStore("FTG7", true);
			saveBuffer[index++] = (byte) difficulty;
			saveBuffer[index++] = (byte) timeLimit;
			saveBuffer[index++] = unlimitedRage ? (byte) 1 : (byte) 0;
			saveBuffer[index++] = musicOn ? (byte) 1 : (byte) 0;
			saveBuffer[index++] = vibrateOn ? (byte) 1 : (byte) 0;
			for (int row = 0; row < lockedPlayers.length; row++) {
				for (int col = 0; col < 2; col++) {
					saveBuffer[index++] = (byte) (lockedPlayers[row][col] >> 24 & 0xff);
					saveBuffer[index++] = (byte) (lockedPlayers[row][col] >> 16 & 0xff);
					saveBuffer[index++] = (byte) (lockedPlayers[row][col] >> 8 & 0xff);
					saveBuffer[index++] = (byte) (lockedPlayers[row][col] & 0xff);
				}
			}
			saveBuffer[index++] = tutorialSeen ? (byte) 1 : (byte) 0;
			// lockPoints and bestStage are stored as single bytes, so values above 127 read back
			// negative.
			saveBuffer[index++] = (byte) lockPoints;
			saveBuffer[index++] = payStep;
			saveBuffer[index++] = openingSeen ? (byte) 1 : (byte) 0;
			saveBuffer[index++] = (byte) bestStage;
			saveBuffer[index++] = paidFull ? (byte) 1 : (byte) 0;
			saveBuffer[index++] = paidExtra ? (byte) 1 : (byte) 0;
			saveBuffer[index] = progress;
			// Creates the record on the first save and overwrites record 1 afterwards.
			if (store.getNumRecords() == 0) {
				store.addRecord(saveBuffer, 0, saveBuffer.length);
			} else {
				store.setRecord(1, saveBuffer, 0, saveBuffer.length);
			}
			store.closeRecordStore();
		} catch (Exception error) {
			System.out.println(new StringBuffer().append("e").append(error.toString()).toString());
		}
		System.gc();
	}

	/**
	 * Reads the record in the same order saveSettings writes it. An empty store only sets firstRun
	 * and leaves all fields unchanged.
	 */
	final void loadSettings() {
		try {
			int index = 0;
			RecordStore store = RecordStore.openRecordStore("FTG7", true);
			if (store.getNumRecords() == 0) {
				firstRun = true;
				store.closeRecordStore();
				return;
			}
			firstRun = false;
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			difficulty = record[index++];
			timeLimit = record[index++];
			unlimitedRage = record[index++] == 1;
			musicOn = record[index++] == 1;
			vibrateOn = record[index++] == 1;
			for (int row = 0; row < lockedPlayers.length; row++) {
				for (int col = 0; col < 2; col++) {
					lockedPlayers[row][col] = (record[index++] & 0xff) << 24 | (record[index++] & 0xff) << 16
							| (record[index++] & 0xff) << 8 | record[index++] & 0xff;
				}
			}
			tutorialSeen = record[index++] == 1;
			lockPoints = record[index++];
			payStep = record[index++];
			openingSeen = record[index++] == 1;
			bestStage = record[index++];
			paidFull = record[index++] == 1;
			paidExtra = record[index++] == 1;
			progress = record[index];
		} catch (Exception error) {
			error.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Back in the foreground: clears the keys and picks the screen to show. A hidden pause menu
	 * rebuilds its overlay; every other state except 0 and 27 goes to the resume prompt, or
	 * straight to the menu after an MBox session or an upload. Then painting restarts.
	 */
	public final void showNotify() {
		lastPaintTime = System.currentTimeMillis();
		clearKeys();
		if ((state == 29 || state == 28) && exitRequested) {
			try {
				CMIDlet.instance.notifyDestroyed();
			} catch (Exception error) {
			}
		}
		if (state == 29) {
			state = 29;
		} else if (state == 16) {
			screenBuffer = new int[76800];
			for (int i = 0; i < screenBuffer.length; i++) {
				screenBuffer[i] = 1694498816;
			}
			state = 16;
		} else if (state != 0 && state != 27) {
			dialogChoice = 0;
			if (returnState == 35) {
				state = 5;
			} else if (returnState == 3) {
				state = returnState;
			} else {
				state = 21;
			}
		}
		resume();
	}

	/**
	 * Clears paused and asks for a repaint.
	 */
	public final void resume() {
		if (paused) {
			paused = false;
		}
		repaint();
	}

	public final void pause() {
		paused = true;
	}

	/**
	 * Remembers the screen unless the resume prompt is already up, so a second hide keeps the
	 * original. It then stops painting and audio.
	 */
	public final void hideNotify() {
		if (state != 21) {
			lastStateBeforeHide = state;
		}
		pause();
		stopAllMusic();
		clearKeys();
	}

	/**
	 * Frame loop: repaint, then serviceRepaints, so each paint finishes within the frame. It then
	 * yields until 50 ms have passed since the frame started, about 20 frames per second. An
	 * exception restarts the loop.
	 */
	public final void run() {
		while (true) {
			try {
				while (true) {
					lastPaintTime = System.currentTimeMillis();
					if (!paused) {
						repaint();
						serviceRepaints();
					}
					while (System.currentTimeMillis() - lastPaintTime < 50L) {
						Thread.yield();
					}
				}
			} catch (Exception error) {
				error.printStackTrace();
			}
		}
	}

	/**
	 * Purchase offer (state 37) opened from battle with key 8. The left soft key opens payment
	 * kind 2, and the right soft key goes back to pause.
	 */
	private final void drawFeeConfirm() {
		charSpacing = graphics.getFont().stringWidth("\u6676") + 2;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setFont(bigFont);
		drawWrappedText(graphics, feeText, -1, -16777216, 80, -40, 120, 20, false);
		graphics.drawString("\u786e\u8ba4", 5, 296, 0);
		graphics.drawString("\u8fd4\u56de", 240 - (charSpacing * 2 + 2), 296, 0);
		if ((keyState & ~prevKeys & 0x200000) != 0) {
			payKind = 2;
			state = 27;
		}
		if ((keyState & ~prevKeys & 0x400000) != 0) {
			state = 16;
		}
	}

	/**
	 * Payment flow (state 27), stepped by payPhase. Phase 0 shows the offer and takes the answer,
	 * 2 and 6 build and send the SMS, 4 records success and 5 failure; the kind decides where to
	 * return.
	 */
	private final void updatePayment() {
		stopAllMusic();
		drawPaymentInfo();
		switch (payPhase) {
			case 0:
				// Kind 1 needs one message in fee mode 1. Otherwise payStep becomes 2 unless it is
				// already 1.
				switch (payKind) {
					case 1:
						if (sms.getFeeMode() == 1) {
							payStep = 1;
							break;
						}
						payStep = payStep == 1 ? payStep : (byte) 2;
						break;
					case 2:
						payStep = 1;
						break;
					case 3:
						payStep = 1;
						break;
					default:
						break;
				}
				// The left soft key sends; the right soft key cancels back to pause, the result
				// screen or the menu, depending on the kind.
				if ((keyState & ~prevKeys & 0x200000) != 0) {
					payPhase = 2;
					return;
				}
				if ((keyState & ~prevKeys & 0x400000) != 0) {
					switch (payKind) {
						case 1:
							state = 16;
							break;
						case 2:
							state = 16;
							break;
						case 3:
							if (gameMode == 1) {
								releaseBattleAssets();
								dialogChoice = 0;
								state = 17;
								break;
							}
							state = 3;
							break;
						case 4:
							state = 3;
							break;
						default:
							break;
					}
					return;
				}
				break;
			case 2:
			case 6: {
				// Fee mode 1 takes the content and number from getDoFeeCode. Otherwise the content
				// is built from requestSMS, the channel, term and QQ fields, and a suffix per
				// kind.
				if (sms.getFeeMode() == 1) {
					String[] feeCode = sms.getDoFeeCode(payKind, 91);
					smsContent = feeCode[0];
					smsUrl = new StringBuffer().append("sms://").append(feeCode[1]).toString();
				} else {
					switch (payKind) {
						case 1:
							feeCodeSuffix = " 01 01 Z600";
							break;
						case 2:
							feeCodeSuffix = " 10 02 Z600";
							break;
						case 3:
							feeCodeSuffix = " 03 02 Z600";
							break;
						default:
							break;
					}
					String[] request = sms.requestSMS(2);
					smsContent = new StringBuffer().append(request[0]).append(" 91 013 Z600 ")
							.append(sms.getChannelFirst()).append(" ").append(sms.getChannelSecond()).append(" ")
							.append(sms.getInterChannel()).append(" ").append(sms.getTerm()).append(" ")
							.append(sms.getQQ()).append(feeCodeSuffix).toString();
					smsUrl = new StringBuffer().append("sms://").append(request[1]).toString();
				}
				// Phase 6 waits for confirmation before sending the next message; the right soft
				// key gives up and goes to the menu.
				if (payPhase == 6) {
					if ((keyState & ~prevKeys & 0x200000) != 0) {
						SmsSender.send(smsContent, smsUrl);
						payPhase = 3;
						return;
					}
					if ((keyState & ~prevKeys & 0x400000) != 0) {
						state = 3;
						return;
					}
					break;
				}
				SmsSender.send(smsContent, smsUrl);
				payPhase = 3;
				return;
			}
			// Phase 3 waits for the send result; nothing in this method moves it on.
			case 3:
				return;
			// On success the flag for the kind is set and saved, and any key returns. A revive
			// also resets rounds, wins and the player's HP and grants 8 seconds of specialTicks.
			case 4:
				switch (payKind) {
					case 1:
						paidFull = true;
						break;
					case 2:
						paidExtra = true;
						break;
					case 3:
						paidSpecial = true;
						break;
					default:
						break;
				}
				saveSettings();
				if ((keyState & ~prevKeys) != 0) {
					payPhase = 0;
					switch (payKind) {
						case 1:
							hitPause = false;
							state = 16;
							return;
						case 2:
							state = 16;
							return;
						case 3:
							specialTicks = 8;
							player.round = opponent.round = 0;
							player.wins = opponent.wins = 0;
							player.hp = 100;
							state = 16;
							return;
						default:
							state = returnState;
							return;
					}
				}
				break;
			case 5:
				// On failure, any key returns; a cancelled revive in mode 1 leads to the result
				// screen.
				if ((keyState & ~prevKeys) != 0) {
					payPhase = 0;
					switch (payKind) {
						case 1:
							hitPause = false;
							state = 16;
							return;
						case 2:
							state = 16;
							return;
						case 3:
							if (gameMode == 1) {
								releaseBattleAssets();
								dialogChoice = 0;
								state = 17;
								return;
							}
							state = 16;
							return;
						default:
							state = returnState;
							break;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Draws the payment screen for the current phase over the saved menu background. The offer
	 * texts are stacked by adding up the heights drawWrappedText returns.
	 */
	private final void drawPaymentInfo() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(snapshots[0], 120, 160, 3);
		graphics.setFont(bigFont);
		String[] singleSmsLines = {
				"\u6b63\u7248\u6fc0\u6d3b\uff0c\u4f53\u9a8c\u66f4\u591a\u8d85\u7ea7\u641e\u7b11\u7684\u723d\u5feb\u6218\u6597\uff01",
				"\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c4\u5143/\u6761\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
				"\u5373\u53ef\u5f00\u542f\u6240\u6709\u6e38\u620f\u6a21\u5f0f\uff0c\u5c3d\u60c5\u4eab\u53d7\u7206\u7b11\u6fc0\u6597\uff01",
				"\u8d2d\u4e70\u6210\u529f\u540e\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39\u3002" };
		String[] doubleSmsLines = {
				"\u6b63\u7248\u6fc0\u6d3b\uff0c\u4f53\u9a8c\u66f4\u591a\u8d85\u7ea7\u641e\u7b11\u7684\u723d\u5feb\u6218\u6597\uff01",
				"\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u90012\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
				"\u5373\u53ef\u5f00\u542f\u6240\u6709\u6e38\u620f\u6a21\u5f0f\uff0c\u5c3d\u60c5\u4eab\u53d7\u7206\u7b11\u6fc0\u6597\uff01",
				"\u8d2d\u4e70\u6210\u529f\u540e\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39\u3002" };
		String reviveText = "\u4f7f\u7528\u91cd\u751f\u4e39\uff0c\u590d\u6d3b\u5e76\u91cd\u65b0\u6311\u6218\uff0c\u5e76\u4e14\u9644\u8d601\u56de\u5408\u653b\u51fb\u529b\u52a0\u500d\u6548\u679c\u3002\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\u606f\uff0c\u6bcf\u67612\u5143\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002";
		String[] specialMoveLines = {
				"8\u952e\u4f7f\u7528\u9690\u85cf\u5fc5\u6740\u6280\uff01\u5a01\u529b\u65e0\u6bd4\u3001\u8d85\u7ea7\u641e\u7b11\uff01\u6bcf\u4e2a\u89d2\u8272\u90fd\u6709\u770b\u5934\u54e6\uff01",
				"\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
				"\u5373\u53ef\u63098\u952e\u4f7f\u7528\u9690\u85cf\u5fc5\u6740\u6280\uff01\u591f\u4e70\u6210\u529f\u540e\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39\u3002" };
		String tutorialHint = "\u8bf7\u5148\u5728\u6559\u5b66\u6a21\u5f0f\u4e2d\u6f14\u4e60\u4e00\u756a";
		switch (payPhase) {
			case 0:
				graphics.setClip(0, 5, 240, 300);
				switch (payKind) {
					case 1: {
						if (sms.getFeeMode() == 1) {
							int first = drawWrappedText(graphics, singleSmsLines[0], -16777216, 10079436, 20, margin, wrapWidth, 17, false);
							int second = first + drawWrappedText(graphics, singleSmsLines[1], -16777216, 10079436, 20 + first, margin, wrapWidth, 17, false);
							int third = second + drawWrappedText(graphics, singleSmsLines[2], -16777216, 10079436, 20 + second, margin, wrapWidth, 17, false);
							drawWrappedText(graphics, singleSmsLines[3], -16777216, 10079436, 20 + third, margin, wrapWidth, 17, false);
							break;
						}
						int first = drawWrappedText(graphics, doubleSmsLines[0], -16777216, 10079436, 20, margin, wrapWidth, 17, false);
						int second = first + drawWrappedText(graphics, doubleSmsLines[1], -16777216, 10079436, 20 + first, margin, wrapWidth, 17, false);
						int third = second + drawWrappedText(graphics, doubleSmsLines[2], -16777216, 10079436, 20 + second, margin, wrapWidth, 17, false);
						drawWrappedText(graphics, doubleSmsLines[3], -16777216, 10079436, 20 + third, margin, wrapWidth, 17, false);
						break;
					}
					case 2: {
						int first = drawWrappedText(graphics, specialMoveLines[0], -16777216, 10079436, 20, margin, wrapWidth, 17, false);
						int second = first + drawWrappedText(graphics, specialMoveLines[1], -16777216, 10079436, 20 + first, margin, wrapWidth, 17, false);
						drawWrappedText(graphics, specialMoveLines[2], -16777216, 10079436, 20 + second, margin, wrapWidth, 17, false);
						break;
					}
					case 3: {
						drawWrappedText(graphics, reviveText, -1, -10921473, 80, margin, wrapWidth, 17, false);
						break;
					}
					case 4: {
						drawWrappedText(graphics, tutorialHint, -1, -10921473, 80, margin, wrapWidth, 17, false);
						break;
					}
					default:
						break;
				}
				drawSoftKeys(0, 1);
				return;
			case 2:
				drawOutlinedText("\u6b63\u5728\u53d1\u9001...", -16777216, -1, 120, 150, 17);
				return;
			case 3:
				drawOutlinedText("\u6b63\u5728\u53d1\u9001...", -16777216, -1, 120, 150, 17);
				return;
			case 4:
				drawOutlinedText("\u606d\u559c\u60a8\uff0c\u53d1\u9001\u6210\u529f", -16777216, -1, 120, 140, 17);
				drawOutlinedText("\u6309\u4efb\u610f\u952e\u8fd4\u56de", -16777216, -1, 120, 170, 17);
				return;
			case 5:
				drawOutlinedText("\u53d1\u9001\u5931\u8d25", -16777216, -1, 120, 140, 17);
				drawOutlinedText("\u6309\u4efb\u610f\u952e\u8fd4\u56de", -16777216, -1, 120, 170, 17);
				break;
			case 6:
				if (payStep > 0) {
					drawOutlinedText(new StringBuffer().append("\u7b2c").append(payStep)
							.append("\u6761\u5df2\u53d1\u9001\u6210\u529f").toString(), -16777216, -1, 120, 140, 17);
					drawOutlinedText(new StringBuffer().append("\u662f\u5426\u53d1\u9001\u7b2c").append(payStep + 1)
							.append("\u6761\u77ed\u4fe1").toString(), -16777216, -1, 120, 170, 17);
				}
				drawSoftKeys(0, 1);
				return;
			default:
				break;
		}
	}

	/**
	 * Rage-mode popup (state 30). The normal mode goes to the stage screen (8). The unlimited mode
	 * goes there only with paidExtra; otherwise it opens payment kind 2 with one message.
	 */
	private final void drawAngerMenu() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		String[] rageModes = { "\u6012\u6c14\u6b63\u5e38", "\u6012\u6c14\u65e0\u9650" };
		graphics.setFont(bigFont);
		animatePopup();
		drawBottomBar(0);
		graphics.setColor(16777215);
		graphics.drawString(new StringBuffer().append("\u72b6\u6001\u8bf4\u660e\uff1a").append(rageModes[dialogChoice])
				.toString(), 120, 250, 17);
		if (slideY < slideEnd / 2) {
			slideOut = false;
			slideY = 0;
			if (dialogChoice == 0) {
				selectionConfirmed = false;
				state = 8;
			} else {
				stateTimer = 0;
				if (!paidExtra) {
					payStep = 1;
					payPhase = 0;
					payKind = 2;
					state = 27;
				} else {
					selectionConfirmed = false;
					state = 8;
				}
			}
			dialogChoice = 1;
		}
	}

	/**
	 * Called back by MBoxClient. It reads the message only for type 12 with code 0 and changes no
	 * game state.
	 */
	public final void notify(int type, ResponseInfo info) {
		if (type == 12 && info.getCode() == 0) {
			info.getMessage();
		}
	}

}
