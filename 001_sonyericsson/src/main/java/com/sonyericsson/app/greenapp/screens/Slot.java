package com.sonyericsson.app.greenapp.screens;

/**
 *  <p>
 *  Stores an object in a slot in a private hash table in the container it belongs to.
 *  </p>
 * */
final class Slot {
	/** the drawing y */
	private int y;
	/** the drawing x */
	private int x;
	/** the object stored in this list position */
	private Object value;

	/**
	 *  Constructor.
	 *
	 * @param hash  not used
	 * @param y     the drawing y
	 * @param x     the drawing x
	 */
	public Slot(int hash, int y, int x) {
		// The hash argument is not stored; only y and x are kept. The value stays null until
		// setValue is called.
		this.y = y;
		this.x = x;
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

	static int getY(Slot entry) {
		return entry.y;
	}

	static int getX(Slot entry) {
		return entry.x;
	}

	/**
	 * Returns the value it was given, so a store can be chained into an expression.
	 */
	static Object setValue(Slot entry, Object value) {
		entry.value = value;
		return value;
	}
}
