/*
 * Turns audit filter text into numeric selectors: a comma-separated list of ranges, a
 * comma-separated list of ids, and a destination kept as text. setFilter stores the raw text in
 * the matching spec field and calls parseSpec, which rebuilds the public arrays and counts.
 * Unknown kinds are ignored. Tokens that are not integers count as 0, and an empty spec returns
 * before it touches arrays parsed earlier.
 */
package com.melrelix.agents.audit;

import java.util.StringTokenizer;
import java.util.Vector;

public class AuditTargetSelector {
   public String rangeSpec = null;
   public String listSpec = null;
   public String destSpec = "all";
   /**
    * Filled by parseSpec from listSpec, with listCount holding its length; both keep their
    * defaults until a nonempty list is parsed.
    */
   public int[] listIds = null;
   /**
    * Row 0 holds lower bounds and row 1 holds upper bounds, indexed by range position, with
    * rangeCount columns.
    */
   public int[][] rangeBounds = (int[][])null;
   public int listCount = 0;
   public int rangeCount = 0;

   public void setFilter(String kind, String value) {
      try {
         if (kind.equalsIgnoreCase("range")) {
            this.rangeSpec = value;
            this.parseSpec("range");
         } else if (kind.equalsIgnoreCase("list")) {
            this.listSpec = value;
            this.parseSpec("list");
         } else if (kind.equalsIgnoreCase("dest")) {
            this.destSpec = value;
            this.parseSpec("dest");
         }

      } catch (IndexOutOfBoundsException e) {
         throw e;
      } catch (NullPointerException e) {
         throw e;
      }
   }

   protected void parseSpec(String kind) {
      try {
         Vector values;
         if (kind.equalsIgnoreCase("range")) {
            // A null spec throws NullPointerException here, and the catch below rethrows it
            // unchanged.
            if (this.rangeSpec.length() <= 0) {
               return;
            }

            int count = 0;
            values = new Vector();
            StringTokenizer tokenizer = new StringTokenizer(this.rangeSpec, ",");

            while (tokenizer.hasMoreTokens()) {
               StringTokenizer rangeTokenizer = new StringTokenizer(tokenizer.nextToken(), "-");

               // Only the first two numbers of a piece are kept, so "1-2-3" yields 1 and 2; a
               // piece with no numbers, such as "-", adds nothing.
               while (rangeTokenizer.hasMoreTokens() && count < 2) {
                  ++count;
                  String token = rangeTokenizer.nextToken();

                  try {
                     Integer.parseInt(token);
                  } catch (NumberFormatException e) {
                     token = "0";
                  }

                  values.addElement(token);
               }

               // a range without an upper bound is open-ended
               if (count == 1) {
                  values.addElement("999999");
               }

               // Resetting the count for each piece keeps values in pairs, so the size is always
               // even and halving it gives the range count.
               count = 0;
            }

            if (values.size() > 0) {
               // Example: "10-20,30" gives values 10, 20, 30 and 999999, so rangeCount is 2,
               // rangeBounds[0] is {10,30} and rangeBounds[1] is {20,999999}.
               this.rangeCount = values.size() / 2;
               this.rangeBounds = new int[2][this.rangeCount];

               for (int i = 0; i < this.rangeCount; ++i) {
                  this.rangeBounds[0][i] = Integer.parseInt((String)values.get(2 * i));
                  this.rangeBounds[1][i] = Integer.parseInt((String)values.get(2 * i + 1));
                  // A reversed range such as 9-3 becomes 0 to 0 rather than being swapped.
                  if (this.rangeBounds[1][i] < this.rangeBounds[0][i]) {
                     this.rangeBounds[0][i] = 0;
                     this.rangeBounds[1][i] = 0;
                  }
               }
            }
         } else if (kind.equalsIgnoreCase("list")) {
            if (this.listSpec.length() <= 0) {
               return;
            }

            values = new Vector();
            StringTokenizer tokenizer = new StringTokenizer(this.listSpec, ",");

            while(tokenizer.hasMoreTokens()) {
               String token = tokenizer.nextToken();

               try {
                  Integer.parseInt(token);
               } catch (NumberFormatException e) {
                  // Example: "4,x,7" yields listIds {4,0,7} and a listCount of 3.
                  token = "0";
               }

               values.addElement(token);
            }

            if (values.size() > 0) {
               this.listCount = values.size();
               this.listIds = new int[this.listCount];

               for (int i = 0; i < this.listCount; ++i) {
                  this.listIds[i] = Integer.parseInt((String)values.get(i));
               }
            }
         } else if (kind.equalsIgnoreCase("dest")) {
            // nothing to parse for the destination
         }

      } catch (NullPointerException e) {
         throw e;
      }
   }
}
