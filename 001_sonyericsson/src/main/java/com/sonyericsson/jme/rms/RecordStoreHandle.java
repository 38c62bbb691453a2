/*
 * Pairs an open MIDP record store with the Storable class its records are read into. enumerate
 * builds one instance per record through that class's no-argument constructor, fills it with
 * restore and then sets its record id. write serializes a record and either overwrites it by id or
 * appends it and stores the new id back. close drops the store reference, and delete closes before
 * removing the store by name.
 */
package com.sonyericsson.jme.rms;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A record store whose records are read and written as instances of one Storable class.
 */
public final class RecordStoreHandle {

    private final String name;

    private final Class recordClass;

    private RecordStore recordStore;

    private RecordStoreHandle(String name, Class recordClass, RecordStore recordStore) {
        this.name = name;
        this.recordClass = recordClass;
        this.recordStore = recordStore;
    }

    public static RecordStoreHandle open(String name, boolean create, Class recordClass, boolean shared)
            throws RecordStoreException {
        return new RecordStoreHandle(name, recordClass, RecordStore.openRecordStore(name, create));
    }

    public RecordStore getRecordStore() {
        return recordStore;
    }

    /**
     * Reads the records the filter accepts, in the comparator's order, each with its record id.
     */
    public Object[] enumerate(RecordFilter filter, RecordComparator comparator) throws RecordStoreException {
        // With keepUpdated false, the count and the ids are a snapshot taken when the enumeration
        // is made.
        RecordEnumeration e = recordStore.enumerateRecords(filter, comparator, false);
        try {
            Object[] records = new Object[e.numRecords()];
            for (int i = 0; i < records.length; i++) {
                int id = e.nextRecordId();
                // recordClass must implement Storable and have an accessible no-argument
                // constructor; failures to build an instance are rethrown as RecordStoreException.
                Storable record = (Storable) recordClass.newInstance();
                record.restore(recordStore.getRecord(id));
                // The id is set after restore because the serialized bytes do not hold it, as with
                // Quiz.
                record.setId(id);
                records[i] = record;
            }
            return records;
        } catch (InstantiationException ex) {
            throw new RecordStoreException(ex.toString());
        } catch (IllegalAccessException ex) {
            throw new RecordStoreException(ex.toString());
        } finally {
            // Destroyed in finally so the enumeration is released on every exit path.
            e.destroy();
        }
    }

    /**
     * Updates the record under its id, or adds it and gives it its new id.
     */
    public void write(Storable record) throws RecordStoreException {
        byte[] data = record.serialize();
        // Record ids start at 1, so an id of 0 or less means the record was never stored; the id
        // returned by addRecord is written back so the next write updates instead of adding.
        if (record.getId() > 0) {
            recordStore.setRecord(record.getId(), data, 0, data.length);
        } else {
            record.setId(recordStore.addRecord(data, 0, data.length));
        }
    }

    public void close() throws RecordStoreException {
        // The null check makes a second close do nothing.
        if (recordStore != null) {
            recordStore.closeRecordStore();
            recordStore = null;
        }
    }

    public void delete() throws RecordStoreException {
        // Closed first because a record store cannot be deleted while it is open.
        close();
        RecordStore.deleteRecordStore(name);
    }
}
