/*
 * Checks the in-game menu of a running game through key presses: the hero, item and system tabs,
 * the exit alert, saving, loading, and continuing from the main menu. Slot times live in
 * RpgCanvas.saveTimes. A second copy of RpgCanvas, loaded apart from the first, shows what a
 * restarted program reads back from the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Jobs 11, 18, 19 and 20: the game menu, its system tab, saving, loading and continuing. */
public class GameMenuTest extends Phone {

    @Test
    public void heroItemSkillAndSystemTabs() {
        RpgCanvas rpg = newGame();
        int[] slots = ints(rpg, "heroSlot");
        int[] hp = ints(rpg, "hp");
        slots[1] = 0;
        slots[2] = 0;
        // Heroes 0 to 2 are in the party, and hero 2 is downed at 0 hp.
        hp[2] = 0; // downed heroes are passed over
        press(rpg, SOFT_LEFT);
        assertState(rpg, GAME_MENU);
        press(rpg, DOWN);
        assertEquals(1, getInt(rpg, "activeHero"));
        press(rpg, DOWN);
        // DOWN from hero 1 skips the downed hero 2 and wraps to hero 0; UP goes back to 1.
        assertEquals(0, getInt(rpg, "activeHero"));
        press(rpg, UP);
        assertEquals(1, getInt(rpg, "activeHero"));

        press(rpg, RIGHT); // items: 糖果 heals the living
        hp[0] = 40;
        press(rpg, FIRE);
        // The candy heals 40 to 90. The downed hero 2 stays at 0, and the count falls from 2 to 1.
        assertEquals(90, hp[0]);
        assertEquals(0, hp[2]);
        assertEquals(1, ints(rpg, "itemCount")[0]);

        press(rpg, RIGHT);
        assertEquals(2, getInt(rpg, "mainTab"));
        press(rpg, RIGHT, FIRE); // system: back to the game
        assertState(rpg, MAP);
    }

    @Test
    public void upInTheHeroTabPassesADownedHeroZero() {
        RpgCanvas rpg = newGame();
        ints(rpg, "heroSlot")[1] = 0;
        ints(rpg, "hp")[0] = 0;
        press(rpg, SOFT_LEFT, UP);
        assertEquals(1, getInt(rpg, "activeHero"));
    }

    @Test
    public void systemTabExitAlertCancelsAndMainMenuLeavesTheGame() {
        RpgCanvas rpg = newGame();
        // LEFT moves to the system tab, and UP with FIRE picks the exit there.
        press(rpg, SOFT_LEFT, LEFT, UP, FIRE);
        waitUntil(() -> screen() instanceof Alert);
        rpg.commandAction((Command) get(rpg, "cancelCommand"), screen());
        waitUntil(() -> screen() == rpg);
        // Picking the main-menu entry sets GAME_OVER, and the menu canvas follows.
        press(rpg, UP, UP, FIRE);
        assertState(rpg, GAME_OVER);
        waitUntil(() -> screen() instanceof MenuCanvas);
    }

    @Test
    public void aSaveIsLoadedFromTheSystemTabAndContinuedFromTheMainMenu() throws Exception {
        RpgCanvas rpg = newGame();
        // FIRE takes the item from the chest, which adds one 遁天盘 (index 9).
        talk(rpg, 0, 24, 20); // the chest holds 遁天盘
        press(rpg, FIRE);
        goTo(rpg, 2, 42, 50);
        set(rpg, "gold", 345);
        press(rpg, SOFT_LEFT, RIGHT);
        for (int i = 0; i < 9; i++) {
            press(rpg, DOWN);
        }
        // Nine DOWNs reach item 9, and using it opens the save screen and uses the item up.
        press(rpg, FIRE);
        assertState(rpg, SAVE);
        assertEquals(0, ints(rpg, "itemCount")[9]);
        press(rpg, DOWN, FIRE);
        assertState(rpg, MAP);
        // DOWN FIRE writes slot 1, which stamps a time above 0.
        long saved = RpgCanvas.saveTimes[1];
        assertTrue(saved > 0);

        set(rpg, "gold", 0);
        goTo(rpg, 0, 20, 11);
        press(rpg, SOFT_LEFT, RIGHT, RIGHT, DOWN, DOWN, FIRE);
        assertState(rpg, LOAD);
        // The empty slot 2 leaves the load screen open; slot 1 then restores map 2, 345 gold and
        // column 42.
        press(rpg, DOWN, FIRE); // slot 2 holds nothing
        assertState(rpg, LOAD);
        press(rpg, UP, FIRE);
        assertState(rpg, MAP);
        assertEquals(2, getInt(rpg, "mapId"));
        assertEquals(345, getInt(rpg, "gold"));
        assertEquals(42, getInt(rpg, "playerX") / 3);

        MenuCanvas menu = mainMenu();
        press(menu, RIGHT, DOWN, DOWN, FIRE);
        assertTrue(screen() == menu);
        // The first sequence leaves the main menu on screen. UP FIRE then continues from slot 1 in
        // a new RpgCanvas.
        press(menu, UP, FIRE);
        waitUntil(() -> screen() instanceof RpgCanvas);
        RpgCanvas continued = (RpgCanvas) screen();
        assertState(continued, MAP);
        assertEquals(2, getInt(continued, "mapId"));
        assertEquals(345, getInt(continued, "gold"));
        set(continued, "state", GAME_OVER);

        // Only slot 1 was written, so the reloaded times read 0, the saved time, and 0.
        assertArrayEquals(new long[] {0, saved, 0}, saveTimesAfterRestart());
    }

    /** A restarted program reads the save times from the record store in RpgCanvas's static block. */
    private static long[] saveTimesAfterRestart() throws Exception {
        // The class file's bytes are read so that they can be defined again in a separate loader.
        final byte[] code = Files.readAllBytes(Paths.get(RpgCanvas.class.getResource("RpgCanvas.class").toURI()));
        ClassLoader restarted = new ClassLoader(RpgCanvas.class.getClassLoader()) {
            // Only RpgCanvas is defined afresh; every other class comes from the parent, so
            // MapData and the emulator's record store are shared with the running game.
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.equals("RpgCanvas") ? defineClass(name, code, 0, code.length)
                        : super.loadClass(name, resolve);
            }
        };
        // Passing true to forName runs the new class's static block, which fills its own public
        // static saveTimes from the record store.
        return (long[]) Class.forName("RpgCanvas", true, restarted).getField("saveTimes").get(null);
    }
}
