import java.util.Vector;

/**
 * The pending dirty regions of a layer, in device subpixels.
 */
class TileCache
{
  Vector<Rect> regions = new Vector<Rect>();

  /**
   * Stores a copy, since callers empty or reuse the box they pass; empty boxes are ignored.
   */
  void add(Rect r)
  {
    if(r == null || r.isEmpty())
      return;
    this.regions.addElement(new Rect(r));
  }

  void addAll(TileCache c)
  {
    // The Rect objects are shared, not copied; coalesce grows them in place, so both caches see
    // the change.
    for(int i = 0; i < c.regions.size(); i++)
      this.regions.addElement(c.regions.elementAt(i));
  }

  void clear()
  {
    this.regions.removeAllElements();
  }

  boolean isEmpty()
  {
    return this.regions.isEmpty();
  }

  /**
   * Merges regions until no two intersect.
   */
  void coalesce()
  {
    boolean merged = true;
    while(merged)
    {
      merged = false;
      // After each merge the scan restarts, since the grown box may now meet one already passed.
      for(int i = 0; i < this.regions.size() && !merged; i++)
      {
        Rect a = this.regions.elementAt(i);
        for(int j = i + 1; j < this.regions.size(); j++)
        {
          Rect b = this.regions.elementAt(j);
          if(a.intersects(b))
          {
            // a grows in place and b is dropped.
            a.union(b);
            this.regions.removeElementAt(j);
            merged = true;
            break;
          }
        }
      }
    }
  }
}
