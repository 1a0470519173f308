/*
 * Maps a pixel position through imageTransform into 16.16 fixed-point source coordinates and reads
 * the image there, either blending a 2x2 block of neighbours (smooth) or taking the nearest texel,
 * then passes the colour through colorTransform when one is set. getColor returns one sample,
 * while fillRow walks a whole row by adding stepX and stepY per output pixel. If hasAlpha is set,
 * fillRow composites over what dst already holds; otherwise it overwrites dst. Both methods change
 * the caller's Point in place.
 */
import java.awt.Point;

/**
 * Samples the bitmap with 16.16 fixed-point coordinates, either bilinearly blending four
 * neighbours (when smooth) or taking the nearest pixel.
 */
public class BilinearSampler extends GradientPaint {

	/**
	 * Returns one sampled ARGB colour; the passed Point is shifted and transformed in place, so
	 * callers must not reuse it as the original position.
	 */
	@Override
	int getColor(Point point) {
		int result = 0;
		point.x <<= 16;
		point.y <<= 16;
		imageTransform.transform(point);
		// Adding 16384 (a quarter of one unit in 16.16) before truncating rounds with a bias: an x
		// of 3.8 units gives 3.8 + 0.25 = 4.05, so ix is 4.
		int ix = (point.x + 16384) >> 16;
		int iy = (point.y + 16384) >> 16;
		int off = 1;
		int voff = image.width;
		int width = image.width;
		if (ix < 0) {
			ix = 0;
		}
		// In the last column the right neighbour offset becomes 0, so c01 and c11 repeat the same
		// column instead of reading into the next row.
		if (ix >= image.width - 1) {
			ix = image.width - 1;
			off = 0;
		}
		if (iy < 0) {
			iy = 0;
		}
		// In the last row the down offset becomes 0, so c10 and c11 come from the same row and the
		// index stays inside the array.
		if (iy >= image.height - 1) {
			iy = image.height - 1;
			voff = 0;
		}
		if (smooth) {
			int[] pixels = image.pixels;
			int c00 = pixels[iy * width + ix];
			int c01 = pixels[iy * width + ix + off];
			int c10 = pixels[iy * width + ix + voff];
			int c11 = pixels[iy * width + ix + voff + off];
			// dx and dy are the 8-bit fractions (0..255) of the biased coordinates and act as
			// blend positions between the two columns and the two rows.
			int dy = (point.y + 16384) >> 8 & 255;
			int dx = (point.x + 16384) >> 8 & 255;
			// Each weight is the product of two complements shifted down by 8; with dx = dy = 128
			// the weights are 63, 63, 63 and 64 (sum 253), and with dx = dy = 0 only w00 = 254
			// remains.
			int w00 = 255 - dx;
			int w01 = 255 - dy;
			w00 = w00 * w01 >> 8;
			w01 = dx * w01 >> 8;
			int w10 = 255 - dx;
			w10 = w10 * dy >> 8;
			int w11 = dx * dy >> 8;
			// Alpha is blended with all four weights before transparent neighbours lose their
			// weight, so coverage still fades smoothly at edges. The & 0xFF00 keeps the 8-bit
			// result in the second byte, and a << 16 later moves it into the top byte.
			int a = ((c00 >> 24 & 255) * w00 + (c01 >> 24 & 255) * w01 + (c10 >> 24 & 255) * w10 + (c11 >> 24 & 255) * w11) & 65280;
			// A fully transparent neighbour gets no colour weight, so its RGB (often black) cannot
			// darken the blended colour.
			if ((c00 >> 24 & 255) == 0) {
				w00 = 0;
			}
			if ((c01 >> 24 & 255) == 0) {
				w01 = 0;
			}
			if ((c10 >> 24 & 255) == 0) {
				w10 = 0;
			}
			if ((c11 >> 24 & 255) == 0) {
				w11 = 0;
			}
			int wt = w00 + w01 + w10 + w11;
			do {
				if (wt == 0) {
					result = 0;
					if (!ScriptObject.debugFlag) {
						break;
					}
				}
				// A sum above 253 means nearly no weight was removed, so each channel sum is just
				// divided by 256 by masking the high byte.
				if (wt > 253) {
					result = ((c00 & 255) * w00 + (c01 & 255) * w01 + (c10 & 255) * w10 + (c11 & 255) * w11 & 65280) >> 8;
					result += ((c00 >> 8 & 255) * w00 + (c01 >> 8 & 255) * w01 + (c10 >> 8 & 255) * w10 + (c11 >> 8 & 255) * w11) & 65280;
					result += ((c00 >> 16 & 255) * w00 + (c01 >> 16 & 255) * w01 + (c10 >> 16 & 255) * w10 + (c11 >> 16 & 255) * w11 & 65280) << 8;
					result += a << 16;
					if (!ScriptObject.debugFlag) {
						break;
					}
				}
				// Otherwise the remaining weights are rescaled to 65536 in total; if only c00
				// counts with weight 63, t = 1040 and a red of 200 gives 200 * 63 * 1040 >> 16 =
				// 199.
				int t = 65536 / wt;
				result = ((c00 & 255) * w00 + (c01 & 255) * w01 + (c10 & 255) * w10 + (c11 & 255) * w11) * t & 16711680;
				result = (result >> 16) + ((((c00 >> 8 & 255) * w00 + (c01 >> 8 & 255) * w01 + (c10 >> 8 & 255) * w10 + (c11 >> 8 & 255) * w11) * t & 16711680) >> 8);
				result += ((c00 >> 16 & 255) * w00 + (c01 >> 16 & 255) * w01 + (c10 >> 16 & 255) * w10 + (c11 >> 16 & 255) * w11) * t & 16711680;
				result += a << 16;
				if (ScriptObject.debugFlag) {
					result = image.pixels[ix + iy * width];
				}
			} while (false);
		} else {
			// Without smoothing the clamped rounded position is read directly.
			result = image.pixels[ix + iy * width];
		}
		if (colorTransform != null) {
			result = colorTransform.tint(result);
		}
		return result;
	}

	/**
	 * Fills w pixels of dst from index x, starting at point and advancing the source position by
	 * stepX and stepY after each pixel.
	 */
	@Override
	void fillRow(int[] dst, int x, int w, Point point) {
		point.x <<= 16;
		point.y <<= 16;
		imageTransform.transform(point);
		// The rounding bias is added once here, so every later >> 16 of fixedX and fixedY already
		// gives the rounded index.
		int fixedX = point.x + 16384;
		int fixedY = point.y + 16384;
		int signedDx = stepX;
		int signedDy = stepY;
		int cwidth = image.width;
		int cheight = image.height;
		int[] srcRef = image.pixels;
		// With alpha, each sample is composited over the existing dst pixel instead of replacing
		// it.
		if (hasAlpha) {
			if (smooth) {
				int i = 0;
				// while the flag is set, the first pixel is drawn before the bound check
				boolean skipCheck = ScriptObject.debugFlag;
				while (true) {
					if (skipCheck) {
						skipCheck = false;
					} else if (i >= w) {
						return;
					}
					int xi0 = fixedX >> 16;
					int yi0 = fixedY >> 16;
					int off = 1;
					int voff = cwidth;
					if (xi0 < 0) {
						xi0 = 0;
					}
					if (xi0 >= cwidth - 1) {
						xi0 = cwidth - 1;
						off = 0;
					}
					if (yi0 < 0) {
						yi0 = 0;
					}
					if (yi0 >= cheight - 1) {
						yi0 = cheight - 1;
						voff = 0;
					}
					int c00 = srcRef[yi0 * cwidth + xi0];
					int c01 = srcRef[yi0 * cwidth + xi0 + off];
					int c10 = srcRef[yi0 * cwidth + xi0 + voff];
					int c11 = srcRef[yi0 * cwidth + xi0 + voff + off];
					int dy = fixedY >> 8 & 255;
					int dx = fixedX >> 8 & 255;
					int w00 = 255 - dx;
					int w01 = 255 - dy;
					w00 = w00 * w01 >> 8;
					w01 = dx * w01 >> 8;
					int w10 = 255 - dx;
					w10 = w10 * dy >> 8;
					int w11 = dx * dy >> 8;
					int a = (c00 >> 24 & 255) * w00 + (c01 >> 24 & 255)
							* w01 + (c10 >> 24 & 255) * w10
							+ (c11 >> 24 & 255) * w11 & 65280;
					if ((c00 >> 24 & 255) == 0) {
						w00 = 0;
					}
					if ((c01 >> 24 & 255) == 0) {
						w01 = 0;
					}
					if ((c10 >> 24 & 255) == 0) {
						w10 = 0;
					}
					if ((c11 >> 24 & 255) == 0) {
						w11 = 0;
					}
					int wt = w00 + w01 + w10 + w11;
					int c;
					do {
						if (wt == 0) {
							c = 0;
							if (!ScriptObject.debugFlag) {
								break;
							}
						}
						if (wt > 253) {
							c = ((c00 & 255) * w00 + (c01 & 255) * w01 + (c10 & 255)
									* w10 + (c11 & 255) * w11 & 65280) >> 8;
							c += ((c00 >> 8 & 255) * w00 + (c01 >> 8 & 255) * w01
									+ (c10 >> 8 & 255) * w10 + (c11 >> 8 & 255)
									* w11) & 65280;
							c += ((c00 >> 16 & 255) * w00 + (c01 >> 16 & 255)
									* w01 + (c10 >> 16 & 255) * w10
									+ (c11 >> 16 & 255) * w11 & 65280) << 8;
							c += a << 16;
							if (!ScriptObject.debugFlag) {
								break;
							}
						}
						int t = 65536 / wt;
						c = ((((c00 & 255) * w00 + (c01 & 255) * w01 + (c10 & 255)
								* w10 + (c11 & 255) * w11) * t & 16711680) >> 16)
								+ (((((c00 >> 8 & 255) * w00 + (c01 >> 8 & 255)
										* w01 + (c10 >> 8 & 255) * w10 + (c11 >> 8 & 255)
										* w11) * t) & 16711680) >> 8);
						c += ((c00 >> 16 & 255) * w00 + (c01 >> 16 & 255) * w01
								+ (c10 >> 16 & 255) * w10 + (c11 >> 16 & 255)
								* w11) * t & 16711680;
						c += a << 16;
					} while (false);
					if (colorTransform != null) {
						c = colorTransform.tint(c);
					}
					// Raising any non-zero alpha by one maps 1..255 onto 2..256, so an alpha of
					// 255 becomes 256, inverseAlpha becomes 0 and the source pixel replaces dst
					// exactly.
					int alpha = c >>> 24;
					if (alpha > 0) {
						alpha++;
					}
					int inverseAlpha = 256 - alpha;
					int dstPixel = dst[x];
					// Green (0xFF00) and red plus blue (0xFF00FF) are blended in two parallel
					// products whose channels do not overlap, and the result is forced fully
					// opaque.
					dst[x++] = (c & 65280) * alpha + (dstPixel & 65280) * inverseAlpha >> 8
							& 65280
							| (c & 16711935) * alpha + (dstPixel & 16711935) * inverseAlpha
							>> 8 & 16711935 | 0xff000000;
					fixedX += signedDx;
					fixedY += signedDy;
					i++;
				}
			}
			// This loop reads the nearest texel and blends it over dst in the same way as the
			// smooth loop above.
			int i = 0;
			boolean skipCheck = ScriptObject.debugFlag;
			while (true) {
				if (skipCheck) {
					skipCheck = false;
				} else if (i >= w) {
					return;
				}
				int xi = fixedX >> 16;
				int yi = fixedY >> 16;
				do {
					if (xi < 0) {
						xi = 0;
						if (!ScriptObject.debugFlag) {
							break;
						}
					}
					// The nearest index is clamped to the last column or row, so positions outside
					// the image repeat the edge pixels.
					if (xi >= cwidth) {
						xi = cwidth - 1;
					}
				} while (false);
				do {
					if (yi < 0) {
						yi = 0;
						if (!ScriptObject.debugFlag) {
							break;
						}
					}
					if (yi >= cheight) {
						yi = cheight - 1;
					}
				} while (false);
				int c = srcRef[xi + yi * cwidth];
				if (colorTransform != null) {
					c = colorTransform.tint(c);
				}
				int alpha = c >>> 24;
				if (alpha > 0) {
					alpha++;
				}
				int inverseAlpha = 256 - alpha;
				int dstPixel = dst[x];
				dst[x++] = (c & 65280) * alpha + (dstPixel & 65280) * inverseAlpha >> 8 & 65280
						| (c & 16711935) * alpha + (dstPixel & 16711935) * inverseAlpha >> 8
						& 16711935 | 0xff000000;
				fixedX += signedDx;
				fixedY += signedDy;
				i++;
			}
		}
		// Without alpha the smooth sample, tinted if needed, replaces dst unchanged, including its
		// own alpha byte.
		if (smooth) {
			int i = 0;
			boolean skipCheck = ScriptObject.debugFlag;
			while (true) {
				if (skipCheck) {
					skipCheck = false;
				} else if (i >= w) {
					return;
				}
				int xi0 = fixedX >> 16;
				int yi0 = fixedY >> 16;
				int off = 1;
				int voff = cwidth;
				if (xi0 < 0) {
					xi0 = 0;
				}
				if (xi0 >= cwidth - 1) {
					xi0 = cwidth - 1;
					off = 0;
				}
				if (yi0 < 0) {
					yi0 = 0;
				}
				if (yi0 >= cheight - 1) {
					yi0 = cheight - 1;
					voff = 0;
				}
				int c00 = srcRef[yi0 * cwidth + xi0];
				int c01 = srcRef[yi0 * cwidth + xi0 + off];
				int c10 = srcRef[yi0 * cwidth + xi0 + voff];
				int c11 = srcRef[yi0 * cwidth + xi0 + voff + off];
				int dy = fixedY >> 8 & 255;
				int dx = fixedX >> 8 & 255;
				int w00 = 255 - dx;
				int w01 = 255 - dy;
				w00 = w00 * w01 >> 8;
				w01 = dx * w01 >> 8;
				int w10 = 255 - dx;
				w10 = w10 * dy >> 8;
				int w11 = dx * dy >> 8;
				int a = (c00 >> 24 & 255) * w00 + (c01 >> 24 & 255) * w01
						+ (c10 >> 24 & 255) * w10 + (c11 >> 24 & 255) * w11
						& 65280;
				if ((c00 >> 24 & 255) == 0) {
					w00 = 0;
				}
				if ((c01 >> 24 & 255) == 0) {
					w01 = 0;
				}
				if ((c10 >> 24 & 255) == 0) {
					w10 = 0;
				}
				if ((c11 >> 24 & 255) == 0) {
					w11 = 0;
				}
				int wt = w00 + w01 + w10 + w11;
				int c;
				do {
					if (wt == 0) {
						c = 0;
						if (!ScriptObject.debugFlag) {
							break;
						}
					}
					if (wt > 253) {
						c = ((c00 & 255) * w00 + (c01 & 255) * w01 + (c10 & 255)
								* w10 + (c11 & 255) * w11 & 65280) >> 8;
						c += ((c00 >> 8 & 255) * w00 + (c01 >> 8 & 255) * w01
								+ (c10 >> 8 & 255) * w10 + (c11 >> 8 & 255)
								* w11) & 65280;
						c += ((c00 >> 16 & 255) * w00 + (c01 >> 16 & 255) * w01
								+ (c10 >> 16 & 255) * w10 + (c11 >> 16 & 255)
								* w11 & 65280) << 8;
						c += a << 16;
						if (!ScriptObject.debugFlag) {
							break;
						}
					}
					int t = 65536 / wt;
					c = ((((c00 & 255) * w00 + (c01 & 255) * w01 + (c10 & 255)
							* w10 + (c11 & 255) * w11) * t & 16711680) >> 16)
							+ (((((c00 >> 8 & 255) * w00 + (c01 >> 8 & 255)
									* w01 + (c10 >> 8 & 255) * w10 + (c11 >> 8 & 255)
									* w11) * t) & 16711680) >> 8);
					c += ((c00 >> 16 & 255) * w00 + (c01 >> 16 & 255) * w01
							+ (c10 >> 16 & 255) * w10 + (c11 >> 16 & 255) * w11)
							* t & 16711680;
					c += a << 16;
				} while (false);
				if (colorTransform != null) {
					c = colorTransform.tint(c);
				}
				dst[x++] = c;
				fixedX += signedDx;
				fixedY += signedDy;
				i++;
			}
		}
		int xi0 = fixedX >> 16;
		int yi0 = fixedY >> 16;
		// A row of more than 32 pixels that lies fully inside one source row is copied in one
		// block from the starting texel; this copy takes neither the step values nor
		// colorTransform into account.
		if (directCopy && w > 32 && xi0 >= 0 && xi0 + w < cwidth && yi0 >= 0
				&& yi0 < cheight) {
			System.arraycopy(srcRef, xi0 + yi0 * cwidth, dst, x, w);
			if (!ScriptObject.debugFlag) {
				return;
			}
		}
		// The general nearest path, which clamps each position and overwrites dst pixel by pixel.
		int i = 0;
		boolean skipCheck = ScriptObject.debugFlag;
		while (true) {
			if (skipCheck) {
				skipCheck = false;
			} else if (i >= w) {
				return;
			}
			int xi = fixedX >> 16;
			int yi = fixedY >> 16;
			do {
				if (xi < 0) {
					xi = 0;
					if (!ScriptObject.debugFlag) {
						break;
					}
				}
				if (xi >= cwidth) {
					xi = cwidth - 1;
				}
			} while (false);
			do {
				if (yi < 0) {
					yi = 0;
					if (!ScriptObject.debugFlag) {
						break;
					}
				}
				if (yi >= cheight) {
					yi = cheight - 1;
				}
			} while (false);
			int c = srcRef[xi + yi * cwidth];
			if (colorTransform != null) {
				c = colorTransform.tint(c);
			}
			dst[x++] = c;
			fixedX += signedDx;
			fixedY += signedDy;
			i++;
		}
	}
}
