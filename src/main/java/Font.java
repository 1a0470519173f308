/**
 * An embedded font: glyph outlines, the code table and the layout metrics, all in em units.
 */
class Font extends Texture {
  int glyphCount;

  // character code to glyph index, -1 for none
  int[] codeTable;

  // per glyph advance, null without layout data
  int[] advances;

  int ascent;

  int descent;

  int leading;

  int unitsPerEm = 1024;

  /**
   * Reads the font definition and returns its id.
   */
  int estimateSize( DataReader r ) {
    throw new UnsupportedOperationException("issue 6: Text: fonts, static text and edit text");
  }

  /**
   * Reads the code table of a font that was defined without one.
   */
  void readInfo( DataReader r ) {
    throw new UnsupportedOperationException("issue 6: Text: fonts, static text and edit text");
  }

  /**
   * Returns the outline of a glyph as a command stream for the renderer, filled with fill 1.
   */
  int[] glyphShape( int glyph, ShapeRenderer r ) {
    throw new UnsupportedOperationException("issue 6: Text: fonts, static text and edit text");
  }
}
