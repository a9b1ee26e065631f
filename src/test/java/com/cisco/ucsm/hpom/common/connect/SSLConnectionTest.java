/*
 * Tests SSLConnection's certificate handling and HTTPS access against one UcsManagerStub shared by
 * the whole class, on HPOM's trust store, which at the start does not hold the stub's certificate.
 * The tests run in name order because they share that store: certificateIsShownStoredAndFetched
 * must find no stored certificate before it stores one. The last test briefly moves the trust
 * store file itself aside.
 */
package com.cisco.ucsm.hpom.common.connect;

import static com.cisco.ucsm.hpom.TestSupport.runMain;
import static com.cisco.ucsm.hpom.TestSupport.writeConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cisco.ucsm.hpom.TestSupport;
import com.cisco.ucsm.hpom.common.UCSHost;
import com.cisco.ucsm.hpom.common.UCSUtil;
import com.cisco.ucsm.hpom.util.confighandler.UCSInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import stubs.UcsManagerStub;

/** Runs on HPOM's trust store as stubs/hpom-truststore.sh leaves it: without the UCS Manager's certificate. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SSLConnectionTest {
	private static UcsManagerStub ucsManager;
	private static int port;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startUcsManager() throws Exception {
		ucsManager = TestSupport.ucsManager();
		// A single HTTPS listener on a free port serves all the tests; the stub's certificate
		// names 127.0.0.1.
		port = ucsManager.serveHttps(0);
	}

	@AfterClass
	public static void stopUcsManager() {
		ucsManager.stop();
	}

	@Test
	public void certificateIsShownStoredAndFetched() throws Exception {
		SSLConnection connection = new SSLConnection("127.0.0.1", port);
		// The same port under another name must still report no certificate after the store, so
		// stored certificates are told apart by host name.
		SSLConnection other = new SSLConnection("localhost", port);
		assertFalse(connection.checkCertPresent());
		assertNull(connection.fetchStoredCert());
		// showCertificate gives the encoded certificate that receiveCertificate parses and
		// storeCertificate keeps.
		byte[] shown = connection.showCertificate();
		X509Certificate certificate = connection.receiveCertificate(shown);
		assertEquals("CN=127.0.0.1", certificate.getSubjectX500Principal().getName());
		assertTrue(connection.storeCertificate(shown));
		assertTrue(connection.checkCertPresent());
		assertFalse(other.checkCertPresent());
		assertEquals(certificate, connection.receiveCertificate(connection.fetchStoredCert()));
	}

	@Test
	public void hierarchyIsFetchedOverHttpsWithTheStoredCertificate() throws Exception {
		SSLConnection connection = new SSLConnection("127.0.0.1", port);
		assertTrue(connection.storeCertificate(connection.showCertificate()));
		UCSInfo node = new UCSInfo("127.0.0.1", TestSupport.USER, TestSupport.PASSWORD, "https", port, "enabled");
		String output = runMain(writeConfig(folder.newFile(), node).getPath());
		assertTrue(output.contains("<NewInstance ref=\"127.0.0.1:sys/chassis-1/blade-1/board/memarray-1/mem-1\">"));
		try {
			new UCSUtil(new UCSHost("localhost", TestSupport.USER, TestSupport.PASSWORD, "https", port)).loginToUCS();
			fail("logged in to a host that the certificate does not name");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("hostname wrong"));
		}
	}

	@Test
	public void noServerChainOrNoTrustStoreIsReported() throws Exception {
		try {
			// This adds a plain HTTP listener to the shared stub, where no TLS chain can be
			// obtained.
			new SSLConnection("127.0.0.1", ucsManager.serveHttp(0)).showCertificate();
			fail("a plain http server showed a certificate");
		} catch (IOException e) {
			assertEquals("Could not obtain server certificate chain", e.getMessage());
		}
		Path trustStore = Path.of("/opt/OV/nonOV/jre/b/lib/security/cacerts");
		// With the trust store file gone, showCertificate must throw an IllegalStateException that
		// names its path; the finally block puts the file back for the later tests and runs.
		Path aside = Files.move(trustStore, folder.getRoot().toPath().resolve("cacerts"));
		try {
			new SSLConnection("127.0.0.1", port).showCertificate();
			fail("a certificate was shown without HPOM's trust store");
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains(trustStore.toString()));
		} finally {
			Files.move(aside, trustStore);
		}
	}
}
