/*
 * Callback base: one method taking an id and milliseconds, returning a boolean.
 */
package com.sonyericsson.app.game3d.honeycave;

public abstract class Listener {

	public abstract boolean onTrigger(int id, long millis);
}
