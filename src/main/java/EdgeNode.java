/**
 * Doubly linked list cell that holds one edge of the front.
 */
class EdgeNode{
	Edge edge;
	EdgeNode next,prev;

	/**
	 * The decoder this node belongs to
	 */
	private final MeshDecoder owner;
  EdgeNode( MeshDecoder md ){
		owner = md;
  }
}
