// Small replacement for SimpleCropImage's CropImage activity (no package serves it): at once, with
// no UI, it crops the image at IMAGE_PATH centrally to the aspectX:aspectY ratio, writes it back
// there as JPEG and finishes with RESULT_OK and IMAGE_PATH in the result.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity {
	public static final String IMAGE_PATH = "image-path";
	public static final String SCALE = "scale";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra(IMAGE_PATH);
		int aspectX = getIntent().getIntExtra("aspectX", 0);
		int aspectY = getIntent().getIntExtra("aspectY", 0);
		try {
			Bitmap source;
			try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
				source = BitmapFactory.decodeStream(in);
			}
			int w = source.getWidth();
			int h = source.getHeight();
			if (aspectX > 0 && aspectY > 0) {
				if ((long) w * aspectY > (long) h * aspectX) {
					w = Math.max(1, h * aspectX / aspectY);
				} else {
					h = Math.max(1, w * aspectY / aspectX);
				}
			}
			Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - w) / 2, (source.getHeight() - h) / 2, w, h);
			try (OutputStream out = new FileOutputStream(path)) {
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path));
		} catch (Exception e) {
			Log.e("CropImage", "cannot crop " + path, e);
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
