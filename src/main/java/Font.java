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

  // definition tag: 10 first version, 48 second, 75 third (twenty times finer outlines)
  int tagCode;

  // position in data of each glyph's outline, and the outlines decoded so far
  int[] glyphOffsets;

  int[][] glyphs;

  Font( int tagCode ) {
    this.tagCode = tagCode;
    // The third version's outlines are twenty times finer, so an em has 20 × 1024 units.
    if( tagCode == 75 ) unitsPerEm = 20480;
  }

  /**
   * Reads the font definition and returns its id. The outlines stay in the movie's data and are
   * decoded when first drawn.
   */
  int readDefinition( DataReader r ) {
    index = r.readUnsignedShort();
    data = r.data;
    if( tagCode == 10 ) {
      // the offset table comes first; its first entry, over two, gives the glyph count
      int table = r.position;
      // Offsets are UI16 per glyph, so the first one equals twice the count. Example: 10 gives 5
      // glyphs. An empty tag has none.
      glyphCount = r.end > table ? r.readUnsignedShort() / 2 : 0;
      glyphOffsets = new int[glyphCount];
      // Rewinds so that the first entry is read again as an offset.
      r.position = table;
      for( int i = 0; i < glyphCount; i++ ) glyphOffsets[i] = table + r.readUnsignedShort();
      // The first version has no codes: every entry stays -1 until readInfo.
      codeTable = new int[128];
      java.util.Arrays.fill( codeTable, -1 );
    } else {
      int flags = r.readUnsignedByte();
      r.readUnsignedByte(); // language
      int nameLength = r.readUnsignedByte();
      r.position += nameLength;
      glyphCount = r.readUnsignedShort();
      // With flag 0x08 the offsets, and the code table offset, are UI32.
      boolean wideOffsets = (flags & 0x08) != 0;
      int table = r.position;
      glyphOffsets = new int[glyphCount];
      for( int i = 0; i < glyphCount; i++ ) glyphOffsets[i] = table + (wideOffsets ? r.readInt() : r.readUnsignedShort());
      // a font without glyphs has no code table offset
      if( glyphCount > 0 ) r.position = table + (wideOffsets ? r.readInt() : r.readUnsignedShort());
      readCodes( r, (flags & 0x04) != 0 );
      if( (flags & 0x80) != 0 ) {
        ascent = r.readUnsignedShort();
        descent = r.readUnsignedShort();
        leading = r.readSignedShort();
        advances = new int[glyphCount];
        for( int i = 0; i < glyphCount; i++ ) advances[i] = r.readSignedShort();
      }
    }
    glyphs = new int[glyphCount][];
    return index;
  }

  /**
   * Reads the code table of a font that was defined without one.
   */
  void readInfo( DataReader r ) {
    int nameLength = r.readUnsignedByte();
    r.position += nameLength;
    int flags = r.readUnsignedByte();
    // the second version (tag 62) has a language byte and then always wide codes, which its
    // length tells apart from the first version's narrow or wide codes
    boolean second = r.end - r.position == glyphCount * 2 + 1;
    if( second ) r.readUnsignedByte();
    readCodes( r, second || (flags & 0x01) != 0 );
  }

  // the glyph to code table, turned into a code to glyph table
  private void readCodes( DataReader r, boolean wide ) {
    int[] codes = new int[glyphCount];
    int size = 128;
    for( int i = 0; i < glyphCount; i++ ) {
      codes[i] = wide ? r.readUnsignedShort() : r.readUnsignedByte();
      // The table grows to the highest code + 1, and keeps at least 128 entries.
      size = Math.max( size, codes[i] + 1 );
    }
    codeTable = new int[size];
    java.util.Arrays.fill( codeTable, -1 );
    // Runs backwards, so for a duplicate code the lowest glyph index wins.
    for( int i = glyphCount - 1; i >= 0; i-- ) codeTable[codes[i]] = i;
  }

  /**
   * Returns the outline of a glyph as a command stream for the renderer, filled with fill 1.
   */
  int[] glyphShape( int glyph, ShapeRenderer r ) {
    // An index out of range gets a fixed two-entry stream instead of an outline.
    if( glyph < 0 || glyph >= glyphCount ) return new int[] { 0, 0 };
    if( glyphs[glyph] == null ) {
      ByteStream s = new ByteStream();
      s.setSource( data, glyphOffsets[glyph] );
      // the caller's own decoder writes the records; the caller replaces its commands with the result
      r.commands = null;
      r.bitReader = s;
      r.decodeStream();
      // Decoded once per glyph and cached.
      glyphs[glyph] = r.commands;
    }
    return glyphs[glyph];
  }
}
