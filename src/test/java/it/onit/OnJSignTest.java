/*
 * Tests the applet's signText against a PKCS#11 token that each test first fills through card,
 * while a Dialogs instance clicks through the applet's dialogs with its queued answers in order.
 * Each test then checks the result or error code, and the dialog messages in the order they
 * appeared. The PIN-prompt title in TITLE is the message Dialogs records for every PIN request.
 */
package it.onit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AuthProvider;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;

class OnJSignTest
{
	private static final String PIN = "12345678";
	private static final String TITLE = "Richiesta pin per smartcard";
	private static final long DAY = 24L * 3600 * 1000;

	/** Puts on the stand-in card one key with a certificate signed with the algorithm, that expires in the days given. */
	private static X509Certificate card(String algorithm, int days) throws Exception
	{
		// The provider is configured from a pkcs11.cfg file under the SystemRoot environment
		// directory, so these tests need that token set up.
		final AuthProvider provider = (AuthProvider) Security.getProvider("SunPKCS11").configure(System.getenv("SystemRoot") + "/pkcs11.cfg");
		final KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
		// Logging in with PIN is needed before entries can be deleted or written.
		keyStore.load(null, PIN.toCharArray());
		// Clearing every alias leaves exactly one key on the card, so the applet has only this
		// certificate to choose.
		for (String alias : Collections.list(keyStore.aliases())) keyStore.deleteEntry(alias);
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		final KeyPair keyPair = generator.generateKeyPair();
		final X500Name name = new X500Name("CN=Mario Rossi");
		final long now = System.currentTimeMillis();
		// Self-signed, with issuer equal to subject, and valid from a year ago to now plus days;
		// with days at -1 it expired a day ago.
		final X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, new Date(now - 365 * DAY), new Date(now + days * DAY), name, keyPair.getPublic())
				.build(new JcaContentSignerBuilder(algorithm).build(keyPair.getPrivate())));
		keyStore.setKeyEntry("firma", keyPair.getPrivate(), null, new Certificate[] { certificate });
		// Logging out makes the applet log in for itself, which is what brings up its PIN dialog.
		provider.logout();
		return certificate;
	}

	@Test
	void signsTextWithTheCardCertificate() throws Exception
	{
		final X509Certificate certificate = card("SHA256withRSA", 365);
		final OnJSign applet = new OnJSign();
		try (Dialogs dialogs = new Dialogs(PIN))
		{
			final String signature = applet.signText("ciao mondo", false);
			assertNotNull(signature);
			assertEquals(0, applet.getLastErrorCode());
			final CMSSignedData signedData = new CMSSignedData(Base64.decode(signature));
			assertArrayEquals("ciao mondo".getBytes(StandardCharsets.UTF_8), (byte[]) signedData.getSignedContent().getContent());
			final SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
			// The signer must verify with the public key of the certificate put on the card.
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
			final SigningCertificateV2 signingCertificate = SigningCertificateV2.getInstance(signer.getSignedAttributes()
					.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2).getAttrValues().getObjectAt(0));
			// The signing-certificate-v2 attribute must carry the SHA-256 hash of that
			// certificate's encoding.
			assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()),
					signingCertificate.getCerts()[0].getCertHash());
		}
	}

	@Test
	void signsBase64InputDecoded() throws Exception
	{
		card("SHA256withRSA", 365);
		final OnJSign applet = new OnJSign();
		try (Dialogs dialogs = new Dialogs(PIN))
		{
			final CMSSignedData signedData = new CMSSignedData(Base64.decode(applet.signText("Y2lhbw==", true)));
			assertArrayEquals("ciao".getBytes(StandardCharsets.UTF_8), (byte[]) signedData.getSignedContent().getContent());
			assertNull(applet.signText("non base64!", true));
			// Input that is not valid Base64 gives null and error code 1.
			assertEquals(1, applet.getLastErrorCode());
		}
	}

	@Test
	void asksThePinOnceUntilStopAndAgainAfterCancelOrWrongPin() throws Exception
	{
		card("SHA256withRSA", 365);
		final OnJSign applet = new OnJSign();
		// Trace: uno takes the first PIN, due asks nothing, and tre after stop takes the second.
		// After the next stop, quattro gets Cancel and cinque gets the wrong PIN. Its "Pin errato"
		// notice is closed with OK, and sei takes the last PIN.
		try (Dialogs dialogs = new Dialogs(PIN, PIN, "Cancel", "00000000", "OK", PIN))
		{
			assertNotNull(applet.signText("uno", false));
			assertNotNull(applet.signText("due", false));
			// Only one PIN request so far, so the login outlives a successful call until stop.
			assertEquals(List.of(TITLE), dialogs.messages);
			applet.stop();
			assertNotNull(applet.signText("tre", false));
			applet.stop();
			assertNull(applet.signText("quattro", false));
			assertEquals(4, applet.getLastErrorCode());
			assertEquals("Pin non inserito.", applet.getLastErrorDescription());
			assertNull(applet.signText("cinque", false));
			// A wrong PIN gives code 6, and the next call asks for the PIN again.
			assertEquals(6, applet.getLastErrorCode());
			assertNotNull(applet.signText("sei", false));
			assertEquals(List.of(TITLE, TITLE, TITLE, TITLE, "Pin errato", TITLE), dialogs.messages);
		}
	}

	@Test
	void findsNoCertificateSignedWithSha1() throws Exception
	{
		card("SHA1withRSA", 365);
		final OnJSign applet = new OnJSign();
		try (Dialogs dialogs = new Dialogs(PIN, "OK"))
		{
			assertNull(applet.signText("ciao", false));
			assertEquals(2, applet.getLastErrorCode());
			// A SHA-1-signed certificate is not offered: the applet reports it as not found with
			// code 2, after the PIN was already asked.
			assertEquals(List.of(TITLE, "Certificato non trovato.\r\nImpossibile continuare."), dialogs.messages);
		}
	}

	@Test
	void signsWithAnExpiredCertificateOnlyWhenForcedAndConfirmed() throws Exception
	{
		card("SHA256withRSA", -1);
		final OnJSign applet = new OnJSign();
		try (Dialogs dialogs = new Dialogs(PIN, "OK", "No", "Yes"))
		{
			assertNull(applet.signText("ciao", false));
			// Unforced, an expired certificate ends with code 3 after an OK-only notice.
			assertEquals(3, applet.getLastErrorCode());
			applet.setForceExpiredCert(true);
			// Forced, the applet asks instead, and answering No still gives code 3.
			assertNull(applet.signText("ciao", false));
			assertEquals(3, applet.getLastErrorCode());
			assertNotNull(applet.signText("ciao", false));
			// The fourth call signs without a new question or PIN, so the question is recorded
			// only twice.
			assertNotNull(applet.signText("ciao", false));
			final String question = "Certificato scaduto. Si desidera firmare lo stesso?";
			assertEquals(List.of(TITLE, "Certificato scaduto.\r\nImpossibile continuare.", question, question), dialogs.messages);
		}
	}
}
