package com.melrelix.agents.process.invoke;

import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * javaClassReflect extracts a static class model and associated method details and executes them via Java Core reflection.
 *
 */
public class javaClassReflect
{
	/** class that should be reflected */
	private String m_class;
	/** holds instance data between method invocations */
	private Object m_obj;

	/**
	* Constructor which allows the class that should be reflected to be defined.
	* @param className class name
	*/
	public javaClassReflect(String className)
	{
		m_class = className;
		m_obj = null;
	}
	/**
	* getMethods extracts the methods for the class currently assigned
	* @param err Fatal error
	* @return method collection, or null on failure
	*/
	public asysParmResult getMethods(StringBuffer err)
	{
		try
		{
			asysParmResult res = new asysParmResult();
			
			// The class is looked up by name on every call, so a missing class is reported through
			// err each time.
			Class cls = Class.forName(m_class);
			// Only public methods, including inherited ones, are listed; overloads appear as
			// separate rows.
			Method[] methods = cls.getMethods();
			for (int i = 0; i < methods.length; i++)
			{
				Method m = methods[i];
				String mName = m.getName();
				if (!includeMethod(mName))
					continue;
				
				Class clsRet = m.getReturnType();
				
				asysParmVector row = new asysParmVector();
				// Columns: method name, return type, comma-separated parameter types.
				row.setValues(mName, makeParmName(clsRet.getName()), makeParmSignature(m));
				res.add(row);
			}

			return res;
		}
		catch (Exception e)
		{
			err.append(e.getMessage());
		}
		
		return null;
	}

	/**
	* includeMethod decides whether the method can be returned to the caller
	* @param name Method
	* @return true if method should be returned
	*/
	private boolean includeMethod(String name)
	{
		boolean ret = true;
		
		// Filters the java.lang.Object methods by name, so any overload sharing these names in the
		// class is hidden too.
		if (name.equals("hashCode"))
			ret = false;
		else if (name.equals("wait"))
			ret = false;
		else if (name.equals("getClass"))
			ret = false;
		else if (name.equals("equals"))
			ret = false;
		else if (name.equals("toString"))
			ret = false;
		else if (name.equals("notify")) 
			ret = false;
		else if (name.equals("notifyAll")) 
			ret = false;
		
		return ret;
	}
	
	/**
	* makeParmSignature Given a method, return it's string parameter list
	* @param m Method
	* @return string
	*/
	private String makeParmSignature(Method m)
	{
		StringBuffer ret = new StringBuffer();
		try
		{
			Class[] clsPTypes = m.getParameterTypes();
			for (int i = 0; i < clsPTypes.length; i++)
			{
				Class clsPType = clsPTypes[i];
				if (ret.length() != 0)
					ret.append(", ");
				ret.append(makeParmName(clsPType.getName()));
			}
		}
		catch (Exception e)
		{
		}

		return ret.toString();
	}

	/**
	* makeParmName converts a class name to a string parameter representation
	* @param name Class name
	* @return string
	*/
	private String makeParmName(String name)
	{
		// Only String and StringBuffer are shortened; everything else keeps its full class or
		// primitive name.
		String ret = name;
		
		if (name.equals("java.lang.String"))
			ret = "String";
		else if (name.equals("java.lang.StringBuffer"))
			ret = "StringBuffer";
		
		return ret;
	}

	/**
	* makeParmClass converts a parameter type to a class type
	* @param name Class parameter
	* @return class
	*/
	private String makeParmClass(String name)
	{
		String ret = name;
		
		if (name.equals("String"))
			ret = "java.lang.String";
		else if (name.equals("StringBuffer"))
			ret = "java.lang.StringBuffer";
		
		return ret;
	}

	/**
	* getParameters returns the return type and parameter types for the selected method
	* @param method Method name
	* @param idx Index among the methods with this name
	* @param err Fatal error
	* @return return type followed by parameter types, or null on failure
	*/
	public asysParmResult getParameters(String method, int idx, StringBuffer err)
	{
		try
		{
			asysParmResult res = new asysParmResult();

			Class cls = Class.forName(m_class);
			Method[] methods = cls.getMethods();
			Method m = null;
			int tstIdx = 0;
			for (int i = 0; i < methods.length; i++)
			{
				Method mTst = methods[i];
				if (mTst.getName().equals(method))
				{
					// idx counts only methods with this name, in the order getMethods returns,
					// which the reflection API does not fix; callers must use the same ordering
					// source.
					if (idx == tstIdx)
					{
						m = mTst;
						break;
					}
					tstIdx ++;
				}
			}
			
			// If no method matches name and index, m is null and the resulting exception is
			// reported through err.
			Class clsRet = m.getReturnType();
			
			asysParmVector row = new asysParmVector();
			row.setValues(makeParmName(clsRet.getName()));
			res.add(row);
			
			Class[] clsPTypes = m.getParameterTypes();
			for (int i = 0; i < clsPTypes.length; i++)
			{
				Class clsPType = clsPTypes[i];
				row = new asysParmVector();
				row.setValues(makeParmName(clsPType.getName()));
				res.add(row);
			}

			return res;
		}
		catch (Exception e)
		{
			err.append(e.getMessage());
		}
		
		return null;
	}
		
	/**
	* loadAndExecute loads the specified method and executes it
	* @param method Method name
	* @param parms Collection of parameter names
	* @param parmTypes Collection of parameter types
	* @param retType Method return type
	* @param parmVals Parameters, name-value
	* @param outParms Output parameters that the value should be placed back into
	* @param err Fatal error
	* @return true on success / false on failure
	*/
	public boolean loadAndExecute(String method, Vector parms, Vector parmTypes, String retType, asysParmHashtable parmVals, asysParmList outParms, StringBuffer err)
	{
		try
		{
			Class cls = Class.forName(m_class);

			// Parameter types come from the stored model, so they must name real classes or
			// int/long for getMethod to match.
			Class[] pTypes = new Class[parms.size()];
			for (int i = 0; i < parms.size(); i++)
			{
				String sType = (String)parmTypes.elementAt(i);
				pTypes[i] = getParmClass(sType);
			}
			
			Method m = cls.getMethod(method, pTypes);
			
			Object inv = null;
			// The instance is made once through the public no-argument constructor and kept for
			// later calls; a class without one fails here.
			if (m_obj == null)
			{
				Object [] args = new Object[0];
				Constructor cons = cls.getConstructor(new Class[0]);
				inv = cons.newInstance(args);
				m_obj = inv;
			}
			else
				inv = m_obj;
				
			return execute(inv, m, parms, parmTypes, retType, parmVals, outParms, err);
		}
		catch (Exception e)
		{
			err.append(e.getMessage());
		}
		
		return false;
	}
	
	/**
	* getParmClass converts a parameter type (string) into a class type
	* @param name Parameter type
	* @return Class
	*/
	private Class getParmClass(String name) throws ClassNotFoundException
	{
		if (name.equals("String"))
			return Class.forName("java.lang.String");
		else if (name.equals("StringBuffer"))
			return Class.forName("java.lang.StringBuffer");
		else if (name.equals("int"))
			return int.class;
		else if (name.equals("long"))
			return long.class;
		
		// Other primitive names such as "boolean" are not handled and make Class.forName throw.
		return Class.forName(name);
	}

	/**
	* getParmArg converts a parameter value into a parameter
	* @param type Parameter type string
	* @param val Parameter value
	* @return object
	*/
	private Object getParmArg(String type, String val)
	{
		// Types other than String, StringBuffer, int and long give a null argument.
		if (type.equals("String"))
			return new String(val);
		else if (type.equals("StringBuffer"))
			return new StringBuffer(val);
		else if (type.equals("int"))
		{
			// An empty value becomes zero; a non-numeric value throws NumberFormatException.
			if (val.length() == 0)
				val = "0";
			return new Integer(val);
		}
		else if (type.equals("long"))
		{
			if (val.length() == 0)
				val = "0";
			return new Long(val);
		}

		return null;
	}

	/**
	* execute executes the specified method
	* @param obj Object to execute the method on
	* @param m Method
	* @param parms Method parameter names
	* @param parmTypes Method parameter types
	* @param retType Return type
	* @param parmVals Parameter name/values
	* @param outParms Output Parameters (for updating)
	* @param err Fatal error
	* @return true on success / false on failure
	*/
	public boolean execute(Object obj, Method m, Vector parms, Vector parmTypes, String retType, asysParmHashtable parmVals, asysParmList outParms, StringBuffer err)
	{
		try
		{
			Object[] args = new Object[parms.size()];
			
			for (int i = 0; i < parms.size(); i++)
			{
				String sParm = (String)parms.elementAt(i);
				String sType = (String)parmTypes.elementAt(i);
				String sVal = parmVals.getValue(sParm);

				args[i] = getParmArg(sType, sVal);
			}
			
			// Arguments stay in args so StringBuffer parameters changed by the method can be read
			// back below.
			Object ret = m.invoke(obj, args);
			
			for (int i = 0; i < outParms.count(); i++)
			{
				asysParmNameValue nv = (asysParmNameValue)outParms.get(i);
				// Names starting with "RETURN:" receive the method's return value; other names are
				// matched to parameters.
				if (!nv.m_name.startsWith("RETURN:"))
				{
					// can I find a parm in the returned args that has this name ?
					for (int j = 0; j < parms.size(); j++)
					{
						String sParm = (String)parms.elementAt(j);
						if (sParm.equals(nv.m_name))
						{
							String sType = (String)parmTypes.elementAt(j);
							// Only StringBuffer parameters can carry a value back; other matched
							// types are left as they were.
							if (sType.equals("StringBuffer"))
							{
								StringBuffer sb = (StringBuffer)args[j];
								nv.m_value = sb.toString();
							}
								
							break;
						}
					}
				}
				else if (retType.equals("String"))
					nv.m_value = (String)ret;
				else if (retType.equals("int"))
				{
					// The boxed return value must be Integer, as invoke boxes primitive int
					// results.
					Integer iVal = (Integer)ret;
					nv.m_value = iVal.toString();
				}
				else if (retType.equals("long"))
				{
					Long lVal = (Long)ret;
					nv.m_value = lVal.toString();
				}
			}

			return true;
		}
		catch (Exception e)
		{
			err.append(e.getMessage());
		}
		
		return false;
	}
}
