class ShadedSpanDrawer extends Raster {
   /**
    * Until setTint is called, the tint is pure red.
    */
   int redTint = 16711680;
   int greenTint = 0;
   int blueTint = 0;

   /**
    * Each channel is kept in its own byte position, and the top byte of color is dropped.
    */
   void setTint(int color) {
      this.redTint = color & 16711680;
      this.greenTint = color & 0xff00;
      this.blueTint = color & 255;
   }

   boolean isOpaque() {
      return false;
   }

   boolean isBlended() {
      return true;
   }

   final void drawSpan(int start, int length, int x, int y, Raster raster) {
      boolean debug = ScriptObject.debugFlag;
      int end = length + start;
      // The edge distances are linear in x and y and move by edge0X, edge1X and edge2X per pixel.
      // With a length of zero or less, the method returns at once.
      int edge0 = this.edge0X * x + this.edge0Y * y + this.edge0C;
      int edge1 = this.edge1X * x + this.edge1Y * y + this.edge1C;
      int edge2 = this.edge2X * x + this.edge2Y * y + this.edge2C;
      int pos = start;
      boolean check = !debug;

      while (true) {
         if (check) {
            if (pos >= end) {
               return;
            }

            check = false;
            continue;
         }

         pixel: {
            // skip pixels already covered nearer to the viewer
            if (!(raster.depth < depths[pos])) {
               // Coverage bitmaps keep one bit per pixel in 32-bit words. Example: pos 37 is bit
               // 1<<5 of word 1.
               int bit = 1 << (pos & 31);
               int word = pos >> 5;
               opaque: {
                  // clipDepths holds two depths per pixel. This path runs only if the pixel is flagged
                  // in clipMask and the depth lies strictly between that pair.
                  if ((clipMask[word] & bit) != 0 && raster.depth > clipDepths[pos << 1] && raster.depth < clipDepths[(pos << 1) + 1]) {
                     if (edge0 < -34800 || edge1 < -34800 || edge2 < -34800) {
                        break pixel;
                     }

                     int coverage = this.coverageMask(edge0, edge1, edge2);
                     // A coverage of 0 draws nothing, and 65535 falls through to the full-colour path
                     // below.
                     if (coverage == 0) {
                        break pixel;
                     }

                     if (coverage == 65535) {
                        break opaque;
                     }

                     int level = Raster.levelOf(coverage);
                     int lighting = this.sampleLighting(this.lightTable, raster);
                     // Here the tint and the signed lighting offset are summed before scaling by
                     // level/16. The result is clamped below scale, which is level*16.
                     int red = (this.redTint + ((lighting & 33423360) - 16777216)) * level >> 4;
                     int green = (this.greenTint + ((lighting & 130560) - 65536)) * level >> 4;
                     int blue = (this.blueTint + ((lighting & 510) - 256)) * level >> 4;
                     int scale = level << 4;
                     clampRed: {
                        if (red < 0) {
                           red = 0;
                           if (!debug) {
                              break clampRed;
                           }
                        }

                        if (red >= scale << 16) {
                           red = (scale << 16) - 65536;
                        }
                     }

                     clampGreen: {
                        if (green < 0) {
                           green = 0;
                           if (!debug) {
                              break clampGreen;
                           }
                        }

                        if (green >= scale << 8) {
                           green = (scale << 8) - 256;
                        }
                     }

                     clampBlue: {
                        if (blue < 0) {
                           blue = 0;
                           if (!debug) {
                              break clampBlue;
                           }
                        }

                        if (blue >= scale) {
                           blue = scale - 1;
                        }
                     }

                     // This path hands the pixel to buffer and leaves depths, pixels and written
                     // unchanged.
                     this.buffer
                           .writePixel(
                              pos, raster.depth, scale, -16777216 | red & 16711680 | green & 0xff00 | blue, coverage, raster
                           );
                     if (!debug) {
                        break pixel;
                     }
                  }

                  // After the partial path, any negative edge distance still skips the
                  // full-colour write.
                  if (edge0 < 0 || edge1 < 0 || edge2 < 0) {
                     break pixel;
                  }
               }

               int lighting = this.sampleLighting(this.lightTable, raster);
               // The full-colour path adds the unscaled 9-bit offset to the tint and clamps each
               // channel to 0..255 in its byte.
               int red = this.redTint + (lighting & 33423360) - 16777216;
               int green = this.greenTint + (lighting & 130560) - 65536;
               int blue = this.blueTint + (lighting & 510) - 256;
               clampBlue: {
                  if (blue < 0) {
                     blue = 0;
                     if (!debug) {
                        break clampBlue;
                     }
                  }

                  if (blue > 255) {
                     blue = 255;
                  }
               }

               clampGreen: {
                  if (green < 0) {
                     green = 0;
                     if (!debug) {
                        break clampGreen;
                     }
                  }

                  if (green > 65280) {
                     green = 65280;
                  }
               }

               clampRed: {
                  if (red < 0) {
                     red = 0;
                     if (!debug) {
                        break clampRed;
                     }
                  }

                  if (red > 16711680) {
                     red = 16711680;
                  }
               }

               // Bits 24-30 all set mark the pixel opaque for readers of pixels.
               this.pixels[pos] = red | green | blue | 2130706432;
               depths[pos] = raster.depth;
               written[word] |= bit;
            }
         }

         ++pos;
         // Only depth, lightU, lightV and the edge distances advance here.
         raster.depth += this.depthStep;
         raster.lightU += this.lightUStep;
         raster.lightV += this.lightVStep;
         edge0 += this.edge0X;
         edge1 += this.edge1X;
         edge2 += this.edge2X;
         check = true;
      }
   }
}
