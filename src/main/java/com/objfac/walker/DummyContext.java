package com.objfac.walker;

/**
 * A context that binds only the xml prefix and knows no entities or notations.
 */
public class DummyContext implements DocumentContext {
  /**
   * Every other prefix, including the empty one, is unbound. A prefixed name with any other prefix
   * therefore resolves to null.
   */
  public String resolveNamespacePrefix(String prefix) {
    if ("xml".equals(prefix))
      return "http://www.w3.org/XML/1998/namespace";
    return null;
  }

  public String getBaseUri() {
    return null;
  }

  public boolean isUnparsedEntity(String entityName) {
    return false;
  }

  public boolean isNotation(String notationName) {
    return false;
  }
}
