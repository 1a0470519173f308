/**
 * The 3D scene definition character: its nodes, and the wrap of a triangle corner number into
 * 0..2.
 */
class IndexCycle extends Texture {

  ModelNode[] nodes;

  static int wrapCorner(int i) {

	// Java's % keeps the sign of i, so a negative i gives -2..0, not 0..2.
	return i % 3;
  }

  /**
   * Reads the scene tag: the character id (UI16), the node count (UI16), then each node as a kind
   * byte (1 = mesh node, 2 = UV set, 3 = UV set with an offset) and its record; then each UV set
   * is applied to the mesh node it names. Returns the id.
   */
  int readDefinition(DataReader reader) {

	int id = reader.readUnsignedShort();
	nodes = new ModelNode[reader.readUnsignedShort()];
	for( int i = 0; i < nodes.length; i++ ) {
	  int kind = reader.readUnsignedByte();
	  // Kind 1 is a mesh node; any other kind becomes a TexturedMesh given kind - 1, so 2 passes 1
	  // and 3 passes 2.
	  nodes[i] = kind == 1 ? new Frame() : new TexturedMesh( kind - 1 );
	  nodes[i].readFrom( reader );
	}
	// This runs only after every node is read, so a UV set can reach a mesh node read after it.
	for( int i = 0; i < nodes.length; i++ )
	  nodes[i].apply( this );
	return id;
  }
}
