/*
 * Implements CanvasFactory by building a fresh concrete canvas for each request, so callers only
 * see the LevelToolCanvas or UiScreen types. The class holds no fields, and each create method
 * calls a constructor directly. Repeated calls therefore always yield distinct screen objects, and
 * no setup order between the methods is needed.
 */
package com.sonyericsson.app.waterlevel.view.factory;

import com.sonyericsson.app.waterlevel.view.gamecanvas.AllDirectionsLevelToolCanvas;
import com.sonyericsson.app.waterlevel.view.gamecanvas.FortyFiveLevelToolCanvas;
import com.sonyericsson.app.waterlevel.view.gamecanvas.HelpCanvas;
import com.sonyericsson.app.waterlevel.view.gamecanvas.HorizontalLevelToolCanvas;
import com.sonyericsson.app.waterlevel.view.gamecanvas.LevelToolCanvas;
import com.sonyericsson.app.waterlevel.view.gamecanvas.ReferenceAngleCanvas;
import com.sonyericsson.app.waterlevel.view.gamecanvas.SettingsCanvas;
import com.sonyericsson.app.waterlevel.view.gamecanvas.SurfaceLevelToolCanvas;
import com.sonyericsson.app.waterlevel.view.gamecanvas.VerticalLevelToolCanvas;
import com.sonyericsson.app.waterlevel.view.gamecanvas.VirtualHorizonLevelToolCanvas;

/**
 * Used to separate the lcdui.Canvas objects from the infrastructure.
 *
 */
public class GameCanvasFactory implements CanvasFactory {
    /* (non-Javadoc)
     * @see com.sonyericsson.app.waterlevel.view.factory.CanvasFactory#createVerticalCanvas()
     */
    public LevelToolCanvas createVerticalCanvas() {
        // A new instance is made on every call; nothing is cached, so a caller that drops the
        // reference gets a fresh canvas next time.
        return new VerticalLevelToolCanvas();
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.app.waterlevel.view.factory.CanvasFactory#createAllDirectionsCanvas()
     */
    public LevelToolCanvas createAllDirectionsCanvas() {
        return new AllDirectionsLevelToolCanvas();
    }
    
    /* (non-Javadoc)
     * @see com.sonyericsson.app.waterlevel.view.factory.CanvasFactory#createFortyFiveCanvas()
     */
    public LevelToolCanvas createFortyFiveCanvas() {
        return new FortyFiveLevelToolCanvas();
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.app.waterlevel.view.factory.CanvasFactory#createHorizontalCanvas()
     */
    public LevelToolCanvas createHorizontalCanvas() {
        return new HorizontalLevelToolCanvas();
    }

    /**
     * {@inheritDoc}
     */
    public LevelToolCanvas createSurfaceCanvas() {
        // Surface and virtual horizon tools are returned as LevelToolCanvas like the other level
        // tools, keeping all six tool screens interchangeable for the caller.
        return new SurfaceLevelToolCanvas();
    }

    /**
     * {@inheritDoc}
     */
    public LevelToolCanvas createVirtualHorizonCanvas() {
        return new VirtualHorizonLevelToolCanvas();
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.app.waterlevel.view.factory.CanvasFactory#createSettingsCanvas()
     */
    public UiScreen createSettingsCanvas() {
        // The settings screen is returned only as UiScreen, so callers reach it through setState,
        // getState and setCommandListener.
        return new SettingsCanvas();
    }

    /**
     * Like the settings screen, the help and reference angle screens are exposed only through the
     * UiScreen contract.
     */
    public UiScreen createHelpCanvas() {
        return new HelpCanvas();
    }

    public UiScreen createReferenceAngleCanvas() {
        return new ReferenceAngleCanvas();
    }
}
