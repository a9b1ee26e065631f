/*
 * Checked exception for a failed configuration step, created with or without a message.
 */
package com.cisco.ucsm.hpom.util.confighandler;

public class ConfigFailedException extends Exception {
	public ConfigFailedException() {
		super ();
	}
	
	public ConfigFailedException(String msg) {
		super (msg);
	}
}
