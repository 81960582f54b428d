package cn.com.dallanor.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.dallanor.util.DecStr;
import cn.com.dallanor.util.ZipStr;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

/**
 * Used to intercept and handle the responses from requests made using AsyncHttpClient.
 * A handler made on a thread with a Looper delivers its callbacks on that thread,
 * otherwise the callbacks run on the request thread.
 */
public class AsyncHttpResponseHandler {

	protected static final int SUCCESS_MESSAGE = 0;
	protected static final int FAILURE_MESSAGE = 1;

	boolean needDecrypt;//响应体需异或解密
	boolean needUncompress;//响应体需解压

	private Handler handler;

	/**
	 * @param needDecrypt the response body is XOR-encrypted (DecStr)
	 * @param needUncompress the response body is compressed (ZipStr)
	 */
	public AsyncHttpResponseHandler(boolean needDecrypt, boolean needUncompress) {
		this.needDecrypt = needDecrypt;
		this.needUncompress = needUncompress;
		// The Looper is that of the constructing thread. Build the handler on the UI thread to get
		// callbacks there. Without a Looper, sendMessage calls handleMessage directly on the pool
		// thread.
		if (Looper.myLooper() != null) {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					AsyncHttpResponseHandler.this.handleMessage(msg);
				}
			};
		}
	}

	//
	// Callbacks to be overridden, typically anonymous classes.
	//

	/**
	 * Fired when a request returns successfully, override to handle in your own code
	 *
	 * @param content the body of the HTTP response from the server
	 */
	public void onSuccess(String content) {
	}

	/**
	 * Fired when a request fails to complete, override to handle in your own code
	 *
	 * @param error the underlying cause of the failure
	 * @param content the response body, if any
	 */
	public void onFailure(Throwable error, String content) {
	}

	//
	// Pre-processing of messages (executes in background threadpool thread)
	//

	void sendSuccessMessage(int statusCode, Header[] headers, String responseBody) {
		// handleMessage reads the payload back in this order: status, headers, body.
		sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[] { Integer.valueOf(statusCode), headers, responseBody }));
	}

	void sendFailureMessage(Throwable e, String responseBody) {
		// The payload is { error, body }. The body is null when no response body was read.
		sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { e, responseBody }));
	}

	//
	// Pre-processing of messages (in original calling thread, typically the UI thread)
	//

	void handleSuccessMessage(int statusCode, Header[] headers, String responseBody) {
		onSuccess(responseBody);
	}

	void handleFailureMessage(Throwable e, String responseBody) {
		onFailure(e, responseBody);
	}

	// Methods which emulate android's Handler and Message methods
	void handleMessage(Message msg) {
		Object[] response;

		// Other what values are ignored.
		switch (msg.what) {
			case SUCCESS_MESSAGE:
				response = (Object[]) msg.obj;
				handleSuccessMessage(((Integer) response[0]).intValue(), (Header[]) response[1], (String) response[2]);
				break;
			case FAILURE_MESSAGE:
				response = (Object[]) msg.obj;
				handleFailureMessage((Throwable) response[0], (String) response[1]);
				break;
		}
	}

	void sendMessage(Message msg) {
		if (handler != null) {
			handler.sendMessage(msg);
		} else {
			handleMessage(msg);
		}
	}

	Message obtainMessage(int responseMessage, Object response) {
		Message msg;
		if (handler != null) {
			msg = handler.obtainMessage(responseMessage, response);
		} else {
			msg = Message.obtain();
			msg.what = responseMessage;
			msg.obj = response;
		}
		return msg;
	}

	// Interface to AsyncHttpRequest
	void sendResponseMessage(HttpResponse response) {
		StatusLine status = response.getStatusLine();
		String responseBody = null;
		try {
			HttpEntity entity = response.getEntity();
			byte[] bytes = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
			// Decrypt first, then uncompress. This is the reverse of AsyncHttpClient.post, which
			// compresses and then encrypts.
			if (needDecrypt) {
				bytes = DecStr.decrypt(bytes);
			}
			if (needUncompress) {
				bytes = ZipStr.uncompress(bytes);
			}
			responseBody = new String(bytes, "UTF-8");
		} catch (IOException e) {
			sendFailureMessage(e, null);
			return;
		}

		// The body is decoded before the status check, so error bodies also go through decrypt and
		// uncompress. 3xx counts as failure too.
		if (status.getStatusCode() >= 300) {
			sendFailureMessage(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), responseBody);
		} else {
			sendSuccessMessage(status.getStatusCode(), response.getAllHeaders(), responseBody);
		}
	}
}
