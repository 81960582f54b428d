package cn.com.dallanor.http;

import android.os.Message;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonHttpResponseHandler extends AsyncHttpResponseHandler {

	protected static final int SUCCESS_JSON_MESSAGE=100;

	public JsonHttpResponseHandler(boolean needDecrypt, boolean needUncompress) {
		super(needDecrypt, needUncompress);
	}

	//
	// Callbacks to be overridden, typically anonymous classes.
	//

	/**
	 * Fired when a request returns successfully and contains a json object at
	 * the base of the response string. Override to handle in your own code
	 *
	 * @param statusCode the status code of the response
	 * @param response the parsed json object found in the server response (if
	 *            any)
	 */
	public void onSuccess(int statusCode, JSONObject response) {
		onSuccess(response);
	}

	/**
	 * Fired when a request returns successfully and contains a json array at
	 * the base of the response string. Override to handle in your own code
	 * 
	 * @param statusCode the status code of the response
	 * @param response the parsed json array found in the server response (if
	 *            any)
	 */
	public void onSuccess(int statusCode, JSONArray response) {
		onSuccess(response);
	}

	/**
	 * Fired when a request returns successfully and contains a json object at
	 * the base of the response string. Override to handle in your own code
	 * 
	 * @param statusCode the status code of the response
	 * @param headers the headers of the HTTP response
	 * @param response the parsed json object found in the server response (if
	 *            any)
	 */
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		onSuccess(statusCode, response);
	}

	/**
	 * Fired when a request returns successfully and contains a json array at
	 * the base of the response string. Override to handle in your own code
	 * 
	 * @param statusCode the status code of the response
	 * @param headers the headers of the HTTP response
	 * @param response the parsed json array found in the server response (if
	 *            any)
	 */
	public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
		onSuccess(statusCode, response);
	}

	//
	// Pre-processing of messages (executes in background threadpool thread)
	//

	/**
	 * 请求接口利用JSONObject或JSONArray来解析返回的接口数据
	 */
	@Override
	void sendSuccessMessage(int statusCode, Header[] headers, String responseBody) {
		// A 204 reply has no body to parse, so both an empty object and an empty array are
		// delivered instead. onSuccess fires twice in this case, once with each type.
		if (statusCode != HttpStatus.SC_NO_CONTENT) {
			try {
				Object jsonResponse = parseResponse(responseBody);
				sendMessage(obtainMessage
						(SUCCESS_JSON_MESSAGE, new Object[] { Integer.valueOf(statusCode), headers, jsonResponse }));
			} catch(JSONException ex) {
				// A body that starts with { or [ but is malformed is reported as a failure with
				// the raw body attached.
				sendFailureMessage(ex, responseBody);
			}
		} else {
			sendMessage(obtainMessage
					(SUCCESS_JSON_MESSAGE, new Object[] { Integer.valueOf(statusCode), headers, new JSONObject() }));
			sendMessage(obtainMessage
					(SUCCESS_JSON_MESSAGE, new Object[] { Integer.valueOf(statusCode), headers, new JSONArray() }));
		}
	}

	@Override
	void handleMessage(Message msg) {
		// Only SUCCESS_JSON_MESSAGE is handled here. Every other message goes to the base class,
		// so the value 100 must not collide with the base class's message codes.
		switch(msg.what){
		case SUCCESS_JSON_MESSAGE:
			// The array layout is [statusCode, headers, parsed value], as packed in
			// sendSuccessMessage.
			Object[] jsonResponse = (Object[])msg.obj;
			handleSuccessMessage(((Integer) jsonResponse[0]).intValue(), (Header[]) jsonResponse[1], jsonResponse[2]);
			break;
		default:
			super.handleMessage(msg);
		}
	}

	void handleSuccessMessage(int statusCode, Header[] headers, Object jsonResponse) {
		if(jsonResponse instanceof JSONObject) {
			onSuccess(statusCode, headers, (JSONObject)jsonResponse);
		} else if(jsonResponse instanceof JSONArray) {
			onSuccess(statusCode, headers, (JSONArray)jsonResponse);
		} else {
			// Reached when the body is not JSON, for example "ok", so parseResponse returned the
			// trimmed string. The cast to String matches that case.
			onFailure(new JSONException("Unexpected type " + jsonResponse.getClass().getName()), (String)jsonResponse);
		}
	}

	Object parseResponse(String responseBody) throws JSONException {
		Object result = null;
		// trim the string to prevent start with blank; only bodies that look like JSON are parsed, otherwise the raw string is returned
		responseBody = responseBody.trim();
		// Only bodies starting with { or [ are tokenized. Anything else, including an empty body,
		// is returned as the trimmed string and then treated as a failure.
		if(responseBody.startsWith("{") || responseBody.startsWith("[")) {
			result = new JSONTokener(responseBody).nextValue();
		}
		if (result == null) {
			result = responseBody;
		}
		return result;
	}

	public void onSuccess(JSONArray response) {}

	public void onSuccess(JSONObject response) {}
}
