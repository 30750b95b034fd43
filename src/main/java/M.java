/*
 * Sets up the MIDlet by showing a new Scene when constructed, forwarding pauses to Scene through a
 * static call, and exiting on destroy. It stores itself and its Display in static fields so
 * DisplayError can put up an error alert from any class.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class M extends MIDlet {
    public M() {
        super();
        m_instance = this;
        // The Display is taken here, not in startApp, so the first Scene is current before the app
        // starts.
        m_display = Display.getDisplay(m_instance);
        m_display.setCurrent(new Scene());
    }

    public void startApp() throws MIDletStateChangeException {}

    public void pauseApp() {
        Scene.deactNotify();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
    }
    
    public static void DisplayError(String s)
    {
        // An Alert set alone goes back to the screen that was showing when it is dismissed.
        m_display.setCurrent(new Alert("Error", s, null, AlertType.ERROR));
    }

    /**
     * Both stay null until the constructor runs, so DisplayError must not be called before then.
     */
    public static M      m_instance  = null;
    public static Display m_display  = null;

}
