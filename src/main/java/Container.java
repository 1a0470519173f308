import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The script object of a sprite or button instance: its timeline, its children and its display
 * layer.
 */
class Container extends ScriptObject
{
  /**
   * Shared keys, reused for every button instance.
   */
  static StringValue enabledProperty = new StringValue("enabled");
  static StringValue cursorProperty = new StringValue("useHandCursor");

  blaze3d owner;
  TileLayer layer;
  /** Compat flag of the movie: case-insensitive names and null for missing values. */
  boolean compat;
  /** The 3D scene shown by this sprite, null for none. */
  IndexCycle scene;
  /** The view that renders the scene for this sprite's layer. */
  View3D renderer;
  /** The dictionary the placements' character ids refer to, and the timeline played. */
  UrlCache movie;
  IndexedCache def;
  Container parentClip;
  /** Current frame, -1 before the first. */
  int frame = -1;
  boolean playing = true;
  /** Placement (Bitmap) -> its display instance (Frame2, or the TileLayer of a child clip). */
  Hashtable instances = new Hashtable();
  /** A movie being loaded into this instance; it replaces the timeline once its first frame is in. */
  UrlCache loading;
  /** Some placement of the current frame waits for its character. */
  boolean missing;
  /** A button's last state: bit 1 mouse over, bit 2 pressed. */
  int buttonState;

  Container()
  {
    this.kind = 7;
  }

  /**
   * An instance of def placed in parentClip's layer (or on the stage when layer's parent is null);
   * its scope chain ends at the global object.
   */
  Container(blaze3d owner, Container parentClip, UrlCache movie, IndexedCache def)
  {
    this();
    this.owner = owner;
    this.parentClip = parentClip;
    this.movie = movie;
    this.def = def;
    this.parent = owner.context;
    this.compat = movie != null && movie.loader != null && movie.loader.version < 7;
    // A def of type 4 starts stopped; its frames change only through handleState.
    if(def.type == 4)
      this.playing = false;
  }

  String getTypeName()
  {
    return "movieclip";
  }

  /** _parent and _root are computed from the display tree. */
  ScriptObject getLocal(String name)
  {
    // The root of the display tree answers null for _parent.
    if(name.equals("_parent"))
      return this.parentClip;
    if(name.equals("_root"))
    {
      Container root = this;
      while(root.parentClip != null)
        root = root.parentClip;
      return root;
    }
    return null;
  }

  /**
   * One tick: the children step first, then this timeline advances when playing (looping at its
   * end, and never into a frame that has not loaded yet).
   */
  void nextFrame()
  {
    // A loaded movie replaces the timeline once its first frame has arrived.
    if(this.loading != null && this.loading.loadedCount > 0)
      this.attach(this.loading);
    if(this.missing)
      this.show(this.frame, this.frame);
    // Enumerating a copy lets children add or remove instances during the step.
    Enumeration e = ((Hashtable)this.instances.clone()).elements();
    while(e.hasMoreElements())
    {
      Frame2 f = (Frame2)e.nextElement();
      if(f instanceof TileLayer)
        ((TileLayer)f).context.nextFrame();
    }
    // A clip that has not shown a frame yet goes to frame 0 even when stopped.
    if(this.playing || this.frame < 0)
    {
      // With 10 frames, frame 9 wraps to 0; with only 5 loaded, frame 5 waits until the whole
      // timeline has loaded.
      int next = this.frame + 1 < this.def.slotCount ? this.frame + 1 : 0;
      if(next < this.def.loadedCount || this.def.loadedCount == this.def.slotCount)
        this.gotoFrame(next);
    }
    this.clipEvent(1);
  }

  /**
   * Runs the placement's handler of a clip event (0 load, 1 enterFrame, 2 unload, 3 mouseMove,
   * 4 mouseDown, 5 mouseUp, 6 keyDown, 7 keyUp, 8 data) on this instance.
   */
  void clipEvent(int slot)
  {
    // layer must be set before any clip event runs.
    Bitmap b = this.layer.placement;
    if(b != null && b.clipActions != null && b.clipActions[slot] != null)
      b.clipActions[slot].applyDirect(this, null);
  }

  /** Sends a mouse or key clip event to this instance and every clip below it. */
  void broadcast(int slot)
  {
    this.clipEvent(slot);
    Enumeration e = ((Hashtable)this.instances.clone()).elements();
    while(e.hasMoreElements())
    {
      Frame2 f = (Frame2)e.nextElement();
      if(f instanceof TileLayer)
        ((TileLayer)f).context.broadcast(slot);
    }
  }

  /**
   * A button's state from the mouse: bit 1 over its hit area, bit 2 pressed. The button shows its
   * up, over or down frame and runs the actions of the transition on its parent's timeline.
   */
  void handleState(int flags, boolean autoLoad)
  {
    boolean over = (flags & 1) != 0, down = (flags & 2) != 0;
    boolean wasOver = (this.buttonState & 1) != 0, wasDown = (this.buttonState & 2) != 0;
    this.buttonState = flags;
    // Pressed but outside the hit area shows the over frame.
    this.gotoLabel(over ? down ? "_down" : "_over" : down ? "_over" : "_up");
    if(over != wasOver)
      this.buttonAction(down ? over ? 15 : 16 : over ? 13 : 14);
    if(down && !wasDown && over)
      this.buttonAction(10);
    if(wasDown && !down)
      this.buttonAction(over ? 11 : 12);
  }

  // slots: 10 press, 11 release, 12 releaseOutside, 13 rollOver, 14 rollOut, 15 dragOver, 16 dragOut
  private void buttonAction(int slot)
  {
    ReflectiveFunction action = ((ButtonDef)this.def).slots[slot];
    if(action != null)
      action.applyDirect(this.parentClip, null);
  }

  /**
   * Shows frame target (0-based): instances that begin there are created, those that ended are
   * removed, the others take the keys of that frame; the frame's scripts are queued.
   */
  void gotoFrame(int target)
  {
    // Going to the current frame does nothing, so its scripts are not queued twice.
    if(target < 0 || target >= this.def.slotCount || target == this.frame)
      return;
    int old = this.frame;
    this.frame = target;
    // the frame's scripts run after the one running now, in the order the frames are reached
    this.owner.actions.addElement(new Object[]{this, this.def, new Integer(target)});
    this.show(old, target);
  }

  /** Runs the init and frame actions of frame of timeline def. */
  void runFrame(IndexedCache def, int frame)
  {
    // A queued entry whose timeline was replaced, for instance by a loaded movie, does not run.
    if(def != this.def)
      return;
    def.runInitActions(this, frame);
    for(ReflectiveFunction fn = def.frameActions[frame]; fn != null; fn = fn.nextAction)
      fn.applyDirect(this, null);
  }

  /** Brings the instances from frame old to frame target. */
  private void show(int old, int target)
  {
    this.missing = false;
    for(Bitmap b = this.def.head; b != null; b = b.next)
    {
      Frame2 f = (Frame2)this.instances.get(b);
      // Both ends of a placement's frame range are inclusive.
      boolean live = target >= b.startFrame && target <= b.lastFrame;
      if(live && f == null)
        this.place(b, target);
      else if(!live && f != null)
        this.remove(b, f);
      else if(live)
        this.applyKeys(b, f, old, target);
    }
  }

  /** Goes to the frame labelled name; false when there is no such label. */
  boolean gotoLabel(String name)
  {
    int index = this.def.indexOfName(name);
    if(index >= 0)
      this.gotoFrame(index);
    return index >= 0;
  }

  private void place(Bitmap b, int target)
  {
    Texture t = this.movie.findNode(b.characterId);
    // an imported character is placed once its movie has loaded
    this.missing |= t == null;
    if(t == null)
      return;
    Frame2 f;
    if(t instanceof IndexedCache || t instanceof IndexCycle)
    {
      // a 3D scene becomes a sprite with no timeline whose layer shows the scene's view
      Container child = new Container(this.owner, this, this.movie, t instanceof IndexCycle ? new IndexedCache() : (IndexedCache)t);
      // The sort key puts the character index above the depth: index 3, depth 5 gives 196613.
      child.layer = new TileLayer(this.owner, this.layer, child, t.index << 16 | b.depth, b, t.type == 4 ? 1 : 0);
      if(t instanceof IndexCycle)
      {
        child.scene = (IndexCycle)t;
        child.renderer = new View3D(child);
      }
      f = child.layer;
      this.layer.linkTile(f);
      if(b.name != null && b.name.length() > 0)
        this.putValue(new StringValue(b.name), child);
      if(t.type == 4)
      {
        child.putValue(enabledProperty, TRUE);
        child.putValue(cursorProperty, TRUE);
        // the hit area: hidden instances that only hit tests see
        for(Bitmap hit = ((ButtonDef)t).hitState.head; hit != null; hit = hit.next)
        {
          Texture area = this.movie.findNode(hit.characterId);
          if(area == null)
            continue;
          area.render(child, hit, 0);
          // Buckets are indexed by the low 6 bits of the depth.
          Frame2 tile = child.layer.buckets[hit.depth & 63];
          if(tile != null && tile.placement == hit)
          {
            tile.shown = false;
            tile.localMatrix = hit.heads[0].transform;
          }
        }
      }
    }
    else
    {
      t.render(this, b, 0);
      // render links the new instance at the head of its depth's bucket
      f = this.layer.buckets[b.depth & 63];
      // If render linked no instance for b, nothing is registered.
      if(f == null || f.placement != b)
        return;
    }
    this.instances.put(b, f);
    // A placement with clipDepth >= 0 masks the depths up to clipDepth.
    if(b.clipDepth >= 0)
    {
      f.clipLink = new ChainLink();
      f.clipDepth = b.clipDepth;
    }
    // An old frame of -1 makes the new instance take its keys as of frame target.
    this.applyKeys(b, f, -1, target);
    if(f instanceof TileLayer)
    {
      // load runs after the frame script that placed the clip
      this.owner.actions.addElement(new Object[]{((TileLayer)f).context, null, new Integer(0)});
      ((TileLayer)f).context.gotoFrame(0);
    }
  }

  private void applyKeys(Bitmap b, Frame2 f, int old, int target)
  {
    Node n = b.findKey(0, f.keys[0], old, target);
    if(n != null)
    {
      f.keys[0] = n;
      f.localMatrix = n.transform;
      f.invalid = true;
    }
    n = b.findKey(1, f.keys[1], old, target);
    if(n != null)
    {
      f.keys[1] = n;
      f.colorTransform = n.colorTransform;
      f.invalid = true;
    }
  }

  private void remove(Bitmap b, Frame2 f)
  {
    // Children get their unload event before they leave the layer.
    if(f instanceof TileLayer)
      ((TileLayer)f).context.unload();
    this.instances.remove(b);
    this.layer.unlinkTile(f, this.layer.cache);
    // The name is deleted only while it still refers to this child, not to a later value of the
    // same name.
    if(f instanceof TileLayer && b.name != null && b.name.length() > 0
       && this.getByKey(new StringValue(b.name), this.compat) == ((TileLayer)f).context)
      this.deleteValue(new StringValue(b.name), this.compat);
  }

  /** Runs the unload event of the clips inside this instance, then its own. */
  private void unload()
  {
    Enumeration e = ((Hashtable)this.instances.clone()).elements();
    while(e.hasMoreElements())
    {
      Frame2 f = (Frame2)e.nextElement();
      if(f instanceof TileLayer)
        ((TileLayer)f).context.unload();
    }
    this.clipEvent(2);
  }

  /** Removes every instance of the current timeline. */
  private void clear()
  {
    // The keys are copied because remove changes instances.
    Enumeration e = ((Hashtable)this.instances.clone()).keys();
    while(e.hasMoreElements())
    {
      Bitmap b = (Bitmap)e.nextElement();
      this.remove(b, (Frame2)this.instances.get(b));
    }
    // With frame at -1 the next tick shows frame 0 even when stopped.
    this.frame = -1;
  }

  /** Starts loading the movie at url (relative to the player's base) into this instance. */
  void loadMovie(String url)
  {
    this.loading = this.owner.getCache(url);
  }

  private void attach(UrlCache loaded)
  {
    // The current timeline's instances are removed before the loaded movie takes over.
    this.unloadMovie();
    this.loading = null;
    this.movie = loaded;
    this.def = loaded;
    this.compat = loaded.loader != null && loaded.loader.version < 7;
    this.playing = true;
    loaded.ownerClip = this;
    this.clipEvent(8);
  }

  /** Removes the loaded movie's instances and releases it. */
  void unloadMovie()
  {
    this.clear();
    // A movie is released only by the clip it is attached to.
    if(this.movie != null && this.movie.ownerClip == this)
    {
      this.movie.ownerClip = null;
      this.movie.releaseReference();
      // An empty def leaves nothing for the next tick to show.
      this.def = new IndexedCache();
    }
  }

  /**
   * Makes the text field instance of v for placement b and links it into this instance's layer.
   */
  void drawText(WrappedTextView v, Bounds m, ColorTransform cx, Bitmap b, int mode)
  {
    Frame2 f = new Frame2(this.owner, this.layer, v, v.index << 16 | b.depth, b, mode);
    f.localMatrix = m;
    f.colorTransform = cx;
    // its text is this clip's variable; place() registers it with the other instances
    f.initText(this);
    this.layer.linkTile(f);
  }

  /** The layer is gone: the movie loaded into this instance, or still loading, is released. */
  void release()
  {
    if(this.loading != null)
      this.loading.releaseReference();
    this.loading = null;
    if(this.movie != null && this.movie.ownerClip == this)
    {
      this.movie.ownerClip = null;
      this.movie.releaseReference();
    }
  }

  /**
   * The 7-bit alpha of the rendered 3D scene at stage pixel (x, y); 0 outside the bitmap.
   */
  int alphaAt(int x, int y)
  {
    MipmapImage bitmap = this.renderer.bitmap;
    if(x < 0 || y < 0 || x >= bitmap.width || y >= bitmap.height)
      return 0;
    // The top byte of the pixel is alpha; its high bit is dropped, so 0xFF reads as 127.
    return bitmap.pixels[y * bitmap.width + x] >>> 24 & 0x7F;
  }

  void textureReleased()
  {
    throw new UnsupportedOperationException("no instance waits for an image: nothing adds to MipmapImage.waiters");
  }
}
