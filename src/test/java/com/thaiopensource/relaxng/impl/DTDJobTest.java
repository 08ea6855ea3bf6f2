/*
 * Tests that build a walker from DTD text through DTDWalkerFactory.makeDtdWalker, then check the
 * errors it reports, the RELAX NG it prints and the sample documents XMLGenerator makes from it.
 * Before each test, writeFiles puts ext.dtd and parts.ent in a temporary folder, so the parameter
 * entities in the subsets can be read through RESOLVER from file URLs. The walker helper turns
 * each subset into a char array, or passes null when it is absent. Generated samples are checked
 * twice: by a validating Xerces parse against the DTD, and against the RELAX NG the walker's
 * pattern prints as.
 */
package com.thaiopensource.relaxng.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.objfac.walker.IWalker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DTDJobTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private String docUrl;

  /**
   * The internal subset pulls in parts.ent through %parts;, gives doc's content model as the
   * parameter entity model, and sets draft to INCLUDE so that EXTERNAL keeps its note declaration.
   */
  private static final String INTERNAL =
    "<!ENTITY % parts SYSTEM 'parts.ent'>\n"
    + "%parts;\n"
    + "<!ENTITY % model '(head, body?)'>\n"
    + "<!ENTITY % draft 'INCLUDE'>\n"
    + "<!NOTATION gif SYSTEM 'image/gif'>\n";

  /**
   * Covers parameter entities in content models and in conditional sections; the IGNORE section
   * holds a nested INCLUDE marker that must be skipped with it, so only the INCLUDE-d note, with
   * #PCDATA alone, is declared.
   */
  private static final String EXTERNAL =
    "<?xml encoding='UTF-8'?>\n"
    + "<!ELEMENT doc %model;>\n"
    + "<!ATTLIST doc id ID #REQUIRED version CDATA #FIXED '2' kind (a|b|c) 'b'>\n"
    + "<![%draft;[ <!ELEMENT note (#PCDATA)> ]]>\n"
    + "<![IGNORE[ <!ELEMENT note (#PCDATA|em)*> <![INCLUDE[ ]]> ]]>\n"
    + "<!ELEMENT head (title, meta?)>\n"
    + "<!ELEMENT title (#PCDATA)>\n"
    + "<!ELEMENT meta EMPTY>\n"
    + "<!ATTLIST meta name NMTOKEN #REQUIRED content CDATA #IMPLIED ref IDREF #IMPLIED>\n"
    + "<!ATTLIST title type NOTATION (gif) #IMPLIED>\n"
    + "<!ELEMENT body ((p | list)+, note*)>\n"
    + "<!ELEMENT list (item+)>\n"
    + "<!ELEMENT item ANY>\n";

  @Before
  public void writeFiles() throws Exception {
    write("ext.dtd", EXTERNAL);
    write("parts.ent", "<?xml encoding='UTF-8'?>\n<!ELEMENT p (#PCDATA | em)*>\n<!ELEMENT em (#PCDATA)>\n");
    // doc.xml itself is never written; its URL is the base handed to the walker and the system id
    // given to xercesValidate, so a relative 'ext.dtd' resolves to the file written above.
    docUrl = new File(folder.getRoot(), "doc.xml").toURI().toString();
  }

  private void write(String name, String text) throws Exception {
    // The text is written as UTF-8, which matches the encoding the entity texts declare and the
    // decoding RESOLVER uses.
    Writer w = new OutputStreamWriter(new FileOutputStream(new File(folder.getRoot(), name)), "UTF-8");
    w.write(text);
    w.close();
  }

  /**
   * Opens each system id as a URL and reads it as UTF-8, ignoring the public id; a system id that
   * is not an absolute URL makes new URL throw.
   */
  private static final EntityResolver RESOLVER = new EntityResolver() {
    public InputSource resolveEntity(String publicId, String systemId) throws java.io.IOException {
      InputSource source = new InputSource(systemId);
      source.setCharacterStream(new InputStreamReader(new URL(systemId).openStream(), "UTF-8"));
      return source;
    }
  };

  /**
   * The fourth argument is always null here, and ext.dtd's URL is passed as a system id whichever
   * subsets are given.
   */
  private IWalker walker(String internal, String external, JobSupport.Errors errors) throws SAXException {
    return DTDWalkerFactory.makeDtdWalker(internal == null ? null : internal.toCharArray(), docUrl,
                                          external == null ? null : external.toCharArray(), null,
                                          new File(folder.getRoot(), "ext.dtd").toURI().toString(),
                                          RESOLVER, errors);
  }

  @Test
  public void sampleFromDtdIsValidAgainstTheDtdAndItsRelaxNG() throws Exception {
    JobSupport.Errors errors = new JobSupport.Errors();
    // The cast expects the walker made from these subsets to be a PatternWalker, whose pattern is
    // printed below.
    PatternWalker walker = (PatternWalker)walker(INTERNAL, EXTERNAL, errors);
    assertEquals("", errors.messages());
    String rng = JobSupport.dump(walker.getPattern());
    String doc = JobSupport.generate(new XMLGenerator(), walker, "", "doc", JobSupport.options(true, 2));
    // The ID value is generated as id0, version takes its #FIXED value 2 and kind its default b.
    assertTrue(doc, doc.startsWith("<doc id=\"id0\" version=\"2\" kind=\"b\">"));
    assertTrue(doc, doc.indexOf("<note>") > 0 && doc.indexOf("<em>") > 0 && doc.indexOf("<item>") > 0);
    // Xerces validates only against a DOCTYPE, so the sample is prefixed with one naming ext.dtd
    // and repeating INTERNAL.
    String withDoctype = "<!DOCTYPE doc SYSTEM 'ext.dtd' [" + INTERNAL + "]>\n" + doc;
    assertEquals("", JobSupport.xercesValidate(withDoctype, docUrl, null).messages());
    assertEquals("", JobSupport.validate(JobSupport.readRng(rng), doc).messages());
    // ANY holds text and any number of elements
    assertEquals("", JobSupport.validate(JobSupport.readRng(rng), "<item>t<meta name='n'/><em/><item/></item>").messages());
  }

  @Test
  public void anUnparsedEntityIsTheDefaultOfAnEntityAttribute() throws Exception {
    // The entity attribute's default names an unparsed entity with an NDATA notation.
    String dtd = "<!NOTATION png SYSTEM \"image/png\">\n<!ENTITY logo SYSTEM \"logo.png\" NDATA png>\n"
      + "<!ELEMENT figure EMPTY>\n<!ATTLIST figure src ENTITY \"logo\">\n";
    JobSupport.Errors errors = new JobSupport.Errors();
    PatternWalker walker = (PatternWalker)walker(dtd, null, errors);
    assertEquals("", errors.messages());
    assertTrue(JobSupport.dump(walker.getPattern()).indexOf("<attribute name=\"src\">") > 0);
    String doc = JobSupport.generate(new XMLGenerator(), walker, "", "figure", JobSupport.options(true, 1));
    // The exact output shows an EMPTY element getting its default entity name as the attribute
    // value.
    assertEquals("<figure src=\"logo\"/>\n", doc);
    assertEquals("", JobSupport.xercesValidate("<!DOCTYPE figure [" + dtd + "]>\n" + doc, docUrl, null).messages());
  }

  @Test
  public void malformedDeclarationsAreReportedWithTheirPlaceAndParsingGoesOn() throws Exception {
    // Each entry is expected to raise exactly one error; b is already declared in the first line
    // of the external subset.
    String[] bad = {
      "<!ELEMENT a (b,c|d)>",
      "<!ELEMENT b (#PCDATA)>",
      "<!ELEMENT c (#PCDATA|b)>",
      "%undefined;",
      "<!ATTLIST d kind (x|y) 'z'>",
      "<!ATTLIST d size NMTOKEN 'x y'>",
      "<!ELEMENT e EMPTY",
    };
    StringBuffer external = new StringBuffer("<!ELEMENT b (#PCDATA)>\n");
    for (int i = 0; i < bad.length; i++)
      external.append(bad[i]).append('\n');
    // Declaring last after the bad lines shows that parsing goes on; the comment never closes,
    // which adds one more error at the end.
    external.append("<!ELEMENT last (b)>\n<!-- unterminated\n");
    JobSupport.Errors errors = new JobSupport.Errors();
    IWalker walker = walker(null, external.toString(), errors);
    // bad.length + 1 errors: with 7 bad lines that is 8, one per line plus the unterminated
    // comment.
    assertEquals(errors.messages(), bad.length + 1, errors.errors.size());
    SAXParseException open = (SAXParseException)errors.errors.get(bad.length);
    assertTrue(open.getMessage(), open.getMessage().indexOf("unterminated_comment") >= 0);
    assertEquals(bad.length + 4, open.getLineNumber());
    for (int i = 0; i < bad.length; i++) {
      SAXParseException e = (SAXParseException)errors.errors.get(i);
      // the missing '>' shows at the next declaration
      assertEquals(e.getMessage(), i + 2 + (i == bad.length - 1 ? 1 : 0), e.getLineNumber());
      assertTrue(e.getMessage(), e.getColumnNumber() >= 0);
    }
    // Generation from last still works after all the errors, with b given its text content.
    String doc = JobSupport.generate(new XMLGenerator(), walker, "", "last", JobSupport.options(true, 1));
    assertEquals("<last>\n  <b>text</b>\n</last>\n", doc);
  }

  @Test
  public void anErrorHandlerThatThrowsStopsTheParse() throws Exception {
    JobSupport.Errors errors = new JobSupport.Errors();
    // With rethrow set, the error callback throws instead of recording, so the first error ends
    // makeDtdWalker.
    errors.rethrow = true;
    try {
      // One declaration that mixes ',' and '|' in a single group.
      walker(null, "<!ELEMENT a (b,c|d)>", errors);
      fail();
    }
    catch (SAXParseException e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf("unlike_operators") >= 0);
    }
  }

  @Test
  public void withoutASubsetTheWalkerAllowsNothing() throws Exception {
    // With both subsets null there are no declarations at all.
    IWalker walker = walker(null, null, new JobSupport.Errors());
    assertFalse(walker.acceptElement("", "doc", "doc"));
    // The generator still writes the requested root, as an empty element.
    assertEquals("<doc/>\n", JobSupport.generate(new XMLGenerator(), walker, "", "doc", JobSupport.options(true, 1)));
  }
}
