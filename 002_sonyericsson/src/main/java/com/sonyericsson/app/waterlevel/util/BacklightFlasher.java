/*
 * Background thread that waits one second, then flashes the MIDlet's display backlight every 100
 * ms; only an interrupt during either sleep clears running and ends the loop.
 */
package com.sonyericsson.app.waterlevel.util;

import javax.microedition.lcdui.Display;

import com.sonyericsson.app.waterlevel.midlet.WaterLevelMIDlet;

public final class BacklightFlasher extends Thread{
	private WaterLevelMIDlet midlet;
	private volatile boolean running = true;
	
	public BacklightFlasher(WaterLevelMIDlet midlet){
		this.midlet = midlet;
	}
	
	public final void run(){
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			running = false;
			e.printStackTrace();
		}
		
		while(running){
			try {
				// flashBacklight(1) asks for a 1 ms flash, so the sleep sets the repeat rate.
				Display.getDisplay(midlet).flashBacklight(1);
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				running = false;
				e.printStackTrace();
			}
		}
	}
}
