/*
 * Fills from a radial colour ramp: a point is shifted left by 8 and passed through
 * transform.transform, and Bounds.distance of the result, shifted right by 14 and capped at 256,
 * picks the ramp entry. fillRow computes that index once for the row's first pixel. As currentX
 * and currentY advance by m00 >> 8 and m10 >> 8, it keeps the index in step with a short search on
 * the squared radius. It blends the ramp over dst when hasAlpha is set and copies it otherwise.
 */
import java.awt.Point;

public class RadialGradientSampler extends GradientPaint {
   int getColor(Point srcPt) {
      srcPt.x <<= 8;
      srcPt.y <<= 8;
      this.transform.transform(srcPt);
      // Because of the cap, ramp is read at indices 0 to 256, so it must hold 257 entries.
      int index = Bounds.distance(srcPt.x, srcPt.y) >> 14;
      if (index > 256) {
         index = 256;
      }

      return this.ramp[index];
   }

   void fillRow(int[] dst, int x, int cnt, Point srcPt) {
      boolean debug = ScriptObject.debugFlag;
      srcPt.x <<= 8;
      srcPt.y <<= 8;
      this.transform.transform(srcPt);
      int currentX = srcPt.x;
      int currentY = srcPt.y;
      int xStep = this.transform.m00 >> 8;
      int yStep = this.transform.m10 >> 8;
      // This seeds the search below, so each pixel starts from the previous pixel's index.
      int distance = Bounds.distance(currentX, currentY) >> 14;
      if (distance > 256) {
         distance = 256;
      }

      if (this.hasAlpha) {
         int done = 0;
         boolean check = !debug;

         drawLoop:
         while (true) {
            int value;
            int limit;
            if (!check) {
               // Both coordinates are cut to the index's >> 14 scale, so radiusSquared compares
               // directly with distance squared. Example: dx 3 and dy 4 give 25. From distance 7
               // the walk drops to 5, where 25 >= 25, and does not rise because 25 <= 36, so
               // ramp[5] is used.
               int dx = currentX >> 14;
               int dxSquared = dx * dx;
               int dy = currentY >> 14;
               int radiusSquared = dxSquared + dy * dy;
               boolean compare = !debug;

               // move the ramp index down, then up, until it matches the squared radius
               search:
               while (true) {
                  if (compare) {
                     if (radiusSquared >= distance * distance) {
                        // The rise stops at 256 even when radiusSquared is larger.
                        for (; distance < 256; distance++) {
                           value = radiusSquared;
                           limit = (distance + 1) * (distance + 1);
                           if (debug) {
                              break search;
                           }

                           if (value <= limit) {
                              break;
                           }
                        }

                        int ARGB = this.ramp[distance];
                        // A nonzero alpha is raised by 1, so 255 becomes 256 and an opaque entry
                        // replaces the pixel exactly. Green and the red-blue pair are each mixed
                        // with one multiply, and the result is forced opaque.
                        int alpha = ARGB >>> 24;
                        if (alpha > 0) {
                           ++alpha;
                        }

                        int inverseAlpha = 256 - alpha;
                        int dstPixel = dst[x];
                        dst[x++] = (ARGB & 0xff00) * alpha + (dstPixel & 0xff00) * inverseAlpha >> 8 & 0xff00
                              | (ARGB & 16711935) * alpha + (dstPixel & 16711935) * inverseAlpha >> 8 & 16711935 | -16777216;
                        currentX += xStep;
                        currentY += yStep;
                        ++done;
                        check = true;
                        continue drawLoop;
                     }

                     compare = false;
                     continue;
                  }

                  // For non-negative radiusSquared the downward walk halts at 0 at the latest,
                  // since 0 * 0 is never larger.
                  distance--;
                  compare = true;
               }
            } else {
               // On this pass value and limit hold done and cnt, so the shared test below ends the
               // row after cnt pixels.
               value = done;
               limit = cnt;
            }

            if (value >= limit) {
               return;
            }

            check = false;
         }
      }

      // This loop is reached only when hasAlpha is false, because the blending loop returns. Ramp
      // entries are copied unchanged, alpha included.
      int done = 0;
      boolean check = !debug;

      fillLoop:
      while (true) {
         if (!check) {
            int dx = currentX >> 14;
            int dxSquared = dx * dx;
            int dy = currentY >> 14;
            int radiusSquared = dxSquared + dy * dy;
            boolean compare = !debug;

            while (true) {
               if (compare) {
                  if (radiusSquared >= distance * distance) {
                     int value;
                     int limit;

                     while (true) {
                        if (distance < 256) {
                           value = radiusSquared;
                           limit = (distance + 1) * (distance + 1);
                           if (debug) {
                              break;
                           }

                           if (value > limit) {
                              distance++;
                              continue;
                           }
                        }

                        dst[x++] = this.ramp[distance];
                        currentX += xStep;
                        value = currentY;
                        limit = yStep;
                        break;
                     }

                     // Here currentY gets yStep added, the same per-pixel step the alpha loop
                     // applies.
                     currentY = value + limit;
                     ++done;
                     check = true;
                     continue fillLoop;
                  }

                  compare = false;
                  continue;
               }

               distance--;
               compare = true;
            }
         }

         if (done >= cnt) {
            break;
         }

         check = false;
      }
   }
}
