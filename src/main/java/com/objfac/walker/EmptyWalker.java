package com.objfac.walker;

/**
 * The walker of a document without a schema: it allows nothing.
 */
public class EmptyWalker implements IWalker {
  /**
   * Nothing is allowed, so no element can ever be entered and skipContents has nothing to pass.
   */
  public boolean acceptElement(String namespaceUri, String localName, String qName) {
    return false;
  }

  public boolean acceptEndTag(String namespaceUri, String localName, String qName) {
    return false;
  }

  public void skipContents() {
  }

  public boolean isDTD() {
    return false;
  }

  public boolean isXMLSchema() {
    return false;
  }
}
