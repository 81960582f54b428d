/*
 * Plain JUnit tests, run without Robolectric, of how RequestParams builds its body and content
 * type. They cover a multipart body when a file is present, a url-encoded body without files
 * unless multipart is asked for, and the refusal of a file that does not exist.
 */
package cn.com.dallanor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** RequestParams as the SDK's upload calls fill it: null values left out, url-encoded without files, multipart with them. */
public class RequestParamsTest {

	@Test
	public void fileMakesAMultipartBodyWithEveryPart() throws Exception {
		File voice = File.createTempFile("voice", ".amr");
		Files.write(voice.toPath(), "VOICE-BYTES".getBytes(StandardCharsets.UTF_8));
		RequestParams params = new RequestParams();
		params.put("imageName", "scene/1");
		// A null value is stored but must never appear as a part of the body.
		params.put("content", (String) null);
		params.put("voice", voice);

		String type = params.getContentType();
		assertTrue(type, type.startsWith("multipart/form-data; boundary="));
		String body = new String(params.getEntity(), StandardCharsets.UTF_8);
		// The boundary is read from the content type after '='; every part starts with "--" plus
		// that boundary, and the body ends with it followed by "--\r\n".
		String boundary = "--" + type.substring(type.indexOf('=') + 1);
		assertTrue(body.contains(boundary + "\r\nContent-Disposition: form-data; name=\"imageName\"\r\n"));
		assertTrue(body.contains("\r\n\r\nscene/1\r\n"));
		assertTrue(body.contains("name=\"voice\"; filename=\"" + voice.getName() + "\""));
		assertTrue(body.contains("\r\n\r\nVOICE-BYTES\r\n"));
		assertTrue(body.endsWith(boundary + "--\r\n"));
		assertFalse(body.contains("name=\"content\""));
	}

	@Test
	public void withoutFilesTheBodyIsUrlEncodedUnlessMultipartIsAskedFor() throws Exception {
		RequestParams params = new RequestParams();
		params.put("uid", "7");
		params.put("imageTag", "雪 山");
		assertEquals("application/x-www-form-urlencoded", params.getContentType());
		// Insertion order is kept, and "雪 山" is percent-encoded as UTF-8 bytes with the space
		// turned into '+'.
		assertEquals("uid=7&imageTag=%E9%9B%AA+%E5%B1%B1", new String(params.getEntity(), StandardCharsets.UTF_8));
		// Asking for multipart switches the type even though no file was added.
		params.setUseMultipartEntity(true);
		assertTrue(params.getContentType().startsWith("multipart/form-data"));
	}

	@Test(expected = FileNotFoundException.class)
	public void missingFileIsRefused() throws Exception {
		// put() throws at once for a file that does not exist, before any body is built.
		new RequestParams().put("image", new File("no-such-image.jpg"));
	}
}
