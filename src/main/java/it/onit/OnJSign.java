/*
 * Signs a string with a private key on a PKCS#11 smart card and returns a Base64-encoded CMS
 * signed-data blob that contains the document, the signer's certificate chain and a SHA-256
 * signing-certificate-v2 attribute. A signing request goes from signText through doSignText, which
 * tries each candidate native library; GetConfig builds a SunPKCS11 configuration for it, and
 * firma logs in to the token. getSignedDataGenerator then picks an SHA256withRSA certificate and
 * builds the generator, and sign encodes the result. The PIN, the expired-certificate bypass and
 * the last error code and description persist between calls until stop clears them.
 */
package it.onit;

import java.applet.Applet;
import java.awt.Graphics;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

public class OnJSign extends Applet
{
	/**
	 * Libraries are tried in this order, and only those present under the System32 folder are
	 * used; the first whose attempt does not end with code 2 or 5 decides the outcome.
	 */
	private static List<String> LIBRARIES = Arrays.asList("bit4ipki.dll", "bit4xpki.dll");
	
	@Override
    public void paint( Graphics g ) {

        g.drawString( "Applet per la firma digitale.", 0, 50 );

    }
	
	@Override
	public void start() 
	{
		super.start();
	}
	
    /**
     * Returns null when the user picks Cancel or closes the dialog; the custom "OK" option is
     * index 0, which equals OK_OPTION.
     */
    private char[] getPin()
    {
        char[] password = null;

        final JPanel panel = new JPanel();

        final JLabel label = new JLabel("Inserisci il PIN:");
        final JPasswordField pass = new JPasswordField(10);
        panel.add(label);
        panel.add(pass);
        String[] options = new String[]{"OK", "Cancel"};
        int option = JOptionPane.showOptionDialog(null, panel, "Richiesta pin per smartcard",
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                null, options, options[1]);
        if (option == JOptionPane.OK_OPTION)
        {
            password = pass.getPassword();
        }

        return password;
    }
    
    /**
     * Error codes set in this class: 0 none, 1 unexpected exception, 2 no suitable certificate, 3
     * expired certificate, 4 PIN not entered, 5 card not found, 6 wrong PIN.
     */
    String lastErrorDescription = null;  
    public String getLastErrorDescription() {return lastErrorDescription;}
    
    int lastErrorCode = 0;
    public int getLastErrorCode() {return lastErrorCode;}
    
    /**
     * When true, an expired certificate leads to a yes/no prompt instead of an outright refusal.
     */
    boolean forceExpiredCert=false;
    public boolean getForceExpiredCert() {return forceExpiredCert;}

    public void setForceExpiredCert(boolean value) {forceExpiredCert = value;}
    
    /**
     * The PIN is cached across calls so the user is asked once; it is cleared after a failed login
     * or by stop.
     */
    char[] pin = null;

    /**
     * Set once the user agrees to sign with an expired certificate, so later calls skip the
     * validity check until stop.
     */
    boolean bypassExpiredCheck = false;
    
	@SuppressWarnings("restriction")
    public String signText(final String input, final boolean base64Input)
	{
		// Runs the signing with this code's own permissions, so the file, provider and
		// native-library access is not limited by less privileged callers on the stack.
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
		public String run() {
				return doSignText(input, base64Input);
			}
		}
		           );
	}
	
	@SuppressWarnings("restriction")
	private String doSignText(String input, boolean base64Input)
	{
		lastErrorDescription = null;
		lastErrorCode = 0;
		String result = null;

		try
		{
			Provider bouncyCastleProvider = new BouncyCastleProvider();
			// Security.addProvider returns -1 without adding anything when a provider of the same
			// name is already installed, so repeated calls do not stack copies.
			Security.addProvider(bouncyCastleProvider);
			
			for (String lib : LIBRARIES)
			{
				final InputStream stream = GetConfig(lib);
				if (stream == null) continue;
				// Each library attempt starts with a clear error state, so the checks after the
				// loop reflect only the last library tried.
				lastErrorDescription = null;
				lastErrorCode = 0;
	
				result = firma(input, base64Input, bouncyCastleProvider, stream);
				// Codes 2 and 5 mean this library found no usable card or certificate, so the next
				// one is tried; success and every other code end the loop. For example, a code 5
				// on the first library moves on to the second.
				if (lastErrorCode == 2 || lastErrorCode == 5) continue;
				break;
			}
			
			// Warnings are shown only after all libraries are exhausted, so only the final failure
			// is reported to the user.
			if (lastErrorCode == 2)
				JOptionPane.showMessageDialog(null, "Certificato non trovato.\r\nImpossibile continuare.", "alert", JOptionPane.WARNING_MESSAGE);
			if (lastErrorCode == 5)
				JOptionPane.showMessageDialog(null, "Smart card non trovata", "alert", JOptionPane.WARNING_MESSAGE);

			if (result == null)
				return null;
		} 
		catch (final Exception ex) 
		{
			ex.printStackTrace();
			// The result stays null here, and callers read the reason through getLastErrorCode and
			// getLastErrorDescription.
			lastErrorDescription = ex.getMessage();
			lastErrorCode = 1;
		}

		return result;
	}
	
	@SuppressWarnings("restriction")
	private String firma(String input, boolean base64Input, Provider bouncyCastleProvider, InputStream stream) throws Exception
	{
		// A "--" prefix makes SunPKCS11 treat the argument as inline configuration text rather
		// than a file path; configure returns a new provider bound to that library.
		final AuthProvider cryptokiProvider = (AuthProvider) Security.getProvider("SunPKCS11").configure("--" + new String(stream.readAllBytes(), "UTF-8"));
		final KeyStore keyStore;
		Security.addProvider(cryptokiProvider);
		try
		{
			keyStore = KeyStore.getInstance("PKCS11", cryptokiProvider);
		}
		catch (Exception ex)
		{
			// This exception message is taken to mean that no token was reachable through the
			// library, which is reported as code 5 so the caller tries the next library.
			if (ex.getMessage().equalsIgnoreCase("PKCS11 not found")) 
			{
				lastErrorDescription = "Smart card non trovata";
				lastErrorCode = 5;
				return null;
			}
			throw ex;
		}
		
		if (pin == null) pin = getPin();
		if (pin == null) 
		{
			lastErrorCode = 4;
			lastErrorDescription = "Pin non inserito.";
			return null;
		}
			
		try
		{
			// Loading a PKCS#11 keystore with the PIN performs the token login; the null stream is
			// required because the keys live on the card.
			keyStore.load(null, pin);
		}
		catch (Exception ex)
		{
			// A failed login drops the cached PIN so the next call prompts again instead of
			// reusing a wrong one.
			pin = null;
			if (ex.getMessage().equalsIgnoreCase("load failed")) 
			{
				JOptionPane.showMessageDialog(null, "Pin errato", "alert", JOptionPane.WARNING_MESSAGE);
				lastErrorCode = 6;
				lastErrorDescription = "Pin errato.";
				return null;
			}
			throw ex;
		}
		
		final CMSSignedDataGenerator signedDataGenerator = getSignedDataGenerator(keyStore, bouncyCastleProvider, cryptokiProvider);
		if (signedDataGenerator == null)
		{
			Security.removeProvider(cryptokiProvider.getName());
			return null;
		}
		
		byte[] document = null;
		// Base64 input is treated as raw binary content; otherwise the text is signed as its UTF-8
		// bytes.
		if (base64Input) document = Base64.decode(input);
		else document = input.getBytes("UTF-8");
		
		byte[] signed = sign(document, signedDataGenerator);
		String result = Base64.toBase64String(signed);
		
		// Logs out of the token only after the signature has been produced and encoded.
		cryptokiProvider.logout();
		
		return result;
	}
	
	private static byte[] sign(byte[] document, CMSSignedDataGenerator generator) throws Exception 
	{		
		final CMSTypedData typedData = new CMSProcessableByteArray(document);
		// Passing true encapsulates the document inside the signed data, giving an attached
		// signature.
		final CMSSignedData signedData = generator.generate(typedData, true);
		return signedData.getEncoded();
	}
	
	@SuppressWarnings("restriction")
	private CMSSignedDataGenerator getSignedDataGenerator(KeyStore keyStore, Provider digestProvider, Provider signerProvider) throws Exception
	{
		final Enumeration<String> aliases = keyStore.aliases();

		// Check if any aliases exists
		if (!aliases.hasMoreElements()) 
			throw new RuntimeException("No aliases found");

		String alias = null;
		X509Certificate certificate = null;
		Certificate[] certificateChain = null;

		// Pick the first alias whose certificate is signed with SHA256withRSA.
		while (aliases.hasMoreElements())
		{
			// Read alias
			alias = aliases.nextElement();
			
			if (alias == null) continue;
			
			certificateChain = keyStore.getCertificateChain(alias);
			certificate = (X509Certificate) keyStore.getCertificate(alias);
			
			// Compares the certificate's signature algorithm OID with the SHA256withRSA OID as
			// strings.
			if (certificate.getSigAlgOID().equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()))
				break;

			// Both are reset so that, if no alias matches, certificate ends up null and the method
			// returns code 2.
			certificateChain = null;
			certificate = null;
		}
		
		if (certificate == null) 
		{
			lastErrorCode = 2;
			lastErrorDescription = "Certificato non trovato.";
			return null;
		}
		
		if (!bypassExpiredCheck)
		{
			try
			{
				// Only expiry is handled below; a certificate that is not yet valid throws a
				// different exception, which reaches doSignText and becomes code 1.
				certificate.checkValidity();
			}
			catch (CertificateExpiredException ex)
			{
				if (!forceExpiredCert)
				{
					JOptionPane.showMessageDialog(null, "Certificato scaduto.\r\nImpossibile continuare.", "alert", JOptionPane.WARNING_MESSAGE);
					lastErrorCode = 3;
					lastErrorDescription = "Certificato scaduto.";
					return null;
				}
				
				int n = JOptionPane.showConfirmDialog(null, "Certificato scaduto. Si desidera firmare lo stesso?", "Domanda", JOptionPane.YES_NO_OPTION);
				// Only an explicit No refuses; any other answer sets the bypass and continues.
				if (n == JOptionPane.NO_OPTION)
				{
					lastErrorCode = 3;
					lastErrorDescription = "Certificato scaduto.";
					return null;
				}
				bypassExpiredCheck = true;
			}
		}
		
		// No key password is needed because the keystore login above already unlocked the token.
		final PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
		

		// Digests are computed with the Bouncy Castle provider, while the RSA signature itself is
		// made by the PKCS#11 provider that holds the key.
		DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().setProvider(digestProvider).build();
		ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").setProvider(signerProvider).build(privateKey);
		SignerInfoGenerator signerInfoGenerator = new JcaSignerInfoGeneratorBuilder(digestCalculatorProvider)
				.setSignedAttributeGenerator(getAttributeGenerator(certificate))
				.build(contentSigner, certificate);
				

		// The whole chain from the card is embedded in the signed data for verifiers.
		Store certStore = new JcaCertStore(Arrays.asList(certificateChain));
		
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(signerInfoGenerator);
		generator.addCertificates(certStore);

		return generator;
	}
	
	private static CMSAttributeTableGenerator getAttributeGenerator(Certificate certificate) throws Exception 
	{
		// Builds the signing-certificate-v2 attribute, which binds the signature to the SHA-256
		// hash of the signer's encoded certificate; the default generator adds the standard
		// content-type, message-digest and signing-time attributes alongside it.
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		byte[] certificateDigest = messageDigest.digest(certificate.getEncoded());
		AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
		
		ESSCertIDv2[] essCertIDv2 = { new ESSCertIDv2(algorithmIdentifier, certificateDigest) };
		SigningCertificateV2 scv2 = new SigningCertificateV2(essCertIDv2);
		Attribute attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(scv2));				
		AttributeTable attributeTable = new AttributeTable(attribute);				
		
		return new DefaultSignedAttributeTableGenerator(attributeTable);
	}

	@Override
	public void stop() 
	{
		super.stop();
		
		// Clearing the cached PIN, the bypass flag and the error state means each restart of the
		// applet begins a fresh session.
		pin = null;
		bypassExpiredCheck = false;
		lastErrorCode = 0;
		lastErrorDescription = null;
	}
	
	private static InputStream GetConfig(final String library)
	{
		// Resolves the library under %SystemRoot%\System32 and returns null if it is missing; the
		// generated configuration always uses slot 0.
		final File systemRoot = new File(System.getenv("SystemRoot"));
		final File system32 = new File(systemRoot, "System32");		
		final File file = new File(system32, library);
		if (!file.exists()) return null;
		final String config = String.format("name = bit4id\nlibrary = %s\nslot = 0", file.getAbsolutePath());
		return new ByteArrayInputStream(config.getBytes(Charset.forName("UTF-8")));
	}   
}
