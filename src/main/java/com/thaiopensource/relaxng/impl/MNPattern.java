/*
 * Holds an operand with a range of occurrence counts and builds, lazily and at most once, an
 * equivalent pattern from group, choice and empty patterns. Callers that handle the repetition
 * directly get this node, and the rest get that expansion.
 */
package com.thaiopensource.relaxng.impl;

/**
 * From m to n occurrences of an operand. Visitors and functions that do not know it see the same
 * thing spelt out: m copies, then n - m optional copies.
 */
class MNPattern extends Pattern {
  private final Pattern p;
  private final int m;
  private final int n;
  private Pattern expansion;

  MNPattern(Pattern p, int m, int n) {
    // The pattern is nullable when m is zero or the operand is. The hash mixes in m * 31 + n, so
    // (1, 2) and (0, 33) both give 33; samePattern tells them apart.
    super(m == 0 || p.isNullable(),
          p.getContentType(),
          combineHashCode(ONE_OR_MORE_HASH_CODE, p.patternHashCode(), m * 31 + n));
    this.p = p;
    this.m = m;
    this.n = n;
  }

  Pattern getOperand() {
    return p;
  }

  int getM() {
    return m;
  }

  int getN() {
    return n;
  }

  boolean samePattern(Pattern other) {
    if (!(other instanceof MNPattern))
      return false;
    MNPattern mn = (MNPattern)other;
    // Operands are compared by identity, so two equal but distinct operand objects make different
    // patterns.
    return p == mn.p && m == mn.m && n == mn.n;
  }

  private Pattern getExpansion() {
    if (expansion == null) {
      Pattern result = null;
      for (int i = 0; i < n; i++) {
        // For m = 1 and n = 3 the result is group(group(p, choice(p, empty)), choice(p, empty)).
        // For n = 0 it is an empty pattern.
        Pattern item = i < m ? p : new ChoicePattern(p, new EmptyPattern());
        result = result == null ? item : new GroupPattern(result, item);
      }
      expansion = result == null ? new EmptyPattern() : result;
    }
    return expansion;
  }

  void accept(PatternVisitor visitor) {
    if (visitor instanceof MPatternVisitor)
      ((MPatternVisitor)visitor).visitMN(p, m, n);
    else
      getExpansion().accept(visitor);
  }

  Object apply(PatternFunction f) {
    if (f instanceof MPatternFunction)
      return ((MPatternFunction)f).caseMN(this);
    return getExpansion().apply(f);
  }
}
