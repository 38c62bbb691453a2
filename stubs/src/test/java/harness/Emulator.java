package harness;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test harness shared by the program modules: starts the real MIDlet headless in MicroEmulator
 * (its classes and resources from the test class path, the app properties from the module's JAD,
 * a 240x320 screen, RMS in memory) and drives it as a person would, with keys and soft-key commands.
 * MicroEmulator holds one MIDlet per JVM: surefire forks a JVM for each test class.
 */
public final class Emulator {

    /** MicroEmulator's key codes (the same as the phones'). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Emulator() {
    }

    /** Starts the MIDlet named in the JAD's MIDlet-1 line, from the module's target/ folder (surefire's working directory). */
    public static MIDlet start(String jad) throws Exception {
        String midlet = null;
        for (String line : new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(jad)), "UTF-8").split("\r?\n")) {
            if (line.startsWith("MIDlet-1:")) {
                midlet = line.substring(line.lastIndexOf(',') + 1).trim();
            }
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                "--resizableDevice", "240", "320", "--propertiesjad", jad, midlet));
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        DeviceDisplayImpl screen = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        screen.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        screen.setDisplayPaintable(new Rectangle(0, 0, 240, 320));
        common.initMIDlet(true);
        return waitFor("the MIDlet to start", new Callable<MIDlet>() {
            public MIDlet call() {
                return MIDletBridge.getCurrentMIDlet();
            }
        });
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The screen shown now (null before the first one). */
    public static Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /** Presses and releases a key, then lets the screen catch up. */
    public static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        pause(100);
    }

    /** Types digits or letters on the keypad codes (the characters' own codes, as phones send them). */
    public static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            key(keys.charAt(i));
        }
    }

    /** The commands of the current screen, in the order they were added. */
    public static List<Command> commands() {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return new ArrayList<Command>((Vector<Command>) m.invoke(current()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fires the command of the current screen with this label, as its soft key would. */
    public static void command(String label) {
        for (Command c : commands()) {
            if (label.equals(c.getLabel())) {
                display().commandAction(c, current());
                pause(100);
                return;
            }
        }
        throw new AssertionError("no command '" + label + "' on " + current() + ", only " + labels());
    }

    private static List<String> labels() {
        List<String> labels = new ArrayList<String>();
        for (Command c : commands()) {
            labels.add(c.getLabel());
        }
        return labels;
    }

    /** Waits up to twenty seconds until the condition answers non-null and non-false, and returns its answer. */
    public static <T> T waitFor(String what, Callable<T> condition) {
        long end = System.currentTimeMillis() + 20000;
        Throwable last = null;
        do {
            try {
                T answer = condition.call();
                if (answer != null && !Boolean.FALSE.equals(answer)) {
                    return answer;
                }
            } catch (Exception e) {
                last = e;
            }
            pause(50);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out waiting for " + what + (last == null ? "" : ": " + last));
    }

    /** Waits until the current screen is of this class. */
    public static <T extends Displayable> T waitForScreen(final Class<T> type) {
        return type.cast(waitFor("a " + type.getName() + " on screen", new Callable<Object>() {
            public Object call() {
                Displayable d = current();
                return type.isInstance(d) ? d : null;
            }
        }));
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
