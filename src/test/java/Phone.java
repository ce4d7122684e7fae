import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet {@code game} once in MicroEmulator's headless mode inside the test
 * JVM, presses keys through the canvases' own keyPressed/keyReleased and reads private state by
 * reflection.
 */
public abstract class Phone {
    static final int FIRE = Canvas.FIRE, UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT,
            RIGHT = Canvas.RIGHT, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** RpgCanvas states, as the code compares them. */
    static final int MAP = 2, BATTLE = 1, DIALOG = 4, GAME_OVER = 3, GAME_MENU = 5, SAVE = 9, LOAD = 10;

    private static MIDlet midlet;
    private static RpgCanvas last;
    private static MenuCanvas lastMenu;

    static synchronized MIDlet midlet() {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game"});
            midlet = MIDletBridge.getCurrentMIDlet();
            waitUntil(() -> screen() != null);
        }
        return midlet;
    }

    static Displayable screen() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A key press: game actions are turned into the phone's key codes, raw codes (-6, -7) stay. */
    static void press(Canvas canvas, int key) {
        int code = key < 0 ? key : canvas.getKeyCode(key);
        if (canvas instanceof MenuCanvas) {
            ((MenuCanvas) canvas).keyPressed(code);
        } else {
            ((RpgCanvas) canvas).keyPressed(code);
            ((RpgCanvas) canvas).keyReleased(code);
        }
    }

    static void press(Canvas canvas, int... keys) {
        for (int key : keys) {
            press(canvas, key);
        }
    }

    /** Holds a direction on the map until the condition holds, then lets it go. */
    static void walk(RpgCanvas rpg, int action, BooleanSupplier until) {
        rpg.keyPressed(rpg.getKeyCode(action));
        waitUntil(until);
        rpg.keyReleased(rpg.getKeyCode(action));
    }

    /** The main menu shown the way the game shows it after a game, once its menu is drawn. */
    static MenuCanvas mainMenu() {
        stopMenus();
        MenuCanvas menu = new MenuCanvas(midlet());
        Display.getDisplay(midlet()).setCurrent(menu);
        waitUntil(() -> screen() == menu);
        waitUntil(() -> get(menu, "bgImage") == null);
        lastMenu = menu;
        return menu;
    }

    /** Ends the render loop of the menu on screen, so that only the next one sets its statics. */
    static void stopMenus() {
        if (screen() instanceof MenuCanvas) {
            lastMenu = (MenuCanvas) screen();
        }
        if (lastMenu != null) {
            set(lastMenu, "running", false);
            sleep(200);
        }
    }

    /** A new game from the main menu, through the intro, standing on map 0 with no random rolls. */
    static RpgCanvas newGame() {
        RpgCanvas rpg = startGame(mainMenu());
        press(rpg, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE);
        assertState(rpg, MAP);
        dice(rpg, 99);
        return rpg;
    }

    static RpgCanvas startGame(MenuCanvas menu) {
        press(menu, FIRE);
        waitUntil(() -> screen() instanceof RpgCanvas);
        if (last != null) {
            set(last, "state", GAME_OVER); // ends the run loop of the previous test's game
        }
        last = (RpgCanvas) screen();
        return last;
    }

    static void assertState(RpgCanvas rpg, int state) {
        org.junit.Assert.assertEquals(state, getInt(rpg, "state"));
    }

    /**
     * Fixes the rolls of the canvas's Random: nextInt() gives these values in turn, then the last one
     * again and again. 99 makes every rollPercent false, 0 every one true.
     */
    static void dice(RpgCanvas rpg, final int... values) {
        set(rpg, "random", new Random() {
            int next;

            public int nextInt() {
                return values[Math.min(next++, values.length - 1)];
            }
        });
    }

    /** FIRE until the dialogue closes. */
    static void finishDialog(RpgCanvas rpg) {
        for (int i = 0; i < 20 && getInt(rpg, "state") == DIALOG; i++) {
            press(rpg, FIRE);
        }
        assertState(rpg, MAP);
    }

    /** Puts the player on a tile of a map, loading it as an exit does. */
    static void goTo(RpgCanvas rpg, int mapId, int col, int row) {
        synchronized (rpg) {
            if (getInt(rpg, "mapId") != mapId || get(rpg, "map") == null) {
                set(rpg, "mapId", mapId);
                set(rpg, "map", MapData.loadMap(mapId));
                call(rpg, "reloadMap");
            }
            set(rpg, "playerX", col * 3 + 1);
            set(rpg, "playerY", row * 3 + 1);
        }
    }

    /** FIRE at a tile: the event standing there starts. */
    static void talk(RpgCanvas rpg, int mapId, int col, int row) {
        goTo(rpg, mapId, col, row);
        press(rpg, FIRE);
    }

    /** Talks to the event at a tile and FIREs through all it says. */
    static void talkThrough(RpgCanvas rpg, int mapId, int col, int row) {
        talk(rpg, mapId, col, row);
        finishDialog(rpg);
    }

    static int flag(RpgCanvas rpg, int kind) {
        return ((int[]) get(rpg, "flags"))[kind];
    }

    static int[] ints(Object o, String name) {
        return (int[]) get(o, name);
    }

    static int getInt(Object o, String name) {
        return ((Integer) get(o, name)).intValue();
    }

    static Object get(Object o, String name) {
        try {
            return field(o, name).get(o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object o, String name) {
        try {
            Method m = o.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The field of that name in the object's class or, failing that, the nearest superclass. */
    private static Field field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new RuntimeException("no field " + name);
    }
}
