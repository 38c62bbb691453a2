package com.sonyericsson.app.waterlevel.locator;

import com.sonyericsson.app.waterlevel.midlet.WaterLevelMIDlet;
import com.sonyericsson.app.waterlevel.sensor.AccelerometerSensor;
import com.sonyericsson.app.waterlevel.view.factory.ScreenFactory;

/**
 * ServiceLocator class lets us find appropriate resources.
 * 
 */
public final class ServiceLocator {
	/**
	 * Canvas Factory adapter object.
	 */
	private static ScreenFactory canvasFactory = null;
	
	 /**
     * Singleton instance of the service locator.
     */
    private static ServiceLocator cachedCanvasFactory = null;

	/**
	 * Default constructor.
	 */
    private ServiceLocator() {
		// Nothing to do.
	}

	/**
	 * Returns the instance of the service locator.
	 * 
	 * @return Singleton reference to the service locator.
	 */
	public static ServiceLocator getInstance() {
		// Created on the first call; every later call returns the same instance.
		if (cachedCanvasFactory == null) {
			cachedCanvasFactory = new ServiceLocator();
		}
		return cachedCanvasFactory;
	}

	/**
	 * Locates the canvas factory named in the application descriptor,
	 * falling back to the default factory if it cannot be created.
	 * 
	 * @return The canvas factory, or null if Capuchin support is requested
	 *         but not available.
	 */
	public static ScreenFactory getCanvasFactory() {
		// The factory is cached only once one has been created, so a null result is retried on the
		// next call.
		if (canvasFactory == null) {
			String className = WaterLevelMIDlet.getCanvasFactoryClassName();

			/*
			 * If Capuchin support is requested but the platform does not
			 * report a Capuchin version, return null.
			 */
			if (WaterLevelMIDlet.isCapuchinSupported()) 
			{
				String capuchinVersion = System
						.getProperty("com.sonyericsson.capuchin.version");

				// This early return leaves canvasFactory unset, so the property is checked again
				// on every call.
				if (capuchinVersion == null) {
					// Capuchin is not available on the platform.
					return null;
				}
			}

			try {
				canvasFactory = (ScreenFactory) Class.forName(
						className).newInstance();
			} catch (Exception e) {
				// Any failure to load, instantiate or cast the descriptor class, including a null
				// name, falls back to the fixed factory class b.
				try {
					canvasFactory = (ScreenFactory) Class
							.forName(
									"com.sonyericsson.app.waterlevel.view.factory.b")
							.newInstance();
				} catch (Exception e2) {
				    // If the fallback also fails, canvasFactory stays null and null is returned.
				    e2.printStackTrace();
				}
			}		
		}
		return canvasFactory;
	}

	/**
     * Access to the device's accelerometer.
	 * @return The started accelerometer sensor, or null if unavailable.
     */
    public static AccelerometerSensor getAccelerometer() 
    {
    	AccelerometerSensor accelerometerSensor = null;
    	
    	String sensorVersion = System.getProperty("microedition.sensor.version"); // Get the sensor API version
    	
		// Without the sensor API property no accelerometer is loaded and null is returned.
		if (sensorVersion == null) { // indicates no support
			return null; 
		} 						
		
		try 
		{
			// Each call creates and starts a new sensor; failure to load or to start returns null.
			accelerometerSensor = (AccelerometerSensor) Class.forName(
					"com.sonyericsson.app.waterlevel.sensor.AccelerometerSensor")
					.newInstance();
			accelerometerSensor.start();

		} 
		catch (Exception e) 
		{
			return null;
		}
        
        return accelerometerSensor;
    }
}
