/*
 * A pickup drawn at a fixed point that notifies the game once when the player's box overlaps it;
 * after that it is neither tested nor drawn. The game reference, the model and both matrices are
 * static, so every jar reports to the game given to the most recent constructor. All jars also
 * share one translation matrix, which render refills from position on each call.
 */
package com.sonyericsson.app.game3d.honeycave;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

/////////////////////////////////////////
///  BonusJar Classs          //////////
/////////////////////////////////////////
public final class BonusJar
{
	// static stuff
	private static HoneyCaveCanvas game;
	
	// not-so-static stuff
	public boolean collected = false;
	public Vector3D position = new Vector3D();
	
	// rendering
	private static Figure model;
	private static AffineTrans posTrans = new AffineTrans();
	private static AffineTrans tempTrans = new AffineTrans();
	
	
	public BonusJar(HoneyCaveCanvas game)
	{
		BonusJar.game = game;
	}
	
	public static boolean loadAssets()
	{
		try
		{
			model = new Figure("/items/bonusjar.mbac");
		}
		catch (Exception e)//모델에러체크
		{
			System.err.println("BonusJar Figure loading failed!");
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	                             //   위치 잡아주기 
	public final void setPosition(Vector3D pos)
	{
		position.set(pos);
		
		posTrans.setIdentity();
		posTrans.m03 = position.x;
		posTrans.m13 = position.y;
		posTrans.m23 = position.z;
	}
	
	// 주웠나, 안주웠나
	public final void checkCollision(Vector3D playerPos, int halfExtent,
	                                 int halfDepth, int height)
	{
		if (collected)
			return;
		
		// The jar is a 70-unit cube centred on position. The player box spans halfExtent in x,
		// halfDepth in z, and height upward from playerPos.y. E.g. jar x 100, player x 150,
		// halfExtent 20: 130 <= 135 and 170 >= 65, so they overlap on x.
		if (    playerPos.x - halfExtent <= position.x + 35
		     && playerPos.x + halfExtent >= position.x - 35
		     && playerPos.y              <= position.y + 35
		     && playerPos.y  + height    >= position.y - 35
		     && playerPos.z - halfDepth  <= position.z + 35
		     && playerPos.z + halfDepth  >= position.z - 35)
		{
			game.collectJar();
			collected = true;
		}
	}
	
	public final void render(AffineTrans trans, Graphics3D g3d,
	                         FigureLayout layout, Effect3D effect)
	{
		if (collected)
			return;
		
		AffineTrans origTransform = layout.getAffineTrans();
		
		tempTrans.set(trans);
		posTrans.m03 = position.x;
		posTrans.m13 = position.y;
		posTrans.m23 = position.z;
		tempTrans.mul(posTrans);
		
		layout.setAffineTrans(tempTrans);
		// The scene light is set only for this draw and cleared afterwards.
		effect.setLight(PlayerCharacter.sceneLight);
		g3d.renderFigure(model, 0, 0, layout, effect);
		effect.setLight(null);
		
		layout.setAffineTrans(origTransform);
	}
}
