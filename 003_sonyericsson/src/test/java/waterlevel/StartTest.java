package waterlevel;

import org.junit.Test;

/** Issue 10: the splash, then the tool the way the phone is held, with the angle the model computed. */
public class StartTest {

    @Test
    public void toolFollowsOrientation() throws Exception {
        Phone.start();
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
