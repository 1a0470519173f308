/**
 * Base of the span drawers. drawBatch sets up each triangle and calls drawSpan once per span with
 * this object as the raster, so the interpolants the drawers step through raster live here too.
 * The three edge functions are signed distances to the triangle's edges in 16.16 pixels, positive
 * inside, evaluated at pixel centres; edge0X/edge0Y/edge0C, edge1X/edge1Y/edge1C and
 * edge2X/edge2Y/edge2C are their x step, y step and value at (0,0).
 */
abstract class Raster {
   /** Depth per pixel, larger is nearer. */
   int[] depths;
   /** One bit per pixel: edge anti-aliasing allowed. */
   int[] clipMask;
   /** Colour per pixel, alpha 0 to 0x7F in bits 24-30. */
   int[] pixels;
   /** One bit per pixel: written by a fully covering fragment. */
   int[] written;
   /** Two depths per pixel: the open interval in which edge anti-aliasing applies. */
   int[] clipDepths;
   DepthRaster buffer;
   int edge0X;
   int edge0Y;
   int edge0C;
   int edge1X;
   int edge1Y;
   int edge1C;
   int edge2X;
   int edge2Y;
   int edge2C;
   /** Steps per pixel in x of depth, lightU, lightV, texelX and texelY. */
   int depthStep;
   int lightUStep;
   int lightVStep;
   int texelXStep;
   int texelYStep;
   /** Values at the current pixel: depth, the lighting pair (lightU, lightV) and the texel (texelX, texelY), 16.16. */
   int depth;
   int lightU;
   int lightV;
   int texelX;
   int texelY;
   /** The lighting table; null means unlit. */
   int[] lightTable;
   /** The texture. */
   MipmapImage texture;
   RenderPass pass;
   int sampleCount;
   boolean usesLighting;

   abstract void drawSpan(int start, int length, int x, int y, Raster raster);

   /**
    * The number of covered samples in a 16-bit coverage mask, 0 to 16.
    */
   static int levelOf(int mask) {
      // Only the low 16 bits count: 0xFFFF gives 16, 0x000F gives 4.
      return Integer.bitCount(mask & 65535);
   }

   /**
    * The coverage of the current pixel from its three edge distances: bit j*4+i is set when the
    * sample at (i*2-3)/8, (j*2-3)/8 of a pixel from the centre is inside all three edges.
    */
   int coverageMask(int edge0, int edge1, int edge2) {
      int mask = 0;

      for (int j = 0; j < 4; ++j) {
         // dy and dx run -3, -1, 1, 3 eighths of a pixel, four evenly spaced samples per axis.
         int dy = j * 2 - 3;

         for (int i = 0; i < 4; ++i) {
            int dx = i * 2 - 3;
            // The steps are 16.16 per pixel, so step times the offset in eighths, shifted right by
            // 3, is the change at that sample.
            if (edge0 + (this.edge0X * dx + this.edge0Y * dy >> 3) >= 0
               && edge1 + (this.edge1X * dx + this.edge1Y * dy >> 3) >= 0
               && edge2 + (this.edge2X * dx + this.edge2Y * dy >> 3) >= 0) {
               // A sample exactly on an edge (distance 0) counts as inside.
               mask |= 1 << (j * 4 + i);
            }
         }
      }

      return mask;
   }

   /**
    * The lighting offset at (lightU, lightV): each channel is a 9-bit field at bits 17, 9 and 1 whose
    * value less 256 is added to the colour; 0x01010100 adds nothing.
    */
   int sampleLighting(int[] table, Raster raster) {
      if (table == null) {
         // 16843008 is 0x01010100: each 9-bit field holds 256, which adds nothing.
         return 16843008;
      }

      throw new UnsupportedOperationException("lighting tables: nothing sets lightTable");
   }

   /**
    * The texel at (texelX, texelY) in 16.16 texels, clamped to the image.
    */
   int sampleColor(MipmapImage image, boolean filtered, Raster raster) {
      image.touch();
      // The arithmetic shift floors, so a texel coordinate of -0.5 gives -1 and is clamped to 0.
      int x = raster.texelX >> 16;
      int y = raster.texelY >> 16;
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
    * The texel at (texelX, texelY) with each channel scaled by the coverage of mask, levelOf(mask)/16.
    */
   int sampleBlended(MipmapImage image, boolean filtered, int mask, Raster raster) {
      int color = this.sampleColor(image, filtered, raster);
      int level = levelOf(mask);
      // Coverage scales each channel: red 255 at level 8 gives 127, at level 16 stays 255. Bits
      // 24-31 of the result are 0.
      int red = (color >> 16 & 255) * level >> 4;
      int green = (color >> 8 & 255) * level >> 4;
      int blue = (color & 255) * level >> 4;
      return red << 16 | green << 8 | blue;
   }

   /** Per attribute (depth, lightU, lightV, texelX, texelY) of the triangle being set up: x step, y step and value at (0, 0). */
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
      this.depths = target.depth;
      this.clipMask = target.clipMask;
      this.pixels = target.pixels;
      this.written = target.written;
      this.clipDepths = target.clipDepths;
      // With no texture, attr[3] and attr[4] are never written and stay 0, so texelX, texelY and
      // their steps are 0.
      float texWidth = 0.0F;
      float texHeight = 0.0F;
      if (this.texture != null) {
         this.texture.touch();
         texWidth = this.texture.width;
         texHeight = this.texture.height;
      }

      double[] x = new double[3];
      double[] y = new double[3];
      double[][] attr = new double[5][3];

      for (int k = 0; k < count; ++k) {
         // Each slot is 9 entries: three vertex offsets, three colour offsets, three texture
         // coordinate offsets.
         int o = tris[k] * 9;

         for (int c = 0; c < 3; ++c) {
            int v = indices[o + c];
            x[c] = vertices[v];
            y[c] = vertices[v + 1];
            attr[0][c] = vertices[v + 2];
            // Lighting and texel values are scaled to 16.16; depth is not, so depth stays in the
            // units of the vertex array.
            attr[1][c] = colors[indices[o + 3 + c]] * 65536.0;
            attr[2][c] = colors[indices[o + 3 + c] + 1] * 65536.0;
            if (this.texture != null) {
               attr[3][c] = layers[0][indices[o + 6 + c]] * texWidth * 65536.0;
               attr[4][c] = layers[0][indices[o + 6 + c] + 1] * texHeight * 65536.0;
            }
         }

         // Twice the signed area: its sign gives the winding, and a zero area has no gradients, so
         // the triangle is skipped.
         double area = (x[1] - x[0]) * (y[2] - y[0]) - (x[2] - x[0]) * (y[1] - y[0]);
         if (area == 0.0) {
            continue;
         }

         for (int n = 0; n < 5; ++n) {
            // The gradient of the plane through the three corner values, so a constant attribute
            // gets steps of 0.
            this.gradX[n] = ((attr[n][1] - attr[n][0]) * (y[2] - y[0]) - (attr[n][2] - attr[n][0]) * (y[1] - y[0])) / area;
            this.gradY[n] = ((attr[n][2] - attr[n][0]) * (x[1] - x[0]) - (attr[n][1] - attr[n][0]) * (x[2] - x[0])) / area;
            // The value at (0, 0), so any point's value is origin + gradX * x + gradY * y.
            this.origin[n] = attr[n][0] - this.gradX[n] * x[0] - this.gradY[n] * y[0];
         }

         // edge e runs from corner e to the next one; its normal points inside whatever the winding
         for (int e = 0; e < 3; ++e) {
            double dx = x[(e + 1) % 3] - x[e];
            double dy = y[(e + 1) % 3] - y[e];
            // A nonzero area means the corners are distinct, so the length is never 0. Dividing by
            // it makes the edge value a distance in pixels.
            double scale = (area > 0.0 ? 1.0 : -1.0) / Math.sqrt(dx * dx + dy * dy);
            this.edgeX[e] = -dy * scale;
            this.edgeY[e] = dx * scale;
            this.edgeC[e] = (dy * x[e] - dx * y[e]) * scale;
         }

         this.edge0X = (int)Math.round(this.edgeX[0] * 65536.0);
         this.edge0Y = (int)Math.round(this.edgeY[0] * 65536.0);
         // The constant is taken at (0.5, 0.5), the centre of pixel (0, 0), so whole-pixel steps
         // land on centres.
         this.edge0C = (int)Math.round((this.edgeX[0] * 0.5 + this.edgeY[0] * 0.5 + this.edgeC[0]) * 65536.0);
         this.edge1X = (int)Math.round(this.edgeX[1] * 65536.0);
         this.edge1Y = (int)Math.round(this.edgeY[1] * 65536.0);
         this.edge1C = (int)Math.round((this.edgeX[1] * 0.5 + this.edgeY[1] * 0.5 + this.edgeC[1]) * 65536.0);
         this.edge2X = (int)Math.round(this.edgeX[2] * 65536.0);
         this.edge2Y = (int)Math.round(this.edgeY[2] * 65536.0);
         this.edge2C = (int)Math.round((this.edgeX[2] * 0.5 + this.edgeY[2] * 0.5 + this.edgeC[2]) * 65536.0);
         this.depthStep = (int)Math.round(this.gradX[0]);
         this.lightUStep = (int)Math.round(this.gradX[1]);
         this.lightVStep = (int)Math.round(this.gradX[2]);
         this.texelXStep = (int)Math.round(this.gradX[3]);
         this.texelYStep = (int)Math.round(this.gradX[4]);
         // floor and ceil take in partly covered pixels; the box is then clamped to the target.
         int left = Math.max(0, (int)Math.floor(Math.min(x[0], Math.min(x[1], x[2]))));
         int right = Math.min(target.width - 1, (int)Math.ceil(Math.max(x[0], Math.max(x[1], x[2]))));
         int top = Math.max(0, (int)Math.floor(Math.min(y[0], Math.min(y[1], y[2]))));
         int bottom = Math.min(target.height - 1, (int)Math.ceil(Math.max(y[0], Math.max(y[1], y[2]))));

         for (int row = top; row <= bottom; ++row) {
            // The span is cut to the pixel centres inside all three edges, give or take a pixel;
            // drawSpan tests each pixel.
            double centreY = row + 0.5;
            double from = left;
            double to = right;

            for (int e = 0; e < 3; ++e) {
               // The edge value at x = 0 on this row's centre line.
               double rest = this.edgeY[e] * centreY + this.edgeC[e];
               if (this.edgeX[e] > 0.0) {
                  // root - 0.5 is the first pixel whose centre is inside; the extra pixel of slack
                  // on each side keeps edge pixels with some samples inside.
                  from = Math.max(from, -rest / this.edgeX[e] - 1.5);
               } else if (this.edgeX[e] < 0.0) {
                  to = Math.min(to, -rest / this.edgeX[e] + 0.5);
               } else if (rest < 0.0) {
                  // A horizontal edge with this row outside empties the span, so start > end skips
                  // the row.
                  to = -1.0;
               }
            }

            int start = (int)Math.ceil(from);
            int end = (int)Math.floor(to);
            if (start > end) {
               continue;
            }

            double centreX = start + 0.5;
            // Values at the first pixel's centre; drawSpan steps them along x.
            this.depth = (int)Math.round(this.origin[0] + this.gradX[0] * centreX + this.gradY[0] * centreY);
            this.lightU = (int)Math.round(this.origin[1] + this.gradX[1] * centreX + this.gradY[1] * centreY);
            this.lightV = (int)Math.round(this.origin[2] + this.gradX[2] * centreX + this.gradY[2] * centreY);
            this.texelX = (int)Math.round(this.origin[3] + this.gradX[3] * centreX + this.gradY[3] * centreY);
            this.texelY = (int)Math.round(this.origin[4] + this.gradX[4] * centreX + this.gradY[4] * centreY);
            // The first argument is the index of the first pixel in the target's arrays.
            this.drawSpan(row * target.width + start, end - start + 1, start, row, this);
         }
      }
   }
}
