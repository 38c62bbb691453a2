/*
 * A level switch that the player toggles by walking into it; each flip sets whether its linked
 * moving plateau is active, clears that plateau's finished flag and plays a sound. The game, model
 * and transforms are static, so all switches share them, and the last constructed switch sets the
 * game used for sound. loadModel must succeed before render is called.
 */
package com.sonyericsson.app.game3d.honeycave;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Switch {
	public Vector3D position = new Vector3D();
	public boolean on;
	public MovingPlateau control;
	public int kind;
	// 1, 2: switch spans along x (model rotated)
	// 3, 4: switch spans along z
	// any other kind: triggers without a bounds check
	private boolean triggered;
	
	private static HoneyCaveCanvas game;
	private static Figure model;
	private static AffineTrans localTrans = new AffineTrans();
	private static AffineTrans worldTrans = new AffineTrans();

	public Switch(HoneyCaveCanvas game) {
		Switch.game = game;
	}

	public final void reset() {
		triggered = false;
	}

	public final void checkHit(Vector3D player,
			int playerRadius,
			int playerSmallRadius,
			int playerHeight) {
		boolean activate = false;
		switch (kind) {
			default:
				activate = true;
				break;
			case 1:
			case 2:
				// The box is 110 units wide around position.x and runs from position.y to
				// position.y + 148; the player's full radius is used on x.
				if (player.x - playerRadius <= position.x + 55
						&& player.x + playerRadius >= position.x - 55
						&& player.y <= position.y + 74 + 74
						&& player.y + playerHeight >= position.y) {
					activate = true;
				}
				break;
			case 3:
			case 4:
				// Same box turned to lie along z, tested with the player's small radius instead.
				if (player.y <= position.y + 74 + 74
						&& player.y + playerHeight >= position.y
						&& player.z - playerSmallRadius <= position.z + 55
						&& player.z + playerSmallRadius >= position.z - 55) {
					activate = true;
				}
				break;
		}
		if (activate) {
			// Flips only on the first overlapping call; triggered stays true while the player
			// remains inside, so standing still does not toggle every frame.
			if (!triggered) {
				on = !on;
				control.active = on;
				control.finished = false;
				game.playSound(0);
			}
			triggered = true;
		} else {
			triggered = false;
		}
	}

	public final void render(AffineTrans t,
			Graphics3D graphics3d,
			FigureLayout figureLayout,
			Effect3D effect3d) {
		switch (kind) {
			default:
				localTrans.setIdentity();
				break;
			case 1:
			case 2:
				localTrans.rotationY(1024);
				break;
		}
		localTrans.m03 = position.x;
		// 74 is the midpoint of the 148-unit hit height.
		localTrans.m13 = position.y + 74;
		localTrans.m23 = position.z;
		// The caller's layout transform is saved here and restored at the end.
		AffineTrans tempTrans = figureLayout.getAffineTrans();
		worldTrans.set(t);
		worldTrans.mul(localTrans);
		figureLayout.setAffineTrans(worldTrans);
		effect3d.setLight(PlayerCharacter.sceneLight);
		if (!on) {
			effect3d.setTransparency(true);
		}
		graphics3d.renderFigure(model, 0, 0, figureLayout, effect3d);
		// Transparency and light are cleared because the effect object is shared with later
		// figures.
		effect3d.setTransparency(false);
		effect3d.setLight(null);
		figureLayout.setAffineTrans(tempTrans);
	}

	// load switch models
	public static boolean loadModel() {
		try {
			// On any failure this returns false and the model stays unset.
			model = new Figure("/items/switch.mbac");
		} catch (Exception e) {
			System.err.println("Switch Figure loading failed!");
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
