/*
 * Thread body that sets light 0 to level 100 every 100 ms while running is true, stopping when its
 * sleep is interrupted.
 */
package com.sonyericsson.app.waterlevel.util;

import com.nokia.mid.ui.DeviceControl;

public final class LightFlasher         implements Runnable
{
  private boolean running = true;

  public final void run(){
    while (this.running)
    {
    	DeviceControl.setLights(0, 100);		
    	try 
    	{
    		Thread.sleep(100);
    	} 
    	catch (InterruptedException e) 
    	{
    		e.printStackTrace();
    		break;
      	}
    }
  }
}
