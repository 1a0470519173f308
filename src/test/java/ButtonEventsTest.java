/*
 * Builds small movies tag by tag, opens each in a fresh player and drives it only through its
 * public key and mouse listeners, stepping one frame after each event. Script traces go to the
 * captured standard output, and the tests compare those words and stage pixels against expected
 * values. The player's queueing means an event has no effect until step() runs handleInput, so
 * every helper that sends input also steps.
 */
import static org.junit.Assert.*;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

/** Buttons and clip event handlers, driven through the player's own mouse and key listeners. */
public class ButtonEventsTest
{
  /**
   * Receives everything scripts trace; open() points System.out here and restore() puts the
   * console back after each test.
   */
  ByteArrayOutputStream out = new ByteArrayOutputStream();
  PrintStream console = System.out;
  blaze3d player;

  @After
  public void restore()
  {
    System.setOut(console);
  }

  static byte[] say(String text)
  {
    return ScriptEngineTest.trace(ScriptEngineTest.push(text));
  }

  /** Records (state bits 1 up, 2 over, 4 down, 8 hit; character; depth); actions (condition bits, code). */
  static byte[] button(int id, int[][] records, Object... actions)
  {
    // Each record is one state-bit byte followed by character, depth, identity matrix and neutral
    // colour transform; a zero byte ends the record list.
    byte[] body = TestMovies.cat(TestMovies.u16(id), TestMovies.u8(0), TestMovies.u16(2));
    for(int[] r : records)
      body = TestMovies.cat(body, TestMovies.u8(r[0]), TestMovies.u16(r[1]), TestMovies.u16(r[2]), TestMovies.matrix(0, 0),
                            TestMovies.cxform(256, 256, 256, 256));
    body = TestMovies.cat(body, TestMovies.u8(0));
    for(int i = 0; i < actions.length; i += 2)
    {
      // An action block is its condition bits, its code and a zero terminator.
      byte[] block = TestMovies.cat(TestMovies.u16((Integer)actions[i]), (byte[])actions[i + 1], TestMovies.u8(0));
      // Each block is preceded by the offset to the next one, counted from that offset field
      // itself (hence the +2); the last block gets 0.
      body = TestMovies.cat(body, TestMovies.u16(i + 2 == actions.length ? 0 : block.length + 2), block);
    }
    return TestMovies.tag(34, body);
  }

  void open(byte[]... tags) throws Exception
  {
    System.setOut(new PrintStream(out, true));
    player = new blaze3d();
    int frames = 0;
    for(byte[] tag : tags)
      frames += java.util.Arrays.equals(tag, TestMovies.showFrame()) ? 1 : 0;
    // 4000 by 3000 twips opens as a 200 by 150 pixel frame buffer, since open() divides by 20.
    assertTrue(player.open(TestMovies.write(TestMovies.movie(false, 4000, 3000, frames, tags))));
    // Plays the first frame so the placed objects are drawn and their first scripts have run.
    player.step();
  }

  void mouse(int id, int x, int y)
  {
    MouseEvent e = new MouseEvent(player, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1);
    if(id == MouseEvent.MOUSE_MOVED)
      player.mouseMoved(e);
    else if(id == MouseEvent.MOUSE_PRESSED)
      player.mousePressed(e);
    else
      player.mouseReleased(e);
    // Listeners only queue the event; this step is what hands it to the buttons and clips.
    player.step();
  }

  String said()
  {
    // Line breaks become spaces, so a sequence of traces reads as one line such as "over press
    // release out".
    String text = out.toString().replace(System.lineSeparator(), " ").trim();
    // Clears the buffer so the next call sees only output produced after this one.
    out.reset();
    return text;
  }

  int pixel(int x, int y)
  {
    // Drops the top byte so comparisons see RGB only.
    return player.screen.pixels[y * player.screen.width + x] & 0xFFFFFF;
  }

  @Test
  public void buttonFollowsTheMouseAndRunsItsActions() throws Exception
  {
    open(TestMovies.shape(1, 0, 0, 1000, 600, 0xFFFF0000), TestMovies.shape(3, 0, 0, 1000, 600, 0xFF00FF00),
         TestMovies.shape(4, 0, 0, 1000, 600, 0xFF0000FF), TestMovies.shape(6, 0, 0, 500, 600, 0xFF000000),
         button(5, new int[][]{{1, 1, 1}, {2, 3, 1}, {4, 4, 1}, {8, 6, 2}},
                1, say("over"), 2, say("out"), 4, say("press"), 8, say("release")),
         TestMovies.place(1, 5, TestMovies.matrix(1000, 1000), "btn"), TestMovies.showFrame());
    assertEquals(0xFF0000, pixel(60, 60));
    mouse(MouseEvent.MOUSE_MOVED, 60, 60);
    assertEquals(0x00FF00, pixel(60, 60));
    assertEquals(Cursor.HAND_CURSOR, player.getCursor().getType());
    mouse(MouseEvent.MOUSE_PRESSED, 60, 60);
    assertEquals(0x0000FF, pixel(60, 60));
    mouse(MouseEvent.MOUSE_RELEASED, 60, 60);
    assertEquals(0x00FF00, pixel(60, 60));
    mouse(MouseEvent.MOUSE_MOVED, 10, 10);
    assertEquals(0xFF0000, pixel(60, 60));
    assertEquals(Cursor.DEFAULT_CURSOR, player.getCursor().getType());
    assertEquals("over press release out", said());
    // pressed, dragged out and released outside; then a disabled button ignores the mouse
    mouse(MouseEvent.MOUSE_MOVED, 60, 60);
    mouse(MouseEvent.MOUSE_PRESSED, 60, 60);
    mouse(MouseEvent.MOUSE_MOVED, 10, 10);
    mouse(MouseEvent.MOUSE_RELEASED, 10, 10);
    assertEquals("over press", said());
    // the right half is outside the hit area; a press that began outside presses no button
    mouse(MouseEvent.MOUSE_MOVED, 90, 60);
    assertEquals(0xFF0000, pixel(90, 60));
    // The press lands on no button, so pressed stays null; the later move onto the button counts
    // as down=0 and shows over without a press.
    mouse(MouseEvent.MOUSE_PRESSED, 10, 10);
    mouse(MouseEvent.MOUSE_MOVED, 60, 60);
    mouse(MouseEvent.MOUSE_RELEASED, 60, 60);
    // Leaving the button refreshes the hovered one with state 0, giving the out action.
    mouse(MouseEvent.MOUSE_MOVED, 10, 10);
    assertEquals("over out", said());
    // Finds the placed button by its instance name and disables it through its enabled property.
    Container btn = (Container)player.getLevel(0).getByKey(new StringValue("btn"), false);
    btn.putValue(Container.enabledProperty, Operators.FALSE);
    mouse(MouseEvent.MOUSE_MOVED, 60, 60);
    assertEquals(0xFF0000, pixel(60, 60));
    assertEquals("", said());
  }

  /** Places id at depth, named name, with clip event handlers: (event bits, code) pairs. */
  static byte[] placeWith(int depth, int id, String name, Object... handlers)
  {
    // Every handler record is its event bits, the byte length of its code and the code ending in
    // zero; a zero word after the last record ends the list.
    byte[] events = TestMovies.cat(TestMovies.u16(0), TestMovies.u32(0x153));
    for(int i = 0; i < handlers.length; i += 2)
    {
      byte[] code = TestMovies.cat((byte[])handlers[i + 1], TestMovies.u8(0));
      events = TestMovies.cat(events, TestMovies.u32((Integer)handlers[i]), TestMovies.u32(code.length), code);
    }
    return TestMovies.tag(26, TestMovies.cat(TestMovies.u8(0x80 | 0x20 | 2), TestMovies.u16(depth), TestMovies.u16(id),
                                             TestMovies.cstr(name), events, TestMovies.u32(0)));
  }

  @Test
  public void clipEventHandlersRunOnTheirInstance() throws Exception
  {
    int[] bits = {1, 2, 0x10, 0x40};
    String[] names = {"load", "enterFrame", "mouseDown", "keyDown"};
    Object[] handlers = new Object[8];
    for(int i = 0; i < bits.length; i++)
    {
      handlers[2 * i] = bits[i];
      // Each handler traces its event name and then _name, so every event shows up as two words,
      // the second being the instance name.
      handlers[2 * i + 1] = TestMovies.cat(ScriptEngineTest.push("_name", "clip"), ScriptEngineTest.op(0x1D), say(names[i]),
                                           ScriptEngineTest.trace(ScriptEngineTest.get("_name")));
    }
    // the frame script of the frame that places the clip runs before its load
    open(TestMovies.shape(1, 0, 0, 1000, 600, 0xFFFF0000), TestMovies.sprite(2, 1, TestMovies.place(1, 1, null, null), TestMovies.showFrame()),
         placeWith(1, 2, "clip", handlers), TestMovies.doAction(say("frame")), TestMovies.showFrame());
    assertEquals("frame load clip", said());
    // The point lies outside the clip's red shape, yet mouseDown fires because broadcast sends it
    // to every clip; step handles input before nextFrame, so mouseDown is traced before
    // enterFrame.
    mouse(MouseEvent.MOUSE_PRESSED, 190, 140);
    assertEquals("mouseDown clip enterFrame clip", said());
    // With no text field focused, a key press is broadcast as keyDown rather than edited into a
    // field.
    player.keyPressed(new KeyEvent(player, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
    player.step();
    assertEquals("keyDown clip enterFrame clip", said());
  }

  @Test
  public void clipsInsideARemovedClipUnloadFirstAndDataRunsWhenAMovieArrives() throws Exception
  {
    String child = new java.io.File(TestMovies.write(TestMovies.movie(false, 2000, 2000, 1, TestMovies.showFrame()))).getName();
    open(TestMovies.sprite(2, 1, TestMovies.showFrame()), TestMovies.sprite(4, 1, placeWith(1, 2, "b", 4, say("inner")), TestMovies.showFrame()),
         TestMovies.sprite(3, 1, placeWith(1, 4, "a", 4, say("middle")), TestMovies.showFrame()),
         placeWith(1, 3, "clip", 0x100, say("data")),
         TestMovies.doAction(TestMovies.cat(ScriptEngineTest.op(0x83, TestMovies.cstr(child), TestMovies.cstr("clip")), ScriptEngineTest.op(0x07))),
         TestMovies.showFrame(), TestMovies.remove(1), TestMovies.showFrame());
    Container clip = (Container)player.getLevel(0).getByKey(new StringValue("clip"), false);
    // Loading happens on the loader thread; this keeps stepping, at most 200 times 10 ms, until
    // the clip has no pending load.
    for(int i = 0; i < 200 && clip.loading != null; i++)
    {
      Thread.sleep(10);
      player.step();
    }
    // The handlers of the nested clips run innermost first, then the clip's own handler for bits
    // 0x100.
    assertEquals("inner middle data", said());
    // removing the clip releases the movie loaded into it
    UrlCache movie = clip.movie;
    player.getLevel(0).gotoFrame(1);
    player.step();
    // The released movie ends with loadedCount -1 and is no longer held in the player's caches.
    assertEquals(-1, movie.loadedCount);
    assertFalse(player.caches.containsValue(movie));
  }
}
