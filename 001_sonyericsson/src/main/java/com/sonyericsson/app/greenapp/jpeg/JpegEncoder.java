/*
 * Encodes an LCDUI Image as a baseline JPEG byte array. encode builds the image description, the
 * quantization tables and the Huffman encoder. It then writes SOI, APP0, COM, DQT, SOF0, DHT and
 * SOS, the scan data from writeBlocks, and EOI, all into one ByteBuffer. All working state sits in
 * static fields that encode sets and writeBlocks reads, so one encode call must finish before
 * another starts.
 */
package com.sonyericsson.app.greenapp.jpeg;

import javax.microedition.lcdui.Image;

public final class JpegEncoder
{
   /**
    * Pixel dimensions copied from imageInfo at the start of encode; writeBlocks uses them to bound
    * its block loops.
    */
   private static int imageHeight;
   private static int imageWidth;
   /**
    * The one buffer every write helper appends to; encode returns its bytes after EOI has been
    * written.
    */
   private static ByteBuffer output;
   /** Natural-order index of each zig-zag position (ITU T.81 Figure A.6). */
   static int zigzag[] =
   {
      0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
      12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
      35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
      58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
   };
   private static int quality;

   /**
    * Set by encode and read by writeBlocks for component count, sampling factors, table ids and
    * pixel planes; cleared to null once the file is written.
    */
   private static JpegEncoder2 imageInfo;
   private static HuffmanEncoder huffmanEncoder;
   private static QuantTables quantizer;
     
   /**
    * Segment order matters: the DQT and DHT tables must come before the SOS header and its scan
    * data. Write errors inside the helpers are printed and swallowed, so encode still returns
    * whatever bytes were buffered.
    */
   public static byte[] encode(Image image, int requestedQuality)
   {
      quality = 50;
      imageInfo = new JpegEncoder2(image);
      output = new ByteBuffer(imageInfo.height + imageInfo.width);
      JpegEncoder.imageHeight = imageInfo.height;
      JpegEncoder.imageWidth = imageInfo.width;

      // objects
      quantizer = new QuantTables(quality);
      huffmanEncoder = new HuffmanEncoder(imageWidth, JpegEncoder.imageHeight);

      byte[] markers;
      
         markers = new byte[]
            { (byte) 0xFF, (byte) 0xD8 }; // SOI
         writeMarker(markers, output);
                
         byte[] markerJFIF = new byte[18];
         // The APP0 length of 16 counts everything after the marker, so writeSegment emits 18
         // bytes: identifier and zero terminator, version 1.0, units 0, 1:1 density and no
         // thumbnail.
         markerJFIF[0] = (byte) 0xFF;
         markerJFIF[1] = (byte) 0xE0;
         markerJFIF[2] = 0;
         markerJFIF[3] = 16;
         markerJFIF[4] = 0x4A; // J
         markerJFIF[5] = 0x46; // F
         markerJFIF[6] = 0x49; // I
         markerJFIF[7] = 0x46; // F
         markerJFIF[8] = 0;
         markerJFIF[9] = 1;
         markerJFIF[10] = 0;
         markerJFIF[11] = 0;
         markerJFIF[12] = 0;
         markerJFIF[13] = 1;
         markerJFIF[14] = 0;
         markerJFIF[15] = 1;
         markerJFIF[16] = 0;
         markerJFIF[17] = 0;
         writeSegment(markerJFIF, output);
         
         String credit = new String();
         byte[] markerComment;
         markerComment = new byte[imageInfo.credit.length() + 4];
         markerComment[0] = (byte) 0xFF;
         markerComment[1] = (byte) 0xFE;
         markerComment[2] = (byte) (imageInfo.credit.length() >> 8);
         markerComment[3] = (byte) (imageInfo.credit.length());
         System.arraycopy(imageInfo.credit.getBytes(), 0, markerComment, 4, imageInfo.credit.length());
         writeSegment(markerComment, output);
         
         // Quantization Table
         byte[] markerDQT = new byte[134];
         // The length 0x84 = 132 covers the length field plus two tables of one id byte and 64
         // values each (2 + 2 * 65); with the marker that is 134 bytes.
         markerDQT[0] = (byte) 0xFF;
         markerDQT[1] = (byte) 0xDB;
         markerDQT[2] = 0;
         markerDQT[3] = (byte) 0x84;
         int z = 4;
         int table;
         for (int i = 0; i < 2; i++)
         {
            table = i;
            markerDQT[z++] = (byte) table;
            final int dqt[] = (int[]) quantizer.quantTables[i];
            for (int j = 0; j < 64; j++)
            {
               // Tables are held in row-major order, but the segment needs zig-zag order, so entry
               // j comes from natural index zigzag[j]. For j = 2 that is index 8, row 1 column 0.
               // The byte cast fits because QuantTables clamps every value to 1..255.
               markerDQT[z++] = (byte) dqt[JpegEncoder.zigzag[j]];
            }
         }
         writeSegment(markerDQT, output);
            
         // Start of Frame (SOF)
         final byte[] markerSOF = new byte[19];
         // Frame header: precision, then height and width as big-endian 16-bit values, then the
         // component count and three bytes per component. Length 17 fits three components: 8 + 3 *
         // 3 = 17, or 19 bytes with the marker.
         markerSOF[0] = (byte) 0xFF;
         markerSOF[1] = (byte) 0xC0;
         markerSOF[2] = 0;
         markerSOF[3] = 17;
         markerSOF[4] = (byte) imageInfo.sampleBits;
         markerSOF[5] = (byte) (imageInfo.height >> 8);
         markerSOF[6] = (byte) (imageInfo.height);
         markerSOF[7] = (byte) (imageInfo.width >> 8);
         markerSOF[8] = (byte) (imageInfo.width);
         markerSOF[9] = (byte) (imageInfo.componentCount);
         int index = 10;
         for (int index2 = 0; index2 < markerSOF[9]; index2++)
         {
            markerSOF[index++] = (byte) imageInfo.componentIds[index2];
            markerSOF[index++] =
               (byte) ((imageInfo.hSampling[index2] << 4) + imageInfo.vSampling[index2]);
            markerSOF[index++] = (byte) imageInfo.quantIds[index2];
         }
         writeSegment(markerSOF, output);

         // Huffman Tables
         byte[] markerDHT = new byte[4];
         // All four Huffman tables go into one segment. The array grows on each pass, and the
         // length bytes are filled only after the last table.
         markerDHT[0] = (byte) 0xFF;
         markerDHT[1] = (byte) 0xC4;

         index = 4;
         int dht_tempIndex = 4;
         byte[] dht_index = new byte[17];
         int idht_index;
         // Each pass appends one table: the first codeLengths entry in the class/id position,
         // sixteen per-length code counts, then as many symbols as the counts add up to. Counts
         // summing to 12 add 1 + 16 + 12 = 29 bytes.
         for (int i = 0; i < 4; i++)
         {
            idht_index = 0;
            dht_index[index++ - dht_tempIndex] =
               (byte) ((int[]) huffmanEncoder.codeLengths.elementAt(i))[0];
            for (int z1 = 1; z1 < 17; z1++)
            {
               final int bits =
                  ((int[]) huffmanEncoder.codeLengths.elementAt(i))[z1];
               dht_index[index++ - dht_tempIndex] = (byte) bits;
               idht_index += bits;
            }
            int dht_symbolIndex = index;
            byte[] dht_index2 = new byte[idht_index];
            for (int z1 = 0; z1 < idht_index; z1++)
            {
               dht_index2[index++ - dht_symbolIndex] =
                  (byte) ((int[]) huffmanEncoder.symbols.elementAt(i))[z1];
            }
            byte[] buffer;
            // Copies the bytes built so far plus this table into a larger array, which becomes
            // markerDHT for the next pass.
            buffer = new byte[index];
            System.arraycopy(markerDHT, 0, buffer, 0, dht_tempIndex);
            System.arraycopy(dht_index, 0, buffer, dht_tempIndex, 17);
            System.arraycopy(dht_index2, 0, buffer, 17 + dht_tempIndex,
                  dht_index2.length);
            markerDHT = buffer;
            dht_tempIndex = index;
         }
         // The length counts everything except the two marker bytes.
         markerDHT[2] = (byte) ((index - 2) >> 8);
         markerDHT[3] = (byte) (index - 2);
         writeSegment(markerDHT, output);
            
         // Start of Scan (SOS)
         final byte[] markerSOS = new byte[14];
         // Scan header: for each component, its id and its DC/AC table ids packed into one byte,
         // then spectral start 0, spectral end and approximation 0. Length 12 fits three
         // components: 6 + 2 * 3.
         markerSOS[0] = (byte) (0xFF);
         markerSOS[1] = (byte) (0xDA);
         markerSOS[2] = 0;
         markerSOS[3] = 12;
         markerSOS[4] = (byte) imageInfo.componentCount;
         index = 5;
         for (int i = 0; i < markerSOS[4]; i++)
         {
            markerSOS[index++] = (byte) imageInfo.componentIds[i];
            markerSOS[index++] =
               (byte) ((imageInfo.dcTableIds[i] << 4) + imageInfo.acTableIds[i]);
         }
         markerSOS[index++] = 0;
         markerSOS[index++] = (byte) imageInfo.spectralEnd;
         markerSOS[index++] = 0;
         writeSegment(markerSOS, output);

         writeBlocks(output);

         markers = new byte[]
            { (byte) 0xFF, (byte) 0xD9 }; // EOI
         writeMarker(markers, output);

      imageInfo = null;
      System.gc();
      
      return output.toByteArray();
   }

   /**
    * Steps over the image 8 pixels at a time. At each step, every component contributes v rows of
    * h blocks, interleaved in component order. prevDCCoeff keeps each component's last quantized
    * DC value between its blocks.
    */
   private static void writeBlocks(ByteBuffer output)
   {

      float inputData[][] = new float[8][8];

      // Set up the previous DC coefficient for each component.
      int prevDCCoeff[] = new int[imageInfo.componentCount];

      // Round the dimensions up to a multiple of 8.
      int minBlocksPerRow = (imageWidth % 8 != 0 ? ((int) (Math
            .floor((double) imageWidth / 8) + 1) << 3) : imageWidth);
      // Rounds up to a multiple of 8: a height of 100 gives (floor(12.5) + 1) << 3 = 104, and 96
      // stays 96.
      int minBlocksPerCol = (imageHeight % 8 != 0 ? ((int) (Math
            .floor((double) imageHeight / 8) + 1) << 3) : imageHeight);

      // Find the smallest block count for any component.
      for (int i = 0; i < imageInfo.componentCount; i++)
      {
         minBlocksPerRow = Math.min(minBlocksPerRow, imageInfo.blocksPerLine[i]);
         minBlocksPerCol = Math.min(minBlocksPerCol, imageInfo.blocksPerColumn[i]);
      }

      // Do two loops, one within the other. These loop through every
      // (large) block in the image.
      for (int blockRow = 0; blockRow < minBlocksPerCol; ++blockRow)
      {
         for (int blockCol = 0; blockCol < minBlocksPerRow; blockCol++)
         {
            // Pixel origin of this step; components with sampling factors above 1 read further
            // blocks at 8-pixel offsets from it.
            int iXl = blockCol * 8;
            int iYl = blockRow * 8;

            // Do for each component in the image.
            int dcTable;
            int acTable;
            float[][] component;
            int quantTable;
            for (int i = 0; i < imageInfo.componentCount; i++)
            {
               component = (float[][]) imageInfo.components[i];

               for (int v = 0; v < imageInfo.vSampling[i]; v++)
               {
                  for (int h = 0; h < imageInfo.hSampling[i]; h++)
                  {

                     int iCYl = iYl + (v << 3);
                     int iCXl = iXl + (h << 3);

                     // Have temp. component array hold the 8x8 block from the
                     // image.
                     for (int y = 0; y < 8; y++)
                     {
                        for (int x = 0; x < 8; x++)
                        {
                           inputData[y][x] = component[iCYl + y][iCXl + x];
                        }
                     }

                     // Level shift, then forward DCT over the rows and the
                     // columns.
                     double block[][] =
                        new double[quantizer.blockSize][quantizer.blockSize];
                     for (int y = 0; y < 8; y++)
                     {
                        for (int x = 0; x < 8; x++)
                        {
                           // Centres the samples on zero, so a flat block of 128 becomes all zeros
                           // and yields only zero coefficients.
                           block[y][x] = inputData[y][x] - 128.0;
                        }
                     }

                     // Arai-Agui-Nakajima factored DCT, computed in place row by row. Its outputs
                     // carry a per-coefficient scale that the dctTables multipliers remove during
                     // quantization. The column pass below must run only after every row is done.
                     for (int row = 0; row < 8; row++)
                     {
                        double sum07 = block[row][0] + block[row][7];
                        double diff07 = block[row][0] - block[row][7];
                        double sum16 = block[row][1] + block[row][6];
                        double diff16 = block[row][1] - block[row][6];
                        double sum25 = block[row][2] + block[row][5];
                        double diff25 = block[row][2] - block[row][5];
                        double sum34 = block[row][3] + block[row][4];
                        double diff34 = block[row][3] - block[row][4];

                        // Even part
                        double evenSum = sum07 + sum34;
                        double evenDiff = sum07 - sum34;
                        double oddSum = sum16 + sum25;
                        double oddDiff = sum16 - sum25;
                        block[row][0] = evenSum + oddSum;
                        block[row][4] = evenSum - oddSum;
                        double z1 = (oddDiff + evenDiff) * 0.707106781;
                        block[row][2] = evenDiff + z1;
                        block[row][6] = evenDiff - z1;

                        // Odd part
                        double t10 = diff34 + diff25;
                        double t11 = diff25 + diff16;
                        double t12 = diff16 + diff07;
                        double z5 = (t10 - t12) * 0.382683433;
                        double z2 = t10 * 0.5411961 + z5;
                        double z4 = t12 * 1.306562965 + z5;
                        double z3 = t11 * 0.707106781;
                        double z11 = diff07 + z3;
                        double z13 = diff07 - z3;
                        block[row][5] = z13 + z2;
                        block[row][3] = z13 - z2;
                        block[row][1] = z11 + z4;
                        block[row][7] = z11 - z4;
                     }

                     for (int col = 0; col < 8; col++)
                     {
                        double sum07 = block[0][col] + block[7][col];
                        double diff07 = block[0][col] - block[7][col];
                        double sum16 = block[1][col] + block[6][col];
                        double diff16 = block[1][col] - block[6][col];
                        double sum25 = block[2][col] + block[5][col];
                        double diff25 = block[2][col] - block[5][col];
                        double sum34 = block[3][col] + block[4][col];
                        double diff34 = block[3][col] - block[4][col];

                        // Even part
                        double evenSum = sum07 + sum34;
                        double evenDiff = sum07 - sum34;
                        double oddSum = sum16 + sum25;
                        double oddDiff = sum16 - sum25;
                        block[0][col] = evenSum + oddSum;
                        block[4][col] = evenSum - oddSum;
                        double z1 = (oddDiff + evenDiff) * 0.707106781;
                        block[2][col] = evenDiff + z1;
                        block[6][col] = evenDiff - z1;

                        // Odd part
                        double t10 = diff34 + diff25;
                        double t11 = diff25 + diff16;
                        double t12 = diff16 + diff07;
                        double z5 = (t10 - t12) * 0.382683433;
                        double z2 = t10 * 0.5411961 + z5;
                        double z4 = t12 * 1.306562965 + z5;
                        double z3 = t11 * 0.707106781;
                        double z11 = diff07 + z3;
                        double z13 = diff07 - z3;
                        block[5][col] = z13 + z2;
                        block[3][col] = z13 - z2;
                        block[1][col] = z11 + z4;
                        block[7][col] = z11 - z4;
                     }

                     // Quantize with the component's table.
                     quantTable = imageInfo.quantIds[i];
                     int[] dct_F =
                        new int[quantizer.blockSize * quantizer.blockSize];
                     int k = 0;
                     for (int y = 0; y < 8; y++)
                     {
                        for (int x = 0; x < 8; x++)
                        {
                           // Multiplying by the precomputed reciprocal divides by the quantizer
                           // and removes the DCT scale in one step. The int cast truncates toward
                           // zero, so -0.7 becomes 0.
                           dct_F[k] = (int) (block[y][x]
                                 * ((double[]) quantizer.dctTables[quantTable])[k]);
                           k++;
                        }
                     }

                     // Encode the block.
                     dcTable = imageInfo.dcTableIds[i];
                     acTable = imageInfo.acTableIds[i];
                     // prevDCCoeff[i] holds this component's previous quantized DC value, or 0 for
                     // its first block.
                     huffmanEncoder.encodeBlock(output, dct_F, prevDCCoeff[i],
                           dcTable, acTable);
                     // Set the previous DC coefficient.
                     prevDCCoeff[i] = dct_F[0];
                  }
               }
            }
         }
      }

      // Runs once, after the last block and before EOI, so the encoder can write out anything it
      // still holds.
      huffmanEncoder.flush(output);
   }

   /**
    * Markers such as SOI and EOI carry no length, so only their two bytes are written.
    */
   private static void writeMarker(byte[] marker, ByteBuffer out)
   {
      try
      {
         out.writeByte(marker[0]);
         out.writeByte(marker[1]);
      }
      catch (Exception e)
      {
         System.out.println("IO Error: " + e.getMessage());
      }
   }

   /**
    * Writes the marker plus the big-endian length from bytes 2-3, which counts itself but not the
    * marker, hence the +2: 0x0084 gives 134 bytes. Array bytes past that count are not written.
    */
   private static void writeSegment(byte[] segment, ByteBuffer out)
   {
      try
      {
         // The 0xff mask stops sign extension, so a length byte 0x84 reads as 132, not -124.
         int index = segment[2] & 0xff;
         index = (index << 8) + (segment[3] & 0xff);
         index += 2;
         for (int i = 0; i < index; i++)
         {
            out.writeByte(segment[i]);
         }
      }
      catch (Exception e)
      {
         System.out.println("Error: " + e.getMessage());
      }
   }
}
