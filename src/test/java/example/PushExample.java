package example;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import cn.com.dallanor.api.PushAgent;
import cn.com.dallanor.util.DeviceUtil;
import com.telvirix.pn.PushTest;
import com.telvirix.pn.client.IntentService;
import standin.PushServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Push as a caller uses it: starts the stand-in push server, enables push with PushAgent, has the server
 * send one notification and prints the SHOW_NOTIFICATION broadcast a receiver registered here gets.
 * Runs under Robolectric through JUnitCore (see README).
 */
public class PushExample {

	public static void main(String[] args) {
		SdkExample.run(Run.class);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void oneNotification() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			PushServer server = new PushServer();
			PushTest.pointAt(app, server.start(0));
			// A one-slot array lets the anonymous receiver store the intent; only the last
			// broadcast is kept.
			final Intent[] received = new Intent[1];
			// The receiver is registered before push is enabled, so the broadcast cannot arrive
			// unseen.
			app.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					received[0] = intent;
				}
			}, new IntentFilter(app.getPackageName() + ".SHOW_NOTIFICATION"), Context.RECEIVER_NOT_EXPORTED);

			PushAgent.getInstance(app).enable();
			// under Robolectric startService only records the intent: run the service it names
			ServiceController<IntentService> service =
					Robolectric.buildService(IntentService.class, shadowOf(app).getNextStartedService()).create();
			String deviceId = DeviceUtil.getUniqueDeviceId(app);
			// The server can only send to a device that has registered.
			PushTest.await(() -> server.registrations.contains(deviceId), 10000);
			System.out.println("push stand-in: device " + deviceId + " registered");
			// The result of notify is not checked here; a failed send shows up as a timeout in the
			// next wait.
			server.notify(deviceId, "warning", 1, "拉萨市暴雪黄色预警", "预计未来12小时内将有暴雪", "请注意防寒保暖", app.getPackageName());
			PushTest.await(() -> received[0] != null, 10000);
			Intent intent = received[0];
			System.out.println("broadcast " + intent.getAction());
			for (String key : intent.getExtras().keySet()) {
				System.out.println("  " + key + " = " + intent.getExtras().get(key));
			}
			// Waiting for the acknowledgement ensures acked holds an entry before it is printed.
			PushTest.await(() -> server.acked.size() == 1, 10000);
			System.out.println("push stand-in: ack received for " + server.acked.get(0));
			// The service is destroyed before the server stops.
			service.destroy();
			server.stop();
		}
	}
}
