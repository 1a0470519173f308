/**
 * Reads little-endian integers, floats, packed bit fields, colors, rectangles, matrices, color
 * transforms and zero-terminated strings from a byte array, starting at the position given to
 * setSource. Byte readers advance position directly. Bit readers pull whole bytes into bitBuffer
 * and hand out bits from the most significant end, keeping the unread count in bitCount between
 * calls. The compound readers clear that bit state first, so each record starts on a byte
 * boundary. Within a record, a 4- or 5-bit width field sets the size of the signed fields after
 * it, and version picks how readString decodes text.
 */
class ByteStream {
	byte[] data;
	int position;
	int spare;
	int bitBuffer;
	int bitCount;
	int version;

	final void setSource(byte[] data, int position) {
		this.data = data;
		this.position = position;
	}

	final void resetBits() {
		this.bitCount = 0;
		this.bitBuffer = 0;
	}

	/**
	 * Drains the buffered bits, then loads bytes until enough remain. Example: bitCount 3,
	 * bitBuffer 0b101, count 5 gives shift 2, so result is 0b10100. The next byte 0xC0 fills the
	 * buffer and gives shift -6, so 0xC0 >>> 6 = 3 is added for 0b10111 = 23, and 6 bits stay
	 * buffered.
	 */
	final int readBits(int count) {
		int result = 0;
		int shift;

		while ((shift = count - this.bitCount) > 0) {
			result |= this.bitBuffer << shift;
			count -= this.bitCount;
			this.bitBuffer = this.data[this.position++] & 255;
			this.bitCount = 8;
			if (ScriptObject.debugFlag) {
				return result;
			}
		}

		result |= this.bitBuffer >>> -shift;
		this.bitCount -= count;
		// Masks off the bits just consumed so the next call cannot return them again; when
		// bitCount reaches 0 the mask 255 >>> 8 clears the buffer.
		this.bitBuffer &= 255 >>> 8 - this.bitCount;
		return result;
	}

	final int readSignedBits(int count) {
		int value = this.readBits(count);
		// Sign-extends from bit count-1. Example: count 4 and value 0b1100 (12) becomes 12 | -16 =
		// -4.
		if ((value & 1 << count - 1) != 0) {
			value |= -1 << count;
		}

		return value;
	}

	final int readUnsignedByte() {
		return this.data[this.position++] & 255;
	}

	final int readUnsignedShort() {
		// The low byte comes first.
		int value = this.data[this.position] & 255 | (this.data[this.position + 1] & 255) << 8;
		this.position += 2;
		return value;
	}

	final int readSignedShort() {
		int value = this.readUnsignedShort();
		if ((value & 0x8000) != 0) {
			value |= -65536;
		}

		return value;
	}

	final int readInt() {
		int value = this.data[this.position] & 255 | (this.data[this.position + 1] & 255) << 8 | (this.data[this.position + 2] & 255) << 16 | (this.data[this.position + 3] & 255) << 24;
		this.position += 4;
		return value;
	}

	final long readLong() {
		long low = (long)(this.data[this.position + 4] & 255 | (this.data[this.position + 5] & 255) << 8 | (this.data[this.position + 6] & 255) << 16 | (this.data[this.position + 7] & 255) << 24);
		long high = (long)(this.data[this.position + 0] & 255 | (this.data[this.position + 1] & 255) << 8 | (this.data[this.position + 2] & 255) << 16 | (this.data[this.position + 3] & 255) << 24);
		this.position += 8;
		// The first four bytes form the upper half and the next four the lower half, each
		// little-endian. Masking low to 32 bits keeps its sign out of the upper half, and shifting
		// high by 32 drops its own sign extension.
		return (low & 0xFFFFFFFFL) + (high << 32);
	}

	final float readFloat() {
		return Float.intBitsToFloat(this.readInt());
	}

	final double readDouble() {
		return Double.longBitsToDouble(this.readLong());
	}

	void readColorTransform(ColorTransform transform) {
		this.bitCount = 0;
		this.bitBuffer = 0;
		// Bit 1 of the flags gates the four scales and bit 2 the four offsets. Both groups share
		// the one 4-bit width read next and are read in red, green, blue, alpha order.
		transform.active = this.readBits(2);
		int bits = this.readBits(4);
		if ((transform.active & 1) != 0) {
			transform.redScale = this.readSignedBits(bits);
			transform.greenScale = this.readSignedBits(bits);
			transform.blueScale = this.readSignedBits(bits);
			transform.alphaScale = this.readSignedBits(bits);
			if (ScriptObject.debugFlag) {
				transform.alphaScale = 256;
				transform.blueScale = 256;
				transform.greenScale = 256;
				transform.redScale = 256;
			}
		} else {
			// When the scales are absent they default to 256, and absent offsets default to 0
			// below.
			transform.alphaScale = 256;
			transform.blueScale = 256;
			transform.greenScale = 256;
			transform.redScale = 256;
		}

		if ((transform.active & 2) != 0) {
			transform.redOffset = this.readSignedBits(bits);
			transform.greenOffset = this.readSignedBits(bits);
			transform.blueOffset = this.readSignedBits(bits);
			transform.alphaOffset = this.readSignedBits(bits);
		} else {
			transform.alphaOffset = 0;
			transform.blueOffset = 0;
			transform.greenOffset = 0;
			transform.redOffset = 0;
		}

	}

	/**
	 * Returns packed ARGB. Kinds below 3 read three RGB bytes and force the top byte to 0xFF, so
	 * bytes 10, 20, 30 give 0xFF0A141E. Other kinds read four bytes and move the fourth into the
	 * top byte.
	 */
	final int readColor(int kind) {
		int color;
		if (kind < 3) {
			color = -16777216 | (this.data[this.position++] & 255) << 16 | (this.data[this.position++] & 255) << 8 | this.data[this.position++] & 255;
			if (!ScriptObject.debugFlag) {
				return color;
			}
		}
		color = (this.data[this.position++] & 255) << 16 | (this.data[this.position++] & 255) << 8 | this.data[this.position++] & 255 | (this.data[this.position++] & 255) << 24;
		return color;
	}

	final Rect readRect() {
		this.resetBits();
		// A single 5-bit width covers all four edges, read as xMin, xMax, yMin, yMax. Any bits
		// left in the last byte are lost, because position has already moved past it.
		int bits = this.readBits(5);
		Rect rect = new Rect();
		rect.xMin = this.readSignedBits(bits);
		rect.xMax = this.readSignedBits(bits);
		rect.yMin = this.readSignedBits(bits);
		rect.yMax = this.readSignedBits(bits);
		return rect;
	}

	final Bounds readMatrix() {
		int bits = 0;
		int debug = ScriptObject.debugFlag?1:0;
		this.bitCount = 0;
		this.bitBuffer = 0;
		Bounds matrix = new Bounds();
		// The scale pair and the rotate pair each have a presence bit and their own 5-bit width.
		// When absent, m00 and m11 default to 65536 and m10 and m01 to 0. The translation pair is
		// always present.
		if (this.readBits(1) != 0) {
			bits = this.readBits(5);
			matrix.m00 = this.readSignedBits(bits);
			matrix.m11 = this.readSignedBits(bits);
			if (debug != 0) {
				matrix.m11 = 65536;
				matrix.m00 = 65536;
			}
		} else {
			matrix.m11 = 65536;
			matrix.m00 = 65536;
		}
		if (this.readBits(1) != 0) {
			bits = this.readBits(5);
			matrix.m10 = this.readSignedBits(bits);
			matrix.m01 = this.readSignedBits(bits);
			if (debug != 0) {
				matrix.m01 = 0;
				matrix.m10 = 0;
			}
		} else {
			matrix.m01 = 0;
			matrix.m10 = 0;
		}

		bits = this.readBits(5);
		matrix.tx = this.readSignedBits(bits);
		matrix.ty = this.readSignedBits(bits);
		matrix.update();
		return matrix;
	}

	final String readString() {
		String result = "";
		// Bytes up to 127 are appended one char each. The first byte above 127 sends everything
		// from that byte to the terminator through the UTF-8 decoder, and the result returns
		// straight after. If decoding throws, the text before that byte is returned and position
		// is still past the terminator.
		if (this.version >= 6) {
			while (this.position < this.data.length) {
				byte current = this.data[this.position++];
				if (current == 0) {
					return result;
				}

				char character = (char)(current & 255);
				if (character > 127) {
					int start = this.position - 1;

					while (this.position < this.data.length && this.data[this.position++] != 0) {
						;
					}

					// leave the terminating zero out of the decoded text
					int end = this.position;
					if (this.data[end - 1] == 0) {
						end--;
					}

					try {
						result = result + new String(this.data, start, end - start, "UTF8");
					} catch (Exception ignored) {
						;
					}

					return result;
				}

				result = result + character;
			}

			return result;
		} else {
			// Older versions map each byte to the char of the same value (0 to 255) and stop at a
			// zero byte or at the end of the data.
			while (this.position < this.data.length) {
				byte current = this.data[this.position++];
				if (current == 0) {
					break;
				}

				result = result + (char)(current & 255);
			}

			return result;
		}
	}
}
