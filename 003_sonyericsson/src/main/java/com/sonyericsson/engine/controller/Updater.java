/*
 * Queues events and passes them, in arrival order, to the Controller on one worker thread that
 * start() launches. Each event is a Hashtable holding its action code under "ACTION_KEY". stop()
 * clears the running flag and wakes the thread so that run() returns.
 */
package com.sonyericsson.engine.controller;

import java.util.Hashtable;
import java.util.Vector;

import com.sonyericsson.engine.view.Listener;

/**
 * The action worker incorporates a vector that listens for messages and stores
 * them in the vector to be posted on.
 *
 */
final class Updater implements Listener, Runnable {
  private boolean running;
  private Vector queue;
  private final Controller presenter;

  Updater(Controller presenter) {
    this.presenter = presenter;
    queue = new Vector();
  }

  /**
   * Starts the worker thread.
   */
  public final void start(){
    running = true;
    new Thread(this).start();
  }

  /**
   * Stops the thread.
   */
  public final void stop() {
    running = false;
    synchronized (queue) {
      queue.notifyAll();
    }
  }

  /**
   * Recieves messges from listeners
   */
  public final void handleEvent(int action, Hashtable param) {
    synchronized (queue) {
      if (running) {
        // Events that arrive before start() or after stop() are dropped.
        if (param == null)
          param = new Hashtable();
        // The caller's own table gets the key added; a null table is replaced by an empty one.
        param.put("ACTION_KEY", new Integer(action));
        queue.addElement(param);
        queue.notifyAll();
      }
    }
  }

  public final void run() {
    Integer actionKey = null;
    Hashtable data = null;
    synchronized (queue) {
      while (running) {
        if (queue.size() > 0) {
          data = (Hashtable)queue.elementAt(0);
          actionKey = (Integer)data.get("ACTION_KEY");
          queue.removeElementAt(0);
          if (actionKey != null) {
            // The controller runs while the queue lock is held, so handleEvent callers wait until
            // it returns.
            presenter.handleEvent(actionKey.intValue(), data);
          }
        }
        else {
          try {
            queue.wait();
          }
          catch (InterruptedException ie) {
            ie.printStackTrace();
            this.stop();
          }
        }
      }
    }
  }
}
