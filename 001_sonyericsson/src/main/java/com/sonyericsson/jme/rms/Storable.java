package com.sonyericsson.jme.rms;

/**
 * A record kept in a record store: its record id and its bytes.
 */
public interface Storable {

    int getId();

    void setId(int id);

    /**
     * Fills this record from the stored bytes and returns it.
     */
    Object restore(byte[] data);

    byte[] serialize();
}
