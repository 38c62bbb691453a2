/* Stands in for the Nokia UI API com.nokia.mid.ui.DeviceControl: the emulator has no backlight, so nothing is done. */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int num, int level) {
	}
}
