import java.awt.Point;

/**
 * Integer bounding box with inclusive edges. An xMin of Integer.MIN_VALUE means empty; a single
 * point is not empty.
 */
class Rect
{
  int xMin, yMin, xMax, yMax;

  Rect()
  {
    setEmpty();
  }

  /**
   * The corners may come in any order (hitCount passes a segment's two ends).
   */
  Rect(int x1, int y1, int x2, int y2)
  {
    xMin = Math.min(x1, x2);
    xMax = Math.max(x1, x2);
    yMin = Math.min(y1, y2);
    yMax = Math.max(y1, y2);
  }

  Rect(Rect r)
  {
    xMin = r.xMin;
    yMin = r.yMin;
    xMax = r.xMax;
    yMax = r.yMax;
  }

  void setEmpty()
  {
    // isEmpty checks xMin only; all four are set so none keeps an old value.
    xMin = xMax = yMin = yMax = Integer.MIN_VALUE;
  }

  boolean isEmpty()
  {
    return xMin == Integer.MIN_VALUE;
  }

  /**
   * Grows the box to include p; an empty box becomes the point.
   */
  void add(Point p)
  {
    if(isEmpty())
    {
      // An empty box becomes the point itself, not its union with MIN_VALUE corners.
      xMin = xMax = p.x;
      yMin = yMax = p.y;
      return;
    }
    xMin = Math.min(xMin, p.x);
    xMax = Math.max(xMax, p.x);
    yMin = Math.min(yMin, p.y);
    yMax = Math.max(yMax, p.y);
  }

  void union(Rect r)
  {
    // A null or empty r leaves the box unchanged.
    if(r == null || r.isEmpty())
      return;
    if(isEmpty())
    {
      xMin = r.xMin;
      yMin = r.yMin;
      xMax = r.xMax;
      yMax = r.yMax;
      return;
    }
    xMin = Math.min(xMin, r.xMin);
    xMax = Math.max(xMax, r.xMax);
    yMin = Math.min(yMin, r.yMin);
    yMax = Math.max(yMax, r.yMax);
  }

  boolean contains(Point p)
  {
    return !isEmpty() && p.x >= xMin && p.x <= xMax && p.y >= yMin && p.y <= yMax;
  }

  boolean intersects(Rect r)
  {
    // Edges are inclusive, so boxes sharing only an edge or a corner intersect, e.g. (0,0,4,4) and
    // (4,4,8,8).
    return !isEmpty() && !r.isEmpty()
      && xMin <= r.xMax && r.xMin <= xMax && yMin <= r.yMax && r.yMin <= yMax;
  }
}
