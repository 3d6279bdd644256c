package com.elnoto.libraries.utils;

import com.elnoto.security.SecureContext;

import java.io.IOException;
import java.net.URI;

import javax.enterprise.context.ApplicationScoped;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

/**
 * HTTP(S) requests to devices on the site. Devices mostly present self-signed certificates issued
 * for an address rather than a name, so this context accepts self-signed certificates and does not
 * check the host name.
 */
@SecureContext.Device
@ApplicationScoped
public class WebUtils {

	private CloseableHttpClient client;

	/**
	 * Built once on first use and then shared; synchronized, so concurrent first calls build only
	 * one client.
	 */
	private synchronized CloseableHttpClient getClient() throws IOException {
		if (client == null) {
			try {
				SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(new TrustSelfSignedStrategy()).build();
				client = HttpClients.custom()
						.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE))
						.setMaxConnPerRoute(10).setMaxConnTotal(50).build();
			} catch (Exception e) {
				throw new IOException("Could not set up the device HTTP client", e);
			}
		}
		return client;
	}

	/**
	 * GETs the URI. The caller reads the response's entity, which releases the connection.
	 *
	 * @param timeoutMs connect, connection-wait and read timeout
	 */
	public HttpResponse httpGet(URI uri, Integer timeoutMs) throws IOException {
		HttpGet get = new HttpGet(uri);
		// timeoutMs must not be null, since unboxing it to int would throw.
		get.setConfig(RequestConfig.custom().setConnectTimeout(timeoutMs).setConnectionRequestTimeout(timeoutMs)
				.setSocketTimeout(timeoutMs).build());
		// The response is not closed here; while its entity is left unread, the connection stays
		// taken from the pool.
		return getClient().execute(get);
	}
}
