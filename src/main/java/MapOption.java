import java.util.Vector;

/**
 * One option of a group; faces, names and texts are parallel, one element per dialogue line.
 */
public class MapOption {
    public boolean touch;
    public Vector faces = new Vector();
    public Vector names = new Vector();
    public Vector texts = new Vector();


	
}
