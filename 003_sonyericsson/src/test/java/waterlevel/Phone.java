package waterlevel;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import harness.Emulator;

/** Starts the water level with the sensor stand-in and reads what its screens hold. */
final class Phone {
    private static File readings;

    static MIDlet start() throws Exception {
        readings = File.createTempFile("accel", ".txt");
        System.setProperty("microedition.sensor.version", "1.0");
        System.setProperty("sensor.acceleration.file", readings.getPath());
        hold(0, 0, 1000);
        return Emulator.start("waterlevel.jad");
    }

    /** The acceleration the sensor reports from now on (milli-g). */
    static void hold(int x, int y, int z) throws Exception {
        Files.write(readings.toPath(), (x + " " + y + " " + z).getBytes());
    }

    /** Waits until the screen is a canvas of this simple class name whose field holds the value. */
    static Displayable waitFor(final String canvas, final String field, final Object value) {
        return Emulator.waitFor(canvas + "." + field + " = " + value, new Callable<Displayable>() {
            public Displayable call() throws Exception {
                Displayable d = Emulator.current();
                if (!d.getClass().getSimpleName().equals(canvas) || !String.valueOf(get(d, field)).equals(String.valueOf(value))) {
                    throw new Exception(d.getClass().getSimpleName() + (d.getClass().getSimpleName().equals(canvas) ? "." + field + " = " + get(d, field) : ""));
                }
                return d;
            }
        });
    }

    /** Opens the tool menu, turns it right as often as asked and takes the tool in the middle. */
    static void menu(int rights) {
        Emulator.key(Emulator.FIRE);
        for (int i = 0; i < rights; i++) {
            Emulator.key(Emulator.RIGHT);
            Emulator.pause(400);
        }
        Emulator.key(Emulator.FIRE);
    }

    static Object get(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
