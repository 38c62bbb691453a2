/*
 * Builds one Micro3D command list for the surface of an axis-aligned box divided into 256-unit
 * cells, then patches that same array in place on every draw. The list holds a block of bottom
 * quads, then one block of side quads for each 256-unit layer in y, then the top quads, with a
 * color word after each block. render picks a value from rowCommands by maxY and writes it into
 * commands[1], moves that layer's side quads to maxY, and rewrites the color words listed in
 * rowStartIndex when the highlight flag changes. These edits stay in the array until reset
 * rebuilds it. All instances share one static Effect3D.
 */
package com.sonyericsson.app.game3d.deepabyss;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public class GridMesh extends VolumeNode {

    public static final int HEADER_PRIMARY = 0xFE000001;
    public static final int HEADER_SECONDARY = 0x04000440;
    /**
     * Words per quad: four vertices of x, y and z each.
     */
    public static final int PRIMITIVE_SIZE = 12;

	/**
	 * Distance each face is pushed toward the opposite face after shading, in the same units as
	 * the 256-unit cells.
	 */
	private static final int OUTLINE_OFFSET = 20;
    
    public int[] commands;

    /**
     * Indexed by layer. The low bits of entry y equal rowStartIndex[y] - 1, which is the word
     * count from index 2 up to layer y's side header.
     */
    private int[] rowCommands;
    /**
     * Index of the color word that closes each block. Entry 0 follows the bottom quads, entry y (0
     * < y < height) follows side layer y-1, and entry height is the last word, the top color.
     */
    private int[] rowStartIndex;

    private boolean highlighted = false;

    /**
     * Shared by every instance and passed as is to drawCommandList, so initEffect or setEffect
     * must run before render.
     */
    private static Effect3D effect;

    private static int highlightColor = 0x0000FF00;
    private static int normalColor = 0x00FF0000;

    /**
     * Box extent in whole 256-unit cells, set by buildCommands.
     */
    int width;
    int height;
    int depth;
    
    public GridMesh( int x1, int y1, int z1, int x2, int y2, int z2 ) {
        super( x1, y1, z1, x2, y2, z2, true );
        this.highlighted = false;
        buildCommands( );
    }

    private void buildCommands( ) {

    	int x1 = this.minX;
    	int y1 = this.minY;
    	int z1 = this.minZ;

    	// The +1 turns inclusive maxima into exclusive ends, e.g. minX 0 and maxX 511 give x2 512,
    	// which is width 2.
    	int x2 = this.maxX + 1;
    	int y2 = this.maxY + 1;
    	int z2 = this.maxZ + 1;

        width = ( x2 - x1 ) / 256;
        height = ( y2 - y1 ) / 256;
        depth = ( z2 - z1 ) / 256;

        // Example: width 2, height 1, depth 1 gives 2 + 2 + 48 + 72 + 2 = 126 words. There are
        // height+1 headers and height+1 colors because the top quads share the last side layer's
        // header.
        int size =   2 // primitive header, number of primitives 
                   + (height + 1) // color for each row
                   + 2 * width * depth * PRIMITIVE_SIZE // bottom and top
                   + (2*width + 2*depth) * height * PRIMITIVE_SIZE // sides
                   + (height + 1);


        commands = new int[ size ];

        // Running primitive totals at each block boundary. Building it reads rows[height-1], so
        // height must be at least 1.
        int[] rows = new int[height + 1];
        
        rows[0] = width * depth;
        for ( int i=1; i<rows.length-1; ++i ) {
            rows[i] = rows[i-1] + 2 * (width + depth);
        }
        // The last side layer's count also covers the width*depth top quads, because they follow
        // it with no header of their own.
        rows[height] = rows[height-1] + 2*(width+depth) + width*depth;

        // Number of primitives in each row

        rowCommands = new int[ rows.length ];

        rowCommands[0] = 0x81000000;
        for ( int y=0; y<rowCommands.length-1; ++y ) {
            // + binds tighter than |, so the low bits are 2 + 2y + rows[y]*12. For y = 0 this
            // overwrites the entry set above with 2 + width*depth*12.
            rowCommands[y] = 0x81000000 | (1+y) + rows[y] * PRIMITIVE_SIZE + (1+y);
        }
        rowCommands[height] = 0x80000000;

        // Indices for the color of each row

        rowStartIndex = new int[ rows.length ];
        for ( int y=0; y<rowStartIndex.length; ++y ) {
            // For y = 0 this is 3 + width*depth*12, the word just after the bottom quads. Each
            // later layer adds one header and one color word.
            rowStartIndex[y] = 2 + (1 + y) + rows[y] * PRIMITIVE_SIZE + y;
        }

        // Fill the command list

        commands[ 0 ] = HEADER_PRIMARY;
        // Low count of zero. render overwrites this word before each draw.
        commands[ 1 ] = 0x81000000;

        int pos = 2;

        // Primitive count for the bottom block goes in bits 16 and up of the header.
        commands[ pos++ ] = HEADER_SECONDARY | (rows[0] << 16);

        for ( int x=0; x<width; x++ ) {
	        for ( int z=0; z<depth; z++ ) {
	
	            commands[ pos ] = x1 + x * 256;
	            commands[ pos + 1 ] = y1;
	            commands[ pos + 2 ] = z1 + z * 256;
	
	            commands[ pos + 3 ] = x1 + x * 256;
	            commands[ pos + 4 ] = y1;
	            commands[ pos + 5 ] = z1 + z * 256 + 256;
	            
	            commands[ pos + 6 ] = x1 + x * 256 + 256;
	            commands[ pos + 7 ] = y1;
	            commands[ pos + 8 ] = z1 + z * 256 + 256;
	            
	            commands[ pos + 9 ] = x1 + x * 256 + 256;
	            commands[ pos + 10 ] = y1;
	            commands[ pos + 11 ] = z1 + z * 256;

	            // shadeTriangles sees the coordinates before the outline shift below.
	            TerrainLayers.shadeTriangles( commands, pos, 4 );

	            // Triangle outlines

	            commands[ pos + 1 ] += OUTLINE_OFFSET;
	            commands[ pos + 4 ] += OUTLINE_OFFSET;
	            commands[ pos + 7 ] += OUTLINE_OFFSET;
	            commands[ pos + 10 ] += OUTLINE_OFFSET;
	
	            pos += PRIMITIVE_SIZE;

			}

		}

        // This is the word at rowStartIndex[0].
        commands[ pos ] = ( highlighted ? highlightColor : normalColor );
        pos++;
        
        // Sides

        for ( int y=0; y<height; ++y ) {

            // Count of this layer's quads, 2*(width+depth), or that plus width*depth for the last
            // layer.
            commands[ pos ] = HEADER_SECONDARY | (( rows[y+1] - rows[y] ) << 16);
            pos++;
    
	        for ( int x=0; x<width; x++ ) {

	        	// Front 
	        	
	            commands[ pos ] = x1 + x * 256;
	            commands[ pos + 1 ] = y1 + y * 256;
	            commands[ pos + 2 ] = z1;
	
	            commands[ pos + 3 ] = x1 + x * 256;
	            commands[ pos + 4 ] = y1 + y * 256 + 256;
	            commands[ pos + 5 ] = z1;
	            
	            commands[ pos + 6 ] = x1 + x * 256 + 256;
	            commands[ pos + 7 ] = y1 + y * 256 + 256;
	            commands[ pos + 8 ] = z1;
	            
	            commands[ pos + 9 ] = x1 + x * 256 + 256;
	            commands[ pos + 10 ] = y1 + y * 256;
	            commands[ pos + 11 ] = z1;

		        TerrainLayers.shadeTriangles( commands, pos, 4 );

		        // Triangle outlines

	            commands[ pos + 2 ] += OUTLINE_OFFSET;
	            commands[ pos + 5 ] += OUTLINE_OFFSET;
	            commands[ pos + 8 ] += OUTLINE_OFFSET;
	            commands[ pos + 11 ] += OUTLINE_OFFSET;

		        pos += PRIMITIVE_SIZE;
	        	
	        	// Back
	        	
		        commands[ pos ] = x1 + x * 256;
		        commands[ pos + 1 ] = y1 + y * 256;
		        commands[ pos + 2 ] = z2;
		
		        commands[ pos + 3 ] = x1 + x * 256;
		        commands[ pos + 4 ] = y1 + y * 256 + 256;
		        commands[ pos + 5 ] = z2;
		        
		        commands[ pos + 6 ] = x1 + x * 256 + 256;
		        commands[ pos + 7 ] = y1 + y * 256 + 256;
		        commands[ pos + 8 ] = z2;
		        
		        commands[ pos + 9 ] = x1 + x * 256 + 256;
		        commands[ pos + 10 ] = y1 + y * 256;
		        commands[ pos + 11 ] = z2;

		        TerrainLayers.shadeTriangles( commands, pos, 4 );

	            // The back face sits at z2, so it moves in -z toward the front.
	            commands[ pos + 2 ] -= OUTLINE_OFFSET;
	            commands[ pos + 5 ] -= OUTLINE_OFFSET;
	            commands[ pos + 8 ] -= OUTLINE_OFFSET;
	            commands[ pos + 11 ] -= OUTLINE_OFFSET;
	        	
        		pos += PRIMITIVE_SIZE;


        	}

	        for ( int z=0; z<depth; z++ ) {

	        	// Left
		        commands[ pos + 0 ] = x1;
		        commands[ pos + 1 ] = y1 + y * 256;
		        commands[ pos + 2 ] = z1 + z * 256;
		
		        commands[ pos + 3 ] = x1;
		        commands[ pos + 4 ] = y1 + y * 256 + 256;
		        commands[ pos + 5 ] = z1 + z * 256;
		        
		        commands[ pos + 6 ] = x1;
		        commands[ pos + 7 ] = y1 + y * 256 + 256;
		        commands[ pos + 8 ] = z1 + z * 256 + 256;
		        
		        commands[ pos + 9 ] = x1;
		        commands[ pos + 10 ] = y1 + y * 256;
		        commands[ pos + 11 ] = z1 + z * 256 + 256;

		        TerrainLayers.shadeTriangles( commands, pos, 4 );

		        // Triangle outlines

	            commands[ pos + 0 ] += OUTLINE_OFFSET;
	            commands[ pos + 3 ] += OUTLINE_OFFSET;
	            commands[ pos + 6 ] += OUTLINE_OFFSET;
	            commands[ pos + 9 ] += OUTLINE_OFFSET;

		        pos += PRIMITIVE_SIZE;
	        	
	        	// Right
	        	
		        commands[ pos + 0 ] = x2;
		        commands[ pos + 1 ] = y1 + y * 256;
		        commands[ pos + 2 ] = z1 + z * 256;
		
		        commands[ pos + 3 ] = x2;
		        commands[ pos + 4 ] = y1 + y * 256 + 256;
		        commands[ pos + 5 ] = z1 + z * 256;
		        
		        commands[ pos + 6 ] = x2;
		        commands[ pos + 7 ] = y1 + y * 256 + 256;
		        commands[ pos + 8 ] = z1 + z * 256 + 256;
		        
		        commands[ pos + 9 ] = x2;
		        commands[ pos + 10 ] = y1 + y * 256;
		        commands[ pos + 11 ] = z1 + z * 256 + 256;
		        
		        TerrainLayers.shadeTriangles( commands, pos, 4 );

		        // Triangle outlines

	            commands[ pos + 0 ] -= OUTLINE_OFFSET;
	            commands[ pos + 3 ] -= OUTLINE_OFFSET;
	            commands[ pos + 6 ] -= OUTLINE_OFFSET;
	            commands[ pos + 9 ] -= OUTLINE_OFFSET;

		        pos += PRIMITIVE_SIZE;
	        	
	        }

	        // The last layer gets no color here, so the top quads continue under its header. The
	        // color at the end closes both.
	        if ( ( y + 1 ) < height ) {
	            commands[ pos ] = ( highlighted ? highlightColor : normalColor );
	            pos++;
	        }
	        
        }
        
        for ( int x=0; x<width; x++ ) {
	        for ( int z=0; z<depth; z++ ) {
	
	            commands[ pos ] = x1 + x * 256;
	            commands[ pos + 1 ] = y2;
	            commands[ pos + 2 ] = z1 + z * 256;
	
	            commands[ pos + 3 ] = x1 + x * 256;
	            commands[ pos + 4 ] = y2;
	            commands[ pos + 5 ] = z1 + z * 256 + 256;
	            
	            commands[ pos + 6 ] = x1 + x * 256 + 256;
	            commands[ pos + 7 ] = y2;
	            commands[ pos + 8 ] = z1 + z * 256 + 256;
	            
	            commands[ pos + 9 ] = x1 + x * 256 + 256;
	            commands[ pos + 10 ] = y2;
	            commands[ pos + 11 ] = z1 + z * 256;

	            TerrainLayers.shadeTriangles( commands, pos, 4 );

	            // Triangle outlines

	            commands[ pos + 1 ] -= OUTLINE_OFFSET;
	            commands[ pos + 4 ] -= OUTLINE_OFFSET;
	            commands[ pos + 7 ] -= OUTLINE_OFFSET;
	            commands[ pos + 10 ] -= OUTLINE_OFFSET;

	            pos += PRIMITIVE_SIZE;

			}

		}

        // Last word of the array, size - 1, which is rowStartIndex[height].
        commands[ pos ] = ( highlighted ? highlightColor : normalColor );
        pos++;

        System.gc( );
        
    }

    public static void initEffect( int shadingtype, boolean transparency ) {
    	effect = new Effect3D();
    	effect.setShadingType( shadingtype );
    	effect.setTransparency( transparency );
    }

    public static void setEffect( Effect3D effect ) {
        GridMesh.effect = effect;
    }

    public void render( Graphics3D g, FigureLayout figureLayout, boolean highlighted, int maxY ) {

    	// Example: minY 0 and maxY 600 give h 600 and row 2, the layer covering 512 to 768.
    	int h = maxY - this.minY;

    	if ( h >= 0 ) {

    		// Determine what rows should be rendered
    		
	        int row = h / 256;

	        // When maxY reaches or passes the top layer, nothing is drawn, not even the top.
	        if ( row >= rowCommands.length - 1 ) {
	        	return;
	        }

	        // Selects the layer from which the list is drawn; see rowCommands.
	        commands[ 1 ] = rowCommands[ row ];

	        // Skip the row color and the primitive header
	        int pos = rowStartIndex[ row ] + 1 + 1;

	        // Move the first and last vertex of the row's side primitives to maxY
	        for ( int x=0; x<2*this.width; ++x ) {
	        	// pos+1 and pos+10 are the y values of vertices 0 and 3, which sat at the layer's
	        	// lower edge. With row 2 and maxY 600, the quads then span 600 to 768.
	        	commands[ pos + 1 ] = maxY;
	        	commands[ pos + 10 ] = maxY;
	        	pos += PRIMITIVE_SIZE;
	        }
	        for ( int z=0; z<2*depth; ++z ) {
	        	commands[ pos + 1 ] = maxY;
	        	commands[ pos + 10 ] = maxY;
	        	pos += PRIMITIVE_SIZE;
	        }

        } else {

	        // Low count of zero, as built.
	        commands[ 1 ] = 0x81000000;

        }
        
        // The color words are rewritten only when the flag changes, and the cached flag is also
        // used by the next rebuild.
        if ( highlighted != this.highlighted ) {
	        for ( int row = 0; row < rowStartIndex.length; ++row ) {
	        	commands[ rowStartIndex[row] ] = ( highlighted ? highlightColor : normalColor );
	        }
	        this.highlighted = highlighted;
        }

        g.drawCommandList( (Texture)null, 0, 0, figureLayout, effect, commands );
	}

    /**
     * Restores the geometry that render moved to maxY.
     */
    public void reset( ) {
    	buildCommands();
    }

    public void clear( ) {
    	super.clear( );
    }
    
}
