package com.melrelix.agents.data.searchext;

/**
 * One name/value pair of an HTTP request or response header.
 */
public class NVPair {
	private String m_name;
	private String m_value;

	/**
	 * Both values are kept as given, null included, and cannot be changed afterwards.
	 */
	public NVPair(String name, String value) {
		m_name = name;
		m_value = value;
	}

	public String getName() {
		return m_name;
	}

	public String getValue() {
		return m_value;
	}
}
