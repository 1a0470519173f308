import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The player: the stage every display object draws on, the script context and the frame loop.
 */
public class blaze3d extends Canvas implements KeyListener, MouseListener, MouseMotionListener
{
  /**
   * Set in the constructor before context.init(), because script objects read
   * getInstance().context while they initialise.
   */
  static blaze3d instance;
  /** Frame counter: least-recently-used stamps and change versions compare against it. */
  static int ticks;
  /** Java class and method names as scripts see them. */
  static MappingTable registry = new MappingTable();
  static
  {
    // c: Java class name -> script class name (the classes keep their names, so both ways are the same).
    registry.c.put("Vector3", "Vector3");
    registry.c.put("Matrix3x4", "Matrix3x4");
    registry.c.put("ColorTransform", "ColorTransform");
    // m: "Class.method[.parameterType...]" -> script name; "_g_x"/"_s_x" make the getter/setter of property x.
    String[] vectorAxes = { "X", "Y", "Z" };
    for (int i = 0; i < vectorAxes.length; i++)
    {
      String name = vectorAxes[i].toLowerCase();
      registry.m.put("Vector3.get" + vectorAxes[i], "_g_" + name);
      registry.m.put("Vector3.set" + vectorAxes[i] + ".float", "_s_" + name);
    }
    String[] matrixCells = { "M00", "M01", "M02", "M10", "M11", "M12", "M20", "M21", "M22", "Tx", "Ty", "Tz" };
    for (int i = 0; i < matrixCells.length; i++)
    {
      String name = Character.toLowerCase(matrixCells[i].charAt(0)) + matrixCells[i].substring(1);
      registry.m.put("Matrix3x4.get" + matrixCells[i], "_g_" + name);
      registry.m.put("Matrix3x4.set" + matrixCells[i] + ".float", "_s_" + name);
    }
  }

  Context context;
  URL baseUrl;
  /** 1 = low quality: bitmaps are not smoothed. */
  int quality = 2;
  /** Bit 8 is set when a region of the frame buffer was drawn again. */
  int dirtyFlags;
  /** The text field that has the keyboard focus, null for none. */
  Frame2 focus;
  /** Key and mouse events from the window, handled on the frame thread by step(). */
  Vector input = new Vector();
  /** The mouse button is down; the button layer under the mouse, and the one pressed. */
  boolean mouseDown;
  TileLayer hovered, pressed;
  /** Movies by the path they were asked for, and the thread that loads them one at a time. */
  Hashtable caches = new Hashtable();
  TaskQueue loader = new TaskQueue();
  /** Interval timers run by the frame loop. */
  Vector timers = new Vector();
  /**
   * Frames whose scripts are to run: {Container, IndexedCache timeline, Integer frame}, or clip
   * events: {Container, null, Integer event}.
   */
  Vector actions = new Vector();
  /** The frame buffer, the stage layer that draws into it and the level containers on it. */
  MipmapImage screen;
  TileLayer stageLayer;
  Hashtable levels = new Hashtable();
  /** Twips of the first movie to device subpixels, and its frame rate in 8.8. */
  Bounds rootMatrix;
  int frameRate;
  private MemoryImageSource source;
  private Image image;

  /**
   * Sets up the script context; the registry is filled before, and every script object reads
   * getInstance().context when it initialises, so context is assigned before init() runs.
   */
  public blaze3d()
  {
    instance = this;
    context = new Context();
    context.init();
    // A daemon thread, so the loader never keeps the JVM alive once the window or a test ends.
    loader.setDaemon(true);
    loader.start();
  }

  /**
   * Plays path (a file or URL) in a window until it is closed.
   */
  public static void main(String[] args) throws InterruptedException
  {
    if(args.length != 1)
    {
      System.err.println("usage: blaze3d <movie>");
      System.exit(2);
    }
    blaze3d player = new blaze3d();
    if(!player.open(args[0]))
      System.exit(1);
    java.awt.Frame window = new java.awt.Frame("blaze3d " + args[0]);
    window.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        System.exit(0);
      }
    });
    // The frame buffer's ints are read as 0xRRGGBB; the top byte is ignored. Drawing into
    // screen.pixels shows in the window after newPixels().
    player.source = new MemoryImageSource(player.screen.width, player.screen.height,
                                          new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF), player.screen.pixels, 0, player.screen.width);
    player.source.setAnimated(true);
    player.image = player.createImage(player.source);
    player.setPreferredSize(new Dimension(player.screen.width, player.screen.height));
    window.add(player);
    player.addKeyListener(player);
    player.addMouseListener(player);
    player.addMouseMotionListener(player);
    window.pack();
    window.setVisible(true);
    player.requestFocus();
    while(true)
    {
      // frameRate is 8.8 fixed point, so 12 fps is 3072 and a frame lasts 256000 / 3072 = 83 ms. A
      // rate of 0 is treated as 1.
      long next = System.currentTimeMillis() + 256000L / Math.max(player.frameRate, 1);
      player.step();
      // A frame that overran its time still sleeps 1 ms before the next.
      Thread.sleep(Math.max(1L, next - System.currentTimeMillis()));
    }
  }

  /**
   * Starts loading the movie at path into level 0 and waits for its header and first frame: the
   * frame buffer gets the movie's size in pixels. False when it cannot be read.
   */
  boolean open(String path)
  {
    try
    {
      baseUrl = new URL(new File(".").getCanonicalFile().toURI().toURL(), path);
    }
    catch(IOException e)
    {
      System.err.println("blaze3d: " + e.getMessage());
      return false;
    }
    // The stage layer must exist before getLevel(0), which links the level's layer into it.
    stageLayer = new TileLayer(this, null, new Container(), 0, null, 0);
    Container root = getLevel(0);
    root.loadMovie(baseUrl.toString());
    DataReader reader = root.loading.loader;
    // Polls until the header gives the frame rectangle or loadRequested is set. A null rectangle
    // after that means the movie could not be read.
    while(reader.frameRect == null && !root.loading.loadRequested)
    {
      try
      {
        Thread.sleep(5L);
      }
      catch(InterruptedException e)
      {
        return false;
      }
    }
    Rect frame = reader.frameRect;
    if(frame == null)
      return false;
    root.loading.awaitLoaded(0);
    // Twips to pixels: a 4000-twip-wide movie gives 200 px. A movie smaller than one pixel still
    // gets a 1 px buffer.
    int width = Math.max(1, (frame.xMax - frame.xMin) / 20);
    int height = Math.max(1, (frame.yMax - frame.yMin) / 20);
    screen = new MipmapImage(new int[width * height], width, height);
    frameRate = reader.frameRate;
    // Device subpixels are 4 per pixel, so the target is 800 x 600 for a 200 x 150 px stage. Mouse
    // positions are scaled to match.
    rootMatrix = Bounds.fitRect(frame, new Rect(0, 0, width * 4, height * 4), 1);
    // Level 0 was made by getLevel before rootMatrix was known, so its matrix is set here.
    root.layer.localMatrix = rootMatrix;
    return true;
  }

  /**
   * The container of level n, made empty on the stage when there is none yet.
   */
  Container getLevel(int n)
  {
    Container level = (Container)levels.get(Integer.valueOf(n));
    if(level == null)
    {
      level = new Container(this, null, null, new IndexedCache());
      level.layer = new TileLayer(this, stageLayer, level, n, null, 0);
      level.layer.localMatrix = rootMatrix;
      stageLayer.linkTile(level.layer);
      levels.put(Integer.valueOf(n), level);
    }
    return level;
  }

  /**
   * One frame: the timelines and timers advance, then the changed regions of the stage are drawn
   * again (all of it when the background changes).
   */
  void step()
  {
    // Counted first, so stamps made during this frame differ from the last frame's.
    ticks++;
    handleInput();
    // A copy, because scripts may add levels while the loop runs. New levels advance from the next
    // frame.
    Vector all = new Vector(levels.values());
    for(int i = 0; i < all.size(); i++)
      ((Container)all.elementAt(i)).nextFrame();
    // Scripts queued by every level's new frame run only after all levels have advanced. The
    // second run handles scripts queued by timers.
    runActions();
    long now = System.currentTimeMillis();
    // a timer's function may clear timers: the others still run, the cleared ones no more
    all = (Vector)timers.clone();
    for(int i = 0; i < all.size(); i++)
      if(timers.contains(all.elementAt(i)))
        ((TimedTask)all.elementAt(i)).tick(now);
    runActions();
    UrlCache movie = getLevel(0).movie;
    // The movie's background is made opaque; with no movie or reader yet it is white.
    int background = 0xFF000000 | (movie != null && movie.loader != null ? movie.loader.background : 0xFFFFFF);
    boolean full = stageLayer.layerColor != background;
    stageLayer.setBackground(background);
    all = new Vector(levels.values());
    for(int i = 0; i < all.size(); i++)
      ((Container)all.elementAt(i)).layer.update(false, null);
    if(full)
    {
      // A background change draws everything again and drops the cached regions. Otherwise
      // prepare() draws only what changed.
      stageLayer.render(screen, false);
      stageLayer.cache.clear();
      dirtyFlags |= 8;
    }
    else
      stageLayer.prepare(screen);
    // The window gets new pixels only when something was drawn. With no window, source stays null.
    if((dirtyFlags & 8) != 0)
    {
      dirtyFlags &= ~8;
      if(source != null)
        source.newPixels();
    }
  }

  /** Runs the queued frame scripts, and those of the frames they go to, in order. */
  void runActions()
  {
    // Scripts can queue more frames while this runs, so entries are taken from the front until
    // none are left.
    while(actions.size() > 0)
    {
      Object[] frame = (Object[])actions.remove(0);
      if(frame[1] == null)
        ((Container)frame[0]).clipEvent(((Integer)frame[2]).intValue());
      else
        ((Container)frame[0]).runFrame((IndexedCache)frame[1], ((Integer)frame[2]).intValue());
    }
  }

  /**
   * Paints without clearing first, which AWT's default update() does, so frames do not flicker.
   */
  public void update(Graphics g)
  {
    paint(g);
  }

  public void paint(Graphics g)
  {
    if(image != null)
      g.drawImage(image, 0, 0, this);
  }

  /** The movie at path (relative to the first movie), queued for loading; each call is one reference. */
  synchronized UrlCache getCache(String path)
  {
    UrlCache cache = (UrlCache)caches.get(path);
    if(cache == null)
    {
      cache = new UrlCache(this, path);
      caches.put(path, cache);
    }
    loader.enqueue(cache);
    return cache;
  }

  static blaze3d getInstance()
  {
    return instance;
  }

  /** Gives field (null for none) the keyboard focus; both fields draw again, with or without caret. */
  void setFocus(Frame2 field)
  {
    if(this.focus != null)
      this.focus.invalid = true;
    this.focus = field;
    if(field != null)
      field.invalid = true;
  }

  /**
   * Listeners run on the AWT thread; events are only queued here and handled by step() on the
   * frame thread.
   */
  public void keyPressed(KeyEvent e)
  {
    input.addElement(e);
  }

  public void keyReleased(KeyEvent e)
  {
    input.addElement(e);
  }

  public void keyTyped(KeyEvent e)
  {
    input.addElement(e);
  }

  public void mousePressed(MouseEvent e)
  {
    input.addElement(e);
  }

  public void mouseReleased(MouseEvent e)
  {
    input.addElement(e);
  }

  public void mouseMoved(MouseEvent e)
  {
    input.addElement(e);
  }

  public void mouseDragged(MouseEvent e)
  {
    input.addElement(e);
  }

  /**
   * Press and release are handled on their own, so clicks are not queued.
   */
  public void mouseClicked(MouseEvent e)
  {
  }

  public void mouseEntered(MouseEvent e)
  {
  }

  public void mouseExited(MouseEvent e)
  {
  }

  /** The queued input events, in order. */
  private void handleInput()
  {
    while(input.size() > 0)
    {
      InputEvent e = (InputEvent)input.remove(0);
      if(e instanceof MouseEvent)
      {
        // Window pixels to device subpixels (x4).
        Point p = new Point(((MouseEvent)e).getX() * 4, ((MouseEvent)e).getY() * 4);
        // Focus moves before buttons and clips see the press.
        if(e.getID() == MouseEvent.MOUSE_PRESSED)
          focusTextAt(p);
        mouse(e.getID(), p);
      }
      else if(focus != null)
      {
        // A focused text field takes presses and typed characters. Releases are dropped, and clips
        // get no key events meanwhile.
        if(e.getID() != KeyEvent.KEY_RELEASED)
          focus.editKey((KeyEvent)e);
      }
      else if(e.getID() != KeyEvent.KEY_TYPED)
        broadcast(e.getID() == KeyEvent.KEY_PRESSED ? 6 : 7);
    }
  }

  /**
   * Buttons follow the mouse (p in device subpixels): the one under it is over, one pressed on
   * stays pressed until the release wherever the mouse goes; then the clips get the mouse event.
   */
  private void mouse(int id, Point p)
  {
    if(id == MouseEvent.MOUSE_PRESSED)
      mouseDown = true;
    else if(id == MouseEvent.MOUSE_RELEASED)
      mouseDown = false;
    TileLayer over = buttonAt(stageLayer, p);
    // State bits: 1 = mouse over, 2 = down.
    int down = mouseDown ? 2 : 0;
    // A pressed button alone follows the mouse until release; other buttons are not highlighted
    // meanwhile.
    if(pressed != null)
    {
      pressed.refresh((over == pressed ? 1 : 0) | down, false);
      if(!mouseDown)
        pressed = null;
    }
    else
    {
      // a press that began outside every button presses none
      if(id != MouseEvent.MOUSE_PRESSED)
        down = 0;
      if(hovered != null && hovered != over)
        hovered.refresh(0, false);
      if(over != null)
        over.refresh(1 | down, false);
      // A button is pressed only by a press event over it. Pressing on nothing leaves pressed
      // null.
      if(down != 0)
        pressed = over;
    }
    hovered = over;
    setCursor(Cursor.getPredefinedCursor(over != null && over.computeFlags() == 12 ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
    broadcast(id == MouseEvent.MOUSE_PRESSED ? 4 : id == MouseEvent.MOUSE_RELEASED ? 5 : 3);
  }

  /** The topmost shown button layer below layer whose hit area holds p, or null. */
  private static TileLayer buttonAt(TileLayer layer, Point p)
  {
    TileLayer button = null;
    // Starts at -1 so depth 0 counts. Only a strictly higher depth replaces a hit, so among equal
    // depths the first found stays.
    int depth = -1;
    for(int i = 0; i < 64; i++)
      for(Frame2 tile = layer.buckets[i]; tile != null; tile = tile.nextInBucket)
        if(tile instanceof TileLayer && tile.shown && (tile.key & 0xFFFF) > depth)
        {
          // Layers with mode 0 are searched for buttons inside them; any other mode is tested as a
          // button itself.
          TileLayer hit = tile.mode == 0 ? buttonAt((TileLayer)tile, p) : hitArea((TileLayer)tile, p) ? (TileLayer)tile : null;
          if(hit != null)
          {
            button = hit;
            depth = tile.key & 0xFFFF;
          }
        }
    return button;
  }

  /** A button's hit area holds p: its hit-state instances, the hidden ones, alone count. */
  private static boolean hitArea(TileLayer button, Point p)
  {
    for(int i = 0; i < 64; i++)
      for(Frame2 tile = button.buckets[i]; tile != null; tile = tile.nextInBucket)
        if(!tile.shown && tile.hitTest(p, true))
          return true;
    return false;
  }

  /** Sends a clip event (3 mouseMove, 4 mouseDown, 5 mouseUp, 6 keyDown, 7 keyUp) to every clip. */
  void broadcast(int slot)
  {
    Vector all = new Vector(levels.values());
    for(int i = 0; i < all.size(); i++)
      ((Container)all.elementAt(i)).broadcast(slot);
  }

  /** A press on a text field gives it the focus with the caret at the end; elsewhere the focus goes. */
  private void focusTextAt(Point p)
  {
    Frame2 field = textFieldAt(stageLayer, p);
    if(field != focus)
    {
      setFocus(field);
      if(field != null)
      {
        // Caret at the end and no selection (-1).
        field.caretIndex = field.text.length();
        field.selStart = field.selEnd = -1;
      }
    }
  }

  /** The topmost shown text field in layer whose box holds p (device subpixels), or null. */
  private static Frame2 textFieldAt(TileLayer layer, Point p)
  {
    Frame2 field = null;
    int depth = -1;
    for(int i = 0; i < 64; i++)
      for(Frame2 tile = layer.buckets[i]; tile != null; tile = tile.nextInBucket)
      {
        // For nested layers, the depth and shown flag of the layer holding the field decide which
        // field is on top.
        Frame2 hit = tile instanceof TileLayer ? textFieldAt((TileLayer)tile, p)
          : tile.textClip != null && tile.matrix.transformRect(tile.textBounds).contains(p) ? tile : null;
        if(hit != null && tile.shown && (tile.key & 0xFFFF) > depth)
        {
          field = hit;
          depth = tile.key & 0xFFFF;
        }
      }
    return field;
  }

  synchronized void removeCache(UrlCache cache)
  {
    // The next getCache for this path makes a new cache.
    caches.remove(cache.path);
  }
}
