/*
 * Keeps a camera pose in MascotCapsule fixed point, where 4096 stands for 1.0 and for a full turn,
 * and turns it into the view transform each frame. moveTo records a start and an end pose.
 * update(time) then eases position between them, and also yaw and pitch unless a look target is
 * set, until the duration has passed. updateView derives forward from the angles or from the look
 * target, applies any pending move distance, optionally rebuilds up to keep the view level, and
 * feeds lookAt into view. save and load stream the motion state in one fixed order.
 */
package com.sonyericsson.app.game3d.honeycave;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Camera {

	public Vector3D position;
	public int yaw;
	public int pitch;
	/**
	 * Pending step along forward, in 1/4096 units; updateView consumes it and sets it back to 0.
	 */
	private int moveDistance;
	private AffineTrans baseTrans;
	private AffineTrans tempTrans;
	public AffineTrans view;
	public Vector3D forward;
	public Vector3D up;
	public static Vector3D worldUp;
	private Vector3D right;
	private int savedY;
	private boolean keepUpright;
	/**
	 * Cosine of yaw from the last updateView, used to scale the x and z parts of forward.
	 */
	public int horizontal;
	/**
	 * True while a move is in progress; interpolate clears it once the duration has elapsed.
	 */
	public boolean moving;
	private Vector3D startPos;
	private int fromYaw;
	private int fromPitch;
	private Vector3D targetPos;
	private int toYaw;
	private int toPitch;
	private float duration;
	private long startTime;
	/**
	 * Per-axis difference targetPos minus startPos, kept in step with both by startMove, retarget
	 * and load.
	 */
	private int[] delta;
	private int deltaYaw;
	private int deltaPitch;
	private float progress;
	private float ease;
	private long lastTime;
	/**
	 * When true, forward aims at lookTarget, and yaw and pitch are neither used nor interpolated.
	 */
	private boolean hasLookTarget;
	private Vector3D lookTarget;
	
	public Camera() {
        this.position = new Vector3D();
        this.up = new Vector3D(0, 4096, 0);
        this.right = new Vector3D();
        this.keepUpright = false;
        this.startPos = new Vector3D();
        this.targetPos = new Vector3D();
        this.delta = new int[3];
        this.position.set(0, 0, 0);
        this.yaw = 0;
        // With yaw 0 and pitch 1024 (a quarter turn), updateView yields forward (4096, 0, 0),
        // looking along +x.
        this.pitch = 1024;
        (this.baseTrans = new AffineTrans()).setIdentity();
        (this.tempTrans = new AffineTrans()).setIdentity();
        (this.view = new AffineTrans()).setIdentity();
        this.forward = new Vector3D();
        this.lastTime = 0L;
        this.moving = false;
        this.hasLookTarget = false;
    }
	
	/**
	 * Passing null switches back to angle-driven aiming; otherwise the vector is kept by
	 * reference, so later changes to it move the aim point.
	 */
	public final void setLookTarget(final Vector3D lookTarget) {
        if (lookTarget == null) {
            this.hasLookTarget = false;
            return;
        }
        this.hasLookTarget = true;
        this.lookTarget = lookTarget;
    }
	
	/**
	 * Starts an eased move from the current pose; startTime must come from the same clock as the
	 * time later passed to update.
	 */
	public final void moveTo(final Vector3D vector3D, final int toYaw, final int toPitch, final long startTime, final int duration) {
        this.startMove(this.position, this.yaw, this.pitch, vector3D, toYaw, toPitch, startTime, duration);
    }
	
	private void startMove(final Vector3D vector3D, final int fromYaw, final int fromPitch, final Vector3D vector3D2, final int toYaw, final int toPitch, final long startTime, final int duration) {
        this.startPos.set(vector3D);
        this.fromYaw = fromYaw;
        this.fromPitch = fromPitch;
        this.targetPos.set(vector3D2);
        this.toYaw = toYaw;
        this.toPitch = toPitch;
        this.delta[0] = this.targetPos.x - this.startPos.x;
        this.delta[1] = this.targetPos.y - this.startPos.y;
        this.delta[2] = this.targetPos.z - this.startPos.z;
        this.deltaYaw = this.toYaw - this.fromYaw;
        this.deltaPitch = this.toPitch - this.fromPitch;
        this.startTime = startTime;
        this.duration = duration;
        this.moving = true;
    }
	
	/**
	 * Changes only the end pose while start pose, start time and duration stay, so the next
	 * interpolate puts the camera on the new path at the current ease fraction, which can jump
	 * mid-move.
	 */
	public final void retarget(final Vector3D vector3D, final int toYaw, final int toPitch) {
        this.targetPos.set(vector3D);
        this.delta[0] = this.targetPos.x - this.startPos.x;
        this.delta[1] = this.targetPos.y - this.startPos.y;
        this.delta[2] = this.targetPos.z - this.startPos.z;
        this.toYaw = toYaw;
        this.toPitch = toPitch;
        this.deltaYaw = this.toYaw - this.fromYaw;
        this.deltaPitch = this.toPitch - this.fromPitch;
    }
	
	private void interpolate(final long time) {
        // Once the elapsed time reaches the duration, the pose snaps exactly to the target and
        // moving ends; a duration of 0 finishes on the first update.
        if (time - this.startTime >= this.duration) {
            this.position.set(this.targetPos);
            if (!this.hasLookTarget) {
                this.yaw = this.toYaw;
                this.pitch = this.toPitch;
            }
            this.moving = false;
            return;
        }
        this.progress = (time - this.startTime) / this.duration;
        // cosine ease-in/ease-out from 0 to 1
        this.ease = 1.0f + Util3D.cos((int)(this.progress * 2048.0f) - 2048) / 4096.0f;
        // Example: progress 0 gives cos(-2048) = -4096 and ease 0, progress 0.5 gives cos(-1024) =
        // 0 and ease 0.5, and progress near 1 gives ease near 1.
        this.ease /= 2.0f;
        this.position.set((int)(this.startPos.x + this.ease * this.delta[0]), (int)(this.startPos.y + this.ease * this.delta[1]), (int)(this.startPos.z + this.ease * this.delta[2]));
        if (!this.hasLookTarget) {
            this.yaw = (int)(this.fromYaw + this.ease * this.deltaYaw);
            this.pitch = (int)(this.fromPitch + this.ease * this.deltaPitch);
        }
    }
	
	public final void update(final long time) {
        if (this.moving) {
            this.interpolate(time);
        }
        this.updateView();
        this.lastTime = time;
    }
	
	public final void updateView() {
        if (!this.hasLookTarget) {
            this.horizontal = Util3D.cos(this.yaw);
            // forward.y is sin(yaw), while x and z are cos(yaw) split by sin and cos of pitch,
            // each product shifted back to 4096 scale.
            this.forward.set(this.horizontal * Util3D.sin(this.pitch) >> 12, Util3D.sin(this.yaw), this.horizontal * Util3D.cos(this.pitch) >> 12);
        }
        else {
            this.forward.set(this.lookTarget.x - this.position.x, this.lookTarget.y - this.position.y, this.lookTarget.z - this.position.z);
            // Scales the direction to length 4096 so it matches the angle-built case.
            this.forward.unit();
        }
        // Distances of 4096 or more are shifted to whole units before multiplying, so 8192 becomes
        // 2 and adds 2 * forward; smaller ones multiply first and shift after, so 2048 with
        // forward.x 4096 adds 2048.
        if (this.moveDistance >= 4096) {
            this.moveDistance >>= 12;
            this.position.x += this.moveDistance * this.forward.x;
            this.position.y += this.moveDistance * this.forward.y;
            this.position.z += this.moveDistance * this.forward.z;
        }
        else {
            this.position.x += this.moveDistance * this.forward.x >> 12;
            this.position.y += this.moveDistance * this.forward.y >> 12;
            this.position.z += this.moveDistance * this.forward.z >> 12;
        }
        if (this.keepUpright) {
            // Seeds up with a horizontal axis chosen from the larger of forward's x and z parts,
            // then makes right and up perpendicular through two cross products.
            if (Math.abs(this.forward.x) > Math.abs(this.forward.z)) {
                if (this.forward.x > 0) {
                    this.up.set(0, 0, 1);
                }
                else {
                    this.up.set(0, 0, -1);
                }
            }
            else if (this.forward.z > 0) {
                this.up.set(-1, 0, 0);
            }
            else {
                this.up.set(1, 0, 0);
            }
            this.savedY = this.forward.y;
            // y is zeroed so the cross products use only the horizontal direction, and restored
            // afterwards so lookAt still gets the full forward.
            this.forward.y = 0;
            this.up.unit();
            this.right.set(this.up);
            this.right.outerProduct(this.forward);
            this.right.unit();
            this.up.set(this.forward);
            this.up.outerProduct(this.right);
            this.up.unit();
            this.forward.y = this.savedY;
        }
        this.view.lookAt(this.position, this.forward, this.up);
        this.moveDistance = 0;
    }
	
	public final void setUpright(final boolean keepUpright) {
        // Assigns the flag and returns when it is true; turning it off restores the up vector (0,
        // 4096, 0).
        if (this.keepUpright = keepUpright) {
            return;
        }
        this.up.set(0, 4096, 0);
    }
	/**
	 * Written in the order load reads; yaw, pitch, up and the look target vector are not written,
	 * only the hasLookTarget flag.
	 */
	public final void save(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(this.position.x);
        dataOutputStream.writeInt(this.position.y);
        dataOutputStream.writeInt(this.position.z);
        dataOutputStream.writeInt(this.moveDistance);
        dataOutputStream.writeBoolean(this.moving);
        dataOutputStream.writeInt(this.startPos.x);
        dataOutputStream.writeInt(this.startPos.y);
        dataOutputStream.writeInt(this.startPos.z);
        dataOutputStream.writeInt(this.fromYaw);
        dataOutputStream.writeInt(this.fromPitch);
        dataOutputStream.writeInt(this.targetPos.x);
        dataOutputStream.writeInt(this.targetPos.y);
        dataOutputStream.writeInt(this.targetPos.z);
        dataOutputStream.writeInt(this.toYaw);
        dataOutputStream.writeInt(this.toPitch);
        dataOutputStream.writeFloat(this.duration);
        dataOutputStream.writeLong(this.startTime);
        dataOutputStream.writeLong(this.lastTime);
        dataOutputStream.writeBoolean(this.hasLookTarget);
    }
	
	public final void load(final DataInputStream dataInputStream) throws IOException {
        this.position.x = dataInputStream.readInt();
        this.position.y = dataInputStream.readInt();
        this.position.z = dataInputStream.readInt();
        this.moveDistance = dataInputStream.readInt();
        this.moving = dataInputStream.readBoolean();
        this.startPos.x = dataInputStream.readInt();
        this.startPos.y = dataInputStream.readInt();
        this.startPos.z = dataInputStream.readInt();
        this.fromYaw = dataInputStream.readInt();
        this.fromPitch = dataInputStream.readInt();
        this.targetPos.x = dataInputStream.readInt();
        this.targetPos.y = dataInputStream.readInt();
        this.targetPos.z = dataInputStream.readInt();
        this.toYaw = dataInputStream.readInt();
        this.toPitch = dataInputStream.readInt();
        this.duration = dataInputStream.readFloat();
        this.startTime = dataInputStream.readLong();
        this.lastTime = dataInputStream.readLong();
        this.hasLookTarget = dataInputStream.readBoolean();
        // The deltas are not stored, so they are rebuilt from the loaded endpoints.
        this.delta[0] = this.targetPos.x - this.startPos.x;
        this.delta[1] = this.targetPos.y - this.startPos.y;
        this.delta[2] = this.targetPos.z - this.startPos.z;
        this.deltaYaw = this.toYaw - this.fromYaw;
        this.deltaPitch = this.toPitch - this.fromPitch;
    }
	
	 static {
	      Camera.worldUp = new Vector3D(0, 1, 0);
	   }
}
