package example;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.activity.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * Starts the app as a user opens it, with Robolectric as its host (not a test): the stand-in server,
 * MainActivity through its lifecycle, a location fix handed to the location listeners as the device
 * would (lat lng [place name] from the command line, Lhasa by default); then prints the text on screen and writes
 * a screenshot to target/app-screen.png. See README.
 */
public class AppLauncher {

	public static void main(String[] args) {
		// Selects native hardware rendering for the screenshot.
		System.setProperty("robolectric.screenshot.hwrdr.native", "true");
		// Latitude and longitude are taken only as a pair; a single argument is ignored.
		System.setProperty("launcher.lat", args.length > 1 ? args[0] : "29.65");
		System.setProperty("launcher.lng", args.length > 1 ? args[1] : "91.13");
		// The place name is the third argument. It is empty when only coordinates are given, and
		// "拉萨" when no arguments are given.
		System.setProperty("launcher.aoi", args.length > 2 ? args[2] : args.length > 1 ? "" : "拉萨");
		// Run goes through JUnitCore so the Robolectric runner sets up the Android environment;
		// the exit status is 1 on any failure.
		Result result = JUnitCore.runClasses(Run.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * A fixed 400x800dp screen keeps the layout and the screenshot size the same on every run.
	 */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w400dp-h800dp")
	public static class Run {
		@Test
		public void start() throws Exception {
			StandInServer.start(0);
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			AMapLocation fix = new AMapLocation("gps");
			fix.setLatitude(Double.parseDouble(System.getProperty("launcher.lat")));
			fix.setLongitude(Double.parseDouble(System.getProperty("launcher.lng")));
			fix.setAoiName(System.getProperty("launcher.aoi"));
			fix.setErrorCode(0);
			// Every fragment that listens for location gets the fix, as the location client would
			// deliver it.
			for (Fragment f : activity.getFragmentManager().getFragments()) {
				if (f instanceof AMapLocationListener) {
					((AMapLocationListener) f).onLocationChanged(fix);
				}
			}
			TextView tvTemp = activity.findViewById(R.id.tvTemp);
			// Text in the temperature view shows the weather data has arrived; the wait gives up
			// after 300 rounds (at least 15 seconds).
			for (int i = 0; i < 300 && tvTemp.getText().length() == 0; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
			}
			// About two more seconds let the remaining screens fill in before capture.
			for (int i = 0; i < 40; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
			}
			View root = activity.getWindow().getDecorView();
			print(root);
			// drawn as the device draws it (hardware rendering: each view's canvas is its own size)
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			// An array lets the lambda set the flag.
			boolean[] copied = {false};
			// The completion callback is posted to the main looper, so the loop below has to idle
			// it.
			PixelCopy.request(activity.getWindow(), bitmap, r -> copied[0] = true, new Handler(Looper.getMainLooper()));
			for (int i = 0; i < 100 && !copied[0]; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(20);
			}
			// The target directory must already exist.
			try (FileOutputStream out = new FileOutputStream("target/app-screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: target/app-screen.png");
		}

		private static void print(View view) {
			// A hidden view is skipped together with its whole subtree.
			if (!view.isShown()) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println(((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					print(((ViewGroup) view).getChildAt(i));
				}
			}
		}
	}
}
