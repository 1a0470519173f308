class WrappedTextView extends ShapeRenderer {
  int alignment;

  int color = 0xffff00ff;

  Font font;

  int leading;

  int size;

  int leftInset;

  int rightInset;

  int indent;

  boolean underlined = false;

  boolean bordered = false;

  boolean selected = false;

  boolean multiline = false;

  boolean noSelect = false;

  boolean border = false;

  int maxLength = 0;

  boolean password = false;

  boolean html = false;

  int editable;

  boolean wrapping = false;

  int autoSize;

  String variableName = "";

  String initialText = "";

  TextStyle style = new TextStyle();

  TextStyle run;

  GradientPaint textPaint;

  // the field's box as read; dirtyRegion grows with what is drawn
  Rect box;

  WrappedTextView() {
    super(3);

    version = 7;
    active  = true;

    super.fillPaints      = new GradientPaint[2];
    super.linePaints      = new GradientPaint[2];
    super.lineStyleWidths = new int[2];
  }

  /**
   * Reads the field's record: id, bounds, a flag word, then optional font, color, max length and
   * layout blocks in that fixed order, then one or two strings. Returns the id read.
   */
  int readDefinition( DataReader r ) {

    index = r.readUnsignedShort();

    dirtyRegion = r.readRect();
    box = new Rect(dirtyRegion);

    int flags = r.readUnsignedShort();

    // Each bit of the flag word says whether a block follows or sets a boolean; the blocks are
    // read in the order below, not in bit order.
    boolean hasFont    = (flags & 0x1) != 0;
    boolean hasMaxLength = (flags & 0x2) != 0;
    boolean hasColor   = (flags & 0x4) != 0;
    boolean readOnly   = (flags & 0x8) != 0;

    password = (flags & 0x10) != 0;
    multiline   = (flags & 0x20) != 0;
    wrapping = (flags & 0x40) != 0;
    boolean hasText = (flags & 0x80) != 0;

    html = (flags & 0x200) != 0;

    border = (flags & 0x800) != 0;
    noSelect = (flags & 0x1000) != 0;

    boolean hasLayout = (flags & 0x2000) != 0;

    if ( (flags & 0x4000) != 0 ) autoSize = 1;

    // A set read-only bit (0x8) gives editable 0, a clear one gives 1.
    editable = readOnly ? 0 : 1;

    if( hasFont ) {
      // The font is looked up by id in the reader's dictionary; its size follows right after the
      // id.
      int fontId = r.readUnsignedShort();
      style.font = (Font) r.owner.findNode( fontId );
      style.size = r.readUnsignedShort();
    }
    if( hasColor ) style.color = r.readColor( 3 );
    if( hasMaxLength ) maxLength = r.readUnsignedShort();

    layout: {
      if( hasLayout ) {
        style.alignment = r.readUnsignedByte();
        style.leftInset = r.readSignedShort();
        style.rightInset = r.readSignedShort();
        // This short is read only to keep the stream aligned; its value is dropped.
        r.readSignedShort();
        style.leading = r.readSignedShort();

        // With layout data the leading is taken as read; the font-derived leading below applies
        // only when no layout block is present or the debug flag is set.
        if ( ! ScriptObject.debugFlag ) break layout;
      }

      // without layout data the leading follows the font
      if( hasFont ) {
        // Scales the font's leading from font units to the field size, e.g. leading 200, size 240,
        // 1024 units per em gives 46.
        style.leading = style.font.leading * style.size / style.font.unitsPerEm;
      }
    }

    // The initial text is read only when bit 0x80 is set, so it must stay after the variable name
    // in the stream.
    variableName = r.readString();

    initialText = "";

    if( hasText ) initialText = r.readString();

    return index;
  }

  void render(Container container, Bitmap bitmap, int mode) {

    container.drawText(this, bitmap.heads[0]==null?null:bitmap.heads[0].transform, bitmap.heads[1]==null?null:bitmap.heads[1].colorTransform, bitmap, mode);
  }

  /**
   * Draws the background and border, then each visible line glyph by glyph, with selection
   * highlight and underline runs; selectionStart and selectionEnd are character offsets,
   * and -1 in either means no selection.
   */
  void drawLines(Frame2 field, int selectionStart, int selectionEnd) {
    boolean debug = ScriptObject.debugFlag;

    Bounds bounds = Bounds.multiply(new Bounds(), field.matrix);

    Rect textBounds = field.textBounds;

    // fill and outline the field's bounds
    if( field.hasBackground || field.hasBorder ) {

      // Fill and border paints are added to the field's paint list so they stay with the field,
      // and registered with the cache when one exists.
      GradientPaint fillPaint = null;
      if( field.hasBackground ) {
        fillPaint = new GradientPaint( field.backgroundColor );
        field.paints.addElement( fillPaint );
        if (field.appliedColor != null) field.appliedColor.applyPixel(fillPaint);
      }
      GradientPaint borderPaint = null;
      if( field.hasBorder ) {
        borderPaint = new GradientPaint( field.borderColor );
        field.paints.addElement( borderPaint );
        if (field.appliedColor != null) field.appliedColor.applyPixel(borderPaint);
      }
      this.commands = null;

      this.resetState(field, bounds);

      fillPaints[1] = fillPaint;
      linePaints[1] = borderPaint;
      lineStyleWidths[1] = 1;

      lineStyleIndex = 1;

      setFill(fillPaint, null);

      // yMax is used as the top and yMin as the bottom; the rectangle is closed back at its start
      // point.
      int yTop    = textBounds.yMax;
      int yBottom = textBounds.yMin;
      int xLeft   = textBounds.xMin;
      int xRight  = textBounds.xMax;

      startShape(xLeft,  yBottom);
      lineTo(    xLeft,  yTop);
      lineTo(    xRight, yTop);
      lineTo(    xRight, yBottom);
      lineTo(    xLeft,  yBottom);

      this.executeCommands();
    }

    // Nothing is laid out when no character carries a style, and charStyles[0] below relies on at
    // least one.
    if ( field.styledLength == 0 ) return;

    int lineCount = field.lineStarts.size();
    int visibleEnd = field.visibleLineEnd();

    String text = field.text;
    TextStyle[] textStyles = field.charStyles;
    // Style slots are numbered from depth shifted into the high 16 bits, so each applied style
    // gets its own increasing id.
    int styleId = field.depth << 16;
    boolean passwordField = field.password;

    Bounds glyphPosition = new Bounds();

    GradientPaint textContrast = null;
    GradientPaint textHighlight = null;

    if( selectionStart != -1 && selectionEnd != -1 ) {
      // Opaque black behind selected text and a locked opaque white for the selected glyphs.
      textHighlight = new GradientPaint( 0xff000000 );
      field.paints.addElement( textHighlight );
      textContrast = new GradientPaint( 0xffffffff );
      textContrast.locked = true;
      field.paints.addElement( textContrast );
    }

    this.applyStyle(field.charStyles[0], field, styleId++);

    try {

      if( font == null ) return;

      // Scale in 16.16 fixed point from font units to the field size, e.g. size 240 over 1024
      // units gives 15360.
      glyphPosition.m00 = glyphPosition.m11 = (size << 16) / font.unitsPerEm;

      int scrollX = field.scrollX;

      int[] largestSize = new int[1];

      int ascent = field.lineAscent(field.scrollLine, largestSize);

      // 40 acts as the top gutter; below a largest font size of 360 the baseline is rounded to the
      // nearest multiple of 20, e.g. 247 becomes 240.
      int firstBaseline = textBounds.yMin + ascent + 40;

      if ( largestSize[0] < 360 )
        firstBaseline = (firstBaseline + 10) / 20 * 20;

      int baseline = firstBaseline - field.lineHeight(field.scrollLine);

      int lineIndex = field.scrollLine;
      boolean checkVisible = !debug;

      while( true ) {
        boolean finished;

        if( checkVisible ) {
          if( lineIndex < visibleEnd ) {
            checkVisible = false;
            continue;
          }
          finished = true;
        } else {
          baseline += field.lineHeight(lineIndex);
          finished = false;
        }

        lineLoop:
        while( true ) {
          if( ! finished ) {
            // A line ends where the next one starts, and the last line at the text end.
            int lineEndOffset = lineIndex < lineCount - 1
                ? ((Integer) field.lineStarts.elementAt(lineIndex + 1)).intValue()
                : field.text.length();

            int characterOffset = (Integer) field.lineStarts.elementAt(lineIndex);
            if ( characterOffset < field.styledLength ) {
              TextStyle style = textStyles[characterOffset];
              if( style != run ) this.applyStyle(style, field, styleId++);
            }

            alignment = run.alignment;

            if( font.glyphCount != 0 && font.advances != null ) {

              glyphPosition.tx = lineX(field, lineIndex);

              boolean wasSelected = this.selected;
              int underlineLength = 0;
              Bounds charPosition = new Bounds();

              glyphPosition.ty = baseline;

              int selectionStartX = -1;
              int selectionEndX = -1;

              while( true ) {
                int nextIndex;
                int styleLimit;

                step: {
                  lineEnd: {
                    if( characterOffset < lineEndOffset ) {

                      glyphPosition.m00 = glyphPosition.m11 = (size << 16) / font.unitsPerEm;

                      if( font.glyphCount != 0 && font.advances != null ) {

                        char character = text.charAt(characterOffset);
                        if( passwordField ) character = '*';

                        // Characters beyond the code table and newlines are drawn as spaces; a
                        // table entry of -1 means no glyph, and such a character takes no advance.
                        if( character >= font.codeTable.length ) character = ' ';
                        if( character == '\n' ) character = ' ';

                        int glyphIndex = font.codeTable[character];

                        if( glyphIndex != -1 ) {

                          int nextX = glyphPosition.tx + font.advances[glyphIndex] * size / font.unitsPerEm;

                          // A glyph that would cross the right edge ends the line, so overflowing
                          // text is cut and not wrapped here.
                          if( nextX > textBounds.xMax ) break lineEnd;

                          // Glyphs left of the inset start are stepped over but not drawn, which
                          // hides horizontally scrolled text.
                          if( glyphPosition.tx > textBounds.xMin + leftInset + indent ) {

                            paintPick: {
                              // Selected glyphs use the contrast paint; the first glyph after the
                              // selection records where the highlight ends.
                              if( characterOffset >= selectionStart && characterOffset < selectionEnd ) {
                                if( selectionStartX == -1 ) selectionStartX = glyphPosition.tx;
                                fillPaints[1] = textContrast;
                                if( ! debug ) break paintPick;
                              }
                              if( selectionEndX == -1 && selectionStartX != -1 ) selectionEndX = glyphPosition.tx;
                              fillPaints[1] = textPaint;
                            }

                            this.commands = font.glyphShape(glyphIndex, this);

                            Bounds glyphMatrix = Bounds.multiply(glyphPosition, bounds);

                            this.resetState(field, glyphMatrix);

                            this.executeCommands();

                            // The transform of the first underlined glyph is kept for the underline,
                            // and advances are summed in font units for its length.
                            if( this.selected ) {
                              if( underlineLength == 0 ) {
                                charPosition.m00 = glyphMatrix.m00;
                                charPosition.m10 = glyphMatrix.m10;
                                charPosition.m01 = glyphMatrix.m01;
                                charPosition.m11 = glyphMatrix.m11;
                                charPosition.tx = glyphMatrix.tx;
                                charPosition.ty = glyphMatrix.ty;
                              }
                              underlineLength += font.advances[glyphIndex];
                            }
                          }
                          glyphPosition.tx = nextX;
                        }
                      }

                      wasSelected = this.selected;
                      nextIndex = characterOffset + 1;
                      styleLimit = field.styledLength;
                      break step;
                    }
                  }

                  // Reached at the line end; styleLimit -1 makes the style step below always take
                  // the reset branch.
                  nextIndex = selectionStartX;
                  styleLimit = -1;
                  if( ! debug ) {
                    // selection highlight behind the line
                    if( selectionStartX != -1 ) {
                      if( selectionEndX == -1 ) selectionEndX = glyphPosition.tx;

                      this.commands = null;

                      this.resetState(field, bounds);

                      fillPaints[1] = textHighlight;
                      this.setFill(textHighlight, null);

                      // The highlight spans from ascent above the baseline to descent below it,
                      // plus the leading when the selection goes on past this line.
                      int highlightBottom = glyphPosition.ty + field.lineDescent(lineIndex, largestSize);
                      int highlightTop = glyphPosition.ty - ascent;
                      if( selectionEnd > lineEndOffset ) highlightBottom += leading;

                      this.startShape(selectionStartX, highlightTop);
                      lineTo(selectionStartX, highlightBottom);
                      lineTo(selectionEndX, highlightBottom);
                      lineTo(selectionEndX, highlightTop);
                      lineTo(selectionStartX, highlightTop);

                      this.executeCommands();
                    }

                    // an underline that reaches the line end is drawn here, as the style step
                    // below is left out at the line end
                    if( wasSelected && underlineLength > 0 ) underline(field, charPosition, underlineLength);

                    // Once the baseline passes the bottom edge, drawing stops unless bit 0x4000
                    // set autoSize.
                    if( baseline > textBounds.yMax && autoSize == 0 ) {
                      finished = true;
                      continue lineLoop;
                    }
                    break;
                  }
                }

                if( nextIndex < styleLimit ) {
                  TextStyle style = textStyles[characterOffset + 1];
                  if( style != run ) {
                    this.applyStyle(style, field, styleId++);
                    if( debug ) this.selected = false;
                  }
                } else {
                  this.selected = false;
                }

                // line under the finished run
                if( wasSelected && ! this.selected ) {
                  underline(field, charPosition, underlineLength);
                  underlineLength = 0;
                }

                characterOffset++;
              }
            }

            lineIndex++;
            checkVisible = true;
            break;
          }

          if( ! debug ) return;
          finished = false;
        }
      }
    } catch( Exception ee ){ }
  }

  /**
   * Draws the line under a run of underlineLength font units whose first glyph is at charPosition.
   */
  void underline(Frame2 field, Bounds charPosition, int underlineLength) {
    this.commands = null;

    this.defineLineStyle(1, run.color);

    // The stroke is drawn 120 units below the baseline in the first glyph's space,
    // so its length is in font units.
    this.startShape(0, 120);
    lineTo(underlineLength, 120);
    this.resetState(field, charPosition);

    this.executeCommands();
  }

  /**
   * Returns the starting x of a line for the current alignment: 0 left, 1 right, 2 centered, each
   * with a 40-unit gutter, never left of the left inset, then shifted by horizontal scroll.
   */
  int lineX(Frame2 field, int lineIndex) {
    boolean debug = ScriptObject.debugFlag;

    int x = 0;
    if( font.glyphCount != 0 && font.advances != null ) {

      int lineWidth = lineIndex < field.lineWidths.size()
          ? ((Integer) field.lineWidths.elementAt(lineIndex)).intValue()
          : 0;

      Rect rect = field.textBounds;

      align: {
        if( alignment == 0 ) {
          x = rect.xMin + leftInset + indent + 40;
          if( ! debug ) break align;
        }
        if( alignment == 1 ) {
          x = rect.xMax - rightInset - 40 - lineWidth;
          if( ! debug ) break align;
        }
        // Centering takes the midpoint of the box less half the line width; the shift binds after
        // the addition.
        if( alignment == 2 ) x = rect.xMax - (rect.xMax - rect.xMin + lineWidth >> 1);
      }

      if( x < rect.xMin + leftInset + 40 + indent ) x = rect.xMin + leftInset + 40 + indent;

      x -= field.scrollX;
    }
    return x;
  }

  /**
   * Measures one line starting at the character index passed as lineStart; stores its width in
   * returnWidth[0] and returns where the next line starts, at most the text length.
   */
  int measureLine(Frame2 field, int lineStart, Integer[] returnWidth) {
    boolean debug = ScriptObject.debugFlag;

    String text = field.text;
    boolean passwordField = field.password;

    int textLength = text.length();
    int characterIndex = lineStart;
    int charWidth = 0;
    int totalWidth = 0;

    // Without wrapping a line runs to the next CR or LF, and that break character is counted as
    // consumed.
    if( ! wrapping ) {

      while( characterIndex < textLength ) {

        TextStyle style = field.charStyles[characterIndex];

        if( style != run ) applyStyle(style, field, -1);

        char character = text.charAt(characterIndex);
        characterIndex++;
        if( character == '\n' || character == '\r' ) break;

        if( passwordField ) character = '*';

        if( font != null && font.codeTable != null && font.codeTable.length != 0 ) {
          int index;
          lookup: {
            if( character >= font.codeTable.length ) {
              character = ' ';
              if( character >= font.codeTable.length ) {
                index = -1;
                if( ! debug ) break lookup;
              }
              index = font.codeTable[character];
              if( debug ) index = font.codeTable[character];
            } else {
              index = font.codeTable[character];
            }
          }
          charWidth = index > -1 && font.advances != null ? font.advances[index] * size / font.unitsPerEm : 0;
        }

        totalWidth += charWidth;
      }

    } else {

      Rect box = field.textBounds;

      // Usable width is the box less both insets and the two 40-unit gutters.
      int availableWidth = box.xMax - rightInset - 40 - (box.xMin + leftInset + indent + 40);

      // index where the line may be broken
      int breakIndex = lineStart;
      // width of the word not yet added to the line
      int wordWidth = 0;

      boolean checkEnd = !debug;

      while( true ) {
        lineBreak: {
          if( ! checkEnd ) {

            TextStyle style = field.charStyles[characterIndex];

            if( style != run ) this.applyStyle(style, field, -1);

            char ch = text.charAt(characterIndex);

            if( ch == '\n' || ch == '\r' ) {

              if( characterIndex + 1 < textLength ) {
                char nextCh = text.charAt(characterIndex + 1);
                // A CR LF or LF CR pair counts as one line break.
                if( (ch == '\n' && nextCh == '\r') || (ch == '\r' && nextCh == '\n') )
                  characterIndex++;
              }
              totalWidth += wordWidth;
              wordWidth = 0;
              breakIndex = characterIndex + 1;

              if( characterIndex + 1 > lineStart ) break lineBreak;

              totalWidth = 0;

              if( ! debug ) {
                characterIndex++;
                checkEnd = true;
                continue;
              }
            }

            char glyphChar = ch;

            if( passwordField ) glyphChar = '*';

            if( font != null && font.codeTable != null && font.codeTable.length != 0 ) {

              if( glyphChar >= font.codeTable.length ) glyphChar = ' ';

              int index = font.codeTable[glyphChar];

              if( font.advances != null )
                charWidth = index > -1 ? font.advances[index] * size / font.unitsPerEm : 0;
            }

            if( Character.isSpaceChar(ch) ) {

              totalWidth += wordWidth;
              wordWidth = 0;
              breakIndex = characterIndex + 1;

              if( totalWidth > availableWidth - 1 ) {

                // A line that already holds text breaks at the last break point; an empty one
                // keeps the overlong word so the loop always advances.
                if( totalWidth != 0 ) break lineBreak;

                totalWidth = wordWidth - charWidth;
                breakIndex = characterIndex;

                if( ! debug ) break lineBreak;
              }
              totalWidth += charWidth;

              if( ! debug ) {
                characterIndex++;
                checkEnd = true;
                continue;
              }
            }

            wordWidth += charWidth;

            if( totalWidth + wordWidth > availableWidth ) {

              if( totalWidth != 0 ) break lineBreak;

              totalWidth = wordWidth - charWidth;
              breakIndex = characterIndex;

              if( ! debug ) break lineBreak;
            }

            if( ch == '-' ) {
              totalWidth += wordWidth;
              wordWidth = 0;
              breakIndex = characterIndex + 1;
            }
            characterIndex++;
            checkEnd = true;
            continue;
          }

          if( characterIndex < textLength ) {
            checkEnd = false;
            continue;
          }
        }

        if( characterIndex < textLength ) {
          // When text remains, the next line starts at the last break point and not at the
          // character that overflowed.
          characterIndex = breakIndex;
          // a first character wider than the line still makes a line of its own
          if( characterIndex == lineStart ) { characterIndex++; totalWidth = charWidth; }
          if( ! debug ) break;
        }
        totalWidth += wordWidth;
        break;
      }
    }
    returnWidth[0] = new Integer(totalWidth);

    return Math.min(characterIndex, textLength);
  }

  /**
   * Copies every attribute of the style into this view; a styleId of -1 only measures, while any
   * other value also makes and registers a locked paint in the style color.
   */
  void applyStyle(TextStyle style, Frame2 field, int styleId) {

    color = style.color;
    size = style.size;
    font = style.font;
    leading = style.leading;
    leftInset = style.leftInset;
    rightInset = style.rightInset;
    indent = style.indent;
    underlined = style.underlined;
    bordered = style.bordered;
    selected = style.selected;

    if( styleId != -1 ) {

      this.textPaint = new GradientPaint(color);

      this.textPaint.locked = true;
      field.paints.addElement(this.textPaint);

      if (field.appliedColor != null) field.appliedColor.applyPixel(this.textPaint);
    }
    run = style;
  }

  /**
   * Draws the caret as a vertical stroke at the caret's offset within its line, clamped to the
   * right edge.
   */
  void drawCaret(Frame2 field) {

    this.applyStyle(field.defaultStyle, field, -1);

    if( font == null ) return;

    if( font.glyphCount != 0 && font.advances != null ) {

      int scrollLine = field.scrollLine;
      int caretLine = field.caretLine();

      Bounds outBounds = Bounds.multiply(new Bounds(), field.matrix);

      // Line height is ascent plus descent scaled by size over the em, plus the leading.
      int lineHeight = size * (font.ascent + font.descent) / font.unitsPerEm + leading;

      int yOffset = (caretLine - scrollLine) * lineHeight;

      if( size < 360 ) {
        yOffset = (yOffset + 10) / 20 * 20;
      }

      alignment = run.alignment;

      Bounds charPosition = new Bounds();

      // Size over the em in 16.16 fixed point, the scale drawLines uses.
      charPosition.m00 = charPosition.m11 = (size << 16) / font.unitsPerEm;
      charPosition.tx = lineX(field, caretLine);
      charPosition.ty = yOffset;

      Rect b = field.textBounds;

      if( charPosition.tx > b.xMin + leftInset + indent ) {

        int caretOffset = 0;

        if( caretLine < field.lineStarts.size() ) {

          boolean passwordField = field.password;

          int startCharacter = (Integer) field.lineStarts.elementAt(caretLine);

          boolean checkCaret = !ScriptObject.debugFlag;

          // advance from the line start up to the caret
          while( true ) {
            if( checkCaret ) {
              if( startCharacter >= field.stage.focus.caretIndex ) break;
              checkCaret = false;
            } else {
              char character = field.text.charAt(startCharacter);
              if( passwordField ) character = '*';

              if( character >= font.codeTable.length ) character = ' ';

              int glyphIndex = font.codeTable[character];
              caretOffset += glyphIndex > -1 && font.advances != null ? font.advances[glyphIndex] : 0;

              startCharacter++;

              checkCaret = true;
            }
          }
        }

        // The caret offset is in font units from the line start, so the right edge's distance from
        // the line start is converted to font units before clamping.
        if( caretOffset > (b.xMax - rightInset - 40 - charPosition.tx) * font.unitsPerEm / size )
          caretOffset = (b.xMax - rightInset - 40 - charPosition.tx) * font.unitsPerEm / size;

        this.commands = null;
        this.defineLineStyle(1, run.color);

        this.startShape(caretOffset, 0);
        lineTo(caretOffset, font.descent + font.ascent);
        this.resetState(field, Bounds.multiply(charPosition, outBounds));

        this.executeCommands();
      }
    }
  }
}
