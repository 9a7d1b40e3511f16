package com.telbeza.lonestar.remote.util;

import android.content.Context;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The TLS setup of the app's HTTPS calls. It pins the server certificate that ships with the app
 * as the asset server_cert.pem: the SSLContext trusts that certificate only, and the web views
 * check a server certificate against it.
 */
public class SslProvider {

	private static final String CERTIFICATE_ASSET = "server_cert.pem";

	private static SslProvider instance;

	private final Context context;
	private Certificate pinnedCertificate;
	private SSLContext sslContext;

	private SslProvider(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized SslProvider getInstance(Context context) {
		if (instance == null) {
			instance = new SslProvider(context);
		}
		return instance;
	}

	/**
	 * Loads the pinned certificate and builds the SSLContext that trusts it. Runs once; a failure
	 * is logged and leaves both null.
	 */
	public synchronized void initialize() {
		if (sslContext != null) {
			return;
		}
		try (InputStream in = context.getAssets().open(CERTIFICATE_ASSET)) {
			Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			keyStore.setCertificateEntry("server", certificate);
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(keyStore);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(null, trustManagerFactory.getTrustManagers(), null);
			pinnedCertificate = certificate;
			sslContext = tls;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized SSLContext getSslContext() {
		initialize();
		return sslContext;
	}

	public synchronized Certificate getPinnedCertificate() {
		initialize();
		return pinnedCertificate;
	}

	/**
	 * The X.509 certificate behind a WebView's SslCertificate, or null.
	 */
	public Certificate findCertificate(SslCertificate sslCertificate) {
		if (sslCertificate == null) {
			return null;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return sslCertificate.getX509Certificate();
		}
		Bundle state = SslCertificate.saveState(sslCertificate);
		byte[] bytes = state.getByteArray("x509-certificate");
		if (bytes == null) {
			return null;
		}
		try {
			return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
		} catch (CertificateException e) {
			return null;
		}
	}
}
