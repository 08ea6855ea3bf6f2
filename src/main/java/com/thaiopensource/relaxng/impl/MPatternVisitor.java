package com.thaiopensource.relaxng.impl;

/**
 * A visitor that also sees bounded (MNPattern) and open (MStarPattern) repetitions.
 */
public interface MPatternVisitor extends PatternVisitor {
  /**
   * The visitor gets the operand and bounds, not the repetition pattern itself.
   */
  void visitMN(Pattern p, int m, int n);

  void visitMStar(Pattern p, int m);
}
