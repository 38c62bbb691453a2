package com.sonyericsson.presenter;

import java.util.Hashtable;
import java.util.Vector;

import com.sonyericsson.app.events.ChangeListener;
import com.sonyericsson.app.events.EventDispatcher;
import com.sonyericsson.app.lifecycle.AppController;
import com.sonyericsson.app.lifecycle.FrameworkMIDlet;
import com.sonyericsson.app.views.Module;

/**
 * An abstract class that all presenters should extend. A presenter is executed
 * in it's own thread when the start method is called.
 * 
 */
public abstract class Presenter {
  /**
   * The dispatcher that screens listening for changes are registered with
   */
  protected EventDispatcher sink;
  private ActionWorker worker;
  private Vector listeners;
  private AppController factory;
  protected Module currentScreen;
  private Hashtable cache;

  /**
   * Creates a new Presenter
   */
  public Presenter() {
    listeners = new Vector();
    cache = new Hashtable();
  }

  /**
   * Starts the presenter in a separate thread.
   */
  public void start() {
    // The worker is created once. Each call starts another thread that reads the same queue.
    if (worker == null) {
      worker = new ActionWorker(this);
    }
    worker.start2();
  }

  /**
   * Stops the presenter worker thread from reading more events.
   */
  public final void stop() {
    // Requires start() to have been called first. Before that, worker is null.
    worker.stop();
  }

  /**
   * Adds a listener to this model
   */
  public final void addListener(FrameworkMIDlet listener) {
    // Null and duplicate listeners are ignored.
    if (listener != null && !listeners.contains(listener))
      listeners.addElement(listener);
  }

  /**
   * Notifies all listeners by telling each of them to exit
   */
  public final void notifyListeners() {
    for (int i = 0, l = listeners.size(); i < l; i++) {
      ((FrameworkMIDlet)listeners.elementAt(i)).exit();
    }
  }

  /**
   * This method is called, when an event occurs in the running application.
   * 
   * @param action the action that occured, one of the action constants
   *          specified in the class
   * @param data an object that is used to transfer more information, if needed
   */
  public abstract void handleAction(int action, Hashtable data);

  /**
   * Shows a new screen.
   * 
   * @param clazz Class - The Class of the new screen to view.
   */
  public final void show(Class clazz) {
    String newClassName = clazz != null ? clazz.getName() : null;
    String oldClassName = currentScreen != null ? currentScreen.getClass()
        .getName() : null;
    // A null class, or the class already on screen (compared by name), does nothing.
    if (clazz != null && !newClassName.equals(oldClassName)) {

      // Only views whose isFinished() returned true when created are cached. Others are recreated
      // by the factory on every show, so setFactory must have been called first.
      Module next = (Module)cache.get(clazz);
      if (next == null) {
        next = factory.createView(clazz);
        if (next.isFinished()) cache.put(clazz, next);
      }
      next.addListener(worker);
      // A ChangeListener view needs setSink to have been called first.
      if (next instanceof ChangeListener) sink.addListener(
          (ChangeListener)next);
      next.process();
      // The old screen stays attached until the new one has been processed.
      if (currentScreen != null) {
        currentScreen.removeListener(worker);
        if (currentScreen instanceof ChangeListener) sink
            .removeListener((ChangeListener)currentScreen);
      }
      currentScreen = next;
    }
  }

  /**
   * Sets the sink (model) to which all messages will go.
   */
  public final void setSink(EventDispatcher model) {
    this.sink = model;
  }

  /**
   * Sets the Factory controller to which this presenter will communicate.
   */
  public final void setFactory(AppController factory) {
    this.factory = factory;
  }
}
