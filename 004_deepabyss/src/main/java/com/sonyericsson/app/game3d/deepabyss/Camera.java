/*
 * Keeps a camera as yaw and elevation angles plus a target point, and turns them into a lookAt
 * view transform. zoom queues a move along the view direction, and updateView applies that move
 * and then clears it, so angle and zoom changes reach viewTransform only when updateView runs.
 */
package com.sonyericsson.app.game3d.deepabyss;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

public class Camera {
    public Vector3D target = new Vector3D();
    public int elevation;
    public int yaw;
    /**
     * Pending move along the view direction, summed by zoom and reset to zero by updateView.
     */
    private int zoomOffset;
    private AffineTrans rotation;
    private AffineTrans scratch;
    public AffineTrans viewTransform;
    public Vector3D direction;
    public int offsetZ;
    public int cosPitch;
    public int distanceTemp;
    public int sinPitch;
    public int distance;
    public static final int MIN_PITCH = 0;
    public static final int FOLLOW_DISTANCE = 400;
    private static final int FOLLOW_HEIGHT = 200;
    private static final int FOLLOW_ZOOM = 270;
    private static final Vector3D UP_VECTOR = new Vector3D(0, 4096, 0);

    public Camera() {
        target.set(0, 0, 0);
        elevation = MIN_PITCH;
        yaw = 1024;
        rotation = new AffineTrans();
        rotation.setIdentity();
        scratch = new AffineTrans();
        scratch.setIdentity();
        viewTransform = new AffineTrans();
        viewTransform.setIdentity();
        direction = new Vector3D();
    }

    /**
     * Clamps the result to -900..900, so 850 plus 100 gives 900.
     */
    public void changeElevation(int delta) {
        elevation += delta;
        elevation = elevation < -900 ? -900 : elevation;
        elevation = elevation > 900 ? 900 : elevation;
    }

    /**
     * Wraps once into 0..4095, so 4000 plus 200 gives 104; this holds while the delta's magnitude
     * stays under 4096.
     */
    public void changeYaw(int delta) {
        yaw += delta;
        if (yaw < 0) {
            yaw += 4096;
        } else if (yaw >= 4096) {
            yaw -= 4096;
        }
    }

    public void zoom(int delta, boolean update) {
        zoomOffset += delta;
        if (update) {
            updateView();
        }
    }

    public void followTarget(int yaw, Vector3D targetPos, int distance) {
        this.yaw = yaw;
        elevation = -350;
        target.x = targetPos.x;
        // Raises the target by 200 less a share of 70 scaled by distance over 400: distance 0
        // gives +200 and distance 400 gives +130.
        target.y = targetPos.y + FOLLOW_HEIGHT
                - (int) ((distance - 0f) / 400f * (200 - 130));
        target.z = targetPos.z;
        zoom(-distance, true);
    }

    public void updateView() {
        cosPitch = Util3D.cos(elevation);
        // Builds the direction in fixed point, where 4096 stands for 1, shifting right by 12 after
        // each product; unit() then rescales it to unit length.
        direction.set(cosPitch * Util3D.sin(yaw) >> 12,
                Util3D.sin(elevation), cosPitch * Util3D.cos(yaw) >> 12);
        direction.unit();
        // With distance at zero or below, y snaps to the shared point and any pending zoom is
        // dropped.
        if (distance <= 0) {
            target.y = GameScreen.sharedPoint.y;
        } else if (zoomOffset >= 4096) {
            // Large offsets are divided by 4096 before the multiply rather than after, which keeps
            // the products within int range.
            zoomOffset = (zoomOffset >> 12);
            target.x += zoomOffset * direction.x;
            target.y += zoomOffset * direction.y;
            target.z += zoomOffset * direction.z;
        } else {
            target.x += (zoomOffset * direction.x) >> 12;
            target.y += (zoomOffset * direction.y) >> 12;
            target.z += (zoomOffset * direction.z) >> 12;
        }
        viewTransform.lookAt(target, direction, UP_VECTOR);
        if (zoomOffset != 0) {
            zoomOffset = 0;
        }
    }
}
