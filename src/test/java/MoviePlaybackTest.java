/*
 * Builds small movies with TestMovies, writes each to a temporary file and opens it in a blaze3d
 * player, then checks single screen pixels after each step. play opens a movie and steps once so
 * the first frame is drawn; each later step advances the root timeline, its sprites and any level
 * being loaded. The 4000 x 3000 twip stage gives a 200-pixel-wide screen, so 20 twips make one
 * pixel.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Movies opened and played the way the program does: blaze3d.open, then one step per frame. */
public class MoviePlaybackTest
{
  /**
   * Character 1, a solid red box of 1000 x 600 twips, which is 50 x 30 pixels.
   */
  static final byte[] RED = TestMovies.shape(1, 0, 0, 1000, 600, 0xFFFF0000);

  /**
   * A failed open fails the test at once; the single step draws frame 1 before any check.
   */
  static blaze3d play(byte[] movie) throws Exception
  {
    blaze3d player = new blaze3d();
    assertTrue(player.open(TestMovies.write(movie)));
    player.step();
    return player;
  }

  /**
   * Masks off the alpha byte so checks compare plain RGB; pixels are stored row by row, width to a
   * row.
   */
  static int pixel(blaze3d player, int x, int y)
  {
    return player.screen.pixels[y * player.screen.width + x] & 0xFFFFFF;
  }

  @Test
  public void plainAndCompressedMoviesShowTheSamePicture() throws Exception
  {
    int[][] pictures = new int[2][];
    for(int i = 0; i < 2; i++)
    {
      // i = 1 builds the compressed form of the same movie. Placed 400 twips (20 pixels) in, the
      // box covers pixels 20..70 by 20..50, so (45, 35) is red and (10, 10) and (75, 35) show the
      // blue background.
      blaze3d player = play(TestMovies.movie(i == 1, 4000, 3000, 1, TestMovies.background(0x3366CC), RED,
                                             TestMovies.place(1, 1, TestMovies.matrix(400, 400), null), TestMovies.showFrame()));
      assertEquals(200, player.screen.width);
      assertEquals(0xFF0000, pixel(player, 45, 35));
      assertEquals(0x3366CC, pixel(player, 10, 10));
      assertEquals(0x3366CC, pixel(player, 75, 35));
      pictures[i] = player.screen.pixels.clone();
    }
    assertArrayEquals(pictures[0], pictures[1]);
  }

  @Test(timeout = 10000)
  public void unreadableOrCutMovieDoesNotOpen() throws Exception
  {
    // The 'F', 'W', 'S' bytes with a length of 8 give a header and no body; the timeout fails the
    // test should reading it hang.
    assertFalse(new blaze3d().open(TestMovies.write("not a movie".getBytes())));
    assertFalse(new blaze3d().open(TestMovies.write(new byte[]{'F', 'W', 'S', 6, 8, 0, 0, 0})));
  }

  @Test
  public void timelineMovesScalesRecoloursAndRemovesThenLoops() throws Exception
  {
    blaze3d player = play(TestMovies.movie(false, 4000, 3000, 4, RED, TestMovies.place(1, 1, TestMovies.matrix(0, 0), null),
                                           TestMovies.showFrame(),
                                           TestMovies.move(1, TestMovies.matrix(1000, 500), null), TestMovies.showFrame(),
                                           TestMovies.move(1, TestMovies.matrix(2000, 1000, 2 << 16, 2 << 16), TestMovies.cxform(256, 256, 256, 128)),
                                           TestMovies.showFrame(),
                                           TestMovies.remove(1), TestMovies.showFrame()));
    // With no background tag the stage is white, and only the box covers (10, 10).
    assertEquals(0xFF0000, pixel(player, 10, 10));
    player.step();
    // Moved by (1000, 500) twips, the box now spans pixels 50..100 by 25..55.
    assertEquals(0xFFFFFF, pixel(player, 10, 10));
    assertEquals(0xFF0000, pixel(player, 60, 35));
    player.step();
    assertEquals(0xFFFFFF, pixel(player, 60, 35));
    // At (2000, 1000) twips and scale 2 (2 << 16 in 16.16) it spans 100..200 by 50..110; the alpha
    // multiplier of 128 halves its opacity over white, giving 0xFF7F7F.
    assertEquals(0xFF7F7F, pixel(player, 195, 105));
    assertEquals(0xFFFFFF, pixel(player, 205, 115));
    player.step();
    assertEquals(0xFFFFFF, pixel(player, 150, 80));
    player.step();
    // The fourth frame removed the box; the next step loops to frame 1.
    assertEquals(0xFF0000, pixel(player, 10, 10));
  }

  @Test
  public void spritesPlayTheirOwnFramesAndAreNamedOnTheirParent() throws Exception
  {
    byte[] sprite = TestMovies.sprite(2, 2, TestMovies.place(1, 1, TestMovies.matrix(0, 0), null), TestMovies.showFrame(),
                                      TestMovies.move(1, TestMovies.matrix(600, 0), null), TestMovies.showFrame());
    // Sprite 2 moves its box 600 twips (30 pixels) on its second frame; copy "b" sits 1500 twips
    // (75 pixels) lower than "a".
    blaze3d player = play(TestMovies.movie(false, 4000, 3000, 1, RED, sprite,
                                           TestMovies.place(1, 2, TestMovies.matrix(0, 0), "a"),
                                           TestMovies.place(2, 2, TestMovies.matrix(0, 1500), "b"), TestMovies.showFrame()));
    Container root = player.getLevel(0);
    Container a = (Container)root.getByKey(new StringValue("a"), false);
    assertSame(root, a.getLocal("_parent"));
    assertEquals(0, a.frame);
    assertEquals(0xFF0000, pixel(player, 5, 80));
    player.step();
    // The root has a single frame, while each sprite instance advances on its own; frames count
    // from 0.
    assertEquals(0, root.frame);
    assertEquals(1, a.frame);
    assertEquals(0xFFFFFF, pixel(player, 5, 80));
    assertEquals(0xFF0000, pixel(player, 75, 80));
    assertEquals(0xFF0000, pixel(player, 75, 5));
    player.step();
    // Both sprites loop back to their first frame.
    assertEquals(0xFF0000, pixel(player, 5, 80));
  }

  @Test
  public void onlyTheChangedRegionIsDrawnAgain() throws Exception
  {
    blaze3d player = play(TestMovies.movie(false, 4000, 3000, 2, RED, TestMovies.place(1, 1, TestMovies.matrix(0, 0), null),
                                           TestMovies.showFrame(),
                                           TestMovies.move(1, TestMovies.matrix(120, 20), null), TestMovies.showFrame()));
    // The fill marks every pixel not drawn again by the next step.
    java.util.Arrays.fill(player.screen.pixels, 0x123456);
    player.step();
    // The box moves 6 pixels right and 1 down, so only the union of its old and new bounds is
    // redrawn: (2, 10) was box and is now background, while (100, 100) and (10, 60) lie outside
    // and keep the fill.
    assertEquals(0xFFFFFF, pixel(player, 2, 10));
    assertEquals(0xFF0000, pixel(player, 10, 10));
    assertEquals(0x123456, pixel(player, 100, 100));
    assertEquals(0x123456, pixel(player, 10, 60));
  }

  @Test
  public void movieLoadsIntoALevelInTheBackgroundAndUnloads() throws Exception
  {
    // The compressed movie lists character 1 under the name "box" and shows it at (100, 0) pixels.
    byte[] bytes = TestMovies.movie(true, 4000, 3000, 1, RED, TestMovies.tag(56, TestMovies.cat(TestMovies.u16(1),
                                    TestMovies.u16(1), TestMovies.cstr("box"))),
                                    TestMovies.place(1, 1, TestMovies.matrix(2000, 0), null), TestMovies.showFrame());
    // The import below uses a second copy of the file, so the level and the import load from
    // different URLs.
    String other = TestMovies.write(bytes);
    // the first movie imports the box of a copy of the other as its character 5
    blaze3d player = play(TestMovies.movie(false, 4000, 3000, 1, TestMovies.tag(57, TestMovies.cat(
                                             TestMovies.cstr(new java.io.File(TestMovies.write(bytes)).toURI().toString()), TestMovies.u16(1),
                                             TestMovies.u16(5), TestMovies.cstr("box"))),
                                           TestMovies.place(1, 5, TestMovies.matrix(0, 2000), null), TestMovies.showFrame()));
    Container level = player.getLevel(1);
    level.loadMovie(new java.io.File(other).toURI().toString());
    // Loading runs in the background; stepping every 10 ms for up to a second lets the level pick
    // it up.
    for(int i = 0; i < 100 && level.loading != null; i++)
    {
      Thread.sleep(10);
      player.step();
    }
    assertEquals(0xFF0000, pixel(player, 110, 10));
    assertEquals(0xFF0000, pixel(player, 10, 110));
    UrlCache movie = level.movie;
    level.unloadMovie();
    player.step();
    assertEquals(0xFFFFFF, pixel(player, 110, 10));
    // Unloading drops the level's cache entry from player.caches and leaves it with a count of -1.
    assertEquals(-1, movie.loadedCount);
    assertFalse(player.caches.containsValue(movie));
  }
}
