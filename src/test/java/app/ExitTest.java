/*
 * Starts the headless phone, moves the cursor up to main menu entry 6 and fires it, then waits
 * until the MIDlet's context is gone.
 */
package app;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Phone.start();
		GameCanvas canvas = Phone.canvas();
		while (!Phone.get(GameCanvas.class, "selectedIndex").equals(6))
		{
			Phone.press(Phone.UP);
		}
		canvas.keyPressed(Phone.FIRE);
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Midlet.instance) == null);
	}
}
