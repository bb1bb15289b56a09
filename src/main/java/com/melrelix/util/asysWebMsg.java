package com.melrelix.util;

/**
 * Message text for the client-side checks of the API classes: a message is named by the
 * web page that shows it and its English text. No message source is set by any caller,
 * so the English text given is the message.
 */
public class asysWebMsg
{
	public asysWebMsg()
	{
	}

	/**
	 * @param page web page that shows the message (e.g. "asysauth.useredit")
	 * @param msg English text of the message
	 * @return the message text
	 */
	public String getMsg(String page, String msg)
	{
		// page is not read. msg comes back unchanged, null included.
		return msg;
	}
}
