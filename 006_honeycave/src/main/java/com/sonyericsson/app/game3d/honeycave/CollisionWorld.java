/*
 * Answers the collision questions of one loaded level: what a moving point hits inside its zone,
 * whether a probe marching along an axis meets an obstacle, whether a straight line reaches a
 * target, whether a box touches the player, and how damage drains the player's energy. loadLevel
 * copies honey caps, caterpillars and crystals from every quad of every item into flat arrays
 * once, and setDoors and setPlatforms supply two more arrays, so findHit can scan them all without
 * walking zones. Per-frame checks instead look up the zone through the level and OR together the
 * bit results of the zone's geometry and its crystals. The probe, probePos, step and playerPos
 * fields are scratch buffers shared by findHit, hasClearPath and touchesPlayer, so those calls
 * must not overlap, and loadLevel must run before any method that reads the level.
 */
package com.sonyericsson.app.game3d.honeycave;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.util.Vector;

public final class CollisionWorld {
    private HoneyCaveCanvas game;
    private ItemList level;
    /**
     * Filled by loadLevel with the honeyCap of each quad that has one; findHit loops over its
     * length because no separate count is kept for it.
     */
    private BeeGuard[] solidObstacles;
    private int doorCount = 0;
    private FlyingBee[] doors;
    private int platformCount = 0;
    private SpeedBee[] platforms;
    private int blockCount = 0;
    private Caterpillar[] blocks;
    private int pillarCount = 0;
    private Beehive[] pillars;
    
    /**
     * Integer copy of probePos handed to zone lookups; reused by every probe so no Vector3D is
     * allocated per step.
     */
    Vector3D probe = new Vector3D();
    /**
     * Float march position shared by findHit and hasClearPath; floats keep fractional per-step
     * advances such as a distance divided by 50 from being lost.
     */
    float[] probePos = new float[3];
    /**
     * Per-step advance for probePos; findHit leaves step[0] and step[2] untouched for modes other
     * than 1 to 4, so they keep the values of the previous call.
     */
    float[] step = new float[3];
    
    /**
     * Scratch centre of the player's box, rebuilt from the player's cell on each touchesPlayer
     * call.
     */
    Vector3D playerPos = new Vector3D();
    
    public CollisionWorld(HoneyCaveCanvas game) {
        this.game = game;
    }
    
    /**
     * Runs three passes over the same item and quad arrays, each filling the one Vector with one
     * kind of object, copying it into a typed array and clearing it for the next pass; the arrays
     * replace any from an earlier level.
     */
    public final void loadLevel(ItemList levelData) {
        BeeGuard[] guards;
        @SuppressWarnings("unchecked") Vector vec = new Vector();
        this.level = levelData;

        // Items and quads are walked from the last index down, so the collected arrays list
        // objects in reverse level order, which is also the order findHit tests them in.
        for (int i = levelData.items.length - 1; i >= 0; i--) {
            for (int j = levelData.items[i].quads.length - 1; j >= 0; j--) {
                if (levelData.items[i].quads[j].hasHoneyCap) {
                    vec.addElement(levelData.items[i].quads[j].honeyCap);
                }
            }
        }

        // copyInto needs a target array of exactly vec.size() elements, so the array is sized from
        // the Vector after the pass.
        guards = new BeeGuard[vec.size()];
        vec.copyInto(guards);
        this.solidObstacles = guards;
        // Clearing here lets the caterpillar pass reuse the same Vector without carrying honey
        // caps over.
        vec.removeAllElements();

        // A quad may hold several caterpillars, so each element of its array is added separately
        // and blocks ends up flat across all quads.
        for (int i = levelData.items.length - 1; i >= 0; i--) {
            for (int j = levelData.items[i].quads.length - 1; j >= 0; j--) {
                if (levelData.items[i].quads[j].hasCaterpillars) {
                    for (int k = levelData.items[i].quads[j].caterpillars.length - 1; k >= 0; k--) {
                        vec.addElement(levelData.items[i].quads[j].caterpillars[k]);
                    }
                }
            }
        }

        Caterpillar[] obstacles;
        obstacles = new Caterpillar[vec.size()];
        vec.copyInto(obstacles);
        this.blocks = obstacles;
        this.blockCount = this.blocks.length;
        vec.removeAllElements();

        // Crystals become pillars; collideInSector also reads crystals, but through the current
        // zone rather than through this flat array.
        for (int i = levelData.items.length - 1; i >= 0; i--) {
            for (int j = levelData.items[i].quads.length - 1; j >= 0; j--) {
                if (levelData.items[i].quads[j].hasCrystals) {
                    for (int k = levelData.items[i].quads[j].crystals.length - 1; k >= 0; k--) {
                        vec.addElement(levelData.items[i].quads[j].crystals[k]);
                    }
                }
            }
        }

        Beehive[] beehives;
        beehives = new Beehive[vec.size()];
        vec.copyInto(beehives);
        this.pillars = beehives;
        this.pillarCount = this.pillars.length;
    }

    /**
     * doorCount is taken from the array length here, so findHit skips doors entirely until this
     * has been called.
     */
    public final void setDoors(FlyingBee[] items) {
        this.doors = items;
        this.doorCount = this.doors.length;
    }

    /**
     * Like setDoors, the count is derived from the array, so a zero-length array turns off the
     * platform checks in findHit.
     */
    public final void setPlatforms(SpeedBee[] items) {
        this.platforms = items;
        this.platformCount = this.platforms.length;
    }

    /**
     * Finds the zone containing pos and ORs together checkCollision results of every crystal in
     * every quad of that zone; a point outside all zones gives 0, meaning no hit bits.
     */
    private int collideInSector(Vector3D pos, int nx, int ny, int nz, int flags) {
        Zone hit;
        if ((hit = this.level.findZone(pos, null)) == null) {
            return 0;
        }

        int result;
        result = 0;

        for (int i = hit.quads.length - 1; i >= 0; i--) {
            if (hit.quads[i].hasCrystals) {
                for (int k = hit.quads[i].crystals.length - 1; k >= 0; k--) {
                    result |= hit.quads[i].crystals[k].checkCollision(pos, hit, nx, ny, nz, flags);
                }
            }
        }

        return result;
    }

    /**
     * Asks only the zone geometry, with flags 0, whether pos collides when moving along normal; 0
     * means free, and a point in no zone also counts as free.
     */
    private int probeCollision(Vector3D pos, Vector3D normal) {
        Zone hit;
        if ((hit = this.level.findZone(pos, null)) == null) {
            return 0;
        }
        return hit.collide(pos, normal.x, normal.y, normal.z, 0);
    }

    /**
     * Runs trigger-style checks on the zone's switches, cells, ledges and extra lives for their
     * side effects, then returns the OR of crystal hits and zone geometry hits.
     */
    public final int updateSector(Zone hint, Vector3D pos, int nx, int ny, int nz, int flags) {
        // With a null hint pos must lie inside some zone, since current is dereferenced below
        // without a null check.
        Zone current = hint != null ? hint : this.level.findZone(pos, null);

        // The results of these four kinds of checks are discarded; only collideInSector and
        // current.collide feed the returned bits.
        for (int i = current.quads.length - 1; i >= 0; i--) {
            if (current.quads[i].hasSwitches) {
                for (int k = current.quads[i].switches.length - 1; k >= 0; k--) {
                    current.quads[i].switches[k].checkHit(pos, nx, ny, nz);
                }
            }
            if (current.quads[i].hasCells) {
                for (int k = current.quads[i].cells.length - 1; k >= 0; k--) {
                    current.quads[i].cells[k].checkCollision(pos, nx, ny, nz);
                }
            }
            if (current.quads[i].hasLedges) {
                for (int k = current.quads[i].ledges.length - 1; k >= 0; k--) {
                    current.quads[i].ledges[k].checkCollision(pos, nx, ny, nz);
                }
            }
            if (current.quads[i].hasExtraLives) {
                for (int k = current.quads[i].extraLives.length - 1; k >= 0; k--) {
                    current.quads[i].extraLives[k].checkPickup(pos, nx, ny, nz);
                }
            }
        }

        // collideInSector repeats the zone lookup from pos and ignores the hint, so crystals are
        // always taken from the zone that actually contains pos.
        int hit = collideInSector(pos, nx, ny, nz, flags);
        int result;
        result = current.collide(pos, nx, ny, nz, flags);
        return hit | result;
    }

    /**
     * Returns true as soon as any quad of the zone has a honey fall whose area contains pos; the
     * quad order only affects how early the loop stops.
     */
    public final boolean isTriggered(Zone hint, Vector3D pos) {
        Zone current = hint != null ? hint : this.level.findZone(pos, null);

        for (int i = current.quads.length - 1; i >= 0; i--) {
            if (current.quads[i].hasHoneyFall && current.quads[i].honeyFall.contains(pos)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Marches a probe from origin along one axis and returns the first live object whose box
     * overlaps it, or null if a wall comes first or the distance runs out; each probe point is
     * widened by the direction components as a tolerance.
     */
    public final Listener findHit(Vector3D origin, Vector3D direction, int mode, int maxDistance) {
        probePos[0] = origin.x;
        probePos[1] = origin.y;
        probePos[2] = origin.z;
        // Mode picks the axis and sign: 1 is +x, 2 is -x, 3 is +z, 4 is -z, each stepping twice
        // the matching direction component, so for mode 1 with direction.x 5 each step is 10
        // units.
        switch (mode) {
            case 1:
                step[0] = direction.x << 1;
                step[2] = 0.0F;
                break;
            case 2:
                step[0] = -direction.x << 1;
                step[2] = 0.0F;
                break;
            case 3:
                step[0] = 0.0F;
                step[2] = direction.z << 1;
                break;
            case 4:
                step[0] = 0.0F;
                step[2] = -direction.z << 1;
                break;
            // Any other mode leaves step[0] and step[2] as they were, so the march reuses the step
            // of the previous call.
            default:
                break;
        }
        // The march never moves vertically; only the overlap tolerance uses direction.y.
        this.step[1] = 0.0F;

        // Number of steps is maxDistance divided by the larger step magnitude, for example 200 /
        // 10 gives 20 probes; with both step components 0 the float division yields Infinity,
        // which the int cast turns into Integer.MAX_VALUE, or NaN and 0 steps when maxDistance is
        // also 0.
        for (int steps = (int) (maxDistance / Math.max(Math.abs(this.step[0]), Math.abs(this.step[2]))); steps > 0; steps--) {
            probe.set((int) probePos[0], (int) probePos[1], (int) probePos[2]);
            // Level geometry is tested before any object, so an object behind a wall at the same
            // probe point is never returned.
            if (probeCollision(probe, direction) != 0) {
                return null;
            }
            // Each overlap test is an inclusive box check: the probe, grown by the direction
            // components, must not lie wholly below or wholly above the object's box on any axis;
            // guards count only while health is above 0.
            for (int i = solidObstacles.length - 1; i >= 0; i--) {
                if (solidObstacles[i].health > 0
                        && !(probePos[0] + direction.x < solidObstacles[i].position[0] - BeeGuard.size.x)
                        && !(probePos[0] - direction.x > solidObstacles[i].position[0] + BeeGuard.size.x)
                        && !(probePos[1] + direction.y < solidObstacles[i].position[1] - BeeGuard.size.y)
                        && !(probePos[1] - direction.y > solidObstacles[i].position[1] + BeeGuard.size.y)
                        && !(probePos[2] + direction.z < solidObstacles[i].position[2] - BeeGuard.size.z)
                        && !(probePos[2] - direction.z > solidObstacles[i].position[2] + BeeGuard.size.z)) {
                    return solidObstacles[i];
                }
            }

            // Doors and platforms count only while active; their loops use the counts set by
            // setDoors and setPlatforms.
            for (int i = doorCount - 1; i >= 0; i--) {
                if (doors[i].active
                        && !(probePos[0] + direction.x < doors[i].position[0] - FlyingBee.size.x)
                        && !(probePos[0] - direction.x > doors[i].position[0] + FlyingBee.size.x)
                        && !(probePos[1] + direction.y < doors[i].position[1] - FlyingBee.size.y)
                        && !(probePos[1] - direction.y > doors[i].position[1] + FlyingBee.size.y)
                        && !(probePos[2] + direction.z < doors[i].position[2] - FlyingBee.size.z)
                        && !(probePos[2] - direction.z > doors[i].position[2] + FlyingBee.size.z)) {
                    return doors[i];
                }
            }

            for (int i = platformCount - 1; i >= 0; i--) {
                if (platforms[i].active
                        && !(probePos[0] + direction.x < platforms[i].position[0] - SpeedBee.size.x)
                        && !(probePos[0] - direction.x > platforms[i].position[0] + SpeedBee.size.x)
                        && !(probePos[1] + direction.y < platforms[i].position[1] - SpeedBee.size.y)
                        && !(probePos[1] - direction.y > platforms[i].position[1] + SpeedBee.size.y)
                        && !(probePos[2] + direction.z < platforms[i].position[2] - SpeedBee.size.z)
                        && !(probePos[2] - direction.z > platforms[i].position[2] + SpeedBee.size.z)) {
                    return platforms[i];
                }
            }

            // Unlike guards, blocks still count at health 0 and are skipped only once health goes
            // negative.
            for (int i = blockCount - 1; i >= 0; i--) {
                if (blocks[i].health >= 0
                        && !(probePos[0] + direction.x < blocks[i].position[0] - Caterpillar.extents.x)
                        && !(probePos[0] - direction.x > blocks[i].position[0] + Caterpillar.extents.x)
                        && !(probePos[1] + direction.y < blocks[i].position[1] - Caterpillar.extents.y)
                        && !(probePos[1] - direction.y > blocks[i].position[1] + Caterpillar.extents.y)
                        && !(probePos[2] + direction.z < blocks[i].position[2] - Caterpillar.extents.z)
                        && !(probePos[2] - direction.z > blocks[i].position[2] + Caterpillar.extents.z)) {
                    return blocks[i];
                }
            }

            // Pillar boxes extend 40 units each way in x and z but from position.y up to
            // position.y + 110, so the position marks the base rather than the centre.
            for (int i = pillarCount - 1; i >= 0; i--) {
                if (!pillars[i].dead
                        && !(probePos[0] + direction.x < pillars[i].position.x - 40)
                        && !(probePos[0] - direction.x > pillars[i].position.x + 40)
                        && !(probePos[1] + direction.y < pillars[i].position.y)
                        && !(probePos[1] - direction.y > pillars[i].position.y + 110)
                        && !(probePos[2] + direction.z < pillars[i].position.z - 40)
                        && !(probePos[2] - direction.z > pillars[i].position.z + 40)) {
                    return pillars[i];
                }
            }

            // At most one boss is tested per step: the first non-null field in this else-if chain
            // is checked and the later ones are skipped even when it does not overlap.
            if (game.firstBoss != null) {
                if (!(probePos[0] + direction.x < game.firstBoss.position[0] - Boss1Enemy.spawnOffset.x)
                        && !(probePos[0] - direction.x > game.firstBoss.position[0] + Boss1Enemy.spawnOffset.x)
                        && !(probePos[1] + direction.y < game.firstBoss.position[1] - Boss1Enemy.spawnOffset.y)
                        && !(probePos[1] - direction.y > game.firstBoss.position[1] + Boss1Enemy.spawnOffset.y)
                        && !(probePos[2] + direction.z < game.firstBoss.position[2] - Boss1Enemy.spawnOffset.z)
                        && !(probePos[2] - direction.z > game.firstBoss.position[2] + Boss1Enemy.spawnOffset.z)) {
                    return game.firstBoss;
                }
            } else if (game.secondBoss != null) {
                if (!(probePos[0] + direction.x < game.secondBoss.position[0] - Boss2.extents.x)
                        && !(probePos[0] - direction.x > game.secondBoss.position[0] + Boss2.extents.x)
                        && !(probePos[1] + direction.y < game.secondBoss.position[1] - Boss2.extents.y)
                        && !(probePos[1] - direction.y > game.secondBoss.position[1] + Boss2.extents.y)
                        && !(probePos[2] + direction.z < game.secondBoss.position[2] - Boss2.extents.z)
                        && !(probePos[2] - direction.z > game.secondBoss.position[2] + Boss2.extents.z)) {
                    return game.secondBoss;
                }
            } else if (game.thirdBoss != null) {
                if (!(probePos[0] + direction.x < game.thirdBoss.position[0] - BossEnemy.START_POSITION.x)
                        && !(probePos[0] - direction.x > game.thirdBoss.position[0] + BossEnemy.START_POSITION.x)
                        && !(probePos[1] + direction.y < game.thirdBoss.position[1] - BossEnemy.START_POSITION.y)
                        && !(probePos[1] - direction.y > game.thirdBoss.position[1] + BossEnemy.START_POSITION.y)
                        && !(probePos[2] + direction.z < game.thirdBoss.position[2] - BossEnemy.START_POSITION.z)
                        && !(probePos[2] - direction.z > game.thirdBoss.position[2] + BossEnemy.START_POSITION.z)) {
                    return game.thirdBoss;
                }
            } else if (game.finalBoss != null
                    && !(probePos[0] + direction.x < game.finalBoss.position[0] - Boss4Enemy.spawnOffset.x)
                    && !(probePos[0] - direction.x > game.finalBoss.position[0] + Boss4Enemy.spawnOffset.x)
                    && !(probePos[1] + direction.y < game.finalBoss.position[1] - Boss4Enemy.spawnOffset.y)
                    && !(probePos[1] - direction.y > game.finalBoss.position[1] + Boss4Enemy.spawnOffset.y)
                    && !(probePos[2] + direction.z < game.finalBoss.position[2] - Boss4Enemy.spawnOffset.z)
                    && !(probePos[2] - direction.z > game.finalBoss.position[2] + Boss4Enemy.spawnOffset.z)) {
                // The final boss's null check and overlap test share one condition, so a
                // non-overlapping final boss just falls through to the next step.
                return game.finalBoss;
            }

            // The probe moves only after every candidate has been tested, so origin itself is the
            // first point checked.
            probePos[0] += step[0];
            probePos[1] += step[1];
            probePos[2] += step[2];
        }

        // Reached when every step was free of walls and objects.
        return null;
    }

    /**
     * Marches 50 equal steps from start toward end and returns true once the probe box, grown by
     * direction, overlaps the box of half-size size around end; a wall hit or running out of steps
     * returns false.
     */
    public final boolean hasClearPath(Vector3D start, Vector3D direction, Vector3D end, Vector3D size, boolean xBlocked, boolean yBlocked, boolean zBlocked) {
        probePos[0] = start.x;
        probePos[1] = start.y;
        probePos[2] = start.z;
        // A blocked axis gets a zero step and stays at its start value; the int difference is
        // divided as a float, so start.x 0 and end.x 500 give steps of 10.
        step[0] = xBlocked ? 0.0F : (end.x - start.x) / 50.0F;
        step[1] = yBlocked ? 0.0F : (end.y - start.y) / 50.0F;
        step[2] = zBlocked ? 0.0F : (end.z - start.z) / 50.0F;

        // The last probe sits 49 steps from start, at 490 in that example, so end is reached only
        // if size and the direction tolerance cover the remaining gap.
        for (int i = 50; i > 0; i--) {
            probe.set((int) probePos[0], (int) probePos[1], (int) probePos[2]);
            // The geometry test comes first, so a wall at the same point as the target still
            // blocks the path.
            if (probeCollision(probe, direction) != 0) {
                return false;
            }
            // The axes are tested one after another; only a probe inside all three ranges counts
            // as reaching end.
            if (!(probePos[0] + direction.x < end.x - size.x) && !(probePos[0] - direction.x > end.x + size.x)) {
                if (!(probePos[1] + direction.y < end.y - size.y) && !(probePos[1] - direction.y > end.y + size.y)) {
                    if (!(probePos[2] + direction.z < end.z - size.z) && !(probePos[2] - direction.z > end.z + size.z)) {
                        return true;
                    }
                }
            }

            probePos[0] += step[0];
            probePos[1] += step[1];
            probePos[2] += step[2];
        }

        // Fifty steps passed without reaching the target box.
        return false;
    }

    /**
     * Builds the player's box from the player's cell and tests it for overlap with a box of
     * half-size size centred on viewPos truncated to integers.
     */
    public final boolean touchesPlayer(float[] viewPos, Vector3D size) {
        probe.set((int) viewPos[0], (int) viewPos[1], (int) viewPos[2]);
        // Copies the cell into scratch playerPos so the offset below does not alter the player's
        // own cell.
        playerPos.set(game.playerState.cell);
        // Raises the centre 74 units; with the normal half-height of 74 the box spans cell.y to
        // cell.y + 148.
        playerPos.y += 74;
        // When actionState is 2 the box shrinks to half-sizes 40, 45, 40, which with the same
        // centre spans cell.y + 29 to cell.y + 119.
        return PlayerCharacter.actionState == 2
                ? isOverlapping(probe, size, playerPos, 40, 45, 40)
                : isOverlapping(probe, size, playerPos, 35, 74, 35);
    }

    /**
     * Inclusive axis-aligned overlap of the box around pos with half-sizes bounds and the box
     * around center with half-sizes rx, ry, rz; boxes that only touch on an edge count as
     * overlapping.
     */
    private static boolean isOverlapping(Vector3D pos, Vector3D bounds, Vector3D center, int rx, int ry, int rz) {
        if (pos.x + bounds.x >= center.x - rx && pos.x - bounds.x <= center.x + rx
                && pos.y + bounds.y >= center.y - ry && pos.y - bounds.y <= center.y + ry
                && pos.z + bounds.z >= center.z - rz && pos.z - bounds.z <= center.z + rz) {
            return true;
        }
        return false;
    }

    /**
     * Subtracts amount from the player's energy, clamps it at 0 and starts losing a life once it
     * reaches 0; energy 10 with amount 15 drops to -5, is clamped to 0 and calls loseLife.
     */
    public final void applyDamage(int amount) {
        // Damage applies only while game.phase is 1; in any other phase the call has no effect.
        if (game.phase != 1) {
            return;
        }
        game.playerState.energy -= amount;
        // There is no upper clamp, so a negative amount raises energy without limit.
        game.playerState.energy = game.playerState.energy < 0
                ? 0
                : game.playerState.energy;
        // The check also runs when amount is 0, so calling this at zero energy triggers loseLife
        // again.
        if (game.playerState.energy <= 0) {
            game.loseLife();
        }
    }
}
