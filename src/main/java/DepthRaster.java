import java.util.Arrays;

/**
 * The render target of the 3D view. Colours are premultiplied by their coverage, with a 7-bit
 * alpha in bits 24-30: 0 is empty, 0x7F fully covered; bit 31 stays clear. Coverage bitmaps keep
 * one bit per pixel in 32-bit words.
 */
class DepthRaster {
    int width;
    int height;
    int[] pixels;
    /** Larger is nearer; 0 is infinitely far. */
    int[] depth;
    /** Pixels where edge anti-aliasing is allowed. */
    int[] clipMask;
    /** Pixels written by a fully covering fragment. */
    int[] written;
    /** Two depths per pixel: the open interval in which edge anti-aliasing applies. */
    int[] clipDepths;

    DepthRaster(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
        this.depth = new int[width * height];
        // One bit per pixel, rounded up to whole words: 100 pixels take 4 words.
        this.clipMask = new int[width * height + 31 >> 5];
        this.written = new int[width * height + 31 >> 5];
        this.clipDepths = new int[width * height * 2];
    }

    /**
     * Empties the target: transparent, far, no anti-aliasing, nothing written.
     */
    void clear() {
        Arrays.fill(this.pixels, 0);
        Arrays.fill(this.depth, 0);
        Arrays.fill(this.clipMask, 0);
        Arrays.fill(this.written, 0);
        Arrays.fill(this.clipDepths, 0);
    }

    /**
     * Lays a partly covering fragment over the pixel. argb is already scaled by the coverage, and
     * scale is the coverage times 256; depth and the written bits stay as they are.
     */
    void writePixel(int pos, int depth, int scale, int argb, int mask, Raster raster) {
        int old = this.pixels[pos];
        // The share of the old colour left uncovered.
        int keep = 256 - scale;
        int red = (argb >> 16 & 255) + ((old >> 16 & 255) * keep >> 8);
        int green = (argb >> 8 & 255) + ((old >> 8 & 255) * keep >> 8);
        int blue = (argb & 255) + ((old & 255) * keep >> 8);
        int alpha = old >>> 24 & 127;
        // Alpha moves toward 127 by the coverage. Example: old 0 at scale 128 becomes 63.
        alpha += (127 - alpha) * scale >> 8;
        // Rounding can push a sum past 255, so each channel is clamped.
        if (red > 255) {
            red = 255;
        }

        if (green > 255) {
            green = 255;
        }

        if (blue > 255) {
            blue = 255;
        }

        this.pixels[pos] = alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * src over dst, where src has a 7-bit alpha and colours premultiplied by it. The alpha of the
     * result is left 0.
     */
    static int blend(int dst, int src) {
        // An opaque src (127) gives keep 0 and hides dst entirely.
        int keep = 127 - (src >>> 24 & 127);
        int red = (src >> 16 & 255) + (dst >> 16 & 255) * keep / 127;
        int green = (src >> 8 & 255) + (dst >> 8 & 255) * keep / 127;
        int blue = (src & 255) + (dst & 255) * keep / 127;
        if (red > 255) {
            red = 255;
        }

        if (green > 255) {
            green = 255;
        }

        if (blue > 255) {
            blue = 255;
        }

        return red << 16 | green << 8 | blue;
    }
}
