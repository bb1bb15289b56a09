/*
 * Tokenizes and evaluates small condition expressions over named string variables, such as "status
 * = 'OK' and not n < 3". parse turns the text into tokens kept in m_toks, reports each variable
 * name to the caller, checks parenthesis counts and value-operator-value order, and then
 * test-evaluates with every variable set to "1". Because that trial run replaces m_varVals, the
 * caller supplies real values with setVarVals after parse and then calls evalExpr. evalExpr pushes
 * String values and operator tokens onto a stack, and evalStack reduces them through doOper, doAnd
 * and doOr. Every value, truth results included, travels as text, with "1" for true and "0" for
 * false.
 */
package com.melrelix.util;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class asysDataParser
 {

    /**
     * Only words matching these names, ignoring case, become FUNC tokens; any other word that is
     * not and/or/not becomes a VAR.
     */
    private String[] m_iFuncs = {"len"};
    private char[] m_illegalChars = {'"'};  // double quotes illegal - string constants use single quotes
    /**
     * Token list written by parse and read by evalExpr and getFuncParms; parse empties it first,
     * so each call replaces the previous expression.
     */
    private Vector m_toks = new Vector();
    /**
     * Variable name to String value table read by getVarValue; parse overwrites it with its trial
     * table.
     */
    private Hashtable m_varVals;
    /**
     * Set only at the end of a fully successful parse, and read by isValid.
     */
    private boolean m_parsed = false;

    /**
     * Holds the message of the last failed check; parse does not clear it on success, and an
     * exception inside parse returns false without setting it.
     */
    public String m_parseErr = "";

    /**
     * Returns true when expr tokenizes, passes the structure checks and test-evaluates without
     * error. Each variable occurrence is appended to vars, so a name used twice appears twice, and
     * entries already in vars stay and also get trial values.
     */
    public boolean parse(String expr, Vector vars)
     {
        m_toks.removeAllElements();
        m_parsed = false;

        // A double quote anywhere rejects the whole expression before tokenizing starts.
        if (containsIllegalChars(expr)) {
            m_parseErr = "Contains one or more illegal characters";
            return false;
        }

        StringReader sr = new StringReader(expr);
        StreamTokenizer st = new StreamTokenizer(sr);
        st.parseNumbers();              // default settings
        // Text between single quotes arrives as one token whose sval is the inner text, which
        // becomes an SCONST.
        st.quoteChar('\'');
        // As ordinary characters these each arrive as a separate token whose ttype is the
        // character itself, which the branches below compare against.
        st.ordinaryChar('(');
        st.ordinaryChar(')');
        st.ordinaryChar('=');
        st.ordinaryChar('<');
        st.ordinaryChar('>');
        st.whitespaceChars(' ',' ');
        st.wordChars('a', 'Z');

        try {

            // Slog through the tokens accumulating them ...

            st.nextToken();
            while (st.ttype != st.TT_EOF && st.ttype != st.TT_EOL) {

                if (st.ttype == '(') {
                    addToken(eToken.LPAREN, null, 0);
                } else if (st.ttype == ')') {
                    addToken(eToken.RPAREN, null, 0);
                } else if (st.ttype == '\'') {
                    addToken(eToken.SCONST, st.sval, 0);
                } else if (st.ttype == '=') {
                    addToken(eToken.OPER, "=", st.ttype);
                } else if (st.ttype == '<') {
                    // Two-character operators are read as two tokens; when the second is not part
                    // of the operator it is pushed back for the next pass. Example: "a<5" reads
                    // '<', then the number 5, pushes 5 back and records "<".
                    st.nextToken();
                    if (st.ttype == '=') {
                        addToken(eToken.OPER, "<=", st.ttype);
                    } else if (st.ttype == '>') {
                        addToken(eToken.OPER, "<>", st.ttype);
                    } else {
                        st.pushBack();
                        addToken(eToken.OPER, "<", st.ttype);
                    }
                } else if (st.ttype == '>') {
                    st.nextToken();
                    if (st.ttype == '=') {
                        addToken(eToken.OPER, ">=", st.ttype);
                    } else {
                        st.pushBack();
                        addToken(eToken.OPER, ">", st.ttype);
                    }
                } else if (st.ttype == st.TT_WORD) {
                    // Keywords match ignoring case, so "AND" and "And" both give AND tokens.
                    if (st.sval.equalsIgnoreCase("and")) {
                        addToken(eToken.AND, null, 0);
                    } else if (st.sval.equalsIgnoreCase("or")) {
                        addToken(eToken.OR, null, 0);
                    } else if (st.sval.equalsIgnoreCase("not")) {
                        addToken(eToken.NOT, null, 0);
                    } else if (isFunction(st.sval)) {
                        addToken(eToken.FUNC, st.sval, 0);
                    } else {
                        addToken(eToken.VAR, st.sval, 0);
                        // parse later reads this vector to build the trial table, so every
                        // variable gets a trial value.
                        vars.addElement(st.sval);
                    }
                } else if (st.ttype == st.TT_NUMBER) {
                    // The integer part is stored in m_nVal. A literal with a fraction also keeps
                    // its text in m_sVal, so it reaches the float branch of doOper.
                    addToken(eToken.NCONST, st.nval == (int)st.nval ? null : Double.toString(st.nval), (int)st.nval);
                }

                // A character that reaches none of the branches above, such as ',' or '+', adds no
                // token and is skipped without error.
                st.nextToken();
            }

            // check paren balance
            int rToks = 0;
            // Only the counts are compared; the order in which the parentheses appear is not
            // checked here.
            int lToks = 0;
            for (int i=0; i < m_toks.size(); ++i) {
                eToken t = (eToken)m_toks.elementAt(i);
                if (t.m_type == eToken.LPAREN) {
                    ++lToks;
                } else if (t.m_type == eToken.RPAREN) {
                    ++rToks;
                }
            }
            if (lToks != rToks) {
                m_parseErr = "Unbalanced parentheses";
                return false;
            }

            // check for basic val-oper-val sequences
            for (int i=0; i < m_toks.size(); ++i) {
                // After a value token, another value or a FUNC is an error; after value then
                // operator, the third token must be a value, '(' or FUNC. Example: "a =" fails
                // because nothing follows the operator, and "a 'x'" fails as an invalid operator.
                eToken t = (eToken)m_toks.elementAt(i);
                if (t.m_type == eToken.VAR || t.m_type == eToken.SCONST || t.m_type == eToken.NCONST) {
                    if (i+1 < m_toks.size()) {
                        t= (eToken)m_toks.elementAt(i+1);
                        if (t.m_type == eToken.OPER) {
                            if (i+2 < m_toks.size()) {
                                t= (eToken)m_toks.elementAt(i+2);
                                if (t.m_type != eToken.LPAREN && t.m_type != eToken.FUNC
                                    && (t.m_type != eToken.VAR
                                        && t.m_type != eToken.SCONST && t.m_type != eToken.NCONST)) {
                                    m_parseErr = "Invalid val-oper-val sequence";
                                    return false;
                                }
                            } else {
                                m_parseErr = "Invalid val-oper-val sequence";
                                return false;
                            }
                        } else if (t.m_type == eToken.VAR
                                   || t.m_type == eToken.SCONST || t.m_type == eToken.NCONST || t.m_type == eToken.FUNC) {
                            m_parseErr = "Invalid operator";
                            return false;
                        }
                    }
                }
            }

            // Just a basic test the operands and operators appear sane.
            // Try out an evaluation using "1" as the assumed value of every variable.
            // If that works we are marginally safe.
            Hashtable fake = new Hashtable();
            // Each variable gets "1", so the trial run exercises the operators without real data.
            for (int i=0; i < vars.size(); ++i) {
               String vName = (String)vars.elementAt(i);
               fake.put(vName, "1");
            }
            // This replaces any table set earlier, so real values must be supplied after parse
            // returns.
            setVarVals(fake);
            StringBuffer err = new StringBuffer();
            // Only errors from the trial run matter here; its returned value is ignored.
            evalExpr(err);
            if (err.length() != 0) {
                m_parseErr = err.toString();
                return false;
            }

            m_parsed = true;
            return true;

        } catch (Exception e) {
          // Any exception during tokenizing or the trial run reports false and leaves m_parseErr
          // as it was.
          return false;
        }

     }

    public boolean isValid()
    {
        // Only a parse that returned true, with at least one token, counts as valid.
        if (!m_parsed || m_toks.size() == 0) {
            return false;
        } else {
            return true;
        }
     }

    /**
     * Lookups use the exact variable name as written in the expression, and the values must be
     * Strings.
     */
    public void setVarVals(Hashtable vals)
    {
        m_varVals = vals;
     }

    ////////////////////////////////////////////////////////////////////////////
    // Private
    ////////////////////////////////////////////////////////////////////////////

    private boolean isFunction(String tok)
    {
        // Case-insensitive match against each name in m_iFuncs.
        for (int i=0; i < m_iFuncs.length; ++i) {
            if (tok.equalsIgnoreCase(m_iFuncs[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * sVal carries the text for strings, names, operators and fractional numbers; nVal carries the
     * integer part of a number literal.
     */
    private void addToken(int type, String sVal, int nVal)
    {
        eToken t = new eToken();
        t.m_type = type;
        t.m_sVal = sVal;
        t.m_nVal = nVal;
        m_toks.addElement(t);
    }

    /**
     * One token: an int kind code plus a text and an integer payload. As a non-static inner class,
     * each instance belongs to a parser instance.
     */
    public class eToken
    {
        public static final int LPAREN = 1;
        public static final int RPAREN = 2;
        public static final int VAR = 3;
        public static final int SCONST = 4;
        public static final int NCONST = 5;
        public static final int FUNC = 6;
        public static final int AND = 7;
        public static final int OR = 8;
        public static final int NOT = 9;
        public static final int SEP = 10;
        public static final int OPER = 11;

        public int m_type;
        public String m_sVal;
        public int m_nVal;
    }

    /**
     * Evaluates m_toks against m_varVals in one left-to-right pass and returns the resulting text,
     * or "0" with err filled on failure. err should be empty on entry, because any text already in
     * it is treated as a failure by the checks below.
     */
    public String evalExpr(StringBuffer err)
    {
        // use a stack to keep track of computation

        Vector vals = new Vector();
        // The stack mixes String values with eToken markers for '(' and operators; evalStack tells
        // them apart by class.
        Stack st = new Stack();

        for (int i=0; i < m_toks.size(); ++i) {

            eToken tok = (eToken)m_toks.elementAt(i);
            switch (tok.m_type) {

                case eToken.LPAREN:
                {
                    // Marks where the next ')' stops the reduction.
                    st.push(tok);
                    break;
                }
                // The '(' is popped as well, and the group's single value is pushed in its place.
                case eToken.RPAREN:
                {
                    // evaluate back to the matching left paren

                    String val = evalStack(st, err);
                    if (err.length() != 0) {
                        return "0";
                    }
                    st.push(val);
                    break;
                }
                case eToken.VAR:
                {
                    // An unknown variable gives "" here, which the ordered comparisons later treat
                    // as 0.
                    st.push(getVarValue(tok.m_sVal));
                    break;
                }
                case eToken.SCONST:
                {
                    st.push(tok.m_sVal);
                    break;
                }
                case eToken.NCONST:
                {
                    // Example: 42 is pushed as "42" and 2.5 as its text "2.5"; 10000000000 does
                    // not fit an int, so the cast differs from nval and its Double text "1.0E10"
                    // is pushed, which doOper compares as a float.
                    st.push(tok.m_sVal != null ? tok.m_sVal : Integer.toString(tok.m_nVal));
                    break;
                }
                case eToken.FUNC:
                {
                    vals.removeAllElements();

                    // getFuncParms reads the argument list starting at the '(' after the name and
                    // returns how many tokens that list spans, or -1 with err set.
                    int skip = getFuncParms(i+1, vals, err);
                    if (skip == -1) {
                        return "0";
                    }

                    String result = handleInternalFunction(tok.m_sVal, vals, err);
                    // A name handleInternalFunction does not handle returns "" with err empty, and
                    // that empty text is pushed as the value.
                    if (result.length() == 0 && err.length() > 0) {
                        return "0";
                    }
                    st.push(result);

                    // Moves i onto the closing ')' so the loop's increment resumes after the
                    // arguments. Example: for len ( x ) starting at index 4, skip is 3 and i
                    // becomes 7, the ')'.
                    i += skip;
                    break;
                }
                case eToken.AND:
                case eToken.OR:
                case eToken.NOT:
                case eToken.OPER:
                {
                    // Operators wait on the stack until their right operand is pushed; evalStack
                    // applies them.
                    st.push(tok);
                    break;
                }

            } /* switch */

        } /* for */

        // we'll get to the end here and the stack holds the result

        String ret = evalStack(st, err);
        if (err.length() != 0) {
            return "0";
        }
        return ret;
    }

    /**
     * Pops from the top, so the rightmost value is seen first, each operator finds its right
     * operand in val and its left one below it. AND and OR first reduce everything to their left
     * down to the enclosing '(' and then combine, so they bind loosest and group left to right: "a
     * or b and c" gives (a or b) and c. Returns once the stack is empty, a '(' is popped, an
     * and/or has been applied, or a comparison fails.
     */
    private String evalStack(Stack st, StringBuffer err)
    {
        String val  = "";
        while (!st.empty()) {

            // strings on the stack are computed values; keep the latest one

            Object item = st.pop();
            if (item.getClass().getName().equals("java.lang.String")) {
               val = (String)item;
               continue;
            }

            // handle operators, most of which require two operands

            eToken tok = (eToken)item;

            // Consuming the '(' here lets the caller push the result in place of the whole group.
            if (tok.m_type == eToken.LPAREN) {
                break;
            } else if (tok.m_type == eToken.AND) {

                // Nothing lies left of the operator, so the error is recorded and the empty stack
                // ends the loop.
                if (st.empty()) {
                    err.append("Invalid AND expression");
                    continue;
                }
                // The left side is reduced down to the enclosing '(' first, so this ends the loop.
                String sItem = evalStack(st, err);
                if (err.length() > 0) {
                    break;
                }
                val = doAnd(sItem, val, err);
                break;
            } else if (tok.m_type == eToken.OR) {

                if (st.empty()) {
                    err.append("Invalid OR expression");
                    continue;
                }
                // The left side is reduced down to the enclosing '(' first, so this ends the loop.
                String sItem = evalStack(st, err);
                if (err.length() > 0) {
                    break;
                }
                val = doOr(sItem, val, err);
                break;
            } else if (tok.m_type == eToken.NOT) {

                // NOT flips the value to its right: exactly "0" becomes "1", and any other text,
                // "" included, becomes "0".
                if (val.equals("0")) {
                    val = "1";
                } else {
                    val = "0";
                }
            } else if (tok.m_type == eToken.OPER) {

                // The left operand must be a String directly below the operator. Example: "a and =
                // 1" passes the parse checks but fails here, because the AND token sits below the
                // '='.
                if (st.empty()) {
                    err.append("Invalid OPER expression");
                    continue;
                }
                item = st.pop();
                if (!item.getClass().getName().equals("java.lang.String")) {
                    err.append("Invalid OPER expression");
                    continue;
                }

                String sItem = (String)item;
                // Operands stay in reading order: for a < 5, sItem holds a's value and val holds
                // "5".
                val = doOper(sItem, val, tok.m_sVal, err);
                if (err.length() > 0) {
                    break;
                }
            }

        } /* while */

        return val;
    }

    /**
     * Both sides must parse as int, and any non-zero int counts as true; a side such as "", "2.5"
     * or "x" records an error and yields "0".
     */
    private String doAnd(String left, String right, StringBuffer err)
    {
        String ret = "0";
        try {
            int leftInt = Integer.parseInt(left);
            int rightInt = Integer.parseInt(right);

            if (leftInt != 0 && rightInt != 0) {
                ret = "1";
            }

        } catch (Exception e) {
            err.append("Invalid AND expression");
        }

        return ret;
    }

    /**
     * Same parsing rules as doAnd; the result is "1" when either side is a non-zero int.
     */
    private String doOr(String left, String right, StringBuffer err)
    {
        String ret = "0";
        try {
            int leftInt = Integer.parseInt(left);
            int rightInt = Integer.parseInt(right);

            if (leftInt != 0 || rightInt != 0) {
                ret = "1";
            }

        } catch (Exception e) {
            err.append("Invalid OR expression");
        }

        return ret;
    }

    /**
     * '=' and '<>' compare text exactly, so "1" and "1.0", or "01" and "1", are unequal. The
     * ordered operators treat "" as 0 and compare as floats when either side contains '.', else as
     * ints: "2.5" > "2" compares 2.5 with 2.0 and gives "1". Text that does not parse records an
     * error and returns "0".
     */
    private String doOper(String left, String right, String op, StringBuffer err)
    {
        String ret = "0";
        try {

            if (op.equals("=")) {
              if (left.equals(right)) {
                 ret = "1";
              }
            }
            else if (op.equals("<>")) {
                  if (! left.equals(right)) {
                     ret = "1";
                  }
            }
            else {
              //
              // all other conditions are numeric ftn's
              //
              if (left.length() == 0) {
                 left = "0";
              }
              if (right.length() == 0) {
                 right = "0";
              }

              if ((left.indexOf(".") >= 0)
                  || (right.indexOf(".") >= 0)) {
                 //
                 // right now, anything with a decimal point is floating
                 //
                 float leftFloat = Float.parseFloat(left);
                 float rightFloat = Float.parseFloat(right);

                 if (op.equals(">")) {
                    if (leftFloat > rightFloat) {
                       ret = "1";
                    }
                 }
                 else if (op.equals("<")) {
                    if (leftFloat < rightFloat) {
                       ret = "1";
                    }
                 }
                 else if (op.equals(">=")) {
                    if (leftFloat >= rightFloat) {
                       ret = "1";
                    }
                 }
                 else if (op.equals("<=")) {
                    if (leftFloat <= rightFloat) {
                       ret = "1";
                    }
                 }
              } /* float */
              else {
                 int leftInt = Integer.parseInt(left);
                 int rightInt = Integer.parseInt(right);

                 if (op.equals(">")) {
                    if (leftInt > rightInt) {
                       ret = "1";
                    }
                 }
                 else if (op.equals("<")) {
                    if (leftInt < rightInt) {
                       ret = "1";
                    }
                 }
                 else if (op.equals(">=")) {
                    if (leftInt >= rightInt) {
                       ret = "1";
                    }
                 }
                 else if (op.equals("<=")) {
                    if (leftInt <= rightInt) {
                       ret = "1";
                    }
                 }
              }
            } /* other */

        } catch (Exception e) {
            err.append("Invalid OPER expression");
        }

        return ret;
    }

    /**
     * sIdx must index the '(' right after the function name. The first pass only checks that some
     * ')' exists at or after sIdx; the second collects values up to the first ')', so a nested
     * group ends the list early. Only variables, strings and numbers add values, and numbers
     * contribute just their integer part, so 2.5 becomes "2". Returns the token count from '('
     * through ')', e.g. 3 for ( x ).
     */
    private int getFuncParms(int sIdx, Vector vals, StringBuffer err)
    {
        // first count ahead to a right paren and build up an
        // argument vector

        int skip = 0;
        boolean done = false;
        eToken tok;

        while (!done) {
            if (m_toks.size() <= sIdx+skip) {
                err.append("Invalid function parameters");
                return -1;
            }
            tok = (eToken)m_toks.elementAt(sIdx+skip);
            if (tok.m_type == eToken.RPAREN) {
                done = true;
            }
            ++skip;
        }

        skip = 0;
        tok = (eToken)m_toks.elementAt(sIdx);
        if (tok.m_type != eToken.LPAREN) {
            err.append("\'(\' expected after function");
            return -1;
        }
        ++skip;

        done = false;
        while (!done) {
            tok = (eToken)m_toks.elementAt(sIdx+skip);
            if (tok.m_type == eToken.RPAREN) {
                done = true;
            } else {

                // we do no checking here to determine whether we have valid tokens
                // let the callee handle that ...

                if (tok.m_type == eToken.VAR) {
                    vals.addElement(getVarValue(tok.m_sVal));
                } else if (tok.m_type == eToken.SCONST) {
                    vals.addElement(tok.m_sVal);
                } else if (tok.m_type == eToken.NCONST) {
                    vals.addElement(Integer.toString(tok.m_nVal));
                }
            }
            ++skip;
        }

        return skip;
    }

    /**
     * Clears err on entry, then dispatches on the name, ignoring case; each branch checks its
     * argument count and records an error on a mismatch.
     */
    private String handleInternalFunction(String func, Vector vals, StringBuffer err)
    {
        String ret = "";
        String first, second;
        err.setLength(0);

        if (func.equalsIgnoreCase("eval")) {
           ret = (String)vals.elementAt(0);
        }
        else if (func.equalsIgnoreCase("equal")) {
           if (vals.size() == 2) {
              first = (String)vals.elementAt(0);
              if (first.equals((String)vals.elementAt(1))) {
                ret = "1";
              }
              else {
                ret = "0";
              }
           }
           else {
              err.append("equal function accepts 2 parameters");
           }
        }
        else if (func.equalsIgnoreCase("substring")) {
           // Arguments are text, start index and pattern; the result is "1" when the pattern
           // occurs in the text at that index. Example: "abcdef", 2, "cd" gives end 4 and
           // substring(2,4) "cd", so "1"; a pattern running past the end gives "0".
           if (vals.size() == 3) {
              first = (String)vals.elementAt(0);
              second = (String)vals.elementAt(2);

              try {
                 //
                 // does 'second' appear in 'first' at the given start index
                 //
                 int start = Integer.parseInt((String)vals.elementAt(1));
                 int end =  start + second.length();
                 if (first.length() < end) {
                   ret = "0";
                 }
                 else {
                   String cmp = first.substring(start, end);
                   if (cmp.equals(second)) {
                     ret = "1";
                   }
                   else {
                     ret = "0";
                   }
                 }
              } catch (Exception e) {
                // A start that does not parse as an integer, or a negative start whose end still
                // fits, lands here and returns "" with the exception message in err.
                err.append("substring (" + e.getMessage() + ")");
                ret = "";
              }

           }
           else {
              err.append("substring function accepts 3 parameters");
           }
        }
        else if (func.equalsIgnoreCase("numlt")) {
           if (vals.size() == 2) {
              try {
                 int n1 = Integer.parseInt((String)vals.elementAt(0));
                 int n2 = Integer.parseInt((String)vals.elementAt(1));

                 if (n1 < n2) {
                    ret = "1";
                 }
                 else {
                    ret = "0";
                 }
              } catch (Exception e) {
                 // Non-integer arguments yield "0" without an error, unlike a wrong argument
                 // count.
                 ret = "0";
              }
           }
           else {
              err.append("numlt function accepts 2 parameters");
           }
        }
        else if (func.equalsIgnoreCase("numgt")) {
           if (vals.size() == 2) {
              try {
                 int n1 = Integer.parseInt((String)vals.elementAt(0));
                 int n2 = Integer.parseInt((String)vals.elementAt(1));

                 if (n1 > n2) {
                    ret = "1";
                 }
                 else {
                    ret = "0";
                 }
              } catch (Exception e) {
                 ret = "0";
              }
           }
           else {
              err.append("numgt function accepts 2 parameters");
           }
        }
        else if (func.equalsIgnoreCase("len")) {
           if (vals.size() == 1) {
             first = (String)vals.elementAt(0);
             // The result is the character count as decimal text, e.g. 'abc' gives "3".
             ret = Integer.toString(first.length());
           }
           else {
              err.append("len function accepts 1 parameter");
           }
        }

        return ret;
    }

    /**
     * Being protected, it can be overridden by a subclass; values stored in the table must be
     * Strings or the cast throws.
     */
    protected String getVarValue(String var)
    {
        if (m_varVals != null) {
            // A name missing from the table gives "", the same as when no table is set.
            Object val = m_varVals.get(var);
            return val == null ? "" : (String)val;
        }
        else {
            return "";
        }
    }

   /**
    * True when expr contains any character listed in m_illegalChars.
    */
   private boolean containsIllegalChars(String expr) {
       for (int i = 0; i < m_illegalChars.length; ++i) {
           if (expr.indexOf(m_illegalChars[i]) >= 0) {
               return true;
           }
       }
       return false;
   }

}
