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
      // Only the low count bits of v are written, so a negative v goes out as two's complement of
      // that width.
      for(int i = count - 1; i >= 0; i--)
      {
        // Bits are written most significant first, and each full byte is flushed as soon as 8 bits
        // collect.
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
      // The last partial byte is padded with zeros, so the next field written after done() starts
      // on a byte boundary.
      if(n != 0)
        put(0, 8 - n);
      return out.toByteArray();
    }
  }

  static int nbits(int... values)
  {
    // Finds the smallest signed width holding every value. For example, 1000 needs 11 bits
    // (-1024..1023), and 0 alone gives 1.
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
  /**
   * Little-endian: low byte first.
   */
  static byte[] u16(int v) { return new byte[]{(byte)v, (byte)(v >> 8)}; }
  static byte[] u32(int v) { return new byte[]{(byte)v, (byte)(v >> 8), (byte)(v >> 16), (byte)(v >> 24)}; }
  /**
   * ARGB becomes the bytes R, G, B, A.
   */
  static byte[] rgba(int c) { return new byte[]{(byte)(c >> 16), (byte)(c >> 8), (byte)c, (byte)(c >>> 24)}; }
  /**
   * Uses the platform default charset, ending in a zero byte.
   */
  static byte[] cstr(String s) { return cat(s.getBytes(), u8(0)); }

  static byte[] rect(int x0, int x1, int y0, int y1)
  {
    int n = nbits(x0, x1, y0, y1);
    // A 5-bit width, then four fields of that width. rect(0, 4000, 0, 3000) uses 13 bits, since
    // 4000 < 4096.
    return new Bits().put(n, 5).put(x0, n).put(x1, n).put(y0, n).put(y1, n).done();
  }

  /** Twips translation, 16.16 scale (0 = none). */
  static byte[] matrix(int tx, int ty, int sx, int sy)
  {
    Bits b = new Bits();
    if(sx != 0)
    {
      int n = nbits(sx, sy);
      // Flag 1, the 5-bit width, then both scale fields.
      b.put(1, 1).put(n, 5).put(sx, n).put(sy, n);
    }
    else
      b.put(0, 1);
    // No rotate or skew terms.
    b.put(0, 1);
    // Width 0 when there is no translation, so no translation fields follow.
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
    // The two flag bits 01 mean multiply terms only, followed by a 4-bit width.
    return new Bits().put(1, 2).put(n, 4).put(r, n).put(g, n).put(bl, n).put(a, n).done();
  }

  static byte[] tag(int code, byte[] body)
  {
    // The 6-bit length field is always 63, with the real length in the 32 bits after it, so any
    // body size fits.
    return cat(u16(code << 6 | 63), u32(body.length), body);
  }

  /** A rectangle filled with one solid colour (ARGB), in twips. */
  static byte[] shape(int id, int x0, int y0, int x1, int y1, int color)
  {
    // Fill style indices take 1 bit and line style indices 0 bits.
    Bits b = new Bits().put(1, 4).put(0, 4);
    int n = nbits(x0, y0);
    // The first record: start at (x0, y0) and use fill 1. Bit 0x04 selects the fill, as in path().
    b.put(0, 1).put(0x01 | 0x04, 5).put(n, 5).put(x0, n).put(y0, n).put(1, 1);
    int[][] path = {{x1, y0}, {x1, y1}, {x0, y1}, {x0, y0}};
    int x = x0, y = y0;
    for(int[] p : path)
    {
      int dx = p[0] - x, dy = p[1] - y;
      x = p[0];
      y = p[1];
      // The width is stored as m - 2 in 4 bits, so it ranges from 2 to 17.
      int m = Math.max(2, nbits(dx, dy));
      b.put(1, 1).put(1, 1).put(m - 2, 4);
      // Every side of the rectangle is vertical or horizontal, so one delta is always 0 and only
      // the other is written.
      if(dx == 0)
        b.put(0, 1).put(1, 1).put(dy, m);
      else
        b.put(0, 1).put(0, 1).put(dx, m);
    }
    // An end record: a 0 type bit and five zero flags.
    b.put(0, 1).put(0, 5);
    // One fill style (type 0, solid, with its colour) and zero line styles.
    return tag(32, cat(u16(id), rect(x0, x1, y0, y1), u8(1), u8(0), rgba(color), u8(0), b.done()));
  }

  static byte[] place(int depth, int id, byte[] matrix, String name)
  {
    // Flag 2 goes with the id that place() writes; move() sets 1 and writes no id.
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
  /**
   * The end tag is two zero bytes: code 0, length 0.
   */
  static byte[] end() { return u16(0); }
  static byte[] background(int rgb) { return tag(9, new byte[]{(byte)(rgb >> 16), (byte)(rgb >> 8), (byte)rgb}); }
  /**
   * An action block ends with a zero byte.
   */
  static byte[] doAction(byte[] code) { return tag(12, cat(code, u8(0))); }

  static byte[] sprite(int id, int frames, byte[]... tags)
  {
    // A sprite's tag list ends with its own end tag.
    return tag(39, cat(u16(id), u16(frames), cat(tags), end()));
  }

  /** A whole movie of w x h twips at 12 frames a second. */
  static byte[] movie(boolean compress, int w, int h, int frames, byte[]... tags)
  {
    // 12 << 8 is 12.0 in 8.8 fixed point, the frame rate.
    byte[] body = cat(rect(0, w, 0, h), u16(12 << 8), u16(frames), cat(tags), end());
    // The length counts the 8-byte header plus the uncompressed body, even when the body is
    // compressed.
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
    // u8(6) is the version byte at index 3.
    return cat(compress ? "CWS".getBytes() : "FWS".getBytes(), u8(6), u32(length), body);
  }

  static String write(byte[] movie) throws Exception
  {
    File f = File.createTempFile("movie", ".movie");
    // Temporary movies are deleted when the JVM exits.
    f.deleteOnExit();
    FileOutputStream out = new FileOutputStream(f);
    out.write(movie);
    out.close();
    return f.getPath();
  }

  /** A compressed mesh of separate triangles (x,y,z of 3 corners each, |q| < 128 units of unit twips). */
  static byte[] mesh(int unit, int... q)
  {
    int n = q.length / 9;
    // Bit widths 2, 2, 8, 2, then the counts n, 3n points, n, and 0 merge values.
    Bits b = new Bits().put(2, 8).put(2, 8).put(8, 8).put(2, 8).put(n, 31).put(n * 3, 31).put(n, 31).put(0, 31);
    for(int i = 0; i < n; i++)
      b.put(0, 2);
    for(int v : q)
      b.put(v + 127, 8);
    for(int i = 0; i < 3; i++)
      b.put(Float.floatToIntBits(31f * unit), 31);
    return b.done();
  }

  /** A mesh node of the 3D scene tag: name, texture bitmap id (0 = none), flat RGB colour, mesh. */
  static byte[] meshNode(String name, int texture, int rgb, byte[] mesh)
  {
    // 1 marks a mesh node; the mesh length comes before its bytes.
    return cat(u8(1), cstr(name), u16(texture), new byte[]{(byte)(rgb >> 16), (byte)(rgb >> 8), (byte)rgb}, u32(mesh.length), mesh);
  }

  /** A UV set for mesh node target: u,v pairs (0..255 = 0..1) for its vertices in first-use order. */
  static byte[] uvNode(String name, String target, int... uv)
  {
    Bits b = new Bits().put(uv.length / 2, 31).put(0, 31);
    for(int v : uv)
      b.put(v, 8);
    // 2 marks a UV node, and u8(8) is the bit width of each value.
    return cat(u8(2), cstr(name), cstr(target), u8(8), b.done());
  }

  static byte[] scene(int id, byte[]... nodes)
  {
    return tag(1000, cat(u16(id), u16(nodes.length), cat(nodes)));
  }

  /** Marks a curve in path(): CURVE, control x, y, anchor x, y. */
  static final int CURVE = Integer.MIN_VALUE;

  /** Fill style: a solid colour (ARGB). */
  static byte[] solid(int color) { return cat(u8(0), rgba(color)); }

  /** Fill style: a gradient (0x10 linear, 0x12 radial) with (ratio, ARGB) stops. */
  static byte[] gradient(int type, byte[] matrix, int... stops)
  {
    byte[] b = cat(u8(type), matrix, u8(stops.length / 2));
    for(int i = 0; i < stops.length; i += 2)
      b = cat(b, u8(stops[i]), rgba(stops[i + 1]));
    return b;
  }

  /** Fill style: the bitmap id (0x40 repeated edge, 0x41 clipped). */
  static byte[] bitmapFill(int type, int id, byte[] matrix) { return cat(u8(type), u16(id), matrix); }

  /**
   * A shape through the points in twips (the first is the start; CURVE marks a curve), filled with
   * fill (null: none) and stroked width twips wide in lineColor (0: no line).
   */
  static byte[] path(int id, byte[] fill, int width, int lineColor, int... points)
  {
    int x0 = Integer.MAX_VALUE, y0 = x0, x1 = Integer.MIN_VALUE, y1 = x1;
    for(int i = 0; i < points.length; i += 2)
    {
      // A curve's control point and anchor both count towards the bounds: this step takes the
      // control point and the next one takes the anchor.
      if(points[i] == CURVE)
        i++;
      x0 = Math.min(x0, points[i]);
      x1 = Math.max(x1, points[i]);
      y0 = Math.min(y0, points[i + 1]);
      y1 = Math.max(y1, points[i + 1]);
    }
    int fb = fill != null ? 1 : 0, lb = lineColor != 0 ? 1 : 0;
    Bits b = new Bits().put(fb, 4).put(lb, 4);
    int x = points[0], y = points[1], n = nbits(x, y);
    // put(fb, fb) writes fill index 1 in 1 bit when there is a fill, and no bits when there is
    // none; the same goes for lb.
    b.put(0, 1).put(1 | fb << 2 | lb << 3, 5).put(n, 5).put(x, n).put(y, n).put(fb, fb).put(lb, lb);
    for(int i = 2; i < points.length; i += 2)
    {
      if(points[i] == CURVE)
      {
        // The control point is relative to the current point, and the anchor is relative to the
        // control point.
        int cx = points[i + 1] - x, cy = points[i + 2] - y, ax = points[i + 3] - points[i + 1], ay = points[i + 4] - points[i + 2];
        int m = Math.max(2, nbits(cx, cy, ax, ay));
        // Type bits 10 mark a curved edge.
        b.put(2, 2).put(m - 2, 4).put(cx, m).put(cy, m).put(ax, m).put(ay, m);
        // Together with the loop's i += 2 this passes five values, and leaves i on the anchor so
        // it becomes the current point.
        i += 3;
      }
      else
      {
        int dx = points[i] - x, dy = points[i + 1] - y, m = Math.max(2, nbits(dx, dy));
        // Type bits 11 mark a straight edge. The general-line bit 1 means both deltas follow.
        b.put(3, 2).put(m - 2, 4).put(1, 1).put(dx, m).put(dy, m);
      }
      x = points[i];
      y = points[i + 1];
    }
    // Six zero bits end the shape records.
    b.put(0, 6);
    return tag(32, cat(u16(id), rect(x0, x1, y0, y1), u8(fb), fill != null ? fill : new byte[0], u8(lb),
                       lb != 0 ? cat(u16(width), rgba(lineColor)) : new byte[0], b.done()));
  }

  /** A rectangle of twips filled with fill. */
  static byte[] box(int id, byte[] fill, int x0, int y0, int x1, int y1)
  {
    return path(id, fill, 0, 0, x0, y0, x1, y0, x1, y1, x0, y1, x0, y0);
  }

  static byte[] jpeg(java.awt.image.BufferedImage image) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    javax.imageio.ImageIO.write(image, "jpg", out);
    return out.toByteArray();
  }

  /** {tables, image}: the quantisation and Huffman tables of a JPEG apart from the rest (tags 8 and 6). */
  static byte[][] splitJpeg(byte[] jpeg)
  {
    ByteArrayOutputStream tables = new ByteArrayOutputStream(), image = new ByteArrayOutputStream();
    // Both parts start with the image's first two bytes, and tables also gets its last two.
    tables.write(jpeg, 0, 2);
    image.write(jpeg, 0, 2);
    int p = 2;
    // Walks the segments up to the start of scan. Quantisation (0xDB) and Huffman (0xC4) segments
    // go to tables.
    while((jpeg[p + 1] & 255) != 0xDA)
    {
      // A segment's length is big-endian and does not count its 2 marker bytes, hence the + 2.
      int length = ((jpeg[p + 2] & 255) << 8 | jpeg[p + 3] & 255) + 2, marker = jpeg[p + 1] & 255;
      (marker == 0xDB || marker == 0xC4 ? tables : image).write(jpeg, p, length);
      p += length;
    }
    // Everything from the start of scan to the end goes to image.
    image.write(jpeg, p, jpeg.length - p);
    tables.write(jpeg, jpeg.length - 2, 2);
    return new byte[][]{tables.toByteArray(), image.toByteArray()};
  }

  /** A JPEG image: tag 21, or 35 with the alpha bytes (one a pixel) zlib-compressed after it. */
  static byte[] defineJpeg(int id, byte[] jpeg, byte[] alpha)
  {
    if(alpha == null)
      return tag(21, cat(u16(id), jpeg));
    Deflater d = new Deflater();
    d.setInput(alpha);
    d.finish();
    byte[] z = new byte[alpha.length + 64];
    // copyOf keeps only the bytes that deflate wrote.
    return tag(35, cat(u16(id), u32(jpeg.length), jpeg, java.util.Arrays.copyOf(z, d.deflate(z))));
  }

  /** Multiply (256 = 1.0) and add terms for red, green, blue and alpha. */
  static byte[] cxform(int r, int g, int bl, int a, int ra, int ga, int ba, int aa)
  {
    int n = nbits(r, g, bl, a, ra, ga, ba, aa);
    // The flag bits 11 mean add and multiply terms both follow.
    return new Bits().put(3, 2).put(n, 4).put(r, n).put(g, n).put(bl, n).put(a, n)
      .put(ra, n).put(ga, n).put(ba, n).put(aa, n).done();
  }

  /** Places id at depth with a colour transform (or null); a mask over the depths up to clipDepth when > 0. */
  static byte[] place(int depth, int id, byte[] matrix, byte[] cxform, int clipDepth)
  {
    // Flag 0x40 goes with the clip depth, which is written last.
    int f = 2 | (matrix != null ? 4 : 0) | (cxform != null ? 8 : 0) | (clipDepth > 0 ? 0x40 : 0);
    return tag(26, cat(u8(f), u16(depth), u16(id), matrix != null ? matrix : new byte[0],
                       cxform != null ? cxform : new byte[0], clipDepth > 0 ? u16(clipDepth) : new byte[0]));
  }

  /** A font (second version; ascent 800, descent 224, advance 1024) of 800 x 800 squares on the baseline; a space is empty. */
  static byte[] font(int id, String chars)
  {
    // The offset table holds n glyph offsets plus the code table offset, 2 bytes each, so glyph
    // data starts at 2n + 2.
    int n = chars.length(), pos = 2 * n + 2;
    byte[] square = shape(0, 0, -800, 800, 0, 0), offsets = new byte[0], glyphs = new byte[0], layout = new byte[0];
    // Strips the tag header (6), id (2), bounds and 7 style bytes from shape(), leaving only its
    // shape records.
    square = java.util.Arrays.copyOfRange(square, 6 + 2 + rect(0, 800, -800, 0).length + 7, square.length);
    for(int i = 0; i < n; i++)
    {
      // A space has index widths 1 and 0 and then the end record, so it draws nothing.
      byte[] g = chars.charAt(i) == ' ' ? new byte[]{0x10, 0} : square;
      offsets = cat(offsets, u16(pos));
      glyphs = cat(glyphs, g);
      pos += g.length;
      layout = cat(u16(1024), layout, rect(0, 0, 0, 0)); // all advances, then all bounds
    }
    return tag(48, cat(u16(id), u8(0x80), u8(0), u8(1), "T".getBytes(), u16(n), offsets, u16(pos), glyphs,
                       chars.getBytes(), u16(800), u16(224), u16(0), layout, u16(0)));
  }

  /** Static text: black glyphs of font at height 480 from (x, y), each advancing adv twips. */
  static byte[] text(int id, int font, int x, int y, int adv, int... glyphs)
  {
    Bits b = new Bits();
    for(int g : glyphs)
      b.put(g, 8).put(adv, 16);
    return tag(11, cat(u16(id), rect(0, 4000, 0, 1000), matrix(0, 0), u8(8), u8(16), u8(0x8F), u16(font),
                       new byte[3], u16(x), u16(y), u16(480), u8(glyphs.length), b.done(), u8(0)));
  }

  /**
   * An edit field over the box bound to variable t, in font (-1 none) at 240 twips with leading 40;
   * flags as the tag has them (0x08 read-only, 0x20 multiline, 0x40 wrap, 0x800 border), align 0 left,
   * 1 right, 2 centre.
   */
  static byte[] editText(int id, int x0, int y0, int x1, int y1, int font, int flags, int align, String text)
  {
    // 0x01 is added with a font and 0x80 with initial text; 0x04 and 0x2000 are always set.
    flags |= (font >= 0 ? 0x01 : 0) | 0x04 | 0x2000 | (text != null ? 0x80 : 0);
    return tag(37, cat(u16(id), rect(x0, x1, y0, y1), u16(flags), font >= 0 ? cat(u16(font), u16(240)) : new byte[0],
                       rgba(0xFF000000), u8(align), u16(0), u16(0), u16(0), u16(40), cstr("t"),
                       text != null ? cstr(text) : new byte[0]));
  }
}
