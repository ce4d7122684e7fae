/*
 * Checks the main menu canvas through key presses and reflected fields: the title stages at start,
 * moving through the five items, the about and help screens, and the exit alert. Most tests take a
 * fresh menu from mainMenu. The first instead restarts the MIDlet, so that the title stages run
 * again from the start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** Jobs 1 to 4: the title sequence, the main menu, about and help, and the exit alert. */
public class MenuTest extends Phone {

    @Test
    public void startShowsTheTitleStagesThenTheMenu() {
        // the phone starts the MIDlet as it did when the program began
        stopMenus();
        // Setting ready to true and loaded to false lets startApp run the title sequence again.
        game.ready = true;
        MenuCanvas.loaded = false;
        Object before = screen();
        ((game) midlet()).startApp();
        waitUntil(() -> screen() != before);
        MenuCanvas menu = (MenuCanvas) screen();
        // keys are ignored until the title stages end
        press(menu, RIGHT);
        // While the title stages play, RIGHT leaves the selection at 0.
        assertEquals(0, getInt(menu, "selected"));
        waitUntil(() -> getInt(menu, "frameTick") > 10);
        assertFalse(MenuCanvas.loaded);
        waitUntil(() -> MenuCanvas.loaded);
        // loaded turns true only once frameTick has reached 30, and after that RIGHT moves the
        // selection to 1.
        assertTrue(getInt(menu, "frameTick") >= 30);
        press(menu, RIGHT);
        assertEquals(1, getInt(menu, "selected"));
    }

    @Test
    public void leftAndRightWalkTheFiveItemsAndWrap() {
        MenuCanvas menu = mainMenu();
        String[] items = (String[]) get(menu, "menuItems");
        assertEquals(5, items.length);
        for (int i = 1; i <= 5; i++) {
            press(menu, RIGHT);
            // i % 5 means the fifth RIGHT wraps back to item 0.
            assertEquals(i % 5, getInt(menu, "selected"));
        }
        press(menu, LEFT);
        // LEFT from 0 wraps to item 4, and four more LEFTs come back to 0.
        assertEquals(4, getInt(menu, "selected"));
        press(menu, LEFT, LEFT, LEFT, LEFT);
        assertEquals(0, getInt(menu, "selected"));
    }

    @Test
    public void aboutAndHelpOpenAndBackCloses() {
        MenuCanvas menu = mainMenu();
        press(menu, RIGHT, RIGHT, FIRE);
        // Item 2 opens the about screen, where the cursor reads -1 and showAbout is true.
        assertEquals(-1, getInt(menu, "cursor"));
        assertTrue((Boolean) get(menu, "showAbout"));
        press(menu, LEFT, FIRE); // 继续游戏 chosen on the about screen leaves it open
        assertEquals(-1, getInt(menu, "cursor"));
        // SOFT_RIGHT closes the screen and sets the cursor to 0.
        press(menu, RIGHT, SOFT_RIGHT);
        assertEquals(0, getInt(menu, "cursor"));

        // Item 3 opens the help screen, with showAbout false.
        press(menu, RIGHT, FIRE);
        assertEquals(-1, getInt(menu, "cursor"));
        assertFalse((Boolean) get(menu, "showAbout"));
        press(menu, SOFT_RIGHT);
        assertEquals(0, getInt(menu, "cursor"));
    }

    @Test
    public void exitShowsTheAlertAndCancelReturns() {
        MenuCanvas menu = mainMenu();
        // LEFT from item 0 wraps to item 4, which shows the exit alert; cancel returns to the
        // menu.
        press(menu, LEFT, FIRE);
        waitUntil(() -> screen() instanceof Alert);
        Alert alert = (Alert) screen();
        menu.commandAction((javax.microedition.lcdui.Command) get(menu, "cancelCommand"), alert);
        waitUntil(() -> screen() == menu);
    }
}
