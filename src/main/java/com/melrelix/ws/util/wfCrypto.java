/*
 * Computes the SHA-256 digest of a file's bytes and returns it as lowercase hex. Each instance
 * creates one MessageDigest and reuses it, so calcHashFile is synchronized and resets the digest
 * before reading each file.
 */
package com.melrelix.ws.util;

import java.io.FileInputStream;
import java.security.MessageDigest;

/**
 * Hash values of archived files.
 */
public class wfCrypto
{
	private MessageDigest m_digest = null;

	public wfCrypto() throws Exception
	{
		m_digest = MessageDigest.getInstance("SHA-256");
	}

	/** Lowercase hex SHA-256 of the file's content. */
	public synchronized String calcHashFile(String fileLoc) throws Exception
	{
		m_digest.reset();
		FileInputStream fis = new FileInputStream(fileLoc);
		try
		{
			byte[] b = new byte[8192];
			int n;
			while ((n = fis.read(b)) != -1)
				m_digest.update(b, 0, n);
		}
		finally
		{
			fis.close();
		}
		byte[] byteData = m_digest.digest();
		StringBuffer sb = new StringBuffer();
		// Adding 0x100 gives every byte three hex digits, and substring(1) then keeps a leading
		// zero: byte 0x0A becomes 0x10A, which prints as "10a" and is cut to "0a".
		for (int i = 0; i < byteData.length; i++)
			sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		return sb.toString();
	}
}
