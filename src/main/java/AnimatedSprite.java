// renders glyph records: each record may set a font, a color and an offset, then draws its glyphs in sequence.
public class AnimatedSprite extends ShapeRenderer {

	int kind;
	
	AnimatedSprite(int kind){
		// kind 1 passes 1 to the super constructor. Every other kind passes 3.
		super(kind == 1 ? 1 : 3);
		type = 14;
		active = true;
		this.kind = kind;
		fillPaints = new GradientPaint[2];
	}

	// read the header and remember where the records start
	int readDefinition(DataReader source){
		// The value read first is the id, which is returned.
		index = source.readUnsignedShort();
		dirtyRegion = source.readRect();
		data = source.data;
		// Only the stream and the position are kept. playback re-reads the records from there each
		// time it runs.
		recordStart = source.position;
		return index;
	}
	
	void playback(Frame2 frame){
		ByteStream reader = new ByteStream();
		reader.setSource(data, recordStart);
		Bounds bounds = Bounds.multiply(reader.readMatrix(), frame.matrix);
		Bounds delta = new Bounds();
		Font font = null;
		int glyphBits = reader.readUnsignedByte();
		int advanceBits = reader.readUnsignedByte();
		int flags;
		// A zero flags byte ends the records. Bit 8 selects a font, bit 4 a color, and bits 1 and
		// 2 set the x and y offsets.
		while ((flags = reader.data[reader.position++] & 0xFF) != 0) {
			// The font ID is read here, but the font size that comes with flag 8 is read further
			// down, after the color and the offsets.
			if ((flags & 0x8) != 0) font = (Font)movie.findNode(reader.readUnsignedShort()); // font ID
			if ((flags & 0x4) != 0) {
				GradientPaint colorPaint = new GradientPaint(reader.readColor(super.version));
				colorPaint.locked = true;
				frame.paints.addElement(colorPaint);
				if (frame.appliedColor != null) frame.appliedColor.applyPixel(colorPaint);
				fillPaints[1] = colorPaint;
			}
			if ((flags & 0x1) != 0) delta.tx = reader.readSignedShort(); // x offset
			if ((flags & 0x2) != 0) delta.ty = reader.readSignedShort(); // y offset
			// The size is a 16.16 fixed-point scale divided by the font's em size. It uses the
			// font selected in this same record.
			if ((flags & 0x8) != 0) delta.m00 = delta.m11 = (reader.readUnsignedShort() << 16) / font.unitsPerEm; // font size  
			int n = reader.readUnsignedByte();
			reader.resetBits();
			int i = 0;
			// In debug mode the loop body runs once even when n is 0.
			if (ScriptObject.debugFlag || i < n) do {
				int glyph = reader.readBits(glyphBits);
				if (font != null) {
					commands = font.glyphShape(glyph, this);
					resetState(frame, Bounds.multiply(delta, bounds));
					executeCommands();
				}
				// The advance is applied even when no font is set, so the positions of later
				// glyphs stay correct.
				delta.tx += reader.readSignedBits(advanceBits); // advance
				i++;
			} while (i < n);
		}
	}
	
}
