/*
 * A spinning extra-life pickup. setPosition places it, checkPickup grants one life through the
 * shared game when the player's box meets a 35-unit cube around it, and render draws it until it
 * is collected. The game reference, model and transforms are static, so all pickups share them,
 * and loadAssets must succeed before rendering.
 */
package com.sonyericsson.app.game3d.honeycave;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class ExtraLife
{
	private static HoneyCaveCanvas game;

	public boolean collected = false;
	public Vector3D position = new Vector3D();

	private static Figure model;
	private static AffineTrans translation = new AffineTrans();
	private static AffineTrans tempTransform = new AffineTrans();

	public ExtraLife( HoneyCaveCanvas game )
	{
		ExtraLife.game = game;
	}

	public static boolean loadAssets()
	{
		try
		{
			model = new Figure( "/items/extra_life.mbac" );
		}
		catch ( Exception e )
		{
			System.err.println( "ExtraLife Figure loading failed!" );
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public final void setPosition( Vector3D position )
	{
		this.position.set( position );
		translation.setIdentity();
		translation.m03 = this.position.x;
		translation.m13 = this.position.y;
		translation.m23 = this.position.z;
	}

	/**
	 * The player's box spans ±extentX and ±extentZ in x and z, but vertically it runs from
	 * playerPosition.y up to y+extentY. The parameters come in x, z, y order.
	 */
	public final void checkPickup( Vector3D playerPosition, int extentX, int extentZ, int extentY )
	{
		if ( collected )
			return;

		final int extent = 35;

		if (  ( playerPosition.x - extentX <= position.x + extent ) && ( playerPosition.x + extentX >= position.x - extent )
				&& ( playerPosition.y <= position.y + extent ) && ( playerPosition.y + extentY >= position.y - extent )
				&& ( playerPosition.z - extentZ <= position.z + extent ) && ( playerPosition.z + extentZ >= position.z - extent ) )
		{
			game.gainLife();
			collected = true;
		}
	}

	public final void render( AffineTrans beeTransform, Graphics3D g3d, FigureLayout figLayout, Effect3D effect )
	{
		if ( collected )
			return;

		AffineTrans defaultTrans = figLayout.getAffineTrans();

		tempTransform.set( beeTransform );
		// The spin angle is the clock masked to 0..4095, one full turn every 4096 ms. The whole
		// translation is rebuilt here on each draw.
		translation.rotationY( (int)System.currentTimeMillis() & 0xfff );
		translation.m03 = position.x;
		translation.m13 = position.y;
		translation.m23 = position.z;
		tempTransform.mul( translation );

		figLayout.setAffineTrans( tempTransform );

		effect.setLight( PlayerCharacter.sceneLight );

		g3d.renderFigure( model, 0, 0, figLayout, effect );

		effect.setLight( null );

		figLayout.setAffineTrans( defaultTrans );
	}
}
