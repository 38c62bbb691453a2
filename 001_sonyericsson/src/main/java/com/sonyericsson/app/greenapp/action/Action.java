package com.sonyericsson.app.greenapp.action;

import com.sonyericsson.jme.rms.Storable;
import com.sonyericsson.app.greenapp.util.TextResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A <code>Action</code> describes an action that the user could perform.
 */
public class Action implements Storable {

    /**
     * Only these three values are accepted by SessionManager.getImportanceScore.
     */
    public static final int IMPORTANCE_LOW = 1;
    public static final int IMPORTANCE_MEDIUM = 2;
    public static final int IMPORTANCE_HIGH = 4;

    /**
     * Position in the list of actions: the record id.
     */
    private int position;

    /**
     * Identifier of the action.
     */
    private int actionId;

    /**
     * The label key of the action.
     */
    public String label;

    /**
     * The title of the action.
     */
    private String titleKey;

    /**
     * The importance level: 1, 2 or 4.
     */
    public int importance;

    /**
     * The session day (level) the action belongs to.
     */
    public int level;

    /**
     * Points of the action.
     */
    private int points;

    /**
     * The text description message.
     */
    private String descriptionKey;

    /**
     * Indicates the if the action has been done.
     */
    public boolean done;

    /**
     * Indicates the if the action has been rewarded.
     */
    public boolean rewarded;

    /**
     * Gets the current index of this action position in the list of actions.
     *
     * @return the position.
     */
    public final int getId() {
        return position;
    }

    /**
     * Gets the title of this action.
     *
     * @return the title.
     */
    public final String getTitle() {
        return TextResources.getActionText(this.titleKey);
    }

    /**
     * Gets the description of this action.
     *
     * @return the description.
     */
    public final String getDescription() {
        return TextResources.getActionText(this.descriptionKey);
    }

    /**
     * Sets the position in the list of actions.
     *
     * @param newPosition the current position of this action.
     */
    public final void setId(final int newPosition) {
        this.position = newPosition;
    }

    /**
     * Returns a string representation of this object.
     *
     * @return a string representation of this object.
     */
    public String toString() {
        return "Action - " + TextResources.getActionText(this.label);
    }

    /**
     * {@inheritDoc}
     */
    public final Object restore(byte[] data) {
        // Fields must be read in exactly the order serialize writes them. The leading int is the id
        // that RecordIdFilter compares.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            this.actionId = dis.readInt();
            this.label = dis.readUTF();
            this.titleKey = dis.readUTF();
            this.importance = dis.readInt();
            this.level = dis.readInt();
            this.points = dis.readInt();
            this.descriptionKey = dis.readUTF();
            this.done = dis.readBoolean();
            this.rewarded = dis.readBoolean();
        } catch (IOException e) {
            // Do nothing
        }
        // Truncated data is not reported: fields read before the end take new values, the rest
        // keep their previous ones, and the object is still returned.
        return this;
    }

    /**
     * {@inheritDoc}
     */
    public final byte[] serialize() {
        // 100 is only the starting capacity; the buffer grows as needed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(actionId);
            // label, titleKey and descriptionKey must be non-null, because writeUTF throws
            // NullPointerException, which the IOException handler does not catch.
            dos.writeUTF(this.label);
            dos.writeUTF(this.titleKey);
	    dos.writeInt(this.importance);
            dos.writeInt(this.level);
            dos.writeInt(this.points);
            dos.writeUTF(this.descriptionKey);
            // done and rewarded are written last on every save, so progress flags persist with the
            // record.
            dos.writeBoolean(this.done);
            dos.writeBoolean(this.rewarded);
        } catch (IOException e) {
            // Do nothing
        }
        return baos.toByteArray();
    }

}
