package com.sonyericsson.app.greenapp.dao.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.sonyericsson.jme.rms.Storable;

/**
 *
 * DAO object that can be stored in a RecordStore
 *
*/
public class GiftRecord implements Storable {

    /** the record id */
    private int id;

    /** the gift price */
    public int price;

    /** the gift title */
    private String title;

    /** the gift image name */
    private String imageName;

    /** flag that indicates whether gift had already been sent or not */
    public boolean sent;

    /** the level id */
    private int level = 0;

    /**
     *
     * Gets record id
     *
     * @return the defined id
     * @see com.sonyericsson.jme.rms.Storable#getId()
     *
     */
    public final int getId() {
        return this.id;
    }

    /**
     *
     * Sets the record id
     *
     * @see com.sonyericsson.jme.rms.Storable#setId(int)
     *
     */
    public final void setId(final int i) {
        this.id = i;
    }

    /**
     *
     * Restores the object from a byte array
     *
     * @see com.sonyericsson.jme.rms.Storable#restore(byte[])
     *
     */
    public final Object restore(final byte[] bytes) {
        // Fields are read in exactly the order serialize writes them; the two methods must change
        // together. If the data is short, the remaining fields keep their earlier values.
        final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            this.title = stream.readUTF();
            this.price = stream.readInt();
            this.imageName = stream.readUTF();
            this.sent = stream.readBoolean();
            this.level = stream.readInt();
        } catch (final IOException e) {
        }
        // Returns this object, now filled in, not a new instance.
        return this;
    }

    /**
     *
     * Generates byte[] for the current object
     *
     * @see com.sonyericsson.jme.rms.Storable#serialize()
     *
     */
    public final byte[] serialize() {
        // Layout: title (UTF), price (int), imageName (UTF), sent (boolean), level (int). There
        // are 13 fixed bytes plus the encoded strings. For example, "Tree" and "t.png" give 13 + 4
        // + 5 = 22 bytes. The buffer grows past 100 if needed.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(100);
        final DataOutputStream stream = new DataOutputStream(buffer);
        try {
            // writeUTF throws NullPointerException on null, so title and imageName must be set
            // first.
            stream.writeUTF(this.title);
            stream.writeInt(this.price);
            stream.writeUTF(this.imageName);
            stream.writeBoolean(this.sent);
            stream.writeInt(this.level);
        } catch (final IOException e) {
        }
        return buffer.toByteArray();
    }

    /**
     *
     * Gets the level id
     *
     * @return level id
     *
     */
    public final int getLevel() {
        return level;
    }

    /**
     *
     * Gets the image file name
     *
     * @return the file name
     *
     */
    public final String getImageName() {
        return imageName;
    }

}
