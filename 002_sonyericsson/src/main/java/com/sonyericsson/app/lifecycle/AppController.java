package com.sonyericsson.app.lifecycle;

import javax.microedition.midlet.MIDlet;

import com.sonyericsson.app.events.EventDispatcher;
import com.sonyericsson.app.views.Module;
import com.sonyericsson.presenter.Presenter;

/**
 * The AppController controls the lifecycle of Modules and EventDispatchers, 
 * together with access to them in a central location.
 *
 */
public final class AppController {

	private Presenter module;
	private EventDispatcher dispatcher;
	private MIDlet midlet;
	private Class moduleClass;
	private Class dispatcherClass;
	
	/**
	 * Constructor; the module and dispatcher are created lazily on first access.
	 * @param midlet MIDlet top level object
	 * @param moduleClass Class denoting the application entry module
	 * @param dispatcherClass Class denoting the application entry EventDispatcher
	 */
	public AppController(MIDlet midlet, Class moduleClass, Class dispatcherClass) {
		this.midlet = midlet;
		this.moduleClass = moduleClass;
		this.dispatcherClass = dispatcherClass;
	}

	/**
	 * Gets the application entry module.
	 * @return Presenter
	 */
	public final Presenter getModule() {
		if(module == null){
			module = createModule(moduleClass);
		}
		return module;
	}
	
	/**
	 * Needs a public no-argument constructor. Any failure is printed and null is returned, so
	 * getModule() retries on the next call.
	 */
	private Presenter createModule(Class clazz) {
		Presenter module = null;
		try {
			module = (Presenter) clazz.newInstance();
			// The shared dispatcher is created here if it does not exist yet.
			module.addListener(getDispatcher());
			module.setFactory(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return module;
	}

	/**
	 * Gets the application entry dispatcher.
	 * @return EventDispatcher
	 */
	private EventDispatcher getDispatcher() {
		// One dispatcher is shared by the entry module and every view from createView. It stays
		// null after a failed instantiation and is retried later.
		if(dispatcher == null){
			dispatcher = instantiate(dispatcherClass);
		}
		return dispatcher;
	}

	private static EventDispatcher instantiate(Class clazz) {
		EventDispatcher dispatcher = null;
		try {
			dispatcher = (EventDispatcher) clazz.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dispatcher;
	}
	
	/**
	 * Instantiate a view from class. 
	 * @param clazz Class denoting a Module object
	 * @return Module Instantiated object
	 */
	public final Module createView(Class clazz) {
		// Each call builds a new, uncached instance. Returns null if the class cannot be
		// instantiated or is not a Module.
		Module module;
		try {
			module = (Module) clazz.newInstance();
			module.setDispatcher(getDispatcher());
			module.setMidlet(midlet);
			return module;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
