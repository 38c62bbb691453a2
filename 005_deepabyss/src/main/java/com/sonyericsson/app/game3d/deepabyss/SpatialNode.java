/*
 * Builds and queries a tree of axis-aligned integer boxes that takes two kinds of node by the leaf
 * flag. In addChild, a leaf parent keeps non-leaf children and forwards leaf children to each of
 * them, while a non-leaf parent keeps a child only if their boxes overlap. freeze copies each
 * child Vector into an array, depth first. applyToProbe, accumulateBounds and fillGrid walk only
 * that array, so children added after the last freeze are not visited. clear tears down both the
 * Vector and the array forms.
 */
package com.sonyericsson.app.game3d.deepabyss;

import java.util.Vector;

public class SpatialNode {
    public boolean leaf;
    /**
     * The one-argument constructor leaves these full-range defaults, so such a node overlaps every
     * box.
     */
    protected int minX = -2147483648;
    protected int maxX = 2147483647;
    protected int minY = -2147483648;
    protected int maxY = 2147483647;
    protected int minZ = -2147483648;
    protected int maxZ = 2147483647;
    private Vector children;
    /**
     * Set only by the protected constructor; it makes applyToProbe set the probe's special flag
     * and makes fillGrid mark a leaf's cells as occluding.
     */
    private boolean flagged;
    /**
     * Null until freeze runs on a node that has children.
     */
    private SpatialNode[] childArray;

    public SpatialNode(boolean isLeaf) {
        this.leaf = isLeaf;
        this.flagged = false;
    }

    public SpatialNode(boolean isLeaf, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.leaf = isLeaf;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.flagged = false;
    }

    protected SpatialNode(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, boolean marked) {
        this.leaf = true;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.flagged = marked;
    }

    public final void addChild(SpatialNode child) {
        if (this.leaf) {
            // A leaf child is not kept here; it is handed to each stored non-leaf child, and each
            // keeps it only if their boxes overlap.
            if (child.leaf) {
                if (this.children != null) {
                    for (int i = 0; i < this.children.size(); i++)
                        ((SpatialNode) this.children.elementAt(i)).addChild(child);
                    // With no stored children the leaf child is dropped after printing a message.
                    if (this.children.size() == 0) {
                        System.out.println("Error. Trying to add collidable volume when no visitable volume exists");
                        return;
                    }
                } else {
                    System.out.println("Error. Trying to add collidable volume when the visitable volume vector not even initiated.");
                }
                return;
            }
            if (this.children == null)
                this.children = new Vector();
            this.children.addElement(child);
        } else {
            // A child that does not overlap is silently discarded.
            if (overlaps(child)) {
                if (this.children == null)
                    this.children = new Vector();
                this.children.addElement(child);
            }
        }
    }

    public final void freeze() {
        int i;
        if (this.children != null) {
            // Calling freeze again replaces this array with only the children added since the last
            // freeze.
            this.childArray = new SpatialNode[this.children.size()];
            for (i = 0; i < this.children.size(); i++) {
                this.childArray[i] = (SpatialNode) this.children.elementAt(i);
                this.childArray[i].freeze();
            }
            this.children.removeAllElements();
            this.children.setSize(0);
            this.children = null;
        }
        System.gc();
    }

    public final void applyToProbe(ViewProbe view) {
        int i = 0;
        // Intersects the probe box with this node's box. A touching edge (MX equal to mx) still
        // counts as overlap, because only MX < mx rejects.
        int mx = (view.minX > this.minX) ? view.minX : this.minX;
        int MX = (view.maxX < this.maxX) ? view.maxX : this.maxX;
        int my = (view.minY > this.minY) ? view.minY : this.minY;
        int MY = (view.maxY < this.maxY) ? view.maxY : this.maxY;
        int mz = (view.minZ > this.minZ) ? view.minZ : this.minZ;
        int MZ = (view.maxZ < this.maxZ) ? view.maxZ : this.maxZ;

        if (MX < mx || MY < my || MZ < mz)
            return;

        if (this.flagged)
            view.special = true;
        // Where the overlap reaches the probe's top face and covers a corner, that top octant
        // takes this node's leaf value. Later nodes overwrite earlier ones, so a non-leaf node can
        // clear a corner a leaf set.
        if (MY == view.maxY) {
            if (mx == view.minX && mz == view.minZ)
                view.octants[0][1][0] = this.leaf;
            if (mx == view.minX && MZ == view.maxZ)
                view.octants[0][1][1] = this.leaf;
            if (MX == view.maxX && mz == view.minZ)
                view.octants[1][1][0] = this.leaf;
            if (MX == view.maxX && MZ == view.maxZ)
                view.octants[1][1][1] = this.leaf;
        }
        if (my == view.minY) {
            if (mx == view.minX && mz == view.minZ)
                view.octants[0][0][0] = this.leaf;
            if (mx == view.minX && MZ == view.maxZ)
                view.octants[0][0][1] = this.leaf;
            if (MX == view.maxX && mz == view.minZ)
                view.octants[1][0][0] = this.leaf;
            if (MX == view.maxX && MZ == view.maxZ)
                view.octants[1][0][1] = this.leaf;
        }
        if (!view.flat) {
            // aboveFloor equals minY+1 only when the overlap rises at least one unit above the
            // probe's floor. With minY 100, an MY of 100 skips these tests and an MY of 150 runs
            // them.
            int aboveFloor = ((view.minY + 1) < MY) ? view.minY + 1 : MY;
            if (aboveFloor == view.minY + 1) {
                // A near face is set when the overlap touches that probe side and spans the
                // probe's center line on the other horizontal axis.
                if (mz == view.minZ && mx <= view.centerX && view.centerX <= MX)
                    view.nearFaces[1][0] = this.leaf;
                if (MZ == view.maxZ && mx <= view.centerX && view.centerX <= MX)
                    view.nearFaces[1][1] = this.leaf;
                if (mx == view.minX && mz <= view.centerZ && view.centerZ <= MZ)
                    view.nearFaces[0][0] = this.leaf;
                if (MX == view.maxX && mz <= view.centerZ && view.centerZ <= MZ)
                    view.nearFaces[0][1] = this.leaf;
            }
            if (my == view.minY) {
                // Clips the overlap to the inner rectangle given by setExtents, and tests its
                // corners only when the overlap sits on the probe's floor.
                int ix = (view.innerMinX > mx) ? view.innerMinX : mx;
                int iX = (view.innerMaxX < MX) ? view.innerMaxX : MX;
                int iz = (view.innerMinZ > mz) ? view.innerMinZ : mz;
                int iZ = (view.innerMaxZ < MZ) ? view.innerMaxZ : MZ;
                if (iX >= ix && iZ >= iz) {
                    if (ix == view.innerMinX && iz == view.innerMinZ)
                        view.outerFaces[0][0] = this.leaf;
                    if (ix == view.innerMinX && iZ == view.innerMaxZ)
                        view.outerFaces[0][1] = this.leaf;
                    if (iX == view.innerMaxX && iz == view.innerMinZ)
                        view.outerFaces[1][0] = this.leaf;
                    if (iX == view.innerMaxX && iZ == view.innerMaxZ)
                        view.outerFaces[1][1] = this.leaf;
                }
            }
        }
        if (this.childArray == null)
            return;
        // Children are visited after this node, so their values override the parent's.
        for (i = 0; i < this.childArray.length; i++)
            this.childArray[i].applyToProbe(view);
    }

    public final void accumulateBounds(SpatialNode extents) {
        // Leaf nodes only recurse. Non-leaf nodes widen the given extents, where a min is only
        // lowered and a max only raised.
        if (this.leaf && this.childArray.length != 0) {
            for (int i = 0; i < this.childArray.length; i++)
                this.childArray[i].accumulateBounds(extents);
            return;
        }
        if (!this.leaf) {
            if (this.minX < extents.minX)
                extents.minX = this.minX;
            if (this.minY < extents.minY)
                extents.minY = this.minY;
            if (this.minZ < extents.minZ)
                extents.minZ = this.minZ;
            if (this.maxX > extents.maxX)
                extents.maxX = this.maxX;
            if (this.maxY > extents.maxY)
                extents.maxY = this.maxY;
            if (this.maxZ > extents.maxZ)
                extents.maxZ = this.maxZ;
        }
    }

    // Marks the grid cells (256 units each) covered by this node at height y.
    public final void fillGrid(LevelMap map, int y, boolean[][] grid) {
        if ((y < this.minY) || (this.maxY < y))
            return;
        // A leaf that has children clears the whole grid before its children mark their cells.
        if (this.leaf && this.childArray != null) {
            for (int i = 0; i < map.layerCount; i++) {
                for (int k = 0; k < map.columnCount; k++)
                    grid[i][k] = false;
            }
        } else {
            int mx = (map.spriteCount > this.minX) ? map.spriteCount : this.minX;
            int mz = (map.spriteCountC > this.minZ) ? map.spriteCountC : this.minZ;
            // The node's max is treated as inclusive (maxX+1) unless the map edge clips first.
            // With a map origin of 0 and 4 layers, a box spanning 300 to 767 gives MX 768 and
            // marks cells 1 and 2.
            int MX = (map.spriteCount + map.layerCount * 256 <= this.maxX) ? map.spriteCount + map.layerCount * 256 : this.maxX + 1;
            int MZ = (map.spriteCountC + map.columnCount * 256 <= this.maxZ) ? map.spriteCountC + map.columnCount * 256 : this.maxZ + 1;
            int startCellX = (mx - map.spriteCount) / 256;
            int endCellX = (MX - map.spriteCount) / 256;
            int startCellZ = (mz - map.spriteCountC) / 256;
            int endCellZ = (MZ - map.spriteCountC) / 256;
            if (endCellX > startCellX && endCellZ > startCellZ) {
                // Non-leaf and flagged nodes mark cells; an unflagged leaf clears them. Children
                // run afterwards and so override.
                boolean occlusion = this.flagged || !this.leaf;
                for (int i = startCellX; i < endCellX; i++) {
                    for (int k = startCellZ; k < endCellZ; k++)
                        grid[i][k] = occlusion;
                }
            }
        }
        if (this.childArray == null)
            return;
        for (int i = 0; i < this.childArray.length; i++)
            this.childArray[i].fillGrid(map, y, grid);
    }

    public void clear() {
        int i;
        if (this.children != null) {
            // Recurses first so the whole subtree is released, then empties and drops the Vector.
            for (i = 0; i < this.children.size(); i++)
                ((SpatialNode) this.children.elementAt(i)).clear();
            this.children.removeAllElements();
            this.children.setSize(0);
            this.children = null;
            System.gc();
        }
        if (this.childArray != null) {
            for (i = 0; i < this.childArray.length; i++) {
                if (this.childArray[i] != null) {
                    this.childArray[i].clear();
                    this.childArray[i] = null;
                }
            }
            this.childArray = null;
            System.gc();
        }
    }

    private boolean overlaps(SpatialNode other) {
        int otherMinX = other.minX;
        int otherMinY = other.minY;
        int otherMinZ = other.minZ;
        int otherMaxX = other.maxX;
        int otherMaxY = other.maxY;
        int otherMaxZ = other.maxZ;
        // Uses half-open intervals on each axis: boxes spanning 0 to 256 and 256 to 512 do not
        // overlap.
        if (((this.minX <= otherMinX && otherMinX < this.maxX) || (otherMinX <= this.minX && this.minX < otherMaxX)) && ((this.minY <= otherMinY && otherMinY < this.maxY) || (otherMinY <= this.minY && this.minY < otherMaxY)) && ((this.minZ <= otherMinZ && otherMinZ < this.maxZ) || (otherMinZ <= this.minZ && this.minZ < otherMaxZ)))
            return true;
        return false;
    }
}
