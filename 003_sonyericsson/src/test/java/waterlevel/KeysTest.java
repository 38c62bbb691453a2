/*
 * Drives one water level MIDlet through the vertical tool's keys, setting the sensor with
 * Phone.hold and polling canvas fields with Phone.waitFor. All tests share that MIDlet and run in
 * name order, each starting from the screen and angle the previous one left, so reordering them
 * changes what they see; f_ ends the MIDlet and must stay last.
 */
package waterlevel;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.sonyericsson.framework.storage.SettingsStore;

import harness.Emulator;

/** The keys of a tool (here the vertical one: 1 hold, 3 lock, 7 reference, 9 settings, soft keys help and exit). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeysTest {
    /**
     * Kept for the exit test, which checks that the MIDlet's context is gone.
     */
    private static MIDlet midlet;

    @BeforeClass
    public static void upright() throws Exception {
        midlet = Phone.start();
        // 174 and 985 milli-g are 1000 times the sine and cosine of 10 degrees.
        Phone.hold(174, 985, 0); // 10 degrees
        Phone.waitFor("VerticalLevelToolCanvas", "baseAngle", 10);
    }

    @Test
    public void a_holdKeepsTheReading() throws Exception {
        Emulator.key('1');
        Phone.hold(347, 939, 0); // 20 degrees
        // After the pause the sensor reports 20 degrees, yet baseAngle must still read 10, because
        // key 1 froze it.
        Emulator.pause(1500);
        Phone.waitFor("VerticalLevelToolCanvas", "baseAngle", 10);
        Emulator.key('1');
        Phone.waitFor("VerticalLevelToolCanvas", "baseAngle", 20);
    }

    @Test
    public void b_lockKeepsTheTool() throws Exception {
        Emulator.key('3');
        Phone.hold(0, 0, 1000); // flat
        Emulator.pause(1500);
        // Flat would bring the surface tool; locked, the vertical canvas stays and its sensorRoll
        // follows the flat reading.
        Phone.waitFor("VerticalLevelToolCanvas", "sensorRoll", 0);
        Emulator.key('3');
        // Unlocked, the orientation chooses the tool again.
        Phone.waitFor("SurfaceLevelToolCanvas", "sensorX", 0);
        Phone.hold(347, 939, 0);
        Phone.waitFor("VerticalLevelToolCanvas", "sensorRoll", 939);
    }

    @Test
    public void c_referenceAngleShiftsTheAngle() throws Exception {
        Emulator.key('7');
        Emulator.waitForScreen(com.sonyericsson.app.waterlevel.view.gamecanvas.ReferenceAngleCanvas.class);
        Emulator.type("310"); // 3 is too large for the tens: refused with a tone
        Emulator.key(Emulator.FIRE);
        // Only the 1 and 0 were taken, giving 10.
        Phone.waitFor("VerticalLevelToolCanvas", "angleOffset", 10);
        Emulator.key('7'); // clears it
        // The field then reads the held 20 degrees again.
        Phone.waitFor("VerticalLevelToolCanvas", "angleOffset", 20);
        Emulator.key('7');
        Emulator.waitForScreen(com.sonyericsson.app.waterlevel.view.gamecanvas.ReferenceAngleCanvas.class);
        Emulator.type("15");
        Emulator.key(-8); // the clear key sets the reference to 0 before it is confirmed
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(com.sonyericsson.app.waterlevel.view.gamecanvas.VerticalLevelToolCanvas.class);
        Emulator.pause(1500);
        Phone.waitFor("VerticalLevelToolCanvas", "angleOffset", 20);
    }

    @Test
    public void d_settingsSwitchToRadiansAndAreStored() throws Exception {
        Emulator.key('9');
        Emulator.waitForScreen(com.sonyericsson.app.waterlevel.view.gamecanvas.SettingsCanvas.class);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.FIRE);
        Phone.waitFor("VerticalLevelToolCanvas", "interactive", false);
        // Read straight from the record store, so the choice is kept beyond the screen.
        assertEquals(Boolean.FALSE, SettingsStore.open("SETTINGS_RMS", false).getBoolean("MEASUREMENT_TYPE"));
    }

    @Test
    public void e_helpPagesTurnAndGoBack() throws Exception {
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(com.sonyericsson.app.waterlevel.view.gamecanvas.HelpCanvas.class);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.RIGHT);
        // Two turns from the first page land on index 2.
        Phone.waitFor("HelpCanvas", "pageIndex", 2);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(com.sonyericsson.app.waterlevel.view.gamecanvas.VerticalLevelToolCanvas.class);
    }

    @Test
    public void f_exitCloses() throws Exception {
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                // The bridge no longer holds a context once the MIDlet has ended.
                return MIDletBridge.getMIDletContext(midlet) == null;
            }
        });
    }
}
