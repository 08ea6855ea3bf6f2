/*
 * Translates the W3C XML Schema grammars that Xerces holds into a pattern graph built from a
 * PatternPool, and wraps that graph in a PatternWalker marked as XML Schema. For each grammar, the
 * code first gives every global element a named ref and then fills those refs with element
 * patterns. The content of those patterns comes from simple and complex type definitions, model
 * groups, wildcards and attribute uses. Named types and model groups are cached, so recursive
 * definitions end at their refs. Substitution groups are folded into the head's ref, and both the
 * start pattern and a start map keyed by namespace grow over every grammar read. Warnings go to
 * the SAX ErrorHandler and reach callers as a SAXException, carried through an unchecked wrapper.
 */
package com.thaiopensource.relaxng.impl;

import com.objfac.walker.IWalker;
import com.thaiopensource.xml.util.Name;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.dv.xs.XSSimpleTypeDecl;
import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.SchemaSymbols;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.XSWildcard;
import org.apache.xerces.xs.datatypes.ObjectList;
import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.DatatypeException;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Each static entry point creates a fresh factory, so the caches below are shared by all grammars
 * that one call reads.
 */
public class SchemaWalkerFactory {
  /**
   * Created lazily by getAnyNameNameClass and reused for every any-name attribute wildcard and for
   * the anyType content.
   */
  private NameClass anyNameNameClass;

  /**
   * Builds a walker over every XML Schema grammar in the pool. warn may throw WrapException from
   * deep inside the recursion; it is unwrapped here so the caller sees the handler's own
   * SAXException.
   */
  public static PatternWalker makeSchemaWalker(SymbolTable symbolTable, 
                                               XMLGrammarPool grammarPool, 
                                               IWalker dtdWalker,
                                               ErrorHandler eh,
                                               Locator locator)
    throws SAXException {
    SchemaWalkerFactory wf = new SchemaWalkerFactory(symbolTable, grammarPool, dtdWalker, eh, locator);
    try{
	return wf.generateWalker();
    }catch (WrapException e){
	throw e.getException();
    }
  }
	    
  /**
   * Grammars are read in the order the pool returns them, and start and namespaceStarts grow with
   * each one. Unlike makeWalker, this path does not call fixupWildcards, and it passes the DTD
   * walker through to the PatternWalker.
   */
  private PatternWalker generateWalker()  {
    Grammar[] grammars = grammarPool.retrieveInitialGrammarSet("http://www.w3.org/2001/XMLSchema");
    
    for (int i=0; i<grammars.length; i++)
	generateWalker ((SchemaGrammar)grammars[i]);
    PatternWalker walker = new PatternWalker(pool, 
					     start, 
					     dtdWalker);
    walker.setXMLSchema(true);
    return walker;
  }

  private XMLGrammarPool grammarPool = null;
  private IWalker dtdWalker = null;
  private ErrorHandler eh = null;
  private Locator locator=null;

  private PatternPool pool;
  /**
   * Choice of all start elements seen so far. It begins as notAllowed, the identity for
   * makeChoice, so further choices can be folded onto it.
   */
  private Pattern start;
  /**
   * Maps a target namespace (the empty string when there is none) to the choice of start elements
   * from every grammar with that namespace. Its keys form the namespace set that allNamespaces
   * returns.
   */
  private HashMap namespaceStarts = new HashMap();
  private HashMap deferredWildcards = new HashMap();
  private LinkedList laxWildcards = new LinkedList();
  private LinkedList strictWildcards = new LinkedList();
  /**
   * Maps a global element declaration to its named ref. A ref may exist with a null pattern
   * between being referred to and being built, which lets elements refer to each other in any
   * order.
   */
  private HashMap deferredTopLevelElements = new HashMap();
  private HashMap contentPatterns = new HashMap();
  private HashMap anyElementPatterns = new HashMap();
  private HashMap anyContentPatterns = new HashMap();
  private HashMap namespaceAttributes = new HashMap();
  /**
   * Maps a substitution group head to the refs of its non-abstract members. An abstract head with
   * no affiliation gets an entry even when it has no members.
   */
  private HashMap subGroups = new HashMap();
  private HashSet names = new HashSet();
  /**
   * Cache of named type patterns, keyed by getKey. Each named simple or complex type is built
   * once, and a recursive reference reaches the ref.
   */
  private HashMap types = new HashMap();
  /**
   * Model group refs, keyed by the names from getUniqueModelGroupName.
   */
  private HashMap fModelGroupRefs = new HashMap();

  private int uniqueNum;

  /**
   * Shared recursive ref for the content of xs:anyType and of element wildcards, built on first
   * use.
   */
  private RefPattern anyTypeContents;
  /**
   * Target namespace of the grammar being read, or the empty string when it has none. It supplies
   * the namespace for ##other and ##targetNamespace.
   */
  private String grammarNamespace;

  /**
   * A single visitor reused for every call; getName resets its state each time.
   */
  private GetNameVisitor getNameVisitor = new GetNameVisitor();

  private SchemaWalkerFactory(SymbolTable symbolTable, XMLGrammarPool grammarPool, IWalker dtdWalker,
                             ErrorHandler eh,Locator locator) {
    this.grammarPool = grammarPool;
    this.dtdWalker = dtdWalker;
    this.eh = eh;
    this.locator = locator;
    pool = new PatternPool();
    // start must not be null before the first grammar, because generateWalker folds the old start
    // into the new one.
    start = pool.makeNotAllowed();
  }

  /**
   * Builds a walker for one grammar in a pool the caller supplies. No ErrorHandler is set on this
   * path, so warn drops its messages instead of throwing.
   */
  public static PatternWalker schemaToWalker(SchemaGrammar grammar, PatternPool ppool) {
    SchemaWalkerFactory wf = new SchemaWalkerFactory(ppool);
    return wf.makeWalker(grammar);
  }

  /**
   * Order matters: wildcards are fixed up only after the grammar has filled namespaceStarts.
   */
  private PatternWalker makeWalker(SchemaGrammar grammar) {
    generateWalker(grammar);
    fixupWildcards();
    PatternWalker pw = new PatternWalker(pool);
    pw.setStartPattern(start);
    pw.setXMLSchema(true);
    return pw;
  }

  /**
   * Leaves eh null, so warnings are silent for factories built this way.
   */
  public SchemaWalkerFactory(PatternPool pool) {
    this.pool = pool;
    start = pool.makeNotAllowed();
  }
  
  /**
   * The old start is set aside so that the choice built here holds only this grammar's elements.
   * It is merged back afterwards and also recorded under the grammar's namespace.
   */
  private void generateWalker(SchemaGrammar grammar)  {
    grammarNamespace = nonNull(grammar.getTargetNamespace());

    Pattern oldStart = start;
    start = pool.makeNotAllowed();

    // This first pass only creates named refs for every global element. An element that refers to
    // one later in the map then finds its ref instead of building that element early.
    XSNamedMap map=grammar.getComponents(XSConstants.ELEMENT_DECLARATION);
    int len = map.getLength();
    for(int i=0;i<len;i++){
	XSObject n=map.item(i);
	if (n instanceof XSElementDeclaration) referTopLevelElementPattern((XSElementDeclaration)n);
    }
    // The second pass builds each element pattern and decides where it goes. Members of a
    // substitution group are only listed under their head, other non-abstract elements go straight
    // into start, and abstract elements with an affiliation are left out of both.
    map=grammar.getComponents(XSConstants.ELEMENT_DECLARATION);
    len = map.getLength();
    for(int i=0;i<len;i++){
	XSObject n=map.item(i);
	if (n instanceof XSAttributeDeclaration){
	    LinkedList list = (LinkedList)namespaceAttributes.get(grammarNamespace);
	    if (list == null) {
		list = new LinkedList(); 
		namespaceAttributes.put(grammarNamespace,list);
	    }
	    list.add(n);
	}else if (n instanceof XSElementDeclaration){
      XSElementDeclaration ed=(XSElementDeclaration)n;
      Pattern top = makeTopLevelElementPattern(ed);
      XSElementDeclaration sga=ed.getSubstitutionGroupAffiliation();
      if(sga != null){
	  if(ed.getAbstract()== false){
	      LinkedList list=(LinkedList)subGroups.get(sga);
	      if (list == null) {	
		  list = new LinkedList();
		  subGroups.put(sga, list);
	      }
	      list.add(top);
	  }
      }else{
	  if(ed.getAbstract()== false){
	      addTopLevelElement(ed, top);
	  }else{
	      // An abstract head with no affiliation gets an empty list. It then becomes a choice of
	      // its members only, or notAllowed if it has none, and stands in start for its members.
	      LinkedList list = (LinkedList)subGroups.get(ed);
	      if (list == null) {
		  list = new LinkedList();
		  subGroups.put(ed, list);
	      }
	      addTopLevelElement(ed, top);
	  }
      }
	}
    }
    // The new choice keeps the elements of earlier grammars. namespaceStarts instead records this
    // grammar's elements under its namespace, merged with those of any earlier grammar that shares
    // the namespace.
    start = pool.makeChoice(oldStart, start);
    Pattern old = (Pattern)namespaceStarts.get(grammarNamespace);
    Pattern nstart;
    if (old != null)
      nstart = pool.makeChoice(old, start);
    else
      nstart = start;
    namespaceStarts.put(grammarNamespace, nstart);

    //fixup substitution groups
    Iterator e=subGroups.keySet().iterator();
    while(e.hasNext()){
      XSElementDeclaration key=(XSElementDeclaration)e.next();

      LinkedList list = (LinkedList)subGroups.get(key);
      if(list == null)continue;
      RefPattern ref = referTopLevelElementPattern(key);
      // A head of a grammar not read yet is fixed up when its own grammar is read.
      if (ref.getPattern() == null)
        continue;
      // A non-abstract head still accepts itself: before the head's ref is rewritten, a second ref
      // pointing at the head's own element pattern joins the member list.
      if(key.getAbstract() == false){
        RefPattern refRef = pool.makeRef(ref.getName());
        refRef.setPattern(ref.getPattern());
        list.add(refRef);
      }
      // The head's ref is renamed and repointed to the choice, so every existing reference to the
      // head, in content models and in start, now accepts any member. Example: head h with members
      // m1 and m2 becomes choice(choice(choice(notAllowed, m1), m2), ref to h's own pattern).
      ref.setName(key.getName() + "_sub");
      Pattern patternChoice = pool.makeNotAllowed();
      Iterator i = list.iterator();
      while (i.hasNext()) {
        Pattern p = (Pattern)i.next();
        patternChoice = pool.makeChoice(patternChoice, p);
      } 
      ref.setPattern(patternChoice);
    }
  }

  /**
   * Each wildcard list holds flat triples, read in order: the RefPattern to fill, the XSWildcard,
   * and the namespace String. Strict entries get only the allowed start elements, while lax
   * entries keep their existing pattern as an alternative.
   */
  private void fixupWildcards()  {
    Pattern pattern;
    Pattern oldp;
    RefPattern rp;
    Iterator e = strictWildcards.iterator();
    while(e.hasNext()){
	rp=(RefPattern)e.next();
	XSWildcard anyPattern =(XSWildcard)e.next();
	pattern = getAllowedStarts(anyPattern,(String)e.next());
	rp.setPattern(pattern);
    }
    e=laxWildcards.iterator();
    // lax pattern   
    while(e.hasNext()){
	rp=(RefPattern)e.next();
	XSWildcard anyPattern =(XSWildcard)e.next();
	pattern = getAllowedStarts(anyPattern,(String)e.next());
	oldp=rp.getPattern();
	rp.setPattern(pool.makeChoice(pattern, oldp));
    }
  }

  /**
   * Namespaces with no recorded start contribute nothing. If none match, the result stays
   * notAllowed.
   */
  private Pattern getAllowedStarts(XSWildcard anyPattern,String namespace)  {
    LinkedList namespaces = collectNamespaces(anyPattern,namespace);
    Pattern result = pool.makeNotAllowed();
    Iterator e = namespaces.iterator();
    while (e.hasNext()) {
      Pattern start = (Pattern)namespaceStarts.get(e.next());
      if (start != null)
	result = pool.makeChoice(result, start);
    }
    return result;
  }

  /**
   * ##any takes every known namespace, and ##other removes only the given namespace from that set.
   * A list is taken as given, with null items mapped to the empty namespace.
   */
  private LinkedList collectNamespaces(XSWildcard anyPattern,String namespace)  {
    LinkedList namespaces=null;
    switch(anyPattern.getConstraintType()){
    case XSWildcard.NSCONSTRAINT_ANY: namespaces = allNamespaces();
	break;
    case XSWildcard.NSCONSTRAINT_NOT: namespaces = allNamespaces();
	namespaces.remove(namespace);
	break;
    case XSWildcard.NSCONSTRAINT_LIST:namespaces=new LinkedList();
	StringList list=anyPattern.getNsConstraintList();
	int len=list.getLength();
	for(int i=0;i<len;i++){
	    namespaces.add(notNull(list.item(i)));
	}
	break;
    }
    return namespaces;
  }

  /**
   * Returns a new list, so callers may remove items from it without changing namespaceStarts.
   */
  private LinkedList allNamespaces()  {
    LinkedList namespaces = new LinkedList();
    Iterator e = namespaceStarts.keySet().iterator();
    while (e.hasNext()) {
      namespaces.add(e.next());
    }
    return namespaces;
  }

  private Pattern addChoice(Pattern p1, Pattern p2) {
    if (p1 == null)
      return p2;
    else
      return pool.makeChoice(p1, p2);
  }

  private void addTopLevelElement(XSElementDeclaration element, Pattern ref) {
    start = pool.makeChoice(start, ref);
  }

  /**
   * Returns the shared ref for a global element and builds its pattern only the first time. Later
   * calls leave an existing pattern alone, including one that a substitution group fixup has
   * replaced.
   */
  private Pattern makeTopLevelElementPattern(XSElementDeclaration element)  {
      // check the deref table
    RefPattern ref = referTopLevelElementPattern(element);
    if (ref.getPattern() == null) {
      ref.setPattern(makeElementPattern(element));
    }
    return ref;
  }

  /**
   * Creates the ref without a pattern; makeTopLevelElementPattern fills it later.
   */
  private RefPattern referTopLevelElementPattern(XSElementDeclaration element)  {
      // check the deref table
    RefPattern ref = (RefPattern)deferredTopLevelElements.get(element);
    if (ref == null) {
      ref =  pool.makeRef(uniqueName(element.getName(),element.getNamespace()));
      deferredTopLevelElements.put(element,ref);
    }
    return ref;
  }
    
  /**
   * Example: name item with namespace urn:x gives item{urn:x}. A null namespace adds nothing, and
   * a null name gives any.
   */
  private String uniqueName(String name,String ns) {
    if(name == null){
	return "any";
    }else{
	return name + (ns == null?"":"{"+ns+"}");
    }
  }

  /**
   * Global elements go through the shared ref, so each is built once and recursive references end
   * at the ref. Local elements are built fresh each time they appear.
   */
  private Pattern makeLowerLevelElementPattern(XSElementDeclaration element)  {
    Pattern ref;
    // check the deref table
    if (element.getScope() == XSConstants.SCOPE_GLOBAL) {
      RefPattern refp = (RefPattern)deferredTopLevelElements.get(element);
      if (refp == null){
        refp = pool.makeRef(uniqueName(element.getName(),element.getNamespace()));
        deferredTopLevelElements.put(element,refp);
        refp.setPattern(makeElementPattern(element));
      }
      ref = refp;
    } else
      ref = makeElementPattern(element);
    return ref;
  }

  /**
   * Builds the content first, then applies any default or fixed value, then adds the nil
   * alternative. Finally the whole is wrapped in an element named by the declaration's namespace
   * (empty when absent) and its local name.
   */
  private Pattern makeElementPattern(XSElementDeclaration element)  {
    Pattern m = makeContentModel(element);
    
    m = setDefaultFixed(element.getConstraintType(), 
			element.getConstraintValue(), 
			m);

    // nillable elements also accept xsi:nil="true"
    if(element.getNillable()){
	// An element with a fixed value gets no nil alternative.
	if (element.getConstraintType() != XSConstants.VC_FIXED) {
	    Pattern m1 = pool.makeAttribute("http://www.w3.org/2001/XMLSchema-instance",
					    "nil", 
					    pool.makeValue(pool.makeTokenDatatype(), 
							   "true"));
	    // The xsi:nil name class is passed to addAttributes, which uses it to narrow an any-name
	    // attribute wildcard on the type.
	    NameClass nc = ((AttributePattern)m1).getNameClass();

	    XSTypeDefinition te = element.getTypeDefinition();
	    if(te.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE) {
		m1 = addAttributes((XSComplexTypeDefinition)te, m1, nc);
	    }

	    // The nil branch carries the attributes but no content, so an element taking that branch
	    // has no children or text.
	    m = pool.makeChoice(m, m1);
	}
    }

    NameClass nc = pool.makeName(nonNull(element.getNamespace()), element.getName());
    return pool.makeElement(nc, m);
  }

  private Pattern makeRefElementPattern(XSElementDeclaration element)  {
    Pattern p  = makeElementPattern(element);
    RefPattern ref = pool.makeRef(uniqueName(element.getName(),element.getNamespace()));
    ref.setPattern(p);
    return ref;
  }

  private String uniqueName(String name)  {
    if (name == null)
      name = "any";
    return name;
  }

  private String nonNull(String str) {
    if (str == null)
      return "";
    else
      return str;
  }

  private Pattern makeContentModel(XSElementDeclaration element)  {
    XSTypeDefinition type=element.getTypeDefinition();
    if (type.getTypeCategory()== XSTypeDefinition.SIMPLE_TYPE)
	return makeSimpleContentModel((XSSimpleTypeDefinition)type);
    else
	return makeComplexContentModel((XSComplexTypeDefinition)type);
  }

  /**
   * Absent variety allows any text; a variety outside the four known ones gives notAllowed.
   */
  private Pattern makeSimpleContentModel(XSSimpleTypeDefinition simpleType) {
    switch(simpleType.getVariety()){
    case XSSimpleTypeDefinition.VARIETY_ATOMIC: return makeAtomicContentModel(simpleType);
    case XSSimpleTypeDefinition.VARIETY_LIST: return makeListContentModel(simpleType);
    case XSSimpleTypeDefinition.VARIETY_UNION:return makeUnionContentModel(simpleType);
    case XSSimpleTypeDefinition.VARIETY_ABSENT:
	return pool.makeText();
    }
    return pool.makeNotAllowed();
  }

  /**
   * Example: a union of int and a list type becomes choice(choice(notAllowed, data int), the list
   * pattern). A named union is cached; an anonymous one is rebuilt on each use.
   */
  private Pattern makeUnionContentModel(XSSimpleTypeDefinition simpleType) {
    Pattern typeRef = getTypeRef(simpleType);
    if (typeRef != null)
      return typeRef;
    Pattern result = pool.makeNotAllowed();
    XSObjectList members=simpleType.getMemberTypes();
    int len=members.getLength();
    for(int i=0;i<len;i++){
      XSSimpleTypeDefinition m=(XSSimpleTypeDefinition)members.item(i);
      Pattern p = makeSimpleContentModel(m);
      result=pool.makeChoice(result, p);
    }
    return setTypeRef(simpleType, result);
  }

  /**
   * zeroOrMore inside the list means an empty string is a valid value.
   */
  private Pattern makeListContentModel(XSSimpleTypeDefinition simpleType) {
    Pattern typeRef = getTypeRef(simpleType);
    if (typeRef != null)
      return typeRef;

    Pattern result=makeSimpleContentModel(simpleType.getItemType());
    
    return setTypeRef(simpleType,
		      pool.makeList(pool.makeZeroOrMore(result)));
  }

  /**
   * Built-in types map straight to a data pattern and are not cached. A derived type is reduced to
   * its nearest built-in ancestor, whose datatype is then either replaced by an enumeration or
   * restricted by facet parameters. A DatatypeException on either path turns the type into plain
   * text.
   */
  private Pattern makeAtomicContentModel(XSSimpleTypeDefinition simpleType) {
    String nsURI=simpleType.getNamespace();
    String name=simpleType.getName();
    if(isBuiltIn(nsURI,name)){
      try {
      PatternPool.DatatypeMaker dtm = pool.makeDatatypeMaker(nsURI,name);
      return pool.makeData(dtm.createDatatype());
      }catch(DatatypeException e){return pool.makeText();}
    }else{
      Pattern typeRef = getTypeRef(simpleType);
      if (typeRef != null)
          return typeRef;
      // The search starts from the base type because simpleType itself was just found not to be
      // built in.
      XSSimpleTypeDefinition builtInType = getBuiltInType((XSSimpleTypeDefinition)simpleType.getBaseType());
      try {
      PatternPool.DatatypeMaker dtm = pool.makeDatatypeMaker(builtInType.getNamespace(), 
					 builtInType.getName());
      boolean isQName = SchemaSymbols.URI_SCHEMAFORSCHEMA.equals(builtInType.getNamespace()) &&
	  "QName".equals(builtInType.getName());
      short df=simpleType.getDefinedFacets();
      if((df & XSSimpleType.FACET_ENUMERATION) != 0){
	  XSSimpleTypeDecl gst=(XSSimpleTypeDecl)simpleType;
	  Pattern main = pool.makeNotAllowed();
	  // deal with enumeration
	  Datatype datatype = dtm.createDatatype();
	  StringList enumValues = simpleType.getLexicalEnumeration();
	  ObjectList vConst=gst.getActualEnumeration();
	  int len=enumValues.getLength();
	  for(int i=0;i<len;i++){
	      String value = enumValues.item(i);
	      // The actual enumeration is read at the same index as the lexical one, so the two lists
	      // are taken to line up item by item.
	      Object cValue = vConst.item(i);
	      if (value == null) 
		  continue;
	      Pattern p;
	      // For a QName the lexical form alone does not fix the namespace, so the namespace URI of
	      // the parsed value is passed along.
	      if (isQName) {
		  QName q = (QName)cValue;
		  p = pool.makeQNameValue(datatype, value, q.uri);
	      } else 
		  p =  pool.makeValue(datatype, value);
	      main = pool.makeChoice(main, p);
	  }
	  // If every lexical value was null, the choice stays notAllowed and the type falls through to
	  // the facets.
	  if (!main.isNotAllowed()) {
	      typeRef = setTypeRef(simpleType, main);
	      return typeRef;
	  }
      }
      // Each facet below is passed only when this type defines it, and addParameter also skips a
      // value equal to the built-in type's own.
      if(df != 0) {
	
	short facet = XSSimpleType.FACET_LENGTH;
	addParameter(dtm, simpleType, builtInType,df,  "length", facet);
	facet = XSSimpleType.FACET_MINLENGTH;
	addParameter(dtm, simpleType, builtInType,df,  "minLength", facet);
	facet = XSSimpleType.FACET_MAXLENGTH;
	addParameter(dtm, simpleType, builtInType,df,  "maxLength", facet);
	facet = XSSimpleType.FACET_WHITESPACE;
	addParameter(dtm, simpleType, builtInType,df,  "whitespace", facet);
	facet = XSSimpleType.FACET_MAXINCLUSIVE;
	addParameter(dtm, simpleType, builtInType,df,  "maxInclusive", facet);
	facet = XSSimpleType.FACET_MAXEXCLUSIVE;
	addParameter(dtm, simpleType, builtInType,df,  "maxExclusive", facet);
	facet = XSSimpleType.FACET_MININCLUSIVE;
	addParameter(dtm, simpleType, builtInType,df,  "minInclusive", facet);
	facet = XSSimpleType.FACET_MINEXCLUSIVE;
	addParameter(dtm, simpleType, builtInType,df,  "minExclusive", facet);
	facet = XSSimpleType.FACET_TOTALDIGITS;
	addParameter(dtm, simpleType, builtInType,df,  "totalDigits", facet);
	facet = XSSimpleType.FACET_FRACTIONDIGITS;
	addParameter(dtm, simpleType, builtInType,df,  "fractionDigits", facet);
	
      }
      if((df & XSSimpleType.FACET_PATTERN) != 0) {
	  StringList ll = simpleType.getLexicalPattern();
	  int len = ll.getLength();
	  for(int i=0;i<len;i++){
	      // pattern facets are ignored
	  }
      }
      
      // A facet-restricted type is cached as a ref named after the type.
      Datatype datatype = dtm.createDatatype();
      typeRef = setTypeRef(simpleType, pool.makeData(datatype));
      return typeRef;
      }catch(DatatypeException e){return pool.makeText();}
    }
  }
  
  /**
   * Example: a type restricting string with maxLength 10 adds the parameter maxLength=10, while a
   * whitespace value that repeats the built-in's own is not added. A parameter the datatype
   * library rejects is dropped without notice.
   */
  private void addParameter(PatternPool.DatatypeMaker dtm
			    ,XSSimpleTypeDefinition simpleType
			    ,XSSimpleTypeDefinition builtInType
			    ,short df,String name,short facet)  {
    if((df & facet) != 0){
      String v = simpleType.getLexicalFacetValue(facet);
      String builtInV=null;
      if((builtInType.getDefinedFacets() & facet) != 0){
	builtInV=builtInType.getLexicalFacetValue(facet);
      }
      if(v != null && !v.equals(builtInV)){
	try {
	  dtm.addParameter(name, v);
	} catch (DatatypeException e) {
	}
      }
    }
  }

  /**
   * Recurses up the base types and stops at the first ancestor that isBuiltIn accepts.
   */
  private XSSimpleTypeDefinition getBuiltInType(XSSimpleTypeDefinition simpleType)  {
    if(isBuiltIn(simpleType.getNamespace(),simpleType.getName())){
	return simpleType;
    }else{
	return getBuiltInType((XSSimpleTypeDefinition)simpleType.getBaseType());
    } 
  }

  /**
   * A name counts as built in only when it is in the XML Schema namespace and the Xerces
   * schema-for-schemas grammar declares a global type by that name.
   */
  private final boolean isBuiltIn(String namespace, String name) {
    if (namespace != null && 
	namespace.equals(SchemaSymbols.URI_SCHEMAFORSCHEMA)){
      return (SchemaGrammar.SG_SchemaNS.getGlobalTypeDecl(name)==null ? false : true );
    }
    return false;
  }

  /**
   * Example: type Addr in urn:x gives the key Addr{urn:x}.
   */
  private String getKey(XSTypeDefinition type)  {
    String name = type.getName();
    String namespace = type.getNamespace();
    return name + (namespace == null ? "" : "{" + namespace + "}");
  }

  /**
   * Anonymous types are never cached, so each use rebuilds them.
   */
  private Pattern getTypeRef(XSTypeDefinition type)  {
    return type.getAnonymous() ? null : (Pattern)types.get(getKey(type));
  }

  /**
   * The stored ref carries only the local name, while the cache key also holds the namespace. A
   * pattern that already is a ref with that name is stored as it is rather than wrapped again.
   */
  private Pattern setTypeRef(XSTypeDefinition type, Pattern p)  {
    if (type.getAnonymous())
      return p;
    String name = type.getName();
    RefPattern ref;
    if (p instanceof RefPattern && ((RefPattern)p).getName().equals(name))
      ref = (RefPattern)p;
    else {
      ref = pool.makeRef(type.getName());
      ref.setPattern(p);
    }
    types.put(getKey(type), ref);
    return ref;
  }

  private Pattern setTypeRef(XSTypeDefinition type, RefPattern ref)  {
    types.put(getKey(type), ref);
    return ref;
  }

  /**
   * The cache check comes first, so a named type that refers to itself, directly or through
   * elements, ends at its registered ref.
   */
  private Pattern makeComplexContentModel(XSComplexTypeDefinition complexType) {
    Pattern typeRef = getTypeRef(complexType);
    if (typeRef != null)
      return typeRef;
    Pattern result;
    // xs:anyType gets the shared open content from makeAnyTypeContents instead of its own
    // particle.
    if ("anyType".equals(complexType.getName())
	&& SchemaSymbols.URI_SCHEMAFORSCHEMA.equals(complexType.getNamespace()))
      result = setTypeRef(complexType, makeAnyTypeContents());
    else{
      // A named type is registered as an empty ref before its content is built, so a type that
      // refers to itself gets this ref back. For an anonymous type setTypeRef returns the null
      // unchanged, so the result is taken from the refPattern == null branch below.
      Pattern refPattern = setTypeRef(complexType, (Pattern)null);
      
      Pattern m = null;
      short ct=complexType.getContentType();
      
      switch(ct){
      case XSComplexTypeDefinition.CONTENTTYPE_EMPTY:
	m = pool.makeEmpty();
	m = addAttributes(complexType, m);
	break;
      case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:
	//simple content
	m = makeSimpleWithAttributesContentModel(complexType);
	break;
      case XSComplexTypeDefinition.CONTENTTYPE_ELEMENT:
	//element only
	m = makeElementContentModel(complexType);
	break;
      case XSComplexTypeDefinition.CONTENTTYPE_MIXED:
	// Mixed content wraps the whole element content, attributes included.
	m = pool.makeMixed(makeElementContentModel(complexType));
	break;
      default:
	throw new IllegalStateException("content type not empty,simple, element or mixed");
      }

      if (refPattern == null) {
	result = setTypeRef(complexType, m);
      }else{
	((RefPattern)refPattern).setPattern(m);
	result = refPattern;
      }
    }
    return result;
  }

  /**
   * One ref serves every use, and its content refers back to that ref, so nested elements of any
   * name accept the same open content to any depth.
   */
  private Pattern makeAnyTypeContents()  {
    if (anyTypeContents != null)
      return anyTypeContents;
    // mixed(zeroOrMore(choice(element * { ref }, attribute * { text })))
    RefPattern ref = pool.makeRef(uniqueName("anyType"));
    Pattern elem = pool.makeElement(getAnyNameNameClass(), ref);
    Pattern att=pool.makeChoice(elem, pool.makeAttribute(getAnyNameNameClass(), pool.makeText()));
    ref.setPattern(pool.makeMixed(pool.makeZeroOrMore(att)));
    anyTypeContents = ref;
    return ref;
  }

  private Pattern makeAnyNsTypeContents(NameClass ns)  {
    if (anyTypeContents != null)
      return anyTypeContents;
    // mixed(zeroOrMore(choice(element ns { ref }, attribute ns { text })))
    RefPattern ref = pool.makeRef(uniqueName(ns instanceof AnyNameExceptNameClass ? "anyExceptNs" : "anyNs"));
    Pattern elem = pool.makeElement(ns, ref);
    Pattern att=pool.makeChoice(elem, pool.makeAttribute(ns, pool.makeText()));
    ref.setPattern(pool.makeMixed(pool.makeZeroOrMore(att)));
    anyTypeContents = ref;
    return ref;
  }

  private Pattern makeElementContentModel(XSComplexTypeDefinition c){
      XSParticle p=c.getParticle();
      Pattern m=acceptParticle(p);
      //attribute stuff
      return addAttributes(c, m);
  }

  /**
   * Occurrence bounds are applied once, here, after the term is built, whatever kind of term it
   * is.
   */
  private Pattern acceptParticle(XSParticle p) {
    Pattern m = null;
    XSTerm t=p.getTerm();
    
    if(t instanceof XSElementDeclaration){
	m = acceptElementDeclaration((XSElementDeclaration)t, p);
    }else if(t instanceof XSModelGroup){
	m = acceptModelGroup((XSModelGroup)t, p);
    }else if(t instanceof XSWildcard){
	m = acceptWildcard((XSWildcard)t, p);
    }else throw new IllegalStateException("term is not XSElementDeclaration, XSModelGroup or XSWildcard");
		
    return iterate(m,p);
  }

  /**
   * The ref is registered before the particles are built, so a group that contains itself gets the
   * ref back instead of recursing without end. The first call returns the built pattern; later
   * calls with the same name return the ref.
   */
  private Pattern acceptModelGroup(XSModelGroup mg, XSParticle p)  {
    Pattern result = null;
    String name = getUniqueModelGroupName(mg.getName());

    RefPattern ref = (RefPattern)fModelGroupRefs.get(name);
    if (ref != null) {
      return ref;
    }
    ref = pool.makeRef(name);
    fModelGroupRefs.put(name, ref);

    // Each compositor folds its particles with apply, starting from the identity of its operator:
    // empty for sequence and all, notAllowed for choice. Example: sequence(a, b) gives
    // group(group(empty, a), b).
    switch (mg.getCompositor()) {
    case XSModelGroup.COMPOSITOR_SEQUENCE:
         result = apply(mg.getParticles(), pool.makeEmpty(),
		       new BinaryOp() {
                          public Pattern apply(Pattern p1, Pattern p2) {
                            return pool.makeGroup(p1, p2);
                         }
                       });
          ref.setPattern(result);
	  break;
       case XSModelGroup.COMPOSITOR_CHOICE:
           result = apply(mg.getParticles(), pool.makeNotAllowed(),
		        new BinaryOp() {
                           public Pattern apply(Pattern p1,Pattern p2) {
                             return pool.makeChoice(p1, p2);
                           }
                         });
           ref.setPattern(result);
	   break;
       case XSModelGroup.COMPOSITOR_ALL:
           result = apply(mg.getParticles(), pool.makeEmpty(),
		        new BinaryOp() {
                           public Pattern apply(Pattern p1,Pattern p2) {
                             return pool.makeInterleave(p1, p2);
                           }
                         });
           ref.setPattern(result);
	   break;
	 default:
	   throw new IllegalStateException("compositor is not sequence, choice or all");
	  }
    return result;
  }

  /**
   * Unnamed groups get a fresh counter value, so unnamed1modelgroup, unnamed2modelgroup and so on
   * are never shared; a named group has one entry per name.
   */
  private String getUniqueModelGroupName(String n)  {
    if (n== null) {
      n = new StringBuffer("unnamed").append(++uniqueModelGroupNum).toString();
    }
    return n + "modelgroup";
  }

  private int uniqueModelGroupNum = 0;

  /**
   * Turns minOccurs and maxOccurs into repeats of p. Example: minOccurs 0 unbounded gives
   * choice(oneOrMore(p), empty); minOccurs 3 unbounded gives two copies of a ref to p followed by
   * oneOrMore of that ref, so three or more in all.
   */
  private Pattern iterate(Pattern p,XSParticle parent)  {

    int minOccurs = parent.getMinOccurs();
    if (parent.getMaxOccursUnbounded()) {
      if (minOccurs == 0){
	p = pool.makeChoice(pool.makeOneOrMore(p), pool.makeEmpty());
      }else if (minOccurs == 1){
	p = pool.makeOneOrMore(p);
      }else{
	// The group built below grows with the count, so counts above 100 are cut to 100 with a
	// warning.
	if(minOccurs > 100){
	  warn("minOccurs=\""+minOccurs+ "\" truncated to 100");
	  minOccurs = 100;
	}
	
	Pattern ref = getOccursRef(p);
	Pattern iter = ref;
	for (int i = 2; i < minOccurs; i++)
	  iter =pool.makeGroup(iter, ref);
	p =pool.makeGroup(iter, pool.makeOneOrMore(ref));
      }
    }else{
      // Example: minOccurs 2 and maxOccurs 4 give p, p, optional p, optional p in one group, and
      // minOccurs 0 with maxOccurs 1 gives group(empty, optional(p)). minOccurs 1 with maxOccurs 1
      // leaves p unchanged, and maxOccurs 0 gives empty.
      int maxOccurs = parent.getMaxOccurs();
      if (minOccurs != 1 || maxOccurs != 1) {
	if(minOccurs > 100){
	  warn("minOccurs=\""+minOccurs+ "\" truncated to 100");
	  minOccurs = 100;
	}

	int i = 0;
	// Only a particle that may repeat is wrapped in a ref, so all its copies share one pattern.
	if (maxOccurs > 1)
	  p = getOccursRef(p);

	Pattern result = pool.makeEmpty();
	for (; i < minOccurs; i++)
	  result = pool.makeGroup(result, p);

	if (i < maxOccurs) {
	  // maxOccurs is checked here because the loop below is the first to count up to it.
	  if(maxOccurs > 100){
	    warn("maxOccurs=\""+maxOccurs+ "\" truncated to 100");
	    maxOccurs = 100;
	  }
	  p = pool.makeOptional(p);
	  for(; i < maxOccurs; i++)
	    result = pool.makeGroup(result, p);
	}
	p = result;
      }
    }
    return p;
  }

  /**
   * Refs, data patterns and value patterns are returned as they are. Any other pattern is wrapped
   * in a ref named after the element or attribute local name when p is one, else occurs.
   * uniqueName(String) does not make these names distinct.
   */
  private Pattern getOccursRef(Pattern p) {
    if (p instanceof RefPattern
	|| p instanceof DataPattern
	|| p instanceof ValuePattern)
      return p;

    String match=getNameVisitor.getName(p);
    if(match==null){match="occurs";}
    RefPattern ref = pool.makeRef(uniqueName(match));
    ref.setPattern(p);
    return ref;
  }

  /**
   * Without an ErrorHandler the message is dropped. A SAXException from the handler is wrapped so
   * that it can pass through methods that declare no checked exceptions.
   */
  private void warn(String msg){
    try{
	if(eh != null)eh.warning(new SAXParseException(msg,locator));
    }catch(SAXException e){
	throw new WrapException(e);
    }
  }

  /**
   * Particles are folded left in list order, so the first particle ends up innermost.
   */
  private Pattern apply(XSObjectList list,Pattern p,BinaryOp op)  {
    int len = list.getLength();
    for (int i = 0; i < len; i++){
      p = op.apply(p,acceptParticle((XSParticle)list.item(i)));
    }
    return p;
  }

  /**
   * The particle is not used here; acceptParticle applies its bounds.
   */
  private Pattern acceptElementDeclaration(XSElementDeclaration t, XSParticle p)  {
    return makeLowerLevelElementPattern(t);
  }

  /**
   * Every processContents value handled here ends in makeStrictWildcard; a value not listed
   * returns null.
   */
  private Pattern acceptWildcard(XSWildcard t, XSParticle p)  {
    Pattern r=null;
    switch(t.getProcessContents()){
    case XSWildcard.PC_STRICT:
      r=makeStrictWildcard(t,p);
      break;
    case XSWildcard.PC_SKIP:
      r=makeSkipWildcard(t,p);
      break;
    case XSWildcard.PC_LAX:
      r=makeLaxWildcard(t,p);
      break;
    }
    return r;
  }
  private Pattern makeAnyPattern(NameClass any)  {
    RefPattern ref = (RefPattern)contentPatterns.get(any);
    if (ref != null)
      return ref;
    ref = pool.makeRef(uniqueName(null));

    //choice 
    //<attribute name=""><text/></attribute>
    //<text/>
    //<ref name=".."/>
    //</choice>
    Pattern p = pool.makeZeroOrMore(pool.makeChoice(pool.makeChoice(pool.makeAttribute(any, pool.makeText()),
                                           pool.makeText()),
				ref));

    ref.setPattern(pool.makeElement(any, p));
    contentPatterns.put(any, ref);
    return ref;
  }

  /**
   * "##targetNamespace" in a list means the current grammar's namespace, and a null item is the
   * absent namespace. If no name class results, the wildcard warns and matches any namespace. Lax
   * and skip wildcards build this same pattern.
   */
  private Pattern makeStrictWildcard(XSWildcard wildcard, XSParticle parent)  {
    // NSCONSTRAINT_NOT excludes only the grammar's own target namespace.
    NameClass nc=null;
    switch(wildcard.getConstraintType()){
    case XSWildcard.NSCONSTRAINT_ANY: 
	nc = pool.makeAnyName();
	break;
    case XSWildcard.NSCONSTRAINT_NOT: 
	nc = pool.makeOtherName(grammarNamespace);
	break;
    case XSWildcard.NSCONSTRAINT_LIST:
	StringList items = wildcard.getNsConstraintList();
	int len = items.getLength();
	for(int i=0;i<len;i++){
	    String ns=notNull(items.item(i));
	    if("##targetNamespace".equals(ns))ns=grammarNamespace;
	    NameClass tem = pool.makeNsName(ns);
	    if (nc == null)
		nc = tem;
	    else
		nc = pool.makeChoiceNameClass(nc, tem);
	}
	break;
    }
    if (nc == null){
	//something is wrong
	warn("No namespace scope defined for any");
	nc = pool.makeAnyName();
    }
    
    // Any matched element gets the shared anyType content, whatever its namespace.
    return pool.makeElement(nc, makeAnyTypeContents());
  }

  private Pattern makeLaxWildcard(XSWildcard wildcard, XSParticle parent)  {
    return makeStrictWildcard(wildcard,parent);
  }

  private Pattern makeSkipWildcard(XSWildcard wildcard, XSParticle parent)  {
    return makeStrictWildcard(wildcard,parent);
  }

  /**
   * The group puts the attributes first and the simple type's text value after them.
   */
  private Pattern makeSimpleWithAttributesContentModel(XSComplexTypeDefinition c){
      Pattern r = null;
      XSSimpleTypeDefinition simpleType = c.getSimpleType();
      r = makeSimpleContentModel(simpleType);
      return addAttributes(c, r);
  }

  private Pattern addAttributes(XSComplexTypeDefinition c, Pattern pattern)  {
    return addAttributes(c,pattern,null);
  }

  /**
   * Each attribute use becomes an attribute holding its type's value pattern and any default or
   * fixed value, wrapped in optional unless required; all are grouped in list order starting from
   * empty. An attribute wildcard adds zero or more attributes of its name class with text values.
   * When selfNS is given, an any-name wildcard is rebuilt through makeAnyName(selfNS).
   */
  private Pattern addAttributes(XSComplexTypeDefinition c, Pattern pattern,NameClass selfNS)  {
    Pattern atts=pool.makeEmpty();
    XSObjectList attlist = c.getAttributeUses();//includes base types
    if(attlist != null){
      int len=attlist.getLength();
      for(int i=0;i<len;i++){
	XSAttributeUse attu=(XSAttributeUse)attlist.item(i);
	XSAttributeDeclaration att=attu.getAttrDeclaration();
	Pattern atpat=makeSimpleContentModel(att.getTypeDefinition());
	atpat=setDefaultFixed(attu.getConstraintType(),attu.getConstraintValue(), atpat);
	
	// A null attribute namespace becomes the empty namespace.
	atpat=pool.makeAttribute(notNull(att.getNamespace()), att.getName(), atpat);
	if(!attu.getRequired()) {
	  atpat = pool.makeOptional(atpat);
	}
	atts = pool.makeGroup(atts,atpat);
      }
    }

    XSWildcard wildcard = c.getAttributeWildcard();
    if (wildcard != null)
      {
        // use the <anyAttribute> name class
        NameClass nc = makeWildcardNameClass(wildcard);
        if (selfNS != null && nc instanceof AnyNameClass)
          nc = pool.makeAnyName(selfNS);
        Pattern p = pool.makeZeroOrMore(pool.makeAttribute(nc, pool.makeText()));
        atts = pool.makeGroup(atts, p);
      }
    return pool.makeGroup(atts,pattern);
  }
  
  /**
   * A fixed value replaces the pattern with that one value, while a default only adds the value as
   * an alternative. The value's datatype comes from a data pattern, or from a choice whose second
   * branch is a value, and is string otherwise. Example: data int with fixed 5 becomes value int
   * 5.
   */
  private Pattern setDefaultFixed(short ct, String cv, Pattern pattern) {
    if(cv != null && "".equals(cv))return pattern;//for Xerces, if constraint value is empty, ignore that value
    if(ct == XSConstants.VC_NONE)return pattern;
      
    if(ct==XSConstants.VC_DEFAULT || ct == XSConstants.VC_FIXED){
      
      Datatype dt; // for fixed and default
      if (pattern instanceof DataPattern)
        dt = ((DataPattern)pattern).getDatatype();
      else if (pattern instanceof ChoicePattern
               && ((ChoicePattern)pattern).p2 instanceof ValuePattern)
        dt = ((ValuePattern)((ChoicePattern)pattern).p2).getDatatype();
      else
          dt = pool.makeStringDatatype();
      Pattern vp=pool.makeValue(dt, cv);
      if(ct == XSConstants.VC_FIXED)
        pattern = vp ;
      else
          pattern = pool.makeChoice(pattern, vp);
    }
    return pattern;
  }

  /**
   * ##other excludes only the first listed namespace, and a list becomes a choice of its
   * namespaces. Anything else, including an empty list, falls back to the shared any-name class.
   */
  private NameClass makeWildcardNameClass(XSWildcard anyAttribute)  {
    NameClass nc=null;
    switch(anyAttribute.getConstraintType()){
    case XSWildcard.NSCONSTRAINT_NOT:
	StringList items = anyAttribute.getNsConstraintList();
	
	if (items.getLength() > 0)
	    nc = pool.makeNsName(notNull(items.item(0)));
	
	if (nc != null)
	    nc = pool.makeAnyName(nc);
	break;
    case XSWildcard.NSCONSTRAINT_LIST:
	nc = makeNameClassList(anyAttribute.getNsConstraintList());
	break;
    }
    
    if (nc == null)
	nc = getAnyNameNameClass();
    return nc;
  }

  private NameClass getAnyNameNameClass()  {
    if (anyNameNameClass == null)
	anyNameNameClass = pool.makeAnyName();
    return anyNameNameClass;
  }

  /**
   * Returns null for an empty list, so callers supply the fallback.
   */
  private NameClass makeNameClassList(StringList namespaces)  {
      NameClass nc = null;
      int len = namespaces.getLength();
      for(int i=0;i<len;i++){
	  String ns=notNull(namespaces.item(i));
	  NameClass tem =pool.makeNsName(ns);
	  if (nc == null)
	      nc = tem;
	  else
	      nc = pool.makeChoiceNameClass(nc, tem);
      }
      return nc;
  }

  /**
   * Maps the absent namespace to the empty string that stands for it in name classes.
   */
  private String notNull(String s) {
    return s == null ? "" : s;
  }

    // Support the get name from pattern
    private static class GetNameVisitor implements MPatternVisitor {
	/**
	 * Set only by visitElement and visitAttribute; every other kind of pattern leaves it null.
	 */
	private String name;
	private GetNameClassVisitor getNameClass = new GetNameClassVisitor();

	GetNameVisitor() {
	}
		
	/**
	 * Only the outermost pattern is examined, because the empty visit methods do not descend. A
	 * group containing an element therefore still yields null.
	 */
	public String getName(Pattern p) {
	    this.name = null;
	    p.accept(this);
	    return this.name;
	}
	
	public void visitEmpty() {}
	public void visitNotAllowed() {}
	public void visitError() {}
	public void visitGroup(Pattern p1, Pattern p2) {}
        public void visitInterleave(Pattern p1, Pattern p2) {}
        public void visitChoice(Pattern p1, Pattern p2) {}
        public void visitOneOrMore(Pattern p) {}
        public void visitMN(Pattern p, int min, int max) {}
        public void visitMStar(Pattern p, int min) {}
        public void visitElement(NameClass nc, Pattern content) {
	    this.name = getNameClass.getName(nc);
	}
        public void visitAttribute(NameClass nc, Pattern value) {
	    this.name = getNameClass.getName(nc);
	}
        public void visitData(Datatype dt) {}
        public void visitDataExcept(Datatype dt, Pattern except) {}
        public void visitValue(Datatype dt, Object obj) {}
        public void visitText() {}
        public void visitList(Pattern p) {}
        
	/**
	 * Yields a local name only for a single-name class; choices, namespace names and any-name give
	 * null.
	 */
	private class GetNameClassVisitor implements NameClassVisitor {
	    private String name;
	    GetNameClassVisitor() {
	    }
	    public String getName(NameClass nc) {
		this.name = null;
		nc.accept (this);
		return this.name;
	    }
	    public void visitChoice(NameClass nc1, NameClass nc2) {}
	    public void visitNsName(String ns) {}
	    public void visitNsNameExcept(String ns, NameClass nc) {}
	    public void visitAnyName() {}
	    public void visitAnyNameExcept(NameClass nc) {}
	    public void visitName(Name name) {
		this.name = name.getLocalName();
	    }
	    public void visitNull() {}
	    public void visitError() {}
	}
    }

    /**
     * Combiner that apply uses to fold the particles of a model group.
     */
    private interface BinaryOp {
	Pattern apply(Pattern pattern1, Pattern pattern2);
    }
 

    /**
     * Unchecked carrier that lets a handler's SAXException leave warn and be rethrown by
     * makeSchemaWalker.
     */
    private static class WrapException extends RuntimeException{
	private SAXException e;
	public WrapException(SAXException e){this.e= e;}
	public SAXException getException(){return e;}
    }

    private static final boolean TESTMN=false;
}
