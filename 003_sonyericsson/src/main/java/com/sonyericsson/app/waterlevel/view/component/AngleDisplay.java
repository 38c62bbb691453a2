package com.sonyericsson.app.waterlevel.view.component;

import com.sonyericsson.app.waterlevel.util.ImageCache;
import com.sonyericsson.app.waterlevel.util.MathUtils;
import com.sonyericsson.app.waterlevel.util.SpriteText;
import com.sonyericsson.app.waterlevel.view.gamecanvas.LevelToolCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
 * Text display of an angle value.
 *
 */
public final class AngleDisplay {

    private int height;
    private int width;
    private Sprite displaySprite;
    private int alignment;
    private int angleValue;
    private SpriteText angleFont;
    private SpriteText referenceFont;
    private SpriteText activeFont;
    private int positionX;
    private int positionY;
    private boolean rawValue = true;
    
    /**
     * Creates an initialized AngleDisplay.
     * @param isReferenceDisplay if the textures of a reference angle display should be used.
     * @param canvas The canvas
     */
    public AngleDisplay(LevelToolCanvas canvas, boolean isReferenceDisplay) {
        // Reference displays use their own frame and font images. Normal displays also load a
        // second font, which selectFont can switch to.
        if (isReferenceDisplay) {
            displaySprite = new Sprite(ImageCache.getImageFor(canvas, "/display_reference_angle.png"));
        } else {
            displaySprite = new Sprite(ImageCache.getImageFor(canvas, "/display_angle.png"));
        }
        Image angleFontImage = null;
        Image referenceFontTexture = null;

        if (isReferenceDisplay) {
            angleFontImage = ImageCache.getImageFor(canvas, "/alphabet_reference_angle.png");
        }
        else {
            angleFontImage = ImageCache.getImageFor(canvas, "/alphabet.png");
            referenceFontTexture = ImageCache.getImageFor(canvas, "/alphabet_alpha.png");
        }
        // If the canvas-specific lookup finds nothing, the same paths are loaded through
        // ImageCache.getImage. In the normal case this reloads both fonts, so both come from the
        // same source.
        if (angleFontImage == null) {
            if (isReferenceDisplay) {
                angleFontImage = ImageCache.getImage("/alphabet_reference_angle.png");
            }
            else {
                angleFontImage = ImageCache.getImage("/alphabet.png");
                referenceFontTexture = ImageCache.getImage("/alphabet_alpha.png");
            }
        }

        // The character order must match the glyph order in the font image. The last two
        // characters are the unit suffixes that paint appends.
        angleFont = new SpriteText(angleFontImage, "0123456789.-\ufffd#");
        // Reference displays never get a second font, so referenceFont stays null for them.
        if (referenceFontTexture!=null) {
            referenceFont = new SpriteText(referenceFontTexture, "0123456789.-\ufffd#");
        }
        
        activeFont = angleFont;
        
        height = displaySprite.getHeight();
        width = displaySprite.getWidth();
        // positionX and positionY are still 0 here, so the frame starts at the origin until
        // setPosition is called.
        setPosition(positionX, positionY);
    }
    
    /**
     * Sets if the value should be shown as the raw degree value or in radians.
     * @param raw If the value should be shown in degrees rather than radians.
     */
    public void setRawValue(boolean raw) {
        rawValue = raw;
    }
    
    /**
     * Renders the display and the angle value.
     *
     * @param g graphics
     * @see javax.microedition.lcdui.game.Sprite#paint(Graphics)
     */
    public void paint(Graphics g) {
        displaySprite.paint(g);

        
        String angle;
        
        if (rawValue) {
            angle = angleValue + ""+"\ufffd";
        } else {
            // Radians are rounded to one decimal by MathUtils.round. For example, 90 degrees is
            // about 1.57 before rounding.
            angle = MathUtils.round(Math.toRadians(angleValue), 1)+""+"#";
        }
        int widthInChars = angle.length();
        
        // The text length used for centering depends on the rotation.
        if (angleValue>=0) {
            if (alignment == Sprite.TRANS_NONE || alignment == Sprite.TRANS_ROT90) {
                --widthInChars;
            } else if (alignment == Sprite.TRANS_ROT180 || alignment == Sprite.TRANS_ROT270) {
                ++widthInChars;
            }
        }
        

        // Any alignment other than the four rotations (such as the mirrored transforms) draws the
        // frame but no text.
        if (alignment == Sprite.TRANS_ROT90 || alignment == Sprite.TRANS_ROT270) {
            
            // Each character counts as 18 pixels when centering. For example, 3 characters start
            // 27 pixels before the frame centre, and the other axis is shifted by a fixed 15.
            activeFont.drawText(g, angle, (this.positionX + (this.width / 2)) - 15,
                (this.positionY + (this.height / 2)) - ((widthInChars * 18) / 2), alignment);
        } else if (alignment == Sprite.TRANS_NONE || alignment == Sprite.TRANS_ROT180) {

            activeFont.drawText(g, angle, (this.positionX + (this.width / 2)) - ((widthInChars * 18) / 2),
                (this.positionY + (this.height / 2)) - 15, alignment);
        }

    }

    /**
     * Sets the on-screen position of the angle display.
     *
     * @param position2X on-screen x position of the left edge of the display.
     * @param position2Y on-screen y position of the upper edge of the display.
     * @see Layer#setPosition(int, int)
     */
    public void setPosition(int position2X, int position2Y) {
        positionX = position2X;
        positionY = position2Y;
        displaySprite.setPosition(position2X, position2Y);
    }


    /**
     * Sets the transformation used to draw the AngleDisplay on-screen.
     * {@link Sprite#TRANS_ROT90} and {@link Sprite#TRANS_ROT270} are rejected.
     *
     * @param transform The transformation, TRANS_*
     * @see Sprite#setTransform(int)
     */
    public void setTransform(int transform) {
        // Only the two quarter turns are rejected, so mirrored transforms pass through to
        // Sprite.setTransform. Text rotation is set separately through setAngle.
        if (transform != Sprite.TRANS_ROT90 && transform != Sprite.TRANS_ROT270) {
            displaySprite.setTransform(transform);
            return;
        }
        throw new IllegalArgumentException("invalid transform, must be TRANS_NONE or TRANS_ROT180");
    }

    /**
     * Returns the on-screen height of the AngleDisplay.
     * @return the height
     */
    public int getHeight() {
        return height;
    }
    
    /**
     * Returns the on-screen width of the AngleDisplay.
     * @return the width
     */
    public int getWidth() {
        return width;
    }
    /**
     * Sets the spirit level angle on the display.
     * @param angle The angle
     * @param newAlignment the rotation of the text, a Sprite TRANS_* value.
     */
    public void setAngle(int angle, int newAlignment) {
        // The value is clamped here, so paint only sees values that MathUtils.clamp returns.
        angleValue = MathUtils.clamp(angle);
        alignment = newAlignment;
    }

    /**
     * Selects which font should be used. 
     * @param selectReferenceFont If true, then reference angle font should be used.
     */
    public void selectFont(boolean selectReferenceFont) {
        // On a reference display referenceFont is null, so a request for it falls back to
        // angleFont.
        if (selectReferenceFont && referenceFont!=null) {
            activeFont = referenceFont;
        } else {
            activeFont = angleFont;
        }
    }

}
