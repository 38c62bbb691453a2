/*
 * Feeds accelerometer readings into the water level model through the mobile sensor API. The
 * constructor finds acceleration sensors and keeps the URL and the three channel names of the last
 * one found. init opens a connection to that URL and registers this object as its listener. Each
 * dataReceived call copies up to three channel values, in channel order, into a shared array and
 * passes it to the model's setTilt once setModel has supplied a model.
 */
package com.sonyericsson.app.waterlevel.sensor;

import com.sonyericsson.app.waterlevel.model.WaterLevelModel;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public class AccelerometerSensor implements DataListener {
    private boolean running;
    private final double[] values = new double[3];
    private final String[] channelNames = new String[3];

    private SensorConnection connection;
    private String url;
    private WaterLevelModel model;

    public AccelerometerSensor() {
        SensorInfo[] infos = SensorManager.findSensors("acceleration", null);
        // If no sensor is found, url stays null. If several are found, each later sensor
        // overwrites url and the channel names.
        for(int i = 0; i < infos.length; i++) {
            SensorInfo info = infos[i];
            url = info.getUrl();
            ChannelInfo[] cis = info.getChannelInfos();
            if(cis.length != 3) {
                throw new IllegalStateException("Should support 3 channels but reports " + cis.length);
            }

            for(int j = 0; j < cis.length; j++) {
                ChannelInfo channelInfo = cis[j];
                channelNames[j] = channelInfo.getName();
            }
        }
    }

    public void dataReceived(SensorConnection con, Data[] data, boolean isDataLost) {
        if(!running) {
            return;
        }

        // j advances only when an entry's channel name matches the next expected name, so values
        // are filled in channelNames order. A slot with no match keeps its previous value.
        int j = 0;
        for(int i = 0; i < data.length; i++) {
            if(data[i].getChannelInfo().getName().compareTo(channelNames[j]) == 0) {
                // Only the first sample in each channel's buffer is used; integer samples are
                // widened to double.
                int dataType = data[i].getChannelInfo().getDataType();
                if(dataType == ChannelInfo.TYPE_INT) {
                    // integer channel
                    this.values[j] = data[i].getIntValues()[0];
                } else if(dataType == ChannelInfo.TYPE_DOUBLE) {
                    // double channel
                    this.values[j] = data[i].getDoubleValues()[0];
                }
                ++j;
            }
        }

        if(model != null) {
            model.setTilt(this.values);
        }
    }

    public final void setModel(WaterLevelModel m) {
        this.model = m;
    }

    public final void init() {
        if(!running) {
            try {
                if(connection == null) {
                    connection = (SensorConnection)Connector.open(url);
                    // running becomes true only when a new connection opens, so later init calls
                    // skip registration.
                    running = true;
                }
                // A buffer size of 1 asks for a callback for every sample.
                connection.setDataListener(this, 1);
            } catch(IOException e) {
                throw new IllegalStateException(e.getMessage());
            }
        }
    }
}
