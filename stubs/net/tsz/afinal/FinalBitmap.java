// Stand-in of the afinal image loader (not served by any registry here): display() loads the picture
// from the URL off the main thread and sets it on the view.
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class FinalBitmap {

	private FinalBitmap() {
	}

	public static FinalBitmap create(Context context) {
		return new FinalBitmap();
	}

	/** Shows loadingBitmap (when given) until the picture arrives; the int argument is not used here. */
	public void display(final ImageView view, final String url, Bitmap loadingBitmap, int unused) {
		if (loadingBitmap != null) {
			view.setImageBitmap(loadingBitmap);
		}
		final Handler main = new Handler(Looper.getMainLooper());
		// This fetches again on every call; afinal caches loaded bitmaps.
		new Thread(() -> {
			try (InputStream in = new URL(url).openStream()) {
				final Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap != null) {
					main.post(() -> view.setImageBitmap(bitmap));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}
}
