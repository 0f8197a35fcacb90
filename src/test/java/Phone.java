import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts GameMidlet in the emulator as the host does, presses its keys and reads its state. The
 * MIDlet's classes come from the emulator's class loader, so their members are reached by name.
 */
class Phone {
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT = -7;
	static final String GLYPHS = "0123456789+-ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜabcdefghijklmnopqrstuvwxyzäöüß:,.";

	final MIDlet midlet;

	/** Starts the game from target/classes with no saved games. */
	static Phone start() {
		return start("target/classes");
	}

	static Phone start(String classes) {
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		return new Phone(classes);
	}

	/** Starts the game from the given classes, keeping the saved games (file RMS under user.home). */
	Phone(String classes) {
		Headless.main(new String[] { "--rms", "file", "--appclasspath", classes, "GameMidlet" });
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	Displayable current() {
		return display().getCurrent();
	}

	/** Presses each key once the game waits for it. */
	void press(int... keys) {
		for (int key : keys) {
			idle();
			Object canvas = get("gameCanvas");
			set(canvas, "lastKey", -99);
			display().keyPressed(key);
			waitFor("key " + key, () -> (Integer) get(canvas, "lastKey") != -99);
			sleep(50);
		}
	}

	/** Waits until the game thread waits for a key. */
	void idle() {
		Thread t = (Thread) get("thread");
		waitFor("the game to wait for a key", () -> t.getState() == Thread.State.WAITING
				&& java.util.Arrays.toString(t.getStackTrace()).contains("awaitKey"));
	}

	/** Presses the keys, then waits until paragraph key is shown. */
	void go(int key, int... keys) {
		press(keys);
		waitFor("paragraph " + key, () -> (Short) get("lastSaveKey") == key);
		idle();
	}

	/** Starts a new game and shows paragraph 0. */
	static Phone paragraph0() {
		Phone p = start();
		p.go(0, FIRE);
		return p;
	}

	static void waitFor(String what, BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); sleep(20))
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	BufferedImage screen() {
		return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
				.getDisplayImage()).getImage();
	}

	/** The grey level of a screen pixel, 0 black to 255 white. */
	int pixel(int x, int y) {
		return screen().getRGB(x, y) & 0xff;
	}

	/** The lines of a ScriptBuffer as text: '>' an item's arrow, '#' a picture row. */
	String text(String buffer) {
		Object w = get(buffer);
		byte[] b = (byte[]) get(w, "buffer");
		short[] ends = (short[]) get(w, "lineEnds");
		StringBuilder s = new StringBuilder();
		for (int k = 0, from = 0; k < (Integer) get(w, "lineCount"); from = Math.abs(ends[k++])) {
			if (ends[k] < 0)
				s.append('#');
			for (int i = from; i < ends[k]; i++)
				s.append(b[i] < 0 ? ' ' : b[i] < 74 ? GLYPHS.charAt(b[i]) : '>');
			s.append('\n');
		}
		return s.toString();
	}

	byte variable(int i) {
		return ((byte[]) get("variables"))[i];
	}

	Object get(String path) {
		return get(midlet, path);
	}

	static Object get(Object o, String path) {
		try {
			for (String name : path.split("\\."))
				o = field(o.getClass(), name).get(o);
			return o;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			field(o.getClass(), name).set(o, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static Field field(Class<?> c, String name) throws NoSuchFieldException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Calls a method of the MIDlet or of an object of its. */
	static Object call(Object o, String name, Object... args) {
		try {
			for (Method m : o.getClass().getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(o, args);
				}
			throw new NoSuchMethodException(name);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
