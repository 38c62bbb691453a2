package com.sonyericsson.app.greenapp.pet;

import com.sonyericsson.jme.rms.Storable;
import com.sonyericsson.i18n.TextResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/* Persistable record describing a pet. */
public class PetRecord implements Storable {
	
    /** The Stage: the record id. */
    private int stage;
    
	/** The resource key for the pet name. */
	private String resourceKey;
	
	/** The Pet Id. */
	private int petId;
	
	/** The path to the pet's image. */
	private String imagePath;
	
	/** The state of pet. */
	private String state;

	
    /**
     * Returns the stage of pet selected.
     */	
	public final int getId() {
        return stage;
    }
    
    /**
     * Sets the stage.
     * @param val for the stage.
     */
    public final void setId(final int val) {
        stage = val;
    }	
    
    
	/**
	 * Creates the Pet data from a byte array.
	 * @param array the properties in byte[]
	 * @return a <code>Storable</code>, i.e. a PetRecord.
	 */
    public final Object restore(final byte[] array) {

		// Fields are read in the order serialize writes them: id, resource key, image path, state.
		// Stage is not stored.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(array));
		try {
			// Truncated data keeps the fields read before the failure and leaves the rest
			// unchanged.
			petId = in.readInt();
			resourceKey = in.readUTF();
			imagePath = in.readUTF();
			state = in.readUTF();
		} catch (IOException e) {

		}

		// Returns this same instance, now filled, not a new record.
		return this;
	}

    /**
     * Converts the properties of this pet into a byte array.
     * @return the byte[].
     */
    public final byte[] serialize() {

		// 100 is only the initial capacity; the buffer grows as needed.
		ByteArrayOutputStream arr = new ByteArrayOutputStream(100);
		DataOutputStream out = new DataOutputStream(arr);

		try {
			out.writeInt(petId);
			// writeUTF throws NullPointerException, which is not caught here, for a null string,
			// so all three strings must be set.
			out.writeUTF(resourceKey);
			out.writeUTF(imagePath);
			out.writeUTF(state);
		} catch (IOException e) {

		}
        
		return arr.toByteArray();
	}

	/**
	 * Gets the pet name.
	 * @return a String name of pet.
	 */
	public String toString() {
        return TextResources.getText(resourceKey);
    }
}
