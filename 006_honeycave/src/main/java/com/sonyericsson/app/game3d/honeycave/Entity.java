/*
 * Builds and draws one rectangular block of the level: a top surface at maxY and four side faces
 * that drop to floorY, both cut into tiles of at most 500 units per axis. The objects placed on it
 * (honey cap, switches, crystals, ledges, cells, extra lives, caterpillars, honey fall) are routed
 * along its longer axis, drawn with it and saved with it. Callers set the bounds and attach
 * objects first, then call finishLayout to build the meshes. renderAt is called each frame, after
 * that frame's children have been added with addChild. save and load write and read the object
 * state as one sequence of sections in a fixed order.
 */
package com.sonyericsson.app.game3d.honeycave;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Entity {
    /**
     * Bounds start as inverted sentinels (min at MAX_VALUE, max at MIN_VALUE) until setBounds
     * replaces them; the mesh and routes read these fields directly.
     */
    public int minX = java.lang.Integer.MAX_VALUE;
    public int minY = java.lang.Integer.MAX_VALUE;
    /**
     * Set by buildMesh to 64 units below minY; the side faces reach down to this height.
     */
    public int floorY = java.lang.Integer.MAX_VALUE;
    public int minZ = java.lang.Integer.MAX_VALUE;
    public int maxX = java.lang.Integer.MIN_VALUE;
    public int maxY = java.lang.Integer.MIN_VALUE;
    /**
     * Highest point of the block: maxY, or the honey fall's maxY if that is higher; finishLayout
     * sets it.
     */
    public int topY;
    public int maxZ = java.lang.Integer.MIN_VALUE;

    public boolean hasHoneyCap = false;
    /**
     * Read only when hasHoneyCap is true; setHoneyCap sets both together.
     */
    public BeeGuard honeyCap;

    public boolean hasSwitches = false;
    public boolean hasCrystals = false;
    public boolean hasLedges = false;
    public boolean hasCells = false;
    public boolean hasExtraLives = false;
    public boolean hasCaterpillars = false;

    /**
     * Each array is read only when its matching has flag is set, in renderAt and save; load checks
     * the arrays for null instead.
     */
    public Switch[] switches;
    public Beehive[] crystals;
    public JarItem[] ledges;
    public BonusJar[] cells;
    public ExtraLife[] extraLives;
    public Caterpillar[] caterpillars;

    public boolean hasHoneyFall = false;
    /**
     * At most one per block; created by startHoneyFall and configured from the bounds by
     * triggerHoneyFall.
     */
    public Fence honeyFall = null;

    /**
     * Shared by every Entity and passed to renderPrimitives for the top surface.
     */
    public static Texture wallTexture = null;
    int wallRenderFlags;
    int wallPrimitiveCount;
    /**
     * Four corners of x, y, z per quad (12 ints) in wallVertices, and four u, v pairs per quad (8
     * ints) in wallTexCoords.
     */
    int[] wallVertices;
    int[] wallIndices;
    int[] wallTexCoords;
    int[] wallTexIndices;

    /**
     * Shared by every Entity and used for all four side faces.
     */
    public static Texture bodyTexture = null;
    int bodyRenderFlags;
    int bodyPrimitiveCount;
    int[] bodyVertices;
    int[] bodyIndices;
    int[] bodyTexCoords;
    int[] bodyTexIndices;

    /**
     * Holds only the current frame's extra draws: renderAt empties it and sets it to null when it
     * finishes.
     */
    private Vector children = null;

    public Entity() {
        topY = java.lang.Integer.MIN_VALUE;

    }

    /**
     * Copies the two corners as given, with no reordering, so v3d should be the low corner; the
     * mesh builders swap reversed pairs, but the routes and floorY use the fields as they are.
     */
    public final void setBounds(Vector3D v3d, Vector3D v3d1) {
        minX = v3d.x;
        minY = v3d.y;
        minZ = v3d.z;
        maxX = v3d1.x;
        maxY = v3d1.y;
        maxZ = v3d1.z;
    }

    public final void setHoneyCap(BeeGuard cap) {
        hasHoneyCap = true;
        honeyCap = cap;
    }

    /**
     * Children are dropped at the end of each renderAt, so they have to be added again before
     * every frame.
     */
    public final void addChild(RenderWrapper child) {
        if (children == null)
            children = new Vector();
        children.addElement(child);
    }

    /**
     * A second call leaves the first honey fall in place and only prints a message.
     */
    public final void startHoneyFall(int honeyfallX, int honeyfallY, int horizontalSpeedType) {
        if (!hasHoneyFall) {
            hasHoneyFall = true;
            honeyFall = new Fence(honeyfallX, honeyfallY, horizontalSpeedType);
        } else {
            System.out.println("Already has a honey fall!!!");
        }
    }

    /**
     * Passes the current bounds, except minY, to the honey fall; it does nothing if no honey fall
     * was started.
     */
    public final void triggerHoneyFall(int heightFallSpeedType) {
        if (!hasHoneyFall)
            return;

        honeyFall.setup(minX, minZ, maxX, maxY, maxZ, heightFallSpeedType);
    }

    /**
     * Must run after setBounds, setHoneyCap and startHoneyFall, because buildMesh, the cap route
     * and topY all read their results.
     */
    public final void finishLayout() { // end layout process
        buildMesh();

        if (hasHoneyCap) {
            // The route runs along the longer horizontal axis through the centre of the other
            // axis, at height maxY. Example: x 0..2000 and z 0..500 give a route from x 0 to 2000
            // at z 250. Equal extents take the z branch.
            if (java.lang.Math.abs(maxX - minX) > java.lang.Math.abs(maxZ - minZ)) {
                honeyCap.setRoute(minX, maxX, (maxZ + minZ) / 2, (maxZ + minZ) / 2, maxY);
            } else {
                honeyCap.setRoute((maxX + minX) / 2, (maxX + minX) / 2, minZ, maxZ, maxY);
            }
        }

        // topY is derived from the honey fall's maxY as it stands now, so the honey fall must
        // already exist.
        topY = maxY;
        if (hasHoneyFall)
            topY = java.lang.Math.max(topY, honeyFall.maxY);

    }

    /**
     * Spawns every caterpillar on the same centre-line route rule that finishLayout uses for the
     * honey cap.
     */
    public final void setCaterpillarRoutes() {
        if (hasCaterpillars) {
            if (java.lang.Math.abs(maxX - minX) > java.lang.Math.abs(maxZ - minZ)) {
                for (int i = caterpillars.length - 1; i >= 0; i--)
                    caterpillars[i].spawn(minX, maxX, (maxZ + minZ) / 2, (maxZ + minZ) / 2, maxY);
            } else {
                for (int i = caterpillars.length - 1; i >= 0; i--)
                    caterpillars[i].spawn((maxX + minX) / 2, (maxX + minX) / 2, minZ, maxZ, maxY);
            }
        }
    }

    /**
     * Fills the top-surface and side-face arrays from the current bounds; the array sizes come
     * from the same segmentCount values the builders use, so each builder fills its arrays
     * exactly.
     */
    private void buildMesh() {
        floorY = minY - 64;

        wallRenderFlags = 67121152; // textured quads
        // One quad per grid cell. Example: 1200 by 500 gives 3 * 1 = 3 quads, 36 vertex ints and
        // 24 texture ints.
        wallPrimitiveCount = segmentCount(minX, maxX) * segmentCount(minZ, maxZ);
        wallVertices = new int[wallPrimitiveCount * 12];
        // Empty arrays are passed as the index and texture-index arguments.
        wallIndices = new int[0];
        wallTexCoords = new int[wallPrimitiveCount * 8];

        buildWallQuads(minX, maxX, minZ, maxZ);

        wallTexIndices = new int[0];

        bodyRenderFlags = 67121168;
        // Each side is a single strip of quads along one axis. Example: 1200 by 500 gives 2*3 +
        // 2*1 = 8 quads.
        bodyPrimitiveCount = 2 * segmentCount(minX, maxX) + 2 * segmentCount(minZ, maxZ);
        bodyVertices = new int[bodyPrimitiveCount * 12];
        bodyTexCoords = new int[bodyPrimitiveCount * 8];

        int vp = 0;
        int vpc = 0;

        // vp and vpc move forward by each strip's quad count times 12 and 8, so the four strips
        // sit back to back in the shared arrays.
        int numVerts = buildBodyQuads(minX, maxX, minZ, minZ, vp, vpc); // side at min z
        vp += numVerts * 12;
        vpc += numVerts * 8;
        numVerts = buildBodyQuads(minX, maxX, maxZ, maxZ, vp, vpc); // side at max z
        vp += numVerts * 12;
        vpc += numVerts * 8;
        numVerts = buildBodyQuads(minX, minX, minZ, maxZ, vp, vpc); // side at min x
        vp += numVerts * 12;
        vpc += numVerts * 8;
        buildBodyQuads(maxX, maxX, minZ, maxZ, vp, vpc); // side at max x
        bodyIndices = new int[0];
        bodyTexIndices = new int[0];
    }

    /**
     * Tiles the top face in a grid with steps of at most 500, at height maxY, in x-major order,
     * and returns the quad count.
     */
    private int buildWallQuads(int x1, int x2, int z1, int z2) {
        if (x1 > x2) {
            int temp = x2;
            x2 = x1;
            x1 = temp;
        }

        if (z1 > z2) {
            int temp = z2;
            z2 = z1;
            z1 = temp;
        }

        int xs = segmentCount(x1, x2);
        int zs = segmentCount(z1, z2);
        int num = xs * zs;
        int i = -1;
        // Tile edges are clamped to the far bound. Example: x 0..1200 gives x spans 0-500,
        // 500-1000 and 1000-1200.
        for (int xc = 0; xc < xs; xc++) {

            for (int zc = 0; zc < zs; zc++) {
                i++;
                int xStart = java.lang.Math.min((x1 + (500 * xc)), x2);
                int xEnd = java.lang.Math.min((x1 + (500 * (xc + 1))), x2);
                int zStart = java.lang.Math.min((z1 + (500 * zc)), z2);
                int zEnd = java.lang.Math.min((z1 + (500 * (zc + 1))), z2);

                // Corners run (xStart,zStart), (xStart,zEnd), (xEnd,zEnd), (xEnd,zStart); the
                // texture coordinates below follow the same order.
                wallVertices[(i * 12) + 0] = xStart;
                wallVertices[(i * 12) + 1] = maxY;
                wallVertices[(i * 12) + 2] = zStart;

                wallVertices[(i * 12) + 3] = xStart;
                wallVertices[(i * 12) + 4] = maxY;
                wallVertices[(i * 12) + 5] = zEnd;

                wallVertices[(i * 12) + 6] = xEnd;
                wallVertices[(i * 12) + 7] = maxY;
                wallVertices[(i * 12) + 8] = zEnd;

                wallVertices[(i * 12) + 9] = xEnd;
                wallVertices[(i * 12) + 10] = maxY;
                wallVertices[(i * 12) + 11] = zStart;

                float xTexScale;
                float zTexScale;

                // The longer axis gets scale 1 and the shorter one gets the ratio of the extents.
                // Example: 2000 by 1000 gives zTexScale 0.5, so u reaches (int)(32.0)-1 = 31 and v
                // reaches 63.
                if (java.lang.Math.abs(maxX - minX) > java.lang.Math.abs(maxZ - minZ)) {
                    xTexScale = 1F;
                    zTexScale = (float) (java.lang.Math.abs(maxZ - minZ)) / (float) (java.lang.Math
                            .abs(maxX - minX));
                } else {
                    xTexScale = (float) (java.lang.Math.abs(maxX - minX)) / (float) (java.lang.Math
                            .abs(maxZ - minZ));
                    zTexScale = 1F;
                }

                // u follows z and v follows x, and every tile gets the same texture rectangle
                // whatever its own size.
                wallTexCoords[(i * 8) + 0] = 0;
                wallTexCoords[(i * 8) + 1] = 0;

                wallTexCoords[(i * 8) + 2] = (int) (64F * zTexScale) - 1;
                wallTexCoords[(i * 8) + 3] = 0;

                wallTexCoords[(i * 8) + 4] = (int) (64F * zTexScale) - 1;
                wallTexCoords[(i * 8) + 5] = (int) (64F * xTexScale) - 1;

                wallTexCoords[(i * 8) + 6] = 0;
                wallTexCoords[(i * 8) + 7] = (int) (64F * xTexScale) - 1;
            }
        }

        return num;
    }

    /**
     * Builds one vertical side as a strip of quads from maxY down to floorY, starting at offsets
     * vp and vpc, and returns the number of quads written.
     */
    private int buildBodyQuads(int x1, int x2, int z1, int z2, int vp, int vpc) {
        // check the boundaries are given in 'correct' order
        if (x1 > x2) {
            int temp = x2;
            x2 = x1;
            x1 = temp;
        }

        if (z1 > z2) {
            int temp = z2;
            z2 = z1;
            z1 = temp;
        }

        // how many divisions are there?
        int num = java.lang.Math.max(segmentCount(x1, x2), segmentCount(z1, z2));

        for (int i = 0; i < num; i++) {
            // upper edge at maxY
            bodyVertices[vp + (i * 12) + 0] = java.lang.Math.min((x1 + (500 * i)), x2);
            bodyVertices[vp + (i * 12) + 1] = maxY;
            bodyVertices[vp + (i * 12) + 2] = java.lang.Math.min((z1 + (500 * i)), z2);

            bodyVertices[vp + (i * 12) + 3] = java.lang.Math.min((x1 + (500 * (i + 1))), x2);
            bodyVertices[vp + (i * 12) + 4] = maxY;
            bodyVertices[vp + (i * 12) + 5] = java.lang.Math.min((z1 + (500 * (i + 1))), z2);

            // lower edge at floor
            bodyVertices[vp + (i * 12) + 6] = java.lang.Math.min((x1 + (500 * (i + 1))), x2);
            bodyVertices[vp + (i * 12) + 7] = floorY;
            bodyVertices[vp + (i * 12) + 8] = java.lang.Math.min((z1 + (500 * (i + 1))), z2);

            bodyVertices[vp + (i * 12) + 9] = java.lang.Math.min((x1 + (500 * i)), x2);
            bodyVertices[vp + (i * 12) + 10] = floorY;
            bodyVertices[vp + (i * 12) + 11] = java.lang.Math.min((z1 + (500 * i)), z2);

            //  texture coords
            bodyTexCoords[vpc + (i * 8) + 0] = java.lang.Math.min(127, (i * (127 / num)));
            bodyTexCoords[vpc + (i * 8) + 1] = 0;

            bodyTexCoords[vpc + (i * 8) + 2] = java.lang.Math.min(127, ((i + 1) * (127 / num)));
            bodyTexCoords[vpc + (i * 8) + 3] = 0;

            bodyTexCoords[vpc + (i * 8) + 4] = java.lang.Math.min(127, ((i + 1) * (127 / num)));
            bodyTexCoords[vpc + (i * 8) + 5] = 39;

            bodyTexCoords[vpc + (i * 8) + 6] = java.lang.Math.min(127, (i * (127 / num)));
            bodyTexCoords[vpc + (i * 8) + 7] = 39;
        }
        return num;
    }

    /**
     * Rounds up the number of 500-unit pieces. Example: a distance of 1200 gives 2 plus a
     * remainder of 200, so 3; a distance of 0 gives 0.
     */
    private static int segmentCount(int i, int j) {
        int num = java.lang.Math.abs(j - i) / 500;
        if (java.lang.Math.abs(j - i) % 500 != 0)
            num++;
        return num;
    }

    /**
     * Tests the array for null rather than hasSwitches.
     */
    public void resetSwitches() {
        if (switches == null)
            return;
        for (int i = switches.length - 1; i >= 0; i--)
            switches[i].reset();

    }

    /**
     * Draws the children, the two meshes and every attached object, reversing the order of the two
     * groups depending on whether the camera is above the top surface at maxY.
     */
    public final void renderAt(Vector3D cameraPos, AffineTrans trans, Graphics3D g3d, FigureLayout figure, Effect3D effect3d) {
        // Camera above: children with negative order, then the sides, then the top, then children
        // with non-negative order and the objects. At or below maxY the same steps run in reverse
        // group order.
        if (cameraPos.y > maxY) {
            // Render children with negative order before the base
            if (children != null) {
                for (int i = 0; i < children.size(); i++) {
                    if (((RenderWrapper) children.elementAt(i)).renderOrder < 0)
                        ((RenderWrapper) children.elementAt(i)).render(cameraPos, trans, g3d, figure, effect3d);
                }
            }

            g3d.renderPrimitives(bodyTexture, 0, 0, figure, effect3d, bodyRenderFlags, bodyPrimitiveCount, bodyVertices,
                    bodyIndices, bodyTexCoords, bodyTexIndices);

            // Flushes after each renderPrimitives batch, so each mesh is sent before the next draw
            // starts.
            g3d.flush();

            g3d.renderPrimitives(wallTexture, 0, 0, figure, effect3d, wallRenderFlags, wallPrimitiveCount,
                    wallVertices, wallIndices, wallTexCoords, wallTexIndices);

            g3d.flush();

            // Render children with non-negative order after the base
            if (children != null) {
                for (int i = 0; i < children.size(); i++) {
                    if (((RenderWrapper) children.elementAt(i)).renderOrder >= 0)
                        ((RenderWrapper) children.elementAt(i)).render(cameraPos, trans, g3d, figure, effect3d);
                }
            }

            if (hasHoneyCap)
                honeyCap.render(trans, g3d, figure, effect3d);

            if (hasSwitches) {
                for (int i = switches.length - 1; i >= 0; i--)
                    switches[i].render(trans, g3d, figure, effect3d);
            }

            if (hasHoneyFall)
                honeyFall.render(trans, g3d, figure, effect3d);

            if (hasCrystals) {
                for (int i = crystals.length - 1; i >= 0; i--)
                    crystals[i].render(trans, g3d, figure, effect3d);
            }

            if (hasLedges) {
                for (int i = ledges.length - 1; i >= 0; i--)
                    ledges[i].render(trans, g3d, figure, effect3d);
            }

            if (hasCells) {
                for (int i = cells.length - 1; i >= 0; i--)
                    cells[i].render(trans, g3d, figure, effect3d);
            }

            if (hasExtraLives) {
                for (int i = extraLives.length - 1; i >= 0; i--)
                    extraLives[i].render(trans, g3d, figure, effect3d);
            }

            if (hasCaterpillars) {
                for (int i = caterpillars.length - 1; i >= 0; i--)
                    caterpillars[i].render(trans, g3d, figure, effect3d);
            }
        } else {
            // Render children with non-negative order before the base
            if (children != null) {
                for (int i = 0; i < children.size(); i++) {
                    if (((RenderWrapper) children.elementAt(i)).renderOrder >= 0)
                        ((RenderWrapper) children.elementAt(i)).render(cameraPos, trans, g3d, figure, effect3d);
                }
            }

            if (hasHoneyCap)
                honeyCap.render(trans, g3d, figure, effect3d);

            if (hasSwitches) {
                for (int i = switches.length - 1; i >= 0; i--)
                    switches[i].render(trans, g3d, figure, effect3d);
            }

            if (hasHoneyFall)
                honeyFall.render(trans, g3d, figure, effect3d);

            if (hasCrystals) {
                for (int i = crystals.length - 1; i >= 0; i--)
                    crystals[i].render(trans, g3d, figure, effect3d);
            }

            if (hasLedges) {
                for (int i = ledges.length - 1; i >= 0; i--)
                    ledges[i].render(trans, g3d, figure, effect3d);
            }

            if (hasCells) {
                for (int i = cells.length - 1; i >= 0; i--)
                    cells[i].render(trans, g3d, figure, effect3d);
            }

            if (hasExtraLives) {
                for (int i = extraLives.length - 1; i >= 0; i--)
                    extraLives[i].render(trans, g3d, figure, effect3d);
            }

            if (hasCaterpillars) {
                for (int i = caterpillars.length - 1; i >= 0; i--)
                    caterpillars[i].render(trans, g3d, figure, effect3d);
            }

            // Flushes the objects drawn so far before the top and side meshes.
            g3d.flush();

            g3d.renderPrimitives(wallTexture, 0, 0, figure, effect3d, wallRenderFlags, wallPrimitiveCount,
                    wallVertices, wallIndices, wallTexCoords, wallTexIndices);

            g3d.flush();

            g3d.renderPrimitives(bodyTexture, 0, 0, figure, effect3d, bodyRenderFlags, bodyPrimitiveCount, bodyVertices,
                    bodyIndices, bodyTexCoords, bodyTexIndices);

            // Render children with negative order after the base
            if (children != null) {
                for (int i = 0; i < children.size(); i++) {
                    if (((RenderWrapper) children.elementAt(i)).renderOrder < 0)
                        ((RenderWrapper) children.elementAt(i)).render(cameraPos, trans, g3d, figure, effect3d);
                }
            }
        }

        g3d.flush();

        // Clearing here makes the child list valid for one frame only; see addChild.
        if (children != null) {
            children.removeAllElements();
            children = null;
        }

    }

    /**
     * Writes the sections in this order: honey cap, caterpillars (count, then each one's data),
     * then the uncollected indices of cells, ledges and extra lives, then the indices of switches
     * that are on, then crystals. Every index list is written as a count followed by indices from
     * high to low.
     */
    public void save(DataOutputStream dos) throws IOException {
        if (hasHoneyCap)
            honeyCap.save(dos);

        if (hasCaterpillars) {
            dos.writeInt(caterpillars.length);
            for (int i = caterpillars.length - 1; i >= 0; i--)
                caterpillars[i].save(dos);
        }
        if (hasCells) {
            int count = 0;
            // Example: with four cells of which 1 and 3 are still uncollected, this writes 2, then
            // 3, then 1.
            for (int i = cells.length - 1; i >= 0; i--) {
                if (!cells[i].collected)
                    count++;
            }
            dos.writeInt(count);
            for (int i = cells.length - 1; i >= 0; i--) {
                if (!cells[i].collected)
                    dos.writeInt(i);
            }
        }
        if (hasLedges) {
            int count = 0;
            for (int i = ledges.length - 1; i >= 0; i--) {
                if (!ledges[i].collected)
                    count++;
            }
            dos.writeInt(count);
            for (int i = ledges.length - 1; i >= 0; i--) {
                if (!ledges[i].collected)
                    dos.writeInt(i);
            }
        }
        if (hasExtraLives) {
            int count = 0;
            for (int i = extraLives.length - 1; i >= 0; i--) {
                if (!extraLives[i].collected)
                    count++;
            }
            dos.writeInt(count);
            for (int i = extraLives.length - 1; i >= 0; i--) {
                if (!extraLives[i].collected)
                    dos.writeInt(i);
            }
        }

        if (hasSwitches) {
            int count = 0;
            for (int i = switches.length - 1; i >= 0; i--) {
                if (switches[i].on)
                    count++;
            }
            dos.writeInt(count);
            for (int i = switches.length - 1; i >= 0; i--) {
                if (switches[i].on)
                    dos.writeInt(i);
            }
        }

        // Crystals whose state is 0 write their index followed by their own data, which load reads
        // back in the same order.
        if (hasCrystals) {
            int count = 0;
            for (int i = crystals.length - 1; i >= 0; i--) {
                if (crystals[i].state == 0)
                    count++;
            }
            dos.writeInt(count);
            for (int i = crystals.length - 1; i >= 0; i--) {
                if (crystals[i].state == 0) {
                    dos.writeInt(i);
                    crystals[i].save(dos);
                }
            }
        }

    }

    /**
     * Reads the sections in the order save wrote them; it checks for non-null arrays where save
     * checks the has flags, so both must agree for the stream to line up.
     */
    public void load(DataInputStream dis) throws IOException {
        if (honeyCap != null)
            honeyCap.load(dis);

        if (caterpillars != null) {
            int count = dis.readInt();
            // Reads caterpillars from count-1 down to 0, the same order save wrote them, and skips
            // null slots.
            for (int i = count - 1; i >= 0; i--) {
                if (caterpillars[i] != null)
                    caterpillars[i].load(dis);
            }
        }
        if (cells != null) {
            // Marks every cell as collected, then clears the flag only on the saved indices, so
            // any index not listed stays collected.
            for (int i = cells.length - 1; i >= 0; i--)
                cells[i].collected = true;
            int count = dis.readInt();
            for (int i = count - 1; i >= 0; i--)
                cells[dis.readInt()].collected = false;
        }
        if (ledges != null) {
            for (int i = ledges.length - 1; i >= 0; i--)
                ledges[i].collected = true;
            int count = dis.readInt();
            for (int i = count - 1; i >= 0; i--)
                ledges[dis.readInt()].collected = false;
        }
        if (extraLives != null) {
            for (int i = extraLives.length - 1; i >= 0; i--)
                extraLives[i].collected = true;
            int count = dis.readInt();
            for (int i = count - 1; i >= 0; i--)
                extraLives[dis.readInt()].collected = false;
        }
        if (switches != null) {
            for (int i = switches.length - 1; i >= 0; i--)
                switches[i].on = false;
            int count = dis.readInt();
            for (int i = count - 1; i >= 0; i--)
                switches[dis.readInt()].on = true;
        }

        if (crystals != null) {
            // Every crystal is reset first; only those listed in the stream are then restored from
            // their saved data.
            for (int i = crystals.length - 1; i >= 0; i--)
                crystals[i].die(); // kill/reset all crystals
            int count = dis.readInt();
            for (int i = count - 1; i >= 0; i--)
                crystals[dis.readInt()].load(dis);
        }

    }
}
