/*
 * Checked exception that carries only a text message describing a configuration problem.
 */
package com.cisco.ucsm.hpom.util.confighandler;

public class ConfigException extends Exception  {
 
    private static final long serialVersionUID = 2L;

    public ConfigException(String msg) {
	    super (msg);
	}
}
