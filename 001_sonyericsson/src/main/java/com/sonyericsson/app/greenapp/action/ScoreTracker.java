package com.sonyericsson.app.greenapp.action;

import com.sonyericsson.app.greenapp.dao.GiftDao;
import com.sonyericsson.app.greenapp.dao.model.GiftRecord;
import com.sonyericsson.app.greenapp.action.db.ActionDao;
import com.sonyericsson.app.greenapp.e.dao.QuizDao;
import com.sonyericsson.app.greenapp.e.c.Quiz;
import com.sonyericsson.app.greenapp.exception.AppException;
import com.sonyericsson.app.greenapp.manager.ServiceRegistry;
import com.sonyericsson.app.error.StorageException;
import com.sonyericsson.app.settings.SettingsStore;

/**
 * ScoreTracker is responsible for keeping track of points.
 */
public final class ScoreTracker {
    private int score;
    private static ScoreTracker instance;

    /**
     * Retrieves the instance of this singleton class.
     *
     * @return the instance of this class.
     */
    public static final ScoreTracker getInstance() {
        if (instance == null) {
            // The score is loaded from settings only on first access; a missing value starts it at
            // 0.
            ScoreTracker tracker = instance = new ScoreTracker();
            Integer value = SettingsStore.getInstance().getInteger("com.sonyericsson.app.greenapp.action.model.Score.SCORE_VALUE");
            if (value != null) {
                tracker.score = value.intValue();
            } else {
                tracker.score = 0;
            }
        }

        return instance;
    }

    /**
     * Gets the points needed for the player to reach the next gift
     * 
     * @return the points needed, -1 if there are no gifts left
     */
    public int getPointsNeeded() throws AppException {
        GiftDao giftDao = ServiceRegistry.getInstance().getGiftDao();
        int pointsNeededForNextGift = -1;
        // Gifts are scanned in the order getAllSorted returns and the first unsent one decides.
        // For example, price 300 and score 220 give 80, and score 350 gives 0 rather than -50. No
        // gifts, or all sent, leaves -1.
        GiftRecord[] gifts = giftDao.getAllSorted();
        if (gifts.length > 0) {
            for (int i = 0; i < gifts.length; i++) {
                if (gifts[i].sent == false) {
                    pointsNeededForNextGift = gifts[i].price - this.score;
                    if (pointsNeededForNextGift < 0) {
                        pointsNeededForNextGift = 0;
                    }
                    break;
                }
            }
        }
        
        return pointsNeededForNextGift;
    }
    
    private ScoreTracker() {
    }

    /**
     * Gets the current score.
     *
     * @return the current score.
     */
    public int getScore() {
        return score;
    }

    /**
     * Adds points to the score and saves it.
     *
     * @param points the points to add.
     */
    void addScore(int points) {
        // The new total is written to settings and saved on every call. If the save fails, the
        // in-memory score has already changed before the exception is thrown.
        score += points;
        SettingsStore.getInstance().setInteger("com.sonyericsson.app.greenapp.action.model.Score.SCORE_VALUE",
                new Integer(score));
        try {
            SettingsStore.getInstance().save();
        } catch (StorageException e) {
            throw new IllegalStateException("Error to save score.");
        }
    }

    /**
     * Computes the total score for the specified level.
     * @param level the level for which to calculate the score
     * @return scoreValue for the current level.
     * @throws AppException if not score could be retrieved.
     */
    public static int computeScore(int level) throws AppException {
        ActionDao actionDao = ServiceRegistry.getInstance().getActionDao();
        QuizDao quizDao = ServiceRegistry.getInstance().getQuizDao();

        // The score is recomputed from stored actions and quizzes for the level and does not read
        // the saved running score. Each action that is both done and rewarded adds its importance
        // points.
        int score = 0;
        Action[] actionList = actionDao.findByLevel(level);
        Quiz[] quizList = quizDao.findByLevel(level);

        for (int i = 0; i < actionList.length; i++) {
            if (actionList[i].done && actionList[i].rewarded) {
                score = score + SessionManager.getImportanceScore(actionList[i]);
            }
        }

        boolean allAreCorrect = true;
        for (int i = 0; i < quizList.length; i++) {
            // Each stored, correct quiz adds 50. Any other quiz cancels the all-correct bonus.
            if (quizList[i].stored && quizList[i].correct) {
                score = score + 50;
            } else {
                allAreCorrect = false;
            }
        }

        // The 100 bonus is also given when the level has no quizzes. For example, one high action
        // and two correct quizzes give 100 + 50 + 50 + 100 = 300.
        if (allAreCorrect) {
            score = score + 100;
        }

        return score;

    }

}
