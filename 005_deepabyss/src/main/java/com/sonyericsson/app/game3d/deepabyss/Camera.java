/*
 * Keeps a camera as a position, pitch and heading, and rebuilds its lookAt view transform in
 * updateView from the forward vector those angles give. Trig results and vectors use a fixed-point
 * scale of 4096 per unit, and the >> 12 shifts remove the extra scale after each product. move
 * only adds to a pending distance. updateView applies that distance along forward unless
 * followMode is zero or less, and it always clears the distance.
 */
package com.sonyericsson.app.game3d.deepabyss;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Camera
{
    public Vector3D position;
    public int pitch;
    public int heading;
    private int pendingDistance;
    private AffineTrans identityTrans;
    private AffineTrans scratchTrans;
    public AffineTrans viewTransform;
    public Vector3D forward;
    public int cosPitch;
    public int followMode;
    private static final Vector3D upVector;

     static {
         // 4096 is one unit on this scale, so this is the unit +Y up vector passed to lookAt.
         upVector = new Vector3D(0, 4096, 0);
     }

    public Camera()
    {
        this.position = new Vector3D();
        this.position.set(0, 0, 0);
        this.pitch = 0;
        this.heading = 1024;
        (this.identityTrans = new AffineTrans()).setIdentity();
        (this.scratchTrans = new AffineTrans()).setIdentity();
        (this.viewTransform = new AffineTrans()).setIdentity();
        this.forward = new Vector3D();
    }

    public final void adjustPitch(final int delta)
    {
        this.pitch += delta;
        // Pitch stays within -900 to 900 after every adjustment.
        this.pitch = ((this.pitch < -900) ? -900 : this.pitch);
        this.pitch = ((this.pitch > 900) ? 900 : this.pitch);
    }

    /**
     * With update false, repeated moves add up and take effect on the next updateView.
     */
    public final void move(final int distance, final boolean update)
    {
        this.pendingDistance += distance;
        if (update)
        {
            this.updateView();
        }
    }

    public final void placeBehind(final int heading, final Vector3D target, final int distance)
    {
        this.heading = heading;
        this.pitch = -350;
        this.position.x = target.x;
        // The height drops by 70 for each 400 of distance, so a distance of 400 puts the camera
        // 130 above the target.
        this.position.y = target.y + 200 - (int)((distance - 0.0f) / 400.0f * 70.0f);
        this.position.z = target.z;
        this.move(-distance, true);
    }

    public final void updateView()
    {
        this.cosPitch = Util3D.cos(this.pitch);
        // Each product of two 4096-scaled trig values is shifted back to a single 4096 scale
        // before unit() normalises it.
        this.forward.set(this.cosPitch * Util3D.sin(this.heading) >> 12, Util3D.sin(this.pitch), this.cosPitch * Util3D.cos(this.heading) >> 12);
        this.forward.unit();
        if (this.followMode <= 0)
        {
            // In this mode only the height follows the player, and the pending distance is dropped
            // at the end.
            this.position.y = GameplayCanvas.playerPoint.y;
        }
        else if (this.pendingDistance >= 4096)
        {
            // Large distances are shifted down first so the products stay within int range.
            // Negative distances, such as the one placeBehind passes, take the else branch.
            this.pendingDistance >>= 12;
            this.position.x += this.pendingDistance * this.forward.x;
            this.position.y += this.pendingDistance * this.forward.y;
            this.position.z += this.pendingDistance * this.forward.z;
        }
        else
        {
            this.position.x += this.pendingDistance * this.forward.x >> 12;
            this.position.y += this.pendingDistance * this.forward.y >> 12;
            this.position.z += this.pendingDistance * this.forward.z >> 12;
        }

        this.viewTransform.lookAt(this.position, this.forward, Camera.upVector);
        if (this.pendingDistance != 0)
        {
            this.pendingDistance = 0;
        }
    }
}
