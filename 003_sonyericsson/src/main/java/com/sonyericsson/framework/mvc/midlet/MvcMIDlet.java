package com.sonyericsson.framework.mvc.midlet;

import com.sonyericsson.app.lifecycle.AppController;

import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet class for an application using a form factory
 * to keep managed instances of Views and EventDispatchers.
 */
public abstract class MvcMIDlet extends MIDlet {

	protected AppController context;
	
	public MvcMIDlet() {
	}
	
	/**
	 * Constructor
	 * @param moduleClass Class denoting the application entry module
	 * @param dispatcherClass Class denoting the application entry EventDispatcher
	 */
	public MvcMIDlet(Class moduleClass, Class dispatcherClass) {
		// Only stores the classes; the entry module and dispatcher are built on the first
		// getController() call.
		context = new AppController(this, moduleClass, dispatcherClass);
	}
	
	/**
	 * @see MIDlet#destroyApp(boolean)
	 */
	protected void destroyApp(boolean aUnconditional) {
		releaseResources();
	}
	
	/**
	 * @see MIDlet#pauseApp()
	 */
	protected void pauseApp() {
		//do nothing
	}

	/**
	 * @see MIDlet#startApp()
	 */
	protected void startApp() {
		// The first call creates and wires the entry module and its dispatcher.
		context.getController().start();
	}

	/**
	 * Call this method to terminate the application.
	 * This method stops the entry module and then
	 * notifies the platform that the MIDlet is destroyed.
	 */
	public final void exit() {
		// The module is stopped first because the platform does not call destroyApp after
		// notifyDestroyed.
		releaseResources();
		notifyDestroyed();
	}

	private void releaseResources() {
		context.getController().stop();
	}
}
