/*
 * Stand-in for the IP cameras that the agent's firmware drivers talk to (Axis, Sony, Hikvision, Arecont,
 * Panasonic, Bosch, Vivotek, and ONVIF for any of them). One HTTP server on port 80 of each loopback address
 * given on the command line; each address is one camera whose maker, model, serial number, MAC address,
 * firmware version and login are held in memory. Every request needs HTTP digest authentication (MD5,
 * qop=auth). A firmware upload sets the camera's version to the one the uploaded file's name carries: the
 * name without its extension, after its last '_' (fw_9.81.2.bin gives 9.81.2).
 *
 * Run (port 80 needs root): java stubs/CameraStandIn.java IP,MAKER,MODEL,SERIAL,MAC,VERSION,USER,PASSWORD ...
 * e.g. java stubs/CameraStandIn.java 127.0.0.2,Axis,P1375,ACCC8E000001,AC:CC:8E:00:00:01,9.80.1,root,pass
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraStandIn {
	private static final String REALM = "CameraStandIn";
	private static final Map<InetAddress, Cam> CAMERAS = new HashMap<>();
	private static final Set<String> NONCES = ConcurrentHashMap.newKeySet();
	private static final SecureRandom RANDOM = new SecureRandom();

	static class Cam {
		String host, maker, model, serial, mac, version, user, password;
		Date versionDate = new Date();
	}

	public static void main(String[] args) throws IOException {
		if (args.length == 0) {
			System.err.println("usage: java CameraStandIn.java IP,MAKER,MODEL,SERIAL,MAC,VERSION,USER,PASSWORD ...");
			System.exit(2);
		}
		for (String arg : args) {
			String[] f = arg.split(",", -1);
			if (f.length != 8)
				throw new IllegalArgumentException("expected IP,MAKER,MODEL,SERIAL,MAC,VERSION,USER,PASSWORD: " + arg);
			Cam cam = new Cam();
			cam.maker = f[1]; cam.model = f[2]; cam.serial = f[3]; cam.mac = f[4]; cam.version = f[5];
			cam.user = f[6]; cam.password = f[7];
			InetAddress address = InetAddress.getByName(f[0]);
			if (!address.isLoopbackAddress())
				throw new IllegalArgumentException("only loopback addresses: " + f[0]);
			cam.host = address.getHostAddress();
			CAMERAS.put(address, cam);
			HttpServer server = HttpServer.create(new InetSocketAddress(address, 80), 50);
			server.createContext("/", CameraStandIn::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			System.out.println("camera " + cam.maker + " " + cam.model + " version " + cam.version + " at " + f[0] + ":80");
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Cam cam = CAMERAS.get(ex.getLocalAddress().getAddress());
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			int status;
			String reply;
			synchronized (cam) {
				if (!authorized(ex, cam)) {
					String nonce = Long.toHexString(RANDOM.nextLong());
					NONCES.add(nonce);
					ex.getResponseHeaders().add("WWW-Authenticate",
							"Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", qop=\"auth\", algorithm=MD5");
					status = 401;
					reply = "Unauthorized";
				} else {
					reply = answer(cam, ex.getRequestMethod(), path, query == null ? "" : query, ex, body);
					status = reply == null ? 404 : 200;
					if (reply == null)
						reply = "Not found";
				}
			}
			System.out.println(ex.getLocalAddress().getAddress().getHostAddress() + " " + ex.getRequestMethod() + " " + path
					+ " -> " + status);
			send(ex, status, reply);
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, String.valueOf(e));
		}
	}

	/** The reply to an authorized request, or null when this camera has no such request. */
	private static String answer(Cam cam, String method, String path, String query, HttpExchange ex, byte[] body) {
		String maker = cam.maker.toLowerCase();
		if (path.equals("/onvif/device_service") && method.equals("POST"))
			return onvif(cam, new String(body, StandardCharsets.UTF_8));
		if (path.equals("/onvif/firmware") && method.equals("POST"))
			return upgrade(cam, dispositionName(ex.getRequestHeaders().getFirst("Content-Disposition")));
		if (maker.contains("axis")) {
			if (path.equals("/axis-cgi/view/param.cgi"))
				return axisParams(cam, params(query).get("group"));
			if (path.equals("/axis-cgi/firmwareupgrade.cgi") && method.equals("POST"))
				return upgrade(cam, uploadedName(body)) == null ? null : "OK";
			if (path.equals("/axis-cgi/admin/pwdgrp.cgi") && method.equals("POST")) {
				Map<String, String> p = params(new String(body, StandardCharsets.UTF_8));
				// Only action=update for the one configured user is served, and the new password
				// is what later digest checks use; the real camera's account interface also adds
				// and removes accounts.
				if (!"update".equals(p.get("action")) || !cam.user.equals(p.get("user")) || p.get("pwd") == null)
					return "Error: no such account";
				cam.password = p.get("pwd");
				return "Modified account " + cam.user + ".";
			}
		} else if (maker.contains("sony")) {
			if (path.equals("/command/inquiry.cgi") && "system".equals(params(query).get("inq")))
				return "ModelName=" + cam.model + "&Serial=" + cam.serial + "&MacAddress=" + cam.mac + "&SoftVersion=" + cam.version;
			if (path.equals("/command/firmwareupdate.cgi") && method.equals("POST"))
				return upgrade(cam, uploadedName(body));
		} else if (maker.contains("hikvision") || maker.contains("3xlogic")) {
			if (path.equals("/ISAPI/System/deviceInfo"))
				return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DeviceInfo><deviceName>" + cam.maker + "</deviceName><model>"
						+ cam.model + "</model><serialNumber>" + cam.serial + "</serialNumber><macAddress>" + cam.mac
						+ "</macAddress><firmwareVersion>" + cam.version + "</firmwareVersion></DeviceInfo>";
			if (path.equals("/ISAPI/System/updateFirmware") && method.equals("PUT"))
				return upgrade(cam, uploadedName(body)) == null ? null
						: "<ResponseStatus><statusCode>1</statusCode><statusString>OK</statusString></ResponseStatus>";
		} else if (maker.contains("arecont")) {
			if (path.equals("/get")) {
				String value = Map.of("model", cam.model, "serial", cam.serial, "mac", cam.mac, "fwversion", cam.version).get(query);
				return value == null ? null : query + "=" + value;
			}
			if (path.equals("/upgrade.cgi") && method.equals("POST"))
				return upgrade(cam, uploadedName(body));
		} else if (maker.contains("panasonic")) {
			if (path.equals("/cgi-bin/getinfo"))
				return "MODEL=" + cam.model + "\r\nSERIAL=" + cam.serial + "\r\nMAC=" + cam.mac + "\r\nSOFTVERSION=" + cam.version + "\r\n";
			if (path.equals("/cgi-bin/fwupload") && method.equals("POST"))
				return upgrade(cam, uploadedName(body));
		} else if (maker.contains("bosch")) {
			if (path.equals("/rcp.xml")) {
				String command = params(query).get("command");
				String value = Map.of("0x0aea", cam.model, "0x0ae7", cam.serial, "0x00bc", cam.mac, "0x002f", cam.version)
						.get(String.valueOf(command).toLowerCase());
				return value == null ? null : "<rcp><command><hex>" + command + "</hex></command><result><str>" + value
						+ "</str></result></rcp>";
			}
			if (path.equals("/upload.htm") && method.equals("POST"))
				return upgrade(cam, uploadedName(body));
		} else if (maker.contains("vivotek")) {
			if (path.equals("/cgi-bin/admin/getparam.cgi")) {
				Map<String, String> values = Map.of("system_info_modelname", cam.model, "system_info_serialnumber", cam.serial,
						"network_macaddress", cam.mac, "system_info_firmwareversion", cam.version);
				StringBuilder sb = new StringBuilder();
				for (String name : query.split("&")) {
					if (values.containsKey(name))
						sb.append(name).append("='").append(values.get(name)).append("'\r\n");
				}
				return sb.toString();
			}
			if (path.equals("/cgi-bin/admin/upgrade.cgi") && method.equals("POST"))
				return upgrade(cam, uploadedName(body));
		}
		return null;
	}

	private static String axisParams(Cam cam, String group) {
		if ("Properties.Firmware".equals(group))
			return "root.Properties.Firmware.BuildDate=" + String.format("%tb %<td %<tY %<tH:%<tM", cam.versionDate)
					+ "\nroot.Properties.Firmware.Version=" + cam.version + "\n";
		if ("Network.eth0".equals(group))
			return "root.Network.eth0.MACAddress=" + cam.mac + "\n";
		if ("Properties.System".equals(group))
			return "root.Properties.System.SerialNumber=" + cam.serial + "\n";
		if ("Brand".equals(group))
			return "root.Brand.Brand=" + cam.maker.toUpperCase() + "\nroot.Brand.ProdFullName=" + cam.maker.toUpperCase() + " "
					+ cam.model + " Network Camera\nroot.Brand.ProdShortName=" + cam.maker.toUpperCase() + " " + cam.model + "\n";
		return "# Error: Error -1 getting param in group '" + group + "'\n";
	}

	private static String onvif(Cam cam, String soap) {
		String body;
		if (soap.contains("GetDeviceInformation"))
			body = "<tds:GetDeviceInformationResponse><tds:Manufacturer>" + cam.maker + "</tds:Manufacturer><tds:Model>" + cam.model
					+ "</tds:Model><tds:FirmwareVersion>" + cam.version + "</tds:FirmwareVersion><tds:SerialNumber>" + cam.serial
					+ "</tds:SerialNumber><tds:HardwareId>" + cam.model + "</tds:HardwareId></tds:GetDeviceInformationResponse>";
		else if (soap.contains("GetNetworkInterfaces"))
			body = "<tds:GetNetworkInterfacesResponse><tds:NetworkInterfaces token=\"eth0\"><tt:Enabled>true</tt:Enabled><tt:Info>"
					+ "<tt:Name>eth0</tt:Name><tt:HwAddress>" + cam.mac + "</tt:HwAddress></tt:Info></tds:NetworkInterfaces>"
					+ "</tds:GetNetworkInterfacesResponse>";
		else if (soap.contains("StartFirmwareUpgrade"))
			body = "<tds:StartFirmwareUpgradeResponse><tds:UploadUri>http://" + cam.host + "/onvif/firmware</tds:UploadUri>"
					+ "<tds:UploadDelay>PT0S</tds:UploadDelay><tds:ExpectedDownTime>PT60S</tds:ExpectedDownTime>"
					+ "</tds:StartFirmwareUpgradeResponse>";
		else
			return null;
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
				+ " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\"><s:Body>"
				+ body + "</s:Body></s:Envelope>";
	}

	/** Installs the firmware the file name carries; null (not found) when no file name came. */
	private static String upgrade(Cam cam, String fileName) {
		if (fileName == null || fileName.isEmpty())
			return null;
		String base = fileName.replaceFirst("\\.[A-Za-z]+$", "");
		String version = base.substring(base.lastIndexOf('_') + 1);
		System.out.println("firmware " + fileName + ": " + cam.maker + " " + cam.model + " " + cam.version + " -> " + version);
		// The uploaded bytes are never read beyond the file name, and the new version shows on the
		// very next request with no restart, even though the ONVIF reply announces 60 seconds of
		// expected downtime; a real camera installs the image and reboots.
		cam.version = version;
		cam.versionDate = new Date();
		return "Upgrade to " + version + " accepted";
	}

	/** The file name of the first file part of a multipart body. */
	private static String uploadedName(byte[] body) {
		Matcher m = Pattern.compile("Content-Disposition:[^\r\n]*filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE)
				.matcher(new String(body, StandardCharsets.ISO_8859_1));
		return m.find() ? m.group(1) : null;
	}

	private static String dispositionName(String disposition) {
		if (disposition == null)
			return null;
		Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(disposition);
		return m.find() ? m.group(1) : null;
	}

	private static Map<String, String> params(String query) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String pair : query.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	/** Checks an RFC 2617 digest Authorization header against the camera's login. */
	private static boolean authorized(HttpExchange ex, Cam cam) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7))
			return false;
		Map<String, String> p = new HashMap<>();
		Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header.substring(7));
		while (m.find())
			p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		String uri = p.get("uri");
		String requested = ex.getRequestURI().toString();
		if (!cam.user.equals(p.get("username")) || !REALM.equals(p.get("realm")) || !NONCES.contains(p.get("nonce"))
				|| uri == null || !(uri.equals(requested) || uri.endsWith(requested)))
			return false;
		String ha1 = md5(cam.user + ":" + REALM + ":" + cam.password);
		String ha2 = md5(ex.getRequestMethod() + ":" + uri);
		String expected = p.get("qop") == null ? md5(ha1 + ":" + p.get("nonce") + ":" + ha2)
				: md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
		return expected.equals(p.get("response"));
	}

	private static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange ex, int status, String reply) throws IOException {
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
