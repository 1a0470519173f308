import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** 3D scenes in sprites, through movies the tests build. */
public class Scene3DTest
{
  static byte[] op(int code, byte[] payload) { return TestMovies.cat(TestMovies.u8(code), TestMovies.u16(payload.length), payload); }
  static byte[] push(int v) { return op(0x96, TestMovies.cat(TestMovies.u8(7), TestMovies.u32(v))); }
  static byte[] push(String s) { return op(0x96, TestMovies.cat(TestMovies.u8(0), TestMovies.cstr(s))); }

  /** The pixel at (x, y) from the stage centre, each channel rounded to 0 or 0xFF. */
  static int pixel(blaze3d player, int x, int y)
  {
    // The stage is 2000 twips (100 pixels) square, so its centre is pixel 50. Shifting by 7 and
    // masking 0x10101 keeps each channel's top bit, and multiplying by 0xFF widens each bit to a
    // full channel. Example: 0xE01010 becomes 0x010000, then 0xFF0000.
    return (player.screen.pixels[(50 + y) * player.screen.width + 50 + x] >> 7 & 0x10101) * 0xFF;
  }

  /**
   * A scene placed at the stage centre: a quad textured red | green and, listed first, a blue
   * triangle that leans through it (in front above the centre, behind below); frame 2's script
   * turns the quad by 90 degrees, so its red half goes to the top.
   */
  @Test
  public void meshesShowInDepthOrderAndFollowTheirNodeMatrix() throws Exception
  {
    // At a unit of 20 twips one step is one pixel, so the quad is a 60 pixel square around the
    // node.
    byte[] quad = TestMovies.mesh(20, -30, -30, 0, 30, -30, 0, 30, 30, 0, -30, -30, 0, 30, 30, 0, -30, 30, 0);
    byte[] tri = TestMovies.mesh(20, 0, -20, -40, 40, 20, 40, 0, 20, 40);
    // scene.quad.setRotationDegrees(0, 0, 90); stop();
    byte[] rotate = TestMovies.cat(push(90), push(0), push(0), push(3), push("scene"), TestMovies.u8(0x1C),
                                   push("quad"), TestMovies.u8(0x4E), push("setRotationDegrees"), TestMovies.u8(0x52),
                                   TestMovies.u8(0x17), TestMovies.u8(0x07));
    byte[] movie = TestMovies.movie(false, 2000, 2000, 2,
      TestMovies.defineJpeg(7, TestMovies.jpeg(FillsTest.image(BufferedImage.TYPE_INT_RGB, 32, 16, 0xFF0000, 0x00FF00)), null),
      TestMovies.scene(3, TestMovies.meshNode("tri", 0, 0x0000FF, tri), TestMovies.meshNode("quad", 7, 0, quad),
                       TestMovies.uvNode("uv", "quad", 0, 0, 255, 0, 255, 255, 0, 0, 255, 255, 0, 255)),
      TestMovies.place(1, 3, TestMovies.matrix(1000, 1000), "scene"), TestMovies.showFrame(),
      TestMovies.doAction(rotate), TestMovies.showFrame());
    blaze3d player = new blaze3d();
    assertTrue(player.open(TestMovies.write(movie)));
    player.step();
    assertEquals(0xFF0000, pixel(player, -10, 10));
    assertEquals(0x00FF00, pixel(player, 10, 25));
    assertEquals(0x0000FF, pixel(player, 5, -10));
    assertEquals(0x00FF00, pixel(player, 5, 10));
    assertEquals(0x0000FF, pixel(player, 33, 17));
    // (5, 40) is outside both the quad and the triangle, so it shows the white stage.
    assertEquals(0xFFFFFF, pixel(player, 5, 40));
    player.step();
    assertEquals(0x00FF00, pixel(player, -10, 10));
    assertEquals(0xFF0000, pixel(player, 10, -25));
    assertEquals(0x0000FF, pixel(player, 5, -10));
  }
}
