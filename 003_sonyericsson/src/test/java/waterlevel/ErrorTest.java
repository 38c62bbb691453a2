/*
 * Starts the water level MIDlet, waits for its Alert, checks the start of the message, then
 * presses Exit and waits until the MIDlet is gone.
 */
package waterlevel;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import harness.Emulator;

/** Without the sensor the error screen shows, and Exit closes the MIDlet. */
public class ErrorTest {

    @Test
    public void noSensorShowsErrorAndExits() throws Exception {
        final MIDlet midlet = Emulator.start("waterlevel.jad");
        Alert alert = Emulator.waitForScreen(Alert.class);
        assertTrue(alert.getString(), alert.getString().startsWith("This phone cannot run"));
        Emulator.command("Exit");
        Emulator.waitFor("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                // A null context from the bridge is taken as the MIDlet having ended.
                return MIDletBridge.getMIDletContext(midlet) == null;
            }
        });
    }
}
