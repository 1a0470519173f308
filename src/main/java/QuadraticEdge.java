final class QuadraticEdge extends BaseRasterizer {
   QuadraticEdge nextEdge;

   int direction = 1;
   QuadraticEdge nextInRow;
   QuadraticEdge nextActive;

   GradientPaint leftPaint;
   GradientPaint rightPaint;

   // 16.16 and 8.24 values in long: far or flat edges overflow an int
   long xStep;
   int yStep;
   long xStepDelta;
   int yStepDelta;

   int xPixel;
   long xFixed;
   int yFixed;

   int count;

   final void init(int y) {
      if (super.isLine) {
         // Line edges keep x in 16.16 fixed point and xStep is the x change per scanline, so y2
         // must differ from y1. Example: x1=0, x2=10, y1=0, y2=20 gives xStep 32768, half a pixel
         // per row.
         this.xStep = ((long)(this.x2 - this.x1) << 16) / (this.y2 - this.y1);
         this.xFixed = ((long)this.x1 << 16) + this.xStep * (y - this.y1);
         // Adding 32768, half of 1<<16, before the shift rounds to the nearest pixel.
         this.xPixel = (int)(this.xFixed + 32768 >> 16);
      } else {
         int ax = this.x1 - 2 * this.cx + this.x2;
         int bx = 2 * (this.cx - this.x1);
         int ay = this.y1 - 2 * this.cy + this.y2;
         int by = 2 * (this.cy - this.y1);
         // Curves take twice as many steps as rows they span, and qs is one step as a 24-bit
         // fraction. Example: a height of 4 gives count 8 and qs 2097152, one eighth.
         this.count = 2 * (this.y2 - this.y1);
         int qs = 16777216 / this.count;
         // second-order terms use the squared step size
         int qsSquared = (int)((long)qs * (long)qs >> 24);
         this.xStep = (long)bx * qs;
         this.xStepDelta = 2L * ax * qsSquared;
         this.yStep = by * qs;
         this.yStepDelta = 2 * ay * qsSquared;
         this.xFixed = (long)this.x1 << 16;
         this.yFixed = this.y1 << 16;
         this.xPixel = this.x1;
         if (y > this.y1) {
            this.advance(y);
         }
      }
   }

   final void advance(int y) {
      boolean debug = ScriptObject.debugFlag;
      if (super.isLine) {
         this.xFixed += this.xStep;
         if (!debug) {
            this.xPixel = (int)(this.xFixed + 32768 >> 16);
            return;
         }
      }

      int yTarget = y << 16;
      // steps along the curve until it reaches the target scanline or runs out of steps
      boolean check = !debug;

      while (true) {
         if (check) {
            if (this.yFixed >= yTarget) {
               break;
            }

            if (debug) {
               this.xPixel = (int)(this.xFixed + 32768 >> 16);
               return;
            }

            // Once count is below zero the curve end has been passed, so stepping stops even if
            // yTarget was not reached.
            if (this.count < 0) {
               break;
            }

            check = false;
         } else {
            // Step terms carry 24 fraction bits, so shifting them right by 8 matches the 16.16
            // position.
            this.yFixed += this.yStep >> 8;
            this.yStep += this.yStepDelta;
            this.xFixed += this.xStep >> 8;
            this.xStep += this.xStepDelta;
            --this.count;
            check = true;
         }
      }

      this.xPixel = (int)(this.xFixed + 32768 >> 16);
   }
}
