package com.objfac.walker;

/**
 * Walks a document's elements against a schema, one start and end tag at a time.
 */
public interface IWalker {
  /** Moves into the element; false, with nothing changed, when it is not allowed here. */
  boolean acceptElement(String namespaceUri, String localName, String qName);

  /** Moves past the end of the current element; false when its content is not complete. */
  boolean acceptEndTag(String namespaceUri, String localName, String qName);

  /** Moves past the rest of the current element, whatever it still requires. */
  void skipContents();

  /**
   * Say whether the walker follows a DTD or an XML Schema. Both are false when it follows neither.
   */
  boolean isDTD();

  boolean isXMLSchema();
}
