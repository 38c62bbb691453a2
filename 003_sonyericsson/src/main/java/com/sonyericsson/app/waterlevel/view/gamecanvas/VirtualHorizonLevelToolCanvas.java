/*
 * Artificial horizon screen. applyReading keeps the three axis readings divided by 10. updateState
 * turns the X/Y tilt into an angle with atan2 and puts the horizon centre on a circle around the
 * screen centre. It then extends the horizon 250 px to each side, perpendicular to that angle, to
 * form the sky triangle. paint fills the screen with the ground colour, draws the sky triangle,
 * and layers the background sprite, command bar and lens over it.
 */
package com.sonyericsson.app.waterlevel.view.gamecanvas;

import com.sonyericsson.app.waterlevel.util.ImageCache;
import com.sonyericsson.app.waterlevel.util.MathUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class VirtualHorizonLevelToolCanvas extends LevelToolCanvas {

    private int sensorX;
    private int sensorY;
    private int sensorZ;
    private Image lensImage;
    private Sprite backgroundSprite;
    private int horizonCenterX;
    private int horizonCenterY;
    private int horizonLeftX;
    private int horizonLeftY;
    private int horizonRightX;
    private int horizonRightY;
    private int centerX;
    private int centerY;

    public VirtualHorizonLevelToolCanvas() {

        lensImage = ImageCache.getImageFor(this, "/lens.png");
        // Ground colour used by paint to fill the whole canvas.
        backgroundColor = 0x996600;

        backgroundSprite = new Sprite(ImageCache.getImageFor(this, "/background.png"));
        setActive(false);

        // The sprite's centre is the pivot for all the horizon geometry and for the lens.
        centerX = backgroundSprite.getWidth() / 2;
        centerY = backgroundSprite.getHeight() / 2;
    }

    public final void applyReading(final int[] normalizedData) {

        // Integer division truncates toward zero. For example, 257 gives 25 and -257 gives -25.
        sensorX = normalizedData[0] / 10;
        sensorY = normalizedData[1] / 10;
        sensorZ = normalizedData[2] / 10;
    }

    public final void updateState() {

        int angle;
        int y = 1;

        // A negative Z flips the sign of X and Y in the fields themselves. The block at the end of
        // this method flips them back, so they end up unchanged.
        if (sensorZ < 0) {
            y = -1;
        }

        sensorX *= y;
        sensorY *= y;

        // The centre terms cancel, so the arguments reduce to -sensorY and sensorX. The result is
        // converted to degrees and truncated to an int.
        angle = (int) ((MathUtils.atan2(centerY - sensorY - centerY,
                centerX + sensorX - centerX)) * 180 / Math.PI);

        angle = -angle;

        // The horizon centre lies lensHeight/2 + 23 from the screen centre along the angle, with
        // sin subtracted because screen y grows downward. For a lens 100 high and an angle of 0,
        // this gives (centerX + 73, centerY).
        horizonCenterX = centerX + (int) (((lensImage.getHeight() / 2) + 23)
                * Math.cos(Math.toRadians(angle)));
        horizonCenterY = centerY - (int) (((lensImage.getHeight() / 2) + 23)
                * Math.sin(Math.toRadians(angle)));

        int FHOR = 250;
        // The end points lie 250 px away at angle ∓ 90°, shifted by the tilt. At angle 0 with zero
        // tilt, the left point is 250 px below the horizon centre and the right point 250 px above
        // it.
        horizonLeftX = horizonCenterX
                + (-sensorX)
                + (int) (FHOR * Math.cos(Math.toRadians(angle - 90)));
        horizonLeftY = horizonCenterY
                + (+sensorY)
                - (int) (FHOR * Math.sin(Math.toRadians(angle - 90)));

        horizonRightX = horizonCenterX
                + (-sensorX)
                + (int) (FHOR * Math.cos(Math.toRadians(angle + 90)));
        horizonRightY = horizonCenterY
                + (+sensorY)
                - (int) (FHOR * Math.sin(Math.toRadians(angle + 90)));

        // With a negative Z, only the centre is recomputed, from the restored signs. The triangle
        // end points keep the values computed with the flipped signs.
        if (sensorZ < 0) {
            sensorX = -sensorX;
            sensorY = -sensorY;
            angle = (int) ((MathUtils.atan2(centerY - sensorY - centerY,
                    centerX + sensorX - centerX)) * 180 / Math.PI);
            angle = -angle;
            horizonCenterX = centerX + (int) (((lensImage.getHeight() / 2) + 23)
                    * Math.cos(Math.toRadians(angle)));
            horizonCenterY = centerY - (int) (((lensImage.getHeight() / 2) + 23)
                    * Math.sin(Math.toRadians(angle)));
        }
        backgroundSprite.setPosition(0, 0);

        //Hide unused buttons
        keyOne = Canvas.KEY_NUM1;
        // Only key one stays active; the other three use the inherited disabledKey value.
        keyNine = disabledKey;
        keyThree = disabledKey;
        keySeven = disabledKey;
    }

    /**
     * Paints the screen.
     *
     * @param g the Graphics context.
     */
    public void paint(final Graphics g) {

        int sky_coloring = 0xCCEEFF;

        // Draw order matters: ground, sky triangle, background sprite, command bar, then lens on
        // top.
        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(sky_coloring);
        g.fillTriangle(horizonLeftX, horizonLeftY, horizonRightX, horizonRightY,
                horizonCenterX, horizonCenterY);
        backgroundSprite.paint(g);
        commandBar.paint(g);
        // The lens is centred on the same sprite centre used as the horizon pivot.
        g.drawImage(lensImage, backgroundSprite.getWidth() / 2 - lensImage.getWidth() / 2,
                backgroundSprite.getHeight() / 2 - lensImage.getHeight() / 2,
                Graphics.TOP | Graphics.LEFT);

        // This screen draws only one soft button, matching the single active key.
        softButtons.drawOutlinedButton(g, -36, 8, 0, 2);
        softButtons.drawButton(g, 0, 15, 2, 0);
        softButtons.drawNumber(g, 30, 13, 0, 0);
    }
}
