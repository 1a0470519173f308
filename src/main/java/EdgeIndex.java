class EdgeIndex
{
	int index;

	/**
	 * The decoder this index belongs to
	 */
	private final MeshDecoder owner;
  /**
   * Boxes an edge slot or a vertex number so it can be stored as a Hashtable value.
   */
  EdgeIndex(  MeshDecoder md,int i ){
		owner = md;
    index = i;
  }
  
}
