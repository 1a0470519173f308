import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Compressed meshes decoded by MeshDecoder: faces, vertices and merge pairs. */
public class MeshDecoderTest
{
  /**
   * A tetrahedron: one triangle of new vertices, one vertex predicted across the front edge, then
   * two triangles that reuse vertex 3. Bit widths 2, 2, 8, 2 and scales of 1 give a unit of 1/31.
   */
  @Test
  public void decodesNewPredictedAndReusedVertices()
  {
    // The hex string holds the whole mesh; it is not built with TestMovies.Bits like the second
    // test.
    String hex = "0202080200000008000000100000002000000001bb7f7f7f9e7f7f7f9e7f609e9e7f"
      + "000000fe000001fc000000";
    // Two hex digits make one byte, so the array is half as long as the string.
    byte[] data = new byte[hex.length() / 2];
    for(int i = 0; i < data.length; i++)
      data[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    ByteStream stream = new ByteStream();
    stream.setSource(data, 0);

    MeshDecoder decoder = new MeshDecoder();
    decoder.triangulate(stream, new int[0][], 0, data.length);

    assertEquals(4, decoder.outputFaceCount);
    assertArrayEquals(new int[][]{{0, 1, 2}, {1, 0, 3}, {2, 1, 3}, {0, 2, 3}}, decoder.triangles);
    float[][] expected = {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
    assertEquals(4, decoder.outputVertexCount);
    for(int i = 0; i < 4; i++)
    {
      Node2 v = decoder.outputVertices[i];
      assertArrayEquals(expected[i], new float[]{v.x, v.y, v.z}, 1e-6f);
      // Each output vertex carries its own position in outputVertices as its index.
      assertEquals(i, v.index);
    }
  }

  /** Two separate triangles whose second shares two vertices with the first: merge pairs 3->1 and 4->0, ascending. */
  @Test
  public void mergesPairsInAnyOrder()
  {
    // The same header layout as TestMovies.mesh. Here the fourth width is 3 and the last count is
    // 4, matching the four 3-bit values written after the points.
    TestMovies.Bits b = new TestMovies.Bits().put(2, 8).put(2, 8).put(8, 8).put(3, 8).put(2, 31).put(6, 31).put(2, 31).put(4, 31);
    b.put(0, 2).put(0, 2);
    int[] points = {0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 1, 1, 0};
    // Coordinates are stored offset by 127 in 8 bits. With the scale of 31 below, one stored step
    // decodes as 1.0.
    for(int v : points)
      b.put(v + 127, 8);
    b.put(3, 3).put(1, 3).put(4, 3).put(0, 3);
    for(int i = 0; i < 3; i++)
      b.put(Float.floatToIntBits(31f), 31);
    byte[] data = b.done();
    ByteStream stream = new ByteStream();
    stream.setSource(data, 0);

    MeshDecoder decoder = new MeshDecoder();
    decoder.triangulate(stream, new int[0][], 0, data.length);

    // Six points go in and four vertices come out, because the two merged points are dropped.
    assertEquals(4, decoder.outputVertexCount);
    // The second triangle's points 3 and 4 resolve to 1 and 0. Its third point becomes the new
    // vertex 3.
    assertArrayEquals(new int[]{1, 0, 3}, decoder.triangles[1]);
    Node2 v = decoder.outputVertices[3];
    assertArrayEquals(new float[]{1, 1, 0}, new float[]{v.x, v.y, v.z}, 1e-6f);
  }
}
