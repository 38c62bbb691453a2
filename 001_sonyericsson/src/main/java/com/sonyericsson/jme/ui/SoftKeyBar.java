package com.sonyericsson.jme.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.sonyericsson.i18n.GraphicsUtils;
import com.sonyericsson.i18n.TextResources;

/**
 * A soft key bar.
 */
public final class SoftKeyBar{
	/**
	 * Shared by every bar and compared by identity (==) in several places, so a command with the
	 * same label is not treated as this one.
	 */
	public static final Command BACK_COMMAND = new Command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_BACK"), Command.BACK, 0);

	private static boolean touchMode;

	/**
	 * Sets the touch mode.
	 * @param touch
	 *            The touch mode.
	 */
	public static final void setTouchMode(boolean touch){
		touchMode = touch;
	}

	/**
	 * Gets the touch mode.
	 * @return the touch mode.
	 */
	public static final boolean isTouchMode(){
		return touchMode;
	}

	private Command moreCommand = new Command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_MORE"), Command.ITEM, 0);
	private Command selectCommand = new Command(TextResources.getUtilText("JAVA_APP_SEMC_UTIL_SELECT"), Command.OK, 0);;
	private final Vector commands = new Vector();
	private int menuBackgroundColor;
	private Font softKeyFont;
	private Font menuFont;
	private Font centerFont;
	private int softKeyTextColor;
	private int menuTextColor;
	private int menuSelectedTextColor;
	private int centerKeyColor;
	private int pressedKeyColor;
	/**
	 * -1 means no background fill, so 0xffffffff cannot be used as a fill color.
	 */
	private int backgroundColor = -1;
	private int borderColor;
	private int selectedIndex;
	private boolean menuOpen;
	private CommandListener listener;
	/**
	 * With this value the background and menu rows use plain fillRect. Any other value draws
	 * through cached ARGB rows with alpha.
	 */
	private int fillTint = 0xff000000;
	private int[] softKeyRowPixels;
	private int[] menuRowPixels;
	private int[] selectedRowPixels;
	private int selectedItemBackground;
	private boolean backAvailable;
	private int pendingKey = -1;

	public SoftKeyBar(){
		setSoftKeyTextColor(0x0, 0x0, 0x0);
		setCenterKeyColor(0x0, 0x0, 0x0);
		setMenuTextColor(0x0, 0x0, 0x0);
		setMenuSelectedTextColor(0x0, 0x0, 0x0);
		setPressedKeyColor(0xff, 0xff, 0xff);
		final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		softKeyFont = font;
		centerFont = softKeyFont;
		menuFont = softKeyFont;
		// Key mode keeps this true for good, because setBackAvailable ignores calls outside touch
		// mode. The static flag is read only here, so set touch mode before creating bars.
		backAvailable = !touchMode;
		final UiHooks hooks = UiHooks.current;
		if (hooks != null){
			hooks.componentCreated(this);
		}
	}

	/**
	 * Adds a command to the soft key bar. An open menu is closed first.
	 * 
	 * @param command
	 *            Command to be added.
	 */
	public final void addCommand(Command command){
		// selectedIndex points into commands, so the menu is closed before the list changes. While
		// the menu is open, -11 only closes it and dispatches nothing.
		if(menuOpen){
			handleKeyAction(-11);
		}
		commands.addElement(command);
		sortCommands(commands);
	}

	private void dispatchCommand(final Command command){
		if(listener != null){
			// Listeners receive null as the displayable.
			listener.commandAction(command, null);
		}
	}

	/**
	 * Set whether back button should be active. Only used in touch mode, else ignored.
	 * @param backAvailable <code>true</code> if back button should be set active, false
	 *            otherwise.
	 */
	public final void setBackAvailable(boolean backAvailable){
		if(touchMode){
			this.backAvailable = backAvailable;
		}
	}

	/**
	 * Paints the command bar into the graphics using the specified location.
	 * 
	 * @param graphics
	 *            the graphics
	 * @param x
	 *            the x-coordinate of the region
	 * @param y
	 *            the y-coordinate of the region
	 * @param width
	 *            the width of the region
	 * @param height
	 *            the height of the region
	 */
	public final void paint(Graphics graphics, int x, int y, int width, int height){
		if(!isVisible()){
			return;
		}
		if (backgroundColor != -1) {
			if (fillTint == 0xff000000) {
				graphics.setColor(backgroundColor);
				graphics.fillRect(x, y, width, height);
			} else {
				// The cached row is rebuilt only on first use or when the width changes.
				if (softKeyRowPixels == null || softKeyRowPixels.length != width) {
					softKeyRowPixels = GraphicsUtils.createFilledArray(backgroundColor, width,
							1, fillTint);
				}
				// Draws one pixel row per line with processAlpha true, so the tint is blended over
				// what lies beneath.
				for (int i = 0, ty = y; i < height; i++, ty++) {
					graphics.drawRGB(softKeyRowPixels, 0, width, x, ty, width, 1, true);
				}
			}
		}
		
		Command command;
		final int keyY = y + GraphicsUtils.textAlignOffset("", softKeyFont, height, false, Graphics.TOP);
		if(touchMode){
			// Touch mode splits the bar into thirds for label truncation, e.g. width 240 gives a
			// chunk of 79. Key mode uses halves, so 240 gives 119.
			final int chunk = (width / 3) - 1;
			if((command = getLeftCommand()) != null){
				final String label = getCommandLabel(command);
				// While the menu is open, the key that opened it ("more") is drawn in the pressed
				// color: the left key in touch mode, the right in key mode.
				drawLabel(graphics, label, x + 2, keyY, chunk, softKeyFont, pendingKey == -6? pressedKeyColor : softKeyTextColor, menuOpen);
			}
			if((command = getCenterCommand()) != null){
				final String label = getCommandLabel(command);
				drawLabel(graphics, label, x + GraphicsUtils.textAlignOffset(label, softKeyFont, width, true, 2), keyY, chunk, centerFont, pendingKey == Canvas.FIRE? pressedKeyColor : centerKeyColor, false);
			}
			if((command = getRightCommand()) != null){
				final String label = getCommandLabel(command);
				drawLabel(graphics, label, x + GraphicsUtils.textAlignOffset(label, softKeyFont, width - 2, true, 4), keyY, chunk, softKeyFont, pendingKey == -7? pressedKeyColor : softKeyTextColor, false);
			}
		}else{
			final int chunk = (width / 2) - 1;
			if((command = getLeftCommand()) != null){
				drawLabel(graphics, getCommandLabel(command), x + 2, keyY, chunk, softKeyFont, pendingKey == -6? pressedKeyColor : softKeyTextColor, false);
			}
			if((command = getRightCommand()) != null){
				final String label = getCommandLabel(command);
				drawLabel(graphics, label, x + GraphicsUtils.textAlignOffset(label, softKeyFont, width - 2, true, 4), keyY, chunk, softKeyFont, pendingKey == -7? pressedKeyColor : softKeyTextColor, menuOpen);
			}
		}
		if(menuOpen){
			int maxWidth = 0;
			for(int i = commands.size() - 1; i >= 0; --i){
				command = (Command)commands.elementAt(i);
				if(isMenuItemVisible(command)){
					maxWidth = Math.max(maxWidth, menuFont.stringWidth(command.getLabel()));
				}
			}
			// Adds 2 px for the text inset on each side. A menu wider than the bar is clamped to
			// width - 2.
			maxWidth += 4;
			if(maxWidth > width){
				maxWidth = width - 2;
			}
			if(touchMode){
				// In touch mode the menu opens under the left key; in key mode it is right-aligned
				// with a 1 px margin. Both start 2 px above the bar.
				drawMenu(graphics, x, y - 2, maxWidth);
			}else{
				drawMenu(graphics, (x + (width - maxWidth)) - 1, y - 2, maxWidth);
			}
		}
	}

	private void drawLabel(Graphics graphics, String label, int x, int y, int width, Font font, int color, boolean menuExtraBlackText){
		label = GraphicsUtils.truncateText(label, width, font);
		graphics.setFont(font);
		// A black copy offset by (1,1) is drawn first as a shadow under the label.
		graphics.setColor(0, 0, 0);
		graphics.drawString(label, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(menuExtraBlackText? pressedKeyColor : color);
		graphics.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Rows are laid out from the last command to the first, each moving y upward, so the first
	 * command ends up on top. Row height comes from softKeyFont, not menuFont.
	 */
	private void drawMenu(Graphics graphics, int x, int y, int width){
		Command command;
		final int rowHeight = softKeyFont.getHeight() + 2;
		int h = 0;
		for(int i = commands.size() - 1; i >= 0; --i){
			command = (Command)commands.elementAt(i);
			if(isMenuItemVisible(command)){
				y -= rowHeight;
				h += rowHeight;
				final boolean toBeSelected = i == selectedIndex;
				if (!toBeSelected) {
					if (fillTint == 0xff000000) {
						graphics.setColor(menuBackgroundColor);
						graphics.fillRect(x, y, width, rowHeight);
					} else {
						if (menuRowPixels == null || menuRowPixels.length != width) {
							menuRowPixels = GraphicsUtils.createFilledArray(menuBackgroundColor, width, 1, fillTint);
						}
						for (int i2 = 0, ty = y; i2 < rowHeight; i2++, ty++) {
							graphics.drawRGB(menuRowPixels, 0, width, x, ty, width, 1, true);
						}
					}
				}
				if(toBeSelected){
					if (fillTint == 0xff000000) {
						GraphicsUtils.fillStyledRect(graphics, x, y, width, rowHeight, selectedItemBackground, 1);
					} else {
						if (selectedRowPixels == null || selectedRowPixels.length != width) {
							selectedRowPixels = GraphicsUtils.createFilledArray(selectedItemBackground, width, 1, fillTint);
						}
						for (int i2 = 0, ty = y; i2 < rowHeight; i2++, ty++) {
							graphics.drawRGB(selectedRowPixels, 0, width, x, ty, width, 1, true);
						}
					}
					graphics.setColor(menuSelectedTextColor);
				}else{
					graphics.setColor(menuTextColor);
				}
				graphics.setFont(menuFont);
				graphics.drawString(GraphicsUtils.truncateText(getCommandLabel(command), width, menuFont), x + 2, y
						+ GraphicsUtils.alignOffset(menuFont.getHeight(), rowHeight, false, Graphics.TOP),
						Graphics.TOP | Graphics.LEFT);
			}
		}
		graphics.setColor(borderColor);
		// y is now the top row, so the border encloses all h pixels of rows.
		graphics.drawRect(x, y, width, h);
	}

	/**
	 * Touch mode: the center key already shows the first positive-type command and the right key
	 * shows back or the first negative one. If more than one other command remains, the left key
	 * becomes "more"; otherwise it shows the single leftover, or nothing.
	 */
	private Command getLeftCommand(){
		if(commands.isEmpty()){
			return null;
		}
		Command command;
		if(touchMode){
			int count = commands.size();
			final Command commandLeft = findCommand(true);
			final Command commandRight = getRightCommand();
			if(commandLeft != null){
				--count;
			}
			if(commandRight != null && commandRight != BACK_COMMAND){
				--count;
			}
			// A count above 1 means at least two items pass isMenuItemVisible, so
			// getFirstMenuIndex cannot throw when "more" is used.
			if(count > 1){
				command = moreCommand;
			}else{
				command = null;
				count = commands.size();
				for(int i = 0; i < count; ++i){
					final Command cmd = (Command)commands.elementAt(i);
					if(cmd != commandLeft && cmd != commandRight){
						command = cmd;
						break;
					}
				}
			}
		}else if(menuOpen){
			command = selectCommand;
		}else{
			command = findCommand(true);
			if(command == null){
				// A lone negative-type command goes to the right key, not here.
				if(commands.size() > 1){
					command = findCommand(false);
				}else{
					command = null;
				}
			}
		}
		return command;
	}

	private Command getRightCommand(){
		Command command;
		if(touchMode){
			if(backAvailable){
				command = BACK_COMMAND;
			}else{
				command = findCommand(false);
			}
		}else{
			// Key mode: more than two commands puts "more" on the right. With exactly two, the
			// right key takes whichever one the left did not.
			final int size = commands.size();
			if(size > 2){
				command = moreCommand;
			}else if(size == 2){
				final Command commandLeft = getLeftCommand();
				if(commands.indexOf(commandLeft) == 0){
					command = (Command)commands.elementAt(1);	
				}else{
					command = (Command)commands.elementAt(0);
				}
			}else{
				command = findCommand(false);
			}
		}
		return command;
	}

	/**
	 * OK, SCREEN, HELP and ITEM count as left (positive) types; every other type counts as right.
	 * Returns the first match in sorted order, or null.
	 */
	private Command findCommand(boolean left){
		final int size = commands.size();
		Command command = null;
		for(int i = 0; i < size; ++i){
			final Command cmd = (Command)commands.elementAt(i);
			boolean check = false;
			switch(cmd.getCommandType()){
			case Command.OK:
			case Command.SCREEN:
			case Command.HELP:
			case Command.ITEM:
				check = true;
				break;
			}
			if(check == left ){
				command = cmd;
				break;
			}
		}
		return command;
	}

	private Command getCenterCommand(){
		if(commands.isEmpty()){
			return null;
		}
		Command command;
		if(menuOpen){
			command = selectCommand;
		}else{
			command = findCommand(true);
		}
		return command;
	}

	/**
	 * Handles key press.
	 * 
	 * @param keyCode
	 *            the key code to handle
	 * 
	 * @return <code>true</code> if the key event was handled, <code>false</code> otherwise
	 * @see #handleKeyAction(int)
	 */
	public final boolean handleKeyPress(int keyCode){
		// Returns false with no commands and no back key, so the caller gets the key.
		if(commands.size() == 0 && !backAvailable){
			return false;
		}
		switch(keyCode){
		case -11:
		case -7:
		case -6:
			// Only records the key so paint can show it pressed; the action comes from
			// handleKeyAction.
			pendingKey = keyCode;
			return true;
		case Canvas.FIRE:
			// Outside touch mode, FIRE acts on the left command, so the left label is the one
			// highlighted.
			pendingKey = touchMode? keyCode : -6;
			return true;
		}
		// Other keys are consumed while the menu is open.
		return menuOpen;
	}

	/**
	 * Handles key action.
	 * 
	 * @param keyAction
	 *            the key action to handle
	 * 
	 * @return <code>true</code> if the key action was handled, <code>false</code> otherwise
	 */
	public final boolean handleKeyAction(int keyAction){
		if(commands.size() == 0 && !backAvailable){
			return false;
		}
		boolean handle = false;
		if(-6 == keyAction){
			Command command;
			if((command = getLeftCommand()) != null){
				if(command == selectCommand){
					dispatchCommand((Command)commands.elementAt(selectedIndex));
					menuOpen = false;
				}else if(command == moreCommand){
					menuOpen = !menuOpen;
					// Selection restarts at the first visible item each time the menu toggles.
					selectedIndex = getFirstMenuIndex();
				}else{
					dispatchCommand(command);
					menuOpen = false;
				}
				handle = true;
			}
		}else if(-7 == keyAction){
			Command command;
			if((command = getRightCommand()) != null){
				if(command == moreCommand){
					menuOpen = !menuOpen;
					selectedIndex = getFirstMenuIndex();
				}else if(command == BaseScreen.BACK_COMMAND){
					if(!menuOpen){
						dispatchCommand(command);
					}
					menuOpen = false;
				}else{
					dispatchCommand(command);
					menuOpen = false;
				}
				handle = true;
			}
		}else if(Canvas.FIRE == keyAction){
			Command command;
			// Without touch mode there is no center label, and FIRE triggers the left command.
			if((command = touchMode? getCenterCommand() : getLeftCommand()) != null){
				if(command == selectCommand){
					dispatchCommand((Command)commands.elementAt(selectedIndex));
				}else{
					dispatchCommand(command);
				}
				menuOpen = false;
				handle = true;
			}
		}else if(-11 == keyAction){
			if(menuOpen){
				menuOpen = false;
			}else{
				dispatchCommand(BACK_COMMAND);
			}
			handle = true;
		}else if(Canvas.UP == keyAction){
			// Wraps from the top to the bottom, skipping hidden items. This ends only because an
			// open menu always holds a visible item.
			if(menuOpen){
				do{
					selectedIndex--;
					if(selectedIndex == -1){
						selectedIndex = commands.size() - 1;
					}
				}while(!isMenuItemVisible((Command)commands.elementAt(selectedIndex)));
				handle = true;
			}
		}else if(Canvas.DOWN == keyAction){
			if(menuOpen){
				do{
					selectedIndex++;
					if(selectedIndex == commands.size()){
						selectedIndex = 0;
					}
				}while(!isMenuItemVisible((Command)commands.elementAt(selectedIndex)));
				handle = true;
			}
		}
		// Any action releases the pressed highlight and reports handled so the bar is repainted.
		if(pendingKey != -1){
			pendingKey = -1;
			handle = true;
		}
		return handle;
	}

	/**
	 * Determines if a command is visible in the menu.
	 * 
	 * @param command
	 *            the command
	 */
	private boolean isMenuItemVisible(Command command){
		final Command commandLeft = findCommand(true);
		final Command commandRight = backAvailable? BACK_COMMAND : findCommand(false);
		return commandLeft != command && (!touchMode || commandRight != command);
	}

	private int getFirstMenuIndex(){
		for(int i = 0, size = commands.size(); i < size; ++i){
			if(isMenuItemVisible((Command)commands.elementAt(i))){
				return i;
			}
		}
		// Thrown when no command is visible as a menu item.
		throw new IllegalStateException("getFirstIdxMenu(): Illegal state.");
	}

	/**
	 * Determines whether the specified command is currently available.
	 * 
	 * @param command
	 *            the command
	 * 
	 * @return <code>true</code> if the specified command is currently available in the command bar, <code>false</code> otherwise
	 */
	public final boolean hasCommand(Command command){
		return commands.contains(command);
	}

	/**
	 * Removes a command from the soft key bar. An open menu is closed first.
	 * 
	 * @param command
	 *            Command to be removed.
	 */
	public final void removeCommand(Command command){
		if(menuOpen){
			handleKeyAction(-11);
		}
		commands.removeElement(command);
		sortCommands(commands);
	}

	/**
	 * Clears all commands from the command bar.
	 */
	public final void clearCommands(){
		if(menuOpen){
			handleKeyAction(-11);
		}
		commands.removeAllElements();
	}

	/**
	 * Sets the menu background color for this soft key bar.
	 * 
	 * @param r
	 *            the r value
	 * @param g
	 *            the g value
	 * @param b
	 *            the b value
	 */
	public final void setMenuBackgroundColor(int r, int g, int b){
		menuBackgroundColor = GraphicsUtils.adjustColor(r, g, b, 0);
	}

	/**
	 * Sets the command listener for this command bar.
	 * 
	 * @param listener
	 *            the command listener
	 */
	public final void setCommandListener(CommandListener listener){
		this.listener = listener;
	}

	/**
	 * Sets the soft key text color for this soft key bar.
	 * 
	 * @param r
	 *            the r value
	 * @param g
	 *            the g value
	 * @param b
	 *            the b value
	 */
	public final void setSoftKeyTextColor(int r, int g, int b){
		softKeyTextColor = GraphicsUtils.adjustColor(r, g, b, 0);
	}

	/**
	 * Sets the menu text color for this soft key bar.
	 * 
	 * @param r
	 *            the r value
	 * @param g
	 *            the g value
	 * @param b
	 *            the b value
	 */
	public final void setMenuTextColor(int r, int g, int b){
		menuTextColor = GraphicsUtils.adjustColor(r, g, b, 0);
	}

	/**
	 * Sets the menu selected text color for this soft key bar.
	 * 
	 * @param r
	 *            the r value
	 * @param g
	 *            the g value
	 * @param b
	 *            the b value
	 */
	public final void setMenuSelectedTextColor(int r, int g, int b){
		menuSelectedTextColor = GraphicsUtils.adjustColor(r, g, b, 0);
	}

	/**
	 * Sets the center key color for this soft key bar.
	 * 
	 * @param r
	 *            the r value
	 * @param g
	 *            the g value
	 * @param b
	 *            the b value
	 */
	public final void setCenterKeyColor(int r, int g, int b){
		centerKeyColor = GraphicsUtils.adjustColor(r, g, b, 0);
	}

	/**
	 * Sets the selected item background color for this soft key bar.
	 * 
	 * @param r
	 *            the r value
	 * @param g
	 *            the g value
	 * @param b
	 *            the b value
	 */
	public final void setSelectedItemBackground(int r, int g, int b){
		selectedItemBackground = GraphicsUtils.adjustColor(r, g, b, 0);
	}

	/**
	 * Sets the border color for this soft key bar.
	 * 
	 * @param r
	 *            the r value
	 * @param g
	 *            the g value
	 * @param b
	 *            the b value
	 */
	public final void setBorderColor(int r, int g, int b){
		borderColor = GraphicsUtils.adjustColor(r, g, b, 0);
	}

	/**
	 * Sets the pressed key color for this soft key bar.
	 * 
	 * @param r
	 *            the r value
	 * @param g
	 *            the g value
	 * @param b
	 *            the b value
	 */
	public final void setPressedKeyColor(int r, int g, int b){
		pressedKeyColor = GraphicsUtils.adjustColor(r, g, b, 0);
	}

	/**
	 * Gets the command listener currently installed for this command bar.
	 * 
	 * @return the command listener or <code>null</code> if no listener is installed
	 */
	public final CommandListener getCommandListener(){
		return listener;
	}

	/**
	 * Determines if this soft key bar should be drawn. A soft key bar is deemed invisible if it does not
	 * have any commands to present.
	 * 
	 * @return <code>true</code> if the command bar should be visible
	 */
	public final boolean isVisible(){
		if(touchMode){
			return !commands.isEmpty() || backAvailable; // In Touch Mode draw if instructed to, even if no commands.
		}
		return !commands.isEmpty(); // In Key mode, only draw the SoftKeyBar if there are any commands.
	}

	/**
	 * Set the font to be used to paint the soft key labels
	 * 
	 * @param font
	 *            the font to be used
	 */
	public final void setSoftKeyFont(Font font){
		this.softKeyFont = font;
	}

	/**
	 * Set the font to be used to paint the menu.
	 * 
	 * @param font
	 *            the font to be used
	 */
	public final void setMenuFont(Font font){
		this.menuFont = font;
	}

	/**
	 * Set the font to be used to paint the center soft key label. Only relevant in Touch Mode.
	 * 
	 * @param font
	 *            the font to be used
	 */
	public final void setCenterFont(Font font){
		this.centerFont = font;
	}

	/**
	 * Bubble sort that swaps only on a strictly greater rank, so commands of equal rank keep their
	 * insertion order. The vector is refilled in place and also returned.
	 */
	private Vector sortCommands(Vector commands) {
		final int cmdSize = commands.size();
		final CommandRank[] cmdsR = new CommandRank[cmdSize];

		for (int i = 0; i < cmdSize; i++) {
			cmdsR[i] = new CommandRank(this, (Command) commands.elementAt(i));
		}

		CommandRank tmp = null;
		for (int i = 0; i < cmdSize; i++)
			for (int ii = 0; ii < cmdSize - 1; ii++) {
				if (cmdsR[ii].getRank() > cmdsR[ii + 1].getRank()) {
					tmp = cmdsR[ii];
					cmdsR[ii] = cmdsR[ii + 1];
					cmdsR[ii + 1] = tmp;
				}
			}

		commands.removeAllElements();
		for (int i = 0; i < cmdSize; i++) {
			commands.addElement(cmdsR[i].command);
		}
		return commands;
	}

	/**
	 * The back label is looked up again on each paint instead of using the label stored in the
	 * command.
	 */
	private static String getCommandLabel(Command command) {
		return command == BACK_COMMAND ? TextResources
				.getUtilText("JAVA_APP_SEMC_UTIL_BACK")
				: command.getLabel();
	}

}
