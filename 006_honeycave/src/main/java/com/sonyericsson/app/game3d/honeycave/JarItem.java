package com.sonyericsson.app.game3d.honeycave;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * A collectable item.
 */
public final class JarItem {

    /**
     * A collected jar neither collides nor draws.
     */
    public boolean collected;
    public Vector3D position;
    
    /**
     * Shared by all jars. Render rewrites its translation before each use.
     */
    private static AffineTrans transform = new AffineTrans();
    /**
     * Static, so the most recently constructed jar's scene receives every bonus.
     */
    private static HoneyCaveCanvas scene;
    private static AffineTrans sharedTransform = new AffineTrans();
    private static Figure figure;

    /**
     * Construct a collectable
     * @param scene notified on collection
     */
    public JarItem(HoneyCaveCanvas scene) {
        collected = false;
        position = new Vector3D();
        this.scene = scene;
    }

    /**
     * Call once to load jar assets
     * @return success
     */
    public static boolean loadAssets() {
        try {
            figure = new Figure("/items/jar.mbac");
        } catch (Exception noFigure) {
            System.err.println("Jar Figure loading failed!");
            noFigure.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Set new position.
     * @param position new position
     */
    public final void setPosition(Vector3D position) {
        this.position.set(position);
        transform.setIdentity();
        transform.m03 = this.position.x;
        transform.m13 = this.position.y;
        transform.m23 = this.position.z;
    }

    /**
     * Does player collider intersect with me? Updates my status.
     * @param playerPosition player position
     * @param playerRadiusX player half-extent along x
     * @param playerRadiusZ player half-extent along z
     * @param playerHeight player height above its position
     */
    public final void checkCollision(Vector3D playerPosition, int playerRadiusX, int playerRadiusZ, int playerHeight) {
        if (collected) return;
        // A box overlap with the jar's half-size of 35 on every axis, where touching edges count.
        // The player spans y from position.y up to position.y plus height. For example, a jar at x
        // 100 and a player at x 40 with radius 25 meet at 65 and hit.
        if (playerPosition.x - playerRadiusX <= position.x + 35 && playerPosition.x + playerRadiusX >= position.x - 35) if (playerPosition.y <= position.y + 35
                && playerPosition.y + playerHeight >= position.y - 35) if (playerPosition.z - playerRadiusZ <= position.z + 35
                && playerPosition.z + playerRadiusZ >= position.z - 35) {
            // Awarded at most once per jar, because collected ends later checks.
            scene.awardBonus();
            collected = true;
        }
    }

    /**
     * Draw object using current world matrix on current scene with given view free parameters
     * @param view world matrix
     * @param g3d graphics to utilize
     * @param layout to use
     * @param effect to use
     */
    public final void render(AffineTrans view, Graphics3D g3d, FigureLayout layout, Effect3D effect) {
        if (collected) return;
        AffineTrans previousTrans = layout.getAffineTrans();
        sharedTransform.set(view);
        transform.m03 = position.x;
        transform.m13 = position.y;
        transform.m23 = position.z;
        sharedTransform.mul(transform);
        layout.setAffineTrans(sharedTransform);
        // The light is set only for the jar and cleared afterwards, so later figures draw without
        // it.
        effect.setLight(PlayerCharacter.sceneLight);
        g3d.renderFigure(figure, 0, 0, layout, effect);
        effect.setLight(null);
        layout.setAffineTrans(previousTrans);
    }

}
