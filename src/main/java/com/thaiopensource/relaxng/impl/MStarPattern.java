package com.thaiopensource.relaxng.impl;

/**
 * At least m (one or more) occurrences of an operand. Visitors and functions that do not know it
 * see the same thing spelt out: m - 1 copies, then oneOrMore.
 */
class MStarPattern extends Pattern {
  private final Pattern p;
  private final int m;
  private Pattern expansion;

  MStarPattern(Pattern p, int m) {
    // Nullability follows the operand alone, because at least one occurrence is assumed.
    super(p.isNullable(),
          p.getContentType(),
          combineHashCode(ONE_OR_MORE_HASH_CODE, p.patternHashCode(), m));
    this.p = p;
    this.m = m;
  }

  Pattern getOperand() {
    return p;
  }

  int getM() {
    return m;
  }

  boolean samePattern(Pattern other) {
    // The operand is compared by identity, as in MNPattern.
    return other instanceof MStarPattern && p == ((MStarPattern)other).p && m == ((MStarPattern)other).m;
  }

  private Pattern getExpansion() {
    if (expansion == null) {
      Pattern result = new OneOrMorePattern(p);
      // For example, m = 3 gives group(p, group(p, oneOrMore(p))), that is, two copies and then
      // one or more. When m is 1 or less, only oneOrMore is built.
      for (int i = 1; i < m; i++)
        result = new GroupPattern(p, result);
      expansion = result;
    }
    return expansion;
  }

  void accept(PatternVisitor visitor) {
    if (visitor instanceof MPatternVisitor)
      ((MPatternVisitor)visitor).visitMStar(p, m);
    else
      getExpansion().accept(visitor);
  }

  Object apply(PatternFunction f) {
    if (f instanceof MPatternFunction)
      return ((MPatternFunction)f).caseMStar(this);
    return getExpansion().apply(f);
  }
}
