package com.sonyericsson.app.game3d.honeycave;

import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * The box a block's camera stays in: its low corner and its size on each axis. The corners are
 * copied, because LevelLoader reuses its vectors.
 */
public final class CameraZone {
	public int minX, minY, minZ;
	public int sizeX, sizeY, sizeZ;

	public CameraZone(Vector3D a, Vector3D b) {
		minX = Math.min(a.x, b.x);
		minY = Math.min(a.y, b.y);
		minZ = Math.min(a.z, b.z);
		sizeX = Math.abs(b.x - a.x);
		sizeY = Math.abs(b.y - a.y);
		sizeZ = Math.abs(b.z - a.z);
	}
}
