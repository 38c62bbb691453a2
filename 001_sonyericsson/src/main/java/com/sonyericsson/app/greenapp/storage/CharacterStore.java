package com.sonyericsson.app.greenapp.storage;

import com.sonyericsson.app.greenapp.util.RecordStoreLoader;
import com.sonyericsson.app.greenapp.exception.AppException;
import com.sonyericsson.jme.rms.RecordStoreHandle;
import com.sonyericsson.i18n.TextResources;

import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;

/**
 * Reads records from the "green_app_db_CHARACTER" record store, imports bundled content into it,
 * and loads M3G models from resources.
 */
public final class CharacterStore {

    private static Class cachedClass;

    /**
     * Loads the character record with the given id.
     *
     * @param id the character id.
     * @return the character record, or <code>null</code> if none matches.
     * @throws AppException if the record store cannot be opened.
     */
    public com.sonyericsson.app.greenapp.pet.PetRecord getCharacter(int id) throws AppException {
        RecordStoreHandle store = null;
        try {
            RecordFilter filter = new RecordIdFilter(this, id);
            // The class is resolved once and kept in a static field, so every instance shares it.
            if (cachedClass == null) {
                cachedClass = loadClass("com.sonyericsson.app.greenapp.pet.PetRecord");
            }
            store = RecordStoreHandle.open(
                    "green_app_db_CHARACTER", false,
                    cachedClass, false);
            // Only the first result is returned; RecordIdFilter also rejects every record after
            // its first id match.
            Object[] r = store.enumerate(filter, null);
            if (r.length > 0) {
                return (com.sonyericsson.app.greenapp.pet.PetRecord) r[0];
            }
            return null;
        } catch (RecordStoreException e) {
            throw new AppException(
                    TextResources.getFormattedText(
                            "JAVA_APP_GREEN_DAO_RMS_ERROR_OPEN_RECORD_STORE_OPER",
                            new Object[] {"green_app_db_CHARACTER"}));
        } finally {
            // store is still null when open failed, so close runs only on an opened store; a close
            // failure is ignored so it does not replace the result or the exception being thrown.
            if (store != null) {
                try {
                    store.close();
                } catch (RecordStoreException e) {
                    // Do nothing.
                }
            }
        }
    }

    /**
     * Loads a model given a path name.
     *
     * @param path a resource path.
     * @return a array of M3G Objects
     */
    public Object3D[] loadModel(String path) {
        // For example "models/x.m3g" becomes "/models/x.m3g". A null path throws before the try
        // block.
        if (!path.startsWith("/")) { // Make the path absolute.
            path = '/' + path;
        }
        try {
            // Any load failure returns null instead of throwing, so callers must check the result.
            return Loader.load(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Imports the bundled character content into the record store.
     *
     * @throws AppException if the content cannot be imported.
     */
    public void importContent() throws AppException {
        try {
            // Every failure, including a missing content resource, is reported with the same
            // open-record-store message.
            new RecordStoreLoader("green_app_db_CHARACTER", "/content/character_content.bin").loadRecords();
        } catch (Exception e) {
            throw new AppException(
                    TextResources.getFormattedText(
                            "JAVA_APP_GREEN_DAO_RMS_ERROR_OPEN_RECORD_STORE_OPER",
                            new Object[] {"green_app_db_CHARACTER"}));
        }
    }

    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class becomes an Error, which getCharacter's RecordStoreException handler
            // does not catch.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
