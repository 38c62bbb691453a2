/*
 * Moves an entity along a list of waypoints, either back and forth or in a loop, carrying an
 * attached PlayerCharacter with it. Waypoints are added first. finalizePath then turns the
 * inherited bounds into half extents and fixes the path, and reset places the entity at waypoint 0
 * heading to waypoint 1. Each update advances a float centre along a unit direction, detects
 * arrival axis by axis, picks the next leg and rewrites the inherited world bounds around the new
 * centre. render translates the layout by the centre for one draw, and save and load stream the
 * moving state after the base class state.
 */
package com.sonyericsson.app.game3d.honeycave;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class MovingPlateau extends Entity {

	public int index;
	
	/**
	 * Gates update; cleared when an arrival happens with finished set.
	 */
	public boolean active;
	
	private int halfWidth;
    private int halfHeight;
    private int halfDepth;
    /**
     * Shared by all instances: localTrans carries only the translation set by each render, and
     * tempTrans the combined transform; every constructor resets localTrans to identity.
     */
    private static AffineTrans localTrans = new AffineTrans();
    private static AffineTrans tempTrans = new AffineTrans();
    /**
     * Switch turned off when the plateau stops after a returnToStart trip.
     */
    public Switch stage;
    /**
     * Rider carried along each update and kept standing on the top face; null means nothing is
     * carried.
     */
    public PlayerCharacter body;
    /**
     * Centre in world units, kept in floats so small per-frame steps accumulate.
     */
    private float[] position = new float[3];
    /**
     * World units per unit of deltaTime along the unit direction.
     */
    private int speed;
    private Vector3D[] waypoints;
    private int waypointCount;
    public int currentWaypoint;
    private float[] direction = new float[3];
    /**
     * Per-axis arrival flags; each latches once its axis reaches the target, so the three axes
     * need not arrive in the same frame.
     */
    private boolean reachedX;
    private boolean reachedY;
    private boolean reachedZ;
    public boolean loop;
    public boolean reverse;
    public boolean finished;
    private Vector3D delta;
    private boolean finalized;
    private Vector waypointList;
    /**
     * These shadow the inherited bounds: super.minX..maxZ is the current box, while these hold the
     * box swept over the whole path, set by finalizePath.
     */
    public int minX;
    public int minY;
    public int minZ;
    public int maxX;
    public int maxY;
    public int maxZ;
    
    public MovingPlateau() {
    	this.reverse = false;
        this.delta = new Vector3D();
        this.waypointList = new Vector();
        this.minX = Integer.MAX_VALUE;
        this.minY = Integer.MAX_VALUE;
        this.minZ = Integer.MAX_VALUE;
        this.maxX = Integer.MIN_VALUE;
        this.maxY = Integer.MIN_VALUE;
        this.maxZ = Integer.MIN_VALUE;
        this.speed = 200;
        this.currentWaypoint = 1;
        this.loop = false;
        this.reverse = false;
        this.finished = false;
        this.reachedX = false;
        this.reachedY = false;
        this.reachedZ = false;
        this.finalized = false;
        MovingPlateau.localTrans.setIdentity();
    }
    
    /**
     * Returns false after finalizePath; the vector is copied, so the caller may reuse it.
     */
    public final boolean addWaypoint(final Vector3D vector3D) {
        if (this.finalized) {
            System.out.println("Error: Attempting to add waypoint to finalized MovingPlateau.");
            return false;
        }
        this.waypointList.addElement(new Vector3D(vector3D));
        return true;
    }
    
    /**
     * Must run once, after the inherited bounds describe the plateau in world space and after all
     * waypoints are added.
     */
    public final void finalizePath() {
        this.position[0] = (super.maxX + super.minX) / 2;
        this.position[1] = (super.maxY + super.minY) / 2;
        this.position[2] = (super.maxZ + super.minZ) / 2;
        // Integer halving, so a width of 101 gives a half width of 50.
        this.halfWidth = Math.abs(super.maxX - super.minX) / 2;
        this.halfHeight = Math.abs(super.maxY - super.minY) / 2;
        this.halfDepth = Math.abs(super.maxZ - super.minZ) / 2;
        // bounds become local, centred on the plateau
        super.minX = -this.halfWidth;
        super.maxX = this.halfWidth;
        super.minY = -this.halfHeight;
        super.maxY = this.halfHeight;
        super.minZ = -this.halfDepth;
        super.maxZ = this.halfDepth;
        this.finishLayout();
        this.waypointCount = this.waypointList.size();
        this.waypoints = new Vector3D[this.waypointCount];
        this.waypointList.copyInto(this.waypoints);
        // The list is emptied and dropped; later addWaypoint calls are stopped by the finalized
        // flag.
        this.waypointList.removeAllElements();
        this.waypointList = null;
        for (int i = this.waypointCount - 1; i >= 0; --i) {
            if (this.waypoints[i].x < this.minX) {
                this.minX = this.waypoints[i].x;
            }
            if (this.waypoints[i].y < this.minY) {
                this.minY = this.waypoints[i].y;
            }
            if (this.waypoints[i].z < this.minZ) {
                this.minZ = this.waypoints[i].z;
            }
            if (this.waypoints[i].x > this.maxX) {
                this.maxX = this.waypoints[i].x;
            }
            if (this.waypoints[i].y > this.maxY) {
                this.maxY = this.waypoints[i].y;
            }
            if (this.waypoints[i].z > this.maxZ) {
                this.maxZ = this.waypoints[i].z;
            }
        }
        // The inherited bounds are centred now, so (max + min) / 2 is 0 and each side grows by the
        // half extent; waypoints spanning x 100..500 with half width 50 give a swept range of
        // 50..550.
        this.minX -= (super.maxX + super.minX) / 2 - super.minX;
        this.minY -= (super.maxY + super.minY) / 2 - super.minY;
        this.minZ -= (super.maxZ + super.minZ) / 2 - super.minZ;
        this.maxX += super.maxX - (super.maxX + super.minX) / 2;
        this.maxY += super.maxY - (super.maxY + super.minY) / 2;
        this.maxZ += super.maxZ - (super.maxZ + super.minZ) / 2;
        System.gc();
        this.finalized = true;
    }
    
    /**
     * Needs at least two waypoints, since the first leg runs from waypoint 0 to waypoint 1.
     */
    public final void reset() {
        super.resetSwitches();
        this.position[0] = this.waypoints[0].x;
        this.position[1] = this.waypoints[0].y;
        this.position[2] = this.waypoints[0].z;
        this.currentWaypoint = 1;
        this.reverse = false;
        this.finished = false;
        this.setDirection(this.waypoints[0], this.waypoints[1]);
        this.reachedX = false;
        this.reachedY = false;
        this.reachedZ = false;
        super.minX = (int)this.position[0] - this.halfWidth;
        super.minY = (int)this.position[1] - this.halfHeight;
        super.minZ = (int)this.position[2] - this.halfDepth;
        super.maxX = (int)this.position[0] + this.halfWidth;
        super.maxY = (int)this.position[1] + this.halfHeight;
        super.maxZ = (int)this.position[2] + this.halfDepth;
    }
    
    /**
     * Direction is taken from the current position toward waypoint 0. finished makes the
     * next arrival deactivate the plateau. If the plateau is already bound for 0, only the flag
     * changes.
     */
    public final void returnToStart() {
        if (this.currentWaypoint == 0) {
            this.finished = true;
            return;
        }
        this.setDirection(new Vector3D((int)this.position[0], (int)this.position[1], (int)this.position[2]), this.waypoints[0]);
        this.reachedX = false;
        this.reachedY = false;
        this.reachedZ = false;
        this.currentWaypoint = 0;
        this.finished = true;
    }
    
    public final void update(final float deltaTime) {
        if (!this.active) {
            return;
        }
        this.position[0] += this.speed * this.direction[0] * deltaTime;
        this.position[1] += this.speed * this.direction[1] * deltaTime;
        this.position[2] += this.speed * this.direction[2] * deltaTime;
        // The rider gets the same step so it stays on the plateau, then its cell is synced.
        if (this.body != null) {
            this.body.position[0] += this.speed * this.direction[0] * deltaTime;
            this.body.position[1] += this.speed * this.direction[1] * deltaTime;
            this.body.position[2] += this.speed * this.direction[2] * deltaTime;
            this.body.syncCell();
        }
        // An axis counts as reached once the position is at or past the target in the direction of
        // travel; an axis with direction 0 matches either test and is reached at once.
        if ((this.position[0] >= this.waypoints[this.currentWaypoint].x && this.direction[0] >= 0.0f) || (this.position[0] <= this.waypoints[this.currentWaypoint].x && this.direction[0] <= 0.0f)) {
            this.reachedX = true;
        }
        if ((this.position[1] >= this.waypoints[this.currentWaypoint].y && this.direction[1] >= 0.0f) || (this.position[1] <= this.waypoints[this.currentWaypoint].y && this.direction[1] <= 0.0f)) {
            this.reachedY = true;
            // Only y is snapped to the waypoint, so each leg ends at the exact height; x and z may
            // overshoot by up to one step.
            this.position[1] = this.waypoints[this.currentWaypoint].y;
            if (this.body != null) {
                this.body.position[1] = this.position[1];
            }
        }
        if ((this.position[2] >= this.waypoints[this.currentWaypoint].z && this.direction[2] >= 0.0f) || (this.position[2] <= this.waypoints[this.currentWaypoint].z && this.direction[2] <= 0.0f)) {
            this.reachedZ = true;
        }
        if (this.reachedX && this.reachedY && this.reachedZ) {
            this.reachedX = false;
            this.reachedY = false;
            this.reachedZ = false;
            // Stopping still lets the index and direction advance below; with two or more
            // waypoints, an arrival at waypoint 0 leaves the plateau heading from 0 to 1 in either
            // branch.
            if (this.finished) {
                this.active = false;
                this.stage.on = false;
            }
            if (this.reverse) {
                --this.currentWaypoint;
                if (this.currentWaypoint < 0) {
                    // Walking back past waypoint 0 turns the plateau onto the first leg, from 0 to
                    // 1.
                    this.currentWaypoint = 1;
                    this.setDirection(this.waypoints[0], this.waypoints[1]);
                    this.reverse = false;
                }
                else {
                    this.setDirection(this.waypoints[this.currentWaypoint + 1], this.waypoints[this.currentWaypoint]);
                }
            }
            else {
                ++this.currentWaypoint;
                if (this.currentWaypoint == this.waypointCount) {
                    // At the end of the list a looping path closes from the last waypoint to 0;
                    // otherwise the plateau turns back. With 3 waypoints it visits 0, 1, 2, then
                    // 1, 0, then 1 again.
                    if (this.loop) {
                        this.currentWaypoint = 0;
                        this.setDirection(this.waypoints[this.waypointCount - 1], this.waypoints[0]);
                    }
                    else {
                        this.currentWaypoint = this.waypointCount - 2;
                        this.setDirection(this.waypoints[this.waypointCount - 1], this.waypoints[this.waypointCount - 2]);
                        this.reverse = true;
                    }
                }
                else {
                    this.setDirection(this.waypoints[this.currentWaypoint - 1], this.waypoints[this.currentWaypoint]);
                }
            }
        }
        super.minX = (int)this.position[0] - this.halfWidth;
        super.minY = (int)this.position[1] - this.halfHeight;
        super.minZ = (int)this.position[2] - this.halfDepth;
        super.maxX = (int)this.position[0] + this.halfWidth;
        super.maxY = (int)this.position[1] + this.halfHeight;
        super.maxZ = (int)this.position[2] + this.halfDepth;
        if (this.body != null) {
            // The rider stands on the top face, maxY, which overrides its y step above.
            this.body.position[1] = super.maxY;
            this.body.cell.y = super.maxY;
        }
    }
    
    /**
     * Direction from the first point to the second, normalised to length 4096 by unit and scaled
     * down to a float unit vector.
     */
    private void setDirection(final Vector3D vector3D, final Vector3D vector3D2) {
        this.delta.set(vector3D2.x - vector3D.x, vector3D2.y - vector3D.y, vector3D2.z - vector3D.z);
        this.delta.unit();
        this.direction[0] = this.delta.x / 4096.0f;
        this.direction[1] = this.delta.y / 4096.0f;
        this.direction[2] = this.delta.z / 4096.0f;
    }
    
    public final void render(final Vector3D vector3D, final AffineTrans affineTrans, final Graphics3D graphics3D, final FigureLayout figureLayout, final Effect3D effect3D) {
        // Only the translation column is set; the rest of localTrans stays identity.
        MovingPlateau.localTrans.m03 = (int)this.position[0];
        MovingPlateau.localTrans.m13 = (int)this.position[1];
        MovingPlateau.localTrans.m23 = (int)this.position[2];
        final AffineTrans affineTrans2 = figureLayout.getAffineTrans();
        // The given transform is multiplied by the translation and installed on the layout just
        // for renderAt, then the layout's earlier transform is restored.
        MovingPlateau.tempTrans.set(affineTrans);
        MovingPlateau.tempTrans.mul(MovingPlateau.localTrans);
        figureLayout.setAffineTrans(MovingPlateau.tempTrans);
        this.renderAt(vector3D, affineTrans, graphics3D, figureLayout, effect3D);
        figureLayout.setAffineTrans(affineTrans2);
    }
    
    /**
     * Field order must match load; the half extents are not stored and come from finalizePath.
     */
    public final void save(final DataOutputStream dataOutputStream) throws IOException {
        super.save(dataOutputStream);
        dataOutputStream.writeBoolean(this.active);
        dataOutputStream.writeFloat(this.position[0]);
        dataOutputStream.writeFloat(this.position[1]);
        dataOutputStream.writeFloat(this.position[2]);
        dataOutputStream.writeInt(this.currentWaypoint);
        dataOutputStream.writeFloat(this.direction[0]);
        dataOutputStream.writeFloat(this.direction[1]);
        dataOutputStream.writeFloat(this.direction[2]);
        dataOutputStream.writeBoolean(this.reverse);
        dataOutputStream.writeBoolean(this.finished);
    }
    
    public final void load(final DataInputStream dataInputStream) throws IOException {
        super.load(dataInputStream);
        this.active = dataInputStream.readBoolean();
        this.position[0] = dataInputStream.readFloat();
        this.position[1] = dataInputStream.readFloat();
        this.position[2] = dataInputStream.readFloat();
        this.currentWaypoint = dataInputStream.readInt();
        this.direction[0] = dataInputStream.readFloat();
        this.direction[1] = dataInputStream.readFloat();
        this.direction[2] = dataInputStream.readFloat();
        this.reverse = dataInputStream.readBoolean();
        this.finished = dataInputStream.readBoolean();
        // World bounds are rebuilt from the loaded centre and the half extents set by
        // finalizePath.
        super.minX = (int)this.position[0] - this.halfWidth;
        super.minY = (int)this.position[1] - this.halfHeight;
        super.minZ = (int)this.position[2] - this.halfDepth;
        super.maxX = (int)this.position[0] + this.halfWidth;
        super.maxY = (int)this.position[1] + this.halfHeight;
        super.maxZ = (int)this.position[2] + this.halfDepth;
    }
}
