/*
 * Drives a boss that patrols three waypoints spaced 400 apart along -x, giving each waypoint it
 * heads for a fresh random height, and fades out as smoke once health drops below zero. update
 * dispatches on state: 1 calls move, 2 rotates toward targetAngle, 3 advances the death timers;
 * move calls turnToward at each waypoint, which enters state 2. Contact damage and the post-hit
 * hide window are handled after states 1 and 2, and render draws figure or smoke to match the
 * state. Angle, turn and height-range fields are static and shared.
 */
package com.sonyericsson.app.game3d.honeycave;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Boss4Enemy extends Listener {

    /**
     * reverse walks the waypoints downward until index 0 is passed, after which move clears it.
     */
    public boolean active, reverse;
    private boolean fireRequested;
    public int state, waypointIndex;
    /**
     * All eight timers advance together, but only element 0 ends the fade and sizes the smoke.
     */
    private int[] deathTimers;
    
    private AffineTrans transform;
    private long nextAttackTime, nextFireTime;
    private int speed, frame;
    public int health;
    public float[] position;
    private float[] direction;

    private Vector3D[] waypoints;
    /**
     * y is checked as well because each leg may climb or descend.
     */
    private boolean reachedX, reachedY, reachedZ;

    /**
     * minY and maxY bound the random waypoint heights; being static, the most recently constructed
     * boss sets them for all.
     */
    private static int angle, targetAngle, minY, maxY;
    private static boolean turnRight;

    public static final Vector3D spawnOffset = new Vector3D(160, 55, 57);

    private static ActionTable actionTable;
    private static Figure figure;
    private static AffineTrans sharedTransform = new AffineTrans();

    public static CollisionWorld game;

    private Vector3D tmpDelta; // scratch variable

    /**
     * Starts with 500 health and speed 500; setHeading(1) leaves it in state 2 facing +x, so it
     * turns before the first move.
     */
    public Boss4Enemy(Vector3D position, CollisionWorld game) {
        transform = new AffineTrans();
        health = 500;
        reverse = false;
        state = 1;
        deathTimers = new int[8];
        tmpDelta = new Vector3D();
        speed = 500;
        this.game = game;
        this.position = new float[3];
        this.position[0] = position.x;
        this.position[1] = position.y;
        this.position[2] = position.z;
        direction = new float[3];
        waypoints = new Vector3D[3];
        setHeading(1);
        for (int i = 0; i < waypoints.length; i++) {
            waypoints[i] = new Vector3D();
        }
        // Random heights are drawn from minY to maxY-1, i.e. spawn height plus 0..149.
        minY = position.y;
        maxY = position.y + 150;
        // All three waypoints start at spawn height; waypoint 0 is the spawn point itself, so the
        // first move reaches it at once and heads for waypoint 1.
        waypoints[0].set(position.x, position.y, position.z);
        waypoints[1].set(position.x - 400, position.y, position.z);
        waypoints[2].set(position.x - 800, position.y, position.z);
    }

    /**
     * Any loading exception stops here with false; both static assets must exist before move or
     * render runs.
     */
    public static boolean loadAssets() {
        try {
            figure = new Figure("/bees/boss4.mbac");
            Texture texture = new Texture("/textures/boss1.bmp", true);
            figure.setTexture(texture);
        } catch (Exception noFigure) {
            System.err.println("Boss4 Figure loading failed!");
            noFigure.printStackTrace();
            return false;
        }
        try {
            actionTable = new ActionTable("/bees/boss4_fly.mtra");
        } catch (Exception noSeq) {
            System.err.println("Boss4 ActionTable loading failed!");
            noSeq.printStackTrace();
            return false;
        }
        return true;
    }

    public final void getPosition(Vector3D position) {
        position.set((int) this.position[0], (int) this.position[1], (int) this.position[2]);
    }

    /**
     * Only the hit that takes health below zero returns true; it also clears fireRequested so the
     * smoke is drawn at once rather than hidden by a hit window.
     */
    public final boolean onTrigger(int damage, long now) {
        if (health < 0) return false;
        health -= damage;
        if (health < 0) {
            state = 3;
            fireRequested = false;
            transform.setIdentity();
            for (int i = deathTimers.length - 1; i >= 0; i--) {
                deathTimers[i] = 30;
            }
            return true;
        }
        if (now > nextFireTime) {
            nextFireTime = now + 200;
            fireRequested = true;
        }
        return false;
    }

    /**
     * Codes 1 to 4 give +x, -x, +z, -z with target angles 1024, 3072, 0, 2048; vertical motion is
     * zeroed and state becomes 2.
     */
    private void setHeading(int direction) {
        this.direction[1] = 0;
        switch (direction) {
            case 1:
                turnRight = targetAngle < 1024 || targetAngle > 3072;
                targetAngle = 1024;
                this.direction[0] = 1;
                this.direction[2] = 0;
                break;
            case 2:
                turnRight = targetAngle > 1024;
                targetAngle = 3072;
                this.direction[0] = -1;
                this.direction[2] = 0;
                break;
            case 3:
                turnRight = targetAngle > 2048;
                targetAngle = 0;
                this.direction[0] = 0;
                this.direction[2] = 1;
                break;
            case 4:
                turnRight = targetAngle < 2048;
                targetAngle = 2048;
                this.direction[0] = 0;
                this.direction[2] = -1;
                break;
        }
        state = 2;
    }

    /**
     * direction includes the height difference, so normalisation slows horizontal travel on a
     * sloped leg. Example: dx -400, dy 100 gives a direction near (-0.97, 0.24, 0).
     */
    private void turnToward(Vector3D position1, Vector3D position2) {
        tmpDelta.set(position2.x - position1.x, position2.y - position1.y, position2.z - position1.z);
        tmpDelta.unit();
        direction[0] = tmpDelta.x / 4096f;
        direction[1] = tmpDelta.y / 4096f;
        direction[2] = tmpDelta.z / 4096f;
        // Yaw follows whichever of |dx| and |dz| is larger; height changes never affect the
        // facing.
        if (Math.abs(position2.x - position1.x) > Math.abs(position2.z - position1.z)) {
            if (position1.x > position2.x) {
                turnRight = targetAngle > 1024;
                targetAngle = 3072;
            } else {
                turnRight = targetAngle < 1024 || targetAngle > 3072;
                targetAngle = 1024;
            }
        } else {
            if (position1.z > position2.z) {
                turnRight = targetAngle < 2048;
                targetAngle = 2048;
            } else {
                turnRight = targetAngle > 2048;
                targetAngle = 0;
            }
        }
        // Offsetting by 4096 keeps the target on the side the angle moves toward; update masks it
        // back into 0..4095 when the turn ends.
        if (turnRight && targetAngle < angle) {
            targetAngle += 4096;
        } else if (!turnRight && targetAngle > angle) {
            targetAngle -= 4096;
        }
        state = 2;
    }

    public final void update(long now, float timeDelta) {
        if (!active) return;
        switch (state) {
        case 1:
            move(timeDelta);
            break;
        case 2:
            // Rotation runs at 6000 units per unit of timeDelta and snaps to the masked target
            // once it is reached or passed.
            angle = (turnRight) ? angle + (int) (6000f * timeDelta) : angle - (int) (6000f * timeDelta);
            if ((turnRight && angle >= targetAngle) || (!turnRight && angle <= targetAngle)) {
                angle = 4095 & targetAngle;
                state = 1;
            }
            transform.rotationY(angle);
            break;
        case 3:
            // Each update adds truncated 20*timeDelta plus 2; with timeDelta 0.1 a timer gains 4,
            // so a fade from 30 ends after 56 updates.
            for (int i = deathTimers.length - 1; i >= 0; i--) {
                deathTimers[i] += (int) (20f * timeDelta);
                deathTimers[i] += 2;
            }
            if (deathTimers[0] > 250) {
                active = false;
            }
            return;
        }
        // While touching, 150 damage repeats every 1000; resetting nextAttackTime to 0 on
        // separation makes the next touch hurt immediately.
        if (game.touchesPlayer(position, spawnOffset)) {
            if (now >= nextAttackTime) {
                game.applyDamage(150);
                nextAttackTime = now + 1000;
            }
        } else {
            nextAttackTime = 0;
        }
        // Closes the hide window once its 200 units have passed.
        if (fireRequested && now > nextFireTime) {
            nextFireTime = now + 200;
            fireRequested = false;
        }
    }

    private void move(float timeDelta) {
        position[0] += speed * direction[0] * timeDelta;
        position[1] += speed * direction[1] * timeDelta;
        position[2] += speed * direction[2] * timeDelta;

        // Each axis latches when passed in the travel direction and snaps to the waypoint value; a
        // zero component latches immediately.
        if ((position[0] >= waypoints[waypointIndex].x && direction[0] >= 0) || (position[0] <= waypoints[waypointIndex].x && direction[0] <= 0)) {
            reachedX = true;
            position[0] = waypoints[waypointIndex].x;
        }
        if ((position[1] >= waypoints[waypointIndex].y && direction[1] >= 0) || (position[1] <= waypoints[waypointIndex].y && direction[1] <= 0)) {
            reachedY = true;
            position[1] = waypoints[waypointIndex].y;
        }
        if ((position[2] >= waypoints[waypointIndex].z && direction[2] >= 0) || (position[2] <= waypoints[waypointIndex].z && direction[2] <= 0)) {
            reachedZ = true;
            position[2] = waypoints[waypointIndex].z;
        }

        // All three axes must be latched. Before each turn the waypoint about to be approached
        // gets a new random y, so every leg can have a different height.
        if (reachedX && reachedZ && reachedY) {
            reachedX = reachedY = reachedZ = false;
            if (reverse) {
                waypointIndex--;
                if (waypointIndex < 0) {
                    waypointIndex = 1;
                    waypoints[1].y = HoneyCaveCanvas.random.nextInt(maxY - minY) + minY;
                    turnToward(waypoints[0], waypoints[1]);
                    reverse = false;
                } else {
                    waypoints[waypointIndex].y = HoneyCaveCanvas.random.nextInt(maxY - minY) + minY;
                    turnToward(waypoints[waypointIndex + 1], waypoints[waypointIndex]);
                }
            } else {
                waypointIndex++;
                // After waypoint 2 the boss flies straight from waypoint 2 back to waypoint 0, an
                // 800-unit leg, instead of retracing through waypoint 1.
                if (waypointIndex == 3) {
                    waypointIndex = 0;
                    waypoints[0].y = HoneyCaveCanvas.random.nextInt(maxY - minY) + minY;
                    turnToward(waypoints[2], waypoints[0]);
                } else {
                    waypoints[waypointIndex].y = HoneyCaveCanvas.random.nextInt(maxY - minY) + minY;
                    turnToward(waypoints[waypointIndex - 1], waypoints[waypointIndex]);
                }
            }
        }

        // The advance is truncated to int and wraps to 0 after the frame count of action 0.
        frame += 1000000f * timeDelta;
        if (frame > actionTable.getNumFrames(0)) {
            frame = 0;
        }
    }

    public final void render(AffineTrans view, Graphics3D g3d, FigureLayout layout, Effect3D effect) {
        // Drawing is skipped while the hit window is open, so the boss blinks after each damaging
        // hit.
        if (fireRequested) return;
        transform.m03 = (int) position[0];
        transform.m13 = (int) position[1];
        transform.m23 = (int) position[2];
        AffineTrans previousTrans = layout.getAffineTrans();
        sharedTransform.set(view);
        sharedTransform.mul(transform);
        // The static scratch transform holds view times model; the caller's layout transform is
        // put back at the end.
        layout.setAffineTrans(sharedTransform);
        switch (state) {
        case 3:
            // Smoke parameters follow deathTimers[0] and overwrite the shared static arrays on
            // each call.
            HoneyCaveCanvas.faceFlags[2] = deathTimers[0] * 10;
            HoneyCaveCanvas.faceFlags[1] = deathTimers[0];
            HoneyCaveCanvas.faceFlags[0] = deathTimers[0];
            effect.setTransparency(true);
            g3d.renderPrimitives(HoneyCaveCanvas.smokeTexture, 0, 0, layout, effect, 0x5001030, 1, HoneyCaveCanvas.zeroes, HoneyCaveCanvas.emptyInts,
                    HoneyCaveCanvas.faceFlags, HoneyCaveCanvas.emptyInts);
            effect.setTransparency(false);
            break;
        default:
            figure.setPosture(actionTable, 0, frame);
            g3d.renderFigure(figure, 0, 0, layout, effect);
            break;
        }
        layout.setAffineTrans(previousTrans);
    }

    public final void save(DataOutputStream outputStream) throws IOException {
        // Stream order: active, then only if active health, position x and z, waypointIndex,
        // direction x and z, reverse, angle, turnRight, targetAngle, frame, nextAttackTime, state.
        // Waypoint heights and y values are not part of it.
        outputStream.writeBoolean(active);
        if (!active) return;
        outputStream.writeInt(health);
        outputStream.writeFloat(position[0]);
        outputStream.writeFloat(position[2]);
        outputStream.writeInt(waypointIndex);
        outputStream.writeFloat(direction[0]);
        outputStream.writeFloat(direction[2]);
        outputStream.writeBoolean(reverse);
        outputStream.writeInt(angle);
        outputStream.writeBoolean(turnRight);
        outputStream.writeInt(targetAngle);
        outputStream.writeInt(frame);
        outputStream.writeLong(nextAttackTime);
        outputStream.writeInt(state);
    }

    public final void load(DataInputStream inputStream) throws IOException {
        active = inputStream.readBoolean();
        if (!active) return;
        health = inputStream.readInt();
        position[0] = inputStream.readFloat();
        position[2] = inputStream.readFloat();
        waypointIndex = inputStream.readInt();
        direction[0] = inputStream.readFloat();
        direction[2] = inputStream.readFloat();
        reverse = inputStream.readBoolean();
        angle = inputStream.readInt();
        turnRight = inputStream.readBoolean();
        targetAngle = inputStream.readInt();
        frame = inputStream.readInt();
        nextAttackTime = inputStream.readLong();
        state = inputStream.readInt();
        // The rotation is rebuilt from the loaded angle because transform itself is not stored.
        transform.rotationY(angle);
    }

}
