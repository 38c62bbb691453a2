package com.sonyericsson.engine.mvc.core;

/**
 * A task the controller updates on each runTasks pass.
 */
public interface Updatable {

	public void update();
}
