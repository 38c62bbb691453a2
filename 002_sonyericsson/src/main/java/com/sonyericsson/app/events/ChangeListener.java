package com.sonyericsson.app.events;

/**
 * ChangeListener that notifies what objects has been changed.
 */
public interface ChangeListener {

    /**
     * Called when the observed object has changed.
     */
	public void onChanged();
}
