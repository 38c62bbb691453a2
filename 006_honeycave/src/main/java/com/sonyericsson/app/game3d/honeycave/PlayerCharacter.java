/*
 * Drives the player bear each frame: keypad input moves it along one axis of the current zone, a
 * staged timer table raises and lowers it, collision flags from the shared CollisionWorld hold it
 * on floors and lifts or stop it at walls, and shots hit targets for score. update must run once
 * per frame before render, and it reads currentCell, so reset, load or the canvas must set a zone
 * first. position holds the float coordinates and cell holds their integer copy, which collision,
 * shooting and rendering read. The static game and physics references are shared by every instance
 * and are replaced by each constructor call. save and load write and read the same fields in the
 * same order.
 */
package com.sonyericsson.app.game3d.honeycave;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PlayerCharacter {
    /**
     * Box size passed to physics.findHit when a shot is fired.
     */
    private static final Vector3D hitBox;
    static {
        hitBox = new Vector3D(10, 10, 10);
    }
	/**
	 * Float world coordinates; every change here should be followed by a refresh of cell, because
	 * collision and rendering read cell.
	 */
	public float[] position = new float[3];
	public Vector3D cell = new Vector3D();
	/**
	 * Copied at the start of each update so applyPlatform can tell the sign of this frame's motion
	 * and undo blocked x or z steps.
	 */
	public float[] prevPosition = new float[3];
	/**
	 * moveDir is the axis the player walks on now (1 is +x, 2 is -x, 3 is +z, 4 is -z). inputDir
	 * is the one requested by setDirection, and it stays pending until updateInput steering adopts
	 * it.
	 */
	private int moveDir;
	public int inputDir;
	private int facing;
	/**
	 * steerLeft records which of forward (true) or backward was held when a pending direction
	 * change began. The change is applied only once that input is released.
	 */
	private boolean steerLeft;
	private boolean steering;
	/**
	 * Keypad bit masks set by setMirrored and tested against the pad word in updateInput.
	 */
	private int ascendMask;
	private int strafeMask;
	private int descendMask;
	private int actionMask;
	/**
	 * Per-frame intent flags. Several key sources OR into them, and they are cleared at the end of
	 * updateInput. leftInput moves forward, downInput moves backward, upInput rises and rightInput
	 * enters action state 2.
	 */
	private boolean upInput, downInput, leftInput, rightInput;
	private boolean mirrored = false;
	/**
	 * Parallel tables: fallLimits are cumulative milliseconds since the rise began, and fallSpeeds
	 * are units per second used until that limit. The rise goes fast to slow (800 then 100), and
	 * the descent walks the same table backwards.
	 */
	private static final int[] fallSpeeds = {800, 500, 200, 100};
	private static final int[] fallLimits = {300, 475, 525, 560};
	/**
	 * fallStage indexes the tables and fallTimer is the milliseconds elapsed within the rise.
	 * During descent the timer counts back down from 560.
	 */
	private int fallStage;
	private int fallTimer;
	/**
	 * falling is true while the staged rise runs. grounded is true while the staged descent runs
	 * in update. Both false means the player is resting on a floor.
	 */
	private boolean falling;
	private boolean grounded;
	/**
	 * Union of the collision bit flags from the current zone and its prev and next neighbours,
	 * computed in checkHits and consumed by applyPlatform.
	 */
	private int hitResult;
	public static CollisionWorld physics;
	public static HoneyCaveCanvas game;
	public int energy = 1000;
	
	/**
	 * Time before which another shot is refused. regenEnergy also waits for it, and the muzzle
	 * flash blinks until it.
	 */
	private long nextShotTime;
	private Listener target;
	private long lastTime = -1;
	public Zone nextCell = new Zone();
	public Zone currentCell;
	public boolean dirty = false;
	/**
	 * Platform the player rides. Its body field points back here while attached, and every detach
	 * clears both sides.
	 */
	private MovingPlateau lift;
	/**
	 * Holds the yaw set by setFacing. render overwrites only its translation column each frame.
	 */
	private AffineTrans bodyTransform = new AffineTrans();
	private static Figure bearFigure;
	private static Figure angelFigure;
	private static ActionTable actionTable;
	private AffineTrans savedLayout;
	private AffineTrans tempTransform = new AffineTrans();
	public static Light sceneLight
	 = new Light(new Vector3D(512, 256, 512), 2048, 2048);
	/**
	 * Muzzle flash offset from cell along the facing axis, chosen by setFacing.
	 */
	private int flashX;
	private int flashZ;
	private long nextBlinkTime;
	private boolean flashVisible;
	private static Texture muzzleTexture;
	private static final int[] flashPaletteA, flashPaletteB, emptyInts;
	static {
		flashPaletteA = new int[12];
		flashPaletteA[1] = 0x40;
		flashPaletteA[4] = 0x40;
		flashPaletteA[5] = 0x40;
		flashPaletteA[8] = 0x40;
		flashPaletteB = new int[8];
		flashPaletteB[2] = 0x16;
		flashPaletteB[4] = 0x16;
		flashPaletteB[5] = 0x16;
		flashPaletteB[7] = 0x16;
		emptyInts = new int[0];
	}
    /**
     * Static action index also passed to setPosture: 0 plain, 1 energy regeneration, 2 the lowered
     * stance.
     */
    public static int actionState;
	private int actionFrame;
	private int actionKind = 0;
	/**
	 * Stores the canvas and collision world in the static fields and installs the normal key
	 * layout.
	 */
	public PlayerCharacter(final HoneyCaveCanvas canvas,
	 final CollisionWorld physics) {
        game = canvas;
        PlayerCharacter.physics = physics;
        setMirrored(false);
	}
	/**
	 * Loads each asset in turn into static fields and returns false at the first failure, so later
	 * assets stay unloaded. Call it before rendering or animating.
	 */
	public static boolean loadAssets() {
		try {
			bearFigure = new Figure("/player/bear.mbac");
		}
		catch (Exception e) {
			System.err.println("Player Figure loading failed!");
			e.printStackTrace();
			return false;
		}
		try {
			angelFigure = new Figure("/player/bear_angel.mbac");
		}
		catch (Exception e) {
			System.err.println("Player Angel Figure loading failed!");
			e.printStackTrace();
			return false;
		}
		try {
			actionTable = new ActionTable("/player/bear_anim.mtra");
		}
		catch (Exception e) {
			System.err.println("Player ActionTable loading failed!");
			e.printStackTrace();
			return false;
		}
		try {
			muzzleTexture = new Texture("/textures/muzzleflash.bmp", true);
		}
		catch (Exception e) {
			System.err.println("Player muzzle flash texture loading failed!");
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Clears per-life state. It adopts any pending inputDir and faces along the zone axis, so
	 * currentCell must already be set. lastTime is set to 0, so the first update measures elapsed
	 * time from time 0.
	 */
	public final void reset() {
		energy = 1000;
		falling = false;
		grounded = false;
		lastTime = 0;
		nextShotTime = 0;
		nextBlinkTime = 0;
		flashVisible = false;
		dirty = true;
		if (lift != null) {
			lift.body = null;
			lift = null;
		}
		actionState = 0;
		actionFrame = 0;
		actionKind = 0;
		moveDir = inputDir;
		setFacing(currentCell.axis == moveDir);
	}
	/**
	 * reset plus a full restart of score, lives and hit count.
	 */
	public final void respawn() {
		reset();
		score = 0;
		lives = 3;
		hits = 0;
	}
	public final void setPosition(final Vector3D v) {
		this.position[0] = v.x;
		this.position[1] = v.y;
		this.position[2] = v.z;
        this.cell.set((int) this.position[0], (int) this.position[1],
         (int) this.position[2]);
	}
	/**
	 * Truncates position into cell without changing position.
	 */
	public final void syncCell() {
		this.cell.set((int) this.position[0], (int) this.position[1],
		 (int) this.position[2]);
	}
	/**
	 * t is in milliseconds and dt in seconds. Elapsed milliseconds come from t - lastTime, so
	 * lastTime must not be updated before updateInput and the descent block have used it.
	 */
	public final void update(long t, float dt, int input) {
		if (energy <= 0) {
            // defeated: the angel figure drifts upward
            this.position[1] += 250f * dt;
            return;
		}
		this.prevPosition[0] = this.position[0];
		this.prevPosition[1] = this.position[1];
		this.prevPosition[2] = this.position[2];
		this.updateInput(t, dt, input);
		// Descent: while the timer would pass the previous limit this frame, move the part up to
		// that boundary at the current speed and step the stage down. Example: timer 560, stage 3,
		// elapsed 50 ms gives 510 < 525, so y drops 100*35/1000 = 3.5 and the stage becomes 2.
		// Then 525-50 = 475 is not below 475, so y drops 200*dt and the timer falls to 475.
		if (this.grounded) {
            for (; this.fallStage > 0
             && this.fallTimer - (t - this.lastTime)
             < fallLimits[this.fallStage - 1]; this.fallStage--) {
                this.position[1] -= fallSpeeds[this.fallStage]
                 * (this.fallTimer - fallLimits[this.fallStage - 1]) * 0.001f;
                this.fallTimer = fallLimits[this.fallStage - 1];
            }
            this.position[1] -= fallSpeeds[this.fallStage] * dt;
            this.fallTimer -= t - this.lastTime;
		}
        this.cell.set((int) this.position[0], (int) this.position[1],
         (int) this.position[2]);
        this.lastTime = t;
        // On entering another zone, a dirty zone first fires its stage event. The new region may
        // turn the walk axis, snapToSplit corrects cell, and setPosition copies that back into
        // position.
        this.nextCell = this.currentCell.findNeighbor(this.cell);
        if (this.nextCell != null && this.nextCell != this.currentCell) {
            if (this.nextCell.dirty) {
                game.startStageEvent(this.nextCell);
            }
            // Order matters: the direction turns to the zone's region,
            // snapToSplit then adjusts cell, and the adjusted cell is copied back to position.
            this.setDirection(this.nextCell.region);
            this.nextCell.snapToSplit(this.cell);
            this.setPosition(this.cell);
            this.dirty = true;
            this.currentCell = this.nextCell;
        }
		this.checkHits(t, dt);
        this.applyPlatform(this.hitResult);
        this.updateAnimation(dt);
	}
    /**
     * Collects collision flags for the current zone and its neighbours with a fixed body size (35,
     * 35, 148, 20), so the player is tested across zone seams.
     */
    private void checkHits(long t, float dt) {
        this.hitResult = physics.updateSector(this.currentCell, this.cell,
         35, 35, 148, 20);
        // The trigger test is made 74 units above the feet, the same height render uses for the
        // body origin. The offset is removed at once so cell stays at foot level for the later
        // tests.
        this.cell.y += 74;
        if (physics.isTriggered(this.currentCell, this.cell)) {
            this.regenEnergy(t, dt);
        }
        this.cell.y -= 74;
        if (this.currentCell.prev != null) {
            // In a Java compound assignment the left value is read before the right side runs, so
            // the inner assignment does not lose the earlier flags and the result is the OR of all
            // the sectors.
            this.hitResult |= this.hitResult
             = physics.updateSector(this.currentCell.prev, this.cell, 35, 35,
             148, 20);
        }
        if (this.currentCell.next != null) {
            this.hitResult |= this.hitResult
             = physics.updateSector(this.currentCell.next, this.cell, 35, 35,
             148, 20);
        }
    }
    /**
     * Regenerates only when not full, when the shot cooldown has passed and when not in action
     * state 2. Entering state 1 restarts its animation frame.
     */
    private void regenEnergy(long t, float dt) {
        if (this.energy == 1000) {
            return;
        }
        if (t < this.nextShotTime) {
            return;
        }
        if (actionState == 2) {
            return;
        } else if (actionState != 1) {
            actionState = 1;
            this.actionFrame = 0;
        }
        // The int field takes a float through the compound assignment's cast. At dt 0.02 it gains
        // 5, and at dt 0.001 the 0.25 is raised to 1 so some gain always happens. The result is
        // capped at 1000.
        this.energy += Math.max(250f * dt, 1);
        this.energy = Math.min(this.energy, 1000);
        game.playSound(2);
        
    }
    /**
     * Selects the key masks for the normal or mirrored control layout.
     * @param on true for the mirrored layout
     */
    public final void setMirrored(final boolean on) {
        this.mirrored = on;
    	if (!on) {
    		this.ascendMask = 0x02;
    		this.strafeMask = 0x40;
    		this.descendMask = 0x20;
    		this.actionMask = 0x04;
    	} else {
    		this.ascendMask = 0x04;
    		this.strafeMask = 0x20;
    		this.descendMask = 0x02;
    		this.actionMask = 0x40;
    	}
    }
	/**
	 * Turns number keys and pad bits into the four intent flags, then applies a pending direction
	 * change, walking, rising, the lowered stance and firing, in that order.
	 */
	private void updateInput(final long t, final float dt, final int pad) {
		if (this.mirrored) {
			if (game.key1Pressed) {
				this.upInput = true;
				this.leftInput = true;
			}
			if (game.key3Pressed) {
				this.rightInput = true;
				this.leftInput = true;
			}
			if (game.key7Pressed) {
				this.upInput = true;
				this.downInput = true;
			}
			if (game.key9Pressed) {
				this.rightInput = true;
				this.downInput = true;
			}
		}
		else {
			if (game.key1Pressed) {
				this.upInput = true;
				this.downInput = true;
			}
			if (game.key3Pressed) {
				this.upInput = true;
				this.leftInput = true;
			}
			if (game.key7Pressed) {
				this.rightInput = true;
				this.downInput = true;
			}
			if (game.key9Pressed) {
				this.rightInput = true;
				this.leftInput = true;
			}
		}
		// Pad bits come through the masks from setMirrored, so mirroring swaps which bit rises and
		// which moves backward.
		if ((pad & this.ascendMask) != 0) {
			this.upInput = true;
		}
		if ((pad & this.descendMask) != 0) {
			this.leftInput = true;
		}
		if ((pad & this.actionMask) != 0) {
			this.downInput = true;
		}
		if ((pad & this.strafeMask) != 0) {
			this.rightInput = true;
		}
		// A pending axis flip is not applied while the triggering key is held. The first frame
		// only records which key is held, and a later frame adopts inputDir once that key is up.
		// If neither key was held, steerLeft keeps its old value.
		if (this.moveDir != this.inputDir) {
			if (this.steering) {
				if (this.steerLeft && !this.leftInput
				|| !this.steerLeft && !this.downInput) {
					this.moveDir = this.inputDir;
					this.steering = false;
				}
			}
			else {
				if (this.leftInput) {
					this.steerLeft = true;
				}
				else if (this.downInput) {
					this.steerLeft = false;
				}
				this.steering = true;
			}
		}
		// Walking sets the walk animation and cancels regeneration or the lowered stance, since
		// actionState returns to 0.
		if (this.leftInput) {
			this.moveForward(dt);
			this.setFacing(true);
			this.actionKind = 1;
			this.actionState = 0;
		}
		else if (this.downInput) {
			this.moveBackward(dt);
			this.setFacing(false);
			this.actionKind = 1;
			this.actionState = 0;
		}
		else {
			// When standing, releasing the stance key returns to state 0 and rebuilds the facing
			// and flash offsets for the normal height. Regeneration (state 1) survives only while
			// energy is below 1000.
			if (this.actionState == 2 && !this.rightInput) {
				this.actionState = 0;
				this.setFacing(this.facing == this.moveDir);
			}
			this.actionKind = 0;
			if (this.actionState != 1 || this.energy >= 1000) {
				this.actionState = 0;
			}
		}
		// upInput drives the rise. Releasing it ends the rise early, and applyPlatform then begins
		// the descent.
		if (this.upInput) {
			this.updateFall(t - this.lastTime);
		}
		else {
			this.falling = false;
		}
		if (this.rightInput) {
			this.actionState = 2;
			this.actionFrame = 0;
			this.setFacing(this.facing == this.moveDir);
		}
		// Pad bit 0x100 or the 0, # or * key fires. shoot itself enforces the 500 ms cooldown.
		if ((pad & 0x100) != 0
		|| game.key0Pressed || game.keyHashPressed || game.keyStarPressed) {
			this.shoot(t);
		}
		else {
			this.flashVisible = false;
		}
		// During the cooldown the flash toggles every 200 ms, which gives the blinking muzzle
		// effect.
		if (t < this.nextShotTime && t > this.nextBlinkTime) {
			this.nextBlinkTime = t + 200;
			this.flashVisible = !this.flashVisible;
		}
		// Cleared here because the key checks above only ever set these flags.
		this.upInput = false;
		this.downInput = false;
		this.leftInput = false;
		this.rightInput = false;
	}
	/**
	 * Moves 500 units per second along moveDir. moveBackward mirrors it, and any other moveDir
	 * value leaves position unchanged.
	 */
	private void moveForward(final float dt) {
		switch (this.moveDir) {
		case 1:
            this.position[0] += 500f * dt;
            break;
		case 2:
            this.position[0] -= 500f * dt;
            break;
		case 3:
            this.position[2] += 500f * dt;
            break;
		case 4:
            this.position[2] -= 500f * dt;
            break;
		}
	}
	private void moveBackward(final float dt) {
		switch (this.moveDir) {
		case 1:
            this.position[0] -= 500f * dt;
            break;
		case 2:
            this.position[0] += 500f * dt;
            break;
		case 3:
            this.position[2] -= 500f * dt;
            break;
		case 4:
            this.position[2] += 500f * dt;
            break;
		}
	}
	/**
	 * The shot ray starts 58 units above the feet in the lowered stance and 78 otherwise. cell.y
	 * is raised only for the findHit call and restored after it. Firing cancels regeneration.
	 */
	private void shoot(final long t) {
		if (t < this.nextShotTime)
			return;
		game.playSound(1);
		if (this.actionState == 2)
			this.cell.y += 58;
		else
			this.cell.y += 78;
		if (actionState == 1) {
			actionState = 0;
		}
		this.target = physics.findHit(this.cell,
		 PlayerCharacter.hitBox, this.facing, 1000);
		if (this.actionState == 2) {
			this.cell.y -= 58;
		}
		else {
			this.cell.y -= 78;
		}
		// The cooldown starts even on a miss.
		this.nextShotTime = t + 500;
		if (this.target == null)
			return;
		// Score is added only when onTrigger returns true, which the target decides with damage 10
		// at time t. A boss win also begins the end-of-stage tally.
		if (this.target.onTrigger(10, t)) {
			if (this.target instanceof BeeGuard) {
				this.score += 20;
			}
			else if (this.target instanceof FlyingBee) {
				this.score += 14;
			}
			else if (this.target instanceof SpeedBee) {
				this.score += 6;
			}
			else if (this.target instanceof Caterpillar) {
				this.score += 12;
            } else if (this.target instanceof Boss1Enemy
             || this.target instanceof Boss2
             || this.target instanceof BossEnemy
             || this.target instanceof Boss4Enemy) {
                this.score += 100;
                game.beginTally();
            }
		}
	}
	/**
	 * Always records the request, but changes moveDir at once only when switching between the x
	 * axis (1, 2) and the z axis (3, 4). Example: walking 1 and asking for 2 leaves moveDir 1
	 * until updateInput's steering releases it.
	 */
	public final void setDirection(final int dir) {
		this.inputDir = dir;
		if ((moveDir == 1 || moveDir == 2)
		 && (dir == 3 || dir == 4) ||
		 (moveDir == 3 || moveDir == 4)
		 && (dir == 1 || dir == 2)) {
			this.moveDir = dir;
		}
	}
	/**
	 * dt here is elapsed milliseconds. Ignored while descending. The first call of a rise only
	 * arms the timer and drops any lift, so movement starts on the next frame.
	 */
	private void updateFall(final long dt) {
		if (this.grounded) {
			return;
		}
		if (!this.falling) {
			this.fallTimer = 0;
			this.falling = true;
			this.fallStage = 0;
			if (this.lift != null) {
				this.lift.body = null;
				this.lift = null;
			}
			return;
		}
		if (this.falling) {
			if (this.fallStage < fallLimits.length) {
				if (this.fallTimer < fallLimits[fallLimits.length - 1]) {
					long t = dt;
					// Crosses as many stage limits as the elapsed time covers. Example: timer 100,
					// elapsed 250: 350 > 300, so y rises 800*200/1000 = 160 and stage 1 starts
					// with 50 ms left, which adds 500*50/1000 = 25 and leaves the timer at 350.
					// After the last stage the rise ends.
					do {
						if (this.fallTimer + t > fallLimits[this.fallStage]) {
                            this.position[1] += fallSpeeds[this.fallStage]
                             * (fallLimits[this.fallStage]
                             - (this.fallTimer)) / 1000.0f;
                            t -= (fallLimits[this.fallStage] - this.fallTimer);
                            this.fallTimer = fallLimits[this.fallStage];
                            this.fallStage++;
						}
						else {
                            this.position[1] += fallSpeeds[this.fallStage] * t
                             / 1000.0f;
                            this.fallTimer += t;
                            return;
						}
					} while (this.fallStage <= fallLimits.length - 1);
					this.falling = false;
					return;
				}
				else {
					this.falling = false;
				}
			}
			else {
				this.falling = false;
			}
		}
	}
	/**
	 * Applies collision flags: bit 0x01 means support below (a lift or the zone's hitTop), 0x02
	 * cuts a rise short, and 0x04, 0x08, 0x10 and 0x20 each block one direction of x or z motion.
	 */
	private void applyPlatform(final int hit) {
		// With support, the player attaches to the zone's hit object and is held at its maxY.
		// Without a hit object, any old lift is released.
		if ((hit & 0x01) != 0) {
			if (this.currentCell.hitObject != null) {
				if (this.currentCell.hitObject != this.lift) {
					if (this.lift != null) {
						this.lift.body = null;
					}
					this.lift = this.currentCell.hitObject;
					this.lift.body = this;
					this.position[1] = ((Entity) this.lift).maxY;
					this.grounded = false;
				}
				this.position[1] = ((Entity) this.lift).maxY;
			}
			else if (this.lift != null) {
				this.lift.body = null;
				this.lift = null;
			}
			// Landing while descending picks a top. A neighbour with the 0x01 flag replaces
			// currentCell.hitTop when the current zone lacks the flag, or when the neighbour's top
			// is lower. The player then snaps to that height.
			if (this.grounded && this.position[1] < this.prevPosition[1]) {
				this.grounded = true;
				if ((this.currentCell.hitFlags & 0x01) != 0) {
					this.grounded = false;
				}
				if (this.currentCell.prev != null
				 && (this.currentCell.prev.hitFlags & 0x01) != 0) {
					if (this.grounded || this.currentCell.prev.hitTop
					 - this.position[1] < this.currentCell.hitTop
					 - this.position[1]) {
						this.currentCell.hitTop = this.currentCell.prev.hitTop;
					}
					this.grounded = false;
				}
				if (this.currentCell.next != null
				 && (this.currentCell.next.hitFlags & 0x01) != 0) {
					if (this.grounded || this.currentCell.next.hitTop
					 - this.position[1] < this.currentCell.hitTop
					 - this.position[1]) {
						this.currentCell.hitTop = this.currentCell.next.hitTop;
					}
					this.grounded = false;
				}
				this.position[1] = this.currentCell.hitTop;
				this.cell.y = (int) this.position[1];
			}
			this.grounded = false;
		}
		else if (!this.falling && !this.grounded) {
			this.grounded = true;
			this.fallStage = fallLimits.length - 1;
			this.fallTimer = fallLimits[this.fallStage];
			if (this.lift != null) {
				this.lift.body = null;
				this.lift = null;
			}
		}
		// Hitting 0x02 while rising starts the descent at once from the top of the table.
		if ((hit & 0x02) != 0 && !this.grounded) {
			this.falling = false;
			this.grounded = true;
			this.fallStage = fallLimits.length - 1;
			this.fallTimer = fallLimits[this.fallStage];
		}
		// Restores only the axis component that moved toward the blocked side, so sliding along
		// the other axis still works.
		if ((hit & 0x04) != 0 && this.prevPosition[0] < this.position[0]
		|| (hit & 0x08) != 0 && this.prevPosition[0] > this.position[0]) {
			this.position[0] = this.prevPosition[0];
			this.cell.x = (int) this.position[0];
		}
		if ((hit & 0x10) != 0 && this.prevPosition[2] < this.position[2]
		|| (hit & 0x20) != 0 && this.prevPosition[2] > this.position[2]) {
			this.position[2] = this.prevPosition[2];
			this.cell.z = (int) this.position[2];
		}
	}
	/**
	 * actionFrame is an int, so the float step 1000000*dt is truncated. Walking (kind 1) and
	 * regeneration loop, wrapping to 0 past action 0's frame count. Otherwise the frame is 200000
	 * in the air and 0 on the ground.
	 */
	private void updateAnimation(final float dt) {
		switch (this.actionKind) {
		case 0:
			if (this.actionState == 1) {
				this.actionFrame += 1000000f * dt;
				if (this.actionFrame
				 > actionTable.getNumFrames(0)) {
					this.actionFrame = 0;
					break;
				}
				return;
			}
			if (!this.falling && !this.grounded) {
				this.actionFrame = 0;
			}
			else {
				this.actionFrame = 200000;
				break;
			}
			break;
		case 1:
			this.actionFrame += 1000000f * dt;
			if (this.actionFrame > actionTable.getNumFrames(0)) {
				this.actionFrame = 0;
				break;
			}
			return;
		}
	}
	/**
	 * moving chooses whether the body faces along moveDir or against it. rotationY uses 4096 units
	 * per full turn, so 1024 is a quarter turn and 2048 a half. Flash offsets sit 130 ahead in
	 * state 2 and 91 otherwise, with 8 to the side.
	 */
	private void setFacing(final boolean moving) {
		this.bodyTransform.setIdentity();
		switch (this.moveDir) {
		case 1:
			if (moving) {
				this.facing = 1;
				this.bodyTransform.rotationY(1024);
                this.flashX = (this.actionState == 2 ? 130 : 91);
                this.flashZ = 8;
			}
			else {
				this.facing = 2;
				this.bodyTransform.rotationY(-1024);
                this.flashX = (this.actionState == 2 ? -130 : -91);
                this.flashZ = -8;
			}
			break;
		case 2:
			if (moving) {
				this.facing = 2;
				this.bodyTransform.rotationY(-1024);
                this.flashX = (this.actionState == 2 ? -130 : -91);
                this.flashZ = -8;
			}
			else {
				this.facing = 1;
				this.bodyTransform.rotationY(1024);
                this.flashX = (this.actionState == 2 ? 130 : 91);
                this.flashZ = 8;
			}
			break;
		case 3:
			if (moving) {
				this.facing = 3;
				this.bodyTransform.rotationY(0);
				this.flashX = -8;
                this.flashZ = (this.actionState == 2 ? 130 : 91);
			}
			else {
				this.facing = 4;
				this.bodyTransform.rotationY(2048);
                this.flashX = 8;
                this.flashZ = (this.actionState == 2 ? -130 : -91);
			}
			break;
		case 4:
			if (moving) {
				this.facing = 4;
				this.bodyTransform.rotationY(2048);
                this.flashX = 8;
                this.flashZ = (this.actionState == 2 ? -130 : -91);
			}
			else {
				this.facing = 3;
				this.bodyTransform.rotationY(0);
				this.flashX = -8;
                this.flashZ = (this.actionState == 2 ? 130 : 91);
			}
			break;
		}
	}

	/**
	 * The caller's FigureLayout transform is saved and restored at the end, so the layout it
	 * passed in is left unchanged. The body origin is cell lifted by 74, and its transform is
	 * layout times bodyTransform.
	 */
	public final void render(final AffineTrans layout,
	 final Graphics3D g3d, final FigureLayout layout0,
	 final Effect3D effect) {
		this.bodyTransform.m03 = this.cell.x;
		this.bodyTransform.m13 = this.cell.y + 74;
		this.bodyTransform.m23 = this.cell.z;
		this.savedLayout = layout0.getAffineTrans();
        this.tempTransform.set(layout);
        this.tempTransform.mul(this.bodyTransform);
		layout0.setAffineTrans(this.tempTransform);
		// The scene light applies only to the figure and is cleared before the flash is drawn.
		effect.setLight(sceneLight);
		if (energy <= 0) {
			g3d.renderFigure(angelFigure, 0, 0, layout0, effect);
			flashVisible = false;
		} else {
			bearFigure.setPosture(actionTable, actionState, this.actionFrame);
			g3d.renderFigure(bearFigure, 0, 0, layout0, effect);
		}
		effect.setLight(null);
		// The flash is placed at the body's position plus the facing offsets, at a height of -35
		// in state 2 and 25 otherwise, plus 32.
		if (flashVisible) {
            this.bodyTransform.m03 = this.cell.x + flashX;
			this.bodyTransform.m13 = this.cell.y
			 + (this.actionState == 2 ? -35 : 25) + 32;
			this.bodyTransform.m23 = this.cell.z + flashZ;
	        this.tempTransform.set(layout);
	        this.tempTransform.mul(this.bodyTransform);
			g3d.renderPrimitives(muzzleTexture, 0, 0, layout0,
			 effect, 67121168, 1, flashPaletteA,
			 emptyInts, flashPaletteB, emptyInts);
		}
		layout0.setAffineTrans(this.savedLayout);
	}

    public int lives;

    public int score;

    public int hits;

    /**
     * Writes the state in a fixed order that load must match. The zone is stored by its depth
     * field, which load uses to index currentLevel.items.
     */
    public final void save(final DataOutputStream dos) throws IOException {
        dos.writeInt(this.lives);
        dos.writeInt(this.score);
        dos.writeInt(this.hits);
        dos.writeFloat(this.position[0]);
        dos.writeFloat(this.position[1]);
        dos.writeFloat(this.position[2]);
        dos.writeFloat(this.prevPosition[0]);
        dos.writeFloat(this.prevPosition[1]);
        dos.writeFloat(this.prevPosition[2]);
        dos.writeInt(this.currentCell.depth);
        dos.writeInt(this.moveDir);
        dos.writeInt(this.inputDir);
        dos.writeInt(this.facing);
        dos.writeInt(this.fallStage);
        dos.writeInt(this.fallTimer);
        dos.writeBoolean(this.falling);
        dos.writeBoolean(this.grounded);
        dos.writeInt(this.energy);
        dos.writeLong(this.nextShotTime);
        dos.writeInt(this.actionFrame);
        dos.writeInt(this.actionKind);
    }

    public final void load(final DataInputStream dis) throws IOException {
        this.lives = dis.readInt();
        this.score = dis.readInt();
        this.hits = dis.readInt();
        this.position[0] = dis.readFloat();
        this.position[1] = dis.readFloat();
        this.position[2] = dis.readFloat();
        this.cell.x = (int) this.position[0];
        this.cell.y = (int) this.position[1];
        this.cell.z = (int) this.position[2];
        this.prevPosition[0] = dis.readFloat();
        this.prevPosition[1] = dis.readFloat();
        this.prevPosition[2] = dis.readFloat();
        // The saved depth is an index into the current level's items, so the same level must be
        // loaded before this is called.
        this.nextCell = game.currentLevel.items[dis.readInt()];
        this.currentCell = nextCell;
        this.moveDir = dis.readInt();
        this.inputDir = dis.readInt();
        this.facing = dis.readInt();
        this.fallStage = dis.readInt();
        this.fallTimer = dis.readInt();
        this.falling = dis.readBoolean();
        this.grounded = dis.readBoolean();
        this.energy = dis.readInt();
        this.nextShotTime = dis.readLong();
        this.actionFrame = dis.readInt();
        this.actionKind = dis.readInt();
        // Rebuilds the body rotation and flash offsets from facing and moveDir, since neither is
        // written to the stream.
        this.setFacing(this.facing == this.moveDir);
    }
}
