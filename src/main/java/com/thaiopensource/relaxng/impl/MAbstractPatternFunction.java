/*
 * Sends the two repetition cases to caseOther, as AbstractPatternFunction does for the rest.
 */
package com.thaiopensource.relaxng.impl;

abstract class MAbstractPatternFunction extends AbstractPatternFunction implements MPatternFunction {
  public Object caseMN(MNPattern p) {
    return caseOther(p);
  }

  public Object caseMStar(MStarPattern p) {
    return caseOther(p);
  }
}
