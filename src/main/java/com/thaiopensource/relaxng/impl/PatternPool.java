/*
 * Builds and combines RELAX NG pattern and name-class objects, simplifying trivial combinations
 * (such as empty or notAllowed operands) before handing each new pattern to the interner and
 * returning whatever it gives back. Callers set the current source position with setLocatorIds and
 * setLocatorLoc before creating element and attribute patterns, which store a snapshot of it.
 * Datatypes come from DatatypeMakerImpl, which picks a schema or builtin library by namespace;
 * each datatype used for data or value patterns is checked for ID types. Value creation resolves
 * prefixes through one static context shared by all pools.
 */
package com.thaiopensource.relaxng.impl;

import com.thaiopensource.datatype.xsd.DatatypeLibraryImpl;
import com.thaiopensource.relaxng.parse.Location;
import com.thaiopensource.xml.util.Name;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.xerces.impl.xs.SchemaSymbols;
import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.DatatypeBuilder;
import org.relaxng.datatype.DatatypeException;
import org.relaxng.datatype.ValidationContext;
import org.xml.sax.Locator;

public class PatternPool {
  /**
   * Keeps prefix/URI bindings as alternating entries in one list, starting with the fixed xml
   * binding.
   */
  static private class DummyValidationContext implements ValidationContext {
    ArrayList nsmap = new ArrayList(2);
    public DummyValidationContext() {
      nsmap.add("xml");
      nsmap.add("http://www.w3.org/XML/1998/namespace");
    }
    public synchronized String resolveNamespacePrefix(String prefix) {
      // Scans pairs from the front, so the earliest binding of a prefix wins; an unbound prefix
      // yields null.
      for (int i = 0, len = nsmap.size(); i < len; i += 2)
	if (prefix.equals(nsmap.get(i)))
	  return (String)nsmap.get(i + 1);
      return null;
    }
    public void pushPrefix(String prefix, String uri) {
      nsmap.add(prefix);
      nsmap.add(uri);
    }
    public void popPrefix() {
      // The guard keeps the initial xml pair, so popping never empties the list.
      if (nsmap.size() > 2) {
	nsmap.remove(nsmap.size() - 1);
	nsmap.remove(nsmap.size() - 1);
      }
    }
    public String getBaseUri() {
      return null;
    }
    public boolean isUnparsedEntity(String s) {
      return false;
    }
    public boolean isNotation(String s) {
      return false;
    }
  }

  private static DatatypeLibraryImpl schemaDatatypeLibrary;
  private static BuiltinDatatypeLibrary builtinDatatypeLibrary;
  /**
   * One static instance is shared by every pool. makeQNameValue pushes onto it and pops from it
   * around each value it creates, holding its lock, which resolveNamespacePrefix also takes.
   */
  private static DummyValidationContext dummyValidationContext = new DummyValidationContext();
  private PoolLocator loc = new PoolLocator();
  private final EmptyPattern empty;
  protected final NotAllowedPattern notAllowed;
  protected final PatternInterner interner;
  private boolean idTypes;

  /**
   * The token and string datatypes are built once here from the builtin library (empty namespace)
   * and returned by makeTokenDatatype and makeStringDatatype.
   */
  public PatternPool() {
    empty = new EmptyPattern();
    notAllowed = new NotAllowedPattern();
    interner = new PatternInterner();
    try {
      tokenDatatype = new DatatypeMakerImpl("", "token").createDatatype();
      stringDatatype = new DatatypeMakerImpl("", "string").createDatatype();
    }
    catch (DatatypeException e) {
    }
  }

  public void setLocatorIds(String pubid, String sysid) {
    loc.pubid = pubid;
    loc.sysid = sysid;
  }

  public void setLocatorLoc(int lineno, int colno) {
    loc.lineno = lineno;
    loc.colno = colno;
  }
  public NameClass makeName(String ns, String localName) {
    return new SimpleNameClass(new Name(ns, localName));
  }
  public NameClass makeNsName(String ns, Location loc) {
    return new NsNameClass(ns);
  }
  public NameClass makeNsName(String ns) {
    return new NsNameClass(ns);
  }
  public NameClass makeOtherName(String ns) {
    return new OtherNameClass(ns);
  }
  public NameClass makeNsName(String ns, NameClass except) {
    return new NsNameExceptNameClass(ns, except);
  }
  public NameClass makeAnyName() {
    return new AnyNameClass();
  }
  public NameClass makeAnyName(NameClass except) {
    return new AnyNameExceptNameClass(except);
  }
  public NameClass makeChoiceNameClass(NameClass nc1, NameClass nc2) {
    return new ChoiceNameClass(nc1, nc2);
  }
  public Pattern makeElement(String ns, String localName, Pattern content) {
    // Stores a copy of the locator, so later setLocator calls do not move this pattern's recorded
    // position.
    ElementPattern p = new ElementPattern(makeName(ns, localName), content, loc.copy());
    return interner.intern(p);
  }
  public Pattern makeElement(NameClass nc, Pattern content) {
    ElementPattern p = new ElementPattern(nc, content, loc.copy());
    return interner.intern(p);
  }
  public RefPattern makeRef(String label) {
    return new RefPattern(label);
  }
  public PrettyRefPattern makePrettyRef(String label) {
    return new PrettyRefPattern(label);
  }

  public Pattern makeAttribute(String ns, String localName, Pattern content) {
    // A notAllowed content makes the whole attribute notAllowed, so the content itself is returned
    // instead of wrapping it.
    if (content.isNotAllowed())
      return content;
    AttributePattern p = new AttributePattern(makeName(ns, localName), content, loc.copy());
    return interner.intern(p);
  }
  public Pattern makeAttribute(NameClass nc, Pattern content) {
    if (content.isNotAllowed())
      return content;
    AttributePattern p = new AttributePattern(nc, content, loc.copy());
    return interner.intern(p);
  }
  public Pattern makeEmpty() {
    return empty;
  }
  public Pattern makeNotAllowed() {
    return notAllowed;
  }
  /**
   * Empty is the identity and notAllowed absorbs, checked in that order; for example, group(empty,
   * notAllowed) returns notAllowed through the first test.
   */
  public Pattern makeGroup(Pattern p1, Pattern p2) {
    if (p1 == empty)
      return p2;
    if (p2 == empty)
      return p1;
    if (p1.isNotAllowed() || p2.isNotAllowed())
      return notAllowed;
    GroupPattern p = new GroupPattern(p1, p2);
    return interner.intern(p);
  }
  public Pattern makeData(Datatype dt) {
    noteDatatype(dt);
    DataPattern p = new DataPattern(dt);
    return interner.intern(p);
  }
  public Pattern makeDataExcept(Datatype dt, Pattern except, Locator loc) {
    noteDatatype(dt);
    // Takes the caller's Locator parameter, not the pool's own position.
    DataExceptPattern p = new DataExceptPattern(dt, except, loc);
    return interner.intern(p);
  }

  public Pattern makeValue(Datatype dt, Object obj) {
    noteDatatype(dt);
    // String values are parsed by the datatype against the shared context; other objects are kept
    // as given.
    if (obj instanceof String) {
      obj = dt.createValue((String)obj, dummyValidationContext);
    }
    ValuePattern p = new ValuePattern(dt, obj);
    return interner.intern(p);
  }

  public Pattern makeQNameValue(Datatype dt, String str, String ns) {
    noteDatatype(dt);
    int i = str.indexOf(':');
    // For "a:b" the prefix is "a"; for "b" it is the empty string, so ns becomes the default
    // binding for an unprefixed name.
    String prefix = (i < 0 ? "" : str.substring(0, i));
    // Bind the prefix only while the value is being created, under the shared context's lock
    Object obj;
    synchronized (dummyValidationContext) {
      dummyValidationContext.pushPrefix(prefix, ns);
      try {
        obj = dt.createValue(str, dummyValidationContext);
      }
      finally {
        dummyValidationContext.popPrefix();
      }
    }
    ValuePattern p = new ValuePattern(dt, obj);
    return interner.intern(p);
  }

  static public interface DatatypeMaker extends DatatypeBuilder {
    void addParameter(String name, String value) throws DatatypeException;
    boolean haveParameters();

    Datatype createDatatype() throws DatatypeException;
  }

  /**
   * Collects parameters on a library builder and mirrors them in a wrapper that records the
   * namespace, local name and parameters of the final datatype.
   */
  private class DatatypeMakerImpl implements DatatypeMaker {
    private DatatypeWrapper wrapper;
    private DatatypeBuilder builder;
    private boolean haveParameters = false;
    public DatatypeMakerImpl(String ns, String localName) throws DatatypeException {
      // Three namespaces share the schema datatype library; the empty namespace uses the builtin
      // one, and any other namespace throws.
      if (SchemaSymbols.URI_SCHEMAFORSCHEMA.equals(ns)
	  || "http://www.w3.org/2001/XMLSchema-datatypes".equals(ns)
	  || "http://relaxng.org/ns/compatibility/datatypes/1.0".equals(ns)) {
	// Both libraries are static and created lazily, so creation is guarded by the class lock to
	// make every pool share one instance.
	synchronized (PatternPool.class) {
	  if (schemaDatatypeLibrary == null)
	    schemaDatatypeLibrary = new DatatypeLibraryImpl();
	}
	// The rewrite happens before the wrapper is built, so the wrapper records "string".
	if ("anySimpleType".equals(localName))
	  localName = "string";
	builder = schemaDatatypeLibrary.createDatatypeBuilder(localName);
      }
      else if ("".equals(ns)) {
	synchronized (PatternPool.class) {
	  if (builtinDatatypeLibrary == null)
	    builtinDatatypeLibrary = new BuiltinDatatypeLibrary();
	}
	builder = builtinDatatypeLibrary.createDatatypeBuilder(localName);
      }
      else
	throw new DatatypeException();
      wrapper = new DatatypeWrapper(ns, localName);
    }
    public void addParameter(String paramName, String paramValue) throws DatatypeException {
      builder.addParameter(paramName, paramValue, dummyValidationContext);
      wrapper.addParam(paramName, paramValue);
      haveParameters = true;
    }
    public Datatype createDatatype() throws DatatypeException {
      return wrapper.setDatatype(builder.createDatatype());
    }
    public void addParameter(String paramName, String paramValue, ValidationContext vc)
	 throws DatatypeException {
      builder.addParameter(paramName, paramValue, vc);
      wrapper.addParam(paramName, paramValue);
      haveParameters = true;
    }
    public boolean haveParameters() {
      return haveParameters;
    }
  }

  public DatatypeMaker makeDatatypeMaker(String ns, String localName) throws DatatypeException {
    return new DatatypeMakerImpl(ns, localName);
  }

  public Pattern makeText() {
    return text;
  }
  /**
   * Returns p unchanged when repeating it adds nothing: text, empty, notAllowed, or something
   * already one-or-more or in the zero-or-more shape.
   */
  public Pattern makeOneOrMore(Pattern p) {
    if (p == text)
      return p;
    if (p == empty)
      return p;
    if (p.isNotAllowed())
      return p;
    if (p instanceof OneOrMorePattern)
      return p;
    if (isZeroOrMore(p))
      return p;
    OneOrMorePattern tem = new OneOrMorePattern(p);
    return interner.intern(tem);
  }

  public Pattern makeZeroOrMore(Pattern p) {
    if (p == text)
      return p;
    if (p == empty)
      return p;
    if (p.isNotAllowed())
      return p;
    if (isZeroOrMore(p))
      return p;
    // Zero-or-more is expressed as choice(oneOrMore(p), empty), the shape isZeroOrMore recognises,
    // so a second call returns its input.
    if (p instanceof OneOrMorePattern)
      return makeChoice(p, makeEmpty());
    else
      return makeChoice(makeOneOrMore(p), makeEmpty());
  }

  /**
   * Matches only the exact choice(oneOrMore, empty) order that makeZeroOrMore builds.
   */
  private boolean isZeroOrMore(Pattern p) {
    return (p instanceof ChoicePattern
	    && ((ChoicePattern)p).p1 instanceof OneOrMorePattern
	    && ((ChoicePattern)p).p2 instanceof EmptyPattern);
  }

  private boolean isOneOrMore(Pattern p) {
    return (p instanceof OneOrMorePattern);

  }

  public Pattern makeUnexpandedNotAllowed() {
    return unexpandedNotAllowed;
  }
  public Pattern makeError() {
    ErrorPattern p = new ErrorPattern();
    return interner.intern(p);
  }
  /**
   * Tests run in order: a notAllowed p1 returns p2 even if p2 is also notAllowed; identical
   * operands collapse; empty is dropped when the other side already accepts empty.
   */
  public Pattern makeChoice(Pattern p1, Pattern p2) {
    if (p1.isNotAllowed())
      return p2;
    if (p1 == p2)
      return p2;
   if (p2.isNotAllowed())
      return p1;
    if (p1 == empty && p2.isNullable())
      return p2;
    if (p2 == empty && p1.isNullable())
      return p1;
    ChoicePattern p = new ChoicePattern(p1, p2);
    return interner.intern(p);
  }
  public Pattern makeList(Pattern p) {
    if (p.isNotAllowed())
      return p;
    ListPattern tem = new ListPattern(p, null);
    return interner.intern(tem);
  }
  public Pattern makeMixed(Pattern p) {
    return makeInterleave(text, p);
  }
  /**
   * A notAllowed first operand makes the result notAllowed, while a notAllowed second operand
   * leaves just p1.
   */
  public Pattern makeAfter(Pattern p1, Pattern p2) {
    if (p1.isNotAllowed())
      return makeNotAllowed();
    if (p2.isNotAllowed())
      return p1;
    AfterPattern p = new AfterPattern(p1, p2);
    return interner.intern(p);
  }
  public Pattern makeAfterAttribute(Pattern p1, Pattern p2) {
    if (p1.isNotAllowed())
      return makeNotAllowed();
    if (p2.isNotAllowed())
      return p1;
    AfterAttributePattern p = new AfterAttributePattern(p1, p2);
    return interner.intern(p);
  }
  public Pattern makeInterleave(Pattern p1, Pattern p2) {
    if (p1 == empty)
      return p2;
    if (p2 == empty)
      return p1;
    if (p1.isNotAllowed() || p2.isNotAllowed())
      return notAllowed;
    InterleavePattern p = new InterleavePattern(p1, p2);
    return interner.intern(p);
  }

  public Pattern makeOptional(Pattern p) {
    return makeChoice(p, empty);
  }

  private int uniqueId = 0;

  public Pattern memo(Pattern p) {
    return interner.intern(p);
  }

  public Datatype makeTokenDatatype() {
    return tokenDatatype;
  }

  public Datatype makeStringDatatype() {
    return stringDatatype;
  }

  private Datatype tokenDatatype;
  private Datatype stringDatatype;
  private final UnexpandedNotAllowedPattern unexpandedNotAllowed = new UnexpandedNotAllowedPattern();

  private final TextPattern text = new TextPattern();

  private HashMap idmap = new HashMap();

  /**
   * Gives each distinct pattern (by HashMap key equality) the next number from uniqueId on first
   * sight, so the first pattern gets 0 and later lookups repeat it.
   */
  private int getId(Pattern p) {
    Integer obj = (Integer)idmap.get(p);
    if (obj == null) {
      obj = new Integer(uniqueId++);
      idmap.put(p, obj);
    }
    return obj.intValue();
  }

  /**
   * Records that at least one datatype of an ID-related type was used.
   */
  private void noteDatatype(Datatype dt) {
    if (dt.getIdType() != Datatype.ID_TYPE_NULL)
      idTypes = true;
  }

  /**
   * Negative minimums are clamped to 0; makeMN(p, -3, 0) therefore becomes m = 0, n = 0 and
   * returns empty.
   */
  public Pattern makeMN(Pattern op, int m, int n) {
    if (m < 0)
      m = 0;
    if (m == 0 && n == 0)
      return makeEmpty();
    MNPattern p = new MNPattern(op, m, n);
    return interner.intern(p);
  }
  
  public Pattern makeMStar(Pattern op, int m) {
    // With no minimum, m-or-more equals optional one-or-more.
    if (m == 0)
      return makeOptional(makeOneOrMore(op));
    MStarPattern p = new MStarPattern(op, m);
    return interner.intern(p);
  }

  static public interface RefPatternVisitor extends MPatternVisitor {
    void visitRef(RefPattern p);
  }
  static public class PrettyRefPattern extends RefPattern {
    public int level;
    public int uses = 1;
    public boolean recursive = false;
    
    public PrettyRefPattern(String name) {
      super(name);
    }

    /**
     * RefPatternVisitor visitors get the specific visitRef callback; all others fall back to the
     * superclass dispatch.
     */
    void accept(PatternVisitor visitor) {
      if (visitor instanceof RefPatternVisitor)
	((RefPatternVisitor)visitor).visitRef(this);
      else
	super.accept(visitor);
    }
  }

  private class PoolLocator implements Locator {
    public int lineno;
    public int colno;
    public String sysid;
    public String pubid;
    PoolLocator() {
    }
    /**
     * Returns an independent snapshot, since the pool's own locator is overwritten as parsing
     * advances.
     */
    public Locator copy() {
      PoolLocator tem = new PoolLocator();
      tem.lineno = lineno;
      tem.colno = colno;
      tem.sysid = sysid;
      tem.pubid = pubid;
      return tem;
    }
    public String getPublicId() {
      return pubid;
    }
    public String getSystemId() {
      return sysid;
    }
    public int getLineNumber() {
      return lineno;
    }
    public int getColumnNumber() {
      return colno;
    }
  }
}
