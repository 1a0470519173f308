/**
 * Applies a per-channel colour transform to packed ARGB ints: each channel is multiplied by a
 * scale where 256 means unchanged, shifted down by 8, shifted by an offset and clamped to 0..255.
 * tint returns a new colour, applyPixel rewrites one GradientPaint's colour and applyToPixels
 * rewrites its ramp in place. combine composes two transforms, and a zero active flag makes every
 * method return without touching colours.
 */
public class ColorTransform implements Component
{
   int alphaScale, redScale, greenScale, blueScale;
   int alphaOffset, redOffset, greenOffset, blueOffset;
   
   /**
    * The default constructor leaves active at 0, so a fresh identity transform is skipped;
    * copyFrom copies the flag and combine sets it.
    */
   int active;                  // Zero when the transform leaves colors unchanged
   ScriptObject owner;
   
   public void setOwner(ScriptObject owner) { this.owner = owner; }
   public ScriptObject getOwner() { return owner; }

   public void onEvent(UrlCache event) { }
   
   ColorTransform() { redScale = greenScale = blueScale = alphaScale = 256; }
   
   ColorTransform(ColorTransform src) { copyFrom(src); }
   
   void copyFrom(ColorTransform src) {
      alphaScale = src.alphaScale;
      alphaOffset = src.alphaOffset;
      
      redScale = src.redScale;
      redOffset = src.redOffset;
      
      greenScale = src.greenScale;
      greenOffset = src.greenOffset;
      
      blueScale = src.blueScale;
      blueOffset = src.blueOffset;
      
      active = src.active;
   }
   
   int tint(int color) {
      if (active == 0) { return color; }
      int r = (color >> 16) & 255, g = (color >> 8) & 255, b = color & 255, a = (color >> 24) & 255;
      // Red 200 with scale 128 and offset 10 gives 100 + 10 = 110; results above 255 or below 0
      // are clamped.
      r = (r * redScale >> 8) + redOffset; if (r > 255) { r = 255; }
      if (r < 0) { r = 0; }
      g = (g * greenScale >> 8) + greenOffset; if (g > 255) { g = 255; }
      if (g < 0) { g = 0; }
      b = (b * blueScale >> 8) + blueOffset; if (b > 255) { b = 255; }
      if (b < 0) { b = 0; }
      a = (a * alphaScale >> 8) + alphaOffset; if (a > 255) { a = 255; }
      if (a < 0) { a = 0; }
      
      return (r << 16) + (g << 8) + b + (a << 24);
   }
   
   void applyPixel(GradientPaint p) {    
      if (active == 0) { return; }
      
      int color = p.color;
      int r = ((color >> 16) & 255);
      int g = ((color >> 8) & 255);
      int b = ((color) & 255);
      int a = (color >>> 24) & 255;

      r = (r * redScale >> 8) + redOffset;
      g = (g * greenScale >> 8) + greenOffset;
      b = (b * blueScale >> 8) + blueOffset;
      a = (a * alphaScale >> 8) + alphaOffset;
      
      // Any bit set in 8..15 marks an out-of-range channel, and its sign picks 255 or 0: 300
      // becomes 255 and -5 becomes 0.
      p.setColor(((a & 0xff00) != 0 ? (a > 0 ? 255 : 0) : a) << 24 |
    		  		 ((r & 0xff00) != 0 ? (r > 0 ? 255 : 0) : r) << 16 |
    		  		 ((g & 0xff00) != 0 ? (g > 0 ? 255 : 0) : g) << 8 |
    		  		 ((b & 0xff00) != 0 ? (b > 0 ? 255 : 0) : b));
   }
   
   /**
    * The ramp array is rewritten in place, and hasAlpha is set whenever a result is not fully
    * opaque; nothing here ever clears it.
    */
   void applyToPixels(GradientPaint gp) {       
      if ((active == 0) || (gp.ramp == null)) { return; }
      
        	  int[] ramp = gp.ramp;                	
        	  for (int i = ramp.length - 1 ; i >= 0; i--)
        	  {
        		  int color = ramp[i];
        		  int r = ((color >> 16) & 255);
        		  int g = ((color >> 8) & 255);
        		  int b = ((color) & 255);
        		  int a = (color >> 24) & 255;

        		  r = (r * redScale >> 8) + redOffset;
        		  g = (g * greenScale >> 8) + greenOffset;
        		  b = (b * blueScale >> 8) + blueOffset;
        		  a = (a * alphaScale >> 8) + alphaOffset;

                  r = (r & 0xff00) != 0 ? (r > 0 ? 255 : 0) : r;
                  g = (g & 0xff00) != 0 ? (g > 0 ? 255 : 0) : g;
                  b = (b & 0xff00) != 0 ? (b > 0 ? 255 : 0) : b;
                  a = (a & 0xff00) != 0 ? (a > 0 ? 255 : 0) : a;

                  if (a != 0xFF) { gp.hasAlpha = true; }

                  ramp[i] = a << 24 | r << 16 | g << 8 | b;
              }
   }
   
   /**
    * The result is this transform followed by other, so this offset is scaled by the other's
    * scale. Offset 40, then scale 128 and offset 10, gives 30. An inactive other leaves this
    * unchanged.
    */
   void combine(ColorTransform other) {
      if (other.active == 0) { return; }
      
      // The scales multiply in the 8.8 format: 128 and 128 give 64, a quarter.
      redScale = (redScale * other.redScale) >> 8;
      greenScale = (greenScale * other.greenScale) >> 8;
      blueScale = (blueScale * other.blueScale) >> 8;
      alphaScale = (alphaScale * other.alphaScale) >> 8;
      redOffset = ((redOffset * other.redScale) >> 8) + other.redOffset;
      greenOffset = ((greenOffset * other.greenScale) >> 8) + other.greenOffset;
      blueOffset = ((blueOffset * other.blueScale) >> 8) + other.blueOffset;
      alphaOffset = ((alphaOffset * other.alphaScale) >> 8) + other.alphaOffset;
      // active is set to 3 even if the combined values leave colours unchanged, so the methods
      // above still run for it.
      active = 3;
   }
}
