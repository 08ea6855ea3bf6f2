/*
 * Builds a pattern walker from the schema file named by the first argument and prints a sample
 * document for the root element named by the second to standard output. The file extension picks
 * the reader: a DTD goes through DTDWalkerFactory, an XML Schema through a Xerces grammar
 * preparser and SchemaWalkerFactory, and any other file is read as RELAX NG. The readers share the
 * ERRORS handler, so problems in any of them are reported in one format. With --rng, the walker's
 * start pattern is printed before the sample.
 */
import com.objfac.util.Misc;
import com.objfac.walker.gen.GenerateXMLResult;
import com.thaiopensource.relaxng.impl.DTDWalkerFactory;
import com.thaiopensource.relaxng.impl.PatternPool;
import com.thaiopensource.relaxng.impl.PatternPrettyPrinter;
import com.thaiopensource.relaxng.impl.PatternSchema;
import com.thaiopensource.relaxng.impl.PatternWalker;
import com.thaiopensource.relaxng.impl.SchemaWalkerFactory;
import com.thaiopensource.relaxng.impl.XMLGenerator;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.rng.SAXSchemaReader;
import com.thaiopensource.xml.sax.Sax2XMLReaderCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Writes a sample document for a root element of a DTD, an XML Schema or a RELAX NG schema, and
 * with --rng the schema's patterns as RELAX NG.
 * Usage: java GenerateSample schema.dtd|schema.xsd|schema.rng rootElement [--rng]
 */
public class GenerateSample {
  public static void main(String[] args) throws Exception {
    // With fewer than two arguments the program prints its usage and exits with status 2.
    if (args.length < 2) {
      System.err.println("usage: GenerateSample schema.dtd|schema.xsd|schema.rng rootElement [--rng]");
      System.exit(2);
    }
    File file = new File(args[0]);
    // The file URI serves as the system id, and so as the base for relative references, in each of
    // the three readers.
    String url = file.toURI().toString();
    // Stays empty unless an XML Schema declares the root globally and has a target namespace.
    String namespace = "";
    PatternWalker walker;
    // The extension test is case-sensitive, so "schema.DTD" falls through to the RELAX NG branch.
    if (args[0].endsWith(".dtd")) {
      // The file is taken as the internal subset of a document beside it.
      EntityResolver resolver = new EntityResolver() {
        // Each external entity is opened as a URL and decoded as UTF-8.
        public InputSource resolveEntity(String publicId, String systemId) throws java.io.IOException {
          InputSource source = new InputSource(systemId);
          source.setCharacterStream(new InputStreamReader(new URL(systemId).openStream(), "UTF-8"));
          return source;
        }
      };
      // The whole DTD file is passed in as characters, and the result is cast to PatternWalker,
      // which throws ClassCastException if the factory returns another kind of walker.
      walker = (PatternWalker)DTDWalkerFactory.makeDtdWalker(read(file), url, null, null, null,
                                                             resolver, ERRORS);
    }
    else if (args[0].endsWith(".xsd")) {
      SymbolTable symbols = new SymbolTable();
      XMLGrammarPreparser preparser = new XMLGrammarPreparser(symbols);
      preparser.registerPreparser(XMLGrammarDescription.XML_SCHEMA, null);
      // The pool is set before preparsing, so the preparser stores the grammar in it, and that
      // same pool and symbol table are then passed to the walker factory.
      preparser.setGrammarPool(new XMLGrammarPoolImpl());
      SchemaGrammar grammar = (SchemaGrammar)preparser.preparseGrammar(XMLGrammarDescription.XML_SCHEMA,
                                                                       new XMLInputSource(null, url, null));
      // The root is looked up as a global declaration by local name. A root that is only declared
      // locally keeps the empty namespace, even when the schema has a target namespace.
      if (grammar.getGlobalElementDecl(args[1]) != null && grammar.getTargetNamespace() != null)
        namespace = grammar.getTargetNamespace();
      walker = SchemaWalkerFactory.makeSchemaWalker(symbols, preparser.getGrammarPool(), null, ERRORS, null);
    }
    else {
      PropertyMapBuilder properties = new PropertyMapBuilder();
      // Both properties must be in the map before createSchema builds the schema.
      ValidateProperty.ERROR_HANDLER.put(properties, ERRORS);
      ValidateProperty.XML_READER_CREATOR.put(properties, new Sax2XMLReaderCreator());
      PatternSchema schema = (PatternSchema)SAXSchemaReader.getInstance()
        .createSchema(new InputSource(url), properties.toPropertyMap());
      // The null third argument is a DTD walker, which this constructor does not consult.
      walker = new PatternWalker(new PatternPool(), schema.start, null);
    }
    PrintWriter out = new PrintWriter(System.out);
    if (args.length > 2 && args[2].equals("--rng")) {
      // No element has been accepted yet, so getPattern returns the start pattern.
      PatternPrettyPrinter.dump(out, walker.getPattern());
      out.println();
    }
    GenerateXMLResult options = new GenerateXMLResult();
    // Optional attributes and elements are included, and each repeated item gets two copies.
    // Random choices stay off, and the prefix stays null.
    options.optionalAttributes = true;
    options.optionalElements = true;
    options.repeatCount = 2;
    new XMLGenerator().generate(namespace, args[1], null, options, walker, out, true, 2, false, 80, 1000);
    // The writer wraps System.out without automatic flushing, so nothing appears until this flush.
    out.flush();
  }

  /**
   * Decodes the file as UTF-8. Misc.readContents closes the reader when it finishes or fails.
   */
  private static char[] read(File file) throws java.io.IOException {
    StringBuffer buffer = new StringBuffer();
    Misc.readContents(new InputStreamReader(new FileInputStream(file), "UTF-8"), buffer);
    return buffer.toString().toCharArray();
  }

  /**
   * Warnings and errors are printed and processing goes on. A fatal error is rethrown and ends
   * main with that exception.
   */
  private static final ErrorHandler ERRORS = new ErrorHandler() {
    public void warning(SAXParseException e) {
      report("warning", e);
    }
    public void error(SAXParseException e) {
      report("error", e);
    }
    public void fatalError(SAXParseException e) throws SAXParseException {
      throw e;
    }
  };

  private static void report(String kind, SAXParseException e) {
    System.err.println(kind + ": " + e.getSystemId() + ":" + e.getLineNumber() + ":"
                       + e.getColumnNumber() + ": " + e.getMessage());
  }
}
