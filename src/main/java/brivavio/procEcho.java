package brivavio;

public class procEcho
{
	/**
	 * proc_id is not used; the parameter text is simply appended to bufstr.
	 */
	public void echo( int proc_id, String parm, StringBuffer bufstr)
	{
		// The output string is built by adding the strings passed via the bufstr reference.
		bufstr.append( parm );
	}
}
