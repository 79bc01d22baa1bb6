package app;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that the game thread runs in place of the menus: each frame GameCanvas calls tick and
 * update, and paint when no pause menu covers it.
 */
public abstract class Screen
{
	/**
	 * The pause menu is showing over the screen.
	 */
	public static boolean overlayActive;

	public static boolean returnToMenu;

	protected GameCanvas canvas;

	public boolean complete;

	public boolean paused;

	public Screen(GameCanvas canvas)
	{
		this.canvas = canvas;
		overlayActive = false;
		returnToMenu = false;
	}

	public final void setOverlayActive(boolean active)
	{
		overlayActive = active;
		setPaused(active);
	}

	public final void tick()
	{
		handleInput();
		if (complete)
		{
			returnToMenu = true;
		}
	}

	public abstract void update();

	public abstract void paint(Graphics graphics);

	public abstract void handleInput();

	public abstract void setPaused(boolean paused);
}
