package com.thaiopensource.relaxng.impl;

import com.objfac.util.Local;
import com.objfac.util.TabCalculator;
import com.objfac.walker.DocumentContext;
import com.objfac.walker.DummyContext;
import com.objfac.walker.IWalker;
import com.objfac.walker.gen.GenerateXMLResult;
import com.objfac.walker.gen.IXMLGenerator;
import com.objfac.xml.schema.SchemaConstants;
import com.thaiopensource.datatype.Datatype2;
import com.thaiopensource.datatype.xsd.QNameDatatype;
import com.thaiopensource.xml.util.Name;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Random;

import org.relaxng.datatype.Datatype;

/**
 * XML generator that writes a sample document for a schema pattern.
 */
public class XMLGenerator implements IXMLGenerator {
	/**
	 * Used for random restricted RelaxNG choice processing.
	 */
	private Random random;
	/**
	 * User supplied preset object holding genration options.
	 */
    private GenerateXMLResult result;

	/**
	 * If true, generate namespace prefixed elements and attributes.
	 */
    private boolean fUseNamespace;
	
	/**
	 * Namespace bound to the alternate prefix.
	 */
    private StringBuffer altNs;
	/**
	 * Prefix used for the first namespace.
	 */
    private String defaultPrefix;
	
	/**
	 * Attributes to add to the root element, as name/value pairs.
	 */
    private String[] rootAttrs;

	/**
	 * The total number of elements generated.
	 */
	private int elementCount;
	
	/**
	 * The maximum number of elements to generate.
	 */
    private int maxElements;
	
	/**
	 * Flag that states if text data is available on the current line.
	 */
    private boolean inText;
	
	private int uniqueId;
	
	/**
	 * The number of namespace prefixes created.
	 */
    private int prefixCount;

	/**
	 * The maximum line length for wrapping lines.
	 */
    private int lineMax;
	private TabCalculator tabber;
	
	/**
	 * The nesting depth.
	 */
	private int nest;
		
	/**
	 * Flag that states we are inside a start element tag definition.
	 */
	boolean inElement;

	/**
	 * The output writer.
	 */    
	private PrintWriter writer;
	/**
	 * Map that maintains the number of times an element occurs in the current
	 * branch of the tree.
	 */
    private HashMap genCount;
	/**
	 * Map of namespace values to in context prefixes.
	 */
    private HashMap nsToPrefix, nsToPrefixHistory, prefixToNs;
	/**
	 * Alternate namespace prefixes.
	 */
    private HashMap nsToAliasPrefix;
	/**
	 * the current length of an output line.
	 */
    private int lineLength;
	
	/**
	 * A list of the current namespaces in scope.
	 */
    private LinkedList nslist;

	/**
	 * Pending prefix.
	 */
    private String  pendingPrefix;
	/**
	 * Pending namespace value.
	 */
    private String  pendingNs;
	private DocumentContext dummyContext = new DummyContext();
	private AttributeGenerator attrGen = new AttributeGenerator();
	private DeterministicGenerator detGen = new DeterministicGenerator();
	private ContentFinder contentFinder = new ContentFinder();

    private static final Integer ONE = new Integer(1);
    private static final Integer TWO = new Integer(2);
    private static final Integer TRE = new Integer(3);
    private static final boolean TRACE = false;

	public void generate(String namespaceUri, String localName,
		String[] rootAttrs, GenerateXMLResult result, IWalker walker,
		PrintWriter writer, boolean useNamespace, int tabWidth, boolean useTabs,
		int lineMax, int maxElements) {
		this.writer = writer;
		genCount = new HashMap();
		nsToPrefix = new HashMap();
		prefixToNs = new HashMap();
		nsToPrefixHistory = new HashMap();
		nsToAliasPrefix = new HashMap();
		nslist = new LinkedList();
		// nest starts at -1 so the root element, after ++nest in startElement, is not indented.
		nest = -1;
		tabber = new TabCalculator(tabWidth, useTabs);
		this.lineMax = lineMax;
		this.maxElements = maxElements;
		this.rootAttrs = rootAttrs;
		fUseNamespace = useNamespace;
		this.result = result;
		elementCount = 0;
		defaultPrefix = result.prefix;
		if (result.randomizeChoices) {
			// Without randomSeed, a fixed seed is used so that randomized output repeats from run
			// to run.
			random = result.randomSeed
				? new Random()
				: new Random(8905532706935593549L);
		}
		// Each document numbers its IDs, prefixes and elements afresh. The maps are cleared
		// afterwards.
		uniqueId = 0;
		prefixCount = 0;
		detGen = new DeterministicGenerator();
		generateElement(new Name(namespaceUri, localName), walker);
		genCount = null;
		nsToPrefix = null;
		prefixToNs = null;
		nsToPrefixHistory = null;
		nsToAliasPrefix = null;
		nslist = null;
		random = null;
	}

	/**
	 * Private - process root element generation.
	 * @param name The root element name object.
	 * @param walker The walker positioned at the root element.
	 */
	private void generateElement(Name name, IWalker walker) {
		genCount.put(name, ONE);
		StringBuffer topNs = getTopNs();
		String qName = name.getLocalName();
		if (fUseNamespace && name.getNamespaceUri().length() > 0) {
			String prefix = getPrefix(name.getNamespaceUri());
			if (prefix.length() > 0) //check for not empty prefix
			{
				qName = prefix + ':' + name.getLocalName();
			}
		}
		startElement(qName);
		if (walker.acceptElement(
			name.getNamespaceUri(),
			name.getLocalName(),
			name.getLocalName()))
		{
			if (rootAttrs != null) {
				// rootAttrs holds name/value pairs, so its length is expected to be even.
				for (int i = 0; i < rootAttrs.length; i+= 2) {
					addAttribute(rootAttrs[i], rootAttrs[i + 1]);
				}
				//ensure only one root element uses the attributes.
				rootAttrs = null;
			}
			// DTD and XML Schema walkers take the deterministic path, which walks the pattern tree
			// directly rather than driving the walker.
			if (walker.isDTD() || walker.isXMLSchema()) {
				deterministicGenerateBody((PatternWalker) walker);
			} else {
				generateElementBody((PatternWalker) walker);
			}
			if (!walker.acceptEndTag(
				name.getNamespaceUri(),
				name.getLocalName(),
				name.getLocalName()))
				walker.skipContents();
		}
		endElement(qName);
		popTopNs(topNs);
	}

	/**
	 * Private - Process the "dataPattern" and "valuePattern" using a deterministic
	 * algorithm that generates the same values for a particular schema pattern
	 * dataPattern and valuePattern parameters.
	 * @param walker - walker for the currently executing pattern.
	 */
	private void deterministicGenerateBody(PatternWalker walker) {
		deterministicGenerateBody(walker.getPattern());
	}

	/**
	 * Private - Process the "dataPattern" and "valuePattern" using a deterministic
	 * algorithm that generates the same values for a particular schema pattern
	 * dataPattern and valuePattern parameters.
	 * @param pattern - current generation pattern.
	 */
	private void deterministicGenerateBody(Pattern pattern) {
		// The outer value is saved and restored around this call, so a nested body does not
		// inherit or overwrite the parent's text.
		String value = detGen.getValue();
		detGen.setValue(null);
		int count = detGen.getCount();
		if (count == maxElements)
			addComment(Local.format("Maximum of {0} elements exceeded", maxElements));
		if (count >= maxElements)
			return;
		detGen.generate(pattern);
		String text = detGen.getValue();
		// Text is written only when no child elements were generated, the count being unchanged,
		// and the start tag is still open.
		if (detGen.getCount() == count && text != null && inElement)
			addText(text);
		detGen.setValue(value);
	}

	/**
	 * Private - deterministic element generator.
	 * @param name - element and namespace name.
	 * @param content - element pattern to use.
	 */
	private void deterministicGenerateElement(Name name, Pattern content) {
		StringBuffer topNs = getTopNs();
		String qName = name.getLocalName();
		if (fUseNamespace && name.getNamespaceUri().length() > 0) {
			String prefix = getPrefix(name.getNamespaceUri());
			if (prefix.length() > 0) //check for not empty prefix
			{
				qName = prefix + ':' + name.getLocalName();
			}
		}
		startElement(qName);
		deterministicGenerateBody(content);
		endElement(qName);
		popTopNs(topNs);
	}

	/**
	 * Private - deterministic attribute generator.
	 * @param name - attribute name with prefix.
	 * @param content - attribute value patter to use.
	 */
	private void deterministicGenerateAttribute(Name name, Pattern content) {
		String qName = getAttrQName(name);
		String value = detGen.getValue();
		detGen.setValue(null);
		detGen.generate(content);
		String attrValue = detGen.getValue();
		// A content pattern that yields no value still gives a well-formed attribute, with the
		// value "value".
		if (attrValue == null)
			attrValue = "value";
		addAttribute(qName, attrValue);
		detGen.setValue(value);
	}

	/**
	 * Private - element generator.
	 * @param name - name object.
	 * @param walker - current generator context.
	 */
	private void generateElement(Name name, PatternWalker walker) {
		// Each name may nest three deep in the current branch. On a fourth nested occurrence a
		// comment is written instead and the walker skips that element's attributes and contents.
		Integer n = (Integer)genCount.get(name);
		if (n == null) {
			genCount.put(name, ONE);
		} else if (n == ONE) {
			genCount.put(name, TWO);
		} else if (n == TWO) {
			genCount.put(name, TRE);
		} else {
			addComment(Local.format(
				"Possible recursive cycle on element {0}. Not generated",
				name.getLocalName()));
			if (walker.acceptElement(
				name.getNamespaceUri(),
				name.getLocalName(),
				name.getLocalName()))
			{
				walker.skipAttributes();
				walker.skipContents();
			}
			return;
		}
		// Elements refused as recursive are not counted. When elementCount reaches maxElements,
		// the comment is written once and that element and every later one are dropped.
		elementCount++;
		if (elementCount == maxElements)
			addComment(Local.format("Maximum of {0} elements exceeded", maxElements));
		if (elementCount >= maxElements)
			return;
		StringBuffer topNs = getTopNs();
		String qName = getElemQName(name);
		startElement(qName);
		if (walker.acceptElement(
			name.getNamespaceUri(),
			name.getLocalName(),
			name.getLocalName()))
		{
			generateElementBody(walker);
			if (!walker.acceptEndTag(
				name.getNamespaceUri(),
				name.getLocalName(),
				name.getLocalName()))
				walker.skipContents();
		}
		popTopNs(topNs);
		endElement(qName);
		// Restore the occurrence count this call saw on entry, so the count tracks only the
		// current branch: siblings with the same name do not add up, while nested copies do.
		if (n == null)
			genCount.remove(name);
		else
			genCount.put(name, n);
	}

	/**
	 * Private - generates attributes and child elements as encoutered from the
	 * input.
	 * @param walker - currently executing pattern walker.
	 */
	private void generateElementBody(PatternWalker walker) {
		generateAttributes(walker);
		generateChildren(walker);
	}

	/**
	 * Private - generates the attributes for the current element of the walker
	 * using AttributeGenerator.generateAttributes.
	 * @param walker - currently executing pattern walker.
	 */
	private void generateAttributes(PatternWalker walker) {
		attrGen.generateAttributes(walker);
		if (!walker.acceptEndAttributes())
			walker.skipAttributes();
	}

	/**
	 * Private - generates the the child elements for the current element walker.
	 * @param walker - currently executing pattern walker.
	 */
	private void generateChildren(PatternWalker walker) {
		if (walker.isTextOnly()) {
			String[] values = walker.getTextValues();
			String[] nsLocal = walker.getElementTypes();
			String value =
				getValueForType(new Name(nsLocal[0], nsLocal[1]), values);
			addText(value);
			walker.acceptTextValue(value,dummyContext);
		} else {
			ElementGenerator ec = new ElementGenerator();
			ec.generateElements(walker);
		}
	}

	private void popTopNs(StringBuffer currentNs) {
		// A null marker with an empty list means nothing was pushed, and there is nothing to pop.
		if (currentNs == null && nslist.size() == 0) {
			return;
		}
		StringBuffer top = (StringBuffer)nslist.getLast();
		// Entries are compared by identity rather than by content. The loop unwinds namespace
		// entries added inside the element until it reaches the entry that was on top at entry,
		// clearing their prefix bindings or the alt binding.
		while (top != currentNs) {
			if (top == altNs)
				altNs = null;
			else {
				String uri = top.toString();
				Object o = nsToPrefix.get(uri);
				nsToPrefix.remove(uri);
				if (o != null)
					prefixToNs.remove(o);
			}
			nslist.removeLast();
			if (nslist.size() == 0)
				break;
			top = (StringBuffer)nslist.getLast();
		}
	}

	/**
	 * Private - gets the top namespace prefix object it being used.
	 * @return The StringBuffer namespace URI in use or null.
	 */
	private StringBuffer getTopNs() {
		StringBuffer ret = null;
		if (nslist.size() > 0)
			ret = (StringBuffer)nslist.getLast();
		return ret;
	}

	private void generateAttribute(Name name, PatternWalker walker) {
		String qName = getAttrQName(name);
		String[] values =
			walker.getAttributeValues(
				name.getNamespaceUri(),
				name.getLocalName(),
				name.getLocalName());
		String[] nsLocal =
			walker.getAttributeTypes(
				name.getNamespaceUri(),
				name.getLocalName(),
				name.getLocalName());
		String value = getValueForType(new Name(nsLocal[0], nsLocal[1]), values);
		addAttribute(qName, value);
		if (!walker.acceptAttribute(
			name.getNamespaceUri(),
			name.getLocalName(),
			name.getLocalName(),
			value,
			dummyContext)) {
			walker.acceptAttributeSkipValue(
				name.getNamespaceUri(),
				name.getLocalName(),
				name.getLocalName());
		}
	}

	/**
	 * Private - gets the fully qulified name of the attribute.
	 * @param name - attribute name object.
	 * @return String attribute name qualified with prefix if required.
	 */
	private String getAttrQName(Name name) {
		String qName = name.getLocalName();
		if (fUseNamespace && name.getNamespaceUri().length() > 0) {
			String prefix = getPrefix(name.getNamespaceUri());
			// The declaration for a new prefix must be written before the attribute name that uses
			// it.
			pushPendingNs();
			if (prefix.length() == 0) {
				//a namespaced attribute needs a non-empty prefix; fall back
				//to the alternate prefix, whose xmlns attribute is also
				//generated.
				prefix = getAltPrefix(name.getNamespaceUri());
				pushPendingNs();
			}
			qName = prefix + ':' + name.getLocalName();
		}
		return qName;
	}

	/**
	 * Private - gets the fully qualified name of the element with prfix.
	 * @param name - element name object.
	 * @return String element qualified name.
	 */
	private String getElemQName(Name name) {
		String qName = name.getLocalName();
		if (fUseNamespace && name.getNamespaceUri().length() > 0) {
			String prefix = getPrefix(name.getNamespaceUri());
			if (prefix.length() > 0) //check for not empty prefix
			{
				qName = prefix + ':' + name.getLocalName();
			}
		}
		return qName;
	}

	private String getValueForType(Name nsLocal, String[] values) {
		if (values.length > 0) {
			return values[0];
		}

		String ret = null;
		if (nsLocal
			.getNamespaceUri()
			.equals("http://www.w3.org/2001/XMLSchema-datatypes")
			|| nsLocal.getNamespaceUri().equals("http://www.w3.org/2001/XMLSchema")) {
			if (nsLocal.getLocalName().equals("ID")) {
				// Each ID is unique ("id0", "id1", ...), and IDREF/IDREFS point to "id0".
				ret = "id" + (uniqueId++);
			} else if (
				nsLocal.getLocalName().equals("IDREF")
					|| nsLocal.getLocalName().equals("IDREFS")) {
				ret = "id0";
			} else {
				ret = (String)SchemaConstants.TYPE_VALUES.get(nsLocal.getLocalName());
			}

		} else if (nsLocal.getNamespaceUri().length() == 0) {
			if ("string".equals(nsLocal.getLocalName())) {
				ret = "string";
			} else if ("token".equals(nsLocal.getLocalName())) {
				ret = "token";
			}
		}

		// Types with no known sample value fall back to the text "String".
		if (ret == null)
			ret = "String";

		return ret;
	}

	/**
	 * Private - create and register a namespace prefix or return the existing
	 * prefix registered for the given namespace URI.
	 * @param namespace The namespace URI to associate with a prefix.
	 * @return The prefix registered for the namespace URI.
	 */
	private String getPrefix(String namespace) {
		if (namespace.length() == 0)
			return "";
		// The XML namespace is bound to xml and is never declared.
		if (namespace.equals("http://www.w3.org/XML/1998/namespace"))
			return "xml";

		Object ret = nsToPrefix.get(namespace);
		String prefix = null;
		if (ret == null) {
			// prefixCount is incremented both here and when a number is appended. Numbered
			// prefixes therefore skip values, for example ns2 and ns4 rather than ns1 and ns2.
			if (prefixCount++ == 0) {
				//the first prefix carries no number.
				if (defaultPrefix != null && defaultPrefix.length() > 0) {
					prefix = defaultPrefix;
				} else {
					prefix = "ns";
				}
			} else {
				// A namespace that was popped and later reused gets the prefix it had before, as
				// long as that prefix is free now.
				prefix = (String)nsToPrefixHistory.get(namespace);
				if (prefix == null)
					prefix = "ns" + (prefixCount++);
			}
			// Keeps prefixes unique in scope. A remembered or default prefix that is already bound
			// gets a new numbered name.
			while (prefixToNs.get(prefix) != null) {
				prefix = "ns" + (prefixCount++);
			}
			nsToPrefix.put(namespace, prefix);
			nsToPrefixHistory.put(namespace, prefix);
			prefixToNs.put(prefix, namespace);
			//the top prefix used will be at the end.
			nslist.add(new StringBuffer(namespace));
			//the declaration stays pending until pushPendingNs writes
			//it as an xmlns attribute.
			pendingNs = namespace;
			pendingPrefix = prefix;
		} else {
			prefix = (String)ret;
		}
		return prefix;
	}

	private String getAltPrefix(String namespace) {
		final String prefix = "alt";
		if (altNs == null) {
			pushPendingNs();
			altNs = new StringBuffer(namespace);
			nslist.add(altNs);
			pendingNs = namespace;
			pendingPrefix = prefix;
		}
		return prefix;
	}

	private void startElement(String name) {
		endStartTag();
		++nest;
		indent();
		print('<');
		print(name);
		inElement = true;
		// The xmlns declaration for the element's own prefix, created by getPrefix before
		// startElement, is written as the first attribute.
		pushPendingNs();
	}

	private void pushPendingNs() {
		//write the pending namespace declaration as an attribute.
		if (pendingNs != null) {
			String prefix = pendingPrefix;
			if (prefix.length() > 0) {
				addAttribute("xmlns:" + prefix, pendingNs);
			} else {
				addAttribute("xmlns", pendingNs);
			}
			pendingNs = null;
			pendingPrefix = null;
		}
	}

	private void endStartTag() {
		if (inElement) {
			println(">");
			inElement = false;
		}
	}

	private void addText(String txt) {
		// Text must come right after the start tag; calling this when no start tag is open is a
		// state error.
		if (!inElement)
			throw new IllegalStateException("text node not in element");
		// Text closes the start tag on the same line. endElement then sees inText and writes the
		// end tag right after the text with no indent.
		print(">");
		inElement = false;
		print(txt);
		inText = true;
	}

	private void addComment(String text) {
		endStartTag();
		indent();
		print("<!--");
		print(text);
		println("-->");
	}

	private void endElement(String name) {
		// An element with no content is written as a self-closing tag, "<x/>".
		if (inElement) {
			print('/');
			endStartTag();
		} else {
			if (!inText)
				indent();
			inText = false;
			print("</");
			print(name);
			println(">");
		}
		--nest;
	}

	private void addAttribute(String name, String value) {
		if (!inElement)
			throw new IllegalStateException("Attribute outside element");
		// The width counts the space, the = sign and the two quotes. For example, a="b" adds
		// 1+1+4=6 characters, and an attribute that would pass lineMax wraps onto an indented new
		// line.
		int width = name.length() + value.length() + 4;
		if (lineLength + width > lineMax) {
			println();
			indent();
			printTab();
		} else
			print(' ');
		print(name);
		print("=\"");
		print(value);
		print('"');
	}

	private void indent() {
		for (int i = 0; i < nest; i++)
			printTab();
	}

	private void print(char c) {
		lineLength++;
		writer.print(c);
	}

	private void print(String s) {
		lineLength += s.length();
		writer.print(s);
	}

	private void println(String s) {
		writer.println(s);
		lineLength = 0;
	}

	private void println() {
		writer.println();
		lineLength = 0;
	}

	private void printTab() {
		String t = tabber.getTab();
		writer.print(t);
		// tabber.getTabWidth() is added rather than the string length, so lineLength follows
		// display columns when tabs are used.
		lineLength += tabber.getTabWidth();
	}

	/**
	 * Generates XML attributes based upon the the "attributePattern" pattern component
	 * of the Relax NG schema.
	 */
	private class AttributeGenerator extends MAbstractPatternFunction {
		private boolean isOptional;
		private PatternWalker walker;
		private int count;

		/**
		 * Generates the XML attributes from the pattern specified by walker.
		 * The method MAbstractFuction abstract method is executed to process
		 * the attribute patterns.
		 * @param walker - current pattern generator.
		 */
		public void generateAttributes(PatternWalker walker) {
			this.walker = walker;
			isOptional = false;
			count = 0;
			walker.getPattern().apply(this);
		}

		/**
		 * Overrides MAbstractFunction method to eliminate processing for
		 * non-attribute pattern types.
		 */
		public Object caseOther(Pattern p) {
			return null;
		}

		/**
		 * Overrides MAbstractFunction method to evaluate only the left
		 * operand of the "AfterPattern".
		 * @param p - the pattern to process.
		 */
		public Object caseAfter(AfterPattern p) {
			return p.p1.apply(this);
		}

		/**
		 * Processes the pattern that is the Relax NG attributePattern and is
		 * to generate the attribute. The pattern objects contain the information on
		 * the attribute name, possible values, the attribute type, etc. The
		 * pattern is processed only if the attribute is required or optional according
		 * to the Relax NG schema encoding. The object GenerateXMLResult 
		 * parent contains the option if optional attributes are to be output
		 * or only required attributes.
		 * @param p The attribute pattern to process.
		 */
		public Object caseAttribute(AttributePattern p) {
			if (!isOptional || result.optionalAttributes) {
				NameClass nc = p.getNameClass();
				if (nc instanceof SimpleNameClass) {
					Name name = ((SimpleNameClass)nc).getName();
					generateAttribute(name, walker);
					count++;
				}
			}
			return null;
		}

		/**
		 * A "group" pattern entails all of its operands match. When choices
		 * are randomized, the operands are visited in random order.
		 * @param p The group pattern.
		 */
		public Object caseGroup(GroupPattern p) {
			Pattern left = p.p1;
			Pattern right = p.p2;
			if (random != null) {
				if (random.nextBoolean()) {
					Pattern x = left;
					left = right;
					right = x;
				}
			}
			left.apply(this);
			right.apply(this);
			return null;
		}

		/**
		 * A choice pattern allows the choice of either or of its operators.
		 * A random or first alternative is tested first depending on the
		 * preset widget value.
		 * @param p The choice pattern to process.
		 */
		public Object caseChoice(ChoicePattern p) {
			Pattern left = p.p1;
			Pattern right = p.p2;
			if (random != null) {
				if (random.nextBoolean()) {
					Pattern x = left;
					left = right;
					right = x;
				}
			}
			boolean oldIO = isOptional;
			int count = this.count;
			// For attributes the choice is treated as done as soon as the left branch produced any
			// attribute.
			isOptional = oldIO || right.isNullable();
			left.apply(this);
			if (this.count == count) {
				this.isOptional = oldIO || left.isNullable();
				right.apply(this);
			}
			isOptional = oldIO;
			return null;
		}

		/**
		 * Interleaved attributes pattern. Allow any order of the operands.
		 * @param p interleave attribute pattern.
		 */
		public Object caseInterleave(InterleavePattern p) {
			Pattern left = p.p1;
			Pattern right = p.p2;
			if (random != null && random.nextBoolean()) {
				Pattern x = left;
				left = right;
				right = x;
			}
			left.apply(this);
			right.apply(this);
			return null;
		}

		/**
		 * Overrides the MAbstractFunction method to skip a ref pattern whose
		 * target pattern is null.
		 * @param p The ref pattern to process.
		 */
		public Object caseRef(RefPattern p) {
			if (p.getPattern() == null)
				return null;
			return p.getPattern().apply(this);
		}

	}

	/**
	 * Processes the elements defined in the Schema pattern walker.
	 */
	private class ElementGenerator extends MAbstractPatternFunction {
		private PatternWalker walker;
		boolean isOptional;
		int count;
		HashSet seen;

		/**
		 * Generates the child elements of the walker's current pattern.
		 * @param walker - current pattern walker.
		 */
		public void generateElements(PatternWalker walker) {
			this.walker = walker;
			isOptional = false;
			count = 0;
			seen = new HashSet();
			walker.getPattern().apply(this);
		}

		public Object caseOther(Pattern p) {
			return null;
		}

		/**
		 * Processes the after pattern by evaluating only its left operand.
		 * @param p - after pattern
		 */
		public Object caseAfter(AfterPattern p) {
			return p.getOperand1().apply(this);
		}

		public Object caseChoice(ChoicePattern p) {
			Pattern left = p.p1;
			Pattern right = p.p2;
			if (random != null) {
				if (random.nextBoolean()) {
					Pattern x = left;
					left = right;
					right = x;
				}
			} else if (seen.contains(p)) {
				Pattern x = left;
				left = right;
				right = x;
				seen.remove(p);
			} else
				seen.add(p);

			boolean oldIO = isOptional;
			int count = this.count;
			// Left is optional when the other branch could match empty. If left emits nothing,
			// right is tried and is optional when left is nullable.
			isOptional = oldIO || right.isNullable();
			left.apply(this);
			if (this.count == count) {
				isOptional = oldIO || left.isNullable();
				right.apply(this);
			}
			isOptional = oldIO;
			return null;
		}

		public Object caseElement(ElementPattern p) {
			if (!isOptional || result.optionalElements) {
				NameClass nc = p.getNameClass();
				if (nc instanceof SimpleNameClass) {
					Name name = ((SimpleNameClass)nc).getName();
					generateElement(name, walker);
					count++;
				}
			}
			return null;
		}

		public Object caseGroup(GroupPattern p) {
			p.p1.apply(this);
			p.p2.apply(this);
			return null;
		}

		public Object caseInterleave(InterleavePattern p) {
			Pattern left = p.p1;
			Pattern right = p.p2;
			if (random != null && random.nextBoolean()) {
				Pattern x = left;
				left = right;
				right = x;
			}
			left.apply(this);
			right.apply(this);
			return null;
		}

		public Object caseOneOrMore(OneOrMorePattern p) {
			boolean oldIO = isOptional;
			// A repeat count of zero still emits one copy when the repetition is required. For an
			// optional one it emits none.
			int count =
				((result.repeatCount == 0 && !isOptional) ? 1 : result.repeatCount);
			isOptional = false;
			while (count-- > 0)
				p.getOperand().apply(this);
			isOptional = oldIO;
			return super.caseOneOrMore(p);
		}

		public Object caseMStar(MStarPattern p) {
			boolean oldIO = isOptional;
			int count = Math.max(p.getM(),
				((result.repeatCount == 0 && !isOptional) ? 1 : result.repeatCount));
			isOptional = false;
			while (count-- > 0)
				p.getOperand().apply(this);
			isOptional = oldIO;
			return super.caseMStar(p);
		}

		public Object caseMN(MNPattern p) {
			boolean oldIO = isOptional;
			int count = Math.max(p.getM(),
				((result.repeatCount == 0 && !isOptional)
					? 1
					: Math.min(result.repeatCount, p.getN())));
			isOptional = false;
			while (count-- > 0)
				p.getOperand().apply(this);
			isOptional = oldIO;
			return super.caseMN(p);
		}

		/**
		 * Overrides the default method to skip a ref pattern whose target
		 * pattern is null.
		 * @param p The Refpattern to process.
		 */
		public Object caseRef(RefPattern p) {
			if (p.getPattern() == null)
				return null;
			return p.getPattern().apply(this);
		}

	}

	/**
	 * Answers whether a pattern holds an element, text or a value, which come after the start tag.
	 */
	private static class ContentFinder extends PatternWalker.ElementFinder {
		public Object caseText(TextPattern p) {
			return Boolean.TRUE;
		}

		public Object caseData(DataPattern p) {
			return Boolean.TRUE;
		}

		public Object caseDataExcept(DataExceptPattern p) {
			return Boolean.TRUE;
		}

		public Object caseValue(ValuePattern p) {
			return Boolean.TRUE;
		}

		public Object caseList(ListPattern p) {
			return Boolean.TRUE;
		}

		public Object caseRef(RefPattern p) {
			return p.getPattern() == null ? Boolean.FALSE : p.getPattern().apply(this);
		}
	}

	/**
	 * Deterministic value generator.
	 */
	private class DeterministicGenerator extends MAbstractPatternFunction {
		boolean isOptional;
		int count;
		HashSet recursive;
		HashSet seen;
		String value;

		DeterministicGenerator() {
			isOptional = false;
			count = 0;
			recursive = new HashSet();
			seen = new HashSet();
			value = null;
		}

		public void generate(Pattern p) {
			p.apply(this);
		}

		public String getValue() {
			return value;
		}


		/**
		 * Returns the count of emements generated.
		 * @return the number of elements generated.
		 */
		public int getCount() {
			return count;
		}

		/**
		 * Sets the current generated value.
		 * @param value the value, or null to clear it.
		 */
		public void setValue(String value) {
			this.value = value;
		}


		/**
		 * Generates a value for the pattern's datatype. Datatype2 types get
		 * the value for their XSD type name, Boolean datatypes get "true" and
		 * all others "string".
		 */
		public Object caseData(DataPattern p) {
			// Only the first value found in a pattern is kept, and later data, value or text
			// patterns are ignored.
			if (value != null) {
				return null;
			}
			Datatype datatype = p.getDatatype();
			if (datatype instanceof Datatype2) {
				String t = ((Datatype2) datatype).getTypeName();
				Name name = new Name("http://www.w3.org/2001/XMLSchema-datatypes", t);
				value = getValueForType(name, new String[0]);
			} else {
				if (datatype.getClass().getName().endsWith(
					".BooleanDatatype")) {
					value = "true";
				} else {
					value = "string";
				}
			}
			return caseOther(p);
		}

		public Object caseValue(ValuePattern p) {
			if (this.value != null) {
				return null;
			}
			Datatype datatype = p.getDatatype();
			if (datatype instanceof Datatype2) {
				if ("QName".equals(((Datatype2) datatype).getTypeName())) {
					Object value = p.getValue();
					if (value instanceof QNameDatatype.QName) {
						// A pending declaration is written first so that a new prefix from
						// getPrefix can be declared on its own. The QName text then uses a bound
						// prefix.
						pushPendingNs();
						QNameDatatype.QName qname = (QNameDatatype.QName) value;
						String ns = qname.namespaceURI;
						String prefix = getPrefix(ns);
						pushPendingNs();
						this.value = prefix + ':' + qname.localName;
					}
				} else {
					this.value = p.getValue().toString();
				}
			} else {
				this.value = p.getValue().toString();
			}
			return null;
		}

		public Object caseText(TextPattern p) {
			if (value != null) {
				return null;
			}
			value = "text";
			return null;
		}

		/** A list's value is the value of its item pattern. */
		public Object caseList(ListPattern p) {
			return p.getOperand().apply(this);
		}

		public Object caseElement(ElementPattern p) {
			if (!isOptional || result.optionalElements) {
				NameClass nc = p.getNameClass();
				if (nc instanceof SimpleNameClass) {
					Name name = ((SimpleNameClass) nc).getName();
					// count is raised before the element is generated, so a choice counts this
					// branch as productive even if the element hits the maxElements limit. Past
					// the limit the element is not written.
					count++;
					if (count <= maxElements)
						deterministicGenerateElement(name, p.getContent());
				}
			}
			return null;
		}

		public Object caseAttribute(AttributePattern p) {
			if (!isOptional || result.optionalAttributes) {
				NameClass nc = p.getNameClass();
				if (nc instanceof SimpleNameClass) {
					Name name = ((SimpleNameClass) nc).getName();
					deterministicGenerateAttribute(name, p.getContent());
				}
			}
			return null;
		}

		public Object caseOther(Pattern p) {
			return null;
		}

		/**
		 * Processes the Relax NG after pattern by evaluating only its left
		 * operand.
		 * @param p - after pattern
		 */
		public Object caseAfter(AfterPattern p) {
			return p.getOperand1().apply(this);
		}

		public Object caseChoice(ChoicePattern p) {
			Pattern left = p.p1;
			Pattern right = p.p2;
			if (random != null) {
				if (random.nextBoolean()) {
					Pattern x = left;
					left = right;
					right = x;
				}
			} else if (seen.contains(p)) {
				Pattern x = left;
				left = right;
				right = x;
				seen.remove(p);
			} else
				seen.add(p);

			boolean oldIO = isOptional;
			// The choice is treated as satisfied when the left branch emitted at least one
			// element, seen as a change in count, or a value. Only then is the right branch
			// skipped.
			int count = this.count;
			String value = this.value;
			isOptional = oldIO || right.isNullable();
			left.apply(this);
			if (this.count == count && this.value == value) {
				isOptional = oldIO || left.isNullable();
				right.apply(this);
			}
			isOptional = oldIO;
			return null;
		}

		public Object caseGroup(GroupPattern p) {
			Pattern left = p.p1;
			Pattern right = p.p2;
			// Attributes go in the start tag, so content followed by attributes only is written
			// attributes first.
			if (!((Boolean)right.apply(contentFinder)).booleanValue()
				&& ((Boolean)left.apply(contentFinder)).booleanValue()) {
				left = p.p2;
				right = p.p1;
			}
			left.apply(this);
			right.apply(this);
			return null;
		}

		public Object caseInterleave(InterleavePattern p) {
			Pattern left = p.p1;
			Pattern right = p.p2;
			if (random != null && random.nextBoolean()) {
				Pattern x = left;
				left = right;
				right = x;
			}
			left.apply(this);
			right.apply(this);
			return null;
		}

		public Object caseOneOrMore(OneOrMorePattern p) {
			boolean oldIO = isOptional;
			int count =
				((result.repeatCount == 0 && !isOptional) ? 1 : result.repeatCount);
			isOptional = false;
			while (count-- > 0)
				p.getOperand().apply(this);
			isOptional = oldIO;
			return super.caseOneOrMore(p);
		}

		public Object caseMStar(MStarPattern p) {
			boolean oldIO = isOptional;
			int count = Math.max(p.getM(),
				((result.repeatCount == 0 && !isOptional) ? 1 : result.repeatCount));
			isOptional = false;
			while (count-- > 0)
				p.getOperand().apply(this);
			isOptional = oldIO;
			return super.caseMStar(p);
		}

		public Object caseMN(MNPattern p) {
			boolean oldIO = isOptional;
			int count = Math.max(p.getM(),
				((result.repeatCount == 0 && !isOptional)
					? 1
					: Math.min(result.repeatCount, p.getN())));
			isOptional = false;
			while (count-- > 0)
				p.getOperand().apply(this);
			isOptional = oldIO;
			return super.caseMN(p);
		}

		/**
		 * Override the deafult a method to eliminate a recursive cycle in the pattern.
		 * A recursive cycle is detected when the same Ref pattern object is tested winthin
		 * its pattern hierarchy.
		 * @param p The Refpattern to process.
		 */
		public Object caseRef(RefPattern p) {
			if (p.getPattern() == null)
				return null;
			// The ref is held in recursive only while its target is being walked. A ref reached
			// again inside its own expansion is skipped, which stops infinite recursion.
			if (recursive.contains(p)) {
				return null;
			}
			recursive.add(p);
			p.getPattern().apply(this);
			recursive.remove(p);
			return null;
		}
	}
}
