package com.sonyericsson.util;

import java.util.Vector;

public final class StringFormatter {

  private static final char[] reserved = "!#%\"(),:;<>@[]\\~^{}+=-*&'| "
      .toCharArray();

  private StringFormatter() {}

  /**
   * Splits s into components divided by delimiters.
   * @param s to be split
   * @param delim is delimiters, where two consecutive "delimiters"
   *        indicates that there should be an empty string in the result.
   * @return an array of splitted s
   */
  public static final String[] split(String s, char delim) {
    Vector v = new Vector(3);
    int i0 = 0, i1 = 0;
    // Each piece is trimmed and the result always has at least one element. Example: split("a,,b
    // ", ',') gives {"a", "", "b"}, and split("", ',') gives {""}.
    while ((i1 = s.indexOf((int)delim, i0)) != -1) {
      v.addElement(s.substring(i0, i1).trim());
      i0 = i1 + 1;
    }
    v.addElement(s.substring(i0, s.length()).trim());
    String[] strings = new String[v.size()];
    v.copyInto(strings);
    return strings;
  }

  /**
   * Replaces each "{n}" in str by addednames[n], or by "null" if n is out of
   * range.
   * @param str is the String to be formatted.
   * @param addednames are the objects inserted in place of the placeholders.
   * @return the formatted String, str itself if addednames is null or empty,
   *         or null if str is null.
   */
  public static final String format(String str, Object[] addednames) {
    if (str == null)
      return null;
    // Without arguments, placeholders are left in place and never validated.
    if (addednames == null || addednames.length == 0)
      return str;
    StringBuffer sb = new StringBuffer(17);
    char[] last = null;
    char[] argstr = null;
    char[] strBuff = str.toCharArray();
    int tmp = 0;
    int indexStart = 0;
    int indexStop = 0;
    while ((tmp = str.indexOf("{", indexStart)) != -1) {
      int chk = -1;
      // A '}' before the next '{' is an unmatched close. For example, "a}{0}" throws.
      if ((chk = str.indexOf("}", indexStart)) != -1 && tmp > chk) {
        throw new RuntimeException("Malformed String, missing '{'");
      }
      last = new char[tmp - indexStart];
      System.arraycopy(strBuff, indexStart, last, 0, last.length);
      sb.append(last);
      tmp = tmp + 1;
      indexStop = str.indexOf("}", tmp);
      chk = str.indexOf("{", tmp);
      // A '{' before the closing '}' counts as nesting and throws.
      if (indexStop == -1 || (chk != -1 && indexStop > chk)) {
        throw new RuntimeException("Malformed String, missing '}'");
      }
      argstr = new char[indexStop - tmp];
      System.arraycopy(strBuff, tmp, argstr, 0, argstr.length);
      // The text between the braces must be a plain decimal, so "{ 0}" throws
      // NumberFormatException.
      int x = parseInt(argstr);
      // Example: format("{0}-{1}", {"a"}) gives "a-null". A null element also appends "null".
      sb.append((x >= 0 && x < addednames.length) ? addednames[x] : "null");
      indexStart = indexStop + 1;
    }
    // Copies the text after the last placeholder.
    last = new char[strBuff.length - indexStart];
    System.arraycopy(strBuff, indexStart, last, 0, last.length);
    sb.append(last);
    return sb.toString();
  }

  /**
   * Returns the integer represented by s. Expects "-" or an digit in s[0], and
   * 0, 1, ..., 9 in s[i] for i>0.
   * @param s to be parsed.
   * @return the integer represented by s.
   * @throws NumberFormatException if s has length zero, consists of "-" only,
   *         or contains a character other than a digit after an optional "-".
   */
  private static final int parseInt(char[] s) {
    int start = 0, result = 0, length = s.length;
    if (length == 0) {
      throw new NumberFormatException("empty String");
    }
    boolean neg = false;
    if (s[0] == '-') {
      neg = true;
      start = 1;
    }
    for (int x = 0, i = start; i < length; i++) {
      x = s[i];
      if (x < '0' || x > '9') {
        throw new NumberFormatException("Not a number");
      }
      // Computes 8r + 2r = 10r. Masking off the '0' bits maps '0'..'9' (0x30..0x39) to 0..9, so
      // '7' gives 7. There is no overflow check.
      result = (result << 3) + (result << 1) + (x & ~('0'));
    }
    if (neg) {
      // Rejects a lone "-", which otherwise would parse as 0.
      if (length > 1) {
        return -result;
      }
      else
        throw new NumberFormatException("Only got \"-\"");
    }
    else
      return result;
  }
}
