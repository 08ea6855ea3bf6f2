/*
 * Tests how GenerateXMLResult settings and the layout arguments of XMLGenerator.generate shape the
 * sample made from a PatternWalker over a small RELAX NG grammar. SCHEMA's element r holds
 * required and optional attributes, a single, an optional and a repeated element, a four-way
 * choice and an optional reference back to r. The one-argument generate strips that self-reference
 * and fixes the layout, so the other tests compare outputs by counting fragments with count.
 */
package com.thaiopensource.relaxng.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.objfac.walker.IWalker;
import com.objfac.walker.gen.GenerateXMLResult;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;

import org.junit.Test;

public class GeneratorOptionsTest {
  private static final String SCHEMA =
    "<grammar xmlns='http://relaxng.org/ns/structure/1.0' ns='urn:o'\n"
    + "  datatypeLibrary='http://www.w3.org/2001/XMLSchema-datatypes'>\n"
    + " <start><ref name='r'/></start>\n"
    + " <define name='r'><element name='r'>\n"
    + "  <attribute name='required'><data type='int'/></attribute>\n"
    + "  <optional><attribute name='opt'><data type='int'/></attribute></optional>\n"
    + "  <element name='one'><text/></element>\n"
    + "  <optional><element name='maybe'><empty/></element></optional>\n"
    + "  <oneOrMore><element name='many'><empty/></element></oneOrMore>\n"
    + "  <choice><element name='c1'><empty/></element><element name='c2'><empty/></element>\n"
    + "   <element name='c3'><empty/></element><element name='c4'><empty/></element></choice>\n"
    + "  <optional><ref name='r'/></optional>\n"
    + " </element></define>\n"
    + "</grammar>\n";

  /**
   * The parameters are ordered useTabs, tabWidth, but XMLGenerator.generate takes tabWidth before
   * useTabs; the namespace urn:o and the root r are fixed.
   */
  private static String generate(String schema, GenerateXMLResult options, String[] rootAttrs,
                                 boolean useTabs, int tabWidth, int lineMax, int maxElements) throws Exception {
    IWalker walker = new PatternWalker(new PatternPool(), JobSupport.readRng(schema).start, null);
    StringWriter out = new StringWriter();
    new XMLGenerator().generate("urn:o", "r", rootAttrs, options, walker, new PrintWriter(out), true,
                                tabWidth, useTabs, lineMax, maxElements);
    return out.toString();
  }

  private static String generate(GenerateXMLResult options) throws Exception {
    // Without the self-reference the output has no recursion; two spaces, 200 columns and 1000
    // elements keep the layout limits out of the way.
    return generate(SCHEMA.replace("<optional><ref name='r'/></optional>", ""),
                    options, null, false, 2, 200, 1000);
  }

  private static int count(String text, String part) {
    int n = 0;
    // Each search restarts one character past the last match, so overlapping matches are counted
    // too.
    for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
      n++;
    return n;
  }

  @Test
  public void optionalItemsAndRepeatCount() throws Exception {
    // With optional items off and a repeat count of 3: no opt attribute or maybe element, three
    // many elements, and one element from the choice.
    String doc = generate(JobSupport.options(false, 3));
    assertEquals(doc, 0, count(doc, "opt=") + count(doc, "maybe"));
    assertEquals(doc, 3, count(doc, "<ns:many/>"));
    assertEquals(doc, 1, count(doc, "<ns:c"));
    doc = generate(JobSupport.options(true, 0));
    // The product is 1 only when both the optional attribute and the optional element appear
    // exactly once.
    assertEquals(doc, 1, count(doc, "opt=\"1\"") * count(doc, "<ns:maybe/>"));
    // A repeat count of 0 still yields one many element, which oneOrMore requires.
    assertEquals(doc, 1, count(doc, "<ns:many/>"));
  }

  @Test
  public void randomChoicesRepeatUnlessSeeded() throws Exception {
    GenerateXMLResult options = JobSupport.options(true, 2);
    // The set of outputs has one member while only randomizeChoices is on; with randomSeed also
    // set, ten more runs are expected to add a different document.
    options.randomizeChoices = true;
    HashSet docs = new HashSet();
    for (int i = 0; i < 10; i++)
      docs.add(generate(options));
    assertEquals(1, docs.size());
    options.randomSeed = true;
    for (int i = 0; i < 10; i++)
      docs.add(generate(options));
    assertTrue(docs.size() > 1);
  }

  @Test
  public void prefixIndentationLineLengthAndRootAttributes() throws Exception {
    GenerateXMLResult options = JobSupport.options(true, 1);
    options.prefix = "p";
    // rootAttrs holds name, value pairs, here one namespace declaration; tabs are used with a tab
    // width of 8.
    String doc = generate(SCHEMA, options, new String[] { "xmlns:x", "urn:x" }, true, 8, 200, 1000);
    assertTrue(doc, doc.startsWith("<p:r xmlns:p=\"urn:o\" xmlns:x=\"urn:x\" required=\"1\""));
    assertEquals(doc, 1, count(doc, "xmlns:x"));
    // The two-tab indent belongs to the nested r reached through the self-reference.
    assertTrue(doc, doc.indexOf("\n\t<p:one>") > 0 && doc.indexOf("\n\t\t<p:one>") > 0);
    // A line limit of 24 wraps the root's attributes, and the continuation is indented by the tab
    // width of 3 spaces.
    doc = generate(SCHEMA, options, null, false, 3, 24, 1000);
    assertTrue(doc, doc.startsWith("<p:r xmlns:p=\"urn:o\"\n   required=\"1\" opt=\"1\">\n   <p:one>"));
  }

  @Test
  public void maxElementsAndRecursionStopWithAComment() throws Exception {
    // A limit of 3 elements stops generation before any many element is written.
    String doc = generate(SCHEMA, JobSupport.options(true, 1), null, false, 2, 200, 3);
    assertTrue(doc, doc.indexOf("<!--Maximum of 3 elements exceeded-->") > 0);
    assertFalse(doc, doc.indexOf("many") > 0);
    doc = generate(SCHEMA, JobSupport.options(true, 1), null, false, 2, 200, 1000);
    // With the self-reference left in, three r elements are written before one comment marks the
    // cycle; without a prefix the generator uses ns.
    assertEquals(doc, 3, count(doc, "<ns:r "));
    assertEquals(doc, 1, count(doc, "<!--Possible recursive cycle on element r. Not generated-->"));
  }

  @Test
  public void twoDocumentsInARowAreTheSame() throws Exception {
    XMLGenerator generator = new XMLGenerator();
    // The same generator and walker make two documents in turn, so any state they keep between
    // runs would show as a difference.
    PatternWalker walker = new PatternWalker(new PatternPool(), JobSupport.readRng(RelaxNGJobTest.LIBRARY).start, null);
    String first = JobSupport.generate(generator, walker, "urn:lib", "library", JobSupport.options(true, 2));
    // The first document's ID starts at id0 and its namespace is bound to the ns prefix.
    assertTrue(first, first.indexOf("id=\"id0\"") > 0 && first.indexOf("xmlns:ns=") > 0);
    assertEquals(first, JobSupport.generate(generator, walker, "urn:lib", "library", JobSupport.options(true, 2)));
    // A walker from an internal subset alone, with every other argument null.
    IWalker dtd = DTDWalkerFactory.makeDtdWalker(
      "<!ELEMENT a (b+)><!ELEMENT b EMPTY><!ATTLIST b id ID #REQUIRED ref IDREF #REQUIRED>".toCharArray(),
      null, null, null, null, null, new JobSupport.Errors());
    first = JobSupport.generate(generator, dtd, "", "a", JobSupport.options(true, 2));
    // The output holds a b with id id1 whose IDREF is id0; the equal second run shows the ID
    // numbering starts over.
    assertTrue(first, first.indexOf("<b id=\"id1\" ref=\"id0\"/>") > 0);
    assertEquals(first, JobSupport.generate(generator, dtd, "", "a", JobSupport.options(true, 2)));
  }
}
