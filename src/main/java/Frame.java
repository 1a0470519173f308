/**
 * A mesh node of a 3D scene: count faces, the triangle slot of each face in the index buffer,
 * and the UV set applied to it.
 */
class Frame extends ModelNode {

  int count;
  Face[] faces;
  int[] slots;
  TexturedMesh mesh;
  /** The decoded vertices, in scene units (twips). */
  Node2[] vertices;
  /** Character id of the texture bitmap, 0 for none. */
  int texture;
  /** RGB used without a texture or UV set. */
  int color;

  /**
   * The name, the texture id (UI16), the colour (RGB), then the length (UI32) and bytes of the
   * compressed mesh; each decoded triangle becomes a face whose triangle slot is its own number.
   */
  void readFrom( ByteStream stream ) {

	super.readFrom( stream );
	texture = stream.readUnsignedShort();
	color = stream.readColor( 1 ) & 0xFFFFFF;
	int lim = stream.readInt();
	// lim becomes the absolute end of the mesh bytes.
	lim += stream.position;
	MeshDecoder decoder = new MeshDecoder();
	decoder.triangulate( stream, new int[0][], 0, lim );
	// The next field starts at lim, however much the decoder read.
	stream.position = lim;
	vertices = decoder.outputVertices;
	count = decoder.outputFaceCount;
	faces = new Face[count];
	slots = new int[count];
	for( int i = 0; i < count; i++ ) {
	  Face face = new Face();
	  face.corner0 = vertices[decoder.triangles[i][0]];
	  face.corner1 = vertices[decoder.triangles[i][1]];
	  face.corner2 = vertices[decoder.triangles[i][2]];
	  face.indexes = new int[] { face.corner0.index, face.corner1.index, face.corner2.index };
	  faces[i] = face;
	  // Each face's triangle slot is its own number.
	  slots[i] = i;
	}
  }
}
