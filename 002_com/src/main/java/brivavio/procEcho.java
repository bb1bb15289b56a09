/*
 * Appends parms to msg unchanged, and seconds is ignored.
 */
package brivavio;

public class procEcho
{
    public void echo(int seconds, String parms, StringBuffer msg)
    {
        msg.append(parms);
    }
}
