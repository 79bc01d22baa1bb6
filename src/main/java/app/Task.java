package app;

import unnamed.Condition;

/**
 * A level task: done once its condition is met while LevelScreen has it registered.
 */
public final class Task
{
	private Condition condition;

	private boolean done;

	public Task(Condition condition)
	{
		this.condition = condition;
	}

	/**
	 * LevelScreen calls this each update for every registered task.
	 */
	public final void check(int score)
	{
		if (condition.isMet(score))
		{
			done = true;
		}
	}

	public final boolean isDone()
	{
		return done;
	}

	public final void reset()
	{
		done = false;
	}
}
