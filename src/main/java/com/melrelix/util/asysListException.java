/*
 * Checked exception that asysList throws for list errors, with an optional message.
 */
package com.melrelix.util;

public class asysListException extends Exception {

  public asysListException() {super();}
  public asysListException(String s) {super(s);}
}
