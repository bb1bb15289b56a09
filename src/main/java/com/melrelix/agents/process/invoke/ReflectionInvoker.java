/*
 * Loads the class named by className through Class.forName on every call and uses reflection
 * either to describe its public methods or to call one of them with string-valued inputs.
 * describeMethods and describeMethod build asysParmResult rows of type names, with String and
 * StringBuffer written in short form. invokeMethod maps short type names back to Class objects,
 * finds the exact method, builds one instance through the no-argument constructor and keeps it in
 * target, then passes it to invokeAndFillResults. That method turns hashtable values into
 * arguments, makes the call, and writes the return value and the contents of StringBuffer
 * arguments back into matching parmList entries.
 */
package com.melrelix.agents.process.invoke;

import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Vector;

//--------------------------------------------------------------------------
// Class: ReflectionInvoker
// Description: Describes and invokes the public methods of the java class
//              named at construction time, using reflection
//
// Notes:
//    (1) Failures are reported through the error text buffer; describe
//        methods then return "null", invoke methods return false
//
//--------------------------------------------------------------------------
public class ReflectionInvoker
{

    /**
     * Resolved again by Class.forName on each call rather than kept as a Class, so a bad name
     * fails every call separately.
     */
    private String className  = "";
    /**
     * Created on the first successful pass through invokeMethod and reused by every later call, so
     * any state the target object holds carries over between invocations; the describe methods
     * never touch it.
     */
    private Object target     = null;

    public ReflectionInvoker( String className )
    {
      this.className   = className;
    }


    /**
     * Produces one row per public method, inherited ones included because getMethods returns them:
     * name, short return type, and comma-separated parameter types, e.g. public int f(String,
     * long) gives "f", "int", "String, long"; overloads give separate rows.
     */
    public asysParmResult describeMethods( StringBuffer errorText )
    {
        try
        {
            asysParmResult methodSet      = new asysParmResult();
            Class      classObj            = Class.forName( className );
            Method[]   methods             = classObj.getMethods();

            for ( int i = 0; i < methods.length ; i++ )
            {
                Method presentMethod  = methods[i];
                String methodName          = presentMethod.getName();
                // The filter goes by name alone, so a method the class declares itself under one
                // of these names, such as an equals overload, is also left out.
                if ( !isNotObjectMethod( methodName ) )
                  continue;
                Class        returnType = presentMethod.getReturnType();
                asysParmVector methodDesc = new asysParmVector();
                String argumentDesc  = describeParameters( presentMethod );
                methodDesc.setValues( methodName
                                    , toShortTypeName( returnType.getName() )
                                    , argumentDesc );
                methodSet.add( methodDesc );
            }
            return methodSet;
        }
        catch ( Exception err )
        {
            errorText.append( err.getMessage() );
            return null;
        }
    }


    /**
     * Returns false for the seven names of the public methods of java.lang.Object and true for
     * every other name.
     */
    private boolean isNotObjectMethod( String methodName )
    {
        boolean result = true;
        if ( methodName.equals( "hashCode" ) )
          result = false;
        else if ( methodName.equals( "wait" ) )
          result = false;
        else if ( methodName.equals( "getClass" ) )
          result = false;
        else if ( methodName.equals( "equals" ) )
          result = false;
        else if ( methodName.equals( "toString" ) )
          result = false;
        else if ( methodName.equals( "notify" ) )
          result = false;
        else if ( methodName.equals( "notifyAll" ) )
          result = false;
        return result;

    }


    /**
     * Joins the parameter types with ", ", adding the separator only once a type is already
     * present, so a no-argument method yields an empty string; an exception is swallowed and
     * whatever was built so far is returned.
     */
    private String describeParameters( Method presentMethod )
    {
        StringBuffer argumentDesc = new StringBuffer();
        try
        {
            Class[]  targetArgs = presentMethod.getParameterTypes();
            for ( int j = 0; j < targetArgs.length; j++ )
            {
                Class argumentType = targetArgs[j];
                if ( argumentDesc.length() != 0 )
                  argumentDesc.append( ", " );
                argumentDesc.append( toShortTypeName( argumentType.getName() ) );
            }
        }
        catch ( Exception err )
        {
        }
        return argumentDesc.toString();
    }


    /**
     * Only String and StringBuffer are shortened; every other type keeps its Class.getName form,
     * e.g. "int", "java.util.Vector" or "[Ljava.lang.String;" for a String array.
     */
    private String toShortTypeName( String className )
    {
        String result = className;
        if ( className.equals( "java.lang.String" ) )
          result = "String";
        else if ( className.equals( "java.lang.StringBuffer" ) )
          result = "StringBuffer";
        return result;
    }


    /**
     * Inverse of toShortTypeName for the same two names; any other name is returned unchanged.
     */
    private String toQualifiedTypeName( String className )
    {
        String result = className;
        if ( className.equals( "String" ) )
          result = "java.lang.String";
        else if ( className.equals( "StringBuffer" ) )
          result = "java.lang.StringBuffer";
        return result;
    }


    /**
     * The result starts with a row holding the return type, followed by one row per parameter type
     * in declaration order. If no method matches the name and index, presentMethod stays null, the
     * exception raised on it is caught, and null is returned.
     */
    public asysParmResult describeMethod( String methodName
                                    , int methodNo
                                    , StringBuffer errorText )
    {
        try
        {
            asysParmResult methodSet  = new asysParmResult();
            Class     classObj     = Class.forName( className );
            Method[]  methods      = classObj.getMethods();
            Method    presentMethod = null;
            int       foundIndex = 0;

            // methodNo selects among overloads sharing the same name
            for ( int i = 0; i < methods.length; i++ )
            {
                Method hostMethod = methods[i];
                String hostName   = hostMethod.getName();
                if ( hostName.equals( methodName ) )
                {
                    // foundIndex counts the same-named methods skipped so far, so methodNo is
                    // zero-based in getMethods order, e.g. methodNo 1 passes over the first "f"
                    // and takes the second.
                    if ( methodNo == foundIndex )
                    {
                        presentMethod = hostMethod;
                        break;
                    }
                    else
                    {
                        foundIndex++;
                    }
                }
            }
            Class        returnType = presentMethod.getReturnType();
            asysParmVector methodDesc = new asysParmVector();
            methodDesc.setValues
            (
                  toShortTypeName( returnType.getName() )
            );
            methodSet.add( methodDesc );

            Class[] targetArgs = presentMethod.getParameterTypes();
            for ( int j = 0; j < targetArgs.length; j++ )
            {
                Class argumentType      = targetArgs[j];
                asysParmVector parmDesc = new asysParmVector();
                parmDesc.setValues
                (
                      toShortTypeName( argumentType.getName() )
                );
                methodSet.add( parmDesc );
            }
            return methodSet;
        }
        catch ( Exception err )
        {
            errorText.append( err.getMessage() );
            return null;
        }
    }


    /**
     * parmNames and parmTypes are parallel, with types in the short form that describeMethod
     * reports, and the argument count is taken from parmNames. returnType decides how the result
     * is written into parmList.
     */
    public boolean invokeMethod( String methodName
                                   , Vector parmNames
                                   , Vector parmTypes
                                   , String returnType
                                   , asysParmHashtable hashtable
                                   , asysParmList parmList
                                   , StringBuffer errorText )
    {
        try
        {
            Class      classObj = Class.forName( className );
            Class[]   arguments = new Class[parmNames.size()];
            for ( int i = 0; i < parmNames.size(); i++ )
              arguments[i] = loadTypeByName( (String) parmTypes.elementAt(i) );
            // getMethod needs exact parameter types, so a method declared with Integer is not
            // found when the type given is "int".
            Method presentMethod = classObj.getMethod( methodName, arguments );
            // one instance of the target class is created and then reused
            if ( target == null )
            {
                Class hostClass = classObj;
                Constructor[]    constructorSet = hostClass.getConstructors();
                Object[] parmValues = new Object[0];
                // Requires a public no-argument constructor; without one getConstructor throws,
                // and the message goes to errorText with false returned.
                Constructor presentConstructor = hostClass.getConstructor( new Class[0] );
                target = presentConstructor.newInstance( parmValues );
            }
            Method          targetMethod = presentMethod;
            Object          targetObject = target;
            return invokeAndFillResults
                               ( targetObject
                               , targetMethod
                               , parmNames
                               , parmTypes
                               , returnType
                               , hashtable
                               , parmList
                               , errorText );
        }
        catch ( Exception err )
        {
            errorText.append( err.getMessage() );
            return false;
        }
    }


    /**
     * Only four short names are mapped; anything else must be a fully qualified name that
     * Class.forName can load, so "boolean" or "double" throws ClassNotFoundException.
     */
    private Class loadTypeByName( String typeName )
                                        throws ClassNotFoundException
    {
        Class result = null;
        if ( typeName.equals( "String" ) )
          result = Class.forName( "java.lang.String" );
        else if ( typeName.equals( "StringBuffer" ) )
          result = Class.forName( "java.lang.StringBuffer" );
        else if ( typeName.equals( "int" ) )
          result = Integer.TYPE;
        else if ( typeName.equals( "long" ) )
          result = Long.TYPE;
        else
          result = Class.forName( typeName );
        return result;
    }


    /**
     * Builds the argument object for one of the four supported type names; any other type name
     * yields null.
     */
    private Object parseArgument( String typeName, String value )
    {
        Object result = null;
        if ( typeName.equals( "String" ) )
          result = new String( value );
        else if ( typeName.equals( "StringBuffer" ) )
          result = new StringBuffer( value );
        else if ( typeName.equals( "int" ) )
        {
            // An empty value counts as zero, so "" becomes 0 while "42" becomes 42; a non-numeric
            // value throws NumberFormatException, which the caller reports through errorText.
            if ( value.length() == 0 )
              value = "0";
            result = new Integer( value );
        }
        else if ( typeName.equals( "long" ) )
        {
            if ( value.length() == 0 )
              value = "0";
            result = new Long( value );
        }
        return result;
    }


    /**
     * Public so that a caller can supply its own target and Method; invokeMethod uses it with the
     * cached instance. Reflection unboxes Integer and Long arguments into int and long parameters
     * and boxes a primitive return value.
     */
    public boolean invokeAndFillResults( Object target
                                      , Method presentMethod
                                      , Vector parmNames
                                      , Vector parmTypes
                                      , String returnType
                                      , asysParmHashtable hashtable
                                      , asysParmList parmList
                                      , StringBuffer errorText )
    {
        try
        {
            Object[] arguments   = new Object[parmNames.size()];
            for ( int i = 0; i < parmNames.size(); i++ )
            {
                String name   = (String) parmNames.elementAt( i );
                String type   = (String) parmTypes.elementAt( i );
                // Argument values are looked up by parameter name, so each name in parmNames has
                // to be a key of hashtable.
                String value  = hashtable.getValue( name );
                Object object = parseArgument( type, value );
                arguments[i]  = object;
            }
            Object    result = presentMethod.invoke( target, arguments );
            for ( int i = 0; i < parmList.count(); i++ )
            {
                asysParmNameValue pair = (asysParmNameValue) parmList.get(i);
                // Every entry whose name starts with "RETURN:" receives the same return value; for
                // a returnType other than String, int or long the entry is left unchanged.
                if ( pair.m_name.startsWith( "RETURN:" ) )
                {
                    if ( returnType.equals( "String" ) )
                      pair.m_value = (String) result;
                    else if ( returnType.equals( "int" ) )
                      pair.m_value = ((Integer) result).toString();
                    else if ( returnType.equals( "long" ) )
                      pair.m_value = ((Long) result).toString();
                }
                else
                {
                    // StringBuffer arguments act as output parameters
                    for ( int j = 0; j < parmNames.size(); j++ )
                    {
                        String name = (String)   parmNames.elementAt(j);
                        String type = (String)   parmTypes.elementAt(j);
                        // Entries are matched to parameters by exact name, and the first match
                        // ends the search. Only StringBuffer parameters are copied back, because
                        // the target can change them in place; e.g. a parameter "out" to which the
                        // method appends "ok" sets the "out" entry to the buffer's full text. A
                        // match of any other type leaves the entry unchanged.
                        if ( name.equals( pair.m_name ) )
                        {
                            if ( type.equals( "StringBuffer" ) )
                              pair.m_value = ((StringBuffer) arguments[j]).toString();
                            break;
                        }
                    }
                }
            }
            // True once the call succeeds, even if no parmList entry matched a return marker or
            // parameter name.
            return true;
        }
        catch ( Exception err )
        {
            errorText.append( err.getMessage() );
            return false;
        }
    }

}
