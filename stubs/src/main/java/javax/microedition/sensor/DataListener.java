/* Stands in for JSR-256 (Mobile Sensor API) javax.microedition.sensor.DataListener. */
package javax.microedition.sensor;

public interface DataListener {
	void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}
