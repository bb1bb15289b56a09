package com.melrelix.agents.data.searchext;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 coding of strings (the characters are taken as UTF-8 bytes).
 */
public class Codecs
{
	public static String base64Encode(String str)
	{
		return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
	}

	public static String base64Decode(String str)
	{
		// The MIME decoder ignores line separators and other characters outside the Base64
		// alphabet, so wrapped input still decodes. Bad padding throws IllegalArgumentException.
		return new String(Base64.getMimeDecoder().decode(str), StandardCharsets.UTF_8);
	}
}
