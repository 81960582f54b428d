/*
 * Runs the push client against a PushServer started fresh for each test. pointAt writes that
 * server's port into the PN_PORT metadata before any service exists. Each test then builds
 * IntentService under Robolectric and uses await to poll the server's recorded state while idling
 * the main looper. The tests cover delivery of a notification as a SHOW_NOTIFICATION broadcast
 * with its ack, a heartbeat interval taken from the server, registering again with the same device
 * id after pings go unanswered, and the packet parser's splitting on the first '|' and the
 * trailing '#'. tearDown destroys any service that was built, then stops the server.
 */
package com.telvirix.pn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.com.dallanor.api.PushAgent;
import cn.com.dallanor.util.DeviceUtil;

import com.telvirix.pn.client.IntentService;
import com.telvirix.pn.client.PNManager;
import com.telvirix.pn.client.packet.HeartbeatIntervaPacket;
import com.telvirix.pn.client.packet.NotificationPacket;
import com.telvirix.pn.client.packet.PushAddPacket;
import com.telvirix.pn.util.PacketParserUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import standin.PushServer;

/** The push client against the stand-in push server (PN_PORT pointed at it). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * JUnit makes a new test object for each test, so each test gets its own server and its own
	 * records.
	 */
	private final PushServer server = new PushServer();
	private Application app;
	private ServiceController<IntentService> service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// start(0) returns the port the client is pointed at; this happens before any test builds
		// the service.
		pointAt(app, server.start(0));
	}

	@After
	public void tearDown() throws Exception {
		// Stays null in the parser test, which builds no service.
		if (service != null) {
			service.destroy();
		}
		server.stop();
	}

	/** The PN_PORT setting (manifest meta-data) pointed at the stand-in's port. */
	public static void pointAt(Application app, int port) {
		// Edits the package info held by Robolectric's package manager, from which the app's
		// metadata is read.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putInt("PN_PORT", port);
	}

	/** Idles the main looper until the condition holds (fails after the timeout). */
	public static void await(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The condition is tested before each round, so one that already holds returns at once
		// without idling.
		while (!condition.getAsBoolean()) {
			// Fails once the deadline has passed without the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling delivers main-thread work such as broadcasts; the sleep gives the client's
			// other threads time to run.
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}

	@Test
	public void enableDeliversNotificationAsBroadcast() throws Exception {
		PushAgent.getInstance(app).enable();
		// enable() goes through startService, which Robolectric only records; the test checks the
		// recorded intent and then builds the service from it.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(IntentService.class.getName(), started.getComponent().getClassName());
		// startCommand(0, 1) passes flags 0 and startId 1.
		service = Robolectric.buildService(IntentService.class, started).create().startCommand(0, 1);
		final List<Intent> received = new CopyOnWriteArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter(app.getPackageName() + ".SHOW_NOTIFICATION"), Context.RECEIVER_NOT_EXPORTED);
		String deviceId = DeviceUtil.getUniqueDeviceId(app);
		// Sending before the server has recorded this device's registration would have no
		// connection to send to.
		await(() -> server.registrations.contains(deviceId), 10000);

		// The content contains '|' and '#', and the assertions below expect it back unchanged.
		assertTrue(server.notify(deviceId, "warning", 7, "暴雪预警", "拉萨|今夜有雪#", "详情", app.getPackageName()));
		await(() -> !received.isEmpty(), 10000);
		Intent intent = received.get(0);
		assertEquals("warning", intent.getStringExtra("NOTIFICATION_TYPE"));
		assertEquals(7, intent.getIntExtra("NOTIFICATION_ID", 0));
		assertEquals("暴雪预警", intent.getStringExtra("NOTIFICATION_TITLE"));
		assertEquals("拉萨|今夜有雪#", intent.getStringExtra("NOTIFICATION_CONTENT"));
		assertEquals("详情", intent.getStringExtra("NOTIFICATION_DETAIL"));
		await(() -> server.acked.size() == 1, 10000);
		// The ack the server recorded must name notification id 7.
		assertTrue(server.acked.get(0).contains("\"id\":7"));
	}

	@Test
	public void pushAddAnsweredAndHeartbeatApplied() throws Exception {
		server.heartbeatInterval = 1;
		service = Robolectric.buildService(IntentService.class).create();
		// Waits for one heartbeat ack and at least two pings, then checks that the client now uses
		// the server's interval of 1.
		await(() -> server.heartbeatAcks.size() == 1 && server.pings >= 2, 10000);
		assertEquals(DeviceUtil.getUniqueDeviceId(app), server.registrations.get(0));
		assertEquals(1, PNConfiguration.getDefaultPingInterval());
	}

	@Test
	public void pingFailureReconnects() throws Exception {
		server.heartbeatInterval = 1;
		service = Robolectric.buildService(IntentService.class).create();
		await(() -> server.registrations.size() == 1, 10000);
		// With pings unanswered, the client has to register again; the second registration must
		// carry the same device id.
		server.answerPings = false;
		await(() -> server.registrations.size() == 2, 30000);
		assertEquals(server.registrations.get(0), server.registrations.get(1));
	}

	@Test
	public void parsePacketTakesContentAfterFirstBar() {
		new PNManager(app).disconnect(); // registers the providers
		// Type 3 with content "42" gives a heartbeat interval of 42; the content runs from the
		// first bar to '#'.
		assertEquals(42, ((HeartbeatIntervaPacket) PacketParserUtils.parsePacket("3|42#")).getHeartbeatInterva());
		// The title keeps its '|', so only the first bar splits the packet, and "cert" becomes the
		// package name.
		NotificationPacket n = (NotificationPacket) PacketParserUtils.parsePacket("1|{\"id\":5,\"title\":\"a|b\",\"cert\":\"a.b\"}#");
		assertEquals(5, n.getId());
		assertEquals("a|b", n.getTitle());
		assertEquals("a.b", n.getPackageName());
		// Type 2 with empty content gives a PushAddPacket.
		assertTrue(PacketParserUtils.parsePacket("2|#") instanceof PushAddPacket);
		// An unknown type (9) gives null.
		assertNull(PacketParserUtils.parsePacket("9|x#"));
	}
}
