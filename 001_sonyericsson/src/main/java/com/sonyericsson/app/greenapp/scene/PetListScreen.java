package com.sonyericsson.app.greenapp.scene;

import com.sonyericsson.app.settings.SettingsStore;
import com.sonyericsson.app.error.StorageException;
import com.sonyericsson.i18n.GraphicsUtils;
import com.sonyericsson.i18n.ImageCache;
import com.sonyericsson.i18n.TextResources;
import com.sonyericsson.jme.ui.PagedList;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** 
 * This class is used for rendering the screen to select the Characters / Pet types.
 * When the user selects one of the representations it is persisted in the settings.
 */
public class PetListScreen
    extends PagedList
    implements CommandListener {
    
    /** The text colors. */
    private int  textColor2      = 0xFFFFFF;
    private int  highlightColor2 = 0x2B70B0;
    private int  unselectedColor = 0x22588B;
    
    
    /** The select command. */
    private Command selectCommand;
    
    /** The description array strings. */
    private String [] descriptions;
    
    
    private Font titleFont2;

    /**
     * Creates a new PetListScreen object
     *
     */
    public PetListScreen() {
		super( TextResources.getText("JAVA_APP_GREEN_PET_LIST"));
        persistent = false;
		selectCommand = new Command(TextResources.getText("JAVA_APP_GREEN_SELECT"), Command.OK, 0);
		addCommand(selectCommand);
		setCommandBarVisible(true);
		setCommandListener(this);
		// The original font is kept for the descriptions; list items are drawn with the bold copy
		// made below.
		titleFont2 = font;
		font = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
    }

    /**
     * Gets the horizontal margin that centres an 80 pixel wide area
     * on the screen.
     * @return the margin in pixels.
     */
    protected final int getRowHeight() {
        // For example, width 240 gives (240 - 80) / 2 = 80. The result is negative when the width
        // is under 80.
        return (width - 80)/2;
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.jme.ui.PagedList#onEnter(java.util.Hashtable)
     */
    public final void onEnter(final Hashtable params) {
        super.onEnter(params);
		// onEnter runs on every entry, so the list is cleared before the two items are added
		// again.
		clear();
		
		// Setup the appropriate description strings for the green selections
		descriptions = new String[]{TextResources.getText("JAVA_APP_GREEN_PANDA_DESCRIPTION"), 
				                    TextResources.getText("JAVA_APP_GREEN_SUNFLOWER_DESCRIPTION")};
		
		// Item order must match the descriptions array and the stored codes: index 0 is code 1,
		// index 1 is code 9.
		addItem(TextResources.getText("JAVA_APP_GREEN_PANDA_NAME")      , 
			    ImageCache.getImage("/images/panda.png"));

		addItem(TextResources.getText("JAVA_APP_GREEN_SUN_FLOWER_NAME") , 
			    ImageCache.getImage("/images/sunflower.png"));

		// Select the entry matching the stored setting.
		final SettingsStore settings = SettingsStore.getInstance();
		// The setting must already be stored, because getInteger returns null for a missing key.
		final int greenMode = settings.getInteger(
		    "com.sonyericsson.app.greenapp.settings.SettingScreen.STATUS_REPRESENTATION_CHARACTER_SELECTED").intValue();
		
		// Only a stored 1 selects index 0; any other value, including 9, selects index 1.
		if (greenMode == 1) {
			setSelectedIndex(0);
			
		} else {
			setSelectedIndex(1);
		}

    }

    /**
     * Handle Commands.
     * @param cmd the Command actioned.
     * @param disp the parent displayable.
     */
    public void commandAction(final Command cmd, final Displayable disp) {
        
        if (cmd == selectCommand) {
            final SettingsStore settings = SettingsStore.getInstance();
            
            // Determine the selections as whether they want the panda or sunflower
            
            if (selectedIndex == 0) {
                // Codes 1 and 9 must match the check in onEnter.
                settings.setInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.STATUS_REPRESENTATION_CHARACTER_SELECTED", new Integer(1));
                
            } else if (selectedIndex == 1) {
                settings.setInteger("com.sonyericsson.app.greenapp.settings.SettingScreen.STATUS_REPRESENTATION_CHARACTER_SELECTED", new Integer(9));               
            }
            
            try {
                // A failed save is only printed; the new value stays in memory and the scene still
                // changes.
                settings.save();
            
            } catch (final StorageException ex) {
                ex.printStackTrace();
            }
            
            canvas.pushScene(
                12, 
                null,
                true);
                                				

        } else if (cmd == BACK_COMMAND) {
            canvas.popScene(null);
        }
    }
    
    /**
     * Drawing callback to draw list item
     * @param graph Graphics object
     * @param x Left edge of this screen
     * @param y Top of item
     * @param width Width of page without scrollbar width removed
     * @param height Height of this item
     * @param itemIndex int index
     */
    protected final void paintItem(final Graphics graph, final int x, 
            final int y, final int width, final int height, final int itemIndex) {

        final String string = getItem(itemIndex).toString();
        // The text area starts 10 px left of the item and ends 12 px past its right edge, e.g. x
        // 20 and width 200 give 10 to 232.
        paintItemText(
                graph, 
                x - 10,
                y, 
                width + 22, 
                height, 
                string, 
                itemIndex);
    }

	/**
     * @param graph
     *            Graphics object.
     * @param x
     *            Left edge of this screen.
     * @param y
     *            Top of item.
     * @param w
     *            Width of page without scrollbar width removed.
     * @param h
     *            Height of this item.
     * @param string
     *            text String.
     * @param index
     *            int index.
     */
    protected final void paintItemText(final Graphics graph, 
    								   final int x, 
            							final int y, 
            							final int w, 
            							final int h, 
            							final String string,
            							final int index) {
        // Room for one more line of the bold font plus 2 px is added to the item height.
        int namePaddingY = font.getHeight() + 2;
        
        if (selectedIndex == index) {
            
			// The selected item is first drawn in black, shifted 1 px right and down, as a shadow
			// under the main text.
			GraphicsUtils.drawWrappedText(
                graph, 
                x + 1, 
                y + 1, 
                w,
                h +  namePaddingY, 
                string, 
                font, 
                18, 
                0, 
                true);
        }   
        
        GraphicsUtils.drawWrappedText(
            graph, 
            x, 
            y, 
            w, 
            h +  namePaddingY, 
            string, 
            font, 
            18, 
            (selectedIndex == index) 
                ? textColor2 
                : unselectedColor,
            true);
    }
    
    /* (non-Javadoc)
     * @see com.sonyericsson.jme.ui.PagedList#paintSelectedRow(javax.microedition.lcdui.Graphics, int, int, int, int)
     */
    protected final void paintSelectedRow(final Graphics graph, 
            final int left, 
            final int top, 
            int w, 
            int h) {

        // The row is 6 px shorter and 12 px wider on each side, e.g. left 10 and w 200 give x -2
        // and w 224.
        h -= 6;
        final int x = left - 12;
        w += 24;
        
        // One row of pixels, drawn once for each line of the highlight.
        final int[] array = GraphicsUtils.createFilledArray(
    		highlightColor2, width, 1, 0xBF000000);
        
        int y = top;
        // The rows are clipped to the screen, as a phone clips them (MicroEmulator throws).
        final int clipX = Math.max(x, 0);
        final int clipW = Math.min(x + w, width) - clipX;
        
        // This draws h + fontHeight - 1 rows, e.g. h 24 and font 14 give 37, so the side borders
        // end on the last filled row at top + 36.
        for (int i = 0; i < h + font.getHeight() - 1; ++i) {
            graph.drawRGB(array, 0, w, clipX, y, clipW, 1, true);
            ++y;
        }
        
        graph.setColor(textColor2);
        // The border has a top and two sides, with no bottom line.
        graph.drawLine(x, top, x + w, top);
        graph.drawLine(x, top, x, top + h + font.getHeight() - 2);
        graph.drawLine(x + w, top, x + w, top + h + font.getHeight() - 2);
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.jme.ui.PagedList#drawStripes(javax.microedition.lcdui.Graphics, int, int, int, int)
     */
    protected final void drawStripes(
            final Graphics graph, 
            final int x, 
            final int y, 
            final int width, 
            final int height) {
        
        // We never want any stripes drawn.
    }
    
    /**
     * Draw the pet pages descriptions.
     */
    protected final void drawContent(
        final Graphics graph, 
        final int left, 
        final int top, 
        final int w, 
        final int h) {
    
    	
    	// For example, a margin of 80 and font height 14 give 80 + 14 + 2 = 96.
    	int height = getRowHeight() + font.getHeight() + 2;
    	int descVStep = 7;
    	// The description area is seven lines of the title font plus 4 px each, e.g. height 12
    	// gives 16 * 7 = 112.
    	int descPaddingY = (titleFont2.getHeight() + 4) * descVStep;
    	int descY = top + GraphicsUtils.alignOffset(height + descPaddingY, h, false, 16);
    	descY += height;
    	descY -= 6;
    	
    	final int borderWidth = 1;

    	int panelHeight = descPaddingY + (font.getHeight()/2);
    	// The panel is inset 8 px on each side plus 1 px for the border.
    	int panelWidth = w - (8 * 2) - borderWidth;
    	int panelX = left + 8 + borderWidth;
    	
    	int y = descY;
    	final int bandHeigh = panelHeight;
        final int bandWidth = panelWidth;
        final int[] band = GraphicsUtils.createFilledArray(
            highlightColor2, width, 1, 0xBF000000);
       
        // This draws panelHeight + 2 rows, starting at descY - 1, so the fill covers the top
        // border row down to the bottom border at descY + panelHeight.
        for (int i = 0; i < bandHeigh + 2; ++i) {
            // The fill is bandWidth - 1 wide, so it ends just inside the right border at panelX +
            // bandWidth - 1.
            graph.drawRGB(band, 0, bandWidth - 1, panelX, y - 1, bandWidth - 1, 1, true);
            ++y;
        }
        
       GraphicsUtils.drawWrappedText(
            graph, 
            panelX + 4,
            descY, 
            panelWidth - 4, 
            panelHeight , 
            descriptions[selectedIndex], 
            titleFont2, 
            18, 
            textColor2, 
            true);
        
       // Draw the white box around the info text
       graph.setColor(textColor2);

       // The top edge is drawn over only 119 px: the right end for index 0, the left end for index
       // 1. The rest of the top stays open.
       if (selectedIndex == 0) {
           graph.drawLine(panelX + bandWidth - 119, descY - 1, panelX +  bandWidth - 1, descY - 1);
       } else if (selectedIndex == 1) {
           graph.drawLine(panelX, descY - 1, panelX + 118, descY - 1);
       }
       
       graph.drawLine(panelX, descY - 1, panelX,                         descY + panelHeight);
       graph.drawLine(panelX + bandWidth - 1, descY - 1, panelX + bandWidth - 1, descY + panelHeight);
       graph.drawLine(panelX, descY + panelHeight, panelX + bandWidth - 1, descY + panelHeight);
       
                                   
        // The list is drawn after the panel, so it paints on top, using the same vertical offset
        // that placed the panel.
        super.drawContent(
            graph, 
            left + 2, 
            top + GraphicsUtils.alignOffset(
                height + descPaddingY, h, false, 16), 
            w - 4, 
            h);
    }
    
    /**
     * Handle the events on the pagelist. 
     * @see com.sonyericsson.jme.ui.PagedList#handleKey(int)
     */
	public final boolean handleKey(final int key) {
		
		boolean valReturn = false;
		
		// RIGHT and DOWN move from index 0 to 1, and LEFT and UP move from the last index back by
		// one. It returns true only when the selection moved.
		if (key == Canvas.RIGHT || key == Canvas.DOWN) {
			
			if ((selectedIndex == 0)) {
				selectedIndex++;
				valReturn = true;
			}
			
		} else if (key == Canvas.LEFT || key == Canvas.UP) {
			
			// With two items the last index is 1, so the two branches switch the selection between
			// 0 and 1.
			if ((selectedIndex == getSize() - 1)) {
				selectedIndex--;
				valReturn = true;
			}

		}
		
		return valReturn;
	}
}
