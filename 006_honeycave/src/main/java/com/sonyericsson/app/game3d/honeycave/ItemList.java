/*
 * Gathers Zone objects while a map loads; build then turns them into an array, links each to its
 * neighbours and prepares their split bounds and quads. Lookups, reset and save/load afterwards
 * walk that array from last to first. add must come before build, and build needs at least one
 * add, because the pending list is only created there. Each zone's depth is its index in the
 * array.
 */
package com.sonyericsson.app.game3d.honeycave;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/////////////////////////////////////////
///  ItemLists Class          //////////
/////////////////////////////////////////
public final class ItemList
{
	boolean frozen = false;
	
	//아이템들
	public Zone[] items = null;
	private Vector pending = null;

	//아이템 큐브 크기
	public Vector3D size = null;
	public int scanStart = 0;

	public int gridX = 10, gridZ = 10;
	public int minDepth;

	public ItemList()
	{	
		new Vector3D();
	}
	
	public final void add(Zone i)
	{
		if (frozen)
			return;
		
		if (pending == null)
			pending = new Vector();
		
		pending.addElement(i);
	}
	
	/**
	 * Each pass runs over all zones before the next starts. Every zone therefore has its axis
	 * chosen before any split bounds are updated, and all split bounds are set before quads are
	 * rebuilt.
	 */
	public final void build()
	{
		if (frozen)
			return;
		
		// build items
		items = new Zone[pending.size()];
		for (int i = 0; i < pending.size(); i++)
		{
			items[i] = (Zone)pending.elementAt(i);
			items[i].build();
			items[i].depth = i;
		}
		
		// not needed anymore
		pending.removeAllElements();
		pending = null;
		
		// link items
		for (int i = 0; i < items.length; i++)
		{
			// prev points to the following index and next to the preceding one.
			if (i < items.length-1)
				items[i].prev = items[i+1];
			if (i > 0)
				items[i].next = items[i-1];
			
			items[i].chooseSplitAxis();
		}
				
		// update split bounds
		for (int i = 0; i < items.length; i++)
			items[i].updateSplitBounds();
		
		// need updating quads after splitting bounds
		for (int i = 0; i < items.length; i++)
			items[i].updateQuads();

		// Smallest minY over all zones; it stays Integer.MAX_VALUE for an empty array.
		minDepth = Integer.MAX_VALUE;
		for (int i = 0; i < items.length; i++)
			minDepth = Math.min(minDepth, items[i].minY);
		
		// 此处所有的地图数据准备都已经就绪
		System.gc();
	}
	
	public final void setSize(int width, int height, int depth)
	{
		size = new Vector3D(width, height, depth);		
		System.gc();
	}
	
	public final Zone findZone(Vector3D cell, Zone oldItem)
	{
		// The zone found last time is checked first, which skips the scan while the cell stays
		// inside it.
		if (oldItem != null)
		{
			if (oldItem.contains(cell))
				return oldItem;
		}
		
		for (int i = items.length - 1; i >= 0; i--)
		{
			if (items[i].contains(cell))
				return items[i];
		}
		
		return null;
	}
	public final MovingPlateau findCollider(int id)
	{
	MovingPlateau collider;
		
		for (int i = items.length - 1; i >= 0; i--)
		{
			if ((collider = items[i].findObject(id)) != null)
				return collider;
		}
		
		return null;
	}
	
    public final void updateAll()
	{
		for(int i = items.length-1; i >= 0; i--)
			items[i].initialize();
	}
	
	public final void clear()
	{
		if (items != null)
		{
			items = null;
		}
	}

	/**
	 * No count is written, so load needs the same zones in the same order.
	 */
	public final void save(DataOutputStream stream) throws IOException
	{
		for (int k = items.length-1; k >= 0; k--)
			items[k].save(stream);
	}
	
	public final void load(DataInputStream stream) throws IOException
	{
		for (int k = items.length-1; k >= 0; k--)
			items[k].load(stream);
	}
}
