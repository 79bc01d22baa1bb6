package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A sprite's sequences of frames, each played with its own frame delay in milliseconds.
 */
public final class Animation
{
	Image[][] sequences;

	int[] delays;

	private int count;

	public Animation(int count)
	{
		sequences = new Image[count][];
		delays = new int[count];
	}

	/**
	 * Adds the next sequence; sequences are numbered in the order they are added.
	 */
	public final void addFrames(Image[] frames, int delay)
	{
		sequences[count] = frames;
		delays[count++] = delay;
	}
}
