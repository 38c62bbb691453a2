/*
 * Base controller that shows views by class and runs periodic tasks through an Updater created on
 * the first start. switchView builds views with the ViewFactory, caches the enabled ones,
 * registers the Updater as the listener of the shown view and adds Observer views to the shared
 * Subject. setViewFactory and setObservers must be called before a switch that needs them, and
 * setMidlet before exit.
 */
package com.sonyericsson.engine.controller;

import com.sonyericsson.engine.mvc.core.Updatable;
import com.sonyericsson.engine.mvc.core.ViewFactory;
import com.sonyericsson.engine.observer.Observer;
import com.sonyericsson.engine.observer.Subject;
import com.sonyericsson.engine.view.View;
import com.sonyericsson.framework.mvc.midlet.MvcMIDlet;

import java.util.Hashtable;
import java.util.Vector;

public abstract class Controller {

	private Hashtable viewsByClass = new Hashtable();
	private Vector tasks = new Vector();
	private Updater updater;
	private ViewFactory viewFactory;
	private MvcMIDlet midlet;

	protected Subject observers;
	protected View currentView;
	
	public abstract void handleEvent(int id, Hashtable params);

	public void start() {
		// A restart reuses the existing Updater rather than creating a second one.
		if (updater == null) {
			updater = new Updater(this);
		}
		
		updater.start();
	}
	
	public final void stop() {
		// updater is created only in start, so calling stop before start throws a
		// NullPointerException.
		updater.stop();
	}
	
	public final void addTask(Updatable task) {
		// Null and already-added tasks are ignored, so each task runs once per pass.
		if (task != null && !tasks.contains(task)) {
			tasks.addElement(task);
		}
	}

	protected final void runTasks() {
		// Tasks run in the order they were added, and the count is read once before the loop.
		int size = tasks.size();
		for (int i = 0; i < size; i++) {
			Updatable task = (Updatable) tasks.elementAt(i);
			task.update();
		}
	}

	protected final void switchView(Class viewClass) {
		if (viewClass != null) {
			String viewClassName = viewClass.getName();
			String currentViewClassName = (currentView != null ? currentView.getClass().getName() : null);
			
			// Switching to the class already shown does nothing, so enter is never called twice in
			// a row.
			if (!viewClassName.equals(currentViewClassName)) {
				View nextView = (View) viewsByClass.get(viewClass);
				
				if (nextView == null) {
					nextView = viewFactory.createView(viewClass);
					// Disabled views are not cached, so the factory rebuilds them on each switch
					// to them.
					if (nextView.isEnabled()) {
						viewsByClass.put(viewClass, nextView);
					}
				}
				
				nextView.addListener(updater);
				
				if (nextView instanceof Observer) {
					observers.addObserver((Observer) nextView);
				}
				
				// The new view enters while the old one is still attached; only afterwards does
				// the old view stop getting updater events and observer updates.
				nextView.enter();
				
				if (currentView != null) {
					currentView.removeListener(updater);
					
					if (currentView instanceof Observer) {
						observers.removeObserver((Observer) currentView);
					}
				}
	
				currentView = nextView;
			}
		}
	}

	public final void setObservers(Subject observers) {
		this.observers = observers;
	}

	public final void setMidlet(MvcMIDlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * Stops the updater and tells the platform the MIDlet is destroyed.
	 */
	protected final void exit() {
		// setMidlet must have been called first.
		midlet.exit();
	}

	public final void setViewFactory(ViewFactory viewFactory) {
		this.viewFactory = viewFactory;
	}
}
