/*
 * Matches any name whose namespace differs from the given one. To visitors it shows as anyName
 * except nsName of that namespace.
 */
package com.thaiopensource.relaxng.impl;

import com.thaiopensource.xml.util.Name;

/**
 * XML Schema's ##other: any name outside the given namespace.
 */
class OtherNameClass implements NameClass {
  private final String namespaceUri;

  OtherNameClass(String namespaceUri) {
    this.namespaceUri = namespaceUri;
  }

  public boolean contains(Name name) {
    return !namespaceUri.equals(name.getNamespaceUri());
  }

  public int containsSpecificity(Name name) {
    // Any name it matches ranks with anyName specificity.
    return contains(name) ? SPECIFICITY_ANY_NAME : SPECIFICITY_NONE;
  }

  public void accept(NameClassVisitor visitor) {
    visitor.visitAnyNameExcept(new NsNameClass(namespaceUri));
  }

  public boolean isOpen() {
    return true;
  }

  public boolean equals(Object obj) {
    return obj instanceof OtherNameClass && namespaceUri.equals(((OtherNameClass)obj).namespaceUri);
  }

  public int hashCode() {
    return ~namespaceUri.hashCode();
  }
}
