package com.thaiopensource.datatype;

import org.relaxng.datatype.Datatype;

/**
 * A datatype that can say whether it accepts every string and, where it is an XML Schema type,
 * the local name of that type. Only DatatypeWrapper answers getTypeName.
 */
public interface Datatype2 extends Datatype {
  /**
   * True when every string is a valid value.
   */
  boolean alwaysValid();

  String getTypeName();
}
