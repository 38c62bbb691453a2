/*
 * Turns a level text resource into an ItemList for the game. parseLevel reads the file line by
 * line through readLine, lowercases each line, drops any // comment and trims it. It then gives
 * the line to parseKeyword, which opens or closes sections on a stack, or else to parseProperty,
 * which reads a value according to the innermost open section. Switches, beehives, honey jars,
 * jars, caterpillars and extra lives are first gathered into lists, each paired with the plateau
 * or elevator that was current when the object appeared. linkObjects then matches those owners
 * against the built level and gives each owner arrays of its objects.
 */
package com.sonyericsson.app.game3d.honeycave;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public final class LevelLoader {
    private InputStream stream;
    private StringBuffer lineBuffer = new StringBuffer();
    private String line;
    /**
     * Set after any line that is not a keyword or brace, blank lines included, and cleared after
     * every keyword or brace; a "{" pushes an anonymous section only while it is set.
     */
    boolean expectBrace;
    /**
     * Result of the last reader.read call: the number of characters read, or -1 once the stream is
     * at its end.
     */
    private int lastRead;
    private char[] charBuf = new char[1];
    private boolean lineEnd;
    private InputStreamReader reader;
    /**
     * Code of the innermost open section, copied from the top of blockStack after each keyword or
     * brace, and 0 when no section is open; parseProperty and closeBlock both switch on it.
     */
    private int blockType;
    /**
     * Counts the lines read during the current parse.
     */
    private int lineNumber;
    private ItemList level;
    /**
     * Stack of Integer section codes: 1 anonymous brace, 2 level, 3 block, 4 plateau, 7 elevator,
     * 8 switch, 9 honeyfall, 10 beehive, 11 honeyjar, 12 caterpillar, 13 jar.
     */
    private Vector blockStack;
    /**
     * Block being filled; plateaus and elevators are added to it when they close, and beehives
     * created inside it receive it.
     */
    private Zone currentBlock;
    /**
     * Plateau or elevator being filled; objects declared inside it record it as their owner.
     */
    private Entity currentObject;
    /**
     * switches, switchIds and switchOwners are used as parallel lists: entry k of each belongs to
     * the same switch, so each switch section needs exactly one id line.
     */
    private Vector switches = new Vector();
    private Vector switchIds = new Vector();
    private Vector switchOwners = new Vector();
    /**
     * Only the last block with a disableselevator line is kept, together with its id; linkObjects
     * resolves that id into a collider.
     */
    private Zone disabledBlock;
    private int disableId;
    /**
     * Each object list below is paired with an owner list filled at the same moment, so index k of
     * both refers to one object.
     */
    private Vector beehives = new Vector();
    private Vector beehiveOwners = new Vector();
    private Vector caterpillars = new Vector();
    private Vector caterpillarOwners = new Vector();
    private Vector honeyJars = new Vector();
    private Vector honeyJarOwners = new Vector();
    private Vector jars = new Vector();
    private Vector jarOwners = new Vector();
    private Vector extraLives = new Vector();
    private Vector extraLifeOwners = new Vector();
    /**
     * Scratch vectors reused by every vector-valued property line.
     */
    private Vector3D pointA = new Vector3D();
    private Vector3D pointB = new Vector3D();
    /**
     * Collision world passed to parseLevel and handed on to caterpillars, bee guards and bosses.
     */
    private CollisionWorld listener;
    /**
     * When set, readLine consumes and drops one character before reading a line, then clears this
     * flag.
     */
    private boolean peekPending;
    private HoneyCaveCanvas game;

    public LevelLoader(HoneyCaveCanvas game) {
        this.game = game;
    }

    public final ItemList loadLevel(int levelNo, CollisionWorld bush) {
        // The path uses a two-digit number: level 7 gives "/levels/level07.txt" and level 12 gives
        // "/levels/level12.txt".
        return this.parseLevel(new StringBuffer("/levels/level").append(levelNo < 10?"0":"").append(levelNo).append(".txt").toString(), bush);
    }

    private ItemList parseLevel(String fname, CollisionWorld bush) {
        this.listener = bush;
        // The previous level is cleared and released before a new one is built.
        if(this.level != null) {
            this.level.clear();
            this.level = null;
        }

        System.gc();
        this.level = new ItemList();
        // Every collection is recreated here because linkObjects and the end of this method null
        // them; without this a second load would call addElement on null lists.
        this.blockStack = new Vector();
        this.pointA = new Vector3D();
        this.pointB = new Vector3D();
        this.switches = new Vector();
        this.switchIds = new Vector();
        this.switchOwners = new Vector();
        this.beehives = new Vector();
        this.beehiveOwners = new Vector();
        this.caterpillars = new Vector();
        this.caterpillarOwners = new Vector();
        this.honeyJars = new Vector();
        this.honeyJarOwners = new Vector();
        this.jars = new Vector();
        this.jarOwners = new Vector();
        this.extraLives = new Vector();
        this.extraLifeOwners = new Vector();
        this.stream = this.getClass().getResourceAsStream(fname);
        // A reader still left from an earlier parse is closed before the new one is made.
        if(this.reader != null) {
            try {
                this.reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.reader = new InputStreamReader(this.stream);
        this.blockType = 0;
        this.lineNumber = 0;

        this.expectBrace = false;
        while(this.readLine()) {
            ++this.lineNumber;
            // Lowercasing comes before the comment strip and trim, so keywords and property names
            // match in any case; trim also drops a trailing carriage return left by CRLF line
            // ends.
            this.line = this.line.toLowerCase();
            this.line = stripComment(this.line);
            this.line = this.line.trim();
            // A line that is not a keyword or brace is read as a property of the innermost
            // section; a line that no section accepts is ignored.
            if(!this.parseKeyword(this.line)) {
                this.parseProperty(this.line);
            }
        }

        try {
            this.reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.reader = null;
        System.gc();
        // Linking waits until the whole file is read, so every block has been added to the level
        // before it is built and its quads are matched.
        this.linkObjects();
        // Parse-only scratch state is dropped; pointA and pointB are recreated by the next
        // parseLevel.
        this.blockStack.removeAllElements();
        this.blockStack.trimToSize();
        this.blockStack = null;
        this.pointA = null;
        this.pointB = null;
        System.gc();
        return this.level;
    }

    // Attaches the objects collected while parsing to the plateaus that own them.
    private void linkObjects() {
        // The level is built first; the loops below then walk every item and each of its quads.
        this.level.build();

        int i;
        int q;
        // Each object kind is attached in its own pass: for each quad, count the objects whose
        // owner is that exact quad (compared by reference), allocate an array of that size and
        // fill it walking the lists backwards, so array order is the reverse of file order, e.g.
        // switches A, B, C on one plateau end up as C, B, A. Objects whose owner matches no quad
        // are never attached.
        for(i = this.level.items.length - 1; i >= 0; --i) {
            for(q = this.level.items[i].quads.length - 1; q >= 0; --q) {
                int n = 0;

                int sw;
                int sws;
                for(sws = this.switchOwners.size() - 1; sws >= 0; --sws) {
                    if(this.switchOwners.elementAt(sws) == this.level.items[i].quads[q]) {
                        ++n;
                        ((Switch)this.switches.elementAt(sws)).kind = this.level.items[i].axis;
                        ((Switch)this.switches.elementAt(sws)).control = this.level.findCollider(((Integer)this.switchIds.elementAt(sws)).intValue());
                        this.level.findCollider(((Integer)this.switchIds.elementAt(sws)).intValue()).stage = (Switch)this.switches.elementAt(sws);
                    }
                }

                if(n > 0) {
                    this.level.items[i].quads[q].hasSwitches = true;
                    this.level.items[i].quads[q].switches = new Switch[n];
                    sws = 0;

                    for(sw = this.switchOwners.size() - 1; sw >= 0; --sw) {
                        if(this.switchOwners.elementAt(sw) == this.level.items[i].quads[q]) {
                            this.level.items[i].quads[q].switches[sws++] = (Switch)this.switches.elementAt(sw);
                        }
                    }
                }
            }
        }

        // The lists are emptied and nulled once attached, so this method relies on parseLevel
        // recreating them before each run.
        this.switchOwners.removeAllElements();
        this.switchOwners.trimToSize();
        this.switchOwners = null;
        this.switchIds.removeAllElements();
        this.switchIds.trimToSize();
        this.switchIds = null;
        this.switches.removeAllElements();
        this.switches.trimToSize();
        this.switches = null;
        // Runs after the switches are linked; the block recorded by a disableselevator line gets
        // the collider with that id as its pickedObject.
        if(this.disabledBlock != null) {
            this.disabledBlock.pickedObject = this.level.findCollider(this.disableId);
        }

        // Beehives go into the owning quad's crystals array.
        for(i = this.level.items.length - 1; i >= 0; --i) {
            for(q = this.level.items[i].quads.length - 1; q >= 0; --q) {
                int n1 = 0;

                int sw1;
                int hv1;
                for(hv1 = this.beehiveOwners.size() - 1; hv1 >= 0; --hv1) {
                    if(this.beehiveOwners.elementAt(hv1) == this.level.items[i].quads[q]) {
                        ++n1;
                    }
                }

                if(n1 > 0) {
                    this.level.items[i].quads[q].hasCrystals = true;
                    this.level.items[i].quads[q].crystals = new Beehive[n1];
                    hv1 = 0;

                    for(sw1 = this.beehiveOwners.size() - 1; sw1 >= 0; --sw1) {
                        if(this.beehiveOwners.elementAt(sw1) == this.level.items[i].quads[q]) {
                            this.level.items[i].quads[q].crystals[hv1++] = (Beehive)this.beehives.elementAt(sw1);
                        }
                    }
                }
            }
        }

        this.beehiveOwners.removeAllElements();
        this.beehiveOwners.trimToSize();
        this.beehiveOwners = null;
        this.beehives.removeAllElements();
        this.beehives.trimToSize();
        this.beehives = null;

        // Honey jars become the owning quad's cells.
        for(i = this.level.items.length - 1; i >= 0; --i) {
            for(q = this.level.items[i].quads.length - 1; q >= 0; --q) {
                int n2 = 0;

                int hj1;
                int hv2;
                for(hj1 = this.honeyJarOwners.size() - 1; hj1 >= 0; --hj1) {
                    if(this.honeyJarOwners.elementAt(hj1) == this.level.items[i].quads[q]) {
                        ++n2;
                    }
                }

                if(n2 > 0) {
                    this.level.items[i].quads[q].hasCells = true;
                    this.level.items[i].quads[q].cells = new BonusJar[n2];
                    hj1 = 0;

                    for(hv2 = this.honeyJarOwners.size() - 1; hv2 >= 0; --hv2) {
                        if(this.honeyJarOwners.elementAt(hv2) == this.level.items[i].quads[q]) {
                            this.level.items[i].quads[q].cells[hj1++] = (BonusJar)this.honeyJars.elementAt(hv2);
                        }
                    }
                }
            }
        }

        this.honeyJarOwners.removeAllElements();
        this.honeyJarOwners.trimToSize();
        this.honeyJarOwners = null;
        this.honeyJars.removeAllElements();
        this.honeyJars.trimToSize();
        this.honeyJars = null;

        // Jars become the owning quad's ledges.
        for(i = this.level.items.length - 1; i >= 0; --i) {
            for(q = this.level.items[i].quads.length - 1; q >= 0; --q) {
                int n3 = 0;

                int jo;
                int hj2;
                for(hj2 = this.jarOwners.size() - 1; hj2 >= 0; --hj2) {
                    if(this.jarOwners.elementAt(hj2) == this.level.items[i].quads[q]) {
                        ++n3;
                    }
                }

                if(n3 > 0) {
                    this.level.items[i].quads[q].hasLedges = true;
                    this.level.items[i].quads[q].ledges = new JarItem[n3];
                    hj2 = 0;

                    for(jo = this.jarOwners.size() - 1; jo >= 0; --jo) {
                        if(this.jarOwners.elementAt(jo) == this.level.items[i].quads[q]) {
                            this.level.items[i].quads[q].ledges[hj2++] = (JarItem)this.jars.elementAt(jo);
                        }
                    }
                }
            }
        }

        this.jarOwners.removeAllElements();
        this.jarOwners.trimToSize();
        this.jarOwners = null;
        this.jars.removeAllElements();
        this.jars.trimToSize();
        this.jars = null;

        // Extra lives, declared as plateau or elevator properties rather than sections, fill the
        // owning quad's extraLives.
        for(i = this.level.items.length - 1; i >= 0; --i) {
            for(q = this.level.items[i].quads.length - 1; q >= 0; --q) {
                int n4 = 0;

                int el1;
                int jo1;
                for(jo1 = this.extraLifeOwners.size() - 1; jo1 >= 0; --jo1) {
                    if(this.extraLifeOwners.elementAt(jo1) == this.level.items[i].quads[q]) {
                        ++n4;
                    }
                }

                if(n4 > 0) {
                    this.level.items[i].quads[q].hasExtraLives = true;
                    this.level.items[i].quads[q].extraLives = new ExtraLife[n4];
                    jo1 = 0;

                    for(el1 = this.extraLifeOwners.size() - 1; el1 >= 0; --el1) {
                        if(this.extraLifeOwners.elementAt(el1) == this.level.items[i].quads[q]) {
                            this.level.items[i].quads[q].extraLives[jo1++] = (ExtraLife)this.extraLives.elementAt(el1);
                        }
                    }
                }
            }
        }

        this.extraLifeOwners.removeAllElements();
        this.extraLifeOwners.trimToSize();
        this.extraLifeOwners = null;
        this.extraLives.removeAllElements();
        this.extraLives.trimToSize();
        this.extraLives = null;

        // Caterpillars go into the owning quad's caterpillars array.
        for(i = this.level.items.length - 1; i >= 0; --i) {
            for(q = this.level.items[i].quads.length - 1; q >= 0; --q) {
                int n5 = 0;

                int ca1;
                int el2;
                for(el2 = this.caterpillarOwners.size() - 1; el2 >= 0; --el2) {
                    if(this.caterpillarOwners.elementAt(el2) == this.level.items[i].quads[q]) {
                        ++n5;
                    }
                }

                if(n5 > 0) {
                    this.level.items[i].quads[q].hasCaterpillars = true;
                    this.level.items[i].quads[q].caterpillars = new Caterpillar[n5];
                    el2 = 0;

                    for(ca1 = this.caterpillarOwners.size() - 1; ca1 >= 0; --ca1) {
                        if(this.caterpillarOwners.elementAt(ca1) == this.level.items[i].quads[q]) {
                            this.level.items[i].quads[q].caterpillars[el2++] = (Caterpillar)this.caterpillars.elementAt(ca1);
                        }
                    }

                    // Routes are set only after the caterpillars array is complete, and only on
                    // quads that have caterpillars.
                    this.level.items[i].quads[q].setCaterpillarRoutes();
                }
            }
        }

        this.caterpillarOwners.removeAllElements();
        this.caterpillarOwners.trimToSize();
        this.caterpillarOwners = null;
        this.caterpillars.removeAllElements();
        this.caterpillars.trimToSize();
        this.caterpillars = null;
    }

    // Handles section keywords and braces; the innermost open section decides how property lines are read.
    private boolean parseKeyword(String line) {
        // A keyword pushes its section code and, for block, plateau, elevator and the object
        // kinds, creates the object at once; object kinds record the current plateau or elevator
        // as owner at this moment.
        if(line.equals("level")) {
            this.blockStack.addElement(new Integer(2));
        } else if(line.equals("block")) {
            this.blockStack.addElement(new Integer(3));
            this.currentBlock = new Zone();
        } else if(line.equals("plateau")) {
            this.blockStack.addElement(new Integer(4));
            this.currentObject = new Entity();
        } else if(line.equals("elevator")) {
            this.blockStack.addElement(new Integer(7));
            this.currentObject = new MovingPlateau();
        } else if(line.equals("switch")) {
            this.blockStack.addElement(new Integer(8));
            this.switches.addElement(new Switch(game));
            this.switchOwners.addElement(this.currentObject);
        } else if(line.equals("honeyfall")) {
            this.blockStack.addElement(new Integer(9));
        } else if(line.equals("beehive")) {
            this.blockStack.addElement(new Integer(10));
            // Beehives also receive the enclosing block.
            this.beehives.addElement(new Beehive(game, this.currentBlock));
            this.beehiveOwners.addElement(this.currentObject);
        } else if(line.equals("honeyjar")) {
            this.blockStack.addElement(new Integer(11));
            this.honeyJars.addElement(new BonusJar(game));
            this.honeyJarOwners.addElement(this.currentObject);
        } else if(line.equals("jar")) {
            this.blockStack.addElement(new Integer(13));
            this.jars.addElement(new JarItem(game));
            this.jarOwners.addElement(this.currentObject);
        } else if(line.equals("caterpillar")) {
            this.blockStack.addElement(new Integer(12));
            this.caterpillars.addElement(new Caterpillar(this.listener));
            this.caterpillarOwners.addElement(this.currentObject);
        } else if(line.equals("{")) {
            if(this.expectBrace) {
                this.blockStack.addElement(new Integer(1));
            }
        } else {
            // Any other line means a following brace opens an anonymous section, and the line
            // itself is passed on as a property.
            if(!line.equals("}")) {
                this.expectBrace = true;
                return false;
            }

            // A closing brace with nothing open pops nothing and only leaves blockType at 0.
            if(this.blockStack.size() > 0) {
                this.closeBlock();
            }
        }

        // blockType mirrors the top of the stack after every keyword or brace, which closeBlock
        // relies on to know what it is closing.
        this.expectBrace = false;
        int top;
        if(this.blockStack.size() > 0) {
            top = ((Integer)this.blockStack.lastElement()).intValue();
        } else {
            top = 0;
        }

        this.blockType = top;
        return true;
    }

    private void closeBlock() {
        // Only blocks, plateaus and elevators are committed on close: the block goes to the level,
        // a plateau becomes a quad of the current block, and an elevator becomes a moving object
        // of it. Other sections are just popped, because their objects are already in the lists.
        switch(this.blockType) {
        case 3:
            this.level.add(this.currentBlock);
            this.currentBlock = null;
            break;
        case 4:
            this.currentBlock.addQuad(this.currentObject);
            this.currentObject = null;
            break;
        case 7:
            this.currentBlock.addObject((MovingPlateau)this.currentObject);
            this.currentObject = null;
            break;
        default:
            break;
        }

        this.blockStack.removeElementAt(this.blockStack.size() - 1);
    }

    private boolean parseProperty(String line) {
        Vector3D pos;
        // Which properties are accepted depends on the innermost section; a known name in the
        // wrong section falls through to false.
        switch(this.blockType) {
        case 2:
            if(line.startsWith("player")) {
                parseVector(line.substring(line.indexOf("(")), this.pointA);
                this.level.setSize(this.pointA.x, this.pointA.y, this.pointA.z);
                return true;
            }

            if(line.startsWith("bonustime")) {
                // Numbers are read from after the first space: "bonustime 120" gives 120. A line
                // with no space makes substring throw, and a value that is not a number makes
                // parseInt throw.
                this.level.scanStart = Integer.parseInt(line.substring(line.indexOf(" ")).trim());
                return true;
            }

            if(line.startsWith("maxflybees")) {
                this.level.gridX = Integer.parseInt(line.substring(line.indexOf(" ")).trim());
                return true;
            }
            break;
        case 3:
            if(line.startsWith("camerazone")) {
                // camerazone takes two vectors, e.g. "camerazone (0,0,0) (100,50,100)", which
                // become the block's CameraZone.
                parseVectorPair(line.substring(line.indexOf("(")), this.pointA, this.pointB);
                CameraZone zone = new CameraZone(this.pointA, this.pointB);
                this.currentBlock.bounds = zone;
                return true;
            }

            // The block is marked dirty and remembered, so linkObjects can give it the collider
            // with this id.
            if(line.startsWith("disableselevator")) {
                this.disabledBlock = this.currentBlock;
                this.currentBlock.dirty = true;
                this.disableId = Integer.parseInt(line.substring(line.indexOf(" ")).trim());
                return true;
            }
            break;
        case 4:
        case 7:
            if(line.startsWith("min_max")) {
                parseVectorPair(line.substring(line.indexOf("(")), this.pointA, this.pointB);
                this.currentObject.setBounds(this.pointA, this.pointB);
                // For an elevator, the box centre, computed by integer division, becomes a
                // waypoint: min (0,0,0) and max (100,51,-20) give (50,25,-10).
                if(this.blockType == 7) {
                    this.pointA.x = (this.pointA.x + this.pointB.x) / 2;
                    this.pointA.y = (this.pointA.y + this.pointB.y) / 2;
                    this.pointA.z = (this.pointA.z + this.pointB.z) / 2;
                    ((MovingPlateau)this.currentObject).addWaypoint(this.pointA);
                }

                return true;
            }

            if(line.startsWith("beeguard")) {
                this.currentObject.setHoneyCap(new BeeGuard(this.listener));
                return true;
            }

            // pos and id cast the current object to MovingPlateau, so they belong in an elevator
            // section; each pos line adds another waypoint.
            if(line.startsWith("pos")) {
                parseVector(line.substring(line.indexOf("(")), this.pointA);
                ((MovingPlateau)this.currentObject).addWaypoint(this.pointA);
                return true;
            }

            if(line.startsWith("id")) {
                ((MovingPlateau)this.currentObject).index = Integer.parseInt(line.substring(line.indexOf(" ")).trim());
                return true;
            }

            // Each boss line stores the new boss in a static field of HoneyCaveCanvas and loads
            // that boss's assets right away.
            if(line.startsWith("beeboss1")) {
                parseVector(line.substring(line.indexOf("(")), this.pointA);
                HoneyCaveCanvas.firstBoss = new Boss1Enemy(this.pointA, this.listener);
                Boss1Enemy.loadAssets();
                return true;
            }

            if(line.startsWith("beeboss2")) {
                parseVector(line.substring(line.indexOf("(")), this.pointA);
                HoneyCaveCanvas.secondBoss = new Boss2(this.pointA, this.listener);
                Boss2.loadAssets();
                return true;
            }

            if(line.startsWith("beeboss3")) {
                parseVector(line.substring(line.indexOf("(")), this.pointA);
                HoneyCaveCanvas.thirdBoss = new BossEnemy(this.pointA, this.listener);
                BossEnemy.loadAssets();
                return true;
            }

            if(line.startsWith("beeboss4")) {
                parseVector(line.substring(line.indexOf("(")), this.pointA);
                HoneyCaveCanvas.finalBoss = new Boss4Enemy(this.pointA, this.listener);
                Boss4Enemy.loadAssets();
                return true;
            }

            // Extra lives are properties, not sections: each line creates one at its position and
            // records the current plateau or elevator as its owner.
            if(line.startsWith("extralife")) {
                this.extraLives.addElement(new ExtraLife(this.game));
                parseVector(line.substring(line.indexOf("(")), ((ExtraLife)this.extraLives.lastElement()).position);
                ((ExtraLife)this.extraLives.lastElement()).setPosition(((ExtraLife)this.extraLives.lastElement()).position);
                this.extraLifeOwners.addElement(this.currentObject);
                return true;
            }
            break;
        case 8:
            if(line.startsWith("pos")) {
                parseVector(line.substring(line.indexOf("(")), ((Switch)this.switches.lastElement()).position);
                pos = ((Switch)this.switches.lastElement()).position;
                // The y from the file is replaced by the owner's top (maxY); only x and z come
                // from the line.
                pos.y = ((Entity)this.switchOwners.lastElement()).maxY;
                return true;
            }

            if(line.startsWith("id")) {
                // Ids are appended in order, and linkObjects reads id k for switch k.
                this.switchIds.addElement(new Integer(Integer.parseInt(line.substring(line.indexOf(" ")).trim())));
                return true;
            }
            break;
        case 9:
            // A honeyfall section creates nothing itself; its pos starts the honey fall on the
            // enclosing plateau or elevator.
            if(line.startsWith("pos")) {
                parseVector(line.substring(line.indexOf("(")), this.pointA);
                this.currentObject.startHoneyFall(this.pointA.x, this.pointA.y, this.pointA.z);
                return true;
            }
            break;
        case 10:
            if(line.startsWith("pos")) {
                parseVector(line.substring(line.indexOf("(")), ((Beehive)this.beehives.lastElement()).position);
                pos = ((Beehive)this.beehives.lastElement()).position;
                // As with switches, the beehive sits on its owner's top (maxY), whatever y the
                // file gives.
                pos.y = ((Entity)this.beehiveOwners.lastElement()).maxY;
                ((Beehive)this.beehives.lastElement()).setPosition(((Beehive)this.beehives.lastElement()).position);
                return true;
            }
            break;
        case 11:
            if(line.startsWith("pos")) {
                // Honey jars and jars keep all three coordinates from the file.
                parseVector(line.substring(line.indexOf("(")), ((BonusJar)this.honeyJars.lastElement()).position);
                ((BonusJar)this.honeyJars.lastElement()).setPosition(((BonusJar)this.honeyJars.lastElement()).position);
                return true;
            }
            break;
        case 12:
            if(line.startsWith("pos")) {
                // A fresh vector is parsed here because the caterpillar keeps x, y and z in an
                // array; y again comes from the owner's maxY.
                pos = new Vector3D();
                parseVector(line.substring(line.indexOf("(")), pos);
                ((Caterpillar)this.caterpillars.lastElement()).position[0] = pos.x;
                ((Caterpillar)this.caterpillars.lastElement()).position[1] = ((Entity)this.caterpillarOwners.lastElement()).maxY;
                ((Caterpillar)this.caterpillars.lastElement()).position[2] = pos.z;
                return true;
            }
            break;
        case 13:
            if(line.startsWith("pos")) {
                parseVector(line.substring(line.indexOf("(")), ((JarItem)this.jars.lastElement()).position);
                ((JarItem)this.jars.lastElement()).setPosition(((JarItem)this.jars.lastElement()).position);
                return true;
            }
        }

        return false;
    }

    // Parses "(x,y,z)" into the given vector.
    private static void parseVector(String val, Vector3D v) {
        // Worked example: "(10,-5,30)" gives x from between the first character and the first
        // comma (10), y from between the next two commas (-5) and z from before ")" (30). The
        // first character is skipped unread, text after ")" is ignored, and spaces inside make
        // parseInt throw.
        v.x = Integer.parseInt(val.substring(1, val.indexOf(",")));
        val = val.substring(val.indexOf(",") + 1);
        v.y = Integer.parseInt(val.substring(0, val.indexOf(",")));
        val = val.substring(val.indexOf(",") + 1);
        val = val.substring(0, val.indexOf(")"));
        v.z = Integer.parseInt(val);
    }

    private void parseVectorPair(String val, Vector3D a, Vector3D b) {
        parseVector(val, a);
        // The second vector starts after the first ")"; only whitespace may separate the two,
        // because parseVector skips the first character as the opening bracket.
        val = val.substring(val.indexOf(")") + 1);
        val = val.trim();
        parseVector(val, b);
    }

    private static String stripComment(String line) {
        // Everything from the first "//" is dropped, so a "//" inside a value also cuts the line.
        return line.indexOf("//") == -1?line:line.substring(0, line.indexOf("//"));
    }

    // Reads the next line one character at a time; returns false once the stream is exhausted.
    private boolean readLine() {
        // The buffer is emptied and lastRead reset to 0, so the loop below runs even when the
        // previous call ended on -1.
        this.lineBuffer.delete(0, this.lineBuffer.length());
        this.lastRead = 0;
        this.lineEnd = false;
        if(this.peekPending) {
            try {
                this.lastRead = this.reader.read(this.charBuf, 0, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            this.peekPending = false;
        }

        // Characters are appended until a newline (code 10) or the end of the stream; the newline
        // itself is not kept, and a carriage return before it stays until the trim in parseLevel.
        while(this.lastRead != -1 && !this.lineEnd) {
            this.lastRead = 0;

            try {
                this.lastRead = this.reader.read(this.charBuf, 0, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(this.charBuf[0] == 10 || this.lastRead == -1) {
                this.lineEnd = true;
            } else {
                this.lineBuffer.append(this.charBuf[0]);
            }
        }

        this.line = unescapeNewlines(this.lineBuffer.toString());
        // An empty line still returns true with an empty string. False comes only when the stream
        // ended before any character of this line was read, so a last line without a trailing
        // newline is still returned.
        if(this.lastRead == -1 && this.lineBuffer.length() <= 0) {
            return false;
        } else {
            return true;
        }
    }

    private static String unescapeNewlines(String text) {
        // Each backslash followed by n is replaced with a newline character, scanning again from
        // the start until none remain; this runs before parseLevel lowercases, so a backslash
        // before a capital N is left alone.
        while(text.indexOf("\\n") != -1) {
            text = new StringBuffer(String.valueOf(text.substring(0, text.indexOf("\\n")))).append('\n').append(text.substring(text.indexOf("\\n") + 2)).toString();
        }

        return text;
    }
}
