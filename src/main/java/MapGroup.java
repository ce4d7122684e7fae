import java.util.Vector;

/**
 * Filled by MapData.readData; options holds one MapOption per entry read.
 */
public class MapGroup {
    int kind;
    int col;
    int row;
    int left;
    int top;
    int width;
    int height;
    Vector options = new Vector();

}
