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

      throw new UnsupportedOperationException("lighting tables: nothing sets palette");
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

   /** Per attribute (depth, texU, texV, texW, light) of the triangle being set up: x step, y step and value at (0, 0). */
   private final double[] gradX = new double[5];
   private final double[] gradY = new double[5];
   private final double[] origin = new double[5];
   /** The three edge functions of that triangle in pixels: x step, y step and value at (0, 0). */
   private final double[] edgeX = new double[3];
   private final double[] edgeY = new double[3];
   private final double[] edgeC = new double[3];

   /**
    * Draws count triangles into target; tris holds their slots in indices, 9 entries per slot:
    * offsets of the corners' (x, y, depth) in vertices (stage pixels; depth larger is nearer), of
    * their lighting pairs in colors, and of their texture coordinates (0 to 1) in layers[0].
    * drawMode and extras are not used.
    */
   void drawBatch(int[] tris, int count, float[] colors, float[] vertices, int[] indices, float[][] layers, DepthRaster target, int drawMode, Frame frame, int[] extras) {
      this.buffer = target;
      this.sliceA = target.depth;
      this.sliceB = target.clipMask;
      this.sliceC = target.pixels;
      this.sliceD = target.written;
      this.sliceE = target.clipDepths;
      float texWidth = 0.0F;
      float texHeight = 0.0F;
      if (this.mapY != null) {
         this.mapY.touch();
         texWidth = this.mapY.width;
         texHeight = this.mapY.height;
      }

      double[] x = new double[3];
      double[] y = new double[3];
      double[][] a = new double[5][3];

      for (int k = 0; k < count; ++k) {
         int o = tris[k] * 9;

         for (int c = 0; c < 3; ++c) {
            int v = indices[o + c];
            x[c] = vertices[v];
            y[c] = vertices[v + 1];
            a[0][c] = vertices[v + 2];
            a[1][c] = colors[indices[o + 3 + c]] * 65536.0;
            a[2][c] = colors[indices[o + 3 + c] + 1] * 65536.0;
            if (this.mapY != null) {
               a[3][c] = layers[0][indices[o + 6 + c]] * texWidth * 65536.0;
               a[4][c] = layers[0][indices[o + 6 + c] + 1] * texHeight * 65536.0;
            }
         }

         double area = (x[1] - x[0]) * (y[2] - y[0]) - (x[2] - x[0]) * (y[1] - y[0]);
         if (area == 0.0) {
            continue;
         }

         for (int n = 0; n < 5; ++n) {
            this.gradX[n] = ((a[n][1] - a[n][0]) * (y[2] - y[0]) - (a[n][2] - a[n][0]) * (y[1] - y[0])) / area;
            this.gradY[n] = ((a[n][2] - a[n][0]) * (x[1] - x[0]) - (a[n][1] - a[n][0]) * (x[2] - x[0])) / area;
            this.origin[n] = a[n][0] - this.gradX[n] * x[0] - this.gradY[n] * y[0];
         }

         // edge e runs from corner e to the next one; its normal points inside whatever the winding
         for (int e = 0; e < 3; ++e) {
            double dx = x[(e + 1) % 3] - x[e];
            double dy = y[(e + 1) % 3] - y[e];
            double scale = (area > 0.0 ? 1.0 : -1.0) / Math.sqrt(dx * dx + dy * dy);
            this.edgeX[e] = -dy * scale;
            this.edgeY[e] = dx * scale;
            this.edgeC[e] = (dy * x[e] - dx * y[e]) * scale;
         }

         this.baseU = (int)Math.round(this.edgeX[0] * 65536.0);
         this.stepV = (int)Math.round(this.edgeY[0] * 65536.0);
         this.shiftZ = (int)Math.round((this.edgeX[0] * 0.5 + this.edgeY[0] * 0.5 + this.edgeC[0]) * 65536.0);
         this.baseV = (int)Math.round(this.edgeX[1] * 65536.0);
         this.shiftX = (int)Math.round(this.edgeY[1] * 65536.0);
         this.shiftW = (int)Math.round((this.edgeX[1] * 0.5 + this.edgeY[1] * 0.5 + this.edgeC[1]) * 65536.0);
         this.stepU = (int)Math.round(this.edgeX[2] * 65536.0);
         this.shiftY = (int)Math.round(this.edgeY[2] * 65536.0);
         this.mipShift = (int)Math.round((this.edgeX[2] * 0.5 + this.edgeY[2] * 0.5 + this.edgeC[2]) * 65536.0);
         this.lightScale = (int)Math.round(this.gradX[0]);
         this.clipX = (int)Math.round(this.gradX[1]);
         this.clipW = (int)Math.round(this.gradX[2]);
         this.clipY = (int)Math.round(this.gradX[3]);
         this.clipH = (int)Math.round(this.gradX[4]);
         int left = Math.max(0, (int)Math.floor(Math.min(x[0], Math.min(x[1], x[2]))));
         int right = Math.min(target.width - 1, (int)Math.ceil(Math.max(x[0], Math.max(x[1], x[2]))));
         int top = Math.max(0, (int)Math.floor(Math.min(y[0], Math.min(y[1], y[2]))));
         int bottom = Math.min(target.height - 1, (int)Math.ceil(Math.max(y[0], Math.max(y[1], y[2]))));

         for (int row = top; row <= bottom; ++row) {
            // The span is cut to the pixel centres inside all three edges, give or take a pixel;
            // prepare tests each pixel.
            double centreY = row + 0.5;
            double from = left;
            double to = right;

            for (int e = 0; e < 3; ++e) {
               double rest = this.edgeY[e] * centreY + this.edgeC[e];
               if (this.edgeX[e] > 0.0) {
                  from = Math.max(from, -rest / this.edgeX[e] - 1.5);
               } else if (this.edgeX[e] < 0.0) {
                  to = Math.min(to, -rest / this.edgeX[e] + 0.5);
               } else if (rest < 0.0) {
                  to = -1.0;
               }
            }

            int start = (int)Math.ceil(from);
            int end = (int)Math.floor(to);
            if (start > end) {
               continue;
            }

            double centreX = start + 0.5;
            this.depth = (int)Math.round(this.origin[0] + this.gradX[0] * centreX + this.gradY[0] * centreY);
            this.texU = (int)Math.round(this.origin[1] + this.gradX[1] * centreX + this.gradY[1] * centreY);
            this.texV = (int)Math.round(this.origin[2] + this.gradX[2] * centreX + this.gradY[2] * centreY);
            this.texW = (int)Math.round(this.origin[3] + this.gradX[3] * centreX + this.gradY[3] * centreY);
            this.light = (int)Math.round(this.origin[4] + this.gradX[4] * centreX + this.gradY[4] * centreY);
            this.prepare(row * target.width + start, end - start + 1, start, row, this);
         }
      }
   }
}
