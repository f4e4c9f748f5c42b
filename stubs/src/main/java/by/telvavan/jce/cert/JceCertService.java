/*
 * Stand-in for the signing layer's certificate service (by.telvavan.jce, over a hardware-bound
 * crypto provider that can't be had here).
 */
package by.telvavan.jce.cert;

import by.telvavan.jce.domain.UserCertificate;

import java.io.IOException;
import java.security.cert.X509Certificate;

import org.springframework.stereotype.Service;

@Service
public class JceCertService {

	/**
	 * Reads the owner from the certificate; a null certificate (no container opened) throws
	 * NullPointerException.
	 */
	public UserCertificate define(X509Certificate certificate) throws IOException {
		return new UserCertificate(certificate.getSubjectX500Principal().getName());
	}
}
