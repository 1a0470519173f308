/*
 * Assembles action records with small helpers, wraps each code block as a frame script of a
 * generated movie, and runs it in blaze3d while System.out points at a buffer, so traced output
 * can be compared as text. play sets the movie's version byte, opens it, redirects the console and
 * steps; restore puts the console back after every test. Besides the traced text, tests check
 * player state such as frames, levels, timers and Java objects made by scripts.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

/** Frame scripts of movies the tests build, run by the player: what they trace, and what they do to the player. */
public class ScriptEngineTest
{
  /**
   * Collects all traced text; it is never cleared by play, so a test that plays twice resets it in
   * between.
   */
  ByteArrayOutputStream out = new ByteArrayOutputStream();
  /**
   * The real console, saved when the test instance is made so restore can put it back.
   */
  PrintStream console = System.out;
  /**
   * Player of the latest play, kept so tests can step it further and inspect it.
   */
  blaze3d player;

  @After
  public void restore()
  {
    // Runs even when an assertion fails, so later tests print to the real console.
    System.setOut(console);
  }

  // a tiny assembler for action records
  static byte[] op(int code, byte[]... payload)
  {
    // Codes below 0x80 are one byte with no payload; higher codes are followed by the joined
    // payload's 16-bit little-endian length and then the payload.
    byte[] p = TestMovies.cat(payload);
    return code < 0x80 ? TestMovies.u8(code) : TestMovies.cat(TestMovies.u8(code), TestMovies.u16(p.length), p);
  }

  /** Strings, ints, booleans, null, and registers as int[]{n}. */
  static byte[] push(Object... values)
  {
    // Every value goes into one push record as a type byte and its data: 0 with a terminated
    // string, 7 with a 32-bit int, 5 with a byte 0 or 1, 4 with a register number, and 2 alone for
    // anything else such as null.
    byte[] p = new byte[0];
    for(Object v : values)
      p = TestMovies.cat(p, v instanceof String ? TestMovies.cat(TestMovies.u8(0), TestMovies.cstr((String)v))
                         : v instanceof Integer ? TestMovies.cat(TestMovies.u8(7), TestMovies.u32((Integer)v))
                         : v instanceof Boolean ? new byte[]{5, (byte)((Boolean)v ? 1 : 0)}
                         : v instanceof int[] ? new byte[]{4, (byte)((int[])v)[0]} : new byte[]{2});
    return op(0x96, p);
  }

  /**
   * Pushes the name and then code 0x1C, which the tests use to read a variable by name.
   */
  static byte[] get(String name) { return TestMovies.cat(push(name), op(0x1C)); }
  /**
   * The object's code runs first, then the member name is pushed before code 0x4E.
   */
  static byte[] member(byte[] object, String name) { return TestMovies.cat(object, push(name), op(0x4E)); }
  static byte[] trace(byte[]... value) { return TestMovies.cat(TestMovies.cat(value), op(0x26)); }
  /** Calls name (a function, or a method of object when there is one) with args pushed last to first. */
  static byte[] call(byte[] object, String name, byte[] args, int count)
  {
    // A function call pushes the arguments, then the count and the name in one record, then 0x3D;
    // f(1) is push 1, push 1 and "f", 0x3D. A method call puts the object between the count and
    // the name, then 0x52.
    return object == null ? TestMovies.cat(args, push(count, name), op(0x3D))
           : TestMovies.cat(args, push(count), object, push(name), op(0x52));
  }

  /** function name(params) { body } */
  static byte[] function(String name, byte[] body, String... params)
  {
    // The record holds the name, the parameter count, each parameter and the body length; the body
    // bytes follow the record instead of sitting inside it.
    byte[] p = TestMovies.cat(TestMovies.cstr(name), TestMovies.u16(params.length));
    for(String s : params)
      p = TestMovies.cat(p, TestMovies.cstr(s));
    return TestMovies.cat(op(0x9B, p, TestMovies.u16(body.length)), body);
  }

  /** Plays a movie of the given version with one frame per code block (label "end" on the last) for steps frames. */
  String play(int version, int steps, byte[]... frames) throws Exception
  {
    byte[] tags = new byte[0];
    // The label tag comes just before the last frame's script, so "end" names that frame.
    for(int i = 0; i < frames.length; i++)
      tags = TestMovies.cat(tags, i == frames.length - 1 ? TestMovies.tag(43, TestMovies.cstr("end")) : new byte[0],
                            TestMovies.doAction(frames[i]), TestMovies.showFrame());
    byte[] movie = TestMovies.movie(false, 2000, 2000, frames.length, tags);
    // Byte 3 of the header is the version, written as 6 by TestMovies.movie and overwritten here.
    movie[3] = (byte)version;
    player = new blaze3d();
    assertTrue(player.open(TestMovies.write(movie)));
    // Redirected only after open, so the buffer holds output from the steps; auto-flush keeps it
    // current for the checks.
    System.setOut(new PrintStream(out, true));
    for(int i = 0; i < steps; i++)
      player.step();
    // Carriage returns are dropped so expected text can use \n on any platform.
    return out.toString().replace("\r", "");
  }

  @Test
  public void framesRunVariablesFunctionsObjectsArraysAndOperators() throws Exception
  {
    byte[] body = trace(push(new int[]{0}));
    // A branch record is 5 bytes (code, 16-bit length, 16-bit offset), and the offset counts from
    // its end, so body.length + 5 skips the body and the back jump.
    byte[] test = TestMovies.cat(op(0x87, new byte[]{0}), push((Object)null), op(0x49), op(0x9D, TestMovies.u16(body.length + 5)));
    byte[] loop = TestMovies.cat(test, body);
    // Jumping back by loop.length + 5 lands on the start of test again, past the whole loop and
    // this 5-byte jump itself.
    loop = TestMovies.cat(loop, op(0x99, TestMovies.u16(-loop.length - 5)));
    byte[] twice = TestMovies.cat(push(new int[]{1}, 2), op(0x0C), op(0x3E));
    String text = play(7, 1, TestMovies.cat(
        push("x", 42), op(0x1D),
        function("f", TestMovies.cat(push("y"), get("x"), get("a"), op(0x47), op(0x1D), get("y"), op(0x3E)), "a"),
        trace(call(null, "f", push(1), 1)),
        function("g", TestMovies.cat(push("t", 1), op(0x3C))), call(null, "g", new byte[0], 0), op(0x17), trace(get("t")),
        // function twice(a) { return a * 2 } with a in register 1
        op(0x8E, TestMovies.cstr("twice"), TestMovies.u16(1), new byte[]{2}, TestMovies.u16(42), new byte[]{1}, TestMovies.cstr("a"),
           TestMovies.u16(twice.length)), twice,
        trace(push("n="), call(null, "twice", push(4), 1), op(0x47)),
        function("P", TestMovies.cat(get("this"), push("k", "own"), op(0x4F))),
        member(get("P"), "prototype"), push("hi", "proto"), op(0x4F),
        push("p", 0, "P"), op(0x40), op(0x1D),
        trace(member(get("p"), "hi")), trace(member(get("p"), "k")), trace(get("p"), get("P"), op(0x54)),
        push("a", 2, 1, 2), op(0x42), op(0x1D), call(get("a"), "push", push("z"), 1), op(0x17),
        trace(get("a")), trace(member(get("a"), "length")),
        push("o", "a", 1, "b", 2, 2), op(0x43), op(0x1D), push("o"), op(0x46), loop,
        trace(get("o"), push("a"), op(0x3A)), trace(member(get("o"), "a")),
        trace(get("f"), op(0x44)), trace(get("o"), op(0x44)), trace(push("s"), op(0x44)), trace(get("t"), op(0x44)),
        trace(get("_root"), get("this"), op(0x66)), trace(push(1), push(3), op(0x0D)), trace(push(0), push(0), op(0x0D), op(0x12)),
        // a constant pool entry and a double (2.5: high word first)
        op(0x88, TestMovies.u16(1), TestMovies.cstr("pooled")), trace(op(0x96, new byte[]{8, 0}, new byte[]{6, 0, 0, 4, 0x40, 0, 0, 0, 0}), op(0x47))));
    // In order: f(1) gives 42 + 1 = 43; t, defined only inside g, is undefined outside it;
    // twice(4) gives n=8; p finds hi on P's prototype and k on itself and tests as P's instance;
    // the array becomes 1,2,z of length 3; the loop over o prints b then a; deleting a gives true
    // and leaves it undefined; four type names follow; _root equals this; 1 / 3 prints as a float;
    // the 0 / 0 test gives true; the pooled string joins 2.5.
    assertEquals("43\nundefined\nn=8\nproto\nown\ntrue\n1,2,z\n3\nb\na\ntrue\nundefined\n"
                 + "function\nobject\nstring\nundefined\ntrue\n0.33333334\ntrue\npooled2.5\n", text);
  }

  @Test
  public void stopOnTheSecondFrameKeepsTheMovieThere() throws Exception
  {
    // frame 2: the first time go to "end" (frame 3) and play on, the second time stop
    byte[] once = TestMovies.cat(push("done", true), op(0x1D), op(0x8C, TestMovies.cstr("end")), op(0x99, TestMovies.u16(1)));
    // Six steps run frames 1, 2, 3, 1 and 2, and the sixth finds the movie stopped; the branch of
    // 1 skips the one-byte stop after once on the first visit only.
    String text = play(7, 6, trace(push("one")), TestMovies.cat(trace(push("two")), get("done"), op(0x9D, TestMovies.u16(once.length)),
                                                                once, op(0x07)), trace(push("three")));
    assertEquals("one\ntwo\nthree\none\ntwo\n", text);
    assertEquals(1, player.getLevel(0).frame);
    // gotoAndPlay(3) then trace: frame 3's stop runs after the whole block
    out.reset();
    // out is shared by both plays, hence the reset above; frame 2 is skipped, and the stop of
    // frame 3 holds the movie at index 2 for the remaining steps.
    text = play(7, 4, TestMovies.cat(op(0x81, TestMovies.u16(2)), op(0x06), trace(push("one"))), trace(push("two")),
                TestMovies.cat(trace(push("three")), op(0x07)));
    assertEquals("one\nthree\n", text);
    assertEquals(2, player.getLevel(0).frame);
  }

  @Test
  public void scriptsConstructJavaClassesAndUseTheirAccessors() throws Exception
  {
    // Arguments are pushed last first, so the push of 0, 4, 3 with count 3 builds a Vector3 from
    // 3, 4, 0: its length is 5, and after x becomes 6 it prints (6.0, 4.0, 0.0). translate gets 1,
    // 2, 3, so tx is 1 and transforming v gives (7.0, 6.0, 3.0).
    String text = play(7, 1, TestMovies.cat(
        push("v", 0, 4, 3, 3, "Vector3"), op(0x40), op(0x1D),
        trace(call(get("v"), "length", new byte[0], 0)),
        get("v"), push("x", 6), op(0x4F), trace(member(get("v"), "x")), trace(get("v")),
        push("m", 0, "Matrix3x4"), op(0x40), op(0x1D), call(get("m"), "translate", push(3, 2, 1), 3), op(0x17),
        trace(member(get("m"), "tx")), trace(call(get("m"), "transformPoint", get("v"), 1))));
    assertEquals("5\n6\n(6.0, 4.0, 0.0)\n1\n(7.0, 6.0, 3.0)\n", text);
    // The script's property wraps the Java object itself, so the x set by the script is seen from
    // Java.
    assertEquals(6f, ((Vector3)player.getLevel(0).getProperty("v").javaObject).x, 0f);
  }

  @Test
  public void intervalsFireAfterTheirTimeUntilCleared() throws Exception
  {
    // setInterval is called with a function and 50 ms, and with an object, method name m, 50 ms
    // and an extra argument "hi" that m receives as s; each callback clears its own interval.
    String text = play(7, 1, TestMovies.cat(
        function("f", TestMovies.cat(trace(push("f")), call(null, "clearInterval", get("i1"), 1), op(0x17))),
        push("o", 0), op(0x43), op(0x1D),
        get("o"), push("m"), function("", TestMovies.cat(trace(get("s")), call(null, "clearInterval", get("i2"), 1), op(0x17)), "s"),
        op(0x4F),
        push("i1"), call(null, "setInterval", TestMovies.cat(push(50), get("f")), 2), op(0x1D),
        push("i2"), call(null, "setInterval", TestMovies.cat(push("hi", 50, "m"), get("o")), 4), op(0x1D)));
    assertEquals("", text);
    assertEquals(2, player.timers.size());
    // This step comes well inside the 50 ms, so neither timer fires yet.
    player.step();
    assertEquals("", out.toString());
    Thread.sleep(120);
    // After 120 ms each timer fires once at this step and clears itself, which empties
    // player.timers.
    player.step();
    assertEquals("f\nhi\n", out.toString().replace("\r", ""));
    assertEquals(0, player.timers.size());
    Thread.sleep(120);
    // A further wait confirms cleared timers stay silent.
    player.step();
    assertEquals("f\nhi\n", out.toString().replace("\r", ""));
  }

  @Test
  public void watchersReplaceTheStoredValue() throws Exception
  {
    // The watcher, given the name, old value and new value, returns v * 10, which is stored in
    // place of 1; after unwatch, 2 is stored as it is.
    String text = play(7, 1, TestMovies.cat(
        push("o", 0), op(0x43), op(0x1D),
        call(get("o"), "watch", TestMovies.cat(function("", TestMovies.cat(get("v"), push(10), op(0x0C), op(0x3E)), "name", "old", "v"),
                                                push("a")), 2), op(0x17),
        get("o"), push("a", 1), op(0x4F), trace(member(get("o"), "a")),
        call(get("o"), "unwatch", push("a"), 1), op(0x17),
        get("o"), push("a", 2), op(0x4F), trace(member(get("o"), "a"))));
    assertEquals("10\n2\n", text);
  }

  @Test
  public void getUrlLoadsAMovieIntoALevelAndAnEmptyUrlUnloadsIt() throws Exception
  {
    // Frame 1 of the child, running in level 1, puts a function on _level0 and reaches its own
    // variable through "_level1.ok1"; frame 2 sends an empty URL to _level1, which unloads the
    // child.
    byte[] child = TestMovies.movie(false, 2000, 2000, 2, TestMovies.doAction(TestMovies.cat(
        get("_level0"), push("keep"), function("", TestMovies.cat(push("alive"), op(0x3E))), op(0x4F),
        trace(call(get("_level0"), "keep", new byte[0], 0)), push("ok1", "yes"), op(0x1D), trace(get("_level1.ok1")))), TestMovies.showFrame(),
        TestMovies.doAction(op(0x83, TestMovies.cstr(""), TestMovies.cstr("_level1"))), TestMovies.showFrame());
    // Both files are made in the same temporary directory, so the bare file name finds the child
    // beside the parent.
    String name = new File(TestMovies.write(child)).getName();
    play(7, 1, op(0x83, TestMovies.cstr(name), TestMovies.cstr("_level1")));
    // Steps every 10 ms, for about two seconds at most, while the child loads and plays; the
    // assertions below report a timeout.
    for(int i = 0; i < 200 && (player.getLevel(1).def.slotCount != 0 || player.getLevel(1).movie == null); i++)
    {
      Thread.sleep(10);
      player.step();
    }
    assertEquals("alive\nyes\n", out.toString().replace("\r", ""));
    // Once the child has unloaded itself, level 1 reports frame -1.
    assertEquals(-1, player.getLevel(1).frame);
    // the unloaded movie's functions return undefined
    assertSame(Operators.UNDEFINED, player.getLevel(0).invoke("keep", null));
  }

  @Test
  public void beforeVersion7NamesIgnoreCaseAndMissingValuesAreNull() throws Exception
  {
    // Stored as Foo, the variable reads back as foo; after deleting foo, reading Foo traces null,
    // not undefined.
    assertEquals("1\nnull\n", play(6, 1, TestMovies.cat(push("Foo", 1), op(0x1D), trace(get("foo")),
                                                          push("foo"), op(0x3B), op(0x17), trace(get("Foo")))));
  }
}
