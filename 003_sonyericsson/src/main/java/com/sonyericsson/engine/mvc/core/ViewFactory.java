package com.sonyericsson.engine.mvc.core;

import com.sonyericsson.engine.view.View;

/**
 * Builds the view of a class for the controller.
 */
public interface ViewFactory {

	public View createView(Class viewClass);
}
