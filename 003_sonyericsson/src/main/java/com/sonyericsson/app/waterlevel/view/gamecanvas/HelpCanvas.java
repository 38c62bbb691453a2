/*
 * Shows eleven help pages, each with a title and text looked up by page number, an icon, and a
 * bubble sliding along a vial as a page marker. Drawing goes into the GameCanvas off-screen
 * graphics: redraw paints there and flushes to the display. Left and right keys change the page
 * and animate the bubble in five steps, and key code -5 sends the confirm command to the inherited
 * listener.
 */
package com.sonyericsson.app.waterlevel.view.gamecanvas;

import com.sonyericsson.app.waterlevel.util.ImageCache;
import com.sonyericsson.app.waterlevel.util.MathUtils;
import com.sonyericsson.app.waterlevel.util.TextResources;
import com.sonyericsson.app.waterlevel.view.factory.UiScreen;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas with the information about help pages
 */
public class HelpCanvas extends BaseCanvas {


	private Image bubbleImage;
	/**
	 * Taken in the field initializer, before the constructor body runs; redraw always paints into
	 * this one buffer.
	 */
	private Graphics bufferGraphics = this.getGraphics();

	private Image iconImage;
	private int bubbleX = 10;
	private int pageIndex = 0;
	/**
	 * Blocks the calling thread; an interrupt is only printed, and the animation goes on.
	 */
	private static void sleepFor(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public HelpCanvas() {
		bubbleImage = ImageCache.getImageFor(this, "/bubble.png");
		backgroundImage2 = ImageCache.getImageFor(this ,"/backgroundHelp.png");
		vialsImage = ImageCache.getImageFor(this ,"/glass_vials.png");
		iconImage = ImageCache.getImageFor(this ,"/icon_hold.png");
		// Field initializers run before this body, so iconNames already holds its eleven-slot
		// array even though it is declared further down.
		iconNames[0] = "/icon_about.png";
		iconNames[1] = "/icon_hold.png";
		iconNames[2] = "/icon_lock.png";
		iconNames[3] = "/icon_set_angle.png";
		iconNames[4] = "/icon_settings.png";
		iconNames[5] = "/icon_horizontal_tool.png";
		iconNames[6] = "/icon_vertical_tool.png";
		iconNames[7] = "/icon_surface_tool.png";
		iconNames[8] = "/icon_45_tool.png";
		iconNames[9] = "/icon_all_directions.png";
		iconNames[10] = "/icon_hor_virtual.png";

	}

	/**
	 * The map is ignored; this call only repaints.
	 */
	public final void setState(Hashtable stateMap) {

		redraw();
	}
	private String[] iconNames = new String[11] ;
	private Image backgroundImage2;
	private Image vialsImage;
	public void paint(Graphics g) {
		super.paint(g);

		g.drawImage(backgroundImage2, 0, 0, 0);

		g.drawImage(bubbleImage, bubbleX, 37, Graphics.TOP | Graphics.LEFT);
		g.drawImage(vialsImage, 10, 38, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(commandBarImage, 0, this.getHeight() - commandBarImage.getHeight(), 0);
		// The OK image is centred on the clip width and sits on the bottom of the clip.
		g.drawImage(okImage, g.getClipWidth()/2 -okImage.getWidth()/2, g.getClipHeight()-okImage.getHeight(), 0);

		// Keys are built from the page number, so page 3 reads HELP_TITLE_3 and HELP_TEXT_3.
		String title = TextResources.getText("HELP_TITLE_" + pageIndex);
		String text = TextResources.getText("HELP_TEXT_" + pageIndex);

		MathUtils.drawWrappedText(g, 15, 75, backgroundImage2.getWidth() - 35 , text);


		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		g.setColor(255, 255, 255);
		g.drawString(title,35, 5, Graphics.TOP | Graphics.LEFT);
		// The icon is fetched again on each paint, so it always matches the current page.
		iconImage =ImageCache.getImageFor(this, iconNames[pageIndex]);
		g.drawImage(iconImage, 0, 0, 0);

	}

	protected void keyRepeated(int keycode)
	{
		super.keyRepeated(keycode);
		keyPressed(keycode);
	}
	protected void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		int keyStates = getKeyStates();
		// Each branch checks its bound before stepping, which keeps pageIndex within 0 to 10.
		if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0
				&& pageIndex < iconNames.length - 1) {
			pageIndex++;
			for (int i = 4; i >= 0; i--) {
				sleepFor(20);
				// The bubble slides from the old page's spot to the new one. For example, moving
				// to page 3 gives 50, 55, 60, 65, 70, 20 ms apart; the left branch runs the same
				// frames in reverse.
				bubbleX = 10 + pageIndex * 20 - i * 5;
				redraw();
			}
		}
		if ((keyStates & GameCanvas.LEFT_PRESSED) != 0 && pageIndex > 0) {
			pageIndex--;
			for (int i = 4; i >= 0; i--) {
				sleepFor(20);
				bubbleX = 10 + pageIndex * 20 + i * 5;
				redraw();
			}

		}
		if (keyCode == -5) {
			commandListener.commandAction(UiScreen.confirmCommand, this);
		}
		// Repaints once more, even when no key matched.
		redraw();
	} 
	private void redraw()
	{
		paint(bufferGraphics);
		flushGraphics();
	}

}
