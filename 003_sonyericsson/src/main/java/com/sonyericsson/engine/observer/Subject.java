/*
 * Keeps a list of observers, without nulls or duplicates, and calls update on each one when
 * notifyObservers runs.
 */
package com.sonyericsson.engine.observer;

import java.util.Vector;

public abstract class Subject {

	private Vector observers = new Vector();

	/**
	 * Copies the list under its lock and notifies outside it, so observers added or removed during
	 * update affect only later notifications.
	 */
	protected final void notifyObservers() {
		Object[] snapshot;
		synchronized (observers) {
			snapshot = new Object[observers.size()];
			observers.copyInto(snapshot);
		}
		for (int i = 0; i < snapshot.length; i++) {
			Observer observer = (Observer) snapshot[i];
			observer.update();
		}
	}

	public final void addObserver(Observer observer) {
		if (observer != null && !observers.contains(observer)) {
			observers.addElement(observer);
		}
	}

	public final void removeObserver(Observer observer) {
		if (observer != null) {
			observers.removeElement(observer);
		}
	}
}
