package com.thaiopensource.relaxng.impl;

import com.objfac.walker.DocumentContext;
import com.objfac.walker.DummyContext;
import com.objfac.walker.IWalker;
import com.objfac.xml.schema.SchemaConstants;
import com.thaiopensource.xml.util.Name;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.relaxng.datatype.Datatype;

/**
 * Walks a document against a pattern, moving a current pattern with the derivatives that Jing's
 * validator takes for the same events. Each accept answers whether the step is allowed and leaves
 * the walker as it was when it is not.
 */
public class PatternWalker implements IWalker {
  private static final String XSD_DATATYPES = "http://www.w3.org/2001/XMLSchema-datatypes";
  private static final ElementFinder ELEMENT_FINDER = new ElementFinder();
  /**
   * Each walker has its own builder, and every memo it moves through comes from it.
   */
  private final ValidatorPatternBuilder builder = new ValidatorPatternBuilder(new PatternBuilder());
  private PatternMemo start;
  private PatternMemo memo;
  /** The elements entered and not yet left; a root element starts again from the start pattern. */
  private int depth;
  /** Text that was the whole content of an element already took its end tag. */
  private boolean endTaken;
  private boolean xmlSchema;

  public PatternWalker(PatternPool pool) {
    setStartPattern(pool.makeNotAllowed());
  }

  /**
   * The DTD walker of the document is not consulted.
   */
  public PatternWalker(PatternPool pool, Pattern start, IWalker dtdWalker) {
    setStartPattern(start);
  }

  public void setStartPattern(Pattern p) {
    // Clearing depth makes the next acceptElement start again from the start pattern.
    start = memo = builder.getPatternMemo(p);
    depth = 0;
    endTaken = false;
  }

  /**
   * The current pattern: after acceptElement, an after-pattern whose first operand is the
   * element's content.
   */
  public Pattern getPattern() {
    return memo.getPattern();
  }

  public void setXMLSchema(boolean xmlSchema) {
    this.xmlSchema = xmlSchema;
  }

  public boolean isXMLSchema() {
    return xmlSchema;
  }

  public boolean isDTD() {
    return false;
  }

  private boolean move(PatternMemo m) {
    // A refused step leaves memo as it was, which every accept method relies on.
    if (m.isNotAllowed())
      return false;
    memo = m;
    return true;
  }

  public boolean acceptElement(String namespaceUri, String localName, String qName) {
    // At depth 0 the walk starts from the start pattern, so a root element can be tried afresh
    // after an earlier root or a refusal.
    PatternMemo from = depth == 0 ? start : memo;
    if (!move(from.startTagOpenDeriv(new Name(namespaceUri, localName))))
      return false;
    depth++;
    endTaken = false;
    return true;
  }

  public boolean acceptAttribute(String namespaceUri, String localName, String qName,
                                 String value, DocumentContext context) {
    PatternMemo m = memo.startAttributeDeriv(new Name(namespaceUri, localName));
    // The name is checked before the value is derived. When the value is refused, memo is
    // unchanged.
    return !m.isNotAllowed() && move(m.dataDeriv(value, context));
  }

  public boolean acceptAttributeSkipValue(String namespaceUri, String localName, String qName) {
    PatternMemo m = memo.startAttributeDeriv(new Name(namespaceUri, localName));
    // The attribute counts as present with any value.
    return !m.isNotAllowed() && move(m.recoverAfter());
  }

  public boolean acceptEndAttributes() {
    return move(memo.endAttributes());
  }

  public void skipAttributes() {
    // This never fails, and required attributes that were not given are passed over.
    memo = memo.ignoreMissingAttributes();
  }

  /**
   * The text of an element whose content allows only text. Like Jing's validator, the text
   * derivative of such content takes the end tag too.
   */
  public boolean acceptTextValue(String value, DocumentContext context) {
    PatternMemo m = memo.textOnly();
    if (m.isNotAllowed() || !move(m.dataDeriv(value, context)))
      return false;
    // Without this flag, acceptEndTag would derive the end tag a second time from a pattern that
    // has already taken it.
    endTaken = true;
    return true;
  }

  public boolean acceptEndTag(String namespaceUri, String localName, String qName) {
    // When the text already took the end tag, only depth and the flag change.
    if (!endTaken && !move(memo.endTagDeriv()))
      return false;
    endTaken = false;
    depth--;
    return true;
  }

  public void skipContents() {
    // This never fails. recoverAfter drops whatever the content still required.
    if (!endTaken)
      memo = memo.recoverAfter();
    endTaken = false;
    depth--;
  }

  /** True when the current element's content allows text and no element. */
  public boolean isTextOnly() {
    Pattern content = getContent(memo.getPattern());
    int ct = content.getContentType();
    // Text-only content is data content, or mixed content in which no element is allowed.
    return ct == Pattern.DATA_CONTENT_TYPE
      || (ct == Pattern.MIXED_CONTENT_TYPE && !((Boolean)content.apply(ELEMENT_FINDER)).booleanValue());
  }

  /** The values that the current element's text may take, when it is a choice of values. */
  public String[] getTextValues() {
    return collect(getContent(memo.getPattern()), new ValueCollector());
  }

  /** The datatype of the current element's text as {datatypeLibrary, typeName}. */
  public String[] getElementTypes() {
    return typeOf(collect(getContent(memo.getPattern()), new DatatypeCollector()));
  }

  public String[] getAttributeValues(String namespaceUri, String localName, String qName) {
    return collect(attributeValue(namespaceUri, localName), new ValueCollector());
  }

  public String[] getAttributeTypes(String namespaceUri, String localName, String qName) {
    return typeOf(collect(attributeValue(namespaceUri, localName), new DatatypeCollector()));
  }

  private Pattern attributeValue(String namespaceUri, String localName) {
    // The derivative is taken without moving memo. Collector reaches the value pattern through
    // caseAfter.
    return memo.startAttributeDeriv(new Name(namespaceUri, localName)).getPattern();
  }

  private static Pattern getContent(Pattern p) {
    // After acceptElement, the content is the first operand of the after-pattern. Any other
    // pattern is taken whole.
    return p instanceof AfterPattern ? ((AfterPattern)p).getOperand1() : p;
  }

  private static String[] collect(Pattern p, Collector collector) {
    p.apply(collector);
    // Values come in the order visited, with the left side of a choice first.
    return (String[])collector.found.toArray(new String[collector.found.size()]);
  }

  /** Text with no datatype is a string. */
  private static String[] typeOf(String[] datatypes) {
    // The empty library is RELAX NG's built-in one, whose string type accepts any text.
    return datatypes.length > 0 ? datatypes : new String[] { "", "string" };
  }

  /**
   * Only choices, after-patterns, lists and oneOrMore are walked into. Groups, interleaves and
   * elements fall to caseOther, so values inside them are not collected.
   */
  private static abstract class Collector extends BooleanFunction {
    final List found = new ArrayList();

    /**
     * Both sides are visited, unlike either, so that every alternative is collected.
     */
    public Object caseChoice(ChoicePattern p) {
      p.getOperand1().apply(this);
      return p.getOperand2().apply(this);
    }

    public Object caseAfter(AfterPattern p) {
      return p.getOperand1().apply(this);
    }

    public Object caseList(ListPattern p) {
      return p.getOperand().apply(this);
    }

    public Object caseOneOrMore(OneOrMorePattern p) {
      return p.getOperand().apply(this);
    }
  }

  private static class ValueCollector extends Collector {
    public Object caseValue(ValuePattern p) {
      found.add(p.getValue().toString());
      return Boolean.TRUE;
    }
  }

  private static class DatatypeCollector extends Collector {
    private final DummyContext context = new DummyContext();

    public Object caseData(DataPattern p) {
      // found holds at most one library and type pair. A later datatype counts only while nothing
      // has been found.
      if (found.isEmpty())
        addType(p.getDatatype());
      return Boolean.TRUE;
    }

    public Object caseDataExcept(DataExceptPattern p) {
      // The except part is ignored, and the base datatype decides.
      return caseData(p);
    }

    /**
     * A DatatypeWrapper names its own type. Another datatype gets the ID types by its ID type, else
     * the first built-in XML Schema type whose sample value it accepts.
     */
    private void addType(Datatype dt) {
      if (dt instanceof DatatypeWrapper) {
        found.add(((DatatypeWrapper)dt).getLibraryName());
        found.add(((DatatypeWrapper)dt).getDatatypeName());
        return;
      }
      String type = null;
      switch (dt.getIdType()) {
      case Datatype.ID_TYPE_ID:
        type = "ID";
        break;
      case Datatype.ID_TYPE_IDREF:
        type = "IDREF";
        break;
      case Datatype.ID_TYPE_IDREFS:
        type = "IDREFS";
        break;
      default:
        // The search stops at the first match, so the order of TYPE_VALUES decides which type is
        // named.
        for (Iterator iter = SchemaConstants.TYPE_VALUES.keySet().iterator(); iter.hasNext() && type == null;) {
          String name = (String)iter.next();
          // Samples are checked in a context that declares no entity or notation and binds only
          // the xml prefix.
          if (dt.isValid((String)SchemaConstants.TYPE_VALUES.get(name), context))
            type = name;
        }
      }
      // When nothing matches, found stays empty and typeOf falls back to string.
      if (type != null) {
        found.add(XSD_DATATYPES);
        found.add(type);
      }
    }
  }

  /** True when a pattern allows an element. */
  static class ElementFinder extends BooleanFunction {
    /**
     * Groups and interleaves allow an element when either side does, and choices do so through
     * BooleanFunction. Lists and data answer false.
     */
    public Object caseElement(ElementPattern p) {
      return Boolean.TRUE;
    }

    public Object caseGroup(GroupPattern p) {
      return either(p);
    }

    public Object caseInterleave(InterleavePattern p) {
      return either(p);
    }

    public Object caseOneOrMore(OneOrMorePattern p) {
      return p.getOperand().apply(this);
    }
  }
}
