package com.melrelix.agents.data.filesystem;

import com.melrelix.agents.data.asysAgentData;
import com.melrelix.agents.data.searchext.extUtil;

import java.io.File;
import java.io.FileFilter;

/**
 * Filters files by a table of criteria: row 0 holds the field name, row 1 the filter value and row
 * 2 the operator joining entry i to entry i+1.
 */
public class fsFileFilter implements FileFilter
 {
 private String[][] m_szSearchArray;
 private int m_nArrayCount;
 private String m_szCaseSensitive = "0"; // Default
     
 public fsFileFilter(String[][] szSearchArray, int nCount)
  {
  m_szSearchArray = szSearchArray;
  m_nArrayCount = nCount;
  }
  
 /**
  * Any value other than 1, YES or Y, in any case, turns case sensitivity off; a null argument
  * throws.
  */
 public void setCaseSensitive(String szCaseSensitive)
  {
  szCaseSensitive = szCaseSensitive.toUpperCase();
  if (szCaseSensitive.equals("1") || szCaseSensitive.equals("YES") || szCaseSensitive.equals("Y"))
   {
   m_szCaseSensitive = "1";
   }
  else
   {
   m_szCaseSensitive = "0";
   }
  }
 
 @Override
 public boolean accept(File f)
  {
  String szName;
  boolean[] blnAccept;
  boolean blnResult, blnDone;

  // Skip special file
  if (f.getName().equalsIgnoreCase("pagefile.sys"))
   return false;
  //
  // No search array
  if (m_nArrayCount <= 0)
   return true;
  blnAccept = new boolean[m_nArrayCount];
  blnDone = false;
  blnResult = true; // default
  // Early exit: a failing entry whose operator is AND rejects the file at once, even if an earlier
  // OR would have let it through.
  for (int i=0; i<m_nArrayCount && !blnDone; i++)
   {
   szName = m_szSearchArray[0][i];
   if (szName.equalsIgnoreCase("Name"))
    {
    blnAccept[i] = checkName(m_szSearchArray[1][i], f);
    }
   else if (szName.equalsIgnoreCase("LastModified"))
    {
    blnAccept[i] = checkDate(m_szSearchArray[1][i], f);
    }
   else if (szName.equalsIgnoreCase("FileSize"))
    {
    blnAccept[i] = checkSize(m_szSearchArray[1][i], f);
    }
   else if (szName.equalsIgnoreCase("ElementType"))
    {
    blnAccept[i] = checkElementType(m_szSearchArray[1][i], f);
    }
   else
    blnAccept[i] = true; // unknown key
   
   // Row 2 is read for every entry, including the last, so it must hold an operator string for
   // each of the nCount entries.
   if (!blnAccept[i] && m_szSearchArray[2][i].equalsIgnoreCase("AND"))
    {
    blnDone = true;
    blnResult = false;
    }
   }
  // If !blnDone, combine all results with their operators. Otherwise, we are done.
  if (!blnDone)
   {
   // Operators are applied strictly left to right with no precedence, so "A OR B AND C" is
   // evaluated as (A OR B) AND C.
   blnResult = blnAccept[0];
   for (int i=1; i<m_nArrayCount; i++)
    {
    if (m_szSearchArray[2][i-1].equalsIgnoreCase("AND"))
     {
     blnResult = blnResult & blnAccept[i];
     }
    else if (m_szSearchArray[2][i-1].equalsIgnoreCase("OR"))
     {
     blnResult = blnResult | blnAccept[i];
     }
    else
     {
     // unknown opr, treat as OR
     blnResult = blnResult | blnAccept[i];
     }
    }
   }
  return blnResult;
  }
 
 private boolean checkName(String szNameValue, File f)
  {
  // If No value is given => Set to true
  boolean blnAccept = true;

  // Check if null or no length in value
  if (szNameValue == null || szNameValue.length() <= 0) return (blnAccept);

  // Check if '%' is given as the Name filter
  if (szNameValue.equals("%")) return (true);
  
  String szName;
  
  szName = f.getName();
  
  if (m_szCaseSensitive.equals("0"))
   {
   szName = szName.toUpperCase();
   szNameValue = szNameValue.toUpperCase();
   }
  
  // Search for wild card characters 
  int[] nWildCardPos = new int[10];
  int nTotal = 0;
  int nPos = 0;
  String szTmp = szNameValue;
  // Search for wildcard characters, and save all start positions
  while (nPos >= 0)
   {
   nPos = szTmp.indexOf("%"); // position within the remaining string
   if (nPos >= 0)
    {
    nWildCardPos[nTotal++] = nPos;
    szTmp = szTmp.substring(nPos+1); // new search will continue from next string pos;
    }
   else
    break;
   if (nTotal >= 10) break;
   }
  if (nTotal > 0)
   {
   // Wildcard characters are found, start compare.
   szTmp = szNameValue;
   for (int i=0; i<nTotal; i++)
    {
    int nWCP = nWildCardPos[i];
    if (i == 0)
     {
     // The first compare value is from position 0 to nWCP and exclude '%'.
     if (nWCP > 0)
      {
      String szCmp = szTmp.substring(0,nWCP);
      // Text before the first % must match the start of the name, so "AB%" only accepts names
      // beginning with AB.
      if (!szName.startsWith(szCmp))
       {
       blnAccept = false;
       break;
       }
      // Adjust the compare data name; cut off the compared characters
      if (szTmp.length() > nWCP + 1)
       szTmp = szTmp.substring(nWCP+1); // exclude the WC char
      else
       szTmp = "";
      if (szName.length() > nWCP)
       szName = szName.substring(nWCP); // cut off the matched prefix
      else
       szName = "";
      }
     else
      {
      // First char is '%', should go on to the next wildcard.
      // For efficiency, cut off this wildcard value.
      szTmp = szTmp.substring(1);
      }
     }
    else
     {
     // Second and following wildcards; search from previous position.
     // The comparing value is from the current pos in szNameValue to nWCP and exclude '%'.
     if (nWCP > 0)
      {
      String szCmp = szTmp.substring(0,nWCP);
      // Later segments may occur anywhere after the previous match; the name is then cut just past
      // the match so segments are found in order.
      int nPos2 = szName.indexOf(szCmp);
      if (nPos2 < 0)
       {
       blnAccept = false;
       break;
       }
      else
       {
       // Adjust the compare data name; cut off the compared characters for next compare
       
       
       if (szTmp.length() > nWCP + 1)
        szTmp = szTmp.substring(nWCP+1); // exclude the WC char
       else
        szTmp = "";
       if (szName.length() > nPos2 + szCmp.length())
        szName = szName.substring(nPos2 + szCmp.length()); // set for next search start
       else
        szName = "";
       }
      }
     else
      {
      // First char is '%', should go on to the next wildcard.
      // For efficiency, cut off this wildcard value.
      szTmp = szTmp.substring(1);
      }
     }
    }
   if (blnAccept)
    {
    // No false, so check if there's more char at the end of this szNameValue
    int nTmpLen = szTmp.length();
    int nNamelen = szName.length();
    if (nTmpLen > 0)
     {
     // Text after the last % must match the end of the name, so "%.TXT" accepts "A.TXT" but not
     // "A.TXT.BAK".
     if (nNamelen >= nTmpLen)
      {
      // shrink name from left and compare the remaining tail
      szName = szName.substring((nNamelen-nTmpLen));
      blnAccept = szName.equals(szTmp);
      }
     else
      blnAccept = false; // not enough to compare
     }
    }
   }
  else
   {
   // No wildcard was found.
   blnAccept = szName.equals(szNameValue);
   }
  return (blnAccept);
  }
  
 private boolean checkDate(String szDateFilter, File f)
  {
  // If no value is given, set to true
  boolean blnAccept = true;
  
  if (szDateFilter == null || szDateFilter.length() <= 0) return (blnAccept);

  long lngTime,lngAge,lngCurrTime;
  lngTime = f.lastModified();
  String szDate = extUtil.parseDateField(szDateFilter," ",false);
  
  if (szDate == null)
   {
   blnAccept = false;
   }
  else
   {
   // szDate holds the period # of seconds ago after its last comma
   lngAge = Long.parseLong(szDate.substring(szDate.lastIndexOf(",")+1));
   // Change the millisecond unit
   lngAge = (lngAge * 1000);
   // Set the current time in millisecond unit
   lngCurrTime = asysAgentData.getCurrentTimeMillis();
   lngCurrTime = lngCurrTime - lngAge;
   // Compare current value with filter date
   if (lngTime < lngCurrTime)
    blnAccept = false;
   }
  return (blnAccept);
  }
  
 private boolean checkSize(String szSize, File f)
  {
  boolean blnAccept = true;
  boolean blnOperValid = true;
  int i;

  // The operator is whatever comes before the first digit, so "<=100" gives operator "<=" and size
  // 100.
  for (i=0; i<szSize.length(); i++)
   {
   if (Character.isDigit(szSize.charAt(i)))
    break;
   }
  if (i==szSize.length())
   {
   // No number is given for filter
   blnOperValid = false;
   blnAccept = false;
   }
  else
   {
   // found a number
   String szOper = szSize.substring(0,i).trim();
   long lngFileSize = f.length();
   long lngSize = 0;
   try
    {
    // A number that cannot be parsed, such as "10KB", is treated as 0 instead of failing.
    lngSize = Long.parseLong(szSize.substring(i));
    }
   catch (Exception e)
    {
    lngSize = 0;
    }
   // An operator longer than two characters disables the comparison and leaves the file accepted;
   // a one- or two-character operator not listed below also accepts every file.
   if (lngSize < 0 || szOper.length() > 2)
    blnOperValid = false;
   //  Check for filters "=","<","<=","=<",">",">=","=>"
   if (blnOperValid)
    {
    if (szOper.equals("="))
     {
     if (lngFileSize != lngSize)
      blnAccept = false;
     }
    else if (szOper.equals(">"))
     {
     if (lngFileSize <= lngSize)
      blnAccept = false;
     }
    else if (szOper.equals(">="))
     {
     if (lngFileSize < lngSize)
      blnAccept = false;
     }
    else if (szOper.equals("<"))
     {
     if (lngFileSize >= lngSize)
      blnAccept = false;
     }
    else if (szOper.equals("<="))
     {
     if (lngFileSize > lngSize)
      blnAccept = false;
     }
    else if (szOper.equals("=>"))
     {
     if (lngFileSize < lngSize)
      blnAccept = false;
     }
    else if (szOper.equals("=<"))
     {
     if (lngFileSize > lngSize)
      blnAccept = false;
     }
    }
   }
  return (blnAccept);
  }
  
 private boolean checkElementType(String szElemType, File f)
  {
  boolean blnAccept = true;
  // 0 requires a plain file and 1 a directory; any other value accepts both.
  if (szElemType != null && szElemType.length() > 0)
   {
   szElemType = szElemType.trim();
   if (szElemType.equals("0"))
    {
    if (!f.isFile())
     blnAccept = false;
    }
   else if (szElemType.equals("1"))
    {
    if (!f.isDirectory())
     blnAccept = false;
    }
   }
  return blnAccept;
  }
  
 }
