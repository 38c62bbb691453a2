/*
 * Builds the luminance and chrominance quantization tables for a quality setting, together with
 * the multipliers JpegEncoder uses to quantize AAN DCT output. The base tables are scaled by
 * quality and clamped to 1..255. Each multiplier then becomes 1 / (q * s[y] * s[x] * 8). Index 0
 * of quantTables and dctTables is luminance and index 1 chrominance; JpegEncoder picks the entry
 * through each component's quantization id.
 */
package com.sonyericsson.app.greenapp.jpeg;

final class QuantTables
{
   /**
    * blockSize sizes the arrays; the setup loops and the DCT use a literal 8, so the value must
    * stay 8.
    */
   public int blockSize = 8;
   public Object[] quantTables = new Object[2];
   public Object[] dctTables = new Object[2];
   // Luminance and chrominance quantization tables with their scale factors
   // for the forward DCT.

   private int lumaQuant[] = new int[blockSize * blockSize];
   private double lumaDct[] = new double[blockSize * blockSize];

   private int chromaQuant[] = new int[blockSize * blockSize];
   private double chromaDct[] = new double[blockSize * blockSize];

   
   public QuantTables(int quality)
   {
      setQuality(quality);
   }
   
   /**
    * Fills all four arrays, then publishes them in quantTables and dctTables. The constructor runs
    * this once, so each instance holds a single quality level.
    */
   private void setQuality(int quality)
   {
      // AAN scale factors: 1 for index 0 and cos(k*pi/16) * sqrt(2) for k > 0.
      double unitQuant[] =
         { 1.0, 1.387039845, 1.306562965, 1.175875602,
               1.0, 0.785694958, 0.5411961, 0.275899379 };

      int scalefactor;
      int value;
      int u, x, y;
      // Clamp the quality to 1..100 and derive the scale factor.

      if (quality <= 0)
      {
         quality = 1;
      }
      if (quality > 100)
      {
         quality = 100;
      }

      // Quality 50 gives scale 100, which leaves the tables unchanged. Quality 25 gives 5000 / 25
      // = 200, doubling them; quality 75 gives 200 - 150 = 50, halving them.
      if (quality < 50)
      {
         scalefactor = 5000 / quality;
      }
      else
      {
         scalefactor = 200 - (quality << 1);
      }

      // Base luminance table in row-major order; zig-zag reordering happens only when the DQT
      // segment is written.
      lumaQuant[0] = 16;
      lumaQuant[1] = 11;
      lumaQuant[2] = 10;
      lumaQuant[3] = 16;
      lumaQuant[4] = 24;
      lumaQuant[5] = 40;
      lumaQuant[6] = 51;
      lumaQuant[7] = 61;
      lumaQuant[8] = 12;
      lumaQuant[9] = 12;
      lumaQuant[10] = 14;
      lumaQuant[11] = 19;
      lumaQuant[12] = 26;
      lumaQuant[13] = 58;
      lumaQuant[14] = 60;
      lumaQuant[15] = 55;
      lumaQuant[16] = 14;
      lumaQuant[17] = 13;
      lumaQuant[18] = 16;
      lumaQuant[19] = 24;
      lumaQuant[20] = 40;
      lumaQuant[21] = 57;
      lumaQuant[22] = 69;
      lumaQuant[23] = 56;
      lumaQuant[24] = 14;
      lumaQuant[25] = 17;
      lumaQuant[26] = 22;
      lumaQuant[27] = 29;
      lumaQuant[28] = 51;
      lumaQuant[29] = 87;
      lumaQuant[30] = 80;
      lumaQuant[31] = 62;
      lumaQuant[32] = 18;
      lumaQuant[33] = 22;
      lumaQuant[34] = 37;
      lumaQuant[35] = 56;
      lumaQuant[36] = 68;
      lumaQuant[37] = 109;
      lumaQuant[38] = 103;
      lumaQuant[39] = 77;
      lumaQuant[40] = 24;
      lumaQuant[41] = 35;
      lumaQuant[42] = 55;
      lumaQuant[43] = 64;
      lumaQuant[44] = 81;
      lumaQuant[45] = 104;
      lumaQuant[46] = 113;
      lumaQuant[47] = 92;
      lumaQuant[48] = 49;
      lumaQuant[49] = 64;
      lumaQuant[50] = 78;
      lumaQuant[51] = 87;
      lumaQuant[52] = 103;
      lumaQuant[53] = 121;
      lumaQuant[54] = 120;
      lumaQuant[55] = 101;
      lumaQuant[56] = 72;
      lumaQuant[57] = 92;
      lumaQuant[58] = 95;
      lumaQuant[59] = 98;
      lumaQuant[60] = 112;
      lumaQuant[61] = 100;
      lumaQuant[62] = 103;
      lumaQuant[63] = 99;

      for (int i = 0; i < 64; i++)
      {
         // Scaled with rounding, then clamped to 1..255 so it fits one DQT byte. At scale 50, 16
         // becomes (800 + 50) / 100 = 8; at scale 5000, 99 would give 4950 and is clamped to 255.
         if ((value = (lumaQuant[i] * scalefactor + 50) / 100) <= 0)
         {
            value = 1;
         }
         if (value > 255)
         {
            value = 255;
         }
         lumaQuant[i] = value;

      }

      // Set up luminance coefficients for forward DCT.
      u = 0;
      for (y = 0; y < 8; y++)
      {
         for (x = 0; x < 8; x++)
         {
            // At quality 50, entry 0 is 1 / (16 * 1 * 1 * 8) = 1/128.
            lumaDct[u] =
               1.0 / (lumaQuant[u] * unitQuant[y] * unitQuant[x] * 8.0);
            u++;
         }
      }

      // chroma

      chromaQuant[0] = 17;
      chromaQuant[1] = 18;
      chromaQuant[2] = 24;
      chromaQuant[3] = 47;
      chromaQuant[4] = 99;
      chromaQuant[5] = 99;
      chromaQuant[6] = 99;
      chromaQuant[7] = 99;
      chromaQuant[8] = 18;
      chromaQuant[9] = 21;
      chromaQuant[10] = 26;
      chromaQuant[11] = 66;
      chromaQuant[12] = 99;
      chromaQuant[13] = 99;
      chromaQuant[14] = 99;
      chromaQuant[15] = 99;
      chromaQuant[16] = 24;
      chromaQuant[17] = 26;
      chromaQuant[18] = 56;
      chromaQuant[19] = 99;
      chromaQuant[20] = 99;
      chromaQuant[21] = 99;
      chromaQuant[22] = 99;
      chromaQuant[23] = 99;
      chromaQuant[24] = 47;
      chromaQuant[25] = 66;
      chromaQuant[26] = 99;
      chromaQuant[27] = 99;
      chromaQuant[28] = 99;
      chromaQuant[29] = 99;
      chromaQuant[30] = 99;
      chromaQuant[31] = 99;
      chromaQuant[32] = 99;
      chromaQuant[33] = 99;
      chromaQuant[34] = 99;
      chromaQuant[35] = 99;
      chromaQuant[36] = 99;
      chromaQuant[37] = 99;
      chromaQuant[38] = 99;
      chromaQuant[39] = 99;
      chromaQuant[40] = 99;
      chromaQuant[41] = 99;
      chromaQuant[42] = 99;
      chromaQuant[43] = 99;
      chromaQuant[44] = 99;
      chromaQuant[45] = 99;
      chromaQuant[46] = 99;
      chromaQuant[47] = 99;
      chromaQuant[48] = 99;
      chromaQuant[49] = 99;
      chromaQuant[50] = 99;
      chromaQuant[51] = 99;
      chromaQuant[52] = 99;
      chromaQuant[53] = 99;
      chromaQuant[54] = 99;
      chromaQuant[55] = 99;
      chromaQuant[56] = 99;
      chromaQuant[57] = 99;
      chromaQuant[58] = 99;
      chromaQuant[59] = 99;
      chromaQuant[60] = 99;
      chromaQuant[61] = 99;
      chromaQuant[62] = 99;
      chromaQuant[63] = 99;

      // The chrominance table is scaled and clamped the same way, so both tables always move
      // together with quality.
      for (int i = 0; i < 64; i++)
      {
         if ((value = (chromaQuant[i] * scalefactor + 50) / 100) <= 0)
         {
            value = 1;
         }
         if (value >= 255)
         {
            value = 255;
         }
         chromaQuant[i] = value;

      }

      // Set up chrominance coefficients for forward DCT.
      u = 0;
      for (y = 0; y < 8; y++)
      {
         for (x = 0; x < 8; x++)
         {
            chromaDct[u] =
               1.0 / (chromaQuant[u] * unitQuant[y] * unitQuant[x] * 8.0);
            u++;
         }
      }
      
      // Published only after both tables are complete.
      quantTables[0] = lumaQuant;
      dctTables[0] = lumaDct;     
      quantTables[1] = chromaQuant;
      dctTables[1] = chromaDct;
   }
}
