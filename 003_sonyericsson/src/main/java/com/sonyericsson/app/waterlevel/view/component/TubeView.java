package com.sonyericsson.app.waterlevel.view.component;

import com.sonyericsson.app.waterlevel.util.ImageCache;
import com.sonyericsson.app.waterlevel.view.gamecanvas.LevelToolCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
 * Representation of a tube (one-dimensional) view for the spirit level.
 *
 */
public final class TubeView {

    private Sprite backgroundSprite;
    private Sprite tubeSprite;
    private Sprite glassVialsSprite;
    private Sprite bubbleSprite;
    private Sprite centerSprite;
    private boolean centerVisible;
    private int height;
    private int width;
    private int originX;
    private int originY;

    /**
     * Creates an initialized TubeView.
     *
     * @param canvas The canvas.
     */
    public TubeView(LevelToolCanvas canvas) {
        backgroundSprite = new Sprite(ImageCache.getImageFor(canvas, "/background_tube.png"));
        tubeSprite = new Sprite(ImageCache.getImageFor(canvas, "/tube.png"));
        glassVialsSprite = new Sprite(ImageCache.getImageFor(canvas, "/glass_vials.png"));
        bubbleSprite = new Sprite(ImageCache.getImageFor(canvas, "/bubble.png"));
        centerSprite = new Sprite(ImageCache.getImageFor(canvas, "/center.png"));
        // The center stays hidden until setPosition applies the centerVisible flag.
        centerSprite.setVisible(false);
        height = backgroundSprite.getHeight();
        width = backgroundSprite.getWidth();
        // The origin is still (0, 0) here, and a zero deviation places the bubble at the tube
        // centre.
        setPosition(originX, originY, 0, 0);
    }
    
    /**
     * Scales the value so that 25 maps to clampLimit, then clamps it to plus or minus the limit.
     * For example, with a limit of 40, a value of 10 gives 16 and a value of 30 gives 48, which is
     * clamped to 40. Integer division truncates toward zero.
     */
    private static int clampOffset(int clampLimit, int value) {
        int returnValue = (clampLimit * value) / 25;
        if (returnValue>clampLimit) {
            returnValue = clampLimit;
        } 

        if (returnValue < -clampLimit) {
            returnValue = -clampLimit;
        }
        return returnValue;
    }

    /**
     * Renders the images of the TubeView.
     * @param g The graphic context
     */
    public void paint(Graphics g) {
        backgroundSprite.paint(g);
        tubeSprite.paint(g);
        bubbleSprite.paint(g);
        glassVialsSprite.paint(g);
        centerSprite.paint(g);
    }

    /**
     * Sets the on-screen position of the tube view and its bubble. 
     *
     * @param hSpriteX on-screen x position of the left edge of the view.
     * @param hSpriteY on-screen y position of the upper edge of the view.
     * @param bubblePositionValueX The bubble's deviation from center; 25 reaches the tube edge.
     * @param bubblePositionValueY The bubble's deviation from center; 25 reaches the tube edge.
     *
     * @see Layer#setPosition( int, int)
     */
    public void setPosition(int hSpriteX, int hSpriteY, int bubblePositionValueX, int bubblePositionValueY) {
        originX = hSpriteX;
        originY = hSpriteY;
        
        // setCenterVisible only takes effect on the next call to setPosition.
        centerSprite.setVisible(centerVisible);

        // width and height come from the background itself, so the background lands on hSpriteX
        // and hSpriteY. The other sprites are centred within it.
        backgroundSprite.setPosition(hSpriteX + (width / 2) - (backgroundSprite.getWidth() / 2),
            hSpriteY + (height / 2) - (backgroundSprite.getHeight() / 2));

        tubeSprite.setPosition(hSpriteX + (width / 2) - (tubeSprite.getWidth() / 2),
            hSpriteY + (height / 2) - (tubeSprite.getHeight() / 2));

        glassVialsSprite.setPosition(hSpriteX + (width / 2) - (glassVialsSprite.getWidth() / 2),
            hSpriteY + (height / 2) - (glassVialsSprite.getHeight() / 2));

        // Reads the glass vials position, so it must run after that sprite is moved.
        centerSprite.setPosition(glassVialsSprite.getX() + (glassVialsSprite.getWidth() / 2) - (centerSprite.getWidth() / 2),
            glassVialsSprite.getY() + (glassVialsSprite.getHeight() / 2) - (centerSprite.getHeight() / 2));

        // Calculate new bubble position. It should never move outside the tubeSprite.
        
        int clampedX = tubeSprite.getX() + (tubeSprite.getWidth() / 2) - (bubbleSprite.getWidth() / 2);
        // This is the bubble position at the tube centre, so tubeSprite must already be
        // positioned.
        int clampedY = tubeSprite.getY() + (tubeSprite.getHeight() / 2) - (bubbleSprite.getHeight() / 2);
        
        // Half the free travel of the bubble inside the tube on each axis.
        int maxX = (tubeSprite.getWidth() / 2) - (bubbleSprite.getWidth() / 2);
        int maxY = (tubeSprite.getHeight() / 2) - (bubbleSprite.getHeight() / 2);
        
        int modifierValueX = TubeView.clampOffset(maxX, bubblePositionValueX);
        int modifierValueY = TubeView.clampOffset(maxY, bubblePositionValueY);

        // Ellipse test
        int distanceResult = (modifierValueX * modifierValueX) + (modifierValueY * modifierValueY);
        
        // Moves the bubble using modifier values if within ellipse area.
        if (distanceResult <= (maxX * maxY)) {
            // Reached only when the squared offset is at most maxX*maxY. Otherwise the bubble
            // keeps its previous position and is not pushed to the edge. For example, with both
            // limits at 20, offsets of 15 and 15 give 450, which exceeds 400, so the bubble does
            // not move.
            bubbleSprite.setPosition(clampedX + modifierValueX, clampedY + modifierValueY);
        }
    }
    
    /**
     * @return The width of the background sprite.
     */
    public int getWidth() {
        return width;
    }
    
    /**
     * Sets if center should be visible.
     * @param newCenterVisible If true makes the center visible on screen, 
     * otherwise hides center.
     */
    public void setCenterVisible(boolean newCenterVisible) {
        centerVisible = newCenterVisible;
    }


}
