package com.callator.mobile.service;

/**
 * Compares two version strings "a.b.c.dd" where a.b.c can be numbers 
 * or other data
 * 
 *
 */
class VersionComparator
{

  // returns true if 'available' is a newer version than 'installed'
  public boolean isNewerVersion(String installed, String available)
  {
    
    // Null handling: both null or only available null gives false; only installed null gives true.
    boolean returnValue = false;
    
    if (installed == null && available == null)
      return returnValue;
    
    if (installed == null && available != null)
      return true;
    
    if (installed != null && available == null)
      return returnValue;
    
    /** if available == null or blank, then FALSE **/
    
    String[] installedParts = installed.split("\\.");
    String[] availableParts = available.split("\\.");
    
    /** Compare installed & Available **/
    int depth = 0;
    // Only the common prefix of parts is compared numerically; extra parts are handled after the
    // loop.
    int shortest = Math.min(installedParts.length, availableParts.length);
    
    /** for a.b.c ..  **/
    while (depth < shortest)
    {
      /** only numbers .. **/
      String installedStr = digitsOnly(installedParts[depth]);
      // Non-digits are dropped, so "3b" compares as 3 and "rc" as an empty string, which equals 0
      // or any all-zero part.
      String availableStr = digitsOnly(availableParts[depth]);
      
      int difference = compareNumbers(availableStr, installedStr);
      if (difference > 0)
      {
        returnValue = true;
        break;
      }
      else if ( difference < 0 )
      {
        returnValue = false;
        break;
      }
        
        
      depth++;
    }
    
    /** if gone through the shortest one, and its 1.2.3.4 and available is 1.2.3.4.5 **/
    if (depth == shortest && 
        depth < availableParts.length)
      returnValue = true;
    
    return returnValue;
  }
  
  // compares two digit strings by their numeric value
  private int compareNumbers(String left, String right)
  {
    // Leading zeros are removed so length decides magnitude: "010" vs "9" becomes "10" vs "9",
    // length 2 > 1, so left is larger without parsing and without int overflow.
    String leftDigits = left.replaceFirst("^0+", "");
    String rightDigits = right.replaceFirst("^0+", "");
    if (leftDigits.length() != rightDigits.length())
      return leftDigits.length() - rightDigits.length();
    // Equal lengths of pure digits compare correctly lexicographically.
    return leftDigits.compareTo(rightDigits);
  }
  
  private String digitsOnly(String input)
  {
    StringBuilder retValue = new StringBuilder();
    int index = 0;
    while (index < input.length())
    {
      if ( isDigit (input.charAt(index)) )
      {
        retValue.append(input.charAt(index));
      }
      index++;
    }
    return retValue.toString();
  }

  private boolean isDigit(char c)
  {
    return String.valueOf(c).matches("[0-9]");
  }
  
}
