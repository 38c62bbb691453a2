/*
 * Patrols back and forth between two waypoints, fires a projectile ahead when the player is in
 * front, in range and reachable, hurts the player on contact, and falls away once its health runs
 * out. loadAssets must succeed before any bee updates or renders, because the model, action table
 * and projectile texture are static and shared by all bees. setRoute sets up the route and enters
 * patrol. After that, update advances the state machine once per tick, onTrigger applies hits from
 * outside, and render draws the figure plus any projectile in flight. save and load write and read
 * the same fields in the same order.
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

///////////////////////////////////////////////////
///////　BeeGuard クラス                  //////////
///////////////////////////////////////////////////

public final class BeeGuard extends Listener
{
	// bounding volume
	public static final Vector3D size = new Vector3D(30, 70, 30);
	/**
	 * Cube used as the bee's own box in the line-of-sight test, and as the projectile's box when
	 * testing whether it touches the player.
	 */
	private Vector3D hitBox = new Vector3D(32, 32, 32);

	public int health = 50;
	private CollisionWorld stage;//a.k.a. world/map

	private AffineTrans rotation = new AffineTrans();
	private static AffineTrans tempTrans = new AffineTrans();

	// model
	private static Figure model;
	private static ActionTable actions;
	/**
	 * Index into the action table: 0 while walking and 1 while shooting. frame is the posture
	 * frame within that action.
	 */
	private int action;

	// route
	public float[] position = new float[3];
	private int height;
	private int speed;
	private Vector3D[] waypoints = new Vector3D[2];
	public int waypointIndex;
	private float[] direction = new float[3];
	private boolean reachedX, reachedZ;
	public boolean reversed = false;
	private int frame;

	// attack
	private Vector3D scratch = new Vector3D();
	private static Vector3D sharedScratch = new Vector3D();
	static
	{
		new Vector3D(10, 10, 10);
	}
	private static final Vector3D playerSize = new Vector3D(35, 74, 35);
	private float[] knockDir = new float[3];
	private float[] knockPos = new float[3];
	private float knockDist;
	private float knockSpeed = 700.0f;
	private long nextAttackTime;
	private boolean knockedBack;

	// bullet rendering
	private static Texture bulletTexture;
	private static final int[] noIndices = new int[0];
	private static final int[] vertexColors = new int[3];
	private static final int[] texCoords = { 32, 32, 0, 0, 0, 16, 16, 0 };

	// flash effect
	private long hitFlashTime;
	private boolean hitFlash;

	// state machine
	private long stateEndTime;
	/**
	 * States used: 1 patrol, 4 patrol after the player was seen ahead, 3 attacking, 5 falling
	 * after death, 6 dead. update resets any other value to 1.
	 */
	private int  state;

	public BeeGuard(CollisionWorld stage)
	{
		this.stage = stage;
	}

	/**
	 * Places the bee on the first corner, aims it at waypoint 1 and enters patrol, but leaves
	 * direction untouched. A zero direction component counts as reached at once in moveAlongRoute,
	 * so a fresh bee snaps to waypoint 1 on its first move and then walks back toward waypoint 0.
	 */
	public final void setRoute(int minX, int maxX, int minZ, int maxZ, int y)
	{
		height = y;
		position[0] = minX;
		position[1] = height;
		position[2] = minZ;

		waypoints[0] = new Vector3D(minX, y, minZ);
		waypoints[1] = new Vector3D(maxX, y, maxZ);
		speed = 100;

		waypointIndex = 1;
		reversed = false;
		reachedX = reachedZ = false;

		state = 1;
	}

	/**
	 * Returns false at the first asset that fails, leaving the later ones unloaded.
	 */
	public static boolean loadAssets()
	{
		// load model
		try
		{
			model = new Figure("/bees/beeguard.mbac");
		}
		catch (Exception e)
		{
			System.err.println("BeeGuard Figure loading failed!");
			e.printStackTrace();
			return false;
		}

		// load bullet texture
		try
		{
			bulletTexture = new Texture("/textures/bullet.bmp", true);
		}
		catch (Exception e)
		{
			System.err.println("BeeGuard bullet texture loading failed!");
			e.printStackTrace();
			return false;
		}

		// load action table
		try
		{
			actions = new ActionTable("/bees/beeguard_walk_shoot.mtra");
		}
		catch (Exception e)
		{
			System.err.println("BeeGuard ActionTable loading failed!");
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public final void update(float dt, long timeNow)
	{
		switch (state)
		{
		default:
			state = 1;
			break;
		case 1:
		case 4:
			if (canSeePlayer())
			{
				// Line of sight runs from 70 above the bee's base to 74 above the player's cell.
				sharedScratch.set((int)position[0], height + 70,
					(int)position[2]);
				scratch.set(HoneyCaveCanvas.playerState.cell);
				scratch.y += 74;
				boolean ok = stage.hasClearPath(sharedScratch, hitBox,
					scratch, playerSize, direction[0] == 0, true,
					direction[2] == 0);
				// Fires only when canSeePlayer passed and the path is clear. startAttack itself
				// declines while a projectile is still flying, and patrol movement still runs this
				// tick.
				if (ok)
					startAttack(timeNow);
			}

			moveAlongRoute(dt);
			break;

		case 3:// 공격중
			// dt is scaled by 1000000 into frame units, e.g. dt 0.02 adds 20000. The wrap back to
			// 0 is skipped while the shooting action plays.
			frame += 1000000 * dt;
			if (frame > actions.getNumFrames(0) + 0 && action != 1)
				frame = 0;

			// Once the attack time is over, the bee returns to patrol with the walk action from
			// frame 0.
			if (timeNow > stateEndTime)
			{
				state = 1;
				action = 0;
				frame = 0;
			}
			break;

		case 5:// death falling
			// Falls 500 units per unit of dt and drags height along, since render places the model
			// from height.
			position[1] -= 500.0f * dt;

			height = (int)position[1];

			if (timeNow > stateEndTime)
				state = 6;
			break;

		case 6:// dead
			break;
		}

		// 공격속도 맞추기
		position[1] += size.y;
		// The position is raised by size.y only for this contact test and lowered again right
		// after, so its net value is unchanged.
		if (stage.touchesPlayer(position, size))
		{
			// Contact deals 100 damage at most once every 500 time units. Breaking contact zeroes
			// nextAttackTime, so the next touch hits at once.
			if (timeNow >= nextAttackTime)
			{
				stage.applyDamage(100);
				nextAttackTime = timeNow + 500;
			}
		}
		else
			nextAttackTime = 0;
		position[1] -= size.y;

		if (knockedBack)
		{
			// knockDist sums the signed steps of both axes, so firing toward negative x gives a
			// negative total. That is why its absolute value is compared with 800.
			knockPos[0] += knockDir[0] * knockSpeed * dt;
			knockPos[2] += knockDir[2] * knockSpeed * dt;
			knockDist += knockDir[0] * knockSpeed * dt + knockDir[2]
				* knockSpeed * dt;

			// A projectile that reaches the player deals 150 damage and is removed.
			if (stage.touchesPlayer(knockPos, hitBox))
			{
				stage.applyDamage(150);
				knockedBack = false;
			}

			if (Math.abs(knockDist) > 800)
				knockedBack = false;
		}

		if (hitFlash)
		{
			// When the flash time passes, the flash ends and hitFlashTime moves 200 further ahead,
			// so onTrigger cannot start another flash until then.
			if (timeNow > hitFlashTime)
			{
				hitFlashTime = timeNow + 200;
				hitFlash = false;
			}
		}
	}

	// is the player ahead on the route and within range?
	private boolean canSeePlayer()
	{
		// The bee's height must lie between the player's cell height and 148 above it.
		if (height < HoneyCaveCanvas.playerState.cell.y
			|| height > HoneyCaveCanvas.playerState.cell.y + 148)
			return false;

		// Only the half-space ahead along the dominant axis of travel counts. With direction still
		// zero, the z branch is taken, neither side passes, and nothing is seen.
		if (Math.abs(direction[0]) > Math.abs(direction[2]))
		{
			if (!(direction[0] < 0 && HoneyCaveCanvas.playerState.cell.x < position[0])
				&& !(direction[0] > 0 && HoneyCaveCanvas.playerState.cell.x > position[0]))
				return false;
		}
		else
		{
			if (!(direction[2] < 0 && HoneyCaveCanvas.playerState.cell.z < position[2])
				&& !(direction[2] > 0 && HoneyCaveCanvas.playerState.cell.z > position[2]))
				return false;
		}

		// Seeing the player ahead switches patrol to state 4 even when the player is out of range.
		if (state == 1)
			state = 4;

		// Squared horizontal distance against 800 squared (640000), e.g. offsets 600 and 500 give
		// 610000, which is in range.
		if ((HoneyCaveCanvas.playerState.cell.x - position[0])
			* (HoneyCaveCanvas.playerState.cell.x - position[0])
			+ (HoneyCaveCanvas.playerState.cell.z - position[2])
			* (HoneyCaveCanvas.playerState.cell.z - position[2]) < 800 * 800)
			return true;

		return false;
	}

	private void startAttack(long timeNow)
	{
		if (knockedBack)
			return;

		// The projectile flies along the current travel direction from a point 50 ahead, 50 to the
		// side and 50 up, e.g. heading +x it spawns at x+50, z+50.
		knockDir[0] = direction[0];
		knockDir[2] = direction[2];

		knockPos[0] = position[0] + direction[0] * 50.0f + direction[2]
			* 50.0f;
		knockPos[1] = position[1] + 50.0f;
		knockPos[2] = position[2] + direction[2] * 50.0f + direction[0]
			* 50.0f;

		knockDist = 0.0f;
		knockedBack = true;
		state = 3;
		// 800000/knockSpeed gives 1142 at speed 700: the time, scaled by 1000, for the projectile
		// to cover the 800 units at which update drops it.
		stateEndTime = timeNow + (int)(800000.0f / knockSpeed);

		action = 1;
		frame = 0;
	}

	/**
	 * An axis counts as reached when the bee is at or past the waypoint in its direction of
	 * travel, and a zero component always counts. An axis the route does not move along therefore
	 * never blocks arrival, and any overshoot is clipped back onto the waypoint.
	 */
	private void moveAlongRoute(float dt)
	{
		position[0] += speed * direction[0] * dt;
		position[2] += speed * direction[2] * dt;

		if ((position[0] >= waypoints[waypointIndex].x && direction[0] >= 0)
			|| (position[0] <= waypoints[waypointIndex].x && direction[0] <= 0))
		{
			reachedX = true;
			position[0] = waypoints[waypointIndex].x;
		}
		if ((position[2] >= waypoints[waypointIndex].z && direction[2] >= 0)
			|| (position[2] <= waypoints[waypointIndex].z && direction[2] <= 0))
		{
			reachedZ = true;
			position[2] = waypoints[waypointIndex].z;
		}

		// On arrival the index moves to the other waypoint: going forward from 1 wraps to 0 and
		// heads back, and from 0 it goes to 1 and heads forward, so the bee walks back and forth.
		if (reachedX && reachedZ)
		{
			reachedX = reachedZ = false;

			if (reversed)
			{
				waypointIndex--;
				if (waypointIndex < 0)
				{
					waypointIndex = 1;
					setDirection(waypoints[0], waypoints[1]);
					reversed = false;
				}
				else
					setDirection(waypoints[waypointIndex + 1],
						waypoints[waypointIndex]);
			}
			else
			{
				waypointIndex++;
				if (waypointIndex == 2)
				{
					waypointIndex = 0;
					setDirection(waypoints[1], waypoints[0]);
				}
				else
					setDirection(waypoints[waypointIndex - 1],
						waypoints[waypointIndex]);
			}
		}

		frame += 1000000 * dt;
		if (frame > actions.getNumFrames(0) && action != 1)
			frame = 0;
	}

	/**
	 * unit() scales to length 4096, micro3d's fixed-point 1.0, so dividing by 4096 gives float
	 * components in -1..1. Facing follows the dominant axis, in angle units where 4096 is a full
	 * turn and 1024 a quarter turn.
	 */
	private void setDirection(Vector3D start, Vector3D end)
	{
		scratch.set(end.x - start.x, end.y - start.y,
			end.z - start.z);
		scratch.unit();
		direction[0] = scratch.x / 4096.f;
		direction[2] = scratch.z / 4096.f;

		if (Math.abs(end.x - start.x) > Math.abs(end.z - start.z))
		{
			if (start.x > end.x)
				rotation.rotationY(-1024);
			else
				rotation.rotationY(1024);
		}
		else
		{
			if (start.z > end.z)
				rotation.rotationY(2048);
			else
				rotation.rotationY(0);
		}
	}

	/**
	 * Returns true only for the hit that takes health to zero or below; hits on a bee already dead
	 * are ignored. A lethal hit starts the 3000-unit fall, turns the model a half turn about x and
	 * cancels any flash.
	 */
	public final boolean onTrigger(int impact, long tick)
	{
		if (health <= 0)
			return false;

		health -= impact;

		if (health <= 0)
		{
			state = 5;
			stateEndTime = tick + 3000;

			rotation.rotationX(2048);
			height -= 50;

			hitFlash = false;
			return true;
		}

		// A surviving hit starts a 200-unit flash unless the previous one has not expired yet.
		if (tick > hitFlashTime)
		{
			hitFlashTime = tick + 200;
			hitFlash = true;
		}
		return false;
	}

	public final void render(AffineTrans trans, Graphics3D g3d,
		FigureLayout layout, Effect3D effect)
	{
		if (state == 6) // don't need to render it if it's dead
			return;

		// While flashing, the bee is not drawn at all, so hits show as blinks.
		if (hitFlash)
			return;

		// The model sits 70 above height, matching the eye point used for line of sight.
		rotation.m03 = (int)position[0];
		rotation.m13 = height + 70;
		rotation.m23 = (int)position[2];

		// The caller's layout transform is saved here and put back at the end.
		AffineTrans origTransform = layout.getAffineTrans();

		tempTrans.set(trans);
		tempTrans.mul(rotation);
		layout.setAffineTrans(tempTrans);

		model.setPosture(actions, action, frame);
		g3d.renderFigure(model, 0, 0, layout, effect);

		if (knockedBack)
		{
			// The rotation matrix is reused for the projectile by overwriting its translation. The
			// next render sets it back from position.
			rotation.m03 = (int)knockPos[0];
			rotation.m13 = (int)knockPos[1];
			rotation.m23 = (int)knockPos[2];

			tempTrans.set(trans);
			tempTrans.mul(rotation);
			g3d
				.renderPrimitives(bulletTexture, 0, 0, layout, effect,
					83890192,
					1, vertexColors, noIndices, texCoords, noIndices);
		}

		layout.setAffineTrans(origTransform);
	}

	/**
	 * Field order must match load exactly, and the projectile fields are written only while one is
	 * flying. Waypoints and speed are not saved, so setRoute must have rebuilt the same route
	 * before load.
	 */
	public final void save(DataOutputStream stream) throws IOException
	{
		stream.writeInt(health);
		stream.writeFloat(position[0]);
		stream.writeInt(height);
		stream.writeFloat(position[2]);
		stream.writeInt(waypointIndex);
		stream.writeFloat(direction[0]);
		stream.writeFloat(direction[2]);
		stream.writeBoolean(reversed);
		stream.writeInt(action);
		stream.writeInt(frame);
		stream.writeBoolean(knockedBack);
		if (knockedBack)
		{
			stream.writeFloat(knockPos[0]);
			stream.writeFloat(knockPos[1]);
			stream.writeFloat(knockPos[2]);
			stream.writeFloat(knockDir[0]);
			stream.writeFloat(knockDir[1]);
			stream.writeFloat(knockDir[2]);
			stream.writeFloat(knockDist);
		}
		stream.writeLong(nextAttackTime);
		stream.writeInt(state);
		stream.writeLong(stateEndTime);
	}

	public final void load(DataInputStream stream) throws IOException
	{
		health = stream.readInt();
		position[0] = stream.readFloat();
		position[1] = height = stream.readInt();
		position[2] = stream.readFloat();
		waypointIndex = stream.readInt();
		direction[0] = stream.readFloat();
		direction[2] = stream.readFloat();
		reversed = stream.readBoolean();
		action = stream.readInt();
		frame = stream.readInt();
		knockedBack = stream.readBoolean();
		if (knockedBack)
		{
			knockPos[0] = stream.readFloat();
			knockPos[1] = stream.readFloat();
			knockPos[2] = stream.readFloat();
			knockDir[0] = stream.readFloat();
			knockDir[1] = stream.readFloat();
			knockDir[2] = stream.readFloat();
			knockDist = stream.readFloat();
		}
		nextAttackTime = stream.readLong();
		state = stream.readInt();
		stateEndTime = stream.readLong();

		// Facing is not saved, so it is rebuilt from the signs of direction, checking x before z.
		if (direction[0] < 0)
			rotation.rotationY(-1024);
		else if (direction[0] > 0)
		{
			rotation.rotationY(1024);
		}
		else if (direction[2] < 0)
			rotation.rotationY(2048);
		else
			rotation.rotationY(0);
	}
}
