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

    private static ActionDao      cacheManager;

    private static QuizDao       recordBook;

    private static GiftDao       giftDao;

    private static CharacterStore coreService;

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
     * Get the cacheManager object
     *
     * @return instance of ActionDao object
     *
     */
    public static ActionDao getCacheManager() {
        // Each getter is static and independent of getInstance. It builds its instance on first
        // request and hands back that same instance afterwards.
        if (cacheManager == null) {
            cacheManager = new ActionDao();
        }
        return cacheManager;
    }

    /**
     *
     * Get the recordBook object
     *
     * @return instance of QuizDao object
     *
     */
    public static QuizDao getRecordBook() {
        if (recordBook == null) {
            recordBook = new QuizDao();
        }
        return recordBook;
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
     * Get the coreService object
     *
     * @return instance of CharacterStore object
     *
     */
    public static CharacterStore getCoreService() {
        if (coreService == null) {
            coreService = new CharacterStore();
        }
        return coreService;
    }
}
