/*
 * Entry point: each startApp call shows a newly built MenuCanvas, and the static ready flag
 * decides whether that canvas plays its intro until a new game clears it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class game extends MIDlet {
    public static boolean ready = true;

    Displayable currentScreen;

    private Player music;
    private boolean soundOn = true;

    private byte[][] saveData = new byte[10][];

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(new MenuCanvas(this));
    }

}
