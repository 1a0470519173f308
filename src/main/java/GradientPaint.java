import java.awt.Point;

// a compound gradient paint.  Child paints are blended over this paint per sample, split up by coverage masks.
class GradientPaint {

	// values
	int color = 0xFFFF0000;
	int index;
	int count;
	int startX, startY;

	// list pointers
	GradientPaint parent;
	GradientPaint next; 
	GradientPaint child;

	boolean locked = false;
	boolean visible = false;

	int width, height;
	int mask;
	int opacity;
	int pivot;

	// storage
	int[] weights;
	boolean hasAlpha = false;
	boolean enabled = true;
	ChainLink owner;
	public ChainLink listener;
	GradientPaint children[];
	int depth;
	int[] xs;
	int[] masks;
	int[] offsets;
	int activeCount;
	Bounds transform;
	int[] ramp;
	ColorTransform paint;
	Bounds imageTransform;
	MipmapImage image;
	boolean prepared = false;
	int offsetX;
	int offsetY;
	boolean clipped = false;
	// bitmap paints: dirty asks for bilinear filtering, selected lets a row be copied straight
	boolean dirty = false;
	boolean selected = false;
	Point lastPoint = new Point(0, 0);
	
	// plain constructor
	GradientPaint(){
		parent = null;
		pivot = 0;
		weights = new int[4];
		xs = new int[16];
		masks = new int[16];
		offsets = new int[16];
	}
	
	// solid color constructor
	GradientPaint(int paintValue){
		this();
		setColor(paintValue);
	}
	
	// other definitions
	void buildRamp(int numStops, int[] stops, int[] offsets, Bounds matrix, Bounds parentMatrix){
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
		int last_offset = 0, offset = offsets[0];
		int last_color = stops[0], color = stops[0];
		if ((color >>> 24) != 0xFF) hasAlpha = true;
		for (int slot = 1, x = 0; x <= 0x100; x++) {
			// Crossing a stop moves the old stop into last_offset and last_color; stops sharing a
			// ratio are all crossed at once. Once the stops run out, the final color is held flat
			// up to 0x100.
			while (x > offset) {
				last_offset = offset; last_color = color;
				if (slot < numStops) {
					offset = offsets[slot];
					color = stops[slot];
					if ((color >>> 24) != 0xFF) hasAlpha = true;
					slot++;
				}
				else offset = 0x100;
			}
			int dy = offset - x;
			int dx = x - last_offset;
			// ratio is the distance between the two stops around x. It is zero only when they
			// share an offset, and then the earlier color is used so the division below is never
			// by zero.
			int ratio = dx + dy;
			if (ratio > 0) {
				// Each channel is a linear mix weighted by distance. With stops at 0 and 0x100, x
				// = 64 takes 192/256 of the first color and 64/256 of the second.
				int alpha = ((last_color >> 24) & 0xFF) * dy + ((color >> 24) & 0xFF) * dx;
				alpha /= ratio;
				int red = ((last_color >> 16) & 0xFF) * dy + ((color >> 16) & 0xFF) * dx;
				red /= ratio;
				int green = ((last_color >> 8) & 0xFF) * dy + ((color >> 8) & 0xFF) * dx;
				green /= ratio;
				int blue = (last_color & 0xFF) * dy + (color & 0xFF) * dx;
				blue /= ratio;
				ramp[x] = (alpha<<24)|(red<<16)|(green<<8)|blue;
			}
			else ramp[x] = last_color;
		}
	}

	void setColor(int paintValue){
		this.index = 0;
		this.color = paintValue;
		// Only a fully opaque top byte lets fillRow store the color directly without blending.
		this.hasAlpha = (this.color & 0xFF000000) == 0xFF000000 ? false : true;
	}
	
	// blend this paint and its children for each sample and add the weighted colors to the sums
	int blendInto(int[] accumulator, int[] weights, int numSamples, int blend, Point point) {
		int px = point.x;
		int py = point.y;
		for (int sample = 0; sample < numSamples; sample++) {
			point.x = px; point.y = py;
			xs[0] = getColor(point);
			masks[0] = mask;
			offsets[0] = height;
			activeCount = 1;
			// Children are applied from the last one down to the first, each over the colors built
			// up so far.
			for (int i = depth - 1; i >= 0; i--) {
				int msk = children[i].mask;
				int q = activeCount;
				// entries split off during this pass are visited too
				for (int child = 0; child < q; q = activeCount, child++) {
					int mask = masks[child];
					int dy = mask & msk;
					// The entry's mask is split into the bits this child covers (dy) and the bits
					// it leaves uncovered (dx). If both are nonzero, the entry is duplicated and
					// each copy keeps one part.
					int dx = mask & (msk ^ 0xFFFF);
					if (dy != 0) {
						if (dx != 0) {
							xs[activeCount] = xs[child];
							masks[activeCount] = dx;
							masks[child] = dy;
							int n = TileLayer.popCount16[dy];
							// popCount16 gives the share of the covered part. The uncovered
							// copy keeps the rest, so the two shares still add up to the old
							// share.
							offsets[activeCount] = offsets[child] - n;
							offsets[child] = n;
							activeCount++;
						}
						point.x = px; point.y = py;
						int ls = children[i].getColor(point);
						int ds = xs[child];
						int alpha = ls >>> 24;
						// Raising any nonzero alpha by one maps 255 to 256, so a fully opaque
						// child fully replaces the color underneath.
						if (alpha > 0) alpha++;
						int alpha1 = 256 - alpha;
						// Green and the red+blue pair are blended in two separate masked groups so
						// that each product fits in an int. The result is always opaque.
						xs[child] = ((ls & 0xFF00) * alpha + (ds & 0xFF00) * alpha1) >> 8 & 0xFF00 | ((ls & 0xFF00FF) * alpha + (ds & 0xFF00FF) * alpha1) >> 8 & 0xFF00FF | 0xFF000000;
					}
				}
			}
			for (int pixelIndex = 0; pixelIndex < activeCount; pixelIndex++) {
				int pixel = xs[pixelIndex];
				int offset = offsets[pixelIndex];
				int red = offset * (pixel >> 16 & 0xFF);
				int green = offset * (pixel >> 8 & 0xFF);
				int blue = offset * (pixel >> 0 & 0xFF);
				int represented = accumulator[sample];
				int numRepresented = weights[sample] + red;
				// blue is added to the low 16 bits and green to the high 16 bits of accumulator.
				// red is summed separately in weights.
				accumulator[sample] = (represented & 0xFFFF) + blue + ((represented >> 16) + green << 16);
				weights[sample] = numRepresented;
			}
			px++;
		}
		// The caller's running blend total is raised by this paint's height.
		return blend + height;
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
