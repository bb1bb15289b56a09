package com.melrelix.agents.data.asys.ext;

public class asysExtEncryptPw {
	protected String m_passwdFile = null;

	/**
	 * This method is just an example of how you should implement passwd file
	 * decryption before further process to connect storage device. Default is
	 * to return the given key unchanged to the caller.
	 * 
	 * @param decryptKey
	 *            textkey in properties file.
	 * @return String real passwd.
	 */
	public String getDecryptPasswdKey(String decryptKey) {
		// With no override the key from the properties file is used as the password as it stands.
		return decryptKey;
	} // getDecryptPasswdKey.
}
