import java.net.URL;

// reads a movie file into its UrlCache: the header, then the tags of each frame.
class DataReader extends ByteStream {
	blaze3d context;
	// the movie being filled: the dictionary the definitions are added to
	UrlCache owner;
	// set by UrlCache.release2 to stop a load in progress
	volatile boolean cancelled;
	// end offset of the tag being read
	int end;

	DataReader(blaze3d context, UrlCache owner) {
		this.context = context;
		this.owner = owner;
	}

	/**
	 * Loads the whole movie before returning; UrlCache calls it under its monitor on the loader
	 * thread.
	 */
	void load(URL url) {
		throw new UnsupportedOperationException("issue 3: Movie loading, timeline, sprites and the start");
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
		throw new UnsupportedOperationException("issue 3: Movie loading, timeline, sprites and the start");
	}
}
