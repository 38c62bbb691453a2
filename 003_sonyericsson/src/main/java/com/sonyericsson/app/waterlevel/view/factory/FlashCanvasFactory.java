/*
 * Builds every level tool and screen the same way: it loads a SWF from the /swfs/ resource folder,
 * wraps the resulting FlashImage in the matching canvas class, then binds image and canvas through
 * attachPlayer before returning the canvas. The casts in attachPlayer require each canvas class to
 * be an LCDUI Canvas that also implements FlashCanvas, FlashEventManager and
 * FlashDataRequestListener. A class lacking any of these fails with ClassCastException when the
 * factory method builds it.
 */
package com.sonyericsson.app.waterlevel.view.factory;

import com.sonyericsson.app.waterlevel.view.level.AllLevelCanvas;
import com.sonyericsson.app.waterlevel.view.level.ConfirmScreen;
import com.sonyericsson.app.waterlevel.view.level.FortyFiveLevelCanvas;
import com.sonyericsson.app.waterlevel.view.level.HorizontalLevelCanvas;
import com.sonyericsson.app.waterlevel.view.level.LevelCanvas;
import com.sonyericsson.app.waterlevel.view.level.ReferenceAngleScreen;
import com.sonyericsson.app.waterlevel.view.level.SettingsScreen;
import com.sonyericsson.app.waterlevel.view.level.SurfaceLevelCanvas;
import com.sonyericsson.app.waterlevel.view.level.VerticalLevelCanvas;
import com.sonyericsson.app.waterlevel.view.level.VirtualHorizonCanvas;
import com.sonyericsson.capuchin.FlashCanvas;
import com.sonyericsson.capuchin.FlashDataRequestListener;
import com.sonyericsson.capuchin.FlashEventManager;
import com.sonyericsson.capuchin.FlashImage;
import com.sonyericsson.capuchin.FlashPlayer;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

public class FlashCanvasFactory implements CanvasFactory {

	/**
	 * Resolves the name against the /swfs/ folder on the classpath, so "HelpView.swf" becomes
	 * "/swfs/HelpView.swf". An IOException is discarded and leaves the result null, and callers
	 * pass that value straight to the canvas constructor.
	 */
	private FlashImage loadSwf(String file) {
		FlashImage image = null;
		try {
			final InputStream in = getClass().getResourceAsStream("/swfs/" + file);
			image = FlashImage.createImage(in, null);
		} catch (IOException e) {
		}
		return image;
	}

    
    /**
     * Attaches player and event managers to flash image. Sets the full screen
     * flag to canvas.
     * 
     * @param image
     *            to attach
     * @param canvas
     *            to attach to
     */
    private static void attachPlayer(FlashImage image, FlashCanvas canvas) {
        // The same canvas object serves as the image's event manager and data request listener, so
        // each canvas class must implement both interfaces.
        image.setFlashEventManager((FlashEventManager) canvas);
        image.setFlashDataRequestListener((FlashDataRequestListener) canvas);
        // Creates the player for the image on this canvas once both listeners are in place.
        FlashPlayer.createFlashPlayer(image, canvas);
        ((Canvas) canvas).setFullScreenMode(true);
    }

	@Override
	public LevelCanvas createVerticalLevelTool() {
		// The canvas is built around the image first and only then bound to it, because
		// attachPlayer needs the finished canvas object.
		final FlashImage image = loadSwf("VerticalLevelTool.swf"); 
		final LevelCanvas canvas = new VerticalLevelCanvas(image); 
		attachPlayer(image, (FlashCanvas) canvas);
		return canvas;
	}

	@Override
	public LevelCanvas createAllDirectionsLevelTool() {
		final FlashImage image = loadSwf("AllDirectionsLevelTool.swf");
		final LevelCanvas canvas = new AllLevelCanvas(image);
		attachPlayer(image, (FlashCanvas) canvas);
		return canvas;
	}

	@Override
	public LevelCanvas createFortyFiveLevelTool() {
		final FlashImage image = loadSwf("FortyFiveLevelTool.swf");
		final LevelCanvas canvas = new FortyFiveLevelCanvas(image);
		attachPlayer(image, (FlashCanvas) canvas);
		return canvas;
	}

	@Override
	public LevelCanvas createHorizontalLevelTool() {
		final FlashImage image = loadSwf("HorizontalLevelTool.swf");
		final LevelCanvas canvas = new HorizontalLevelCanvas(image);
		attachPlayer(image, (FlashCanvas) canvas);
		return canvas;
	}

	@Override
	public LevelCanvas createSurfaceLevelTool() {
		final FlashImage image = loadSwf("SurfaceLevelTool.swf");
		final LevelCanvas canvas = new SurfaceLevelCanvas(image);
		attachPlayer(image, (FlashCanvas) canvas);
		return canvas;
	}

	@Override
	public LevelCanvas createVirtualHorizonLevelTool() {
		final FlashImage image = loadSwf("VirtualHorizonLevelTool.swf");
		final LevelCanvas canvas = new VirtualHorizonCanvas(image);
		attachPlayer(image, (FlashCanvas) canvas);
		return canvas;
	}

	@Override
	public Screen createSettingsCanvas() {
		final FlashImage image = loadSwf("SettingsView.swf"); 
		final Screen canvas = new SettingsScreen(image); 
		attachPlayer(image, (FlashCanvas) canvas);
		return canvas;
	}

	/**
	 * The help view is wrapped in ConfirmScreen, not in a class of its own.
	 */
	@Override
	public Screen createHelpCanvas() {
		final FlashImage image = loadSwf("HelpView.swf"); 
		final Screen canvas = new ConfirmScreen(image); 
		attachPlayer(image, (FlashCanvas) canvas);
		return canvas;
	}

	@Override
	public Screen createReferenceAngleCanvas() {
		final FlashImage image = loadSwf("ReferenceAngleView.swf");
		final Screen canvas = new ReferenceAngleScreen(image);
		attachPlayer(image, (FlashCanvas) canvas);
		return canvas;
	}
}
