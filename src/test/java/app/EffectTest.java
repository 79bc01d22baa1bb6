/*
 * Checks Effect's frame timing on an Animation of empty image slots, which are never painted. It
 * also checks what Actor and TimedSprite are expected to do with an Effect as
 * GameCanvas.lastFrameTime advances.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.Animation;
import unnamed.Effect;

public class EffectTest
{
	/** Sequence 0 has three frames of 100 ms, sequence 1 two of 50 ms. */
	private static Effect effect()
	{
		Animation animation = new Animation(2);
		animation.addFrames(new Image[3], 100);
		animation.addFrames(new Image[2], 50);
		return new Effect(animation, 0, 0);
	}

	@Test
	public void framesStepAfterTheirDelayAndWrappingCountsALoop()
	{
		Effect effect = effect();
		// The first update only records 1000 as the start; at 1099 only 99 ms have passed, short
		// of the 100 ms delay.
		effect.update(1000);
		effect.update(1099);
		assertEquals(0, effect.getFrame());
		effect.update(1100);
		effect.update(1200);
		assertEquals(2, effect.getFrame());
		assertEquals(0, effect.getLoopCount());
		// After frames 1 at 1100 and 2 at 1200, the step at 1300 wraps the three-frame sequence
		// and counts the first loop.
		effect.update(1300);
		assertEquals(0, effect.getFrame());
		assertEquals(1, effect.getLoopCount());
	}

	@Test
	public void aSequenceStartsOverOnlyWhenChangedOrRestarted()
	{
		Effect effect = effect();
		effect.update(0);
		effect.update(100);
		// Setting the sequence already playing without restart keeps frame 1.
		effect.setState(0, false);
		assertEquals(1, effect.getFrame());
		effect.setState(1, false);
		assertEquals(1, effect.getState());
		assertEquals(0, effect.getFrame());
		// Sequence 1 restarts timing at 200, steps at 250 and wraps its two frames at 300.
		effect.update(200);
		effect.update(250);
		effect.update(300);
		assertEquals(1, effect.getLoopCount());
		effect.setState(1, true);
		assertEquals(0, effect.getLoopCount());
	}

	@Test
	public void aCellDropsItsBlastAfterOneLoop()
	{
		Actor cell = new Actor(0, 0);
		cell.effect = effect();
		// Updates at 0, 100 and 200 record the start and reach frame 2 without a loop; the update
		// at 300 wraps, and the cell is expected to drop its effect.
		for (GameCanvas.lastFrameTime = 0; GameCanvas.lastFrameTime < 300; GameCanvas.lastFrameTime += 100)
		{
			cell.update();
		}
		assertNotNull(cell.effect);
		cell.update();
		assertNull(cell.effect);
	}

	@Test
	public void thePlayerRestsOnFrameZeroUntilItsPauseEnds()
	{
		TimedSprite player = new TimedSprite(0, 0);
		player.effect = effect();
		player.delay = 500;
		// Six updates from 0 to 500 leave frame 0. The later updates complete one loop, and the
		// one at 1000 is expected to clear the count and set lastTime.
		for (GameCanvas.lastFrameTime = 0; GameCanvas.lastFrameTime <= 500; GameCanvas.lastFrameTime += 100)
		{
			player.update();
		}
		assertEquals(0, player.effect.getFrame());
		for (; GameCanvas.lastFrameTime <= 900; GameCanvas.lastFrameTime += 100)
		{
			player.update();
		}
		assertEquals(1, player.effect.getLoopCount());
		player.update();
		assertEquals(0, player.effect.getLoopCount());
		assertEquals(1000, player.lastTime);
	}
}
