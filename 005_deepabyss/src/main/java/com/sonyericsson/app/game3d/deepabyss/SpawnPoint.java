package com.sonyericsson.app.game3d.deepabyss;

import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * This class provides a point in a level from where enemies may be spawned.
 * Its spawn information is loaded into a zoom control object.
 */
public final class SpawnPoint {
	
	/** Enemy type spawned by this point. */
	public int kind;
	
	/** Position of this spawn point in the level. Default: (0,0,0). */
	public Vector3D position = new Vector3D();
	
	/** Amount of enemy entities to spawn in this spawn point. Default: 0. */
	public int count = 0;
	
	/** Active flag passed to the zoom controller. Default: false. */
	public boolean active = false;
	
	/**
	 * Time between spawns, in ms.
	 * Default: 5000ms (5s).
	 */
	public long interval = 5000;
	
	/**
	 * Delay before the first spawn after arming, in ms.
	 * Default: 0ms. 
	 */
	public int delay = 0;
	
	/** Absolute time of next spawn, in ms. Default: 0ms. */
	public long nextTime = 0;
	
	/**
	 * Amount of spawns this spawns point shall execute during a game.
	 * Less than 0 for infinite spawns. Default: 1.
	 */
	public int maxFires = 1;
	
	/** Amount of times this entity has spawned. Default: 0. */
	public int fired = 0;
	
	
	/** Creates a default instance of this class. */
	public SpawnPoint() { }
	
	/**
	 * Creates an instance of this class with some information.
	 * @param spawnType Entity type of this spawnpoint.
	 */
	public SpawnPoint(int spawnType) {
		// All other fields keep their declared defaults.
		kind = spawnType;
	}
	
	/**
	 * Sets the next spawn time based on the specified current time.
	 * @param timeNow Current absolute time, in ms.
	 */
	public final void arm(long timeNow) {
		// Reset information that will be incremented
		fired = 0;
		
		// Calculate the next spawn time
		nextTime = timeNow + delay;
	}
	
	/**
	 * Loads the spawn information into the given zoom control, and sets the
	 * next time of spawning, based on the specified time of firing.
	 * Does nothing once the maximum amount of spawns has been reached.
	 * @param slicer Zoom controller to load this slice into, can't be null.
	 * @param time Current time, used to calculate the next spawn time.
	 */
	public final void emit(ZoomControl slicer, long time) {
		// The equality test makes a negative maxFires unlimited, since fired starts at 0 and only
		// grows. A maxFires of 0 never spawns.
		if (fired == maxFires) return;
		
		// Populate the zoom controller
		slicer.vector[0] = position.x;
		slicer.vector[1] = position.y;
		slicer.vector[2] = position.z;
		// Size and distance are zeroed so nothing from an earlier use of the controller carries
		// over.
		slicer.distance = 0.0f;
		slicer.sizeB = 0;
		slicer.sizeA = 0;
		slicer.sizeSquared = 0;
		slicer.sliceCount = kind;
		slicer.counter = count;
		slicer.active = active;
		slicer.paused = true;
		
		// Set the next spawn time and increment the fire counter
		nextTime = time + interval;
		fired++;
	}
}
