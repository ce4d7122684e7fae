import java.util.Vector;

/**
 * Filled by MapData.readData; cells holds one MapOption per entry read.
 */
public class MapGroup {
    int kind;
    int row;
    int col;
    int width;
    int height;
    int offsetX;
    int offsetY;
    Vector cells = new Vector();

}
