/* Stands in for JSR-256 (Mobile Sensor API) javax.microedition.sensor.ChannelInfo: only the members the programs call. */
package javax.microedition.sensor;

public interface ChannelInfo {
	int TYPE_DOUBLE = 1;
	int TYPE_INT = 2;

	String getName();

	int getDataType();
}
