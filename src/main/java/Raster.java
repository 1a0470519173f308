/**
 * Base of the span drawers. drawBatch sets up each triangle and calls prepare once per span with
 * this object as the raster, so the interpolants the drawers step through raster live here too.
 * The three edge functions are signed distances to the triangle's edges in 16.16 pixels, positive
 * inside, evaluated at pixel centres; baseU/stepV/shiftZ, baseV/shiftX/shiftW and
 * stepU/shiftY/mipShift are their x step, y step and value at (0,0).
 */
abstract class Raster {
   /** Depth per pixel, larger is nearer. */
   int[] sliceA;
   /** One bit per pixel: edge anti-aliasing allowed. */
   int[] sliceB;
   /** Colour per pixel, alpha 0 to 0x7F in bits 24-30. */
   int[] sliceC;
   /** One bit per pixel: written by a fully covering fragment. */
   int[] sliceD;
   /** Two depths per pixel: the open interval in which edge anti-aliasing applies. */
   int[] sliceE;
   DepthRaster buffer;
   int baseU;
   int stepV;
   int shiftZ;
   int baseV;
   int shiftX;
   int shiftW;
   int stepU;
   int shiftY;
   int mipShift;
   /** Steps per pixel in x of depth, texU, texV, texW and light. */
   int lightScale;
   int clipX;
   int clipW;
   int clipY;
   int clipH;
   /** Values at the current pixel: depth, the lighting pair (texU, texV) and the texel (texW, light), 16.16. */
   int depth;
   int texU;
   int texV;
   int texW;
   int light;
   /** The lighting table; null means unlit. */
   int[] palette;
   /** The texture. */
   MipmapImage mapY;
   RenderPass pass;
   int sampleCount;
   boolean usesLighting;

   abstract void prepare(int start, int length, int x, int y, Raster raster);

   /**
    * The number of covered samples in a 16-bit coverage mask, 0 to 16.
    */
   static int levelOf(int mask) {
      return Integer.bitCount(mask & 65535);
   }

   /**
    * The coverage of the current pixel from its three edge distances: bit j*4+i is set when the
    * sample at (i*2-3)/8, (j*2-3)/8 of a pixel from the centre is inside all three edges.
    */
   int lookupShade(int shadeU, int shadeV, int shadeW) {
      int mask = 0;

      for (int j = 0; j < 4; ++j) {
         int dy = j * 2 - 3;

         for (int i = 0; i < 4; ++i) {
            int dx = i * 2 - 3;
            if (shadeU + (this.baseU * dx + this.stepV * dy >> 3) >= 0
               && shadeV + (this.baseV * dx + this.shiftX * dy >> 3) >= 0
               && shadeW + (this.stepU * dx + this.shiftY * dy >> 3) >= 0) {
               mask |= 1 << (j * 4 + i);
            }
         }
      }

      return mask;
   }

   /**
    * The lighting offset at (texU, texV): each channel is a 9-bit field at bits 17, 9 and 1 whose
    * value less 256 is added to the colour; 0x01010100 adds nothing.
    */
   int sampleFiltered(int[] table, Raster raster) {
      if (table == null) {
         return 16843008;
      }

      throw new UnsupportedOperationException("issue 8: 3D scene in a sprite");
   }

   /**
    * The texel at (texW, light) in 16.16 texels, clamped to the image.
    */
   int sampleColor(MipmapImage image, boolean filtered, Raster raster) {
      image.touch();
      int x = raster.texW >> 16;
      int y = raster.light >> 16;
      if (x < 0) {
         x = 0;
      } else if (x >= image.width) {
         x = image.width - 1;
      }

      if (y < 0) {
         y = 0;
      } else if (y >= image.height) {
         y = image.height - 1;
      }

      return image.pixels[y * image.width + x];
   }

   /**
    * The texel at (texW, light) with each channel scaled by the coverage of mask, levelOf(mask)/16.
    */
   int sampleBlended(MipmapImage image, boolean filtered, int mask, Raster raster) {
      int color = this.sampleColor(image, filtered, raster);
      int level = levelOf(mask);
      int red = (color >> 16 & 255) * level >> 4;
      int green = (color >> 8 & 255) * level >> 4;
      int blue = (color & 255) * level >> 4;
      return red << 16 | green << 8 | blue;
   }

   /**
    * Draws count triangles; tris holds their slots in indices, 9 entries per slot.
    */
   void drawBatch(int[] tris, int count, float[] colors, float[] vertices, int[] indices, float[][] layers, DepthRaster target, int drawMode, Frame frame, int[] extras) {
      throw new UnsupportedOperationException("issue 8: 3D scene in a sprite");
   }
}
