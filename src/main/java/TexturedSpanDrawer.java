class TexturedSpanDrawer extends Raster {
   /**
    * Fills length pixels from start. The shade coordinates are linear in x and y and move by
    * baseU, baseV and stepU per pixel. With a length of zero or less, nothing is touched.
    */
   final void prepare(int start, int length, int x, int y, Raster raster) {
      boolean debug = ScriptObject.debugFlag;
      int end = length + start;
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
                     int color = this.sampleBlended(this.mapY, true, shade, raster);
                     // The filtered channels are 9-bit fields with one channel unit subtracted,
                     // which gives a signed offset. The color plus that offset, scaled by
                     // level/16, is clamped below scale, which is level*16, in each channel's byte
                     // position.
                     int red = (color & 16711680) + (((filtered & 33423360) - 16777216) * level >> 4);
                     int green = (color & '\uff00') + (((filtered & 130560) - 65536) * level >> 4);
                     int blue = (color & 255) + (((filtered & 510) - 256) * level >> 4);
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
               int color = this.sampleColor(this.mapY, true, raster);
               // The full-colour path adds the unscaled signed offset, and each channel is clamped
               // to 0..255 in its own byte.
               int red = (color & 16711680) + (filtered & 33423360) - 16777216;
               int green = (color & '\uff00') + (filtered & 130560) - 65536;
               int blue = (color & 255) + (filtered & 510) - 256;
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

               // Bits 24-30 all set is the value ImageSampler reads back as fully opaque.
               this.sliceC[pos] = red | green | blue | 2130706432;
               // Storing the depth and the coverage bit makes later spans behind this one skip the
               // pixel.
               sliceA[pos] = raster.depth;
               sliceD[word] |= bit;
            }
         }

         // Interpolants advance for skipped pixels too, so they stay aligned with pos.
         ++pos;
         ++x;
         raster.depth += this.lightScale;
         raster.texU += this.clipX;
         raster.texV += this.clipW;
         raster.texW += this.clipY;
         raster.light += this.clipH;
         shadeU += this.baseU;
         shadeV += this.baseV;
         shadeW += this.stepU;
         check = true;
      }
   }
}
