package com.cisco.ucsm.hpom;

import com.cisco.ucsm.hpom.hierarchygen.HierarchyGenerator;
import com.cisco.ucsm.hpom.util.confighandler.UCSConfigHandler;
import com.cisco.ucsm.hpom.util.confighandler.UCSInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.Writer;
import java.nio.file.Path;

import javax.xml.xpath.XPathFactory;

import org.xml.sax.InputSource;

import stubs.UcsManagerStub;

/** What the tests share: the stand-in's sample inventory, config files, the program's output. */
public class TestSupport {
	public static final String USER = "admin";
	/** Holds the characters that XML escapes, as a password may. */
	public static final String PASSWORD = "Ucs-Secret-1&<\"'>";

	public static UcsManagerStub ucsManager() throws Exception {
		return new UcsManagerStub(Path.of("stubs", "inventory.xml"), USER, PASSWORD);
	}

	/** Writes a UCS config file the way HPOM's tools do. */
	public static File writeConfig(File file, UCSInfo... nodes) throws Exception {
		UCSConfigHandler config = new UCSConfigHandler();
		for (UCSInfo node : nodes) {
			config.addToConfig(node);
		}
		// Saved through the real handler, so passwords go through CryptoUtils under this
		// installation's key.
		try (Writer out = new FileWriter(file)) {
			config.saveConfig(out);
		}
		return file;
	}

	/** Runs the program and gives what it printed. */
	public static String runMain(String... args) {
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush, so everything printed is in the buffer by the time main returns.
		System.setOut(new PrintStream(out, true));
		try {
			HierarchyGenerator.main(args);
		} finally {
			// Restored in finally, so a main that throws does not leave later tests printing into
			// this buffer.
			System.setOut(original);
		}
		return out.toString();
	}

	public static String xpath(String xml, String expression) throws Exception {
		return XPathFactory.newInstance().newXPath()
				.evaluate(expression, new InputSource(new StringReader(xml)));
	}
}
