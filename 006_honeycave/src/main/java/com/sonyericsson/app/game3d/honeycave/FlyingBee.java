/*
 * A flying bee enemy that appears in a zone, grows to full size, flies along the zone toward the
 * camera, hurts the player on contact, and turns into fading smoke once its health drops below
 * zero. The `state` field drives it: `spawn` sets 1, `update` moves it to 2 when growth ends,
 * `onTrigger` sets 3, and the dying timer finally clears `active`. `loadResources` must succeed
 * before `spawn` or `render`, and `cave` must be set before `update`, because the model, action
 * tables and collision world are shared statics. `saveState` and `loadState` write and read the
 * same fields in the same order.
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

public final class FlyingBee extends Listener {

	/**
	 * Used both as the collision box for touching the player and as the vertical offset applied
	 * around that test in update.
	 */
	public static final Vector3D size = new Vector3D(47, 43, 50);

	public boolean active;

	private int health = 15;

	public static CollisionWorld cave;

	private AffineTrans rotation = new AffineTrans();

	private static AffineTrans tempTrans = new AffineTrans();

	private static Figure model;

	private ActionTable action;

	public float[] position = new float[3];

	private int speed = 200;

	private float[] direction = new float[3];

	public Zone tile;

	private Zone nextTile;

	private boolean enraged;

	private int frame;

	private int frameRate;

	private static ActionTable[] actions = new ActionTable[2];

	// Earliest time in milliseconds at which the next attack on the player
	// may happen. Reset to 0 while the bee is not touching the player.
	private long nextAttackTime;

	/**
	 * Compared with the squared 3D distance to the camera, so this is 1,000,000, a chase range of
	 * 1000 units.
	 */
	private int chaseRangeSq = 1000 * 200 * 5;

	private Vector3D tmpPos = new Vector3D();

	/**
	 * Fixed-point scale where 4096 is full size; spawn starts it at 10, and render puts it on the
	 * scale matrix diagonal while spawning.
	 */
	private int flyTimer;

	private AffineTrans scaleTrans = new AffineTrans();

	// 1 = spawning, 2 = flying, 3 = dying
	public int state;

	private int dyingTimer;

	public static boolean loadResources() {
		try {
			model = new Figure("/bees/beefly.mbac");
		} catch (Exception e) {
			System.err.println("FlyingBee Figure loading failed!");
			e.printStackTrace();
			return false;
		}

		try {
			actions[0] = new ActionTable("/bees/beefly_fly.mtra");
			actions[1] = new ActionTable("/bees/beefly_attack.mtra");
		} catch (Exception e) {
			System.err.println("FlyingBee ActionTable loading failed!");
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Puts the bee at the zone's min x/z corner and top y, snaps x/z to the zone's split, then
	 * adds a random offset along the axis it will fly on.
	 */
	public final void spawn(Zone z, Vector3D cameraPos, Zone cameraZone) {
		state = 1;
		flyTimer = 10;
		tile = z;
		position[0] = tile.minX;
		position[1] = tile.maxY;
		position[2] = tile.minZ;
		getPosition(tmpPos);
		tile.snapToSplit(tmpPos);
		position[0] = tmpPos.x;
		position[2] = tmpPos.z;
		// Axes 1 and 2 steer along x in setDirection, so the offset spreads bees along their
		// flight line.
		if (tile.axis != 1 && tile.axis != 2) {
			position[2] += (HoneyCaveCanvas.random.nextInt(tile.sizeZ));
		} else {
			position[0] += (HoneyCaveCanvas.random.nextInt(tile.sizeX));
		}
		turnAtTile(cameraPos, cameraZone);
		action = actions[0];
		frameRate = action.getNumFrames(0) / 6;
		enraged = false;
		health = 15;
		active = true;
	}

	public final void getPosition(Vector3D out) {
		out.set((int) position[0], (int) position[1], (int) position[2]);
	}

	public final void update(long time, float dt, Vector3D cameraPos, Zone cameraZone) {
		if (!active)
			return;
		switch (state) {
		case 1:
			// Grow in
			flyTimer += dt * (1 << 12);
			if (flyTimer >= (1 << 12)) {
				state = 2;
				turnAtTile(cameraPos, cameraZone);
			}
			break;
		case 3:
			// Die
			dyingTimer += (int) (dt * 20.0f);
			dyingTimer += 2;
			if (dyingTimer > 100) {
				active = false;
			}
			break;
		default:
			// Vertical movement descends while more than 74 above the camera and climbs otherwise.
			if (cameraPos.y + 74 < position[1]) {
				direction[1] = -1;
			} else {
				direction[1] = 1;
			}
			
			// Move the bee
			position[0] += direction[0] * speed * dt;
			position[1] += direction[1] * speed * dt;
			position[2] += direction[2] * speed * dt;
			getPosition(tmpPos);
			// On crossing into another zone, x and z snap to the new zone's split line, and the
			// bee steers again.
			nextTile = tile.findNeighbor(tmpPos);
			if (nextTile != null && nextTile != tile) {
				nextTile.snapToSplit(tmpPos);
				position[0] = tmpPos.x;
				position[2] = tmpPos.z;
				tile = nextTile;
				turnAtTile(cameraPos, cameraZone);
			}
			
			// Steer again when the player is out of chase range
			if (((cameraPos.x - position[0]) * (cameraPos.x - position[0]) + (cameraPos.y - position[1])
					* (cameraPos.y - position[1]) + (cameraPos.z - position[2]) * (cameraPos.z - position[2])) > chaseRangeSq) {
				getPosition(tmpPos);
				turnAtTile(cameraPos, cameraZone);
			}
			
			updateAnimation(cameraPos, dt);

			
			// The touch test uses a box raised by size.y; the matching subtraction below must stay
			// paired with this line or the bee drifts upward.
			position[1] += size.y;
			if (cave.touchesPlayer(position, size)) {
				
				// Attack the player
				if (time >= nextAttackTime) {
					if (enraged) {
						cave.applyDamage(100);
					} else {
						cave.applyDamage(50);
					}
					nextAttackTime = time + 1000;
				}
			} else {
				nextAttackTime = 0;
			}
			position[1] -= size.y;

			break;
		}
	}

	/**
	 * Within 300 units horizontally and moving toward the camera on x or z, the bee uses the
	 * attack table at frames/4, otherwise the fly table at frames/6. Tables only swap when the
	 * mood changes. The frame then advances by 30*dt*frameRate, truncated to int; for example, 24
	 * frames gives 4, and dt 0.05 adds 6, wrapping to 0 past the table's frame count.
	 */
	private void updateAnimation(Vector3D cameraPos, float dt) {
		// Check if the player is in sight
		if (((cameraPos.x - position[0]) * (cameraPos.x - position[0]) + (cameraPos.z - position[2])
				* (cameraPos.z - position[2])) < 300 * 300
				&& ((cameraPos.x < position[0] && direction[0] < 0)
						|| (cameraPos.x > position[0] && direction[0] > 0)
						|| (cameraPos.x < position[0] && direction[0] < 0)
						|| (cameraPos.z < position[2] && direction[2] < 0)
						|| (cameraPos.z > position[2] && direction[2] > 0))) {

			// The player is in sight, attack!
			if (!enraged) {
				enraged = true;
				action = actions[1];
				frameRate = action.getNumFrames(0) / 4;
			}
		} else {
			if (enraged) {
				enraged = false;
				action = actions[0];
				frameRate = action.getNumFrames(0) / 6;
			}
		}

		frame += 30 * dt * frameRate;
		if (frame > action.getNumFrames(0))
			frame = 0;
	}

	/**
	 * Calculates the walking direction at a tile change.
	 */
	private void turnAtTile(Vector3D cameraPos, Zone cameraZone) {
		// If the camera is in the same zone, the bee heads toward it along the zone's axis. A
		// lower camera depth reverses the axis's direction, and a greater one keeps it. A
		// different zone of equal depth leaves the heading unchanged.
		if (cameraZone == tile) {
			// Same as camera tile
			switch (tile.axis) {
			case 1:
			case 2:
				if (cameraPos.x < position[0]) {
					setDirection(2);
				} else {
					setDirection(1);
				}
				break;
			case 3:
			case 4:
				if (cameraPos.z < position[2]) {
					setDirection(4);
				} else {
					setDirection(3);
				}
				break;
			}
		} else if (cameraZone.depth < tile.depth) {
			// Camera tile has a lower depth than the tile
			switch (tile.axis) {
			case 1:
				setDirection(2);
				break;
			case 2:
				setDirection(1);
				break;
			case 3:
				setDirection(4);
				break;
			case 4:
				setDirection(3);
				break;
			}
		} else if (cameraZone.depth > tile.depth) {
			// Camera tile has a greater depth than the tile
			switch (tile.axis) {
			case 1:
				setDirection(1);
				break;
			case 2:
				setDirection(2);
				break;
			case 3:
				setDirection(3);
				break;
			case 4:
				setDirection(4);
				break;
			}
		}
	}

	private void setDirection(int dir) {
		// Angles follow the micro3d convention of 4096 per full turn, so 1024 is a quarter turn.
		// Only x and z are set here; update decides y.
		switch (dir) {
		case 3: // +z
			rotation.rotationY(0);
			direction[0] = 0;
			direction[2] = 1;
			break;
		case 4: // -z
			rotation.rotationY(2048);
			direction[0] = 0;
			direction[2] = -1;
			break;
		case 1: // +x
			rotation.rotationY(1024);
			direction[0] = 1;
			direction[2] = 0;
			break;
		case 2: // -x
			rotation.rotationY(-1024);
			direction[0] = -1;
			direction[2] = 0;
			break;
		}
	}

	/**
	 * Render the model.
	 * 
	 * @param viewTrans
	 *            the view transformation
	 * @param graphics
	 *            the Graphics3D object used for rendering
	 * @param layout
	 *            the Figurelayout used for rendering
	 * @param effect
	 *            the Effect3D used for rendering
	 */
	public final void render(AffineTrans viewTrans, Graphics3D graphics, FigureLayout layout, Effect3D effect) {
		if (!active)
			return;
		// The layout's transform is saved and restored at the end so later figures are unaffected.
		AffineTrans cam = layout.getAffineTrans();
		switch (state) {
		case 1:
			// While spawning, the model is scaled by flyTimer and then falls through to the normal
			// translate-and-draw path.
			rotation.setIdentity();
			scaleTrans.set(	flyTimer, 0, 0, 0,
							0, flyTimer, 0, 0,
							0, 0, flyTimer, 0);
			rotation.mul(scaleTrans);
			// fall through
		default:
			// Adjust coordinates
			rotation.m03 = (int) position[0];
			rotation.m13 = (int) position[1];
			rotation.m23 = (int) position[2];
			tempTrans.set(viewTrans);
			tempTrans.mul(rotation);
			layout.setAffineTrans(tempTrans);
			model.setPosture(action, 0, frame);
			graphics.renderFigure(model, 0, 0, layout, effect);
			break;
		case 3:
			// Adjust coordinates
			rotation.setIdentity();
			rotation.m03 = (int) position[0];
			rotation.m13 = (int) position[1];
			rotation.m23 = (int) position[2];
			// Adjust coordinates
			tempTrans.set(viewTrans);
			tempTrans.mul(rotation);
			layout.setAffineTrans(tempTrans);
			// Dying draws the smoke texture at the bee's position with flags that grow with
			// dyingTimer, and transparency is enabled only for this draw.
			HoneyCaveCanvas.faceFlags[0] = HoneyCaveCanvas.faceFlags[1] = dyingTimer;
			HoneyCaveCanvas.faceFlags[2] = dyingTimer * 10;
			effect.setTransparency(true);
			graphics.renderPrimitives(HoneyCaveCanvas.smokeTexture, 0, 0, layout, effect,
					83890224, 1,
					HoneyCaveCanvas.zeroes, HoneyCaveCanvas.emptyInts, HoneyCaveCanvas.faceFlags,
					HoneyCaveCanvas.emptyInts);
			effect.setTransparency(false);
			break;
		}

		layout.setAffineTrans(cam);
	}

	public final boolean onTrigger(int amount, long time) {
		// Hits are ignored while spawning or once already dead. True is returned only on the hit
		// that takes health below zero; from 15, a hit of 16 kills, but a hit of 15 leaves 0.
		if (health < 0) {
			return false;
		}

		if (state == 1) {
			return false;
		}

		health -= amount;
		if (health < 0) {
			dyingTimer = 30;
			state = 3;
			rotation.setIdentity();
			return true;
		}

		return false;
	}

	public final void saveState(DataOutputStream out) throws IOException {
		out.writeInt(health);
		out.writeFloat(position[0]);
		out.writeFloat(position[1]);
		out.writeFloat(position[2]);
		out.writeFloat(direction[0]);
		out.writeFloat(direction[1]);
		out.writeFloat(direction[2]);
		// The zone's depth is saved, and loadState uses it as an index into the current level's
		// items.
		out.writeInt(tile.depth);
		out.writeBoolean(enraged);
		if (action == actions[0]) {
			out.writeInt(0);
		} else if (action == actions[1]) {
			out.writeInt(1);
		} else {
			System.out.println("SAVE ERROR!!! FlyingBee does not have actionTable set!");
		}

		out.writeInt(frame);
		out.writeLong(nextAttackTime);
		out.writeInt(state);
		// Only the timer belonging to the current state is written; loadState reads it back under
		// the same test.
		if (state == 1) {
			out.writeInt(flyTimer);
		} else if (state == 3) {
			out.writeInt(dyingTimer);
		}
	}

	public final void loadState(DataInputStream in) throws IOException {
		active = true;
		health = in.readInt();
		position[0] = in.readFloat();
		position[1] = in.readFloat();
		position[2] = in.readFloat();
		direction[0] = in.readFloat();
		direction[1] = in.readFloat();
		direction[2] = in.readFloat();
		tile = HoneyCaveCanvas.currentLevel.items[in.readInt()];
		enraged = in.readBoolean();
		int actionIndex = in.readInt();
		frame = in.readInt();
		nextAttackTime = in.readLong();
		state = in.readInt();
		if (state == 1) {
			flyTimer = in.readInt();
		} else if (state == 3) {
			dyingTimer = in.readInt();
		}

		// The rotation is not saved, so it is rebuilt from the saved direction sign.
		if (direction[0] > 0) {
			setDirection(1);
		} else if (direction[0] < 0) {
			setDirection(2);
		} else if (direction[2] > 0) {
			setDirection(3);
		} else if (direction[2] < 0) {
			setDirection(4);
		}

		// frameRate is not saved and is recomputed from the restored table, using the same
		// divisors as spawn and updateAnimation.
		switch (actionIndex) {
		case 0:
			action = actions[0];
			frameRate = action.getNumFrames(0) / 6;
			break;
		case 1:
			action = actions[1];
			frameRate = action.getNumFrames(0) / 4;
			break;
		}
	}

}
