/*
 * Plays the field game in the emulator. Each test picks main menu entry 1, waits for the player's
 * turn, rearranges cells through Field.edit under the pause menu, presses keys, and reads board,
 * score and state by reflection.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FieldGameTest extends PhoneTest
{
	private static void play() throws Exception
	{
		Phone.choose(1);
		Field.turn();
	}

	@Test
	public void tenCreaturesFlyInAfterTheLoadingBar() throws Exception
	{
		// The Midlet class from Phone.inPiecesMidlet gets resource streams that hand out at most
		// 100 bytes a read.
		Phone.set(GameCanvas.class, "midletClass", Phone.inPiecesMidlet());
		play();
		assertEquals(100, GameScene.loadingProgress);
		assertEquals(10, Field.creatures());
		GameScene scene = Field.scene();
		// Once the next cart arrives, every occupied cell's sprite must sit at 92 + 36 × column
		// and 12 + 36 × row; for example, cell (1, 0) sits at (128, 12).
		Phone.waitFor("the next cart to drive in",
				() -> Phone.get(scene, "cartIndex").equals(1) && Phone.get(scene, "phase").equals(0));
		for (Actor[] row : Field.board())
		{
			for (Actor cell : row)
			{
				if (cell.next != null)
				{
					assertEquals(92 + 36 * cell.cell[0], cell.next.pixel[0]);
					assertEquals(12 + 36 * cell.cell[1], cell.next.pixel[1]);
				}
			}
		}
	}

	@Test
	public void keysMarkAStraightPathFromThePlayer() throws Exception
	{
		play();
		Field.edit(b -> {
			Field.clear(b);
			Phone.set(Field.creature(b, 1, 0, 0), "roundsLeft", 0);
		});
		Phone.press('8');
		Phone.press('5');
		Phone.press('0');
		assertEquals(0, Field.marks());
		assertEquals(2, Field.state());
		// Four presses right mark only three cells, so a path holds at most three steps.
		for (int i = 0; i < 4; i++)
		{
			Phone.press(Phone.RIGHT);
		}
		Actor[][] board = Field.board();
		assertTrue(board[0][1].marked && board[0][2].marked && board[0][3].marked);
		assertEquals(3, Field.marks());
		Phone.press(Phone.LEFT);
		assertFalse(board[0][3].marked);
		Phone.press(Phone.UP);
		Phone.press('6');
		assertTrue(board[0][3].marked);
		// A diagonal from the player replaces the straight path with a single marked cell, and '7'
		// afterwards leaves one mark.
		Phone.press('9');
		assertTrue(board[1][1].marked);
		assertEquals(1, Field.marks());
		Phone.press('7');
		assertEquals(1, Field.marks());
	}

	@Test
	public void theWalkEatsCreaturesAndTheBonusGivesTwoMoreSteps() throws Exception
	{
		play();
		Field.edit(b -> {
			Field.clear(b);
			Field.creature(b, 0, 1, 0);
			Field.creature(b, 0, 2, 2);
		});
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press('5');
		Phone.waitFor("the walk", () -> Field.state() != 3);
		assertEquals(7 + 12, Field.scene().score);
		TimedSprite player = Field.player();
		assertEquals(0, player.cell[0]);
		assertEquals(2, player.cell[1]);
		assertNull(Field.board()[0][0].next);
		// With the bonus, six presses down mark five cells: three plus the two bonus steps.
		Field.turn();
		assertEquals(2, player.bonusSteps);
		assertEquals(4, player.bonusRounds);
		Field.edit(Field::clear);
		for (int i = 0; i < 6; i++)
		{
			Phone.press(Phone.DOWN);
		}
		assertEquals(5, Field.marks());
	}

	@Test
	public void theBlastClearsThePlayersRowAndColumn() throws Exception
	{
		play();
		FlyingItem[] kept = new FlyingItem[3];
		Field.edit(b -> {
			Field.clear(b);
			// The player eats the blast at (0, 1). The creatures at (3, 1) and (0, 4) share its
			// column or row and must be gone, while the one at (2, 2) shares neither and stays.
			Field.creature(b, 0, 1, 1);
			kept[0] = Field.creature(b, 3, 1, 0);
			kept[1] = Field.creature(b, 0, 4, 0);
			kept[2] = Field.creature(b, 2, 2, 0);
		});
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Field.turn();
		Actor[][] board = Field.board();
		assertEquals(12, Field.scene().score);
		assertNotSame(kept[0], board[3][1].next);
		assertNotSame(kept[1], board[0][4].next);
		assertSame(kept[2], board[2][2].next);
	}

	@Test
	public void eachRoundBringsThreeCreaturesAndAgesTheOthers() throws Exception
	{
		play();
		FlyingItem[] creatures = new FlyingItem[2];
		Field.edit(b -> {
			Field.clear(b);
			// roundsLeft -1 makes the (5, 5) creature leave on the next round; the other ages to
			// 4. Three newcomers give 1 + 3.
			creatures[0] = Field.creature(b, 4, 4, 0);
			creatures[1] = Field.creature(b, 5, 5, 0);
			Phone.set(creatures[1], "roundsLeft", -1);
		});
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Field.turn();
		Actor[][] board = Field.board();
		assertEquals(4, creatures[0].getChildValue(1));
		assertNotSame(creatures[1], board[5][5].next);
		assertEquals(1 + 3, Field.creatures());
		assertEquals(1, Field.scene().roundCount);
	}

	@Test
	public void aFullFieldEndsTheGameAndKeepsTheScore() throws Exception
	{
		play();
		// fillUp ends the game with the field cleared and the player kept. The best score 7 must
		// be stored and still read back by a new JVM.
		Field.fillUp();
		assertEquals(0, Field.creatures());
		assertNotNull(Field.player());
		assertEquals(7, GameCanvas.scores[0]);
		Phone.press('5');
		Phone.waitFor("the main menu", () -> GameCanvas.inMenu);
		Phone.choose(4);
		assertEquals(9, Phone.get(GameCanvas.class, "menuState"));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.restart().endsWith("best=7"));
	}
}
