/**
 * Shades one horizontal span of a lit, textured triangle, pixel by pixel. Three edge values are
 * worked out once at the span start, then stepped per pixel along with depth, lighting and texel
 * coordinates, all fields inherited from Raster. A pixel that passes the depth test and lies
 * inside its clip window takes the coverage path, which blends a partly covered sample into
 * buffer. Any other pixel is written straight into pixels, and only when it lies inside all three
 * edges.
 */
public final class ShadedSpanRenderer extends Raster {

  ShadedSpanRenderer() {

    sampleCount = 3;
    usesLighting = true;
  }

  int kind() { return 2; }

  /**
   * Shades one span of xEnd pixels starting at xStart, stepping depth, texture coordinates and
   * edge distances by their steps per pixel.
   */
  final void drawSpan(int xStart, int xEnd, int x, int y, Raster raster) {

    boolean debug = ScriptObject.debugFlag;

    // xEnd arrives as a pixel count and becomes an exclusive end index, so start 10 with count 5
    // stops before pixel 15.
    xEnd += xStart;

    // Each edge value is found once from x and y; after that the loop only adds edgeNX per pixel.
    int edge0 = edge0X * x + edge0Y * y + edge0C;
    int edge1 = edge1X * x + edge1Y * y + edge1C;
    int edge2 = edge2X * x + edge2Y * y + edge2C;
    int xi = xStart;

    boolean checkEnd = !debug;

    while( true ) {

      if( checkEnd ) {
        if( xi >= xEnd ) return;
        checkEnd = false;
        continue;
      }

      pixel: {
        if( depth >= depths[xi] ) {

          // The masks hold 32 pixels per int, so pixel 37 is bit 5 of slot 1.
          int bitMask = 1 << (xi & 0x1f);
          int slot = xi >> 5;

          plain: {
            // The clip bit must be set and depth must lie strictly between the pixel's two clip
            // depths, which are stored as a pair at 2*xi and 2*xi+1.
            if( (clipMask[slot] & bitMask) != 0 && depth > clipDepths[xi << 1] && depth < clipDepths[(xi << 1) + 1] ) {

              // Edge distances below -34800 skip the pixel altogether.
              if( edge0 < -34800 || edge1 < -34800 || edge2 < -34800 ) break pixel;

              // Coverage combines the three edge values; 0 means the pixel is outside and is not
              // drawn.
              int coverage = coverageMask(edge0, edge1, edge2);

              if( coverage == 0 ) break pixel;

              // Full coverage, 0xffff, falls back to plain texture shading.
              if( coverage == 0xffff ) break plain;

              int level = Raster.levelOf(coverage);
              int lighting = sampleLighting(lightTable, this);
              int color = sampleBlended(texture, true, coverage, this);

              // Lighting channels sit one bit high, so subtracting 1 << 24, 1 << 16 or 1 << 8 centers
              // them on zero before weighting by level.
              int redPart = (color & 0xff0000) + (((lighting & 0x1fe0000) - 16777216) * level >> 4);
              int greenPart = (color & 0xff00) + (((lighting & 0x1fe00) - 65536) * level >> 4);
              int bluePart = (color & 0xff) + (((lighting & 0x1fe) - 256) * level >> 4);

              // Each channel is held below max in its own byte position, so the blended value fits
              // the level's range.
              int max = level << 4;

              clampRed: {
                if( redPart < 0 ) {
                  redPart = 0;
                  if( ! debug ) break clampRed;
                }
                // A channel at or above the limit is set to the top value just under it, so red
                // becomes (max << 16) - 65536.
                if( redPart >= max << 16 ) redPart = (max << 16) - 65536;
              }

              clampGreen: {
                if( greenPart < 0 ) {
                  greenPart = 0;
                  if( ! debug ) break clampGreen;
                }
                if( greenPart >= max << 8 ) greenPart = (max << 8) - 256;
              }

              clampBlue: {
                if( bluePart < 0 ) {
                  bluePart = 0;
                  if( ! debug ) break clampBlue;
                }
                if( bluePart >= max ) bluePart = max - 1;
              }

              // The blended sample goes to buffer, so depths and written stay unchanged for this
              // pixel.
              buffer.writePixel(
                  xi,
                  depth,
                  max,
                  0xff000000 | redPart & 0xff0000 | greenPart & 0xff00 | bluePart,
                  coverage,
                  this);

              if( ! debug ) break pixel;
            }

            // Outside the clip window, a pixel is drawn only when no edge value is negative.
            if( edge0 < 0 || edge1 < 0 || edge2 < 0 ) break pixel;
          }

          int lighting = sampleLighting(lightTable, this);
          int texel = sampleColor(texture, true, this);

          // Lighting plus texel less the bias is clamped to one byte per channel, e.g. red stays at
          // most 0xff0000.
          int redPart = (texel & 0xff0000) + (lighting & 0x1fe0000) - 16777216;
          int greenPart = (texel & 0xff00) + (lighting & 0x1fe00) - 65536;
          int bluePart = (texel & 0xff) + (lighting & 0x1fe) - 256;

          clampBlue: {
            if( bluePart < 0 ) {
              bluePart = 0;
              if( ! debug ) break clampBlue;
            }
            if( bluePart > 255 ) bluePart = 255;
          }

          clampGreen: {
            if( greenPart < 0 ) {
              greenPart = 0;
              if( ! debug ) break clampGreen;
            }
            if( greenPart > 65280 ) greenPart = 65280;
          }

          clampRed: {
            if( redPart < 0 ) {
              redPart = 0;
              if( ! debug ) break clampRed;
            }
            if( redPart > 16711680 ) redPart = 16711680;
          }

          // A direct write sets alpha 0x7f, then records the depth and this pixel's written bit.
          pixels[xi] = redPart | greenPart | bluePart | 0x7f000000;

          depths[xi] = depth;
          written[slot] |= bitMask;
        }
      }

      // All values advance even for skipped pixels, so the next pixel's depth, texture and edge
      // values stay exact.
      xi++;
      x++;

      depth += depthStep;
      lightU += lightUStep;
      lightV += lightVStep;
      texelX += texelXStep;
      texelY += texelYStep;
      edge0 += edge0X;
      edge1 += edge1X;
      edge2 += edge2X;

      checkEnd = true;
    }
  }
}
