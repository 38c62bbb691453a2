/*
 * Models a hive that can be destroyed. checkCollision tests a box reaching 40 units each way in x
 * and z from position and 110 units above it. onTrigger subtracts damage and pops the hive once
 * hitPoints drops below zero. tick advances the pop animation or ends the short flash after a hit,
 * and render draws either the model or, while popping, a growing smoke primitive. The model,
 * texture and both transforms are static and shared by all hives, so loadAssets must succeed
 * before any render. dead turns true at the moment of the pop, so collisions and hits stop while
 * the animation still plays, and save keeps only hitPoints.
 */
package com.sonyericsson.app.game3d.honeycave;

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

public final class Beehive extends Listener {
	/**
	 * Static, so each new hive replaces the canvas that every hive uses when it spawns droplets.
	 */
	public static HoneyCaveCanvas renderer;
	
	private Zone zone;
	
	private int hitPoints = 100;
	
	public boolean dead = false;
	public Vector3D position = new Vector3D();
	
	private static Figure model;
	private static Texture texture;
	private static AffineTrans transform = new AffineTrans();
	private static AffineTrans scratchTransform = new AffineTrans();

	private long nextHitTime;
	private boolean flashing;

	public int state         = 0; // 0 = normal, 1 = popping, 2 = dead
	/**
	 * Starts at 30, grows while popping, sets the smoke size in render, and ends the pop once it
	 * passes 150.
	 */
	private int animTime      = 30; // for popping

	//==========================================================================
	// Beehive::Beehive();
	//==========================================================================
	public Beehive(HoneyCaveCanvas renderer, Zone zone) {
		this.renderer = renderer;
		this.zone = zone;
	}

	//==========================================================================
	// Beehive::setPosition();
	//==========================================================================
	public final void setPosition(Vector3D pos) {
		position.set(pos);
		
		transform.setIdentity();
		transform.m03 = position.x;
		transform.m13 = position.y;
		transform.m23 = position.z;
	}
	
	//==========================================================================
	// Beehive::checkCollision();
	//==========================================================================
	public final int checkCollision(Vector3D pos, Zone zone, int extentX, int extentZ, int height, int slackAllowance) {
		if (dead)
			return 0;

		// Returns 0 for any body box that lies fully outside the hive volume on some axis.
		if (pos.x - extentX > position.x + 40 ||
			pos.x + extentX < position.x - 40 ||
			pos.y > position.y + 110 ||
			pos.y + height < position.y ||
			pos.z - extentZ > position.z + 40 ||
			pos.z + extentZ < position.z - 40)
		return 0;
		
		int flags = 0;
		int hitFlags = 0;
		
		// Feet within the hive's height count as standing on it, and the hive top is written into
		// the zone passed in, not this hive's own zone.
		if (pos.y >= position.y && pos.y <= position.y + 110) {
			zone.hitTop = position.y + 110;
			flags = 1;
		}
		
		// Past this point only side contact is tested: shifted feet above the top, or a head below
		// the base, keep just the top flag.
		if (pos.y + slackAllowance > position.y + 110 ||
			pos.y + slackAllowance + height < position.y)
			return flags;
		
		// Bit 8 marks the low x edge inside the hive span and bit 4 the high one; e.g. pos.x 100,
		// extentX 10 and position.x 80 give edges 90 and 110, both within 40..120, so both bits
		// are set.
		if (pos.x - extentX >= position.x - 40 && pos.x - extentX <= position.x + 40)
			hitFlags |= 8;
		if (pos.x + extentX >= position.x - 40 && pos.x + extentX <= position.x + 40)
			hitFlags |= 4;
		
		// With no x edge inside the span this returns 0, even when the top flag was set.
		if (hitFlags == 0)
			return 0;
		
		if (pos.z + extentZ >= position.z - 40 && pos.z + extentZ <= position.z + 40)
			hitFlags |= 16;
		if (pos.z - extentZ >= position.z - 40 && pos.z - extentZ <= position.z + 40)
			hitFlags |= 32;
		
		// Side bits are reported only when an x-edge bit and a z-edge bit are set together, the
		// same rule Zone.checkQuad uses.
		if ((hitFlags & ~12) == 0 || (hitFlags & ~48) == 0)
			return flags;
		
		flags |= hitFlags;
		
		return flags;
	}
	
	//==========================================================================
	// Beehive::tick();
	//==========================================================================
	public final void tick(float delta, long ticks) {
		switch (state) {
		case 1: // popping
			// Growth scaled by frame time plus a fixed 2 per tick; with delta 0.05 each tick adds
			// 6, so starting from 30 the pop ends on the 21st tick at 156.
			animTime += (int)(delta*80);
			animTime += 2;
			
			if (animTime > 150) {
				state = 2;
				dead = true;
			}
			break;
		default: // normal
			// Ends the flash started by onTrigger once its 200-tick window has passed, and moves
			// nextHitTime another 200 ahead.
			if (flashing)
				if (ticks > nextHitTime) {
					nextHitTime = ticks + 200L;
					flashing = false;
				}
			break;
		}
	}
	
	//==========================================================================
	// Beehive::render();
	//==========================================================================
	public final void render(AffineTrans baseTransform, Graphics3D g3d, FigureLayout parts, Effect3D effect) {
		// Drawing is skipped while flashing, so a hit makes the hive blink out, and also after the
		// pop has finished.
		if (flashing || state == 2)
			return;

		AffineTrans originalAffine = parts.getAffineTrans();
		scratchTransform.set(baseTransform);
		// The shared static transform may still hold another hive's translation, so this hive's
		// position is written back before the multiply.
		transform.m03 = position.x;
		transform.m13 = position.y;
		transform.m23 = position.z;
		scratchTransform.mul(transform);
		
		parts.setAffineTrans(scratchTransform);

		switch (state) {
		case 1: // popping
			// Smoke size follows animTime, so the puff grows as the pop goes on.
			HoneyCaveCanvas.faceFlags[0] = HoneyCaveCanvas.faceFlags[1] = animTime;
			HoneyCaveCanvas.faceFlags[2] = animTime*10;
			// Transparency is on only for the smoke and is turned off again, so the caller's
			// effect is not left transparent.
			effect.setTransparency(true);
			g3d.renderPrimitives(HoneyCaveCanvas.smokeTexture,
			                     0,
			                     0,
			                     parts,
			                     effect,
			                     83890224,
			                     1,
			                     HoneyCaveCanvas.zeroes,
			                     HoneyCaveCanvas.emptyInts,
			                     HoneyCaveCanvas.faceFlags,
			                     HoneyCaveCanvas.emptyInts);
			effect.setTransparency(false);
			break;

		default: // normal
			g3d.renderFigure(model, 0, 0, parts, effect);
			break;
		}
		
		// Puts back the layout's own transform so later drawing with the same layout is not
		// offset.
		parts.setAffineTrans(originalAffine);
	}

	//==========================================================================
	// Beehive::loadAssets();
	//==========================================================================
	public static boolean loadAssets() {
		try {
			// Model and texture load in separate try blocks so the log names the asset that
			// failed; either failure returns false.
			model = new Figure("/bees/beehive.mbac");
		} catch (Exception e) {
			System.err.println("Beehive Figure loading failed!");
			e.printStackTrace();
			return false;
		}
		
		try {
			texture = new Texture("/textures/beehive.bmp", true);
			model.setTexture(texture);
			return true;
		} catch (Exception e) {
			System.err.println("Beehive Texture loading failed!");
			e.printStackTrace();
			return false;
		}
	}

	//==========================================================================
	// Beehive::onTrigger();
	// => whether the beehive popped on impact
	//==========================================================================
	public final boolean onTrigger(int strike, long time) {
		if (dead)
			return false;

		hitPoints -= strike;
		
		// The hive needs more than 100 damage in total: a strike that leaves exactly 0 does not
		// pop it.
		if (hitPoints < 0) {
			flashing = false;
			// Raises the position by 55, half the 110 collision height, before the smoke is drawn
			// from it.
			position.y += 55;
			
			// pop hive
			state = 1;
			dead = true;
			
			// award bonus and spawn droplets
			HoneyCaveCanvas.collectSmallBonus();
			renderer.spawnDroplet(zone);
			renderer.spawnDroplet(zone);
			renderer.spawnDroplet(zone);
			renderer.spawnDroplet(zone);
			
			return true;
		} else {
			// A new flash starts only after the previous window has ended, so repeated hits within
			// 200 ticks do not restart it.
			if (time > nextHitTime) {
				nextHitTime = time + 200L;
				flashing = true;
			}
			
			return false;
		}
	}		
	
	//==========================================================================
	// Beehive::save();
	//==========================================================================
	public final void save(DataOutputStream o) throws IOException {
		o.writeInt(hitPoints);
	}
	
	//==========================================================================
	// Beehive::load();
	//==========================================================================
	public final void load(DataInputStream o) throws IOException {
		hitPoints = o.readInt();
		
		// When the saved value is 0 or below, dead and state keep whatever values they already
		// had.
		if (hitPoints > 0) { // still alive!
			dead = false;
			state = 0;
		}
	}
	
	//==========================================================================
	// Beehive::die();
	//==========================================================================
	public final void die() {
		// Ends the hive at once in state 2, skipping the popping animation and the droplets.
		dead = true;
		hitPoints = 0;
		state = 2;
	}
}
