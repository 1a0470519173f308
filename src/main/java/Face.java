/**
 * One triangle of a mesh node. base is the corner that comes first in the triangle index buffer,
 * and indexes holds, per corner, the entry of its lighting pair in the colour array.
 */
class Face {

  Node2 corner0;
  Node2 corner1;
  Node2 corner2;
  int base;
  /**
   * Three entries, in the order corner0, corner1, corner2.
   */
  int[] indexes;
}
