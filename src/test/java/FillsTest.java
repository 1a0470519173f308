import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** Each paint kind drawn from a movie: the pixels of the stage after the first frame. */
public class FillsTest extends TestMovies
{
  static { System.setProperty("java.awt.headless", "true"); }

  blaze3d player;

  /** Opens a w x h pixel movie of the tags (quality 1 = low) and plays its first frame. */
  void play(int w, int h, int quality, byte[]... tags) throws Exception
  {
    player = new blaze3d();
    player.quality = quality;
    // Sizes in pixels times 20 give twips, so the frame buffer is exactly w x h.
    player.open(write(movie(false, w * 20, h * 20, 1, cat(tags), showFrame())));
    player.step();
  }

  /** The pixel at (x, y) is rgb, each channel within tolerance. */
  void pixel(int x, int y, int rgb, int tolerance)
  {
    int p = player.screen.pixels[y * player.screen.width + x];
    for(int shift = 0; shift < 24; shift += 8)
      if(Math.abs((p >> shift & 255) - (rgb >> shift & 255)) > tolerance)
        assertEquals("pixel " + x + "," + y, Integer.toHexString(rgb), Integer.toHexString(p & 0xFFFFFF));
  }

  static BufferedImage image(int type, int w, int h, int left, int right)
  {
    BufferedImage b = new BufferedImage(w, h, type);
    for(int y = 0; y < h; y++)
      for(int x = 0; x < w; x++)
        b.setRGB(x, y, x < w / 2 ? left : right);
    return b;
  }

  @Test
  public void strokesCurvesAndTranslucency() throws Exception
  {
    play(12, 28, 2,
         path(1, null, 40, 0xFF000000, 20, 100, 180, 100),
         path(2, solid(0xFF000000), 0, 0, 0, 200, CURVE, 160, 200, 160, 360, 0, 200),
         box(3, solid(0xFFFF0000), 20, 400, 120, 460),
         box(4, solid(0x800000FF), 60, 400, 160, 460),
         // from 8200 px left of the stage to 5 px into it
         box(5, solid(0xFF000000), -8200, 0, 5, 4),
         place(1, 1, null, null), place(2, 2, null, null), place(3, 3, null, null), place(4, 4, null, null),
         place(5, 5, matrix(0, 480, 20 << 16, 20 << 16), null));
    // a 2 px line from (1,5) to (9,5) with round caps
    pixel(1, 4, 0x000000, 0);
    pixel(8, 5, 0x000000, 0);
    pixel(0, 4, 0x9f9f9f, 1);
    pixel(9, 5, 0x5f5f5f, 1);
    pixel(5, 3, 0xffffff, 0);
    // between the diagonal and the curve, anti-aliased along the curve
    pixel(3, 12, 0x000000, 0);
    pixel(1, 12, 0xffffff, 0);
    pixel(7, 14, 0x5f5f5f, 1);
    // half-transparent blue over red and over the white stage
    pixel(4, 21, 0x7e0080, 1);
    pixel(7, 21, 0x7e7eff, 1);
    pixel(4, 25, 0x000000, 0);
    pixel(5, 25, 0xffffff, 0);
  }

  @Test
  public void linearAndRadialGradients() throws Exception
  {
    play(10, 13, 2,
         box(1, gradient(0x10, matrix(100, 0, 400, 400), 0, 0xFF000000, 255, 0xFFFFFFFF), 0, 0, 200, 40),
         box(2, gradient(0x12, matrix(100, 140, 400, 400), 0, 0xFFFFFFFF, 255, 0xFF000000), 0, 40, 200, 240),
         // stops sharing a ratio: the colour after the edge starts right there
         box(3, gradient(0x10, matrix(0, 250, 10240, 10240), 0, 0xFF000000, 128, 0xFFFF0000, 128, 0xFF0000FF,
                         255, 0xFFFFFFFF), 0, 240, 60, 260),
         place(1, 1, null, null), place(2, 2, null, null), place(3, 3, null, null));
    int[] ramp = {0x00, 0x19, 0x33, 0x4c, 0x66, 0x7f, 0x99, 0xb3, 0xcc, 0xe6};
    // Ten pixels from black to white, about 25.5 per pixel: x = 2 gives 0x33 = 51.
    for(int x = 0; x < 10; x++)
      pixel(x, 1, ramp[x] * 0x10101, 1);
    pixel(5, 7, 0xfefefe, 1);
    pixel(5, 3, 0x323232, 1);
    pixel(3, 7, 0x989898, 1);
    pixel(0, 2, 0x000000, 0);
    pixel(9, 11, 0x000000, 1);
    pixel(0, 12, 0xff0000, 0);
    // With two stops at ratio 128, red ends at pixel 0 and pixel 1 is already blue.
    pixel(1, 12, 0x0202ff, 1);
  }

  @Test
  public void jpegBitmapFills() throws Exception
  {
    byte[] alpha = new byte[40 * 8];
    for(int i = 0; i < alpha.length; i++)
      alpha[i] = (byte)(i % 40 < 20 ? 255 : 0);
    byte[][] grey = splitJpeg(jpeg(image(BufferedImage.TYPE_BYTE_GRAY, 16, 16, 0x000000, 0xFFFFFF)));
    byte[][] tags = {
      // an empty image before the JPEG, as some files have
      defineJpeg(1, cat(new byte[]{-1, -39, -1, -40}, jpeg(image(BufferedImage.TYPE_INT_RGB, 48, 8, 0x0000FF, 0x0000FF))), null),
      defineJpeg(2, jpeg(image(BufferedImage.TYPE_INT_RGB, 40, 8, 0xFF0000, 0xFF0000)), alpha),
      tag(8, grey[0]), tag(6, cat(u16(3), grey[1])),
      box(11, bitmapFill(0x41, 1, matrix(20, 20, 20 << 16, 20 << 16)), 20, 20, 820, 180),
      box(12, bitmapFill(0x41, 2, matrix(20, 200, 20 << 16, 20 << 16)), 20, 200, 820, 360),
      // twice the size, and beyond the image the edge texels repeat
      box(13, bitmapFill(0x41, 3, matrix(20, 380, 40 << 16, 40 << 16)), 20, 380, 740, 700),
      box(14, bitmapFill(0x41, 99, matrix(0, 0, 20 << 16, 20 << 16)), 0, 720, 200, 780),
      place(1, 11, null, null), place(2, 12, null, null), place(3, 13, null, null), place(4, 14, null, null)};
    play(40, 40, 2, tags);
    // unscaled: rows are copied straight
    pixel(1, 1, 0x0000ff, 3);
    pixel(38, 8, 0x0000ff, 3);
    pixel(0, 1, 0xffffff, 0);
    pixel(20, 10, 0xff0000, 3);
    pixel(21, 10, 0xffffff, 0);
    // smoothed on high quality: a blend where black meets white
    pixel(8, 20, 0x000000, 3);
    pixel(15, 20, 0x3f3f3f, 4);
    pixel(16, 20, 0xc0c0c0, 4);
    pixel(35, 20, 0xffffff, 3);
    // a missing image draws nothing
    pixel(2, 37, 0xffffff, 0);
    play(40, 40, 1, tags);
    pixel(16, 20, 0x000000, 3);
    pixel(17, 20, 0xffffff, 3);
  }

  @Test
  public void colourTransformsOnEveryPaint() throws Exception
  {
    play(42, 17, 2,
         background(0x000000),
         defineJpeg(1, jpeg(image(BufferedImage.TYPE_INT_RGB, 16, 16, 0xFF0000, 0x00FF00)), null),
         box(2, solid(0xFFFF0000), 20, 20, 120, 120),
         box(3, gradient(0x10, matrix(300, 100, 400, 400), 0, 0xFF000000, 255, 0xFFFFFFFF), 200, 20, 400, 120),
         box(4, bitmapFill(0x41, 1, matrix(500, 20, 20 << 16, 20 << 16)), 500, 20, 820, 340),
         sprite(5, 1, place(1, 3, null, null), showFrame()),
         place(1, 2, null, cxform(0, 256, 256, 256, 0, 255, 0, 0), 0),
         // the sprite's transform tints the gradient inside it
         place(2, 5, null, cxform(256, 256, 256, 256, 0, 0, 255, 0), 0),
         place(3, 4, null, cxform(256, 256, 256, 128, 0, 0, 0, 0), 0));
    // Multipliers are 8.8 (256 = 1.0). Red times 0 plus 255 green turns the red box green.
    pixel(3, 3, 0x00ff00, 0);
    pixel(10, 3, 0x0000ff, 1);
    // The sprite adds 255 blue to its gradient: pure blue at the black end, 0x7f7fff at the
    // middle.
    pixel(15, 3, 0x7f7fff, 2);
    // Half alpha on the bitmap over the black background gives 0x7f red.
    pixel(27, 3, 0x7f0000, 3);
    pixel(38, 3, 0x007f00, 3);
  }

  @Test
  public void clippingMask() throws Exception
  {
    play(10, 10, 2,
         box(1, solid(0xFF000000), 40, 40, 120, 120),
         box(2, solid(0xFFFF0000), 0, 0, 180, 180),
         box(3, solid(0xFF0000FF), 140, 140, 180, 180),
         place(1, 1, null, null, 3), place(2, 2, null, null), place(4, 3, null, null));
    for(int i = 0; i < 10; i++)
    {
      pixel(i, 4, i >= 2 && i < 6 ? 0xff0000 : 0xffffff, 0);
      pixel(4, i, i >= 2 && i < 6 ? 0xff0000 : 0xffffff, 0);
    }
    pixel(7, 7, 0x0000ff, 0);
    pixel(8, 8, 0x0000ff, 0);
  }
}
