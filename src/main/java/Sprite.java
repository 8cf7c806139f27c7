import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of an animation set (read from /anim.bin by GameCanvas.readAnimation) with the
 * images of a sprite sheet. A frame places modules; a module is one image of the sheet.
 */
public final class Sprite {

	/** Per set: 5 shorts a module: sheet image, width, height, anchor x, anchor y. */
	static short[][] moduleData;
	/** Per set: where each frame's placed modules start in frameModuleData; one more entry than frames. */
	static short[][] frameModuleOffsets;
	/** Per set: 4 shorts a placed module: module, x, y, transform. */
	static short[][] frameModuleData;
	/** Per fighter set (31..36): 12 shorts a frame: hurt, attack and push box, each x, y, width, height. */
	static short[][] frameBoxes;
	/** Per set: where each animation's frames start in animFrameIds; one more entry than animations. */
	static short[][] animFrameOffsets;
	/** Per set: the frame shown at each step of the animations. */
	static byte[][] animFrameIds;
	/** Per set: how many ticks each step is shown. */
	static byte[][] animFrameDelays;
	/** Per set: 2 bytes a step: x and y shift of its frame. */
	static byte[][] animFrameShifts;

	final int set;
	final SpriteSheet sheet;
	/** true: stay on the last step once played; false: start again. */
	final boolean holdLast;

	int animation;
	int frameIndex;
	int frameTicks;
	boolean finished;

	int x;
	int y;
	int clipX = 0;
	int clipY = 0;
	int clipWidth = 240;
	int clipHeight = 320;

	Sprite(int x, int y, int set, int animation, SpriteSheet sheet, boolean holdLast) {
		this.x = x;
		this.y = y;
		this.set = set;
		this.sheet = sheet;
		this.holdLast = holdLast;
		setAnimation(animation);
	}

	final void setAnimation(int animation) {
		this.animation = animation;
		frameIndex = 0;
		frameTicks = 0;
		finished = false;
	}

	final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	final void setClipRect(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	/** The step of the animation now shown, as an index into the set's step tables. */
	final int step() {
		// animFrameOffsets has one more entry than animations, so animation + 1 is valid for the
		// last one too.
		return animFrameOffsets[set][animation] + frameIndex;
	}

	/** The frame now shown. */
	final int frame() {
		// Frame ids are unsigned bytes, 0 to 255.
		return animFrameIds[set][step()] & 0xff;
	}

	/** Advances the animation by one tick. */
	final void update() {
		if (animation < 0) {
			return;
		}
		// A step with delay d is shown d ticks; a delay of 0 or 1 advances every tick.
		if (++frameTicks < animFrameDelays[set][step()]) {
			return;
		}
		frameTicks = 0;
		if (step() + 1 < animFrameOffsets[set][animation + 1]) {
			frameIndex++;
		} else {
			finished = true;
			// With holdLast the last step stays shown and finished stays true.
			if (!holdLast) {
				frameIndex = 0;
			}
		}
	}

	/** Draws the step now shown at the position; overlay draws it half transparent. */
	final void draw(Graphics g, boolean overlay, boolean flip) {
		if (animation < 0) {
			return;
		}
		// Two shift bytes per step: x, then y.
		int shift = step() << 1;
		int dx = animFrameShifts[set][shift];
		// Mirroring negates only the x shift.
		drawFrameFlipped(g, x + (flip ? -dx : dx), y + animFrameShifts[set][shift + 1], frame(), flip, overlay ? 4 : 0);
	}

	final void drawFrame(Graphics g, int x, int y, int frame) {
		drawFrameFlipped(g, x, y, frame, false, 0);
	}

	/** Draws a frame, mirrored when flip, its images made transparent by effectLevel (0 opaque). */
	final void drawFrameFlipped(Graphics g, int x, int y, int frame, boolean flip, int effectLevel) {
		short[] modules = moduleData[set];
		short[] placed = frameModuleData[set];
		int keepX = g.getClipX();
		int keepY = g.getClipY();
		int keepWidth = g.getClipWidth();
		int keepHeight = g.getClipHeight();
		// clipRect narrows the current clip to the sprite's rectangle; the caller's clip is put
		// back afterwards.
		g.clipRect(clipX, clipY, clipWidth, clipHeight);
		for (int i = frameModuleOffsets[set][frame]; i < frameModuleOffsets[set][frame + 1]; i += 4) {
			int module = placed[i] * 5;
			int left = placed[i + 1] - modules[module + 3];
			int transform = placed[i + 3];
			if (flip) {
				// Mirrors the module's left edge about x: left 5 with width 10 becomes -15.
				left = -left - modules[module + 1];
				transform ^= 2;
			}
			sheet.drawFrame(g, modules[module], x + left, y + placed[i + 2] - modules[module + 4], transform, effectLevel);
		}
		g.setClip(keepX, keepY, keepWidth, keepHeight);
	}
}
