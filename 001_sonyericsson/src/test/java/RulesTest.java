/*
 * Checks the session rules directly on the app's classes and record stores, without key presses.
 * recordStores runs once to import actions and set up the quiz and gift stores; after that every
 * test works on the same stores and the same SessionManager and ScoreTracker singletons, and none
 * resets them, so actions done, answers, bonus points and the first-start date set in one test
 * stay in place for the others.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sonyericsson.app.greenapp.action.Action;
import com.sonyericsson.app.greenapp.action.ScoreTracker;
import com.sonyericsson.app.greenapp.action.SessionManager;
import com.sonyericsson.app.greenapp.action.db.ActionDao;
import com.sonyericsson.app.greenapp.dao.GiftDao;
import com.sonyericsson.app.greenapp.dao.model.GiftRecord;
import com.sonyericsson.app.greenapp.e.c.Quiz;
import com.sonyericsson.app.greenapp.e.dao.QuizDao;
import com.sonyericsson.app.settings.SettingsStore;

/** The rules the session rests on: content import, record updates by id, points, day, rating, gifts. */
public class RulesTest {

    @BeforeClass
    public static void recordStores() throws Exception {
        Emulator.start("greenapp.jad"); // stays at its alert: only the record stores are used
        new ActionDao().importContent();
        new QuizDao().openStore();
        new GiftDao().createStore();
    }

    @Test
    public void recordingAnActionUpdatesItsRecordAndScoresByImportance() throws Exception {
        ActionDao dao = new ActionDao();
        Action[] day1 = dao.findByLevel(1);
        assertEquals(2, day1.length);
        // recordAction with true adds the action's importance score and with false adds nothing,
        // yet both mark the action done, as the asserts below show.
        int before = ScoreTracker.computeScore(1);
        SessionManager.getInstance().recordAction(day1[0], true);
        SessionManager.getInstance().recordAction(day1[1], false);
        Action[] all = dao.findAll();
        assertEquals(60, all.length); // updated in place, not appended
        assertTrue(dao.findByLevel(1)[0].done && dao.findByLevel(1)[1].done);
        assertEquals(before + SessionManager.getImportanceScore(day1[0]), ScoreTracker.computeScore(1));
        int[] points = {50, 80, 100};
        // importance doubles each pass: 1 gives 50, 2 gives 80, 4 gives 100.
        for (int i = 0, importance = 1; i < 3; i++, importance *= 2) {
            all[0].importance = importance;
            assertEquals(points[i], SessionManager.getImportanceScore(all[0]));
        }
    }

    @Test
    public void quizAnswersAreCheckedAndKept() throws Exception {
        Quiz[] day1 = new QuizDao().findByLevel(1);
        assertEquals(2, day1.length);
        // An index one past the answer counts as wrong and returns -2; the right index returns 50.
        // Both answers are written back, so a fresh findByLevel sees stored set on each and
        // correct only on the second.
        assertEquals(-2, SessionManager.checkAnswer(day1[0], day1[0].answerIndex + 1));
        assertEquals(50, SessionManager.checkAnswer(day1[1], day1[1].answerIndex));
        Quiz[] stored = new QuizDao().findByLevel(1);
        assertTrue(stored[0].stored && !stored[0].correct && stored[1].stored && stored[1].correct);
    }

    @Test
    public void sessionDayAndRating() throws Exception {
        SettingsStore s = SettingsStore.getInstance();
        String firstStart = "com.sonyericsson.app.greenapp.settings.SettingScreen.DATE_APP_FIRST_STARTED";
        assertEquals(1, SessionManager.getInstance().getSessionDay());
        // Moving the first start back 100 days spreads the score over 100 days, which gives the
        // lowest rating of -5.
        s.setString(firstStart, Long.toString(System.currentTimeMillis() - 100L * 24 * 60 * 60 * 1000));
        assertEquals(-5, SessionManager.computeRating()); // far fewer than 100 points a day
        for (int i = 0; i < 4; i++) {
            SessionManager.awardBonus();
        }
        // With four bonuses added and the first start set to now, the rating is score / 200 capped
        // at 5, so for example 830 points give 4.
        s.setString(firstStart, Long.toString(System.currentTimeMillis()));
        int score = ScoreTracker.getInstance().getScore();
        assertEquals(Math.min(5, score / 200), SessionManager.computeRating()); // one day, 400 points or more
        SessionManager.getInstance().recordAction(new ActionDao().findByLevel(1)[0], false);
        // Setting the stored session day to 31, past the last day, makes getSessionDay start over
        // at 1 and clear the done flags set above.
        s.setInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.DATE_SESSION_DAY", new Integer(31));
        assertEquals(1, SessionManager.getInstance().getSessionDay()); // a new 30-day session
        assertTrue(!new ActionDao().findByLevel(1)[0].done); // its actions open again
    }

    @Test
    public void everyDayHasItsItemsAndNoDayPassesTwoGiftPrices() throws Exception {
        GiftRecord[] gifts = new GiftDao().getAllSorted();
        for (int day = 1; day <= SessionManager.NUMBER_OF_DAYS_IN_SESSION; day++) {
            Action[] actions = new ActionDao().findByLevel(day);
            Quiz[] quizzes = new QuizDao().findByLevel(day);
            assertTrue("day " + day, actions.length > 0 && quizzes.length > 0 && actions.length + quizzes.length <= 10); // ten places
            // max is the most one day can earn: the bonus, every quiz at the low score and every
            // action at its importance score.
            int max = SessionManager.BONUS_POINTS + quizzes.length * SessionManager.POINTS_IMPORTANCE_LOW;
            for (int i = 0; i < actions.length; i++) {
                max += SessionManager.getImportanceScore(actions[i]);
            }
            for (int i = 1; i < gifts.length; i++) {
                // No single day's maximum may exceed the gap between two neighbouring prices, so
                // one day's points can never unlock two gifts.
                assertTrue("day " + day, max <= gifts[i].price - gifts[i - 1].price);
            }
            assertTrue(day > 1 || max >= gifts[0].price); // the first gift within day 1's reach
        }
    }

    @Test
    public void unlockingAGiftMarksItsRecordSent() throws Exception {
        GiftDao dao = new GiftDao();
        GiftRecord[] gifts = dao.getAllSorted();
        assertEquals(100, gifts[0].price);
        // saveRecord marks the gift sent and updates it in place, so the store still holds three
        // gifts.
        dao.saveRecord(gifts[0]);
        assertTrue(dao.getAllSorted()[0].sent);
        assertEquals(3, dao.getAllSorted().length);
    }
}
