/*
 * Fills from a linear colour ramp indexed only by the mapped x. A point is shifted left by 8 and
 * passed through transform.transform, and (x >> 15) + 128, clamped to 0..256, picks the entry, so
 * a mapped x of 0 lands on ramp[128]. fillRow steps currentX by m00 >> 8 per pixel and blends the
 * entries over dst or copies them.
 */
import java.awt.Point;

public class TableGradientSampler extends GradientPaint {
   int getColor(Point srcPt) {
      srcPt.x <<= 8;
      srcPt.y <<= 8;
      this.transform.transform(srcPt);
      // Example: mapped x 32768 gives index 129, and -4194304 gives 0. The ramp is read at 0 to
      // 256, so it needs 257 entries.
      int index = (srcPt.x >> 15) + 128;
      if (index > 256) {
         index = 256;
         if (!ScriptObject.debugFlag) {
            return this.ramp[index];
         }
      }

      if (index < 0) {
         index = 0;
      }

      return this.ramp[index];
   }

   void fillRow(int[] dst, int x, int cnt, Point srcPt) {
      boolean debug = ScriptObject.debugFlag;
      srcPt.x <<= 8;
      srcPt.y <<= 8;
      this.transform.transform(srcPt);
      int xStep = this.transform.m00 >> 8;
      int currentX = srcPt.x;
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
               int i = (currentX >> 15) + 128;
               clamp: {
                  if (i > 256) {
                     i = 256;
                     if (!debug) {
                        break clamp;
                     }
                  }

                  if (i < 0) {
                     i = 0;
                  }
               }

               int ARGB = this.ramp[i];
               // A nonzero alpha is raised by 1, so 255 becomes 256 and an opaque entry overwrites
               // dst exactly. Otherwise green and the red-blue pair are mixed separately, and the
               // result comes out opaque.
               int alpha = ARGB >>> 24;
               if (alpha > 0) {
                  ++alpha;
               }

               // blend the ramp color over the existing pixel
               int inverseAlpha = 256 - alpha;
               int dstPixel = dst[x];
               dst[x++] = (ARGB & 0xff00) * alpha + (dstPixel & 0xff00) * inverseAlpha >> 8 & 0xff00
                     | (ARGB & 16711935) * alpha + (dstPixel & 16711935) * inverseAlpha >> 8 & 16711935 | -16777216;
               currentX += xStep;
               ++done;
               check = true;
            }
         }
      }

      // This loop runs only when hasAlpha is false and copies ramp entries as they are.
      int done = 0;
      boolean check = !debug;

      while (true) {
         if (check) {
            if (done >= cnt) {
               break;
            }

            check = false;
         } else {
            int i = (currentX >> 15) + 128;
            clamp: {
               if (i > 256) {
                  i = 256;
                  if (!debug) {
                     break clamp;
                  }
               }

               if (i < 0) {
                  i = 0;
               }
            }

            dst[x++] = this.ramp[i];
            currentX += xStep;
            ++done;
            check = true;
         }
      }
   }
}
