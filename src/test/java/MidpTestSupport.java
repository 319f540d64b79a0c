import java.io.InputStream;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Boots MicroEmulator once per JVM without a window and drives the game as a player would. */
public final class MidpTestSupport {
    public static final Map<String, String> APP_PROPERTIES = new HashMap<String, String>(); // getAppProperty overrides
    public static final List<String> PLATFORM_REQUESTS = new ArrayList<String>();
    private static Common common;
    private static Yamakasi midlet;
    private MidpTestSupport() { }

    public static synchronized Common init() {
        if (common != null) return common;
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return MidpTestSupport.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { PLATFORM_REQUESTS.add(url); return false; }
        };
        common = new Common(context) {
            public String getAppProperty(String key) {
                String v = APP_PROPERTIES.get(key);
                return v != null ? v : super.getAppProperty(key);
            }
        };
        List<String> params = new ArrayList<String>(Arrays.asList(
                "--rms", "memory", "--resizableDevice", "176", "208", "--quiet"));
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        MIDletBridge.setCurrentMIDlet(common.getLauncher());
        return common;
    }

    /** The game classes' static fields as a fresh start of the phone's VM has them. */
    private static final Map<java.lang.reflect.Field, Object> FRESH = new HashMap<java.lang.reflect.Field, Object>();

    private static void restoreStatics() throws Exception {
        if (FRESH.isEmpty()) {
            for (String name : new String[] {"MainCanvas", "GameScreen", "GameBase", "TextRenderer", "PngImageCodec"}) {
                for (java.lang.reflect.Field f : Class.forName(name).getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (java.lang.reflect.Modifier.isStatic(m) && !java.lang.reflect.Modifier.isFinal(m)) {
                        f.setAccessible(true);
                        FRESH.put(f, f.get(null));
                    }
                }
            }
        }
        for (Map.Entry<java.lang.reflect.Field, Object> e : FRESH.entrySet()) e.getKey().set(null, e.getValue());
    }

    public static void clearRecordStores() { init(); MIDletBridge.getRecordStoreManager().deleteStores(); }

    /** Starts the MIDlet (stopping one started before) and waits until its first screen shows. */
    public static MainCanvas start() throws Exception {
        init();
        stop();
        restoreStatics();
        if (!APP_PROPERTIES.containsKey("WAP-LINK")) APP_PROPERTIES.put("WAP-LINK", "NO");
        midlet = new Yamakasi();
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.startApp();
        drain();
        MainCanvas canvas = midlet.mainCanvas;
        waitFor(canvas, new Check() { public boolean ok(MainCanvas c) { return !c.introPhase && MainCanvas.currentTab != null; } });
        return canvas;
    }

    /** Ends the MIDlet's loop thread, as leaving the game does. */
    public static void stop() throws Exception {
        if (midlet != null && midlet.mainCanvas != null) {
            midlet.mainCanvas.running = false;
            midlet.mainCanvas.loopThread.join(5000);
        }
        midlet = null;
    }

    public interface Check { boolean ok(MainCanvas c); }

    /** Waits until the check holds, or the game has quit. */
    public static void waitFor(MainCanvas canvas, Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok(canvas) && canvas.loopThread.isAlive()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: screen " + MainCanvas.screenState + " phase " + GameScreen.phase + " state " + GameScreen.state + " keys " + MainCanvas.keyPressPending + MainCanvas.keyReleasePending + MainCanvas.transitioning);
            Thread.sleep(10);
        }
    }

    /** A key pressed and released; returns once the game loop has handled both and a menu slide has ended. */
    public static void key(MainCanvas canvas, int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        waitFor(canvas, new Check() { public boolean ok(MainCanvas c) { return !MainCanvas.keyPressPending; } });
        canvas.keyReleased(keyCode);
        waitFor(canvas, new Check() { public boolean ok(MainCanvas c) { return !MainCanvas.keyReleasePending && !MainCanvas.transitioning; } });
    }

    /** Keys typed one after the other. */
    public static void keys(MainCanvas canvas, int... keyCodes) throws InterruptedException {
        for (int k : keyCodes) key(canvas, k);
    }

    /** Moves the selection of the current menu down to the given entry. */
    public static void select(MainCanvas canvas, MenuItem item) throws InterruptedException {
        for (int i = 0; MainCanvas.currentTab.selectedItem() != item; i++) {
            if (i > 20) throw new AssertionError("entry not in the menu");
            key(canvas, -2);
        }
    }

    /** Waits for the given number of passes of the game loop. */
    public static void ticks(MainCanvas canvas, int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            canvas.wasShown = false;
            waitFor(canvas, new Check() { public boolean ok(MainCanvas c) { return c.wasShown; } });
        }
    }

    /** From a first start (or a start with a language saved) to the main menu: English, sound on. */
    public static void toMainMenu(MainCanvas canvas) throws InterruptedException {
        if (MainCanvas.currentTab == MainCanvas.languageMenu) keys(canvas, -2, -202);
        key(canvas, -203);
    }

    /** From the main menu through Play, a mode, its intro and level list to the character select of a level. */
    public static void toCharacterSelect(MainCanvas canvas, MenuItem mode, int level) throws InterruptedException {
        select(canvas, MainCanvas.playItem);
        key(canvas, -202);
        select(canvas, mode);
        keys(canvas, -202, -202);
        for (int i = 0; i < level; i++) key(canvas, -2);
        key(canvas, -202);
        waitFor(canvas, new Check() { public boolean ok(MainCanvas c) { return GameScreen.phase == 3 && GameScreen.isLoaded; } });
    }

    /** Starts the level from the character select and waits for its start prompt. */
    public static void startLevel(MainCanvas canvas) throws InterruptedException {
        waitFor(canvas, new Check() { public boolean ok(MainCanvas c) { return GameScreen.charSelectReady; } });
        key(canvas, -202);
        waitFor(canvas, new Check() { public boolean ok(MainCanvas c) { return GameScreen.phase == 4 || GameScreen.phase == 0; } });
    }

    /** Puts the player on the ground of a map column, facing +x, standing. */
    public static void place(MainCanvas canvas, int column) throws InterruptedException {
        ticks(canvas, 1);
        GameBase.setPosition(0, column * GameBase.tileWidthFx + 1024, GameBase.entityY[0]);
        GameBase.entityY[0] = 20 * GameBase.tileHeightFx;
        while (!GameBase.isBlocked(GameBase.entityX[0], GameBase.entityY[0] + 1024)) GameBase.entityY[0] += 1024;
        GameScreen.facingLeft = false;
        GameBase.centerCameraOn(0);
        ticks(canvas, 1);
    }

    public static int column() { return GameBase.entityX[0] / GameBase.tileWidthFx; }
    public static int row() { return GameBase.entityY[0] / GameBase.tileHeightFx; }

    /** What the phone shows now. */
    public static Image screen(MainCanvas canvas) {
        Image screen = Image.createImage(176, 208);
        canvas.paint(screen.getGraphics());
        return screen;
    }

    public static void drain() throws InterruptedException {
        Display d = Display.getDisplay(midlet);
        final CountDownLatch done = new CountDownLatch(1);
        d.callSerially(new Runnable() { public void run() { done.countDown(); } });
        done.await(5, TimeUnit.SECONDS);
    }
}
