/*
 * A Screen subtype that declares no members of its own.
 */
package com.sonyericsson.app.waterlevel.view.factory;

public interface ExtendedScreen extends Screen {
}
