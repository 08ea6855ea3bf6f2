/*
 * Checks that an XML Schema preparsed by Xerces can become a pattern walker, and that documents
 * generated from that walker pass two checks: Xerces validation against the schema, and validation
 * against the RELAX NG dumped from the walker's pattern. Each test writes its schema to a
 * temporary file through preparse, which records the file's URL in schemaUrl. The test then builds
 * a walker from the preparser's grammar pool and generates a sample rooted at a chosen element.
 * The cases cover the shared sample schema, wildcards, a substitution group spread over two
 * imported schemas in either grammar order, and a large maxOccurs.
 */
package com.thaiopensource.relaxng.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXParseException;

public class SchemaJobTest {
  /**
   * Gives each test a fresh directory that is removed afterwards; every schema file written by
   * preparse, and b.xsd, lives there.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static final String NS = "urn:test:shop";

  /**
   * Exercises many constructs in one schema: references, fixed and unbounded occurrences, an
   * xs:all group, simple content with required attributes, list and union types, QName
   * enumerations, a nillable element, wildcards, default and fixed attributes, and substitution
   * groups with an abstract head. Tests patch it with String.replace on "##other" and
   * "maxOccurs='3'", which each occur once, so adding another occurrence would change both.
   */
  private static final String SCHEMA =
    "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:s='urn:test:shop'\n"
    + "  targetNamespace='urn:test:shop' elementFormDefault='qualified'>\n"
    + " <xs:element name='shop'>\n"
    + "  <xs:complexType>\n"
    + "   <xs:sequence>\n"
    + "    <xs:element ref='s:owner'/>\n"
    + "    <xs:element name='category' type='s:category' maxOccurs='unbounded'/>\n"
    + "    <xs:element ref='s:product' minOccurs='0' maxOccurs='3'/>\n"
    + "    <xs:element name='opening' type='s:hours' minOccurs='2' maxOccurs='2'/>\n"
    + "    <xs:element name='about' type='s:about'/>\n"
    + "    <xs:element name='contact'>\n"
    + "     <xs:complexType>\n"
    + "      <xs:all>\n"
    + "       <xs:element name='phone' type='s:phone'/>\n"
    + "       <xs:element name='mail' type='xs:anyURI' minOccurs='0'/>\n"
    + "      </xs:all>\n"
    + "     </xs:complexType>\n"
    + "    </xs:element>\n"
    + "    <xs:element name='measure'>\n"
    + "     <xs:complexType><xs:simpleContent><xs:extension base='s:size'>\n"
    + "      <xs:attribute name='codes' type='s:codes' use='required'/><xs:attribute name='size' type='s:size' use='required'/>\n"
    + "     </xs:extension></xs:simpleContent></xs:complexType>\n"
    + "    </xs:element>\n"
    + "    <xs:element name='codes' type='s:codes'/>\n"
    + "    <xs:element name='tags' type='s:tags'/>\n"
    + "    <xs:element name='size' type='s:size'/>\n"
    + "    <xs:element name='code' type='s:code'/>\n"
    + "    <xs:element name='note' type='xs:string' nillable='true'/>\n"
    + "    <xs:element name='extra'>\n"
    + "     <xs:complexType>\n"
    + "      <xs:sequence><xs:any namespace='##other' processContents='lax' minOccurs='0'/></xs:sequence>\n"
    + "      <xs:anyAttribute namespace='##any' processContents='skip'/>\n"
    + "     </xs:complexType>\n"
    + "    </xs:element>\n"
    + "   </xs:sequence>\n"
    + "   <xs:attribute name='open' type='xs:boolean' default='true'/>\n"
    + "   <xs:attribute name='version' type='xs:string' fixed='1'/>\n"
    + "  </xs:complexType>\n"
    + " </xs:element>\n"
    + " <xs:element name='owner' type='xs:string'/>\n"
    + " <xs:element name='product' type='s:product'/>\n"
    + " <xs:element name='book' substitutionGroup='s:product' type='s:product'/>\n"
    + " <xs:element name='item' type='s:product' abstract='true'/>\n"
    + " <xs:element name='gift' substitutionGroup='s:item' type='s:product'/>\n"
    + " <xs:complexType name='product'>\n"
    + "  <xs:simpleContent>\n"
    + "   <xs:extension base='s:price'><xs:attribute name='currency' type='s:currency' use='required'/></xs:extension>\n"
    + "  </xs:simpleContent>\n"
    + " </xs:complexType>\n"
    + " <xs:complexType name='category'>\n"
    + "  <xs:sequence>\n"
    + "   <xs:element name='label' type='xs:token'/>\n"
    + "   <xs:element name='sub' type='s:category' minOccurs='0'/>\n"
    + "  </xs:sequence>\n"
    + " </xs:complexType>\n"
    + " <xs:complexType name='about' mixed='true'>\n"
    + "  <xs:choice minOccurs='0' maxOccurs='unbounded'><xs:element name='b' type='xs:string'/><xs:element name='i' type='xs:string'/></xs:choice>\n"
    + " </xs:complexType>\n"
    + " <xs:simpleType name='price'><xs:restriction base='xs:decimal'><xs:minInclusive value='0'/><xs:maxExclusive value='1000'/></xs:restriction></xs:simpleType>\n"
    + " <xs:simpleType name='phone'><xs:restriction base='xs:string'><xs:minLength value='1'/><xs:maxLength value='20'/></xs:restriction></xs:simpleType>\n"
    + " <xs:simpleType name='currency'><xs:restriction base='xs:token'><xs:enumeration value='EUR'/><xs:enumeration value='USD'/></xs:restriction></xs:simpleType>\n"
    + " <xs:simpleType name='code'><xs:restriction base='xs:QName'><xs:enumeration value='s:retail'/><xs:enumeration value='s:online'/></xs:restriction></xs:simpleType>\n"
    + " <xs:simpleType name='hours'><xs:restriction base='xs:time'/></xs:simpleType>\n"
    + " <xs:simpleType name='tags'><xs:list itemType='xs:NMTOKEN'/></xs:simpleType>\n"
    + " <xs:simpleType name='codes'><xs:list itemType='xs:int'/></xs:simpleType>\n"
    + " <xs:simpleType name='size'><xs:union memberTypes='xs:integer s:currency'/></xs:simpleType>\n"
    + "</xs:schema>\n";

  /**
   * Overwritten by every preparse call with the file URI of the schema just written, so a test
   * that preparses twice sees only the latest.
   */
  private String schemaUrl;

  private XMLGrammarPreparser preparse(String schema) throws Exception {
    // Uses a fresh, empty grammar pool for each call.
    return preparse(schema, new XMLGrammarPoolImpl());
  }

  /**
   * Writes the schema as UTF-8 to a new file in the temporary folder, then preparses it into
   * grammarPool, where walker later finds the grammars. Relative schemaLocation imports resolve
   * against schemaUrl, so a sibling file in the same folder is found.
   */
  private XMLGrammarPreparser preparse(String schema, XMLGrammarPoolImpl grammarPool) throws Exception {
    File file = folder.newFile();
    Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
    w.write(schema);
    w.close();
    schemaUrl = file.toURI().toString();
    XMLGrammarPreparser preparser = new XMLGrammarPreparser(new SymbolTable());
    // The XML Schema preparser must be registered before preparseGrammar; a null loader asks
    // Xerces for its default schema loader.
    preparser.registerPreparser(XMLGrammarDescription.XML_SCHEMA, null);
    preparser.setGrammarPool(grammarPool);
    preparser.preparseGrammar(XMLGrammarDescription.XML_SCHEMA, new XMLInputSource(null, schemaUrl, null));
    return preparser;
  }

  /**
   * Builds the walker from every grammar in the preparser's pool and reports warnings and errors
   * into the given Errors.
   */
  private static PatternWalker walker(XMLGrammarPreparser preparser, JobSupport.Errors errors) throws Exception {
    return SchemaWalkerFactory.makeSchemaWalker(new SymbolTable(), preparser.getGrammarPool(), null, errors, null);
  }

  @Test
  public void sampleFromSchemaIsValidAgainstTheSchemaAndItsRelaxNG() throws Exception {
    JobSupport.Errors errors = new JobSupport.Errors();
    PatternWalker walker = walker(preparse(SCHEMA), errors);
    String rng = JobSupport.dump(walker.getPattern());
    // Generates a sample rooted at shop in the test namespace; the assertions below expect an ns
    // prefix bound to NS.
    String doc = JobSupport.generate(new XMLGenerator(), walker, NS, "shop", JobSupport.options(true, 2));
    assertTrue(doc, doc.startsWith("<ns:shop xmlns:ns=\"urn:test:shop\""));
    // The phone type's maxLength facet of 20 must survive into the dumped RELAX NG as a data
    // parameter.
    assertTrue(rng, rng.indexOf("<param name=\"maxLength\">20</param>") > 0);
    // An empty message string means no errors; the third argument pairs the namespace with the
    // location of the schema file.
    assertEquals("", JobSupport.xercesValidate(doc, null, NS + " " + schemaUrl).messages());
    assertEquals(rng, "", JobSupport.validate(JobSupport.readRng(rng), doc).messages());
    // The union-typed and int-list values of measure and codes are expected to come out as the
    // value 1.
    assertTrue(doc, doc.indexOf("<ns:measure codes=\"1\" size=\"1\">1</ns:measure>") > 0);
    assertTrue(doc, doc.indexOf("<ns:codes>1</ns:codes>") > 0);
    assertEquals(0, errors.warnings.size());
    // a member of an abstract head is a root of its own
    String gift = JobSupport.generate(new XMLGenerator(), walker, NS, "gift", JobSupport.options(true, 2));
    assertEquals("", JobSupport.xercesValidate(gift, null, NS + " " + schemaUrl).messages());
    assertEquals(rng, "", JobSupport.validate(JobSupport.readRng(rng), gift).messages());
  }

  @Test
  public void bothFactoryCallsGiveTheSameSample() throws Exception {
    XMLGrammarPreparser preparser = preparse(SCHEMA);
    // Takes the first grammar of the initial set, which for this schema of a single target
    // namespace is the schema itself.
    SchemaGrammar grammar = (SchemaGrammar)preparser.getGrammarPool()
      .retrieveInitialGrammarSet(XMLGrammarDescription.XML_SCHEMA)[0];
    PatternWalker walker = SchemaWalkerFactory.schemaToWalker(grammar, new PatternPool());
    assertTrue(walker.isXMLSchema());
    // Building from the whole pool and building from that one grammar with a new PatternPool must
    // give identical sample text.
    assertEquals(JobSupport.generate(new XMLGenerator(), walker(preparser, new JobSupport.Errors()), NS, "shop",
                                     JobSupport.options(true, 2)),
                 JobSupport.generate(new XMLGenerator(), walker, NS, "shop", JobSupport.options(true, 2)));
  }

  @Test
  public void aWildcardAllowsTheNamespacesOfTheWildcard() throws Exception {
    PatternWalker walker = walker(preparse(SCHEMA), new JobSupport.Errors());
    PatternSchema rng = JobSupport.readRng(JobSupport.dump(walker.getPattern()));
    // The replacements below only apply if this sample contains an empty "<ns:extra/>"; the check
    // on urn:o confirms that one did.
    String doc = JobSupport.generate(new XMLGenerator(), walker, NS, "shop", JobSupport.options(false, 1));
    // Puts a foreign-namespace child and two attributes on extra, which the ##other element
    // wildcard and the ##any attribute wildcard should accept.
    String other = doc.replace("<ns:extra/>", "<ns:extra xmlns:o='urn:o' o:a='1' b='2'><o:x/></ns:extra>");
    assertTrue(other, other.indexOf("urn:o") > 0);
    assertEquals("", JobSupport.validate(rng, other).messages());
    String same = doc.replace("<ns:extra/>", "<ns:extra><ns:x/></ns:extra>");
    // A child in the schema's own namespace is outside ##other, so exactly one error is expected.
    assertEquals(1, JobSupport.validate(rng, same).errors.size());
    // Widening the element wildcard to ##any must make the same document valid.
    walker = walker(preparse(SCHEMA.replace("##other", "##any")), new JobSupport.Errors());
    rng = JobSupport.readRng(JobSupport.dump(walker.getPattern()));
    assertEquals("", JobSupport.validate(rng, same).messages());
  }

  @Test
  public void aHeadAndItsMemberMayComeInEitherOrder() throws Exception {
    // b.xsd declares part and box, where box holds up to two part elements. The second schema
    // imports it and puts bolt into part's substitution group.
    File b = new File(folder.getRoot(), "b.xsd");
    Writer w = new OutputStreamWriter(new FileOutputStream(b), "UTF-8");
    w.write("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:b='urn:b' targetNamespace='urn:b'>"
            + "<xs:element name='part' type='xs:string'/><xs:element name='box'><xs:complexType><xs:sequence>"
            + "<xs:element ref='b:part' maxOccurs='2'/></xs:sequence></xs:complexType></xs:element></xs:schema>");
    w.close();
    String a = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:b='urn:b' targetNamespace='urn:a'>"
      + "<xs:import namespace='urn:b' schemaLocation='b.xsd'/><xs:element name='bolt' substitutionGroup='b:part'/></xs:schema>";
    for (int order = 0; order < 2; order++) {
      final boolean memberFirst = order == 0;
      // Subclasses the pool so the two grammars come back in a forced order. With order 0, the
      // urn:a grammar holding the member is first. With order 1, the urn:b grammar holding the
      // head is first.
      PatternWalker walker = walker(preparse(a, new XMLGrammarPoolImpl() {
        public Grammar[] retrieveInitialGrammarSet(String type) {
          Grammar[] grammars = super.retrieveInitialGrammarSet(type);
          // Reverses exactly when the first grammar's namespace disagrees with the wanted order.
          // For example, with memberFirst true and urn:b first, true != false reverses.
          // Arrays.asList views the array, so the reversal changes the returned array in place.
          if (grammars.length == 2 && memberFirst != "urn:a".equals(((SchemaGrammar)grammars[0]).getTargetNamespace()))
            Collections.reverse(Arrays.asList(grammars));
          return grammars;
        }
      }), new JobSupport.Errors());
      String doc = JobSupport.generate(new XMLGenerator(), walker, "urn:b", "box", JobSupport.options(true, 2));
      // With maxOccurs 2, the box is expected to hold both the head part and its member bolt; bolt
      // is matched by local name only, since its prefix is not fixed.
      assertTrue(doc, doc.indexOf("<ns:part>") > 0 && doc.indexOf(":bolt ") > 0);
      // Both namespace and location pairs are given so Xerces can load the two schemas.
      assertEquals(doc, "", JobSupport.xercesValidate(doc, null, "urn:a " + schemaUrl + " urn:b " + b.toURI()).messages());
    }
  }

  @Test
  public void aMaxOccursOver100IsCutWithAWarning() throws Exception {
    // Raises the product reference's maxOccurs from 3 to 101.
    String schema = SCHEMA.replace("maxOccurs='3'", "maxOccurs='101'");
    JobSupport.Errors errors = new JobSupport.Errors();
    walker(preparse(schema), errors);
    // The first build only records one warning.
    assertEquals(1, errors.warnings.size());
    // With rethrow set, the same input must instead throw a SAXParseException whose message names
    // the value 101.
    errors.rethrow = true;
    try {
      walker(preparse(schema), errors);
      fail();
    }
    catch (SAXParseException e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf("101") > 0);
    }
  }
}
