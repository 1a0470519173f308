/*
 * Keeps a layer's child tiles in 64 hash chains, or, when the context holds a scene, a single
 * rendered bitmap instead, and turns them into target pixels with a scanline rasterizer. update
 * refreshes color, matrix and bounds and moves dirty regions from the cache up to the parent.
 * paint walks children in ascending id order to number them and to thread clip chains. render then
 * takes each dirty region and collects the edges under it into per-subpixel-row lists. rasterize
 * sweeps four subpixel rows per output row, keeps a z-ordered stack of active paints per column
 * and writes whole runs or blended pixels.
 */
import java.awt.Point;

class TileLayer extends Frame2
{
  Container context;
  boolean dirty;
  ChainLink overlay;
  Frame2 spare;
  /**
   * Hash chains indexed by key & 63, linked both ways through nextInBucket and prevInBucket; new
   * tiles go to the head of their chain.
   */
  Frame2[] buckets;
  /**
   * Dirty regions in subpixel units. update hands them to the parent, and render clears them one
   * region at a time.
   */
  TileCache cache;
  Rect clip, dirtyRect;
  /**
   * Bumped once per output row in rasterize; a paint whose generation differs from it is treated
   * as not yet on the active stack.
   */
  int generation;
  int layerColor;
  GradientPaint backgroundPaint;

  private QuadraticEdge[] edgeLists;
  private QuadraticEdge activeEdges;
  /**
   * One list of cells per pixel column for the output row being built, one cell per paint that has
   * an edge crossing that column.
   */
  private CacheNode[] spanCells;
  private int[] greenBlueSums;
  private int[] redSums;
  /**
   * Preallocated cells handed out from index 0 for each output row, so a row can use at most 10000
   * cells.
   */
  CacheNode[] cellPool;
  /**
   * Collects the paints with alpha found in the current column; each enabled paint also gets it as
   * its children array.
   */
  GradientPaint[] activeTiles;
  int activeCount;

  static int[] nibbleTable = {0, 4, 3, 1, 2, 2, 1, 3, 1, 3, 2, 2, 1, 3, 2, 2};
  static int[] nibbleInvert = {0, 15, 14, 1, 12, 3, 2, 13, 8, 7, 6, 9, 4, 11, 10, 5};
  static int[] nibbleParity = {0, 1, 1, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 1, 1, 0};
  static int[] nibbleBits = {0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4};
  static int[] popCount16 = new int[65536];
  // Coverage increment per byte lane for an edge entering at subpixel column 0..3
  static int[] lanePatterns;

  static
  {
    // popCount16[i] is the sum of nibbleBits over the four 4-bit groups of i, so a 16-bit mask can
    // be looked up in one step.
    for(int i = 0; i < 65536; i++)
    {
      int bits = i;
      int count = 0;
      for(int n = 0; n < 4; n++)
      {
        count += nibbleBits[bits & 15];
        bits >>= 4;
      }
      popCount16[i] = count;
    }
    lanePatterns = new int[]{16843009, 16843008, 16842752, 16777216};
  }

  TileLayer(blaze3d engine, TileLayer parent, Container context, int id,
            Bitmap source, int maxTiles)
  {
    // The ShapeRenderer and the 64 empty chains are set up here; tiles join later through
    // linkTile.
    super(engine, parent, new ShapeRenderer(3), id, source, maxTiles);
    this.dirty = false;
    this.generation = 0;
    this.layerColor = 0;
    this.spare = null;
    this.context = context;
    this.cache = new TileCache();
    this.buckets = new Frame2[64];
  }

  void dispose()
  {
    super.dispose();
    this.context = null;
    // Each tile's next link is read before dispose, so walking the chain does not rely on a
    // disposed tile's fields.
    for(int i = 0; i < 64; i++)
    {
      Frame2 tile = this.buckets[i];
      while(tile != null)
      {
        Frame2 next = tile.nextInBucket;
        tile.dispose();
        tile = next;
      }
    }
  }

  void refresh(int flags, boolean autoLoad)
  {
    // Does nothing unless the context's enabled property is true. Flag bit 2 clears the stage
    // focus before the context handles the state.
    if(this.context.getByKey(Container.enabledProperty, this.context.compat).toBoolean())
    {
      if((flags & 2) != 0)
        super.stage.setFocus(null);
      this.context.handleState(flags, autoLoad);
    }
  }

  int computeFlags()
  {
    int flags = 0;
    // Yields 12 only when mode is nonzero and the context's cursor property is true, and 0
    // otherwise.
    if(super.mode != 0 && this.context.getByKey(Container.cursorProperty, this.context.compat).toBoolean())
      flags = 12;
    return flags;
  }

  Container getContext()
  {
    return this.context;
  }

  void linkTile(Frame2 tile)
  {
    // Pushes the tile onto the head of its chain and points the old head back at it.
    tile.nextInBucket = this.buckets[tile.key & 63];
    if(tile.nextInBucket != null)
      tile.nextInBucket.prevInBucket = tile;
    this.buckets[tile.key & 63] = tile;
  }

  void unlinkTile(Frame2 tile, TileCache cache)
  {
    // The tile releases its own tiles into the cache first. Then its neighbours are joined around
    // it, and if it was the head, the bucket moves to its successor.
    tile.releaseTiles(cache);
    if(tile.nextInBucket != null)
      tile.nextInBucket.prevInBucket = tile.prevInBucket;
    if(tile.prevInBucket != null)
      tile.prevInBucket.nextInBucket = tile.nextInBucket;
    else
      this.buckets[tile.key & 63] = tile.nextInBucket;
    tile.dispose();
  }

  void releaseTiles(TileCache cache)
  {
    // Without a scene every child tile is unlinked. With one, only the renderer's area is marked
    // dirty. In both cases the context is released afterwards.
    if(this.context.scene == null)
    {
      for(int i = 0; i < 64; i++)
      {
        Frame2 tile = this.buckets[i];
        while(tile != null)
        {
          this.unlinkTile(tile, cache);
          tile = tile.nextInBucket;
        }
      }
    }
    else
    {
      cache.add(this.context.renderer.bounds);
    }
    this.context.release();
  }

  void update(boolean dirty, ColorTransform color)
  {
    // A tile marked invalid is refreshed even when the caller passes false, and the flag is handed
    // down so that every child recomputes too.
    dirty |= super.invalid;
    if(dirty)
    {
      // A hidden layer still marks its old bounds dirty, so its previous pixels get repainted.
      if(!super.shown)
        this.cache.add(super.bounds);
      // Dropping the edge chain here, together with invalidateEdges, forces the edges to be
      // rebuilt for the new transform.
      super.edgeChain = null;
      this.invalidateEdges();
      if(super.colorTransform == null)
        super.appliedColor = color;
      else
        super.appliedColor = this.combineColorTransform(color != null);
      if(super.localMatrix != null)
        super.matrix = Bounds.multiply(super.localMatrix, super.parent.matrix);
      super.invalid = false;
    }
    color = super.appliedColor;
    // Bounds are rebuilt from scratch each update, as the union of the children or of the rendered
    // scene.
    super.bounds.setEmpty();
    if(super.shown || this.dirty || super.clipLink != null)
    {
      if(this.context.scene == null)
      {
        for(int i = 0; i < 64; i++)
        {
          Frame2 tile = this.buckets[i];
          while(tile != null)
          {
            tile.update(dirty, color);
            super.bounds.union(tile.bounds);
            tile = tile.nextInBucket;
          }
        }
        // Child mode keeps no paints of its own; the layer's paints belong only to the scene path
        // and to the background.
        this.paints.removeAllElements();
      }
      else
      {
        this.context.renderer.matrix = super.matrix;
        Rect old = this.context.renderer.bounds;
        // a new rendering repaints the area of the old one and of the new one
        if(this.context.renderer.render(this.context.scene, dirty))
        {
          this.cache.add(old);
          this.cache.add(this.context.renderer.bounds);
          // Clearing the edge chain makes the block below rebuild the root tile and stamp
          // lastModified with the current tick.
          super.edgeChain = null;
        }
        super.bounds.union(this.context.renderer.bounds);
        if(super.edgeChain == null)
        {
          this.initRootTile();
          super.lastModified = blaze3d.ticks;
        }
      }
    }
    if(super.parent != null)
    {
      // Dirty regions move up one level per update, so the root's cache ends up holding the union
      // of the changes.
      super.parent.cache.addAll(this.cache);
      this.cache.clear();
    }
  }

  int paint(int next, ChainLink first, ChainLink last)
  {
    ChainLink start = first;
    // The overlay link is put in front of the incoming clip chain, so children are clipped by it
    // as well.
    if(this.overlay != null)
    {
      this.overlay.nextLink = start;
      start = this.overlay;
    }
    // The superclass numbers this layer first and returns the next free order number, which the
    // children then continue.
    int nextOrder = super.paint(next, start, last);
    first = start;
    int lastId = -1;
    int idLimit = 64;
    int clipEnd = -1;
    while(true)
    {
      int nextId = Integer.MAX_VALUE;
      boolean pending = false;
      for(int b = 0; b < 64; b++)
      {
        Frame2 tile = this.buckets[b];
        while(tile != null)
        {
          int id = tile.key & 65535;
          if(id > lastId)
          {
            if(id < idLimit)
            {
              // A clipping tile paints with its own clip link as the chain's end, and that link's
              // tail is cleared first.
              if(tile.clipLink != null)
              {
                last = tile.clipLink;
                last.tail = null;
              }
              // Once the ids pass the clip depth of the last clipping tile, children go back to
              // the chain the layer started with.
              if(clipEnd != -1 && id > clipEnd)
              {
                first = start;
                clipEnd = -1;
              }
              nextOrder = tile.paint(nextOrder, first, last);
              lastId = id;
              if(tile.clipLink != null)
              {
                last = null;
                clipEnd = tile.clipDepth;
                // A nonzero depth links the new clip in front of the current chain, so nested
                // clips stack. Tiles above it, up to clipEnd, then paint inside this clip.
                if(clipEnd != 0)
                  tile.clipLink.nextLink = first;
                first = tile.clipLink;
              }
            }
            else
            {
              // Ids at or above the current window are only recorded, and the smallest of them
              // sets the next window.
              if(id < nextId)
                nextId = id;
              pending = true;
            }
          }
          tile = tile.nextInBucket;
        }
      }
      // Rounds the next pending id up to the following multiple of 64, so each pass paints every
      // id below that bound in ascending order. Example: nextId 70 gives idLimit 128.
      idLimit = (nextId + 64) & ~63;
      if(!pending)
        break;
    }
    return nextOrder;
  }

  void initRootTile()
  {
    if(super.edgeChain != null)
      return;
    // Replaces the paints with one image sampler over the renderer's bitmap, so the whole scene
    // draws as a single textured rectangle.
    this.paints.removeAllElements();
    GradientPaint opacityRaster = new ImageSampler();
    this.paints.addElement(opacityRaster);
    opacityRaster.kind = 30;
    opacityRaster.image = this.context.renderer.bitmap;
    opacityRaster.imageTransform = new Bounds();
    opacityRaster.stepX = opacityRaster.imageTransform.m00;
    opacityRaster.stepY = opacityRaster.imageTransform.m10;
    int x1 = super.bounds.xMin;
    int y1 = super.bounds.yMin;
    int x2 = super.bounds.xMax;
    int y2 = super.bounds.yMax;
    // A zero width or height is widened to one unit so that the edge rectangle is not empty.
    if(x2 == x1)
      x2 = x1 + 1;
    if(y2 == y1)
      y2 = y1 + 1;
    super.edgeChain = ShapeRenderer.createEdge(x1, y1, x2, y2, opacityRaster);
  }

  int lastModifiedTick()
  {
    for(int b = 0; b < 64; b++)
    {
      Frame2 tile = this.buckets[b];
      while(tile != null)
      {
        int tick = tile.lastModifiedTick();
        // Keeps the largest tick of the layer and its children, and stores it so later calls start
        // from it.
        if(tick > super.lastModified)
          super.lastModified = tick;
        tile = tile.nextInBucket;
      }
    }
    return super.lastModified;
  }

  Rect computeBounds()
  {
    Rect bounds = new Rect();
    for(int b = 0; b < 64; b++)
    {
      Frame2 tile = this.buckets[b];
      while(tile != null)
      {
        // Each child's bounds are mapped through its own matrix before the union, so the result is
        // in this layer's coordinates.
        bounds.union(tile.matrix.transformRect(tile.computeBounds()));
        tile = tile.nextInBucket;
      }
    }
    return bounds;
  }

  Rect getVisibleRegion()
  {
    Rect visible = new Rect();
    if(this.context.scene == null)
    {
      for(int b = 0; b < 64; b++)
      {
        Frame2 tile = this.buckets[b];
        while(tile != null)
        {
          visible.union(tile.getVisibleRegion());
          tile = tile.nextInBucket;
        }
      }
    }
    else
    {
      Rect contextVisible = this.context.renderer.bounds;
      // The renderer's bounds may be null; in that case the region stays empty.
      if(contextVisible != null)
        visible.union(contextVisible);
    }
    return visible;
  }

  boolean hitTest(Point pt, boolean inside)
  {
    Rect visible = this.getVisibleRegion();
    if(!visible.contains(pt))
      return false;
    // With inside false, a point within the visible bounds counts as a hit.
    if(!inside)
      return true;
    if(this.context.scene != null)
    {
      // A scene hit reads the rendered alpha at the point shifted right by 2, a quarter of its
      // coordinates; any nonzero alpha counts as a hit.
      int x = pt.x >> 2;
      int y = pt.y >> 2;
      return this.context.alphaAt(x, y) != 0;
    }
    for(int b = 0; b < 64; b++)
    {
      Frame2 tile = this.buckets[b];
      while(tile != null)
      {
        if(tile.hitTest(pt, inside))
          return true;
        tile = tile.nextInBucket;
      }
    }
    return false;
  }

  void setBackground(int color)
  {
    // Setting the same color again changes nothing. Otherwise the fills are released and one
    // background paint replaces the current paints.
    if(this.layerColor == color)
      return;
    this.releaseFills();
    this.layerColor = color;
    this.paints.removeAllElements();
    this.backgroundPaint = new GradientPaint(this.layerColor);
    this.paints.addElement(this.backgroundPaint);
  }

  void collectEdges(QuadraticEdge[] edgeLists, Rect bounds)
  {
    // dirtyRect is saved here because addEdges, called for the children and this layer, clips
    // against it.
    this.dirtyRect = bounds;
    for(int b = 0; b < 64; b++)
    {
      Frame2 tile = this.buckets[b];
      while(tile != null)
      {
        // Only tiles that overlap the dirty area and are either shown or act as clips add their
        // edges.
        if(tile.bounds.intersects(bounds))
          if(tile.shown || tile.clipLink != null)
            tile.collectEdges(edgeLists, bounds);
        tile = tile.nextInBucket;
      }
    }
    if(this.parent != null)
      this.parent.addEdges(edgeLists, super.edgeChain);
    // A nonzero layer color adds one rectangle covering the whole dirty area, filled with the
    // background paint.
    if(this.layerColor != 0)
    {
      QuadraticEdge edge = ShapeRenderer.createEdge(
        this.dirtyRect.xMin, this.dirtyRect.yMin,
        this.dirtyRect.xMax, this.dirtyRect.yMax,
        this.backgroundPaint);
      this.addEdges(edgeLists, edge);
    }
  }

  final void addEdges(QuadraticEdge[] edgeLists, QuadraticEdge edge)
  {
    while(edge != null)
    {
      QuadraticEdge next = edge.nextEdge;
      // Edges outside the dirty rows are skipped. The others go into the list for their first row,
      // raised to dirtyRect.yMin and capped at the last list index, so edges that began above the
      // area still start on its first row.
      if(edge.y1 < this.dirtyRect.yMax && edge.y2 > this.dirtyRect.yMin)
      {
        int y = edge.y1;
        if(y < this.dirtyRect.yMin)
          y = this.dirtyRect.yMin;
        if(y > edgeLists.length - 1)
          y = edgeLists.length - 1;
        edge.nextInRow = edgeLists[y];
        edgeLists[y] = edge;
      }
      edge = next;
    }
  }

  void prepare(MipmapImage target)
  {
    // Coalescing first merges overlapping regions, so each area is rasterized once.
    this.cache.coalesce();
    if(!this.cache.isEmpty())
    {
      super.stage.dirtyFlags |= 8;
      this.render(target, true);
    }
  }

  void render(MipmapImage target, boolean dirtyOnly)
  {
    // Numbers every tile and builds the clip chains before any edges are collected.
    this.paint(1, null, null);
    if(this.cellPool == null)
    {
      this.cellPool = new CacheNode[10000];
      for(int i = 0; i < 10000; i++)
        this.cellPool[i] = new CacheNode();
    }
    do
    {
      if(this.cache.regions.size() != 0 || !dirtyOnly)
      {
        if(!dirtyOnly)
        {
          // A full render draws the whole target in one pass and then leaves the loop.
          this.clip = new Rect(0, 0, target.width, target.height);
        }
        else
        {
          this.clip = new Rect(this.cache.regions.elementAt(0));
          // Regions are in subpixel units: shifting right by 2 gives pixels, and 2 pixels of
          // margin are added on each side, clamped to the target. Example: xMin 40 and xMax 100
          // give pixel columns 8 to 27.
          this.clip.xMin = Math.max((this.clip.xMin >> 2) - 2, 0);
          this.clip.xMax = Math.min((this.clip.xMax >> 2) + 2, target.width);
          this.clip.yMin = Math.max((this.clip.yMin >> 2) - 2, 0);
          this.clip.yMax = Math.min((this.clip.yMax >> 2) + 2, target.height);
          if(this.clip.xMin >= this.clip.xMax || this.clip.yMin >= this.clip.yMax)
            this.clip.setEmpty();
        }
        if(!this.clip.isEmpty())
        {
          // dirtyRect is the clip scaled back up by 4, so edges are gathered in subpixel rows.
          // Example: columns 8 to 27 become 32 to 108.
          this.dirtyRect = new Rect(this.clip);
          this.dirtyRect.xMin <<= 2;
          this.dirtyRect.xMax <<= 2;
          this.dirtyRect.yMin <<= 2;
          this.dirtyRect.yMax <<= 2;
          // One edge list per subpixel row, four per target row.
          this.edgeLists = new QuadraticEdge[target.height * 4];
          this.spanCells = new CacheNode[target.width];
          this.greenBlueSums = new int[target.width];
          this.redSums = new int[target.width];
          this.activeTiles = new GradientPaint[100];
          this.collectEdges(this.edgeLists, this.dirtyRect);
          this.rasterize(target);
          super.stage.repaint(this.clip.xMin, this.clip.yMin, this.clip.xMax - this.clip.xMin,
                              this.clip.yMax - this.clip.yMin);
        }
        target.lastRendered = blaze3d.ticks;
        if(!dirtyOnly)
          break;
        // The region is removed even when its clip was empty, so the loop always moves on to the
        // next one.
        this.cache.regions.removeElementAt(0);
      }
      else
        break;
    }
    while(true);
  }

  private void rasterize(MipmapImage target)
  {
    this.activeEdges = null;
    CacheNode cellHead = null;
    Point origin = new Point();
    for(int row = this.dirtyRect.yMin; row < this.dirtyRect.yMax; )
    {
      // Each pass covers four subpixel rows, which make up one output row destRow.
      int endRow = row + 4;
      int destRow = row >> 2;
      int cellCount = 0;
      int rowSpread = 0;
      // Column lists are emptied for each output row. The cells themselves are reused from the
      // pool because cellCount restarts at 0.
      for(int col = 0; col < target.width; col++)
        this.spanCells[col] = null;
      for(int scan = row; scan < endRow; scan++, rowSpread += 4)
      {
        int floor = scan + 1;
        for(QuadraticEdge iter = this.edgeLists[scan]; iter != null; iter = iter.nextInRow)
        {
          // Edges that begin on this row are set up for it and put on the active list.
          iter.init(scan);
          iter.nextActive = this.activeEdges;
          this.activeEdges = iter;
        }
        for(QuadraticEdge iter = this.activeEdges, prev = null; iter != null;)
        {
          int xPixel = iter.xPixel;
          if(xPixel < this.dirtyRect.xMin)
            xPixel = this.dirtyRect.xMin;
          // col is the pixel column and subColumn the quarter inside it.
          int col = xPixel >> 2;
          if(col < this.clip.xMax)
          {
            int subColumn = xPixel & 3;
            // cellHead keeps the column's list head, so a new cell can be put in front of it.
            CacheNode cell = cellHead = this.spanCells[col];
            GradientPaint paint = iter.leftPaint;
            while(cell != null && cell.owner != paint)
              cell = cell.next;
            if(cell == null)
            {
              CacheNode newCell = this.cellPool[cellCount++];
              newCell.reset(paint);
              newCell.next = cellHead;
              this.spanCells[col] = newCell;
              cell = newCell;
            }
            if(paint.locked)
            {
              int accumIdx = rowSpread >> 2;
              // A locked paint adds the lane pattern for this subcolumn, scaled by the negated
              // edge direction, into the lane sum for the current subrow (rowSpread >> 2, from 0
              // to 3).
              cell.laneSums[accumIdx] += lanePatterns[subColumn]*
                                    -iter.direction;
            }
            else
            {
              // Other paints toggle one bit of a 16-bit mask, four bits per subrow. Example:
              // subrow 2 (rowSpread 8) at subColumn 3 flips bit 11.
              cell.crossings ^= 1 << rowSpread + subColumn;
            }
            // An edge between two paints also toggles the crossing bit of the paint on its right
            // side.
            if(iter.rightPaint != null)
            {
              cell = cellHead = this.spanCells[col];
              paint = iter.rightPaint;
              while(cell != null && cell.owner != paint)
                cell = cell.next;
              if(cell == null)
              {
                CacheNode newCell = this.cellPool[cellCount++];
                newCell.reset(paint);
                newCell.next = cellHead;
                this.spanCells[col] = newCell;
                cell = newCell;
              }
              cell.crossings ^= 1 << rowSpread + subColumn;
            }
          }
          QuadraticEdge next = iter.nextActive;
          // An edge that ends by the next subrow is dropped from the active list; any other edge
          // is stepped to that row.
          if(iter.y2 > floor)
          {
            iter.advance(floor);
            prev = iter;
          }
          else if(prev == null)
          {
            this.activeEdges = next;
          }
          else
          {
            prev.nextActive = next;
          }
          iter = next;
        }
      }
      this.generation++;
      GradientPaint active = null;
      int x = this.clip.xMin;
      int xend = this.clip.xMax;
      // row starts on a multiple of 4, so this is destRow times the width, the start of the output
      // row.
      int offset = ((endRow - 1) >> 2)*target.width;
      ChainLink updates = null;
      int usedRuns = 0;
      int runLength;
      while(x < xend)
      {
        for(CacheNode cell = this.spanCells[x]; cell != null; cell = cell.next)
        {
          GradientPaint paint = cell.owner;
          if(active == null)
          {
            active = paint;
            paint.inFront = null;
            paint.behind = null;
            paint.carriedCoverage = 0;
            paint.visible = true;
            paint.generation = this.generation;
            // A paint entering the active stack fresh this generation starts with zero carried
            // state.
            if(paint.locked)
            {
              // Bias each byte lane of the coverage accumulator
              paint.laneCarry[0] = -2139062144;
              paint.laneCarry[1] = -2139062144;
              paint.laneCarry[2] = -2139062144;
              paint.laneCarry[3] = -2139062144;
            }
          }
          else
          {
            int z = paint.zOrder;
            GradientPaint cur = active, front = null;
            // A paint that is already on the stack this generation keeps its place and its carried
            // state.
            if(paint.generation != this.generation || !paint.visible)
            {
              // The active stack stays ordered by zOrder; paints are inserted so deeper ones stay
              // behind.
              while(cur != null && z < cur.zOrder)
              {
                front = cur;
                cur = cur.behind;
              }
              if(cur == null || z >= cur.zOrder)
              {
                if(front != null)
                  front.behind = paint;
                else
                  active = paint;
                if(cur != null)
                  cur.inFront = paint;
                paint.inFront = front;
                paint.behind = cur;
                paint.carriedCoverage = 0;
                paint.visible = true;
                paint.generation = this.generation;
                if(paint.locked)
                {
                  paint.laneCarry[0] = -2139062144;
                  paint.laneCarry[1] = -2139062144;
                  paint.laneCarry[2] = -2139062144;
                  paint.laneCarry[3] = -2139062144;
                }
              }
            }
          }
          int shift = 0;
          int sampled = 0, allColored = 0;
          if(paint.locked)
          {
            for(int k = 0; k < 4; k++)
            {
              // Adding the carry from the previous column turns the per-column increments into a
              // running total across the row.
              int accum = cell.laneSums[k] + paint.laneCarry[k];
              // Each byte gets bit 0 set when any of its low seven bits is set.
              int laneBits = (accum & 0x40404040) >>> 6 | (accum & 0x20202020) >>>
                       5 | (accum & 0x10101010) >>> 4 |
                       (accum & 0x08080808) >>> 3

                       | (accum & 0x04040404) >>> 2 | (accum & 0x02020202) >>>
                       1 | accum & 0x01010101;

              // Gathers the four byte flags into one nibble: byte 0 gives bit 0 and byte 3 gives
              // bit 3.
              int validPixels = (laneBits & 0x00000001) + ((laneBits & 0x00000100) >>> 7) +
                                ((laneBits & 0x00010000) >>> 14) +
                                ((laneBits & 0x01000000) >>> 21);

              sampled |= validPixels << shift;
              // A nibble with bit 3 set, the last subcolumn, carries a full group of four into the
              // next column. Example: nibble 12 gives 15 at that shift.
              allColored |= (validPixels >> 3)*((1 << 4) - 1) << shift;

              // The top byte of the total, from the last lane, is copied into all four bytes, so
              // the next column starts from where this one ended.
              int carry = accum & 0xFF000000;
              paint.laneCarry[k] = carry + (carry >>> 8) + (carry >>> 16) +
                                (carry >>> 24);
              shift += 4;
            }
          }
          else
          {
            int flip = paint.carriedCoverage, hits = cell.crossings, m = 15;
            for(int k = 0; k < 4; k++)
            {
              int nibble = nibbleInvert[hits & 15];
              // A subrow whose group was carried in as full gets its nibble inverted.
              if((flip & m) != 0)
                nibble ^= 15;
              sampled |= nibble << shift;
              allColored |= (nibble >> 3)*((1 << 4) - 1) << shift;
              m <<= 4;
              shift += 4;
              hits >>= 4;
            }
          }
          paint.coverage = sampled;
          paint.carriedCoverage = allColored;
          // countdown: 2 means touched at this column, 1 means the next column takes its carried
          // coverage as coverage.
          paint.countdown = 2;
          ChainLink link = paint.listener;
          if(link != null)
          {
            // When a paint has a listener, the listener collects its coverage here, and it joins
            // the update list once per generation so it can be cleared after the row.
            link.collectCoverage();
            if(link.updateStamp != this.generation)
            {
              link.nextUpdate = updates;
              link.updateStamp = this.generation;
              updates = link;
            }
          }
        }
        runLength = 0;
        for(GradientPaint cur = active; cur != null; cur = cur.behind)
        {
          // Any paint touched in this column keeps the run to one column.
          if(cur.countdown == 2)
            runLength = 1;
          if(cur.countdown == 1)
          {
            cur.coverage = cur.carriedCoverage;
            if(cur.listener != null)
              cur.listener.collectCoverage();
          }
          if(cur.countdown > 0)
            cur.countdown--;
          // Unlocked paints with no coverage are taken off the stack and marked not visible, so
          // they are fully reset the next time they are inserted.
          if(cur.coverage == 0 && !cur.locked)
          {
            if(cur.inFront == null)
              active = cur.behind;
            else
              cur.inFront.behind = cur.behind;
            if(cur.behind != null)
              cur.behind.inFront = cur.inFront;
            cur.visible = false;
          }
        }
        // With nothing changing, span all following empty columns at once
        if(runLength == 0)
        {
          int x2 = x;
          while(x2 < xend)
          {
            if(this.spanCells[x2++] == null)
              runLength++;
            else
              break;
          }
        }
        GradientPaint lastDrawn = null;
        int covered = 0;
        usedRuns = 1;
        this.activeCount = 0;
        // Walks from front to back and stops once the opaque paints cover all 16 subsamples, so
        // paints hidden behind them are skipped.
        for(GradientPaint cur = active; cur != null && covered != 65535; cur = cur.behind)
        {
          cur.children = this.activeTiles;
          cur.childCount = this.activeCount;
          if(cur.listener == null)
          {
            int clippedCoverage = cur.coverage;
            for(ChainLink link = cur.owner; link != null;)
            {
              // The coverage is cut down by every clip link in the paint's owner chain.
              clippedCoverage &= link.coverage;
              link = link.nextLink;
            }
            if(clippedCoverage == 0)
            {
              cur.enabled = false;
            }
            else
            {
              cur.enabled = true;
              // A single paint that covers less than the whole pixel forces the blended path.
              if(clippedCoverage != (1 << 16) - 1)
                usedRuns = 0;
              // Only the subsamples not yet covered by opaque paints in front are given to this
              // paint.
              int visibleBits = clippedCoverage & (covered ^ ((1 << 16) - 1));
              if(!cur.hasAlpha)
              {
                covered |= visibleBits;
              }
              else
              {
                this.activeTiles[this.activeCount] = cur;
                this.activeCount++;
              }
              cur.mask = visibleBits;
              // sampleCount is the number of subsamples this fill still owns, 0..16.
              cur.sampleCount = popCount16[visibleBits];
            }
            lastDrawn = cur;
          }
        }
        GradientPaint cur = lastDrawn;
        int pixelOffset = offset + x;
        // When every enabled paint covers whole pixels, each one fills the run directly, from back
        // to front through inFront, so the front paint's pixels are written last.
        if(usedRuns == 1)
        {
          for(; cur != null; cur = cur.inFront)
          {
            if(cur.listener == null && cur.enabled)
            {
              origin.x = x;
              origin.y = destRow;
              cur.fillRow(target.pixels, pixelOffset, runLength, origin);
            }
          }
        }
        else
        {
          for(int k = 0; k < runLength; k++)
            this.greenBlueSums[k] = 0;
          for(int k = 0; k < runLength; k++)
            this.redSums[k] = 0;
          int blendTotal = 0;
          for(; cur != null; cur = cur.inFront)
          {
            if(cur.listener != null || !cur.enabled)
              continue;
            if(cur.hasAlpha)
              continue;
            origin.x = x;
            origin.y = destRow;
            // Each opaque enabled paint adds its share of subsamples into the channel sums;
            // blendTotal is passed from paint to paint.
            blendTotal = cur.blendInto(this.greenBlueSums, this.redSums, runLength, blendTotal,
                                  origin);
          }
          for(int k = 0; k < runLength; k++)
          {
            int mix = this.greenBlueSums[k];
            // Each pixel is written with full alpha. Blue comes from the low field of
            // greenBlueSums shifted right by 4, green from the field starting at bit 20, and red
            // from redSums moved into bits 16 to 23.
            target.pixels[pixelOffset++] = (0xff << 24) | ((mix >> 4) & 0xFF) |
                                       ((mix >> 20) << 8) |
                                       ((this.redSums[k] << 12) & 0x00FF0000);
          }
        }
        x += runLength;
      }
      for(ChainLink update = updates; update != null; update = update.nextUpdate)
        update.clearAll();
      row = endRow;
    }
  }
}
