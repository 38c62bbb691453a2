/*
 * Builds and draws an axis-aligned box as a command list of quads, with one quad per 256-unit cell
 * on each face and each face pulled 20 units into the box. buildMesh lays out the minY-face quads,
 * then one band of wall quads per 256 units of height, then the maxY-face quads. It also builds
 * rowHeaders and rowOffsets to locate each band inside commandBuffer. draw uses those tables to
 * pick the band holding a height y, edits the buffer in place and hands it to
 * Graphics3D.drawCommandList with the shared static effect. rebuild regenerates the buffer and
 * undoes those edits.
 */
package com.sonyericsson.app.game3d.deepabyss;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class GridBox extends SpatialNode {
    /**
     * Holds two leading words, then for each segment a command word, its quads (12 ints, four
     * x,y,z vertices each) and a colour word; segment 0 is the minY face, segment r is wall band
     * r-1, and the last band also holds the maxY face.
     */
    public int[] commandBuffer;
    /**
     * Holds one word per band r, which draw copies to index 1; its low part equals rowOffsets[r] -
     * 1 (50 for a 2x2x2-cell box).
     */
    private int[] rowHeaders;
    /**
     * Indexes of the colour words closing each segment, 51, 149 and 295 for a 2x2x2-cell box; draw
     * uses them to recolour and, plus 2, to reach band r's first wall quad.
     */
    private int[] rowOffsets;
    /**
     * Records the selection the colour words now show, so draw rewrites them only when the
     * requested state differs.
     */
    private boolean selected = false;
    /**
     * Shared by every instance; it is null until initEffect runs, and each later call replaces it
     * for all boxes.
     */
    private static Effect3D effect;
    private static int selectedColor = 0xff00;
    private static int normalColor = 0xff0000;
    /**
     * Cell counts per axis, set by buildMesh; draw's quad walk of 2*cellsX then 2*cellsZ per band
     * depends on them matching the buffer.
     */
    int cellsX;
    int cellsY;
    int cellsZ;

    /**
     * Builds the mesh at once, so a box under 256 units tall gives cellsY 0, and rowStart[cellsY -
     * 1] then indexes -1 and throws.
     */
    public GridBox(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        super(minX, maxX, minY, maxY, minZ, maxZ, true);
        this.selected = false;
        this.buildMesh();
    }
  
    // Builds a command list of quads, one per 256-unit cell, covering the faces of the box.
    private void buildMesh() {
        // Treats the stored maxima as inclusive: minX 0 and maxX 511 give 512 here and cellsX 2,
        // and 512 is also where the maxX face is placed.
        int maxX = this.maxX + 1;
        int maxY = this.maxY + 1;
        int maxZ = this.maxZ + 1;
        this.cellsX = (maxX - this.minX) / 256;
        this.cellsY = (maxY - this.minY) / 256;
        this.cellsZ = (maxZ - this.minZ) / 256;
        // Adds up 2 leading words, cellsY + 1 command words, 12 ints per quad and cellsY + 1
        // colour words; for 2x2x2 cells that is 2 + 3 + 96 + 192 + 3 = 296.
        this.commandBuffer = new int[2 + (this.cellsY + 1) + 2 * this.cellsX * this.cellsZ * 12 + (2 * this.cellsX + 2 * this.cellsZ) * this.cellsY * 12 + (this.cellsY + 1)];
        int[] rowStart;
        (rowStart = new int[this.cellsY + 1])[0] = this.cellsX * this.cellsZ;
        for (int r = 1; r < rowStart.length - 1; r++) {
            rowStart[r] = rowStart[r - 1] + 2 * (this.cellsX + this.cellsZ);
        }
        rowStart[this.cellsY] = rowStart[this.cellsY - 1] + 2 * (this.cellsX + this.cellsZ) + this.cellsX * this.cellsZ;
        this.rowHeaders = new int[rowStart.length];
        this.rowHeaders[0] = -2130706432;
        // The low part r+1 + rowStart[r]*12 + r+1 equals rowOffsets[r] - 1.
        for (int r = 0; r < this.rowHeaders.length - 1; r++) {
            this.rowHeaders[r] = 0x81000000 | r + 1 + rowStart[r] * 12 + (r + 1);
        }
        this.rowHeaders[this.cellsY] = -2147483648;
        this.rowOffsets = new int[rowStart.length];
        for (int r = 0; r < rowStart.length; r++) {
            this.rowOffsets[r] = 2 + (r + 1) + rowStart[r] * 12 + r;
        }
        // Index 1 is the word draw swaps for a band header; draw writes this same value back when
        // y is below the box.
        this.commandBuffer[0] = -33554431;
        this.commandBuffer[1] = -2130706432;
        int pos = 2;
        // The segment's quad count is shifted into the upper bits and OR-ed with a fixed part; a
        // count of 1024 or more would reach the fixed part's high bit.
        this.commandBuffer[2] = 0x4000440 | rowStart[0] << 16;
        pos++;
        for (int ix = 0; ix < this.cellsX; ix++) {
            for (int iz = 0; iz < this.cellsZ; iz++) {
                this.commandBuffer[pos] = this.minX + ix * 256;
                this.commandBuffer[pos + 1] = this.minY;
                this.commandBuffer[pos + 2] = this.minZ + iz * 256;
                this.commandBuffer[pos + 3] = this.minX + ix * 256;
                this.commandBuffer[pos + 4] = this.minY;
                this.commandBuffer[pos + 5] = this.minZ + iz * 256 + 256;
                this.commandBuffer[pos + 6] = this.minX + ix * 256 + 256;
                this.commandBuffer[pos + 7] = this.minY;
                this.commandBuffer[pos + 8] = this.minZ + iz * 256 + 256;
                this.commandBuffer[pos + 9] = this.minX + ix * 256 + 256;
                this.commandBuffer[pos + 10] = this.minY;
                this.commandBuffer[pos + 11] = this.minZ + iz * 256;
                // jitterVertices sees the four raw vertices first, and the +20 on each y is added
                // on top afterwards, lifting the face into the box.
                LevelMap.jitterVertices(this.commandBuffer, pos, 4);
                this.commandBuffer[pos + 1] += 20;
                this.commandBuffer[pos + 4] += 20;
                this.commandBuffer[pos + 7] += 20;
                this.commandBuffer[pos + 10] += 20;
                pos += 12;
            }
        }
        // Closes the minY-face segment at rowOffsets[0].
        this.commandBuffer[pos] = this.selected ? selectedColor : normalColor;
        pos++;
        for (int iy = 0; iy < this.cellsY; iy++) {
            // For the last band the rowStart difference also counts the maxY-face quads written
            // after this loop, so they share its command word.
            this.commandBuffer[pos] = 0x4000440 | rowStart[iy + 1] - rowStart[iy] << 16;
            pos++;
            for (int ix = 0; ix < this.cellsX; ix++) {
                // Vertices 0 and 3 sit on the band's lower edge (y at offsets 1 and 10); draw
                // relies on this order.
                this.commandBuffer[pos] = this.minX + ix * 256;
                this.commandBuffer[pos + 1] = this.minY + iy * 256;
                this.commandBuffer[pos + 2] = this.minZ;
                this.commandBuffer[pos + 3] = this.minX + ix * 256;
                this.commandBuffer[pos + 4] = this.minY + iy * 256 + 256;
                this.commandBuffer[pos + 5] = this.minZ;
                this.commandBuffer[pos + 6] = this.minX + ix * 256 + 256;
                this.commandBuffer[pos + 7] = this.minY + iy * 256 + 256;
                this.commandBuffer[pos + 8] = this.minZ;
                this.commandBuffer[pos + 9] = this.minX + ix * 256 + 256;
                this.commandBuffer[pos + 10] = this.minY + iy * 256;
                this.commandBuffer[pos + 11] = this.minZ;
                LevelMap.jitterVertices(this.commandBuffer, pos, 4);
                this.commandBuffer[pos + 2] += 20;
                this.commandBuffer[pos + 5] += 20;
                this.commandBuffer[pos + 8] += 20;
                this.commandBuffer[pos + 11] += 20;
                pos += 12;
                this.commandBuffer[pos] = this.minX + ix * 256;
                this.commandBuffer[pos + 1] = this.minY + iy * 256;
                this.commandBuffer[pos + 2] = maxZ;
                this.commandBuffer[pos + 3] = this.minX + ix * 256;
                this.commandBuffer[pos + 4] = this.minY + iy * 256 + 256;
                this.commandBuffer[pos + 5] = maxZ;
                this.commandBuffer[pos + 6] = this.minX + ix * 256 + 256;
                this.commandBuffer[pos + 7] = this.minY + iy * 256 + 256;
                this.commandBuffer[pos + 8] = maxZ;
                this.commandBuffer[pos + 9] = this.minX + ix * 256 + 256;
                this.commandBuffer[pos + 10] = this.minY + iy * 256;
                this.commandBuffer[pos + 11] = maxZ;
                LevelMap.jitterVertices(this.commandBuffer, pos, 4);
                this.commandBuffer[pos + 2] -= 20;
                this.commandBuffer[pos + 5] -= 20;
                this.commandBuffer[pos + 8] -= 20;
                this.commandBuffer[pos + 11] -= 20;
                pos += 12;
            }
            for (int iz = 0; iz < this.cellsZ; iz++) {
                this.commandBuffer[pos] = this.minX;
                this.commandBuffer[pos + 1] = this.minY + iy * 256;
                this.commandBuffer[pos + 2] = this.minZ + iz * 256;
                this.commandBuffer[pos + 3] = this.minX;
                this.commandBuffer[pos + 4] = this.minY + iy * 256 + 256;
                this.commandBuffer[pos + 5] = this.minZ + iz * 256;
                this.commandBuffer[pos + 6] = this.minX;
                this.commandBuffer[pos + 7] = this.minY + iy * 256 + 256;
                this.commandBuffer[pos + 8] = this.minZ + iz * 256 + 256;
                this.commandBuffer[pos + 9] = this.minX;
                this.commandBuffer[pos + 10] = this.minY + iy * 256;
                this.commandBuffer[pos + 11] = this.minZ + iz * 256 + 256;
                LevelMap.jitterVertices(this.commandBuffer, pos, 4);
                this.commandBuffer[pos] += 20;
                this.commandBuffer[pos + 3] += 20;
                this.commandBuffer[pos + 6] += 20;
                this.commandBuffer[pos + 9] += 20;
                pos += 12;
                this.commandBuffer[pos] = maxX;
                this.commandBuffer[pos + 1] = this.minY + iy * 256;
                this.commandBuffer[pos + 2] = this.minZ + iz * 256;
                this.commandBuffer[pos + 3] = maxX;
                this.commandBuffer[pos + 4] = this.minY + iy * 256 + 256;
                this.commandBuffer[pos + 5] = this.minZ + iz * 256;
                this.commandBuffer[pos + 6] = maxX;
                this.commandBuffer[pos + 7] = this.minY + iy * 256 + 256;
                this.commandBuffer[pos + 8] = this.minZ + iz * 256 + 256;
                this.commandBuffer[pos + 9] = maxX;
                this.commandBuffer[pos + 10] = this.minY + iy * 256;
                this.commandBuffer[pos + 11] = this.minZ + iz * 256 + 256;
                LevelMap.jitterVertices(this.commandBuffer, pos, 4);
                this.commandBuffer[pos] -= 20;
                this.commandBuffer[pos + 3] -= 20;
                this.commandBuffer[pos + 6] -= 20;
                this.commandBuffer[pos + 9] -= 20;
                pos += 12;
            }
            // The last band gets no colour here, because the maxY-face quads still belong to its
            // segment and the buffer's final word closes it.
            if (iy + 1 < this.cellsY) {
                this.commandBuffer[pos] = this.selected ? selectedColor : normalColor;
                pos++;
            }
        }
        // Writes the maxY-face quads at the exclusive end, pushed 20 units down into the box.
        for (int ix = 0; ix < this.cellsX; ix++) {
            for (int iz = 0; iz < this.cellsZ; iz++) {
                this.commandBuffer[pos] = this.minX + ix * 256;
                this.commandBuffer[pos + 1] = maxY;
                this.commandBuffer[pos + 2] = this.minZ + iz * 256;
                this.commandBuffer[pos + 3] = this.minX + ix * 256;
                this.commandBuffer[pos + 4] = maxY;
                this.commandBuffer[pos + 5] = this.minZ + iz * 256 + 256;
                this.commandBuffer[pos + 6] = this.minX + ix * 256 + 256;
                this.commandBuffer[pos + 7] = maxY;
                this.commandBuffer[pos + 8] = this.minZ + iz * 256 + 256;
                this.commandBuffer[pos + 9] = this.minX + ix * 256 + 256;
                this.commandBuffer[pos + 10] = maxY;
                this.commandBuffer[pos + 11] = this.minZ + iz * 256;
                LevelMap.jitterVertices(this.commandBuffer, pos, 4);
                this.commandBuffer[pos + 1] -= 20;
                this.commandBuffer[pos + 4] -= 20;
                this.commandBuffer[pos + 7] -= 20;
                this.commandBuffer[pos + 10] -= 20;
                pos += 12;
            }
        }
        this.commandBuffer[pos] = this.selected ? selectedColor : normalColor;
        System.gc();
    }
    
    /**
     * Sets the effect every GridBox passes to drawCommandList; draw passes null if this has not
     * yet run.
     */
    public static void initEffect(int shadingType, boolean transparent) {
        effect = new Effect3D();
        effect.setShadingType(shadingType);
        effect.setTransparency(transparent);
    }
    
    /**
     * Turns y into a band index: with minY 0, y 300 gives row 1. At minY + 256*cellsY or above it
     * returns without drawing, and below minY it draws with index 1 restored and no vertices
     * moved.
     */
    public final void draw(Graphics3D graphics, FigureLayout layout, boolean selected, int y) {
    	int rel, row;
    	if ((rel = y - this.minY) >= 0) {
    	    if ((row = rel / 256) >= this.rowHeaders.length - 1) {
        		return;
    	    }
    	    this.commandBuffer[1] = this.rowHeaders[row];
    	    // Starts from the colour word before this band, skips it and then the band's command
    	    // word, landing on the band's first wall quad (53 for row 0 in the 2x2x2 example).
    	    int pos = this.rowOffsets[row] + 1 + 1;
    	    for (int ix = 0; ix < 2 * this.cellsX; ix++) {
        		// Drops the lower edge of each wall quad to y, and these edits persist in the
        		// buffer until rebuild.
        		this.commandBuffer[pos + 1] = y;
        		this.commandBuffer[pos + 10] = y;
        		pos += 12;
    	    }
    	    for (int iz = 0; iz < 2 * this.cellsZ; iz++) {
        		this.commandBuffer[pos + 1] = y;
        		this.commandBuffer[pos + 10] = y;
        		pos += 12;
    	    }
    	} else {
    	    this.commandBuffer[1] = -2130706432;
    	}
    	// Rewrites every colour word, including the final one, with the new state.
    	if (selected != this.selected) {
    	    for (row = 0; row < this.rowOffsets.length; row++) {
        		this.commandBuffer[this.rowOffsets[row]] = selected ? selectedColor : normalColor;
    	    }
    	    this.selected = selected;
    	}
    	Object unused = null;
    	graphics.drawCommandList((Texture) null, 0, 0, layout, effect,
    		this.commandBuffer);
        }

        /**
         * Rebuilds the buffer from the current bounds, which resets index 1 and draw's y edits,
         * runs jitterVertices again and colours for the current selection.
         */
        public final void rebuild() {
            this.buildMesh();
        }
        
        public final void clear() {
            super.clear();
        }
    }
