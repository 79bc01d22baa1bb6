package app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless mode as the phone starts it, presses its keys and
 * reads its state. Its record stores are files in a home of its own, so a second start (restart)
 * in another JVM reads them back.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;

	static void start() throws Exception
	{
		if (System.getProperty("phone.home") == null)
		{
			System.setProperty("phone.home", Files.createTempDirectory(new File("target").toPath(), "phone").toString());
		}
		System.setProperty("user.home", System.getProperty("phone.home"));
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "app.Midlet" });
		waitFor("the main menu", () -> Midlet.instance != null && get(GameCanvas.class, "menuState").equals(1));
	}

	/** Starts the game again in another JVM on the same record stores; returns what it printed. */
	static String restart() throws Exception
	{
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Dphone.home=" + System.getProperty("phone.home"), "-cp",
				System.getProperty("java.class.path"), Phone.class.getName()).redirectErrorStream(true).start();
		StringBuilder out = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		for (String line; (line = reader.readLine()) != null;)
		{
			if (line.startsWith("state "))
			{
				out.append(line.substring(6));
			}
		}
		process.waitFor();
		return out.toString();
	}

	public static void main(String[] args) throws Exception
	{
		start();
		System.out.println("state sound=" + GameCanvas.soundOn + " label=" + Midlet.MenuMain[2] + " levels="
				+ GameCanvas.levelCount + " best=" + GameCanvas.scores[0]);
		System.exit(0);
	}

	/** Hands out at most 100 bytes a read, as a phone's resource stream may. */
	static InputStream inPieces(InputStream in)
	{
		return new FilterInputStream(in)
		{
			public int read(byte[] data, int offset, int length) throws IOException
			{
				return super.read(data, offset, Math.min(length, 100));
			}
		};
	}

	/** The Midlet class again, from a loader whose resources come through inPieces. */
	static Class inPiecesMidlet() throws Exception
	{
		byte[] code = Files.readAllBytes(new File(Midlet.class.getResource("Midlet.class").toURI()).toPath());
		return new ClassLoader(Phone.class.getClassLoader())
		{
			protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException
			{
				return name.equals("app.Midlet") ? defineClass(name, code, 0, code.length) : super.loadClass(name, resolve);
			}

			public InputStream getResourceAsStream(String name)
			{
				return inPieces(super.getResourceAsStream(name));
			}
		}.loadClass("app.Midlet");
	}

	static GameCanvas canvas()
	{
		return (GameCanvas) Display.getDisplay(Midlet.instance).getCurrent();
	}

	/**
	 * Presses and releases a key, then lets the game thread act on it. The press comes a while
	 * after a frame has started, once that frame has read and cleared the last one.
	 */
	static void press(int key) throws Exception
	{
		frames(1);
		Thread.sleep(30);
		canvas().keyPressed(key);
		canvas().keyReleased(key);
		frames(2);
	}

	static void frames(int count) throws Exception
	{
		for (int i = 0; i < count; i++)
		{
			long frame = GameCanvas.lastFrameTime;
			waitFor("a frame", () -> GameCanvas.lastFrameTime != frame);
		}
	}

	/** Picks a main menu entry by moving the cursor from the top. */
	static void choose(int index) throws Exception
	{
		while (!get(GameCanvas.class, "selectedIndex").equals(index))
		{
			press(DOWN);
		}
		press(FIRE);
	}

	interface Check
	{
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (!check.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	static Object get(Object owner, String name) throws Exception
	{
		Class type = owner instanceof Class ? (Class) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner instanceof Class ? null : owner);
	}

	static void set(Object owner, String name, Object value) throws Exception
	{
		Class type = owner instanceof Class ? (Class) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner instanceof Class ? null : owner, value);
	}
}
