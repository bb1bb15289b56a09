// Stand-in for the content-addressed storage SDK's exception (com.filepool.fplibrary), a vendor library no
// registry serves. Codes used by this stand-in: -10020 the pool (its folder) can't be reached, -10021 no
// such clip, -10022 a blob or tag can't be read or written, -10023 the operation is not allowed (retention).
package com.filepool.fplibrary;

public class FPLibraryException extends Exception
{
	private int m_errorCode;

	public FPLibraryException(int errorCode, String msg)
	{
		super(msg);
		m_errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return m_errorCode;
	}
}
