// a base class holding encoded image data and an optional compressed alpha channel.
public abstract class ImageBase {
	protected byte[] data;
	protected int dataOffset;
	protected int dataLength;
	protected byte[] compressed;
	protected int offset;
	protected int length;
	protected boolean premultiplied;

	ImageBase() {}

	/**
	 * data, dataOffset and dataLength are what ImageLoader passes to createImage.
	 */
	final void setData(byte[] data, int dataOffset, int dataLength) {
		this.data = data;
		this.dataOffset = dataOffset;
		this.dataLength = dataLength;
	}

	/**
	 * compressed holds the alpha channel's zlib data in the range [offset, offset+length).
	 * premultiplied marks premultiplied colors.
	 */
	final void setCompressed(byte[] compressed, int offset, int length, boolean premultiplied) {
		this.compressed = compressed;
		this.offset = offset;
		this.length = length;
		this.premultiplied = premultiplied;
	}

	void clear() {
		this.data = null;
		this.compressed = null;
	}

	//method gets overridden by loaders
	abstract void render(MipmapImage image);
}
