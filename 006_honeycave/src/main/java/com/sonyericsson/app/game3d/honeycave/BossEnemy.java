/*
 * Runs one boss through walking, turning and dying states. Each tick, update advances the current
 * state, move slides the boss between its two waypoints and chooses the next turn, and render
 * draws either the walking figure or a growing smoke cloud. Hits arrive through onTrigger, which
 * lowers health and then either opens the 200 ms blink window that render honours or switches to
 * dying. The figure, action table, collision world and heading fields are static, so every
 * instance shares them. loadAssets must succeed before move or render run. save and load must
 * handle the same fields in the same order.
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
 * The third boss.
 * <li>Walks back and forth between two waypoints at a randomly changing speed.</li>
 * <li>Deals damage at regular intervals while the collision check against the fixed position succeeds.</li>
 * <li>Can have its health drained; blinks briefly after each hit.</li>
 * <li>Will die once health is drained, showing smoke as it disappears.</li>
 */
public final class BossEnemy extends Listener {

	/**
	 * Passed as the second argument to touchesPlayer in update, so the contact check always uses
	 * this fixed point together with the boss's current position.
	 */
	public static final Vector3D START_POSITION = new Vector3D(115, 50, 57);

	private static AffineTrans sharedTransform = new AffineTrans();
	private static Figure figure;
	private static ActionTable walkActions;

	// 1 = walking, 2 = turning, 3 = dying
	public int state = 1;
	public boolean active;
	/**
	 * A hit kills only once health falls below zero, so exactly 0 still counts as alive.
	 */
	public int health = 200;
	public float[] position = new float[3];
	public int waypointIndex;

	public boolean reverse = false;
	public static CollisionWorld collisions;
	private AffineTrans transform = new AffineTrans();
	/**
	 * One counter per slot, each reset to 30 on death and raised every tick; only slot 0 decides
	 * when the boss disappears and how large the smoke is drawn.
	 */
	private int[] deathTimers = new int[8];
	/**
	 * Movement units per second; update rerolls it to 300..1099.
	 */
	private int speed = 600;
	/**
	 * Unit step direction; only its x and z parts are saved and loaded.
	 */
	private float[] direction = new float[3];
	private Vector3D[] waypoints = new Vector3D[2];
	private boolean reachedX;
	private boolean reachedZ;
	private int animFrame;
	private long nextAlertTime;
	private boolean alerted;
	private long nextMoveTime;
	private long nextAttackTime;
	private Vector3D tmpDirection = new Vector3D();
	/**
	 * heading, turnRight and targetHeading are static, so all instances share one facing; a full
	 * turn is 4096 units, as the 0xfff mask in update shows.
	 */
	private static int heading;
	private static boolean turnRight;
	private static int targetHeading;

	/**
	 * Stores the collision world in the static field, starts facing +x, and places waypoint 0 at
	 * the spawn point and waypoint 1 600 units toward -x.
	 */
	public BossEnemy(final Vector3D position, final CollisionWorld collisionWorld) {
		collisions = collisionWorld;
		this.position[0] = position.x;
		this.position[1] = position.y;
		this.position[2] = position.z;
		// This call sets state to 2, so the first active ticks turn toward heading 1024 before any
		// walking.
		this.setFacing(1);
		for (int i = 0; i < 2; i++) {
			waypoints[i] = new Vector3D();
		}
		waypoints[0].set(position.x, position.y, position.z);
		waypoints[1].set(position.x - 600, position.y, position.z);
	}

	/**
	 * Returns false at the first failure, so the action table is not loaded if the figure fails;
	 * both assets are static and shared.
	 */
	public static boolean loadAssets() {
		try {
			figure = new Figure("/bees/boss3.mbac");
			figure.setTexture(new Texture("/textures/boss3.bmp", true));
		} catch (Exception e) {
			System.err.println("Boss3 Figure loading failed!");
			e.printStackTrace();
			return false;
		}

		try {
			walkActions = new ActionTable("/bees/boss3_walk.mtra");
		} catch (Exception e) {
			System.err.println("Boss3 ActionTable loading failed!");
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public final void getPosition(final Vector3D location) {
		location.set((int) this.position[0], (int) this.position[1], (int) this.position[2]);
	}

	/**
	 * Returns true only on the killing hit. Example: at 200 health, a 150 hit leaves 50 and starts
	 * a blink; a further 60 hit leaves -10, sets state 3 and returns true; any later hit returns
	 * false at once.
	 */
	public final boolean onTrigger(final int damage, final long currentTime) {
		if (health < 0) return false;

		this.health -= damage;
		if (health < 0) {
			state = 3;
			alerted = false;
			// Clears the rotation, so the smoke is placed by translation alone.
			transform.setIdentity();
			for (int i = 7; i >= 0; i--) deathTimers[i] = 30;

			return true;
		} else if (currentTime > nextAlertTime) {
			nextAlertTime = currentTime + 200;
			alerted = true;
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Called only from the constructor; it sets the goal heading and the axis direction, but
	 * unlike turnToward it does not shift targetHeading by 4096.
	 */
	private void setFacing(int cardinalDirection) {
		direction[1] = 0;
		switch (cardinalDirection) {
			case 1:
				this.turnRight = targetHeading < 1024 || targetHeading > 3072;
				targetHeading = 1024;

				this.direction[0] = 1;
				this.direction[2] = 0;
				break;
			case 2:
				this.turnRight = targetHeading > 1024;
				targetHeading = 3072;

				this.direction[0] = -1;
				this.direction[2] = 0;
				break;
			case 3:
				this.turnRight = targetHeading > 2048;
				targetHeading = 0;

				this.direction[0] = 0;
				this.direction[2] = 1;
				break;
			case 4:
				this.turnRight = targetHeading < 2048;
				targetHeading = 2048;

				this.direction[0] = 0;
				this.direction[2] = -1;
				break;
		}
		state = 2;
	}

	/**
	 * Sets direction to the float unit vector toward target; Vector3D.unit scales to length 4096,
	 * hence the division. Picks the cardinal heading from whichever of the x and z distances is
	 * larger, and sets turnRight by comparing against the previous goal.
	 */
	private void turnToward(Vector3D origin, Vector3D target) {

		tmpDirection.set((target.x - origin.x), (target.y - origin.y), (target.z - origin.z));
		tmpDirection.unit();
		this.direction[0] = tmpDirection.x / 4096f;
		this.direction[1] = tmpDirection.y / 4096f;
		this.direction[2] = tmpDirection.z / 4096f;
		if (Math.abs(target.x - origin.x) > Math.abs(target.z - origin.z)) {
			if (origin.x > target.x) {
				this.turnRight = targetHeading > 1024;
				targetHeading = 3072;
			} else {
				this.turnRight = targetHeading < 1024 || targetHeading > 3072;
				targetHeading = 1024;
			}
		} else {
			if (origin.z > target.z) {
				this.turnRight = targetHeading < 2048;
				targetHeading = 2048;
			} else {
				this.turnRight = targetHeading > 2048;
				targetHeading = 0;
			}
		}
		// Shifts the goal by a full turn, so that heading can move in one direction only and still
		// reach it. Example: with heading 1024, goal 3072 and turning left, the goal becomes
		// -1024; heading falls to it, and update masks it back to 3072.
		if (this.turnRight && targetHeading < heading) {
			targetHeading += 4096;
		} else if (!this.turnRight && targetHeading > heading) {
			targetHeading -= 4096;
		}
		state = 2;
	}

	public final void update(final long currentTime, float time) {
		if (!active) {
			return;
		}

		switch (state) {
			case 1:

				// Rerolls speed to 300..1099 and schedules the next reroll 2000..4999 ms later.
				if (currentTime > nextMoveTime) {
					this.speed = HoneyCaveCanvas.random.nextInt(800) + 300;
					nextMoveTime = currentTime + HoneyCaveCanvas.random.nextInt(3000) + 2000;
				}

				move(time);
				break;
			case 2:
				// Turns at 6000 units per second; once the goal is reached or passed, heading
				// snaps to it modulo 4096 and walking resumes.
				this.heading = (this.turnRight ? this.heading + (int) (6000.0f * time) : this.heading - (int) (6000.0f * time));
				if (this.turnRight && this.heading >= targetHeading || !this.turnRight && this.heading <= targetHeading) {
					this.heading = (targetHeading & 0xfff);
					state = 1;
				}
				this.transform.rotationY(heading);
				break;
			case 3:
				// Each tick adds (int)(time*20)+2; at time 0.05 that is 3, so the counter climbs
				// from 30 past 250 in 74 ticks. The early return skips the attack and blink
				// handling below.
				for (int i = 7; i >= 0; i--) {
					deathTimers[i] += (int) (time * 20);
					deathTimers[i] += 2;
				}

				if (deathTimers[0] > 250) active = false;

				return;
		}

		// Deals 150 damage at most once per 1000 ms while contact holds; resetting nextAttackTime
		// to 0 when contact ends makes the next contact hit at once.
		if (collisions.touchesPlayer(this.position, BossEnemy.START_POSITION)) {
			if (currentTime >= nextAttackTime) {
				collisions.applyDamage(150);
				this.nextAttackTime = currentTime + 1000;
			}
		} else {
			this.nextAttackTime = 0;
		}

		// Ends the blink once its 200 ms window has passed.
		if (alerted && currentTime > nextAlertTime) {
			nextAlertTime = currentTime + 200;
			alerted = false;
		}
	}

	/**
	 * An axis counts as reached when the boss has passed the waypoint along its direction of
	 * travel, and the position is then snapped to it; an axis with a zero direction part counts as
	 * reached at once. Example: spawning at waypoint 0 facing +x, the first call reaches both
	 * axes, advances to index 1 and turns toward -x.
	 */
	private void move(float time) {
		position[0] += this.speed * direction[0] * time;
		position[1] += this.speed * direction[1] * time;
		position[2] += this.speed * direction[2] * time;

		if (position[0] >= this.waypoints[this.waypointIndex].x && direction[0] >= 0 ||
				position[0] <= this.waypoints[this.waypointIndex].x && direction[0] <= 0) {
			this.reachedX = true;
			position[0] = this.waypoints[this.waypointIndex].x;
		}

		if (position[2] >= this.waypoints[this.waypointIndex].z && direction[2] >= 0 ||
				position[2] <= this.waypoints[this.waypointIndex].z && direction[2] <= 0) {
			this.reachedZ = true;
			position[2] = this.waypoints[this.waypointIndex].z;
		}

		if (this.reachedX && this.reachedZ) {
			this.reachedX = false;
			this.reachedZ = false;

			// In reverse the index steps down, and on falling below 0 it restarts at 1 moving
			// forward; going forward, the index wraps from 2 back to 0.
			if (this.reverse) {
				this.waypointIndex--;

				if (this.waypointIndex < 0) {
					this.waypointIndex = 1;
					this.turnToward(this.waypoints[0], this.waypoints[1]);
					this.reverse = false;
				} else {
					this.turnToward(this.waypoints[waypointIndex + 1], this.waypoints[waypointIndex]);
				}
			} else {
				this.waypointIndex++;


				if (this.waypointIndex == 2) {
					this.waypointIndex = 0;
					this.turnToward(this.waypoints[1], this.waypoints[0]);
				} else {
					this.turnToward(this.waypoints[waypointIndex - 1], this.waypoints[waypointIndex]);
				}

			}
		}

		// The compound assignment truncates to int; the frame restarts at 0 once it passes the
		// frame count of action 0.
		animFrame += 5000000f * time;
		if (animFrame > walkActions.getNumFrames(0)) animFrame = 0;
	}

	public final void render(final AffineTrans offset, final Graphics3D g3d, final FigureLayout layout, final Effect3D effect3d) {
		// Drawing nothing while alerted is what makes the boss blink after a hit.
		if (alerted) return; // blink briefly after being hit

		// Writes the float position into the translation column and keeps the rotation that update
		// or onTrigger set.
		this.transform.m03 = (int) position[0];
		this.transform.m13 = (int) position[1];
		this.transform.m23 = (int) position[2];

		// Keeps the layout's transform and restores it at the end, so later figures drawn with the
		// same layout keep their own placement.
		final AffineTrans figTransform = layout.getAffineTrans();
		sharedTransform.set(offset);
		sharedTransform.mul(transform);
		layout.setAffineTrans(sharedTransform);

		switch (state) {
			default:

				figure.setPosture(walkActions, 0, animFrame);
				g3d.renderFigure(figure, 0, 0, layout, effect3d);
				break;
			case 3:
				//Render the smoke
				HoneyCaveCanvas.faceFlags[0] = HoneyCaveCanvas.faceFlags[1] = deathTimers[0];
				// The face flag slots set here grow with deathTimers[0], so the smoke widens as
				// the death counter rises; transparency is switched on only for this draw.
				HoneyCaveCanvas.faceFlags[2] = deathTimers[0] * 10;
				effect3d.setTransparency(true);
				g3d.renderPrimitives(HoneyCaveCanvas.smokeTexture, 0, 0, layout, effect3d, 0x05001030, 1, HoneyCaveCanvas.zeroes, HoneyCaveCanvas.emptyInts, HoneyCaveCanvas.faceFlags, HoneyCaveCanvas.emptyInts);
				effect3d.setTransparency(false);
				break;
		}

		layout.setAffineTrans(figTransform);
	}

	/**
	 * Writes active first and stops if it is false. The y parts, the blink flag and the death
	 * timers are not written, and load must read the fields back in exactly this order.
	 */
	public final void save(DataOutputStream stream) throws IOException {
		stream.writeBoolean(this.active);
		if (!active) return;

		stream.writeInt(health);
		stream.writeFloat(position[0]);
		stream.writeFloat(position[2]);
		stream.writeInt(waypointIndex);
		stream.writeFloat(direction[0]);
		stream.writeFloat(direction[2]);
		stream.writeBoolean(this.reverse);
		stream.writeInt(this.speed);
		stream.writeLong(this.nextMoveTime);
		stream.writeInt(heading);
		stream.writeBoolean(this.turnRight);
		stream.writeInt(targetHeading);
		stream.writeInt(this.animFrame);
		stream.writeLong(this.nextAttackTime);
		stream.writeInt(state);
	}

	public final void load(DataInputStream stream) throws IOException {
		this.active = stream.readBoolean();
		if (!active) return;

		health = stream.readInt();
		position[0] = stream.readFloat();
		position[2] = stream.readFloat();
		waypointIndex = stream.readInt();
		direction[0] = stream.readFloat();
		direction[2] = stream.readFloat();
		this.reverse = stream.readBoolean();
		this.speed = stream.readInt();
		this.nextMoveTime = stream.readLong();
		this.heading = stream.readInt();
		this.turnRight = stream.readBoolean();
		targetHeading = stream.readInt();
		this.animFrame = stream.readInt();
		this.nextAttackTime = stream.readLong();
		state = stream.readInt();
		// Rebuilds the rotation from the restored heading, because the transform itself is not
		// saved.
		this.transform.rotationY(heading);
	}
}
