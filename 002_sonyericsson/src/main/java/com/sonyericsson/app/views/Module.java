package com.sonyericsson.app.views;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import com.sonyericsson.app.events.EventDispatcher;

/**
 * Front-end processing unit, in the form of a screen to a midlet.
 * 
 */
public abstract class Module {

	private Vector listeners = new Vector();
	/**
	 * Set by AppController.createView before the instance is returned; null for modules built any
	 * other way.
	 */
	protected EventDispatcher dispatcher;
	protected MIDlet midlet;
	protected boolean finished = false;
	
	public Module(boolean changeMIDletMode) {
	}
	
	/**
	 * Null and duplicates are ignored, and events reach listeners in the order they were added.
	 */
	public final void addListener(MessageListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.addElement(listener);
	}

	public final void removeListener(MessageListener listener) {
		if (listener != null){
			listeners.removeElement(listener);
		}
	}
		
	/**
	 * Process any introductory action necessary.
	 */
	public abstract void process(); 
		
	/**
	 * Sets the MIDlet this module belongs to.
	 * @param midlet
	 */
	public final void setMidlet(MIDlet midlet) {
		this.midlet = midlet;
	}
	
	/**
	 * Checks whether the current module is finishing its purpose or not.
	 * @return boolean True if finished.
	 */
	public final boolean isFinished() {
		return finished;
	}
	
	public void setDispatcher(final EventDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}
	
	/**
	 * Fires an event with parameters.
	 * @param key The event key.
	 * @param parameters Any parameters coupled together with the event.
	 */
	protected final void fireEvent(int key, Hashtable parameters){
		// Every listener gets the same Hashtable, so changes one listener makes to it are visible
		// to the listeners after it.
		Object[] snapshot;
		synchronized (listeners) {
			snapshot = new Object[listeners.size()];
			listeners.copyInto(snapshot);
		}
		int size = snapshot.length;
		MessageListener listener = null;
		for(int i = 0; i < size; i++) {
			listener = (MessageListener) snapshot[i];
			listener.onEvent(key, parameters);
		}
	}
}
