package com.objfac.xml;

import org.apache.xerces.util.XMLChar;

/**
 * Character classes for the DTD scanner, per XML 1.0.
 */
public class XMLCharacter {
  private XMLCharacter() {
  }

  /**
   * The class of a character: 0 high surrogate, 1 not an XML character, 2 lone low surrogate,
   * 6 name start, 7 name character that cannot start a name, 8 to 27 the punctuation of
   * declarations, 3 any other character.
   */
  public static int charType(int c) {
    // Surrogates are tested before isValid so that a lone code unit gets its own class rather than
    // 1.
    if (XMLChar.isHighSurrogate(c))
      return 0;
    if (XMLChar.isLowSurrogate(c))
      return 2;
    if (!XMLChar.isValid(c))
      return 1;
    if (XMLChar.isNameStart(c))
      return 6;
    if (XMLChar.isName(c))
      return 7;
    // Only valid non-name characters reach the switch. Classes 4, 5, 13, 20 and 21 are never
    // returned.
    switch (c) {
    case '=': return 8;
    case '"': return 9;
    case '\'': return 10;
    case '<': return 11;
    case '>': return 12;
    case '!': return 14;
    case '(': return 15;
    case ')': return 16;
    case '[': return 17;
    case ']': return 18;
    case '?': return 19;
    case '#': return 22;
    case '%': return 23;
    case '*': return 24;
    case '+': return 25;
    case ',': return 26;
    case '|': return 27;
    default: return 3;
    }
  }

  public static boolean isIDStart(char c) {
    return XMLChar.isNameStart(c);
  }

  public static boolean isIDPart(char c) {
    return XMLChar.isName(c);
  }

  public static boolean isWhitespace(int c) {
    return XMLChar.isSpace(c);
  }
}
