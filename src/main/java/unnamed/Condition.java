package unnamed;

/**
 * A level condition: a score target, met once the score has reached it.
 */
public final class Condition
{
	private int target;

	public Condition(int target)
	{
		this.target = target;
	}

	public final boolean isMet(int score)
	{
		return score >= target;
	}
}
