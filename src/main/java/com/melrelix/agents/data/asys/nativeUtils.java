/*
 * Static helpers: one checks access tokens when an identifier changes, the other right-pads
 * strings with spaces.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.base.asysTransState;

public class nativeUtils 
{
	public static boolean checkChangeSClass( asysTransState ts, String oldId, String newId )
	{
		boolean okContinue = true;
		if ( !oldId.equals( newId ) )
		{
			// Both checks run even if the first fails, so every missing token is added in one
			// call; equal ids return true.
			if ( ts.m_auth.getAccessToken( oldId, "ADMIN_DELETE" ) == null )
			{
				ts.m_auth.addAccessToken( oldId, "ADMIN_DELETE" );
				ts.m_state = 7;
				okContinue = false;
			}
			if ( ts.m_auth.getAccessToken( newId, "ADMIN_CREATE" ) == null )
			{
				ts.m_auth.addAccessToken( newId, "ADMIN_CREATE" );
				ts.m_state = 7;
				okContinue = false;
			}
		}
		return okContinue;
	}

	public static String fillBlank(String str, int totalLength)
	{
		if(str == null)
			str = "";
		StringBuffer strData = new StringBuffer(str);
		// For example "ab" with totalLength 5 becomes "ab   ", while a string already that long
		// comes back unchanged.
		for(int i = 0; i < totalLength - str.length(); i++)
		{
			strData.append(" ");
		}
		return strData.toString();
	}
}
