/*
 * Holds one level's data and a few static helpers for building it. The data is per-layer quad
 * counts and offsets for six sides, the level's object arrays, start vectors and a VolumeNode
 * collision tree. clearTables empties the tree, drops the tables and object arrays and resets
 * optimized. applyCollision works only once optimized is true. The static helpers edit int buffers
 * in place: shadeTriangles shifts triples of values, rotateQuad rotates and mirrors a quad, and
 * pickWeightedIndex draws from a weight table. pickWeightedIndex and the random branch of
 * rotateQuad use the shared static random, which is null until a TerrainLayers has been
 * constructed.
 */
package com.sonyericsson.app.game3d.deepabyss;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.util.Random;

/**
 * Kollisionshantering
 */
public class TerrainLayers{

    public static final int MASK_SOLID =  0xFE000001;
    public static final int MASK_BLOCKED  =  0x81000000;
    public static final int MASK_VISIBLE =    0x04003000;
    public static final int GRID_ROWS =      0x0000000C;
    public static final int GRID_COLS =      0x00000008;
    public static final int MAP_WIDTH =     0x00000100;
    public static final int MAP_HEIGHT=    0x00000100;
    public static final int MAP_DEPTH=      0x00000100;
    public static final int DIR_UP     =     0x00000000;
    public static final int DIR_DOWN    =    0x00000001;
    public static final int DIR_LEFT  =      0x00000002;
    public static final int DIR_RIGHT   =    0x00000003;
    public static final int[] SLOT_BOUNDS_A={0x0,0x0,0x3F,0x3F};
    public static final int[][] SLOT_BOUNDS_B={{
    0x40,0x0,0x7F,0x3F
    }
    ,{
    0x80,0x0,0xBF,0x3F
    }
    ,{
    0xC0,0x0,0xFF,0x3F
    }
    ,{
    0xC0,0x80,0xFF,0xBF
    }
    };        public static final int SLOT_COUNT=     0x00000004;
    /**
     * Not final because pickWeightedIndex rewrites it in place, on first use, into scaled running
     * totals. The weights 30, 30, 30 and 10 sum to 100, so index 3 is drawn about one time in ten.
     */
    public static int[] WEIGHTS_A={30,30,30,10};
    public static final boolean[] FLAGS_A={
    false,false,false,false
    };              public static final int[] ORIGIN_Y={
    0x0,0x40,0x3F,0x7F    };        public static final int[][] SLOT_BOUNDS_C={{
    0x40,0x40,0x7F,0x7F
    }
    ,{
    0x80,0x40,0xBF,0x7F        }
    ,{
    0xC0,0x40,0xFF,0x7F
    }
    ,{
    0x80,0x80,0xBF,0xBF
    }
    };        public static final int SLOT_COUNT_B=     0x00000004;
    /**
     * Converted in place on first use, together with WEIGHTS_A.
     */
    public static int[] WEIGHTS_B={30,30,30,10};
    /**
     * Makes the conversion happen once. Converting a second time would accumulate values that are
     * already running totals.
     */
    public static final boolean[] FLAGS_B={false,false,false,false};              private static boolean weightsInitialized=false;
    public static final int[] ORIGIN_X={
    0x0,0x80,0x3F,0xBF    };              public static final boolean SHOW_TOP=true;
    public static final int[] EXTENT_MAX={
    0x40,0x80,0x7F,0xBF    };        public static final boolean FLIP_ENABLED=true;

    public static final int[] SLOT_BOUNDS_D={0x0,0x0,0x3F,0x3F};
    public static final boolean SMOOTH_ENABLED=true;
    /**
     * Shared by every static helper. Each construction replaces it.
     */
    private static Random random = null;

    /**
     * Reseeds the shared random with 0, so every new instance restarts the same sequence of draws
     * and generation repeats exactly.
     */
    public TerrainLayers(){
        startPosition=new Vector3D();
        startView=new Vector3D();
        collisionTree=new VolumeNode(true);
        random=new Random(0L);
    }

    public int columnCountX;
    public int columnCountZ;
    public int emeraldCount;

    public int originX;
    public int originY;
    public int originZ;

    public int leftQuadCounts[][];    // [LAYER][ROW]
    public int rightQuadCounts[][];    // [ROW][LAYER]
    public int frontQuadCounts[][];    // [LAYER][COL]
    public int backQuadCounts[][];    // [COL][LAYER]
    public int savedRow[];
    public int topQuadCounts[];
    public int bottomQuadCounts[];
    public int topOffsets[];
    public int bottomOffsets[];
    public int leftOffsets[][];    // [LAYER][ROW]
    public int rightOffsets[][];    // [ROW][LAYER]
    public int rightNear[][];
    public int leftNear[][];
    public int topLow[];
    public int bottomHigh[];
    public int frontNear[][];
    public int backNear[][];
    public int leftFar[][];
    public int rightFar[][];
    public int topHigh[];
    public int bottomLow[];
    public int frontOffsets[][];
    public int backOffsets[][];
    public int frontFar[][];
    public int backFar[][];
    public int rowHeaders[];

    public Vector3D[] emeralds;
    public Emitter[] emitters;
    public int emitterCount;
    public int requiredEmeralds;
    public Vector3D[] parachutes;
    public PathWalker[] birds;
    public int parachuteCount;

    public BoundingBox[] winds;
    public int birdCount;
    public Vector3D[] stoppers;
    public int stopperCount;
    public Vector3D[] extraLives;
    public int extraLifeCount;
    public GridMesh[] triggers;

    public TileInfo[] lavaMeshes;
    public int[] rowMeshes;

    public Vector3D startPosition;
    public Vector3D startView;
    public int riseInterval=1000;
    public int rowCount;
    public int windCount;

    public VolumeNode collisionTree;

    public int timeLimit=60;

    /**
     * While false, applyCollision only prints an error. clearTables sets it back to false.
     */
    public boolean optimized;

    /**
     * Nulls every table and object array listed here. It leaves the counts, the start vectors,
     * timeLimit, lavaMeshes, rowMeshes, savedRow, commandList and rowOffsets as they are.
     */
    public void clearTables(){
        collisionTree.clear();
        optimized=false;
        leftQuadCounts=null;
        rightQuadCounts=null;
        topQuadCounts=null;
        bottomQuadCounts=null;
        frontQuadCounts=null;
        backQuadCounts=null;
        leftOffsets=null;
        rightOffsets=null;
        topOffsets=null;
        bottomOffsets=null;
        frontOffsets=null;
        backOffsets=null;
        rightNear=null;
        leftNear=null;
        topLow=null;
        bottomHigh=null;
        frontNear=null;
        backNear=null;
        leftFar=null;
        rightFar=null;
        topHigh=null;
        bottomLow=null;
        frontFar=null;
        backFar=null;
        rowHeaders=null;
        emeralds=null;
        emitters=null;
        parachutes=null;
        birds=null;
        winds=null;
        stoppers=null;
        extraLives=null;
        triggers=null;
        // Asks for collection after the references are dropped, so the old arrays can be reclaimed
        // before new ones are allocated.
        System.gc();
    }

    /**
     * Hands the collider to collisionTree.markGrid, but only after the tree has been marked
     * optimized.
     */
    public void applyCollision(Collider collidable){
        if(!this.optimized){
            System.out.println("ERROR. Collision tree not optimized.");
            return;
        }
        this.collisionTree.markGrid(collidable);
    }

    /**
     * Searches the tables for layer index in a fixed order: left, right, front and back, then top
     * and bottom. It returns the offset paired with the first nonzero quad count. Left and right
     * use index as the second subscript over columnCountX, and front and back use it as the first
     * subscript over columnCountZ. For example, if every left and right count is zero and
     * frontQuadCounts[index][2] is 5, the result is frontOffsets[index][2].
     */
    public int lowestOffset(int index){
        for(int j=0;j<columnCountX;j++){
            if(0!=(this.leftQuadCounts[j][index])){
                return this.leftOffsets[j][index];
            }
        }

        for(int i=0;i<columnCountX;i++){
            if(0!=(this.rightQuadCounts[i][index])){
                return this.rightOffsets[i][index];
            }
        }

        for(int j=0;j<columnCountZ;j++){
            if(0!=(this.frontQuadCounts[index][j])){
                return this.frontOffsets[index][j];
            }
        }

        for(int j=0;j<columnCountZ;j++){
            if(0!=(this.backQuadCounts[index][j])){
                return this.backOffsets[index][j];
            }
        }

        if(0!=(this.topQuadCounts[index])){
            return this.topOffsets[index];
        }

        if(0!=(this.bottomQuadCounts[index])){
            return this.bottomOffsets[index];
        }

        System.out.println("SUPER-ERROR! No lowest offset found for layer "+index);
        // A layer with no quads also yields 0.
        return 0;
    } // lowestOffset

    /**
     * Justerar tre värden per post beroende på bitarna 8-9 i deras summa.
     */
    public static void shadeTriangles(int[] buff, int offs, int count){
        // l is the exclusive end. Each entry takes three ints, so count entries span count*3
        // slots.
        final int l=offs+(count*3);
        final int BRIGHTNESS_UP=16;
        final int BRIGHTNESS_DOWN=24;
        for( int p=offs; p<l; p+=3 ){
            // Bits 8-9 of the sum choose the case. Sum 150 gives case 0, so the first value gains
            // 16 and the third loses 16. Sum 300 gives case 1, which changes nothing. Sum 600
            // gives case 2, and sum 800 gives case 3. The mask wraps, so sum 1100 gives case 0
            // again.
            int t=buff[p+0]+buff[p+1]+buff[p+2];
            switch( (t>>8)&0x03 ){
                case 0:
                    buff[p+0]+=BRIGHTNESS_UP;
                    buff[p+2]-=BRIGHTNESS_UP;
                    break;
                case 1:
                    break;
                case 2:
                    buff[p+2]-=BRIGHTNESS_UP;
                    break;
                case 3:
                    buff[p+0]-=BRIGHTNESS_DOWN;
                    break;
            }
        }
    }

    /**
     * Väljer ett index ur en kumulativ vikttabell med slumptal.
     */
    public static int pickWeightedIndex(int[] weightsSorted){
        // Both tables are converted on the first call, whichever table is passed. The argument
        // must be one of the converted tables, since it is compared against scaled running totals.
        if( !weightsInitialized ){
            buildCumulative(WEIGHTS_A);
            buildCumulative(WEIGHTS_B);
            weightsInitialized=true;
        }
        // The result is normally 0 to Integer.MAX_VALUE. For Integer.MIN_VALUE, Math.abs stays
        // negative, so r is below any entry and index 0 is returned.
        int r=Math.abs(random.nextInt());
        int max=weightsSorted.length;
        // Returns the first index whose running total is at least r. With WEIGHTS_A converted to
        // about 644M, 1288M, 1932M and 2147M, r = 1,000,000,000 gives index 1.
        for( int i=0; i<max; i++ ){
            if( r<=weightsSorted[i] ){
                return i;
            }
        }
        System.out.println("ERROR - ska inte komma hit!");
        return 0;
    }
    public int[] commandList;
    public int[] rowOffsets;
    public int activeRow=-1;

    /**
     * Gör om vikttabellen till kumulativa värden skalade upp till heltalsmax.
     */
    private static void buildCumulative(int[] weightTable){
        // Running totals go to backup first because weightTable is overwritten in the next loop.
        int acc=0;
        int[] backup=new int[weightTable.length];
        for( int i=0; i<weightTable.length; i++ ){
            acc+=weightTable[i];
            backup[i]=acc;
        }
        final float PLAN_STORLEK_KONSTANT=2.1474836E09F;
        // With a total of 100, each running total is multiplied by about 21,474,836, so the last
        // entry lands near Integer.MAX_VALUE.
        float untäger=PLAN_STORLEK_KONSTANT/(float)acc;
        for( int i=0; i<weightTable.length; i++ ){
            weightTable[i]=(int)((float)backup[i]*untäger);
        }
    }

    /**
     * Roterar och spegelvänder en fyrhörning i buff, styrt av slumptal eller av tre värden vid offs.
     */
    public static void rotateQuad(int[] buff, int offs, int quadOffs, boolean rotate, boolean flip){
        // The quad's four (x,y) vertices sit at quadOffs..quadOffs+7, with vertex k at
        // quadOffs+2k. Bits 1-2 of t choose the flip case, bits 0-1 the rotation, and bit 2 the
        // mirror. rotate only chooses where t comes from: random when true, otherwise derived from
        // the three values at offs, so equal inputs give equal results.
        int t=0;
        if( !rotate ){
            int radr=buff[offs+0]+buff[offs+1]+buff[offs+2];
            // XORs bits 8-10 with bits 11-12 and bits 13-14. For radr = 2304: 1 ^ (1 ^ 0) = 0, so
            // nothing is flipped, rotated or mirrored.
            t=((radr>>8)&0x07)^(((radr>>11)&0x03)^((radr>>13)&0x03));
        }else{
            // hämta slumptal
            t=random.nextInt()&0x07;
        }
        // mittpunkt
        int lx=(int)((buff[quadOffs+0]+buff[quadOffs+0+4])/2);
        // lx and ly are the midpoint of vertex 0 and vertex 2. Integer division truncates.
        int ly=(int)((buff[quadOffs+1]+buff[quadOffs+1+4])/2);
        // Each case moves two x and two y coordinates to the midpoint. Case 0, for example, sets x
        // of vertices 2 and 3 and y of vertices 0 and 3. This runs before rotation, so rotation
        // and mirroring act on the reduced quad.
        if( flip ){
            switch( t&0x06 ){
                case 0:
                    buff[quadOffs+0+4]=lx;
                    buff[quadOffs+0+6]=lx;
                    buff[quadOffs+1]=ly;
                    buff[quadOffs+1+6]=ly;
                    break;
                case 2:
                    buff[quadOffs+0+4]=lx;
                    buff[quadOffs+0+6]=lx;
                    buff[quadOffs+3]=ly;
                    buff[quadOffs+3+2]=ly;
                    break;
                case 4:
                    buff[quadOffs+0]=lx;
                    buff[quadOffs+0+2]=lx;
                    buff[quadOffs+3]=ly;
                    buff[quadOffs+3+2]=ly;
                    break;
                case 6:
                    buff[quadOffs+0]=lx;
                    buff[quadOffs+0+2]=lx;
                    buff[quadOffs+1]=ly;
                    buff[quadOffs+1+6]=ly;
                    break;
            }
        }
        int stormiccyfallsko=0;
        int THISo=0;

        // Case 1 moves each vertex one slot forward, with vertex 3 wrapping to slot 0. Case 2
        // swaps vertex 0 with 2 and vertex 1 with 3. Case 3 moves each vertex one slot back.
        // stormiccyfallsko and THISo hold the coordinates being overwritten.
        switch( t&0x03 ){
            case 0:
                break;
            case 1:
                final int O4=4;
                final int BEARD=6;
                stormiccyfallsko=buff[quadOffs+BEARD+0];
                THISo=buff[quadOffs+BEARD+1];
                buff[quadOffs+BEARD+0]=buff[quadOffs+O4+0];
                buff[quadOffs+BEARD+1]=buff[quadOffs+O4+1];
                buff[quadOffs+O4+0]=buff[quadOffs+2];
                buff[quadOffs+O4+1]=buff[quadOffs+3];
                buff[quadOffs+2]=buff[quadOffs+0];
                buff[quadOffs+3]=buff[quadOffs+1];
                buff[quadOffs+0]=stormiccyfallsko;
                buff[quadOffs+1]=THISo;
                break;
            case 2:
                final int TIENE=4;
                final int POLATRAK=5;
                stormiccyfallsko=buff[quadOffs+TIENE];
                THISo=buff[quadOffs+POLATRAK];
                buff[quadOffs+TIENE]=buff[quadOffs+0];
                buff[quadOffs+POLATRAK]=buff[quadOffs+1];
                buff[quadOffs+0]=stormiccyfallsko;
                buff[quadOffs+1]=THISo;

                stormiccyfallsko=buff[quadOffs+6];
                THISo=buff[quadOffs+7];
                buff[quadOffs+6]=buff[quadOffs+2];
                buff[quadOffs+7]=buff[quadOffs+3];
                buff[quadOffs+2]=stormiccyfallsko;
                buff[quadOffs+3]=THISo;
                break;
            case 3:
                stormiccyfallsko=buff[quadOffs+0];
                THISo=buff[quadOffs+1];
                buff[quadOffs+0]=buff[quadOffs+2];
                buff[quadOffs+1]=buff[quadOffs+3];
                buff[quadOffs+2]=buff[quadOffs+4];
                buff[quadOffs+3]=buff[quadOffs+5];
                buff[quadOffs+4]=buff[quadOffs+6];
                buff[quadOffs+5]=buff[quadOffs+7];
                buff[quadOffs+6]=stormiccyfallsko;
                buff[quadOffs+7]=THISo;
                break;
        }

        // spegelvänd?
        if( 0==(t&0x04) )
            return;

        // The mirror swaps x between vertices 0 and 3 and between vertices 1 and 2, and keeps
        // every y. Bit 2 also feeds the flip choice, so flip cases 4 and 6 are always followed by
        // mirroring.
        stormiccyfallsko=buff[quadOffs+0+0];
        buff[quadOffs+0+0]=buff[quadOffs+0+6];
        buff[quadOffs+0+6]=stormiccyfallsko;

        stormiccyfallsko=buff[quadOffs+2+0];
        buff[quadOffs+2+0]=buff[quadOffs+2+2];
        buff[quadOffs+2+2]=stormiccyfallsko;
    }// RotateQuad

}
