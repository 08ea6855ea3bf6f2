package com.thaiopensource.relaxng.impl;

import com.thaiopensource.util.Localizer;

import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A named reference to a pattern that may be set after the reference is made. Visitors see the
 * referenced pattern; functions get caseRef.
 */
class RefPattern extends Pattern {
  /**
   * Stays null until setPattern; accept then visits nothing, while checkRecursion and expand need
   * it set.
   */
  private Pattern p;
  private Locator refLoc;
  private String name;
  private int checkRecursionDepth = -1;
  private boolean combineImplicit = false;
  private byte combineType = COMBINE_NONE;
  private byte replacementStatus = REPLACEMENT_KEEP;
  private boolean expanded = false;

  static final byte REPLACEMENT_KEEP = 0;
  static final byte REPLACEMENT_REQUIRE = 1;
  static final byte REPLACEMENT_IGNORE = 2;

  static final byte COMBINE_NONE = 0;
  static final byte COMBINE_CHOICE = 1;
  static final byte COMBINE_INTERLEAVE = 2;

  RefPattern(String name) {
    this.name = name;
  }

  Pattern getPattern() {
    return p;
  }

  void setPattern(Pattern p) {
    this.p = p;
  }

  Locator getRefLocator() {
    return refLoc;
  }

  void setRefLocator(Locator loc) {
    this.refLoc = loc;
  }

  /**
   * A reference met again at the element depth where it was first met refers to itself without an
   * element between: -1 is not yet visited, -2 is checked.
   */
  void checkRecursion(int depth) throws SAXException {
    if (checkRecursionDepth == -1) {
      checkRecursionDepth = depth;
      // The depth is recorded before descending, so a path back to this reference at the same
      // element depth throws instead of looping.
      p.checkRecursion(depth);
      // Marked checked once its pattern is walked, so later visits from any depth return without
      // walking it again.
      checkRecursionDepth = -2;
    }
    else if (depth == checkRecursionDepth)
      throw new SAXParseException(new Localizer(RefPattern.class).message("recursive_reference", name),
                                  refLoc);
  }

  Pattern expand(SchemaPatternBuilder b) {
    // Only the first call expands; later calls return the stored result.
    if (!expanded) {
      p = p.expand(b);
      expanded = true;
    }
    return p;
  }

  boolean samePattern(Pattern other) {
    // A reference never counts as the same pattern as another, itself included.
    return false;
  }

  void accept(PatternVisitor visitor) {
    if (p != null)
      p.accept(visitor);
  }

  Object apply(PatternFunction f) {
    return f.caseRef(this);
  }

  byte getReplacementStatus() {
    return replacementStatus;
  }

  void setReplacementStatus(byte replacementStatus) {
    this.replacementStatus = replacementStatus;
  }

  boolean isCombineImplicit() {
    return combineImplicit;
  }

  void setCombineImplicit() {
    combineImplicit = true;
  }

  byte getCombineType() {
    return combineType;
  }

  void setCombineType(byte combineType) {
    this.combineType = combineType;
  }

  String getName() {
    return name;
  }

  void setName(String name) {
    this.name = name;
  }
}
