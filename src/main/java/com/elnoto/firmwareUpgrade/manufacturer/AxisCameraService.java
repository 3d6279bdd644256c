/*
 * Talks to an Axis camera over plain HTTP to read its identity details, upload a firmware image
 * and change a user's password. Each request uses HTTP digest authentication done by hand. One
 * client first sends the request without credentials, authorize pulls the WWW-Authenticate
 * challenge out of a 401 reply, and a DigestScheme turns it and the credentials into an
 * Authorization header added to the same request. A second client then sends that request again.
 * Details come from several param.cgi groups, and regexes over the plain-text replies pick out
 * values to set on the Camera.
 */
package com.elnoto.firmwareUpgrade.manufacturer;

import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.driver.CameraDetailService;
import com.elnoto.driver.FirmwareUpgradeService;
import com.elnoto.libraries.security.Credential;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AxisCameraService implements CameraDetailService, FirmwareUpgradeService {

	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(AxisCameraService.class.getName());

	/**
	 * Each pattern captures the rest of the line after "key=" and any spaces; "." stops at a line
	 * end, so "SerialNumber= ABC123" gives "ABC123". find takes the first occurrence anywhere in a
	 * reply, and "Version=" also matches inside longer keys ending in that text.
	 */
	private static final String SERIAL_NUMBER_REGEX = "SerialNumber=\\s*(.*)";
	private static final String MAC_REGEX = "MACAddress=\\s*(.*)";
	private static final String PRODUCT_REGEX = "ProdFullName=\\s*(.*)";
	private static final String FIRMWARE_REGEX = "Version=\\s*(.*)";
	private static final String BUILD_TIME_REGEX = "BuildDate=\\s*(.*)";
	private static final String SHORTNAME_REGEX = "ProdShortName=\\s*(.*)";
	private static final Pattern productPattern = Pattern.compile(PRODUCT_REGEX);
	private static final Pattern serialNoPattern = Pattern.compile(SERIAL_NUMBER_REGEX);
	private static final Pattern macAddressPattern = Pattern.compile(MAC_REGEX);
	private static final Pattern firmwarePattern = Pattern.compile(FIRMWARE_REGEX);
	private static final Pattern buildTimePattern = Pattern.compile(BUILD_TIME_REGEX);
	private static final Pattern shortnamePattern = Pattern.compile(SHORTNAME_REGEX);

	@Override
	public void addDetails(Camera camera, Credential credential) throws IOException {
		String username = credential.getUsername();
		String password = String.valueOf(credential.getProtectedPassword().getPassword());
		String ip = InetAddressUtils.toUriString(camera.getIpAddr());

		// This client sends the authenticated requests and is shared by every group; the challenge
		// client is made anew for each group.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		DefaultHttpClient httpAuthorizeClient = null;

		List<HttpGet> urls = new ArrayList<>();
		// Four groups are read one after another, each with its own request, challenge and reply.
		urls.add(new HttpGet("http://" + ip + "/axis-cgi/view/param.cgi?action=list&group=Properties.Firmware"));
		urls.add(new HttpGet("http://" + ip + "/axis-cgi/view/param.cgi?action=list&group=Network.eth0"));
		urls.add(new HttpGet("http://" + ip + "/axis-cgi/view/param.cgi?action=list&group=Properties.System"));
		urls.add(new HttpGet("http://" + ip + "/axis-cgi/view/param.cgi?action=list&group=Brand"));

		try {
			for (HttpGet httpget : urls) {
				log.info("Requesting url: " + httpget);
				// A new challenge is taken for each URL, so every request gets an Authorization
				// header built from its own challenge.
				httpAuthorizeClient = new DefaultHttpClient();
				HttpResponse response = httpAuthorizeClient.execute(httpget);
				Header authHeader = authorize(response);
				DigestScheme digestScheme = new DigestScheme();

				// When the first reply is not a 401 the request is still sent a second time, just
				// without an Authorization header.
				if (authHeader != null) {
					digestScheme.processChallenge(authHeader);
					UsernamePasswordCredentials creds
							= new UsernamePasswordCredentials(username, password);
					httpget.addHeader(digestScheme.authenticate(creds, httpget));
				}
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler throws an HttpResponseException, a kind of IOException, for
				// status 300 or above; that is not caught here, so it leaves the method after the
				// finally block closes the clients.
				String responseBody = httpClient.execute(httpget, responseHandler);
				Matcher productMatcher = productPattern.matcher(responseBody);
				Matcher shortnameMatcher = shortnamePattern.matcher(responseBody);
				Matcher serialMatcher = serialNoPattern.matcher(responseBody);
				Matcher firmwareMatcher = firmwarePattern.matcher(responseBody);
				Matcher buildTimeMatcher = buildTimePattern.matcher(responseBody);
				Matcher macMatcher = macAddressPattern.matcher(responseBody);

				// Every pattern is tried on every group's reply, and a field is set only when its
				// key is found, so a key found in a later group overwrites the value set from an
				// earlier one.
				if (productMatcher.find()) {
					log.info("Camera Full Name: " + productMatcher.group(1));
					camera.setModelFullNameRaw(productMatcher.group(1));
				}

				if (shortnameMatcher.find()) {
					String modelShortName = shortnameMatcher.group(1);
					log.info("Model: " + modelShortName);
					camera.setCameraModel(modelShortName);
					camera.setModelShortNameRaw(modelShortName);
				}

				if (serialMatcher.find()) {
					log.info("Serial Number: " + serialMatcher.group(1));
					camera.setSerialNumber(serialMatcher.group(1));
				}

				if (firmwareMatcher.find()) {
					log.info("Firmware Version" + firmwareMatcher.group(1));
					camera.setCameraFirmwareVersion(firmwareMatcher.group(1));
				}

				if (buildTimeMatcher.find()) {
					log.info("Build time: " + buildTimeMatcher.group(1));
					camera.setBuildTime(buildTimeMatcher.group(1));
				}

				if (macMatcher.find()) {
					log.info("MAC Address: " + macMatcher.group(1));
					camera.setMacAddr(macMatcher.group(1));
				}
				// The challenge client is closed at the end of each loop pass; the finally block
				// closes the last one again if the loop ends early.
				httpAuthorizeClient.getConnectionManager().shutdown();
			}

		}
		catch (AuthenticationException e) {
			log.error("Error authenticating", e);
		}
		catch (MalformedChallengeException e) {
			log.error("Invalid Challenge", e);
		}
		finally {
			httpClient.getConnectionManager().shutdown();
			if (httpAuthorizeClient != null) {
				httpAuthorizeClient.getConnectionManager().shutdown();
			}
		}
	}

	private Header authorize(HttpResponse response) throws IOException, MalformedChallengeException {
		// A challenge is returned only for status 401; any other status, or a 401 without that
		// header, gives null.
		if (response.getStatusLine().getStatusCode() == 401) {
			return response.getFirstHeader("WWW-Authenticate");
		}
		return null;
	}

	@Override
	public void upgradeFirmware(FirmwareUpgradeDto.CameraTarget camera, String file) throws IOException {
		String ip = InetAddressUtils.toUriString(camera.getIpAddress());
		DefaultHttpClient httpclient = new DefaultHttpClient();
		DefaultHttpClient httpAuthorizeClient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost("http://" + ip + "/axis-cgi/firmwareupgrade.cgi?type=normal");
			// This first POST has no body; it is sent only to draw the digest challenge.
			HttpResponse response = httpAuthorizeClient.execute(httpPost);
			Header authHeader = authorize(response);
			DigestScheme digestScheme = new DigestScheme();

			// The image is uploaded only after a challenge; a camera that does not ask for
			// authentication gets no upload, and the method fails below instead.
			if (authHeader != null) {
				digestScheme.processChallenge(authHeader);
				UsernamePasswordCredentials creds
						= new UsernamePasswordCredentials(camera.getUsername(), camera.getPassword());
				httpPost.addHeader(digestScheme.authenticate(creds, httpPost));
				File fileToUpload = new File(file);
				MultipartEntity entity = new MultipartEntity();
				entity.addPart("file", new FileBody(fileToUpload));
				httpPost.setEntity(entity);
				// The multipart body with the image goes out on the second, authenticated client.
				HttpResponse res = httpclient.execute(httpPost);
				log.info("Firmware upgrade res: " + res.getStatusLine());
				log.info("Firmware upgrade res status code: " + res.getStatusLine().getStatusCode());
				// The whole reply body is read just for logging, before the status check.
				log.info("Firmware upgrade response: " + IOUtils.toString(res.getEntity().getContent()));
				if (res.getStatusLine().getStatusCode() != 200) {
					// Any status other than 200, including other 2xx codes, counts as a refused
					// upgrade.
					throw new IOException("Firmware upgrade refused: " + res.getStatusLine());
				}
			}
			else {
				throw new IOException("No digest challenge for the firmware upgrade: " + response.getStatusLine());
			}
		}
		catch (MalformedChallengeException e) {
			log.info("Invalid Challenge", e);
			throw new IOException(e);
		}
		catch (IOException | AuthenticationException e) {
			log.error("Error", e);
			throw new IOException(e);
		}
		catch (Exception e) {
			log.info("Generic Exception" + e);
			log.error("Generic Exception ", e);
			throw new IOException(e);
		}
		finally {
			httpclient.getConnectionManager().shutdown();
			httpAuthorizeClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Changes the password of a particular user in an Axis Camera.
	 *
	 * @param camera          object that contains camera details.
	 * @param credential      users credentials to login .
	 * @param newPassword     the new password for the user.
	 * @return                boolean value, true if password has been changed
	 * @throws IOException    if connection fails
	 */
	public boolean changePassword(Camera camera, Credential credential, String newPassword) throws IOException {
		String ip = InetAddressUtils.toUriString(camera.getIpAddr());
		String uname = credential.getUsername();
		String pass = String.valueOf(credential.getProtectedPassword().getPassword());
		// Both clients are closed by try-with-resources whatever path the method leaves by.
		try (final CloseableHttpClient httpclient = HttpClients.createDefault();
				final CloseableHttpClient httpAuthorizeClient = HttpClients.createDefault()) {
			URI uri = new URIBuilder()
					.setScheme("http")
					.setHost(ip)
					.setPath("/axis-cgi/admin/pwdgrp.cgi")
					.build();

			// the new password goes in the form body, not in the URI
			log.info("URI is " + uri);
			HttpPost httpPost = new HttpPost(uri);
			// The body updates the password of the same user whose credentials sign the request,
			// with user=uname and pwd=newPassword, sent UTF-8 form-encoded.
			httpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(
					new BasicNameValuePair("action", "update"),
					new BasicNameValuePair("user", uname),
					new BasicNameValuePair("pwd", newPassword)), StandardCharsets.UTF_8));
			// The first send already carries the full form; if the camera answers without a 401
			// the same form is still sent again below.
			HttpResponse response = httpAuthorizeClient.execute(httpPost);
			Header authHeader = authorize(response);
			DigestScheme digestScheme = new DigestScheme();
			if (authHeader != null) {
				digestScheme.processChallenge(authHeader);
				UsernamePasswordCredentials creds = new UsernamePasswordCredentials(uname, pass);
				// The three-argument authenticate is called with a null HttpContext.
				httpPost.addHeader(digestScheme.authenticate(creds, httpPost, null));
			}
			CloseableHttpResponse reply = httpclient.execute(httpPost);

			HttpEntity resEntity = reply.getEntity();
			log.info(resEntity);
			String result = EntityUtils.toString(resEntity);
			int responseCode = reply.getStatusLine().getStatusCode();
			// Success needs both status 200 and the text "Modified account" in the reply; any
			// other reply returns false.
			if (responseCode == 200 && result.contains("Modified account")) {
				log.info("Changing password Successful");
				return true;
			}
			else {
				log.error("Something went wrong!!");
				return false;
			}
		}
		catch (URISyntaxException | AuthenticationException | MalformedChallengeException e) {
			log.error(e);
		}
		return false;
	}
}
