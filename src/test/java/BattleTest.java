/*
 * Plays battles in a running game and checks the results through reflected fields. Each test
 * starts with newGame and often edits party slots, hp, items or skills in place. It then enters a
 * battle, either through encounter, which walks a field under fixed dice rolls, or through a story
 * event. charge decides who acts first, and waitForCommands waits until the party may choose
 * again. Because the hp arrays are the canvas's own, every assertion reads the live values the
 * battle has just changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Jobs 14 to 17: random and story battles, their rewards and a wipe. */
public class BattleTest extends Phone {

    /** Walks on a field until the rolls bring a random battle. */
    private static void encounter(RpgCanvas rpg, int mapId, int... rolls) {
        // The walk starts on row 11 on map 0 and on row 10 on every other map. It holds DOWN until
        // the state turns BATTLE, so if the rolls bring no battle, waitUntil times out after 15
        // seconds.
        goTo(rpg, mapId, 5, mapId == 0 ? 11 : 10);
        dice(rpg, rolls);
        walk(rpg, DOWN, () -> getInt(rpg, "state") == BATTLE);
        // Mode 3 is the charge bar right after a random encounter starts; stopping it moves to
        // mode 4 or, when the enemy goes first, to mode 8.
        assertEquals(3, getInt(rpg, "battleMode"));
    }

    /** Stops the charge bar at a height: below 15 the party acts first. */
    private static void charge(RpgCanvas rpg, int height) {
        set(rpg, "chargeHeight", height);
        // FIRE stops the bar at the height just set. For example, 0 gives mode 4 (party commands)
        // and 30 gives mode 8 (enemy first).
        press(rpg, FIRE);
    }

    /**
     * Mode 4 is the party's command choice, so waiting for it lets the whole round, including the
     * enemy's reply, finish before hp is read.
     */
    private static void waitForCommands(RpgCanvas rpg) {
        waitUntil(() -> getInt(rpg, "battleMode") == 4);
    }

    @Test
    public void attackWithTargetChoiceDefendItemAndHealingSkill() {
        RpgCanvas rpg = newGame();
        talkThrough(rpg, 1, 10, 5); // learn 治愈术
        // The final 99 repeats for every later roll, so every rollPercent check after the
        // encounter fails.
        encounter(rpg, 1, 1, 2, 0, 0, 99); // two enemies of kind 1
        assertEquals(2, getInt(rpg, "enemyCount"));
        assertEquals(1, getInt(rpg, "battleEnemyKind"));
        // These are the canvas's live arrays, so later asserts see each hit without reading them
        // again, and writing into them changes the battle.
        int[] hp = ints(rpg, "hp");
        int[] enemyHp = ints(rpg, "enemyHp");
        charge(rpg, 0);
        assertEquals(4, getInt(rpg, "battleMode"));

        // FIRE opens the target choice for an attack, and RIGHT moves to enemy 1.
        press(rpg, FIRE, RIGHT);
        assertEquals(1, getInt(rpg, "targetIndex"));
        press(rpg, LEFT);
        assertEquals(0, getInt(rpg, "targetIndex"));
        // Once enemy 1 is at 0 hp, RIGHT no longer moves onto it and the target stays at 0.
        enemyHp[1] = 0;
        press(rpg, RIGHT);
        assertEquals(0, getInt(rpg, "targetIndex"));
        // SOFT_RIGHT leaves the target choice but stays in command mode 4.
        press(rpg, SOFT_RIGHT);
        assertEquals(4, getInt(rpg, "battleMode"));
        press(rpg, FIRE, FIRE);
        waitForCommands(rpg);
        // The enemy loses 30 + 10 - 15 = 25 and is left with 75; the hero loses 13 - 10 = 3 and is
        // left with 97.
        assertEquals(100 - (30 + 10 - 15), enemyHp[0]);
        assertEquals(100 - (13 - 10), hp[0]);

        press(rpg, DOWN, DOWN, FIRE); // defend halves the next hit
        waitForCommands(rpg);
        // The enemy's hit of 3 is halved to 1, so 97 becomes 96.
        assertEquals(97 - 1, hp[0]);

        press(rpg, DOWN, FIRE, FIRE); // 糖果
        waitForCommands(rpg);
        assertEquals(1, ints(rpg, "itemCount")[0]);
        // One of the two candies is used. The hero ends at 97, which is back to 100 and then hit
        // for 3 again.
        assertEquals(100 - 3, hp[0]);

        press(rpg, UP, UP, FIRE, FIRE); // 治愈术
        waitForCommands(rpg);
        // The skill costs 25 mp (100 to 75), and hp again ends at 100 - 3.
        assertEquals(75, ints(rpg, "mp")[0]);
        assertEquals(100 - 3, hp[0]);
    }

    @Test
    public void anEnemyCanActFirstAttacksCanMissAndFleeingMayFail() {
        RpgCanvas rpg = newGame();
        encounter(rpg, 0, 1, 0, 0, 0, 99);
        int[] hp = ints(rpg, "hp");
        charge(rpg, 30);
        // Height 30 is not below 15, so the enemy acts first and the hero drops from 100 to 97.
        assertEquals(8, getInt(rpg, "battleMode"));
        waitForCommands(rpg);
        assertEquals(97, hp[0]);

        dice(rpg, 0); // the attack misses and the enemy's answer is dodged
        press(rpg, FIRE, FIRE);
        // Mode 16 comes up on the way back to commands; the enemy's hp stays at 100 and the hero's
        // at 97.
        waitUntil(() -> getInt(rpg, "battleMode") == 16);
        waitForCommands(rpg);
        assertEquals(100, ints(rpg, "enemyHp")[0]);
        assertEquals(97, hp[0]);

        // Every roll fails, so this flee attempt fails, the enemy hits for 3 (97 to 94) and the
        // battle goes on; the next rolls of 0 let the flee succeed and return to the map.
        dice(rpg, 99);
        press(rpg, UP, FIRE);
        waitForCommands(rpg);
        assertEquals(BATTLE, getInt(rpg, "state"));
        assertEquals(94, hp[0]);
        dice(rpg, 0);
        press(rpg, FIRE);
        waitUntil(() -> getInt(rpg, "state") == MAP);
    }

    @Test
    public void skillOneHitsAllHeroTwoStrikesFromAfarAndTheReviveItemRaisesTheDowned() {
        RpgCanvas rpg = newGame();
        int[] hp = ints(rpg, "hp");
        // A slot value of 0 puts heroes 1 and 2 in the party. Hero 1 starts downed, one revive
        // item (index 11) is given, and skill 1 is added to the learned list.
        ints(rpg, "heroSlot")[1] = 0;
        ints(rpg, "heroSlot")[2] = 0;
        hp[1] = 0;
        ints(rpg, "itemCount")[11] = 1;
        ((Vector) get(rpg, "learnedSkills")).addElement(new Integer(1));
        encounter(rpg, 0, 1, 2, 0, 0, 99); // two enemies of kind 1
        int[] enemyHp = ints(rpg, "enemyHp");
        // 1000 hp keeps both enemies alive through every blow of the test.
        enemyHp[0] = enemyHp[1] = 1000;
        charge(rpg, 0);
        press(rpg, DOWN, FIRE, FIRE); // 凤之天翔
        // Hero 1 is downed, so the turn passes from hero 0 straight to hero 2.
        waitUntil(() -> getInt(rpg, "activeHero") == 2 && getInt(rpg, "battleMode") == 4);
        // The skill takes 50 from each enemy. Hero 0 ends at 35 hp and 25 mp.
        assertEquals(950, enemyHp[0]);
        assertEquals(950, enemyHp[1]);
        assertEquals(100 - 65, hp[0]);
        assertEquals(100 - 75, ints(rpg, "mp")[0]);

        press(rpg, FIRE, FIRE);
        waitUntil(() -> getInt(rpg, "activeHero") == 0 && getInt(rpg, "battleMode") == 4);
        // Hero 2's blow takes 28 + 5 - 15 = 18, leaving 932.
        assertEquals(950 - (28 + 5 - 15), enemyHp[0]);

        press(rpg, DOWN, DOWN, DOWN, FIRE, UP, FIRE); // 强心剂, the last of the list
        waitUntil(() -> getInt(rpg, "activeHero") == 1 && getInt(rpg, "battleMode") == 4);
        // The revive item raises the downed hero 1 to 10 hp and is used up.
        assertEquals(10, hp[1]);
        assertEquals(0, ints(rpg, "itemCount")[11]);
    }

    @Test
    public void anEnemyHitIsSoftenedByTheArmourOfTheHeroItHits() {
        RpgCanvas rpg = newGame();
        ints(rpg, "heroSlot")[1] = 0;
        encounter(rpg, 0, 1, 0, 0, 0, 99);
        charge(rpg, 30); // the roll picks hero 1, while hero 0 is the acting one
        waitForCommands(rpg);
        // Hero 1 loses 13 - 8 = 5, against the 13 - 10 = 3 that hero 0 takes in the first test,
        // and hero 0, the one acting, is untouched.
        assertEquals(100 - (13 - 8), ints(rpg, "hp")[1]);
        assertEquals(100, ints(rpg, "hp")[0]);
    }

    @Test
    public void aWinPaysGoldAndSplitsExperienceAmongTheLiving() {
        RpgCanvas rpg = newGame();
        ints(rpg, "heroSlot")[1] = 0;
        ints(rpg, "hp")[1] = 0;
        ints(rpg, "exp")[0] = 2190;
        encounter(rpg, 0, 1, 2, 0, 0, 99);
        // With enemy 1 already at 0 and enemy 0 at 1 hp, a single attack wins; mode 15 follows the
        // win.
        ints(rpg, "enemyHp")[0] = 1;
        ints(rpg, "enemyHp")[1] = 0;
        charge(rpg, 0);
        press(rpg, FIRE, FIRE);
        waitUntil(() -> getInt(rpg, "battleMode") == 15);
        assertEquals(149, getInt(rpg, "gold"));
        // 80 for each of the two enemies makes 160; the downed hero 1 gets none, and hero 0 rises
        // from 2190 to 2350.
        assertEquals(80 * 2, getInt(rpg, "expGain"));
        assertEquals(0, ints(rpg, "exp")[1]);
        // 2350 passes the tops of levels 1 and 2; the rise is given once
        assertEquals(3, ints(rpg, "level")[0]);
        assertEquals(32, ints(rpg, "attack")[0]);
        assertEquals(105, ints(rpg, "hp")[0]);
        assertTrue(((boolean[]) get(rpg, "levelUp"))[0]);
        press(rpg, FIRE);
        assertState(rpg, MAP);
    }

    @Test
    public void theBossIsWonAndTheUnbeatableFightGoesOnWithTheStory() {
        RpgCanvas rpg = newGame();
        goTo(rpg, 4, 6, 10);
        // Walking UP from (6, 10) reaches the gate and opens its dialogue, and two FIREs lead into
        // the battle with enemy kind 0.
        walk(rpg, UP, () -> getInt(rpg, "state") == DIALOG); // the gate at (8, 10)
        assertEquals(0, flag(rpg, 14));
        press(rpg, FIRE, FIRE);
        assertEquals(BATTLE, getInt(rpg, "state"));
        assertEquals(0, getInt(rpg, "battleEnemyKind"));
        assertEquals(4, ((String[]) get(rpg, "menuLabels")).length);
        assertEquals(0, flag(rpg, 4));
        ints(rpg, "enemyHp")[0] = 1;
        charge(rpg, 0);
        press(rpg, FIRE, FIRE);
        waitUntil(() -> getInt(rpg, "state") == DIALOG);
        assertEquals(1, ints(rpg, "heroSlot")[1]);
        assertEquals(-1, flag(rpg, 14));
        assertEquals(0, flag(rpg, 15));
        // After the win, hero 1's slot reads 1 and the labels grow from 4 to 5.
        assertEquals(5, ((String[]) get(rpg, "menuLabels")).length);
        press(rpg, FIRE, FIRE);
        assertEquals(-1, flag(rpg, 4));
        assertEquals(2, flag(rpg, 27));
        finishDialog(rpg);
        assertEquals(-1, flag(rpg, 15));
        assertEquals(-1, flag(rpg, 27));

        talk(rpg, 4, 13, 13);
        assertEquals(BATTLE, getInt(rpg, "state"));
        // The flag for kind 17 holds Integer.MAX_VALUE while this fight runs.
        assertEquals(Integer.MAX_VALUE, flag(rpg, 17));
        charge(rpg, 30); // the enemy strikes hero 1 down first
        waitForCommands(rpg);
        // Defending lets the fight end on its own into dialogue, with hero 0 at 50 hp and hero 1
        // taken out of the party (slot -1).
        press(rpg, DOWN, DOWN, FIRE);
        waitUntil(() -> getInt(rpg, "state") == DIALOG);
        assertEquals(-1, ints(rpg, "heroSlot")[1]);
        assertEquals(50, ints(rpg, "hp")[0]);
        assertEquals(-1, flag(rpg, 17));
        finishDialog(rpg);
        assertEquals(0, flag(rpg, 29));
        // Talking at (17, 13) then brings hero 2 into the party and sets flag 29 to -1.
        talkThrough(rpg, 4, 17, 13);
        assertEquals(0, ints(rpg, "heroSlot")[2]);
        assertEquals(-1, flag(rpg, 29));
    }

    @Test
    public void aWipeInANormalBattleEndsTheGameAndAKeyShowsTheMenu() {
        RpgCanvas rpg = newGame();
        ints(rpg, "hp")[0] = 1;
        encounter(rpg, 0, 1, 0, 0, 0, 99);
        // At 1 hp, the enemy's first strike wipes the only hero, which leads to GAME_OVER; a key
        // then brings back the main menu.
        charge(rpg, 30);
        waitUntil(() -> getInt(rpg, "state") == GAME_OVER);
        press(rpg, FIRE);
        waitUntil(() -> screen() instanceof MenuCanvas);
    }
}
