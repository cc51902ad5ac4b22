/*
 * Replacement for the app's backend (HttpRequest.SERVER) and its location relay
 * (GeolocationRequester), which can't be had here. One HTTP server on the JDK's
 * com.sun.net.httpserver serves the four pages the app calls:
 *   POST app/SkbqSpider/if/data_upload.jsp   decrypts and parses the measurement, stores it, answers
 *                                            with a summary worked out from it
 *   POST common/get_ftp_account.jsp          answers the account of package_name from the accounts
 *                                            file, 404 for a package it doesn't know
 *   POST pribevia/file_upload.jsp            saves the multipart part "file" under work_num
 *   POST relay/relay_location_info.jsp       stores the relayed request and answers what it received
 *
 * Run: java -cp target/stub-lib/json.jar stubs/QspiderBackend.java PORT [DATA_DIR] [ACCOUNTS_FILE]
 * (Maven copies org.json there: mvn -B test-compile).
 * DATA_DIR defaults to qspider-stub in the temp folder, ACCOUNTS_FILE to stubs/ftp_accounts.properties.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class QspiderBackend {

	/** The app's key (AES256Cipher.SECURITY_KEYCODE): AES-256/CBC/PKCS5, IV = its first 16 bytes. */
	static final String SECURITY_KEYCODE = "pribevia-qspider-aes256-seckey!!";
	static final Charset EUC_KR = Charset.forName("euc-kr");

	static Path dataDir;
	static Properties accounts = new Properties();
	static final AtomicInteger relayCount = new AtomicInteger();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		dataDir = Paths.get(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + "/qspider-stub");
		Path accountsFile = Paths.get(args.length > 2 ? args[2] : "stubs/ftp_accounts.properties");
		try (InputStream in = new FileInputStream(accountsFile.toFile())) {
			accounts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/app/SkbqSpider/if/data_upload.jsp", ex -> serve(ex, QspiderBackend::dataUpload));
		server.createContext("/common/get_ftp_account.jsp", ex -> serve(ex, QspiderBackend::ftpAccount));
		server.createContext("/pribevia/file_upload.jsp", ex -> serve(ex, QspiderBackend::fileUpload));
		server.createContext("/relay/relay_location_info.jsp", ex -> serve(ex, QspiderBackend::relay));
		server.start();
		System.out.println("QspiderBackend listening on 127.0.0.1:" + port + ", storing in " + dataDir);
	}

	interface Page {
		void handle(HttpExchange ex, byte[] body) throws Exception;
	}

	static void serve(HttpExchange ex, Page page) throws IOException {
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				reply(ex, 405, "POST only", StandardCharsets.UTF_8);
				return;
			}
			page.handle(ex, ex.getRequestBody().readAllBytes());
		} catch (Exception e) {
			reply(ex, 400, "bad request: " + e, StandardCharsets.UTF_8);
		} finally {
			ex.close();
		}
	}

	static void reply(HttpExchange ex, int status, String text, Charset charset) throws IOException {
		byte[] bytes = text.getBytes(charset);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=" + charset.name());
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	// ---- pages ----

	static void dataUpload(HttpExchange ex, byte[] body) throws Exception {
		String json = decrypt(new String(body, StandardCharsets.UTF_8).trim());
		JSONObject record = new JSONObject(json);
		JSONObject minfo = record.getJSONObject("minfo");
		String workNum = String.valueOf(record.getJSONObject("sender").opt("work_num"));
		store(Paths.get("upload", safe(workNum) + ".json"), json.getBytes(StandardCharsets.UTF_8));

		String text = "work_num=" + workNum
				+ "\nmsignals=" + size(record.optJSONArray("msignals"))
				+ "\nwifi=" + size(record.optJSONArray("wifi"))
				+ "\nlatitude=" + minfo.opt("latitude")
				+ "\nlongitude=" + minfo.opt("longitude")
				+ "\naddress=" + URLDecoder.decode(String.valueOf(minfo.opt("address")), StandardCharsets.UTF_8)
				+ "\nmac=" + URLDecoder.decode(String.valueOf(minfo.opt("mac")), StandardCharsets.UTF_8);
		reply(ex, 200, text, StandardCharsets.UTF_8);
	}

	static void ftpAccount(HttpExchange ex, byte[] body) throws Exception {
		String packageName = form(body).get("package_name");
		String account = packageName == null ? null : accounts.getProperty(packageName);
		if (account == null) {
			reply(ex, 404, "unknown package: " + packageName, StandardCharsets.UTF_8);
			return;
		}
		String[] f = account.split(",", -1);
		reply(ex, 200, xml("<ip>" + esc(f[0]) + "</ip><port>" + esc(f[1]) + "</port><user_id>" + esc(f[2])
				+ "</user_id><user_pw>" + esc(f[3]) + "</user_pw>"), EUC_KR);
	}

	static void fileUpload(HttpExchange ex, byte[] body) throws Exception {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, Part> parts = multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0]);
		for (String name : new String[] { "file", "mdn", "work_num" }) {
			if (!parts.containsKey(name)) {
				reply(ex, 200, xml("<result>1</result><result_desc>missing part: " + name + "</result_desc>"), EUC_KR);
				return;
			}
		}
		Part file = parts.get("file");
		String fileName = file.fileName == null ? "file" : safe(Paths.get(file.fileName).getFileName().toString());
		String workNum = safe(parts.get("work_num").text());
		store(Paths.get("files", workNum, fileName), file.data);
		reply(ex, 200, xml("<result>0</result><result_desc>saved " + esc(fileName) + " (" + file.data.length
				+ " bytes) for mdn " + esc(parts.get("mdn").text()) + "</result_desc>"), EUC_KR);
	}

	static void relay(HttpExchange ex, byte[] body) throws Exception {
		String json = form(body).get("param");
		JSONObject request = new JSONObject(json);
		String address = decrypt(String.valueOf(request.opt("address")));
		store(Paths.get("relay", System.currentTimeMillis() + "-" + relayCount.incrementAndGet() + ".json"), json.getBytes(StandardCharsets.UTF_8));
		reply(ex, 200, "cell_towers=" + size(request.optJSONArray("cell_towers"))
				+ "\nwifi_towers=" + size(request.optJSONArray("wifi_towers"))
				+ "\nlocations=" + size(request.optJSONArray("locations"))
				+ "\nmac=" + request.opt("mac")
				+ "\naddress=" + address, StandardCharsets.UTF_8);
	}

	// ---- helpers ----

	static String decrypt(String base64) throws Exception {
		byte[] key = SECURITY_KEYCODE.getBytes(StandardCharsets.UTF_8);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key, 0, 16));
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
	}

	static void store(Path relative, byte[] data) throws IOException {
		Path path = dataDir.resolve(relative);
		Files.createDirectories(path.getParent());
		Files.write(path, data);
	}

	static String safe(String name) {
		return name.replaceAll("[^0-9A-Za-z._-]", "_");
	}

	static int size(JSONArray list) {
		return list == null ? 0 : list.length();
	}

	static String xml(String inner) {
		return "<?xml version=\"1.0\" encoding=\"euc-kr\"?><response>" + inner + "</response>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static Map<String, String> form(byte[] body) {
		Map<String, String> map = new HashMap<>();
		for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	static class Part {
		String fileName;
		byte[] data;

		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	/** Splits a multipart/form-data body into its parts by the name of each Content-Disposition. */
	static Map<String, Part> multipart(byte[] body, String boundary) {
		Map<String, Part> parts = new LinkedHashMap<>();
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		// The first delimiter is the only one without a CRLF in front of it.
		int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
		while (pos >= 0) {
			int start = pos + delimiter.length - 2;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int dataStart = indexOf(body, headersEnd, start);
			int next = dataStart < 0 ? -1 : indexOf(body, delimiter, dataStart + 4);
			if (next < 0) {
				break;
			}
			String headers = new String(body, start, dataStart - start, StandardCharsets.UTF_8);
			String name = attribute(headers, "name");
			if (name != null) {
				Part part = new Part();
				part.fileName = attribute(headers, "filename");
				part.data = Arrays.copyOfRange(body, dataStart + 4, next);
				parts.put(name, part);
			}
			pos = next + 2;
		}
		return parts;
	}

	static String attribute(String headers, String key) {
		int i = headers.indexOf(" " + key + "=\"");
		if (i < 0) {
			return null;
		}
		int start = i + key.length() + 3;
		return headers.substring(start, headers.indexOf('"', start));
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
