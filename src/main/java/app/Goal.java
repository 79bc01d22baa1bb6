/*
 * Holds one level objective, and type picks how it is met: 0 counts down milliseconds, 1 waits for
 * a Condition on the board score, 2 waits for all tasks at once and 3 gives out tasks one by one.
 * begin shows the banner and registers the condition or the tasks with the LevelScreen. isComplete
 * is then polled each frame and refreshes label, which paint centres at (120, 10). reset makes the
 * goal ready to run again.
 */
package app;

import javax.microedition.lcdui.Graphics;
import unnamed.Condition;

public final class Goal {
	
	private byte type;
	private int initialCount;
	private int index;
	private long elapsed;
	private Task[] tasks;
	private MessageBanner banner;
	private Condition condition;
	private String label;
	
	public Goal(int time, MessageBanner banner)
	{
		type = 0;
		initialCount = time;
		index = initialCount;
		this.banner = banner;
	}

	public Goal(Condition condition, MessageBanner banner)
	{
		type = 1;
		this.condition = condition;
		this.banner = banner;
	}

	/**
	 * This constructor sets no initialCount, so for kind 3 the index goes back to 0 on reset. A
	 * kind outside 0 to 3 makes isComplete throw IllegalArgumentException.
	 */
	public Goal(byte kind, Task[] tasks, MessageBanner banner)
	{
		type = kind;
		this.tasks = tasks;
		index = 0;
		this.banner = banner;
	}

	public final void begin(LevelScreen levelScreen) {
		levelScreen.showBanners(new MessageBanner[] { banner });
		switch (type) {
		case 1:
			levelScreen.activeCondition = condition;
			break;
			
		case 2:
			for (int i = 0; i < tasks.length; i++) {
				levelScreen.addTask(tasks[i]);
			}
			break;
			
		case 3:
			levelScreen.addTask(tasks[index]);
			break;
		}
		// Marks the start time; type 0 then adds each frame delta to it.
		elapsed = System.currentTimeMillis();
	}

	public final boolean isComplete(LevelScreen levelScreen) {
		switch (type) {		
		case 0:
			// The frame delta updates both the countdown and elapsed.
			long delta = levelScreen.getDeltaTime();
			index -= delta;
			elapsed += delta;
			// The label shows whole seconds left; e.g. 4500 ms left gives "4".
			label = String.valueOf(index / 1000);
			return index <= 0;
			
		case 1:
			if (condition.isMet(levelScreen.getBoard().getScore())) {
				levelScreen.activeCondition = null;
				return true;
			}
			return false;
			
		case 2:
			int completed = 0;
			for (int i = 0; i < tasks.length; i++) {
				if (tasks[i].isDone()) {
					++completed;
				}
			}
			label = completed + "/" + tasks.length;
			return completed == tasks.length;
			
		case 3:
			// Only the current task is checked. When it is done the index moves on and the next
			// task is registered, until every task is done.
			if (tasks[index].isDone()) {
				index++;
				if (index == tasks.length) {
					return true;
				}
				levelScreen.addTask(tasks[index]);
			}
			label = index + "/" + tasks.length;
			return false;
		}
		throw new IllegalArgumentException();
	}

	public final void reset() {
		banner.reset();		
		switch (type) {
		default:
			break;
		case 0:
			index = initialCount;
			break;
		// There is no break here, so type 3 also resets every task, as type 2 does.
		case 3:
			index = initialCount;
		case 2:
			for (int i = 0; i < tasks.length; i++) {
				tasks[i].reset();
			}
			break;
		}
	}

	public final void paint(Graphics graphics) {
		if (label != null) {
			TextRenderer.drawText(graphics, label, 120, 10, 3);
		}
	}
}
