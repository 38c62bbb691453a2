/*
 * Grows a distance toward a cap of 96 and derives size values from it. setDistance clamps the
 * distance and recomputes the sizes, and advance adds 40 per unit of dt until the cap.
 */
package com.sonyericsson.app.game3d.deepabyss;

public final class ZoomControl {
	public float distance;
	public int sliceCount;

	public boolean active;
	public int step;
	public int sizeA;
	public int sizeB;
	public int sizeSquared;
	public boolean paused = false;
	public float maxDistance = 150.0f;
	public float[] vector = new float[3];
	public int counter = 0;

	public final void setDistance(float target) {
		this.distance = target;
		if (this.distance >= 96.0f) {
			this.distance = 96.0f;
		}
		// For example, 50 gives sizeB 45, sizeA 90 and sizeSquared 8100, and the cap of 96 gives
		// 86, 172 and 29584.
		this.sizeB = (int)(this.distance * 0.9);
		this.sizeA = (int)(this.distance * 1.8);
		this.sizeSquared = this.sizeA * this.sizeA;
	}

	public final void advance(float dt) {
		if (this.distance < 96.0f) {
			this.setDistance(this.distance + dt * 40.0f);
		}
	}
}
