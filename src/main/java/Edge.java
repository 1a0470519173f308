/**
 * An edge of the mesh being decoded. Two edges are equal when they join the same two vertices in
 * either direction, since neighbouring triangles walk a shared edge the opposite way round.
 */
class Edge{
  /**
   * Changing the ends of an edge held in a hash set breaks its lookup.
   */
  int from,to;
  /**
   * The decoder this edge belongs to
   */
  private final MeshDecoder owner;
  Edge( MeshDecoder md ){
    owner = md;
  }

  Edge( MeshDecoder md,int from,int to ){
    owner = md;
    this.from = from;
    this.to = to;
  }

  public boolean equals( Object o ){
    if( !(o instanceof Edge) )
      return false;
    Edge e = (Edge)o;
    return from == e.from && to == e.to || from == e.to && to == e.from;
  }

  // computed on each call: Edge(md) gets its ends after construction
  public int hashCode(){
    int lo = Math.min( from,to );
    int hi = Math.max( from,to );
    // Symmetric in the ends, as equals is. Example: (3,7) and (7,3) both hash to 3*31+7 = 100.
    return lo*31 + hi;
  }
}
