import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Vector;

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
  Vector<GradientPaint> paints = new Vector<GradientPaint>();
  /** Images locked by bitmap fills. */
  Vector<MipmapImage> images;
  /** Head of the edge list (device subpixels), linked through QuadraticEdge.nextEdge. */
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
  /** Bitmap smoothing allowed (on high quality). */
  boolean smoothing = true;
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
    // The painting order is the low 16 bits of key.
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
  void update(boolean dirty, ColorTransform parentColor)
  {
    // Runs before the dirty test, because a changed variable marks the field invalid through
    // setText.
    if(this.textClip != null)
      this.followVariable();
    dirty |= this.invalid;
    if(!dirty)
      return;
    // The old area is added before the rebuild, so the area it leaves is repainted.
    this.parent.cache.add(this.bounds);
    // the images stay locked (decoded) until the new paints have locked them again
    Vector<MipmapImage> locked = this.images;
    this.images = null;
    this.invalidateEdges();
    // Without a parent colour only the instance's own transform applies.
    this.appliedColor = this.colorTransform == null ? parentColor : this.combineColorTransform(parentColor != null);
    if(this.localMatrix != null)
      this.matrix = Bounds.multiply(this.localMatrix, this.parent.matrix);
    if(this.textClip != null)
      this.layoutText();
    else
      ((ShapeRenderer)this.character).playback(this);
    for(int i = 0; locked != null && i < locked.size(); i++)
      locked.elementAt(i).unlock();
    // The box covers both endpoints and the control point. A quadratic curve stays inside their
    // triangle, so the whole edge is covered.
    this.bounds.setEmpty();
    Point p = new Point();
    for(QuadraticEdge e = this.edgeChain; e != null; e = e.nextEdge)
    {
      p.setLocation(e.x1, e.y1);
      this.bounds.add(p);
      p.setLocation(e.x2, e.y2);
      this.bounds.add(p);
      p.setLocation(e.cx, e.cy);
      this.bounds.add(p);
    }
    // Then the new area.
    this.parent.cache.add(this.bounds);
    this.invalid = false;
    this.lastModified = blaze3d.ticks;
  }

  /**
   * Hands each paint its z-key (zOrder) from next in painting order and wires it to the clip
   * chain (owner) and, for a mask, to the mask's link (listener). Returns the next free key.
   */
  int paint(int next, ChainLink clips, ChainLink mask)
  {
    for(int i = 0; i < this.paints.size(); i++)
    {
      GradientPaint p = this.paints.elementAt(i);
      // Paints get consecutive keys; the caller continues from the returned value.
      p.zOrder = next++;
      p.owner = clips;
      p.listener = mask;
      // Cleared before relinking, so the last paint of a mask list ends it.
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
  boolean hitTest(Point pt, boolean inside)
  {
    // The box test rejects most points before the per-paint crossing count.
    if(!this.bounds.contains(pt))
      return false;
    // Without inside, a hit on the box is enough.
    if(!inside)
      return true;
    // inside a paint when the edges bounding it cross a ray from the point an odd number of times
    for(int i = 0; i < this.paints.size(); i++)
    {
      GradientPaint paint = this.paints.elementAt(i);
      int crossings = 0;
      for(QuadraticEdge e = this.edgeChain; e != null; e = e.nextEdge)
        if(e.leftPaint == paint || e.rightPaint == paint)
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
  int lastModifiedTick()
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
    // Drops the focus so that keys no longer reach a disposed field.
    if(this.stage.focus == this)
      this.stage.focus = null;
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
  Vector lineStarts;
  Vector lineWidths;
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
  /** The selected characters, -1 for none: selStart < selEnd. */
  int selStart = -1;
  int selEnd = -1;
  /** The clip the field is placed in, whose variable it shows; null for frames that are no field. */
  Container textClip;

  /**
   * Makes this instance a field of its WrappedTextView in clip: box, border and password flag from
   * the definition; the text from the bound variable when that is set, else the initial text,
   * which the variable then takes.
   */
  void initText(Container clip)
  {
    WrappedTextView view = (WrappedTextView)this.character;
    this.textClip = clip;
    this.defaultStyle = view.style;
    this.textBounds = new Rect(view.box);
    this.password = view.password;
    // The definition's border flag turns on both border and background.
    this.hasBorder = this.hasBackground = view.border;
    // Opaque black border and opaque white background.
    this.borderColor = 0xFF000000;
    this.backgroundColor = 0xFFFFFFFF;
    String value = this.variableText();
    // The initial text is stored only when the variable is unset, so a value the variable already
    // has is kept.
    this.setText(value != null ? value : view.initialText, value == null);
  }

  /** The value of the bound variable as text; null when the field has none or it is not set. */
  String variableText()
  {
    String name = ((WrappedTextView)this.character).variableName;
    // An empty name means the field has no variable.
    if(name.length() == 0)
      return null;
    ScriptObject value = this.textClip.lookup(new StringValue(name), this.textClip.compat);
    // A value of kind 0 counts as not set.
    return value.kind == 0 ? null : value.toString();
  }

  /** A script that changed the bound variable changes the text. */
  void followVariable()
  {
    String value = this.variableText();
    // Comparing first avoids a relayout on every update.
    if(value != null && !value.equals(this.text))
      this.setText(value, false);
  }

  /**
   * New text in the default style, laid out and drawn anew; with store set the bound variable takes
   * it too.
   */
  void setText(String text, boolean store)
  {
    this.text = text;
    this.styledLength = text.length();
    // New text drops any per-character styling.
    this.charStyles = new TextStyle[text.length()];
    Arrays.fill(this.charStyles, this.defaultStyle);
    this.relayout();
    // The caret is clamped into the new text.
    this.caretIndex = Math.min(this.caretIndex, text.length());
    // no scrolling further than the last line needs
    while(this.scrollLine > 0 && this.visibleLineEnd() == this.lineStarts.size())
    {
      this.scrollLine--;
      if(this.visibleLineEnd() < this.lineStarts.size())
      {
        // That step pushed the last line out of view, so it is taken back.
        this.scrollLine++;
        break;
      }
    }
    // Marks the field for a rebuild on the next update.
    this.invalid = true;
    String name = ((WrappedTextView)this.character).variableName;
    if(store && name.length() > 0)
      this.textClip.set(new StringValue(name), new StringValue(text), this.textClip.compat);
  }

  /** Breaks the text into lines: lineStarts and lineWidths. */
  void relayout()
  {
    WrappedTextView view = (WrappedTextView)this.character;
    this.lineStarts = new Vector();
    this.lineWidths = new Vector();
    // A one-element array lets measureLine hand back the width.
    Integer[] width = new Integer[1];
    int pos = 0;
    // The do-while makes empty text one empty line at offset 0.
    do
    {
      this.lineStarts.addElement(new Integer(pos));
      pos = view.measureLine(this, pos, width);
      this.lineWidths.addElement(width[0]);
    }
    while(pos < this.text.length());
    // a line break at the end starts one more, empty line
    if(pos > 0 && (this.text.charAt(pos - 1) == '\r' || this.text.charAt(pos - 1) == '\n'))
    {
      this.lineStarts.addElement(new Integer(pos));
      this.lineWidths.addElement(new Integer(0));
    }
  }

  /** Draws the field: its text and selection, and its caret while it has the focus and is editable. */
  void layoutText()
  {
    WrappedTextView view = (WrappedTextView)this.character;
    boolean focused = this.stage.focus == this;
    view.drawLines(this, focused ? this.selStart : -1, focused ? this.selEnd : -1);
    if(focused && view.editable == 1)
      view.drawCaret(this);
  }

  /**
   * A key for this field while it has the focus. A character is typed in at the caret (over the
   * selection) and Backspace deletes, only when the field is editable, and a character only within
   * the maximum length; Enter breaks the line of a multiline field; the arrows move the caret, and
   * with Shift extend the selection.
   */
  void editKey(KeyEvent e)
  {
    WrappedTextView view = (WrappedTextView)this.character;
    int caret = this.caretIndex;
    String typed = "";
    boolean erase = false;
    if(e.getID() == KeyEvent.KEY_TYPED)
    {
      // Control characters and DEL are ignored as typed keys; Enter and Backspace arrive as key
      // codes.
      if(e.getKeyChar() < ' ' || e.getKeyChar() == 127)
        return;
      typed = String.valueOf(e.getKeyChar());
    }
    else
      switch(e.getKeyCode())
      {
        case KeyEvent.VK_ENTER:
          if(!view.multiline)
            return;
          typed = "\r";
          break;
        case KeyEvent.VK_BACK_SPACE:
          erase = true;
          break;
        case KeyEvent.VK_LEFT:
          caret--;
          break;
        case KeyEvent.VK_RIGHT:
          caret++;
          break;
        case KeyEvent.VK_UP:
        case KeyEvent.VK_DOWN:
          // the same offset into the line above or below, at most its end
          int line = this.caretLine() + (e.getKeyCode() == KeyEvent.VK_UP ? -1 : 1);
          if(line < 0 || line >= this.lineStarts.size())
            return;
          // The line ends before its break character: one less than the next line's start.
          int end = line + 1 < this.lineStarts.size() ? this.lineStart(line + 1) - 1 : this.text.length();
          // Example: caret 5 on a line starting at 0, moving to a line spanning 12..15, gives
          // min(17, 15) = 15.
          caret = Math.min(this.lineStart(line) + caret - this.lineStart(this.caretLine()), end);
          break;
        default:
          return;
      }
    if(typed.length() > 0 || erase)
    {
      if(view.editable != 1)
        return;
      // Backspace without a selection takes the character before the caret; at offset 0 it removes
      // nothing.
      int from = this.selStart >= 0 ? this.selStart : erase ? Math.max(caret - 1, 0) : caret;
      int to = this.selStart >= 0 ? this.selEnd : caret;
      // maxLength 0 means no limit. The test uses the length after one character replaces the
      // selection. Example: max 10, length 10, selection 2 gives 9, which is allowed.
      if(typed.length() > 0 && view.maxLength != 0 && this.text.length() - (to - from) + 1 > view.maxLength)
        return;
      this.selStart = this.selEnd = -1;
      // Set before setText, which clamps caretIndex to the new length.
      this.caretIndex = from + typed.length();
      this.setText(this.text.substring(0, from) + typed + this.text.substring(to), true);
    }
    else
    {
      caret = Math.max(0, Math.min(caret, this.text.length()));
      // The anchor is the selection end away from the caret, or the caret when nothing is
      // selected.
      int anchor = this.selStart < 0 ? this.caretIndex : this.selStart == this.caretIndex ? this.selEnd : this.selStart;
      // Moving back onto the anchor clears the selection.
      boolean extend = e.isShiftDown() && anchor != caret;
      this.selStart = extend ? Math.min(anchor, caret) : -1;
      this.selEnd = extend ? Math.max(anchor, caret) : -1;
      this.caretIndex = caret;
    }
    this.scrollToCaret();
  }

  /** Scrolls so that the caret's line shows. */
  void scrollToCaret()
  {
    int line = this.caretLine();
    if(line < this.scrollLine)
      this.scrollLine = line;
    // Always ends, since the first line past scrollLine is always visible.
    while(line >= this.visibleLineEnd())
      this.scrollLine++;
    this.invalid = true;
  }

  /** Start offset of the line; the text length past the last line. */
  int lineStart(int line)
  {
    return line < this.lineStarts.size() ? ((Integer)this.lineStarts.elementAt(line)).intValue() : this.text.length();
  }

  /**
   * Largest ascent (which 0), descent (1) or leading (2) of the line's characters in twips, an
   * empty line's from the default style; out[0] gets the largest font size on the line.
   */
  private int lineMetric(int line, int which, int[] out)
  {
    int start = this.lineStart(line);
    // At least one character, so an empty last line uses the default style.
    int end = Math.max(this.lineStart(line + 1), start + 1);
    int result = 0;
    out[0] = 0;
    for(int i = start; i < end; i++)
    {
      TextStyle style = i < this.styledLength ? this.charStyles[i] : this.defaultStyle;
      out[0] = Math.max(out[0], style.size);
      if(which == 2)
        result = Math.max(result, style.leading);
      else if(style.font != null)
        result = Math.max(result, (which == 0 ? style.font.ascent : style.font.descent) * style.size / style.font.unitsPerEm);
    }
    return result;
  }

  /**
   * Largest ascent on the line in twips; out[0] gets the largest font size on it.
   */
  int lineAscent(int line, int[] out)
  {
    return this.lineMetric(line, 0, out);
  }

  /**
   * Largest descent on the line in twips; out[0] gets the largest font size on it.
   */
  int lineDescent(int line, int[] out)
  {
    return this.lineMetric(line, 1, out);
  }

  /**
   * Baseline to baseline advance into the line, in twips.
   */
  int lineHeight(int line)
  {
    int[] out = new int[1];
    return this.lineMetric(line, 0, out) + this.lineMetric(line, 1, out) + this.lineMetric(line, 2, out);
  }

  /**
   * Exclusive end of the lines to draw: the first line shows, and each next one whose bottom stays
   * inside the box (all of them in an auto-sized field).
   */
  int visibleLineEnd()
  {
    int count = this.lineStarts.size();
    if(((WrappedTextView)this.character).autoSize != 0)
      return count;
    int[] out = new int[1];
    // the first baseline as drawLines places it
    int baseline = this.textBounds.yMin + this.lineAscent(this.scrollLine, out) + 40;
    if(out[0] < 360)
      baseline = (baseline + 10) / 20 * 20;
    int end = this.scrollLine + 1;
    while(end < count)
    {
      baseline += this.lineHeight(end);
      // 40 twips of padding is kept at the bottom of the box.
      if(baseline + this.lineDescent(end, out) > this.textBounds.yMax - 40)
        break;
      end++;
    }
    return Math.min(end, count);
  }

  /**
   * The line holding the caret.
   */
  int caretLine()
  {
    int line = 0;
    // A caret at a line's start belongs to that line.
    while(line + 1 < this.lineStarts.size() && this.lineStart(line + 1) <= this.caretIndex)
      line++;
    return line;
  }
}
