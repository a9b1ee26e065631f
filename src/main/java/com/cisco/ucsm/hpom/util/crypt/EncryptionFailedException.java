/*
 * Checked exception that carries only a message, with no cause.
 */
package com.cisco.ucsm.hpom.util.crypt;

public class EncryptionFailedException extends Exception {
	public EncryptionFailedException(String msg) {
		super (msg);
	}
}
