/**
 * Stores a triangle's vertex indices, group ids, two neighbor Frames and an IndexCycle.
 */
class Triangle {
    int vertexA;
    int vertexB;
    int vertexC;
    int groupId;
    int smoothGroup;
    Frame neighborA;
    Frame neighborB;
    private final IndexCycle cycle;
   
   
   Triangle(IndexCycle cycle) {
      this.cycle = cycle;
   }
}
