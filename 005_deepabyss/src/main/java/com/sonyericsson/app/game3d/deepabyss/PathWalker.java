/*
 * Moves an object along a list of waypoints at a constant speed, either bouncing between the two
 * ends or looping, and tests collisions against two rectangles turned to its heading. setPath
 * copies the points and start resets the walker to the first leg. update, given the elapsed time
 * each frame, advances the position, snaps each axis on arrival and chooses the next leg.
 * setDirection turns each leg into a float step vector plus horizontal forward and side axes,
 * which collides uses to place both rectangles in world space. setPath and start both need at
 * least two waypoints.
 */
package com.sonyericsson.app.game3d.deepabyss;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.util.Vector;

public final class PathWalker
{
    private int halfLength;
    private int halfWidth;
    private int bodyHeight;
    private int wideHalfWidth;
    private int wideHalfLength;
    private int wideHeight;
    private int wideOffsetY;
    /**
     * The world position is kept as floats so that small per-frame steps accumulate instead of
     * being truncated.
     */
    public float[] position;
    /**
     * Direction of the current leg, with components of about unit length, written by setDirection.
     */
    private float[] step;
    public Vector3D forward;
    public Vector3D up;
    public Vector3D side;
    public boolean active;
    /**
     * Body rectangle corners in local space, with x across the heading and z along it; the World
     * arrays receive their transformed copies during collides.
     */
    public Vector3D[] bodyCorners;
    public Vector3D[] bodyCornersWorld;
    public Vector3D[] wideCorners;
    public Vector3D[] wideCornersWorld;
    AffineTrans transform;
    private Vector3D segment;
    private Vector3D[] waypoints;
    private int waypointCount;
    public int index;
    /**
     * Each flag is set once that coordinate reaches the target waypoint, stays set until all three
     * are set, and then all three are reset together.
     */
    private boolean arrivedX;
    private boolean arrivedY;
    private boolean arrivedZ;
    /**
     * At the last waypoint, true wraps to waypoint 0 and false turns back along the path.
     */
    public boolean loop;
    /**
     * True while walking toward lower waypoint indexes.
     */
    public boolean reverse;
    private int speed;
    public ActionTable animation;
    public int frame;

    public PathWalker()
    {
        this.halfLength = 107;
        this.halfWidth = 24;
        this.bodyHeight = 24;
        this.wideHalfWidth = 150;
        this.wideHalfLength = 10;
        this.wideHeight = 24;
        this.wideOffsetY = 30;
        this.active = false;
        this.bodyCorners = new Vector3D[4];
        this.bodyCornersWorld = new Vector3D[4];
        this.wideCorners = new Vector3D[4];
        this.wideCornersWorld = new Vector3D[4];
        this.transform = new AffineTrans();
        this.index = 1;
        this.loop = false;
        this.reverse = false;
        this.speed = 400;
        this.frame = 0;
        this.position = new float[3];
        this.arrivedX = false;
        this.arrivedY = false;
        this.arrivedZ = false;
        this.forward = new Vector3D();
        this.up = new Vector3D(0, 4096, 0);
        this.side = new Vector3D();
        this.segment = new Vector3D();
        this.step = new float[3];
        // The body rectangle is 48 wide by 214 long and centred on the origin; the wide one below
        // is 300 wide by 20 long.
        this.bodyCorners[0] = new Vector3D( - this.halfWidth, 0, this.halfLength);
        this.bodyCorners[1] = new Vector3D(this.halfWidth, 0, this.halfLength);
        this.bodyCorners[2] = new Vector3D(this.halfWidth, 0, - this.halfLength);
        this.bodyCorners[3] = new Vector3D( - this.halfWidth, 0, - this.halfLength);
        this.wideCorners[0] = new Vector3D( - this.wideHalfWidth, 0, this.wideHalfLength);
        this.wideCorners[1] = new Vector3D(this.wideHalfWidth, 0, this.wideHalfLength);
        this.wideCorners[2] = new Vector3D(this.wideHalfWidth, 0, - this.wideHalfLength);
        this.wideCorners[3] = new Vector3D( - this.wideHalfWidth, 0, - this.wideHalfLength);
    }

    public final void start()
    {
        this.position[0] = this.waypoints[0].x;
        this.position[1] = this.waypoints[0].y;
        this.position[2] = this.waypoints[0].z;
        this.index = 1;
        this.reverse = false;
        this.setDirection(this.waypoints[0], this.waypoints[1]);
        this.frame = 0;
        this.arrivedX = false;
        this.arrivedY = false;
        this.arrivedZ = false;
        this.active = true;
    }

    /**
     * Does not touch index, reverse, the arrival flags or active; start resets those.
     */
    public final void setPath(final Vector points)
    {
        this.waypointCount = points.size();
        this.waypoints = new Vector3D[this.waypointCount];
        points.copyInto(this.waypoints);
        this.position[0] = this.waypoints[0].x;
        this.position[1] = this.waypoints[0].y;
        this.position[2] = this.waypoints[0].z;
        this.setDirection(this.waypoints[0], this.waypoints[1]);
    }

    public final void update(final float delta)
    {
        this.advanceFrame(delta);
        this.position[0] += this.speed * this.step[0] * delta;
        this.position[1] += this.speed * this.step[1] * delta;
        this.position[2] += this.speed * this.step[2] * delta;
        // An axis arrives when it reaches or passes the target in its direction of travel. With a
        // zero step component the test holds at once, so an axis that does not change on this leg
        // never blocks arrival. Snapping the coordinate to the waypoint stops overshoot.
        if ((this.position[0] >= this.waypoints[this.index].x && this.step[0] >= 0.0F) || (this.position[0] <= this.waypoints[this.index].x && this.step[0] <= 0.0F))
        {
            this.arrivedX = true;
            this.position[0] = this.waypoints[this.index].x;
        }
        if ((this.position[1] >= this.waypoints[this.index].y && this.step[1] >= 0.0F) || (this.position[1] <= this.waypoints[this.index].y && this.step[1] <= 0.0F))
        {
            this.arrivedY = true;
            this.position[1] = this.waypoints[this.index].y;
        }
        if ((this.position[2] >= this.waypoints[this.index].z && this.step[2] >= 0.0F) || (this.position[2] <= this.waypoints[this.index].z && this.step[2] <= 0.0F))
        {
            this.arrivedZ = true;
            this.position[2] = this.waypoints[this.index].z;
        }
        if (this.arrivedX && this.arrivedY && this.arrivedZ)
        {
            this.arrivedX = false;
            this.arrivedY = false;
            this.arrivedZ = false;
            if (this.reverse)
            {
                // Walking back past waypoint 0 switches to forward on the leg from 0 to 1. With
                // three waypoints, arriving at index 0 gives index -1, which is then reset to
                // index 1.
                if (--this.index < 0)
                {
                    this.index = 1;
                    this.setDirection(this.waypoints[0], this.waypoints[1]);
                    this.reverse = false;
                    return;
                }
                // Heads from the waypoint just reached, index + 1, toward the new index.
                this.setDirection(this.waypoints[this.index + 1], this.waypoints[this.index]);
            }
            else if (++this.index == this.waypointCount)
            {
                if (!this.loop)
                {
                    // When not looping with three waypoints, index becomes 1 and the walker heads
                    // from waypoint 2 back to waypoint 1.
                    this.index = this.waypointCount - 2;
                    this.setDirection(this.waypoints[this.waypointCount - 1], this.waypoints[this.waypointCount - 2]);
                    this.reverse = true;
                    return;
                }
                this.index = 0;
                // Looping adds a closing leg from the last waypoint to the first.
                this.setDirection(this.waypoints[this.waypointCount - 1], this.waypoints[0]);
            }
            else
            {
                this.setDirection(this.waypoints[this.index - 1], this.waypoints[this.index]);
            }
        }
    }

    private void setDirection(final Vector3D from, final Vector3D to)
    {
        // unit() scales the vector to length 4096, so dividing by 4096 gives float components of
        // about unit length.
        this.segment.set(to.x - from.x, to.y - from.y, to.z - from.z);
        this.segment.unit();
        this.step[0] = this.segment.x / 4096.0f;
        this.step[1] = this.segment.y / 4096.0f;
        this.step[2] = this.segment.z / 4096.0f;
        // forward drops the vertical part so the collision rectangles stay level.
        this.forward.x = this.segment.x;
        this.forward.y = 0;
        this.forward.z = this.segment.z;
        this.forward.unit();
        // Crossing (0, 1, 0) with forward (fx, 0, fz) gives (fz, 0, -fx), a horizontal axis at
        // right angles to forward.
        this.side.set(0, 1, 0);
        this.side.outerProduct(this.forward);
        this.side.unit();
    }

    /**
     * Recomputes the direction of the current leg from index and reverse, without moving the
     * walker or changing index.
     */
    public final void turnBack()
    {
        if (this.reverse)
        {
            this.setDirection(this.waypoints[this.index + 1], this.waypoints[this.index]);
            return;
        }
        if (this.index > 0)
        {
            this.setDirection(this.waypoints[this.index - 1], this.waypoints[this.index]);
            return;
        }
        this.setDirection(this.waypoints[this.waypoints.length - 1], this.waypoints[0]);
    }

    private void advanceFrame(final float delta)
    {
        if (this.animation == null)
        {
            return;
        }
        // numFrames / 56 is integer division: 112 frames advance the frame by 200 * delta per
        // call, while fewer than 56 frames add zero. Reaching the frame count restarts at 0
        // instead of carrying over the excess.
        this.frame = (int)(this.frame + this.animation.getNumFrames(0) / 56 * 100 * delta);
        if (this.frame >= this.animation.getNumFrames(0))
        {
            this.frame = 0;
        }
    }

    public final boolean collides(final int radius, final int halfHeight, final int x, final int y, final int z)
    {
        // A cheap horizontal reject: 36100 is 190 squared, which is beyond the farthest rectangle
        // corner (about 150 from the centre, on the wide rectangle).
        if ((x - this.position[0]) * (x - this.position[0]) + (z - this.position[2]) * (z - this.position[2]) > 36100 + radius * radius) {
            return false;
        }
        // The columns are side, up and forward, with the walker's x and z as the translation. y is
        // left at 0 because only the x and z of the corners are used.
        this.transform.set(this.side.x, this.up.x, this.forward.x, (int)this.position[0], this.side.y, this.up.y, this.forward.y, 0, this.side.z, this.up.z, this.forward.z, (int)this.position[2]);
        // Each rectangle is treated as a slab. The body spans 24 above and below position[1], and
        // the wide rectangle spans 24 either side of a centre 30 higher. A slab must overlap y
        // plus or minus halfHeight before its edges are tested.
        if (!(this.position[1] + this.bodyHeight < y - halfHeight) && !(this.position[1] - this.bodyHeight > y + halfHeight) && this.hitsBody(this.transform, radius, x, z))
        {
            return true;
        }
        return !(this.position[1] + this.wideOffsetY + this.wideHeight < y - halfHeight) && !(this.position[1] + this.wideOffsetY - this.wideHeight > y + halfHeight) && this.hitsWideBody(this.transform, radius, x, z);
    }

    private boolean hitsBody(final AffineTrans affineTrans, final int radius, final int x, final int z)
    {
        this.bodyCornersWorld[0] = affineTrans.transform(this.bodyCorners[0]);
        this.bodyCornersWorld[1] = affineTrans.transform(this.bodyCorners[1]);
        this.bodyCornersWorld[2] = affineTrans.transform(this.bodyCorners[2]);
        this.bodyCornersWorld[3] = affineTrans.transform(this.bodyCorners[3]);
        // True when any of the four edges passes within radius of (x, z).
        return segmentHitsCircle(radius, x, z, this.bodyCornersWorld[1].x, this.bodyCornersWorld[1].z, this.bodyCornersWorld[2].x, this.bodyCornersWorld[2].z) || segmentHitsCircle(radius, x, z, this.bodyCornersWorld[2].x, this.bodyCornersWorld[2].z, this.bodyCornersWorld[3].x, this.bodyCornersWorld[3].z) || segmentHitsCircle(radius, x, z, this.bodyCornersWorld[3].x, this.bodyCornersWorld[3].z, this.bodyCornersWorld[0].x, this.bodyCornersWorld[0].z) || segmentHitsCircle(radius, x, z, this.bodyCornersWorld[0].x, this.bodyCornersWorld[0].z, this.bodyCornersWorld[1].x, this.bodyCornersWorld[1].z);
    }

    private boolean hitsWideBody(final AffineTrans affineTrans, final int radius, final int x, final int z)
    {
        this.wideCornersWorld[0] = affineTrans.transform(this.wideCorners[0]);
        this.wideCornersWorld[1] = affineTrans.transform(this.wideCorners[1]);
        this.wideCornersWorld[2] = affineTrans.transform(this.wideCorners[2]);
        this.wideCornersWorld[3] = affineTrans.transform(this.wideCorners[3]);
        return segmentHitsCircle(radius, x, z, this.wideCornersWorld[1].x, this.wideCornersWorld[1].z, this.wideCornersWorld[2].x, this.wideCornersWorld[2].z) || segmentHitsCircle(radius, x, z, this.wideCornersWorld[2].x, this.wideCornersWorld[2].z, this.wideCornersWorld[3].x, this.wideCornersWorld[3].z) || segmentHitsCircle(radius, x, z, this.wideCornersWorld[3].x, this.wideCornersWorld[3].z, this.wideCornersWorld[0].x, this.wideCornersWorld[0].z) || segmentHitsCircle(radius, x, z, this.wideCornersWorld[0].x, this.wideCornersWorld[0].z, this.wideCornersWorld[1].x, this.wideCornersWorld[1].z);
    }

    // Projects the point onto the segment and tests the distance to the nearest point against the radius.
    private static boolean segmentHitsCircle(final int radius, final int px, final int pz, final int x1, final int z1, final int x2, final int z2)
    {
        // t is where the point projects onto the line, as a fraction of the segment measured from
        // (x1, z1).
        float t = (float)((px - x1) * (x2 - x1) + (pz - z1) * (z2 - z1)) / ((x2 - x1) * (x2 - x1) + (z2 - z1) * (z2 - z1));
        if (t < 0.0f || t > 1.0f)
        {
            // Clamping keeps the nearest point on the segment. For the segment from (0, 0) to
            // (100, 0), the point (150, 10) gives t 1.5, which is clamped to 1, so the nearest
            // point is (100, 0) at a squared distance of 2600.
            t = t < 0.0f ? 0.0f : 1.0f;
        }
        final int nearestX = (int)(x1 + t * (x2 - x1));
        final int nearestZ = (int)(z1 + t * (z2 - z1));
        // The test is a strict less-than, so a circle that only touches the edge does not count.
        return (px - nearestX) * (px - nearestX) + (pz - nearestZ) * (pz - nearestZ) < radius * radius;
    }

    public final boolean containsPoint(final int x, final int y, final int z, final int radius)
    {
        // A sphere test: with radius 20 the point must lie within 120, a squared distance of at
        // most 14400.
        if ((x - this.position[0]) * (x - this.position[0]) + (y - this.position[1]) * (y - this.position[1]) + (z - this.position[2]) * (z - this.position[2]) > (100 + radius) * (100 + radius))
        {
            return false;
        }
        return true;
    }
}
