import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * The MIDlet: owns the display and the one MainCanvas.
 */
public final class Yamakasi extends MIDlet {

    public static Yamakasi instance;
    public Display display;
    public MainCanvas mainCanvas;

    public void startApp() {
        // startApp runs again on resume; it shows the canvas built the first time.
        if (mainCanvas != null) {
            display.setCurrent(mainCanvas);
            return;
        }
        // Set before the canvas is built and never changed afterwards.
        instance = this;
        // the canvas makes itself current in its constructor, so the display comes first
        display = Display.getDisplay(this);
        mainCanvas = new MainCanvas(this);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        MainCanvas.stopMusic();
        // the player left through the WAP link: open it in the phone's browser
        if (mainCanvas != null && mainCanvas.openWapOnExit) {
            try {
                // focus picks the link. Failures are ignored so that exit still completes.
                platformRequest(mainCanvas.wapLink[mainCanvas.focus]);
            } catch (Exception e) {
            }
        }
    }
}
