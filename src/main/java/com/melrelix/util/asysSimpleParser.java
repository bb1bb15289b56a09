/*
 * Turns a selection expression into a token list and then evaluates that list on demand. parse
 * must run first: it fills m_toks through a StreamTokenizer and checks the order of the tokens.
 * evalExpr then walks the same list, pushing values and pending operator tokens on a stack. Each
 * ')' and the end of the list make evalStack reduce the stack back to the matching '(' or to its
 * bottom. Function calls are resolved only while evaluating: getFuncParms gathers their argument
 * values, and handleFunction and getVarValue supply what a subclass knows.
 */
package com.melrelix.util;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Stack;
import java.util.Vector;

/**
 * Parses and evaluates simple selection expressions, e.g. "ageover(30,DAYS) and atarchive(A1)".
 * Operands are variables, 'string' and number constants and functions; operators are = <> < <=
 * > >=, and, or, not, and parentheses. A subclass names its functions in m_eFuncs and gives
 * their results ("1" true, "0" false, "" with text in err on error) in handleFunction, and the
 * values of variables in getVarValue. (util.asysDataParser is the same scheme with fixed
 * functions and a table of variables.)
 */
public class asysSimpleParser
{
    /**
     * Matched ignoring case; a word found here becomes a function token and must be followed by
     * '('. isFunction treats null as no functions.
     */
    protected String[] m_eFuncs = new String[0];

    private char[] m_illegalChars = {'"'};  // string constants use single quotes
    /**
     * Tokens of the last parse in source order; each parse empties it first, and evalExpr reads
     * it.
     */
    private Vector m_toks = new Vector();

    /**
     * Empty after a successful parse, else the reason it failed; evalExpr reports it when there
     * are no tokens.
     */
    public String m_parseErr = "";

    public boolean parse(String expr)
    {
        m_toks.removeAllElements();
        m_parseErr = "";
        if (expr == null)
        {
            m_parseErr = "No expression";
            return false;
        }
        for (int i = 0; i < m_illegalChars.length; ++i)
        {
            if (expr.indexOf(m_illegalChars[i]) >= 0)
            {
                m_parseErr = "Contains one or more illegal characters";
                return false;
            }
        }

        // '/' is made ordinary so it does not start a comment. The comparison signs become
        // one-character tokens, so '<=', '<>' and '>=' are joined below by reading one token
        // ahead. '_' may appear inside names.
        StreamTokenizer st = new StreamTokenizer(new StringReader(expr));
        st.parseNumbers();
        st.quoteChar('\'');
        st.ordinaryChar('(');
        st.ordinaryChar(')');
        st.ordinaryChar('=');
        st.ordinaryChar('<');
        st.ordinaryChar('>');
        st.ordinaryChar('/');
        st.wordChars('_', '_');

        try
        {
            st.nextToken();
            while (st.ttype != StreamTokenizer.TT_EOF)
            {
                if (st.ttype == '(')
                    addToken(eToken.LPAREN, null);
                else if (st.ttype == ')')
                    addToken(eToken.RPAREN, null);
                else if (st.ttype == '\'')
                    addToken(eToken.SCONST, st.sval);
                else if (st.ttype == '=')
                    addToken(eToken.OPER, "=");
                else if (st.ttype == '<')
                {
                    // One token of lookahead: '<' followed by '=' or '>' forms one operator.
                    // Otherwise the token is pushed back, so the nextToken at the loop's end
                    // returns it again.
                    st.nextToken();
                    if (st.ttype == '=')
                        addToken(eToken.OPER, "<=");
                    else if (st.ttype == '>')
                        addToken(eToken.OPER, "<>");
                    else
                    {
                        st.pushBack();
                        addToken(eToken.OPER, "<");
                    }
                }
                else if (st.ttype == '>')
                {
                    st.nextToken();
                    if (st.ttype == '=')
                        addToken(eToken.OPER, ">=");
                    else
                    {
                        st.pushBack();
                        addToken(eToken.OPER, ">");
                    }
                }
                else if (st.ttype == StreamTokenizer.TT_WORD)
                {
                    if (st.sval.equalsIgnoreCase("and"))
                        addToken(eToken.AND, null);
                    else if (st.sval.equalsIgnoreCase("or"))
                        addToken(eToken.OR, null);
                    else if (st.sval.equalsIgnoreCase("not"))
                        addToken(eToken.NOT, null);
                    else if (isFunction(st.sval))
                        addToken(eToken.FUNC, st.sval);
                    else
                        addToken(eToken.VAR, st.sval);
                }
                else if (st.ttype == StreamTokenizer.TT_NUMBER)
                {
                    // Whole numbers lose the fraction: 30 gives "30", not "30.0", so it equals a
                    // variable holding "30" as text; 2.5 stays "2.5".
                    if (st.nval == Math.floor(st.nval))
                        addToken(eToken.NCONST, Long.toString((long)st.nval));
                    else
                        addToken(eToken.NCONST, Double.toString(st.nval));
                }
                // other characters (the commas between function parameters) separate only
                st.nextToken();
            }
        }
        catch (Exception e)
        {
            m_parseErr = e.getMessage();
            return false;
        }

        if (m_toks.size() == 0)
        {
            m_parseErr = "No expression";
            return false;
        }

        // parentheses must pair up in order
        int depth = 0;
        // A ')' before its '(' drives depth below zero and stops the scan, so ")(" ends at -1 and
        // "((" at 2; both are rejected.
        for (int i = 0; i < m_toks.size(); ++i)
        {
            int type = ((eToken)m_toks.elementAt(i)).m_type;
            if (type == eToken.LPAREN)
                ++depth;
            else if (type == eToken.RPAREN && --depth < 0)
                break;
        }
        if (depth != 0)
        {
            m_parseErr = "Unbalanced parentheses";
            return false;
        }

        // a function call and its parameters count as one value in the checks below
        Vector seq = new Vector();
        // Builds a shadow sequence where each call, from its name to the first ')' after it,
        // becomes one number constant, so "f(a,b) and x" is checked as value, and, value.
        for (int i = 0; i < m_toks.size(); ++i)
        {
            eToken t = (eToken)m_toks.elementAt(i);
            if (t.m_type == eToken.FUNC)
            {
                eToken next = i + 1 < m_toks.size() ? (eToken)m_toks.elementAt(i + 1) : null;
                if (next == null || next.m_type != eToken.LPAREN)
                {
                    m_parseErr = "'(' expected after function " + t.m_sVal;
                    return false;
                }
                // Starts on the function token and stops on the first ')'. One exists after the
                // '(' because the parentheses balanced above.
                while (((eToken)m_toks.elementAt(i)).m_type != eToken.RPAREN)
                    ++i;
                eToken v = new eToken();
                v.m_type = eToken.NCONST;
                seq.addElement(v);
            }
            else
                seq.addElement(t);
        }
        // A value may be followed by and, or, ')' or a comparison whose right side is a value or
        // '('. For example, "a b" and "a not b" fail as "Invalid operator", and "a =" fails the
        // val-oper-val check.
        for (int i = 0; i < seq.size(); ++i)
        {
            eToken t = (eToken)seq.elementAt(i);
            eToken next = i + 1 < seq.size() ? (eToken)seq.elementAt(i + 1) : null;
            if (t.isValue() && next != null)
            {
                if (next.m_type == eToken.OPER)
                {
                    eToken third = i + 2 < seq.size() ? (eToken)seq.elementAt(i + 2) : null;
                    if (third == null || (third.m_type != eToken.LPAREN && !third.isValue()))
                    {
                        m_parseErr = "Invalid val-oper-val sequence";
                        return false;
                    }
                }
                else if (next.isValue() || next.m_type == eToken.LPAREN || next.m_type == eToken.NOT)
                {
                    m_parseErr = "Invalid operator";
                    return false;
                }
            }
            // And, or and comparisons may not open or close the expression, e.g. "and a" or "a
            // or".
            if ((t.m_type == eToken.AND || t.m_type == eToken.OR || t.m_type == eToken.OPER)
                && (i == 0 || next == null))
            {
                m_parseErr = "Operator without operand";
                return false;
            }
        }
        return true;
    }

    /** True when the parsed expression holds for the values of now. */
    public boolean evalExpr(StringBuffer err)
    {
        // err should be empty on entry, since any text in it after a reduction makes the call
        // return false.
        if (m_toks.size() == 0)
        {
            err.append(m_parseErr.length() > 0 ? m_parseErr : "No expression");
            return false;
        }
        Stack st = new Stack();
        for (int i = 0; i < m_toks.size(); ++i)
        {
            eToken tok = (eToken)m_toks.elementAt(i);
            switch (tok.m_type)
            {
            case eToken.RPAREN:
            {
                // A ')' closes a group: the stack is reduced back to its '(', and the group's
                // value takes its place, e.g. "(a = 1)" leaves "1" or "0".
                String val = evalStack(st, err);
                if (err.length() != 0)
                    return false;
                st.push(val);
                break;
            }
            case eToken.VAR:
            {
                // Variables are replaced by their value at once. Null counts as empty, which is
                // false, and 0 in numeric comparisons.
                String val = getVarValue(tok.m_sVal);
                st.push(val == null ? "" : val);
                break;
            }
            case eToken.SCONST:
            case eToken.NCONST:
                st.push(tok.m_sVal);
                break;
            case eToken.FUNC:
            {
                Vector vals = new Vector();
                // For ageover(30,DAYS) the call returns 4 and collects "30" and the value of DAYS.
                // Adding 4 to i leaves i on the ')', which the loop then steps past, so this ')'
                // never reaches the RPAREN case.
                int skip = getFuncParms(i + 1, vals, err);
                if (skip == -1)
                    return false;
                String result = handleFunction(tok.m_sVal, vals, err);
                // A null result, or an empty one with an error, stops evaluation; an empty result
                // without an error is pushed as false.
                if (result == null || (result.length() == 0 && err.length() > 0))
                    return false;
                st.push(result);
                i += skip;
                break;
            }
            default:
                // '(', not, and, or and comparison tokens wait here until a ')' or the end reduces
                // them.
                st.push(tok);
                break;
            }
        }
        String ret = evalStack(st, err);
        if (err.length() != 0)
            return false;
        // True is any text but empty or "0", the same rule isTrue applies.
        return ret.length() > 0 && !ret.equals("0");
    }

    /** The value of a variable; a subclass gives its own. */
    protected String getVarValue(String var)
    {
        // Default: the name itself, so a variable then compares as its own text.
        return var;
    }

    /** The result of one of the functions named in m_eFuncs; a subclass gives its own. */
    protected String handleFunction(String func, Vector vals, StringBuffer err)
    {
        // Reached when a name in m_eFuncs gets no handling in a subclass; the error text makes
        // evalExpr return false.
        err.append("Internal error - unrecognized function " + func);
        return "";
    }

    ////////////////////////////////////////////////////////////////////////////
    // Private
    ////////////////////////////////////////////////////////////////////////////

    private boolean isFunction(String tok)
    {
        if (m_eFuncs == null)
            return false;
        for (int i = 0; i < m_eFuncs.length; ++i)
        {
            if (tok.equalsIgnoreCase(m_eFuncs[i]))
                return true;
        }
        return false;
    }

    private void addToken(int type, String sVal)
    {
        eToken t = new eToken();
        t.m_type = type;
        t.m_sVal = sVal;
        m_toks.addElement(t);
    }

    private class eToken
    {
        static final int LPAREN = 1;
        static final int RPAREN = 2;
        static final int VAR = 3;
        static final int SCONST = 4;
        static final int NCONST = 5;
        static final int FUNC = 6;
        static final int AND = 7;
        static final int OR = 8;
        static final int NOT = 9;
        static final int OPER = 11;

        int m_type;
        String m_sVal;

        /**
         * Calls count as values in parse only through the NCONST placeholder put in their place.
         */
        boolean isValue()
        {
            return m_type == VAR || m_type == SCONST || m_type == NCONST;
        }
    }

    // Reduces the stack back to the last '(' (or to its bottom), right to left.
    private String evalStack(Stack st, StringBuffer err)
    {
        // Pops from the right end of the expression. A string becomes the current right-hand
        // value, and NOT flips it. A '(' is consumed and ends the group, and a binary token takes
        // the string under it as its left side. So and and or group from the right: "a and b or c"
        // is a and (b or c).
        String val = "";
        while (!st.empty())
        {
            Object item = st.pop();
            if (item instanceof String)
            {
                val = (String)item;
                continue;
            }
            eToken tok = (eToken)item;
            if (tok.m_type == eToken.LPAREN)
                break;
            if (tok.m_type == eToken.NOT)
            {
                // "" and "0" give "1"; any other text gives "0".
                val = val.equals("0") || val.length() == 0 ? "1" : "0";
                continue;
            }
            if (st.empty() || !(st.peek() instanceof String))
            {
                err.append("Invalid expression");
                break;
            }
            // For "a = 1 and b = 2", "b = 2" has already become val. At "and", this loop folds "a
            // = 1" into left before the two are joined.
            String left = (String)st.pop();
            // a comparison binds tighter than and/or, so reduce the ones on the left first
            while ((tok.m_type == eToken.AND || tok.m_type == eToken.OR) && !st.empty()
                && st.peek() instanceof eToken && ((eToken)st.peek()).m_type == eToken.OPER)
            {
                eToken op = (eToken)st.pop();
                if (st.empty() || !(st.peek() instanceof String))
                {
                    err.append("Invalid expression");
                    break;
                }
                left = doOper((String)st.pop(), left, op.m_sVal, err);
            }
            if (err.length() > 0)
                break;
            if (tok.m_type == eToken.AND)
                val = isTrue(left) && isTrue(val) ? "1" : "0";
            else if (tok.m_type == eToken.OR)
                val = isTrue(left) || isTrue(val) ? "1" : "0";
            else
                val = doOper(left, val, tok.m_sVal, err);
            if (err.length() > 0)
                break;
        }
        return val;
    }

    private static boolean isTrue(String v)
    {
        return v.length() > 0 && !v.equals("0");
    }

    // = and <> compare the text; the others compare numbers
    private String doOper(String left, String right, String op, StringBuffer err)
    {
        // = and <> compare exact text, so "5" = "5.0" is false while "5" >= "5.0" is true; in the
        // numeric cases empty text counts as 0.
        if (op.equals("="))
            return left.equals(right) ? "1" : "0";
        if (op.equals("<>"))
            return left.equals(right) ? "0" : "1";
        try
        {
            double l = left.length() == 0 ? 0 : Double.parseDouble(left);
            double r = right.length() == 0 ? 0 : Double.parseDouble(right);
            boolean ret;
            if (op.equals(">"))
                ret = l > r;
            else if (op.equals("<"))
                ret = l < r;
            else if (op.equals(">="))
                ret = l >= r;
            else
                ret = l <= r;
            return ret ? "1" : "0";
        }
        catch (NumberFormatException e)
        {
            // A side of <, >, <= or >= that is not a number sets the error and yields "0".
            err.append("Invalid OPER expression");
            return "0";
        }
    }

    // Collects the parameters of a function from its '(' to its ')'; returns the tokens used.
    private int getFuncParms(int sIdx, Vector vals, StringBuffer err)
    {
        if (sIdx >= m_toks.size() || ((eToken)m_toks.elementAt(sIdx)).m_type != eToken.LPAREN)
        {
            err.append("'(' expected after function");
            return -1;
        }
        int skip = 1;
        while (true)
        {
            if (sIdx + skip >= m_toks.size())
            {
                err.append("Invalid function parameters");
                return -1;
            }
            eToken tok = (eToken)m_toks.elementAt(sIdx + skip);
            ++skip;
            // The first ')' ends the list. Only variables and constants add values; operators and
            // other tokens are passed over.
            if (tok.m_type == eToken.RPAREN)
                break;
            if (tok.m_type == eToken.VAR)
            {
                String val = getVarValue(tok.m_sVal);
                vals.addElement(val == null ? "" : val);
            }
            else if (tok.m_type == eToken.SCONST || tok.m_type == eToken.NCONST)
                vals.addElement(tok.m_sVal);
        }
        return skip;
    }
}
