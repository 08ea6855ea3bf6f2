package com.thaiopensource.relaxng.impl;

/**
 * Answers a Boolean for every pattern: false unless a case says otherwise, and for a choice true
 * when either side is.
 */
abstract class BooleanFunction extends AbstractPatternFunction {
  public Object caseChoice(ChoicePattern p) {
    return either(p);
  }

  /** True when either operand is. */
  Object either(BinaryPattern p) {
    // The second operand is not applied when the first is true.
    if (((Boolean)p.getOperand1().apply(this)).booleanValue())
      return Boolean.TRUE;
    return p.getOperand2().apply(this);
  }

  public Object caseOther(Pattern p) {
    return Boolean.FALSE;
  }
}
