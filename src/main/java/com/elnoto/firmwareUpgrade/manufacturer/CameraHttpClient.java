package com.elnoto.firmwareUpgrade.manufacturer;

import com.elnoto.libraries.security.Credential;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * HTTP to a camera with digest authentication (answered on the camera's 401 challenge), for the drivers that
 * read details and upload firmware over their maker's HTTP interface. A status other than 2xx throws.
 */
public class CameraHttpClient implements Closeable {
	/**
	 * Applies to connecting and to each wait for data, so a camera silent for longer than 60 s
	 * during an upload fails it.
	 */
	private static final int TIMEOUT_MILLIS = 60000;

	private final CloseableHttpClient client;

	public CameraHttpClient(String username, String password) {
		CredentialsProvider credentials = new BasicCredentialsProvider();
		// AuthScope.ANY offers these credentials to any host that challenges, including an upload
		// address on another host.
		credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS).setSocketTimeout(TIMEOUT_MILLIS).build();
		client = HttpClients.custom().setDefaultCredentialsProvider(credentials).setDefaultRequestConfig(config).build();
	}

	public CameraHttpClient(Credential credential) {
		// The password's characters are turned into a String for the HTTP client.
		this(credential.getUsername(), String.valueOf(credential.getProtectedPassword().getPassword()));
	}

	public String get(String url) throws IOException {
		return execute(new HttpGet(url));
	}

	public String execute(HttpUriRequest request) throws IOException {
		// BasicResponseHandler throws HttpResponseException, an IOException, for any status of 300
		// or more and returns the body as text.
		return client.execute(request, new BasicResponseHandler());
	}

	/** Sends the file as the named part of a multipart form. */
	public String uploadForm(HttpEntityEnclosingRequestBase request, String partName, File file) throws IOException {
		// The file's own name is sent as the part's file name, with content type
		// application/octet-stream.
		request.setEntity(MultipartEntityBuilder.create().addBinaryBody(partName, file, ContentType.DEFAULT_BINARY, file.getName()).build());
		return execute(request);
	}

	/** Sends the file as the whole body, naming it in a Content-Disposition header. */
	public String uploadBinary(HttpEntityEnclosingRequestBase request, File file) throws IOException {
		// The body is the file's bytes alone, with no multipart framing.
		request.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
		request.setEntity(new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM));
		return execute(request);
	}

	@Override
	public void close() throws IOException {
		// Releases the client's connections; the drivers close it through try-with-resources.
		client.close();
	}

	/** The first group of the pattern's first match, trimmed, or null. */
	public static String find(String text, String regex) {
		// The regex needs a capturing group, or group(1) throws; null text throws
		// NullPointerException. Example: "model=AB12 " with "model=(.*)" gives "AB12".
		Matcher matcher = Pattern.compile(regex).matcher(text);
		return matcher.find() ? matcher.group(1).trim() : null;
	}

	/** Sets the details that were found on the camera; missing ones leave the camera's values. */
	public static void fill(Camera camera, String model, String serialNumber, String macAddress, String firmwareVersion) {
		// The model goes into both the raw full name and the model.
		if (model != null) {
			camera.setModelFullNameRaw(model);
			camera.setCameraModel(model);
		}
		if (serialNumber != null)
			camera.setSerialNumber(serialNumber);
		if (macAddress != null)
			camera.setMacAddr(macAddress);
		if (firmwareVersion != null)
			camera.setCameraFirmwareVersion(firmwareVersion);
	}
}
