import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.sonyericsson.app.greenapp.action.Action;
import com.sonyericsson.app.greenapp.action.ScoreTracker;
import com.sonyericsson.app.greenapp.action.db.ActionDao;

/** Day 1: two actions (Yes, No), two quizzes (wrong, right), the score overview and the gift unlocked to a file; day 2's routine question. */
public class SessionTest {

    static void openNext(int scene) {
        Emulator.key(Emulator.SOFT_LEFT); // View: the first open item
        GreenApp.waitScene(scene);
    }

    static void answer(int key, int score) {
        Emulator.key(key);
        GreenApp.waitScene(5); // the pet dialog
        assertEquals(score, ScoreTracker.getInstance().getScore());
        Emulator.key(Emulator.SOFT_LEFT); // OK
    }

    @Test
    public void dayOneSessionUnlocksTheRingtone() throws Exception {
        File root = new File("fs").getAbsoluteFile();
        new File(root, "c:").mkdirs(); // the root c: of file:///c:/
        Map fs = new HashMap();
        fs.put("fsRoot", root.getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(fs);
        System.setProperty("fileconn.dir.music", "file:///c:/");

        GreenApp.firstRunToMenu();
        Emulator.key(Emulator.SOFT_LEFT); // Select: today's session
        GreenApp.waitScene(2);
        openNext(3);
        answer(Emulator.SOFT_LEFT, 80); // Yes: importance 2
        GreenApp.waitScene(2);
        openNext(3);
        answer(Emulator.SOFT_RIGHT, 80); // No
        GreenApp.waitScene(2);
        openNext(6);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE); // the second option: wrong
        answer(Emulator.SOFT_LEFT, 80);
        GreenApp.waitScene(2);
        openNext(6);
        Emulator.key(Emulator.FIRE); // the first option: right
        answer(Emulator.SOFT_LEFT, 130);
        GreenApp.waitScene(27); // the day's last activity leads to the score overview
        final File gift = new File(root, "c:/ringtone.mid");
        Emulator.waitFor("the gift file", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(gift.length() > 0);
            }
        });

        Emulator.key(Emulator.SOFT_LEFT); // OK: the menu, then day 2
        GreenApp.waitScene(1);
        Emulator.key(Emulator.SOFT_LEFT);
        GreenApp.waitScene(2);
        openNext(5); // this action first asks whether it is done on a routine basis
        Emulator.key(Emulator.SOFT_RIGHT); // No: recorded as skipped
        GreenApp.waitScene(2);
        Emulator.waitFor("the skip recorded", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                Action[] day2 = new ActionDao().findByLevel(2);
                Action skipped = day2[day2[0].label.endsWith("_16_TITLE") ? 0 : 1];
                return Boolean.valueOf(skipped.done && !skipped.rewarded);
            }
        });

        GreenApp.restart();
        GreenApp.waitScene(1);
        assertEquals(130, ScoreTracker.getInstance().getScore());
    }
}
