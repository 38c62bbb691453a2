/*
 * Supplies the canvas factory and the accelerometer sensor, creating them by class name and
 * returning null when the device lacks what they need; the controller's start treats a null from
 * either as an error.
 */
package com.sonyericsson.app.waterlevel.provider;

import com.sonyericsson.app.waterlevel.midlet.WaterLevelMIDlet;
import com.sonyericsson.app.waterlevel.sensor.AccelerometerSensor;
import com.sonyericsson.app.waterlevel.view.factory.CanvasFactory;

public final class ServiceLocator
{
  private static ServiceLocator instance = null;

  /**
   * Cached only after a successful creation, so a null result is retried on the next call.
   */
  private static CanvasFactory canvasFactory = null;

  public static ServiceLocator getInstance()
  {
    if (instance == null) {
      instance = new ServiceLocator();
    }

    return instance;
  }

  public static CanvasFactory getCanvasFactory()
  {
    if (canvasFactory == null) {
      String factoryClassName = "com.sonyericsson.app.waterlevel.view.factory.GameCanvasFactory";

      if (WaterLevelMIDlet.isFlashEnabled())
      {
      // In flash mode, a missing capuchin version property returns null and caches nothing.
      if (System.getProperty("com.sonyericsson.capuchin.version") == null) {
      	  return null;
        }

        factoryClassName = "com.sonyericsson.app.waterlevel.view.factory.FlashCanvasFactory";
      }

      try
      {
        canvasFactory = (CanvasFactory)Class.forName(factoryClassName).newInstance();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    return canvasFactory;
  }

  /**
   * Not cached: each call loads and initialises a new sensor, and a failure in either step yields
   * null.
   */
  public static AccelerometerSensor getAccelerometerSensor()
  {
    AccelerometerSensor sensor = null;

    if (System.getProperty("microedition.sensor.version") == null) {
      return null;
    }

    try
    {
    	String aClassName = "com.sonyericsson.app.waterlevel.sensor.AccelerometerSensor";

    	sensor  = (AccelerometerSensor)Class.forName(aClassName).newInstance();
    	
    	sensor.init();
    }
    catch (Exception exception)
    {
      sensor = null;
    }

    return sensor;
  }

  private ServiceLocator()
  {
  }
}
