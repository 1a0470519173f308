// a base class holding encoded image data and an optional compressed alpha channel.
public abstract class ImageBase {
	protected byte[] data;
	protected int width;
	protected int height;
	protected byte[] compressed;
	protected int offset;
	protected int length;
	protected boolean flag;

	ImageBase() {}

	/**
	 * data, width and height are what ImageLoader passes to createImage.
	 */
	final void setData(byte[] data, int width, int height) {
		this.data = data;
		this.width = width;
		this.height = height;
	}

	/**
	 * compressed holds the alpha channel's zlib data in the range [offset, offset+length). flag
	 * marks premultiplied colors.
	 */
	final void setCompressed(byte[] compressed, int offset, int length, boolean flag) {
		this.compressed = compressed;
		this.offset = offset;
		this.length = length;
		this.flag = flag;
	}

	void clear() {
		this.data = null;
		this.compressed = null;
	}

	//method gets overridden by loaders
	abstract void render(MipmapImage image);
}
