/*
 * Three channel kinds, each paired with a lowercase text name. A static map built once from
 * values() turns that text back into the constant.
 */
package com.cisco.ucsm.hpom.common.model;

import java.util.HashMap;
import java.util.Map;

public enum ChannelType {
	
	FULLSSL("fullssl"),
	NOENCSSL("noencssl"),
	PLAIN("plain");

	private String name;

	private static final Map<String, ChannelType> lookup = new HashMap<String, ChannelType>();

	static {
		for (ChannelType channelType : ChannelType.values()) {
			lookup.put(channelType.getName(), channelType);
		}
	}

	private ChannelType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * The match is exact and case-sensitive, so "FULLSSL" or null yields null.
	 */
	public static ChannelType get(String name) {
		return lookup.get(name);
	}
}
