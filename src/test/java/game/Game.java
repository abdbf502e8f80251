package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs core.MIDlet in MicroEmulator's headless host, in this JVM, and reaches the game through its
 * MIDlet class loader: keys go in the way the device sends them (the display's keyPressed and
 * keyReleased), state is read from the game's own statics.
 */
public final class Game {
    // MIDP key codes of MicroEmulator's default device.
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, STAR = 42, POUND = 35;

    private static ClassLoader loader;

    private Game() {
    }

    /** Starts the MIDlet and waits for its canvas. */
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--resizableDevice", "240", "320", "core.MIDlet"});
        long end = System.currentTimeMillis() + 30000;
        while (MIDletBridge.getCurrentMIDlet() == null || get("core.GameCanvas", "scene") == null) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("the MIDlet did not start");
            Thread.sleep(50);
        }
    }

    public static Class<?> type(String name) throws Exception {
        if (loader == null) loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return Class.forName(name, true, loader);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class. */
    public static Object get(String cls, String name) throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == null) return null;
        return field(type(cls), name).get(null);
    }

    /** A field of a game object. */
    public static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    public static void set(String cls, String name, Object value) throws Exception {
        field(type(cls), name).set(null, value);
    }

    /** Calls a method, static when target is a class name. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The screen state of the state machine. */
    public static int state() throws Exception {
        return ((Number) get(get("core.GameCanvas", "scene"), "currentState")).intValue();
    }

    /** Waits until the screen state is one of the given ones; returns it. */
    public static int waitState(long ms, int... states) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            int s = state();
            for (int x : states) if (s == x) return s;
            if (System.currentTimeMillis() > end) return s;
            Thread.sleep(20);
        }
    }

    /** One key press and release, a frame apart. */
    public static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(120);
    }

    public static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) press(keyCode);
    }

    /** Holds a key down for ms. */
    public static void hold(int keyCode, long ms) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** An int of the match's data store. */
    public static int store(int slot, int index) throws Exception {
        Object session = call("unnamed.SessionState", "getInstance");
        return (Integer) call(call(session, "getDataStore"), "getInt", slot, index);
    }

    public static void setStore(int slot, int index, int value) throws Exception {
        Object session = call("unnamed.SessionState", "getInstance");
        call(call(session, "getDataStore"), "setInt", slot, index, value);
    }

    /** A per-unit field or table value of a unit (UnitState.getValue). */
    public static int unit(int unit, int field) throws Exception {
        return (Short) call("unnamed.UnitState", "getValue", unit, field);
    }

    /** A field of a building cell. */
    public static int cell(int cell, int field) throws Exception {
        return (Short) call("unnamed.CellStore", "readCell", cell, field);
    }

    public static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    /** Waits for a condition checked every 50 ms. */
    public static boolean until(long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) return true;
            Thread.sleep(50);
        }
        return check.ok();
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** The screen object that handles the current state (a MenuScreen in the menus). */
    public static Object handler() throws Exception {
        return get(get("core.GameCanvas", "scene"), "handler");
    }

    /** Moves the cursor of the main menu to a row (0 campaign ... 6 quit). */
    public static void menuRow(int row) throws Exception {
        for (int i = 0; i < 8; i++) {
            int[] page = (int[]) get(handler(), "pageState");
            if (page[0] + page[1] == row) return;
            press(DOWN);
        }
        throw new IllegalStateException("row " + row + " not reached");
    }

    /** A skirmish on the first map, Northmen against Southmen, up to play (state 5). */
    public static void startSkirmish() throws Exception {
        toMainMenu();
        menuRow(1);
        press(FIRE);
        waitState(3000, 19);
        press(FIRE);
        waitState(3000, 20);
        press(FIRE);
        press(FIRE);
        waitState(3000, 49);
        press(FIRE);
        waitState(30000, 5);
        sleep(500);
    }

    /** Puts the board cursor on a world point, scrolling the view there as the overview does. */
    public static void cursorAt(int x, int y) throws Exception {
        Object view = call("unnamed.GameView", "getInstance");
        call(view, "setCamera", x - 120, y - 130);
        call(view, "setCursor", x, y);
        sleep(200);
    }

    public static Object progress() throws Exception {
        return call("unnamed.Progress", "getInstance");
    }

    /** Spawns a unit of a side (rank 0-3) at a point, as script op 9 does; returns its index. */
    public static int spawn(int side, int rank, int x, int y) throws Exception {
        int type = (Integer) call("unnamed.UnitState", "getTableEntry", store(1, 2 + side), rank);
        int u = (Integer) call("unnamed.UnitState", "spawnUnit", (short) type, (short) side, (short) x, (short) y, true, true);
        sleep(300);
        return u;
    }

    /** From the splash to the main menu (state 27), with sound on. */
    public static void toMainMenu() throws Exception {
        start();
        for (int i = 0; i < 40 && state() != 27; i++) {
            press(FIRE);
            sleep(300);
        }
        // The menu ignores its first two key events.
        press(48);
    }
}
