package app;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts. It shows the GameCanvas and runs its thread, and holds the menu
 * texts, the random source and the background music.
 */
public final class Midlet extends MIDlet
{
	public static Midlet instance;

	private static Random random = new Random();

	private static Player music;

	/**
	 * GameCanvas.run reads the entries in this order; entry 2 is the sound label that Init sets.
	 */
	public static String[] MenuMain = { "Передряга", "Приключение на поле", null, "Управление",
			"Рекорды", "Об игре", "Выход" };

	public static String[] GameMenu = { "Продолжить", null, "Управление", "Главное меню" };

	/**
	 * The about pages that menu states 3 to 6 show.
	 */
	public static String[][] Info = {
			{ "Приключение на поле", "и Передряга -", "игры про героя,", "который ест существ." },
			{ "Отметь путь до трёх", "клеток и нажми 5:", "герой съест всё", "на пути. Очки - 1,5",
					"за каждый раунд", "жизни существа." },
			{ "Каждый раунд", "приходят три существа.", "Особые взрывают ряд", "и столбец или дают",
					"два шага на 5 раундов.", "Полное поле - конец." },
			{ "Стрелки, 2/4/6/8", "и 1/3/7/9 - путь,", "5 - идти,", "# - пауза." } };

	protected void startApp()
	{
		if (instance != this)
		{
			instance = this;
			GameCanvas canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		StopMusic();
	}

	public static void Init()
	{
		random.setSeed(System.currentTimeMillis());
		GameCanvas.updateSoundLabel();
	}

	/**
	 * Never negative, so callers can take it modulo a count.
	 */
	public static int nextInt()
	{
		return random.nextInt() >>> 1;
	}

	public static void ReplayMusic()
	{
		StopMusic();
		if (GameCanvas.soundOn)
		{
			try
			{
				music = Manager.createPlayer(instance.getClass().getResourceAsStream("/music.mid"),
						"audio/midi");
				music.setLoopCount(-1);
				music.start();
			}
			catch (Exception ex)
			{
			}
		}
	}

	public static void StopMusic()
	{
		try
		{
			if (music != null)
			{
				music.close();
			}
		}
		catch (Exception ex)
		{
		}
		music = null;
	}
}
