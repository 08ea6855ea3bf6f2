/*
 * Helpers used by all the job tests: Errors records SAX problems, options builds a
 * GenerateXMLResult, generate and dump render to strings, and readRng, validate and xercesValidate
 * read schemas and check documents. readRng and validate pass their ErrorHandler through
 * properties, which also sets a SAX2 reader creator. Parsers come from namespaceAware, which names
 * the Xerces factory class outright.
 */
package com.thaiopensource.relaxng.impl;

import com.objfac.walker.IWalker;
import com.objfac.walker.gen.GenerateXMLResult;
import com.thaiopensource.util.PropertyMap;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.Validator;
import com.thaiopensource.validate.rng.SAXSchemaReader;
import com.thaiopensource.xml.sax.Sax2XMLReaderCreator;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/** What the job tests share: an error collector, the generator's call, and the checks. */
class JobSupport {
  /**
   * Holds SAXParseExceptions in the order reported; warnings are kept apart from errors.
   */
  static class Errors implements ErrorHandler {
    final List warnings = new ArrayList();
    final List errors = new ArrayList();
    /** A handler that throws what it is handed. */
    boolean rethrow;

    public void warning(SAXParseException e) throws SAXParseException {
      if (rethrow)
        throw e;
      warnings.add(e);
    }

    public void error(SAXParseException e) throws SAXParseException {
      if (rethrow)
        throw e;
      errors.add(e);
    }

    /**
     * Fatal errors are recorded even when rethrow is set; this method never throws.
     */
    public void fatalError(SAXParseException e) {
      errors.add(e);
    }

    /**
     * Joins only the errors, one message per line, so an empty string means no errors; warnings
     * are left out.
     */
    String messages() {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < errors.size(); i++)
        buffer.append(((SAXParseException)errors.get(i)).getMessage()).append('\n');
      return buffer.toString();
    }
  }

  /**
   * One flag turns on both optional attributes and optional elements.
   */
  static GenerateXMLResult options(boolean optional, int repeatCount) {
    GenerateXMLResult result = new GenerateXMLResult();
    result.optionalAttributes = optional;
    result.optionalElements = optional;
    result.repeatCount = repeatCount;
    return result;
  }

  static String generate(XMLGenerator generator, IWalker walker, String ns, String root,
                         GenerateXMLResult options) {
    StringWriter out = new StringWriter();
    // Fixed layout for every caller: two-space indent without tabs, 80 columns, at most 1000
    // elements, and no root attributes.
    generator.generate(ns, root, null, options, walker, new PrintWriter(out), true, 2, false, 80, 1000);
    return out.toString();
  }

  static String dump(Pattern p) {
    StringWriter out = new StringWriter();
    PatternPrettyPrinter.dump(new PrintWriter(out), p);
    return out.toString();
  }

  static PatternSchema readRng(String rng) throws Exception {
    // The Errors collector made here is not returned, so a faulty schema shows only through what
    // createSchema throws.
    return (PatternSchema)SAXSchemaReader.getInstance()
      .createSchema(new InputSource(new StringReader(rng)), properties(new Errors()));
  }

  static PropertyMap properties(ErrorHandler eh) {
    PropertyMapBuilder builder = new PropertyMapBuilder();
    ValidateProperty.ERROR_HANDLER.put(builder, eh);
    ValidateProperty.XML_READER_CREATOR.put(builder, new Sax2XMLReaderCreator());
    return builder.toPropertyMap();
  }

  /** The errors that the schema's validator reports for the document. */
  static Errors validate(PatternSchema schema, String doc) throws Exception {
    Errors errors = new Errors();
    // The validator and the parser report to the same collector, so both kinds of problem end up
    // in one list.
    Validator validator = schema.createValidator(properties(errors));
    XMLReader reader = namespaceAware().newSAXParser().getXMLReader();
    reader.setContentHandler(validator.getContentHandler());
    reader.setErrorHandler(errors);
    reader.parse(new InputSource(new StringReader(doc)));
    return errors;
  }

  /** The errors of a validating Xerces parse: DTD validation, or XML Schema with schemaUrl. */
  static Errors xercesValidate(String doc, String systemId, String schemaUrl) throws Exception {
    Errors errors = new Errors();
    SAXParserFactory factory = namespaceAware();
    factory.setValidating(true);
    if (schemaUrl != null)
      factory.setFeature("http://apache.org/xml/features/validation/schema", true);
    XMLReader reader = factory.newSAXParser().getXMLReader();
    if (schemaUrl != null)
      reader.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation", schemaUrl);
    reader.setErrorHandler(errors);
    InputSource source = new InputSource(new StringReader(doc));
    // The system id lets a relative system id in the DOCTYPE resolve against the document's
    // location.
    source.setSystemId(systemId);
    reader.parse(source);
    return errors;
  }

  private static SAXParserFactory namespaceAware() {
    // Naming the implementation class picks Xerces over any other installed factory; a null class
    // loader means the context class loader.
    SAXParserFactory factory = SAXParserFactory.newInstance("org.apache.xerces.jaxp.SAXParserFactoryImpl", null);
    factory.setNamespaceAware(true);
    return factory;
  }
}
