/*
 * Reads a line-based level text file and turns it into the arrays on a TerrainLayers receiver that
 * the game uses for collision, rendering and objects. loadLevel lowercases each line, strips "//"
 * comments and trims it. It then offers the line to parseBlockToken, which opens or closes blocks
 * on a stack, or else to parseValueLine, which reads the line according to the innermost open
 * block. The parsed values collect in Vectors and receiver fields until the file is read. Then
 * buildLevelArrays copies them into arrays, builds the collision tree, and builds the render
 * command list from 256-unit layers. Arrows are placed last, by patching quads already written.
 */
package com.sonyericsson.app.game3d.deepabyss;

import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

// This class handles the parsing of the level file and building of the relevant level data arrays.
public class LevelLoader
{
  /**
   * Wraps stream. It is closed after the parse and set to null, so the next load normally finds it
   * null.
   */
  private InputStreamReader reader;
  private InputStream stream;

  // String Parsing
  private String line;
  /**
   * Collects the characters of the current line in readLine and is emptied at the start of each
   * call.
   */
  private StringBuffer buffer;
  /**
   * Only slot 0 is used, because readLine reads one character at a time.
   */
  private char[] charBuffer;
  /**
   * Only '\n' ends a line, so a '\r' from CRLF files stays in the text until trim() in loadLevel
   * removes it.
   */
  private static final int NEWLINE = '\n';

  // General Stuff
  private Vector tokenStack;
  /**
   * Mirrors the type on top of tokenStack, or TYPE_UNKNOWN when no block is open. parseBlockToken
   * refreshes it after every block token, so closing a nested block restores the enclosing block's
   * type.
   */
  private int blockType;
  private int spareCount;

  // Block Types
  private static final int TYPE_UNKNOWN       = 0;
  /**
   * "world" only opens a block, and no value line checks for it. Inside it, only lavastopper and
   * extra life lines take effect, because those two ignore the block type.
   */
  private static final int TYPE_WORLD         = 1;
  private static final int TYPE_START         = 2;
  private static final int TYPE_VISITABLE     = 3;
  private static final int TYPE_NOT_VISITABLE = 4;
  private static final int TYPE_LAVA          = 5;
  private static final int TYPE_EMERALDS      = 6;
  private static final int TYPE_BUBBLES       = 7;
  private static final int TYPE_ASCENDING     = 8;
  private static final int TYPE_STOPPING      = 9;
  private static final int TYPE_DESCENDING    = 10;
  private static final int TYPE_EXIT          = 11;
  private static final int TYPE_PARACHUTES    = 12;
  private static final int TYPE_BIRD          = 14;
  private static final int TYPE_WIND          = 15;
  private static final int TYPE_ARROWS        = 16;

  // The six faces of a voxel
  private static final int FACE_X_LOW  = 0;
  /**
   * Used as selectors in writeQuad and placeArrow. They choose the corner order of a quad and
   * which texture rectangle it gets.
   */
  private static final int FACE_X_HIGH = 1;
  private static final int FACE_Y_LOW  = 2;
  private static final int FACE_Y_HIGH = 3;
  private static final int FACE_Z_LOW  = 4;
  private static final int FACE_Z_HIGH = 5;

  /**
   * Edge length of one voxel cell. Cell and layer coordinates are always origin plus index times
   * 256.
   */
  private static final int TILE_SIZE = 256;

  // Height offset added to lava stopper positions
  private static final int LAVA_STOPPER_OFFSET = 64;

  // Alias to the TerrainLayers instance. This is where the module writes
  // the level arrays needed for the renderer.
  private TerrainLayers level;

  // Collision volumes collected while parsing; they are added to the collision tree afterwards.
  private Vector openNodes;
  /**
   * openNodes receives the nodes whose isVisitable() is false, and closedNodes receives the rest.
   * Both are created lazily and set to null once buildCollisionTree succeeds.
   */
  private Vector closedNodes;
  
  // These arrays will become lists needed for the renderer (see TerrainLayers.java).
  private Vector boxes = new Vector();
  /**
   * arrowPositions and arrowDirections are parallel: element i of each comes from the same pos_dir
   * line, and buildRenderArrays pairs them by index.
   */
  private Vector arrowPositions = new Vector();
  private Vector arrowDirections = new Vector();
  /**
   * One Emitter per ascending, descending or stopping block. It is created when the block opens,
   * and the value lines inside modify lastElement().
   */
  private Vector bubbleSources = new Vector();
  private Vector birds = new Vector();
  /**
   * Waypoints of the bird block currently open. It is cleared when a bird block opens and handed
   * to that bird's setWaypoints when its closing brace is read.
   */
  private Vector birdPath = new Vector();
  private Vector windZones = new Vector();
  private Vector lavaStoppers = new Vector();
  private Vector extraLives = new Vector();
  
  private Vector3D scratchPosition = new Vector3D();
  
  /**
   * Only the first element of charBuffer is ever read or written.
   */
  public LevelLoader()
  {
    buffer = new StringBuffer();
    charBuffer = new char[10];
  }

  /**
   * Parses the resource filename into receiver. After this returns, the receiver holds emitters,
   * collision tree, triggers, render arrays, birds, winds, lava stoppers and extra lives.
   */
  public void loadLevel( String filename, TerrainLayers receiver )
  {
    // Tables of the receiver from the previous load are cleared before the new receiver is taken.
    if( level != null )
    {
      level.clearTables();
      level = null;
    }
    System.gc();
    level = receiver;

    tokenStack = new Vector();

    // Fresh collections, so nothing from a previous load carries into this one.
    boxes = new Vector();
    arrowPositions = new Vector();
    arrowDirections = new Vector();
    bubbleSources = new Vector();
    birds = new Vector();
    birdPath = new Vector();
    windZones = new Vector();
    lavaStoppers = new Vector();
    extraLives = new Vector();

    // Resolved as a class resource: relative to this class's package unless filename starts with
    // '/'.
    stream = getClass().getResourceAsStream( filename );
    // Closes a reader left open by an earlier load.
    if( reader != null )
    {
      try
      {
        reader.close();
      }
      catch( IOException e )
      {
        e.printStackTrace();
      }
    }
    reader = new InputStreamReader( stream );
    // Runs until the stream ends or a raw line is empty. For example, a blank line in a CRLF file
    // reads as "\r" and does not stop the loop, while a blank line in an LF file does. Lowercasing
    // first makes every keyword case-insensitive.
    while( readLine() )
    {
      line = line.toLowerCase();
      line = stripComment( line );
      line = line.trim();
      // A line that is not a block token is handed to parseValueLine. Its return value is ignored,
      // so unknown lines are simply skipped.
      if( !parseBlockToken( line ) )
      {
        parseValueLine( line );
      }
    }
    try
    {
      reader.close();
    }
    catch( IOException e )
    {
      e.printStackTrace();
    }
    reader = null;
    System.gc();

    // Runs after the whole file is read, because building needs every box, emitter and arrow.
    buildLevelArrays();
    
    tokenStack.removeAllElements();
    tokenStack.trimToSize();
    tokenStack = null;
  }
  
  /**
   * Copies the parsed Vectors into sized arrays on level. The order matters: the collision tree
   * must exist before buildRenderArrays, which reads its bounds and marks layers from it. Triggers
   * must be copied before boxes is set to null.
   */
  private void buildLevelArrays()
  {
    level.emitters = new Emitter[bubbleSources.size()];
    bubbleSources.copyInto( level.emitters );
    level.emitterCount = bubbleSources.size();

    // A failed tree is only reported, and building continues.
    if( !buildCollisionTree() )
    {
      System.out.println( "No valid collision tree was created" );
    }

    // The GridMesh objects from exit blocks are also in the collision tree, so the same object
    // serves as trigger and collision volume.
    level.triggers = new GridMesh[boxes.size()];
    boxes.copyInto( level.triggers );
    boxes.removeAllElements();
    boxes = null;

    buildRenderArrays();

    level.birdCount = birds.size();
    level.birds = new PathWalker[level.birdCount];
    birds.copyInto( level.birds );
    birds.removeAllElements();
    birds = null;
    birdPath.removeAllElements();
    birdPath = null;

    // Each wind zone's min and max come from the first and second pos lines of its block.
    level.windCount = windZones.size();
    level.winds = new BoundingBox[level.windCount];
    windZones.copyInto( level.winds );
    windZones.removeAllElements();

    level.stopperCount = lavaStoppers.size();
    level.stoppers = new Vector3D[level.stopperCount];
    lavaStoppers.copyInto( level.stoppers );
    lavaStoppers.removeAllElements();
    lavaStoppers = null;

    level.extraLifeCount = extraLives.size();
    level.extraLives = new Vector3D[level.extraLifeCount];
    extraLives.copyInto( level.extraLives );
    extraLives.removeAllElements();
    extraLives = null;
    System.gc();
  }

  /**
   * Returns true if the line was a block token: an opener such as "bird", or "}". Openers must
   * match the whole line, except emeralds and parachutes, which carry a count after the space.
   * Every opener pushes its type, and "}" pops one.
   */
  private boolean parseBlockToken( String line )
  {
    if( line.equals( "world" ) ){
      tokenStack.addElement( new Integer( TYPE_WORLD ) );
    } else if( line.equals( "visitable" ) ){
      tokenStack.addElement( new Integer( TYPE_VISITABLE ) );
    } else if( line.equals( "not_visitable" ) ){
      tokenStack.addElement( new Integer( TYPE_NOT_VISITABLE ) );
    } else if( line.equals( "exit" ) ){
      tokenStack.addElement( new Integer( TYPE_EXIT ) );
    } else if( line.equals( "arrows" ) ){
      tokenStack.addElement( new Integer( TYPE_ARROWS ) );
    } else if( line.equals( "start" ) ){
      tokenStack.addElement( new Integer( TYPE_START ) );
    } else if( line.equals( "lava" ) ){
      tokenStack.addElement( new Integer( TYPE_LAVA ) );
    } else if( line.startsWith( "emeralds " ) ){
      tokenStack.addElement( new Integer( TYPE_EMERALDS ) );
      // The header count only sizes the array. emeraldCount is then reset and reused as the fill
      // index, so the file must list no more positions than the count; "emeralds 4" allows four
      // pos lines.
      level.emeraldCount = Integer.parseInt( line.substring( line.indexOf(" ")+1 ) );
      level.emeralds = new Vector3D[level.emeraldCount];
      level.emeraldCount = 0;
    } else if( line.startsWith( "parachutes " ) ){
      tokenStack.addElement( new Integer( TYPE_PARACHUTES ) );
      // Sized the same way as emeralds: "parachutes 3" allocates three slots, and the count is
      // reset to zero so pos lines can fill them.
      level.parachuteCount = Integer.parseInt( line.substring( line.indexOf(" ")+1 ) );
      level.parachutes = new Vector3D[level.parachuteCount];
      level.parachuteCount = 0;
    } else if( line.equals( "bubbles" ) ){
      tokenStack.addElement( new Integer( TYPE_BUBBLES ) );
    } else if( line.equals( "ascending" ) ){
      tokenStack.addElement( new Integer( TYPE_ASCENDING ) );
      // The emitter exists as soon as the block opens, so start, end, delay and other lines inside
      // it can write to lastElement().
      bubbleSources.addElement( new Emitter( Spark.KIND_ASCENDING ) );
    } else if( line.equals( "descending" ) ){
      tokenStack.addElement( new Integer( TYPE_DESCENDING ) );
      bubbleSources.addElement( new Emitter( Spark.KIND_DESCENDING ) );
    } else if( line.equals( "stopping" ) ){
      tokenStack.addElement( new Integer( TYPE_STOPPING ) );
      bubbleSources.addElement( new Emitter( Spark.KIND_STOPPING ) );
    } else if( line.equals( "bird" ) ){
      tokenStack.addElement( new Integer( TYPE_BIRD ) );
      birds.addElement( new PathWalker() );
      birdPath.removeAllElements();
    } else if( line.equals( "wind" ) ){
      tokenStack.addElement( new Integer( TYPE_WIND ) );
      // A new BoundingBox starts with min null, and parseValueLine uses that to tell the first pos
      // line from the second.
      windZones.addElement( new BoundingBox() );
    } else if( line.equals( "}" ) ){
      // A "}" with no open block is ignored, but it still counts as a block token.
      if( tokenStack.size() > 0 )
      {
        // blockType is read before the pop, so it is still the type of the block being closed.
        if( blockType == TYPE_BIRD ){
          ((PathWalker)birds.lastElement()).setWaypoints( birdPath );
        }
        tokenStack.removeElementAt( tokenStack.size()-1 );
      }
    } else {
      return false;
    }

    // Recomputed after every push or pop. For example, after "bubbles", "ascending", "}" the type
    // goes back to TYPE_BUBBLES.
    if( tokenStack.size() > 0 ){
      blockType = ((Integer)tokenStack.lastElement()).intValue();
    } else {
      blockType = TYPE_UNKNOWN;
    }
    return true;
  }

  /**
   * Dispatches on the line's prefix, and the effect depends on blockType. A known prefix inside a
   * block that does not accept it is ignored silently. The method always returns false.
   */
  private boolean parseValueLine( String line )
  {
    // The same "pos (x,y,z)" line sets the start point, appends an emerald, parachute or bird
    // waypoint, or sets a wind corner, depending on the open block.
    if( line.startsWith( "pos (" ) )
    {
      if( blockType == TYPE_START ){
        parseVector3D( line.substring( line.indexOf( "(" ) ), level.startPosition );
      } else if( blockType == TYPE_EMERALDS ){
        if( level.emeralds[level.emeraldCount] == null ) level.emeralds[level.emeraldCount] = new Vector3D();
        parseVector3D( line.substring( line.indexOf( "(" ) ), level.emeralds[level.emeraldCount] );
        level.emeraldCount++;
      } else if( blockType == TYPE_PARACHUTES ){
        if( level.parachutes[level.parachuteCount] == null ) level.parachutes[level.parachuteCount] = new Vector3D();
        parseVector3D( line.substring( line.indexOf( "(" ) ), level.parachutes[level.parachuteCount] );
        level.parachuteCount++;
      } else if( blockType == TYPE_BIRD ){
        birdPath.addElement( new Vector3D() );
        parseVector3D( line.substring( line.indexOf( "(" ) ), (Vector3D)birdPath.lastElement() );
      } else if( blockType == TYPE_WIND ){
        // In a wind block, the first pos line fills min and any later pos line replaces max.
        if( ((BoundingBox)windZones.lastElement()).min == null )
        {
          ((BoundingBox)windZones.lastElement()).min = new Vector3D();
          parseVector3D( line.substring( line.indexOf( "(" ) ), ((BoundingBox)windZones.lastElement()).min );
        } else {
          ((BoundingBox)windZones.lastElement()).max = new Vector3D();
          parseVector3D( line.substring( line.indexOf( "(" ) ), ((BoundingBox)windZones.lastElement()).max );
        }
      }
    } else if( line.startsWith( "pos_dir (" ) ){
      // "pos_dir (512,0,256,x+)" stores position (512,0,256) and direction "x+" at the same index
      // of the two arrow lists.
      if( blockType == TYPE_ARROWS ){
        arrowPositions.addElement( new Vector3D() );
        arrowDirections.addElement( parseVectorWithTail( line.substring( line.indexOf( "(" ) ), (Vector3D)arrowPositions.lastElement() ) );
      }
    } else if( line.startsWith( "angle (" ) ){
      if( blockType == TYPE_START )
      {
        parseVector3D( line.substring( line.indexOf( "(" ) ), level.startView );
      }
    } else if( line.startsWith( "min_max (" ) ){
      // Expects "min_max (x,y,z) (x,y,z)". Exit boxes become GridMesh triggers, and visitable and
      // not_visitable boxes become plain VolumeNodes.
      if( ( blockType == TYPE_VISITABLE ) || ( blockType == TYPE_NOT_VISITABLE ) || ( blockType == TYPE_EXIT ) )
      {
        Vector3D min = new Vector3D();
        parseVector3D( line.substring( line.indexOf( "(" ) ), min );
        Vector3D max = new Vector3D();
        // The second vector is found at ") (" plus 2, so exactly one space must separate the two
        // parentheses.
        parseVector3D( line.substring( line.indexOf( ") (" )+2 ), max );
        if( blockType == TYPE_EXIT )
        {
          addBox( min, max );
        }
        else
        {
          // The flag is true only for not_visitable boxes.
          addFlaggedBox( ( blockType == TYPE_NOT_VISITABLE ), min, max );
        }
      }
    } else if( line.startsWith( "required " ) ){
      if( blockType == TYPE_EMERALDS )
      {
        level.requiredEmeralds = Integer.parseInt( line.substring( line.indexOf(" ")+1 ) );
      }
    } else if( line.startsWith( "start " ) ){
      // "start (" cannot be taken for the start block token, because parseBlockToken requires the
      // line to equal "start".
      if( (blockType == TYPE_ASCENDING) || (blockType == TYPE_DESCENDING) || (blockType == TYPE_STOPPING) )
      {
        parseVector3D( line.substring( line.indexOf( "(" ) ), ((Emitter)bubbleSources.lastElement()).position );
      }
    } else if( line.startsWith( "end " ) ){
      // Inside an emitter block the stored height is the given value minus 256, so "end 300" gives
      // 44.
      if( (blockType == TYPE_ASCENDING) || (blockType == TYPE_DESCENDING) || (blockType == TYPE_STOPPING) )
      {
        ((Emitter)bubbleSources.lastElement()).maxHeight = Integer.parseInt( line.substring( line.indexOf(" ")+1 ) );
        ((Emitter)bubbleSources.lastElement()).maxHeight = ((Emitter)bubbleSources.lastElement()).maxHeight-256;
      }
    } else if( line.startsWith( "delay " ) ){
      if( (blockType == TYPE_ASCENDING) || (blockType == TYPE_DESCENDING) || (blockType == TYPE_STOPPING) )
      {
        ((Emitter)bubbleSources.lastElement()).interval = Integer.parseInt( line.substring( line.indexOf(" ")+1 ) );
      }
      else if( blockType == TYPE_LAVA )
      {
        // In a lava block, "delay" sets the rise interval of the lava instead of an emitter
        // interval.
        level.riseInterval = Integer.parseInt( line.substring( line.indexOf(" ")+1 ) );
      }
    } else if( line.startsWith( "firstdelay " ) ){
      if( (blockType == TYPE_ASCENDING) || (blockType == TYPE_DESCENDING) || (blockType == TYPE_STOPPING) )
      {
        ((Emitter)bubbleSources.lastElement()).startOffset = Integer.parseInt( line.substring( line.indexOf(" ")+1 ) );
      }
    } else if( line.startsWith( "maxbubbles " ) ){
      if( (blockType == TYPE_ASCENDING) || (blockType == TYPE_DESCENDING) || (blockType == TYPE_STOPPING) )
      {
        ((Emitter)bubbleSources.lastElement()).maxCount = Integer.parseInt( line.substring( line.indexOf(" ")+1 ) );
      }
    } else if( line.startsWith( "bonus time " ) ){
      // Accepted only when no block is open. "bonus time 120" sets timeLimit to 120.
      if( blockType == TYPE_UNKNOWN )
      {
        level.timeLimit = Integer.parseInt( line.substring( line.indexOf( "time " )+5 ) );
      }
    } else if( line.startsWith( "loop" ) ){
      if( blockType == TYPE_BIRD )
      {
        ((PathWalker)birds.lastElement()).loop = true;
      }
    } else if( line.startsWith( "lavastopper (" ) ){
      // Taken in any block or none. "lavastopper (0,256,0)" is stored as (0,320,0).
      lavaStoppers.addElement( new Vector3D() );
      parseVector3D( line.substring( line.indexOf( "(" ) ), (Vector3D)lavaStoppers.lastElement() );
      ((Vector3D)lavaStoppers.lastElement()).y += LAVA_STOPPER_OFFSET;
    } else if( line.startsWith( "extra life (" ) ){
      // Like lavastopper, this is taken regardless of the open block.
      extraLives.addElement( new Vector3D() );
      parseVector3D( line.substring( line.indexOf( "(" ) ), (Vector3D)extraLives.lastElement() );
    } else if( line.startsWith( "windaffected" ) ){
      if( (blockType == TYPE_ASCENDING) || (blockType == TYPE_DESCENDING) || (blockType == TYPE_STOPPING) )
      {
        ((Emitter)bubbleSources.lastElement()).drifts = true;
      }
    } else if( line.startsWith( "strength (" ) ){
      if( blockType == TYPE_WIND )
      {
        parseVector3D( line.substring( line.indexOf( "(" ) ), ((BoundingBox)windZones.lastElement()).force );
      }
    }

    return false;
  }

  /**
   * Parses "(x,y,z)" into target. The numbers must be plain integers with no spaces, since
   * parseInt rejects them: "(10, 20,30)" throws NumberFormatException. Text after ')' is ignored,
   * which is why callers can pass the rest of the line.
   */
  private void parseVector3D( String line, Vector3D target )
  {
    // Starts at index 1 to skip the opening '('.
    target.x = Integer.parseInt( line.substring( 1, line.indexOf( "," ) ) );
    line = line.substring( line.indexOf( "," )+1 );
    target.y = Integer.parseInt( line.substring( 0, line.indexOf( "," ) ) );
    line = line.substring( line.indexOf( "," )+1 );
    target.z = Integer.parseInt( line.substring( 0, line.indexOf( ")" ) ) );
  }

  /**
   * Like parseVector3D, but reads a fourth comma field and returns it as a string.
   * "(512,0,256,x+)" fills 512, 0, 256 and returns "x+".
   */
  private String parseVectorWithTail( String line, Vector3D target )
  {
    target.x = Integer.parseInt( line.substring( 1, line.indexOf( "," ) ) );
    line = line.substring( line.indexOf( "," )+1 );
    target.y = Integer.parseInt( line.substring( 0, line.indexOf( "," ) ) );
    line = line.substring( line.indexOf( "," )+1 );
    target.z = Integer.parseInt( line.substring( 0, line.indexOf( "," ) ) );
    line = line.substring( line.indexOf( "," )+1 );
    return line.substring( 0, line.indexOf( ")" ) );
  }

  /**
   * Removes everything from the first "//". Because loadLevel calls this before trim(), "world //
   * note" becomes "world".
   */
  private String stripComment( String line )
  {
    if( line.indexOf( "//" ) == -1 )
    {
      return line;
    }
    else
    {
      return line.substring( 0, line.indexOf( "//" ) );
    }
  }
  
  // Reads the next line into line. Returns false when the line read is empty or the stream has ended.
  private boolean readLine()
  {
    boolean done = false;
    int numRead = 0;

    // Cleared first so the result holds only this line.
    buffer.delete( 0, buffer.length() );

    while( numRead != -1 && !done )
    {
      numRead = 0;
      try
      {
        numRead = reader.read( charBuffer, 0, 1 );
      }
      catch( IOException e )
      {
        e.printStackTrace();
      }
      // The newline itself is not stored. At end of stream the text read so far is still returned,
      // so a last line without a newline is kept.
      if( charBuffer[0] == NEWLINE || numRead == -1 )
      {
        done = true;
      }
      else
      {
        buffer.append( charBuffer[0] );
      }
    }
    line = buffer.toString();

    return ( buffer.length() == 0 ? false : true );
  }

  /**
   * Returns null when the Figure constructor throws IOException.
   */
  private Figure loadFigure( String filename )
  {
    Figure temp = null;
    try
    {
      temp = new Figure( filename );
    }
    catch( IOException e )
    {
      e.printStackTrace();
    }
    return temp;
  }
  
  private void addFlaggedBox( boolean notVisitable, Vector3D min, Vector3D max )
  {
    addCollisionNode( new VolumeNode( notVisitable, min.x, min.y, min.z, max.x, max.y, max.z ) );
  }

  /**
   * Exit boxes go both to the collision lists and to boxes, which becomes level.triggers.
   */
  private void addBox( Vector3D min, Vector3D max )
  {
    GridMesh temp = new GridMesh( min.x, min.y, min.z, max.x, max.y, max.z );
    addCollisionNode( temp );
    boxes.addElement( temp );
  }

  // Nodes are split into two lists by their flag; the first list is marked into the tree first.
  private void addCollisionNode( VolumeNode box )
  {
    // After buildCollisionTree has set optimized, nodes are dropped with a message instead of
    // being added.
    if( level.optimized )
    {
      System.out.println( "The node was not added to the collision tree since the tree already has been optimized." );
      return;
    }

    // Sorting happens here, at parse time, so buildCollisionTree can add one list fully before the
    // other.
    if( !box.isVisitable() )
    {
      if( openNodes == null )
      {
        openNodes = new Vector();
      }
      openNodes.addElement( box );
    }
    else
    {
      if( closedNodes == null )
      {
        closedNodes = new Vector();
      }
      closedNodes.addElement( box );
    }
  }

  // Marks all collected nodes into the collision tree and compacts it.
  private boolean buildCollisionTree()
  {
    // Without any node in the first list there is no place to be in the level.
    if( openNodes != null )
    {
      for( int i=0; i<openNodes.size(); i++ )
      {
        level.collisionTree.addVolume( (VolumeNode)openNodes.elementAt(i) );
      }
      openNodes.removeAllElements();

      if( closedNodes != null )
      {
        for( int i=0; i<closedNodes.size(); i++ )
        {
          level.collisionTree.addVolume( (VolumeNode)closedNodes.elementAt(i) );
        }
        closedNodes.removeAllElements();
      }
      openNodes = null;
      closedNodes = null;
      // Compaction runs only after every volume is in. Setting optimized then makes
      // addCollisionNode reject any later node.
      level.collisionTree.compact();
      level.optimized = true;
      System.gc();
      return true;
    }
    else
    {
      System.out.println( "Invalid level! No places to be in the game. (What shall happened now?)" );
      return false;
    }
  }

  /**
   * Builds everything the renderer draws. It finds the grid from the tree bounds, slices the level
   * into one boolean grid per 256-unit layer, and stores one floor mesh per distinct grid. It then
   * counts exposed faces per group, reserves space and writes every quad into level.commandList,
   * builds rowHeaders, and finally patches arrows into quads already written.
   */
  private void buildRenderArrays()
  {
    // Find the level bounds and their size in tiles.
    VolumeNode bounds = new VolumeNode( false, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE );
    // The bounds start inverted, with min at MAX_VALUE and max at MIN_VALUE, so the first
    // extension sets real values.
    level.collisionTree.extendBounds( bounds );
    // Max is raised by one before dividing. A span of 0 to 511 gives 512/256 = 2 cells, and 0 to
    // 512 gives 513/256 = 2 as well, since integer division drops a partial tile.
    bounds.maxX++;
    bounds.maxY++;
    bounds.maxZ++;
    level.originX = bounds.minX;
    level.originY = bounds.minY;
    level.originZ = bounds.minZ;
    level.columnCountX = (( bounds.maxX-bounds.minX )/TILE_SIZE);
    level.rowCount = (( bounds.maxY-bounds.minY )/TILE_SIZE);
    level.columnCountZ = (( bounds.maxZ-bounds.minZ )/TILE_SIZE);
    bounds.clear();
    bounds = null;
    System.gc();

    Vector distinctEntities = new Vector();
    Vector uniqueGrids = new Vector();
    // rowMeshes[y] indexes level.lavaMeshes. Layers with identical grids share one mesh: if layers
    // 0 and 2 match, rowMeshes is {0,1,0}.
    level.rowMeshes = new int[level.rowCount];
    Vector mapLayers = new Vector( level.rowCount );
    for( int y=0; y<level.rowCount; y++ )
    {
      // current[x][z] holds one cell of layer y, with x running over columnCountX rows and z over
      // columnCountZ columns.
      boolean[][] current = new boolean[level.columnCountX][level.columnCountZ];
      // Fills the grid for the layer whose base height is originY + y*256.
      level.collisionTree.markVisible( level, level.originY+(y*TILE_SIZE), current );

      // Indices in uniqueGrids and distinctEntities match, because both are appended together.
      int index = findMatchingPattern( current, uniqueGrids );
      if( index > -1 )
      {
        level.rowMeshes[y] = index;
      }
      else
      {
        distinctEntities.addElement( buildMesh( current, level.originX, level.originZ ) );
        uniqueGrids.addElement( current );
        level.rowMeshes[y] = distinctEntities.size()-1;
      }

      // Every layer is kept, duplicates included, because the face passes below need each layer in
      // order.
      mapLayers.addElement( current );
    }
    uniqueGrids.removeAllElements();
    uniqueGrids.setSize( 0 );
    uniqueGrids = null;
    level.lavaMeshes = new TileInfo[distinctEntities.size()];
    distinctEntities.copyInto( level.lavaMeshes );
    distinctEntities.removeAllElements();
    distinctEntities.setSize( 0 );
    distinctEntities = null;
    System.gc();

    // Left and right counts are indexed [x][layer], front and back [layer][z], and top and bottom
    // [layer]. Each entry is one group of quads in the command list.
    level.leftQuadCounts = new int[level.columnCountX][level.rowCount];
    level.rightQuadCounts = new int[level.columnCountX][level.rowCount];
    level.topQuadCounts = new int[level.rowCount];
    level.bottomQuadCounts = new int[level.rowCount];

    level.frontQuadCounts = new int[level.rowCount][level.columnCountZ];
    level.backQuadCounts = new int[level.rowCount][level.columnCountZ];

    level.leftOffsets = new int[level.columnCountX][level.rowCount];
    level.rightOffsets = new int[level.columnCountX][level.rowCount];
    level.topOffsets = new int[level.rowCount];
    level.bottomOffsets = new int[level.rowCount];
    level.frontOffsets = new int[level.rowCount][level.columnCountZ];
    level.backOffsets = new int[level.rowCount][level.columnCountZ];

    // Count the visible faces of each kind per layer.
    for( int i=0; i<mapLayers.size(); i++ )
    {
      boolean[][] current = (boolean[][])mapLayers.elementAt( i );
      boolean[][] next = null;
      if( i+1 < mapLayers.size() )
      {
        next = (boolean[][])mapLayers.elementAt( i+1 );
      }
      // Cells on the outer z and x edges always expose their outer face: front in group z=0, back
      // in group z=last, left in x=0, right in x=last.
      for( int x=0; x<level.columnCountX; x++ )
      {
        if( current[x][0] ) level.frontQuadCounts[i][0]++;
        if( current[x][level.columnCountZ-1] ) level.backQuadCounts[i][level.columnCountZ-1]++;
      }
      for( int z=0; z<level.columnCountZ; z++ )
      {
        if( current[0][z] ) level.leftQuadCounts[0][i]++;
        if( current[level.columnCountX-1][z] ) level.rightQuadCounts[level.columnCountX-1][i]++;
      }

      // Where two neighbours differ, the face goes to the set cell's group. If x is set and x+1 is
      // not, right group x is counted; otherwise left group x+1 is counted.
      for( int x=0; x<level.columnCountX; x++ )
      {
        for( int z=0; z<level.columnCountZ; z++ )
        {
          if( x < level.columnCountX-1 )
          {
            if( current[x][z] != current[x+1][z] )
            {
              if( current[x][z] ) {
                level.rightQuadCounts[x][i]++;
              } else {
                level.leftQuadCounts[x+1][i]++;
              }
            }
          }
          if( z < level.columnCountZ-1 )
          {
            if( current[x][z] != current[x][z+1] )
            {
              if( current[x][z] ) {
                level.backQuadCounts[i][z]++;
              } else {
                level.frontQuadCounts[i][z+1]++;
              }
            }
          }

          // Between layers, a set cell over an unset one counts in bottomQuadCounts[i]. An unset
          // cell under a set one counts in topQuadCounts[i+1], so topQuadCounts[0] always stays 0.
          if( next != null )
          {
            if( current[x][z] != next[x][z] )
            {
              if( current[x][z] ) level.bottomQuadCounts[i]++;
              else level.topQuadCounts[i+1]++;
            }
          }
          else
          {
            // In the last layer every set cell exposes its upper face.
            if( current[x][z] ) level.bottomQuadCounts[i]++;
          }
        }
      }
    }

    // Two header words per group, filled only for groups with at least one quad.
    level.leftNear = new int[level.columnCountX][level.rowCount];
    level.rightNear = new int[level.columnCountX][level.rowCount];
    level.leftFar = new int[level.columnCountX][level.rowCount];
    level.rightFar = new int[level.columnCountX][level.rowCount];

    level.topLow = new int[level.rowCount];
    level.bottomHigh = new int[level.rowCount];
    level.topHigh = new int[level.rowCount];
    level.bottomLow = new int[level.rowCount];

    level.frontNear = new int[level.rowCount][level.columnCountZ];
    level.backNear = new int[level.rowCount][level.columnCountZ];
    level.frontFar = new int[level.rowCount][level.columnCountZ];
    level.backFar = new int[level.rowCount][level.columnCountZ];

    // The *End arrays hold each group's uv cursor, which starts just after the group's vertex
    // block.
    int[][] xLowEnd = new int[level.columnCountX][level.rowCount];
    int[][] xHighEnd = new int[level.columnCountX][level.rowCount];
    int[] alternateEnd = new int[level.rowCount];
    int[] alternateCaseEnd = new int[level.rowCount];
    int[][] yLowEnd = new int[level.rowCount][level.columnCountZ];
    int[][] yHighEnd = new int[level.rowCount][level.columnCountZ];

    // Reserve room in the palette for each group: one header, 12 vertex values and 8 uv values per quad.
    int shadeOffset = 0;
    // Slots 0 and 1 are kept for the two fixed words written below, so the first group starts at
    // 2.
    int alternateOffset = 2;
    level.rowOffsets = new int[level.rowCount];
    for( int y=0; y<level.rowCount; y++ )
    {
      // rowOffsets records where layer y's groups begin. Within a layer the groups always follow
      // the same order: Y_LOW, then X_LOW and X_HIGH per row, then Z_LOW and Z_HIGH per column,
      // then Y_HIGH. The cursors of the writing pass are derived from these same offsets.
      level.rowOffsets[y] = alternateOffset;

      if( level.topQuadCounts[y] != 0 )
      {
        // For three top quads at offset 2: slot 2 is the header, vertices fill 3 to 38, uvs start
        // at 2+1+36 = 39 and fill 39 to 62, and the next group starts at 2+1+60 = 63.
        int lowestOffset = alternateOffset;
        alternateEnd[y] = lowestOffset + 1 + ( level.topQuadCounts[y] * 12 );
        alternateOffset = lowestOffset + 1 + ( level.topQuadCounts[y] * 20 );
        // One word packs the quad count at bit 16. The other carries count*20, which is the
        // group's data length after its header.
        level.topLow[y] = 0x4003000 | (level.topQuadCounts[y] << 16);
        level.topHigh[y] = 0x81000000 | (level.topQuadCounts[y] * 20);
        level.topOffsets[y] = lowestOffset;
      }
      for( int x=0; x<level.columnCountX; x++ )
      {
        if( level.leftQuadCounts[x][y] != 0 )
        {
          int xLowOffset = alternateOffset;
          xLowEnd[x][y] = xLowOffset + 1 + ( level.leftQuadCounts[x][y] * 12 );
          alternateOffset = xLowOffset + 1 + ( level.leftQuadCounts[x][y] * 20 );
          level.leftNear[x][y] = 0x4003000 | (level.leftQuadCounts[x][y] << 16);
          level.leftFar[x][y] = 0x81000000 | (level.leftQuadCounts[x][y] * 20);
          level.leftOffsets[x][y] = xLowOffset;
        }
        if( level.rightQuadCounts[x][y] != 0 )
        {
          int xHighOffset = alternateOffset;
          xHighEnd[x][y] = xHighOffset + 1 + ( level.rightQuadCounts[x][y] * 12 );
          alternateOffset = xHighOffset + 1 + ( level.rightQuadCounts[x][y] * 20 );
          level.rightNear[x][y] = 0x4003000 | (level.rightQuadCounts[x][y] << 16);
          level.rightFar[x][y] = 0x81000000 | (level.rightQuadCounts[x][y] * 20);
          level.rightOffsets[x][y] = xHighOffset;
        }
      }
      for( int z=0; z<level.columnCountZ; z++ )
      {
        if( level.frontQuadCounts[y][z] != 0 )
        {
          int yLowOffset = alternateOffset;
          yLowEnd[y][z] = yLowOffset + 1 + ( level.frontQuadCounts[y][z] * 12 );
          alternateOffset = yLowOffset + 1 + ( level.frontQuadCounts[y][z] * 20 );
          level.frontNear[y][z] = 0x4003000 | (level.frontQuadCounts[y][z] << 16);
          level.frontFar[y][z] = 0x81000000 | (level.frontQuadCounts[y][z] * 20);
          level.frontOffsets[y][z] = yLowOffset;
        }
        if( level.backQuadCounts[y][z] != 0 )
        {
          int yHighOffset = alternateOffset;
          yHighEnd[y][z] = yHighOffset + 1 + ( level.backQuadCounts[y][z] * 12 );
          alternateOffset = yHighOffset + 1 + ( level.backQuadCounts[y][z] * 20 );
          level.backNear[y][z] = 0x4003000 | (level.backQuadCounts[y][z] << 16);
          level.backFar[y][z] = 0x81000000 | (level.backQuadCounts[y][z] * 20);
          level.backOffsets[y][z] = yHighOffset;
        }
      }
      // The bottom group is reserved last in each layer, after all side groups.
      if( level.bottomQuadCounts[y] != 0 )
      {
        int alternateCaseOffset = alternateOffset;
        alternateCaseEnd[y] = alternateCaseOffset + 1 + ( level.bottomQuadCounts[y] * 12 );
        alternateOffset = alternateCaseOffset + 1 + ( level.bottomQuadCounts[y] * 20 );
        level.bottomHigh[y] = 0x4003000 | (level.bottomQuadCounts[y] << 16);
        level.bottomLow[y] = 0x81000000 | (level.bottomQuadCounts[y] * 20);
        level.bottomOffsets[y] = alternateCaseOffset;
      }
    }

    // Sized to the final cursor, so the groups fill the list with no gaps.
    level.commandList = new int[alternateOffset];

    level.commandList[0] = -33554431;
    level.commandList[1] = -2130706432;
    
    System.gc();
    // Vertex write cursors start one past each group offset, skipping the header slot. Groups with
    // no quads keep offset 0, but their cursors are never used.
    int[][] xLowWrite = new int[level.columnCountX][level.rowCount];
    int[][] xHighWrite = new int[level.columnCountX][level.rowCount];
    int[] alternateWrite = new int[level.rowCount];
    int[] alternateCaseWrite = new int[level.rowCount];
    int[][] yLowWrite = new int[level.rowCount][level.columnCountZ];
    int[][] yHighWrite = new int[level.rowCount][level.columnCountZ];

    for( int y=0; y<level.rowCount; y++ )
    {
      alternateWrite[y] = level.topOffsets[y]+1;
      alternateCaseWrite[y] = level.bottomOffsets[y]+1;
      for( int x=0; x<level.columnCountX; x++ )
      {
        xLowWrite[x][y] = level.leftOffsets[x][y]+1;
        xHighWrite[x][y] = level.rightOffsets[x][y]+1;
      }
      for( int z=0; z<level.columnCountZ; z++ )
      {
        yLowWrite[y][z] = level.frontOffsets[y][z]+1;
        yHighWrite[y][z] = level.backOffsets[y][z]+1;
      }
    }

    // This pass must visit cells in exactly the same cases as the counting pass, so that each
    // group receives exactly the number of quads reserved for it. Change both passes together.
    for( int i=0; i<mapLayers.size(); i++ )
    {
      boolean[][] current = (boolean[][])mapLayers.elementAt( i );
      boolean[][] next = null;
      if( i+1 < mapLayers.size() )
      {
        next = (boolean[][])mapLayers.elementAt( i+1 );
      }
      
      for( int x=0; x<level.columnCountX; x++ )
      {
        if( current[x][0] )
        {
          writeQuad( level.commandList, yLowWrite[i][0], yLowEnd[i][0], FACE_Z_LOW, level.originX + (x*TILE_SIZE), level.originY + (i*TILE_SIZE), level.originZ );
          // Each quad advances its group by 12 vertex values and 8 uv values, matching the
          // reservation.
          yLowWrite[i][0] += 12;
          yLowEnd[i][0] += 8;
        }

        if( current[x][level.columnCountZ-1] ) 
        {
          // The far z edge lies at originZ + columnCountZ*256, one tile past the last cell's
          // start.
          writeQuad( level.commandList, yHighWrite[i][level.columnCountZ-1], yHighEnd[i][level.columnCountZ-1], FACE_Z_HIGH, level.originX + (x*TILE_SIZE), level.originY + (i*TILE_SIZE), level.originZ + (level.columnCountZ*TILE_SIZE) );
          yHighWrite[i][level.columnCountZ-1] += 12;
          yHighEnd[i][level.columnCountZ-1] += 8;
        }
      }
      for( int z=0; z<level.columnCountZ; z++ )
      {
        if( current[0][z] )
        {
          writeQuad( level.commandList, xLowWrite[0][i], xLowEnd[0][i], FACE_X_LOW, level.originX, level.originY + (i*TILE_SIZE), level.originZ + (z*TILE_SIZE) );
          xLowWrite[0][i] += 12;
          xLowEnd[0][i] += 8;
        }
        if( current[level.columnCountX-1][z] ) 
        {
          writeQuad( level.commandList, xHighWrite[level.columnCountX-1][i], xHighEnd[level.columnCountX-1][i], FACE_X_HIGH, level.originX + (level.columnCountX*TILE_SIZE), level.originY + (i*TILE_SIZE), level.originZ + (z*TILE_SIZE) );
          xHighWrite[level.columnCountX-1][i] += 12;
          xHighEnd[level.columnCountX-1][i] += 8;
        }
      }

      for( int x=0; x<level.columnCountX; x++ )
      {
        for( int z=0; z<level.columnCountZ; z++ )
        {
          if( x < level.columnCountX-1 )
          {
            if( current[x][z] != current[x+1][z] )
            {
              if( current[x][z] ) {
                // Both cases put the face on the shared boundary x+1. Only the group and the
                // facing differ.
                writeQuad( level.commandList, xHighWrite[x][i], xHighEnd[x][i], FACE_X_HIGH, level.originX + ((x+1)*TILE_SIZE), level.originY + (i*TILE_SIZE), level.originZ + (z*TILE_SIZE) );
                xHighWrite[x][i] += 12;
                xHighEnd[x][i] += 8;
              } else {
                writeQuad( level.commandList, xLowWrite[x+1][i], xLowEnd[x+1][i], FACE_X_LOW, level.originX + ((x+1)*TILE_SIZE), level.originY + (i*TILE_SIZE), level.originZ + (z*TILE_SIZE) );
                xLowWrite[x+1][i] += 12;
                xLowEnd[x+1][i] += 8;
              }
            }
          }
          if( z < level.columnCountZ-1 )
          {
            if( current[x][z] != current[x][z+1] )
            {
              if( current[x][z] ) {
                writeQuad( level.commandList, yHighWrite[i][z], yHighEnd[i][z], FACE_Z_HIGH, level.originX + (x*TILE_SIZE), level.originY + (i*TILE_SIZE), level.originZ + ((z+1)*TILE_SIZE) );
                yHighWrite[i][z] += 12;
                yHighEnd[i][z] += 8;
              } else {
                writeQuad( level.commandList, yLowWrite[i][z+1], yLowEnd[i][z+1], FACE_Z_LOW, level.originX + (x*TILE_SIZE), level.originY + (i*TILE_SIZE), level.originZ + ((z+1)*TILE_SIZE) );
                yLowWrite[i][z+1] += 12;
                yLowEnd[i][z+1] += 8;
              }
            }
          }

          if( next != null )
          {
            if( current[x][z] != next[x][z] )
            {
              if( current[x][z] ) {
                // A set cell under an unset one gets a FACE_Y_HIGH quad at the top of layer i, in
                // layer i's bottom group.
                writeQuad( level.commandList, alternateCaseWrite[i], alternateCaseEnd[i], FACE_Y_HIGH, level.originX + (x*TILE_SIZE), level.originY + ((i+1)*TILE_SIZE), level.originZ + (z*TILE_SIZE) );
                alternateCaseWrite[i] += 12;
                alternateCaseEnd[i] += 8;
              } else {
                // An unset cell under a set one gets a FACE_Y_LOW quad at the same height, in
                // layer i+1's top group.
                writeQuad( level.commandList, alternateWrite[i+1], alternateEnd[i+1], FACE_Y_LOW, level.originX + (x*TILE_SIZE), level.originY + ((i+1)*TILE_SIZE), level.originZ + (z*TILE_SIZE) );
                alternateWrite[i+1] += 12;
                alternateEnd[i+1] += 8;
              }
            }
          }
          else
          {
            if( current[x][z] )
            {
              writeQuad( level.commandList, alternateCaseWrite[i], alternateCaseEnd[i], FACE_Y_HIGH, level.originX + (x*TILE_SIZE), level.originY + ((i+1)*TILE_SIZE), level.originZ + (z*TILE_SIZE) );
              alternateCaseWrite[i] += 12;
              alternateCaseEnd[i] += 8;
            }
          }
        }
      }
    }

    // Each header stores the distance from layer 0's lowest offset to layer i's. The last entry is
    // then replaced with MIN_VALUE, which also overwrites entry 0 when there is only one layer.
    level.rowHeaders = new int[level.rowCount];
    level.rowHeaders[0] = 0x81000000;
    int offset = level.lowestOffset( 0 );
    for( int i=1; i<level.rowCount; i++ )
    {
      level.rowHeaders[i] = 0x81000000 | ( level.lowestOffset( i ) - offset );
    }
    level.rowHeaders[level.rowCount-1] = Integer.MIN_VALUE;

    System.gc();

    int[] center = new int[3];
    // Arrows are placed only now, because placeArrow searches the finished commandList for the
    // quad to patch.
    for( int i=0; i<arrowPositions.size(); i++ )
    {
      Vector3D current = (Vector3D)arrowPositions.elementAt( i );
      center[0] = current.x;
      center[1] = current.y;
      center[2] = current.z;
      placeArrow( center, (String)arrowDirections.elementAt( i ) );
    }
    
    arrowPositions.removeAllElements();
    arrowPositions.trimToSize();
    arrowPositions = null;
    arrowDirections.removeAllElements();
    arrowDirections.trimToSize();
    arrowDirections = null;
    System.gc();
    System.gc();
    System.gc();

    mapLayers.removeAllElements();
    mapLayers.setSize( 0 );
    mapLayers = null;

    System.gc();
  }

  /**
   * Snaps an arrow point to a cell corner, finds the wall quad whose first corner sits there, and
   * rewrites that quad's uvs with the arrow rectangle turned to match the direction string.
   */
  private void placeArrow( int[] position, String direction )
  {
    // With originX 0 and x = 512, row is 2, and 512 equals 0+2*256, so the point lies on a row
    // boundary.
    int row = (position[0]-level.originX)/TILE_SIZE;
    int layer = (position[1]-level.originY)/TILE_SIZE;
    int column = (position[2]-level.originZ)/TILE_SIZE;

    // The layer index must lie inside the grid, or the arrow is skipped.
    if( layer < 0 || layer >= level.rowCount )
    {
      System.out.println( "Invalid center point (y = "+layer+")" );
      return;
    }

    // A point on an x grid line is treated as lying on an X wall; otherwise a point on a z grid
    // line is treated as a Z wall. If neither holds, side stays -1, no search runs, and the error
    // below is printed.
    int side = -1;
    if( level.originX + (row*TILE_SIZE) == position[0] )
    {
      side = FACE_X_HIGH;
    }
    else if( level.originZ + (column*TILE_SIZE) == position[2] )
    {
      side = FACE_Z_HIGH;
    }
    else
    {
      System.out.println( "Quad for arrow not found" );
    }
    // The point becomes the minimum corner of its cell.
    position[0] = level.originX + (row*TILE_SIZE);
    position[1] = level.originY + (layer*TILE_SIZE);
    position[2] = level.originZ + (column*TILE_SIZE);

    int[] test = new int[3];
    int[] result = null;
    // The bounds checks keep column and row inside the group arrays. At the far edge (column ==
    // columnCountZ) only the group of column-1 can hold the face.
    if( column < level.columnCountZ && side == FACE_Z_HIGH )
    {
      // The test point is passed through shadeTriangles, the same call writeQuad applies to stored
      // vertices, so it can be compared with them. For a FACE_Z_LOW quad the first corner is
      // (x,y,z) itself.
      test[0] = position[0];
      test[1] = position[1];
      test[2] = position[2];
      TerrainLayers.shadeTriangles( test, 0, 1 );
      result = findQuadCorner( test, level.frontOffsets[layer][column], level.frontQuadCounts[layer][column] );
      if( result != null )
      {
        side = FACE_Z_LOW;
      }
    }

    // A FACE_Z_HIGH quad of the previous column starts at (x+256,y,z), hence the shifted test
    // point.
    if( result == null && column > 0 && side == FACE_Z_HIGH )
    {
      test[0] = position[0] + TILE_SIZE;
      test[1] = position[1];
      test[2] = position[2];
      TerrainLayers.shadeTriangles( test, 0, 1 );
      // column is lowered only for this lookup and restored afterwards, so the X searches below
      // see the original value.
      column--;
      result = findQuadCorner( test, level.backOffsets[layer][column], level.backQuadCounts[layer][column] );
      if( result != null )
      {
        side = FACE_Z_HIGH;
      }
      column++;
    }

    // A FACE_X_LOW quad starts at (x,y,z+256).
    if( result == null && row < level.columnCountX && side == FACE_X_HIGH )
    {
      test[0] = position[0];
      test[1] = position[1];
      test[2] = position[2] + TILE_SIZE;
      TerrainLayers.shadeTriangles( test, 0, 1 );
      result = findQuadCorner( test, level.leftOffsets[row][layer], level.leftQuadCounts[row][layer] );
      if( result != null )
      {
        side = FACE_X_LOW;
      }
    }

    // A FACE_X_HIGH quad of the previous row starts at the boundary point (x,y,z).
    if( result == null && row > 0 && side == FACE_X_HIGH )
    {
      test[0] = position[0];
      test[1] = position[1];
      test[2] = position[2];
      TerrainLayers.shadeTriangles( test, 0, 1 );
      row--;
      result = findQuadCorner( test, level.rightOffsets[row][layer], level.rightQuadCounts[row][layer] );
      if( result != null )
      {
        side = FACE_X_HIGH;
      }
      row++;
    }

    // No matching quad means the arrow is skipped after a message.
    if( result == null )
    {
      System.out.println( "ERROR - Couldn't find quad corner! (pos = ("+position[0]+", "+position[1]+", "+position[2]+")" );
      return;
    }

    int[] offset = null;
    // Low faces and high faces use different texture rectangles for the arrow.
    switch( side )
    {
      case FACE_X_LOW:  offset = TerrainLayers.SLOT_BOUNDS_A; break;
      case FACE_X_HIGH: offset = TerrainLayers.ORIGIN_Y; break;
      case FACE_Z_LOW:  offset = TerrainLayers.SLOT_BOUNDS_A; break;
      case FACE_Z_HIGH: offset = TerrainLayers.ORIGIN_Y; break;
    }

    // Maps the direction string to quarter turns for the face found. An unknown direction leaves
    // 0, which is the same as "y+".
    int rotations = 0;
    switch( side )
    {
      case FACE_X_LOW:
        if( direction.equals( "y+" ) ) rotations = 0;
        if( direction.equals( "z-" ) ) rotations = 1;
        if( direction.equals( "y-" ) ) rotations = 2;
        if( direction.equals( "z+" ) ) rotations = 3;
        break;
      case FACE_X_HIGH:
        if( direction.equals( "y+" ) ) rotations = 0;
        if( direction.equals( "z+" ) ) rotations = 1;
        if( direction.equals( "y-" ) ) rotations = 2;
        if( direction.equals( "z-" ) ) rotations = 3;
        break;
      case FACE_Z_LOW:
        if( direction.equals( "y+" ) ) rotations = 0;
        if( direction.equals( "x+" ) ) rotations = 1;
        if( direction.equals( "y-" ) ) rotations = 2;
        if( direction.equals( "x-" ) ) rotations = 3;
        break;
      case FACE_Z_HIGH:
        if( direction.equals( "y+" ) ) rotations = 0;
        if( direction.equals( "x-" ) ) rotations = 1;
        if( direction.equals( "y-" ) ) rotations = 2;
        if( direction.equals( "x+" ) ) rotations = 3;
        break;
    }

    // result[1] is the uv index of the matched quad.
    writeEdgeIndices( result[1], offset, rotations );
  }

  // Returns the vertex index and the uv index of the quad whose first corner equals findColor, or null.
  private int[] findQuadCorner( int[] findColor, int char_base, int chars )
  {
    int[] result = new int[2];

    // Vertex blocks start one past the header, every 12 values, and only the first corner's three
    // values are compared.
    for( int i=char_base+1; i<char_base+1+( chars*12); i+=12 )
    {
      if( level.commandList[i] == findColor[0] && level.commandList[i+1] == findColor[1] && level.commandList[i+2] == findColor[2] )
      {
        result[0] = i;
        // The uv block follows all vertices at 8 values per quad. With char_base 2 and 3 quads, a
        // match at 15 is quad 1, so the uv index is 2+1+36+8 = 47.
        result[1] = ( char_base+1+( chars*12))+(( i-(char_base+1) )/12) * 8;
        return result;
      }
    }

    return null;
  }

  /**
   * Writes the four uv corners of the rectangle in offsets, starting at pair index rotations and
   * wrapping at 8, so each rotation moves every corner one pair along.
   */
  private void writeEdgeIndices( int uv_base, int[] offsets, int rotations )
  {
    int[] x = new int[3];
    x[0] = offsets[0];
    x[1] = (offsets[0] + offsets[2])/2;
    x[2] = offsets[2];

    int[] y = new int[3];
    y[0] = offsets[1];
    y[1] = (offsets[1] + offsets[3])/2;
    y[2] = offsets[3];

    int[] order = { 0, 1, 2, 3 };

    // With rotations 1, x[0] lands at uv_base+2, and the last pair (x[2], y[2]) wraps to uv_base+0
    // and +1.
    level.commandList[uv_base+( (rotations*2 )%8)] = x[0];
    level.commandList[uv_base+( (rotations*2+1)%8)] = y[2];
    level.commandList[uv_base+( (rotations*2+2)%8)] = x[0];
    level.commandList[uv_base+( (rotations*2+3)%8)] = y[0];
    level.commandList[uv_base+( (rotations*2+4)%8)] = x[2];
    level.commandList[uv_base+( (rotations*2+5)%8)] = y[0];
    level.commandList[uv_base+( (rotations*2+6)%8)] = x[2];
    level.commandList[uv_base+( (rotations*2+7)%8)] = y[2];
  }

  /**
   * Writes one quad: 12 vertex values at vertexIndex and 8 uv values at uvIndex. It then applies
   * shadeTriangles to the four vertices and, for inverted quads, rotateQuad.
   */
  private void writeQuad( int[] data, int vertexIndex, int uvIndex, int face, int x, int y, int z )
  {
    int[] offset = null;
    boolean invert = false;
    // Every caller passes one of the six FACE constants, so offset is always set before the uv
    // writes.
    switch( face )
    {
      case FACE_X_LOW:
      case FACE_Z_LOW:
      {
        // The index from pickWeightedIndex selects both the rectangle and its invert flag, so the
        // two tables must have the same length.
        int pick = TerrainLayers.pickWeightedIndex( TerrainLayers.WEIGHTS_A );
        offset = TerrainLayers.SLOT_BOUNDS_B[pick];
        invert = TerrainLayers.FLAGS_A[pick];
        break;
      }
      case FACE_X_HIGH:
      case FACE_Z_HIGH:
      {
        int pick = TerrainLayers.pickWeightedIndex( TerrainLayers.WEIGHTS_B );
        offset = TerrainLayers.SLOT_BOUNDS_C[pick];
        invert = TerrainLayers.FLAGS_B[pick];
        break;
      }
      // Floor and ceiling quads use fixed rectangles and are always inverted.
      case FACE_Y_LOW:
        offset = TerrainLayers.EXTENT_MAX;
        invert = true;
        break;
      case FACE_Y_HIGH:
        offset = TerrainLayers.ORIGIN_X;
        invert = true;
        break;
    }

    // Corner order depends on the face. FACE_Y_LOW and FACE_Y_HIGH write the same order.
    switch( face )
    {
      case FACE_X_LOW:
        data[vertexIndex+0] = x;
        data[vertexIndex+1] = y;
        data[vertexIndex+2] = z+TILE_SIZE;
        data[vertexIndex+3] = x;
        data[vertexIndex+4] = y+TILE_SIZE;
        data[vertexIndex+5] = z+TILE_SIZE;
        data[vertexIndex+6] = x;
        data[vertexIndex+7] = y+TILE_SIZE;
        data[vertexIndex+8] = z;
        data[vertexIndex+9] = x;
        data[vertexIndex+10] = y;
        data[vertexIndex+11] = z;
        break;
      case FACE_X_HIGH:
        data[vertexIndex+0] = x;
        data[vertexIndex+1] = y;
        data[vertexIndex+2] = z;
        data[vertexIndex+3] = x;
        data[vertexIndex+4] = y+TILE_SIZE;
        data[vertexIndex+5] = z;
        data[vertexIndex+6] = x;
        data[vertexIndex+7] = y+TILE_SIZE;
        data[vertexIndex+8] = z+TILE_SIZE;
        data[vertexIndex+9] = x;
        data[vertexIndex+10] = y;
        data[vertexIndex+11] = z+TILE_SIZE;
        break;
      case FACE_Y_LOW:
        data[vertexIndex+0] = x;
        data[vertexIndex+1] = y;
        data[vertexIndex+2] = z;
        data[vertexIndex+3] = x;
        data[vertexIndex+4] = y;
        data[vertexIndex+5] = z+TILE_SIZE;
        data[vertexIndex+6] = x+TILE_SIZE;
        data[vertexIndex+7] = y;
        data[vertexIndex+8] = z+TILE_SIZE;
        data[vertexIndex+9] = x+TILE_SIZE;
        data[vertexIndex+10] = y;
        data[vertexIndex+11] = z;
        break;
      case FACE_Y_HIGH:
        data[vertexIndex+0] = x;
        data[vertexIndex+1] = y;
        data[vertexIndex+2] = z;
        data[vertexIndex+3] = x;
        data[vertexIndex+4] = y;
        data[vertexIndex+5] = z+TILE_SIZE;
        data[vertexIndex+6] = x+TILE_SIZE;
        data[vertexIndex+7] = y;
        data[vertexIndex+8] = z+TILE_SIZE;
        data[vertexIndex+9] = x+TILE_SIZE;
        data[vertexIndex+10] = y;
        data[vertexIndex+11] = z;
        break;
      case FACE_Z_LOW:
        data[vertexIndex+0] = x;
        data[vertexIndex+1] = y;
        data[vertexIndex+2] = z;
        data[vertexIndex+3] = x;
        data[vertexIndex+4] = y+TILE_SIZE;
        data[vertexIndex+5] = z;
        data[vertexIndex+6] = x+TILE_SIZE;
        data[vertexIndex+7] = y+TILE_SIZE;
        data[vertexIndex+8] = z;
        data[vertexIndex+9] = x+TILE_SIZE;
        data[vertexIndex+10] = y;
        data[vertexIndex+11] = z;
        break;
      case FACE_Z_HIGH:
        data[vertexIndex+0] = x+TILE_SIZE;
        data[vertexIndex+1] = y;
        data[vertexIndex+2] = z;
        data[vertexIndex+3] = x+TILE_SIZE;
        data[vertexIndex+4] = y+TILE_SIZE;
        data[vertexIndex+5] = z;
        data[vertexIndex+6] = x;
        data[vertexIndex+7] = y+TILE_SIZE;
        data[vertexIndex+8] = z;
        data[vertexIndex+9] = x;
        data[vertexIndex+10] = y;
        data[vertexIndex+11] = z;
        break;
    }

    // The uv corners are (o0,o1), (o0,o3), (o2,o3), (o2,o1), pairing with the four vertices
    // written above.
    data[uvIndex+0] = offset[0];
    data[uvIndex+1] = offset[1];
    data[uvIndex+2] = offset[0];
    data[uvIndex+3] = offset[3];
    data[uvIndex+4] = offset[2];
    data[uvIndex+5] = offset[3];
    data[uvIndex+6] = offset[2];
    data[uvIndex+7] = offset[1];

    // Shading is applied after both blocks are written, and placeArrow's search depends on this
    // same call.
    TerrainLayers.shadeTriangles( data, vertexIndex, 4 );

    if( invert )
    {
      TerrainLayers.rotateQuad( data, vertexIndex, uvIndex, true, false );
    }
  }

  /**
   * Returns the index of the first earlier grid equal to test cell by cell, or -1. It compares
   * every cell, even after a difference is found.
   */
  private int findMatchingPattern( boolean[][] test, Vector references )
  {
    for( int i=0; i<references.size(); i++ )
    {
      boolean[][] reference = (boolean[][])references.elementAt( i );
      boolean found = true;
      for( int x=0; x<level.columnCountX; x++ )
      {
        for( int z=0; z<level.columnCountZ; z++ )
        {
          if( reference[x][z] != test[x][z] )
          {
            found = false;
          }
        }
      }
      if( found )
      {
        return i;
      }
    }

    return -1;
  }

  // Builds one floor quad for every set cell of the pattern.
  private TileInfo buildMesh( boolean[][] pattern, int startX, int startZ )
  {
    TileInfo result = new TileInfo();
    int count = 0;

    // A first pass counts the set cells, so the command array can be sized before any quad is
    // written.
    for( int x=pattern.length-1; x>=0; x-- )
    {
      for( int z=pattern[0].length-1; z>=0; z-- )
      {
        if( pattern[x][z] )
        {
          count++;
        }
      }
    }

    result.quadCount = count;
    // With 2 set cells the array holds 42 values: two fixed words, vertices at 2 to 25, and uvs at
    // 26 to 41.
    result.commands = new int[2+(count*20)];
    result.commands[0] = -33554431;
    result.commands[1] = 0x4003000 | (count<<16);

    // The vertex and uv cursors start at the two blocks and move 12 and 8 per quad.
    int index = 2;
    int uvIndex = 2+(count*12);

    int posX = startX;
    for( int x=0; x<pattern.length; x++ )
    {
      // posZ starts one tile back and is advanced before each test, so cell z lies at startZ +
      // z*256.
      int posZ = startZ-TILE_SIZE;
      for( int z=0; z<pattern[0].length; z++ )
      {
        posZ += TILE_SIZE;
        if( pattern[x][z] )
        {
          // Every vertex has y 0. Corners run (x,z), (x+256,z), (x+256,z+256), (x,z+256), each
          // paired with a corner of SLOT_BOUNDS_D.
          result.commands[index+0+0] = posX;
          result.commands[index+0+1] = 0;
          result.commands[index+0+2] = posZ;
          result.commands[uvIndex+0+0] = TerrainLayers.SLOT_BOUNDS_D[0];
          result.commands[uvIndex+0+1] = TerrainLayers.SLOT_BOUNDS_D[1];

          result.commands[index+3+0] = posX+TILE_SIZE;
          result.commands[index+3+1] = 0;
          result.commands[index+3+2] = posZ;
          result.commands[uvIndex+2+0] = TerrainLayers.SLOT_BOUNDS_D[2];
          result.commands[uvIndex+2+1] = TerrainLayers.SLOT_BOUNDS_D[1];

          result.commands[index+6+0] = posX+TILE_SIZE;
          result.commands[index+6+1] = 0;
          result.commands[index+6+2] = posZ+TILE_SIZE;
          result.commands[uvIndex+4+0] = TerrainLayers.SLOT_BOUNDS_D[2];
          result.commands[uvIndex+4+1] = TerrainLayers.SLOT_BOUNDS_D[3];

          result.commands[index+9+0] = posX;
          result.commands[index+9+1] = 0;
          result.commands[index+9+2] = posZ+TILE_SIZE;
          result.commands[uvIndex+6+0] = TerrainLayers.SLOT_BOUNDS_D[0];
          result.commands[uvIndex+6+1] = TerrainLayers.SLOT_BOUNDS_D[3];

          // Each floor quad is then rotated in place, as writeQuad does for inverted quads.
          TerrainLayers.rotateQuad( result.commands, index, uvIndex, true, false );

          index += 12;
          uvIndex += 8;
        }
      }

      posX += TILE_SIZE;
    }

    return result;
  }
}
