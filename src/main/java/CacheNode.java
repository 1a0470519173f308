public class CacheNode {

  CacheNode next;
  GradientPaint       owner;
  int               crossings;
  int[]                 laneSums;

CacheNode() {

  laneSums   = new int[4];
}

/**
 * Reuses the node for a new owner and clears its crossings, next link and all four lane sums.
 */
void reset(GradientPaint owner) {

  this.owner= owner;

  crossings = 0;
  next = null;

  this.laneSums[0] = this.laneSums[1] = this.laneSums[2] = this.laneSums[3] = 0;
  }

}
