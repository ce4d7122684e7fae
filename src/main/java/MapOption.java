import java.util.Vector;

/**
 * One option per group cell; values, names and hints are parallel, one element per triple.
 */
public class MapOption {
    public boolean flag;
    public Vector values = new Vector();
    public Vector names = new Vector();
    public Vector hints = new Vector();


	
}
