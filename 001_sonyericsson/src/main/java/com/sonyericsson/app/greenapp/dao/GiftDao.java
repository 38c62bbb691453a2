/*
 * Reads, sorts, saves, creates and deletes records in the gift record store, turning record-store
 * failures into an AppException whose message is localized text formatted with the store name.
 * readAllRecords opens the store through RecordStoreHandle with the GiftRecord class, enumerates
 * it, copies the result into a typed array and closes the handle in a finally block. getAllSorted
 * orders that array by price. createStore and deleteStore hand the store name and a bundled
 * content resource to RecordStoreLoader. The GiftRecord Class object is loaded by name once and
 * cached in a static field shared by the read and save paths.
 */
package com.sonyericsson.app.greenapp.dao;

import com.sonyericsson.jme.rms.RecordStoreHandle;
import com.sonyericsson.app.greenapp.dao.model.GiftRecord;
import com.sonyericsson.app.greenapp.exception.AppException;
import com.sonyericsson.app.greenapp.util.RecordStoreLoader;
import com.sonyericsson.i18n.TextResources;

import javax.microedition.rms.RecordStoreException;

/**
 *
 * The GiftDao class contains data access methods for the gift record store
 *
 * */
public final class GiftDao {

    /**
     *
     * Reads all available records from database
     *
     * @return available records
     * @throws AppException
     *
     */
    private static GiftRecord[] readAllRecords() throws AppException {
        final String STORE = "green_app_db_GIFT";
        RecordStoreHandle recordStore = null;
        try {
            Object[] temp = null;
            // The create flag is true here, so reading a store that does not exist yet opens a new
            // empty one instead of failing; the Class argument is loaded on first use and reused
            // afterwards.
            recordStore = RecordStoreHandle.open(STORE, true, giftRecordClass == null ? (giftRecordClass = loadClass("com.sonyericsson.app.greenapp.dao.model.GiftRecord")) : giftRecordClass, false);
            temp = recordStore.enumerate(null, null);
            // enumerate returns Object[], so the elements are copied into a GiftRecord[];
            // System.arraycopy checks each element's type and throws ArrayStoreException if one is
            // not a GiftRecord.
            final GiftRecord[] records = new GiftRecord[temp.length];
            System.arraycopy(temp, 0, records, 0, records.length);
            return records;
        } catch (final RecordStoreException e) {
            // Only RecordStoreException is translated; runtime exceptions from the handle
            // propagate unchanged.
            throw new AppException(TextResources.getFormattedText("JAVA_APP_GREEN_DAO_RMS_ERROR_FIND_OPER", new Object[] { STORE}));
        } finally {
            if (recordStore != null) {
                try {
                    // A failing close is ignored so it cannot replace the returned array or the
                    // AppException already in flight.
                    recordStore.close();
                } catch (final RecordStoreException e) {
                }
            }
        }
    }

    /**
     *
     * Gets all available records sorted ascending by price
     *
     * @return all records sorted ascending by price
     * @throws AppException
     *
     */
    public final GiftRecord[] getAllSorted() throws AppException {
        final GiftRecord[] records = readAllRecords();
        GiftRecord temp = null;
        // Bubble sort: each outer pass walks adjacent pairs and swaps when the right price is
        // smaller, so after n passes the array is ascending. Example: prices 30,10,20 become
        // 10,30,20 then 10,20,30 in the first pass. The strict comparison keeps equal prices in
        // read order, and an empty store returns an empty array.
        for (int i = 0; i < records.length; i++) {
            for (int j = 0; j < records.length - 1; j++) {
               if (records[j + 1].price < records[j].price) {
                   temp = records[j];
                    records[j] = records[j + 1];
                   records[j + 1] = temp;
                }
            }
        }
        return records;
    }

    /**
     *
     * Creates gift record store
     *
     * @throws AppException
     *
     */
    public final void createStore() throws AppException {
        final String STORE = "green_app_db_GIFT";
        final String FILE_NAME = "/content/gift_content.bin";
        try {
            final RecordStoreLoader storeLoader = new RecordStoreLoader(STORE, FILE_NAME);
            // Any exception from the loader, checked or runtime, is reported as an AppException.
            storeLoader.loadRecords();
        } catch (final Exception e) {
            throw new AppException(TextResources.getFormattedText("JAVA_APP_GREEN_DAO_RMS_ERROR_OPEN_RECORD_STORE_OPER", new Object[] { STORE}));
        }
    }

    /**
     *
     * Deletes gift record store
     *
     * @throws AppException
     *
     */
    public final void deleteStore() throws AppException {
        final String STORE = "green_app_db_GIFT";
        final String FILE_NAME = "/content/gift_content.bin";
        try {
            final RecordStoreLoader storeLoader = new RecordStoreLoader(STORE, FILE_NAME);
            storeLoader.deleteRecords();
        } catch (final Exception e) {
            throw new AppException(TextResources.getFormattedText("JAVA_APP_GREEN_DAO_RMS_ERROR_DELETE_RECORD_STORE_OPER", new Object[] { STORE}));
        }
    }

    /**
     *
     * Saves GiftRecord to database
     *
     * @return persisted GiftRecord
     * @throws AppException
     *
     */
    public final GiftRecord saveRecord(final GiftRecord record) throws AppException {
        final String STORE = "green_app_db_GIFT";
        RecordStoreHandle recordStore = null;
        try {
            // Unlike reading, the create flag is false, so saving does not ask for a missing store
            // to be created.
            recordStore = RecordStoreHandle.open(STORE, false, giftRecordClass == null ? (giftRecordClass = loadClass("com.sonyericsson.app.greenapp.dao.model.GiftRecord")) : giftRecordClass, false);
            // The flag is set before writing so the stored bytes record the gift as sent.
            record.sent = true;
            recordStore.write(record);
            return record;
        } catch (final RecordStoreException e) {
            // On a record-store failure the flag is reset so the caller's object does not claim a
            // send that was not stored.
            record.sent = false;
            throw new AppException(TextResources.getFormattedText("JAVA_APP_GREEN_DAO_RMS_ERROR_EDIT_OPER", new Object[] { STORE}));
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.close();
                } catch (final RecordStoreException e) {
                }
            }
        }
    }

    private static Class giftRecordClass;
    private static Class quizRecordClass;

    /**
     * Converts ClassNotFoundException into NoClassDefFoundError, an Error, so the callers above
     * need not declare it.
     */
    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
