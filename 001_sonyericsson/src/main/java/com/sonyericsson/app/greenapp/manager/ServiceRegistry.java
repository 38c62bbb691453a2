package com.sonyericsson.app.greenapp.manager;

import com.sonyericsson.app.greenapp.action.db.ActionDao;
import com.sonyericsson.app.greenapp.dao.GiftDao;
import com.sonyericsson.app.greenapp.e.dao.QuizDao;
import com.sonyericsson.app.greenapp.storage.CharacterStore;

/**
 *
 * The ServiceRegistry class holds lazily created shared service instances
 *
 */
public final class ServiceRegistry {

    /** the singleton instance */
    private static ServiceRegistry instance;

    private static ActionDao      actionDao;

    private static QuizDao       quizDao;

    private static GiftDao       giftDao;

    private static CharacterStore characterStore;

    private ServiceRegistry() {
    }

    /**
     *
     * Get the singelton instance
     *
     * @return instance of ServiceRegistry object
     *
     */
    public static final ServiceRegistry getInstance() {
        // Created on first call; every later call returns the same object.
        if (instance == null) {
            instance = new ServiceRegistry();
        }
        return instance;
    }

    /**
     *
     * Get the actionDao object
     *
     * @return instance of ActionDao object
     *
     */
    public static ActionDao getActionDao() {
        // Each getter is static and independent of getInstance. It builds its instance on first
        // request and hands back that same instance afterwards.
        if (actionDao == null) {
            actionDao = new ActionDao();
        }
        return actionDao;
    }

    /**
     *
     * Get the quizDao object
     *
     * @return instance of QuizDao object
     *
     */
    public static QuizDao getQuizDao() {
        if (quizDao == null) {
            quizDao = new QuizDao();
        }
        return quizDao;
    }

    /**
     *
     * Get the giftDao object
     *
     * @return instance of GiftDao object
     *
     */
    public static GiftDao getGiftDao() {
        if (giftDao == null) {
            giftDao = new GiftDao();
        }
        return giftDao;
    }

    /**
     *
     * Get the characterStore object
     *
     * @return instance of CharacterStore object
     *
     */
    public static CharacterStore getCharacterStore() {
        if (characterStore == null) {
            characterStore = new CharacterStore();
        }
        return characterStore;
    }
}
