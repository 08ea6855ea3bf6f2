/*
 * Wraps a datatype built elsewhere and keeps the library name, type name and parameters it was
 * built from, so they can be read back later, for example to name the type of an element's text.
 * It is set up in steps: the constructor fixes the names, addParam records parameters, and
 * setDatatype attaches the datatype. Every Datatype method then delegates to it, so calling one
 * before setDatatype throws NullPointerException.
 */
package com.thaiopensource.relaxng.impl;

import com.thaiopensource.datatype.Datatype2;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.DatatypeException;
import org.relaxng.datatype.DatatypeStreamingValidator;
import org.relaxng.datatype.ValidationContext;

/**
 * A built datatype together with the library, type name and parameters it was built from. Every
 * datatype call goes on to the built datatype.
 */
class DatatypeWrapper implements Datatype2 {
  private final String libraryName;
  private final String datatypeName;
  /**
   * Insertion order is kept. Adding the same name again replaces its value but keeps its first
   * position.
   */
  private final Map params = new LinkedHashMap();
  private Datatype datatype;

  DatatypeWrapper(String libraryName, String datatypeName) {
    this.libraryName = libraryName;
    this.datatypeName = datatypeName;
  }

  void addParam(String name, String value) {
    params.put(name, value);
  }

  /**
   * Returns the wrapper rather than the given datatype, so the caller keeps the wrapper wherever a
   * Datatype is expected.
   */
  Datatype setDatatype(Datatype datatype) {
    this.datatype = datatype;
    return this;
  }

  /** The parameters as Map.Entry name/value pairs, in the order they were added. */
  Iterator paramIterator() {
    return params.entrySet().iterator();
  }

  String getLibraryName() {
    return libraryName;
  }

  String getDatatypeName() {
    return datatypeName;
  }

  public String getTypeName() {
    return datatypeName;
  }

  /**
   * False when the wrapped datatype is not a Datatype2, including when it is still null.
   */
  public boolean alwaysValid() {
    return datatype instanceof Datatype2 && ((Datatype2)datatype).alwaysValid();
  }

  public boolean isValid(String str, ValidationContext vc) {
    return datatype.isValid(str, vc);
  }

  public void checkValid(String str, ValidationContext vc) throws DatatypeException {
    datatype.checkValid(str, vc);
  }

  public DatatypeStreamingValidator createStreamingValidator(ValidationContext vc) {
    return datatype.createStreamingValidator(vc);
  }

  public Object createValue(String str, ValidationContext vc) {
    return datatype.createValue(str, vc);
  }

  public boolean sameValue(Object value1, Object value2) {
    return datatype.sameValue(value1, value2);
  }

  public int valueHashCode(Object value) {
    return datatype.valueHashCode(value);
  }

  public int getIdType() {
    return datatype.getIdType();
  }

  public boolean isContextDependent() {
    return datatype.isContextDependent();
  }
}
