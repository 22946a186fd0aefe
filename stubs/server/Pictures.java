// Pictures of the TellService stand-in (stubs/server), written for this project: the files served under
// /WEB/. Paths the data names get a plain generated placeholder, uploads are kept as sent, and barcodes
// are rendered with zxing core.
package server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class Pictures {
	static final int[] PALETTE = {0xE57373, 0xF0B060, 0xE8D870, 0x81C784, 0x64B5F6, 0x9575CD, 0xF48FB1, 0x80CBC4};

	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	final Set<String> named = ConcurrentHashMap.newKeySet();

	void name(String path) {
		named.add(path);
	}

	void put(String path, byte[] bytes) {
		files.put(path, bytes);
	}

	byte[] get(String path) {
		byte[] bytes = files.get(path);
		if (bytes == null && named.contains(path)) {
			bytes = placeholder(path);
			files.put(path, bytes);
		}
		return bytes;
	}

	// The barcode of num as a PNG: EAN-13 for 12 or 13 digits (when the check digit fits), else Code 128.
	String barcode(String num) {
		String path = "barcodes/" + Integer.toHexString(num.hashCode()) + "_" + num.length() + ".png";
		if (!files.containsKey(path)) {
			BitMatrix m;
			try {
				m = new MultiFormatWriter().encode(num, num.matches("[0-9]{12,13}") ? BarcodeFormat.EAN_13 : BarcodeFormat.CODE_128, 400, 160);
			} catch (Exception e) {
				try {
					m = new MultiFormatWriter().encode(num, BarcodeFormat.CODE_128, 400, 160);
				} catch (Exception e2) {
					throw new IllegalArgumentException("no barcode for " + num, e2);
				}
			}
			BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < m.getHeight(); y++)
				for (int x = 0; x < m.getWidth(); x++)
					img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
			files.put(path, encode(img, "png"));
		}
		return path;
	}

	// A plain picture sized by its folder, coloured from its path, with a darker frame.
	static byte[] placeholder(String path) {
		int w = 200, h = 150;
		if (path.startsWith("offers/")) { w = 320; h = 240; }
		else if (path.startsWith("logos/")) { w = h = 120; }
		else if (path.startsWith("cards/")) { w = 320; h = 200; }
		else if (path.startsWith("photos/")) { w = h = 150; }
		int color = PALETTE[Math.floorMod(path.hashCode(), PALETTE.length)], frame = (color >> 1) & 0x7F7F7F;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, x < 6 || y < 6 || x >= w - 6 || y >= h - 6 ? frame : color);
		return encode(img, path.matches(".*\\.(?i:jpe?g)") ? "jpg" : "png");
	}

	static byte[] encode(BufferedImage img, String format) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, format, out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
