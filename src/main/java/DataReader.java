import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.InflaterInputStream;

// reads a movie file into its UrlCache: the header, then the tags of each frame.
class DataReader extends ByteStream {
	blaze3d player;
	// the movie being filled: the dictionary the definitions are added to
	UrlCache owner;
	// set by UrlCache.releaseReference to stop a load in progress
	volatile boolean cancelled;
	// end offset of the tag being read
	int end;
	// the header: stage size in twips, frames per second in 8.8, frame count
	volatile Rect frameRect;
	int frameRate;
	int frameCount;
	// stage colour set by the background tag
	int background = 0xFFFFFF;
	// the JPEG tables the images of code 6 share
	byte[] jpegTables;
	private InputStream input;
	// bytes of data read so far; a tag is parsed only once all of it is in
	private int filled;

	DataReader(blaze3d player, UrlCache owner) {
		this.player = player;
		this.owner = owner;
	}

	/**
	 * Loads the whole movie before returning; UrlCache calls it under its monitor on the loader
	 * thread. Frames become playable as they arrive, and the movie counts as loaded at the end
	 * whether or not it could be read.
	 */
	void load(URL url) {
		try {
			if (url == null) {
				throw new IOException("no such movie");
			}
			this.input = url.openStream();
			this.data = new byte[8];
			this.filled = 0;
			// A movie starts with 'F' (plain) or 'C' (zlib body) followed by "WS"; a stream
			// shorter than the 8-byte header fails here.
			if (!this.fill(8) || this.data[1] != 'W' || this.data[2] != 'S' || this.data[0] != 'F' && this.data[0] != 'C') {
				throw new IOException("not a movie: " + url);
			}
			this.version = this.data[3] & 255;
			this.position = 4;
			byte[] header = this.data;
			// The UI32 at offset 4 is the whole file length, header included, so tag offsets are
			// absolute indexes into data. The minimum of 8 keeps the header copy in bounds.
			this.data = new byte[Math.max(8, this.readInt())];
			System.arraycopy(header, 0, this.data, 0, 8);
			if (header[0] == 'C') {
				// Only the bytes after the 8-byte header are compressed. filled stays 8, so the
				// next fill inflates into data from offset 8 onwards.
				this.input = new InflaterInputStream(this.input);
			}
			// The largest rectangle is 5 + 4×31 bits (17 bytes); with the rate and count it ends
			// at byte 29.
			this.fill(30);
			Rect frame = this.readRect();
			this.frameRate = this.readUnsignedShort();
			this.frameCount = this.readUnsignedShort();
			// The chains exist before frameRect is published. frameRect is volatile and set last,
			// so a thread that sees it non-null also sees the header fields.
			this.owner.allocateChains(this.frameCount);
			this.owner.loadedCount = 0;
			this.frameRect = frame;
			// Depths are unsigned shorts, so any depth read from a place tag indexes this array.
			this.readDefinitions(this.owner, new Bitmap[65536]);
		} catch (IOException | RuntimeException e) {
			// a movie that cannot be read or is cut short ends here; the loader thread goes on
			System.err.println("blaze3d: " + e);
		} finally {
			// This runs on failure and cancellation too, so whatever waits for the load always
			// gets released.
			this.owner.markAllLoaded();
			try {
				if (this.input != null) {
					this.input.close();
				}
			} catch (IOException ignored) {
				;
			}
			this.input = null;
		}
	}

	/**
	 * Reads from the stream until data holds the first count bytes (or all of it); false when the
	 * stream ends first.
	 */
	private boolean fill(int count) {
		// Clamping to the file length makes a request past the end wait only for the bytes the
		// file has.
		count = Math.min(count, this.data.length);
		try {
			while (this.filled < count) {
				// Reads as much as the stream offers, which can go beyond count.
				int n = this.input.read(this.data, this.filled, this.data.length - this.filled);
				if (n < 0) {
					return false;
				}
				this.filled += n;
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Drops the file data; definitions that keep a reference to it still work.
	 */
	void close() {
		this.data = null;
		this.position = 0;
		this.end = 0;
	}

	/**
	 * The tag loop: reads the definitions and control tags of target until its end tag. depths
	 * holds the live placement at each depth.
	 */
	void readDefinitions(IndexedCache target, Bitmap[] depths) {
		int frame = 0;
		// Fills six bytes so that a long tag header (2 + 4) is in. The fill is clamped, so a short
		// last tag still gets read.
		while (!this.cancelled && this.position + 2 <= this.data.length && this.fill(this.position + 6)) {
			int code = this.readUnsignedShort();
			// The low 6 bits are the length and the high 10 bits the code; 63 means a UI32 length
			// follows. Example: 0x0040 is code 1 with length 0.
			int length = code & 63;
			code >>= 6;
			if (length == 63) {
				length = this.readInt();
			}
			int tagEnd = this.position + length;
			// A tag is never parsed from partial data; a stream cut inside a tag ends the loop.
			if (!this.fill(tagEnd)) {
				return;
			}
			// Set before dispatch so handlers can test position < end, as the first place tag does
			// for its colour transform.
			this.end = tagEnd;
			switch (code) {
			case 0:
				return;
			case 1:
				// Counted only after all tags of the frame are in, so a frame becomes playable
				// only once complete.
				target.loadedCount = ++frame;
				break;
			case 2:
				this.define(new ShapeRenderer(1));
				break;
			case 22:
				this.define(new ShapeRenderer(2));
				break;
			case 32:
				this.define(new ShapeRenderer(3));
				break;
			case 34:
				this.define(new ButtonDef());
				break;
			case 39:
				this.define(new IndexedCache());
				break;
			case 1000: // 3D scene (a code the format leaves free): see IndexCycle.readDefinition
				this.define(new IndexCycle());
				break;
			case 10:
			case 48:
			case 75:
				this.define(new Font(code));
				break;
			case 13:
			case 62:
				((Font)this.owner.findNode(this.readUnsignedShort())).readInfo(this);
				break;
			case 11:
				this.define(new AnimatedSprite(1));
				break;
			case 33:
				this.define(new AnimatedSprite(2));
				break;
			case 37:
				this.define(new WrappedTextView());
				break;
			case 4:
			case 26:
				this.place(target, depths, frame, code);
				break;
			case 5:
				// the character id, then the depth as in 28
				this.readUnsignedShort();
			case 28: {
				int depth = this.readUnsignedShort();
				// Removing at an empty depth does nothing.
				if (depths[depth] != null) {
					this.endPlacement(depths[depth], frame);
					depths[depth] = null;
				}
				break;
			}
			case 12:
				// The action block points into data, which is why close keeps such definitions
				// working.
				target.appendFrameAction(frame, this.code(this.position, tagEnd - this.position));
				break;
			case 59:
				this.readUnsignedShort();
				target.appendInitAction(frame, this.code(this.position, tagEnd - this.position));
				break;
			case 43:
				target.addName(frame, this.readString());
				break;
			case 56:
				for (int count = this.readUnsignedShort(); count > 0; count--) {
					Texture t = this.owner.findNode(this.readUnsignedShort());
					String name = this.readString();
					// The name is read even for an unknown id, so the loop stays aligned on the
					// next pair.
					if (t != null) {
						t.name = name;
						this.owner.putByName(name, t);
					}
				}
				break;
			case 57: {
				UrlCache source = this.player.getCache(this.readString());
				for (int count = this.readUnsignedShort(); count > 0; count--) {
					int id = this.readUnsignedShort();
					NodeReference r = new NodeReference();
					r.name = this.readString();
					r.source = source;
					this.owner.addNode(id, r);
				}
				break;
			}
			case 8:
				this.jpegTables = java.util.Arrays.copyOfRange(this.data, this.position, tagEnd);
				break;
			case 6:
			case 21:
			case 35:
				this.defineImage(code, tagEnd);
				break;
			case 9:
				// Drops the alpha byte; the stage colour is RGB only.
				this.background = this.readColor(1) & 0xFFFFFF;
				break;
			}
			// Every tag resumes at its end, whatever the handler read; unknown codes are skipped
			// this way.
			this.position = tagEnd;
			this.end = tagEnd;
		}
	}

	/**
	 * A JPEG image (code 21), one that shares the JPEG tables (6), or one with a zlib alpha channel
	 * after the JPEG data (35); the image is decoded when a fill first draws it.
	 */
	private void defineImage(int code, int tagEnd) {
		int id = this.readUnsignedShort();
		// For code 35 a UI32 gives the JPEG length, and the alpha data runs from its end to the
		// tag end.
		int length = code == 35 ? this.readInt() : tagEnd - this.position;
		int start = this.position;
		ImageLoader loader = new ImageLoader();
		MipmapImage m = new MipmapImage(loader);
		if (code == 35) {
			loader.setCompressed(this.data, start + length, tagEnd - start - length, true);
			m.transparent = true;
		}
		// the decoder rejects data that starts with an empty image (FF D9 FF D8)
		if (length >= 4 && this.data[start] == -1 && this.data[start + 1] == -39 && this.data[start + 2] == -1 && this.data[start + 3] == -40) {
			start += 4;
			length -= 4;
		}
		if (code == 6 && this.jpegTables != null && this.jpegTables.length > 4) {
			// one stream: the tables without their end marker, then the image without its start marker
			int tables = this.jpegTables.length - 2;
			// The 2-byte end marker of the tables and the 2-byte start marker of the image are
			// dropped. Example: 100 bytes of tables and 500 of image give 98 + 498 = 596 bytes.
			byte[] joined = new byte[tables + length - 2];
			System.arraycopy(this.jpegTables, 0, joined, 0, tables);
			System.arraycopy(this.data, start + 2, joined, tables, length - 2);
			loader.setData(joined, 0, joined.length);
		} else {
			loader.setData(this.data, start, length);
		}
		this.owner.addNode(id, m);
	}

	// reads a definition tag into t and adds it to the dictionary under its id
	private void define(Texture t) {
		this.owner.addNode(t.readDefinition(this), t);
	}

	/**
	 * Place tags: a character id starts a new placement at the depth (ending the one there);
	 * without it the placement at the depth gets keys for this frame.
	 */
	private void place(IndexedCache target, Bitmap[] depths, int frame, int code) {
		// The first place tag always has a character id (2) and a matrix (4), so it shares the
		// second tag's parsing.
		int flags = 6;
		int cid = -1;
		int depth;
		if (code == 4) {
			cid = this.readUnsignedShort();
			depth = this.readUnsignedShort();
		} else {
			flags = this.readUnsignedByte();
			depth = this.readUnsignedShort();
			if ((flags & 2) != 0) {
				cid = this.readUnsignedShort();
			}
		}
		Bounds matrix = (flags & 4) != 0 ? this.readMatrix() : null;
		ColorTransform cx = null;
		// In the first place tag the colour transform is optional and present only when bytes
		// remain in the tag.
		if (code == 4 ? this.position < this.end : (flags & 8) != 0) {
			cx = new ColorTransform();
			if (code == 4) {
				this.readColorTransformRGB(cx);
			} else {
				this.readColorTransform(cx);
			}
		}
		int ratio = (flags & 16) != 0 ? this.readUnsignedShort() : -1;
		String name = (flags & 32) != 0 ? this.readString() : null;
		int clip = (flags & 64) != 0 ? this.readUnsignedShort() : -1;
		ReflectiveFunction[] events = (flags & 128) != 0 ? this.readClipActions() : null;
		Bitmap placement = depths[depth];
		if (cid >= 0) {
			if (placement != null) {
				this.endPlacement(placement, frame);
			}
			// 0xFFFF leaves the last frame open until endPlacement closes it.
			placement = new Bitmap(frame, 0xFFFF, cid, depth, matrix != null ? matrix : new Bounds(), cx, ratio, name, clip, events);
			target.appendToList(placement);
			depths[depth] = placement;
		} else if (placement != null) {
			// Keys for a depth with no placement are dropped.
			placement.addKeys(frame, matrix, cx, ratio);
		}
	}

	// the placement's last frame is the one before frame
	private void endPlacement(Bitmap placement, int frame) {
		placement.lastFrame = frame - 1;
		// The three tails are the key lists, each closed at the same frame.
		for (int i = 0; i < 3; i++) {
			if (placement.tails[i] != null) {
				placement.tails[i].lastFrame = frame - 1;
			}
		}
	}

	// the colour transform of the first place tag: multiply and add terms without alpha
	private void readColorTransformRGB(ColorTransform transform) {
		this.resetBits();
		transform.active = this.readBits(2);
		int bits = this.readBits(4);
		boolean multiply = (transform.active & 1) != 0;
		// 256 is a scale of 1.0 in 8.8 fixed point.
		transform.redScale = multiply ? this.readSignedBits(bits) : 256;
		transform.greenScale = multiply ? this.readSignedBits(bits) : 256;
		transform.blueScale = multiply ? this.readSignedBits(bits) : 256;
		transform.alphaScale = 256;
		boolean add = (transform.active & 2) != 0;
		transform.redOffset = add ? this.readSignedBits(bits) : 0;
		transform.greenOffset = add ? this.readSignedBits(bits) : 0;
		transform.blueOffset = add ? this.readSignedBits(bits) : 0;
		transform.alphaOffset = 0;
	}

	/**
	 * Clip event handlers of a placement, indexed by event bit: 0 load, 1 enterFrame, 2 unload,
	 * 3 mouseMove, 4 mouseDown, 5 mouseUp, 6 keyDown, 7 keyUp, ... 17 keyPress, 18 construct.
	 */
	private ReflectiveFunction[] readClipActions() {
		ReflectiveFunction[] events = new ReflectiveFunction[19];
		// reserved, then the events of all records together
		this.position += this.version >= 6 ? 6 : 4;
		while (true) {
			int flags = this.version >= 6 ? this.readInt() : this.readUnsignedShort();
			if (flags == 0) {
				return events;
			}
			int next = this.readInt();
			// The record size counts from the end of its own field, which makes next an absolute
			// offset.
			next += this.position;
			if ((flags & 1 << 17) != 0 && this.version >= 6) {
				// The key press event has a key code byte before its actions.
				this.position++;
			}
			ReflectiveFunction function = this.code(this.position, next - this.position);
			// One function serves every event bit set in the record.
			for (int i = 0; i < 19; i++) {
				if ((flags & 1 << i) != 0) {
					events[i] = function;
				}
			}
			this.position = next;
		}
	}

	// a block of actions as a function that runs with the clip as its scope, the way ButtonDef makes them
	private ReflectiveFunction code(int start, int length) {
		ActionInterpreter block = new ActionInterpreter(this.data, this.owner, start, length);
		// The owner's children list keeps the block reachable.
		this.owner.children.addElement(block);
		return new ReflectiveFunction(block, 0, length, null, 4, 0, null, null, 0);
	}
}
