/**
 * One display object on the stage: a placed shape, text or sprite layer, with its world matrix,
 * colour transform, paints and edges in device subpixels.
 */
class Frame2
{
  blaze3d stage;
  TileLayer parent;
  Texture character;
  Bitmap placement;
  /** characterIndex << 16 | depth: the low 16 bits give the painting order. */
  int key;
  int depth;
  int mode;

  // rendering state
  /** World matrix: twips to device subpixels. */
  Bounds matrix;
  /** The instance's own colour transform (null for none) and the effective one with the parents'. */
  ColorTransform colorTransform;
  ColorTransform appliedColor;
  /** Every paint made for this instance. */
  java.util.Vector<GradientPaint> paints = new java.util.Vector<GradientPaint>();
  /** Images locked by bitmap fills. */
  java.util.Vector<MipmapImage> images;
  /** Head of the edge list (device subpixels), linked through QuadraticEdge.other. */
  QuadraticEdge edgeChain;
  /** Subpixel bounding box of the edges. */
  Rect bounds = new Rect();
  boolean shown;
  /** Edges and paints must be rebuilt. */
  boolean invalid;
  /** Non-null when this instance is a mask; it clips depths up to clipDepth. */
  ChainLink clipLink;
  int clipDepth;
  /** Links in the parent layer's bucket. */
  Frame2 nextInBucket, prevInBucket;
  /** Tick of the last rebuild. */
  int lastModified;
  /** Bitmap smoothing allowed. */
  boolean smoothing;
  /** The placement's matrix (null: matrix is set directly) and its current keys in each list. */
  Bounds localMatrix;
  Node[] keys = new Node[3];

  Frame2(blaze3d stage, TileLayer parent, Texture character, int key, Bitmap placement, int mode)
  {
    this.stage = stage;
    this.parent = parent;
    this.character = character;
    this.key = key;
    this.placement = placement;
    this.mode = mode;
    this.depth = key & 0xFFFF;
    this.matrix = new Bounds();
    this.shown = true;
    this.invalid = true;
  }

  /**
   * Own transform followed by the parent's effective one when withParent is set.
   */
  ColorTransform combineColorTransform(boolean withParent)
  {
    ColorTransform c = new ColorTransform(this.colorTransform);
    if(withParent)
      c.combine(this.parent.appliedColor);
    return c;
  }

  /**
   * Rebuilds edges and paints when dirty or invalid and adds the old and new area to the
   * parent's cache.
   */
  void update(boolean dirty, ColorTransform cxf)
  {
    dirty |= this.invalid;
    if(!dirty)
      return;
    this.parent.cache.add(this.bounds);
    this.invalidateEdges();
    this.appliedColor = this.colorTransform == null ? cxf : this.combineColorTransform(cxf != null);
    if(this.localMatrix != null)
      this.matrix = Bounds.multiply(this.localMatrix, this.parent.matrix);
    ((ShapeRenderer)this.character).playback(this);
    this.bounds.setEmpty();
    java.awt.Point p = new java.awt.Point();
    for(QuadraticEdge e = this.edgeChain; e != null; e = e.other)
    {
      p.setLocation(e.x1, e.y1);
      this.bounds.add(p);
      p.setLocation(e.x2, e.y2);
      this.bounds.add(p);
      p.setLocation(e.cx, e.cy);
      this.bounds.add(p);
    }
    this.parent.cache.add(this.bounds);
    this.invalid = false;
    this.lastModified = blaze3d.ticks;
  }

  /**
   * Hands each paint its z-key (startY) from next in painting order and wires it to the clip
   * chain (owner) and, for a mask, to the mask's link (listener). Returns the next free key.
   */
  int paint(int next, ChainLink clips, ChainLink mask)
  {
    for(int i = 0; i < this.paints.size(); i++)
    {
      GradientPaint p = this.paints.elementAt(i);
      p.startY = next++;
      p.owner = clips;
      p.listener = mask;
      p.child = null;
      if(mask != null)
      {
        if(mask.tail == null)
          mask.head = p;
        else
          mask.tail.child = p;
        mask.tail = p;
      }
    }
    return next;
  }

  void collectEdges(QuadraticEdge[] edgeLists, Rect bounds)
  {
    this.parent.addEdges(edgeLists, this.edgeChain);
  }

  /** Bounds in the character's own units. */
  Rect computeBounds()
  {
    return new Rect(((ShapeRenderer)this.character).dirtyRegion);
  }

  Rect getVisibleRegion()
  {
    return new Rect(this.bounds);
  }

  /** pt is in device subpixels. */
  boolean hitTest(java.awt.Point pt, boolean inside)
  {
    if(!this.bounds.contains(pt))
      return false;
    if(!inside)
      return true;
    // inside a paint when the edges bounding it cross a ray from the point an odd number of times
    for(int i = 0; i < this.paints.size(); i++)
    {
      GradientPaint paint = this.paints.elementAt(i);
      int crossings = 0;
      for(QuadraticEdge e = this.edgeChain; e != null; e = e.other)
        if(e.start == paint || e.end == paint)
          crossings += e.hitCount(pt, 0);
      if((crossings & 1) != 0)
        return true;
    }
    return false;
  }

  void releaseTiles(TileCache cache)
  {
    cache.add(this.bounds);
    this.releaseFills();
  }

  /** Latest modification tick of this instance and everything below it. */
  int computeDepth()
  {
    return this.lastModified;
  }

  /**
   * Unlocks the images of bitmap fills and drops every paint.
   */
  void releaseFills()
  {
    if(this.images != null)
    {
      for(int i = 0; i < this.images.size(); i++)
        this.images.elementAt(i).unlock();
      this.images = null;
    }
    this.paints.removeAllElements();
  }

  void invalidateEdges()
  {
    this.releaseFills();
    this.edgeChain = null;
  }

  /**
   * Leaves nextInBucket alone: TileLayer.releaseTiles reads it after dispose.
   */
  void dispose()
  {
    this.releaseFills();
    this.edgeChain = null;
  }

  // text field state (a Frame2 made for a WrappedTextView)
  /** The field's text, and one style per character: charStyles holds at least styledLength. */
  String text;
  TextStyle[] charStyles;
  int styledLength;
  /** The definition's style, used for the caret. */
  TextStyle defaultStyle;
  /** Integer start offset and Integer width in twips of each laid out line. */
  java.util.Vector lineStarts;
  java.util.Vector lineWidths;
  /** The field's box in twips. */
  Rect textBounds;
  /** First visible line and horizontal scroll in twips. */
  int scrollLine;
  int scrollX;
  boolean password;
  boolean hasBorder;
  boolean hasBackground;
  int borderColor;
  int backgroundColor;
  /** Caret offset in the text while this field has the focus. */
  int caretIndex;

  /**
   * Largest ascent on the line in twips; out[0] gets the largest font size on it.
   */
  int lineAscent(int line, int[] out)
  {
    throw new UnsupportedOperationException("issue 6: Text: fonts, static text and edit text");
  }

  /**
   * Largest descent on the line in twips; out[0] gets the largest font size on it.
   */
  int lineDescent(int line, int[] out)
  {
    throw new UnsupportedOperationException("issue 6: Text: fonts, static text and edit text");
  }

  /**
   * Baseline to baseline advance into the line, in twips.
   */
  int lineHeight(int line)
  {
    throw new UnsupportedOperationException("issue 6: Text: fonts, static text and edit text");
  }

  /**
   * Exclusive end of the lines to draw.
   */
  int visibleLineEnd()
  {
    throw new UnsupportedOperationException("issue 6: Text: fonts, static text and edit text");
  }

  /**
   * The line holding the caret.
   */
  int caretLine()
  {
    throw new UnsupportedOperationException("issue 6: Text: fonts, static text and edit text");
  }
}
