package com.thaiopensource.relaxng.impl;

/**
 * A function that also takes bounded (MNPattern) and open (MStarPattern) repetitions.
 */
interface MPatternFunction extends PatternFunction {
  /**
   * Without these cases, bounded and open repetitions reach the function only as their expansions.
   */
  Object caseMN(MNPattern p);

  Object caseMStar(MStarPattern p);
}
