/*
 * Draws text with a bitmap font: the image is a horizontal strip of equal-width glyph frames,
 * frame j showing character j of characters. drawText paints the matching frame for each character
 * of the text, advancing along x or y according to the rotation.
 */
package com.sonyericsson.app.waterlevel.util;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteText {
	private Sprite sprite;
	private final String characters;
	
	public SpriteText(Image image, String characters) {
		// Frame width is image width divided by the character count; a 100-pixel strip for
		// 0123456789 gives 10-pixel frames.
		sprite = new Sprite(image, image.getWidth() / characters.length(), image.getHeight());
		this.characters = characters;
	}
	
	public final void drawText(Graphics g, String text, int x, int y, int transform) {
		if (g == null || text == null) return;
		
		sprite.setTransform(transform);
		// At 180 and 270 degrees the string is drawn reversed, so it reads correctly once turned.
		if (transform == Sprite.TRANS_ROT180 || transform == Sprite.TRANS_ROT270) {
			text = reverse(text);
		}
		
		if (characters != null) {
			
			char[] characterArray = characters.toCharArray();
			char[] textArray = text.toCharArray();
			
			for (int i = 0; i < textArray.length; i++) {
				for (int j = 0; j < characterArray.length; j++) {
					// Characters missing from the set are skipped without advancing; transforms
					// other than the four rotations never advance, so their glyphs overlap.
					if (textArray[i] == characterArray[j]) {
						sprite.setFrame(j);
						sprite.setPosition(x, y);
						if (transform == Sprite.TRANS_NONE || transform == Sprite.TRANS_ROT180) {
							x += sprite.getWidth();
						}
						else if (transform == Sprite.TRANS_ROT90 || transform == Sprite.TRANS_ROT270) {
							y += sprite.getHeight();
						}
						sprite.paint(g);
					}
				}
			}
		}
	}

	private String reverse(String string) {
		if (string == null) {
			return string;
		}

		char temp;
		char[] array = string.toCharArray();
		int end = array.length - 1;

		// Starts at the last index of the first half; for odd lengths the middle character stays
		// put, and lengths 0 and 1 skip the loop.
		for (int i = (end - 1) >> 1; i >= 0; i--) {
			temp = array[i];
			array[i] = array[end - i];
			array[end - i] = temp;
		}

		return new String(array);
	}
}
