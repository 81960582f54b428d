/*
 * Feeds handcrafted BasicHttpResponse objects straight into sendResponseMessage and idles the main
 * looper so the posted callbacks run. Each onSuccess or onFailure argument is appended to calls,
 * in order. The tests cover a 204 with no body, a body that is not JSON, malformed JSON, and a
 * ZipFilesHttpResponseHandler given an error page.
 */
package cn.com.dallanor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The rules JsonHttpResponseHandler (and ZipFilesHttpResponseHandler) add to a received reply. */
@RunWith(RobolectricTestRunner.class)
public class JsonHttpResponseHandlerTest {

	/**
	 * The arguments of every callback, in arrival order; a failure adds the error and then the
	 * content.
	 */
	private final List<Object> calls = new ArrayList<Object>();

	private final JsonHttpResponseHandler handler = new JsonHttpResponseHandler(false, false) {
		@Override
		public void onSuccess(JSONObject response) {
			calls.add(response);
		}

		@Override
		public void onSuccess(JSONArray response) {
			calls.add(response);
		}

		@Override
		public void onFailure(Throwable error, String content) {
			calls.add(error);
			calls.add(content);
		}
	};

	/**
	 * A null body sets no entity, as in the 204 case.
	 */
	private void receive(int status, String body) throws Exception {
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "");
		if (body != null) {
			response.setEntity(new StringEntity(body, "UTF-8"));
		}
		handler.sendResponseMessage(response);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void a204WithoutBodyDeliversAnEmptyObjectAndAnEmptyArray() throws Exception {
		receive(204, null);
		// A 204 without a body yields two successes: an empty object first, then an empty array.
		assertEquals(2, calls.size());
		assertEquals(0, ((JSONObject) calls.get(0)).length());
		assertEquals(0, ((JSONArray) calls.get(1)).length());
	}

	@Test
	public void aBodyThatIsNotJsonIsAFailureWithTheText() throws Exception {
		receive(200, " ok\n");
		assertTrue(calls.get(0) instanceof JSONException);
		// The body " ok\n" is trimmed to "ok" before being passed along as the failure content.
		assertEquals("ok", calls.get(1));
	}

	@Test
	public void malformedJsonIsAFailureWithTheRawBody() throws Exception {
		receive(200, "{\"a\":");
		assertTrue(calls.get(0) instanceof JSONException);
		assertEquals("{\"a\":", calls.get(1));
	}

	@Test
	public void severalFilesWithoutTheirLengthsAreAFailure() throws Exception {
		// an error page, as a proxy answers it: no lengthn header
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 502, "Bad Gateway");
		response.setEntity(new StringEntity("Bad Gateway", "UTF-8"));
		// Only onFailure is overridden; the 502 reply without the lengthn header must fail with an
		// IOException.
		new ZipFilesHttpResponseHandler(true, true) {
			@Override
			public void onFailure(Throwable error, String content) {
				calls.add(error);
			}
		}.sendResponseMessage(response);
		ShadowLooper.idleMainLooper();
		assertTrue(calls.get(0) instanceof IOException);
	}
}
