/*
 * Animates an indicator and draws no content of its own. The constructor starts a Timer that runs
 * ProgressTask every 29 ms from now. getIndicator lets that task reach the protected indicator
 * field.
 */
package com.sonyericsson.app.greenapp.screens2;

import java.util.Date;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;

import com.sonyericsson.jme.ui.IndicatorItem;
import com.sonyericsson.jme.ui.Slider;

public class ProgressScreen extends IndicatorItem {

    public ProgressScreen() {
        super(null, 1, 100);
        persistent = false;

        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new ProgressTask(this), new Date(), 29);
    }

    protected final void drawContent(Graphics g, int x, int y, int w, int h) {
    }

    static Slider getIndicator(ProgressScreen screen) {
        return screen.indicator;
    }
}
