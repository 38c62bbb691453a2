package com.sonyericsson.i18n;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The GraphicsUtils class can be used to make complex rendering operations
 * easier.
 * <p>Fills, panels and buttons are styled with bit flags that can be
 * combined in different ways to achieve different styles.</p>
 */
public final class GraphicsUtils {

    /**
     * Private constructor.
     */
    private GraphicsUtils() {
    }

    /**
     * Increases/decreases a given color by a given value.
     * @param r red color value
     * @param g green color value
     * @param b blue color value
     * @param delta the delta
     * @return an integer in the format 0x00RRGGBB, or -1 if all three
     * components are -1
     */
    public static final int adjustColor(final int r, final int g,
        final int b, final int delta) {

        int newRed = r;
        int newGreen = g;
        int newBlue = b;
        // Three -1 components are passed through as a -1 result. With delta 0 nothing is clamped,
        // so each component must already be 0..255 to index hexTable.
        if (newRed == -1 && newGreen == -1 && newBlue == -1) {
            return -1;
        }

        String hStr;
        // Built on first use as 256 two-digit uppercase hex strings. Entry n is digit n/16
        // followed by digit n%16, so entry 60 is "3C".
        if (hexTable == null) {
            hexDigits =
                new char [] {
                  '0', '1', '2', '3', '4', '5', '6', '7',
                  '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
                };
            int cnt = 0;
            hexTable = new String [256];
            for (int n1 = 0; n1 < 16; n1++) {
                for (int n2 = 0; n2 < 16; n2++) {
                    hStr = "";
                    hStr += hexDigits[n1];
                    hStr += hexDigits[n2];
                    hexTable[cnt] = hStr;
                    cnt++;
                }
            }
        }

        // Shifts every channel by delta, then clamps it to 0..255. Example: (250, 10, 128) with
        // delta 10 gives (255, 20, 138).
        if (delta != 0) {
            newRed += delta;
            newGreen += delta;
            newBlue += delta;
            if (newRed > 255) {
                newRed = 255;
            } else if (newRed < 0) {
                newRed = 0;
            }
            if (newGreen > 255) {
                newGreen = 255;
            } else if (newGreen < 0) {
                newGreen = 0;
            }
            if (newBlue > 255) {
                newBlue = 255;
            } else if (newBlue < 0) {
                newBlue = 0;
            }
        }
        // Joins three two-digit hex strings and parses them, so (255, 20, 138) becomes "FF148A",
        // which is 0xFF148A. The top byte is always 0.
        hStr = "";
        hStr += hexTable[newRed];
        hStr += hexTable[newGreen];
        hStr += hexTable[newBlue];

        return Integer.parseInt(hStr, 0x10);
    }

    /**
     * Static table for converting an integer to a two-digit hex
     * string.
     */
    private static String[] hexTable;

    /**
     * Static table used by adjustColor().
     */
    private static char[] hexDigits;

    /**
     * Fills an int array with one value.
     * @param value the value to fill the array with
     * @param length the length of the returned array
     * @param offset the number of rows (callers pass 1)
     * @param delta the alpha bits of every element
     * @return the filled array
     */
    public static final int[] createFilledArray(final int value,
        final int length, final int offset, final int delta) {

        // Every element is the colour of value with the alpha of delta. A negative length throws
        // NegativeArraySizeException.
        int[] filled = new int[length];
        for (int i = 0; i < filled.length; i++) {
            filled[i] = value & 0xFFFFFF | delta;
        }
        return filled;
    }

    /**
     * Scales an image to a given width and height. The last parameter
     * indicates which scaling method to use. If it is set to 'true' the image
     * is scaled using pixel-by-pixel transforms. If it is 'false', the image
     * is scaled by the cheaper method, but might look less good.
     * @param source the image to be scaled
     * @param width the desired width
     * @param height the desired height
     * @param pixelByPixel 'true' uses a prettier scaling method and
     * 'false' uses a cheaper but less good-looking scaling method
     * @return the scaled image
     * @throws IllegalArgumentException if an image was not able to be
     * created because of a zero or negative width or height
     */
    public static final Image scaleImage(final Image source, final int width,
            final int height, final boolean pixelByPixel) {

        Image mutableDest;

        // Nearest-neighbour path. It reads all source pixels and picks one of them for each
        // destination pixel.
        if (pixelByPixel) {
            int destWidth = width;
            int destHeight = height;
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();

            // When the size is unchanged, the source object itself is returned rather than a new
            // image.
            if (sourceWidth == destWidth && sourceHeight == destHeight) {
                return source;
            }

            int[] srcPixels = new int[sourceWidth * sourceHeight];

            source.getRGB(srcPixels, 0, sourceWidth, 0, 0,
                sourceWidth, sourceHeight);

            int[] destPixels = new int[destWidth * destHeight];
            for (int y = 0; y < destHeight; y++) {
                // Destination row y reads source row y * srcH / destH, rounded down. Example: 100
                // source rows into 40 maps row 10 to row 25. Columns follow the same rule.
                int sy = (y * sourceHeight) / destHeight;
                for (int x = 0; x < destWidth; x++) {
                    destPixels[(y * destWidth) + x]
                       = srcPixels[(sy * sourceWidth)
                         + ((x * sourceWidth) / destWidth)];
                }
            }
            // The last argument is true on this path, so alpha is kept. A zero width or height
            // fails here with IllegalArgumentException.
            mutableDest = Image.createRGBImage(destPixels, width, height,
                pixelByPixel);
            return mutableDest;
        }

        int desiredWidth = width;
        int desiredHeight = height;
        int currentWidth = source.getWidth();
        int currentHeight = source.getHeight();

        if (currentHeight == desiredHeight && currentWidth == desiredWidth) {
            return source;
        }

        Image temp = source;

        // The cheap path runs in two passes. First it stretches columns into an image of target
        // width and source height, then it stretches that image's rows to the final size. Each
        // createImage runs before the division that follows it, so a zero target size raises
        // IllegalArgumentException rather than ArithmeticException. Mutable images start opaque,
        // so source transparency is lost.
        mutableDest = Image.createImage(desiredWidth, currentHeight);
        Graphics gHorizontal = mutableDest.getGraphics();
        // This is a 16.16 fixed-point source step per destination column, starting half a step in.
        // Example: 100 columns into 40 gives a step of 2.5, so columns 0, 1 and 2 take source
        // columns 1, 3 and 6.
        int stepWidth = (currentWidth << 16) / desiredWidth;
        int cursor = stepWidth / 2;

        for (int x = 0; x < desiredWidth; x++) {

            // Clipping to one column and shifting the whole source left by the chosen source
            // column copies only that column to x.
            gHorizontal.setClip(x, 0, 1, currentHeight);
            gHorizontal.drawImage(temp, x - (cursor >> 16), 0,
                    Graphics.TOP | Graphics.LEFT);

            cursor += stepWidth;
        }

        Image horizontal = mutableDest;
        mutableDest = Image.createImage(desiredWidth, desiredHeight);
        Graphics gVertical = mutableDest.getGraphics();
        // Same fixed-point stepping as the horizontal pass, applied to the rows of the
        // intermediate image.
        int stepHeight = (currentHeight << 16) / desiredHeight;
        cursor = stepHeight / 2;

        for (int y = 0; y < desiredHeight; y++) {

            gVertical.setClip(0, y, desiredWidth, 1);
            gVertical.drawImage(horizontal, 0, y - (cursor >> 16),
                    Graphics.TOP | Graphics.LEFT);

            cursor += stepHeight;
        }

        return mutableDest;
    }

    /**
     * Fits an image to a desired box. If the image is smaller than the
     * desired size it is not enlarged. For an important note see
     * {@link #scaleImage(Image, int, int, boolean)}.
     * @param source the <b>original</b> image
     * @param desiredWidth the desired width
     * @param desiredHeight the desired height
     * @param pixelByPixel 'true' uses a prettier scaling method and
     * 'false' uses a cheaper but less good-looking scaling method
     * @return the new image (if the original had to be scaled) or the
     * original image
     * @throws IllegalArgumentException if an image was not able to be
     * created because of a zero or negative width or height
     */
    public static final Image fitImage(final Image source,
            final int desiredWidth, final int desiredHeight,
            final boolean pixelByPixel) {

        Image toFit = source;
        int targetWidth = -1;
        int targetHeight = -1;

        // -1 marks an axis that already fits. Each axis is clamped on its own, so the aspect ratio
        // is not kept: 200x50 into 100x100 becomes 100x50. The image is never enlarged.
        if (toFit.getWidth() > desiredWidth) {
            targetWidth = desiredWidth;
        }
        if (toFit.getHeight() > desiredHeight) {
            targetHeight = desiredHeight;
        }
        if (targetWidth != -1 || targetHeight != -1) {
            toFit = scaleImage(toFit,
                    targetWidth != -1 ? targetWidth : toFit.getWidth(),
                    targetHeight != -1 ? targetHeight : toFit.getHeight(),
                    pixelByPixel);
        }

        return toFit;
    }

    /**
     * Truncates a string to fit the desired width of <tt>maxLength</tt>.
     * If the string needs to be truncated with ellipsis appended ('..'),
     * be careful to specify a <tt>maxLength</tt> that is long enough for the
     * ellipsis to show (the width of the ellipsis may vary depending on the
     * font).
     * If <tt>maxLength</tt> is too short to show even the two dots a string
     * containing "" will be returned (and not ".").
     * If <tt>maxLength</tt> is long enough to fit the ellipsis but <em>not</em>
     * the entire string a string will be returned that looks like
     * substr + "..".
     * If <tt>maxLength</tt> is long enough for the ellipsis to be substituted
     * one single dot will <em>not</em> be shown.
     * @param string the original string
     * @param maxLength the maximum length the string should have after
     *        truncation
     * @param fontToUse the font to use for computations
     * @return the truncated string
     */
    public static final String truncateText(final String string,
            final int maxLength, final Font fontToUse) {

        // A zero or negative width always gives an empty string.
        if (maxLength <= 0) {
            return "";
        }
        String trimmedString = string;
        if (fontToUse.stringWidth(trimmedString) > maxLength) {
            int tmpLength = maxLength;

            tmpLength -= fontToUse.stringWidth("..");

            // If maxLength exactly equals the width of "..", only the dots are returned; anything
            // narrower returns "".
            if (tmpLength == 0) {
                return "..";
            } else if (tmpLength < 0) {
                return "";
            }

            int curPos = 0;
            int strLength = 0;
            char[] asChars = trimmedString.toCharArray();

            // Adds characters until their width reaches the room left for the dots, then drops the
            // last one counted. Example: with 5-pixel characters, a 4-pixel "..", and maxLength
            // 20, the room is 16. The sum reaches 20 at the fourth character, so three characters
            // (15 pixels) plus ".." fit within 20.
            while (strLength < tmpLength) {
                strLength += fontToUse.charWidth(asChars[curPos]);
                curPos++;
            }
            curPos--;

            trimmedString = new String(asChars, 0, curPos) + "..";
        }
        return trimmedString;
    }

    /**
     * <p>Wraps a given text so that each line is no longer than the
     * given width allows.
     * A text to be wrapped using this method cannot use the new line character,
     * '\n', for anything except the actual line feed.</p>
     * <p>Note: If you need to use the result a lot, don't forget to store it </p>
     * @param rawText the text to wrap, ignored if <tt>null</tt>
     * or zero length
     * @param maxLineWidth the maximum "pixels" line length
     * @param font the font to use for calculations
     * @return a string array containing the formatted lines, or a string array
     * of length zero if <tt>rawText</tt> is <tt>null</tt> or a zero length
     * string after trimming
     */
    public static final String[] wrapText(final String rawText,
            final int maxLineWidth, final Font font) {

        if (rawText == null) return new String[0];
        // Trimming removes trailing whitespace, so the text never ends with '\n'. Null or blank
        // input gives an empty array.
        String trimmedText = rawText.trim();
        if (trimmedText.length() == 0) {
            return new String[0];
        }

        char[] chars = trimmedText.toCharArray();

        int currentLineWidth = 0;
        int currentStartIndex = 0;
        Vector lines = new Vector();
        int length = chars.length;

        for (int currentIndex = 0; currentIndex < length; currentIndex++) {

            currentLineWidth += font.charWidth(chars[currentIndex]);

            // A character that pushes the line past maxLineWidth ends the line. The exception is
            // '\n', which the next branch handles.
            if (currentLineWidth > maxLineWidth
                    && chars[currentIndex] != '\n') {

                int backwardsIndex = currentIndex;

                int secondWidth
                        = currentLineWidth - font.charWidth(chars[currentIndex]);
                int backsearchWidth = secondWidth;
                backwardsIndex--;

                // Walks back to the last space or tab so the break falls between words. The blank
                // stays on the old line and is trimmed off.
                while (chars[backwardsIndex] != ' '
                        && chars[backwardsIndex] != '\t') {

                    backsearchWidth
                            -= font.charWidth(chars[backwardsIndex]);

                    if (backsearchWidth <= 0) {
                        // no blank found, break the word before the current char
                        backwardsIndex = currentIndex - 1;
                        break;
                    }
                    backwardsIndex--;
                }

                // The finished line runs from currentStartIndex through backwardsIndex inclusive.
                lines.addElement(new String(chars, currentStartIndex,
                        backwardsIndex - currentStartIndex + 1).trim());

                currentStartIndex = backwardsIndex + 1;
                // After a break at a blank, the width of the word fragment moved down carries into
                // the new line. After a hard break, counting restarts at 0.
                if (backsearchWidth > 0) {
                    currentLineWidth = secondWidth - backsearchWidth;
                } else {
                    currentLineWidth = 0;
                }
                currentLineWidth += font.charWidth(chars[currentIndex]);

            } else if (chars[currentIndex] == '\n') {

                // Each '\n' ends a line without being included in it, so consecutive newlines give
                // empty strings.
                lines.addElement(new String(chars, currentStartIndex,
                        currentIndex - currentStartIndex).trim());

                currentStartIndex = currentIndex + 1;
                currentLineWidth = 0;

            } else if (currentIndex + 1 == length) {
                // At the end of the text the rest is added and the width zeroed, so the flush
                // after the loop does not add it again.
                lines.addElement(new String(chars, currentStartIndex,
                        currentIndex - currentStartIndex + 1).trim());

                currentLineWidth = 0;
            }

        }

        // Adds text left over when the last character caused a width break, since that case skips
        // the end-of-text branch.
        if(currentLineWidth > 0) {
            lines.addElement(new String(chars, currentStartIndex,
                length - currentStartIndex).trim());
        }

        String[] instance = new String[lines.size()];

        lines.copyInto(instance);

        return instance;
    }

    /**
     * Calculates the x/y offset of a string for a given alignment and
     * container size.
     * @param text the text to render
     * @param font the font used for the String
     * @param onAxis the size of the container on the specified axis
     * @param xAxis 'true' to calculate the X-axis offset, 'false' for the
     * Y-axis offset
     * @param alignment the alignment to use
     * @return an integer telling where to place the String on the axis
     */
    public static final int textAlignOffset(final String text, final Font font,
            final int onAxis, final boolean xAxis, final int alignment) {
            if (xAxis) {
                return alignOffset(font.stringWidth(text),
                    onAxis, xAxis, alignment);
            } else {
                return alignOffset(font.getHeight(), onAxis, xAxis, alignment);
            }
    }

    /**
     * Calculates the x/y offset of an image for a given alignment and
     * container size.
     * @param image the image to render
     * @param onAxis the size of the container on the specified axis
     * @param xAxis 'true' to calculate the X-axis offset, 'false' for the
     * Y-axis offset
     * @param alignment the alignment to use
     * @return an integer telling where to place the image on the axis
     */
    public static final int imageAlignOffset(final Image image,
            final int onAxis, final boolean xAxis, final int alignment) {
            if (xAxis) {
                return alignOffset(image.getWidth(), onAxis,
                    xAxis, alignment);
            } else {
                return alignOffset(image.getHeight(), onAxis,
                    xAxis, alignment);
            }
    }

    /**
     * Calculates an offset on the axis specified.
     * @param lengthOnAxis the length on the axis
     * @param containerLength the length of the container
     * @param xAxis 'true' to calculate the offset on the X-axis,
     * 'false' to calculate an offset on the Y-axis
     * @param alignment the alignment to use
     * @return an offset on the axis
     */
    public static final int alignOffset(final int lengthOnAxis,
    final int containerLength, final boolean xAxis, final int alignment) {
        int output = 0;

        // Bit 4 puts the item at the far end and wins over bit 2, which centres it. With neither
        // bit the offset is 0. Example: length 30 in 100 gives 70 or 35.
        if (xAxis) {
            if ((alignment & 4) != 0) {
                output += containerLength - lengthOnAxis;
            } else if ((alignment & 2) != 0) {
                output += (containerLength - lengthOnAxis) / 2;
            }
        } else {
            // The vertical axis uses 0x20 for the far end and 0x10 for the centre, with the same
            // precedence. An item longer than its container gets a negative offset: 120 centred in
            // 100 gives -10.
            if ((alignment & 0x20) != 0) {
                output += containerLength - lengthOnAxis;
            } else if ((alignment & 0x10) != 0) {
                output += (containerLength - lengthOnAxis) / 2;
            }
        }

        return output;
    }

    /**
     * Draws a vertical scrollbar with a thumb.
     * Nothing is drawn unless <tt>regionEnd</tt> is greater than
     * <tt>regionStart</tt>.
     * @param g the graphics to use
     * @param x the x position of the scrollbar
     * @param y the y position of the scrollbar
     * @param width the width of the scrollbar
     * @param height the height of the scrollbar
     * @param position the position of the scrollbar
     * @param regionStart the start of the scrolled region
     * @param regionEnd the end of the scrolled region
     * @param color1 one color used to render the scrollbar
     * @param color2 the other color used to render the scrollbar
     * @param type the render style flags (1, 2, 4 or 0x10)
     */
    public static final void drawScrollThumb(final Graphics g, final int x,
            final int y, final int width, final int height,
            final int position, final int regionStart, final int regionEnd,
            final int color1,
            final int color2, final int type) {

        int thumbTop = y;

        int calculatedThumbHeight = 0;

        int linecountOffset = 0;

        int linecount = regionEnd - regionStart;

        // Nothing is drawn unless the region spans at least one line.
        if (linecount > 0) {

            // The thumb gets height / (lines + 1), but at least 10 pixels. Example: height 100
            // over 4 lines gives 20.
            calculatedThumbHeight = height / (linecount + 1);

            if (calculatedThumbHeight < 10) {
                calculatedThumbHeight = 10;
            }
            int pos = position;

            if (position > 0) {
                // Maps position onto the track left beside the thumb, as position * (height -
                // thumb) / lines. Example: height 100, 4 lines, thumb 20 and position 2 give an
                // offset of 40.
                linecountOffset = (int) (pos
                        / ((float) linecount / (height
                        - calculatedThumbHeight)));

                // Position counts from regionStart. At the last position the thumb moves down one
                // more pixel.
                if (pos + regionStart == regionEnd) {
                    linecountOffset++;
                }
            }
            thumbTop += linecountOffset;

            // Only the first matching flag is drawn, checked in the order 1, 2, 4, 0x10.
            if ((type & 1) != 0) {

                g.setColor(color2);

                int scrollbarDepth = 2;
                int scrollbarWidth = width;
                int scrollbarHeight = height;
                int scrollbarX = x;
                int scrollbarY = y;
                int thumbHeight = calculatedThumbHeight;
                int bigHeight = scrollbarHeight + scrollbarDepth;

                // Lines every 2 pixels across height + 2 rows form the striped track. They are
                // drawn before the thumb so the thumb covers them.
                for (int i = 0; i < bigHeight; i += scrollbarDepth) {
                    g.drawLine(scrollbarX, scrollbarY + i,
                            scrollbarX + scrollbarWidth, scrollbarY + i);
                }
                g.fillRect(scrollbarX, thumbTop, scrollbarWidth, thumbHeight);

                g.setColor(color1);
                g.drawRect(scrollbarX, thumbTop, scrollbarWidth, thumbHeight);
            } else if ((type & 2) != 0) {

                int buttonSize = width;
                int globalColor = color2;

                g.setColor(globalColor);
                g.fillTriangle(x, y + buttonSize, x + buttonSize / 2,
                        y + buttonSize / 2, x + buttonSize, y + buttonSize);
                int buttonDown = y + (height - buttonSize);
                g.fillTriangle(x, buttonDown, x + buttonSize / 2 - 1,
                        buttonDown + buttonSize / 2, x + buttonSize - 1,
                        buttonDown);

                int scrollBarHeight = height - (buttonSize * 2);
                int scrollBarY = y + buttonSize;
                // Keeps the thumb, which is shifted below the top arrow, from running past the
                // bottom of the track between the arrows.
                if (thumbTop + buttonSize + calculatedThumbHeight
                         > scrollBarY + scrollBarHeight) {
                    thumbTop -= thumbTop + buttonSize + calculatedThumbHeight
                        - (scrollBarY + scrollBarHeight);
                }
                thumbTop += buttonSize;
                // Setting color1 first lets its channels be read back. The track is color1
                // darkened by 50 per channel, so 0x80A0C0 becomes 0x4E6E8E.
                g.setColor(color1);
                int scrollBarFillColor = GraphicsUtils.adjustColor(
                        g.getRedComponent(),
                        g.getGreenComponent(),
                        g.getBlueComponent(), -50);
                g.setColor(scrollBarFillColor);
                g.fillRect(x, scrollBarY + 2, width, scrollBarHeight - 4);
                g.setColor(color1);
                g.drawRect(x, scrollBarY + 2, width, scrollBarHeight - 4);
                g.setColor(globalColor);
                g.fillRoundRect(x + 1, thumbTop + 2, width - 2,
                        calculatedThumbHeight - 4, 7, 7);
            } else if ((type & 4) != 0) {
                int arrowSize = width;
                int scrollBarY = y;
                int scrollBarThumbY = thumbTop;
                g.setColor(color2);
                g.fillTriangle(x, scrollBarY + arrowSize, x + arrowSize / 2,
                        scrollBarY + arrowSize / 2, x + arrowSize,
                        scrollBarY + arrowSize);
                int scrollBarLowY = scrollBarY + (height - arrowSize);
                g.fillTriangle(x, scrollBarLowY, x + arrowSize / 2 - 1,
                        scrollBarLowY + arrowSize / 2, x + arrowSize - 1,
                        scrollBarLowY);
                int topBarHeight = arrowSize;

                int scrollBarHeight = height - (arrowSize * 2);
                int scrollBarFillY = scrollBarY + topBarHeight;
                // Same clamp as the arrow style, applied to a separate copy of the thumb top.
                if (thumbTop + topBarHeight + calculatedThumbHeight
                         > scrollBarFillY + scrollBarHeight) {
                    scrollBarThumbY -= thumbTop + topBarHeight
                        + calculatedThumbHeight
                        - (scrollBarFillY + scrollBarHeight);
                }
                scrollBarThumbY += topBarHeight;

                // Same read-back darkening of color1 for the track fill.
                g.setColor(color1);
                int scrollBarFillColor = GraphicsUtils.adjustColor(
                        g.getRedComponent(),
                        g.getGreenComponent(),
                        g.getBlueComponent(), -50);
                g.setColor(scrollBarFillColor);
                g.fillRoundRect(x, scrollBarFillY + 2, width  - 2, scrollBarHeight  - 4, 7, 7);
                g.setColor(192, 192, 192);
                // This light grey outline is one pixel wider than the color1 outline drawn over
                // it, which leaves a light right edge.
                g.drawRoundRect(x, scrollBarFillY + 2, width  - 1, scrollBarHeight  - 4, 7, 7);
                g.setColor(color1);
                g.drawRoundRect(x, scrollBarFillY + 2, width  - 2, scrollBarHeight  - 4, 7, 7);

                // The knob sits at the top of the track when the thumb touches the top and at the
                // bottom when the thumb reaches the bottom. Otherwise it is centred on the thumb.
                int scrollBarCircleY = 0;
                if (scrollBarFillY == scrollBarThumbY) {
                    scrollBarCircleY = scrollBarFillY;
                } else if (scrollBarFillY + scrollBarHeight
                        == scrollBarThumbY + calculatedThumbHeight) {
                    scrollBarCircleY
                            = scrollBarFillY + scrollBarHeight - (arrowSize + 2);
                } else {
                    scrollBarCircleY = scrollBarThumbY
                            + (calculatedThumbHeight - (arrowSize + 2)) / 2;
                }
                g.setColor(130, 130, 130);
                g.drawArc(x - 2, scrollBarCircleY, arrowSize + 2,
                            arrowSize + 2, 0, 360);
                g.setColor(130, 130, 130);
                g.fillArc(x - 2, scrollBarCircleY, arrowSize + 2,
                            arrowSize + 2, 0, 360);
                g.setColor(191, 191, 191);
                g.fillArc(x + 2, scrollBarCircleY + 1, arrowSize - 1,
                            arrowSize - 1, 0, 360);
            } else if ((type & 0x10) != 0) {
                // Same striped track as flag 1, but the stripes use color1 and the thumb fill uses
                // color2.
                g.setColor(color1);
                int scrollbarDepth = 2;
                int scrollbarWidth = width;
                int scrollbarHeight = height;
                int scrollbarX = x;
                int scrollbarY = y;
                int thumbHeight = calculatedThumbHeight;
                int bigHeight = scrollbarHeight + scrollbarDepth;

                for (int i = 0; i < bigHeight; i += scrollbarDepth) {
                    g.drawLine(scrollbarX, scrollbarY + i,
                            scrollbarX + scrollbarWidth, scrollbarY + i);
                }

                g.setColor(color2);
                g.fillRect(scrollbarX, thumbTop, scrollbarWidth, thumbHeight);
                g.setColor(color1);

                g.drawRect(scrollbarX, thumbTop, scrollbarWidth, thumbHeight);
            }
        }
    }

    /**
     * Draws a gradient panel.
     * @param g the graphics to use
     * @param x the x position of the panel
     * @param y the y position of the panel
     * @param width the width of the panel
     * @param height the height of the panel
     * @param hasBorder 'true' to draw crossed lines over the panel
     * @param strokeColor the stroke color as 0xRRGGBB
     * @param fillColor the color of the crossed lines as 0xRRGGBB
     */
    public static final void drawGradientPanel(final Graphics g,
               final int x, final int y, final int width, final int height,
               final boolean hasBorder, final int strokeColor,
               final int fillColor) {
        // Each column lightens the base (133, 170, 196) by 20 more than the last, clamped at 255.
        // From column 7 on, every column is white.
        for (int i = 0; i < width; i++) {
            g.setColor(GraphicsUtils.adjustColor(133, 170, 196, i * 20));
            g.fillRect(x + i, y, 1, height);
        }

        g.setColor(strokeColor);
        // drawRect covers width + 1 by height + 1 pixels, one more on each axis than the fill
        // above.
        g.drawRect(x, y, width, height);

        if (hasBorder) {
            g.setColor(fillColor);
            int count = 2;
            int gradientOffset = count;
            // Two passes draw the diagonals. The second pass adds lines one pixel off the corners,
            // which thickens them.
            for (int i = 0; i < gradientOffset; i++) {
                g.drawLine(x + i, y, x + width, y + height - i);
                g.drawLine(x + i, y + height, x + width, y + i);
                if (i > 0) {
                    g.drawLine(x, y + 1, x + width - 1, y + height);
                    g.drawLine(x, y + height - 1, x + width - 1, y);
                }
            }
        }
    }

    /**
     * Draws a circle button.
     *
     * @param g the graphics to use
     * @param x the x position of the button
     * @param y the y position of the button
     * @param w the width of the button
     * @param h the height of the button
     * @param focusStyle true if button is in focus
     * @param strokeColor the stroke color as 0xRRGGBB
     * @param fillColor the fill color as 0xRRGGBB
     */
    public static final void drawCircleButton(final Graphics g,
               final int x, final int y, final int w, final int h,
               final boolean focusStyle, final int strokeColor,
               final int fillColor) {

        int width = w;
        int height = h;
        int drawX = x;
        int drawY = y;
        // The face color is fixed; strokeColor only outlines it.
        g.setColor(233, 241, 243);
        g.fillArc(drawX, drawY, width, height, 0, 360);
        g.setColor(strokeColor);
        g.drawArc(drawX, drawY, width, height, 0, 360);

        // Focus fills a disc inset 2 pixels on every side. Example: a 20x20 button gets a 16x16
        // disc at (x + 2, y + 2).
        if (focusStyle) {
            drawX += 2;
            drawY += 2;
            width -= 4;
            height -= 4;
            g.setColor(fillColor);
            g.fillArc(drawX, drawY, width, height, 0, 360);
        }
    }


    /**
     * Fills a rectangle with a specific style.
     * @param g the graphics to use
     * @param x the x position of the rectangle
     * @param y the y position of the rectangle
     * @param w the width of the rectangle
     * @param h the height of the rectangle
     * @param fillColor the fill color as 0xRRGGBB
     * @param fillStyle the fill style flags
     */
    public static final void fillStyledRect(final Graphics g,
           final int x, final int y, final int w, final int h,
           final int fillColor, final int fillStyle) {

        // Flags are checked in the order 2, 0x400, 0x800. No match gives a plain fill.
        if ((fillStyle & 2) != 0) {
            int width = w;
            int height = h;
            int drawY = y;
            int drawX = x;
            g.setColor(fillColor);
            // fillColor is split into channels by setting it and reading it back.
            int rStart = g.getRedComponent();
            int gStart = g.getGreenComponent();
            int bStart = g.getBlueComponent();
            // flag 0x200 inverts the direction of the gradient
            boolean normalOrder
                = (fillStyle & 0x200) == 0;
            int edim = 0;
            int ma = 3;
            // Without flag 8 the gradient runs down the rows and uses flag 0x80. With flag 8 it
            // runs across the columns and uses flag 0x20.
            if ((fillStyle & 8) == 0) {
                // Per-line deltas for height 10 are as follows. Plain: 0, -3 ... -27. With 0x200:
                // 0, 3 ... 27. With 0x80: -30, -27 ... -3. With 0x80 and 0x200: 30, 27 ... 3.
                boolean brightnl = (fillStyle & 0x80) != 0;
                if (brightnl) {
                    edim = height * 3 * (normalOrder ? -1 : 1);
                    if (normalOrder) {
                        ma = -3;
                    }
                } else if (!normalOrder) {
                    ma = -3;
                }
                for (int i = 0; i < height; i++) {
                    g.setColor(adjustColor(rStart, gStart, bStart, edim));
                    // Each line spans width + 1 pixels, because drawLine includes both end points.
                    g.drawLine(drawX, drawY + i, drawX + width,
                            drawY + i);
                    edim -= ma;
                }
            } else {
                // Same deltas, applied once per column.
                boolean brightnl = (fillStyle & 0x20) != 0;
                if (brightnl) {
                    edim = width * 3 * (normalOrder ? -1 : 1);
                    if (normalOrder) {
                        ma = -3;
                    }
                } else if (!normalOrder) {
                    ma = -3;
                }
                for (int i = 0; i < width; i++) {
                    g.setColor(adjustColor(rStart, gStart, bStart, edim));
                    g.drawLine(drawX + i, drawY, drawX + i,
                            drawY + height);
                    edim -= ma;
                }
            }
        } else if ((fillStyle & 0x400) != 0) {
            int stroke = fillColor;
            int width = w;
            int height = h;
            int y2 = y;
            int x2 = x;
            // The fill is a fixed near-black, and fillColor only strokes the outline. The outline
            // is drawn 1 smaller because drawRoundRect covers one extra pixel on each axis.
            g.setColor(16, 20, 23);
            g.fillRoundRect(x2, y2, width, height,
                    GraphicsUtils.RADIUS, GraphicsUtils.RADIUS);
            g.setColor(stroke);
            g.drawRoundRect(x2, y2, width - 1, height - 1,
                    GraphicsUtils.RADIUS, GraphicsUtils.RADIUS);
        } else if ((fillStyle & 0x800) != 0) {
            int stroke = fillColor;
            int height = h;
            int width = w;
            int y2 = y;
            int x2 = x;
            g.setColor(stroke);
            // The fill is inset 2 pixels on the left and right and keeps the full height.
            g.fillRoundRect(x2 + 2, y2, width - 4, height, 8, 8);
        } else {
            g.setColor(fillColor);
            g.fillRect(x, y, w, h);
        }
    }

    /**
     * Corner arc size for the 0x400 style.
     */
    private static final int RADIUS = 7;

    /**
     * Draws a text wrapped to fit an area of a size or fixed number of lines
     *
     * @param g The graphics context to draw on
     * @param x The X coordinate where to draw
     * @param y The Y coordinate where to draw
     * @param width The width of the area in which to draw the text
     * @param height The height of the area in which to draw the text
     * @param text The text to draw
     * @param font The font to use
     * @param align The text alignment
     * @param color The Color of the text
     * @param addDots true to append ".." when the text does not fit
     */
    public static final void drawWrappedText(final Graphics g,
            final int x, final int y, final int width, final int height,
            final String text, final Font font,
            final int align, final int color,
            final boolean addDots) {

        int textLength = text.length();
        boolean returnString = addDots;
        String t = text;

        g.setColor(color);
        g.setFont(font);

        if (textLength != t.length()) {
            t = t.substring(0, 0 + textLength);
        }

        int startIndex = 0;

        char[] cText = t.toCharArray();
        char tdot = '0';
        int dotwidth = font.charWidth(tdot);
        // Each line takes the font height plus 2 pixels. Example: font height 14 and area height
        // 50 give 16-pixel lines and 3 lines.
        int fontHeight = font.getHeight() + 2; // pad lines with 2

        int countLines = height / fontHeight;

        // An area shorter than one padded line throws an exception rather than drawing nothing.
        if (countLines == 0) {
            throw new IllegalArgumentException("The given height (" + height
                    + ") does not fit the font height.");
        }

        // Holds the first index of each line, followed by an end index. The end index is set at
        // the cut point when the text is truncated, and stays 0 otherwise.
        int[] linestart = new int[(height / fontHeight) + 1];
        int currentWidth = 0;
        int currentLine = 0;
        int previousIndex = -1;
        int i = 0;
        while (i < cText.length) {
            int currentCharLength = font.charWidth(cText[i]);

            // A line ends when the next character would reach width, so drawn lines stay narrower
            // than width.
            if (currentWidth + currentCharLength >= width) {
                // Breaks after the last blank seen and rewinds i so the carried word is measured
                // again. The last allowed line is instead cut at the current character.
                if (previousIndex != -1 && (currentLine + 1) < countLines) {
                    i = previousIndex + 1;
                }

                linestart[currentLine++] = startIndex;
                startIndex = i;
                previousIndex = -1;
                currentWidth = 0;
                // Stopping at the line limit records where the cut fell, and that marks the text
                // as truncated for the dots.
                if (currentLine == countLines) {
                    linestart[currentLine] = i;
                    break;
                }
            }

            // A newline only marks a break point, like a blank; it never starts a new line by
            // itself.
            if (cText[i] == ' ' || cText[i] == '\t' || cText[i] == '\n') {
                previousIndex = i;
            }
            currentWidth += currentCharLength;
            i++;
        }

        // Adds the final partial line.
        if (currentWidth > 0) {
            linestart[currentLine++] = startIndex;
        }

        // Text that was not cut ends at its full length, which the dot checks below compare
        // against.
        if (linestart[currentLine] == 0) {
            linestart[currentLine] = t.length();
        }

        // The block is aligned vertically as a whole, then each line is aligned horizontally by
        // its own width.
        int yOffset = y + GraphicsUtils.alignOffset(
           fontHeight * currentLine, height, false, align);
        for (i = 0; i < currentLine; i++) {
            int numOfChars = linestart[i + 1] - linestart[i];
            currentWidth = font.charsWidth(cText, linestart[i], numOfChars);

            // When dots follow, the last drawn line drops its final character to make room.
            if (returnString && i + 1 == currentLine
                    && linestart[currentLine] != t.length()) {
                numOfChars--;
                currentWidth -= dotwidth;
            }
            g.drawChars(cText, linestart[i], numOfChars,
                x + GraphicsUtils.alignOffset(currentWidth,
                width, true, align), yOffset,
                Graphics.TOP | Graphics.LEFT);

            yOffset += fontHeight;
        }
        // The dots go right after the last line's text; yOffset has already moved past that line.
        if (returnString && linestart[currentLine] != t.length()) {
            g.drawString("..",
              x + (GraphicsUtils.alignOffset(currentWidth,
                width, true, align) + currentWidth),
                    yOffset - fontHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
