/*
 * Carries the connection settings for one UCS node; the constructor sets all six values once and
 * the getters only read them back, with no setters and no checks.
 */
package com.cisco.ucsm.hpom.util.confighandler;

/**
 * Holds the information of one cisco ucs node of UCSConfig.xml.
 */
public class UCSInfo {
	private String hostName;
	private String userName;
	private String password;
	private String protocol;
	/**
	 * Boxed, so the port can be held as null where no number was given.
	 */
	private Integer port;
	private String status;

	public UCSInfo(String hostName, String userName, String password,
			String protocol, Integer port, String status) {
		this.hostName = hostName;
		this.userName = userName;
		this.password = password;
		this.protocol = protocol;
		this.port = port;
		this.status = status;
	}

	public String getHostName() {
		return hostName;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getProtocol() {
		return protocol;
	}

	public Integer getPort() {
		return port;
	}

	public String getStatus() {
		return status;
	}
}
