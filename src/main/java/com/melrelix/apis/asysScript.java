/*
 * Runs a JavaScript file through Rhino: the first command-line argument names the file, and the
 * script sees System.out as out and the remaining arguments as the array parms. Script errors and
 * other exceptions are printed rather than thrown.
 */
package com.melrelix.apis;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;

public class asysScript
{
        public static void main(String[] s)
        {
                Context cx = Context.enter();
                Scriptable scope = cx.initStandardObjects();

                Scriptable jsArgs = Context.toObject(System.out, scope);
                scope.put("out", scope, jsArgs);

                // At least one argument, the script path, is required; parms holds the rest, so
                // parms[0] is the second command-line argument.
                String[] scriptParms = new String[s.length - 1];

                for (int i=1;i<s.length;i++)
                {
                        scriptParms[i-1] = s[i];
                }

                jsArgs = Context.toObject(scriptParms, scope);
                scope.put("parms", scope, jsArgs);

                try
                {
                        String file = s[0];
                        java.io.FileReader fr = new java.io.FileReader(file);
                        // The label is the source name reported in script errors, with line
                        // numbers starting at 1.
                        cx.evaluateReader(scope, fr, "<xvarmcmd>", 1, null);
                }

                catch (JavaScriptException jse)
                {
                        String sErr = jse.getMessage();
                        System.out.println("JavaScriptException --> " + sErr);
                }

                catch (Exception ex)
                {
                        String sErr = ex.getMessage();
                        System.out.println("Exception --> " + sErr);
                }

                finally
                {
                        // Releases the context entered at the start on this thread.
                        Context.exit();
                }
        }
}
