/*
 * Stand-in for the QR scanner library's CaptureActivity (com.xzf.zxing is not served by any
 * registry) and for the phone's camera. Instead of filming, it decodes, with zxing core, the image
 * file named by the system property "capture.image" (any format BitmapFactory reads, e.g. PNG or
 * JPEG). The decoded text goes back as the String extra "SCAN_RESULT" with RESULT_OK; a missing
 * property, an unreadable file or an image without a code gives RESULT_CANCELED. The extra
 * "SCAN_MODE" = "QR_CODE_MODE" limits decoding to QR codes, as with the library. No layout.
 */
package com.xzf.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {

	/** The system property naming the image file to decode. */
	public static final String PROPERTY_IMAGE = "capture.image";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean qrOnly = "QR_CODE_MODE".equals(getIntent().getStringExtra("SCAN_MODE"));
		String text = decode(System.getProperty(PROPERTY_IMAGE), qrOnly);
		if (text != null) {
			Intent intent = new Intent();
			intent.putExtra("SCAN_RESULT", text);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/** The text of the code in the image file, or null. */
	static String decode(String path, boolean qrOnly) {
		if (path == null || path.isEmpty() || !new File(path).isFile())
			return null;
		// The bytes are read here and decoded from memory: BitmapFactory.decodeFile would do the
		// same, but under Robolectric on Java 17 it fails when it closes the file unless the JVM
		// runs with --add-opens java.base/java.io=ALL-UNNAMED.
		byte[] bytes;
		try {
			bytes = readFile(new File(path));
		} catch (IOException e) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (bitmap == null)
			return null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		bitmap.recycle();

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		if (qrOnly)
			hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		MultiFormatReader reader = new MultiFormatReader();
		reader.setHints(hints);

		LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
		// The hybrid binarizer suits photos; the global one is the fallback for flat images.
		BinaryBitmap[] candidates = {
			new BinaryBitmap(new HybridBinarizer(source)),
			new BinaryBitmap(new GlobalHistogramBinarizer(source)),
		};
		for (BinaryBitmap candidate : candidates) {
			try {
				Result result = reader.decodeWithState(candidate);
				return result.getText();
			} catch (ReaderException e) {
				// try the next binarizer
			} catch (RuntimeException e) {
				// a malformed code; try the next binarizer
			} finally {
				reader.reset();
			}
		}
		return null;
	}

	private static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
