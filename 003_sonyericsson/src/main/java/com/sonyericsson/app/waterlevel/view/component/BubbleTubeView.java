/*
 * Draws a level tube from five stacked sprites and moves its bubble by an amount proportional to a
 * tilt value. The constructor loads the images, stores the background size and lays everything out
 * at (0, 0) with no tilt. After that, layout must run again whenever the origin, tilt, orientation
 * or center visibility changes, because setOrientation and setCenterVisible only store a value
 * that layout reads. paint then draws each sprite at the position and transform layout left.
 */
package com.sonyericsson.app.waterlevel.view.component;

import com.sonyericsson.app.waterlevel.util.ImageCache;
import com.sonyericsson.app.waterlevel.view.gamecanvas.LevelToolCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class BubbleTubeView {
    private Sprite bubble;
    
    private Sprite tube;
    
    private Sprite glassVials;
    
    private Sprite backgroundTube;
    
    private int originX;
    
    private int originY;
    
    private int tubeHeight;
    
    private int tubeWidth;
    
    /**
     * A Sprite transform constant. Only TRANS_NONE, TRANS_ROT90, TRANS_ROT180 and TRANS_ROT270
     * have a layout branch; any other value leaves the bubble where it was.
     */
    private int orientation;

    private Sprite center;

    private boolean centerVisible;
    
    public BubbleTubeView(LevelToolCanvas screen) {

		backgroundTube = new Sprite(ImageCache
				.getImageFor(screen, "/background_tube.png"));
		tube = new Sprite(ImageCache.getImageFor(screen, "/tube.png"));
		glassVials = new Sprite(ImageCache.getImageFor(screen,
                "/glass_vials.png"));
		bubble = new Sprite(ImageCache.getImageFor(screen, "/bubble.png"));
        center = new Sprite(ImageCache.getImageFor(screen, "/center.png"));
        center.setVisible(false);

		tubeHeight = backgroundTube.getHeight();
		tubeWidth = backgroundTube.getWidth();

		layout(originX, originY, 0);

	}

	/**
	 * Back to front: the bubble is drawn over the tube but under the glass vials, and the center
	 * mark goes on top.
	 */
	public final void paint(Graphics graphics) {
		backgroundTube.paint(graphics);
		tube.paint(graphics);
		bubble.paint(graphics);
		glassVials.paint(graphics);
        center.paint(graphics);
	}
	
    /**
     * Scales max by degrees/25 with integer division, then clamps to [-max, max]. For max = 28:
     * degrees 5 gives 140/25 = 5, degrees 30 gives 33 clamped to 28, and degrees -40 gives -44
     * clamped to -28. The range holds only for max >= 0.
     */
    private static int clampOffset(int max, int degrees) {
        int offset = max * degrees / 25;
        if (offset > max) {
            offset = max;
        }
        if (offset < -max) {
            offset = -max;
        }
        return offset;
    }

    public final void layout(int x, int y, int degrees) {
        originX = x;
        originY = y;
       
        backgroundTube.setPosition(x, y);
        tube.setPosition(x + tubeWidth / 2 - tube.getWidth() / 2, 
                y + tubeHeight / 2 - tube.getHeight() / 2);
        glassVials.setPosition(x, y);
        center.setVisible(centerVisible);
        // Upright: every sprite except the bubble goes back to no transform, and the bubble keeps
        // whatever setBubbleTransform set.
        if (orientation == Sprite.TRANS_NONE) {
        	tube.setTransform(Sprite.TRANS_NONE);
            glassVials.setTransform(Sprite.TRANS_NONE);
           backgroundTube.setTransform(Sprite.TRANS_NONE);
            center.setTransform(Sprite.TRANS_NONE);
           
           int bubbleX = tube.getWidth() / 2 - 14;
            int bubbleY = tube.getHeight() / 2 + 35;

			// Half the tube width, less half the bubble and a 12-pixel margin, is the farthest the
			// bubble may move. For example, a 100-pixel tube and a 20-pixel bubble give 50 - 10 -
			// 12 = 28.
			int bubbleBox = tube.getWidth() / 2 - bubble.getWidth() / 2 - 12;
            int offX = clampOffset(bubbleBox, degrees);
			// The sign is flipped, so positive degrees move the bubble right and up.
			int offY = -clampOffset(tube.getHeight() / 2 - bubble.getHeight() / 2 - 12, degrees);
            bubble.setPosition(x + bubbleX + offX, y + bubbleY + offY);
		} else if (orientation == Sprite.TRANS_ROT180) {
            backgroundTube.setTransform(Sprite.TRANS_NONE);
            glassVials.setTransform(Sprite.TRANS_ROT180);
            center.setTransform(Sprite.TRANS_ROT180);
            
            int bubbleX = tube.getWidth() / 2 + 13;
            int bubbleY = tube.getHeight() / 2 + 6;
            int bubbleBox = tube.getWidth() / 2 - bubble.getWidth() / 2 - 12;
            int offX = -clampOffset(bubbleBox, degrees);
            int iOffY = 
                tube.getHeight() / 2 - bubble.getHeight() / 2 - 12;
            int offY = clampOffset(iOffY, degrees);
            bubble.setPosition(x + bubbleX + offX, y + bubbleY + offY);
		}
        else if (orientation == Sprite.TRANS_ROT90) {
        	tube.setTransform(Sprite.TRANS_ROT90);
            glassVials.setTransform(Sprite.TRANS_ROT270);
            center.setTransform(Sprite.TRANS_ROT270);
           backgroundTube.setTransform(Sprite.TRANS_ROT90);
           bubble.setTransform(Sprite.TRANS_ROT270);
            // The tube sits at the origin, and the glass and background are shifted 12 pixels up
            // and left instead of being centered as above.
            tube.setPosition(x, y);
            glassVials.setPosition(x - 12, y - 12);
            backgroundTube.setPosition(x - 12, y - 12);

           int bubbleX = tube.getWidth() / 2 - 23;
            int bubbleY = tube.getHeight() / 2 + 2;

			int bubbleBox = tube.getWidth() / 2 - bubble.getWidth() / 2 - 12;
            int offX = clampOffset(bubbleBox, degrees);
			int offY = -clampOffset(tube.getHeight() / 2 - bubble.getHeight() / 2 - 12, degrees);
            // Subtracting the negated offY makes positive degrees move the bubble right and down
            // in this orientation.
            bubble.setPosition(x + bubbleX + offX, y + bubbleY - offY);
       } else if (orientation == Sprite.TRANS_ROT270) {
            glassVials.setTransform(Sprite.TRANS_ROT90);
           center.setTransform(Sprite.TRANS_ROT90);
           backgroundTube.setTransform(Sprite.TRANS_ROT270);
           bubble.setTransform(Sprite.TRANS_ROT90);
            
            int bubbleX = tube.getWidth() / 2 + 18;
            int bubbleY = tube.getHeight() / 2 + 34;
            int bubbleBox = tube.getWidth() / 2 - bubble.getWidth() / 2 - 12;
            int offX = -clampOffset(bubbleBox, degrees);
            int iOffY = 
                tube.getHeight() / 2 - bubble.getHeight() / 2 - 12;
            int offY = clampOffset(iOffY, degrees);
            bubble.setPosition(x + bubbleX + offX, y + bubbleY - offY);
        }
        // The mark is centered on the glass vials after the branch, so it follows the 12-pixel
        // shift of the rotated-90 case.
        center.setPosition(
                glassVials.getX() + 
                    glassVials.getWidth() / 2 - center.getWidth() / 2,
                                   glassVials.getY() + 
                    glassVials.getHeight() / 2 - center.getHeight() / 2);
    }
	
    public final void setBubbleTransform(int transform) { 
		this.bubble.setTransform(transform);
	}

	public final void setTubeTransform(int transform) {
		this.tube.setTransform(transform);
	}

    public final void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public final void setCenterVisible(boolean visible) {
        centerVisible = visible;
    }
}
