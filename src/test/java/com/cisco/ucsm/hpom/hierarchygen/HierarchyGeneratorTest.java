/*
 * Runs HierarchyGenerator's main on config files written by TestSupport.writeConfig and checks the
 * printed XML with XPath. One UcsManagerStub serves the sample inventory over plain HTTP to all
 * the tests, and node is its config entry. Each test writes its own config file in a temporary
 * folder.
 */
package com.cisco.ucsm.hpom.hierarchygen;

import static com.cisco.ucsm.hpom.TestSupport.runMain;
import static com.cisco.ucsm.hpom.TestSupport.writeConfig;
import static com.cisco.ucsm.hpom.TestSupport.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cisco.ucsm.hpom.TestSupport;
import com.cisco.ucsm.hpom.util.confighandler.UCSInfo;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.UcsManagerStub;

public class HierarchyGeneratorTest {
	private static UcsManagerStub ucsManager;
	private static UCSInfo node;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startUcsManager() throws Exception {
		ucsManager = TestSupport.ucsManager();
		// Port 0 lets the stub pick a free port; serveHttp returns it for the config entry.
		node = new UCSInfo("127.0.0.1", TestSupport.USER, TestSupport.PASSWORD, "http",
				ucsManager.serveHttp(0), "enabled");
	}

	@AfterClass
	public static void stopUcsManager() {
		ucsManager.stop();
	}

	@Test
	public void printsTheHierarchyOfTheInventoryAsMof() throws Exception {
		String mof = runMain(writeConfig(folder.newFile(), node).getPath());
		assertEquals("UCSM_topSystem", xpath(mof, "/Service/NewInstance[@ref='127.0.0.1:sys']/Std"));
		// The children of memarray-1 are listed in one NewRelationship; its second component is
		// mem-2, and the next check expects exactly two.
		assertEquals("127.0.0.1:sys/chassis-1/blade-1/board/memarray-1/mem-2", xpath(mof,
				"//NewRelationship[Parent/Instance/@ref='127.0.0.1:sys/chassis-1/blade-1/board/memarray-1']"
						+ "/Components/Instance[2]/@ref"));
		assertEquals("2", xpath(mof, "count(//NewRelationship[Parent/Instance/@ref="
				+ "'127.0.0.1:sys/chassis-1/blade-1/board/memarray-1']/Components/Instance)"));
		assertEquals("1", xpath(mof, "count(//NewRelationship[Parent/Instance/@ref="
				+ "'127.0.0.1:sys/chassis-1/PSU']/Components/Instance)"));
		assertEquals("UCSM_lsServer_1", xpath(mof,
				"//NewInstance[@ref='127.0.0.1:org-root/org-Finance/ls-db-1']/Std"));
		assertEquals("UCSM_fcpoolInitiators_wwpn_root", xpath(mof,
				"//NewInstance[@ref='127.0.0.1:org-root/wwn-pool-port-default']/Std"));
		assertEquals("Expansion Module 2", xpath(mof,
				"//NewInstance[@ref='127.0.0.1:sys/switch-A/slot-2']/Attributes/Attribute[@name='moduleType']/@value"));
		// The sample's ls-web-template must not appear as an instance.
		assertEquals("0", xpath(mof, "count(//NewInstance[@ref='127.0.0.1:org-root/ls-web-template'])"));
	}

	@Test
	public void skipsAUcsThatCannotBeReached() throws Exception {
		int closedPort;
		// Binding port 0 and then closing the socket leaves a port that is expected to have no
		// listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		UCSInfo unreachable = new UCSInfo("localhost", TestSupport.USER, TestSupport.PASSWORD,
				"http", closedPort, "enabled");
		// The unreachable node comes first, so the test shows that a failure on one UCS neither
		// stops the nodes after it nor spoils the start of the output.
		String mof = runMain(writeConfig(folder.newFile(), unreachable, node).getPath());
		assertTrue(mof.startsWith("<Service>"));
		assertEquals("UCSM_topSystem", xpath(mof, "/Service/NewInstance[@ref='127.0.0.1:sys']/Std"));
		assertFalse(mof.contains("localhost"));
	}

	@Test
	public void debugWritesALogWithThePasswordMasked() throws Exception {
		File logDirectory = new File(System.getenv("OvInstallDir"), "HIERARCHY_LOGS");
		// Old logs are removed so the checks see only this run; if the directory does not exist,
		// an empty array is used.
		for (File old : logDirectory.exists() ? logDirectory.listFiles() : new File[0]) {
			old.delete();
		}
		runMain(writeConfig(folder.newFile(), node).getPath(), "debug");
		StringBuilder log = new StringBuilder();
		// Every file whose name starts with HierarchyLog.log is read, except names ending in .lck.
		for (File file : logDirectory.listFiles((dir, name) -> name.startsWith("HierarchyLog.log")
				&& !name.endsWith(".lck"))) {
			log.append(Files.readString(file.toPath()));
		}
		assertTrue(log.toString().contains("UCS password :********"));
		assertTrue(log.toString().contains("Fetched the infrastructure details successfully"));
		// The raw password, with its XML special characters, must appear nowhere in the log.
		assertFalse(log.toString().contains(TestSupport.PASSWORD));
	}
}
