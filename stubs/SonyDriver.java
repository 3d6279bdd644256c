/*
 * Stand-in for the Sony camera driver program SonyDriver.exe that SonyCameraService runs. It talks to the
 * camera over Sony's CGI with digest authentication (inquiry.cgi for the system details, firmwareupdate.cgi
 * for the upload) and prints one JSON object: {"worked":true,"modelName":..,"version":..,"serialNo":..} for
 * "stats", {"worked":true} for "upgrade", or {"worked":false,"errorMessage":..,"errorCode":..}.
 *
 * Usage: SonyDriver.exe stats --address IP --port 80 --user USER --password PASSWORD
 *        SonyDriver.exe upgrade --address IP --port 80 --user USER --password PASSWORD --file PATH
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SonyDriver {
	private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	public static void main(String[] args) {
		Map<String, String> opts = new HashMap<>();
		for (int i = 1; i + 1 < args.length; i += 2)
			opts.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		String base = "http://" + opts.get("address") + ":" + opts.getOrDefault("port", "80");
		try {
			if (args.length > 0 && args[0].equals("stats")) {
				HttpResponse<String> r = send(opts, "GET", base + "/command/inquiry.cgi?inq=system", null, null);
				if (r.statusCode() != 200) {
					fail("Camera answered " + r.statusCode(), r.statusCode());
					return;
				}
				Map<String, String> v = new HashMap<>();
				for (String pair : r.body().trim().split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0)
						v.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
				System.out.println("{\"worked\":true,\"modelName\":" + json(v.get("ModelName")) + ",\"version\":"
						+ json(v.get("SoftVersion")) + ",\"serialNo\":" + json(v.get("Serial")) + "}");
			} else if (args.length > 0 && args[0].equals("upgrade") && opts.get("file") != null) {
				Path file = Path.of(opts.get("file"));
				String boundary = "----SonyDriver" + Long.toHexString(new SecureRandom().nextLong());
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getFileName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				body.write(Files.readAllBytes(file));
				body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
				HttpResponse<String> r = send(opts, "POST", base + "/command/firmwareupdate.cgi", body.toByteArray(),
						"multipart/form-data; boundary=" + boundary);
				if (r.statusCode() != 200)
					fail("Camera answered " + r.statusCode(), r.statusCode());
				else
					System.out.println("{\"worked\":true}");
			} else {
				fail("usage: SonyDriver.exe stats|upgrade --address IP --port PORT --user USER --password PASSWORD [--file PATH]", 2);
			}
		} catch (IOException | InterruptedException | RuntimeException e) {
			fail(e.toString(), -1);
		}
	}

	/** Sends the request; on a digest challenge sends it again with the answer. */
	private static HttpResponse<String> send(Map<String, String> opts, String method, String url, byte[] body, String type)
			throws IOException, InterruptedException {
		HttpResponse<String> r = CLIENT.send(request(method, url, body, type, null), HttpResponse.BodyHandlers.ofString());
		String challenge = r.headers().firstValue("WWW-Authenticate").orElse(null);
		if (r.statusCode() != 401 || challenge == null)
			return r;
		Map<String, String> c = new HashMap<>();
		Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(challenge.replaceFirst("^Digest\\s+", ""));
		while (m.find())
			c.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		URI uri = URI.create(url);
		String path = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
		String user = opts.getOrDefault("user", ""), cnonce = Long.toHexString(new SecureRandom().nextLong()), nc = "00000001";
		String ha1 = md5(user + ":" + c.get("realm") + ":" + opts.getOrDefault("password", ""));
		String ha2 = md5(method + ":" + path);
		String auth = "Digest username=\"" + user + "\", realm=\"" + c.get("realm") + "\", nonce=\"" + c.get("nonce")
				+ "\", uri=\"" + path + "\", algorithm=MD5";
		if (c.get("qop") != null)
			auth += ", qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\", response=\""
					+ md5(ha1 + ":" + c.get("nonce") + ":" + nc + ":" + cnonce + ":auth:" + ha2) + "\"";
		else
			auth += ", response=\"" + md5(ha1 + ":" + c.get("nonce") + ":" + ha2) + "\"";
		return CLIENT.send(request(method, url, body, type, auth), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpRequest request(String method, String url, byte[] body, String type, String auth) {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60)).method(method,
				body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
		if (type != null)
			b.header("Content-Type", type);
		if (auth != null)
			b.header("Authorization", auth);
		return b.build();
	}

	private static void fail(String message, int code) {
		System.out.println("{\"worked\":false,\"errorMessage\":" + json(message) + ",\"errorCode\":" + code + "}");
	}

	private static String json(String s) {
		if (s == null)
			return "null";
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\')
				sb.append('\\').append(ch);
			else if (ch < 0x20)
				sb.append(String.format("\\u%04x", (int) ch));
			else
				sb.append(ch);
		}
		return sb.append('"').toString();
	}

	private static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
