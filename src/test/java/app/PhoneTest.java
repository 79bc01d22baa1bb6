package app;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * Tests that play on one phone, each from the main menu and back to it.
 */
public abstract class PhoneTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	@After
	public void backToMenu() throws Exception
	{
		if (!GameCanvas.inMenu)
		{
			Field.quit();
		}
	}
}
