/*
 * Converts a MIDP Image into three float planes, Y, Cb and Cr, laid out for 8x8 JPEG block coding.
 * The constructor sets defaults for three components: ids 1 to 3, 1x1 sampling, table id 0 for
 * luma and 1 for both chroma planes, and a 0 to 63 spectral range. It then calls
 * prepareComponents. That method reads the pixels, sizes each component up to whole 8-pixel blocks
 * and fills the planes. Every per-component array is indexed 0 to 2 in the order Y, Cb, Cr.
 */
package com.sonyericsson.app.greenapp.jpeg;

import javax.microedition.lcdui.Image;

final class JpegEncoder2 {
    private Image image;
    public int width;
    public int height;
    /**
     * prepareComponents fills this with float[][] planes indexed [row][column], in the order Y,
     * Cb, Cr.
     */
    public Object[] components;
    public int[] componentIds, hSampling, vSampling;
    private int maxHSampling, maxVSampling;
    /**
     * Per-component sizes rounded up to a multiple of 8 and scaled by that component's sampling
     * factor relative to the largest one.
     */
    private int[] paddedWidths, paddedHeights;
    public int[] blocksPerLine, blocksPerColumn;
    public int sampleBits = 8;
    public int componentCount = 3;
    String credit;

    // Tables and quantization values per component
    public int[] quantIds, dcTableIds, acTableIds;

    // Component padding flags
    private boolean[] hPadded, vPadded;

    // Progressive variables
    public int spectralStart, spectralEnd, successiveHigh, successiveLow;

    /**
     * The arrays must be sized from componentCount, and width and height read, before
     * prepareComponents runs, because it indexes and writes all of them.
     */
    public JpegEncoder2(final Image image) {
        this.componentIds = new int[] { 0x01, 0x02, 0x03 };
        this.hSampling = new int[] { 1, 1, 1 };
        this.vSampling = new int[] { 1, 1, 1 };
        this.quantIds = new int[] { 0, 1, 1 };
        this.dcTableIds = new int[] { 0, 1, 1 };
        this.acTableIds = new int[] { 0, 1, 1 };
        this.hPadded = new boolean[] { false, false, false };
        this.vPadded = new boolean[] { false, false, false };
        this.spectralStart = 0;
        this.spectralEnd = 63;
        this.successiveHigh = 0;
        this.successiveLow = 0;
        this.components = new Object[this.componentCount];
        this.paddedWidths = new int[this.componentCount];
        this.paddedHeights = new int[this.componentCount];
        this.blocksPerLine = new int[this.componentCount];
        this.blocksPerColumn = new int[this.componentCount];
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
        this.credit = "JPEG Encoder Copyright 1998, John Q. Sample and ExampleTech.  ";
        prepareComponents();
    }

    private void prepareComponents() {
        // Store YCbCr image in a 2D array of floats
        final int[] argb = new int[this.width * this.height];
        // With scanlength equal to width, the pixel at row r and column c lands at index r * width
        // + c.
        this.image.getRGB(argb, 0, this.width, 0, 0, this.width, this.height);

        // Handle sampling factors and MCU padding
        this.maxHSampling = 1;
        this.maxVSampling = 1;
        // The largest sampling factors are the divisors for every component's padded size. With
        // all factors 1 they stay 1.
        for (int i = 0; i < this.componentCount; i++) {
            this.maxHSampling = Math.max(this.maxHSampling, this.hSampling[i]);
            this.maxVSampling = Math.max(this.maxVSampling, this.vSampling[i]);
        }

        for (int i = 0; i < this.componentCount; i++) {
            // Rounds up to the next multiple of 8. Example: width 100 gives ceil(12.5) = 13, and
            // 13 << 3 = 104. A width of 96 stays 96.
            this.paddedWidths[i] = (this.width % 8 != 0) ? (int) Math.ceil(this.width / 8.0) << 3 : this.width;
            this.paddedWidths[i] = this.paddedWidths[i] / this.maxHSampling * this.hSampling[i];
            // Compares against the unpadded size scaled the same way. Continuing the example, 104
            // != 100, so hPadded is true and blocksPerLine is ceil(104 / 8.0) = 13.
            if (this.paddedWidths[i] != (this.width / this.maxHSampling * this.hSampling[i])) {
                this.hPadded[i] = true; // Image padded horizontally
            }
            this.blocksPerLine[i] = (int) Math.ceil(this.paddedWidths[i] / 8.0);
            this.paddedHeights[i] = (this.height % 8 != 0) ? (int) Math.ceil(this.height / 8.0) << 3 : this.height;
            this.paddedHeights[i] = this.paddedHeights[i] / this.maxVSampling * this.vSampling[i];
            if (this.paddedHeights[i] != (this.height / this.maxVSampling * this.vSampling[i])) {
                this.vPadded[i] = true; // Image padded vertically
            }
            this.blocksPerColumn[i] = (int) Math.ceil(this.paddedHeights[i] / 8.0);
        }

        // All three planes take component 0's padded size. Cells past the real width and height
        // keep Java's default 0.0.
        final float[][] YComponent = new float[this.paddedHeights[0]][this.paddedWidths[0]];
        final float[][] CrComponent = new float[this.paddedHeights[0]][this.paddedWidths[0]];
        final float[][] CbComponent = new float[this.paddedHeights[0]][this.paddedWidths[0]];

        // x walks rows up to height and y walks columns up to width. xArgb advances once per
        // pixel, which matches the row-major order of argb.
        for (int xArgb = 0, x = 0; x < this.height; x++) {
            for (int y = 0; y < this.width; y++) {
                final int red = (argb[xArgb] >> 16) & 0xff;
                final int green = (argb[xArgb] >> 8) & 0xff;
                final int blue = argb[xArgb] & 0xff;
                xArgb++;
                // Chroma gets a 128 offset so that grey maps to the middle of the range. White
                // (255, 255, 255) gives Y = 255, since 0.299 + 0.587 + 0.114 = 1. It gives Cb =
                // 128 + 255 * (-0.16874 - 0.33126 + 0.5) = 128.
                YComponent[x][y] = (float) (0.29900 * red + 0.58700 * green + 0.11400 * blue);
                CbComponent[x][y] = 128.0F + (float) (-0.16874 * red + -0.33126 * green + 0.50000 * blue);
                CrComponent[x][y] = 128.0F + (float) (0.50000 * red + -0.41869 * green + -0.08131 * blue);
            }
        }
        this.components[0] = YComponent;
        this.components[1] = CbComponent;
        this.components[2] = CrComponent;
    }
}
