import java.awt.Canvas;
import java.net.URL;

/**
 * The player: the stage every display object draws on, the script context and the frame loop.
 */
public class blaze3d extends Canvas
{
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

  /**
   * Sets up the script context; the registry is filled before, and every script object reads
   * getInstance().context when it initialises, so context is assigned before init() runs.
   */
  public blaze3d()
  {
    instance = this;
    context = new Context();
    context.init();
  }

  static blaze3d getInstance()
  {
    return instance;
  }

  void setFocus(Frame2 field)
  {
    this.focus = field;
  }

  void removeCache(UrlCache cache)
  {
    throw new UnsupportedOperationException("issue 3: Movie loading, timeline, sprites and the start");
  }
}
