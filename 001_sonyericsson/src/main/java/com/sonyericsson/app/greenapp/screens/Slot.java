package com.sonyericsson.app.greenapp.screens;

/**
 *  <p>
 *  Stores an object in a slot in a private hash table in the container it belongs to.
 *  </p>
 * */
final class Slot {
	/** the hash slot */
	private int slot;
	/** the key */
	private int key;
	/** the object stored in this list position */
	private Object value;

	/**
	 *  Constructor.
	 *
	 * @param hash  not used
	 * @param slot  the slot in the hash table
	 * @param key   the hashed key value
	 */
	public Slot(int hash, int slot, int key) {
		// The hash argument is not stored; only slot and key are kept. The value stays null until
		// setValue is called.
		this.slot = slot;
		this.key = key;
	}

	/**
	 * @return String representation of the stored object.
	 *
	 * @see Object#toString()
	 * */
	public final String toString() {
		// A null value is rendered as the text "null" rather than throwing.
		String s = "";
		if (value == null) {
			s = "null";
		} else {
			s = this.value.toString();
		}
		return s;
	}

	static Object getValue(Slot entry) {
		return entry.value;
	}

	static int getSlot(Slot entry) {
		return entry.slot;
	}

	static int getKey(Slot entry) {
		return entry.key;
	}

	/**
	 * Returns the value it was given, so a store can be chained into an expression.
	 */
	static Object setValue(Slot entry, Object value) {
		entry.value = value;
		return value;
	}
}
