/*
 * Checks and parses qualified names. lexicallyAllows tests only their form, getValue resolves the
 * prefix through the context into a namespace and local-name pair, and allowsValue accepts a
 * string only when that resolution gives a value. Since the result depends on prefix bindings, the
 * type reports itself as context dependent.
 */
package com.thaiopensource.datatype.xsd;

import org.apache.xerces.util.XMLChar;
import org.relaxng.datatype.ValidationContext;

/**
 * The QName and NOTATION datatypes: a prefixed or unprefixed name whose prefix the context binds.
 */
public class QNameDatatype extends DatatypeBase {
  public static class QName {
    public final String namespaceURI;
    public final String localName;

    QName(String namespaceURI, String localName) {
      this.namespaceURI = namespaceURI;
      this.localName = localName;
    }

    public boolean equals(Object obj) {
      if (!(obj instanceof QName))
        return false;
      QName other = (QName)obj;
      // Both parts must match, and hashCode combines the same two parts, so equal names hash
      // alike.
      return namespaceURI.equals(other.namespaceURI) && localName.equals(other.localName);
    }

    public int hashCode() {
      return namespaceURI.hashCode() ^ localName.hashCode();
    }

    public String toString() {
      // Only the local name is shown, so two names that differ only in namespace print the same.
      return localName;
    }
  }

  QNameDatatype() {
  }

  public boolean lexicallyAllows(String str) {
    int i = str.indexOf(':');
    if (i < 0)
      return XMLChar.isValidNCName(str);
    // The split is at the first colon, so "a:b:c" fails because "b:c" is not an NCName.
    return XMLChar.isValidNCName(str.substring(0, i)) && XMLChar.isValidNCName(str.substring(i + 1));
  }

  /**
   * An unprefixed name takes the default namespace, or none; a prefix that is not bound gives null.
   */
  Object getValue(String str, ValidationContext vc) {
    int i = str.indexOf(':');
    // An unprefixed name looks up the "" prefix. "p:x" with p unbound gives null, while "x" with
    // no default namespace gives namespace "" and local name "x", since substring(0) is the whole
    // string.
    String ns = vc.resolveNamespacePrefix(i < 0 ? "" : str.substring(0, i));
    if (ns == null) {
      if (i >= 0)
        return null;
      ns = "";
    }
    return new QName(ns, str.substring(i + 1));
  }

  boolean allowsValue(String str, ValidationContext vc) {
    return getValue(str, vc) != null;
  }

  public boolean isContextDependent() {
    return true;
  }

  public String getTypeName() {
    return "QName";
  }
}
