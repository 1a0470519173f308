import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.Deflater;

/** Builds small movie files for the tests: little-endian tags, bit fields most significant bit first. */
class TestMovies
{
  static class Bits
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int acc, n;

    Bits put(int v, int count)
    {
      for(int i = count - 1; i >= 0; i--)
      {
        acc = acc << 1 | (v >> i & 1);
        if(++n == 8)
        {
          out.write(acc);
          acc = n = 0;
        }
      }
      return this;
    }

    byte[] done()
    {
      if(n != 0)
        put(0, 8 - n);
      return out.toByteArray();
    }
  }

  static int nbits(int... values)
  {
    int n = 1;
    for(int v : values)
      while(v < -(1 << n - 1) || v >= 1 << n - 1)
        n++;
    return n;
  }

  static byte[] cat(byte[]... parts)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for(byte[] p : parts)
      out.write(p, 0, p.length);
    return out.toByteArray();
  }

  static byte[] u8(int v) { return new byte[]{(byte)v}; }
  static byte[] u16(int v) { return new byte[]{(byte)v, (byte)(v >> 8)}; }
  static byte[] u32(int v) { return new byte[]{(byte)v, (byte)(v >> 8), (byte)(v >> 16), (byte)(v >> 24)}; }
  static byte[] rgba(int c) { return new byte[]{(byte)(c >> 16), (byte)(c >> 8), (byte)c, (byte)(c >>> 24)}; }
  static byte[] cstr(String s) { return cat(s.getBytes(), u8(0)); }

  static byte[] rect(int x0, int x1, int y0, int y1)
  {
    int n = nbits(x0, x1, y0, y1);
    return new Bits().put(n, 5).put(x0, n).put(x1, n).put(y0, n).put(y1, n).done();
  }

  /** Twips translation, 16.16 scale (0 = none). */
  static byte[] matrix(int tx, int ty, int sx, int sy)
  {
    Bits b = new Bits();
    if(sx != 0)
    {
      int n = nbits(sx, sy);
      b.put(1, 1).put(n, 5).put(sx, n).put(sy, n);
    }
    else
      b.put(0, 1);
    b.put(0, 1);
    int n = tx != 0 || ty != 0 ? nbits(tx, ty) : 0;
    b.put(n, 5);
    if(n != 0)
      b.put(tx, n).put(ty, n);
    return b.done();
  }

  static byte[] matrix(int tx, int ty) { return matrix(tx, ty, 0, 0); }

  /** Multiply terms (256 = 1.0) for red, green, blue and alpha. */
  static byte[] cxform(int r, int g, int bl, int a)
  {
    int n = nbits(r, g, bl, a);
    return new Bits().put(1, 2).put(n, 4).put(r, n).put(g, n).put(bl, n).put(a, n).done();
  }

  static byte[] tag(int code, byte[] body)
  {
    return cat(u16(code << 6 | 63), u32(body.length), body);
  }

  /** A rectangle filled with one solid colour (ARGB), in twips. */
  static byte[] shape(int id, int x0, int y0, int x1, int y1, int color)
  {
    Bits b = new Bits().put(1, 4).put(0, 4);
    int n = nbits(x0, y0);
    b.put(0, 1).put(0x01 | 0x04, 5).put(n, 5).put(x0, n).put(y0, n).put(1, 1);
    int[][] path = {{x1, y0}, {x1, y1}, {x0, y1}, {x0, y0}};
    int x = x0, y = y0;
    for(int[] p : path)
    {
      int dx = p[0] - x, dy = p[1] - y;
      x = p[0];
      y = p[1];
      int m = Math.max(2, nbits(dx, dy));
      b.put(1, 1).put(1, 1).put(m - 2, 4);
      if(dx == 0)
        b.put(0, 1).put(1, 1).put(dy, m);
      else
        b.put(0, 1).put(0, 1).put(dx, m);
    }
    b.put(0, 1).put(0, 5);
    return tag(32, cat(u16(id), rect(x0, x1, y0, y1), u8(1), u8(0), rgba(color), u8(0), b.done()));
  }

  static byte[] place(int depth, int id, byte[] matrix, String name)
  {
    int f = 2 | (matrix != null ? 4 : 0) | (name != null ? 0x20 : 0);
    return tag(26, cat(u8(f), u16(depth), u16(id), matrix != null ? matrix : new byte[0],
                       name != null ? cstr(name) : new byte[0]));
  }

  static byte[] move(int depth, byte[] matrix, byte[] cxform)
  {
    int f = 1 | (matrix != null ? 4 : 0) | (cxform != null ? 8 : 0);
    return tag(26, cat(u8(f), u16(depth), matrix != null ? matrix : new byte[0], cxform != null ? cxform : new byte[0]));
  }

  static byte[] remove(int depth) { return tag(28, u16(depth)); }
  static byte[] showFrame() { return tag(1, new byte[0]); }
  static byte[] end() { return u16(0); }
  static byte[] background(int rgb) { return tag(9, new byte[]{(byte)(rgb >> 16), (byte)(rgb >> 8), (byte)rgb}); }
  static byte[] doAction(byte[] code) { return tag(12, cat(code, u8(0))); }

  static byte[] sprite(int id, int frames, byte[]... tags)
  {
    return tag(39, cat(u16(id), u16(frames), cat(tags), end()));
  }

  /** A whole movie of w x h twips at 12 frames a second. */
  static byte[] movie(boolean compress, int w, int h, int frames, byte[]... tags)
  {
    byte[] body = cat(rect(0, w, 0, h), u16(12 << 8), u16(frames), cat(tags), end());
    int length = 8 + body.length;
    if(compress)
    {
      Deflater d = new Deflater();
      d.setInput(body);
      d.finish();
      ByteArrayOutputStream z = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      while(!d.finished())
        z.write(buf, 0, d.deflate(buf));
      body = z.toByteArray();
    }
    return cat(compress ? "CWS".getBytes() : "FWS".getBytes(), u8(6), u32(length), body);
  }

  static String write(byte[] movie) throws Exception
  {
    File f = File.createTempFile("movie", ".swf");
    f.deleteOnExit();
    FileOutputStream out = new FileOutputStream(f);
    out.write(movie);
    out.close();
    return f.getPath();
  }
}
