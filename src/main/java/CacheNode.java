public class CacheNode {

  CacheNode next;
  GradientPaint       owner;
  int               index;
  int[]                 links;

CacheNode() {

  links   = new int[4];
}

/**
 * Reuses the node for a new owner and clears its index, next link and all four link slots.
 */
void reset(GradientPaint owner) {

  this.owner= owner;

  index = 0;
  next = null;

  this.links[0] = this.links[1] = this.links[2] = this.links[3] = 0;
  }

}
