/*
 * Runs the SDK's account, common, value-added, crowd weather, scene, video, show, metadata and
 * authorisation calls against the server started once per class by StandInServer. Every call goes
 * through call(), which hands the API an AsyncResponseHandler that stores whatever it receives in
 * one AtomicReference, then idles the Robolectric main looper until something arrives. value() and
 * json() narrow that result for tests that expect success. Tests needing a signed-in user call
 * signIn() first. Login and metadata state is kept through LoginUtil and MetaDataUtil against the
 * test's application context.
 */
package cn.com.dallanor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.com.dallanor.beans.Weather;
import cn.com.dallanor.http.RequestParams;
import cn.com.dallanor.listener.AsyncResponseHandler;
import cn.com.dallanor.util.AuthorizeUtil;
import cn.com.dallanor.util.LoginUtil;
import cn.com.dallanor.util.MetaDataUtil;
import standin.StandInServer;

/** The SDK's account, common, value-added, crowd weather, scene, show, video and authorisation calls against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {

	/**
	 * Robolectric's application for the running test; the LoginUtil, MetaDataUtil and
	 * StatisticUtil reads below use this context.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Lets each test pass a lambda that receives the handler and may throw checked exceptions.
	 */
	interface Call {
		void run(AsyncResponseHandler handler) throws Exception;
	}

	/** What a call hands its AsyncResponseHandler (JSON, a String, weather), or its error: a Throwable with the description, caused by the error. */
	static Object call(Call call) throws Exception {
		// Null means no callback yet; each callback overwrites it, and the wait loop below stops
		// at the first non-null value.
		final AtomicReference<Object> result = new AtomicReference<Object>();
		call.run(new AsyncResponseHandler() {
			@Override
			public void onComplete(JSONObject response) {
				result.set(response);
			}

			@Override
			public void onComplete(JSONArray response) {
				result.set(response);
			}

			@Override
			public void onComplete(String s) {
				result.set(s);
			}

			@Override
			public void onComplete(Weather wi) {
				result.set(wi);
			}

			@Override
			public void onComplete(List<Weather> wiList) {
				result.set(wiList);
			}

			@Override
			public void onError(Throwable error, String description) {
				// An error is wrapped so callers can tell it from a success by instanceof
				// Throwable: the message is the description and the cause is the original error.
				result.set(new Throwable(description, error));
			}
		});
		// Up to 500 rounds of idling the main looper and sleeping 20 ms, about 10 s in all; idling
		// lets callbacks posted to the main looper run.
		for (int i = 0; i < 500 && result.get() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// If the loop runs out without any callback, the test fails here with "no callback".
		assertNotNull("no callback", result.get());
		return result.get();
	}

	/** What a call hands its AsyncResponseHandler on success; an error fails the test. */
	static Object value(Call c) throws Exception {
		Object r = call(c);
		if (r instanceof Throwable) {
			// An error becomes an AssertionError that keeps the description as its message and the
			// wrapped Throwable as its cause.
			throw new AssertionError(((Throwable) r).getMessage(), (Throwable) r);
		}
		return r;
	}

	static JSONObject json(Call c) throws Exception {
		// A call that delivers an array, a String or weather fails here with ClassCastException.
		return (JSONObject) value(c);
	}

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandInServer.start(0);
	}

	/** Registers a new user and signs in; returns the user's uId. */
	private String signIn() throws Exception {
		// nanoTime makes the user name unique, so repeated registrations on the shared server
		// never collide.
		final String name = "user" + System.nanoTime();
		JSONObject reg = json(h -> UserAPI.register(context, name, "pw-1", "13800000000", name + "@example.cn", h));
		assertEquals("success", reg.getJSONObject("result").getString("status"));
		// A wrong password answers "fail" and stores no login, so the uid read next is still
		// empty.
		assertEquals("fail", json(h -> UserAPI.login(context, name, "wrong", h)).getString("status"));
		assertEquals("", LoginUtil.getUID(context));
		JSONObject result = json(h -> UserAPI.login(context, name, "pw-1", h));
		assertEquals("success", result.getString("status"));
		assertEquals(name, result.getJSONObject("data").getString("userName"));
		// The uId that login stores must equal the one register returned.
		assertEquals(reg.getJSONObject("result").getString("uId"), LoginUtil.getUID(context));
		return LoginUtil.getUID(context);
	}

	@Test
	public void registerThenLoginKeepsTheSignInAndItsToken() throws Exception {
		signIn();
		assertFalse(LoginUtil.getAccessToken(context).isEmpty());
		assertFalse(UserAPI.isExpired(context));
		// A freshly signed-in user's first group id is 1.
		assertEquals(1, LoginUtil.getGroupId(context).getInt(0));
		JSONObject info = json(h -> UserAPI.bindingEmail(context, "new@example.cn", h));
		assertEquals("new@example.cn", info.getJSONObject("data").getString("email"));
		JSONObject booked = json(h -> UserAPI.bookCity(context, new JSONArray().put("101140101"), h));
		assertEquals("SUCCESS", booked.getString("status"));
		// Booking a city also records its id locally in StatisticUtil.
		assertTrue(cn.com.dallanor.util.StatisticUtil.getBookedCityId(context).contains("101140101"));

		// logout clears the local login, so isExpired turns true and the server answers
		// getUserInfo with FAIL.
		UserAPI.logout(context);
		assertTrue(UserAPI.isExpired(context));
		assertEquals("FAIL", json(h -> UserAPI.getUserInfo(context, h)).getString("status"));
	}

	@Test
	public void loginExpiryFollowsTheStoredExpireTime() {
		// The stored expire time lies in the past, so the login reads as expired; group [3] and
		// vip 1 are read back unchanged.
		LoginUtil.saveVerification(context, "t", "n", "", "7", new JSONArray().put(3), "10114", 1L, "2000-01-01 00:00:00", "ForecastApp");
		assertTrue(UserAPI.isExpired(context));
		assertEquals(3, LoginUtil.getGroupId(context).optInt(0));
		assertEquals(1L, LoginUtil.getVip(context));
		// The same login with a future expire time is not expired, and the null group array is
		// read back as null.
		LoginUtil.saveVerification(context, "t", "n", "", "7", null, "10114", 0L, "2999-01-01 00:00:00", "ForecastApp");
		assertFalse(UserAPI.isExpired(context));
		assertEquals(null, LoginUtil.getGroupId(context));
	}

	@Test
	public void feedbackIsStoredAndCounted() throws Exception {
		JSONObject first = json(h -> CommonAPI.uploadFeedBack(context, "拉萨的预报很准", "a@example.cn", "13800000000", h));
		assertEquals("SUCCESS", first.getString("status"));
		JSONObject second = json(h -> CommonAPI.uploadFeedBack(context, "more please", "", "", h));
		// Each upload raises the stored count by one, and empty email and phone values are still
		// accepted.
		assertEquals(first.getJSONObject("data").getInt("count") + 1, second.getJSONObject("data").getInt("count"));
	}

	@Test
	public void feedbackAndSurveyWithAnApostropheAreStored() throws Exception {
		assertEquals("SUCCESS", json(h -> CommonAPI.uploadFeedBack(context, "Lhasa's forecast was right", "", "", h)).getString("status"));
		// An apostrophe in the text or the email must not stop either record from being stored.
		assertEquals("SUCCESS", json(h -> CommonAPI.uploadQuestionnaire(context, "2", "o'brien@example.cn", "", h)).getString("status"));
	}

	@Test
	public void crowdWeatherUploadsAreCountedByArea() throws Exception {
		// A new area id per run makes the counts start from zero on the shared server.
		final String area = "1011401" + System.nanoTime();
		// Codes 01, 01, 07 give a total of 3, with 01 ranked first at count 2; filtering the
		// detail by 07 then yields one entry.
		for (String code : new String[] { "01", "01", "07" }) {
			final RequestParams params = new RequestParams();
			params.put("areaId", area);
			params.put("code", code);
			params.put("content", "snow on the pass");
			assertEquals("SUCCESS", json(h -> CrowdWeatherAPI.uploadMyWeather(context, params, h)).getString("status"));
		}
		JSONObject stats = json(h -> CrowdWeatherAPI.getStatWeather(context, area, 24d, h)).getJSONObject("data");
		assertEquals(3, stats.getInt("total"));
		assertEquals("01", stats.getJSONArray("stats").getJSONObject(0).getString("code"));
		assertEquals(2, stats.getJSONArray("stats").getJSONObject(0).getInt("count"));
		JSONArray detail = json(h -> CrowdWeatherAPI.getCrowdWeather(context, area, "07", 24d, 0, 10, h)).getJSONArray("data");
		assertEquals(1, detail.length());
		assertEquals("snow on the pass", detail.getJSONObject(0).getString("content"));
	}

	@Test
	public void uploadedSceneIsQueriedWithItsUrlsAndPortrait() throws Exception {
		final String uid = signIn();
		// One four-byte temp file serves as both the portrait and the scene image.
		final File image = File.createTempFile("scene", ".jpg");
		Files.write(image.toPath(), new byte[] { 1, 2, 3, 4 });
		assertEquals("1", json(h -> UserAPI.uploadPortrait(context, image, "png", h)).getString("result"));
		assertEquals("1", json(h -> SceneAPI.uploadScene(context, "{'cityId':'101140101'}", image, "jpg", null, null, h)).getString("result"));

		// The query is filtered by this new user's uid and city 101140101, so exactly the one
		// uploaded scene comes back.
		JSONArray scenes = json(h -> SceneAPI.getSecne(context, uid, 10, "0", "", "101140101", h)).getJSONArray("scenes");
		assertEquals(1, scenes.length());
		JSONObject scene = scenes.getJSONObject(0);
		// Both image names and portrait icons are returned as full URLs on one of three numbered
		// hosts, ending in the uploaded file's extension.
		assertTrue(scene.getString("imageName"), scene.getString("imageName").matches("http://myspace0[1-3]\\.dallanor\\.com\\.cn/scene/\\d+\\.jpg"));
		assertTrue(scene.getJSONObject("memberInfo").getString("icon").matches("http://myspace0[1-3]\\.dallanor\\.com\\.cn/portrait/.+\\.png"));
	}

	@Test
	public void videoListHoldsTheCategorysAnchorVideos() throws Exception {
		// Category 2 holds a single video.
		JSONArray videos = json(h -> VideoAPI.getVideos(context, 2, 0, 10, h)).getJSONArray("data");
		assertEquals(1, videos.length());
		assertEquals("Travel weather with Yangzom", videos.getJSONObject(0).getString("title"));
	}

	@Test
	public void subscribedServicesAreListed() throws Exception {
		signIn();
		assertEquals("SUCCESS", json(h -> VASAPI.subscribeVAS(context, new JSONArray().put(2), h)).getString("status"));
		JSONArray subscribed = json(h -> VASAPI.subscribedVAS(context, h)).getJSONArray("data");
		assertEquals(1, subscribed.length());
		// The subscribed id comes back as the string "2", although it was sent as the number 2.
		assertEquals("2", subscribed.getJSONObject(0).getString("id"));
	}

	@Test
	public void showListIsFilteredByTypeAndGender() throws Exception {
		// With a null gender both type-1 shows are returned; gender 1 narrows them to one.
		assertEquals(2, json(h -> ShowAPI.getShowList(context, new JSONArray().put("1"), null, h)).getJSONArray("data").length());
		JSONArray one = json(h -> ShowAPI.getShowList(context, new JSONArray().put("1"), 1, h)).getJSONArray("data");
		assertEquals(1, one.length());
		assertEquals("Namtso sunset", one.getJSONObject(0).getString("title"));
	}

	@Test
	public void metaDataIsSavedAndAskedAgainByItsVersion() throws Exception {
		// getMetaData reports through onComplete(String), so this goes through call() rather than
		// json().
		assertEquals("update completed", call(h -> CommonAPI.getMetaData(context, null, "10114", "", h)));
		assertEquals("10114", MetaDataUtil.getProvinceVersion(context));
		assertEquals("3", MetaDataUtil.getVersion(context));
		JSONObject stored = new JSONObject(MetaDataUtil.getMetaData(context));
		assertEquals(7, stored.getJSONObject("content").getJSONObject("cityPage").getInt("forecastSpan"));

		// the stored version is sent again: nothing newer, so the stored document stays as it is
		MetaDataUtil.saveMetaData(context, stored.put("marker", 1).toString());
		assertEquals("update completed", call(h -> CommonAPI.getMetaData(context, null, "10114", "", h)));
		// The marker added before the second call is still there, so the stored document was not
		// replaced.
		assertEquals(1, new JSONObject(MetaDataUtil.getMetaData(context)).getInt("marker"));
	}

	@Test
	public void storedMetaDataWithoutAProfileIsAskedAfresh() throws Exception {
		MetaDataUtil.saveMetaData(context, "{}");
		// A stored document without content is not trusted: the call asks again and saves the
		// province version.
		assertEquals("update completed", call(h -> CommonAPI.getMetaData(context, null, "10114", "", h)));
		assertEquals("10114", MetaDataUtil.getProvinceVersion(context));
	}

	@Test
	public void appKeyAuthorisationIsRefused() throws Exception {
		Object r = call(h -> AuthorizeUtil.oauthWeather(context, h));
		// The cast assumes the error path; its description is "Authorize Failure", and the
		// authorisation is left expired.
		assertEquals("Authorize Failure", ((Throwable) r).getMessage());
		assertTrue(AuthorizeUtil.isExpires(context));
	}
}
