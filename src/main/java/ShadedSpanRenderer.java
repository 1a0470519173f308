public final class ShadedSpanRenderer extends Raster {

  ShadedSpanRenderer() {

    sampleCount = 3;
    usesLighting = true;
  }

  int kind() { return 2; }

  /**
   * Shades one span of xEnd pixels starting at xStart, stepping depth, texture coordinates and
   * color in step per pixel.
   */
  final void prepare(int xStart, int xEnd, int yOffset, int lineY, Raster raster) {

    boolean disabled = ScriptObject.debugFlag;

    xEnd += xStart;

    int red = baseU * yOffset + stepV * lineY + shiftZ;
    int green = baseV * yOffset + shiftX * lineY + shiftW;
    int blue = stepU * yOffset + shiftY * lineY + mipShift;
    int xi = xStart;

    boolean checkEnd = !disabled;

    while( true ) {

      if( checkEnd ) {
        if( xi >= xEnd ) return;
        checkEnd = false;
        continue;
      }

      pixel: {
        // A pixel is drawn only when this depth is at least the stored one, so equal depth
        // overdraws.
        if( depth >= sliceA[xi] ) {

          // Each 32-bit word of the masks holds 32 pixels, and the clip depths hold two entries
          // per pixel.
          int bitMask = 1 << (xi & 0x1f);
          int slot = xi >> 5;

          plain: {
            if( (sliceB[slot] & bitMask) != 0 && depth > sliceE[xi << 1] && depth < sliceE[(xi << 1) + 1] ) {

              // Color channels below -34800 skip the pixel altogether.
              if( red < -34800 || green < -34800 || blue < -34800 ) break pixel;

              int powerIndex = lookupShade(red, green, blue);

              if( powerIndex == 0 ) break pixel;

              // A light power of 0xffff falls back to plain texture shading.
              if( powerIndex == 0xffff ) break plain;

              int litness = Raster.levelOf(powerIndex);
              int base = sampleFiltered(palette, this);
              int lit = sampleBlended(mapY, true, powerIndex, this);

              // Base channels sit one bit high, so subtracting 1 << 24, 1 << 16 or 1 << 8 centers
              // them on zero before weighting by litness.
              int redPart = (lit & 0xff0000) + (((base & 0x1fe0000) - 16777216) * litness >> 4);
              int greenPart = (lit & 0xff00) + (((base & 0x1fe00) - 65536) * litness >> 4);
              int bluePart = (lit & 0xff) + (((base & 0x1fe) - 256) * litness >> 4);

              int max = litness << 4;

              clampRed: {
                if( redPart < 0 ) {
                  redPart = 0;
                  if( ! disabled ) break clampRed;
                }
                if( redPart >= max << 16 ) redPart = (max << 16) - 65536;
              }

              clampGreen: {
                if( greenPart < 0 ) {
                  greenPart = 0;
                  if( ! disabled ) break clampGreen;
                }
                if( greenPart >= max << 8 ) greenPart = (max << 8) - 256;
              }

              clampBlue: {
                if( bluePart < 0 ) {
                  bluePart = 0;
                  if( ! disabled ) break clampBlue;
                }
                if( bluePart >= max ) bluePart = max - 1;
              }

              buffer.writePixel(
                  xi,
                  depth,
                  max,
                  0xff000000 | redPart & 0xff0000 | greenPart & 0xff00 | bluePart,
                  powerIndex,
                  this);

              if( ! disabled ) break pixel;
            }

            if( red < 0 || green < 0 || blue < 0 ) break pixel;
          }

          int base = sampleFiltered(palette, this);
          int texel = sampleColor(mapY, true, this);

          // Base plus texel less the bias is clamped to one byte per channel, e.g. red stays at
          // most 0xff0000.
          int redPart = (texel & 0xff0000) + (base & 0x1fe0000) - 16777216;
          int greenPart = (texel & 0xff00) + (base & 0x1fe00) - 65536;
          int bluePart = (texel & 0xff) + (base & 0x1fe) - 256;

          clampBlue: {
            if( bluePart < 0 ) {
              bluePart = 0;
              if( ! disabled ) break clampBlue;
            }
            if( bluePart > 255 ) bluePart = 255;
          }

          clampGreen: {
            if( greenPart < 0 ) {
              greenPart = 0;
              if( ! disabled ) break clampGreen;
            }
            if( greenPart > 65280 ) greenPart = 65280;
          }

          clampRed: {
            if( redPart < 0 ) {
              redPart = 0;
              if( ! disabled ) break clampRed;
            }
            if( redPart > 16711680 ) redPart = 16711680;
          }

          // Alpha 0x7f marks pixels written by this shader.
          sliceC[xi] = redPart | greenPart | bluePart | 0x7f000000;

          sliceA[xi] = depth;
          sliceD[slot] |= bitMask;
        }
      }

      xi++;
      yOffset++;

      depth += lightScale;
      texU += clipX;
      texV += clipW;
      texW += clipY;
      light += clipH;
      red += baseU;
      green += baseV;
      blue += stepU;

      checkEnd = true;
    }
  }
}
