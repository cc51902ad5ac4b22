/*
 * Exercises the HTTP request classes against the stub backend, which each test starts first. Each
 * request takes a TestHandler and reports back through one Message: what is 0 on success with a
 * ContentValues in obj, and -1 on failure. The tests cover the FTP account lookup by package name,
 * a refused data upload, and a multipart file upload whose stored copy is compared byte for byte.
 */
package com.pribevia.qspider.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Message;

import com.pribevia.app.StubBackend;
import com.pribevia.app.TestHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestsTest {

	@Before
	public void startBackend() throws Exception {
		StubBackend.start();
	}

	/**
	 * Posts package_name as a single form pair and waits for the one reply message.
	 */
	private Message ftpAccount(String packageName) throws Exception {
		TestHandler handler = new TestHandler();
		new HttpGetFtpAccount().request(handler, Collections.singletonList(new BasicNameValuePair("package_name", packageName)));
		return handler.await();
	}

	@Test
	public void fetchesTheAccountOfAPackage() throws Exception {
		Message message = ftpAccount("com.pribevia.app");
		assertEquals(0, message.what);
		ContentValues account = (ContentValues) message.obj;
		assertEquals("127.0.0.1", account.getAsString("ip"));
		// The port comes back as an Integer, not as text.
		assertEquals(Integer.valueOf(2121), account.getAsInteger("port"));
		assertEquals("qspider", account.getAsString("user_id"));
		assertEquals("qspider-pw", account.getAsString("user_pw"));
	}

	@Test
	public void anUnknownPackageFailsAndANonNumericPortBecomes21() throws Exception {
		// The stub has no account for this package, so the reply is -1. The viewer package's
		// account has a non-numeric port, which becomes 21.
		assertEquals(-1, ftpAccount("com.example.unknown").what);
		Message message = ftpAccount("com.pribevia.viewer");
		assertEquals(0, message.what);
		assertEquals(Integer.valueOf(21), ((ContentValues) message.obj).getAsInteger("port"));
	}

	@Test
	public void anUploadTheServerRefusesIsAFailure() throws Exception {
		TestHandler handler = new TestHandler();
		// The stub refuses an empty JSON object, and the request reports that as -1.
		new HttpUploadData().request(handler, new JSONObject());
		assertEquals(-1, handler.await().what);
	}

	@Test
	public void uploadsAFileWithMdnAndWorkNum() throws Exception {
		File file = File.createTempFile("measure", ".txt");
		// The CRLF and the line starting with "--" check that multipart boundaries and line ends
		// leave the bytes unchanged.
		byte[] content = "radio log\r\n--line two\n".getBytes(StandardCharsets.UTF_8);
		Files.write(file.toPath(), content);

		TestHandler handler = new TestHandler();
		// The parts go in order: the file, then the MDN, then the work number. The stub stores the
		// upload in a folder named after the work number.
		new HttpUploadFile().request(handler, Arrays.asList(new FileBody(file), new StringBody("01012345678"), new StringBody("W-2026")));
		Message message = handler.await();

		assertEquals(0, message.what);
		ContentValues result = (ContentValues) message.obj;
		assertEquals(Integer.valueOf(0), result.getAsInteger("result"));
		// result_desc names the file together with its byte count.
		assertTrue(result.getAsString("result_desc"), result.getAsString("result_desc").contains(file.getName() + " (" + content.length + " bytes)"));
		assertArrayEquals(content, Files.readAllBytes(new File(StubBackend.DATA, "files/W-2026/" + file.getName()).toPath()));
	}
}
