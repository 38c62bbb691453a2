/*
 * An enemy bee that appears in a cave zone, grows to full size, then flies along the zone's
 * corridor toward a target point. While flying it climbs or sinks toward that point, follows zone
 * changes, and damages the player on contact. Once killed it plays a fading smoke effect and then
 * switches itself off. `loadResources` must succeed before any `spawn`, and the static `world`
 * must be set before `update`. `save` and `load` write and read the fields in the same order.
 */
package com.sonyericsson.app.game3d.honeycave;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SpeedBee extends Listener {

	// states
	private static final int			PHASE_IN	= 1;
	private static final int			TARGETING	= 2;
	private static final int			DEAD		= 3;

	// headings
	private static final int			EAST		= 1;
	private static final int			WEST		= 2;
	private static final int			NORTH		= 3;
	private static final int			SOUTH		= 4;

	/**
	 * Collision box for `touchesPlayer`; its y is also the temporary vertical offset used during
	 * the contact test in `update`.
	 */
	public static final Vector3D		size		= new Vector3D(49, 43, 49);
	public static CollisionWorld		world;
	public boolean						active;

	private int							health		= 5;

	private AffineTrans					transform	= new AffineTrans();
	/**
	 * Static, so every bee reuses it as scratch space in `render` to combine the caller's world
	 * matrix with the bee's own transform.
	 */
	private static AffineTrans			sharedTransform	= new AffineTrans();

	private static Figure				model;
	private ActionTable					currentAction;

	public float[]						position	= new float[3];
	private int							speed		= 350;
	private float[]						direction	= new float[3];

	public Zone							cell;
	private Zone						nextCell;

	private boolean						attacking;

	private int							frame;
	private int							frameStep;

	/**
	 * Index 0 is the fly cycle and 1 the attack cycle; `save` writes the index so `load` can pick
	 * the table again.
	 */
	private static ActionTable[]		actions		= new ActionTable[2];
	private long						nextAttackTime;

	/**
	 * Compared against a squared distance, so 1000000 means a distance of 1000 units.
	 */
	private int							sightRange	= 1000000;

	private Vector3D					tempPosition	= new Vector3D();

	private int							phaseTimer;
	private AffineTrans					scaleTransform	= new AffineTrans();

	public int							state;

	private int							deathTimer;

	public static boolean loadResources() {
		try {
			model = new Figure("/bees/speedbee.mbac");
		} catch (Exception e) {
			System.err.println("Speedbee Figure loading failed!");
			e.printStackTrace();
			return false;
		}

		try {
			actions[0] = new ActionTable("/bees/speedbee_fly.mtra");
			actions[1] = new ActionTable("/bees/speedbee_attack.mtra");
		} catch (Exception e) {
			System.err.println("Speedbee ActionTable loading failed!");
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public final void spawn(Zone cell, Vector3D facing, Zone facingFrom) {
		state = PHASE_IN;
		phaseTimer = 10;

		this.cell = cell;

		// Starts at the zone's minimum x/z corner at its top y; `snapToSplit` then moves x and z
		// while y stays at `maxY`.
		position[0] = this.cell.minX;
		position[1] = this.cell.maxY;
		position[2] = this.cell.minZ;

		getPosition(tempPosition);
		this.cell.snapToSplit(tempPosition);
		position[0] = tempPosition.x;
		position[2] = tempPosition.z;

		// Axis 1 or 2 gets a random offset along x within `sizeX`; any other axis gets one along z
		// within `sizeZ`.
		if (this.cell.axis == 1 || this.cell.axis == 2) {
			// side to side
			position[0] += HoneyCaveCanvas.random.nextInt(this.cell.sizeX);
		} else {
			position[2] += HoneyCaveCanvas.random.nextInt(this.cell.sizeZ);
		}

		faceTarget(facing, facingFrom);

		currentAction = actions[0];
		// The step is a sixth of the table's frame count, and `updateAnimation` adds
		// `30*deltaTime*frameStep` per update. A 60-frame cycle therefore gets a step of 10 and
		// loops about five times a second.
		frameStep = currentAction.getNumFrames(0) / 6;
		attacking = false;

		health = 5;

		active = true;

	}

	public final void getPosition(Vector3D p) {
		p.set((int) position[0], (int) position[1], (int) position[2]);
	}

	public final void update(long t, float deltaTime, Vector3D facing, Zone allTheWay) {
		if (!active) return;

		switch (state) {
			default:

				// `direction[1]` is always ±1, so the bee keeps moving vertically toward 74 above
				// the target's y.
				if ((facing.y + 74) < position[1]) {
					direction[1] = -1;
				} else {
					direction[1] = 1;
				}

				// Moves 350 units per second along the current heading.
				position[0] += speed * direction[0] * deltaTime;
				position[1] += speed * direction[1] * deltaTime;
				position[2] += speed * direction[2] * deltaTime;

				getPosition(tempPosition);
				nextCell = cell.findNeighbor(tempPosition);

				// turn corner
				if (nextCell != null && nextCell != cell) {

					nextCell.snapToSplit(tempPosition);
					position[0] = tempPosition.x;
					position[2] = tempPosition.z;

					// turn
					cell = nextCell;
					faceTarget(facing, allTheWay);
				}

				// turn when and if needed

				if (((facing.x - position[0]) * (facing.x - position[0]) + (facing.y - position[1])
						* (facing.y - position[1]) + (facing.z - position[2])
						* (facing.z - position[2])) > sightRange) {
					getPosition(tempPosition);
					faceTarget(facing, allTheWay);
				}

				updateAnimation(facing, deltaTime);

				// If hits player, damage it
				position[1] += size.y;
				if (world.touchesPlayer(position, size)) {
					if (t >= nextAttackTime) {
						world.applyDamage(attacking ? 40 : 20);
						nextAttackTime = t + 1000;
					}
				} else {
					nextAttackTime = 0;
				}
				position[1] -= size.y;

				break;

			case PHASE_IN:
				// Gains 4096 per second from a start of 10, so the bee reaches full scale after
				// about one second and then starts targeting.
				phaseTimer = (int) (phaseTimer + deltaTime * 4096.0f);

				// fully grown at scale 1.0 (4096)
				if (phaseTimer >= 4096) {
					state = TARGETING;
					faceTarget(facing, allTheWay);
				}

				break;

			case DEAD:
				// The cast drops fractions: at 30 updates a second `deltaTime*20` is about 0.67,
				// which truncates to 0. Only the +2 then counts, so going from 30 to above 100
				// takes 36 updates.
				deathTimer += (int) (deltaTime * 20.0f);
				deathTimer += 2;

				if (deathTimer > 100) {
					active = false;
				}
				break;
		}

	}

	private void updateAnimation(Vector3D facing, float deltaTime) {
		// Attacks when within 300 units horizontally (90000 squared) and currently heading toward
		// the target along x or z.
		if (((facing.x - position[0]) * (facing.x - position[0])
				+ (facing.z - position[2]) * (facing.z - position[2])) < 90000.0f
				&& ((facing.x < position[0] && direction[0] < 0)
						|| (facing.x > position[0] && direction[0] > 0)
						|| (facing.x < position[0] && direction[0] < 0)
						|| (facing.z < position[2] && direction[2] < 0)
						|| (facing.z > position[2] && direction[2] > 0))) {
			// Tables switch only on a change of mode; `frame` is kept, and the wrap check below
			// brings it back into range.
			if (!attacking) {
				attacking = true;
				currentAction = actions[1];
				frameStep = currentAction.getNumFrames(0) / 4;
			}
		} else {
			if (attacking) {
				attacking = false;
				currentAction = actions[0];
				frameStep = currentAction.getNumFrames(0) / 6;
			}
		}

		frame += 30.0f * deltaTime * frameStep;

		if (frame > currentAction.getNumFrames(0)) {
			frame = 0;
		}

	}

	/**
	 * In the target's own zone, the heading is chosen by which side of the bee the target lies on
	 * along the corridor. If the target zone has a smaller depth, each axis maps to a fixed
	 * heading, and a larger depth gives the opposite one. At equal depth in another zone the
	 * heading is left unchanged.
	 */
	private void faceTarget(Vector3D facing, Zone facingFrom) {
		// which direction are we?
		if (facingFrom == cell) {
			// we decide direction depending on propagation direction.
			switch (cell.axis) {
				case 1:
				case 2:
					// corridor runs along x
					if (facing.x < position[0]) {
						// target is west
						turn(WEST);
					} else {
						// target is east
						turn(EAST);
					}
					break;
				case 3:
				case 4:
					// corridor runs along z
					if (facing.z < position[2]) {
						turn(SOUTH);
					} else {
						turn(NORTH);
					}
					break;
			}
		} else if (facingFrom.depth < cell.depth) {
			switch (cell.axis) {
				case 1:
					turn(WEST);
					break;
				case 2:
					turn(EAST);
					break;
				case 3:
					turn(SOUTH);
					break;
				case 4:
					turn(NORTH);
					break;
			}
		} else if (facingFrom.depth > cell.depth) {
			switch (cell.axis) {
				case 1:
					turn(EAST);
					break;
				case 2:
					turn(WEST);
					break;
				case 3:
					turn(NORTH);
					break;
				case 4:
					turn(SOUTH);
					break;
			}
		}
	}

	/**
	 * Sets the yaw in quarter-turn steps of 1024 and the matching unit vector in x/z;
	 * `direction[1]` is left to `update`.
	 */
	private void turn(int n) {
		switch (n) {
			case NORTH:
				transform.rotationY(0);
				direction[0] = 0;
				direction[2] = 1;
				break;
			case EAST:
				transform.rotationY(1024);
				direction[0] = 1;
				direction[2] = 0;
				break;
			case SOUTH:
				transform.rotationY(2048);
				direction[0] = 0;
				direction[2] = -1;
				break;
			case WEST:
				transform.rotationY(-1024);
				direction[0] = -1;
				direction[2] = 0;
				break;
		}
	}

	/**
	 * `PHASE_IN` falls through into the default case after building its scale, so both paths share
	 * the same translation and draw. Other living states keep the rotation that `turn` left in
	 * `transform`.
	 */
	public final void render(AffineTrans world, Graphics3D g3d, FigureLayout layout, Effect3D effect) {
		if (!active) return;

		AffineTrans old = layout.getAffineTrans();

		switch (state) {
			case PHASE_IN:
				transform.setIdentity();
				// Uniform scale with `phaseTimer` on the diagonal, where 4096 is 1.0; at 2048 the
				// bee is drawn at half size.
				scaleTransform.set(phaseTimer, 0, 0, 0, 0, phaseTimer, 0, 0, 0, 0, phaseTimer, 0);
				transform.mul(scaleTransform);
			default:
				transform.m03 = (int) position[0];
				transform.m13 = (int) position[1];
				transform.m23 = (int) position[2];
				sharedTransform.set(world);
				sharedTransform.mul(transform);

				layout.setAffineTrans(sharedTransform);
				model.setPosture(currentAction, 0, frame);
				g3d.renderFigure(model, 0, 0, layout, effect);
				break;

			// The dying bee is drawn only as a translated smoke primitive whose face values grow
			// with `deathTimer`. Transparency is enabled just for this draw.
			case DEAD:
				transform.setIdentity();
				transform.m03 = (int) position[0];
				transform.m13 = (int) position[1];
				transform.m23 = (int) position[2];

				sharedTransform.set(world);
				sharedTransform.mul(transform);
				layout.setAffineTrans(sharedTransform);

				HoneyCaveCanvas.faceFlags[0] = deathTimer;
				HoneyCaveCanvas.faceFlags[1] = deathTimer;
				HoneyCaveCanvas.faceFlags[2] = deathTimer * 10;

				effect.setTransparency(true);
				g3d.renderPrimitives(HoneyCaveCanvas.smokeTexture, 0, 0, layout, effect,
						83890224, 1,
						HoneyCaveCanvas.zeroes, HoneyCaveCanvas.emptyInts,
						HoneyCaveCanvas.faceFlags,
						HoneyCaveCanvas.emptyInts);
				effect.setTransparency(false);
				break;
		}

		// Restores the caller's layout transform so later figures drawn with this layout are
		// unaffected.
		layout.setAffineTrans(old);
	}

	/**
	 * Returns true only for the hit that kills. Hits are ignored while phasing in or once health
	 * is negative, and death needs health below 0. With damage 1 that takes six hits from 5.
	 */
	public final boolean onTrigger(int damage, long t) {
		if (health < 0) return false; // already dying
		if (state == PHASE_IN) return false; // still phasing in

		health -= damage;
		if (health < 0) {
			deathTimer = 30;
			state = DEAD;
			transform.setIdentity();
			return true;
		}
		return false;
	}

	/**
	 * `cell` is stored by its depth, which `load` uses as an index into `currentLevel.items`.
	 * Timers are written only for the state that uses them.
	 */
	public final void save(DataOutputStream file) throws IOException {
		file.writeInt(health);
		file.writeFloat(position[0]);
		file.writeFloat(position[1]);
		file.writeFloat(position[2]);
		file.writeFloat(direction[0]);
		file.writeFloat(direction[1]);
		file.writeFloat(direction[2]);
		file.writeInt(cell.depth);
		file.writeBoolean(attacking);
		if (currentAction == actions[0]) {
			file.writeInt(0);
		} else if (currentAction == actions[1]) {
			file.writeInt(1);
		} else {
			System.out.println("SAVE ERROR!!! FlyingBee does not have actionTable set!");
		}
		file.writeInt(frame);

		file.writeLong(nextAttackTime);

		file.writeInt(state);
		if (state == PHASE_IN) {
			file.writeInt(phaseTimer);
		} else if (state == DEAD) {
			file.writeInt(deathTimer);
		}
	}

	/**
	 * The rotation is not saved, so it is rebuilt from the sign of `direction`, checking x before
	 * z. `frameStep` is likewise recomputed from the table id.
	 */
	public final void load(DataInputStream file) throws IOException {
		active = true;

		health = file.readInt();
		position[0] = file.readFloat();
		position[1] = file.readFloat();
		position[2] = file.readFloat();
		direction[0] = file.readFloat();
		direction[1] = file.readFloat();
		direction[2] = file.readFloat();
		cell = HoneyCaveCanvas.currentLevel.items[file.readInt()];
		attacking = file.readBoolean();
		int actionTableId = file.readInt();
		frame = file.readInt();

		nextAttackTime = file.readLong();

		state = file.readInt();
		if (state == PHASE_IN) {
			phaseTimer = file.readInt();
		} else if (state == DEAD) {
			deathTimer = file.readInt();
		}

		if (direction[0] > 0) {
			turn(EAST);
		} else if (direction[0] < 0) {
			turn(WEST);
		} else if (direction[2] > 0) {
			turn(NORTH);
		} else if (direction[2] < 0) {
			turn(SOUTH);
		}

		switch (actionTableId) {
			case 0:
				currentAction = actions[0];
				frameStep = currentAction.getNumFrames(0) / 6;
				break;
			case 1:
				currentAction = actions[1];
				frameStep = currentAction.getNumFrames(0) / 4;
				break;
		}
	}

}
