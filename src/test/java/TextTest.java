import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import org.junit.Test;

/** Static text and edit fields from movies, played the way the program plays them; keys and clicks go to its listeners. */
public class TextTest extends TestMovies
{
  static { System.setProperty("java.awt.headless", "true"); }

  static final byte[] FONT = font(6, "A B*");

  blaze3d player;

  void play(byte[]... tags) throws Exception
  {
    player = new blaze3d();
    assertTrue(player.open(write(movie(false, 4000, 3000, 1, cat(tags), showFrame()))));
    player.step();
  }

  /** The pixel at (x, y) is black (b true) or white. */
  void black(boolean b, int x, int y)
  {
    // Alpha is masked off, so black compares as 0 and white as 0xFFFFFF whatever the alpha bits
    // hold.
    assertEquals("pixel " + x + "," + y, b ? 0 : 0xFFFFFF, player.screen.pixels[y * player.screen.width + x] & 0xFFFFFF);
  }

  void key(int code, int modifiers)
  {
    player.keyPressed(new KeyEvent(player, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED));
    player.step();
  }

  @Test
  public void staticTextPutsEachGlyphWhereItsAdvanceSays() throws Exception
  {
    // squares of 800/1024 x 480 = 18.75 px on the baseline y = 34 px, at x = 10, 34 (a space), 58 px
    play(FONT, text(7, 6, 0, 480, 480, 0, 1, 0), place(1, 7, matrix(200, 200), null));
    // This runs only for y = 16 and 33, the top and bottom rows inside squares spanning 34 - 18.75
    // = 15.25 to 34 px.
    for(int y = 16; y < 34; y += 17)
    {
      black(true, 10, y);
      // The first square ends at 10 + 18.75 = 28.75 px, so x = 27 is inked and x = 30 is not.
      black(true, 27, y);
      black(false, 30, y);
      black(false, 40, y);
      black(false, 57, y);
      black(true, 58, y);
    }
    // These rows are just outside the squares, below the baseline and above 15.25 px.
    black(false, 20, 35);
    black(false, 20, 14);
  }

  @Test
  public void editFieldWrapsAlignsScrollsAndTakesTyping() throws Exception
  {
    // right aligned, two lines fit in the box: "AA AA AA " (too wide to move) and "AA AA" from x = 60 px
    play(background(0x3366CC), FONT, editText(8, -40, -40, 2040, 600, 6, 0x800 | 0x40 | 0x20, 1, "AA AA AA AA AA"),
         place(1, 8, matrix(400, 400), "field"));
    black(true, 21, 25);
    black(true, 92, 25);
    black(false, 22, 38);
    black(true, 61, 38);
    black(true, 18, 40);
    // 40 * 200 + 130 indexes pixel (130, 40) on a screen 200 px wide, where only background shows.
    assertEquals(0x3366CC, player.screen.pixels[40 * 200 + 130] & 0xFFFFFF);
    player.mousePressed(new MouseEvent(player, MouseEvent.MOUSE_PRESSED, 0, 0, 60, 40, 1, false));
    key(KeyEvent.VK_ENTER, 0);
    player.keyTyped(new KeyEvent(player, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'A'));
    player.step();
    Container root = player.getLevel(0);
    // The click leaves the caret at the end, so Enter adds "\r" and the typed "A" follows it.
    assertEquals("AA AA AA AA AA\rA", root.lookup(new StringValue("t"), false).toString());
    // scrolled by a line: "AA AA" on top, then "A" flush right (x = 108 px) with the caret after it
    black(false, 22, 25);
    black(true, 61, 25);
    black(true, 110, 38);
    for(int y = 36; y < 45; y += 8)
      black(true, 120, y);
    // Shift+Left selects the "A": white on the black highlight
    key(KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK);
    black(false, 112, 38);
    black(true, 112, 44);
    black(true, 118, 38);
    // a one-line field from x = 50 px holding more than it shows: End keeps the caret at its right edge
    play(FONT, editText(8, 1000, 0, 2400, 400, 6, 0, 0, "AAAAAAAAAA"), place(1, 8, matrix(0, 400), null));
    player.mousePressed(new MouseEvent(player, MouseEvent.MOUSE_PRESSED, 0, 0, 60, 30, 1, false));
    key(KeyEvent.VK_END, 0);
    black(true, 118, 30);
    black(false, 170, 30);
  }

  @Test(timeout = 10000)
  public void aGlyphWiderThanTheFieldTakesALineOfItsOwn() throws Exception
  {
    play(FONT, editText(8, -40, -40, 100, 600, 6, 0x40 | 0x20, 0, "AA"), place(1, 8, matrix(400, 400), null));
    // The timeout fails the test if wrapping never moves past a glyph wider than the field.
    assertEquals("[0, 1]", ((Frame2)player.getLevel(0).instances.values().iterator().next()).lineStarts.toString());
  }

  @Test
  public void aFieldWithoutFontTakesTheFocusAndTyping() throws Exception
  {
    play(editText(8, -40, -40, 2040, 600, -1, 0x20, 0, "AA"), place(1, 8, matrix(400, 400), null));
    player.mousePressed(new MouseEvent(player, MouseEvent.MOUSE_PRESSED, 0, 0, 60, 40, 1, false));
    player.keyTyped(new KeyEvent(player, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'B'));
    player.step();
    // Without a font, typing still appends "B" to "AA".
    assertEquals("AAB", player.focus.text);
  }
}
