/* Stands in for a phone's JSR-256 acceleration sensor and is MicroEmulator's connection for "sensor:" URLs.
   Every 100 ms it reads "x y z" (milli-g, blank-separated) from the file named by the system property
   sensor.acceleration.file, so the readings can be changed while the program runs, and hands them to the listener. */
package org.microemu.cldc.sensor;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, SensorConnection, SensorInfo, Runnable {
	private final Channel[] channels = { new Channel("axis_x"), new Channel("axis_y"), new Channel("axis_z") };
	private DataListener listener;
	private Thread thread;

	public javax.microedition.io.Connection open(String name) {
		return new Connection();
	}

	public String getUrl() {
		return "sensor:acceleration";
	}

	public ChannelInfo[] getChannelInfos() {
		return channels;
	}

	public synchronized void setDataListener(DataListener listener, int bufferSize) {
		this.listener = listener;
		if (thread == null) {
			thread = new Thread(this, "sensor");
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void close() {
		thread = null;
	}

	public void run() {
		while (thread == Thread.currentThread()) {
			read();
			try {
				listener.dataReceived(this, channels, false);
			} catch (RuntimeException e) {
				// as a phone's sensor does, it goes on delivering
				e.printStackTrace();
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void read() {
		try {
			File file = new File(System.getProperty("sensor.acceleration.file"));
			String[] v = new String(Files.readAllBytes(file.toPath())).trim().split("\\s+");
			double[] xyz = { Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]) };
			for (int i = 0; i < 3; i++) {
				channels[i].value = xyz[i];
			}
		} catch (Exception e) {
			// no file or a half-written one: the last reading stays
		}
	}

	static class Channel implements ChannelInfo, Data {
		private final String name;
		double value;

		Channel(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public int getDataType() {
			return TYPE_DOUBLE;
		}

		public ChannelInfo getChannelInfo() {
			return this;
		}

		public int[] getIntValues() {
			return new int[] { (int) value };
		}

		public double[] getDoubleValues() {
			return new double[] { value };
		}
	}
}
