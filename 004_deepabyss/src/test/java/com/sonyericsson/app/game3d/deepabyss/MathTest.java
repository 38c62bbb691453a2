/*
 * Checks Camera and PathWalker directly, without the emulator, against hand-worked fixed-point
 * values in which a unit vector reads 4096.
 */
package com.sonyericsson.app.game3d.deepabyss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.util.Vector;

import org.junit.Test;

/** Game rules that rest on the Micro3D fixed-point math: the camera's turn and view, a bird's flight and its wings. */
public class MathTest {
    @Test
    public void theCameraLooksWhereItIsTurnedAndSeesAheadInFront() {
        Camera camera = new Camera();
        camera.distance = 400;
        camera.target.set(100, 300, 100);
        camera.yaw = 1024; // a quarter turn: +x
        camera.updateView();
        assertEquals(4096, camera.direction.x);
        assertEquals(0, camera.direction.z);
        // A point 1000 ahead of the target lands on the view axis at depth 1000, and the camera's
        // distance of 400 does not change that figure.
        Vector3D ahead = camera.viewTransform.transform(new Vector3D(1100, 300, 100));
        assertEquals(0, ahead.x);
        assertEquals(0, ahead.y);
        assertEquals(1000, Math.abs(ahead.z));
        camera.yaw = 0;
        camera.updateView();
        assertEquals(4096, camera.direction.z);
        // Turned back to yaw 0, a point 1000 along +z lands at the same depth, so the view turns
        // with the yaw.
        assertEquals(ahead.z, camera.viewTransform.transform(new Vector3D(100, 300, 1100)).z);
    }

    @Test
    public void aBirdFliesAlongItsPathAndItsWingsSpanAcrossIt() {
        Vector path = new Vector();
        path.addElement(new Vector3D(0, 300, 0));
        path.addElement(new Vector3D(1000, 300, 0));
        PathWalker bird = new PathWalker();
        bird.setWaypoints(path);
        // Half a unit of update carries the bird from x 0 to 200 along the first leg.
        bird.update(0.5F);
        assertEquals(200, (int) bird.position[0]);
        // Flying along +x, the bird's right side points along -z.
        assertEquals(-4096, bird.right.z);
        assertTrue("a wing tip", bird.collides(30, 119, 200, 300, 140));
        assertFalse("beside the wing", bird.collides(30, 119, 200, 300, 200));
        assertFalse("ahead of the beak", bird.collides(30, 119, 350, 300, 0));
    }
}
