import java.awt.Point;

// a compound gradient paint.  Child paints are blended over this paint per sample, split up by coverage masks.
class GradientPaint {

	// values
	int color = 0xFFFF0000;
	int kind;
	int generation;
	int startX, zOrder;

	// list pointers
	GradientPaint behind;
	GradientPaint inFront; 
	GradientPaint child;

	boolean locked = false;
	boolean visible = false;

	int coverage, sampleCount;
	int mask;
	int carriedCoverage;
	int countdown;

	// storage
	int[] laneCarry;
	boolean hasAlpha = false;
	boolean enabled = true;
	ChainLink owner;
	public ChainLink listener;
	GradientPaint children[];
	int childCount;
	int[] colors;
	int[] masks;
	int[] shares;
	int activeCount;
	Bounds transform;
	int[] ramp;
	ColorTransform colorTransform;
	Bounds imageTransform;
	MipmapImage image;
	boolean prepared = false;
	int stepX;
	int stepY;
	boolean clipped = false;
	// bitmap paints: smooth asks for bilinear filtering, directCopy lets a row be copied straight
	boolean smooth = false;
	boolean directCopy = false;
	Point lastPoint = new Point(0, 0);
	
	// plain constructor
	GradientPaint(){
		behind = null;
		countdown = 0;
		laneCarry = new int[4];
		colors = new int[16];
		masks = new int[16];
		shares = new int[16];
	}
	
	// solid color constructor
	GradientPaint(int paintValue){
		this();
		setColor(paintValue);
	}
	
	// other definitions
	void buildRamp(int numStops, int[] stopColors, int[] stopRatios, Bounds matrix, Bounds parentMatrix){
		// build the interpolated mapping of color values.
		Bounds scaled = new Bounds(parentMatrix);  
		// Dividing every matrix term by 4 scales the parent transform down to a quarter, so the
		// matrix built below maps into a space four times finer.
		scaled.m00 /= 4; scaled.m11 /= 4; scaled.m10 /= 4; scaled.m01 /= 4; scaled.tx /= 4; scaled.ty /= 4;
		matrix = new Bounds(matrix);
		// Translations are shifted left by 8 so they match the 8-bit fractional scale of the other
		// terms before the product is inverted.
		scaled.tx <<= 8; scaled.ty <<= 8; matrix.tx <<= 8; matrix.ty <<= 8;
		this.transform = Bounds.multiply(matrix, scaled).invert(); 
		// The ramp holds 257 entries so both end positions 0 and 0x100 get a color.
		ramp = new int[257];
		int lastOffset = 0, offset = stopRatios[0];
		int lastColor = stopColors[0], color = stopColors[0];
		if ((color >>> 24) != 0xFF) hasAlpha = true;
		for (int slot = 1, x = 0; x <= 0x100; x++) {
			// Crossing a stop moves the old stop into lastOffset and lastColor; stops sharing a
			// ratio are all crossed at once. Once the stops run out, the final color is held flat
			// up to 0x100.
			while (x > offset) {
				lastOffset = offset; lastColor = color;
				if (slot < numStops) {
					offset = stopRatios[slot];
					color = stopColors[slot];
					if ((color >>> 24) != 0xFF) hasAlpha = true;
					slot++;
				}
				else offset = 0x100;
			}
			int dy = offset - x;
			int dx = x - lastOffset;
			// span is the distance between the two stops around x. It is zero only when they
			// share an offset, and then the earlier color is used so the division below is never
			// by zero.
			int span = dx + dy;
			if (span > 0) {
				// Each channel is a linear mix weighted by distance. With stops at 0 and 0x100, x
				// = 64 takes 192/256 of the first color and 64/256 of the second.
				int alpha = ((lastColor >> 24) & 0xFF) * dy + ((color >> 24) & 0xFF) * dx;
				alpha /= span;
				int red = ((lastColor >> 16) & 0xFF) * dy + ((color >> 16) & 0xFF) * dx;
				red /= span;
				int green = ((lastColor >> 8) & 0xFF) * dy + ((color >> 8) & 0xFF) * dx;
				green /= span;
				int blue = (lastColor & 0xFF) * dy + (color & 0xFF) * dx;
				blue /= span;
				ramp[x] = (alpha<<24)|(red<<16)|(green<<8)|blue;
			}
			else ramp[x] = lastColor;
		}
	}

	void setColor(int paintValue){
		this.kind = 0;
		this.color = paintValue;
		// Only a fully opaque top byte lets fillRow store the color directly without blending.
		this.hasAlpha = (this.color & 0xFF000000) == 0xFF000000 ? false : true;
	}
	
	// blend this paint and its children for each sample and add the weighted colors to the sums
	int blendInto(int[] greenBlueSums, int[] redSums, int numSamples, int blend, Point point) {
		int px = point.x;
		int py = point.y;
		for (int sample = 0; sample < numSamples; sample++) {
			point.x = px; point.y = py;
			colors[0] = getColor(point);
			masks[0] = mask;
			shares[0] = sampleCount;
			activeCount = 1;
			// Children are applied from the last one down to the first, each over the colors built
			// up so far.
			for (int i = childCount - 1; i >= 0; i--) {
				int childMask = children[i].mask;
				int q = activeCount;
				// entries split off during this pass are visited too
				for (int entry = 0; entry < q; q = activeCount, entry++) {
					int entryMask = masks[entry];
					int covered = entryMask & childMask;
					// The entry's mask is split into the bits this child covers and the bits it
					// leaves uncovered. If both are nonzero, the entry is duplicated and
					// each copy keeps one part.
					int uncovered = entryMask & (childMask ^ 0xFFFF);
					if (covered != 0) {
						if (uncovered != 0) {
							colors[activeCount] = colors[entry];
							masks[activeCount] = uncovered;
							masks[entry] = covered;
							int n = TileLayer.popCount16[covered];
							// popCount16 gives the share of the covered part. The uncovered
							// copy keeps the rest, so the two shares still add up to the old
							// share.
							shares[activeCount] = shares[entry] - n;
							shares[entry] = n;
							activeCount++;
						}
						point.x = px; point.y = py;
						int childColor = children[i].getColor(point);
						int baseColor = colors[entry];
						int alpha = childColor >>> 24;
						// Raising any nonzero alpha by one maps 255 to 256, so a fully opaque
						// child fully replaces the color underneath.
						if (alpha > 0) alpha++;
						int alpha1 = 256 - alpha;
						// Green and the red+blue pair are blended in two separate masked groups so
						// that each product fits in an int. The result is always opaque.
						colors[entry] = ((childColor & 0xFF00) * alpha + (baseColor & 0xFF00) * alpha1) >> 8 & 0xFF00 | ((childColor & 0xFF00FF) * alpha + (baseColor & 0xFF00FF) * alpha1) >> 8 & 0xFF00FF | 0xFF000000;
					}
				}
			}
			for (int pixelIndex = 0; pixelIndex < activeCount; pixelIndex++) {
				int pixel = colors[pixelIndex];
				int share = shares[pixelIndex];
				int red = share * (pixel >> 16 & 0xFF);
				int green = share * (pixel >> 8 & 0xFF);
				int blue = share * (pixel >> 0 & 0xFF);
				int greenBlue = greenBlueSums[sample];
				int redSum = redSums[sample] + red;
				// blue is added to the low 16 bits and green to the high 16 bits of greenBlueSums.
				// red is summed separately in redSums.
				greenBlueSums[sample] = (greenBlue & 0xFFFF) + blue + ((greenBlue >> 16) + green << 16);
				redSums[sample] = redSum;
			}
			px++;
		}
		// The caller's running blend total is raised by this paint's sampleCount.
		return blend + sampleCount;
	}
	
	// fill a row
	void fillRow(int[] dst, int off, int len, Point point) {
		if (hasAlpha) {
			int alpha = color >>> 24;
			if (alpha > 0) alpha++;
			int alpha1 = 256 - alpha;
			for (int q = len; q > 0; q--) {
				int dstPixel = dst[off];
				dst[off++] = (  ((color & 0xFF00) * alpha + (dstPixel & 0xFF00) * alpha1) >> 8 & 0xFF00| ((color & 0xFF00FF) * alpha + (dstPixel & 0xFF00FF) * alpha1) >> 8 & 0xFF00FF | 0xFF000000);
			}
		}
		else for (int q = len; q > 0; q--) dst[off++] = color;
	}

	int getColor(Point point){
		return color;
	}
}
