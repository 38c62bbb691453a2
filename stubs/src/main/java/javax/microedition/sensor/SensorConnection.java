/* Stands in for JSR-256 (Mobile Sensor API) javax.microedition.sensor.SensorConnection: only the members the programs call. */
package javax.microedition.sensor;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {
	void setDataListener(DataListener listener, int bufferSize);
}
