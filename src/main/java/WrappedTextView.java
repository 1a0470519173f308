class WrappedTextView extends ShapeRenderer {
  int alignment;

  int color = 0xffff00ff;

  Font font;

  int leading;

  int size;

  int leftInset;

  int rightInset;

  int topInset;

  boolean underlined = false;

  boolean bordered = false;

  boolean selected = false;

  boolean hidden = false;

  boolean outlined = false;

  boolean shadowed = false;

  int spacing = 0;

  boolean wrapText = false;

  boolean strikethrough = false;

  int alignMode;

  boolean wrapping = false;

  int breakFlag;

  String name2 = "";

  String signature = "";

  TextStyle style = new TextStyle();

  TextStyle run;

  GradientPaint highlightPaint;

  // the field's box as read; dirtyRegion grows with what is drawn
  Rect box;

  WrappedTextView() {
    super(3);

    version = 7;
    active  = true;

    super.anchors    = new GradientPaint[2];
    super.styleArray = new GradientPaint[2];
    super.styleIds   = new int[2];
  }

  /**
   * Reads the field's record: id, bounds, a flag word, then optional font, color, spacing and
   * layout blocks in that fixed order, then one or two strings. Returns the id read.
   */
  int estimateSize( DataReader r ) {

    index = r.readUnsignedShort();

    dirtyRegion = r.readRect();
    box = new Rect(dirtyRegion);

    int field_count = r.readUnsignedShort();

    // Each bit of the flag word says whether a block follows or sets a boolean; the blocks are
    // read in the order below, not in bit order.
    boolean font_id    = (field_count & 0x1) != 0;
    boolean hasSpacing = (field_count & 0x2) != 0;
    boolean hasColor   = (field_count & 0x4) != 0;
    boolean alignSet   = (field_count & 0x8) != 0;

    wrapText = (field_count & 0x10) != 0;
    hidden   = (field_count & 0x20) != 0;
    wrapping = (field_count & 0x40) != 0;
    boolean name_2 = (field_count & 0x80) != 0;

    strikethrough = (field_count & 0x200) != 0;

    shadowed = (field_count & 0x800) != 0;
    outlined = (field_count & 0x1000) != 0;

    boolean hasLayout = (field_count & 0x2000) != 0;

    if ( (field_count & 0x4000) != 0 ) breakFlag = 1;

    // A set 0x8 bit gives alignMode 0, a clear one gives 1.
    alignMode = alignSet ? 0 : 1;

    if( font_id ) {
      // The font is looked up by id in the reader's dictionary; its size follows right after the
      // id.
      int i = r.readUnsignedShort();
      style.font = (Font) r.owner.findNode( i );
      style.size = r.readUnsignedShort();
    }
    if( hasColor ) style.color = r.readColor( 3 );
    if( hasSpacing ) spacing = r.readUnsignedShort();

    layout: {
      if( hasLayout ) {
        style.alignment = r.readUnsignedByte();
        style.leftInset = r.readSignedShort();
        style.rightInset = r.readSignedShort();
        // This short is read only to keep the stream aligned; its value is dropped.
        r.readSignedShort();
        style.leading = r.readSignedShort();

        // With layout data the leading is taken as read; the font-derived leading below applies
        // only when no layout block is present or the disabled flag is set.
        if ( ! ScriptObject.debugFlag ) break layout;
      }

      // without layout data the leading follows the font
      if( font_id ) {
        // Scales the font's leading from font units to the field size, e.g. leading 200, size 240,
        // 1024 units per em gives 46.
        style.leading = style.font.leading * style.size / style.font.unitsPerEm;
      }
    }

    // The signature string is read only when bit 0x80 is set, so it must stay after name2 in the
    // stream.
    name2 = r.readString();

    signature = "";

    if( name_2 ) signature = r.readString();

    return index;
  }

  void render(Container t, Bitmap dst, int y_array_offset) {

    t.drawText(this, dst.heads[0]==null?null:dst.heads[0].transformNode, dst.heads[1]==null?null:dst.heads[1].paintNode, dst, y_array_offset);
  }

  /**
   * Draws the background and border, then each visible line glyph by glyph, with selection
   * highlight and underline runs; selectionStartLine and selectionEndLine are character offsets,
   * and -1 in either means no selection.
   */
  void layoutLines(Frame2 parent, int selectionStartLine, int selectionEndLine) {
    boolean disabled = ScriptObject.debugFlag;

    Bounds bounds = Bounds.multiply(new Bounds(), parent.matrix);

    Rect _bounds1 = parent.textBounds;

    // fill and outline the field's bounds
    if( parent.hasBackground || parent.hasBorder ) {

      // Fill and border paints are added to the parent's paint list so they stay with the field,
      // and registered with the cache when one exists.
      GradientPaint tp = null;
      if( parent.hasBackground ) {
        tp = new GradientPaint( parent.backgroundColor );
        parent.paints.addElement( tp );
        if (parent.appliedColor != null) parent.appliedColor.applyPixel(tp);
      }
      GradientPaint bp = null;
      if( parent.hasBorder ) {
        bp = new GradientPaint( parent.borderColor );
        parent.paints.addElement( bp );
        if (parent.appliedColor != null) parent.appliedColor.applyPixel(bp);
      }
      this.commands = null;

      this.resetState(parent, bounds);

      anchors[1] = tp;
      styleArray[1] = bp;
      styleIds[1] = 1;

      styleIndex = 1;

      setFill(tp, null);

      // yMax is used as the top and yMin as the bottom; the rectangle is closed back at its start
      // point.
      int yTop    = _bounds1.yMax;
      int yBottom = _bounds1.yMin;
      int xLeft   = _bounds1.xMin;
      int xRight  = _bounds1.xMax;

      startShape(xLeft,  yBottom);
      lineTo(    xLeft,  yTop);
      lineTo(    xRight, yTop);
      lineTo(    xRight, yBottom);
      lineTo(    xLeft,  yBottom);

      this.executeCommands();
    }

    // Nothing is laid out when no character carries a style, and charStyles[0] below relies on at
    // least one.
    if ( parent.styledLength == 0 ) return;

    int line_count = parent.lineStarts.size();
    int first_visible = parent.visibleLineEnd();

    String text = parent.text;
    TextStyle[] textStyles = parent.charStyles;
    // Style slots are numbered from depth shifted into the high 16 bits, so each applied style
    // gets its own increasing id.
    int j = parent.depth << 16;
    boolean passwordField = parent.password;

    Bounds glyphPosition = new Bounds();

    GradientPaint textContrast = null;
    GradientPaint textHighlight = null;

    if( selectionStartLine != -1 && selectionEndLine != -1 ) {
      // Opaque black behind selected text and a locked opaque white for the selected glyphs.
      textHighlight = new GradientPaint( 0xff000000 );
      parent.paints.addElement( textHighlight );
      textContrast = new GradientPaint( 0xffffffff );
      textContrast.locked = true;
      parent.paints.addElement( textContrast );
    }

    this.applyStyle(parent.charStyles[0], parent, j++);

    try {

      if( font == null ) return;

      // Scale in 16.16 fixed point from font units to the field size, e.g. size 240 over 1024
      // units gives 15360.
      glyphPosition.m00 = glyphPosition.m11 = (size << 16) / font.unitsPerEm;

      int scrollX = parent.scrollX;

      int[] rs = new int[1];

      int currentHeight = parent.lineAscent(parent.scrollLine, rs);

      // 40 acts as the top gutter; below an ascent of 360 the bottom is rounded to the nearest
      // multiple of 20, e.g. 247 becomes 240.
      int yBottom = _bounds1.yMin + currentHeight + 40;

      if ( rs[0] < 360 )
        yBottom = (yBottom + 10) / 20 * 20;

      int baseline = yBottom - parent.lineHeight(parent.scrollLine);

      int lineIndex = parent.scrollLine;
      boolean androidEncoding = !disabled;

      while( true ) {
        boolean finished;

        if( androidEncoding ) {
          if( lineIndex < first_visible ) {
            androidEncoding = false;
            continue;
          }
          finished = true;
        } else {
          baseline += parent.lineHeight(lineIndex);
          finished = false;
        }

        lineLoop:
        while( true ) {
          if( ! finished ) {
            // A line ends where the next one starts, and the last line at the text end.
            int offset = lineIndex < line_count - 1
                ? ((Integer) parent.lineStarts.elementAt(lineIndex + 1)).intValue()
                : parent.text.length();

            int characterOffset = (Integer) parent.lineStarts.elementAt(lineIndex);
            if ( characterOffset < parent.styledLength ) {
              TextStyle style = textStyles[characterOffset];
              if( style != run ) this.applyStyle(style, parent, j++);
            }

            alignment = run.alignment;

            if( font.glyphCount != 0 && font.advances != null ) {

              glyphPosition.tx = lineX(parent, lineIndex);

              boolean selected = this.selected;
              int selectionLength = 0;
              Bounds charPosition = new Bounds();

              glyphPosition.ty = baseline;

              int selectionStartX = -1;
              int selectionEndX = -1;

              while( true ) {
                int nextIndex;
                int styleLimit;

                step: {
                  lineEnd: {
                    if( characterOffset < offset ) {

                      glyphPosition.m00 = glyphPosition.m11 = (size << 16) / font.unitsPerEm;

                      if( font.glyphCount != 0 && font.advances != null ) {

                        char character = text.charAt(characterOffset);
                        if( passwordField ) character = '*';

                        // Characters beyond the code table and newlines are drawn as spaces; a
                        // table entry of -1 means no glyph, and such a character takes no advance.
                        if( character >= font.codeTable.length ) character = ' ';
                        if( character == '\n' ) character = ' ';

                        int characterIndex = font.codeTable[character];

                        if( characterIndex != -1 ) {

                          int nextX = glyphPosition.tx + font.advances[characterIndex] * size / font.unitsPerEm;

                          // A glyph that would cross the right edge ends the line, so overflowing
                          // text is cut and not wrapped here.
                          if( nextX > _bounds1.xMax ) break lineEnd;

                          // Glyphs left of the inset start are stepped over but not drawn, which
                          // hides horizontally scrolled text.
                          if( glyphPosition.tx > _bounds1.xMin + leftInset + topInset ) {

                            paintPick: {
                              // Selected glyphs use the contrast paint; the first glyph after the
                              // selection records where the highlight ends.
                              if( characterOffset >= selectionStartLine && characterOffset < selectionEndLine ) {
                                if( selectionStartX == -1 ) selectionStartX = glyphPosition.tx;
                                anchors[1] = textContrast;
                                if( ! disabled ) break paintPick;
                              }
                              if( selectionEndX == -1 && selectionStartX != -1 ) selectionEndX = glyphPosition.tx;
                              anchors[1] = highlightPaint;
                            }

                            this.commands = font.glyphShape(characterIndex, this);

                            Bounds aBounds = Bounds.multiply(glyphPosition, bounds);

                            this.resetState(parent, aBounds);

                            this.executeCommands();

                            // The transform of the first selected glyph is kept for the underline,
                            // and advances are summed in font units for its length.
                            if( this.selected ) {
                              if( selectionLength == 0 ) {
                                charPosition.m00 = aBounds.m00;
                                charPosition.m10 = aBounds.m10;
                                charPosition.m01 = aBounds.m01;
                                charPosition.m11 = aBounds.m11;
                                charPosition.tx = aBounds.tx;
                                charPosition.ty = aBounds.ty;
                              }
                              selectionLength += font.advances[characterIndex];
                            }
                          }
                          glyphPosition.tx = nextX;
                        }
                      }

                      selected = this.selected;
                      nextIndex = characterOffset + 1;
                      styleLimit = parent.styledLength;
                      break step;
                    }
                  }

                  // Reached at the line end; styleLimit -1 makes the style step below always take
                  // the reset branch.
                  nextIndex = selectionStartX;
                  styleLimit = -1;
                  if( ! disabled ) {
                    // selection highlight behind the line
                    if( selectionStartX != -1 ) {
                      if( selectionEndX == -1 ) selectionEndX = glyphPosition.tx;

                      this.commands = null;

                      this.resetState(parent, bounds);

                      anchors[1] = textHighlight;
                      this.setFill(textHighlight, null);

                      // The highlight spans from ascent above the baseline to descent below it,
                      // plus the leading when the selection goes on past this line.
                      int lx = glyphPosition.ty + parent.lineDescent(lineIndex, rs);
                      int ly = glyphPosition.ty - currentHeight;
                      if( selectionEndLine > offset ) lx += leading;

                      this.startShape(selectionStartX, ly);
                      lineTo(selectionStartX, lx);
                      lineTo(selectionEndX, lx);
                      lineTo(selectionEndX, ly);
                      lineTo(selectionStartX, ly);

                      this.executeCommands();
                    }

                    // an underline that reaches the line end is drawn here, as the style step
                    // below is left out at the line end
                    if( selected && selectionLength > 0 ) underline(parent, charPosition, selectionLength);

                    // Once the baseline passes the bottom edge, drawing stops unless bit 0x4000
                    // set breakFlag.
                    if( baseline > _bounds1.yMax && breakFlag == 0 ) {
                      finished = true;
                      continue lineLoop;
                    }
                    break;
                  }
                }

                if( nextIndex < styleLimit ) {
                  TextStyle style = textStyles[characterOffset + 1];
                  if( style != run ) {
                    this.applyStyle(style, parent, j++);
                    if( disabled ) this.selected = false;
                  }
                } else {
                  this.selected = false;
                }

                // line under the finished run
                if( selected && ! this.selected ) {
                  underline(parent, charPosition, selectionLength);
                  selectionLength = 0;
                }

                characterOffset++;
              }
            }

            lineIndex++;
            androidEncoding = true;
            break;
          }

          if( ! disabled ) return;
          finished = false;
        }
      }
    } catch( Exception ee ){ }
  }

  /**
   * Draws the line under a run of selectionLength font units whose first glyph is at charPosition.
   */
  void underline(Frame2 parent, Bounds charPosition, int selectionLength) {
    this.commands = null;

    this.defineGrid(1, run.color);

    // The stroke is drawn 120 units below the baseline in the first glyph's space,
    // so its length is in font units.
    this.startShape(0, 120);
    lineTo(selectionLength, 120);
    this.resetState(parent, charPosition);

    this.executeCommands();
  }

  /**
   * Returns the starting x of a line for the current alignment: 0 left, 1 right, 2 centered, each
   * with a 40-unit gutter, never left of the left inset, then shifted by horizontal scroll.
   */
  int lineX(Frame2 container, int lineIndex) {
    boolean disabled = ScriptObject.debugFlag;

    int returnWith = 0;
    if( font.glyphCount != 0 && font.advances != null ) {

      int lineWidth = lineIndex < container.lineWidths.size()
          ? ((Integer) container.lineWidths.elementAt(lineIndex)).intValue()
          : 0;

      Rect rect = container.textBounds;

      align: {
        if( alignment == 0 ) {
          returnWith = rect.xMin + leftInset + topInset + 40;
          if( ! disabled ) break align;
        }
        if( alignment == 1 ) {
          returnWith = rect.xMax - rightInset - 40 - lineWidth;
          if( ! disabled ) break align;
        }
        // Centering takes the midpoint of the box less half the line width; the shift binds after
        // the addition.
        if( alignment == 2 ) returnWith = rect.xMax - (rect.xMax - rect.xMin + lineWidth >> 1);
      }

      if( returnWith < rect.xMin + leftInset + 40 + topInset ) returnWith = rect.xMin + leftInset + 40 + topInset;

      returnWith -= container.scrollX;
    }
    return returnWith;
  }

  /**
   * Measures one line starting at the character index passed as lineIndex; stores its width in
   * returnWidth[0] and returns where the next line starts, at most the text length.
   */
  int measureLine(Frame2 container, int lineIndex, Integer[] returnWidth) {
    boolean disabled = ScriptObject.debugFlag;

    String text = container.text;
    boolean passwordField = container.password;

    int textLength = text.length();
    int characterIndex = lineIndex;
    int charWidth = 0;
    int totalWidth = 0;

    // Without wrapping a line runs to the next CR or LF, and that break character is counted as
    // consumed.
    if( ! wrapping ) {

      while( characterIndex < textLength ) {

        TextStyle style = container.charStyles[characterIndex];

        if( style != run ) applyStyle(style, container, -1);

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
                if( ! disabled ) break lookup;
              }
              index = font.codeTable[character];
              if( disabled ) index = font.codeTable[character];
            } else {
              index = font.codeTable[character];
            }
          }
          charWidth = index > -1 && font.advances != null ? font.advances[index] * size / font.unitsPerEm : 0;
        }

        totalWidth += charWidth;
      }

    } else {

      Rect box = container.textBounds;

      // Usable width is the box less both insets and the two 40-unit gutters.
      int availableWidth = box.xMax - rightInset - 40 - (box.xMin + leftInset + topInset + 40);

      // index where the line may be broken
      int groupWidth = lineIndex;
      // width of the word not yet added to the line
      int wordEnd = 0;

      boolean checkEnd = !disabled;

      while( true ) {
        lineBreak: {
          if( ! checkEnd ) {

            TextStyle style = container.charStyles[characterIndex];

            if( style != run ) this.applyStyle(style, container, -1);

            char ch2 = text.charAt(characterIndex);

            if( ch2 == '\n' || ch2 == '\r' ) {

              if( characterIndex + 1 < textLength ) {
                char ch1 = text.charAt(characterIndex + 1);
                // A CR LF or LF CR pair counts as one line break.
                if( (ch2 == '\n' && ch1 == '\r') || (ch2 == '\r' && ch1 == '\n') )
                  characterIndex++;
              }
              totalWidth += wordEnd;
              wordEnd = 0;
              groupWidth = characterIndex + 1;

              if( characterIndex + 1 > lineIndex ) break lineBreak;

              totalWidth = 0;

              if( ! disabled ) {
                characterIndex++;
                checkEnd = true;
                continue;
              }
            }

            char glyphChar = ch2;

            if( passwordField ) glyphChar = '*';

            if( font != null && font.codeTable != null && font.codeTable.length != 0 ) {

              if( glyphChar >= font.codeTable.length ) glyphChar = ' ';

              int index = font.codeTable[glyphChar];

              if( font.advances != null )
                charWidth = index > -1 ? font.advances[index] * size / font.unitsPerEm : 0;
            }

            if( Character.isSpaceChar(ch2) ) {

              totalWidth += wordEnd;
              wordEnd = 0;
              groupWidth = characterIndex + 1;

              if( totalWidth > availableWidth - 1 ) {

                // A line that already holds text breaks at the last break point; an empty one
                // keeps the overlong word so the loop always advances.
                if( totalWidth != 0 ) break lineBreak;

                totalWidth = wordEnd - charWidth;
                groupWidth = characterIndex;

                if( ! disabled ) break lineBreak;
              }
              totalWidth += charWidth;

              if( ! disabled ) {
                characterIndex++;
                checkEnd = true;
                continue;
              }
            }

            wordEnd += charWidth;

            if( totalWidth + wordEnd > availableWidth ) {

              if( totalWidth != 0 ) break lineBreak;

              totalWidth = wordEnd - charWidth;
              groupWidth = characterIndex;

              if( ! disabled ) break lineBreak;
            }

            if( ch2 == '-' ) {
              totalWidth += wordEnd;
              wordEnd = 0;
              groupWidth = characterIndex + 1;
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
          characterIndex = groupWidth;
          // a first character wider than the line still makes a line of its own
          if( characterIndex == lineIndex ) { characterIndex++; totalWidth = charWidth; }
          if( ! disabled ) break;
        }
        totalWidth += wordEnd;
        break;
      }
    }
    returnWidth[0] = new Integer(totalWidth);

    return Math.min(characterIndex, textLength);
  }

  /**
   * Copies every attribute of the style into this view; a j of -1 only measures, while any other
   * value also makes and registers a locked paint in the style color.
   */
  void applyStyle(TextStyle style, Frame2 container, int j) {

    color = style.color;
    size = style.size;
    font = style.font;
    leading = style.leading;
    leftInset = style.leftInset;
    rightInset = style.rightInset;
    topInset = style.topInset;
    underlined = style.underlined;
    bordered = style.bordered;
    selected = style.selected;

    if( j != -1 ) {

      this.highlightPaint = new GradientPaint(color);

      this.highlightPaint.locked = true;
      container.paints.addElement(this.highlightPaint);

      if (container.appliedColor != null) container.appliedColor.applyPixel(this.highlightPaint);
    }
    run = style;
  }

  /**
   * Draws the caret as a vertical stroke at the caret's offset within its line, clamped to the
   * right edge.
   */
  void layoutRun(Frame2 container) {

    this.applyStyle(container.defaultStyle, container, -1);

    if( font == null ) return;

    if( font.glyphCount != 0 && font.advances != null ) {

      int i = container.scrollLine;
      int j2 = container.caretLine();

      Bounds outBounds = Bounds.multiply(new Bounds(), container.matrix);

      // Line height is ascent plus descent scaled by size over the em, plus the leading.
      int lineHeight = size * (font.ascent + font.descent) / font.unitsPerEm + leading;

      int yOffset = (j2 - i) * lineHeight;

      if( size < 360 ) {
        yOffset = (yOffset + 10) / 20 * 20;
        int roundedLineHeight = (lineHeight + 10) / 20 * 20;
      }

      alignment = run.alignment;

      Bounds charPosition = new Bounds();

      // Size over the em in 16.16 fixed point, the scale layoutLines uses.
      charPosition.m00 = charPosition.m11 = (size << 16) / font.unitsPerEm;
      charPosition.tx = lineX(container, j2);
      charPosition.ty = yOffset;

      Rect b = container.textBounds;

      if( charPosition.tx > b.xMin + leftInset + topInset ) {

        int betweenWithAscent = 0;

        if( j2 < container.lineStarts.size() ) {

          boolean passwordField = container.password;

          int startCharacter = (Integer) container.lineStarts.elementAt(j2);

          boolean androidEncoding = !ScriptObject.debugFlag;

          // advance from the line start up to the caret
          while( true ) {
            if( androidEncoding ) {
              if( startCharacter >= container.stage.focus.caretIndex ) break;
              androidEncoding = false;
            } else {
              char character = container.text.charAt(startCharacter);
              if( passwordField ) character = '*';

              if( character >= font.codeTable.length ) character = ' ';

              int characterIndex = font.codeTable[character];
              betweenWithAscent += characterIndex > -1 && font.advances != null ? font.advances[characterIndex] : 0;

              startCharacter++;

              androidEncoding = true;
            }
          }
        }

        // The caret offset is in font units from the line start, so the right edge's distance from
        // the line start is converted to font units before clamping.
        if( betweenWithAscent > (b.xMax - rightInset - 40 - charPosition.tx) * font.unitsPerEm / size )
          betweenWithAscent = (b.xMax - rightInset - 40 - charPosition.tx) * font.unitsPerEm / size;

        this.commands = null;
        this.defineGrid(1, run.color);

        this.startShape(betweenWithAscent, 0);
        lineTo(betweenWithAscent, font.descent + font.ascent);
        this.resetState(container, Bounds.multiply(charPosition, outBounds));

        this.executeCommands();
      }
    }
  }
}
