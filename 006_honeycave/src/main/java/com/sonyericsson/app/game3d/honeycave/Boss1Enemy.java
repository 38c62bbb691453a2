/*
 * Drives a boss that patrols back and forth between two waypoints, turns in place between legs,
 * hurts the player on contact and fades out as smoke after dying. Each update runs one branch of
 * its state: 1 moves (via move), 2 rotates toward targetAngle, 3 advances the death fade; render
 * draws the figure or the smoke sprite for that same state. move calls turnToward at each
 * waypoint, which sets direction and targetAngle and enters state 2, and update returns to state 1
 * when the turn ends. Angle fields and figure assets are static and shared by all instances.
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

/**
 * A boss character.
 */
public final class Boss1Enemy extends Listener {

    /**
     * active gates update and is cleared when the death fade ends. reverse makes move step the
     * waypoint index downward until it passes index 0.
     */
    public boolean active, reverse;
    private boolean fireRequested;
    public int state, waypointIndex;
    /**
     * Death fade timers; onTrigger starts them at 30, and element 0 decides both when the boss
     * disappears and how large the smoke is.
     */
    private int[] deathTimers;
    
    private AffineTrans transform;
    /**
     * nextAttackTime spaces contact damage 1000 apart; nextFireTime marks the end of the 200-unit
     * window after a hit during which fireRequested hides the figure.
     */
    private long nextAttackTime, nextFireTime;
    private int speed, frame;
    public int health;
    public float[] position;
    /**
     * Unit-length movement vector as floats, set axis-aligned by setHeading or derived from the
     * 4096-scaled Vector3D.unit result in turnToward.
     */
    private float[] direction;

    private Vector3D[] waypoints;
    /**
     * Per-axis flags latched by move once the current waypoint is passed on that axis; both must
     * be set before the next waypoint is chosen.
     */
    private boolean reachedX, reachedZ;

    /**
     * Passed with position to touchesPlayer for the contact test.
     */
    public static final Vector3D spawnOffset = new Vector3D(160, 65, 57);

    /**
     * Yaw in micro3d units, 4096 per full turn: here 1024 faces +x, 3072 faces -x, 0 faces +z and
     * 2048 faces -z. Being static, every boss of this class shares one heading.
     */
    private static int angle, targetAngle;
    private static boolean turnRight;

    private static ActionTable actionTable;
    private static Figure figure;
    private static AffineTrans sharedTransform = new AffineTrans();

    public static CollisionWorld game;
    
    private Vector3D tmpDelta; // scratch variable

    /**
     * Construct a boss
     * @param position starting location
     * @param game world
     */
    public Boss1Enemy(Vector3D position, CollisionWorld game) {
        transform = new AffineTrans();
        health = 200;
        reverse = false;
        // setHeading(1) below replaces this with state 2, so a new boss first turns to angle 1024
        // before it moves.
        state = 1;
        deathTimers = new int[1];
        tmpDelta = new Vector3D();
        speed = 300;
        this.game = game;
        this.position = new float[3];
        this.position[0] = position.x;
        this.position[1] = position.y;
        this.position[2] = position.z;
        direction = new float[3];
        waypoints = new Vector3D[2];
        setHeading(1);
        for (int i = 0; i < waypoints.length; i++) {
            waypoints[i] = new Vector3D();
        }
        // Waypoint 0 is the spawn point and waypoint 1 lies 750 toward -x. Since waypointIndex
        // starts at 0, the first move finds waypoint 0 already reached on both axes and turns
        // toward waypoint 1 (target 3072).
        waypoints[0].set(position.x, position.y, position.z);
        waypoints[1].set(position.x - 750, position.y, position.z);
    }

    /**
     * Call once to load boss assets
     * @return success
     */
    public static boolean loadAssets() {
        // Returns false at the first asset that throws, leaving later ones unloaded; figure and
        // actionTable must exist before move or render runs.
        try {
            figure = new Figure("/bees/boss1.mbac");
            Texture texture = new Texture("/textures/boss1.bmp", true);
            figure.setTexture(texture);
        } catch (Exception noFigure) {
            System.err.println("Boss1 Figure loading failed!");
            noFigure.printStackTrace();
            return false;
        }
        try {
            actionTable = new ActionTable("/bees/boss1_fly.mtra");
        } catch (Exception noSeq) {
            System.err.println("Boss1 ActionTable loading failed!");
            noSeq.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Get current object location
     * @param position to override with value
     */
    public final void getPosition(Vector3D position) {
        // The int casts truncate each coordinate toward zero.
        position.set((int) this.position[0], (int) this.position[1], (int) this.position[2]);
    }

    public final boolean onTrigger(int damage, long now) {
        // Once health is below zero further hits are ignored, so only the killing hit returns
        // true. With 200 health a 200-damage hit leaves 0 and the boss survives; it needs one more
        // point.
        if (health < 0) {
            return false;
        }
        health -= damage;
        if (health < 0) {
            state = 3;
            // Clearing the rotation draws the smoke sprite unrotated at the boss position.
            transform.setIdentity();
            for (int i = deathTimers.length - 1; i >= 0; i--) {
                deathTimers[i] = 30;
            }
            return true;
        }
        // A surviving hit opens a 200-unit hide window unless one is still open; update clears the
        // flag after the window ends.
        if (now > nextFireTime) {
            nextFireTime = now + 200;
            fireRequested = true;
        }
        return false;
    }

    /**
     * Points direction along one axis (1: +x, 2: -x, 3: +z, 4: -z) and starts a turn; turnRight is
     * chosen from the previous targetAngle. Any other code leaves direction x and z unchanged but
     * still enters state 2.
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
     * Sets direction to the unit vector from position1 to position2 and picks a facing from the
     * larger of the x and z differences, ties going to z.
     */
    private void turnToward(Vector3D position1, Vector3D position2) {
        tmpDelta.set(position2.x - position1.x, position2.y - position1.y, position2.z - position1.z);
        tmpDelta.unit();
        direction[0] = tmpDelta.x / 4096f;
        direction[1] = tmpDelta.y / 4096f;
        direction[2] = tmpDelta.z / 4096f;
        if (Math.abs(position2.x - position1.x) > Math.abs(position2.z - position1.z)) {
            if (position1.x > position2.x) {
                turnRight = targetAngle > 1024;
                targetAngle = 3072;
            } else {
                turnRight = targetAngle < 1024 || targetAngle > 3072;
                targetAngle = 1024;
            }
        } else if (position1.z > position2.z) {
            turnRight = targetAngle < 2048;
            targetAngle = 2048;
        } else {
            turnRight = targetAngle > 2048;
            targetAngle = 0;
        }
        // Shifts the target by a full turn so that angle, which only rises when turning right and
        // only falls when turning left, meets it. Example: angle 3072 turning right to 1024 gives
        // target 5120, a 2048-unit rise.
        if (turnRight && targetAngle < angle) {
            targetAngle += 4096;
        } else if (!turnRight && targetAngle > angle) {
            targetAngle -= 4096;
        }
        state = 2;
    }

    /**
     * Run logic every frame: movement, turning, dying and player damage
     * @param now current time
     * @param timeDelta time elapsed since last update
     */
    public final void update(long now, float timeDelta) {
        if (!active) return;
        switch (state) {
        case 1:
            move(timeDelta);
            break;
        case 2:
            // 6000 angle units per unit of timeDelta; at timeDelta 0.05 that is 300 per update.
            angle = (turnRight) ? angle + (int) (6000f * timeDelta) : angle - (int) (6000f * timeDelta);
            if ((turnRight && angle >= targetAngle) || (!turnRight && angle <= targetAngle)) {
                // Masking wraps a shifted target back into 0..4095, e.g. 5120 becomes 1024 and
                // -1024 becomes 3072.
                angle = 4095 & targetAngle;
                state = 1;
            }
            transform.rotationY(angle);
            break;
        case 3:
            fireRequested = false;
            // Each update adds truncated 20*timeDelta plus 2; at timeDelta 0.05 that is 3, so a
            // timer starting at 30 passes 250 after 74 updates.
            for (int i = deathTimers.length - 1; i >= 0; i--) {
                deathTimers[i] += (int) (20f * timeDelta);
                deathTimers[i] += 2;
            }
            if (deathTimers[0] > 250) {
                active = false;
            }
            // Dying skips contact damage and the hide-window check below.
            return;
        }
        // Contact deals 150 at most once per 1000 time units; leaving contact resets the timer so
        // the next touch hurts at once.
        if (game.touchesPlayer(position, spawnOffset)) {
            if (now >= nextAttackTime) {
                game.applyDamage(150);
                nextAttackTime = now + 1000;
            }
        } else {
            nextAttackTime = 0;
        }
        // Ends the post-hit window opened in onTrigger, letting render draw the figure again.
        if (fireRequested && now > nextFireTime) {
            nextFireTime = now + 200;
            fireRequested = false;
        }
    }

    private void move(float timeDelta) {
        // Because direction has unit length, the boss covers speed units per unit of timeDelta
        // along the leg.
        position[0] += speed * direction[0] * timeDelta;
        position[1] += speed * direction[1] * timeDelta;
        position[2] += speed * direction[2] * timeDelta;

        // An axis counts as reached once the boss is at or past the waypoint coordinate in its
        // travel direction; a zero direction component passes at once. Snapping to the waypoint
        // keeps overshoot from accumulating.
        if ((position[0] >= waypoints[waypointIndex].x && direction[0] >= 0) || (position[0] <= waypoints[waypointIndex].x && direction[0] <= 0)) {
            reachedX = true;
            position[0] = waypoints[waypointIndex].x;
        }
        if ((position[2] >= waypoints[waypointIndex].z && direction[2] >= 0) || (position[2] <= waypoints[waypointIndex].z && direction[2] <= 0)) {
            reachedZ = true;
            position[2] = waypoints[waypointIndex].z;
        }

        if (reachedX && reachedZ) {
            reachedX = reachedZ = false;
            // In reverse the index steps down; going below 0 turns toward waypoint 1 and clears
            // reverse, so reverse lasts one pass. Forward, index 2 wraps to 0 and the boss heads
            // from waypoint 1 back to 0.
            if (reverse) {
                waypointIndex--;
                if (waypointIndex < 0) {
                    waypointIndex = 1;
                    turnToward(waypoints[0], waypoints[1]);
                    reverse = false;
                } else {
                    turnToward(waypoints[waypointIndex + 1], waypoints[waypointIndex]);
                }
            } else {
                waypointIndex++;
                if (waypointIndex == 2) {
                    waypointIndex = 0;
                    turnToward(waypoints[1], waypoints[0]);
                } else {
                    turnToward(waypoints[waypointIndex - 1], waypoints[waypointIndex]);
                }
            }
        }

        // The compound assignment truncates the float product to int; the frame wraps to 0 once it
        // passes the frame count of action 0.
        frame += 10000000f * timeDelta;
        if (frame > actionTable.getNumFrames(0)) {
            frame = 0;
        }
    }

    /**
     * Draw object using current world matrix on current scene with given view free parameters
     * @param view world matrix
     * @param g3d graphics to utilize
     * @param layout to use
     * @param effect to use
     */
    public final void render(AffineTrans view, Graphics3D g3d, FigureLayout layout, Effect3D effect) {
        // The figure is not drawn while a post-hit window is open, so a damaged boss blinks.
        if (fireRequested) return;
        transform.m03 = (int) position[0];
        transform.m13 = (int) position[1];
        transform.m23 = (int) position[2];
        // The caller's layout transform is restored at the end, so drawing this boss leaves the
        // layout unchanged.
        AffineTrans previousTrans = layout.getAffineTrans();
        sharedTransform.set(view);
        // view times this boss's rotation and translation, built in a static scratch transform
        // shared by all instances.
        sharedTransform.mul(transform);
        layout.setAffineTrans(sharedTransform);
        switch (state) {
        case 3:
            // Smoke sprite parameters grow with the first death timer; these static arrays are
            // overwritten on every such draw.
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

    /**
     * Save boss state
     * @param outputStream to save to
     * @throws IOException
     */
    public final void save(DataOutputStream outputStream) throws IOException {
        // Writes active first and stops if inactive; load reads the same order, so both must
        // change together. Only x and z of position and direction are written, so after load the y
        // values stay as this instance already holds them.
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

    /**
     * Load state
     * @param inputStream to load from
     * @throws IOException
     */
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
        // transform is not saved, so its rotation is rebuilt from the restored angle.
        transform.rotationY(angle);
    }

}
