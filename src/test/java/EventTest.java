/*
 * Drives the map events by standing the player on an event's tile with talk or talkThrough,
 * pressing keys, and then reading the event flags, item counts, gold and learned skills. Each
 * event kind keeps its progress in the flags array at its own index, and the tests check the
 * values that entry takes as the dialogue moves on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Jobs 8 to 13: chests, shops, inns, the quiz and the story events. */
public class EventTest extends Phone {

    @Test
    public void aChestGivesItsItemOnce() {
        RpgCanvas rpg = newGame();
        int[] items = ints(rpg, "itemCount");
        talk(rpg, 0, 13, 9);
        assertState(rpg, DIALOG);
        press(rpg, FIRE);
        assertState(rpg, MAP);
        // The chest adds one to the two candies the game starts with, and its flag turns -1. A
        // second FIRE on the same tile leaves the count at 3, so the chest gives only once.
        assertEquals(3, items[0]);
        assertEquals(-1, flag(rpg, 51));
        press(rpg, FIRE);
        assertState(rpg, MAP);
        assertEquals(3, items[0]);
    }

    @Test
    public void aShopSellsOnlyWhatTheGoldPaysFor() {
        RpgCanvas rpg = newGame();
        int[] items = ints(rpg, "itemCount");
        talk(rpg, 0, 16, 14);
        // With no gold, the purchase gives a refusal dialogue and the count stays at 1. SOFT_RIGHT
        // closes it.
        press(rpg, DOWN, FIRE); // 面包 costs 800 and the purse is empty
        assertState(rpg, DIALOG);
        assertEquals(1, items[1]);
        press(rpg, SOFT_RIGHT);
        assertState(rpg, MAP);

        set(rpg, "gold", 1000);
        press(rpg, FIRE, FIRE);
        assertState(rpg, MAP);
        assertEquals(2, items[1]);
        // 1000 - 800 leaves 200, and the bread count rises to 2.
        assertEquals(200, getInt(rpg, "gold"));
    }

    @Test
    public void anInnAsksAndYesOpensTheSaveScreen() {
        RpgCanvas rpg = newGame();
        talk(rpg, 0, 16, 9);
        press(rpg, FIRE, DOWN, FIRE); // the question, then "no"
        assertState(rpg, MAP);
        press(rpg, FIRE, FIRE, FIRE); // again, and "yes"
        // Answering yes opens the save screen, and SOFT_RIGHT returns to the map.
        assertState(rpg, SAVE);
        press(rpg, SOFT_RIGHT);
        assertState(rpg, MAP);
        talk(rpg, 2, 50, 50);
        press(rpg, FIRE); // after the save the quiz still opens on question 1's text
        // The quiz flag at index 11 reads -2, with the question text showing.
        assertEquals(-2, flag(rpg, 11));
        assertTrue((Boolean) get(rpg, "showQuestion"));
    }

    @Test
    public void theQuizLetsAWrongRunBeRetriedAndTeachesSkill1() {
        RpgCanvas rpg = newGame();
        talk(rpg, 2, 50, 50);
        press(rpg, FIRE, FIRE, DOWN, FIRE); // the intro, then b) to the first question
        // A wrong answer sets the quiz flag at index 11 to 1, and closing the dialogue puts it
        // back to 0, so the run can start again.
        assertEquals(1, flag(rpg, 11));
        finishDialog(rpg);
        assertEquals(0, flag(rpg, 11));

        press(rpg, FIRE, FIRE);
        // Each entry is the number of DOWN presses before the answering FIRE, one per question;
        // FIRE first shows the question.
        int[] answers = {0, 0, 1, 0, 2};
        for (int answer : answers) {
            press(rpg, FIRE);
            for (int i = 0; i < answer; i++) {
                press(rpg, DOWN);
            }
            press(rpg, FIRE);
        }
        assertEquals(2, flag(rpg, 11));
        finishDialog(rpg);
        // Flag 11 reads 2 after the last answer and 3 once the dialogue closes, with skill 1 first
        // in the list.
        assertEquals(3, flag(rpg, 11));
        assertEquals(new Integer(1), ((Vector) get(rpg, "learnedSkills")).elementAt(0));
    }

    @Test
    public void heroOneJoinsAndSkillTwoIsLearned() {
        RpgCanvas rpg = newGame();
        // Hero 0 is set to level 5 before the talk at (45, 57).
        ints(rpg, "level")[0] = 5;
        talk(rpg, 2, 45, 57);
        // The event moves the player to tile (49, 54); positions are kept as three units per tile.
        assertEquals(49, getInt(rpg, "playerX") / 3);
        assertEquals(54, getInt(rpg, "playerY") / 3);
        finishDialog(rpg);
        assertEquals(0, ints(rpg, "heroSlot")[1]);
        assertEquals(3, ints(rpg, "level")[1]);
        // Hero 1 joins at level 3 with 2200 experience.
        assertEquals(2200, ints(rpg, "exp")[1]);
        assertEquals(-1, flag(rpg, 3));

        talkThrough(rpg, 1, 10, 5);
        // The same Taoist talk now puts skill 2 first in the learned list.
        assertEquals(new Integer(2), ((Vector) get(rpg, "learnedSkills")).elementAt(0));
        assertEquals(-1, flag(rpg, 25));
    }

    @Test
    public void thePuppyAndBabyQuestsFinishOnceTheirChestsAreOpen() {
        RpgCanvas rpg = newGame();
        talkThrough(rpg, 2, 44, 61);
        // Flag 8 stays at 1 on a repeated talk until chest 76 gives item 14. After that, each talk
        // moves it on to 2 and then 3.
        assertEquals(1, flag(rpg, 8));
        talkThrough(rpg, 2, 44, 61);
        assertEquals(1, flag(rpg, 8));
        talkThrough(rpg, 3, 13, 3); // chest 76 in the first maze
        assertEquals(1, ints(rpg, "itemCount")[14]);
        talkThrough(rpg, 2, 44, 61);
        assertEquals(2, flag(rpg, 8));
        talkThrough(rpg, 2, 44, 61);
        assertEquals(3, flag(rpg, 8));

        talkThrough(rpg, 5, 13, 3); // chest 67, opened before the first talk
        talkThrough(rpg, 2, 50, 61);
        // The baby's chest is opened first, so a single talk takes flag 10 to 2.
        assertEquals(2, flag(rpg, 10));
    }

    @Test
    public void storyEventsShowAndHideOthers() {
        RpgCanvas rpg = newGame();
        talk(rpg, 0, 22, 15); // 20 takes the waiting man (event 0) away
        press(rpg, FIRE);
        assertEquals(-1, flag(rpg, 0));
        assertEquals(1, flag(rpg, 20));
        press(rpg, FIRE);
        // A second FIRE moves flag 20 from 1 to Integer.MAX_VALUE, and talking on that tile again
        // leaves the map state unchanged.
        assertEquals(Integer.MAX_VALUE, flag(rpg, 20));
        talk(rpg, 0, 22, 15);
        assertState(rpg, MAP);

        talkThrough(rpg, 0, 14, 18);
        assertEquals(Integer.MAX_VALUE, flag(rpg, 30));

        talk(rpg, 1, 10, 15); // 43 shows 42 while it speaks
        // While event 43 speaks, flag 42 reads Integer.MAX_VALUE; once it finishes, 42 is -1 and
        // 43 is Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, flag(rpg, 42));
        finishDialog(rpg);
        assertEquals(-1, flag(rpg, 42));
        assertEquals(Integer.MAX_VALUE, flag(rpg, 43));

        // Every roll returns 1, so event 7 ends with option 1.
        dice(rpg, 1);
        talkThrough(rpg, 0, 19, 17); // 7 says option 0 or 1 and then rolls again
        assertEquals(1, flag(rpg, 7));
    }
}
