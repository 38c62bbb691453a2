/* Stands in for JSR-256 (Mobile Sensor API) javax.microedition.sensor.SensorManager: one 3-axis acceleration
   sensor, read by org.microemu.cldc.sensor.Connection from the file named by -Dsensor.acceleration.file. */
package javax.microedition.sensor;

public class SensorManager {
	public static SensorInfo[] findSensors(String quantity, String contextType) {
		if ("acceleration".equals(quantity)) {
			return new SensorInfo[] { new org.microemu.cldc.sensor.Connection() };
		}
		return new SensorInfo[0];
	}
}
