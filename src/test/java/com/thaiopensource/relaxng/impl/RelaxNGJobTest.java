/*
 * Tests pattern-based RELAX NG support end to end. Schemas read with SAXSchemaReader validate
 * documents both through PatternSchema and through ValidationDriver; PatternWalker and
 * XMLGenerator make samples that validate and whose printed RELAX NG reads back and accepts them;
 * patterns built straight from PatternPool do the same. Other tests check that a reference to
 * itself with no element between is rejected, that QName values made on two threads each get their
 * own namespace, and that the walker's accept calls follow the pattern one step at a time. LIBRARY
 * is also used by GeneratorOptionsTest.
 */
package com.thaiopensource.relaxng.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.objfac.walker.DummyContext;
import com.thaiopensource.datatype.xsd.QNameDatatype;
import com.thaiopensource.validate.IncorrectSchemaException;
import com.thaiopensource.validate.ValidationDriver;
import com.thaiopensource.validate.rng.SAXSchemaReader;

import java.io.StringReader;

import org.junit.Test;
import org.relaxng.datatype.Datatype;
import org.xml.sax.InputSource;

public class RelaxNGJobTest {
  static final String XSD = "http://www.w3.org/2001/XMLSchema-datatypes";

  /**
   * Covers a namespaced and an xml: attribute, ID and IDREF, an interleave, a string limited by
   * maxLength, a choice of values, and elements named by a name choice and by anyName with an
   * exception.
   */
  static final String LIBRARY =
    "<grammar xmlns='http://relaxng.org/ns/structure/1.0' ns='urn:lib'\n"
    + "  datatypeLibrary='http://www.w3.org/2001/XMLSchema-datatypes'>\n"
    + " <start>\n"
    + "  <element name='library'>\n"
    + "   <attribute name='a:owner' xmlns:a='urn:a'><data type='NCName'/></attribute>\n"
    + "   <optional><attribute name='open'><data type='boolean'/></attribute></optional>\n"
    + "   <optional><attribute name='xml:lang'><text/></attribute></optional>\n"
    + "   <oneOrMore><ref name='book'/></oneOrMore>\n"
    + "  </element>\n"
    + " </start>\n"
    + " <define name='book'>\n"
    + "  <element name='book'>\n"
    + "   <attribute name='id'><data type='ID'/></attribute>\n"
    + "   <optional><attribute name='see'><data type='IDREF'/></attribute></optional>\n"
    + "   <interleave>\n"
    + "    <element name='title'><data type='string'><param name='maxLength'>10</param></data></element>\n"
    + "    <element name='kind'><choice><value>novel</value><value>poem</value></choice></element>\n"
    + "   </interleave>\n"
    + "   <optional><element name='year'><data type='gYear'/></element></optional>\n"
    + "   <optional><element><choice><name>a</name><name>b</name></choice><empty/></element></optional>\n"
    + "   <optional><element><anyName><except><name>c</name></except></anyName><empty/></element></optional>\n"
    + "  </element>\n"
    + " </define>\n"
    + "</grammar>\n";

  @Test
  public void validationThroughPatternSchema() throws Exception {
    PatternSchema schema = JobSupport.readRng(LIBRARY);
    // The interleave lets kind come before title.
    String valid = "<library xmlns='urn:lib' xmlns:a='urn:a' a:owner='me'>"
      + "<book id='b1'><kind>poem</kind><title>t</title></book></library>";
    assertEquals("", JobSupport.validate(schema, valid).messages());
    String invalid = "<library xmlns='urn:lib' owner='me'>"
      + "<book id='b1'><kind>song</kind><title>t</title></book></library>";
    // Only the number of errors is checked, not their messages.
    assertEquals(3, JobSupport.validate(schema, invalid).errors.size());
    // The same schema and documents go through ValidationDriver, which answers with booleans
    // instead of a list of errors.
    ValidationDriver driver = new ValidationDriver(JobSupport.properties(new JobSupport.Errors()),
                                                   SAXSchemaReader.getInstance());
    assertTrue(driver.loadSchema(new InputSource(new StringReader(LIBRARY))));
    assertTrue(driver.validate(new InputSource(new StringReader(valid))));
    assertFalse(driver.validate(new InputSource(new StringReader(invalid))));
  }

  @Test
  public void referencesKeepJingsRules() throws Exception {
    // The two combine='choice' defines merge into one; the second refers to a from inside element
    // y, which is allowed; %s marks where the second grammar adds its text.
    String grammar = "<grammar xmlns='http://relaxng.org/ns/structure/1.0'><start><ref name='a'/></start>"
      + "<define name='a' combine='choice'><element name='x'><empty/></element></define>"
      + "<define name='a' combine='choice'><element name='y'><optional><ref name='a'/></optional></element></define>"
      + "%s</grammar>";
    PatternSchema schema = JobSupport.readRng(grammar.replace("%s", ""));
    assertEquals("", JobSupport.validate(schema, "<y><y><x/></y></y>").messages());
    JobSupport.Errors errors = new JobSupport.Errors();
    try {
      // Here b refers only to itself with no element between, so the recursion check throws; the
      // test expects the message in the handler and an IncorrectSchemaException from createSchema.
      SAXSchemaReader.getInstance().createSchema(
        new InputSource(new StringReader(grammar.replace("%s", "<define name='b'><ref name='b'/></define>"
                                                               + "<start combine='choice'><ref name='b'/></start>"))),
        JobSupport.properties(errors));
      fail();
    }
    catch (IncorrectSchemaException e) {
      assertTrue(errors.messages(), errors.messages().indexOf("recursive reference") > 0);
    }
  }

  @Test
  public void sampleFromRelaxNGIsValid() throws Exception {
    PatternSchema schema = JobSupport.readRng(LIBRARY);
    PatternWalker walker = new PatternWalker(new PatternPool(), schema.start, null);
    String doc = JobSupport.generate(new XMLGenerator(), walker, "urn:lib", "library", JobSupport.options(true, 2));
    // The sample picks novel, the first value of the choice, and 2001 for the gYear.
    assertTrue(doc, doc.indexOf("<ns:kind>novel</ns:kind>") > 0 && doc.indexOf("<ns:year>2001</ns:year>") > 0);
    // The owner attribute, typed NCName, is expected to hold the text string.
    assertTrue(doc, doc.indexOf("open=\"true\"") > 0 && doc.indexOf(":owner=\"string\"") > 0);
    assertEquals(doc, "", JobSupport.validate(schema, doc).messages());
    // xml:lang keeps the xml prefix; the XML namespace URI must not show in the output.
    assertTrue(doc, doc.indexOf(" xml:lang=\"") > 0 && doc.indexOf("XML/1998") < 0);
    String rng = JobSupport.dump(schema.start);
    // Names from the name classes print with a prefix, and xml:lang prints as a prefixed name
    // without the namespace URI.
    assertTrue(rng, rng.indexOf(":b</name>") > 0 && rng.indexOf(":c</name>") > 0);
    assertTrue(rng, rng.indexOf("name=\"xml:lang\"") > 0 && rng.indexOf("XML/1998") < 0);
    assertEquals(rng, "", JobSupport.validate(JobSupport.readRng(rng), doc).messages());
  }

  @Test
  public void sampleFromPatternPoolIsValidAndPrintsAsRelaxNG() throws Exception {
    PatternPool pool = new PatternPool();
    // The maker gathers parameters, here maxLength 10, before createDatatype makes the datatype.
    PatternPool.DatatypeMaker title = pool.makeDatatypeMaker(XSD, "string");
    title.addParameter("maxLength", "10");
    Pattern kind = pool.makeAttribute("", "kind", pool.makeChoice(pool.makeValue(pool.makeTokenDatatype(), "x"),
                                                                 pool.makeValue(pool.makeTokenDatatype(), "y")));
    Pattern count = pool.makeAttribute("urn:q", "count",
                                       pool.makeData(pool.makeDatatypeMaker(XSD, "positiveInteger").createDatatype()));
    Pattern content = pool.makeInterleave(pool.makeElement("urn:p", "title", pool.makeData(title.createDatatype())),
                                          pool.makeMN(pool.makeElement("", "tag", pool.makeText()), 2, 3));
    Pattern item = pool.makeElement("urn:p", "item", pool.makeGroup(content, pool.makeGroup(kind, pool.makeOptional(count))));
    Pattern root = pool.makeElement("urn:p", "items", pool.makeGroup(pool.makeOneOrMore(item),
                                                                     pool.makeMStar(pool.makeElement("", "end", pool.makeEmpty()), 2)));
    PatternWalker walker = new PatternWalker(pool, root, null);
    String doc = JobSupport.generate(new XMLGenerator(), walker, "urn:p", "items", JobSupport.options(true, 1));
    assertTrue(doc, doc.indexOf("kind=\"x\"") > 0 && doc.indexOf(":count=\"1\"") > 0);
    // A PatternSchema made straight from the pool's root, with no error handler.
    PatternSchema schema = new PatternSchema(new SchemaPatternBuilder(), root, JobSupport.properties(null));
    assertEquals(doc, "", JobSupport.validate(schema, doc).messages());
    String rng = JobSupport.dump(root);
    assertTrue(rng, rng.indexOf("<param name=\"maxLength\">10</param>") > 0);
    assertEquals(rng, "", JobSupport.validate(JobSupport.readRng(rng), doc).messages());
    // After setXMLSchema(true) the sample must still validate against the same schema.
    walker.setXMLSchema(true);
    doc = JobSupport.generate(new XMLGenerator(), walker, "urn:p", "items", JobSupport.options(true, 1));
    assertEquals(doc, "", JobSupport.validate(schema, doc).messages());
  }

  @Test
  public void poolsOnTwoThreadsBindTheirOwnQNamePrefixes() throws Exception {
    // Each thread writes only its own slot, and the slots are read after both joins.
    final String[] wrong = new String[2];
    Thread[] threads = new Thread[2];
    for (int t = 0; t < 2; t++) {
      final String ns = "urn:" + t;
      final int slot = t;
      threads[t] = new Thread() {
        public void run() {
          try {
            PatternPool pool = new PatternPool();
            Datatype dt = pool.makeDatatypeMaker(XSD, "QName").createDatatype();
            // The loop stops at the first mismatch, so a slot holds at most one wrong value.
            for (int i = 0; i < 20000 && wrong[slot] == null; i++) {
              // Both threads use the prefix p but bind it to different namespaces; each value must
              // carry its own thread's namespace.
              Object value = ((ValuePattern)pool.makeQNameValue(dt, "p:x", ns)).getValue();
              if (!ns.equals(((QNameDatatype.QName)value).namespaceURI))
                wrong[slot] = value.toString();
            }
          }
          catch (Throwable e) {
            // Any throwable is recorded, so a failure on a thread still fails the test.
            wrong[slot] = e.toString();
          }
        }
      };
      threads[t].start();
    }
    for (int t = 0; t < 2; t++)
      threads[t].join();
    assertEquals(null, wrong[0]);
    assertEquals(null, wrong[1]);
  }

  @Test
  public void theWalkerRefusesWhatThePatternDoesNotAllow() throws Exception {
    PatternWalker walker = new PatternWalker(new PatternPool(), JobSupport.readRng(LIBRARY).start, null);
    // book is refused as the root, since start allows only library.
    assertFalse(walker.acceptElement("urn:lib", "book", "book"));
    assertTrue(walker.acceptElement("urn:lib", "library", "library"));
    // An owner value that is not an NCName is refused; the walker then accepts a valid one.
    assertFalse(walker.acceptAttribute("urn:a", "owner", "a:owner", "not a name", new DummyContext()));
    assertTrue(walker.acceptAttribute("urn:a", "owner", "a:owner", "me", new DummyContext()));
    assertTrue(walker.acceptEndAttributes());
    // library cannot end yet, as oneOrMore needs at least one book.
    assertFalse(walker.acceptEndTag("urn:lib", "library", "library"));
    assertTrue(walker.acceptElement("urn:lib", "book", "book"));
    // title is refused straight after book's start, while book's required id attribute has not yet
    // been given.
    assertFalse(walker.acceptElement("urn:lib", "title", "title"));
  }
}
