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
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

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
		Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
		if (bitmap == null)
			return null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		if (qrOnly)
			hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		try {
			return new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints).getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
