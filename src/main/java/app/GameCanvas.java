/*
 * Runs the game's canvas on one thread. At start, run reads three record stores of settings and
 * shows the splash and then the loading image for about a second each. It then loops about every
 * 80 ms until exiting, driving either the menus or the current Screen. The menus are a state
 * machine in menuState, whose value selects what drawScreen draws. keyPressed turns key presses
 * into bit flags in keyAction, which the loop reads and clears each frame. paint draws the menu or
 * the in-game overlay menu, or hands off to the current Screen, inside a 240x320 area centred on
 * the display. The static loaders unpack packed image and sprite resources, report progress
 * through GameScene.loadingProgress and repaint through the single stored instance.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Animation;
import unnamed.Effect;

/**
 * Most state is static and shared with the static loaders and settings methods; the constructor
 * records the object in instance so those methods can repaint.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Set by the constructor; loadImageSet and loadSprites call requestRepaint through it after
	 * each entry they load.
	 */
	private static GameCanvas instance;

	/**
	 * Start time of the current frame, copied from the loop's frameStart and passed to the
	 * sprites' update calls.
	 */
	public static long lastFrameTime;

	public static long elapsedTime;

	/**
	 * Set by hideNotify and cleared by showNotify; while it is true, paint draws nothing.
	 */
	private static boolean paused;

	/**
	 * When true, the next paint first fills a 240x380 area with white and then clears the flag.
	 */
	private static boolean needFullRepaint;

	/**
	 * Makes paint return at once if it is entered while a previous paint is still running.
	 */
	private static boolean painting;

	private static boolean exiting;

	public static boolean soundOn;
	public static boolean inMenu;
	/**
	 * Action bit of the latest key press (see keyToAction). The loop resets it to 0 after every
	 * frame, so each press is handled once.
	 */
	public static int keyAction;
	/**
	 * Bitmask of the actions whose keys are held: keyPressed sets bits and keyReleased clears
	 * them.
	 */
	public static int keyState;
	
	/**
	 * Graphics of the paint in progress, non-null only while paint runs; drawProgress draws
	 * through it.
	 */
	private static Graphics currentGraphics;
	/**
	 * Top-left corner of the 240x320 play area on the display, computed in the constructor.
	 */
	private static int offsetX;
	private static int offsetY;

	private static Image splashImage;
	private static Image splashOverlay;
	private static Image loadingImage;
	private static Image backgroundImage;
	private static Image progressBarImage;
	public static Image curveImage;

	private static Effect cursorSprite;
	private static Effect characterSprite;
	private static Animation[] spriteSheets;

	/**
	 * States: 0 splash or loading, 1 list menu, 2 level list, 3 to 6 info pages, 7 and 8 help
	 * pages, 9 scores, 10 playing.
	 */
	private static int menuState;

	/**
	 * Horizontal position of the menu character; the walk code keeps it between 185 and 235.
	 */
	private int spriteX;
	/**
	 * Base in ms for the random pause before the character walks again.
	 */
	private int intervalBase = 3000;
	private long lastToggleTime;
	private int nextToggleDelay;
	private boolean movingLeft;

	/**
	 * Rows of the list drawn in states 1 and 2; setMenu replaces it and resets selectedIndex to 0.
	 */
	private static String[] menuItems;

	private static int selectedIndex;

	/**
	 * Non-null while a level or the field game runs; set to null on returning to the main menu.
	 */
	public static Screen currentScreen;

	public static boolean classicMode;
	public static int levelCount;
	/**
	 * Six scores, stored as six ints in the NMTYPE2 record.
	 */
	public static int[] scores = { 0, 0, 0, 0, 0, 0 };
	private static Class midletClass = Midlet.class;

	public GameCanvas()
	{
		// The character starts at the right end of its walk.
		spriteX = 235;
		setFullScreenMode(true);
		menuState = 0;
		int width = super.getWidth();
		int height = super.getHeight();
		// Centres the 240x320 area; for example, a 360x400 display gives offsets 60 and 40. Widths
		// below 236 and heights below 316 pin that axis to 0.
		offsetX = width / 2 - 120;
		offsetY = height / 2 - 160;
		if (width + 4 < 240)
		{
			offsetX = 0;
		}
		if (height + 4 < 320)
		{
			offsetY = 0;
		}
		instance = this;
	}

	public final void run()
	{
		Thread.yield();
		int recordCount = 0;
		try
		{
			// Only the record count is read here. Opening with create true makes the store exist
			// for the write methods, which open with create false.
			RecordStore store = RecordStore.openRecordStore("NMSETTINGS", true);
			recordCount = store.getNumRecords();
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
		// Exactly one record means valid settings. Anything else, including a failed open that
		// leaves the count at 0, rewrites the defaults.
		if (recordCount != 1)
		{
			initSoundDefaults();
		}
		else
		{
			readSoundSettings();
		}
		try
		{
			RecordStore store = RecordStore.openRecordStore("NMTYPE1", true);
			recordCount = store.getNumRecords();
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
		if (recordCount != 1)
		{
			initTypeDefaults();
		}
		else
		{
			readTypeSettings();
		}
		try
		{
			RecordStore store = RecordStore.openRecordStore("NMTYPE2", true);
			recordCount = store.getNumRecords();
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
		if (recordCount != 1)
		{
			initScoreDefaults();
		}
		else
		{
			readScores();
		}
		Midlet.Init();
		TextRenderer.loadFont();
		needFullRepaint = true;
		inMenu = true;
		try
		{
			loadResources();
		}
		catch (Exception ex)
		{
		}
		// This repaint draws state 0 with splashImage. Once the splash is dropped after a second,
		// the next repaint shows loadingImage instead.
		requestRepaint();
		long splashStart = System.currentTimeMillis();
		// Busy-waits one second; the second test ends the wait early if the clock goes backwards.
		while (System.currentTimeMillis() - splashStart < 1000L
				&& System.currentTimeMillis() >= splashStart)
		{
			Thread.yield();
		}
		if (splashImage != null)
		{
			splashImage = null;
			splashOverlay = null;
			System.gc();
		}
		requestRepaint();
		long loadingStart = System.currentTimeMillis();
		while (System.currentTimeMillis() - loadingStart < 1000L
				&& System.currentTimeMillis() >= loadingStart)
		{
			Thread.yield();
		}
		loadingImage = null;
		System.gc();
		Midlet.ReplayMusic();
		showMainMenu();
		needFullRepaint = true;
		requestRepaint();
		long frameStart = System.currentTimeMillis();
		// Each pass handles keys and game logic, clears keyAction, repaints synchronously, then
		// waits out the rest of 80 ms.
		while (!exiting)
		{
			lastFrameTime = frameStart;
			menuBlock: {
				if (!inMenu)
				{
					if (currentScreen != null)
					{
						// While the overlay is up, keys drive the game menu and the screen is
						// neither ticked nor updated.
						if (Screen.overlayActive)
						{
							if (keyAction != 0)
							{
								switch (keyAction)
								{
								// Up wraps from the first row to the last. Adding the length
								// before the modulo keeps the index non-negative: with 4 items at
								// index 0, (0+4-1)%4 = 3.
								case 1:
									selectedIndex = (selectedIndex + menuItems.length - 1)
											% menuItems.length;
									break;
								case 4:
									selectedIndex = (selectedIndex + 1) % menuItems.length;
									break;
								case 64:
									if (menuState == 1)
									{
										// Entries are compared by reference, which works because
										// showGameMenu put Midlet.GameMenu itself into menuItems.
										// The sound labels are compared with equals.
										if (menuItems[selectedIndex] == Midlet.GameMenu[0])
										{
											currentScreen.setOverlayActive(false);
											Midlet.ReplayMusic();
										}
										else if (menuItems[selectedIndex]
												.equals("\u0417\u0432\u0443\u043a \u0432\u043a\u043b\u044e\u0447\u0435\u043d"))
										{
											disableSound();
											updateSoundLabel();
										}
										else if (menuItems[selectedIndex]
												.equals("\u0417\u0432\u0443\u043a \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d"))
										{
											enableSound();
											updateSoundLabel();
										}
										else if (menuItems[selectedIndex] == Midlet.GameMenu[2])
										{
											// Opens help pages 7 and 8; firing on page 8 returns
											// to the game menu.
											menuState = 7;
										}
										else if (menuItems[selectedIndex] == Midlet.GameMenu[3])
										{
											// Handled just below, so the game is left and the main
											// menu shown in the same frame.
											Screen.returnToMenu = true;
										}
									}
									else if (menuState == 7)
									{
										menuState++;
									}
									else if (menuState == 8)
									{
										showGameMenu();
										selectedIndex = 0;
									}
									break;
								}
							}
						}
						else
						{
							// Action 128 or 32 opens the overlay menu; the break skips tick and
							// update for this frame.
							if (keyAction == 128 || keyAction == 32)
							{
								currentScreen.setOverlayActive(true);
								Midlet.ReplayMusic();
								showGameMenu();
								break menuBlock;
							}
							currentScreen.tick();
							currentScreen.update();
						}
						if (Screen.returnToMenu)
						{
							inMenu = true;
							Midlet.ReplayMusic();
							currentScreen = null;
							showMainMenu();
							selectedIndex = 0;
						}
					}
				}
				else
				{
					if (keyAction != 0)
					{
						switch (keyAction)
						{
						case 1:
							selectedIndex = (selectedIndex + menuItems.length - 1)
									% menuItems.length;
							break;
						case 4:
							selectedIndex = (selectedIndex + 1) % menuItems.length;
							break;
						case 64:
							if (menuState == 1)
							{
								// Main menu entries are matched by reference, because showMainMenu
								// sets menuItems to Midlet.MenuMain.
								if (menuItems[selectedIndex] == Midlet.MenuMain[0])
								{
									menuState = 2;
									// Builds numbered level rows plus a last back row; levelCount
									// 3 gives 4 rows, where rows 0 to 2 start levels 0 to 2.
									String[] levels = new String[levelCount + 1];
									for (int i = 0; i < levels.length - 1; i++)
									{
										levels[i] = "\u0423\u0440\u043e\u0432\u0435\u043d\u044c " + (i + 1);
									}
									levels[levels.length - 1] = "\u041d\u0430\u0437\u0430\u0434";
									setMenu(levels);
									requestRepaint();
								}
								else if (menuItems[selectedIndex] == Midlet.MenuMain[1])
								{
									// The second main menu entry starts the field game through
									// startLevel mode 1.
									startLevel(1, 0);
								}
								else if (menuItems[selectedIndex]
										.equals("\u0417\u0432\u0443\u043a \u0432\u043a\u043b\u044e\u0447\u0435\u043d"))
								{
									disableSound();
									updateSoundLabel();
								}
								else if (menuItems[selectedIndex]
										.equals("\u0417\u0432\u0443\u043a \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d"))
								{
									enableSound();
									updateSoundLabel();
								}
								else if (menuItems[selectedIndex] == Midlet.MenuMain[3])
								{
									menuState = 7;
								}
								// Entry 4 reloads the scores from storage before state 9 shows
								// them.
								if (menuItems[selectedIndex] == Midlet.MenuMain[4])
								{
									menuState = 9;
									readScores();
								}
								if (menuItems[selectedIndex] == Midlet.MenuMain[5])
								{
									menuState = 3;
								}
								if (menuItems[selectedIndex] == Midlet.MenuMain[6])
								{
									Midlet.StopMusic();
									Midlet.instance.destroyApp(false);
									Midlet.instance.notifyDestroyed();
								}
							}
							else if (menuState == 2)
							{
								// The last row of the level list is the back entry.
								if (selectedIndex == menuItems.length - 1)
								{
									showMainMenu();
									selectedIndex = 0;
								}
								else
								{
									// The selected row, counted from 0, is passed as the level
									// index.
									startLevel(0, selectedIndex);
								}
							}
							else if (menuState == 6 || menuState == 8 || menuState == 9)
							{
								showMainMenu();
								selectedIndex = 0;
							}
							else if ((menuState >= 3 && menuState < 6)
									|| menuState == 7)
							{
								menuState++;
							}
							break;
						}
					}
					cursorSprite.update(lastFrameTime);
					// State 0 is the idle pause; states 1 and 2 walk the character one pixel per
					// frame.
					switch (characterSprite.getState())
					{
					case 0:
						// Once the random pause has elapsed, the sprite keeps updating until its
						// frame is back to 0. Only then does it turn round and start walking.
						if (lastToggleTime + nextToggleDelay < lastFrameTime)
						{
							if (characterSprite.getFrame() == 0)
							{
								characterSprite.update(lastFrameTime);
								break;
							}
							movingLeft = !movingLeft;
							// nextInt() % 2 picks walk state 1 or 2; for example, nextInt() of 7
							// gives 1+1 = 2.
							characterSprite.setState(1 + Midlet.nextInt() % 2, true);
						}
						break;
					case 1:
					case 2:
						if (movingLeft)
						{
							if (spriteX > 185)
							{
								spriteX--;
							}
							else
							{
								spriteX = 185;
								lastToggleTime = lastFrameTime;
								// For example, nextInt() of 1234 gives a pause of 3000 + 1234 =
								// 4234 ms before the next walk.
								nextToggleDelay = intervalBase
										+ Midlet.nextInt() % intervalBase;
								characterSprite.setState(0, true);
							}
						}
						else if (spriteX < 235)
						{
							spriteX++;
						}
						else
						{
							spriteX = 235;
							lastToggleTime = lastFrameTime;
							nextToggleDelay = intervalBase
									+ Midlet.nextInt() % intervalBase;
							characterSprite.setState(0, true);
						}
						characterSprite.update(lastFrameTime);
						break;
					}
				}
			}
			// Clears the press after every branch, including the early break, so a press is never
			// handled twice.
			keyAction = 0;
			requestRepaint();
			// Holds each frame to 80 ms from frameStart: work taking 30 ms leaves about 50 ms of
			// yielding.
			while (System.currentTimeMillis() - frameStart < 80L
					&& System.currentTimeMillis() >= frameStart)
			{
				Thread.yield();
			}
			frameStart = System.currentTimeMillis();
		}
		if (exiting)
		{
			// Ends the MIDlet once the loop has stopped on exiting.
			Midlet.instance.notifyDestroyed();
			return;
		}
		exiting = true;
	}

	private static void setMenu(String[] items)
	{
		// Replacing the list always moves the cursor back to the first row.
		menuItems = items;
		selectedIndex = 0;
	}

	/**
	 * Also puts the character back at the right end, already walking in state 1.
	 */
	private void showMainMenu()
	{
		System.gc();
		menuState = 1;
		setMenu(Midlet.MenuMain);
		spriteX = 235;
		characterSprite.setState(1, true);
	}

	private static void showGameMenu()
	{
		System.gc();
		menuState = 1;
		setMenu(Midlet.GameMenu);
	}

	/**
	 * The new value is written to NMSETTINGS so it survives a restart.
	 */
	private static void enableSound()
	{
		soundOn = true;
		Midlet.ReplayMusic();
		writeSoundSettings();
	}

	private static void disableSound()
	{
		Midlet.StopMusic();
		soundOn = false;
		writeSoundSettings();
	}

	/**
	 * Writes the label that matches soundOn into entry 2 of the main menu and entry 1 of the game
	 * menu. The key handling recognises these labels with equals.
	 */
	static void updateSoundLabel()
	{
		if (soundOn)
		{
			Midlet.MenuMain[2] = "\u0417\u0432\u0443\u043a \u0432\u043a\u043b\u044e\u0447\u0435\u043d";
			Midlet.GameMenu[1] = "\u0417\u0432\u0443\u043a \u0432\u043a\u043b\u044e\u0447\u0435\u043d";
		}
		else
		{
			Midlet.MenuMain[2] = "\u0417\u0432\u0443\u043a \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d";
			Midlet.GameMenu[1] = "\u0417\u0432\u0443\u043a \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d";
		}
	}

	private void startLevel(int mode, int level)
	{
		// Leaves the menu before the screen is built, so the next loop pass ticks the new screen.
		inMenu = false;
		Midlet.ReplayMusic();
		menuState = 10;
		if (mode == 0)
		{
			// Mode 0 opens the chosen level and any other mode opens the field game. No
			// drawScreen case matches menuState 10, so nothing of the menu is drawn while a screen
			// runs.
			currentScreen = new LevelScreen(this, level, !classicMode);
		}
		else
		{
			currentScreen = new GameScene(this);
		}
	}

	/**
	 * Resets the clip and fills a 240x380 rectangle from the current origin with the given colour.
	 */
	private static void clearScreen(Graphics graphics, int color)
	{
		graphics.setColor(color);
		graphics.setClip(0, 0, 240, 380);
		graphics.translate(0, 0);
		graphics.fillRect(0, 0, 240, 380);
	}

	/**
	 * Each call draws one of three things inside the offset area: the menu, the overlay menu or
	 * the current screen.
	 */
	protected final void paint(Graphics graphics)
	{
		if (painting)
		{
			return;
		}
		painting = true;
		if (paused)
		{
			painting = false;
			return;
		}
		currentGraphics = graphics;
		if (needFullRepaint)
		{
			clearScreen(graphics, 0xFFFFFF);
			needFullRepaint = false;
		}
		// All later drawing uses coordinates 0 to 239 by 0 to 319 inside the centred area.
		graphics.setClip(offsetX, offsetY, 240, 320);
		graphics.translate(offsetX, offsetY);
		if (inMenu)
		{
			drawScreen(graphics);
		}
		else if (currentScreen != null)
		{
			if (Screen.overlayActive)
			{
				drawScreen(graphics);
			}
			else
			{
				currentScreen.paint(graphics);
			}
		}
		// Cleared so that drawProgress can only draw during a paint.
		currentGraphics = null;
		painting = false;
	}

	public static void drawBackdrop(Graphics graphics)
	{
		// Anchor 3 is HCENTER|VCENTER, so the background is centred on the middle of the play
		// area.
		graphics.drawImage(backgroundImage, 120, 160, 3);
		LevelScreen.drawPanel(0, 0, 240, 320, true, graphics);
	}

	private void drawScreen(Graphics graphics)
	{
		switch (menuState)
		{
		case 0:
		{
			// With both images released, state 0 draws nothing.
			if (splashImage == null)
			{
				if (loadingImage == null)
				{
					return;
				}
				clearScreen(graphics, 0xFFFFFF);
				graphics.drawImage(loadingImage, 120, 160, 3);
			}
			else
			{
				clearScreen(graphics, 0xFFFFFF);
				// Anchor 17 (HCENTER|TOP) draws the splash below the centre point, and anchor 33
				// (HCENTER|BOTTOM) draws the overlay above it.
				graphics.drawImage(splashImage, 120, 160, 17);
				graphics.drawImage(splashOverlay, 120, 160, 33);
			}
			break;
		}
		case 1:
		case 2:
		{
			drawBackdrop(graphics);
			characterSprite.paint(graphics, spriteX, 315, !movingLeft, 40);
			// Shows at most seven rows around the selection. With 9 items and selection 1, first
			// -2 shifts last to 6 and first to 0. With selection 7, last 10 is past the end, so
			// the window becomes rows 2 to 8.
			int first = selectedIndex - 3;
			int last = selectedIndex + 3;
			if (first < 0)
			{
				last -= first;
				first = 0;
			}
			if (last > menuItems.length - 1)
			{
				first = menuItems.length - 1 - 6;
				if (first < 0)
				{
					first = 0;
				}
				last = menuItems.length - 1;
			}
			for (int i = first; i <= last; i++)
			{
				if (i == selectedIndex)
				{
					// The cursor sits 8 px below the top of its 15 px row, at x 47, left of the
					// text.
					cursorSprite.paint(graphics, 47, 135 + (i - first) * 15 + 7, true, 10);
				}
				drawText(graphics, menuItems[i], 50, 135 + (i - first) * 15 - 1, 20);
			}
			break;
		}
		case 3:
		case 4:
		case 5:
		case 6:
		{
			drawBackdrop(graphics);
			// Centres n lines, n-1 gaps of 15 plus one line height h, around y 210. The loop adds
			// 15 before each line, so the first line lands at 210 - (h+(n-1)*15)/2.
			int y = 210
					- (TextRenderer.getLineHeight(101) + (Midlet.Info[menuState - 3].length - 1)
							* 15)
					/ 2 - 15;
			for (int i = 0; i < Midlet.Info[menuState - 3].length; i++)
			{
				y += 15;
				drawText(graphics, Midlet.Info[menuState - 3][i], 120, y, 3);
			}
			break;
		}
		case 7:
		{
			drawBackdrop(graphics);
			TextRenderer.drawWrapped(graphics,
					"\u041f\u0435\u0440\u0435\u0434\u0440\u044f\u0433\u0430:", 120, 120, 165, 3,
					101);
			TextRenderer.drawWrapped(graphics,
					"4/6 - \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u0435 \u0432\u043f\u0440\u0430\u0432\u043e/\u0432\u043b\u0435\u0432\u043e",
					120, 150, 165, 3, 101);
			TextRenderer.drawWrapped(graphics,
					"2/8 - \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u0435 \u0432\u0432\u0435\u0440\u0445/\u0432\u043d\u0438\u0437",
					120, 180, 165, 3, 101);
			break;
		}
		case 8:
		{
			drawBackdrop(graphics);
			TextRenderer.drawWrapped(graphics,
					"\u041f\u0440\u0438\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043d\u0430 \u043f\u043e\u043b\u0435:",
					120, 120, 165, 3, 101);
			TextRenderer.drawWrapped(graphics,
					"4/6 - \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u0435 \u0432\u043f\u0440\u0430\u0432\u043e/\u0432\u043b\u0435\u0432\u043e",
					120, 150, 165, 3, 101);
			TextRenderer.drawWrapped(graphics,
					"2/8 - \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u0435 \u0432\u0432\u0435\u0440\u0445/\u0432\u043d\u0438\u0437",
					120, 180, 165, 3, 101);
			TextRenderer.drawWrapped(graphics,
					"1,3,7,9 - \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u0435 \u043f\u043e \u0434\u0438\u0430\u0433\u043e\u043d\u0430\u043b\u044f\u043c",
					120, 210, 165, 3, 101);
			break;
		}
		case 9:
		{
			drawBackdrop(graphics);
			TextRenderer.drawWrapped(graphics,
					"\u041f\u0440\u0438\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043d\u0430 \u043f\u043e\u043b\u0435:",
					120, 120, 165, 3, 101);
			// The six scores are drawn one per 15 px row, starting at y 149.
			for (int i = 0; i < scores.length; i++)
			{
				drawText(graphics, String.valueOf(scores[i]), 120, 150 + i * 15 - 1, 3);
			}
			break;
		}
		}
	}

	/**
	 * Draws only through currentGraphics, so it must run inside paint. The bar width is
	 * progress*133/100, so progress 50 gives 66 px; the strips on top are layered 2 px narrower.
	 */
	public final void drawProgress(int progress)
	{
		drawBackdrop(currentGraphics);
		currentGraphics.drawImage(progressBarImage, 120, 280, 3);
		currentGraphics.setColor(0x722B97);
		currentGraphics.fillRect(54, 275, progress * 133 / 100, 11);
		currentGraphics.setColor(0xCE34FF);
		currentGraphics.fillRect(55, 276, progress * 133 / 100 - 2, 9);
		currentGraphics.setColor(0xFF3EFF);
		currentGraphics.fillRect(55, 277, progress * 133 / 100 - 2, 7);
		currentGraphics.setColor(0xFFADFF);
		currentGraphics.fillRect(55, 279, progress * 133 / 100 - 2, 2);
		currentGraphics.setColor(0xFF68FF);
		currentGraphics.fillRect(55, 281, progress * 133 / 100 - 2, 2);
	}

	/**
	 * serviceRepaints returns only after the pending paint is done, so each loop frame is drawn
	 * before the wait starts.
	 */
	public final void requestRepaint()
	{
		repaint();
		serviceRepaints();
	}

	public static void drawText(Graphics graphics, String text, int x, int y, int anchor)
	{
		// All menu text wraps within 230 px using font style 101.
		TextRenderer.drawWrapped(graphics, text, x, y, 230, anchor, 101);
	}

	/**
	 * Any failure is swallowed, leaving the images not yet created as null. Only the character and
	 * cursor entries of the sprite file are loaded.
	 */
	private static void loadResources()
	{
		try
		{
			splashImage = Image.createImage("/240/l");
			splashOverlay = Image.createImage("/240/a");
			loadingImage = Image.createImage("/240/o");
			backgroundImage = Image.createImage("/240/m");
			curveImage = Image.createImage("/curve.png");
			progressBarImage = Image.createImage("/240/load");
			spriteSheets = loadSprites("/240/sp1", null, new int[] {
					LevelScreen.characterSheetIndex, LevelScreen.cursorSheetIndex });
			cursorSprite = new Effect(spriteSheets[LevelScreen.cursorSheetIndex], 0, 0);
			characterSprite = new Effect(spriteSheets[LevelScreen.characterSheetIndex], 0, 0);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * The resource is an int count, then count int byte lengths, then the image bytes in order.
	 * Only the indexes in selected are decoded; the rest are skipped by their length. Returns null
	 * on an IO error.
	 */
	public static final Image[] loadImageSet(byte[] selected, String name)
	{
		try
		{
			int loaded = 0;
			// Resources are opened through midletClass, the Midlet class.
			DataInputStream stream = new DataInputStream(midletClass.getResourceAsStream(name));
			int count = stream.readInt();
			int[] offsets = new int[count];
			Image[] images = new Image[count];
			boolean[] chosen = new boolean[count];
			for (int i = 0; i < selected.length; i++)
			{
				chosen[selected[i]] = true;
			}
			for (int i = 0; i < count; i++)
			{
				offsets[i] = stream.readInt();
			}
			for (int i = 0; i < count; i++)
			{
				if (!chosen[i])
				{
					stream.skip(offsets[i]);
				}
				else
				{
					byte[] data = new byte[offsets[i]];
					stream.readFully(data);
					images[i] = Image.createImage(data, 0, data.length);
					// Fills the first half of the progress bar: with 4 selected images, the second
					// one gives 2*100/4/2 = 25.
					GameScene.loadingProgress = ++loaded * 100 / selected.length / 2;
					GameCanvas.instance.requestRepaint();
				}
			}
			stream.close();
			System.gc();
			return images;
		}
		catch (IOException ex)
		{
			return null;
		}
	}

	/**
	 * Same table layout as loadImageSet, but each entry is a sprite read by readSprite. Entries
	 * already present in a passed-in array are not reloaded, and repeated indexes load once. On an
	 * IO error the array is returned as filled so far.
	 */
	public static final Animation[] loadSprites(String name, Animation[] animations,
			int[] indexes)
	{
		int loaded = 0;
		try
		{
			DataInputStream stream = new DataInputStream(midletClass.getResourceAsStream(name));
			int count = stream.readInt();
			if (animations == null)
			{
				animations = new Animation[count];
			}
			boolean[] chosen = new boolean[count];
			boolean allLoaded = true;
			for (int i = 0; i < indexes.length; i++)
			{
				int index = indexes[i];
				if (!chosen[index] && animations[index] == null)
				{
					chosen[index] = true;
					allLoaded = false;
				}
			}
			// When every requested entry is already loaded, the table is not read at all.
			if (!allLoaded)
			{
				int[] offsets = new int[count];
				for (int i = 0; i < count; i++)
				{
					offsets[i] = stream.readInt();
				}
				for (int i = 0; i < count; i++)
				{
					if (!chosen[i])
					{
						stream.skip(offsets[i]);
						continue;
					}
					loaded++;
					animations[i] = readSprite(stream);
					// Fills the second half of the bar: with 2 indexes, the first gives 50 +
					// 1*100/2/2 = 75.
					GameScene.loadingProgress = 50 + loaded * 100 / indexes.length / 2;
					GameCanvas.instance.requestRepaint();
				}
			}
			stream.close();
			return animations;
		}
		catch (IOException ex)
		{
			return animations;
		}
	}

	/**
	 * Reads shorts for the cell width and height and a byte count of animations. Then come that
	 * many int delays, and for each animation a byte frame count and frame numbers. Last is an int
	 * length and the sheet image bytes.
	 */
	private static Animation readSprite(DataInputStream stream) throws IOException
	{
		short width = stream.readShort();
		short height = stream.readShort();
		byte count = stream.readByte();
		Animation animation = new Animation(count);
		int[] delays = new int[count];
		for (int i = 0; i < count; i++)
		{
			delays[i] = stream.readInt();
		}
		byte[][] frameIndexes = new byte[count][];
		for (int i = 0; i < count; i++)
		{
			byte frameCount = stream.readByte();
			frameIndexes[i] = new byte[frameCount];
			for (int j = 0; j < frameCount; j++)
			{
				frameIndexes[i][j] = stream.readByte();
			}
		}
		byte[] data = new byte[stream.readInt()];
		stream.readFully(data);
		Image sheet = Image.createImage(data, 0, data.length);
		// The sheet is one row of cells, so a 200 px sheet with 40 px cells gives 5 frames.
		Image[] frames = new Image[sheet.getWidth() / width];
		for (int i = 0; i < frames.length; i++)
		{
			Image image = Image.createImage(width, height);
			// Drawing the sheet shifted left by i cells copies cell i into the blank image.
			image.getGraphics().drawImage(sheet, -(i * width), 0, 20);
			int[] pixels = new int[width * height];
			image.getRGB(pixels, 0, width, 0, 0, width, height);
			// pixels matching the top-left corner colour become transparent
			int corner = pixels[0];
			for (int j = 0; j < pixels.length; j++)
			{
				if (pixels[j] == corner)
				{
					pixels[j] = 0;
				}
			}
			// Built with alpha, so the zeroed pixels draw as fully transparent.
			Image cell = Image.createRGBImage(pixels, width, height, true);
			System.gc();
			frames[i] = cell;
		}
		for (int i = 0; i < count; i++)
		{
			Image[] sequence = new Image[frameIndexes[i].length];
			for (int j = 0; j < sequence.length; j++)
			{
				// Frame numbers index the cut cells, so the same cell can appear in several
				// animations.
				sequence[j] = frames[frameIndexes[i][j]];
			}
			animation.addFrames(sequence, delays[i]);
		}
		return animation;
	}

	public final void showNotify()
	{
		paused = false;
	}

	public final void hideNotify()
	{
		paused = true;
	}

	public final void keyPressed(int key)
	{
		keyAction = keyToAction(key);
		// keyAction keeps only the latest press, while keyState accumulates every held action.
		keyState |= keyAction;
	}

	public final void keyReleased(int key)
	{
		keyState &= ~keyToAction(key);
	}

	private int keyToAction(int key)
	{
		// Mapped game actions take priority over the raw key code checks below.
		switch (getGameAction(key))
		{
		case FIRE:
			return 64;
		case LEFT:
			return 8;
		case RIGHT:
			return 2;
		case UP:
			return 1;
		case DOWN:
			return 4;
		}
		// Unlisted keys give 0 and are ignored.
		switch (key)
		{
		// These raw codes map to 256, and the next three to 128; 128 opens the in-game overlay.
		case -22:
		case -7:
		case 22:
			return 256;
		case -21:
		case -6:
		case 21:
			return 128;
		case KEY_STAR:
			return 16;
		case KEY_POUND:
			return 32;
		case KEY_NUM1:
			return 512;
		case KEY_NUM2:
			return 1024;
		case KEY_NUM3:
			return 2048;
		case KEY_NUM4:
			return 4096;
		case KEY_NUM7:
			return 32768;
		case KEY_NUM8:
			return 65536;
		case KEY_NUM9:
			return 131072;
		case KEY_NUM0:
			return 262144;
		case KEY_NUM5:
			return 8192;
		case KEY_NUM6:
			return 16384;
		default:
			return 0;
		}
	}

	private static void initSoundDefaults()
	{
		// Defaults are written back at once, so the next start finds exactly one record.
		soundOn = true;
		try
		{
			writeSoundSettings();
		}
		catch (Exception ex)
		{
		}
	}

	private static void initTypeDefaults()
	{
		classicMode = false;
		levelCount = 1;
		try
		{
			writeTypeSettings();
		}
		catch (Exception ex)
		{
		}
	}

	private static void initScoreDefaults()
	{
		scores = new int[] { 0, 0, 0, 0, 0, 0 };
		try
		{
			writeScores();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Reads record 1, the only record the write method stores; any error falls back to writing
	 * defaults.
	 */
	private static void readSoundSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("NMSETTINGS", false);
			ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
			DataInputStream stream = new DataInputStream(bytes);
			soundOn = stream.readBoolean();
			stream.close();
			bytes.close();
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
			initSoundDefaults();
		}
	}

	private static void readTypeSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("NMTYPE1", false);
			ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
			DataInputStream stream = new DataInputStream(bytes);
			classicMode = stream.readBoolean();
			levelCount = stream.readInt();
			stream.close();
			bytes.close();
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
			initTypeDefaults();
		}
	}

	private static void readScores()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("NMTYPE2", false);
			ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
			DataInputStream stream = new DataInputStream(bytes);
			// Reads exactly as many ints as scores holds, six, matching what writeScores stores.
			for (int i = 0; i < scores.length; i++)
			{
				scores[i] = stream.readInt();
			}
			stream.close();
			bytes.close();
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
			initScoreDefaults();
		}
	}

	private static void writeSoundSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("NMSETTINGS", false);
			// A non-empty store is deleted and recreated, so the new record is the first in a
			// fresh store and gets id 1, which the reader expects.
			if (store.getNumRecords() > 0)
			{
				store.closeRecordStore();
				RecordStore.deleteRecordStore("NMSETTINGS");
				store = RecordStore.openRecordStore("NMSETTINGS", true);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bytes);
			stream.writeBoolean(soundOn);
			stream.flush();
			byte[] data = bytes.toByteArray();
			store.addRecord(data, 0, data.length);
			stream.close();
			bytes.close();
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}

	public static void writeTypeSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("NMTYPE1", false);
			if (store.getNumRecords() > 0)
			{
				store.closeRecordStore();
				RecordStore.deleteRecordStore("NMTYPE1");
				store = RecordStore.openRecordStore("NMTYPE1", true);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bytes);
			stream.writeBoolean(classicMode);
			stream.writeInt(levelCount);
			stream.flush();
			byte[] data = bytes.toByteArray();
			store.addRecord(data, 0, data.length);
			stream.close();
			bytes.close();
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}

	public static void writeScores()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("NMTYPE2", false);
			if (store.getNumRecords() > 0)
			{
				store.closeRecordStore();
				RecordStore.deleteRecordStore("NMTYPE2");
				store = RecordStore.openRecordStore("NMTYPE2", true);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bytes);
			for (int i = 0; i < scores.length; i++)
			{
				stream.writeInt(scores[i]);
			}
			stream.flush();
			byte[] data = bytes.toByteArray();
			store.addRecord(data, 0, data.length);
			stream.close();
			bytes.close();
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}
}
