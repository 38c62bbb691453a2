package com.sonyericsson.app.events;

import java.util.Vector;

/**
 * The EventDispatcher receives application events and
 * reports these over a ChangeListener interface.
 */
public abstract class EventDispatcher {

	//	list with each listener (observer)
    private Vector listeners = new Vector();
	
    public EventDispatcher() {
        super();
    }
    
	/**
	 * Adds a <tt>ChangeListener</tt> to receive observations of an event.
	 * @param aListener An <tt>ChangeListener</tt> implementation.
	 */
    public final void addListener(ChangeListener aListener) {
        // Null and duplicate listeners are ignored, so each listener is notified at most once per
        // call, in registration order.
        if (aListener != null && !listeners.contains(aListener))
            listeners.addElement(aListener);
    }
    
    /**
     * Removes a listener for events.
	 * @param aListener An <tt>ChangeListener</tt> implementation.
     */
    public final void removeListener(ChangeListener aListener) {
        if (aListener != null){
			listeners.removeElement(aListener);
		}
    }
    /**
     * Notifies <code>ChangeListener</code> objects
     * that this object has changes made to its state.
     */
    protected final void notifyListeners() {
		// The listeners are copied once, so a listener added during notification is first called on the
		// next notification.
		ChangeListener[] snapshot;
		synchronized (listeners) {
			snapshot = new ChangeListener[listeners.size()];
			listeners.copyInto(snapshot);
		}
		int size = snapshot.length;
		ChangeListener listener = null;
		for(int i = 0; i < size; i++) {
			listener = snapshot[i];
			listener.onChanged();
		}
	}
}
