package com.melrelix.util;

import com.melrelix.agents.data.asysAgentData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the user passwords kept in the database (asysUserPw.EncryptPasswd) and decrypts them
 * again for validation: AES/CBC with a fresh IV a password, written as base64 of IV + cipher.
 * The key is made from the text of the key file, xsyspwkey in the working folder.
 * Error codes: 0 OK, 101 the key file or the cipher could not be set up, 102 a stored value could not be read.
 */
public class asysPasswordDB
{
	private static final String KEYFILE = "xsyspwkey";

	private SecretKeySpec m_key = null;
	private SecureRandom m_random = new SecureRandom();
	private asysAgentData m_shell = null;
	private int m_lastErrorCode = 0;
	private String m_lastErrorMsg = "";

	public asysPasswordDB()
	{
		try
		{
			String text = new String(Files.readAllBytes(Paths.get(KEYFILE)), StandardCharsets.UTF_8).trim();
			byte[] k = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			m_key = new SecretKeySpec(k, 0, 16, "AES");
			Cipher.getInstance("AES/CBC/PKCS5Padding");
		}
		catch (Exception e)
		{
			setError(101, "Error loading the password key file " + KEYFILE + " or setting up the cipher (" + e + ")");
		}
	}

	public void setShell(asysAgentData shell)
	{
		m_shell = shell;
	}

	public int getLastErrorCode()
	{
		return m_lastErrorCode;
	}

	public String getLastErrorMsg()
	{
		return m_lastErrorMsg;
	}

	public String encryptPw(String pw)
	{
		try
		{
			byte[] iv = new byte[16];
			m_random.nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, m_key, new IvParameterSpec(iv));
			byte[] enc = c.doFinal((pw == null ? "" : pw).getBytes(StandardCharsets.UTF_8));
			byte[] all = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(enc, 0, all, iv.length, enc.length);
			setError(0, "");
			return Base64.getEncoder().encodeToString(all);
		}
		catch (Exception e)
		{
			setError(101, "Error encrypting a password (" + e + ")");
			return "";
		}
	}

	/**
	 * The password of a stored value. A value that can't be read gives a text no client can send
	 * (it starts with NUL), so no password matches it; the error is set.
	 */
	public String decryptPw(String encPw)
	{
		try
		{
			byte[] all = Base64.getDecoder().decode(encPw.trim());
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, m_key, new IvParameterSpec(all, 0, 16));
			byte[] dec = c.doFinal(all, 16, all.length - 16);
			setError(0, "");
			return new String(dec, StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			setError(102, "Error decrypting a stored password (" + e + ")");
			if (m_shell != null && m_shell.m_compLog != null)
				m_shell.m_compLog.debug(1, "asysPasswordDB: %1", m_lastErrorMsg, "");
			return "\u0000" + encPw;
		}
	}

	private void setError(int code, String msg)
	{
		m_lastErrorCode = code;
		m_lastErrorMsg = msg;
	}
}
