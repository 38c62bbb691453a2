import static org.junit.Assert.assertTrue;

import harness.Emulator;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** As a user starts it: the advert slip, then the "resolution not supported" alert, whose dismiss closes the MIDlet. */
public class ResolutionAlertTest {

    @Test
    public void unsupportedResolutionShowsTheAlertAndDismissCloses() throws Exception {
        GreenApp.startAsUser();
        Alert alert = Emulator.waitForScreen(Alert.class);
        assertTrue(alert.getString(), alert.getString().startsWith("This screen resolution is not supported"));
        Emulator.display().commandAction(Alert.DISMISS_COMMAND, alert);
        assertTrue(GreenApp.closed);
    }
}
