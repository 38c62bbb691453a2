package com.sonyericsson.app.waterlevel.view.component;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Animation sprite associated with an animation index.
 *
 */
public final class SpriteAnimation {

    private Sprite sprite;
    private int index;

    /**
     * There are 23 steps: frame 0 is held for nine ticks, then the animation climbs to frame 3,
     * holds there, and steps back down. Every entry must stay below 4, because the image is cut
     * into four frames.
     */
    private int[] frameSequence = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
        1, 2, 2, 3, 3, 3, 3, 3, 3, 2,
        2, 1, 1
        };
    
    /**
     * Creates an initialized SpriteAnimation.
     *
     * @param animationIndex an animation index.
     * @param animationFrames all the frames that the animation uses
     */
    public SpriteAnimation(int animationIndex, Image animationFrames) {
        index = animationIndex;
        // The image is split into four equal-width frames. Sprite rejects an image whose width is
        // not a whole multiple of frameWidth.
        int frameWidth = animationFrames.getWidth() / 4;
        int frameHeight = animationFrames.getHeight();
        sprite = new Sprite(animationFrames, frameWidth, frameHeight);
        sprite.setFrameSequence(frameSequence);
    }
    
    /**
     * Advances the animation one frame. 
     */
    public void advance() {
        // After the last entry of the sequence, nextFrame wraps back to the first.
        sprite.nextFrame();
    }

    /**
     * Provides access to the animation's sprite.
     * @return The sprite
     */
    public Sprite getSprite() {
        return sprite;
    }

    /**
     * Provides access to the animation's index.
     * @return the index
     */
    public int getIndex() {
        return index;
    }
}
