/**
 * The script object of a sprite or button instance: its timeline, its children and its display
 * layer.
 */
class Container extends ScriptObject
{
  static StringValue enabledProperty = new StringValue("enabled");
  static StringValue cursorProperty = new StringValue("useHandCursor");

  blaze3d owner;
  TileLayer list;
  /** Compat flag of the movie: case-insensitive names and null for missing values. */
  boolean scope;
  /** The 3D scene shown by this sprite, null for none. */
  IndexCycle shape;
  /** The view that renders shape for this sprite's layer. */
  View3D renderer;

  Container()
  {
    this.kind = 7;
  }

  /**
   * Makes the text field instance of v for placement b and links it into this instance's layer.
   */
  void drawText(WrappedTextView v, Bounds m, ColorTransform cx, Bitmap b, int mode)
  {
    throw new UnsupportedOperationException("issue 6: Text: fonts, static text and edit text");
  }

  void handleState(int flags, boolean autoLoad)
  {
    throw new UnsupportedOperationException("issue 7: Buttons, mouse and keyboard, clip events");
  }

  void release()
  {
  }

  /**
   * The 7-bit alpha of the rendered 3D scene at stage pixel (x, y); 0 outside the bitmap.
   */
  int alphaAt(int x, int y)
  {
    MipmapImage bitmap = this.renderer.bitmap;
    if(x < 0 || y < 0 || x >= bitmap.width || y >= bitmap.height)
      return 0;
    return bitmap.pixels[y * bitmap.width + x] >>> 24 & 0x7F;
  }

  void textureReleased()
  {
    throw new UnsupportedOperationException("issue 3: Movie loading, timeline, sprites and the start");
  }
}
