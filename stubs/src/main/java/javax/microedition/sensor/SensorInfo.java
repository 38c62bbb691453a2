/* Stands in for JSR-256 (Mobile Sensor API) javax.microedition.sensor.SensorInfo: only the members the programs call. */
package javax.microedition.sensor;

public interface SensorInfo {
	String getUrl();

	ChannelInfo[] getChannelInfos();
}
