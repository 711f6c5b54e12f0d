import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts KART5 headless in MicroEmulator, through its MIDlet class loader as the start command does,
 * and reaches the running game's classes by reflection (they live in that loader, not the test's).
 * Each test class runs in a JVM of its own (see pom.xml), so each one boots a fresh game.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static ClassLoader loader;
    static Object canvas;

    static void boot() throws Exception {
        Headless.main(new String[] {"--appclasspath", "target/classes", "--resizableDevice", "360", "360", "KART5"});
        long end = System.currentTimeMillis() + 20000;
        while (canvas == null && System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                loader = midlet.getClass().getClassLoader();
                canvas = get("KART5", "gameCanvas");
            }
            Thread.sleep(100);
        }
        if (canvas == null) {
            throw new AssertionError("the game did not start");
        }
    }

    /** Boots, answers the sound prompt with off and waits for the main menu and its hero. */
    static void bootToMenu() throws Exception {
        boot();
        if (!waitState(2, 20000)) {
            throw new AssertionError("no logo");
        }
        press(RIGHT_SOFT);
        if (!waitState(12, 40000)) {
            throw new AssertionError("no main menu");
        }
        Thread.sleep(2000);
    }

    /** Steps the menu whose choice is menuChoices[index] down to value and confirms it. */
    static void choose(int index, int value) throws Exception {
        while (((byte[]) get("GameCanvas", "menuChoices"))[index] != value) {
            press(DOWN);
        }
        press(OK);
    }

    /** In a yes/no box (menuChoices[13] or [9]), moves to yes and confirms. */
    static void yes(int index) throws Exception {
        if (((byte[]) get("GameCanvas", "menuChoices"))[index] != 1) {
            press(LEFT);
        }
        press(OK);
    }

    /** From the main menu into a running race. */
    static void startRace() throws Exception {
        choose(10, 0);
        intoRace();
    }

    /** From a loading race through its intro to the race itself, passing the first-run tutorial's steps. */
    static void intoRace() throws Exception {
        if (!waitState(38, 30000)) {
            throw new AssertionError("no race intro");
        }
        Thread.sleep(1500);
        press(OK);
        if (!waitState(35, 30000)) {
            throw new AssertionError("no race");
        }
        // The tutorial's first popup comes at once unless an earlier tutorial race left its target further on.
        if (field("GameCanvas", "tutorialMode").getBoolean(null) && waitState(49, 2000)) {
            press(LEFT_SOFT);
            press(LEFT);
            press(RIGHT);
            press(DOWN);
        }
    }

    static Field field(String cls, String name) throws Exception {
        Field f = Class.forName(cls, true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    /** Calls the static method of that name and argument count. */
    static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : Class.forName(cls, true, loader).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int state() throws Exception {
        return field("GameCanvas", "gameState").getInt(null);
    }

    /** Waits until the game is in state s; false after the timeout. */
    static boolean waitState(int s, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != s) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Presses and releases a key the way the device does, holding it for a few frames. */
    static void press(int key) throws Exception {
        key("keyPressed", key);
        Thread.sleep(150);
        key("keyReleased", key);
        Thread.sleep(250);
    }

    static void key(String method, int key) throws Exception {
        Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas, key);
    }
}
