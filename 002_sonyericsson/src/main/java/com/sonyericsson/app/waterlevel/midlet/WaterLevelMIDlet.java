package com.sonyericsson.app.waterlevel.midlet;

import com.sonyericsson.app.waterlevel.controller.WaterLevelController;
import com.sonyericsson.app.waterlevel.util.BacklightFlasher;
import com.sonyericsson.app.waterlevel.util.LocaleUtil;
import com.sonyericsson.app.waterlevel.util.MathUtil;
import com.sonyericsson.app.lifecycle.FrameworkMIDlet;

/**
 * The main class and entry point of the application.
 * 
 */
public class WaterLevelMIDlet extends FrameworkMIDlet {

    /**
     * Internal canvas factory class name.
     */
    private static String canvasFactoryClassName;

    /**
     * Whether the application descriptor enables Capuchin support.
     */
    private static boolean capuchinSupported;

    /**
     * The size of the screen. 
     */
    private static String screenSize;
    
    /*
     * Calibration offsets read from the application descriptor.
     */
    private static int offsetX = 0, offsetY = 0, offsetZ = 0;
    
    /**
     * Background thread started at launch.
     */
    private static Thread localeThread;
    
    /*
     * Classes
     */
    private static Class controllerClass;
	private static Class modelClass;

    /**
     * Constructor for main class to start the application.
     */
    public WaterLevelMIDlet() {
    	
		// The framework constructor must run first, so the controller and model classes are loaded
		// through a static helper and cached.
		super( controllerClass == null ? controllerClass = loadClass("com.sonyericsson.app.waterlevel.controller.WaterLevelController" ) : controllerClass, 
			   modelClass == null ? modelClass = loadClass("com.sonyericsson.app.waterlevel.model.WaterLevelModel" ) : modelClass
		);
		// Read canvas factory class name from application-descriptor
		canvasFactoryClassName = this
				.getAppProperty("SEMC-CanvasFactoryImpClass");
		// May be null if the property is absent; getScreenSizeText then throws.
		screenSize = this.getAppProperty("SEMC-Screen-Size");
        // The presenter must already exist here and be a WaterLevelController.
        WaterLevelController controller = ((WaterLevelController) FrameworkMIDlet.getPresenter());
		// Sets the reference to the midlet
		controller.setMIDlet(this);

		// Hook to enable switching between Capuchin API and 'Noisy Sensor'.
		String capuchinSupport = this.getAppProperty("SEMC-CapuchinSupport");

		// Check whether we support the capuchin library.
		capuchinSupported = "true".equalsIgnoreCase(capuchinSupport);
		
		// Retrieve calibration offset and save; a missing offset is zero.
		String offset = this.getAppProperty("SEMC-offset_x");
		offsetX = offset == null ? 0 : Integer.parseInt(offset);
		offset = this.getAppProperty("SEMC-offset_y");
		offsetY = offset == null ? 0 : Integer.parseInt(offset);
		offset = this.getAppProperty("SEMC-offset_z");
		offsetZ = offset == null ? 0 : Integer.parseInt(offset);		
		
		String currentLocale = LocaleUtil.getLocale();

		// A missing or blank platform locale falls back to en-GB.
		if (currentLocale == null || currentLocale.trim().equals("")) {
			currentLocale = "en-GB";

		}

		// Surrounding whitespace is removed before the lookup.
		currentLocale = currentLocale.trim();

		String supportedLocales = this.getAppProperty("SEMC-Supported_Locales");

		// Without the property the supported locale list is left unchanged.
		if (supportedLocales != null) {
			LocaleUtil
					.setSupportedLocales(MathUtil.split(supportedLocales, ','));
		}

		// Check if current locale is supported.
		String supportedLocale = LocaleUtil.findSupportedLocale(currentLocale);

		// A platform locale that is not supported also falls back to en-GB.
		if (supportedLocale == null) {
			supportedLocale = "en-GB";
		}

		LocaleUtil.setLocale(supportedLocale);

		// A new flasher thread is created and started every time the MIDlet is constructed.
		localeThread = new BacklightFlasher(this);
		localeThread.start();
		
    }
    
    /**
     * @return True if the application descriptor enables Capuchin support.
     */
    public static boolean isCapuchinSupported() {
        return capuchinSupported;
    }

    /**
     * @return the name of the canvas factory to load.
     */
    public static String getCanvasFactoryClassName() {
        return canvasFactoryClassName;
    }
    
    /**
     * @return the screen size, with any commas replaced by 'x'.
     */
    public static String getScreenSizeText() {
        // For example "240,320" becomes "240x320".
        return screenSize.replace(',', 'x');
    }
    
    /**
     * @return the x axis offset.
     */
    public static int getOffsetX() {
        return offsetX;
    }
    
    /**
     * @return the y axis offset.
     */
    public static int getOffsetY() {
        return offsetY;
    }
    
    /**
     * @return the z axis offset.
     */
    public static int getOffsetZ() {
        return offsetZ;
    }
    
    /**
     * Rethrown as an Error so it can be used in the super call; a missing class aborts
     * construction.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
}
