/*
 * Runs GET and POST requests on a cached thread pool through HttpURLConnection and hands each
 * result to an AsyncHttpResponseHandler. get and post build the URL or the body, then sendRequest
 * submits a task that calls execute and reports success or failure to the handler. sendRequest
 * also records the task's Future under the calling Context, and cancelRequests later takes that
 * Context's list and cancels each Future still reachable. The request map is shared by all callers
 * and is used only while synchronized on itself.
 */
package cn.com.dallanor.http;

import android.content.Context;

import cn.com.dallanor.util.DecStr;
import cn.com.dallanor.util.ZipStr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * Makes asynchronous GET and POST requests on a shared thread pool; the responses go to an
 * AsyncHttpResponseHandler. Requests are grouped by the Context they were started with, so that
 * cancelRequests(Context, boolean) cancels only those.
 */
public class AsyncHttpClient {

	/**
	 * Milliseconds. execute uses it for both the connect and the read timeout: 10 * 1000 = 10
	 * seconds each.
	 */
	private static final int DEFAULT_SOCKET_TIMEOUT = 10 * 1000;

	/**
	 * A cached pool starts a new thread whenever none is idle, so requests do not wait in a queue
	 * behind each other.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	/**
	 * Weak keys let a Context that is no longer referenced drop out together with its list. The
	 * Futures are held weakly too, so this map does not keep a finished task alive.
	 */
	private final Map<Context, List<WeakReference<Future<?>>>> requestMap = new WeakHashMap<Context, List<WeakReference<Future<?>>>>();

	public AsyncHttpClient() {
	}

	public void get(Context context, String url, AsyncHttpResponseHandler responseHandler) {
		get(context, url, null, responseHandler);
	}

	public void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		if (params != null) {
			String paramString = params.getParamString();
			if (paramString.length() > 0) {
				url += (url.contains("?") ? "&" : "?") + paramString;
			}
		}
		// GET has a null body, so execute skips the output stream and the Content-Type header.
		sendRequest(context, "GET", url, null, null, responseHandler);
	}

	public void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		try {
			// With null params an empty RequestParams is used, which gives an url-encoded content
			// type and an empty body.
			RequestParams p = params == null ? new RequestParams() : params;
			sendRequest(context, "POST", url, p.getContentType(), p.getEntity(), responseHandler);
		} catch (IOException e) {
			// getEntity reads any attached files. An I/O error there reaches the handler as a
			// failure instead of the caller as an exception, and no request is sent.
			responseHandler.sendFailureMessage(e, null);
		}
	}

	/**
	 * Posts the string as the raw UTF-8 body.
	 *
	 * @param needCompress compress the body with ZipStr
	 * @param needEncrypt XOR-encrypt the body with DecStr (after compressing)
	 */
	public void post(Context context, String url, String content, boolean needCompress, boolean needEncrypt,
			AsyncHttpResponseHandler responseHandler) {
		try {
			byte[] body = content.getBytes("UTF-8");
			if (needCompress) {
				// Compression comes before encryption. AsyncHttpResponseHandler undoes a reply in
				// the reverse order, decrypting first and uncompressing second.
				body = ZipStr.compress(body);
			}
			if (needEncrypt) {
				body = DecStr.encrypt(body);
			}
			sendRequest(context, "POST", url, "application/json; charset=UTF-8", body, responseHandler);
		} catch (IOException e) {
			responseHandler.sendFailureMessage(e, null);
		}
	}

	/**
	 * Cancels the pending and running requests that were started with this context.
	 */
	public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
		List<WeakReference<Future<?>>> requestList;
		synchronized (requestMap) {
			// The list is removed under the lock and cancelled outside it. Later requests with the
			// same context therefore start a fresh list.
			requestList = requestMap.remove(context);
		}
		if (requestList != null) {
			for (WeakReference<Future<?>> requestRef : requestList) {
				Future<?> request = requestRef.get();
				// A null referent means the Future was already collected, so there is nothing left
				// to cancel.
				if (request != null) {
					// With mayInterruptIfRunning true, a running task is interrupted and its
					// isInterrupted checks suppress the callbacks. With false, a task that is
					// already running still delivers its result.
					request.cancel(mayInterruptIfRunning);
				}
			}
		}
	}

	private void sendRequest(Context context, final String method, final String url, final String contentType,
			final byte[] body, final AsyncHttpResponseHandler responseHandler) {
		Future<?> request = threadPool.submit(new Runnable() {
			@Override
			public void run() {
				BasicHttpResponse response;
				try {
					response = execute(method, url, contentType, body);
				} catch (IOException e) {
					// An interrupt means the request was cancelled, so no failure callback is
					// sent.
					if (!Thread.currentThread().isInterrupted()) {
						responseHandler.sendFailureMessage(e, null);
					}
					return;
				}
				if (!Thread.currentThread().isInterrupted()) {
					responseHandler.sendResponseMessage(response);
				}
			}
		});

		// A request made with a null context is not recorded and can't be cancelled through
		// cancelRequests. The Future is registered after submit, so the task may already be done
		// by now; cancelling a finished Future has no effect.
		if (context != null) {
			synchronized (requestMap) {
				List<WeakReference<Future<?>>> requestList = requestMap.get(context);
				if (requestList == null) {
					requestList = new LinkedList<WeakReference<Future<?>>>();
					requestMap.put(context, requestList);
				}
				requestList.add(new WeakReference<Future<?>>(request));
			}
		}
	}

	private static BasicHttpResponse execute(String method, String url, String contentType, byte[] body)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(DEFAULT_SOCKET_TIMEOUT);
			conn.setReadTimeout(DEFAULT_SOCKET_TIMEOUT);
			conn.setRequestMethod(method);
			// Asks the server for a gzip body. The read below unwraps it when Content-Encoding
			// says gzip.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				// The body length is known up front, so the body goes out with a fixed
				// Content-Length instead of chunked.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, conn.getResponseMessage());
			for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
				// HttpURLConnection reports the status line under a null key. That entry is
				// skipped because the status is already in the BasicHttpResponse.
				if (header.getKey() != null) {
					for (String value : header.getValue()) {
						response.addHeader(header.getKey(), value);
					}
				}
			}
			// Bodies of 4xx and 5xx replies come from the error stream, which can be null. In that
			// case the entity stays an empty array.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			byte[] data = new byte[0];
			if (in != null) {
				if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
					in = new GZIPInputStream(in);
				}
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				// Copies 8 KB chunks until read returns -1 (or 0).
				for (int n; (n = in.read(b)) > 0;) {
					buf.write(b, 0, n);
				}
				in.close();
				data = buf.toByteArray();
			}
			response.setEntity(new ByteArrayEntity(data));
			return response;
		} finally {
			// Runs after success and after every exception, so the connection is always released.
			conn.disconnect();
		}
	}
}
