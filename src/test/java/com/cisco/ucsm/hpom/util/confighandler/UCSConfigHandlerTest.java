/*
 * Tests UCSConfigHandler's round trip of UCS entries through UCSConfig.xml. Passwords are saved
 * encrypted by CryptoUtils and read back as plain text under the installation key in
 * $OvInstallDir. Each test works in its own temporary folder.
 */
package com.cisco.ucsm.hpom.util.confighandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cisco.ucsm.hpom.TestSupport;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UCSConfigHandlerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void keepsTheConfigFileWithEncryptedPasswords() throws Exception {
		File file = TestSupport.writeConfig(folder.newFile("UCSConfig.xml"),
				new UCSInfo("ucs-a", "admin", "secret-a", "http", 80, "enabled"),
				new UCSInfo("ucs-b", "operator", "secret-b", "https", 443, "enabled"));
		String saved = Files.readString(file.toPath());
		assertTrue(saved.contains("UCSConfig.dtd"));
		// Neither plain password may appear in the saved file.
		assertFalse(saved.contains("secret-a") || saved.contains("secret-b"));

		UCSConfigHandler config = new UCSConfigHandler();
		// Both parseConfig overloads are used: this one takes a File, and the one below takes a
		// path string.
		config.parseConfig(file);
		UCSInfo b = config.getUCSInfoByHostname("ucs-b");
		assertEquals("operator", b.getUserName());
		assertEquals("secret-b", b.getPassword());
		assertEquals("https", b.getProtocol());
		assertEquals(Integer.valueOf(443), b.getPort());

		// Each change returns true only when the host name is in the config.
		assertTrue(config.updateUCSInfo(new UCSInfo("ucs-a", "root", "secret-c", "https", 8443, "enabled")));
		assertTrue(config.updateStatus(Collections.singletonMap("ucs-a", "disabled")));
		assertTrue(config.deleteUCSInfo("ucs-b"));
		try (Writer out = new FileWriter(file)) {
			config.saveConfig(out);
		}

		UCSConfigHandler reread = new UCSConfigHandler();
		reread.parseConfig(file.getPath());
		List<UCSInfo> nodes = reread.getUCSInfoList();
		// ucs-b was deleted, so only the updated ucs-a is left.
		assertEquals(1, nodes.size());
		UCSInfo a = nodes.get(0);
		assertEquals("ucs-a", a.getHostName());
		assertEquals("root", a.getUserName());
		assertEquals("secret-c", a.getPassword());
		assertEquals(Integer.valueOf(8443), a.getPort());
		assertEquals("disabled", a.getStatus());
	}

	@Test
	public void passwordThatDoesNotDecryptReadsAsNull() throws Exception {
		File file = folder.newFile("UCSConfig.xml");
		// A hand-written entry whose password text does not decrypt under this key; the test
		// expects a null password while the other fields still load.
		Files.writeString(file.toPath(), "<config><UCS><ucsnode name=\"ucs-a\" status=\"enabled\">"
				+ "<username>admin</username><password>c2VjcmV0LWEtaW4tYmFzZTY0</password>"
				+ "<protocol>http</protocol><port>80</port></ucsnode></UCS></config>");
		UCSConfigHandler config = new UCSConfigHandler();
		config.parseConfig(file);
		UCSInfo a = config.getUCSInfoByHostname("ucs-a");
		assertEquals("admin", a.getUserName());
		assertNull(a.getPassword());

		// saved under this installation's key, read under another's
		File saved = TestSupport.writeConfig(folder.newFile("saved.xml"),
				new UCSInfo("ucs-b", "admin", "secret-b", "http", 80, "enabled"));
		// With the key moved aside, CryptoUtils.key() makes a new random key on the next parse, so
		// the saved password fails GCM authentication and reads as null.
		Path key = Path.of(System.getenv("OvInstallDir"), "UCSConfig.key");
		Path aside = Files.move(key, folder.getRoot().toPath().resolve("UCSConfig.key"));
		try {
			config.parseConfig(saved);
			assertNull(config.getUCSInfoByHostname("ucs-b").getPassword());
		} finally {
			// REPLACE_EXISTING is needed because that parse left a new key file at this path; if
			// the original key is not put back, passwords saved under it can no longer be read.
			Files.move(aside, key, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Test
	public void unknownHostCannotBeUpdatedOrDeleted() throws Exception {
		UCSConfigHandler config = new UCSConfigHandler();
		config.addToConfig(new UCSInfo("ucs-a", "admin", "secret-a", "http", 80, "enabled"));
		assertFalse(config.updateUCSInfo(new UCSInfo("ucs-x", "admin", "secret-x", "http", 80, "enabled")));
		assertFalse(config.updateStatus(Collections.singletonMap("ucs-x", "disabled")));
		assertFalse(config.deleteUCSInfo("ucs-x"));
		// The failed update and delete leave the single entry in place.
		assertEquals(1, config.getUCSInfoList().size());
	}
}
