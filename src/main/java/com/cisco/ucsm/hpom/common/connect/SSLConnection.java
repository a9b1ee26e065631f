/*
 * Manages a keystore file at a fixed path under an install directory chosen by operating system,
 * and fetches, checks and stores a server's TLS certificate there. showCertificate handshakes with
 * the host through CustomTrustManager, which records the chain the server sends, and returns the
 * first certificate in Java-serialized form. storeCertificate takes those bytes back, adds the
 * certificate under the alias hostname + " - ucsm" and rewrites the file. checkCertPresent and
 * fetchStoredCert look the host up in the same file; reloadKeyStore rereads it on every call, so
 * each method sees the latest stored state.
 */
package com.cisco.ucsm.hpom.common.connect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.rmi.UnmarshalException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLConnection {
	/**
	 * Password used both to load the keystore and to write it back in storeCertificate.
	 */
	static char[] passphrase = "changeit".toCharArray();
	String hostname = "";	
	int port;
	/**
	 * Install base directory, recomputed from the OS on each keystore access and shared by all
	 * instances.
	 */
	static String tempDir;
	/**
	 * Separator as a String; storeCertificate shadows it with a char local holding the same
	 * separator.
	 */
	static String SEP = System.getProperty("file.separator");

	public SSLConnection(String hostname, int port)
	{
		this.hostname = hostname;
		this.port = port;
	}

	/**
	 * True if the keystore holds an entry under the bare hostname or under hostname + " - ucsm". A
	 * keystore that cannot be loaded raises IllegalStateException from reloadKeyStore instead of
	 * returning false.
	 */
	public boolean checkCertPresent()
	{
		boolean certIsPresent = false;

		KeyStore keyStore = reloadKeyStore();
		try {
			if(keyStore != null)
			{
				if(keyStore.containsAlias(hostname))
				{
					certIsPresent = true;
				} else if(keyStore.containsAlias(hostname + " - ucsm"))
				{
					certIsPresent = true;
				} else
				{
					certIsPresent = false;
				}
			} else
			{
				certIsPresent = false;
			}
		} catch (KeyStoreException e) {
			System.out.println("caught in exception " + e.getMessage());
		}

		return certIsPresent;

	}

	/**
	 * Returns Java-serialized bytes of the first certificate the server presents, whether or not
	 * the keystore already trusts it.
	 */
	public byte[] showCertificate() throws UnknownHostException, NotValidXMLException, NoSuchAlgorithmException, KeyManagementException, CertificateEncodingException, ConnectException, IOException
	{
		KeyStore keyStore = reloadKeyStore();
		CustomTrustManager tm = (CustomTrustManager)reloadTM(keyStore);
		SSLSocket socket = null;
		X509Certificate cert = null;
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[] {tm}, null);
		SSLSocketFactory factory = sslContext.getSocketFactory();
		// Only the TCP connection is made here; the handshake starts on the next call, and each
		// read during it waits at most 10 seconds.
		socket = (SSLSocket) factory.createSocket(hostname, port);
		socket.setSoTimeout(10000);
		try {
			// If the server is not trusted, the delegate trust manager throws and the handshake
			// fails. CustomTrustManager has already kept the chain by then, so the catch below can
			// still print it.
			socket.startHandshake();                    
		} catch (IOException ioe) {
			X509Certificate[] chain = tm.chain;

			// The chain stays null when the handshake failed before the server's certificates were
			// checked, for example on a refused or timed-out connection.
			if (chain == null)
			{
				throw new IOException("Could not obtain server certificate chain");
			}

			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			MessageDigest md5 = MessageDigest.getInstance("MD5");

			for (int i = 0; i < chain.length; i++) 
			{
				cert = chain[i];
				System.out.println(" " +(i+1) +" Subject " + cert.getSubjectDN());
				System.out.println("Issuer" + cert.getIssuerDN());
				sha1.update(cert.getEncoded());
				md5.update(cert.getEncoded());
			}
			cert = chain[0];
		}

		// Read again after the try, so the trusted and untrusted paths both use the same captured
		// chain.
		X509Certificate[] chain = tm.chain;

		if (chain == null)
		{
			throw new IOException("Could not obtain server certificate chain");
		}

		System.out.println("Server sent " + chain.length + " certificate(s):");  

		MessageDigest sha1 = MessageDigest.getInstance("SHA1");
		MessageDigest md5 = MessageDigest.getInstance("MD5");

		for (int i = 0; i < chain.length; i++) 
		{
			cert = chain[i];
			sha1.update(cert.getEncoded());
			md5.update(cert.getEncoded());
		}
		// TLS requires the server's own certificate to come first in the chain it sends, so this
		// is the host's certificate.
		cert = chain[0];
		socket.close();

		return getCertificate(cert);
	}

	/**
	 * Expects bytes produced by getCertificate, as returned by showCertificate or fetchStoredCert.
	 * Returns false instead of throwing on any keystore, file or certificate error listed below.
	 */
	public boolean storeCertificate(byte[] certBytes)
	{
		boolean storedCert = false;

		char SEP = File.separatorChar;
		if(getOsType().equals("Windows"))
		{
			tempDir=System.getenv("OvInstallDir");
		}
		else
		{
			tempDir=SEP + "opt" + SEP + "OV";
		}
		// Same path as reloadKeyStore builds; the two must stay in step, or the certificate is
		// written to a file that is never read back.
		String secFilePath = tempDir + SEP + "nonOV" + SEP + "jre" + SEP + "b";

		String keyStorePath = secFilePath + SEP + "lib" + SEP + "security" + SEP + "cacerts";
		KeyStore keyStore = reloadKeyStore();
		X509Certificate cert = receiveCertificate(certBytes);
		String alias = hostname + " - ucsm" ;
		try {
			// Overrides an earlier trusted certificate under this alias, so storing the same host
			// twice keeps one entry.
			keyStore.setCertificateEntry(alias, cert);
			OutputStream out = new FileOutputStream(keyStorePath);
			// Writes the whole keystore, with every other entry, back over the file.
			keyStore.store(out, passphrase);
			out.close();
			storedCert = true;
			System.out.println("Added certificate to keystore using alias '" + alias + "'");
		} catch (KeyStoreException e) {
			storedCert = false;
		} catch (FileNotFoundException e) {
			storedCert = false;
		} catch (NoSuchAlgorithmException e) {
			storedCert = false;
		} catch (CertificateException e) {
			storedCert = false;
		} catch (IOException e) {
			storedCert = false;
		}


		return storedCert;

	}

	/**
	 * On Windows the base path comes from an environment variable, elsewhere from a fixed
	 * directory under /opt; the keystore is the cacerts file of a JRE below it. Every failure to
	 * open or load the file ends in IllegalStateException naming the path, so callers get a loaded
	 * KeyStore or an exception.
	 */
	public static KeyStore reloadKeyStore()
	{
		if(getOsType().equals("Windows"))
		{
			tempDir=System.getenv("OvInstallDir");
		}
		else
		{
			tempDir=SEP + "opt" + SEP + "OV";
		}
		String secFilePath = tempDir + SEP + "nonOV" + SEP + "jre" + SEP + "b";
		String keyStorePath = secFilePath + SEP + "lib" + SEP + "security" + SEP + "cacerts";
		File file = new File(keyStorePath);
		KeyStore keyStore = null;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// Uses the JVM's default keystore type.
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		} catch (FileNotFoundException e1) {
			throw new IllegalStateException("Could not load the keystore " + keyStorePath + " : " + e1, e1);
		} catch (KeyStoreException e1) {
			e1.printStackTrace();
		}
		try {
			keyStore.load(in,passphrase);
			in.close();
		} catch (Exception e) {                             
			// Closes the stream on the failure path before rethrowing.
			try { in.close(); } catch (Exception closeFailed) {}
			throw new IllegalStateException("Could not load the keystore " + keyStorePath + " : " + e, e);
		}

		return keyStore;   
	}            

	/**
	 * Builds trust decisions from the given keystore's certificates; callers cast the result to
	 * CustomTrustManager to read the captured chain.
	 */
	public static TrustManager reloadTM(KeyStore keyStore)
	{   
		TrustManagerFactory tmf = null;
		CustomTrustManager tm = null;
		try {
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		// The first manager from a default-algorithm factory becomes the delegate for every trust
		// decision.
		X509TrustManager defaultTrustManager = (X509TrustManager)tmf.getTrustManagers()[0];
		tm = new CustomTrustManager(defaultTrustManager); 

		return tm;        
	} 

	// Delegates to the keystore trust manager and keeps the server chain so it can be shown
	public static class CustomTrustManager implements X509TrustManager                
	{
		private final X509TrustManager tm;
		/**
		 * The chain from the most recent checkServerTrusted call; null until a server has been
		 * checked.
		 */
		private X509Certificate[] chain;

		CustomTrustManager(X509TrustManager tm) {
			this.tm = tm;
		}

		public X509Certificate[] getAcceptedIssuers() {
			return tm.getAcceptedIssuers();
		}
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException{

		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Stored before delegating, so the chain is kept even when the delegate rejects it and
			// throws.
			this.chain = chain;
			tm.checkServerTrusted(chain, authType);
		}


	}    

	/**
	 * Java-serializes the certificate into a byte array that receiveCertificate turns back into an
	 * object; returns null if serialization throws an IOException.
	 */
	public byte[] getCertificate(Certificate cert)
	{
		MessageDigest sha1 = null;
		MessageDigest md5 = null;
		try {
			sha1 = MessageDigest.getInstance("SHA1");
			md5 = MessageDigest.getInstance("MD5");
			sha1.update(cert.getEncoded());
			md5.update(cert.getEncoded());
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		byte[] certBytes = null;
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream(); 
			ObjectOutput out = new ObjectOutputStream(bos);
			out.writeObject(cert);
			certBytes = bos.toByteArray();
			out.close();
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return certBytes;
	}

	/**
	 * Reverses getCertificate and returns null if the bytes cannot be read as a serialized object.
	 */
	public X509Certificate receiveCertificate(byte[] certBytes)
	{
		X509Certificate cert = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(certBytes);
			ObjectInput in = new ObjectInputStream(bis);
			// Throws ClassCastException if the stream holds an object other than an
			// X509Certificate.
			cert = (X509Certificate)in.readObject();
			bis.close();
			in.close(); 
		}
		catch (UnmarshalException e) {                      
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} 

		return cert;
	}

	/**
	 * Looks only under hostname + " - ucsm", the alias storeCertificate writes, not under the bare
	 * hostname that checkCertPresent also accepts; returns null when no entry exists.
	 */
	public byte[] fetchStoredCert()
	{
		KeyStore keyStore = reloadKeyStore();
		String alias = hostname + " - ucsm";
		Certificate cert = null;
		try {
			cert = keyStore.getCertificate(alias);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}

		return cert == null ? null : getCertificate(cert);
	}

	/**
	 * Returns "Windows" when os.name contains "win" in any letter case, such as "Windows Server",
	 * and "Linux" for every other system, including macOS, whose name "Mac OS X" has no "win".
	 */
	public static String getOsType()
	{
		String os = System.getProperty("os.name");	
		String osType =null;
		int osIndex = os.toLowerCase().indexOf("win");   
		if(osIndex>-1)
		{
			osType = "Windows";
		}
		else
		{
			osType = "Linux";
		}
		return osType;
	}


}
