package com.sonyericsson.app.greenapp.storage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

/**
 * A filter that matches records against a specified character id.
 */
public final class RecordIdFilter implements RecordFilter {

    /**
     * -1 means no id is set; matches then accepts records by the boolean flag stored after the id
     * instead of comparing ids.
     */
    private int recordId = -1;
    private boolean found;

    /**
     * Creates a record filter.
     *
     * @param context the context in which the filter is used.
     * @param recordId the id of the expected record.
     */
    public RecordIdFilter(CharacterStore context, int recordId) {

        this.recordId = recordId;
    }

    /**
     * Tests whether a record matches the character id or, when no id is set,
     * whether the record's flag is set.
     *
     * @param buffer the data buffer.
     * @return <code>true</code> if the record matches;
     *         <code>false</code>otherwise.
     */
    public final boolean matches(byte[] buffer) {
        // When filtering by id, stop after the first match
        if (recordId != -1 && found) {
            // found keeps state between calls, so once one record has matched the id, every later
            // record is rejected and an instance only serves a single search.
            return false;
        }

        DataInputStream dis = new DataInputStream(
                new ByteArrayInputStream(buffer));
        try {
            if (recordId != -1) {
                // Check if record's id equals to our id.
                found = (dis.readInt() == recordId);
                return found;
            } else {
                dis.readInt(); // skip id
                if (dis.readBoolean()) {
                    // Accept records whose flag is set.
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            // A buffer too short for the fields read, such as an empty record, fails here and
            // surfaces as an unchecked exception.
            throw new IllegalStateException("Invalid record.");
        }
    }

}
