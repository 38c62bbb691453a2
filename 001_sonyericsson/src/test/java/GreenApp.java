import harness.Emulator;

import java.lang.reflect.Field;

import com.sonyericsson.app.greenapp.util.StringConstants;
import com.sonyericsson.app.settings.SettingsStore;
import com.sonyericsson.app.greenapp.action.ScoreTracker;
import com.sonyericsson.app.greenapp.action.SessionManager;
import com.sonyericsson.scene.SceneCanvas;

/** Starts greenapp behind its resolution check and follows its scenes. */
final class GreenApp {

    /** Set when the MIDlet tells the emulator it has closed. */
    static volatile boolean closed;

    static void start() throws Exception {
        StringConstants.emptyStrings[0] = "240x320";
        startAsUser();
    }

    /** Starts the MIDlet and hands over from the advert slip, as a user does. */
    static void startAsUser() throws Exception {
        org.microemu.log.Logger.addAppender(new org.microemu.log.LoggerAppender() {
            public void append(org.microemu.log.LoggingEvent e) {
                closed |= "notifyDestroyed".equals(e.getMessage());
            }
        });
        Emulator.start("greenapp.jad");
        Emulator.key(Emulator.FIRE); // the advert slip hands over
    }

    /** A new run of the MIDlet on the same record stores, as after closing and opening it again. */
    static void restart() throws Exception {
        org.microemu.MIDletBridge.getMIDletAccess().destroyApp(true);
        // the singletons a new process would build again from the record stores
        Class[] singletons = {SettingsStore.class, ScoreTracker.class, SessionManager.class};
        for (int i = 0; i < singletons.length; i++) {
            Field f = singletons[i].getDeclaredField("instance");
            f.setAccessible(true);
            java.lang.reflect.Constructor c = singletons[i].getDeclaredConstructor();
            c.setAccessible(true);
            f.set(null, i == 2 ? c.newInstance() : null);
        }
        new ExtendTorpedoMidlet();
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        Emulator.key(Emulator.FIRE);
    }

    static int scene() {
        Object c = Emulator.current();
        return c instanceof SceneCanvas ? ((SceneCanvas) c).getCurrentStateId() : -1;
    }

    /** The title of the scene shown now. */
    static String title() throws Exception {
        Field scene = SceneCanvas.class.getDeclaredField("currentScene");
        scene.setAccessible(true);
        Field title = com.sonyericsson.jme.ui.BaseScreen.class.getDeclaredField("title");
        title.setAccessible(true);
        return (String) title.get(scene.get(Emulator.current()));
    }

    static void waitScene(final int id) {
        Emulator.waitFor("scene " + id, new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(scene() == id);
            }
        });
        Emulator.pause(300);
    }

    /** First run from the slip to the main menu, answering Yes to the sound and skipping the welcome next time. */
    static void firstRunToMenu() throws Exception {
        start();
        waitScene(29);
        Emulator.key(Emulator.SOFT_LEFT);
        waitScene(18);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.key(Emulator.SOFT_LEFT);
        waitScene(1);
    }
}
