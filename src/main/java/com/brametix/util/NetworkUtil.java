/*
 * Replaces the JVM-wide HttpsURLConnection defaults so that later connections accept any server
 * certificate chain and any host name.
 */
package com.brametix.util;

import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class NetworkUtil {

	/** Lets HTTPS connections reach sites whose certificates can't be verified. */
	public static void enableSSLSocket() throws Exception {
		// Neither check ever throws, so every chain passes, and no accepted issuers are named.
		TrustManager[] trustAll = { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} };
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trustAll, new java.security.SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		// Every host is accepted, even one the certificate does not name.
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
	}
}
