/*
 * Sets light 0 to level 100 every 100 ms while running is true, and ends the loop if a sleep is
 * interrupted.
 */
package com.sonyericsson.app.waterlevel.util;

import com.nokia.mid.ui.DeviceControl;

public final class LightBlinker implements Runnable {
	private boolean running = true;

	public final void run() {
		while (running) {
			try {
				DeviceControl.setLights(0, 100);
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
	}
}
