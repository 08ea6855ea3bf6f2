package com.objfac.walker.gen;

import com.objfac.walker.IWalker;

import java.io.PrintWriter;

/**
 * Writes a sample document whose root element is {namespaceUri}localName.
 */
public interface IXMLGenerator {
  /**
   * GenerateSample passes null for rootAttrs. maxElements caps the number of elements written, and
   * lineMax caps the line width.
   */
  void generate(String namespaceUri, String localName, String[] rootAttrs,
                GenerateXMLResult result, IWalker walker, PrintWriter writer,
                boolean useNamespace, int tabWidth, boolean useTabs, int lineMax,
                int maxElements);
}
