/* Stands in for JSR-256 (Mobile Sensor API) javax.microedition.sensor.Data: only the members the programs call. */
package javax.microedition.sensor;

public interface Data {
	ChannelInfo getChannelInfo();

	int[] getIntValues();

	double[] getDoubleValues();
}
