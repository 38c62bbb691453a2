/*
 * Runs a boss enemy that patrols between its spawn point and a point 1300 units further along
 * negative x. It turns on the spot before each leg, hurts the player on contact, and turns into
 * smoke once its health drops below zero. The state field picks what each update does: 1 walks
 * through move, 2 sweeps the Y rotation toward the heading chosen by setPath or turnTo, and 3 runs
 * the death timers. loadAssets must have succeeded before any instance is updated or rendered,
 * because model and actions are shared statics; stage, targetAngle, facing and turnLeft are static
 * too, so every instance shares them. Each frame the caller runs update and then render, and save
 * and load must keep the same field order.
 */
package com.sonyericsson.app.game3d.honeycave;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Boss2 extends Listener
{
    /**
     * Half-sizes of the box around position that update passes to stage.touchesPlayer.
     */
    public static final Vector3D extents = new Vector3D( 130, 50, 57 );

    public boolean active;
    public int health = 200;
    /**
     * Earliest time in milliseconds at which contact may deal damage again; 0 means the next touch
     * hits at once.
     */
    private long sfxTime;

    public static CollisionWorld stage;

    // state
    private AffineTrans rotation = new AffineTrans();
    private static AffineTrans tempTransform = new AffineTrans();
    private static Figure model;
    private static ActionTable actions;
    public float[] position = new float[3];
    private long nextMoveTime;
    private int moveSpeed = 900;
    private float[] direction = new float[3];
    private Vector3D[] waypoints = new Vector3D[2];
    public int waypointIndex;
    private boolean reachedX, reachedZ;
    public boolean reversed = false;
    /**
     * Heading sweep shared by all instances: targetAngle is the angle currently shown and facing
     * the one being turned to, in units where 4096 is a full turn.
     */
    private static int targetAngle, facing;
    /**
     * Direction of the sweep in update: true raises targetAngle, false lowers it.
     */
    private static boolean turnLeft;
    private int frame;
    private long pauseUntil;
    private boolean flinching;
    /**
     * 1 walking, 2 turning, 3 dying; the constructor switches to 2 through turnTo.
     */
    public int state = 1;
    /**
     * Only hitTimers[0] is read, both to end the death and for the smoke parameters in render.
     */
    private int[] hitTimers = new int[8];

    // temps
    private Vector3D tmpVector = new Vector3D();

    /**
     * Copies the start point and sets up the two patrol waypoints. With waypointIndex 0 and
     * direction +x from turnTo, the first move finds the boss already at waypoints[0], so it
     * advances to index 1 and heads for the far point.
     */
    public Boss2( Vector3D position, CollisionWorld stage )
    {
        Boss2.stage = stage;
        this.position[0] = position.x;
        this.position[1] = position.y;
        this.position[2] = position.z;
        turnTo( 1 );
        for ( int i = 0; i < 2; i++ )
            waypoints[i] = new Vector3D();
        waypoints[0].set( position.x, position.y, position.z );
        waypoints[1].set( position.x - 1300, position.y, position.z );
    }

    /**
     * Loads the shared model and crawl animation, and returns false with a logged stack trace if
     * either resource cannot be read.
     */
    public static boolean loadAssets()
    {
        try
        {
            model = new Figure( "/bees/boss2.mbac" );
        }
        catch ( Exception e )
        {
            System.err.println( "Boss2 Figure loading failed!" );
            e.printStackTrace();
            return false;
        }

        try
        {
            actions = new ActionTable( "/bees/boss2_crawl.mtra" );
        }
        catch ( Exception e )
        {
            System.err.println( "Boss2 ActionTable loading failed!" );
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Truncates each float coordinate toward zero, so 12.9 becomes 12.
     */
    public final void copyPosition( Vector3D out )
    {
        out.set( (int)position[0], (int)position[1], (int)position[2] );
    }

    /**
     * Applies damage and returns true only for the hit that takes health below zero; once health
     * is negative, later hits are ignored and return false. From 200 with hits of 50, the fourth
     * hit leaves 0 and only the fifth kills. A hit that leaves health at zero or above starts a
     * 200 ms flinch, unless an earlier pause window is still open.
     */
    public final boolean onTrigger( int damage, long time )
    {
        if ( health < 0 )
            return false;

        health -= damage;

        if ( health < 0 )
        {
            // Entering state 3 drops the turning rotation so the smoke is drawn unrotated at the
            // position, and the death timers start at 30.
            state = 3;
            flinching = false;
            rotation.setIdentity();
            for ( int i = 7; i >= 0; i-- )
                hitTimers[i] = 30;
            return true;
        }
        else if ( time > pauseUntil )
        {
            pauseUntil = time + 200;
            flinching = true;
        }
        return false;
    }

    /**
     * Points the boss along one axis (1 is +x, 2 is -x, 3 is +z, 4 is -z), setting the target
     * facing and the sweep direction from the previous facing, then enters the turning state.
     */
    private void turnTo( int angle )
    {
        direction[1] = 0;
        switch ( angle )
        {
        case 1:
            turnLeft = ( facing < 1024 || facing > 3072 ) ? true : false;
            facing = 1024;
            direction[0] = 1;
            direction[2] = 0;
            break;
        case 2:
            turnLeft = facing > 1024 ? true : false;
            facing = 3072;
            direction[0] = -1;
            direction[2] = 0;
            break;
        case 3:
            turnLeft = facing > 2048 ? true : false;
            facing = 0;
            direction[0] = 0;
            direction[2] = 1;
            break;
        case 4:
            turnLeft = facing < 2048 ? true : false;
            facing = 2048;
            direction[0] = 0;
            direction[2] = -1;
            break;
        }
        state = 2;
    }

    /**
     * Sets a unit direction from o1 to o2 and picks the axis-aligned facing from whichever of the
     * x and z differences is larger. Vector3D.unit scales to length 4096, so dividing by 4096f
     * gives components in -1..1; from (0,0,0) to (-1300,0,0) the direction becomes (-1,0,0) and
     * facing 3072.
     */
    private void setPath( Vector3D o1, Vector3D o2 )
    {
        tmpVector.set( o2.x - o1.x, o2.y - o1.y, o2.z - o1.z );
        tmpVector.unit();
        direction[0] = (float)tmpVector.x / 4096f;
        direction[1] = (float)tmpVector.y / 4096f;
        direction[2] = (float)tmpVector.z / 4096f;
        if ( Math.abs( o2.x - o1.x ) > Math.abs( o2.z - o1.z ) )
        {
            if ( o1.x > o2.x )
            {
                turnLeft = facing > 1024 ? true : false;
                facing = 3072;
            }
            else
            {
                turnLeft = ( facing < 1024 || facing > 3072 ) ? true : false;
                facing = 1024;
            }
        }
        else
        {
            if ( o1.z > o2.z )
            {
                turnLeft = facing < 2048 ? true : false;
                facing = 2048;
            }
            else
            {
                turnLeft = facing > 2048 ? true : false;
                facing = 0;
            }
        }
        // Shifts facing by a full turn so the one-way sweep in update reaches it. Coming from 3072
        // toward +z, turnLeft is true and facing 0 becomes 4096; the sweep climbs from 3072 to
        // 4096, and update then wraps the angle to 0.
        if ( turnLeft && facing < targetAngle )
            facing += 4096;
        else if ( !turnLeft && facing > targetAngle )
            facing -= 4096;
        state = 2;
    }

    /**
     * Does nothing while inactive. States 1 and 2 go on to the contact-damage and flinch checks,
     * but state 3 returns early, so a dying boss never hurts the player.
     */
    public final void update( long timeMillis, float deltaTime )
    {
        if ( !active )
            return;

        switch ( state )
        {
        case 1:
            if ( timeMillis > nextMoveTime )
            {
                // Every 2000 to 4999 ms, the walking speed is re-rolled to a value from 300 to
                // 1099.
                moveSpeed = HoneyCaveCanvas.random.nextInt( 800 ) + 300;
                nextMoveTime = timeMillis + HoneyCaveCanvas.random.nextInt( 3000 ) + 2000;
            }
            move( deltaTime );
            break;
        case 2:
            // Sweeps 6000 angle units per unit of deltaTime, which is 300 for a deltaTime of 0.05.
            // On reaching or passing facing, it snaps to facing reduced into 0..4095 and resumes
            // walking.
            targetAngle = turnLeft ? targetAngle + (int)( deltaTime * 6000f ) :
                targetAngle - (int)( deltaTime * 6000f );
            if ( ( turnLeft && targetAngle >= facing ) || ( !turnLeft && targetAngle <= facing ) )
            {
                targetAngle = facing & 4095;
                state = 1;
            }
            rotation.rotationY( targetAngle );
            break;
        case 3:
            // Each timer grows by (int)(20*deltaTime)+2 per update. At a deltaTime of 0.1 that is
            // 4, so starting from 30 it passes 250 after 56 updates and the boss deactivates.
            for ( int i = 7; i >= 0; i-- )
            {
                hitTimers[i] += (int)( 20f * deltaTime );
                hitTimers[i] += 2;
            }

            if ( hitTimers[0] > 250 )
            {
                active = false;
            }
            return;
        }

        // Contact deals 150 damage at most once per 1000 ms; leaving contact resets sfxTime so the
        // next touch hits immediately.
        if ( stage.touchesPlayer( position, extents ) )
        {
            if ( timeMillis >= sfxTime )
            {
                stage.applyDamage( 150 );
                sfxTime = timeMillis + 1000;
            }
        }
        else
            sfxTime = 0;

        // Ends a flinch once its 200 ms have passed and opens another 200 ms window in which
        // onTrigger will not start a new one.
        if ( flinching && timeMillis > pauseUntil )
        {
            pauseUntil = timeMillis + 200;
            flinching = false;
        }
    }

    /**
     * Steps along direction and clamps x and z to the current waypoint once each is crossed. An
     * axis with zero direction always counts as reached and is snapped to the waypoint. When both
     * axes are reached, the index moves on, wrapping at the ends, and setPath starts the next
     * turn.
     */
    private void move( float deltaTime )
    {
        position[0] += moveSpeed * direction[0] * deltaTime;
        position[1] += moveSpeed * direction[1] * deltaTime;
        position[2] += moveSpeed * direction[2] * deltaTime;
        if ( ( position[0] >= waypoints[waypointIndex].x && direction[0] >= 0 )
            || ( position[0] <= waypoints[waypointIndex].x && direction[0] <= 0 ) )
        {
            reachedX = true;
            position[0] = waypoints[waypointIndex].x;
        }
        if ( ( position[2] >= waypoints[waypointIndex].z && direction[2] >= 0 )
            || ( position[2] <= waypoints[waypointIndex].z && direction[2] <= 0 ) )
        {
            reachedZ = true;
            position[2] = waypoints[waypointIndex].z;
        }
        if ( reachedX && reachedZ )
        {
            reachedX = false;
            reachedZ = false;
            // While reversed, the walk runs down the indices; after index 0 it returns to forward
            // order, heading for index 1.
            if ( reversed )
            {
                waypointIndex--;
                if ( waypointIndex < 0 )
                {
                    waypointIndex = 1;
                    setPath( waypoints[0], waypoints[1] );
                    reversed = false;
                }
                else
                    setPath( waypoints[waypointIndex + 1], waypoints[waypointIndex] );
            }
            else
            {
                waypointIndex++;
                if ( waypointIndex == waypoints.length )
                {
                    waypointIndex = 0;
                    setPath( waypoints[waypoints.length - 1], waypoints[0] );
                }
                else
                    setPath( waypoints[waypointIndex - 1], waypoints[waypointIndex] );
            }
        }
        // Advances the animation frame by 1000000 times deltaTime, truncated into the int, and
        // restarts at 0 once it passes the frame count of action 0.
        frame += ( 1000000f * deltaTime );
        if ( frame > actions.getNumFrames( 0 ) )
            frame = 0;
    }

    /**
     * Drawing is skipped entirely while flinching, which makes the boss vanish briefly after a
     * hit.
     */
    public final void render( AffineTrans transform, Graphics3D g3d, FigureLayout figLayout, Effect3D eff3D )
    {
        if ( flinching )
            return;

        // Writes the position into the translation column, so one matrix both turns and places the
        // model.
        rotation.m03 = (int)position[0];
        rotation.m13 = (int)position[1];
        rotation.m23 = (int)position[2];

        // The layout's previous transform is kept and put back at the end, so later draws through
        // figLayout are unaffected.
        AffineTrans defaultTrans = figLayout.getAffineTrans();
        tempTransform.set( transform );
        tempTransform.mul( rotation );
        figLayout.setAffineTrans( tempTransform );

        switch ( state )
        {
        case 3:
            // The smoke parameters come from hitTimers[0], the third being ten times the first
            // two, so the effect changes as the death timer grows.
            HoneyCaveCanvas.faceFlags[0] = HoneyCaveCanvas.faceFlags[1] = hitTimers[0];
            HoneyCaveCanvas.faceFlags[2] = hitTimers[0] * 10;

            eff3D.setTransparency( true );
            g3d.renderPrimitives( HoneyCaveCanvas.smokeTexture, 0, 0, figLayout, eff3D, 83890224, 1,
                HoneyCaveCanvas.zeroes, HoneyCaveCanvas.emptyInts, HoneyCaveCanvas.faceFlags, HoneyCaveCanvas.emptyInts );
            eff3D.setTransparency( false );
            break;
        default:
            model.setPosture( actions, 0, frame );
            // The scene light is set only for this draw and cleared afterwards.
            eff3D.setLight( PlayerCharacter.sceneLight );
            g3d.renderFigure( model, 0, 0, figLayout, eff3D );
            eff3D.setLight( null );
            break;
        }

        figLayout.setAffineTrans( defaultTrans );
    }

    /**
     * When inactive only the flag is written; otherwise the fields follow in the order load reads
     * them. Only x and z of position and direction are stored.
     */
    public final void save( DataOutputStream stream ) throws IOException
    {
        stream.writeBoolean( active );

        if ( !active )
            return;

        stream.writeInt( health );
        stream.writeFloat( position[0] );
        stream.writeFloat( position[2] );
        stream.writeInt( waypointIndex );
        stream.writeFloat( direction[0] );
        stream.writeFloat( direction[2] );
        stream.writeBoolean( reversed );
        stream.writeInt( moveSpeed );
        stream.writeLong( nextMoveTime );
        stream.writeInt( targetAngle );
        stream.writeBoolean( turnLeft );
        stream.writeInt( facing );
        stream.writeInt( frame );
        stream.writeLong( sfxTime );
        stream.writeInt( state );
    }

    /**
     * Reads the fields in the order save wrote them, and y keeps the value set by the constructor.
     * The rotation matrix is not stored, so it is rebuilt from targetAngle.
     */
    public final void load( DataInputStream stream ) throws IOException
    {
        active = stream.readBoolean();

        if ( !active )
            return;

        health = stream.readInt();
        position[0] = stream.readFloat();
        position[2] = stream.readFloat();
        waypointIndex = stream.readInt();
        direction[0] = stream.readFloat();
        direction[2] = stream.readFloat();
        reversed = stream.readBoolean();
        moveSpeed = stream.readInt();
        nextMoveTime = stream.readLong();
        targetAngle = stream.readInt();
        turnLeft = stream.readBoolean();
        facing = stream.readInt();
        frame = stream.readInt();
        sfxTime = stream.readLong();
        state = stream.readInt();

        rotation.rotationY( targetAngle );
    }
}
