/*
 * Holds a spawn point that re-arms Spark objects at its position, one per spawn call and up to
 * maxCount times, and records when the next spawn falls due.
 */
package com.sonyericsson.app.game3d.deepabyss;

import com.mascotcapsule.micro3d.v3.Vector3D;

public class Emitter {
    public int type;
    public Vector3D position = new Vector3D();
    public int maxHeight = 0;
    public boolean drifts = false;
    public long interval = 5000L;
    public int startOffset = 0;
    public long nextSpawn = 0L;
    public int maxCount = 1;
    public int spawned = 0;

    public Emitter() {
    }

    public Emitter(int type) {
        this.type = type;
    }

    /**
     * Restarts the count and puts the first spawn startOffset after currentTime, so reset(1000)
     * with an offset of 500 gives 1500.
     */
    public void reset(long currentTime) {
        spawned = 0;
        nextSpawn = currentTime + startOffset;
    }

    /**
     * Does nothing once spawned equals maxCount. The power fields are zeroed directly, bypassing
     * setSize. type, maxHeight and drifts are copied to the spark.
     */
    public void spawn(Spark spark, long currentTime) {
        if (spawned == maxCount) {
            return;
        }
        spark.offset[0] = position.x;
        spark.offset[1] = position.y;
        spark.offset[2] = position.z;
        spark.size = 0.0F;
        spark.height = 0;
        spark.radius = 0;
        spark.grabRadiusSq = 0;
        spark.type = type;
        spark.maxHeight = maxHeight;
        spark.drifts = drifts;
        spark.visible = true;
        // spawn itself never compares currentTime with nextSpawn; it only moves the due time one
        // interval ahead.
        nextSpawn = currentTime + interval;
        spawned++;
    }
}
