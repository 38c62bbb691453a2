package com.sonyericsson.app.greenapp.action;

import com.sonyericsson.app.greenapp.action.db.ActionDao;
import com.sonyericsson.app.greenapp.e.dao.QuizDao;
import com.sonyericsson.app.greenapp.e.c.Quiz;
import com.sonyericsson.app.greenapp.exception.AppException;
import com.sonyericsson.app.greenapp.manager.ServiceRegistry;
import com.sonyericsson.app.error.StorageException;
import com.sonyericsson.app.settings.SettingsStore;
import com.sonyericsson.i18n.TextResources;

/**
 * Session Manager, a class that is responsible for management of the current session.
 */
public final class SessionManager {

    public static final int NO_POINTS = 0;
    public static final int POINTS_IMPORTANCE_LOW = 50;
    public static final int POINTS_IMPORTANCE_MEDIUM = 80;
    public static final int POINTS_IMPORTANCE_HIGH = 100;
    public static final int WRONG_ANSWER = -2;
    public static final int BONUS_POINTS = 100;
    public static final int NUMBER_OF_DAYS_IN_SESSION = 30;

    private final SettingsStore settings;

    /**
     * Created when the class loads, so the SettingsStore instance is captured once.
     */
    private static SessionManager instance = new SessionManager();

    /**
     * Creates a session manager.
     */
    private SessionManager() {
        this.settings = SettingsStore.getInstance();
    }

    /**
     * Gets the session manager.
     *
     * @return the session manager instance.
     */
    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * Gets the current session day, resetting actions and quizzes once the
     * session has run out.
     *
     * @return the day of the current session.
     */
    public int getSessionDay() {
        Integer day = settings.getInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.DATE_SESSION_DAY");
        // On first use this sets day 1, marks the session as not ended and records the start time
        // as a millisecond string. These values are only set here, not saved.
        if (day == null) {
            settings.setInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.DATE_SESSION_DAY", new Integer(1));
            settings.setBoolean("com.sonyericsson.app.greenapp.settings.SettingScreen.SESSION_ENDED", Boolean.FALSE);
            settings.setString("com.sonyericsson.app.greenapp.settings.SettingScreen.DATE_LAST_SESSION", Long
                    .toString(System.currentTimeMillis()));

        }

        int dayInSubSession = settings.getInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.DATE_SESSION_DAY")
                .intValue();

        // Once the stored day is 31 or more, all actions and quizzes are reset and the day returns
        // to 1. Nothing here advances the day.
        if (dayInSubSession > NUMBER_OF_DAYS_IN_SESSION) {

            dayInSubSession = 1;

            /* Reset all actions and quizzes */
            ActionDao actionDao = ServiceRegistry.getInstance().getActionDao();
            QuizDao quizDao = ServiceRegistry.getInstance().getQuizDao();

            Action[] actionlist = new Action[0];
            Quiz[] quizlist = new Quiz[0];
            try {
                actionlist = actionDao.findAll();
                quizlist = quizDao.loadAll();
            } catch (AppException e) {
                e.printStackTrace();
            }

            // A failed save is printed and skipped so the remaining records are still reset.
            for (int i = actionlist.length - 1; i >= 0; i--) {
                actionlist[i].done = false;
                actionlist[i].rewarded = false;
                try {
                    actionDao.save(actionlist[i]);
                } catch (AppException e) {
                    e.printStackTrace();
                }
            }

            for (int i = quizlist.length - 1; i >= 0; i--) {
                // Only stored is cleared; correct keeps its last value.
                quizlist[i].stored = false;
                try {
                    quizDao.update(quizlist[i]);
                } catch (AppException e) {
                    e.printStackTrace();
                }
            }
            
            settings.setInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.DATE_SESSION_DAY", new Integer(1));
        }

        return dayInSubSession;
    }

    /**
     * Records an action in the database and awards points.
     *
     * @param action the action to record.
     * @param perform <code>false</code> to choose not to perform the action,
     *            <code>true</code> to reward points for performing an action.
     * @return the points awarded
     * @throws AppException
     */
    public int recordAction(Action action, boolean perform) throws AppException, StorageException {
        int reward = NO_POINTS;
        ActionDao actionDao = ServiceRegistry.getInstance().getActionDao();

        // Both branches mark the action done, but only a performed action earns points and is
        // marked rewarded. The points go through ScoreTracker, which saves them.
        if (perform) {

            reward = getImportanceScore(action);

            ScoreTracker.getInstance().addScore(reward);

            action.done = true;
            action.rewarded = true;
            actionDao.save(action);
        } else {
            // Mark action as done without a reward
            action.done = true;
            action.rewarded = false;
            actionDao.save(action);
        }

        SettingsStore settingsStore = SettingsStore.getInstance();
        // The reward, 0 when the action was declined, is kept as the last performed action score
        // and saved.
        settingsStore.setInteger("com.sonyericsson.app.greenapp.action.model.ActionControl.LAST_PERFORMED_ACTION_SCORE",
                new Integer(reward));
        settingsStore.save();

        return reward;
    }

    /**
     * Checks whether the chosen option correctly answer the quiz.
     *
     * @param quiz the quiz.
     * @param optionIndex the index of the chosen option.
     * @return points rewarded for the answer.
     * @throws AppException
     */
    public static int checkAnswer(Quiz quiz, int optionIndex) throws AppException {
        int reward = NO_POINTS;

        // -1 means no option was chosen; it is rejected before anything is saved.
        if (optionIndex == -1) {
            throw new AppException(TextResources.getText("JAVA_APP_GREEN_NO_ANSWER_SELECTED"));
        }
        QuizDao quizDao = ServiceRegistry.getInstance().getQuizDao();
        // The chosen index is compared with quiz.answerIndex. A wrong answer returns -2 but does
        // not change the stored score; a correct one adds 50 and saves.
        if (quiz.answerIndex != optionIndex) {
            quiz.correct = false;
            quizDao.save(quiz);
            reward = WRONG_ANSWER; // Wrong answer.
        } else {
            quiz.correct = true;
            quizDao.save(quiz);
            reward = SessionManager.POINTS_IMPORTANCE_LOW; // Correct answer.
            ScoreTracker.getInstance().addScore(reward);
        }
        return reward;
    }

    /**
     * Rates the score against the days since the application was first
     * started; negative when the score is behind.
     *
     * @return the rating, at most 5 in either direction.
     */
    public static int computeRating() {
        int rating = 0;
        boolean positive = false;

        SettingsStore settings = SettingsStore.getInstance();
        String str = settings
                .getString("com.sonyericsson.app.greenapp.settings.SettingScreen.DATE_APP_FIRST_STARTED");
        // The setting must hold a decimal millisecond string; a null or non-numeric value throws
        // NumberFormatException.
        long startTime = Long.parseLong(str);
        long currentTime = System.currentTimeMillis();

        long oneDayInMS = (long) 60 * (long) 60 * (long) 24 * (long) 1000;
        
        long elapsedTime = 0;
        // A clock set before the start time gives 0 elapsed days.
        if (currentTime < startTime) {
            // The clock is behind the start time.
            elapsedTime = currentTime - currentTime;
        } else {
            // Elapsed time is counted in whole days, truncated.
            elapsedTime = (currentTime - startTime) / oneDayInMS;
        }

        float score = ScoreTracker.getInstance().getScore();

        // At least one day is used, so the divisions below never divide by zero.
        if (elapsedTime == 0) {
            elapsedTime = 1;
        }

        // The rating is positive when the score reaches at least 100 points per elapsed day. For
        // example, 3 days and 700 points give 700 / 600 = 1. With 10 days and 400 points the
        // rating is 2000 / 400 = 5, then negated.
        int goodLevel = (int) (score / POINTS_IMPORTANCE_HIGH);
        
        if (goodLevel >= elapsedTime) {
            positive = true;
            rating = (int) (score / (POINTS_IMPORTANCE_HIGH * 2 * elapsedTime));
        } else {
            if (score != 0) {
                rating = (int) (((elapsedTime * POINTS_IMPORTANCE_HIGH) << 1) / score);
            } else {
                // A zero score yields 200 times the days, which the cap reduces to 5 and the sign
                // turns into -5.
                rating = (int) ((elapsedTime * POINTS_IMPORTANCE_HIGH) << 1);
            }
        }

        // Rating is capped at 5
        if (rating > 5) {
            rating = 5;
        }

        if (positive == false) {
            rating *= -1;
        }

        return rating;
    }

    /**
     * Returns the awarded points based on the importance level of the
     * specified action.
     *
     * @param action the action from which to calculation the points.
     * @return number of points for the specified action.
     */
    public static int getImportanceScore(final Action action) {
        int points = 0;
        // Importance values 1, 2 and 4 map to 50, 80 and 100 points. Any other value, including 0
        // in a record that was not fully read, throws.
        switch (action.importance) {
            case Action.IMPORTANCE_LOW:
                points = POINTS_IMPORTANCE_LOW;
                break;
            case Action.IMPORTANCE_MEDIUM:
                points = POINTS_IMPORTANCE_MEDIUM;
                break;
            case Action.IMPORTANCE_HIGH:
                points = POINTS_IMPORTANCE_HIGH;
                break;
            default:
                throw new IllegalArgumentException("Invalid action importance level.");
        }
        return points;
    }

    /**
     * Awards the bonus points.
     *
     * @return the bonus points awarded.
     */
    public static int awardBonus() {
        // The bonus is saved immediately through addScore.
        ScoreTracker.getInstance().addScore(BONUS_POINTS);
        return BONUS_POINTS;

    }
}
