/*
 * Runs one level as a Screen around a GameScene board: the constructor picks a goal list by level
 * number, and restart builds a fresh board, resets every goal and begins the first. Each update
 * measures the frame's elapsed time and advances the board and the current banner. It then checks
 * the registered tasks against the board's score and asks the current goal whether it is complete,
 * moving to the next goal or, after the last, unlocking the next level and setting complete.
 * addTask and showBanners fill the task list and banner set that update works through.
 */
package app;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Condition;

/**
 * Level mode: the field game is the board, and the level's goals are met one after another. The
 * last goal wins the level and unlocks the next.
 */
public final class LevelScreen extends Screen
{
	/**
	 * Entries of /240/sp1 for the menu character and cursor; the field game reads neither.
	 */
	public static final int characterSheetIndex = 0;

	public static final int cursorSheetIndex = 1;

	private static final int LEVELS = 3;

	public Condition activeCondition;

	private GameScene board;

	private int level;

	/**
	 * When false, showBanners stores null, so update and paint skip banners entirely.
	 */
	private boolean bannersOn;

	private Image portrait;

	private Goal[] goals;

	private int goalIndex;

	/**
	 * Cleared by beginGoal, so only tasks added for the current goal are checked.
	 */
	private Vector tasks = new Vector();

	private MessageBanner[] banners;

	private int bannerIndex;

	private long lastTime;

	private long deltaTime;

	public LevelScreen(GameCanvas gameCanvas, int level, boolean showBanners)
	{
		super(gameCanvas);
		this.level = level;
		bannersOn = showBanners;
		try
		{
			portrait = Image.createImage("/240/face");
		}
		catch (Exception ex)
		{
		}
		// Levels 0 and 1 have their own goals; any other level number gets the default set.
		switch (level)
		{
		case 0:
			goals = new Goal[] { new Goal(new Condition(20), banner("Набери 20 очков.")),
					new Goal(20000, banner("Продержись 20 секунд.")) };
			break;
		case 1:
			goals = new Goal[] {
					new Goal((byte) 2, new Task[] { new Task(new Condition(15)),
							new Task(new Condition(30)) }, banner("Выполни оба задания: 15 и 30 очков.")),
					new Goal(new Condition(50), banner("Набери 50 очков.")) };
			break;
		default:
			goals = new Goal[] {
					new Goal((byte) 3, new Task[] { new Task(new Condition(10)),
							new Task(new Condition(25)), new Task(new Condition(40)) },
							banner("Набери по порядку 10, 25 и 40 очков.")),
					new Goal(new Condition(60), banner("Набери 60 очков.")) };
			break;
		}
		// Must follow the switch, since restart resets each goal and begins goal 0.
		restart();
	}

	private MessageBanner banner(String text)
	{
		return new MessageBanner(text, portrait, 4000, false);
	}

	/**
	 * Starts the level over on a new board, from its first goal.
	 */
	private void restart()
	{
		board = new GameScene(canvas);
		for (int i = 0; i < goals.length; i++)
		{
			goals[i].reset();
		}
		// Without this, the first delta after a restart would cover all the time since the last
		// update.
		lastTime = GameCanvas.lastFrameTime;
		beginGoal(0);
	}

	private void beginGoal(int index)
	{
		goalIndex = index;
		tasks.removeAllElements();
		goals[index].begin(this);
	}

	public final void update()
	{
		// For example, lastTime 1000 and lastFrameTime 1033 give a delta of 33 ms.
		deltaTime = GameCanvas.lastFrameTime - lastTime;
		lastTime = GameCanvas.lastFrameTime;
		board.update();
		if (banners != null && bannerIndex < banners.length)
		{
			banners[bannerIndex].tick(deltaTime);
			if (banners[bannerIndex].isFinished())
			{
				bannerIndex++;
			}
		}
		// Task.check only ever sets done, so a task stays done even if the score later falls.
		for (int i = 0; i < tasks.size(); i++)
		{
			((Task) tasks.elementAt(i)).check(board.getScore());
		}
		if (!complete && goals[goalIndex].isComplete(this))
		{
			if (goalIndex + 1 < goals.length)
			{
				beginGoal(goalIndex + 1);
			}
			else
			{
				// Winning level 0 with levelCount 1 passes 1 < 2 and 1 < 3, so levelCount becomes
				// 2 and is written. Winning level 2 fails 3 < 3. Replaying level 0 with levelCount
				// 3 fails 3 < 2, so nothing is written.
				if (GameCanvas.levelCount < level + 2 && level + 1 < LEVELS)
				{
					GameCanvas.levelCount = level + 2;
					GameCanvas.writeTypeSettings();
				}
				complete = true;
			}
		}
	}

	public final void paint(Graphics graphics)
	{
		board.paint(graphics);
		goals[goalIndex].paint(graphics);
		if (banners != null && bannerIndex < banners.length)
		{
			banners[bannerIndex].paint(graphics);
		}
	}

	public final void handleInput()
	{
		switch (GameCanvas.keyAction)
		{
		case 512:
		case 2048:
		case 32768:
		case 131072:
			// The diagonals are the field game's alone.
			return;
		}
		board.handleInput();
		// A finished board starts the level over from goal 0 rather than ending the screen,
		// because this screen's complete is left false.
		if (board.complete)
		{
			restart();
		}
	}

	public final void setPaused(boolean paused)
	{
		this.paused = paused;
		board.setPaused(paused);
		// Time spent in the pause menu is not counted.
		lastTime = GameCanvas.lastFrameTime;
	}

	public final void showBanners(MessageBanner[] banners)
	{
		this.banners = bannersOn ? banners : null;
		bannerIndex = 0;
	}

	public final void addTask(Task task)
	{
		tasks.addElement(task);
	}

	public final long getDeltaTime()
	{
		return deltaTime;
	}

	public final GameScene getBoard()
	{
		return board;
	}

	/**
	 * A panel with rounded corners cut from GameCanvas.curveImage; frameOnly leaves the inside
	 * unfilled, so what was drawn under it shows through.
	 */
	public static void drawPanel(int x, int y, int width, int height, boolean frameOnly,
			Graphics graphics)
	{
		Image corner = GameCanvas.curveImage;
		int size = corner.getWidth();
		if (!frameOnly)
		{
			// The two overlapping rectangles form a cross that leaves out the corner squares. For
			// width 100 and size 8, the first spans x+8 to x+91 at full height, and the second
			// spans the full width from y+8 to y+height-9.
			graphics.setColor(0xFFF4D0);
			graphics.fillRect(x + size, y, width - 2 * size, height);
			graphics.fillRect(x, y + size, width, height - 2 * size);
		}
		graphics.setColor(0x6B3A10);
		graphics.drawLine(x + size, y, x + width - size - 1, y);
		graphics.drawLine(x + size, y + height - 1, x + width - size - 1, y + height - 1);
		graphics.drawLine(x, y + size, x, y + height - size - 1);
		graphics.drawLine(x + width - 1, y + size, x + width - 1, y + height - size - 1);
		// Anchor 20 is TOP|LEFT; mirroring and rotating one corner image fits it to all four
		// corners.
		graphics.drawRegion(corner, 0, 0, size, size, Sprite.TRANS_NONE, x, y, 20);
		graphics.drawRegion(corner, 0, 0, size, size, Sprite.TRANS_MIRROR, x + width - size, y, 20);
		graphics.drawRegion(corner, 0, 0, size, size, Sprite.TRANS_MIRROR_ROT180, x,
				y + height - size, 20);
		graphics.drawRegion(corner, 0, 0, size, size, Sprite.TRANS_ROT180, x + width - size,
				y + height - size, 20);
	}
}
