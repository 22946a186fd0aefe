// Stand-in for the ZBar Java wrapper's net.sourceforge.zbar.ImageScanner, written for this
// project. The decoding is handed to ZXing core: scanImage reads the frame's luminance plane for
// QR codes and 1-D barcodes, as the frame comes and turned a quarter (ZBar scans both rows and
// columns), and returns the number of symbols found.
package net.sourceforge.zbar;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

public class ImageScanner {
	private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
	private SymbolSet results = new SymbolSet();

	public ImageScanner() {
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE,
				BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
				BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
				BarcodeFormat.ITF, BarcodeFormat.CODABAR));
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
	}

	/** The scan densities are ZBar's; ZXing has no such setting, so they are ignored. */
	public void setConfig(int symbology, int config, int value) {
	}

	public int scanImage(Image image) {
		results = new SymbolSet();
		Result[] found = decode(image.data, image.width, image.height);
		if (found.length == 0) {
			found = decode(turn(image.data, image.width, image.height), image.height, image.width);
		}
		for (Result result : found) {
			results.add(new Symbol(result.getText()));
		}
		return results.size();
	}

	public SymbolSet getResults() {
		return results;
	}

	private Result[] decode(byte[] luminance, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height,
				0, 0, width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			return new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints);
		} catch (NotFoundException e) {
			return new Result[0];
		}
	}

	/** The luminance plane turned a quarter clockwise: height x width. */
	private static byte[] turn(byte[] luminance, int width, int height) {
		byte[] turned = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				turned[x * height + (height - 1 - y)] = luminance[y * width + x];
			}
		}
		return turned;
	}
}
