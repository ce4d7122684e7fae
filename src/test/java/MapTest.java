/*
 * Checks map play in a running game: the intro, walking into walls, exits between maps, dialogue
 * scrolling, the market's game-over ending and the maze escape item. The last test loads the seven
 * maps directly with MapData.loadMap. It checks the sizes, exit arrivals, links and image files
 * the play tests rely on. Positions are kept as three units per tile, so a tile is the position
 * divided by 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

/** Jobs 5, 6, 7, 21 and 22, and the map data they rest on. */
public class MapTest extends Phone {

    @Test
    public void newGamePlaysTheIntroOverS0ThenShowsMap0() {
        RpgCanvas rpg = startGame(mainMenu());
        assertFalse(game.ready);
        assertState(rpg, DIALOG);
        // During the intro's first part a background image is drawn, the player sprite is hidden
        // and the intro flag at index 16 is 1.
        assertNotNull(get(rpg, "backgroundImage"));
        assertFalse(((Sprite) get(rpg, "playerSprite")).isVisible());
        assertEquals(1, flag(rpg, 16));
        press(rpg, FIRE, FIRE);
        assertNull(get(rpg, "backgroundImage"));
        assertTrue(((Sprite) get(rpg, "playerSprite")).isVisible());
        press(rpg, FIRE, FIRE); // the two key presses after the first part of the intro
        assertState(rpg, DIALOG);
        press(rpg, FIRE, FIRE);
        // Six FIREs in all end the intro on map 0 at tile (20, 11), with flag 16 at -1.
        assertState(rpg, MAP);
        assertEquals(-1, flag(rpg, 16));
        assertEquals(0, getInt(rpg, "mapId"));
        assertEquals(20, getInt(rpg, "playerX") / 3);
        assertEquals(11, getInt(rpg, "playerY") / 3);
    }

    @Test
    public void walkingStopsAtWallsAndAnExitLoadsTheNextMap() {
        RpgCanvas rpg = newGame();
        // UP walks along the columns; the house wall at column 23 stops the player on 22
        walk(rpg, UP, () -> getInt(rpg, "playerX") == 22 * 3 + 2);
        sleep(300);
        assertEquals(22 * 3 + 2, getInt(rpg, "playerX"));
        // Walking DOWN goes back to 63, the start of column 21, while the row stays at 11.
        walk(rpg, DOWN, () -> getInt(rpg, "playerX") == 21 * 3);
        assertEquals(11, getInt(rpg, "playerY") / 3);

        goTo(rpg, 0, 2, 11);
        walk(rpg, DOWN, () -> getInt(rpg, "mapId") == 1);
        // Leaving map 0 at (2, 11) arrives on map 1 at row 10, which is exactly 30, and map 1's
        // rows are 20 tiles wide.
        assertEquals(10 * 3, getInt(rpg, "playerY"));
        assertEquals(18 * 3, getInt(rpg, "playerX"), 2); // a step more while the key is let go
        assertEquals(20, ((MapData) get(rpg, "map")).tiles[0].length);
    }

    @Test
    public void dialogueLinesAdvanceAndLongLinesScroll() {
        RpgCanvas rpg = startGame(mainMenu());
        // the intro's first line, made eight times as long, passes the four lines of the box in any font
        Vector texts = ((MapOption) ((MapData) get(rpg, "map")).groups[0].options.elementAt(1)).texts;
        String line = (String) texts.elementAt(0);
        // Eight copies of the first intro line are sure to run past the box, so DOWN and UP move
        // the scroll; FIRE then goes to the next line and resets the scroll to 0.
        texts.setElementAt(line + line + line + line + line + line + line + line, 0);
        press(rpg, DOWN, DOWN);
        assertEquals(2, getInt(rpg, "dialogScroll"));
        press(rpg, UP);
        assertEquals(1, getInt(rpg, "dialogScroll"));
        press(rpg, FIRE);
        assertEquals(1, getInt(rpg, "dialogLine"));
        assertEquals(0, getInt(rpg, "dialogScroll"));

        rpg = newGame();
        talk(rpg, 1, 10, 5); // the Taoist on map 1 speaks two lines
        assertState(rpg, DIALOG);
        // The event the canvas opened belongs to group kind 25, and FIRE takes its two lines
        // before the map returns.
        assertEquals(25, ((MapData) get(rpg, "map")).groups[getInt(rpg, "eventIndex")].kind);
        press(rpg, FIRE);
        assertEquals(1, getInt(rpg, "dialogLine"));
        press(rpg, FIRE);
        assertState(rpg, MAP);
    }

    @Test
    public void leavingTheMarketEndsTheGameAndAKeyShowsTheMainMenu() {
        RpgCanvas rpg = newGame();
        talk(rpg, 6, 14, 6);
        press(rpg, FIRE); // the guard's line, then the question
        // The guard's flag at index 24 is -3 while his question waits.
        assertEquals(-3, flag(rpg, 24));
        press(rpg, FIRE, DOWN, FIRE); // "no"
        assertState(rpg, MAP);
        talk(rpg, 6, 14, 6); // he asks his own question again, not the inn's
        press(rpg, FIRE, FIRE);
        assertState(rpg, GAME_OVER);
        // the game-over screen is painted, not the question left standing
        Image shown = (Image) get(rpg, "offscreenBuffer"), over = (Image) get(rpg, "gameOverImage");
        int[] pixels = new int[2];
        over.getRGB(pixels, 1, 1, 0, 0, 1, 1);
        // The first getRGB puts the game-over image's top-left pixel into pixels[1], and each poll
        // puts the buffer's centre pixel into pixels[0], until the two match.
        waitUntil(() -> {
            shown.getRGB(pixels, 0, 1, rpg.getWidth() / 2, rpg.getHeight() / 2, 1, 1);
            return pixels[0] == pixels[1];
        });
        press(rpg, FIRE);
        waitUntil(() -> screen() instanceof MenuCanvas);
    }

    @Test
    public void mazeEscapeTakesTheFirstExitOnlyInTheMazes() {
        RpgCanvas rpg = newGame();
        int[] items = ints(rpg, "itemCount");
        items[12] = 2;
        press(rpg, SOFT_LEFT, RIGHT);
        for (int i = 0; i < 12; i++) {
            press(rpg, DOWN);
        }
        // Twelve DOWNs reach item 12 in the items tab.
        press(rpg, FIRE); // on map 0 it does nothing but is used up
        assertEquals(0, getInt(rpg, "mapId"));
        assertEquals(1, items[12]);
        press(rpg, SOFT_RIGHT);

        talk(rpg, 3, 1, 11); // the chest in the maze
        press(rpg, FIRE);
        // The maze chest brings the count back to 2.
        assertEquals(2, items[12]);
        // Reopening the menu, FIRE uses the item at once. It leaves maze 3 by its first exit to
        // map 2 and sets the position to exactly 32 * 3 and 50 * 3.
        press(rpg, SOFT_LEFT, FIRE);
        assertEquals(2, getInt(rpg, "mapId"));
        assertEquals(32 * 3, getInt(rpg, "playerX"));
        assertEquals(50 * 3, getInt(rpg, "playerY"));
    }

    /** What the jobs need of the maps: sizes, walkable arrivals outside exits, and shipped images. */
    @Test
    public void mapsHoldWhatTheCodeExpects() {
        // linked[a][b] records an exit from map a to map b.
        boolean[][] linked = new boolean[7][7];
        for (int id = 0; id < 7; id++) {
            MapData map = MapData.loadMap(id);
            for (int i = 0; i < map.regionMapIds.length; i++) {
                MapData target = MapData.loadMap(map.regionMapIds[i]);
                int col = map.regionArriveXs[i], row = map.regionArriveYs[i];
                // Each arrival tile must be walkable and lie outside every exit region of its
                // target map, as an arrival inside one would at once count as another exit.
                assertTrue(walkable(target.tiles[row][col]));
                for (int j = 0; j < target.regionMapIds.length; j++) {
                    assertFalse(target.regionLefts[j] <= col && col < target.regionLefts[j] + target.regionWidths[j]
                            && target.regionTops[j] <= row && row < target.regionTops[j] + target.regionHeights[j]);
                }
                linked[id][map.regionMapIds[i]] = true;
            }
            for (int[] images : new int[][] {map.objectImageIds, map.groupImageIds}) { // objects, events
                for (int image : images) {
                    // Image ids under 10 get a leading zero, so 7 names a07.png and 12 names
                    // a12.png.
                    assertNotNull(MapData.class.getResource("/res/a" + (image < 10 ? "0" : "") + image + ".png"));
                }
            }
        }
        MapData map0 = MapData.loadMap(0);
        // The tiles are indexed [row][col], so map 0 needs at least 22 rows and 25 columns to hold
        // the start tile (20, 11).
        assertTrue(map0.tiles.length >= 22 && map0.tiles[0].length >= 25);
        assertTrue(walkable(map0.tiles[11][20]));
        assertEquals(16, map0.groups[0].kind);
        MapData map2 = MapData.loadMap(2);
        assertTrue(map2.tiles.length >= 67 && map2.tiles[0].length >= 54);
        // Map 2 must hold tile (49, 54), where the hero-one event leaves the player.
        assertTrue(walkable(map2.tiles[54][49]));
        assertTrue(linked[0][1] && linked[1][0] && linked[1][2] && linked[2][1] && linked[2][3] && linked[2][4]
                && linked[4][2] && linked[4][5] && linked[5][6] && linked[6][5]);
        // Maps 3 and 5 lead first to maps 2 and 4, which is where the maze escape item sends the
        // player.
        assertEquals(2, MapData.loadMap(3).regionMapIds[0]);
        assertEquals(4, MapData.loadMap(5).regionMapIds[0]);
    }

    private static boolean walkable(byte tile) {
        // Tiles 0, 8 to 14 and 16 to 19 count as walkable; 1 to 7 and 15 do not.
        return tile == 0 || 8 <= tile && tile <= 14 || 16 <= tile && tile <= 19;
    }
}
