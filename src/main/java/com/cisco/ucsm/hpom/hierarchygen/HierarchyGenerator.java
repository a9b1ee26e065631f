/*
 * Reads a config file of UCS hosts and, for each host, fills a cache for a fixed list of class
 * ids, builds a hierarchy document from that cache, converts it to MOF with CreateMOF and prints
 * the result to standard output. File logging is set up only when a second argument "debug" is
 * given; otherwise logMessage writes nothing. After each createCache call, main checks the public
 * static failedForUCS flag. No arguments exits with code 1, and any exception exits with code 2,
 * which abandons the hosts not yet processed.
 */
package com.cisco.ucsm.hpom.hierarchygen;

import com.cisco.ucsm.hpom.common.UCSHost;
import com.cisco.ucsm.hpom.util.confighandler.UCSConfigHandler;
import com.cisco.ucsm.hpom.util.confighandler.UCSInfo;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.w3c.dom.Document;

/**
 * The main class which triggers the UCS handler for processing different UCS host
 * information(provided by config file) and XML to MOF conversion.
 */
public class HierarchyGenerator {
	
	/** The debug flag. */
	public static boolean debug = true; // debug flag is on by default
	
	/** The logger. */
	private static Logger logger = Logger
			.getLogger("com.cisco.ucsm.hpom.xmlintegration");
	
	/** The log file handler. */
	private static FileHandler logFileHandler;
	
	/** The logging enabled. */
	private static boolean loggingEnabled = false;

	public static final String WIN_LOG_VIEWER = "notepad.exe";
	public static final String LOG_FILE_NAME = "HierarchyLog.log";
	public static final String LOG_DIR_NAME = "HIERARCHY_LOGS";
	public static final String PATH_SEPARATOR = System
			.getProperty("file.separator");
	/**
	 * Read from the environment, so it can be null; getLogDirectory then falls back to the user's
	 * home directory.
	 */
	public static final String TEMP_DIR = System
			.getenv("OvInstallDir");
	public static final String USER_HOME_DIR = System
			.getProperty("user.home");
	private static boolean loggingStarted = false;

	public static boolean failedForUCS = false;

	/**
	 * The Main method for the whole program.
	 *
	 * @param args the arguments(input)
	 */
	// This is the main method for the whole program.
	public static void main(String[] args) {
		try {
			// The same list is passed unchanged to createCache for every host in the config file.
			List<String> classIds = new ArrayList<String>();
			classIds.add("topSystem");
			classIds.add("equipmentChassis");
			classIds.add("equipmentFan");
			classIds.add("computeBlade");
			classIds.add("networkElement");
			classIds.add("equipmentPsu");
			classIds.add("lsServer");
			classIds.add("orgOrg");
			classIds.add("computePool");
			classIds.add("computePooledSlot");
			classIds.add("uuidpoolPool");
			classIds.add("uuidpoolBlock");
			classIds.add("macpoolPool");
			classIds.add("macpoolBlock");
			classIds.add("fcpoolInitiators");
			classIds.add("fcpoolBlock");
			classIds.add("networkElement");

			classIds.add("equipmentSwitchCard");
			classIds.add("etherPIo");
			classIds.add("equipmentChassis");
			classIds.add("equipmentFanModule");
			classIds.add("equipmentFan");
			classIds.add("equipmentIOCard");
			classIds.add("etherServerIntFIo");
			classIds.add("etherSwitchIntFIo");
			classIds.add("equipmentPsu");
			classIds.add("computeBlade");
			classIds.add("adaptorUnit");
			classIds.add("processorUnit");
			classIds.add("memoryArray");
			classIds.add("memoryUnit");
			classIds.add("computeRackUnit");
			classIds.add("equipmentFex");

			CacheHandler cacheHandler = new CacheHandler();
			UCSConfigHandler ucsConfigHandler = new UCSConfigHandler();

			String fileName = "";
			// Exits with code 1 when no config file name is given, before any parsing or logging.
			if (args.length == 0)
				System.exit(1);
			if (args.length > 0) {
				fileName = args[0]; // specify the config File name
				// The debug field is already true, so this branch only matters because it sets up
				// the file handler; without it loggingEnabled stays false and every logMessage
				// call is silently dropped.
				if (args.length == 2 && args[1].equalsIgnoreCase("debug")) {
					debug = true;
					loggingStarted = initializeLogger();
				}
			}
			File configFile = new File(fileName);
			if (debug) {
				logMessage("Read config file :" + fileName);
			}

			ucsConfigHandler.parseConfig(configFile);

			List<UCSInfo> ucsInfoList = ucsConfigHandler.getUCSInfoList(); // list of UCS hosts

			for (UCSInfo ucsInfo : ucsInfoList) {
				UCSHost ucsHost = new UCSHost(ucsInfo.getHostName(),
						ucsInfo.getUserName(), ucsInfo.getPassword(),
						ucsInfo.getProtocol(), Integer.valueOf(ucsInfo.getPort()));
				if (debug) {
					logMessage("UCS hostname :" + ucsInfo.getHostName()
							+ "\nUCS username :" + ucsInfo.getUserName()
							+ "\nUCS password :********"
							+ "\nUCS protocol :" + ucsInfo.getProtocol()
							+ "\nUCS port :" + ucsInfo.getPort() + "\n");
					logMessage("Querying the UCSM for infrastructure details...");
				}
				cacheHandler.createCache(classIds, ucsHost);
				
				//If hierarchy generation failed for UCS :
				//skip this and move to the next one in list
				if(failedForUCS)
				{
					// Resetting the flag is needed because it is static; left set, every following
					// host would also be skipped.
					failedForUCS = false;
					continue;
				}
				if (debug)
					logMessage("Fetched the infrastructure details successfully from UCS :"
							+ ucsHost.getHostIp());

				// The cache handler is created once before the loop and shared by all hosts; a new
				// SimpleHierarchy is built over it for each host.
				SimpleHierarchy hierarchyGenerator = new SimpleHierarchy(
						cacheHandler);
				Document convertedDoc = hierarchyGenerator.createHierarchy();
				Document outputMOF = CreateMOF.toCreateMOF(convertedDoc, ucsHost);

				// The writer wraps System.out and is never closed, so standard output stays usable
				// for the next host.
				PrintWriter pw = new PrintWriter(System.out);
				hierarchyGenerator.serialize(pw, outputMOF);

			}
		} catch (Exception e) {
			if (debug) {
				logMessage("Caught in exception : \n Cause : " + e.getCause()
						+ ";\n Message :" + e.getLocalizedMessage() + ";");
			}
			System.exit(2);
		}
	}

	/**
	 * Initialize logger.
	 *
	 * @return true, if log file handler is successfully setup
	 */
	public static boolean initializeLogger() {

		try {
			logger.setUseParentHandlers(false);
			// Output to log file
			String pathSeparator = PATH_SEPARATOR;

			String logFilePath = null;
			String logFileName = LOG_FILE_NAME;
			// With a size limit of about 5,000,000 bytes and a count of 5, FileHandler rotates
			// across five files and appends a generation number to the file name, such as
			// HierarchyLog.log.0.
			int logFileSize = 5000000;
			int logFileRollingCount = 5;

			String logDirectory = getLogDirectory();
			File chkDir = new File(logDirectory);
			// mkdir creates only the last directory level; if its parent is missing, FileHandler
			// throws IOException, and the method returns false without logging.
			if (!chkDir.exists()) {
				chkDir.mkdir();
			}

			logFilePath = logDirectory + pathSeparator + logFileName;
			logFileHandler = new FileHandler(logFilePath, logFileSize,
					logFileRollingCount);
			logFileHandler.setFormatter(new SimpleFormatter());
			logger.addHandler(logFileHandler);

			loggingEnabled = true;
		} catch (IOException ioe) {

			System.out.println("Unable to set up logging" + ioe.getMessage());
			return false;
		}
		logger.info("Logging started successfully");
		return true;
	}

	
	public static String getLogDirectory() {
		String tmpDir = TEMP_DIR;
		String pathSeparator = PATH_SEPARATOR;
		String logDirectoryName = LOG_DIR_NAME;
		String logDirectory = null;

		if (tmpDir == null)
			tmpDir = USER_HOME_DIR;

		// Avoids a doubled separator; for example, both "/opt/ov/" and "/opt/ov" give
		// "/opt/ov/HIERARCHY_LOGS" on a system whose separator is "/".
		if (tmpDir.endsWith(pathSeparator))
			logDirectory = tmpDir + logDirectoryName;
		else
			logDirectory = tmpDir + pathSeparator + logDirectoryName;

		return logDirectory;
	}

	/**
	 * Log message.
	 *
	 * @param msg the mesg
	 */
	public static void logMessage(String msg) {
		// Locks on the shared logger, so calls from several threads are checked and written one at
		// a time.
		synchronized (logger) {
			if (loggingEnabled) {
				logger.info(msg);
			}
		}
	}
}
