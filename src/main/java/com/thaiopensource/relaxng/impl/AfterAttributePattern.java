package com.thaiopensource.relaxng.impl;

/**
 * An attribute's value pattern followed by what comes after the attribute.
 */
class AfterAttributePattern extends AfterPattern {
  /**
   * The operands are the same as in AfterPattern. Only the class tells the two apart.
   */
  AfterAttributePattern(Pattern p1, Pattern p2) {
    super(p1, p2);
  }
}
