/*
 * Runs one headless emulator for all tests in the JVM. boot() builds it on the first call, with a
 * no-UI display, memory record stores and game.GameMidlet started, and returns the same MIDlet on
 * every later call. current() reads the shown screen through it, clearRecordStores() empties the
 * memory stores, and waitUntil() polls for the screen and network changes that happen on other
 * threads.
 */
package game;

import static org.junit.Assert.fail;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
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
import org.microemu.util.MemoryRecordStoreManager;

/** Boots MicroEmulator headless in this JVM once, starting game.GameMidlet with its manifest. */
public final class EmulatorHost {
    private static MIDlet midlet;
    /** What the app handed to the phone, and whether it asked to end: the phone only notes them. */
    public static String platformRequest;
    /**
     * Both fields stay set once written; tests read them after the app asks to open a link or to
     * end.
     */
    public static boolean destroyRequested;

    /**
     * Synchronized so threads calling at the same time still create one emulator.
     */
    public static synchronized MIDlet boot() {
        if (midlet == null) {
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent component = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay display = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
                public boolean platformRequest(String url) { return false; }

                // Resources resolve through the running MIDlet's class, so they come from the test
                // classpath.
                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
            };
            Common emulator = new Common(context) {
                // The request is only recorded and reports false, and notifyDestroyed only sets a
                // flag, so the emulator keeps running for later tests.
                public boolean platformRequest(String url) {
                    platformRequest = url;
                    return false;
                }

                public void notifyDestroyed(MIDletContext midletContext) {
                    destroyRequested = true;
                }
            };
            // Records are kept in memory, classes come from the system class loader, the screen is
            // 240 by 320, and the app's properties are read from its manifest.
            emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF",
                    "game.GameMidlet")),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
            emulator.initMIDlet(true);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    public static Displayable current() {
        return Display.getDisplay(boot()).getCurrent();
    }

    public static void clearRecordStores() {
        ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
    }

    /**
     * Polls every 20 ms for up to 10 seconds, then fails the test with the given description.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked so the test stops instead of waiting on.
                throw new RuntimeException(e);
            }
        }
    }
}
