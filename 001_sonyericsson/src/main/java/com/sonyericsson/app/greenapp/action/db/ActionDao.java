package com.sonyericsson.app.greenapp.action.db;

import com.sonyericsson.app.greenapp.action.Action;
import com.sonyericsson.app.greenapp.exception.AppException;
import com.sonyericsson.app.greenapp.util.RecordStoreLoader;
import com.sonyericsson.jme.rms.RecordStoreHandle;
import com.sonyericsson.i18n.TextResources;

import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Reads and writes actions in record store green_app_db_ACTION. Every method opens the store and
 * closes it again before returning.
 */
public final class ActionDao {

    /**
     * Returns all action rows in database.
     * @return all table rows
     * @throws com.sonyericsson.app.greenapp.exception.AppException if the record store fails
     */
    public Action[] findAll() throws AppException {
        Action[] actions;
        RecordStoreHandle rsImpl = null;
        try {
            try {
                rsImpl = RecordStoreHandle.open("green_app_db_ACTION", true, Action.class, true);
                Object[] os = rsImpl.enumerate(null, null);
                actions = new Action[os.length];
                // Copies the Object[] result into a typed array; arraycopy throws
                // ArrayStoreException if a record is not an Action.
                System.arraycopy(os, 0, actions, 0, actions.length);
                return actions;
            } catch (RecordStoreException e) {
                throw new AppException(TextResources.getFormattedText("JAVA_APP_GREEN_DAO_RMS_ERROR_OPEN_RECORD"
                                                                              + "_STORE_OPER", 
                                                                      new Object[]{"green_app_db_ACTION"}));
            }
        } finally {
            // Also runs after the return, so the store is always closed. An AppException from
            // close replaces the result or any earlier exception.
            try {
                if (rsImpl != null) {
                    rsImpl.close();
                }
            } catch (RecordStoreException e) {
                throw new AppException(TextResources.getFormattedText("JAVA_APP_GREEN_DAO_RMS_ERROR_OPEN_RECORD"
                                                                              + "_STORE_OPER",
                                                                      new Object[]{"green_app_db_ACTION"}));
            }

        }
    }

    /**
     * Inserts a action.
     * @param t action to save
     * @return the saved action
     * @throws AppException if unable to save
     */
    public Action save(final Action t) throws AppException {
        RecordStoreHandle rsImpl = null;
        try {
            try {
                rsImpl = RecordStoreHandle.open("green_app_db_ACTION", true, Action.class, true);
                rsImpl.write(t);
                // Returns the same instance that was passed in.
                return t;
            } catch (RecordStoreException e) {
                throw new AppException(TextResources.getFormattedText("JAVA_APP_GREEN_DAO_RMS_ERROR_ADD_OPER",
                                                                      new Object[]{"green_app_db_ACTION"}));
            }
        } finally {
            try {
                if (rsImpl != null) {
                    rsImpl.close();
                }
            } catch (RecordStoreException e) {
                throw new AppException(TextResources.getFormattedText("JAVA_APP_GREEN_DAO_RMS_ERROR_ADD_OPER",
                                                                      new Object[]{"green_app_db_ACTION"}));
            }

        }
    }
    /**
     * Loads action content from the bundled binary file into the record store.
     */

    public void importContent() throws AppException {
        try {
            RecordStoreLoader loader = new RecordStoreLoader("green_app_db_ACTION",
                                                             "/content/action_content.bin");
            loader.loadRecords(); 
        } catch (Exception e) {
            // Any failure, runtime exceptions included, becomes an AppException with the
            // open-store message; the cause is not kept.
            throw new AppException(TextResources.getFormattedText("JAVA_APP_GREEN_DAO_RMS_ERROR_OPEN_RECORD_STORE"
                                                                          + "_OPER",
                                                                  new Object[]{"green_app_db_ACTION"}));
        }
    }  

    /**
     * Deletes action content.
     */
    public void exportContent() throws AppException {
        try {
            RecordStoreLoader loader = new RecordStoreLoader("green_app_db_ACTION",
                                                             "/content/action_content.bin");
            // The loader is only used to delete records here.
            loader.deleteRecords(); 
        } catch (Exception e) {
            throw new AppException(TextResources.getFormattedText("JAVA_APP_GREEN_DAO_RMS_ERROR_OPEN_RECORD_STORE"
                                                                          + "_OPER",
                                                                  new Object[]{"green_app_db_ACTION"}));
        }
    }

    /**
     * Returns the actions whose level equals the given level.
     * @param level session day (level) of the actions to return
     * @return matching table rows
     * @throws com.sonyericsson.app.greenapp.exception.AppException if the record store fails
     */
    public Action[] findByLevel(final int level) throws AppException {
        Action[] actions = findAll();
        Vector selectedActions = new Vector();
        // Walks backwards, so matches come out in reverse order of findAll. Matching compares the
        // level field with level, and no match gives an empty array.
        for (int i = actions.length - 1; i >= 0; i--) {
            if (actions[i].level == level) {
                selectedActions.addElement(actions[i]);
            }
        }
        Action[] out = new Action[selectedActions.size()];
        selectedActions.copyInto(out);
        return out;
    }
}
