import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;
import java.util.zip.Inflater;

// decodes image data into a MipmapImage through the ImageConsumer interface, then applies the optional compressed alpha channel.
public class ImageLoader extends ImageBase implements ImageConsumer {

	// decode target and state while the producer delivers pixels
	private MipmapImage target;
	private ImageProducer producer;
	private boolean complete;
	private boolean pending;

	// decode the image data into the given mipmap
	void render(MipmapImage mipmap) {
		target = mipmap;
		Image image = Toolkit.getDefaultToolkit().createImage(data, dataOffset, dataLength);
		producer = image.getSource();
		producer.startProduction(this);
		waitForDone();
		if (complete && mipmap.pixels != null) applyAlpha(target.pixels);
		image.flush();
		target = null;
	}

	// wait until the producer has finished
	private synchronized void waitForDone() {
		// Setting pending here lets imageComplete clear it. If the producer already finished during
		// startProduction, producer is null and the loop exits without waiting.
		pending = true;
		try {
			if (ScriptObject.debugFlag) wait();
			while (pending && producer != null) wait();
		} catch (InterruptedException e) {
			// An interrupted wait is treated as a failed decode, so the alpha step is skipped.
			complete = false;
		} finally {
			pending = false;
			producer = null;
		}
	}

	// apply the inflated alpha channel, or make all pixels opaque when there is none
	private void applyAlpha(int[] pixels) {
		boolean debug = ScriptObject.debugFlag;
		if (super.compressed == null) {
			int i = pixels.length;
			if (debug || i > 0) do {
				i--;
				// With no alpha data, every pixel's top byte is set to 0xFF, making it opaque.
				pixels[i] |= -16777216;
			} while (i > 0);
		}
		else {
			byte[] alpha = new byte[pixels.length];
			try {
				Inflater inflater = new Inflater();
				inflater.setInput(super.compressed, super.offset, super.length);
				// Inflate errors are swallowed. Any bytes that were never written stay zero, which
				// makes those pixels fully transparent.
				inflater.inflate(alpha);
				inflater.end();
			} catch (Exception e) {}
			int i = 0;
			if (debug || i < pixels.length) do {
				int pixel = pixels[i];
				int a = alpha[i];
				// A Java byte is signed, so 256 is added to bring alpha into the range 0 to 255.
				if (a < 0) a += 256;
				int r = pixel & 0xFF;
				int g = pixel >> 8 & 0xFF;
				int b = pixel >> 16 & 0xFF;
				// When premultiplied is set, the colors are treated as premultiplied. Each channel is
				// capped at alpha and then divided by it. For example, r=64 with a=128 gives
				// (64<<8)/128 = 128.
				if (premultiplied) {
					if (r > a) r = a;
					if (g > a) g = a;
					if (b > a) b = a;
					if (a > 0) {
						r = (r << 8) / a;
						g = (g << 8) / a;
						b = (b << 8) / a;
						if (r > 255) r = 255;
						if (g > 255) g = 255;
						if (b > 255) b = 255;
					}
				}
				// The channel at the lowest byte of the source is kept in the lowest byte here
				// too, with alpha placed on top.
				pixels[i] = r | g << 8 | b << 16 | a << 24;
				i++;
			} while (i < pixels.length);
		}
	}

	// image complete
	public synchronized void imageComplete(int status) {
		// Any status other than STATICIMAGEDONE leaves complete false.
		complete = (status == STATICIMAGEDONE);
		pending = false;
		if (producer != null) producer.removeConsumer(this);
		producer = null;
		notify();
	}

	// set color model
	public void setColorModel(ColorModel cm) {
	}

	// set image dimensions
	public void setDimensions(int w, int h) {
		target.width = w;
		target.height = h;
	}

	// hints are ignored
	public void setHints(int hints) {}

	// set pixels as 8 bit indices into the color model (greyscale and palette images)
	public void setPixels(int x, int y, int w, int h, ColorModel cm, byte[] pixels, int offset, int scan) {
		if (target.pixels == null) target.pixels = new int[target.width * target.height];
		for (int row = 0; row < h; row++)
			for (int col = 0; col < w; col++)
				target.pixels[target.width * (y + row) + x + col] = cm.getRGB(pixels[offset + row * scan + col] & 255);
	}

	// set pixels as 32 bit 
	public void setPixels(int x, int y, int w, int h, ColorModel cm, int[] pixels, int offset, int scan) {
		if (target.pixels == null) target.pixels = new int[target.width * target.height];
		int row = 0;
		if (ScriptObject.debugFlag || row < h) do {
			// Each source row is copied into the full-width target starting at (x, y+row). The row
			// width must match target.width set in setDimensions.
			System.arraycopy(pixels, offset + row * scan, target.pixels, target.width * (y + row) + x, w);
			row++;
		} while (row < h);
	}

	// set image properties
	public void setProperties(Hashtable table) {
	}
}
