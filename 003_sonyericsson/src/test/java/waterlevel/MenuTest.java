package waterlevel;

import org.junit.Test;

import harness.Emulator;

/** Each of the six tools is chosen from the menu and shows its angle; the choice locks the tool. */
public class MenuTest {

    @Test
    public void everyToolFromTheMenu() throws Exception {
        Phone.start();
        Phone.hold(174, 985, 0); // upright, 10 degrees off
        Phone.waitFor("VerticalLevelToolCanvas", "baseAngle", 10);
        Phone.menu(2); // vertical, horizontal ... the menu starts at horizontal
        Phone.waitFor("SurfaceLevelToolCanvas", "sensorX", 0);
        Phone.hold(100, 0, 1000);
        Phone.waitFor("SurfaceLevelToolCanvas", "sensorX", 5);
        Phone.menu(1);
        Phone.hold(500, 866, 0);
        Phone.waitFor("FortyFiveLevelToolCanvas", "angle", 14);
        Phone.menu(1);
        Phone.hold(174, 985, 0);
        Phone.waitFor("AllDirectionsLevelToolCanvas", "verticalAngle", 10);
        Phone.menu(1);
        Phone.waitFor("VirtualHorizonLevelToolCanvas", "sensorX", 17);
        Phone.menu(1);
        Phone.hold(985, 174, 0);
        Phone.waitFor("HorizontalLevelToolCanvas", "level", -10);
        Phone.hold(174, 985, 0); // upright again: the chosen tool stays
        Emulator.pause(1500);
        Phone.waitFor("HorizontalLevelToolCanvas", "tilt", 174);
    }
}
