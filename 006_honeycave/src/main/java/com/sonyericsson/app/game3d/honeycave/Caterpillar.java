/*
 * Drives a small enemy that crawls back and forth between two waypoints given to spawn. It turns
 * to face each leg at once, hurts the player on contact, and fades into smoke when its health
 * drops below zero. A state of 0 or 1 walks, 2 runs the death timer, and 3 means gone, so the
 * enemy is neither moved nor drawn. loadAssets must succeed before spawn, which reads the shared
 * animation's frame count. Each frame the caller runs update and then render, and save and load
 * share one field order.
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

public final class Caterpillar extends Listener
{
    /**
     * Half-sizes of the contact box; update tests it with position lifted by extents.y.
     */
    public static final Vector3D extents = new Vector3D( 30, 55, 30 );

    public int health = 20;

    // state
    private CollisionWorld stage;
    private AffineTrans rotation = new AffineTrans();
    private static AffineTrans tempTransform = new AffineTrans();
    private static Figure model;
    private static ActionTable actions;

    public float[] position = new float[3];
    private int speed;
    private Vector3D[] waypoints = new Vector3D[2];
    public int waypointIndex;
    private float[] direction = new float[3];
    private boolean reachedX, reachedZ;
    public boolean reversed = false;
    private int frame;
    private long pauseUntil;
    private boolean flinching;
    /**
     * Earliest time in milliseconds for the next contact damage; 0 lets the next touch hit at
     * once.
     */
    private long nextHitTime;
    /**
     * Death-effect counter that onTrigger starts at 30; once it passes 100 the caterpillar is
     * gone.
     */
    private int deathTimer;
    /**
     * 0 or 1 walking, 2 dying, 3 gone.
     */
    private int state;

    // temps
    private Vector3D tmpVector = new Vector3D();

    /**
     * Only stores the stage. spawn must run before the first update, because move reads waypoints,
     * which start out null.
     */
    public Caterpillar( CollisionWorld stage )
    {
        this.stage = stage;
    }

    /**
     * Sets a patrol from (x0,y,z0) to (x1,y,z1) at speed 200 and aims at waypoints[1]; position is
     * left as it is. The start frame is random in 0..frames-1, so several caterpillars do not
     * crawl in step.
     */
    public final void spawn( int x0, int x1, int z0, int z1, int y )
    {
        waypoints[0] = new Vector3D( x0, y, z0 );
        waypoints[1] = new Vector3D( x1, y, z1 );
        speed = 200;
        waypointIndex = 1;
        setPath( waypoints[0], waypoints[1] );
        reversed = false;
        reachedX = false;
        reachedZ = false;
        state = 1;
        frame = Math.abs( HoneyCaveCanvas.random.nextInt() % actions.getNumFrames( 0 ) );
    }

    /**
     * Loads the shared model and crawl animation, and returns false with a logged stack trace if
     * either fails.
     */
    public static boolean loadAssets()
    {
        try
        {
            model = new Figure( "/bees/larva.mbac" );
        }
        catch ( Exception e )
        {
            System.err.println( "Caterpillar Figure loading failed!" );
            e.printStackTrace();
            return false;
        }

        try
        {
            actions = new ActionTable( "/bees/larva_crawl.mtra" );
        }
        catch ( Exception e )
        {
            System.err.println( "Caterpillar ActionTable loading failed!" );
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Case 2 falls through into case 3's return after advancing the death timer, so a dying or
     * gone caterpillar never moves or touches the player. At a deltaTime of 0.1 the timer gains 4
     * per update, so starting from 30 it passes 100 after 18 updates.
     */
    public final void update( float deltaTime, long timeMillis )
    {
        switch ( state )
        {
        case 2:
            deathTimer += (int)( 20f * deltaTime );
            deathTimer += 2;

            if ( deathTimer > 100 )
                state = 3;
        case 3:
            return;
        default:
            move( deltaTime );
            // The contact box is tested as if raised by extents.y, and position is then put back
            // so movement is unaffected.
            position[1] += extents.y;
            if ( stage.touchesPlayer( position, extents ) )
            {
                if ( timeMillis >= nextHitTime )
                {
                    // Contact deals 20 damage at most once per 500 ms while it lasts; leaving
                    // contact lets the next touch hit at once.
                    stage.applyDamage( 20 );
                    nextHitTime = timeMillis + 500;
                }
            }
            else
                nextHitTime = 0;
            position[1] -= extents.y;

            // Ends a 200 ms flinch and opens a further 200 ms window in which onTrigger will not
            // restart it.
            if ( flinching && timeMillis > pauseUntil )
            {
                pauseUntil = timeMillis + 200;
                flinching = false;
            }
        }
    }

    /**
     * Moves only in x and z, and an axis with zero direction always counts as reached and is
     * snapped to the waypoint. When both axes are reached, the index steps forward, or backward
     * while reversed, and wraps between the two waypoints; setPath then aims the new leg.
     */
    private void move( float deltaTime )
    {
        position[0] += speed * direction[0] * deltaTime;
        position[2] += speed * direction[2] * deltaTime;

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

        // The frame advances by 1000000 times deltaTime, truncated, and restarts at 0 after
        // passing the frame count of action 0.
        frame += ( 1000000f * deltaTime );
        if ( frame > actions.getNumFrames( 0 ) )
        {
            frame = 0;
        }
    }

    /**
     * Sets a unit direction in x and z, dividing by 4096 because Vector3D.unit gives length 4096,
     * and turns the model at once toward the axis with the larger difference. The angles are -1024
     * for -x, 1024 for +x, 2048 for -z and 0 for +z, where 4096 is a full turn. From (100,0,0) to
     * (0,0,40) the x difference wins, which gives -1024.
     */
    private void setPath( Vector3D o1, Vector3D o2 )
    {
        tmpVector.set( o2.x - o1.x, o2.y - o1.y, o2.z - o1.z );
        tmpVector.unit();
        direction[0] = (float)tmpVector.x / 4096f;
        direction[2] = (float)tmpVector.z / 4096f;
        if ( Math.abs( o2.x - o1.x ) > Math.abs( o2.z - o1.z ) )
        {
            if ( o1.x > o2.x )
                rotation.rotationY( -1024 );
            else
                rotation.rotationY( 1024 );
        }
        else
        {
            if ( o1.z > o2.z )
                rotation.rotationY( 2048 );
            else
                rotation.rotationY( 0 );
        }
    }

    /**
     * Returns true only for the hit that takes health below zero. With health 20 and hits of 10,
     * the second hit leaves 0 and the third kills, and any later hit returns false. A hit that
     * leaves health at zero or above hides the model for 200 ms, unless a pause window is still
     * open.
     */
    public final boolean onTrigger( int damage, long time )
    {
        if ( health < 0 )
            return false;

        health -= damage;

        if ( health < 0 )
        {
            deathTimer = 30;
            state = 2;
            flinching = false;
            rotation.setIdentity();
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
     * Draws nothing when gone or flinching, and keeps the layout's transform aside to restore it
     * after the draw.
     */
    public final void render( AffineTrans transform, Graphics3D g3d, FigureLayout figLayout, Effect3D eff3D )
    {
        if ( state == 3 )
            return;

        if ( flinching )
            return;

        AffineTrans defaultTrans = figLayout.getAffineTrans();

        switch ( state )
        {
        case 2:
            // The dying smoke is drawn unrotated at the position, with its parameters taken from
            // deathTimer.
            rotation.setIdentity();
            rotation.m03 = (int)position[0];
            rotation.m13 = (int)position[1];
            rotation.m23 = (int)position[2];
            tempTransform.set( transform );
            tempTransform.mul( rotation );

            figLayout.setAffineTrans( tempTransform );

            HoneyCaveCanvas.faceFlags[0] = HoneyCaveCanvas.faceFlags[1] = deathTimer;
            HoneyCaveCanvas.faceFlags[2] = deathTimer * 10;

            eff3D.setTransparency( true );

            g3d.renderPrimitives( HoneyCaveCanvas.smokeTexture, 0, 0, figLayout, eff3D, 83890224,
                1, HoneyCaveCanvas.zeroes, HoneyCaveCanvas.emptyInts, HoneyCaveCanvas.faceFlags, HoneyCaveCanvas.emptyInts );

            eff3D.setTransparency( false );

            break;
        default:
            // The walking model keeps the facing set by setPath; only its translation is
            // refreshed.
            rotation.m03 = (int)position[0];
            rotation.m13 = (int)position[1] + 0;
            rotation.m23 = (int)position[2];
            tempTransform.set( transform );
            tempTransform.mul( rotation );
            figLayout.setAffineTrans( tempTransform );
            model.setPosture( actions, 0, frame );
            g3d.renderFigure( model, 0, 0, figLayout, eff3D );
            break;
        }

        figLayout.setAffineTrans( defaultTrans );
    }

    /**
     * Field order must match load, and only x and z of position and direction are written.
     */
    public final void save( DataOutputStream stream ) throws IOException
    {
        stream.writeInt( health );
        stream.writeFloat( position[0] );
        stream.writeFloat( position[2] );
        stream.writeInt( waypointIndex );
        stream.writeFloat( direction[0] );
        stream.writeFloat( direction[2] );
        stream.writeBoolean( reversed );
        stream.writeInt( frame );
        stream.writeLong( nextHitTime );
        stream.writeInt( state );
    }

    /**
     * After reading, the facing is rebuilt from the stored direction with the x sign checked
     * first. An x-axis leg therefore gets ±1024 back, and a z-axis leg gets 2048 or 0.
     */
    public final void load( DataInputStream stream ) throws IOException
    {
        health = stream.readInt();
        position[0] = stream.readFloat();
        position[2] = stream.readFloat();
        waypointIndex = stream.readInt();
        direction[0] = stream.readFloat();
        direction[2] = stream.readFloat();
        reversed = stream.readBoolean();
        frame = stream.readInt();
        nextHitTime = stream.readLong();
        state = stream.readInt();

        if ( direction[0] < 0 )
            rotation.rotationY( -1024 );
        else if ( direction[0] > 0 )
            rotation.rotationY( 1024 );
        else if ( direction[2] < 0 )
            rotation.rotationY( 2048 );
        else
            rotation.rotationY( 0 );
    }
}
