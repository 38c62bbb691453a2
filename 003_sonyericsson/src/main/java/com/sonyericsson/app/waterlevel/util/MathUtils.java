package com.sonyericsson.app.waterlevel.util;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Floating-point atan2 built on a rational approximation of atan.
public final class MathUtils {
	/**
	 * Rational approximation of atan(v); atanReduce only passes values below tan(pi/8) ≈ 0.4142.
	 */
	private static double atanCore(double v) {
		double r1 = (((16.15364129822302 * (v * v) + 268.42548195503974)
				* (v * v) + 1153.029351540485)
				* (v * v) + 1780.406316433197)
				* (v * v) + 896.7859740366387;
		double r2 = (((((v * v) + 58.95697050844462)
				* (v * v) + 536.2653740312153)
				* (v * v) + 1666.7838148816338)
				* (v * v) + 2079.33497444541)
				* (v * v) + 896.7859740366387;
		
		return r1 / r2 * v;
	}
	
	private static double atanReduce(double v) {
		// Reduces via tan(pi/8) and tan(3pi/8): large v uses pi/2 - atan(1/v), middle uses pi/4 +
		// atan((v-1)/(v+1)); v = 1 gives pi/4.
		if (v < 0.41421356237309503) {
			return atanCore(v);
		} else if (v > 2.414213562373095) {
			return 1.5707963267948966 - atanCore(1.0 / v);
		} else {
			return 0.7853981633974483 + atanCore((v - 1.0) / (v + 1.0));
		}
	}
	
	public static double atan2(double y, double x) {
		// True when x is zero or negligible beside y, giving ±pi/2; atan2(0, 0) returns pi/2.
		if (y + x == y) {
			return (y >= 0) ? 1.5707963267948966 : -1.5707963267948966;
		}

		double r = y / x;
		if (r > 0.0) {
			r = atanReduce(r);
		} else {
			r = -atanReduce(-r);
		}

		// Shifts into the left half-plane, range (-pi, pi]: atan2(1, -1) = -pi/4 + pi = 3pi/4,
		// atan2(0, -1) = pi.
		if (x < 0.0) {
			if (r <= 0.0) {
				return r + 3.141592653589793;
			} else {
				return r - 3.141592653589793;
			}
		}

		return r;
	}

	/*
	 * Truncate the given value to one decimal; 'decimals' is not used.
	 * Example: round(5.645645, 1) = 5.6
	 */
	public static double round(double val, int decimals) {
		double m = 10;

		// Truncate to an integer value w.r.t. m
		double d = val * m;
		// The int cast truncates toward zero, so -5.67 gives -5.6; beyond int range the cast
		// saturates.
		double i = (int) (d);

		double r = i / m;

		return r;
	}

	/**
	 * Breaks at spaces, tabs or '\n' to fit maxWidth; lines are drawn at x = 15, 20 px apart from
	 * y.
	 */
	public static void drawWrappedText(Graphics g, int x, int y, int maxWidth, String text) {
		Font font = g.getFont();
		String[] strings;

		if (text == null || (text = text.trim()).length() == 0)
			strings = new String[0];
		else {
			char[] chars = text.toCharArray();
			int totalWidth = 0;
			int lastStart = 0;
			int len = chars.length;
			Vector vector = new Vector();

			for (int i = 0; i < len; i++) {
				totalWidth += font.charWidth(chars[i]);

				if ((totalWidth > maxWidth) && (chars[i] != '\n')) {
					int wordWidth = totalWidth - font.charWidth(chars[i]);
					int totalRemoved = wordWidth;
					int pos = i - 1;

					// walk back to the last space or tab; break inside the word if it is too long
					while ((chars[pos] != ' ') && (chars[pos] != '\t')) {
						// If walking back uses up the line width without a blank, the break falls
						// just before the current character.
						if ((totalRemoved -= font.charWidth(chars[pos])) <= 0) {
							pos = i - 1;
							break;
						}
						pos--;
					}

					vector.addElement(new String(chars, lastStart, pos - lastStart + 1).trim());

					lastStart = pos + 1;
					// Carries the width of characters moved to the next line, the current one
					// included; a forced break restarts with the current character only.
					totalWidth = ((totalRemoved > 0) ? (wordWidth - totalRemoved) : 0) + font.charWidth(chars[i]);
				} else if (chars[i] == '\n') {
					vector.addElement(new String(chars, lastStart, i - lastStart).trim());
					lastStart = i + 1;
					totalWidth = 0;
				} else if ((i + 1) == len) {
					vector.addElement(new String(chars, lastStart, i - lastStart + 1).trim());
					totalWidth = 0;
				}
			}

			// Adds text left after the last break.
			if (totalWidth > 0) {
				vector.addElement(new String(chars, lastStart, len - lastStart).trim());
			}

			strings = new String[vector.size()];
			vector.copyInto(strings);
		}

		for (int i = 0; i < strings.length; i++) {
			g.drawString(strings[i], 15, y, Graphics.LEFT | Graphics.TOP);
			y += 20;
		}
	}
	
	/**
	 * Limits value to [-25, 25], e.g. 40 gives 25.
	 */
	public static int clamp(int value) {
		if (value < -25) {
			value = -25;			
		} else if (value > 25) {
			value = 25;
		}

		return value;
	}
}
