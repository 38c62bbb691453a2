/*
 * Encodes a four-colour drawing with JpegEncoder at quality 50 and decodes the bytes with ImageIO
 * to check that size and colours survive.
 */
package com.sonyericsson.app.greenapp.jpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sonyericsson.i18n.GraphicsUtils;

import harness.Emulator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class JpegEncoderTest {

    /** A drawing whose size is no multiple of 8 (padded blocks) ends at its EOI and decodes to its size and colours. */
    @Test
    public void drawingDecodesToSameSizeAndColours() throws Exception {
        Emulator.start("greenapp.jad");
        // 101 = 12×8+5 and 67 = 8×8+3, so the right and bottom blocks are only partly covered by
        // pixels.
        Image image = Image.createImage(101, 67);
        int[] colours = { 0x2B70B0, 0xC03020, 0x40A040, 0xF0F0F0 };
        for (int i = 0; i < 4; i++) {
            // Quadrant i starts at x = i%2*51 and y = i/2*34, for example i=3 at (51,34), each 50
            // by 33.
            GraphicsUtils.fillStyledRect(image.getGraphics(), i % 2 * 51, i / 2 * 34, 50, 33, colours[i], 0);
        }
        byte[] jpeg = JpegEncoder.encode(image, 50);
        assertEquals("ends with EOI", 0xFFD9, (jpeg[jpeg.length - 2] & 0xFF) << 8 | jpeg[jpeg.length - 1] & 0xFF);
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(101, decoded.getWidth());
        assertEquals(67, decoded.getHeight());
        for (int i = 0; i < 4; i++) {
            // Samples each quadrant's middle, for example (76,50) for i=3, away from the edges
            // where colours blend.
            int rgb = decoded.getRGB(i % 2 * 51 + 25, i / 2 * 34 + 16);
            for (int shift = 0; shift < 24; shift += 8) {
                int difference = ((rgb >> shift) & 0xFF) - ((colours[i] >> shift) & 0xFF);
                // Each of the three 8-bit channels may differ by at most 12.
                assertTrue(Integer.toHexString(rgb) + " for " + Integer.toHexString(colours[i]), Math.abs(difference) <= 12);
            }
        }
    }
}
