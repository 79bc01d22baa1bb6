/*
 * Plays level mode through main menu entry 0 and the level list. The helpers read the current goal
 * by reflection, set the board's score under the pause menu, and wait for the goal's label to show
 * progress.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest extends PhoneTest
{
	private static LevelScreen level(int index) throws Exception
	{
		Phone.choose(0);
		Phone.choose(index);
		Field.turn();
		return (LevelScreen) GameCanvas.currentScreen;
	}

	private static Object goal(LevelScreen screen) throws Exception
	{
		return ((Object[]) Phone.get(screen, "goals"))[(Integer) Phone.get(screen, "goalIndex")];
	}

	private static void score(int score) throws Exception
	{
		Field.edit(b -> Field.scene().score = score);
	}

	private static void label(LevelScreen screen, String label) throws Exception
	{
		Phone.waitFor("the label " + label, () -> label.equals(Phone.get(goal(screen), "label")));
	}

	@Test
	public void theListShowsTheUnlockedLevelsAndBack() throws Exception
	{
		// With two levels unlocked, the list holds both plus back, and entry 2 returns to the main
		// menu.
		GameCanvas.levelCount = 2;
		Phone.choose(0);
		assertArrayEquals(new String[] { "Уровень 1", "Уровень 2", "Назад" },
				(String[]) Phone.get(GameCanvas.class, "menuItems"));
		Phone.choose(2);
		assertSame(Midlet.MenuMain, Phone.get(GameCanvas.class, "menuItems"));
		// levelCount is static and outlives the test, so it is put back to 1.
		GameCanvas.levelCount = 1;
	}

	@Test
	public void theFirstLevelIsWonGoalByGoalAndUnlocksTheNext() throws Exception
	{
		GameCanvas.levelCount = 1;
		LevelScreen screen = level(0);
		assertNotNull(Phone.get(screen, "banners"));
		assertEquals(0, Phone.get(screen, "bannerIndex"));
		score(20);
		Phone.waitFor("the second goal", () -> Phone.get(screen, "goalIndex").equals(1));
		label(screen, "18");
		// The goal's index field must move by under 1000 across a 1.5 s pause, so time spent
		// paused is not counted against the goal.
		Phone.press(Phone.SOFT_LEFT);
		int left = (Integer) Phone.get(goal(screen), "index");
		Thread.sleep(1500);
		Phone.press(Phone.FIRE);
		assertTrue(left - (Integer) Phone.get(goal(screen), "index") < 1000);
		Phone.waitFor("the level to be won", () -> GameCanvas.inMenu);
		assertEquals(2, GameCanvas.levelCount);
		// The unlock must be written to the record store and read back by a second JVM.
		assertTrue(Phone.restart().contains("levels=2"));
	}

	@Test
	public void tasksAreCountedTogetherOrInOrder() throws Exception
	{
		GameCanvas.levelCount = 3;
		LevelScreen screen = level(1);
		score(15);
		label(screen, "1/2");
		score(30);
		Phone.waitFor("the second goal", () -> Phone.get(screen, "goalIndex").equals(1));
		score(50);
		Phone.waitFor("the level to be won", () -> GameCanvas.inMenu);
		LevelScreen last = level(2);
		// The ordered tasks show 0/3 at first. A jump straight to 25 shows 2/3, since the 10 and
		// 25 targets are both met.
		label(last, "0/3");
		score(25);
		label(last, "2/3");
		score(40);
		Phone.waitFor("the second goal", () -> Phone.get(last, "goalIndex").equals(1));
		score(60);
		Phone.waitFor("the level to be won", () -> GameCanvas.inMenu);
		// Winning level 2 unlocks nothing, so levelCount stays 3.
		assertEquals(3, GameCanvas.levelCount);
	}

	@Test
	public void aFullFieldRestartsTheLevel() throws Exception
	{
		LevelScreen screen = level(0);
		Phone.press('9');
		assertEquals(0, Field.marks());
		score(20);
		Phone.waitFor("the second goal", () -> Phone.get(screen, "goalIndex").equals(1));
		GameScene board = screen.getBoard();
		Field.fillUp();
		Phone.press('5');
		// A full field replaces the board and sends the level back to its first goal and banner.
		assertNotSame(board, screen.getBoard());
		assertEquals(0, Phone.get(screen, "goalIndex"));
		assertEquals(0, Phone.get(screen, "bannerIndex"));
		Field.quit();
		// A level begun with classicMode set is expected to have no banners.
		GameCanvas.classicMode = true;
		assertNull(Phone.get(level(0), "banners"));
		GameCanvas.classicMode = false;
	}
}
