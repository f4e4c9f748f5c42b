/*
 * Stand-in for the signing layer's signing service (by.telvavan.jce, over a hardware-bound crypto
 * provider that can't be had here): CMS with BouncyCastle and the key opened by JceInitService.
 */
package by.telvavan.jce.sgn;

import by.telvavan.jce.init.JceInitService;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.springframework.stereotype.Service;

@Service
public class JceSgnService {

	private final JceInitService jceInitService;

	public JceSgnService(JceInitService jceInitService) {
		this.jceInitService = jceInitService;
	}

	/**
	 * DER CMS SignedData with the signer's certificate; detached leaves the content out.
	 */
	public byte[] sign(byte[] data, boolean detached) throws Exception {
		PrivateKey key = jceInitService.getPrivateKey();
		X509Certificate certificate = jceInitService.getX509Certificate();
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256with" + key.getAlgorithm()).setProvider(BouncyCastleProvider.PROVIDER_NAME).build(key), certificate));
		generator.addCertificate(new JcaX509CertificateHolder(certificate));
		return generator.generate(new CMSProcessableByteArray(data), !detached).getEncoded("DER");
	}
}
