package app;

/**
 * The field game's board, read and set up through the pause menu, so the game thread does not
 * touch it meanwhile.
 */
final class Field
{
	static GameScene scene()
	{
		Screen screen = GameCanvas.currentScreen;
		return screen instanceof LevelScreen ? ((LevelScreen) screen).getBoard() : (GameScene) screen;
	}

	static int state() throws Exception
	{
		return (Integer) Phone.get(GameScene.class, "state");
	}

	static Actor[][] board() throws Exception
	{
		return (Actor[][]) Phone.get(scene(), "board");
	}

	static TimedSprite player() throws Exception
	{
		return (TimedSprite) Phone.get(scene(), "player");
	}

	/** Waits for the player's turn. */
	static void turn() throws Exception
	{
		Phone.waitFor("the player's turn", () -> scene() != null && state() == 2);
	}

	interface Edit
	{
		void run(Actor[][] board) throws Exception;
	}

	static void edit(Edit edit) throws Exception
	{
		Phone.press(Phone.SOFT_LEFT);
		edit.run(board());
		Phone.press(Phone.FIRE);
	}

	/** Empties every cell but the player's. */
	static void clear(Actor[][] board)
	{
		for (int i = 0; i < 6; i++)
		{
			for (int j = 0; j < 6; j++)
			{
				if (!(board[i][j].next instanceof TimedSprite))
				{
					board[i][j].next = null;
				}
			}
		}
	}

	/** Puts a creature that has already landed on a cell; kind 0 plain, 1 blast, 2 bonus. */
	static FlyingItem creature(Actor[][] board, int i, int j, int kind)
	{
		FlyingItem creature = new FlyingItem(i, j, kind, false);
		creature.pixel[0] = 92 + 36 * i;
		creature.pixel[1] = 12 + 36 * j;
		board[i][j].attach(creature);
		return creature;
	}

	static int marks() throws Exception
	{
		int marks = 0;
		for (Actor[] row : board())
		{
			for (Actor cell : row)
			{
				marks += cell.marked ? 1 : 0;
			}
		}
		return marks;
	}

	static int creatures() throws Exception
	{
		int count = 0;
		for (Actor[] row : board())
		{
			for (Actor cell : row)
			{
				count += cell.next instanceof FlyingItem ? 1 : 0;
			}
		}
		return count;
	}

	/** Leaves a running screen for the main menu through the pause menu. */
	static void quit() throws Exception
	{
		if (!Screen.overlayActive)
		{
			Phone.press(Phone.SOFT_LEFT);
		}
		Phone.choose(3);
		Phone.waitFor("the main menu", () -> GameCanvas.inMenu);
	}

	/**
	 * Fills the field with plain creatures but for three cells and walks one step right: the
	 * round that follows fills it, and the spiral clears it.
	 */
	static void fillUp() throws Exception
	{
		edit(b -> {
			clear(b);
			for (int i = 0; i < 6; i++)
			{
				for (int j = 0; j < 6; j++)
				{
					if (b[i][j].next == null && !(i == 5 && j >= 3))
					{
						creature(b, i, j, 0);
					}
				}
			}
		});
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the spiral to end", () -> state() == 6 && scene().moveCounter == 0);
	}
}
