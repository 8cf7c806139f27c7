import java.io.DataInputStream;
import java.io.IOException;

/**
 * One fighter of a battle. Its actions are rows of the common tables (DataLoader): a definition, the
 * triggers that lead from it to other actions, and the events of its ticks (hits, projectiles, effects, a
 * hold, a screen fade). Its boxes are those of its animation set's frames (Sprite.frameBoxes); its own
 * parameters come from the fighter's P file. The player follows the keys; controlMode 2 is played by the AI.
 */
public final class Fighter {

	// columns of a definition row (/CommondefIndex.bin)
	static final int DEF_ACTION = 0;
	static final int DEF_ANIMATION = 1;
	static final int DEF_KIND = 2;
	static final int DEF_FLAGS = 3;
	static final int DEF_LENGTH = 4;
	static final int DEF_NEXT = 5;
	static final int DEF_VX = 6;
	static final int DEF_VY = 7;
	static final int DEF_COST = 8;
	static final int DEF_FREEZE = 9;

	// DEF_FLAGS bits
	static final int AIR = 1;
	static final int GUARDS = 2;
	static final int LOOP = 4;
	static final int KEEP_MOMENTUM = 8;

	// DEF_KIND, shown in status[1]
	static final int NEUTRAL_KIND = 0;
	static final int ATTACK_KIND = 256;
	static final int HIT_STUN = 1280;

	// buttons of the triggers; the first three are held, the others pressed
	static final int FORWARD = 1;
	static final int BACK = 2;
	static final int NEUTRAL = 4;
	static final int ATTACK = 8;
	static final int JUMP_UP = 16;
	static final int JUMP_BACK = 32;
	static final int JUMP_FORWARD = 64;
	static final int SUPER_1 = 128;
	static final int SUPER_2 = 256;
	static final int SUPER_FUNNY = 512;
	static final int DASH = 1024;
	static final int STEP_BACK = 2048;
	/**
	 * A trigger with any of these bits is held: it leaves the buffered press waiting (see
	 * nextFromTriggers).
	 */
	static final int HELD = FORWARD | BACK | NEUTRAL;

	// event kinds (/Commondata.bin): tick, kind, values
	static final int EVENT_HIT = 0;
	static final int EVENT_PROJECTILE = 1;
	static final int EVENT_EFFECT = 2;
	static final int EVENT_HOLD = 3;
	static final int EVENT_FADE = 4;

	// the values of a hit, or of a projectile's hit, after tick and kind
	static final int HIT_DAMAGE = 2;
	static final int HIT_STUN_TICKS = 3;
	static final int HIT_PUSH = 4;
	static final int HIT_GAIN = 5;
	static final int HIT_EFFECTS = 6;
	static final int HIT_PAUSE = 7;

	// HIT_EFFECTS bits
	static final int SHAKE = 1;
	static final int FLASH = 2;
	static final int KNOCK_DOWN = 4;

	// actions
	static final int STAND = 0;
	static final int GUARD = 130;
	static final int HIT = 150;
	static final int KNOCKED_DOWN = 160;
	static final int LOSE = 170;
	static final int WIN = 180;
	static final int INTRO = 190;
	static final int CHAIN_1 = 1000;
	static final int CHAIN_3 = 1020;
	static final int FUNNY = 4200;
	static final int KO = 5150;

	// params: the P file's values, then the settings GameCanvas gives
	static final int SPEED = 0;
	static final int JUMP = 1;
	static final int STRENGTH = 2;
	static final int DEFENCE = 3;
	static final int GAIN = 4;
	static final int UNLIMITED_POWER = 7;
	static final int AI_LEVEL = 9;

	static final int GROUND = 194;
	static final int GRAVITY = 1;
	static final int STAGE_LEFT = 20;
	static final int STAGE_RIGHT = 460;
	static final int MAX_DISTANCE = 200;
	static final int EFFECT_SET = 6;
	static final int HISTORY = 16;
	static final int BUFFER = 6;
	static final int DOUBLE_TAP = 10;

	// keys of GameCanvas.keyState
	static final int LEFT_KEYS = 0x804;
	static final int RIGHT_KEYS = 0x2008;

	int character;
	int hp = 100;
	int maxHp = 100;
	int power;
	int powerUnit = 1000;
	int powerMax = 3000;
	int comboCount;
	int chainCount;
	int wins;
	int round;
	int stage;

	int action;
	int nextAction;
	int actionTimer;
	int actionStep;
	int phase;
	int x;
	int y = GROUND;
	int facing = 1;
	int controlMode;
	int layer;
	int pauseTimer;
	int freezeTimer;
	int superTimer;
	int holdTimer;
	int holdOffsetX;
	int holdOffsetY;
	int hitState;
	int timeOver;
	int perfectWin;
	int doubleKo;
	int roundEnded;
	int[] params = new int[48];
	/** 0: on the ground, 1: in the air; then the kind of the action. */
	int[] status = new int[2];
	Fighter enemy;
	Sprite sprite;

	int[] effectActive = new int[4];
	int[] effectLayer = new int[4];
	int[] effectTicks = new int[4];
	int[] effectLife = new int[4];
	Sprite[] effectSprites = new Sprite[4];
	boolean[] effectFlip = new boolean[4];
	int[] effectDirection = new int[4];
	int[] effectIgnorePause = new int[4];
	int[] effectMoveMode = new int[4];
	int[] effectAnchor = new int[4];
	int[] effectCancelable = new int[4];
	int[] effectOffset = new int[8];
	int[] effectVelocity = new int[8];
	int[] effectAccel = new int[8];
	int[] effectPos = new int[8];

	int projectileCount;
	int[] projectileActive = new int[4];
	int[] projectileLayer = new int[4];
	int[] projectileDelay = new int[4];
	int[] projectileNextAnim = new int[4];
	int[] projectileTicks = new int[4];
	int[] projectileHold = new int[4];
	Sprite[] projectileSprites = new Sprite[4];
	boolean[] projectileFlip = new boolean[4];
	int[][] projectileData = new int[4][];
	short[][] projectileBoxes = new short[4][];
	int[] projectileVelocity = new int[8];
	int[] projectileAccel = new int[8];
	int[] projectilePos = new int[8];

	int[] hitSparkActive = new int[4];
	int[] hitSparkTicks = new int[4];
	Sprite[] hitSparkSprites = new Sprite[4];
	int[] hitSparkPos = new int[8];
	boolean[] hitSparkFlip = new boolean[4];
	int[] guardSparkActive = new int[4];
	int[] guardSparkTicks = new int[4];
	Sprite[] guardSparkSprites = new Sprite[4];
	int[] guardSparkPos = new int[8];
	boolean[] guardSparkFlip = new boolean[4];

	/** The row of the action and the action it was begun for. */
	int row;
	int rowAction = -1;
	int vx;
	int vy;
	int pushX;
	int stunTimer;
	/** The hit now armed (an EVENT_HIT), and whether it may still land. */
	int[] hit;
	boolean hitArmed;
	int lastEventTick;
	/** Held buttons; pressed ones wait in keys, each as tick << 16 | buttons. */
	int held = NEUTRAL;
	IntDeque keys = new IntDeque();
	int ticks;
	int thinkTimer;
	/** Whether update() ran this frame: a frame that skipped it for hit pause moves nothing. */
	boolean updated;

	Fighter(int character) {
		this.character = character;
		keys.init(HISTORY);
		for (int i = 0; i < hitSparkSprites.length; i++) {
			hitSparkSprites[i] = new Sprite(-1, -1, EFFECT_SET, 0, GameCanvas.effectSheet, true);
			guardSparkSprites[i] = new Sprite(-1, -1, EFFECT_SET, 1, GameCanvas.effectSheet, true);
		}
	}

	/** Reads the fighter's parameters: the file path + "P", a u8 count, then that many shorts. */
	final void loadResource(String path) {
		try {
			DataInputStream stream = new DataInputStream(
					Fighter.class.getResourceAsStream(new StringBuffer().append(path).append("P").toString()));
			int count = stream.readUnsignedByte();
			for (int i = 0; i < count; i++) {
				params[i] = stream.readShort();
			}
			stream.close();
		} catch (IOException error) {
			error.printStackTrace();
		}
	}

	/**
	 * Linear search over the definitions; an action with no row falls back to row 0.
	 */
	static final int rowOf(int action) {
		for (int i = 0; i < GameCanvas.commandDefs.length; i++) {
			if (GameCanvas.commandDefs[i][DEF_ACTION] == action) {
				return i;
			}
		}
		return 0;
	}

	/** Once a frame out of hit pause: timers, the next action, and its start. */
	final void update() {
		// actionStep is 1 only on a frame that begins a new action.
		actionStep = 0;
		updated = true;
		// While frozen by the other side's super, only the shown step is refreshed: stun, hold,
		// triggers and action changes all wait.
		if (freezeTimer > 0) {
			freezeTimer--;
			showStep();
			return;
		}
		if (holdTimer > 0) {
			holdTimer--;
		}
		if (params[UNLIMITED_POWER] == 1) {
			power = powerMax;
		}
		// Stun running out returns to STAND only if nothing else was queued meanwhile; the
		// decrement runs only while stunTimer is above zero.
		if (stunTimer > 0 && --stunTimer == 0 && (action == HIT || action == GUARD) && nextAction == action) {
			nextAction = STAND;
		}
		short[] def = GameCanvas.commandDefs[row];
		// A DEF_LENGTH of 0 means the action never ends by itself; a trigger or an outside
		// nextAction must end it.
		if (nextAction == action && def[DEF_LENGTH] > 0 && actionTimer >= def[DEF_LENGTH]) {
			nextAction = def[DEF_NEXT];
		}
		// Triggers are read only in phase 2 and only if nothing queued another action, so a hit or
		// a landing overrides input. The AI thinks first so its presses count this frame.
		if (phase == 2 && nextAction == action) {
			if (controlMode == 2) {
				think();
			}
			nextAction = nextFromTriggers();
		}
		if (nextAction != action) {
			action = nextAction;
			actionTimer = 0;
			actionStep++;
			begin();
		}
		// Only the keys' side reports that the choice may be confirmed, and only once the enemy
		// stands too.
		if (phase == 1 && controlMode != 2 && action == STAND) {
			GameCanvas.awaitingChoice = true;
			GameCanvas.choiceConfirmed = enemy.action == STAND;
		}
		showStep();
	}

	/** Shows the step of the action's animation that its timer has reached; a LOOP action repeats it. */
	final void showStep() {
		short[] def = GameCanvas.commandDefs[row];
		int first = Sprite.animFrameOffsets[sprite.set][def[DEF_ANIMATION]];
		int end = Sprite.animFrameOffsets[sprite.set][def[DEF_ANIMATION] + 1];
		byte[] delays = Sprite.animFrameDelays[sprite.set];
		int total = 0;
		for (int i = first; i < end; i++) {
			total += delays[i];
		}
		// With delays 3, 4, 5 (total 12) and a timer of 14, a LOOP action shows tick 2 of the
		// first step. Without LOOP, 14 - 3 - 4 leaves 7 on the last step.
		int tick = (def[DEF_FLAGS] & LOOP) != 0 ? actionTimer % total : actionTimer;
		int step = first;
		while (step + 1 < end && tick >= delays[step]) {
			tick -= delays[step++];
		}
		sprite.frameIndex = step - first;
		// Held on the last step, the tick is capped at its delay minus one (7 becomes 4 with a
		// delay of 5).
		sprite.frameTicks = Math.min(tick, delays[step] - 1);
	}

	/** The action that the first matching trigger of this action's row leads to, else this action. */
	final int nextFromTriggers() {
		int pressed = 0;
		// A press counts only while at most BUFFER (6) ticks old; its tick is in the top 16 bits.
		if (keys.size() > 0 && ticks - (keys.peek() >>> 16) <= BUFFER) {
			pressed = keys.peek() & 0xffff;
		}
		int[][] triggers = GameCanvas.commandDefTriggers[row];
		for (int i = 0; i < triggers.length; i++) {
			int[] trigger = triggers[i];
			// The first matching trigger wins, so the row's order is the priority. The tick window
			// is inclusive at both ends, and a trigger the fighter can't afford is passed over.
			if (((pressed | held) & trigger[0]) != 0 && actionTimer >= trigger[1] && actionTimer <= trigger[2]
					&& allowed(trigger[3])) {
				if ((trigger[0] & HELD) == 0) {
					keys.pop();
				}
				return trigger[3];
			}
		}
		return action;
	}

	/** Supers cost their power levels; the funny super needs paidExtra too. */
	final boolean allowed(int target) {
		// The cost is counted in power levels: a cost of 1 at powerUnit 1000 needs 1000, and 999
		// is refused.
		return power >= GameCanvas.commandDefs[rowOf(target)][DEF_COST] * powerUnit
				&& (target != FUNNY || GameCanvas.paidExtra);
	}

	/** Starts the action now in action. */
	final void begin() {
		row = rowOf(action);
		rowAction = action;
		short[] def = GameCanvas.commandDefs[row];
		// Power is paid whenever the action begins, whatever began it, and never falls below 0.
		power = Math.max(0, power - def[DEF_COST] * powerUnit);
		// Leaving hit stun ends the combo the enemy was counting.
		if (def[DEF_KIND] != HIT_STUN && hitState == HIT_STUN) {
			hitState = 0;
			enemy.comboCount = 0;
		}
		status[1] = def[DEF_KIND];
		// Layer 0 for neutral, -1 for hit stun, 1 for everything else; think reads an enemy layer
		// above 0 as a threat.
		layer = def[DEF_KIND] == NEUTRAL_KIND ? 0 : def[DEF_KIND] == HIT_STUN ? -1 : 1;
		sprite.setAnimation(def[DEF_ANIMATION]);
		if ((def[DEF_FLAGS] & KEEP_MOMENTUM) == 0) {
			// DEF_VX is scaled by SPEED as a percent, truncating: 4 at SPEED 150 gives 6.
			vx = def[DEF_VX] * params[SPEED] / 100;
		}
		if (def[DEF_VY] != 0) {
			// Any non-zero DEF_VY puts the fighter in the air; GRAVITY then brings it back (see
			// updateMovement).
			vy = def[DEF_VY] * params[JUMP] / 100;
			status[0] = 1;
		}
		if (def[DEF_FREEZE] > 0) {
			// The enemy stays frozen as long as the super's own timer.
			superTimer = def[DEF_FREEZE];
			enemy.freezeTimer = superTimer;
		}
		hitArmed = false;
		// -1 so the events of tick 0 fire.
		lastEventTick = -1;
		// CHAIN_1 (1000) gives 1, 1010 gives 2, CHAIN_3 (1020) gives 3; any other action gives 0.
		chainCount = action >= CHAIN_1 && action <= CHAIN_3 ? (action - CHAIN_1) / 10 + 1 : 0;
		if (action == INTRO) {
			newRound();
		}
	}

	/** Clears what is left of the last round. */
	final void newRound() {
		vx = vy = pushX = 0;
		stunTimer = holdTimer = superTimer = freezeTimer = 0;
		hitState = comboCount = chainCount = 0;
		status[0] = 0;
		ticks = 0;
		thinkTimer = 0;
		held = NEUTRAL;
		keys.init(HISTORY);
		for (int i = 0; i < 4; i++) {
			effectActive[i] = projectileActive[i] = hitSparkActive[i] = guardSparkActive[i] = 0;
			projectileData[i] = null;
			projectileBoxes[i] = null;
		}
	}

	/** Once a frame unless the other side's super holds this one: keys, then moving and falling. */
	final void updateMovement() {
		if (controlMode != 2) {
			readKeys();
		}
		// Catches an action set without going through update, so its row, animation and speeds are
		// in place before moving.
		if (rowAction != action) {
			begin();
		}
		showStep();
		// updated is consumed here: without an update this frame the fighter neither moves nor
		// counts a tick.
		boolean moving = updated;
		updated = false;
		if (pauseTimer > 0 || GameCanvas.hitPause || !moving) {
			return;
		}
		ticks++;
		if (superTimer > 0) {
			superTimer--;
		}
		short[] def = GameCanvas.commandDefs[row];
		x += vx * facing + pushX;
		if (pushX != 0) {
			// Push decays by 1 a tick toward 0: a push of 4 moves 4, 3, 2, 1.
			pushX -= pushX > 0 ? 1 : -1;
		}
		if (status[0] == 1) {
			// y grows downward and vy grows by 1 a tick: a jump starting at vy -10 adds -10
			// through 10 and is back on GROUND at the 21st tick.
			y += vy;
			vy += GRAVITY;
			if (y >= GROUND) {
				y = GROUND;
				vy = 0;
				status[0] = 0;
				// Landing out of an AIR action stops sideways motion and queues STAND.
				if ((def[DEF_FLAGS] & AIR) != 0) {
					vx = 0;
					nextAction = STAND;
				}
			}
		}
	}

	/** Once a frame like updateMovement: the events of this tick of the action. */
	final void updateAttack() {
		// lastEventTick makes each tick's events fire once, even when the timer stays on a tick
		// for several frames.
		if (pauseTimer > 0 || GameCanvas.hitPause || actionTimer == lastEventTick) {
			return;
		}
		lastEventTick = actionTimer;
		for (int i = 0; i < projectileHold.length; i++) {
			if (projectileActive[i] != 0 && projectileHold[i] > 0) {
				projectileHold[i]--;
			}
		}
		int[][] events = GameCanvas.commandDefData[row];
		for (int i = 0; i < events.length; i++) {
			int[] event = events[i];
			// Events match their tick exactly; one whose tick the action never reaches never
			// fires.
			if (event[0] != actionTimer) {
				continue;
			}
			switch (event[1]) {
				case EVENT_HIT:
					hit = event;
					hitArmed = true;
					break;
				case EVENT_PROJECTILE:
					shoot(event);
					break;
				case EVENT_EFFECT:
					showEffect(event);
					break;
				case EVENT_HOLD:
					grab(event);
					break;
				case EVENT_FADE:
					GameCanvas.fadeFrames = event[2];
					GameCanvas.fadeMode = event[3];
					GameCanvas.fadeRed = event[4];
					GameCanvas.fadeGreen = event[5];
					GameCanvas.fadeBlue = event[6];
					break;
				default:
					break;
			}
		}
	}

	/** Projectile event: tick, kind, the hit's values, then animation, vx, x, y, ticks held, life. */
	final void shoot(int[] event) {
		// Four slots; with none free the projectile is not fired.
		int i = free(projectileActive);
		if (i < 0) {
			return;
		}
		Sprite shot = new Sprite(-1, -1, sprite.set, event[8], sprite.sheet, true);
		// Columns 4 to 7 of the frame's 12 shorts are its attack box. It is copied once from the
		// shot's first frame and kept for the whole flight.
		int box = shot.frame() * 12 + 4;
		short[] boxes = Sprite.frameBoxes[sprite.set];
		projectileBoxes[i] = new short[] { boxes[box], boxes[box + 1], boxes[box + 2], boxes[box + 3] };
		// The event itself is kept; takeHit reads its HIT_ columns when the projectile lands.
		projectileData[i] = event;
		projectileSprites[i] = shot;
		projectileActive[i] = 1;
		projectileLayer[i] = 1;
		projectileFlip[i] = facing < 0;
		projectilePos[i * 2] = x + event[10] * facing;
		projectilePos[i * 2 + 1] = y + event[11];
		projectileVelocity[i * 2] = event[9] * facing;
		projectileVelocity[i * 2 + 1] = 0;
		projectileAccel[i * 2] = projectileAccel[i * 2 + 1] = 0;
		projectileHold[i] = event[12];
		projectileDelay[i] = event[13];
		projectileNextAnim[i] = -1;
		projectileTicks[i] = 0;
	}

	/**
	 * Effect event: tick, kind, animation, life, anchor (0 self, 1 enemy), x, y, layer, cancelable, move
	 * mode, direction, ignores pause, vx, vy.
	 */
	final void showEffect(int[] event) {
		int i = free(effectActive);
		if (i < 0) {
			return;
		}
		effectSprites[i] = new Sprite(-1, -1, EFFECT_SET, event[2], GameCanvas.effectSheet, true);
		effectActive[i] = 1;
		effectTicks[i] = 0;
		effectLife[i] = event[3];
		effectAnchor[i] = event[4];
		effectOffset[i * 2] = event[5];
		effectOffset[i * 2 + 1] = event[6];
		effectLayer[i] = event[7];
		effectCancelable[i] = event[8];
		effectMoveMode[i] = event[9];
		effectDirection[i] = event[10];
		effectIgnorePause[i] = event[11];
		effectVelocity[i * 2] = event[12];
		effectVelocity[i * 2 + 1] = event[13];
		effectAccel[i * 2] = effectAccel[i * 2 + 1] = 0;
		// The position is taken once, at the start; later moves of the anchor don't carry the
		// effect.
		anchorEffect(this, effectPos, event[4], event[5], event[6], i * 2);
	}

	/** Puts pos[at], pos[at + 1] at the anchor (0 the fighter, 1 its enemy) moved by x ahead and y down. */
	final void anchorEffect(Fighter fighter, int[] pos, int anchor, int offsetX, int offsetY, int at) {
		Fighter target = anchor == 1 ? fighter.enemy : fighter;
		// The x offset follows this fighter's facing even when anchored on the enemy.
		pos[at] = target.x + offsetX * fighter.facing;
		pos[at + 1] = target.y + offsetY;
	}

	/** Hold event: tick, kind, ticks, x, y, reach: an enemy on the ground within reach sticks to this one. */
	final void grab(int[] event) {
		// Reach is the distance between the two x positions; an enemy in the air is never held.
		if (enemy.status[0] == 0 && Math.abs(enemy.x - x) <= event[5]) {
			enemy.holdTimer = event[2];
			enemy.holdOffsetX = event[3];
			enemy.holdOffsetY = event[4];
			// Stun outlasts the hold by 10 ticks.
			enemy.stunTimer = event[2] + 10;
			enemy.hitState = HIT_STUN;
			enemy.nextAction = HIT;
		}
	}

	static final int free(int[] active) {
		for (int i = 0; i < active.length; i++) {
			if (active[i] == 0) {
				return i;
			}
		}
		return -1;
	}

	/** The player's keys as buttons seen from the fighter's facing. */
	final void readKeys() {
		int forwardKeys = facing > 0 ? RIGHT_KEYS : LEFT_KEYS;
		int backKeys = facing > 0 ? LEFT_KEYS : RIGHT_KEYS;
		int keyState = GameCanvas.keyState;
		// Only keys down now and not last frame count as pressed, so holding a key presses it
		// once.
		int fresh = keyState & ~GameCanvas.prevKeys;
		// Forward wins when both directions are held.
		held = (keyState & forwardKeys) != 0 ? FORWARD : (keyState & backKeys) != 0 ? BACK : NEUTRAL;
		int pressed = (fresh & forwardKeys) != 0 ? FORWARD : 0;
		pressed |= (fresh & backKeys) != 0 ? BACK : 0;
		pressed |= (fresh & 0x1010) != 0 ? ATTACK : 0;
		pressed |= (fresh & 0x201) != 0 ? JUMP_UP : 0;
		pressed |= (fresh & 0x100) != 0 ? (facing > 0 ? JUMP_BACK : JUMP_FORWARD) : 0;
		pressed |= (fresh & 0x400) != 0 ? (facing > 0 ? JUMP_FORWARD : JUMP_BACK) : 0;
		pressed |= (fresh & 0x4000) != 0 ? SUPER_1 : 0;
		pressed |= (fresh & 0x10000) != 0 ? SUPER_2 : 0;
		pressed |= (fresh & 0x8002) != 0 ? SUPER_FUNNY : 0;
		press(pressed);
	}

	/** Keeps pressed buttons for the triggers; the same direction twice in a short time is a dash or step. */
	final void press(int buttons) {
		if (buttons == 0) {
			return;
		}
		// The same direction pressed within DOUBLE_TAP (10) ticks of the last press adds DASH or
		// STEP_BACK.
		if (keys.size() > 0 && ticks - (keys.peek() >>> 16) <= DOUBLE_TAP) {
			int last = keys.peek() & buttons;
			buttons |= (last & FORWARD) != 0 ? DASH : 0;
			buttons |= (last & BACK) != 0 ? STEP_BACK : 0;
		}
		// A full history is emptied, not trimmed, so the new press is then the only one kept.
		if (keys.size() == HISTORY) {
			keys.init(HISTORY);
		}
		keys.push(ticks << 16 | buttons);
	}

	/** The AI: holds and presses buttons, more often and better chosen with a higher AI_LEVEL. */
	final void think() {
		int level = params[AI_LEVEL];
		// At level 0 or below the AI only stands.
		if (level <= 0) {
			held = NEUTRAL;
			return;
		}
		// Follows up a chain at its fifth tick with a chance of level percent, even between
		// decisions.
		if (chainCount > 0 && chainCount < 3 && actionTimer == 5 && GameCanvas.randomInt(0, 100) < level) {
			press(ATTACK);
		}
		if (thinkTimer > 0) {
			thinkTimer--;
			return;
		}
		// Decisions come every 30 - level / 4 ticks: 18 at level 50.
		thinkTimer = 30 - level / 4;
		int distance = Math.abs(enemy.x - x);
		int roll = GameCanvas.randomInt(0, 100);
		held = NEUTRAL;
		if (enemy.layer > 0 && distance < 110 && roll < level) {
			held = BACK;
			thinkTimer = 15;
		} else if (distance < 70) {
			if (power >= powerUnit && roll < level / 3) {
				press(roll % 2 == 0 ? SUPER_1 : SUPER_2);
			} else if (roll < level + 10) {
				press(ATTACK);
			} else if (roll < level + 25) {
				press(roll % 2 == 0 ? JUMP_BACK : JUMP_UP);
			} else {
				held = BACK;
			}
		} else if (power >= powerUnit && projectileCount == 0 && roll < level / 4) {
			press(SUPER_2);
		} else if (distance > 150 && roll < level / 2) {
			// Two presses in the same tick make a double tap, so the second one adds DASH.
			press(FORWARD);
			press(FORWARD);
		} else if (roll < 12) {
			press(JUMP_FORWARD);
		} else {
			held = FORWARD;
		}
	}

	/** Called on the player only: hits both ways, projectiles too, then the stage, then the round's end. */
	final void checkCollision() {
		// The player's hit is checked first; if it lands, takeHit disarms the enemy's hit, so a
		// trade goes to the player.
		if (phase == 2) {
			strike();
			enemy.strike();
			fire();
			enemy.fire();
		}
		settle();
		if (phase == 2 && (hp <= 0 || enemy.hp <= 0 || GameCanvas.countdown <= 0)) {
			endRound();
		}
	}

	/** Lands the armed hit when this frame's attack box meets the enemy's hurt box. */
	final void strike() {
		if (!hitArmed) {
			return;
		}
		short[] boxes = Sprite.frameBoxes[sprite.set];
		int box = sprite.frame() * 12 + 4;
		if (overlaps(x, y, facing, boxes, box, enemy)) {
			hitArmed = false;
			// The spark sits at the centre of the attack box, mirrored when facing left.
			int left = facing > 0 ? x + boxes[box] : x - boxes[box] - boxes[box + 2];
			enemy.takeHit(this, hit, left + boxes[box + 2] / 2, y + boxes[box + 1] + boxes[box + 3] / 2);
		}
	}

	/** Lands this fighter's projectiles that meet the enemy's hurt box. */
	final void fire() {
		for (int i = 0; i < projectileActive.length; i++) {
			if (projectileActive[i] != 0 && projectileData[i] != null
					&& overlaps(projectilePos[i * 2], projectilePos[i * 2 + 1], projectileFlip[i] ? -1 : 1,
							projectileBoxes[i], 0, enemy)) {
				enemy.takeHit(this, projectileData[i], projectilePos[i * 2], projectilePos[i * 2 + 1]);
				projectileActive[i] = 0;
				projectileData[i] = null;
				projectileBoxes[i] = null;
			}
		}
	}

	/** Whether a box (x, y, width, height from its owner's feet, facing right) meets the target's hurt box. */
	static final boolean overlaps(int x, int y, int facing, short[] boxes, int box, Fighter target) {
		short[] hurt = Sprite.frameBoxes[target.sprite.set];
		int at = target.sprite.frame() * 12;
		// A box of width 0 or less means the frame has none.
		if (boxes[box + 2] <= 0 || hurt[at + 2] <= 0) {
			return false;
		}
		// Facing left mirrors the box about x: at x 100, offset 10 and width 20, it spans 70 to
		// 90.
		int left = facing > 0 ? x + boxes[box] : x - boxes[box] - boxes[box + 2];
		int hurtLeft = target.facing > 0 ? target.x + hurt[at] : target.x - hurt[at] - hurt[at + 2];
		int top = y + boxes[box + 1];
		int hurtTop = target.y + hurt[at + 1];
		// Strict comparisons: boxes that only touch at an edge don't meet.
		return left < hurtLeft + hurt[at + 2] && hurtLeft < left + boxes[box + 2] && top < hurtTop + hurt[at + 3]
				&& hurtTop < top + boxes[box + 3];
	}

	/** A hit from the attacker: guarded when holding back on the ground in an action that guards. */
	final void takeHit(Fighter attacker, int[] hit, int sparkX, int sparkY) {
		// Damage is HIT_DAMAGE scaled by STRENGTH over DEFENCE, truncated: 10 * 120 / 100 = 12.
		int damage = hit[HIT_DAMAGE] * attacker.params[STRENGTH] / params[DEFENCE];
		// Being hit cancels this fighter's own armed hit.
		hitArmed = false;
		if (status[0] == 0 && held == BACK && (GameCanvas.commandDefs[row][DEF_FLAGS] & GUARDS) != 0) {
			// A guarded hit from a neutral or attack kind takes no hp; any other kind takes a
			// quarter (12 becomes 3).
			damage = attacker.status[1] == NEUTRAL_KIND || attacker.status[1] == ATTACK_KIND ? 0 : damage / 4;
			nextAction = GUARD;
			stunTimer = hit[HIT_STUN_TICKS] / 2;
			spark(guardSparkActive, guardSparkTicks, guardSparkSprites, guardSparkPos, guardSparkFlip, sparkX, sparkY,
					attacker.facing < 0);
			// On a guard both sides gain half the hit's gain, each scaled by its own GAIN.
			attacker.gainPower(hit[HIT_GAIN] / 2);
			gainPower(hit[HIT_GAIN] / 2);
		} else {
			// The combo grows only if the hit lands during hit stun; otherwise it restarts at 1.
			attacker.comboCount = hitState == HIT_STUN ? attacker.comboCount + 1 : 1;
			hitState = HIT_STUN;
			nextAction = status[0] == 1 || (hit[HIT_EFFECTS] & KNOCK_DOWN) != 0 ? KNOCKED_DOWN : HIT;
			stunTimer = hit[HIT_STUN_TICKS];
			spark(hitSparkActive, hitSparkTicks, hitSparkSprites, hitSparkPos, hitSparkFlip, sparkX, sparkY,
					attacker.facing < 0);
			attacker.gainPower(hit[HIT_GAIN]);
			gainPower(hit[HIT_GAIN] / 2);
			if ((hit[HIT_EFFECTS] & SHAKE) != 0) {
				// The shake lasts twice the hit pause.
				GameCanvas.shakeTimer = hit[HIT_PAUSE] * 2;
				GameCanvas.shakeMagnitude = 3;
			}
			if ((hit[HIT_EFFECTS] & FLASH) != 0) {
				GameCanvas.flashing = true;
			}
			if ((hit[HIT_EFFECTS] & (SHAKE | FLASH)) != 0 && GameCanvas.vibrateOn) {
				CMIDlet.display.vibrate(200);
			}
		}
		hp = Math.max(0, hp - damage);
		pushX = attacker.facing * hit[HIT_PUSH];
		// Both sides pause for the same number of ticks.
		pauseTimer = attacker.pauseTimer = hit[HIT_PAUSE];
		GameCanvas.hitPause = true;
	}

	final void gainPower(int amount) {
		// GAIN is a percent: 100 at GAIN 50 adds 50, capped at powerMax.
		power = Math.min(powerMax, power + amount * params[GAIN] / 100);
	}

	static final void spark(int[] active, int[] ticks, Sprite[] sprites, int[] pos, boolean[] flip, int x, int y,
			boolean flipped) {
		int i = free(active);
		if (i >= 0) {
			active[i] = 1;
			ticks[i] = 0;
			// Setting its own animation again restarts the spark from its first step.
			sprites[i].setAnimation(sprites[i].animation);
			pos[i * 2] = x;
			pos[i * 2 + 1] = y;
			flip[i] = flipped;
		}
	}

	/** Keeps the two apart, on the stage, in view and facing each other, and the camera between them. */
	final void settle() {
		short[] boxes = Sprite.frameBoxes[sprite.set];
		short[] enemyBoxes = Sprite.frameBoxes[enemy.sprite.set];
		// Column 10 is the push box width; the two must stay apart by their mean: 30 and 40 need
		// 35.
		int need = (boxes[sprite.frame() * 12 + 10] + enemyBoxes[enemy.sprite.frame() * 12 + 10]) / 2;
		int gap = enemy.x - x;
		if (status[0] == 0 && enemy.status[0] == 0 && holdTimer <= 0 && enemy.holdTimer <= 0
				&& Math.abs(gap) < need) {
			// The overlap is split, rounded up: a gap of 30 for a need of 35 moves each by 3,
			// leaving 36.
			int push = (need - Math.abs(gap) + 1) / 2;
			x -= gap >= 0 ? push : -push;
			enemy.x += gap >= 0 ? push : -push;
		}
		gap = enemy.x - x;
		if (Math.abs(gap) > MAX_DISTANCE) {
			// The excess is split, the enemy taking the odd unit: an excess of 11 moves this one 5
			// and the enemy 6.
			int over = (Math.abs(gap) - MAX_DISTANCE) * (gap > 0 ? 1 : -1);
			x += over / 2;
			enemy.x -= over - over / 2;
		}
		x = Math.max(STAGE_LEFT, Math.min(STAGE_RIGHT, x));
		enemy.x = Math.max(STAGE_LEFT, Math.min(STAGE_RIGHT, enemy.x));
		// Facing turns only on the ground in a neutral action, so an attack keeps its direction.
		if (status[0] == 0 && status[1] == NEUTRAL_KIND) {
			facing = enemy.x >= x ? 1 : -1;
		}
		if (enemy.status[0] == 0 && enemy.status[1] == NEUTRAL_KIND) {
			enemy.facing = x >= enemy.x ? 1 : -1;
		}
		// The camera centres on the midpoint within -240 to 0: a midpoint of 240 gives -120.
		GameCanvas.offsetX = Math.max(-240, Math.min(0, 120 - (x + enemy.x) / 2));
	}

	/**
	 * KO or time over: the one with more hp wins, a round is counted, both end in phase 3. One banner flag is
	 * set: a KO with full hp is perfect, a time over with a winner is time over, no winner is a double KO.
	 */
	final void endRound() {
		// Both still standing means the round ended on time.
		boolean byTime = hp > 0 && enemy.hp > 0;
		// Equal hp, including both at 0, leaves no winner.
		Fighter winner = hp > enemy.hp ? this : enemy.hp > hp ? enemy : null;
		Fighter[] both = { this, enemy };
		for (int i = 0; i < 2; i++) {
			Fighter fighter = both[i];
			fighter.phase = 3;
			fighter.roundEnded = 1;
			fighter.round++;
			fighter.timeOver = byTime && winner != null ? 1 : 0;
			fighter.doubleKo = winner == null ? 1 : 0;
			fighter.perfectWin = !byTime && winner != null && winner.hp == winner.maxHp ? 1 : 0;
			fighter.holdTimer = 0;
			// With no winner both take LOSE on time, or KO if both fell.
			fighter.nextAction = fighter == winner ? WIN : byTime ? LOSE : KO;
		}
		if (winner != null) {
			winner.wins++;
		}
		GameCanvas.pendingStop = true;
	}
}
