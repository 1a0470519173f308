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

  Frame2(blaze3d stage, TileLayer parent, Texture character, int key, Bitmap placement, int mode)
  {
    this.stage = stage;
    this.parent = parent;
    this.character = character;
    this.key = key;
    this.placement = placement;
    this.mode = mode;
    this.depth = key & 0xFFFF;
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
    throw new UnsupportedOperationException("issue 3: Movie loading, timeline, sprites and the start");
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
    throw new UnsupportedOperationException("issue 3: Movie loading, timeline, sprites and the start");
  }

  /** Bounds in the character's own units. */
  Rect computeBounds()
  {
    throw new UnsupportedOperationException("issue 3: Movie loading, timeline, sprites and the start");
  }

  Rect getVisibleRegion()
  {
    throw new UnsupportedOperationException("issue 3: Movie loading, timeline, sprites and the start");
  }

  /** pt is in device subpixels. */
  boolean hitTest(java.awt.Point pt, boolean inside)
  {
    throw new UnsupportedOperationException("issue 3: Movie loading, timeline, sprites and the start");
  }

  void releaseTiles(TileCache cache)
  {
    throw new UnsupportedOperationException("issue 3: Movie loading, timeline, sprites and the start");
  }

  /** Latest modification tick of this instance and everything below it. */
  int computeDepth()
  {
    throw new UnsupportedOperationException("issue 3: Movie loading, timeline, sprites and the start");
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
