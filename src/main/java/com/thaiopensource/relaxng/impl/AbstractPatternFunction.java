/*
 * Gives every case of PatternFunction a default that hands the pattern to caseOther, so a subclass
 * overrides only the cases it treats specially. References are the exception: the same function
 * object is applied to the referenced pattern, so a reference adds nothing of its own to the
 * result.
 */
package com.thaiopensource.relaxng.impl;

/**
 * A function whose cases all fall to caseOther, but for a reference, which goes on to the
 * referenced pattern.
 */
abstract class AbstractPatternFunction implements PatternFunction {
  public Object caseEmpty(EmptyPattern p) {
    return caseOther(p);
  }

  public Object caseNotAllowed(NotAllowedPattern p) {
    return caseOther(p);
  }

  public Object caseError(ErrorPattern p) {
    return caseOther(p);
  }

  public Object caseGroup(GroupPattern p) {
    return caseOther(p);
  }

  public Object caseInterleave(InterleavePattern p) {
    return caseOther(p);
  }

  public Object caseChoice(ChoicePattern p) {
    return caseOther(p);
  }

  public Object caseOneOrMore(OneOrMorePattern p) {
    return caseOther(p);
  }

  public Object caseElement(ElementPattern p) {
    return caseOther(p);
  }

  public Object caseAttribute(AttributePattern p) {
    return caseOther(p);
  }

  public Object caseData(DataPattern p) {
    return caseOther(p);
  }

  public Object caseDataExcept(DataExceptPattern p) {
    return caseOther(p);
  }

  public Object caseValue(ValuePattern p) {
    return caseOther(p);
  }

  public Object caseText(TextPattern p) {
    return caseOther(p);
  }

  public Object caseList(ListPattern p) {
    return caseOther(p);
  }

  public Object caseAfter(AfterPattern p) {
    return caseOther(p);
  }

  /**
   * Because the same function object goes on, state kept in it, such as a collector's list,
   * carries across the reference.
   */
  public Object caseRef(RefPattern p) {
    return p.getPattern().apply(this);
  }

  /**
   * The answer for every case that a subclass does not override.
   */
  public abstract Object caseOther(Pattern p);
}
