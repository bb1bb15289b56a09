package com.melrelix.agents.data.asys.ext;

/**
 * This class is just a simple example to explain how do you use a extend class
 * specific to asys agent without recompiling whole agent. Default implementation
 * will simply return the original string. You may overloaded these methods
 * from extend class while you need to. 
 */
public class asysExtXedrmUser {
	/**
	 * Unused by the default methods and only available to an override.
	 */
	protected String m_passwdFile = null;

	/**
	 * This method is just an example of how you can use this service. It will
	 * be executed from asysAgentLoadExt when all properties are loaded into
	 * asysprop.ini file once for all archives agent. Default implementation in
	 * this class is just returning original string without encryption. So it is
	 * your turn to overload these methods.
	 * 
	 * @param original
	 *            padding by original string.
	 * @return String encrypted string.
	 */
	public String encrypt(String original) {
		// The identity default means stored and returned text are the same unless a subclass
		// changes both encrypt and decrypt together; changing only one breaks the round trip.
		return original;
	}

	/**
	 * This method is just an example of how you can use this service. It will
	 * be executed from asysAgentLoadExt when all properties are loaded into
	 * asysprop.ini file once for all archives agent. Default implementation in
	 * this class is just returning original string without decryption. So it is
	 * your turn to overload these methods.
	 * 
	 * @param original
	 *            padding by original string.
	 * @return String decrypted string.
	 */
	public String decrypt(String original) {
		// Must stay the inverse of encrypt, so override the pair together.
		return original;
	}
}
