import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test harness: starts the game the way MicroEmulator does (one MIDlet a JVM), presses keys as a
 * person does and reads the game's state by reflection, since its classes belong to the MIDlet's
 * class loader.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;
    static MIDlet midlet;

    /** Starts the game once and waits for its canvas. */
    static Object start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "Torino"});
            started(null);
        }
        return canvas();
    }

    /** Starts the MIDlet anew in the same emulator, as a person does after leaving it; the record stores stay. */
    static Object restart() throws Exception {
        Method instance = Common.class.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        ((Common) instance.invoke(null)).initMIDlet(true);
        return started(midlet);
    }

    /** Waits for a game other than the old one to show its canvas. */
    private static Object started(MIDlet old) throws Exception {
        waitUntil("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != old
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Torino"));
        midlet = MIDletBridge.getCurrentMIDlet();
        waitUntil("the canvas is shown", () -> display().getCurrent() != null && get(canvas(), "screen") != null);
        return canvas();
    }

    /** Starts the game and passes the splash pictures and the title to the main menu. */
    static Object toMenu() throws Exception {
        Object canvas = start();
        press(FIRE, FIRE, FIRE, FIRE);
        waitUntil("the main menu", () -> screen() == 0);
        return canvas;
    }

    /** The game's state, GameCanvas.state. */
    static Object state() {
        return get(canvas(), "state");
    }

    static String text(int entry) throws Exception {
        return (String) call(canvas(), "getString", entry);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Object canvas() {
        return display().getCurrent();
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** Presses and releases each key in turn and waits until the game has handled it. */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
            CountDownLatch handled = new CountDownLatch(1);
            display().getDisplay().callSerially(handled::countDown);
            if (!handled.await(10, TimeUnit.SECONDS)) throw new AssertionError("key " + key + " not handled");
        }
    }

    /** The screen HighScoreScreen shows, or -1 while another panel is current. */
    static int screen() {
        Object panel = get(canvas(), "screen");
        return panel != null && panel.getClass().getName().equals("HighScoreScreen") ? (Integer) get(panel, "currentScreen") : -1;
    }

    static String panel() {
        Object panel = get(canvas(), "screen");
        return panel == null ? null : panel.getClass().getName();
    }

    /** Reads a field, or a dotted path of fields, from an object of the game. */
    static Object get(Object target, String path) {
        for (String name : path.split("\\.")) {
            if (target == null) return null;
            try {
                target = field(target.getClass(), name).get(target);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        return target;
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /** Calls a method, found by name and argument count through the superclasses. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Builds an object of one of the game's classes. */
    static Object create(String className, Object... args) throws Exception {
        Class<?> c = midlet.getClass().getClassLoader().loadClass(className);
        for (java.lang.reflect.Constructor<?> k : c.getDeclaredConstructors()) {
            if (k.getParameterTypes().length == args.length) {
                k.setAccessible(true);
                return k.newInstance(args);
            }
        }
        throw new AssertionError("no constructor of " + className);
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting until " + what);
            Thread.sleep(20);
        }
    }
}
