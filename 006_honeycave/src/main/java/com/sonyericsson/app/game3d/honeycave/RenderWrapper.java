/*
 * Wraps one game object and forwards render calls to that object's own render method, chosen by
 * instanceof checks in a fixed order. The first matching type wins, and an object of none of the
 * listed types draws nothing.
 */
package com.sonyericsson.app.game3d.honeycave;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * A container for any renderable game object.
 */
public final class RenderWrapper {

	public int renderOrder = -1;
	public int lastDepth = Integer.MIN_VALUE;
	public Object target;

	public RenderWrapper(final Object target) {
		this.target = target;
	}

	/**
	 * Only MovingPlateau and Entity receive flipFacing; the other types are drawn with the offset,
	 * graphics, layout and effect alone.
	 */
	public final void render(final Vector3D flipFacing, final AffineTrans offset, final Graphics3D g3d, final FigureLayout layout, final Effect3D effect3d) {
		
		if (target instanceof MovingPlateau) {
			((MovingPlateau) target).render(flipFacing, offset, g3d, layout, effect3d);
		} else if (target instanceof Entity) {
			((Entity) target).renderAt(flipFacing, offset, g3d, layout, effect3d);
		} else if (target instanceof PlayerCharacter) {
			((PlayerCharacter) target).render(offset, g3d, layout, effect3d);
		}

		else if (target instanceof FlyingBee) {
			((FlyingBee) target).render(offset, g3d, layout, effect3d);
		} else if (target instanceof SpeedBee) {
			((SpeedBee) target).render(offset, g3d, layout, effect3d);
		}

		else if (target instanceof Boss1Enemy) {
			((Boss1Enemy) target).render(offset, g3d, layout, effect3d);
		} else if (target instanceof Boss2) {
			((Boss2) target).render(offset, g3d, layout, effect3d);
		} else if (target instanceof BossEnemy) {
			((BossEnemy) target).render(offset, g3d, layout, effect3d);
		} else if (target instanceof Boss4Enemy) {
			((Boss4Enemy) target).render(offset, g3d, layout, effect3d);
		}
	}
}
