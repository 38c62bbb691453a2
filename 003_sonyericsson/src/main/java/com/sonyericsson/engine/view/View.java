/*
 * Base screen holding a list of event listeners and an enabled flag fixed at construction.
 * Subclasses call dispatchEvent to hand an event id and parameters to each listener in the order
 * added.
 */
package com.sonyericsson.engine.view;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import com.sonyericsson.engine.observer.Subject;

public abstract class View {

	private Vector listeners = new Vector();
	/**
	 * Controller caches a view only while this is true.
	 */
	private boolean enabled;
	
	protected MIDlet midlet;
	
	public View(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void onAttach(Subject observers) {}

	public abstract void enter();
	
	public final void addListener(Listener listener) {
		// Null and duplicate listeners are ignored, so each listener gets an event once.
		if (listener != null && !listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}
	
	public final void removeListener(Listener listener) {
		if (listener != null) {
			listeners.removeElement(listener);
		}
	}
	
	protected final void dispatchEvent(int id, Hashtable params) {
		// The count is read once before the loop.
		int size = listeners.size();
		for (int i = 0; i < size; i++) {
			Listener listener = (Listener) listeners.elementAt(i);
			listener.handleEvent(id, params);
		}
	}
	
	public final boolean isEnabled() {
		return enabled;
	}

	public final void setMidlet(MIDlet midlet) {
		this.midlet = midlet;
	}
}
