package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One playing copy of an Animation: the current sequence, its frame and the loops it has completed.
 */
public final class Effect
{
	private Animation animation;

	private int state;

	private int frame;

	private int loops;

	/**
	 * Time of the last step; -1 until the first update after the sequence was set.
	 */
	private long lastStep = -1;

	public Effect(Animation animation, int state, int frame)
	{
		this.animation = animation;
		this.state = state;
		this.frame = frame;
	}

	/**
	 * Steps to the next frame once the sequence's delay has passed since the last step; wrapping to
	 * frame 0 completes a loop.
	 */
	public final void update(long now)
	{
		if (lastStep < 0)
		{
			lastStep = now;
		}
		else if (now - lastStep >= animation.delays[state])
		{
			lastStep = now;
			if (++frame >= animation.sequences[state].length)
			{
				frame = 0;
				loops++;
			}
		}
	}

	public final int getFrame()
	{
		return frame;
	}

	/**
	 * Loops completed since the sequence was set.
	 */
	public final int getLoopCount()
	{
		return loops;
	}

	/**
	 * Switches to a sequence from its first frame; the sequence already playing goes on unless
	 * restart is set.
	 */
	public final void setState(int sequence, boolean restart)
	{
		if (restart || sequence != state)
		{
			state = sequence;
			frame = 0;
			loops = 0;
			lastStep = -1;
		}
	}

	public final int getState()
	{
		return state;
	}

	public final void paint(Graphics graphics, int x, int y, boolean mirror)
	{
		paint(graphics, x, y, mirror, Graphics.TOP | Graphics.LEFT);
	}

	public final void paint(Graphics graphics, int x, int y, boolean mirror, int anchor)
	{
		Image image = animation.sequences[state][frame];
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
				mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
	}
}
