package cn.com.dallanor.http;

import android.os.Message;

import cn.com.dallanor.util.DecStr;
import cn.com.dallanor.util.ZipStr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Handles bodies made of several segments, split according to the "lengthn" header. Each segment
 * becomes one UTF-8 string in the list, in body order.
 */
public class ZipFilesHttpResponseHandler extends AsyncHttpResponseHandler {

	/**
	 * Raw value of the "lengthn" header from the latest response, passed unchanged to
	 * ZipStr.splitByte.
	 */
	private String lengthn;//分割长度

	public ZipFilesHttpResponseHandler(boolean needDecrypt, boolean needUncompress) {
		super(needDecrypt, needUncompress);
	}

	/**
	 * Fired when a request returns successfully, override to handle in your own code
	 * 
	 * @param msgs the body of the HTTP response from the server
	 */
	public void onSuccess(List<String> msgs) {
	}

	/**
	 * Fired when a request returns successfully, override to handle in your own code
	 * 
	 * @param statusCode the status code of the response
	 * @param msgs the body of the HTTP response from the server
	 */
	public void onSuccess(int statusCode, List<String> msgs) {
		onSuccess(msgs);
	}

	/**
	 * Fired when a request returns successfully, override to handle in your own code
	 * 
	 * @param statusCode the status code of the response
	 * @param responses the headers of the HTTP response
	 * @param msgs the body of the HTTP response from the server
	 */
	public void onSuccess(int statusCode, Header[] responses, List<String> msgs) {
		// The success overloads chain from the most detailed to the simplest, so a subclass can
		// override whichever level it needs.
		onSuccess(statusCode, msgs);
	}

	/**
	 * Fired when a request fails, override to handle in your own code
	 *
	 * @param error the underlying cause of the failure
	 * @param content the response body, if any
	 */
	@Override
	public void onFailure(Throwable error, String content) {
	}

	/**
	 * The list reaches the failure callback only as its toString() text, or as null.
	 */
	void sendFailureMessage(Throwable e, List<String> responseBody) {
		sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { e, responseBody == null ? null : responseBody.toString() }));
	}
	
	void sendSuccessMessage(int statusCode, Header[] header, List<String> message) {
		sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[] { statusCode, header, message }));
	}

	void handleSuccessMessage(int statusCode, Header[] header, List<String> message) {
		onSuccess(statusCode, header, message);
	}

	@Override
	void handleFailureMessage(Throwable e, String responseBody) {
		onFailure(e, responseBody);
	}

	/**
	 * The msg.obj layouts must match the send methods: success carries {status, headers, list} and
	 * failure carries {throwable, string}.
	 */
	@Override
	void handleMessage(Message msg) {
		Object[] response;
		
		switch (msg.what) {
			case SUCCESS_MESSAGE:
				response = (Object[]) msg.obj;
				handleSuccessMessage(((Integer) response[0]).intValue(), (Header[]) response[1], (List<String>) response[2]);
				break;
			case FAILURE_MESSAGE:
				response = (Object[]) msg.obj;
				handleFailureMessage((Throwable) response[0], (String) response[1]);
				break;
		}
	}

	@Override
	void sendResponseMessage(HttpResponse response) {
		StatusLine status = response.getStatusLine();
		List<String> responseBody = null;
		try {
			HttpEntity entity = null;
			HttpEntity temp = response.getEntity();
			if (temp != null) {
				// Buffering reads the whole content so it can be turned into bytes afterwards.
				entity = new BufferedHttpEntity(temp);
			}
			
			byte[] responseBodyAsBytes = EntityUtils.toByteArray(entity);
			// A response without this header is reported as a failure before any segment is
			// decoded.
			Header lengthHeader = response.getFirstHeader("lengthn");
			if (lengthHeader == null) {
				throw new IOException("no lengthn header");
			}
			lengthn = lengthHeader.getValue();
			List<byte[]> bytes = ZipStr.splitByte(responseBodyAsBytes, lengthn);
			responseBody = new ArrayList<String>();
			for (byte[] bt : bytes) {
				// Each segment is decrypted before it is uncompressed, undoing the layers in
				// reverse order. Only the decryption step depends on a flag.
				if (needDecrypt) {
					bt = DecStr.decrypt(bt);
				}
				byte[] unzipBytes = ZipStr.uncompress(bt);
				responseBody.add(new String(unzipBytes, "UTF-8"));
			}
		} catch (IOException e) {
			// The cast selects the inherited String overload rather than the List one. A decoding
			// error is reported without body or status.
			sendFailureMessage(e, (String) null);
			return;
		}
		
		// Decoding runs before the status check, so a status of 300 or more still passes the
		// decoded segments to the failure path.
		if (status.getStatusCode() >= 300) {
			sendFailureMessage(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), responseBody);
		} else {
			sendSuccessMessage(status.getStatusCode(), response.getAllHeaders(), responseBody);
		}
	}

}
