/*
 * Collects string fields and files for a request and turns them into either a query string or a
 * POST body. AsyncHttpClient calls getParamString for GET URLs, and getContentType plus getEntity
 * for POST. Both POST methods decide between url-encoded and multipart through isMultipart, so the
 * header and the body agree. Both maps keep insertion order, which is the order in which the
 * fields are written.
 */
package cn.com.dallanor.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A collection of string request parameters or files to send along with requests made from an
 * AsyncHttpClient. Sent url-encoded without files, as multipart/form-data with them.
 */
public class RequestParams {

	/**
	 * Separates the parts of the multipart body. The Content-Type header names the same constant,
	 * so the header and the body always match.
	 */
	private static final String BOUNDARY = "----RequestParamsBoundary7MA4YWxkTrZu0gW";

	protected final Map<String, String> urlParams = new LinkedHashMap<String, String>();
	protected final Map<String, File> fileParams = new LinkedHashMap<String, File>();
	private boolean useMultipartEntity;

	public RequestParams() {
	}

	/**
	 * Adds a key/value string pair to the request; a null value is ignored.
	 */
	public void put(String key, String value) {
		if (key != null && value != null) {
			urlParams.put(key, value);
		}
	}

	/**
	 * Adds a file to the request.
	 */
	public void put(String key, File file) throws FileNotFoundException {
		if (file == null || !file.isFile()) {
			// A missing path or a directory fails here, when put is called, not later when the
			// body is built.
			throw new FileNotFoundException(String.valueOf(file));
		}
		fileParams.put(key, file);
	}

	/**
	 * Sends the params as multipart/form-data even when there is no file.
	 */
	public void setUseMultipartEntity(boolean useMultipartEntity) {
		this.useMultipartEntity = useMultipartEntity;
	}

	String getParamString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : urlParams.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Keys and values are encoded as UTF-8 form data: put("q", "a b") then put("n",
				// "1") gives "q=a+b&n=1".
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	boolean isMultipart() {
		// Any file forces multipart, because url-encoding can't carry file contents.
		return useMultipartEntity || !fileParams.isEmpty();
	}

	String getContentType() {
		return isMultipart() ? "multipart/form-data; boundary=" + BOUNDARY : "application/x-www-form-urlencoded";
	}

	byte[] getEntity() throws IOException {
		if (!isMultipart()) {
			return getParamString().getBytes("UTF-8");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : urlParams.entrySet()) {
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n"
					+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
		}
		for (Map.Entry<String, File> e : fileParams.entrySet()) {
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
					+ e.getValue().getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			// The whole file is read into memory. An I/O error here propagates to whoever called
			// getEntity.
			out.write(Files.readAllBytes(e.getValue().toPath()));
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary carries two extra dashes after the last part.
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}
}
