package com.sonyericsson.app.lifecycle;

import javax.microedition.midlet.MIDlet;

import com.sonyericsson.engine.observer.Subject;
import com.sonyericsson.engine.view.View;
import com.sonyericsson.engine.controller.Controller;
import com.sonyericsson.engine.mvc.core.ViewFactory;

/**
 * The AppController controls the lifecycle of Modules and Subjects, 
 * together with access to them in a central location.
 *
 */
public final class AppController implements ViewFactory {

	private Controller module;
	private Subject dispatcher;
	private MIDlet midlet;
	private Class moduleClass;
	private Class dispatcherClass;
	
	/**
	 * Constructor; the module and dispatcher are created lazily on first access.
	 * @param midlet MIDlet top level object
	 * @param moduleClass Class denoting the application entry module
	 * @param dispatcherClass Class denoting the application entry Subject
	 */
	public AppController(MIDlet midlet, Class moduleClass, Class dispatcherClass) {
		this.midlet = midlet;
		this.moduleClass = moduleClass;
		this.dispatcherClass = dispatcherClass;
	}

	/**
	 * Gets the application entry module.
	 * @return Controller
	 */
	public final Controller getController() {
		if(module == null){
			module = createModule(moduleClass);
		}
		return module;
	}
	
	/**
	 * Needs a public no-argument constructor. Any failure is printed and null is returned, so
	 * getController() retries on the next call.
	 */
	private Controller createModule(Class clazz) {
		Controller module = null;
		try {
			module = (Controller) clazz.newInstance();
			// The shared dispatcher is created here if it does not exist yet.
			module.setObservers(getDispatcher());
			module.setViewFactory(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return module;
	}

	/**
	 * Gets the application entry dispatcher.
	 * @return Subject
	 */
	private Subject getDispatcher() {
		// One dispatcher is shared by the entry module and every view from createView. It stays
		// null after a failed instantiation and is retried later.
		if(dispatcher == null){
			dispatcher = instantiate(dispatcherClass);
		}
		return dispatcher;
	}

	private static Subject instantiate(Class clazz) {
		Subject dispatcher = null;
		try {
			dispatcher = (Subject) clazz.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dispatcher;
	}
	
	/**
	 * Instantiate a view from class. 
	 * @param clazz Class denoting a View object
	 * @return View Instantiated object
	 */
	public final View createView(Class clazz) {
		// Each call builds a new, uncached instance. Returns null if the class cannot be
		// instantiated or is not a View.
		View module;
		try {
			module = (View) clazz.newInstance();
			module.onAttach(getDispatcher());
			module.setMidlet(midlet);
			return module;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
