/*
 * Builds a string from literal text and variable values. parse splits an expression such as "Order
 * " + id into quoted constants and variable names joined by plus signs, and it adds each variable
 * name to the caller's vars. evaluate then joins the constants with the values looked up for the
 * variables, in token order. An expression with no double quote is kept whole as a single literal.
 */
package com.melrelix.apis.process;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

public class asysAdmLiteralParser {


	public class eToken {

		public static final int PLUS = 1;
		public static final int VAR = 2;
		public static final int SCONST = 3;

		public int m_type;
		public String m_sVal;
	};

	
	private Vector m_toks = new Vector();

////////////////////////////////////////////////////////////////////////////////
//   Parsing
////////////////////////////////////////////////////////////////////////////////

public boolean parse(String expr, Vector vars, StringBuffer err) {

	m_toks.removeAllElements();

	// if no quoted string, take the whole expression as literal text and return
	if (expr.indexOf("\"") == -1) {
		addToken(eToken.SCONST, expr);
		return true;
	}

	StringReader sr = new StringReader(expr);
	StreamTokenizer st = new StreamTokenizer(sr);

	st.parseNumbers();
	st.quoteChar('\"');
	st.ordinaryChar('+');
	st.wordChars('a','Z');


	try {
		st.nextToken();
		// Only plus signs, quoted strings and words become tokens; numbers and other characters
		// are dropped.
		while (st.ttype != st.TT_EOF && st.ttype != st.TT_EOL) {
			if (st.ttype == '+') addToken(eToken.PLUS, null); 
			else if (st.ttype == '\"') addToken(eToken.SCONST, st.sval); 
			else if (st.ttype == st.TT_WORD) addToken(eToken.VAR, st.sval); 
			st.nextToken();
		}

	} catch (Exception e) {
		err.append("Unexpected tokenize error : " + e.getMessage());
		return false;
	}


	// validate for pattern var + 'sconst' + var ...
	boolean shouldPlus = false;
	// Operands and plus signs must alternate, starting with an operand: "a" + b passes, but + b
	// and "a" b fail. Variable names found before a failure stay in vars.
	for (int i = 0; i < m_toks.size(); i++) {
		eToken tok = (eToken)m_toks.elementAt(i);
		if (shouldPlus) {
			if (tok.m_type != eToken.PLUS) {
				err.append("Literal expression should be in the form \"'val' + var\" ..."); return false; 
			}
			shouldPlus = false;
		} else {
			if (tok.m_type == eToken.PLUS) {
				err.append("Literal expression should be in the form \"'val' + var\" ..."); return false; 
			}
			if (tok.m_type == eToken.VAR) vars.addElement(tok.m_sVal);
			shouldPlus = true;
		}
	}

	return true;
}


private void addToken(int type, String sVal) {

	eToken t = new eToken();
	t.m_type = type;
	t.m_sVal = sVal;
	m_toks.addElement(t);
}

////////////////////////////////////////////////////////////////////////////////
//   Execution
////////////////////////////////////////////////////////////////////////////////


public String evaluate(Hashtable vals) {

	StringBuffer ret = new StringBuffer();
	for (int i = 0; i < m_toks.size(); i++) {
		eToken tok = (eToken)m_toks.elementAt(i);
		if (tok.m_type == eToken.SCONST) {
			ret.append(tok.m_sVal);
		} else if (tok.m_type == eToken.VAR) {
			// A variable with no entry in vals adds nothing; with id mapped to 42, "Order " + id
			// yields Order 42.
			String val = (String)vals.get(tok.m_sVal);
			if (val != null) ret.append(val);
		}
	}

	return ret.toString();
}

}
