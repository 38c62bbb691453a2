package com.sonyericsson.app.game3d.deepabyss;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Loads a level from a resource file.
 */
public final class LevelLoader{
	
	// Level, das gerade befüllt wird
	private LevelMap level;

	// Input - Reader der Level-Datei
	private InputStream 	stream;
	private InputStreamReader 	reader;

	// aktuelle Zeile und Puffer für die Zeile
	private String 			line;
	private StringBuffer 	lineBuffer;

	// Puffer zum Laden des aktuellen Zeichens
	private char[] 			charBuffer;

	// Stack, um die geöffneten Sektionen zu verwalten
	private Vector			sectionStack;

	// Typ der aktuell geöffneten Level-Sektion (0, falls keine offen ist)
	private int 			blockType;

	// temporär gesammelte Kollisions-Nodes ohne Flag
	private Vector			nodes;

	// temporär gesammelte Kollisions-Nodes mit gesetztem Flag
	private Vector			flaggedNodes;

	// Ausgangsbereiche
	private Vector			lines			= new Vector();

	// Positionen und Richtungen der Pfeile
	private Vector			points			= new Vector(),	labels = new Vector();

	// Spawnpunkte der Blasen
	private Vector			paths			= new Vector();

	// enthält die Bird-Blöcke und die Punkte des aktuellen Birds
	private Vector			birds			= new Vector(),	birdPoints = new Vector();

	// enthält die Windbereiche
	private Vector			winds			= new Vector();

	// enthält die Lava-Stopper
	private Vector			lavaStoppers	= new Vector();

	// Puffer zum Halten der Extra-Leben
	private Vector			extraLives		= new Vector();


	/**
	 * Konstruktor: legt die Lesepuffer an.
	 */
	public LevelLoader()
	{
		lineBuffer = new StringBuffer();
		charBuffer = new char[10];
	}


	/**
	 * Lädt ein neues Level aus einer Level-Datei in das übergebene LevelMap-Objekt.
	 * 
	 * @param path		Pfad zur Level-Datei
	 * @param lm		Referenz des LevelMap-Objektes
	 */
	public final void load( String path, LevelMap lm)
	{
		// The previously loaded level is released before the new LevelMap is taken over.
		if ( level != null)
		{
			level.release();
			level = null;
		}

		System.gc();

		level = lm;

		// Stack der offenen Sektionen
		sectionStack = new Vector();

		// Sammel-Listen für das neue Level anlegen
		lines = new Vector();
		points = new Vector();
		labels = new Vector();
		birds = new Vector();
		birdPoints = new Vector();
		paths = new Vector();
		lavaStoppers = new Vector();
		extraLives = new Vector();

		// Bereite den Input-Reader vor
		stream = this.getClass().getResourceAsStream( path);
		if (reader != null)
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		reader = new InputStreamReader( stream);

		// Loope durch das Level file...
		while ( readLine())
		{
			// Lowercasing makes every keyword case-insensitive. All comparisons below use
			// lowercase literals.
			line = line.toLowerCase();

			// Entferne Kommentare
			line = stripComment( line);

			// Entferne Leerzeichen am Rand
			line = line.trim();

			// Betrachte als Sektion oder Parameter
			if ( parseSection( line))
				;// nichts
			else
				parseAttribute( line);
		}

		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		reader = null;

		System.gc();

		buildLevel();

		// Fertig - ist nicht mehr nötig
		sectionStack.removeAllElements();
		sectionStack.trimToSize();
		sectionStack = null;
	}


	/**
	 * Überträgt die gesammelten Daten in das Level.
	 */
	private void buildLevel()
	{
		// Spawnpunkte
		level.cellsA = new SpawnPoint[paths.size()];
		paths.copyInto( level.cellsA);
		level.vertCount = paths.size();
		// The collision tree must be filled and frozen before buildGrid, which reads its bounds
		// and fills grids from it.
		if (!flushNodes())
			System.out.println( "No valid collision tree was created");

		// Ausgänge
		level.sprites = new GridBox[lines.size()];
		lines.copyInto( level.sprites);
		lines.removeAllElements();
		lines = null;

		// Grid und Render-Daten
		buildGrid();

		// Birds
		level.blockCount = birds.size();
		level.blocks = new PathWalker[level.blockCount];
		birds.copyInto( level.blocks);
		birds.removeAllElements();
		birds = null;

		birdPoints.removeAllElements();
		birdPoints = null;

		// Windbereiche
		level.tileCount = winds.size();
		level.tiles = new BoundingBox[level.tileCount];
		winds.copyInto( level.tiles);
		winds.removeAllElements();

		// Lava-Stopper
		level.vertCountC = lavaStoppers.size();
		level.vertsC = new Vector3D[level.vertCountC];
		lavaStoppers.copyInto( level.vertsC);
		lavaStoppers.removeAllElements();
		lavaStoppers = null;

		// Extra-Leben
		level.vertCountD = extraLives.size();
		level.vertsD = new Vector3D[level.vertCountD];
		extraLives.copyInto( level.vertsD);
		extraLives.removeAllElements();
		extraLives = null;

		System.gc();
	}


	/**
	 * Parst eine Sektionszeile aus der geladenen Level-Datei.
	 * 
	 * @param text		Text-Zeile
	 * @return			true, falls die Text-Zeile eine Sektion öffnet oder schließt, false ansonsten
	 */
	private boolean parseSection( String text)
	{
		// Each keyword pushes a numeric code. parseAttribute tests the same codes through
		// blockType, so both places must be changed together.
		if ( text.equals( "world"))
			sectionStack.addElement( new Integer( 1));

		else if ( text.equals( "visitable"))
			sectionStack.addElement( new Integer( 3));

		else if ( text.equals( "not_visitable"))
			sectionStack.addElement( new Integer( 4));

		else if ( text.equals( "exit"))
			sectionStack.addElement( new Integer( 11));

		else if ( text.equals( "arrows"))
			sectionStack.addElement( new Integer( 16));

		else if ( text.equals( "start"))
			sectionStack.addElement( new Integer( 2));

		else if ( text.equals( "lava"))
			sectionStack.addElement( new Integer( 5));

		else if ( text.startsWith( "emeralds "))
		{
			sectionStack.addElement( new Integer( 6));
			// "emeralds N" sizes vertsA to N. emeraldCount is then reset and used as the write
			// cursor, so the section may list at most N positions.
			level.emeraldCount = Integer.parseInt( text.substring( text.indexOf( " ") + 1));
			level.vertsA = new Vector3D[level.emeraldCount];
			level.emeraldCount = 0;
		}
		else if ( text.startsWith( "parachutes "))
		{
			sectionStack.addElement( new Integer( 12));
			// Same scheme as emeralds: vertsB is sized to N and parachuteCount counts up from 0.
			level.parachuteCount = Integer.parseInt( text.substring( text.indexOf( " ") + 1));
			level.vertsB = new Vector3D[level.parachuteCount];
			level.parachuteCount = 0;
		}
		else if ( text.equals( "bubbles"))
			sectionStack.addElement( new Integer( 7));

		else if ( text.equals( "ascending"))
		{
			sectionStack.addElement( new Integer( 8));
			// Each spawn section adds its SpawnPoint at once. Attribute lines in the section then
			// always edit paths.lastElement().
			paths.addElement(new SpawnPoint(0));
		}
		else if ( text.equals( "descending"))
		{
			sectionStack.addElement( new Integer( 10));
			paths.addElement(new SpawnPoint(2));
		}
		else if ( text.equals( "stopping"))
		{
			sectionStack.addElement( new Integer( 9));
			paths.addElement(new SpawnPoint(1));
		}
		else if ( text.equals( "bird"))
		{
			sectionStack.addElement( new Integer( 14));
			birds.addElement( new PathWalker());
			// Points are collected per bird. They are handed over on "}" only if the bird section
			// is the innermost one when it closes.
			birdPoints.removeAllElements();
		}
		else if ( text.equals( "wind"))
		{
			sectionStack.addElement( new Integer( 15));
			winds.addElement( new BoundingBox());
		}
		// ein schließender Block
		else if ( text.equals( "}"))
		{
			// A closing brace with no open section is ignored.
			if ( sectionStack.size() > 0)
			{
				// übergib die gesammelten Punkte an den Bird
				if (blockType == 14)
					( (PathWalker)birds.lastElement()).setPath( birdPoints);

				sectionStack.removeElementAt( sectionStack.size() - 1);
			}
		}
		else
			// keine Sektion
			return false;

		// Merke die aktuelle Sektion
		blockType = sectionStack.size() > 0 ? ((Integer)sectionStack.lastElement()).intValue() : 0;

		return true;
	}


	/**
	 * Parst eine Parameterzeile aus der geladenen Level-Datei.
	 * 
	 * @param text 		Zeile
	 * @return 			immer false
	 */
	private boolean parseAttribute( String text)
	{
		// The meaning of "pos (" depends on the innermost section: player start, emerald,
		// parachute, bird point or wind box. Anywhere else it is ignored.
		if ( text.startsWith( "pos ("))
		{
			Vector3D out = null;

			// Startposition des Spielers
			if ( blockType == 2)
			{
				out = level.targetPos;
				// parseVector expects the text to begin with "(".
				text = text.substring( text.indexOf("("));
			}
			// Emerald-Position

			else if ( blockType == 6)
			{
				// erlaubt die Wiederverwendung vorhandener Objekte
				if ( level.vertsA[level.emeraldCount] == null)
					level.vertsA[level.emeraldCount] = new Vector3D();

				parseVector( text.substring( text.indexOf("(")), level.vertsA[level.emeraldCount]);

				level.emeraldCount++;
				return false;
			}
			// Fallschirm-Position

			else if ( blockType == 12)
			{
				// erlaubt die Wiederverwendung vorhandener Objekte
				if ( level.vertsB[level.parachuteCount] == null)
					level.vertsB[level.parachuteCount] = new Vector3D();

				parseVector( text.substring( text.indexOf("(")), level.vertsB[level.parachuteCount]);

				level.parachuteCount++;
				return false;
			}
			// Punkt der Bird-Bewegung hinzufügen

			else if ( blockType == 14)
			{
				birdPoints.addElement( new Vector3D());

				out = (Vector3D)birdPoints.lastElement();
				text = text.substring( text.indexOf("("));
			}
			// erster Punkt ist das Minimum, zweiter das Maximum des Windbereichs

			else if ( blockType == 15)
			{
				// The first pos in a wind section sets min. Every later one replaces max with a
				// new vector.
				if (( (BoundingBox)winds.lastElement()).min == null)
				{
					( (BoundingBox)winds.lastElement()).min = new Vector3D();
					out = ( (BoundingBox)winds.lastElement()).min;
					text = text.substring( text.indexOf("("));
				}
				else
				{
					( (BoundingBox)winds.lastElement()).max = new Vector3D();

					out = ( (BoundingBox)winds.lastElement()).max;
					text = text.substring( text.indexOf("("));
				}
			}
			else
				return false;

			parseVector( text, out);
		}

		// Pfeil mit Position und Richtung
		else
		if ( text.startsWith( "pos_dir ("))
		{
			if ( blockType == 16)
			{
				points.addElement( new Vector3D());
				labels.addElement( parseVectorRest( text.substring( text.indexOf("(")),
						(Vector3D)points.lastElement()));
			}
			return false;
		}
		// Ansichtswinkel
		else
		if ( text.startsWith( "angle ("))
		{
			if ( blockType == 2)
			{
				Vector3D out = level.viewAngle;
				parseVector( text.substring( text.indexOf("(")), out);
			}
			else
				return false;
		}
		// Bounding Box eines Bereichs
		else
		if ( text.startsWith( "min_max ("))
		{
			if ( blockType == 3 || blockType == 4 || blockType == 11)
			{
				Vector3D start = new Vector3D();
				parseVector( text.substring( text.indexOf("(")), start);

				Vector3D end = new Vector3D();
				// The second vector is located after ") (", and + 2 lands on its "(". The line
				// must read "min_max (x,y,z) (x,y,z)" with exactly one space between the vectors.
				parseVector( text.substring( text.indexOf(") (") + 2), end);

				// Exit boxes go both into the collision tree and into the list of exit areas.
				if ( blockType == 11)
					addCollisionLine( start, end);
				else
					addCollisionNode( blockType == 4, start, end);
			}
			else
				return false;
		}
		// Anzahl der benötigten Emeralds
		else
		if ( text.startsWith( "required "))
		{
			if ( blockType == 6)
				level.countB = Integer.parseInt( text.substring( text.indexOf(" ") + 1));
		}
		// Position des Spawnpunkts
		else
		if ( text.startsWith( "start "))
		{
			if ( blockType == 8 || blockType == 10
					|| blockType == 9)
			{
				Vector3D out = ((SpawnPoint)paths.lastElement()).position;
				parseVector( text.substring( text.indexOf("(")), out);
			}
			else
				return false;
		}
		// Endwert des Spawnpunkts
		else
		if ( text.startsWith( "end "))
		{
			if ( blockType == 8 || blockType == 10
					|| blockType == 9)
				((SpawnPoint)paths.lastElement()).count = Integer.parseInt( text.substring( text.indexOf(" ") + 1));
			((SpawnPoint)paths.lastElement()).count -= 256;

			return false;
		}
		// Intervall des Spawnpunkts bzw. der Lava
		else
		if ( text.startsWith( "delay "))
		{
			if ( blockType == 8 || blockType == 10
					|| blockType == 9)
			{
				((SpawnPoint)paths.lastElement()).interval = Integer.parseInt( text.substring( text.indexOf(" ") + 1));
				return false;
			}
			// In the lava section "delay" sets maxCount; in spawn sections it sets the interval.
			if ( blockType == 5)
				level.maxCount = Integer.parseInt( text.substring( text.indexOf(" ") + 1));
		}
		// Verzögerung vor dem ersten Spawn
		else
		if ( text.startsWith( "firstdelay "))
		{
			if ( blockType == 8 || blockType == 10
					|| blockType == 9)
				((SpawnPoint)paths.lastElement()).delay = Integer.parseInt( text.substring( text.indexOf(" ") + 1));
			else
				return false;
		}
		// Gesamtanzahl der Blasen
		else
		if ( text.startsWith( "maxbubbles "))
		{
			if ( blockType == 8 || blockType == 10
					|| blockType == 9)
				((SpawnPoint)paths.lastElement()).maxFires = Integer.parseInt( text.substring( text.indexOf(" ") + 1));
			else
				return false;
		}
		// Bonuszeit, nur außerhalb aller Sektionen
		else
		if ( text.startsWith( "bonus time "))
		{
			// The number is read after "time ", and only outside all sections.
			if ( blockType == 0)
				level.frameLimit = Integer.parseInt( text.substring( text.indexOf( "time ") + 5));
		}
		// Bird Loop
		else
		if ( text.startsWith( "loop"))
		{
			if ( blockType == 14)
				( (PathWalker)birds.lastElement()).loop = true;
		}
		// Lava-Stopper hinzufügen
		else
		if ( text.startsWith( "lavastopper ("))
		{
			// Lava stoppers are accepted in any section.
			lavaStoppers.addElement( new Vector3D());

			parseVector( text.substring( text.indexOf("(")),
					(Vector3D)lavaStoppers.lastElement());

			((Vector3D)lavaStoppers.lastElement()).y += 64;
		}
		// Position extra life
		else
		if ( text.startsWith( "extra life ("))
		{
			extraLives.addElement( new Vector3D());
			parseVector( text.substring( text.indexOf("(")),
					(Vector3D)extraLives.lastElement());
		}
		// Spawn-Punkt wird vom Wind betroffen
		else
		if ( text.startsWith( "windaffected"))
		{
			if ( blockType == 8 || blockType == 10
					|| blockType == 9)
				((SpawnPoint)paths.lastElement()).active = true;
			else
				return false;
		}
		// Wind-Stärke
		else
		if ( text.startsWith( "strength ("))
		{
			if ( blockType == 15)
			{
				Vector3D out = ((BoundingBox)winds.lastElement()).point;
				parseVector( text.substring( text.indexOf("(")),
						out);
			}
			else
				return false;
		}
		// unbekannte Zeile
		else
			return false;

		return false;
	}


	/**
	 * Parst einen Vektor der Form "(x,y,z)".
	 * 
	 * @param text		Text aus der Level-Datei
	 * @param v			Vektor, in dem das Ergebnis gespeichert wird
	 */
	private static void parseVector( String text, Vector3D v)
	{
		// The format is "(x,y,z)" with no spaces inside the numbers, since parseInt rejects them.
		// For example, "(10,-5,3)" gives 10, -5, 3. Text after ")" is ignored.
		v.x = Integer.parseInt( text.substring( 1, text.indexOf( ",")));
		text = text.substring( text.indexOf( ",") + 1);

		v.y = Integer.parseInt( text.substring( 0, text.indexOf( ",")));
		text = text.substring( text.indexOf( ",") + 1);

		v.z = Integer.parseInt( text.substring( 0, text.indexOf( ")")));
	}


	/**
	 * Parst einen Vektor der Form "(x,y,z,rest)" und liefert den Rest bis zur schließenden Klammer zurück.
	 * 
	 * @param text		Text aus der Level-Datei
	 * @param v			Vektor, in dem das Ergebnis gespeichert wird
	 * @return			der restliche Inhalt, ohne schließendes Klammerzeichen
	 */
	private static String parseVectorRest( String text, Vector3D v)
	{
		v.x = Integer.parseInt( text.substring( 1, text.indexOf( ",")));
		text = text.substring( text.indexOf( ",") + 1);

		v.y = Integer.parseInt( text.substring( 0, text.indexOf( ",")));
		text = text.substring( text.indexOf( ",") + 1);

		v.z = Integer.parseInt( text.substring( 0, text.indexOf( ",")));
		text = text.substring( text.indexOf( ",") + 1);

		// For example, "(256,0,512,x+)" sets the vector to 256, 0, 512 and returns "x+".
		return text.substring( 0, text.indexOf( ")"));
	}


	/**
	 * Entfernt den Kommentar-Part vom übergebenen String.
	 * 
	 * @param text		Text aus der Level-Datei
	 * @return			Inhalt des Strings, ohne den Kommentar
	 */
	private static String stripComment( String text)
	{
		// "//" anywhere on the line cuts off the rest, including inside a value.
		if ( text.indexOf( "//") == -1)
			return text;
		else
			return text.substring( 0, text.indexOf( "//"));
	}


	/**
	 * Liest eine Zeile aus dem InputStreamReader ein
	 * 
	 * @return		true, falls die gelesene Zeile nicht leer ist
	 */
	private boolean readLine()
	{
		// Löscht den bisherigen StringBuffer
		lineBuffer.delete( 0, lineBuffer.length());

		int count = 0;
		boolean done = false;

		// Loope bis Zeilen- oder Dateiende
		while ( count != -1 && !done)
		{
			count = 0;
			try {
				// One character is read at a time into slot 0. '\n' ends the line and is not
				// stored; '\r' stays in the line and is removed later by trim.
				count = reader.read( charBuffer, 0, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Bis Ende der Zeile oder Ende der Datei
			if ( charBuffer[0] == '\n' || count == -1)
				done = true;

			else
			lineBuffer.append( charBuffer[0]);
		}

		line = lineBuffer.toString();

		// An empty line reports false just like end of file.
		if ( lineBuffer.length() != 0)
			return true;
		else
			return false;
	}


	/**
	 * Fügt einen neuen Kollisions-Node hinzu.
	 * 
	 * @param flagged		true, falls der Node geflagged ist, false ansonsten
	 * @param start			Minimum
	 * @param end			Maximum
	 */
	private void addCollisionNode( boolean flagged, Vector3D start, Vector3D end)
	{
		addNode( new SpatialNode( flagged, start.x, start.y, start.z, end.x, end.y, end.z));
	}


	/**
	 * Fügt einen neuen Ausgangsbereich hinzu.
	 * 
	 * @param start			Minimum
	 * @param end			Maximum
	 */
	private void addCollisionLine( Vector3D start, Vector3D end)
	{
		GridBox line = new GridBox( start.x, start.y, start.z, end.x,
				end.y, end.z);
		addNode(line);
		lines.addElement( line);
	}


	/**
	 * Add a node to the temporary nodes vectors for later mapping.
	 * 
	 * @param node			Node zum Hinzufügen
	 */
	private void addNode( SpatialNode node)
	{
		// Once the tree is frozen, further nodes are dropped with only a message.
		if ( level.optimized)
		{
			System.out.println( "The node was not added to the collision tree since the tree already has been optimized.");
			return;
		}

		// Non-leaf nodes and leaf nodes are kept apart so that flushNodes can add all non-leaf
		// nodes first.
		if ( !node.leaf)
		{
			if ( nodes == null)
				nodes = new Vector();

			nodes.addElement( node);
		}
		else
		{
			if ( flaggedNodes == null)
				flaggedNodes = new Vector();

			flaggedNodes.addElement( node);
		}
	}


	/*
	 * Überträgt alle temporären Nodes in den Kollisionsbaum und friert ihn ein.
	 * Liefert false, falls keine Nodes ohne Flag vorhanden sind.
	 */
	private boolean flushNodes()
	{
		// Without any non-leaf node, leaf nodes are never added and the tree is not frozen.
		if ( nodes != null)
		{
			// Fügt alle normalen Nodes dem Baum hinzu

			for ( int i = 0; i < nodes.size(); i++)
				level.collisionTree.addChild( (SpatialNode)nodes.elementAt( i));
			nodes.removeAllElements();

			// Fügt alle geflaggten Nodes dem Baum hinzu

			if ( flaggedNodes != null)
			{
				for ( int i = 0; i < flaggedNodes.size(); i++)
					level.collisionTree.addChild( (SpatialNode)flaggedNodes.elementAt( i));
				flaggedNodes.removeAllElements();
			}

			// leert die temporären Puffer
			nodes = null;
			flaggedNodes = null;

			// Freezing happens only after every collected node has been added. Later addNode calls
			// are refused.
			level.collisionTree.freeze();
			level.optimized = true;

			System.gc();

			return true;
		}

		// keine Plätze im Spiel
		System.out.println( "Invalid level! No places to be in the game. (What shall happened now?)");
		return false;
	}


	// BUILD GRID

	private void buildGrid()
	{
		// Bounds, der alle Kollisions-Nodes umschließt
		SpatialNode bounds = new SpatialNode( false, Integer.MAX_VALUE,
				Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE,
				Integer.MIN_VALUE, Integer.MIN_VALUE);
		level.collisionTree.accumulateBounds( bounds);

		bounds.maxX++;
		bounds.maxY++;
		bounds.maxZ++;

		// Ursprung des Grids
		level.spriteCount = bounds.minX;
		level.spriteCountB = bounds.minY;
		level.spriteCountC = bounds.minZ;

		// Grid-Dimensionen in Zellen zu 256 Einheiten
		level.layerCount = ( bounds.maxX - bounds.minX) / 256;
		level.rowCount = ( bounds.maxY - bounds.minY) / 256;
		level.columnCount = ( bounds.maxZ - bounds.minZ) / 256;

		bounds.clear();
		System.gc();

		// unterschiedliche Grids und ihre Render-Daten
		Vector gridTemp = new Vector();
		Vector vertTemp = new Vector();

		level.order = new int[level.rowCount];
		Vector renderRef = new Vector( level.rowCount);

		for ( int i = 0; i < level.rowCount; i++)
		{
			// The grid is indexed [x][z]. fillGrid marks the cells for height spriteCountB + i *
			// 256.
			boolean[][] rendered = new boolean[level.layerCount][level.columnCount];

			// Füllt das Grid der aktuellen Höhe
			level.collisionTree.fillGrid( level, level.spriteCountB + i
					* 256, rendered);

			int index;

			// gridTemp and vertTemp are always appended together, so an index into gridTemp is
			// also the index of the matching RenderBuffers. Identical height rows share one mesh.
			if ( ( index = findMatchingGrid( rendered, gridTemp)) > -1)
			{
				// gleiches Grid schon vorhanden, verwende es wieder
				level.order[i] = index;
			}
			else
			{
				vertTemp.addElement( buildQuadMesh( rendered, level.spriteCount,
						level.spriteCountC));

				gridTemp.addElement( rendered);

				level.order[i] = vertTemp.size() - 1;
			}

			// renderRef keeps every row's grid in row order, duplicates included. generateBounds
			// treats position i as height row i.
			renderRef.addElement( rendered);
		}

		gridTemp.removeAllElements();
		gridTemp.setSize( 0);

		level.items = new RenderBuffers[vertTemp.size()];
		vertTemp.copyInto( level.items);
		vertTemp.removeAllElements();
		vertTemp.setSize( 0);

		System.gc();

		generateBounds( renderRef);
	}


	// Erzeugt die Wandflächen zwischen gefüllten und leeren Zellen aller Höhenschichten.
	// Jede Fläche belegt 12 Werte Koordinaten und 8 Werte Texturkoordinaten.
	private void generateBounds( Vector gridTemp)
	{
		// Anzahl der Flächen je Gruppe
		level.leftCells = new int[level.layerCount][level.rowCount];
		level.rightCells = new int[level.layerCount][level.rowCount];
		level.lowestLeft = new int[level.rowCount];
		level.lowestRight = new int[level.rowCount];

		level.upperLeft = new int[level.rowCount][level.columnCount];
		level.upperRight = new int[level.rowCount][level.columnCount];

		// Startoffsets der Gruppen im Vertex-Puffer
		level.topCells = new int[level.layerCount][level.rowCount];
		level.bottomCells = new int[level.layerCount][level.rowCount];
		level.offsetLeft = new int[level.rowCount];
		level.offsetRight = new int[level.rowCount];

		level.frontCells = new int[level.rowCount][level.columnCount];
		level.backCells = new int[level.rowCount][level.columnCount];

		// Zählt die Flächen
		for ( int i = 0; i < gridTemp.size(); i++)
		{
			boolean[][] rendered = ( boolean[][])gridTemp.elementAt( i);
			boolean[][] renYUpper;

			if ( i + 1 < gridTemp.size())
				renYUpper = (boolean[][])gridTemp.elementAt( i + 1);
			else
				renYUpper = null;

			// Ränder in Z-Richtung
			for ( int x = 0; x < level.layerCount; x++)
			{
				if ( rendered[x][0])
					level.upperLeft[i][0]++;

				if ( rendered[x][level.columnCount - 1])
					level.upperRight[i][( level.columnCount - 1)]++;

			}

			// Ränder in X-Richtung
			for ( int z = 0; z < level.columnCount; z++)
			{
				if ( rendered[0][z])
					level.leftCells[0][i]++;

				if ( rendered[( level.layerCount - 1)][z])
					level.rightCells[( level.layerCount - 1)][i]++;
			}

			// Übergänge innerhalb des Grids
			for ( int x = 0; x < level.layerCount; x++)
			{
				for ( int z = 0; z < level.columnCount; z++)
				{
					if ( x < level.layerCount - 1)
					{
						if ( rendered[x][z] != rendered[( x + 1)][z])
						{
							if ( rendered[x][z])
								level.rightCells[x][i]++;
							else
								level.leftCells[x + 1][i]++;
						}
					}

					if ( z < level.columnCount - 1)
					{
						if ( rendered[x][z] != rendered[x][( z + 1)])
						{
							if ( rendered[x][z])
								level.upperRight[i][z]++;
							else
								level.upperLeft[i][( z + 1)]++;
						}
					}

					if ( renYUpper != null)
					{
						// Übergang zur nächsthöheren Schicht
						if ( rendered[x][z] != renYUpper[x][z])
						{
							// An empty cell below a filled one gives the underside of the layer
							// above, so it is counted in layer i + 1. A filled cell below an empty
							// one gives this layer's top face.
							if ( !rendered[x][z])
								level.lowestLeft[i + 1]++;
							else
								level.lowestRight[i]++;
						}

						// When a layer above exists, only a change of fill state produces a
						// horizontal face. The top cover rule below applies only to the topmost
						// layer.
						continue;
					}

					// oberste Schicht: jede gefüllte Zelle bekommt eine Deckfläche
					if ( rendered[x][z])
						level.lowestRight[i]++;
				}
			}
		}

		// Kopf- und Größenkommandos je Gruppe
		level.leftHeaders = new int[level.layerCount][level.rowCount];
		level.rightHeaders = new int[level.layerCount][level.rowCount];
		level.leftSizes = new int[level.layerCount][level.rowCount];
		level.rightSizes = new int[level.layerCount][level.rowCount];
		level.lowestLeftHeaders = new int[level.rowCount];
		level.lowestRightHeaders = new int[level.rowCount];
		level.lowestLeftSizes = new int[level.rowCount];
		level.lowestRightSizes = new int[level.rowCount];
		level.upperLeftHeaders = new int[level.rowCount][level.columnCount];
		level.upperRightHeaders = new int[level.rowCount][level.columnCount];
		level.upperLeftSizes = new int[level.rowCount][level.columnCount];
		level.upperRightSizes = new int[level.rowCount][level.columnCount];

		// Schreibpositionen der Texturkoordinaten
		int[][] texLeft = new int[level.layerCount][level.rowCount];
		int[][] texRight = new int[level.layerCount][level.rowCount];
		int[] texLower = new int[level.rowCount];
		int[] texUpper = new int[level.rowCount];
		int[][] texBack = new int[level.rowCount][level.columnCount];
		int[][] texFront = new int[level.rowCount][level.columnCount];

		// die ersten beiden Werte sind Kommandos
		int index = 2;
		level.heightTop = new int[level.rowCount];

		for ( int i = 0; i < level.rowCount; i++)
		{
			// The groups of one height layer are contiguous, in the order lowest-left, left/right
			// per x, back/front per z, lowest-right. The writing pass below fills them in that
			// same layout.
			level.heightTop[i] = index;

			if ( level.lowestLeft[i] != 0)
			{
				int start = index;
				texLower[i] = start + 1 + level.lowestLeft[i] * 12;
				// Each group takes 1 header slot, then count*12 coordinates, then count*8 texture
				// values, so 1 + count*20 slots in all. For example, start 2 with 3 faces puts
				// texture data at 2 + 1 + 36 = 39 and the next group at 2 + 1 + 60 = 63.
				index = start + 1 + level.lowestLeft[i] * 20;
				// The face count is shifted into bit 16 and up. A count of 1024 or more would
				// reach bit 26, which the constant already sets.
				level.lowestLeftHeaders[i] = 0x4003000 | level.lowestLeft[i] << 16;
				level.lowestLeftSizes[i] = 0x81000000 | level.lowestLeft[i] * 20;
				level.offsetLeft[i] = start;
			}

			for ( int x = 0; x < level.layerCount; x++)
			{
				if ( level.leftCells[x][i] != 0)
				{
					int start = index;
					texLeft[x][i] = start + 1 + level.leftCells[x][i] * 12;
					index = start + 1 + level.leftCells[x][i] * 20;
					level.leftHeaders[x][i] = 0x4003000 | level.leftCells[x][i] << 16;
					level.leftSizes[x][i] = 0x81000000 | level.leftCells[x][i] * 20;
					level.topCells[x][i] = start;
				}

				if ( level.rightCells[x][i] != 0)
				{
					int start = index;
					texRight[x][i] = start + 1 + level.rightCells[x][i] * 12;
					index = start + 1 + level.rightCells[x][i] * 20;
					level.rightHeaders[x][i] = 0x4003000 | level.rightCells[x][i] << 16;
					level.rightSizes[x][i] = 0x81000000 | level.rightCells[x][i] * 20;
					level.bottomCells[x][i] = start;
				}
			}

			for ( int z = 0; z < level.columnCount; z++)
			{
				if ( level.upperLeft[i][z] != 0)
				{
					int start = index;
					texBack[i][z] = start + 1 + level.upperLeft[i][z] * 12;
					index = start + 1 + level.upperLeft[i][z] * 20;
					level.upperLeftHeaders[i][z] = 0x4003000 | level.upperLeft[i][z] << 16;
					level.upperLeftSizes[i][z] = 0x81000000 | level.upperLeft[i][z] * 20;
					level.frontCells[i][z] = start;
				}

				if ( level.upperRight[i][z] != 0)
				{
					int start = index;
					texFront[i][z] = start + 1 + level.upperRight[i][z] * 12;
					index = start + 1 + level.upperRight[i][z] * 20;
					level.upperRightHeaders[i][z] = 0x4003000 | level.upperRight[i][z] << 16;
					level.upperRightSizes[i][z] = 0x81000000 | level.upperRight[i][z] * 20;
					level.backCells[i][z] = start;
				}
			}

			if ( level.lowestRight[i] != 0)
			{
				int start = index;
				texUpper[i] = start + 1 + level.lowestRight[i] * 12;
				index = start + 1 + level.lowestRight[i] * 20;
				level.lowestRightHeaders[i] = 0x4003000 | level.lowestRight[i] << 16;
				level.lowestRightSizes[i] = 0x81000000 | level.lowestRight[i] * 20;
				level.offsetRight[i] = start;
			}
		}

		// jetzt ist die Größe des Puffers bekannt
		level.layerMinA = new int[index];

		level.layerMinA[0] = -33554431;
		level.layerMinA[1] = -2130706432;

		System.gc();

		// Schreibpositionen der Koordinaten, direkt hinter dem Kopfkommando
		int[][] offLeft = new int[level.layerCount][level.rowCount];
		int[][] offRight = new int[level.layerCount][level.rowCount];
		int[] offLower = new int[level.rowCount];
		int[] offUpper = new int[level.rowCount];
		int[][] offBack = new int[level.rowCount][level.columnCount];
		int[][] offFront = new int[level.rowCount][level.columnCount];

		for ( int i = 0; i < level.rowCount; i++)
		{
			// Coordinate writes start one slot past each group's header. Groups with zero faces
			// keep offset 0, but no face is ever written to them, because the writing pass uses
			// the same conditions as the count.
			offLower[i] = level.offsetLeft[i] + 1;
			offUpper[i] = level.offsetRight[i] + 1;

			for ( int x = 0; x < level.layerCount; x++)
			{
				offLeft[x][i] = level.topCells[x][i] + 1;
				offRight[x][i] = level.bottomCells[x][i] + 1;
			}

			for ( int z = 0; z < level.columnCount; z++)
			{
				offBack[i][z] = level.frontCells[i][z] + 1;
				offFront[i][z] = level.backCells[i][z] + 1;
			}
		}

		// Schreibt die Flächen
		for ( int i = 0; i < gridTemp.size(); i++)
		{
			boolean[][] rendered = ( boolean[][])gridTemp.elementAt( i);
			boolean[][] renYUpper;

			if ( i + 1 < gridTemp.size())
				renYUpper = (boolean[][])gridTemp.elementAt( i + 1);
			else
				renYUpper = null;

			// Ränder in Z-Richtung
			for ( int x = 0; x < level.layerCount; x++)
			{
				if ( rendered[x][0])
				{
					// The walls at z = 0 start at the grid origin in Z.
					writeQuad( level.layerMinA, offBack[i][0], texBack[i][0],
							4, level.spriteCount + x * 256,
							level.spriteCountB + i * 256,
							level.spriteCountC);

					// Each written face moves its group's coordinate cursor by 12 and its texture
					// cursor by 8.
					offBack[i][0] += 12;
					texBack[i][0] += 8;
				}

				if ( rendered[x][( level.columnCount - 1)])
				{
					writeQuad(
							level.layerMinA,
							offFront[i][( level.columnCount - 1)],
							texFront[i][( level.columnCount - 1)],
							5,
							level.spriteCount + x * 256,
							level.spriteCountB + i * 256,
							level.spriteCountC + level.columnCount
									* 256);

					offFront[i][( level.columnCount - 1)] += 12;
					texFront[i][( level.columnCount - 1)] += 8;
				}
			}

			// Ränder in X-Richtung
			for ( int z = 0; z < level.columnCount; z++)
			{
				if ( rendered[0][z])
				{
					writeQuad( level.layerMinA, offLeft[0][i], texLeft[0][i],
							0, level.spriteCount, level.spriteCountB
									+ i * 256, level.spriteCountC + z
									* 256);

					offLeft[0][i] += 12;
					texLeft[0][i] += 8;
				}

				if ( rendered[( level.layerCount - 1)][z])
				{
					writeQuad( level.layerMinA,
							offRight[( level.layerCount - 1)][i],
							texRight[( level.layerCount - 1)][i],
							1,
							level.spriteCount + ( level.layerCount)
									* 256,
							level.spriteCountB + i * 256,
							level.spriteCountC + z * 256);

					offRight[( level.layerCount - 1)][i] += 12;
					texRight[( level.layerCount - 1)][i] += 8;
				}
			}

			// Übergänge innerhalb des Grids
			for ( int x = 0; x < level.layerCount; x++)
			{
				for ( int z = 0; z < level.columnCount; z++)
				{
					if ( x < level.layerCount - 1)
					{
						if ( rendered[x][z] != rendered[( x + 1)][z])
						{
							if ( rendered[x][z])
							{
								writeQuad( level.layerMinA, offRight[x][i],
										texRight[x][i], 1, level.spriteCount
												+ ( x + 1) * 256,
										level.spriteCountB + i * 256,
										level.spriteCountC + z * 256);

								offRight[x][i] += 12;
								texRight[x][i] += 8;
							}
							else
							{
								writeQuad( level.layerMinA, offLeft[( x + 1)][i],
										texLeft[( x + 1)][i], 0,
										level.spriteCount + ( x + 1) * 256,
										level.spriteCountB + i * 256,
										level.spriteCountC + z * 256);

								offLeft[( x + 1)][i] += 12;
								texLeft[( x + 1)][i] += 8;
							}
						}
					}

					if ( z < level.columnCount - 1)
					{
						if ( rendered[x][z] != rendered[x][( z + 1)])
						{
							if ( rendered[x][z])
							{
								writeQuad( level.layerMinA, offFront[i][z],
										texFront[i][z], 5,
										level.spriteCount + x * 256,
										level.spriteCountB + i * 256,
										level.spriteCountC + ( z + 1) * 256);

								offFront[i][z] += 12;
								texFront[i][z] += 8;
							}
							else
							{
								writeQuad( level.layerMinA, offBack[i][( z + 1)],
										texBack[i][( z + 1)], 4,
										level.spriteCount + x * 256,
										level.spriteCountB + i * 256,
										level.spriteCountC + ( z + 1) * 256);

								offBack[i][( z + 1)] += 12;
								texBack[i][( z + 1)] += 8;
							}
						}
					}

					if ( renYUpper != null)
					{
						// Equal fill states give no horizontal face between the two layers.
						if ( rendered[x][z] == renYUpper[x][z])
							continue;

						// Unterseite der nächsthöheren Schicht
						if ( !rendered[x][z])
						{
							// The underside belongs to layer i + 1, which is the same group the
							// counting pass used for lowestLeft[i + 1].
							writeQuad( level.layerMinA, offLower[( i + 1)],
									texLower[( i + 1)], 2, level.spriteCount
											+ x * 256, level.spriteCountB
											+ ( i + 1) * 256, level.spriteCountC + z
											* 256);

							offLower[( i + 1)] += 12;
							texLower[( i + 1)] += 8;
							continue;
						}
					}
					else if ( !rendered[x][z])
						continue;

					// Oberseite der aktuellen Zelle
					writeQuad( level.layerMinA, offUpper[i],
							texUpper[i], 3, level.spriteCount
									+ x * 256, level.spriteCountB + ( i + 1)
									* 256, level.spriteCountC + z * 256);

					offUpper[i] += 12;
					texUpper[i] += 8;
				}
			}
		}

		// Kommandos zwischen den Höhenschichten
		level.rowCommands = new int[level.rowCount];
		level.rowCommands[0] = -2130706432;

		int base = level.findLowestOffset( 0);

		for ( int i = 1; i < level.rowCount; i++)
		{
			// Each later layer stores its offset relative to the lowest offset of layer 0.
			level.rowCommands[i] = 0x81000000 | level.findLowestOffset( i) - base;
		}

		level.rowCommands[level.rowCount - 1] = Integer.MIN_VALUE;

		System.gc();

		// Pfeile setzen
		int[] vertex = new int[3];

		for ( int i = 0; i < points.size(); i++)
		{
			Vector3D pos = (Vector3D)points.elementAt( i);

			vertex[0] = pos.x;
			vertex[1] = pos.y;
			vertex[2] = pos.z;

			placeArrow( vertex, (String)labels.elementAt( i));
		}

		points.removeAllElements();
		points.trimToSize();
		points = null;
		labels.removeAllElements();
		labels.trimToSize();
		labels = null;

		System.gc();
		System.gc();
		System.gc();

		gridTemp.removeAllElements();
		gridTemp.setSize( 0);

		System.gc();
	}


	/**
	 * Sucht die Wandfläche an der Pfeilposition und setzt deren Texturkoordinaten auf den Pfeil.
	 * 
	 * @param pos		Position des Pfeils
	 * @param dir		Richtung, eine von x+, x-, y+, y-, z- oder z+
	 */
	private void placeArrow( int[] pos, String dir)
	{
		// Integer division truncates toward zero, so a point up to 255 units below the origin
		// still gets index 0. For example, -10 / 256 = 0.
		int indexX = ( pos[0] - level.spriteCount) / 256;
		int indexY = ( pos[1] - level.spriteCountB) / 256;
		int indexZ = ( pos[2] - level.spriteCountC) / 256;

		if ( indexY < 0 || indexY >= level.rowCount)
		{
			System.out.println( "Invalid center point (y = " + indexY + ")");
			return;
		}

		int side = -1;
		int[] existance;
		int[] face = null;

		// liegt der Punkt auf einer X- oder einer Z-Gitterebene?
		if ( level.spriteCount + indexX * 256 == pos[0])
		side = 1;
		else
		if ( level.spriteCountC + indexZ * 256 == pos[2])
		side = 5;
		else
			System.out.println( "Quad for arrow not found");

		// auf die Zellecke runden
		pos[0] = level.spriteCount + indexX * 256;
		pos[1] = level.spriteCountB + indexY * 256;
		pos[2] = level.spriteCountC + indexZ * 256;

		int[] vert = new int[3];

		// For a Z-plane point, the group starting at cell indexZ is searched first, then the group
		// ending cell indexZ - 1.
		if ( indexZ < level.columnCount && side == 5)
		{
			vert[0] = pos[0];
			vert[1] = pos[1];
			vert[2] = pos[2];
			// The probe corner passes through the same jitterVertices adjustment that writeQuad
			// applies to stored corners, since findQuadCorner compares exact values.
			LevelMap.jitterVertices( vert, 0, 1);

			existance = findQuadCorner( vert, level.frontCells[indexY][indexZ],
					level.upperLeft[indexY][indexZ]);

			if ( existance != null)
			{
				side = 4;
				face = existance;
			}
		}

		if ( face == null && indexZ > 0 && side == 5)
		{
			// Face type 5 stores x + 256 as its first corner, so the probe must use that corner
			// for the comparison to match.
			vert[0] = pos[0] + 256;
			vert[1] = pos[1];
			vert[2] = pos[2];
			LevelMap.jitterVertices( vert, 0, 1);

			// The wall at the far end of the previous cell lives in that cell's group, so the
			// search moves to index indexZ - 1.
			indexZ--;

			existance = findQuadCorner( vert, level.backCells[indexY][indexZ],
					level.upperRight[indexY][indexZ]);

			if ( existance != null)
			{
				side = 5;
				face = existance;
			}
		}

		if ( face == null && indexX < level.layerCount && side == 1)
		{
			vert[0] = pos[0];
			vert[1] = pos[1];
			// Face type 0 stores z + 256 as its first corner.
			vert[2] = pos[2] + 256;
			LevelMap.jitterVertices( vert, 0, 1);

			existance = findQuadCorner( vert, level.topCells[indexX][indexY],
					level.leftCells[indexX][indexY]);

			if ( existance != null)
			{
				side = 0;
				face = existance;
			}
		}

		if ( face == null && indexX > 0 && side == 1)
		{
			vert[0] = pos[0];
			vert[1] = pos[1];
			vert[2] = pos[2];
			LevelMap.jitterVertices( vert, 0, 1);

			indexX--;

			existance = findQuadCorner( vert, level.bottomCells[indexX][indexY],
					level.rightCells[indexX][indexY]);

			if ( existance != null)
			{
				side = 1;
				face = existance;
			}
		}

		if ( face == null)
		{
			System.out.println( "ERROR - Couldn't find quad corner! (pos = ("
					+ pos[0] + ", " + pos[1] + ", " + pos[2] + ")");
			return;
		}

		// Texturbereich des Pfeils
		int[] index = null;

		switch ( side)
		{
			case 0:
				index = LevelMap.bandOffsets;
				break;

			case 1:
				index = LevelMap.sideFlags;
				break;

			case 4:
				index = LevelMap.bandOffsets;
				break;

			case 5:
				index = LevelMap.sideFlags;
				break;
		}

		// Drehung: 0=up, 1=right, 2=down, 3=left
		int direction = 0;

		switch ( side)
		{
			case 0:
			{
				if ( dir.equals( "y+"))
					direction = 0;

				if ( dir.equals( "z-"))
					direction = 1;

				if ( dir.equals( "y-"))
					direction = 2;

				if ( dir.equals( "z+"))
					direction = 3;
				break;
			}

			case 1:
			{
				if ( dir.equals( "y+"))
					direction = 0;

				if ( dir.equals( "z+"))
					direction = 1;

				if ( dir.equals( "y-"))
					direction = 2;

				if ( dir.equals( "z-"))
					direction = 3;
				break;
			}

			case 4:
			{
				if ( dir.equals( "y+"))
					direction = 0;

				if ( dir.equals( "x+"))
					direction = 1;

				if ( dir.equals( "y-"))
					direction = 2;

				if ( dir.equals( "x-"))
					direction = 3;
				break;
			}

			case 5:
			{
				if ( dir.equals( "y+"))
					direction = 0;

				if ( dir.equals( "x-"))
					direction = 1;

				if ( dir.equals( "y-"))
					direction = 2;

				if ( dir.equals( "x+"))
					direction = 3;
				break;
			}
		}

		// face[1] is the texture index returned by findQuadCorner, so only texture coordinates
		// change and the geometry stays as written.
		writeArrowIndices( face[1], index, direction);
	}


	/**
	 * Sucht eine Fläche, deren erster Eckpunkt mit dem übergebenen Punkt übereinstimmt.
	 * 
	 * @param out				gesuchter Punkt
	 * @param firstOffset		Offset des Kopfkommandos der Flächengruppe
	 * @param size				Anzahl der Flächen
	 * @return					am Index 0 der Koordinaten-Index, am Index 1 der Texturkoordinaten-Index, oder null
	 */
	private int[] findQuadCorner( int[] out, int firstOffset, int size)
	{
		int[] data = new int[2];

		// überspringe das Kopfkommando
		firstOffset++;

		for ( int v = firstOffset; v < firstOffset + size * 12; v += 12)
		{
			if ( level.layerMinA[v] == out[0]
					&& level.layerMinA[v + 1] == out[1]
					&& level.layerMinA[v + 2] == out[2])
			{
				data[0] = v;
				// Texture values of a group follow all of its 12-value coordinate blocks, 8 values
				// per face, so face k maps to firstOffset + size*12 + k*8. For example, size 3
				// with a match at v = firstOffset + 24 (k = 2) gives firstOffset + 36 + 16.
				data[1] = firstOffset + size * 12 + ( v - firstOffset)
						/ 12 * 8;

				return data;
			}
		}

		return null;
	}


	/**
	 * Schreibt die Texturkoordinaten eines Pfeils, um die Richtung gedreht.
	 * 
	 * @param dataStart		Index der Texturkoordinaten
	 * @param array			Texturbereich (u0, v0, u1, v1)
	 * @param direction		Richtung
	 */
	private void writeArrowIndices( int dataStart, int[] array, int direction)
	{
		int[] xs, ys, zs;

		xs = new int[3];
		xs[0] = array[0];
		xs[1] = ( array[0] + array[2]) / 2;
		xs[2] = array[2];

		zs = new int[3];
		zs[0] = array[1];
		zs[1] = ( array[1] + array[3]) / 2;
		zs[2] = array[3];

		ys = new int[4];
		ys[1] = 1;
		ys[2] = 2;
		ys[3] = 3;

		// die vier Eckpunkte werden je Richtungsschritt um eine Ecke verschoben
		level.layerMinA[dataStart + direction * 2 % 8] = xs[0];
		level.layerMinA[dataStart + ( direction * 2 + 1) % 8] = zs[2];

		level.layerMinA[dataStart + ( direction * 2 + 2) % 8] = xs[0];
		level.layerMinA[dataStart + ( direction * 2 + 3) % 8] = zs[0];

		level.layerMinA[dataStart + ( direction * 2 + 4) % 8] = xs[2];
		level.layerMinA[dataStart + ( direction * 2 + 5) % 8] = zs[0];

		level.layerMinA[dataStart + ( direction * 2 + 6) % 8] = xs[2];
		level.layerMinA[dataStart + ( direction * 2 + 7) % 8] = zs[2];
	}


	/**
	 * Schreibt eine Fläche mit Koordinaten und Texturkoordinaten.
	 * 
	 * @param dataStart		Ziel-Puffer
	 * @param vertexStart	Index der Koordinaten
	 * @param indexStart	Index der Texturkoordinaten
	 * @param facing		Ausrichtung der Fläche (0 bis 5)
	 * @param x				Anfang X
	 * @param y				Anfang Y
	 * @param z				Anfang Z
	 */
	private static void writeQuad( int[] dataStart, int vertexStart, int indexStart, int facing,
			int x, int y, int z)
	{
		int[] value = null;
		int subType = 0;
		boolean mirror = false;

		// Texturbereich wählen
		switch ( facing)
		{
			case 0:
			case 4:
				subType = LevelMap.pickWeighted( LevelMap.probWeights);
				value = LevelMap.sideTables[subType];
				mirror = LevelMap.usedFlags[subType];
				break;

			case 1:
			case 5:
				subType = LevelMap.pickWeighted( LevelMap.probWeightsB);
				value = LevelMap.regionRects[subType];
				mirror = LevelMap.usedFlagsB[subType];
				break;

			case 2:
				value = LevelMap.rangeLimits;
				mirror = true;
				break;

			case 3:
				value = LevelMap.maskTable;
				mirror = true;
				break;
		}

		// die vier Eckpunkte
		switch ( facing)
		{
			case 0:
			{
				dataStart[vertexStart] = x;
				dataStart[vertexStart + 1] = y;
				dataStart[vertexStart + 2] = z + 256;
				dataStart[vertexStart + 3] = x;
				dataStart[vertexStart + 4] = y + 256;
				dataStart[vertexStart + 5] = z + 256;
				dataStart[vertexStart + 6] = x;
				dataStart[vertexStart + 7] = y + 256;
				dataStart[vertexStart + 8] = z;
				dataStart[vertexStart + 9] = x;
				dataStart[vertexStart + 10] = y;
				dataStart[vertexStart + 11] = z;
				break;
			}

			case 1:
			{
				dataStart[vertexStart] = x;
				dataStart[vertexStart + 1] = y;
				dataStart[vertexStart + 2] = z;
				dataStart[vertexStart + 3] = x;
				dataStart[vertexStart + 4] = y + 256;
				dataStart[vertexStart + 5] = z;
				dataStart[vertexStart + 6] = x;
				dataStart[vertexStart + 7] = y + 256;
				dataStart[vertexStart + 8] = z + 256;
				dataStart[vertexStart + 9] = x;
				dataStart[vertexStart + 10] = y;
				dataStart[vertexStart + 11] = z + 256;
				break;
			}

			// Facings 2 and 3 are both horizontal quads at height y and share the same corner
			// order. Only their texture differs.
			case 2:
			case 3:
			{
				dataStart[vertexStart] = x;
				dataStart[vertexStart + 1] = y;
				dataStart[vertexStart + 2] = z;
				dataStart[vertexStart + 3] = x;
				dataStart[vertexStart + 4] = y;
				dataStart[vertexStart + 5] = z + 256;
				dataStart[vertexStart + 6] = x + 256;
				dataStart[vertexStart + 7] = y;
				dataStart[vertexStart + 8] = z + 256;
				dataStart[vertexStart + 9] = x + 256;
				dataStart[vertexStart + 10] = y;
				dataStart[vertexStart + 11] = z;
				break;
			}

			case 4:
			{
				dataStart[vertexStart] = x;
				dataStart[vertexStart + 1] = y;
				dataStart[vertexStart + 2] = z;
				dataStart[vertexStart + 3] = x;
				dataStart[vertexStart + 4] = y + 256;
				dataStart[vertexStart + 5] = z;
				dataStart[vertexStart + 6] = x + 256;
				dataStart[vertexStart + 7] = y + 256;
				dataStart[vertexStart + 8] = z;
				dataStart[vertexStart + 9] = x + 256;
				dataStart[vertexStart + 10] = y;
				dataStart[vertexStart + 11] = z;
				break;
			}

			case 5:
			{
				dataStart[vertexStart] = x + 256;
				dataStart[vertexStart + 1] = y;
				dataStart[vertexStart + 2] = z;
				dataStart[vertexStart + 3] = x + 256;
				dataStart[vertexStart + 4] = y + 256;
				dataStart[vertexStart + 5] = z;
				dataStart[vertexStart + 6] = x;
				dataStart[vertexStart + 7] = y + 256;
				dataStart[vertexStart + 8] = z;
				dataStart[vertexStart + 9] = x;
				dataStart[vertexStart + 10] = y;
				dataStart[vertexStart + 11] = z;
				break;
			}
		}

		// Texturkoordinaten der vier Ecken
		dataStart[indexStart + 0] = value[0];
		dataStart[indexStart + 1] = value[1];
		dataStart[indexStart + 2] = value[0];
		dataStart[indexStart + 3] = value[3];
		dataStart[indexStart + 4] = value[2];
		dataStart[indexStart + 5] = value[3];
		dataStart[indexStart + 6] = value[2];
		dataStart[indexStart + 7] = value[1];

		// Jitter is applied to the four corners only after all 12 coordinates are written.
		// Mirroring, when selected, comes after that.
		LevelMap.jitterVertices( dataStart, vertexStart, 4);

		if ( mirror)
			LevelMap.mutateCell( dataStart, vertexStart, indexStart, true, false);
	}


	// Sucht ein bereits gespeichertes Grid mit gleichem Inhalt, um dessen Render-Daten wiederzuverwenden
	private int findMatchingGrid( boolean[][] rendered, Vector gridTemp)
	{
		// The labeled continue skips to the next stored grid at the first differing cell. The
		// first full match wins.
		next_index:
		for ( int index = 0; index < gridTemp.size(); index++)
		{
			boolean[][] testRef = (boolean[][])gridTemp.elementAt( index);

			for ( int x = 0; x < level.layerCount; x++)
			{
				for ( int z = 0; z < level.columnCount; z++)
				{
					if ( testRef[x][z] != rendered[x][z])
						continue next_index;
				}
			}

			return index;
		}

		return -1;
	}


	/**
	 * Erzeugt die Bodenflächen aller gefüllten Zellen eines Grids.
	 * 
	 * @param rendered		Grid
	 * @param startX		X-Ursprung
	 * @param startZ		Z-Ursprung
	 * @return				Render-Daten
	 */
	private static RenderBuffers buildQuadMesh( boolean[][] rendered, int startX, int startZ)
	{
		RenderBuffers render = new RenderBuffers();

		// Anzahl der gefüllten Zellen
		int count = 0;
		for ( int x = rendered.length - 1; x >= 0; x--)
		{
			for ( int z = rendered[0].length - 1; z >= 0; z--)
			{
				if ( rendered[x][z])
					count++;
			}
		}

		render.count = count;

		// With 5 filled cells this gives 2 + 100 = 102 ints, and texture data starts at 2 + 60 =
		// 62.
		render.values = new int[2 + count * 20];

		render.values[0] = -33554431;
		render.values[1] = 0x4003000 | count << 16;

		// Koordinaten (12 je Fläche), danach Texturkoordinaten (8 je Fläche)
		int vertexIndex = 2;
		int texIndex = 2 + count * 12;

		int posX = startX;

		for ( int x = 0; x < rendered.length; x++)
		{
			// posZ starts one cell early because it is incremented before first use, so the first
			// cell sits at startZ.
			int posZ = startZ - 256;

			for ( int z = 0; z < rendered[0].length; z++)
			{
				posZ += 256;

				if ( rendered[x][z])
				{
					render.values[vertexIndex + 0 + 0] = posX;
					// All floor corners use y = 0.
					render.values[vertexIndex + 0 + 1] = 0;
					render.values[vertexIndex + 0 + 2] = posZ;
					render.values[texIndex + 0 + 0] = LevelMap.flagTable[0];
					render.values[texIndex + 0 + 1] = LevelMap.flagTable[1];

					render.values[vertexIndex + 3 + 0] = posX + 256;
					render.values[vertexIndex + 3 + 1] = 0;
					render.values[vertexIndex + 3 + 2] = posZ;
					render.values[texIndex + 2 + 0] = LevelMap.flagTable[2];
					render.values[texIndex + 2 + 1] = LevelMap.flagTable[1];

					render.values[vertexIndex + 6 + 0] = posX + 256;
					render.values[vertexIndex + 6 + 1] = 0;
					render.values[vertexIndex + 6 + 2] = posZ + 256;
					render.values[texIndex + 4 + 0] = LevelMap.flagTable[2];
					render.values[texIndex + 4 + 1] = LevelMap.flagTable[3];

					render.values[vertexIndex + 9 + 0] = posX;
					render.values[vertexIndex + 9 + 1] = 0;
					render.values[vertexIndex + 9 + 2] = posZ + 256;
					render.values[texIndex + 6 + 0] = LevelMap.flagTable[0];
					render.values[texIndex + 6 + 1] = LevelMap.flagTable[3];

					LevelMap.mutateCell( render.values, vertexIndex, texIndex, true, false);

					vertexIndex += 12;
					texIndex += 8;
				}
			}

			posX += 256;
		}

		return render;
	}

}
