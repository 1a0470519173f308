/**
 * The attributes of a run of text: font, size and colour, alignment and margins. A text field's
 * definition holds its default style.
 */
class TextStyle {
  Font font;

  // in twips
  int size = 240;

  // opaque black unless the definition gives a colour
  int color = 0xFF000000;

  // 0 left, 1 right, 2 centered
  int alignment;

  int leftInset;

  int rightInset;

  // added to the left edge
  int indent;

  int leading;

  // draws an underline under the run
  boolean selected = false;

  boolean underlined = false;

  boolean bordered = false;
}
