package com.sonyericsson.engine.observer;

/**
 * ChangeListener that notifies what objects has been changed.
 */
public interface Observer {

    /**
     * Called when the observed object has changed.
     */
	public void update();
}
