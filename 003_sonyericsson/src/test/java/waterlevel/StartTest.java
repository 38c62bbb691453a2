package waterlevel;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

import harness.Emulator;

/** The splash, then the tool the way the phone is held, with the angle the model computed. */
public class StartTest {

    @Test
    public void toolFollowsOrientation() throws Exception {
        Phone.start();
        Phone.waitFor("SurfaceLevelToolCanvas", "sensorX", 0);
        // Lying level: the still readings stop counting at 11, after one tone and a countdown of
        // ten, so the next level stretch beeps at once.
        final Object model = Phone.get(Phone.get(Emulator.current(), "commandListener"), "model");
        Emulator.waitFor("11 still readings", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Integer.valueOf(11).equals(Phone.get(model, "stillCount"));
            }
        });
        assertEquals(0, Phone.get(model, "toneCountdown"));
        Phone.hold(100, 0, 1000); // flat, tipped about 6 degrees
        Phone.waitFor("SurfaceLevelToolCanvas", "sensorX", 5);
        Phone.hold(174, 985, 0); // upright, 10 degrees off
        Phone.waitFor("VerticalLevelToolCanvas", "baseAngle", 10);
        Phone.hold(985, 174, 0); // on its side
        Phone.waitFor("HorizontalLevelToolCanvas", "level", -10);
        Phone.hold(939, 347, 0); // 20 degrees
        Phone.waitFor("HorizontalLevelToolCanvas", "level", -20);
    }
}
