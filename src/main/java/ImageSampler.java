/*
 * Samples an image through imageTransform, reading texels from a row-major pixels array whose
 * alpha sits in the seven bits 24-30. getColor returns one texel with that alpha widened to 8
 * bits. When hasAlpha is set, fillRow maps the row's first point once, then adds stepX and stepY
 * for each pixel and writes cnt pixels of dst from x.
 */
import java.awt.Point;

public class ImageSampler extends GradientPaint {
   ImageSampler() {
      this.hasAlpha = true;
   }

   int getColor(Point srcPt) {
      // The caller's Point is changed in place, and coordinates beyond ±32767 overflow the 16-bit
      // shift.
      boolean debug = ScriptObject.debugFlag;
      // transform works on 16.16 fixed point.
      srcPt.x <<= 16;
      srcPt.y <<= 16;
      this.imageTransform.transform(srcPt);
      // Adding 16384, a quarter texel, before the shift gives the texel index; for example, 2.5
      // texels (163840) gives 180224 >> 16 = 2.
      int ix = srcPt.x + 16384 >> 16;
      int iy = srcPt.y + 16384 >> 16;
      clampX: {
         if (ix < 0) {
            ix = 0;
            if (!debug) {
               break clampX;
            }
         }

         // Coordinates are clamped to the edge texel.
         if (ix >= this.image.width) {
            ix = this.image.width - 1;
         }
      }

      clampY: {
         if (iy < 0) {
            iy = 0;
            if (!debug) {
               break clampY;
            }
         }

         if (iy >= this.image.height) {
            iy = this.image.height - 1;
         }
      }

      int index = ix + iy * this.image.width;
      int ARGB = this.image.pixels[index];
      int alphaBits = ARGB & 2130706432;
      // Zero stored alpha returns 0 whatever the colour bits hold. Otherwise the 7-bit value is
      // doubled and its top bit is copied into bit 0, so a stored 64 becomes 129.
      if (alphaBits == 0) {
         return 0;
      }

      if (alphaBits == 2130706432) {
         return ARGB | -16777216;
      }

      // expand the 7-bit stored alpha back to 8 bits
      return ARGB & 16777215 | (alphaBits >>> 23) + ((ARGB & 1073741824) >> 30) << 24;
   }

   void fillRow(int[] dst, int x, int cnt, Point srcPt) {
      boolean debug = ScriptObject.debugFlag;
      srcPt.x <<= 16;
      srcPt.y <<= 16;
      this.imageTransform.transform(srcPt);
      int fixedX = srcPt.x + 16384;
      int fixedY = srcPt.y + 16384;
      int stepX = this.stepX;
      int stepY = this.stepY;
      int iWidth = this.image.width;
      int iHeight = this.image.height;
      // Nothing is written unless hasAlpha is set, which the constructor does. A texel equal to 0
      // leaves dst[x] as it was.
      if (this.hasAlpha) {
         int done = 0;
         boolean check = !debug;

         while (true) {
            if (check) {
               if (done >= cnt) {
                  return;
               }

               check = false;
            } else {
               // Each pixel's texel follows the mapped step, clamped to the edge texel.
               int index = Math.min(Math.max(fixedX >> 16, 0), iWidth - 1) + Math.min(Math.max(fixedY >> 16, 0), iHeight - 1) * iWidth;
               int ARGB = this.image.pixels[index];
               pixel: {
                  // Opaque texels are copied and partial ones blended, both forced opaque.
                  if ((ARGB & 2130706432) == 2130706432) {
                     dst[x] = ARGB | -16777216;
                     if (!debug) {
                        break pixel;
                     }
                  }

                  if (ARGB != 0) {
                     dst[x] = DepthRaster.blend(dst[x], ARGB) | -16777216;
                  }
               }

               ++x;
               fixedX += stepX;
               fixedY += stepY;
               ++done;
               check = true;
            }
         }
      }
   }
}
