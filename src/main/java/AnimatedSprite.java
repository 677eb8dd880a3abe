/*
 * Steps a frame index through one animation of a SpriteSheet, one tick per advance call, and draws
 * the current frame through the sheet. Every play variant goes through startAnim, which resets the
 * counters and reads the frame count and first delay from the sheet. advance then counts ticks
 * against the current frame's delay, wraps or stops at either end, and fetches the next delay.
 * isFinished only reports whether the sprite is inactive, so a looping animation reports finished
 * only after stop or a finite animation replaces it.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite {
	private SpriteSheet sheet;
	private boolean active;
	private short ticks;
	private short frameDelay;
	private short frameCount;
	public short frame;
	public short animation;
	private short loops;
	private byte direction;

	AnimatedSprite() {
	}

	public AnimatedSprite(SpriteSheet s) {
		setSheet(s);
	}

	private void setSheet(SpriteSheet s) {
		sheet = s;
		active = false;
	}

	public final void advance() {
		if (!active)
			return;
		ticks++;
		if (ticks >= frameDelay) {
			ticks = 0;
			if (direction > 0) {
				frame++;
				if (frame >= frameCount) {
					// loops counts remaining passes: with 1 the decrement reaches 0 and the sprite
					// stops on its last frame, while a negative count skips the decrement and
					// wraps forever.
					if (loops >= 0 && --loops <= 0) {
						active = false;
						frame = (short) (frameCount - 1);
					} else {
						frame = 0;
					}
				}
			} else {
				frame--;
				if (frame < 0) {
					if (loops >= 0 && --loops <= 0) {
						active = false;
						frame = 0;
					} else {
						frame = (short) (frameCount - 1);
					}
				}
			}
			// The delay is looked up per frame, so each frame can hold for a different number of
			// ticks.
			frameDelay = (short) sheet.getFrameDelay(animation, frame);
		}
	}

	public final void draw(Graphics g, int x, int y) {
		sheet.drawFrame(g, animation, frame, x, y);
	}

	public final void play(String s) {
		startAnim(sheet.findAnimation(s), 1, 1);
	}

	public final void playFrom(String s, int start) {
		startAnim(sheet.findAnimation(s), 1, 1);
		this.frame = (short) start;
		// startAnim already set the delay for the first frame, so it is reread for the frame just
		// chosen.
		frameDelay = (short) sheet.getFrameDelay(animation, frame);
	}

	public final void playIndex(int i) {
		startAnim(i, 1, 1);
	}

	public final void loop(String s) {
		startAnim(sheet.findAnimation(s), -1, 1);
	}

	public final void playReverse(String s) {
		startAnim(sheet.findAnimation(s), 1, -1);
	}

	// a negative count loops forever; a running loop of the same animation is not restarted
	private void startAnim(int index, int times, int dir) {
		if ((times != 1) && (index == animation))
			if (active)
				return;
		direction = (byte) dir;
		active = true;
		loops = (short) times;
		ticks = 0;
		animation = (short) index;
		frameCount = (short) sheet.getFrameCount(index);
		frame = (short) (dir > 0 ? 0 : frameCount - 1);
		frameDelay = (short) sheet.getFrameDelay(index, frame);
	}

	public final void stop() {
		active = false;
	}

	public final boolean isFinished() {
		if (!active)
			return true;
		return false;
	}
}
