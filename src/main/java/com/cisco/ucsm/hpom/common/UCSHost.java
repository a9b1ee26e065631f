/*
 * Holds one UCSM host's connection settings (address, protocol, port and credentials) together
 * with four Calendar timestamps and a flag used while collecting faults. All four calendars start
 * at the moment the object is built, and initializeCalender moves every one of them to
 * referenceDate. setReferenceDate must therefore be called before initializeCalender for the reset
 * to have any effect. UCSUtil reads address, protocol and port once when it is constructed, but
 * reads the credentials again at each login.
 */
package com.cisco.ucsm.hpom.common;

import java.util.Calendar;
import java.util.Date;

/**
 * Holds the following information about UCSM.
 * Mandatory Info. : UserName, Password, DMEServer
 * Optional : The date since when the Events can be fetched.
 */
public class UCSHost {
	private String username;
	private String password;
	private String hostIp;
	private String protocol;
	private Integer port;
	/**
	 * Each calendar starts at the creation time, in the default time zone and locale, until
	 * initializeCalender or a setter changes it.
	 */
	private Calendar lastFaultFromEventChannel = Calendar.getInstance();
	private Calendar currentFaultFromEventChannel = Calendar.getInstance();
	private Calendar referenceCalendar = Calendar.getInstance();
	private Calendar lastFaultBeforeEventChannelBroke = Calendar.getInstance();
	/**
	 * Is true if loadFaults method is being called.
	 */
	private boolean calledByLoadFaults;
	/**
	 * Is the variable that is used to decide the level from which faults are
	 * supposed to be collected.
	 */
	private Date referenceDate;

	public UCSHost() {
	}

	/**
	 * The port is a boxed Integer and may be left null, but UCSUtil unboxes it when it is built
	 * and fails if it is still unset.
	 */
	public UCSHost(String hostIp, String username, String password,
			String protocol, Integer port) {
		this.hostIp = hostIp;
		this.username = username;
		this.password = password;
		this.protocol = protocol;
		this.port = port;
	}

	/**
	 * Used to convert the Referencedate into a Calendar and to Initialize it.
	 */
	public void initializeCalender() {
		// With no reference date nothing is changed and the calendars keep their creation-time
		// values. Otherwise all four are set to the same instant but remain separate objects.
		if (referenceDate != null) {
			referenceCalendar.setTime(referenceDate);
			currentFaultFromEventChannel.setTime(referenceDate);
			lastFaultBeforeEventChannelBroke.setTime(referenceDate);
			lastFaultFromEventChannel.setTime(referenceDate);
		}
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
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

	public void setPassword(String password) {
		this.password = password;
	}

	public String getHostIp() {
		return hostIp;
	}

	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	/**
	 * Getters return the stored Calendar itself, so a caller that changes it also changes this
	 * host's state.
	 */
	public Calendar getLastFaultFromEventChannel() {
		return lastFaultFromEventChannel;
	}

	public void setLastFaultFromEventChannel(Calendar lastFaultFromEventChannel) {
		this.lastFaultFromEventChannel = lastFaultFromEventChannel;
	}

	public Calendar getCurrentFaultFromEventChannel() {
		return currentFaultFromEventChannel;
	}

	public void setCurrentFaultFromEventChannel(
			Calendar currentFaultFromEventChannel) {
		this.currentFaultFromEventChannel = currentFaultFromEventChannel;
	}

	public Calendar getReferenceCalendar() {
		return referenceCalendar;
	}

	public void setReferenceCalendar(Calendar referenceCalendar) {
		this.referenceCalendar = referenceCalendar;
	}

	public Calendar getLastFaultBeforeEventChannelBroke() {
		return lastFaultBeforeEventChannelBroke;
	}

	public void setLastFaultBeforeEventChannelBroke(
			Calendar lastFaultBeforeEventChannelBroke) {
		this.lastFaultBeforeEventChannelBroke = lastFaultBeforeEventChannelBroke;
	}

	public boolean isCalledByLoadFaults() {
		return calledByLoadFaults;
	}

	public void setCalledByLoadFaults(boolean calledByLoadFaults) {
		this.calledByLoadFaults = calledByLoadFaults;
	}

	public Date getReferenceDate() {
		return referenceDate;
	}

	public void setReferenceDate(Date referenceDate) {
		this.referenceDate = referenceDate;
	}
}
