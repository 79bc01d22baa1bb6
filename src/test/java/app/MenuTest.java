/*
 * Drives the main and pause menus in the emulator: menu states, about and controls pages, the
 * sound switch and its saved setting. It also covers the walking menu character and reading a font
 * page from a stream that hands out small reads.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

import unnamed.Effect;

public class MenuTest extends PhoneTest
{
	private static Object menuState() throws Exception
	{
		return Phone.get(GameCanvas.class, "menuState");
	}

	@Test
	public void theMenuCharacterRestsTurnsAndWalks() throws Exception
	{
		GameCanvas canvas = Phone.canvas();
		Effect character = (Effect) Phone.get(GameCanvas.class, "characterSprite");
		// Once the character reaches x 185, two more frames must leave it there in sequence 0.
		Phone.waitFor("a walk to the left end", () -> Phone.get(canvas, "spriteX").equals(185));
		Phone.frames(2);
		assertEquals(185, Phone.get(canvas, "spriteX"));
		assertEquals(0, character.getState());
	}

	@Test
	public void pagesStepThroughWithFireAndReturnToTheMenu() throws Exception
	{
		// Controls is menu state 7, and two fires step to 8 and back to the main menu at 1.
		Phone.choose(3);
		assertEquals(7, menuState());
		Phone.press(Phone.FIRE);
		assertEquals(8, menuState());
		Phone.press(Phone.FIRE);
		assertEquals(1, menuState());
		Phone.choose(4);
		assertEquals(9, menuState());
		Phone.press(Phone.FIRE);
		Phone.choose(5);
		// The about pages are states 3 to 6, one per fire, and then the main menu returns.
		for (int page = 3; page <= 6; page++)
		{
			assertEquals(page, menuState());
			Phone.press(Phone.FIRE);
		}
		assertEquals(1, menuState());
		assertSame(Midlet.MenuMain, Phone.get(GameCanvas.class, "menuItems"));
	}

	@Test
	public void thePauseMenuContinuesShowsTheControlsAndLeaves() throws Exception
	{
		Phone.choose(1);
		Field.turn();
		// '#' opens the pause menu, which moves the field to state 7; Continue returns it to the
		// player's turn, state 2.
		Phone.press('#');
		assertTrue(Screen.overlayActive);
		assertEquals(7, Field.state());
		Phone.choose(0);
		assertFalse(Screen.overlayActive);
		assertEquals(2, Field.state());
		Phone.press(Phone.SOFT_LEFT);
		Phone.choose(2);
		assertEquals(7, menuState());
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertSame(Midlet.GameMenu, Phone.get(GameCanvas.class, "menuItems"));
		Phone.choose(3);
		assertTrue(GameCanvas.inMenu);
		assertNull(GameCanvas.currentScreen);
		assertSame(Midlet.MenuMain, Phone.get(GameCanvas.class, "menuItems"));
	}

	/**
	 * The timeout fails the test instead of letting it hang if reading the piecewise stream
	 * stalls.
	 */
	@Test(timeout = 10000)
	public void aFontPageReadInPiecesIsWhole() throws Exception
	{
		Method readImage = TextRenderer.class.getDeclaredMethod("readImage", DataInputStream.class, int.class);
		readImage.setAccessible(true);
		DataInputStream stream = new DataInputStream(Phone.inPieces(Midlet.class.getResourceAsStream("/240/m")));
		// The page read 100 bytes at a time must come out as wide as the same resource loaded
		// whole.
		Image page = (Image) readImage.invoke(null, stream, stream.available());
		assertEquals(Image.createImage("/240/m").getWidth(), page.getWidth());
	}

	@Test
	public void soundIsSwitchedFromBothMenusAndKept() throws Exception
	{
		// The test starts with sound on: the main menu switch turns it off, and the pause menu
		// switch turns it back on and starts the music.
		Phone.choose(2);
		assertFalse(GameCanvas.soundOn);
		assertEquals("Звук выключен", Midlet.MenuMain[2]);
		assertNull(Phone.get(Midlet.class, "music"));
		Phone.choose(1);
		Field.turn();
		Phone.press(Phone.SOFT_LEFT);
		assertEquals("Звук выключен", Midlet.GameMenu[1]);
		Phone.choose(1);
		assertTrue(GameCanvas.soundOn);
		assertEquals("Звук включен", Midlet.GameMenu[1]);
		assertEquals("Звук включен", Midlet.MenuMain[2]);
		assertEquals(Player.STARTED, ((Player) Phone.get(Midlet.class, "music")).getState());
		Phone.choose(3);
		Phone.choose(2);
		// Switching off again from the main menu must persist the setting and its label across a
		// restart.
		assertEquals("sound=false label=Звук выключен levels=1 best=0", Phone.restart());
	}
}
