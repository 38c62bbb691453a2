package com.sonyericsson.app.game3d.deepabyss;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.util.Vector;

/**
 * Class used by a moving object to navigate through several, optionally looping, waypoints at constant speed.
 * 
 * The object has a frame counter which controls the current animation frame based on the elapsed time.
 */
public class PathWalker {

	/**
	 * These three constants are not referenced by any code in this class.
	 */
	public static final int MODE_NEW = 0;
	public static final int MODE_FOR = 1;
	public static final int MODE_DO = 2;

	/** Half the size of the entities outer box */
	private int halfDepth = 107;
	private int halfWidth = 24;
	private int height = 24;

	/** Half the size of the entities inner box */
	private int innerHalfWidth = 150;
	private int innerHalfDepth = 10;
	private int margin = 24; // vertical half extent of the inner box
	private int offset = 30; // vertical offset of the inner box

	private static final int PLAYER_HEIGHT = 190;

	/** Base radius of the game entity */
	private static final int BASE_RADIUS = 100;

	/** Squared base distance for the horizontal collision pre-check */
	private static final int MAX_DIST_SQ = 36100;

	/** The walker's position */
	public float[] position;

	/** The walker's current unit direction of travel */
	private float[] direction;

	/** The walker's cached forward vector */
	public Vector3D forward;

	/** The walker's cached up vector */
	public Vector3D up;

	/** The walker's cached side vector */
	public Vector3D right;

	/** Set when the walker is reset */
	public boolean active = false;
	public Vector3D[] outerCorners = new Vector3D[4];
	public Vector3D[] outerTransformed = new Vector3D[4];
	public Vector3D[] innerCorners = new Vector3D[4];
	public Vector3D[] innerTransformed = new Vector3D[4];

	/** Cached matrix used to place the collision boxes */
	AffineTrans transform = new AffineTrans();

	/** The current segment */
	private Vector3D segment;

	/** The waypoints the walker shall navigate through */
	private Vector3D[] waypoints;

	/** The number of waypoints */
	private int waypointCount;

	/** The index of the waypoints the walker is moving to */
	public int pathIndex = 1;

	/** True if the component X,Y and Z values have met the target. Loop through waypoints if true. */
	private boolean reachedX, reachedY, reachedZ;

	/** True if the path restarts at the first waypoint after the last one instead of being traversed in reverse */
	public boolean loop = false;

	/** True if the walker is traversing waypoints in reverse */
	public boolean reverse = false;

	/** The walkers current speed */
	private int speed = 400;

	/** The animation sequence to be played */
	public ActionTable flyActions;
	private static final int ANIM_SCALE = 100;

	private static final int SIZE_UNIT = 8;

	/** The frame counter the indicates the animation frame of the walker */
	public int frame = 0;

	/**
	 * Creates a new PathWalker
	 */
	public PathWalker() {
		loop = false;
		reverse = false;
		pathIndex = 1;
		position = new float[3];
		reachedX = false;
		reachedY = false;
		reachedZ = false;
		forward = new Vector3D();
		// Micro3D vectors are fixed point with 4096 as 1.0, so this is a unit vector pointing
		// straight up.
		up = new Vector3D(0, 4096, 0);
		right = new Vector3D();
		segment = new Vector3D();
		direction = new float[3];

		// Corners go round the rectangle in order, so consecutive indices (and 3 back to 0) form
		// its four edges.
		outerCorners[0] = new Vector3D(-halfWidth, 0, halfDepth);
		outerCorners[1] = new Vector3D(halfWidth, 0, halfDepth);
		outerCorners[2] = new Vector3D(halfWidth, 0, -halfDepth);
		outerCorners[3] = new Vector3D(-halfWidth, 0, -halfDepth);

		innerCorners[0] = new Vector3D(-innerHalfWidth, 0, innerHalfDepth);
		innerCorners[1] = new Vector3D(innerHalfWidth, 0, innerHalfDepth);
		innerCorners[2] = new Vector3D(innerHalfWidth, 0, -innerHalfDepth);
		innerCorners[3] = new Vector3D(-innerHalfWidth, 0, -innerHalfDepth);
	}

	/**
	 * Creates a new PathWalker from a series of waypoints.
	 * 
	 * @param way
	 *            The waypoints to walk through.
	 * @param loop
	 *            Whether the path should loop.
	 */
	public PathWalker(Vector3D[] way, boolean loop) {
		this();
		this.waypoints = way;
		this.loop = loop;
		// At least two waypoints are required, because the first segment always runs from waypoint
		// 0 to waypoint 1.
		waypointCount = waypoints.length;
		position[0] = waypoints[0].x;
		position[1] = waypoints[0].y;
		position[2] = waypoints[0].z;
		setSegment(waypoints[0], waypoints[1]);
	}

	/**
	 * Resets the images positions and waypoint traversal
	 */
	public void reset() {
		position[0] = waypoints[0].x;
		position[1] = waypoints[0].y;
		position[2] = waypoints[0].z;
		pathIndex = 1;
		reverse = false;
		setSegment(waypoints[0], waypoints[1]);
		frame = 0;
		reachedX = false;
		reachedY = false;
		reachedZ = false;
		active = true;
	}

	/**
	 * Initializes the waypoints to traverse.
	 * 
	 * @param pathCoordinates
	 *            Vector containing Vector3D's
	 */
	public void setWaypoints(Vector pathCoordinates) {
		// The vector must hold at least two Vector3D elements, for the same reason as in the
		// constructor.
		waypointCount = pathCoordinates.size();
		waypoints = new Vector3D[waypointCount];
		pathCoordinates.copyInto(waypoints);
		position[0] = waypoints[0].x;
		position[1] = waypoints[0].y;
		position[2] = waypoints[0].z;
		setSegment(waypoints[0], waypoints[1]);
	}

	/**
	 * Updates the entities position and nagivates through waypoints as defined by the loop flag of the walker.
	 * 
	 * @param deltaTime
	 *            time elapsed since last update
	 */
	public void update(float deltaTime) {
		updateAnimation(deltaTime);

		// Direction is a float unit vector, so each step moves speed * deltaTime along the path.
		// For example, 400 * 0.05 moves 20 units.
		position[0] += direction[0] * speed * deltaTime;
		position[1] += direction[1] * speed * deltaTime;
		position[2] += direction[2] * speed * deltaTime;

		// An axis counts as reached once it is at or past the target in the direction of travel.
		// An axis with zero direction is reached at once. Snapping keeps any overshoot from
		// carrying into the next segment.
		if (position[0] >= waypoints[pathIndex].x && direction[0] >= 0 || position[0] <= waypoints[pathIndex].x
				&& direction[0] <= 0) {
			reachedX = true;
			// snap to waypoint coordinate
			position[0] = waypoints[pathIndex].x;
		}
		if (position[1] >= waypoints[pathIndex].y && direction[1] >= 0 || position[1] <= waypoints[pathIndex].y
				&& direction[1] <= 0) {
			reachedY = true;
			// Snap to waypoint coordinate
			position[1] = waypoints[pathIndex].y;
		}
		if (position[2] >= waypoints[pathIndex].z && direction[2] >= 0 || position[2] <= waypoints[pathIndex].z
				&& direction[2] <= 0) {
			reachedZ = true;
			// Snap to waypoint coordinate
			position[2] = waypoints[pathIndex].z;
		}
		// All three axes must be reached before the target advances. The flags are cleared so that
		// the next segment starts unreached.
		if (reachedX && reachedY && reachedZ) {
			// Proceed to next waypoint
			reachedX = false;
			reachedY = false;
			reachedZ = false;
			if (reverse) {
				pathIndex--;
				// Waypoint 0 has been reached while going backwards, so the walker turns round and
				// heads for waypoint 1 again.
				if (pathIndex < 0) {
					// Have returned to start of path
					pathIndex = 1;
					setSegment(waypoints[0], waypoints[1]);
					reverse = false;
				} else
					setSegment(waypoints[pathIndex + 1], waypoints[pathIndex]);
			} else {
				pathIndex++;
				if (pathIndex == waypointCount) {
					// Have reached end of path
					if (loop) { // Loop from beginning
						// After the wrap segment from last to first, the next advance makes index
						// 1 with the segment 0 to 1.
						pathIndex = 0;
						setSegment(waypoints[waypointCount - 1], waypoints[0]);
					} else { // Go back on same path
						// The walker bounces: it heads back to the second-to-last waypoint. With
						// two waypoints this is index 0.
						pathIndex = waypointCount - 2;
						setSegment(waypoints[waypointCount - 1], waypoints[waypointCount - 2]);
						reverse = true;
					}
				} else
					setSegment(waypoints[pathIndex - 1], waypoints[pathIndex]);
			}
		}
	}

	/**
	 * Selects the next segment for the walker.
	 * 
	 * Updates the direction vectors accordingly.
	 * 
	 * @param from
	 *            segment begin
	 * @param to
	 *            segment end
	 */
	private void setSegment(Vector3D from, Vector3D to) {
		// unit() scales to length 4096, so dividing by 4096 gives a float unit vector. For
		// example, a segment (0,0,300) becomes (0,0,4096) and then (0,0,1.0).
		segment.set(to.x - from.x, to.y - from.y, to.z - from.z);
		segment.unit();
		direction[0] = (float) (segment.x) / 4096;
		direction[1] = (float) (segment.y) / 4096;
		direction[2] = (float) (segment.z) / 4096;

		// Forward is the horizontal projection only, so slopes do not tilt the collision boxes.
		forward.x = segment.x;
		forward.y = 0;
		forward.z = segment.z;
		forward.unit();

		// right = (0,1,0) x forward, a horizontal vector perpendicular to the path.
		right.set(0, 1, 0);
		right.outerProduct(forward);
		right.unit();
	}

	/**
	 * This rebuilds direction for the current index and reverse flag. Index 0 going forwards means
	 * the loop's wrap segment.
	 */
	public void resetSegment() {
		if (reverse) {
			setSegment(waypoints[pathIndex + 1], waypoints[pathIndex]);
		} else {
			if (pathIndex > 0)
				setSegment(waypoints[pathIndex - 1], waypoints[pathIndex]);
			else
				setSegment(waypoints[waypoints.length - 1], waypoints[0]);
		}
	}

	/**
	 * Updates the entities frame counter based on elapsed time. The frame counter corresponds to the current frame of that is to be played of the
	 * animation sequence. It is reset to zero once it reaches the number of frames of the animation sequence.
	 * 
	 * @param deltaTime
	 *            The time elapsed since last update.
	 */
	public void updateAnimation(float deltaTime) {
		if (flyActions == null)
			return;
		// frame is an int, so the float result is truncated. The division by 56 is integer
		// division, so fewer than 56 frames adds nothing. For example, 112 frames gives 2 * 100 *
		// 0.05, which adds 10.
		frame += flyActions.getNumFrames(0) / 56 * ANIM_SCALE * deltaTime;
		// Reset frame count if out of range
		if (frame >= flyActions.getNumFrames(0))
			frame = 0;
	}

	/**
	 * Tests a vertical cylinder against the walker's outer and inner collision boxes.
	 * 
	 * @param dist
	 *            radius of the cylinder
	 * @param size
	 *            half height of the cylinder
	 * @param x
	 *            center x of the cylinder
	 * @param y
	 *            center y of the cylinder
	 * @param z
	 *            center z of the cylinder
	 * 
	 * @return True if the cylinder touches one of the boxes
	 */
	public boolean collides(int dist, int size, int x, int y, int z) {
		// Skip objects that are too far away horizontally
		if ((x - position[0]) * (x - position[0]) + (z - position[2]) * (z - position[2]) > MAX_DIST_SQ + dist * dist)
			return false;

		// The columns are right, up and forward, with translation to the walker's x and z. The y
		// translation is 0 because only the x and z of the corners are compared.
		transform.set(right.x, up.x, forward.x, (int) position[0], right.y, up.y, forward.y, 0, right.z, up.z, forward.z, (int) position[2]);
		// Closed intervals [position-height, position+height] and [y-size, y+size] must overlap.
		// Touching ends count as overlap.
		if (!(position[1] + height < y - size || position[1] - height > y + size))
			if (collidesOuter(transform, dist, x, z))
				return true;
		// The inner box is vertically centred offset units above position, with half extent
		// margin.
		if (!(position[1] + offset + margin < y - size || position[1] + offset - margin > y + size))
			if (collidesInner(transform, dist, x, z))
				return true;

		return false;
	}

	/**
	 * Tests the edges of the transformed outer box against a circle.
	 * 
	 * @param transform
	 *            Its content is composed of the components of the direction vectors of the entity.
	 * 
	 * @return True if an edge of the outer box intersects the circle.
	 */
	private boolean collidesOuter(AffineTrans transform, int radius, int blockX, int blockZ) {
		// Each entry is replaced by the vector that transform returns.
		outerTransformed[0] = transform.transform(outerCorners[0]);
		outerTransformed[1] = transform.transform(outerCorners[1]);
		outerTransformed[2] = transform.transform(outerCorners[2]);
		outerTransformed[3] = transform.transform(outerCorners[3]);

		// Only the edges are tested, so a circle lying entirely inside the box is not reported.
		if (segmentHitsCircle(radius, blockX, blockZ, outerTransformed[1].x, outerTransformed[1].z, outerTransformed[2].x, outerTransformed[2].z))
			return true;
		if (segmentHitsCircle(radius, blockX, blockZ, outerTransformed[2].x, outerTransformed[2].z, outerTransformed[3].x, outerTransformed[3].z))
			return true;
		if (segmentHitsCircle(radius, blockX, blockZ, outerTransformed[3].x, outerTransformed[3].z, outerTransformed[0].x, outerTransformed[0].z))
			return true;
		if (segmentHitsCircle(radius, blockX, blockZ, outerTransformed[0].x, outerTransformed[0].z, outerTransformed[1].x, outerTransformed[1].z))
			return true;

		return false;
	}

	/**
	 * Tests the edges of the transformed inner box against a circle.
	 * 
	 * @param transform
	 *            Its content is composed of the components of the direction vectors of the entity.
	 * 
	 * @return True if an edge of the inner box intersects the circle.
	 */
	private boolean collidesInner(AffineTrans transform, int radius, int blockX, int blockZ) {
		innerTransformed[0] = transform.transform(innerCorners[0]);
		innerTransformed[1] = transform.transform(innerCorners[1]);
		innerTransformed[2] = transform.transform(innerCorners[2]);
		innerTransformed[3] = transform.transform(innerCorners[3]);

		if (segmentHitsCircle(radius, blockX, blockZ, innerTransformed[1].x, innerTransformed[1].z, innerTransformed[2].x, innerTransformed[2].z))
			return true;
		if (segmentHitsCircle(radius, blockX, blockZ, innerTransformed[2].x, innerTransformed[2].z, innerTransformed[3].x, innerTransformed[3].z))
			return true;
		if (segmentHitsCircle(radius, blockX, blockZ, innerTransformed[3].x, innerTransformed[3].z, innerTransformed[0].x, innerTransformed[0].z))
			return true;
		if (segmentHitsCircle(radius, blockX, blockZ, innerTransformed[0].x, innerTransformed[0].z, innerTransformed[1].x, innerTransformed[1].z))
			return true;

		return false;
	}

	/**
	 * Computes whether or not a circle and a line segment intersects. Uses a projection of the circle center onto the line to compute the nearest
	 * point of the segment
	 */
	private boolean segmentHitsCircle(int radius, int ix, int iz, int px, int pz, int cx, int cz) {
		// t is where the circle centre projects onto the line from p to c, with 0 at p and 1 at c.
		float t = (float) ((ix - px) * (cx - px) + (iz - pz) * (cz - pz)) / (((cx - px) * (cx - px) + (cz - pz) * (cz - pz)));
		// Projections beyond either end are moved to the nearer end point.
		if (t < 0 || t > 1)
			t = t < 0 ? 0 : 1;
		int x = (int) (px + t * (cx - px));
		int z = (int) (pz + t * (cz - pz));

		// The test is strict. For example, edge (0,0)-(100,0) and centre (50,30) give t = 0.5 and
		// a distance squared of 900, which hits for radius 40 (1600) but not radius 30.
		if ((ix - x) * (ix - x) + (iz - z) * (iz - z) < radius * radius)
			return true;
		else
			return false;
	}

	/**
	 * This method checks whether a sphere around a point touches the entity collision sphere.
	 */
	public boolean isWithinRadius(int tx, int ty, int tz, int targetRadius) {
		// This is a full 3D sphere test. With targetRadius 50 the limit is 150 squared, 22500, and
		// exactly equal still counts as within.
		if ((tx - position[0]) * (tx - position[0]) + (ty - position[1]) * (ty - position[1]) + (tz - position[2]) * (tz - position[2]) > ((BASE_RADIUS + targetRadius)
				* (BASE_RADIUS + targetRadius))) {
			return false;
		} else {
			return true;
		}
	}
}
