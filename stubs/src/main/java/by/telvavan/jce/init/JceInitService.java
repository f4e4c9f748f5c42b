/*
 * Stand-in for the signing layer's set-up service (by.telvavan.jce, over a hardware-bound crypto
 * provider that can't be had here). BouncyCastle takes the provider's place and a PKCS#12
 * container file (setting jce.container) the place of the key container.
 */
package by.telvavan.jce.init;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class JceInitService {

	@Value("${jce.container:container.p12}")
	private String container;

	private PrivateKey privateKey;
	private X509Certificate certificate;
	private X509Certificate rootCertificate;

	public void initAvestProvider() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * Opens the key and certificate chain under alias; a wrong password or an unknown alias
	 * throws. storeType null means PKCS12.
	 */
	public boolean initPrivateKey(String alias, String password, String storeType) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(storeType == null ? "PKCS12" : storeType);
		try (InputStream in = new FileInputStream(container)) {
			keyStore.load(in, password.toCharArray());
		}
		PrivateKey key = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
		if (key == null) {
			throw new IllegalArgumentException("No key under alias " + alias + " in " + container);
		}
		Certificate[] chain = keyStore.getCertificateChain(alias);
		privateKey = key;
		certificate = (X509Certificate) chain[0];
		rootCertificate = (X509Certificate) chain[chain.length - 1];
		return true;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/**
	 * Null until a container is opened.
	 */
	public X509Certificate getX509Certificate() {
		return certificate;
	}

	/**
	 * TLS trusts the container's root certificate alone.
	 */
	public CloseableHttpClient getCloseableHttpClientWithROOTCertificate() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			if (rootCertificate != null) {
				trustStore.setCertificateEntry("root", rootCertificate);
			}
			SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(trustStore, null).build();
			return HttpClients.custom().setSSLContext(sslContext).build();
		} catch (Exception e) {
			throw new IllegalStateException("Error create HttpClient with ROOT certificate", e);
		}
	}
}
