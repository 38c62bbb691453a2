/*
 * Carousel main menu that places five slots on a circle: LEFT and RIGHT turn the ring, and the
 * select command opens the screen that matches the front slot's label. A key handler changes
 * selectedIndex and topIndex in one step and sets reverse. paintItems then moves every slot's
 * angle by 5 degrees per paint until the selected slot reaches 0, so repaints drive the visible
 * turn. The busy, childPanel.busy and keyHeld flags block new moves during a turn, and a held key
 * chains the next move when a slot reaches the front. Entering, resuming and pausing start or stop
 * the menu music.
 */
package com.sonyericsson.app.greenapp.screens2;

import com.sonyericsson.app.error.StorageException;
import com.sonyericsson.app.settings.SettingsStore;
import com.sonyericsson.jme.sound.SoundPlayer;
import com.sonyericsson.jme.ui.BaseScreen;
import com.sonyericsson.jme.ui.SelectableList;
import com.sonyericsson.i18n.GraphicsUtils;
import com.sonyericsson.i18n.ImageCache;
import com.sonyericsson.i18n.TextResources;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;

/**
 * Rotating carousel menu. Each Slot's angle is in degrees (0 to 359), and 0 is the
 * front position for the selected item. The sprites vector is parallel to items, indexed the same
 * way.
 */
public class MainMenuScreen extends SelectableList implements CommandListener {
	/**
	 * Angles are in degrees. ANGLE_INC is the step per paint, and ANGLE_DELTA shifts the cosine in
	 * paintItem so that angle 0 sits at the horizontal centre.
	 */
	private static final int ANGLE_INIT = 0;
	private static final int ANGLE_MAX = 360;
    private static final int ANGLE_MIN = 0;
    private static final int ANGLE_INC = 5;
    private static final int ANGLE_DELTA = 90;

    /**
     * Base item size as a fraction of the screen width; getItemSize enlarges it up to 1.9 times
     * for the front slot.
     */
    private static final float ITEM_WIDTH_RATIO = 0.18f;

    private Vector sprites = new Vector();
    private Image dropImage;
    private Image backgroundImage2;
    /**
     * True after a LEFT move, when angles grow on each paint; false after a RIGHT move, when they
     * shrink.
     */
    private boolean reverse;
    /**
     * Set while an accepted move has not been released; it opens handleKey's gate and lets
     * paintItems chain the next move.
     */
    private boolean keyHeld;

    private Command selectCommand;
    private Command exitCommand;

    private SoundPlayer soundPlayer;

    
    public MainMenuScreen() {
        super(TextResources.getText("JAVA_APP_GREEN_APP_TITLE"), 1);
        
        this.selectCommand = new Command(TextResources.getText("JAVA_APP_GREEN_SELECT"), Command.OK, 0);
        this.exitCommand = new Command(TextResources.getText("JAVA_APP_GREEN_EXIT"), Command.EXIT, 0);

        addCommand(this.selectCommand);
        addCommand(this.exitCommand);
        setCommandListener(this);

        // set the background image
        this.backgroundImage2 = ImageCache.getImage("/images/bg_title.png");
        this.dropImage = ImageCache.getImage("/images/3D_waterdrop.png");

        // Each slot pairs a label and a color with a two-frame icon; commandAction later picks the
        // target screen by this label text.
        addItem(new Slot(this, TextResources.getText("JAVA_APP_GREEN_TODAYS_SESSION"),
                GraphicsUtils.adjustColor(0x72, 0xA5, 0xDC, 0)), ImageCache.getImage("/images/icon_actions.png"));

        addItem(new Slot(this, TextResources.getText("JAVA_APP_GREEN_CHECK_YOUR_PET"),
                GraphicsUtils.adjustColor(0x40, 0x8D, 0x8C, 0)), ImageCache.getImage("/images/icon_status02.png"));

        addItem(new Slot(this, TextResources.getText("JAVA_APP_GREEN_SHARE"),
                GraphicsUtils.adjustColor(0xDD, 0x8C, 0xDD, 0)), ImageCache.getImage("/images/icon_share.png"));

        addItem(new Slot(this, TextResources.getText("JAVA_APP_GREEN_SETTINGS"),
                GraphicsUtils.adjustColor(0x94, 0xB5, 0x83, 0)), ImageCache.getImage("/images/icon_settings.png"));

        addItem(new Slot(this, TextResources.getText("JAVA_APP_GREEN_HELP"),
                GraphicsUtils.adjustColor(0xF5, 0x7B, 0x75, 0)), ImageCache.getImage("/images/icon_help.png"));

        // With five slots, index 0 gives topIndex 2, and assignAngles sets angles 72 degrees
        // apart: 0, 72, 144, 216, 288.
        setSelectedIndex(0);
        assignAngles();

        // A failure here is ignored and soundPlayer keeps its default value.
        try {
            this.soundPlayer = SoundPlayer.getInstance();
        }
        catch (Exception ex) {
        }
    }
    
    public final void onResume() {
        try {
        	// A sound setting of 0 enables playback.
        	int soundSetting = SettingsStore.getInstance().getInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.SOUND");
	        SoundPlayer.getInstance().setSoundEnabled(0 == soundSetting);
			SoundPlayer.getInstance().play("mainMenuGreen.mid", true);
        }
        catch (Exception mex) {
        	mex.printStackTrace();
        }
    }
    
    public final void onPause() {
        try {
        	// Playback stops and the player closes before the base pause runs; a MediaException is
        	// only printed, and super.onPause still runs.
        	SoundPlayer.getInstance().stopAll();
        	SoundPlayer.getInstance().close();
		} catch (MediaException e) {
			e.printStackTrace();
		}
        super.onPause();
    }// END onPause
	
    public final void onEnter(Hashtable params) {
        super.onEnter(params);

        // Both flags start true so handleKey's gate is open for the first move.
        busy = true;
        childPanel.busy = true;

        try {
        	soundPlayer.play("mainMenuGreen.mid", true);
		} catch (Exception e) {
		}
		// Settings are saved each time the menu is entered; a storage failure is printed and
		// ignored.
		try {
			SettingsStore.getInstance().save();
		} catch (StorageException e) {
			e.printStackTrace();
		}
        if (params != null) {            
            // A settings entry in params brings slot 3 to the front; assignAngles has to follow so
            // the angles match the new selection.
            if (params.get("com.sonyericsson.app.greenapp.settings.SettingScreen") != null) {
                setSelectedIndex(3);
                assignAngles();
            }
        }
        System.gc();
    }// END onEnter

    public void commandAction(Command c, Displayable d) {
        if (c == selectCommand) {

            // Get selected main menu item.
            Slot slot = (Slot) getItem(getSelectedIndex());
            // The label is matched against the same text resources used in the constructor, so
            // every label must be distinct.
            String slotText = (slot.data).toString();

            try {
				soundPlayer.stop("mainMenuGreen.mid");
			} catch (Exception e) {
			}
            // Compare text value and open an appropriate screen witch is mapped to a Scene.
        	if ( slotText.equals( TextResources.getText("JAVA_APP_GREEN_TODAYS_SESSION") ) ) {
                canvas.pushScene(2, null, true);
        	}
            else if (slotText.equals(TextResources.getText("JAVA_APP_GREEN_CHECK_YOUR_PET"))) {
                canvas.pushScene(12, null, true);
            }
            else if (slotText.equals(TextResources.getText("JAVA_APP_GREEN_SHARE"))) {
                canvas.pushScene(14, null, true);
            }
            else if (slotText.equals(TextResources.getText("JAVA_APP_GREEN_SETTINGS"))) {
                canvas.pushScene(20, null, true);
            }
            else if(slotText.equals(TextResources.getText("JAVA_APP_GREEN_HELP"))) {
                canvas.pushScene(23, null, true);
            }
            // Returning here keeps the select command away from the exit check.
            return;
        }

        // BACK is handled like exit and quits through the canvas.
        if (c == exitCommand || c == BaseScreen.BACK_COMMAND) {
            canvas.quit();
        }
    }// END commandAction

    public final boolean handleKey(int keyCode) {
        boolean result = false;

        // Navigation with LEFT and RIGHT is accepted only while one of these flags allows it. A
        // held key lets moves chain from paintItems.
        if (childPanel.busy || !busy || keyHeld) {
            if (keyCode == Canvas.LEFT) {
                result = moveDown();
            }
            else if (keyCode == Canvas.RIGHT) {
                result = moveUp();
            }

            // An accepted move keeps keyHeld true and clears childPanel.busy, so only keyHeld
            // holds the gate open until paintItems settles. Any other key inside the gate returns
            // false, which clears keyHeld and sets childPanel.busy.
            keyHeld = result;
            childPanel.busy = !result;
        }

        // This key code is treated as BACK whether or not the gate was open.
        if (keyCode == -11) {
            commandAction(BaseScreen.BACK_COMMAND, null);
        }
        
        return result;
    }// END handleKey
    
    public final synchronized int getVisibleCount() {
        // Every slot counts as visible; paintItem itself hides the ones behind the ring.
        return getSize();
    }

    public final synchronized void setSelectedIndex(int index) {
        selectedIndex = index;
        // topIndex trails the selection by half the count, rounded up, and wraps once: with five
        // slots, index 3 gives topIndex 0 and index 0 gives 5 - 3 = 2.
        int maxVisible = (getSize() + 1) / 2;
        topIndex = selectedIndex - maxVisible;
        if (topIndex < 0) {
            topIndex = getSize() + topIndex;
        }
    }

    public final boolean handleKeyRepeated(int keyCode) {
        // A repeat starts one move if none is chained yet.
        if ((keyCode == Canvas.LEFT || keyCode == Canvas.RIGHT) && !keyHeld) {
            keyHeld = true;
            return handleKey(keyCode);
        }
        return false;
    }

	public final boolean handleKeyReleased() {
		// Releasing the key stops chaining, but the turn already in progress still finishes in
		// paintItems.
		keyHeld = false;
		return false;
	}

    protected final boolean moveDown() {
        // Both indices step back with wraparound and keep their distance; for example,
        // selectedIndex 0 and topIndex 2 become 4 and 1. The new front slot, at 288, then rises 5
        // per paint until it wraps to 0.
        reverse = true;
        if (selectedIndex > 0) {
            selectedIndex--;
        }
        else {
            selectedIndex = getSize() - 1;
        }
        if (topIndex > 0) {
            topIndex--;
        }
        else {
            topIndex = getSize() - 1;
        }
        busy = true;
        return true;
    }

    protected final boolean moveUp() {
        // Both indices step forward with wraparound. The new front slot, at 72, then falls 5 per
        // paint (72, 67, …, 2) and is set to 0 on the 15th paint.
        reverse = false;
        if (selectedIndex + 1 < getSize()) {
            selectedIndex++;
        }
        else {
            selectedIndex = 0;
        }
        if (topIndex + 1 < getSize()) {
            topIndex++;
        }
        else {
            topIndex = 0;
        }
        busy = true;
        return true;
    }

    protected final int drawTitle(Graphics g, int x, int y, int width, int height) {
        g.drawImage(backgroundImage2, 0, 0, Graphics.LEFT | Graphics.TOP);
        return super.drawTitle(g, x, y, width, height);
    }

    protected final void paintItems(Graphics g, int x, int y, int width, int height) {
        // For example, a width of 240 gives a radius of 72.
        int radius = (int) (width * 0.3);

        int sizeMax = getItemSize(ANGLE_MIN);
        int spriteHeight = getRowHeight();
        int itemOriginX = x + width / 2;
        // Items are anchored above the label row and the largest item size, plus 2 pixels. The
        // value from getRowHeight is used as that label row's height.
        int itemOriginY = y + height -(sizeMax + 2 + spriteHeight);

        // The turn ends only when no key is held and the selected slot is at angle 0; setting both
        // flags then lets handleKey accept the next move.
        if (!keyHeld && ((Slot) items.elementAt(selectedIndex)).angle == ANGLE_MIN) {
            childPanel.busy = true;
            busy = true;
        }
        else if (reverse) {
            Slot tmpSlot;
            for (int k = 0, length = getSize(); k < length; ++k) {
                tmpSlot = (Slot) items.elementAt(k);
                // An angle that reaches 360 restarts at 0, and if a key is held at that moment,
                // the next LEFT move starts from here.
                tmpSlot.angle += ANGLE_INC;
                if (tmpSlot.angle >= ANGLE_MAX) {
                    tmpSlot.angle = ANGLE_MIN;
                    if (keyHeld) {
                        handleKey(Canvas.LEFT);
                    }
                }
            }
        }
        else {
            Slot tmpSlot;
            for (int k = 0, length = getSize(); k < length; ++k) {
                tmpSlot = (Slot) items.elementAt(k);                
                // Falling angles stop at 0 instead of going negative, and reaching 0 with a key
                // held chains the next RIGHT move. A slot already at 0 jumps to 359 so it keeps
                // turning away.
                if (tmpSlot.angle > ANGLE_MIN) {
                    if ((tmpSlot.angle - ANGLE_INC) <= ANGLE_MIN) {
                        tmpSlot.angle = ANGLE_MIN;
                        if (keyHeld) {
                            handleKey(Canvas.RIGHT);
                        }
                    }
                    else {
                        tmpSlot.angle -= ANGLE_INC;
                    }
                }
                else if (tmpSlot.angle <= ANGLE_MIN) {
                    tmpSlot.angle = ANGLE_MAX - 1;
                }
            }
        }

        // The side painted second overlaps the first, and which side goes second depends on the
        // turn direction. The selected slot is painted last so it stays on top.
        if (reverse) {
            paintForward(g, itemOriginX, itemOriginY, radius, sizeMax);
            paintBackward(g, itemOriginX, itemOriginY, radius, sizeMax);
        }
        else {
            paintBackward(g, itemOriginX, itemOriginY, radius, sizeMax);
            paintForward(g, itemOriginX, itemOriginY, radius, sizeMax);
        }
        paintItem(g, itemOriginX, itemOriginY, radius, sizeMax, selectedIndex);

        // The label row takes the bottom getRowHeight pixels, below the ring.
        paintSelectedRow(g, x, y + height - spriteHeight, width, spriteHeight);
    }// END paintItems

    /**
     * Walks up from topIndex+1, wrapping past the end, and stops before the selected slot, while
     * paintBackward walks down from topIndex. With selectedIndex 0 and topIndex 2, this paints 3
     * and 4 and paintBackward paints 2 and 1.
     */
    private void paintForward(Graphics g, int x, int y, int radius, int sizeMax) {
        int tmpIndex;
        for (tmpIndex = topIndex + 1; tmpIndex != getSize(); ++tmpIndex) {
            if (tmpIndex == selectedIndex) {
                return;
            }
            paintItem(g, x, y, radius, sizeMax, tmpIndex);
        }
        for (tmpIndex = 0; tmpIndex != selectedIndex; ++tmpIndex) {
            paintItem(g, x, y, radius, sizeMax, tmpIndex);
        }
    }

    private void paintBackward(Graphics g, int x, int y, int radius, int sizeMax) {
        for (int tmpIndex = topIndex; tmpIndex >= 0; --tmpIndex) {
            if (tmpIndex == selectedIndex) {
                return;
            }
            paintItem(g, x, y, radius, sizeMax, tmpIndex);
        }
        for (int tmpIndex = getSize() - 1; tmpIndex != selectedIndex; --tmpIndex) {
            paintItem(g, x, y, radius, sizeMax, tmpIndex);
        }
    }

    protected final void paintSelectedRow(Graphics g, int x, int y, int width, int height) {
        paintNormalRow(g, x, y, width, height);

        g.setFont(font);
        String label = ((Slot) items.elementAt(selectedIndex)).data.toString();
        int textX = x;
        int textY = y;

        textX += GraphicsUtils.textAlignOffset(label, font, width, true, Graphics.VCENTER);
        textY += GraphicsUtils.textAlignOffset(label, font, height, false, Graphics.TOP);

        g.setColor(0x000000);
        // The label is drawn twice: first in black one pixel down and right as a shadow, then in
        // textColor on top.
        g.drawString(label, textX + 1, textY + 1, Graphics.LEFT | Graphics.TOP);

        g.setColor(textColor);
        g.drawString(label, textX, textY, Graphics.LEFT | Graphics.TOP);
    }

    protected final void paintItem(Graphics g, int x, int y, int radius, int sizeMax, int index) {
        Slot slot;
        slot = (Slot) this.items.elementAt(index);

        // With five slots at rest (0, 72, 144, 216, 288), 144 and 216 are skipped, so three items
        // are drawn.
        if (slot.angle > 90 && slot.angle < 270) {
            return; // should not be visible
        }

        // update position and paint
        int size = getItemSize(slot.angle);
        y += GraphicsUtils.alignOffset(size, getItemSize(ANGLE_MIN), false, Graphics.TOP);
        // The factor turns degrees into radians, and cos(90 - angle) equals sin(angle): angle 0
        // stays at the centre, 72 lands about 0.95 of the radius to the right, and 288 the same
        // distance to the left.
        x += ((int) (radius * Math.cos(-(slot.angle - ANGLE_DELTA) * 0.01745328F)));
        x -= size / 2; // center each item on rotation circle
        g.drawImage(this.dropImage,x + GraphicsUtils.imageAlignOffset(this.dropImage, size, true, Graphics.VCENTER),
                y + GraphicsUtils.imageAlignOffset(this.dropImage, size, false, Graphics.TOP), Graphics.LEFT | Graphics.TOP);
        images.elementAt(index);
       
        Sprite petSprite = (Sprite)this.sprites.elementAt(index);        
        // Frame 1 marks the selected slot; every other slot shows frame 0.
        if (this.selectedIndex == index) {
        	petSprite.setFrame(1);
        } else {
        	petSprite.setFrame(0);
        }
        
        petSprite.setPosition(x + size / 2 - petSprite.getWidth() / 2, y + size / 2 - petSprite.getHeight() / 2);
        petSprite.paint(g);        
    }// END paintItem

    public final synchronized int addItem(Object data, Image image) {
        int result = super.addItem(data, image);
        // The sprite splits the icon into frames half its width and its full height, so each icon
        // holds two frames side by side. sprites stays parallel to items because slots are added
        // through this override.
        sprites.addElement(new Sprite(image, image.getWidth() / 2, image.getHeight()));
        return result;
    }
    
    private int getItemSize(int angle) {
        // This reads the screen's width field, not a parameter; a width of 240 gives 43.
        int sizeMax = (int) (((float) width) * ITEM_WIDTH_RATIO);
        // delta is the angle's distance from 180; half of it, taken as a percentage, is added to
        // sizeMax. With sizeMax 43: angle 0 adds 90% and gives 81, angle 72 adds 54% and gives 66,
        // and angle 180 gives 43.
        int delta = angle > 180 && angle <= 365 ? angle - 180 : 180 - angle;
        return sizeMax + ((int) (((float) sizeMax) * (((float) (delta / 2)) / 100f)));
    }

    private void assignAngles() {
        final int length = getSize();
        // Starting from the selected slot at 0, each following slot, wrapping past the end, gets
        // inc more; this needs at least one slot because the count is the divisor.
        final int inc = ANGLE_MAX / getSize();
        int flag = ANGLE_INIT;
        int index = selectedIndex;
        do {
            ((Slot) items.elementAt(index)).angle = flag;
            flag += inc;
            if (++index >= length) {
                index = 0;
            }
        } while (index != selectedIndex);
    }
}
