class ShadedSpanDrawer extends Raster {
   /**
    * Until setLevel is called, the tint is pure red.
    */
   int redTint = 16711680;
   int greenTint = 0;
   int blueTint = 0;

   /**
    * Each channel is kept in its own byte position, and the top byte of color is dropped.
    */
   void setLevel(int color) {
      this.redTint = color & 16711680;
      this.greenTint = color & '\uff00';
      this.blueTint = color & 255;
   }

   boolean isOpaque() {
      return false;
   }

   boolean isBlended() {
      return true;
   }

   final void prepare(int start, int length, int x, int y, Raster raster) {
      boolean debug = ScriptObject.debugFlag;
      int end = length + start;
      // The shade coordinates are linear in x and y and move by baseU, baseV and stepU per pixel.
      // With a length of zero or less, the method returns at once.
      int shadeU = this.baseU * x + this.stepV * y + this.shiftZ;
      int shadeV = this.baseV * x + this.shiftX * y + this.shiftW;
      int shadeW = this.stepU * x + this.shiftY * y + this.mipShift;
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
            if (!(raster.depth < sliceA[pos])) {
               // Coverage bitmaps keep one bit per pixel in 32-bit words. Example: pos 37 is bit
               // 1<<5 of word 1.
               int bit = 1 << (pos & 31);
               int word = pos >> 5;
               opaque: {
                  // sliceE holds two depths per pixel. This path runs only if the pixel is flagged
                  // in sliceB and the depth lies strictly between that pair.
                  if ((sliceB[word] & bit) != 0 && raster.depth > sliceE[pos << 1] && raster.depth < sliceE[(pos << 1) + 1]) {
                     if (shadeU < -34800 || shadeV < -34800 || shadeW < -34800) {
                        break pixel;
                     }

                     int shade = this.lookupShade(shadeU, shadeV, shadeW);
                     // A shade of 0 draws nothing, and 65535 falls through to the full-colour path
                     // below.
                     if (shade == 0) {
                        break pixel;
                     }

                     if (shade == 65535) {
                        break opaque;
                     }

                     int level = Raster.levelOf(shade);
                     int filtered = this.sampleFiltered(this.palette, raster);
                     // Here the tint and the signed filtered offset are summed before scaling by
                     // level/16. The result is clamped below scale, which is level*16.
                     int red = (this.redTint + ((filtered & 33423360) - 16777216)) * level >> 4;
                     int green = (this.greenTint + ((filtered & 130560) - 65536)) * level >> 4;
                     int blue = (this.blueTint + ((filtered & 510) - 256)) * level >> 4;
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

                     // This path hands the pixel to buffer and leaves sliceA, sliceC and sliceD
                     // unchanged.
                     this.buffer
                           .writePixel(
                              pos, raster.depth, scale, -16777216 | red & 16711680 | green & '\uff00' | blue, shade, raster
                           );
                     if (!debug) {
                        break pixel;
                     }
                  }

                  // After the partial path, any negative shade coordinate still skips the
                  // full-colour write.
                  if (shadeU < 0 || shadeV < 0 || shadeW < 0) {
                     break pixel;
                  }
               }

               int filtered = this.sampleFiltered(this.palette, raster);
               // The full-colour path adds the unscaled 9-bit offset to the tint and clamps each
               // channel to 0..255 in its byte.
               int red = this.redTint + (filtered & 33423360) - 16777216;
               int green = this.greenTint + (filtered & 130560) - 65536;
               int blue = this.blueTint + (filtered & 510) - 256;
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

               // Bits 24-30 all set mark the pixel opaque for readers of sliceC.
               this.sliceC[pos] = red | green | blue | 2130706432;
               sliceA[pos] = raster.depth;
               sliceD[word] |= bit;
            }
         }

         ++pos;
         // Only depth, texU, texV and the shade coordinates advance here.
         raster.depth += this.lightScale;
         raster.texU += this.clipX;
         raster.texV += this.clipW;
         shadeU += this.baseU;
         shadeV += this.baseV;
         shadeW += this.stepU;
         check = true;
      }
   }
}
