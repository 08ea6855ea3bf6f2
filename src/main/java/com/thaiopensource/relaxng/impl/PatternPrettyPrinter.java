/*
 * Writes a Pattern tree as a RELAX NG grammar in XML syntax. dump first rebuilds the pattern with
 * NormalizeRefsFunction, which puts a PrettyRefPattern in front of each element and each ref that
 * has a pattern, and lists them in patternList. setDefines then keeps only the refs that should
 * become define elements. A second pass over the tree gathers namespace URIs and datatype library
 * counts, so the grammar start tag can declare prefixes and a default datatypeLibrary. The dump
 * visitors then write start and each define, while the small writer methods track the open start
 * tag, a stack of tag names and the indent depth.
 */
package com.thaiopensource.relaxng.impl;

import com.thaiopensource.datatype.xsd.QNameDatatype;
import com.thaiopensource.xml.util.Name;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import org.relaxng.datatype.Datatype;

public class PatternPrettyPrinter {
  /**
   * True while the last start tag still lacks its closing '>', so attribute can still add to it;
   * startElement, data and endElement close it.
   */
  private boolean startTagOpen = false;
  /**
   * Names of the open elements, pushed by startElement and popped by endElement to write matching
   * end tags.
   */
  private final Vector tagStack = new Vector();
  private final PrintWriter writer;
  /**
   * Current nesting depth, used as the indent count; startElement raises it before any children
   * and endElement lowers it.
   */
  private int level = 0;
  /**
   * Set after text content so the following end tag stays on the text's line instead of starting a
   * new indented line.
   */
  private boolean suppressIndent = false;
  /**
   * Filled during normalization in first-seen order; after setDefines it holds only the refs
   * written as define elements, in that order.
   */
  private final Vector patternList = new Vector();
  /**
   * Writes every combinator as its own element; used for attribute values.
   */
  private final PatternVisitor patternVisitor = new DumpPatternVisitor();
  /**
   * The group, choice and interleave variants write nested children of that same combinator
   * without a wrapping element, where the parent already implies it.
   */
  private final PatternVisitor groupPatternVisitor = new GroupDumpPatternVisitor();
  private final PatternVisitor choicePatternVisitor = new ChoiceDumpPatternVisitor();
  private final PatternVisitor interleavePatternVisitor = new InterleaveDumpPatternVisitor();
  private final NameClassVisitor nameClassVisitor = new DumpNameClassVisitor();
  /**
   * Used inside name-class choices and excepts, where names must be name elements.
   */
  private final NameClassVisitor choiceNameClassVisitor = new ChoiceDumpNameClassVisitor();
  private final PatternVisitor collectNamespacesVisitor = new CollectNamespacesVisitor();
  private final NameClassVisitor collectNamespaces = new CollectNamespaces();
  private final PatternFunction normalizeRefsFunction = new NormalizeRefsFunction();
  private final PatternPool pool = new PatternPool();
  /**
   * Namespace URIs seen in any name class; namespaceAttributes assigns each a prefix in prefixes.
   */
  private final HashSet namespaces = new HashSet();
  private final HashMap prefixes = new HashMap();
  /**
   * Maps a datatype library URI to a Count of the data and value patterns that use it.
   */
  private final HashMap dtcounts = new HashMap();
  /**
   * Refs written as ref elements; any ref not in this set is inlined where it occurs.
   */
  private final HashSet defines = new HashSet();
  private String defaultLibrary;
  /**
   * Define names already handed out, so uniqueDefineName never repeats one.
   */
  private HashSet definedNames = new HashSet();

  private static class Count {

    /**
     * Starts at 1 because a Count is created on the first occurrence.
     */
    private int count = 1;

    public Count() {
    }

    public void increment() {
      count++;
    }

    public int getCount() {
      return count;
    }
  }

  /**
   * Uses template mode and a define threshold of 10.
   */
  static public void dump(PrintWriter writer, Pattern p) {
    PatternPrettyPrinter pp = new PatternPrettyPrinter(writer);
    pp.dump(p, true, 10);
  }

  /**
   * The PrintWriter wrapping os is flushed at the end of the dump, not closed.
   */
  static public void dump(OutputStream os, Pattern p) {
    PatternPrettyPrinter pp = new PatternPrettyPrinter(new PrintWriter(os));
    pp.dump(p, true, 10);
  }

  /**
   * With template, elements not nested in another element become defines; refs used more than
   * defineThreshold times also become defines.
   */
  static public void dump(PrintWriter writer, Pattern p, boolean template, int defineThreshold) {
    PatternPrettyPrinter pp = new PatternPrettyPrinter(writer);
    pp.dump(p, template, defineThreshold);
  }

  static public void dump(OutputStream os, Pattern p, boolean template, int defineThreshold) {
    PatternPrettyPrinter pp = new PatternPrettyPrinter(new PrintWriter(os));
    pp.dump(p, template, defineThreshold);
  }

  private PatternPrettyPrinter(PrintWriter writer) {
    this.writer = writer;
  }

  private void dump(Pattern p, boolean template, int defineThreshold) {
    // Must run first: it fills patternList and the use counts that setDefines reads, and it
    // replaces element contents with refs.
    p = p.applyForPattern(normalizeRefsFunction);
    setDefines(p, template, defineThreshold);
    // Namespaces and library counts must be known before the grammar start tag is written, because
    // the prefix declarations and datatypeLibrary go on that tag and later visitors look prefixes
    // up.
    p.accept(collectNamespacesVisitor);
    setDefaultLibrary();
    startElement("grammar");
    attribute("xmlns", "http://relaxng.org/ns/structure/1.0");
    // Runs while the grammar start tag is still open, so the xmlns declarations land on it.
    namespaceAttributes();

    if (defaultLibrary != null)
      attribute("datatypeLibrary", defaultLibrary);
    startElement("start");
    // The group visitor writes the members of a top-level group directly inside start.
    p.accept(groupPatternVisitor);
    endElement();
    // Each surviving ref writes its own pattern; refs inside it that are in defines become ref
    // elements and the rest are inlined.
    for (int i = 0; i < patternList.size(); i++) {
      startElement("define");
      RefPattern r = (RefPattern)patternList.elementAt(i);
      attribute("name", r.getName());
      r.getPattern().accept(groupPatternVisitor);
      endElement();
    }
    endElement();
    writer.println();
    writer.flush();
  }

  /**
   * Non-qualifying refs are dropped from patternList in place. With threshold 10 and template
   * false, a non-recursive ref with uses 11 stays, while one with uses 10 is removed and inlined
   * wherever it is referenced.
   */
  private void setDefines(Pattern p, boolean template, int defineThreshold) {
    for (Iterator iter = patternList.iterator(); iter.hasNext();) {
      PatternPool.PrettyRefPattern r = (PatternPool.PrettyRefPattern)iter.next();
      if ((template && r.level == 0) ||
          r.uses > defineThreshold ||
          r.recursive) {
        r.setName(uniqueDefineName(r.getName()));
        defines.add(r);
      }
      else
        iter.remove();
    }
  }

  /**
   * Appends _2, _3 and so on until the name is unused: if "foo" and "foo_2" are taken, the next
   * foo becomes "foo_3". The name chosen is recorded so later calls skip it.
   */
  private String uniqueDefineName(String name) {
    String result = name;
    int n = 2;
    while (definedNames.contains(result))
      result = name + '_' + n++;
    definedNames.add(result);
    return result;
  }

  /**
   * Picks the library with the highest count, ignoring the "" built-in library. Because only a
   * strictly larger count replaces the choice, a tie goes to whichever entry the HashMap yields
   * first.
   */
  private void setDefaultLibrary() {
    Iterator dtlibraries = dtcounts.entrySet().iterator();
    defaultLibrary = null;
    int max = 0;
    while (dtlibraries.hasNext()) {
      Map.Entry me = (Map.Entry)dtlibraries.next();
      if (!"".equals(me.getKey())) {
        int count = ((Count)me.getValue()).getCount();
        if (max < count) {
          max = count;
          defaultLibrary = (String)me.getKey();
        }
      }
    }
    // The XML Schema namespace is mapped to the datatypes URI used in datatypeLibrary;
    // typeAttribute applies the same mapping, so its comparison with defaultLibrary matches.
    if (defaultLibrary != null) {
      if (defaultLibrary.equals("http://www.w3.org/2001/XMLSchema"))
        defaultLibrary = "http://www.w3.org/2001/XMLSchema-datatypes";
    }
  }

  /**
   * Assigns prefixes ns1, ns2 and so on in the set's iteration order and declares each on the open
   * grammar tag.
   */
  private void namespaceAttributes() {
    Iterator iter = namespaces.iterator();
    int i = 1;
    while (iter.hasNext()) {
      String ns = (String)iter.next();
      // The RELAX NG namespace is the grammar's default and the empty namespace needs none, so
      // neither gets a prefix; names in the RELAX NG namespace are later written with an explicit
      // ns attribute.
      if (ns.equals("http://relaxng.org/ns/structure/1.0") || ns.equals("")) 
        continue;
      // The XML namespace is bound to xml and is never declared.
      if (ns.equals("http://www.w3.org/XML/1998/namespace")) {
        prefixes.put(ns, "xml");
        continue;
      }
      // i advances only for declared prefixes, so the numbers have no gaps.
      String prefix = "ns" + i++;
      prefixes.put(ns, prefix);
      attribute("xmlns:" + prefix, ns);
    }
  }

  /**
   * Closes any open parent start tag, since this element becomes its content, then leaves the new
   * tag open for attribute calls.
   */
  private void startElement(String name) {
    closeStartTag();
    indent(level);
    write('<');
    write(name);
    push(name);
    startTagOpen = true;
    level++;
  }
  
  private void closeStartTag() {
    if (startTagOpen) {
      startTagOpen = false;
      write('>');
    }
  }

  /**
   * A start tag must still be open; startTagOpen is not checked here.
   */
  private void attribute(String name, String value) {
    write(' ');
    write(name);
    write('=');
    write('"');
    chars(value, true);
    write('"');
  }

  /**
   * An empty string writes nothing and leaves the start tag open, so a param with an empty value
   * comes out as <param name="x"/>.
   */
  private void data(String str) {
    if (str.length() > 0) {
      closeStartTag();
      chars(str, false);
      suppressIndent = true;
    }
  }

  /**
   * A double quote is escaped only in attribute values, because attribute writes them inside
   * double quotes.
   */
  private void chars(String str, boolean isAttribute) {
    int len = str.length();
    for (int i = 0; i < len; i++) {
      char c = str.charAt(i);
      switch (c) {
      case '<':
        write("&lt;");
        break;
      case '>':
        write("&gt;");
        break;
      case '&':
        write("&amp;");
        break;
      case '"':
        if (isAttribute)
          write("&quot;");
        else
          write(c);
        break;
      default:
        write(c);
      }
    }
  }

  /**
   * If nothing was written since the start tag, it is closed as "/>", and the name is still popped
   * to keep the stack in step.
   */
  private void endElement() {
    level--;
    if (startTagOpen) {
      startTagOpen = false;
      write("/>");
      pop();
    }
    else {
      // After text content the end tag follows on the same line; otherwise it starts a new line at
      // the parent's depth.
      if (!suppressIndent)
        indent(level);
      write("</");
      write(pop());
      write(">");
    }
    // Reset so only the end tag straight after text is affected.
    suppressIndent = false;
  }

  /**
   * Two spaces per level. The newline comes first, so the output begins with an empty line before
   * grammar.
   */
  private void indent(int level) {
    writer.println();
    for (int i = 0; i < level; i++)
      write("  ");
  }

  private void write(String str) {
    writer.print(str);
  }

  private void write(char c) {
    writer.print(c);
  }

  private void push(String str) {
    tagStack.addElement(str);
  }

  private String pop() {
    String str = (String)tagStack.lastElement();
    // Shrinking the Vector by one removes the top name.
    tagStack.setSize(tagStack.size() - 1);
    return str;
  }

  /**
   * Writes each pattern kind as its RELAX NG element; the subclasses override one combinator so
   * its nested children are written inline.
   */
  class DumpPatternVisitor implements PatternPool.RefPatternVisitor {

    public void visitRef(RefPattern p) {
      // A ref that is not a define is inlined with this same visitor, so it keeps the surrounding
      // group or choice context.
      if (defines.contains(p)) {
        startElement("ref");
        attribute("name", p.getName());
        endElement();
      }
      else
        p.getPattern().accept(this);
    }

    public void visitEmpty() {
      startElement("empty");
      endElement();
    }

    public void visitNotAllowed() {
      startElement("notAllowed");
      endElement();
    }

    public void visitError() {
      startElement("error");
      endElement();
    }
   
    /**
     * Groups nest to the left: group(group(group(a,b),c),d). The loop walks that spine pushing d
     * and then c, ending with p1=a and p2=b. It writes a and b, then pops c and then d, so all
     * four go into one group element in order a b c d without recursing down the spine.
     */
    public void visitGroup(Pattern p1, Pattern p2) {
      startElement("group");
      if (p1 instanceof GroupPattern) {
         LinkedList stack = new LinkedList();
         while (p1 instanceof GroupPattern) {
           stack.add(p2);
           GroupPattern temp = (GroupPattern)p1;
           p1 = temp.p1;
           p2 = temp.p2;
         }     
         p1.accept(groupPatternVisitor);
         p2.accept(groupPatternVisitor);
         while (stack.size() > 0) {       
           ((Pattern) stack.removeLast()).accept(groupPatternVisitor);
         } 
      }
      else {
        p1.accept(groupPatternVisitor);
        p2.accept(groupPatternVisitor);
      }       
      endElement();
    }
    
    public void visitInterleave(Pattern p1, Pattern p2) {
      // An interleave whose first side is text is written as mixed and the text is dropped, since
      // mixed implies it.
      if (p1 instanceof TextPattern) {
        startElement("mixed");
        p2.accept(groupPatternVisitor);
        endElement();
      }
      else {
        startElement("interleave");
        p1.accept(interleavePatternVisitor);
        p2.accept(interleavePatternVisitor);
        endElement();
      }
    }

    public void visitChoice(Pattern p1, Pattern p2) {
      // choice(x, empty) becomes optional x, and choice(oneOrMore x, empty) becomes zeroOrMore x.
      // Only empty as the second operand is recognised.
      if (p2 instanceof EmptyPattern) {
        if (p1 instanceof OneOrMorePattern) {
          startElement("zeroOrMore");
          ((OneOrMorePattern)p1).getOperand().accept(groupPatternVisitor);
          endElement();
        }
        else {
          startElement("optional");
          p1.accept(groupPatternVisitor);
          endElement();
        }
      }
      else {
        startElement("choice");
        // The choice visitor writes nested choices on either side as alternatives of this one
        // element.
        p1.accept(choicePatternVisitor);
        p2.accept(choicePatternVisitor);
        endElement();
      }
    }

    public void visitOneOrMore(Pattern p) {
      startElement("oneOrMore");
      p.accept(groupPatternVisitor);
      endElement();
    }

    /**
     * Writes m required copies followed by n-m optional ones. For m=2 and n=4 this is p, p,
     * optional p, optional p. Outside a group the copies are wrapped in one.
     */
    public void visitMN(Pattern p, int m, int n) {
      // Inside a group the copies join the surrounding sequence; elsewhere, for example as one
      // alternative of a choice, they need their own group to stay together.
      boolean wrap = this != groupPatternVisitor;
      if (wrap)
        startElement("group");
      for (int i = 0; i < m; i++)
        p.accept(groupPatternVisitor);
      n = n - m;
      for (int i = 0; i < n; i++) {
        startElement("optional");
        p.accept(groupPatternVisitor);
        endElement();
      }
      if (wrap)
        endElement();
    }

    /**
     * Writes m-1 plain copies and then oneOrMore. For m=3 this is p, p, oneOrMore p. Outside a
     * group the copies are wrapped in one.
     */
    public void visitMStar(Pattern p, int m) {
      boolean wrap = this != groupPatternVisitor;
      if (wrap)
        startElement("group");
      for (int i = 1; i < m; i++)
        p.accept(groupPatternVisitor);
      startElement("oneOrMore");
      p.accept(groupPatternVisitor);
      endElement();
      if (wrap)
        endElement();
    }
      
    public void visitElement(NameClass nc, Pattern content) {
      startElement("element");
      // The name class is written right after startElement, so a simple name lands as a name
      // attribute on the still-open tag; the content then uses the group visitor, so a sequence
      // appears as direct children.
      nc.accept(nameClassVisitor);
      content.accept(groupPatternVisitor);
      endElement();
    }

    public void visitAttribute(NameClass nc, Pattern value) {
      startElement("attribute");
      nc.accept(nameClassVisitor);
      // The plain visitor keeps a group value inside its own group element.
      value.accept(patternVisitor);
      endElement();
    }

    public void visitData(Datatype dt) {
      dataExcept(dt, null);
    }

    /**
     * Datatypes that are not DatatypeWrapper are written as text, and any except is then dropped.
     */
    private void dataExcept(Datatype dt, Pattern except) {
      if (dt instanceof DatatypeWrapper) {
        startElement("data");
        typeAttribute(dt);
        DatatypeWrapper wrapper = (DatatypeWrapper)dt;
        // Params are written in the wrapper's iterator order, each value as text content, and they
        // come before except as RELAX NG requires.
        for (Iterator iter = wrapper.paramIterator(); iter.hasNext();) {
          startElement("param");
          Map.Entry entry = (Map.Entry)iter.next();
          attribute("name", (String)entry.getKey());
          data((String)entry.getValue());
          endElement();
        }
        if (except != null) {
          startElement("except");
          except.accept(groupPatternVisitor);
          endElement();
        }
        endElement();
      }
      else {
        startElement("text");
        endElement();
      }
    }

    /**
     * datatypeLibrary is written only when it differs from the grammar's default. A type that is
     * not a DatatypeWrapper is written as token in the built-in "" library.
     */
    private void typeAttribute(Datatype dt) {
      if (dt instanceof DatatypeWrapper) {
        DatatypeWrapper wrapper = (DatatypeWrapper)dt;
        String lib = wrapper.getLibraryName();
        if (lib.equals("http://www.w3.org/2001/XMLSchema"))
          lib = "http://www.w3.org/2001/XMLSchema-datatypes";
        String type = wrapper.getDatatypeName();
        attribute("type", type);
        if (!lib.equals(defaultLibrary))
          attribute("datatypeLibrary", lib);
      }
      else {
        attribute("type", "token");
        attribute("datatypeLibrary", "");
      }
    }       

    public void visitDataExcept(Datatype dt, Pattern except) {
      dataExcept(dt, except);
    }

    public void visitValue(Datatype dt, Object obj) {
      startElement("value");
      typeAttribute(dt);
      // A QName value is written as its local name, in the namespace that ns gives it.
      if (obj instanceof QNameDatatype.QName)
        attribute("ns", ((QNameDatatype.QName)obj).namespaceURI);
      // The value text goes after the attributes, taken from toString.
      data(obj.toString());
      endElement();
    }

    public void visitText() {
      startElement("text");
      endElement();
    }

    public void visitList(Pattern p) {
      startElement("list");
      p.accept(groupPatternVisitor);
      endElement();
    }
  }

  /**
   * Used wherever the parent already implies a sequence (start, define, element, oneOrMore,
   * optional, list, except), so group members are written directly; nested groups on either side
   * are inlined the same way.
   */
  class GroupDumpPatternVisitor extends DumpPatternVisitor {
    public void visitGroup(Pattern p1, Pattern p2) {
      if (p1 instanceof GroupPattern) {
         LinkedList stack = new LinkedList();
         while (p1 instanceof GroupPattern) {
           stack.add(p2);
           GroupPattern temp = (GroupPattern)p1;
           p1 = temp.p1;
           p2 = temp.p2;
         }     
         p1.accept(this);
         p2.accept(this);
         while (stack.size() > 0) {       
           ((Pattern) stack.removeLast()).accept(this);
        } 
      }
      else {
        p1.accept(this);
        p2.accept(this);
      }       
    }
  }

  /**
   * Nested choices are merged into the enclosing choice element. Inside a choice, choice(x, empty)
   * is therefore written as x followed by empty rather than as optional.
   */
  class ChoiceDumpPatternVisitor extends DumpPatternVisitor {
    public void visitChoice(Pattern p1, Pattern p2) {
      p1.accept(this);
      p2.accept(this);
    }
  }

  /**
   * Nested interleaves are merged into the enclosing interleave element.
   */
  class InterleaveDumpPatternVisitor extends DumpPatternVisitor {
    public void visitInterleave(Pattern p1, Pattern p2) {
      p1.accept(this);
      p2.accept(this);
    }
  }

  /**
   * Writes name classes; a simple name becomes an attribute of the enclosing element or attribute
   * tag when it can.
   */
  class DumpNameClassVisitor implements NameClassVisitor {
    public void visitChoice(NameClass nc1, NameClass nc2) {
      startElement("choice");
      nc1.accept(choiceNameClassVisitor);
      nc2.accept(choiceNameClassVisitor);
      endElement();
    }

    public void visitNsName(String ns) {
      startElement("nsName");
      attribute("ns", ns);
      endElement();
    }

    public void visitNsNameExcept(String ns, NameClass nc) {
      startElement("nsName");
      attribute("ns", ns);
      startElement("except");
      nc.accept(choiceNameClassVisitor);
      endElement();
      endElement();
    }
    
    public void visitAnyName() {
      startElement("anyName");
      endElement();
    }
    public void visitAnyNameExcept(NameClass nc) {
      startElement("anyName");
      startElement("except");
      nc.accept(choiceNameClassVisitor);
      endElement();
      endElement();
    }
    
    /**
     * The enclosing start tag must still be open. A name with no namespace is written as its local
     * name, a name with a known prefix as prefix:local, and any other name as a name child element
     * with an explicit ns.
     */
    public void visitName(Name name) {
      String ns = name.getNamespaceUri();
      String prefix = (String)prefixes.get(ns);
      if ("".equals(ns))
        attribute("name", name.getLocalName());
      else if (prefix != null) 
        attribute("name", prefix + ':' + name.getLocalName());
      else {
        startElement("name");
        attribute("ns", ns);
        data(name.getLocalName());
        endElement();
      }
    }
    
    public void visitError() {
      startElement("error");
      endElement();
    }

    /**
     * A null name class is written as anyName.
     */
    public void visitNull() {
      visitAnyName();
    }
  }

  class ChoiceDumpNameClassVisitor extends DumpNameClassVisitor {
    public void visitChoice(NameClass nc1, NameClass nc2) {
      nc1.accept(this);
      nc2.accept(this);
    }

    /** Inside a choice or an except, a name is always a name element. */
    public void visitName(Name name) {
      String ns = name.getNamespaceUri();
      String prefix = (String)prefixes.get(ns);
      startElement("name");
      if (prefix == null && !"".equals(ns))
        attribute("ns", ns);
      data(prefix == null ? name.getLocalName() : prefix + ':' + name.getLocalName());
      endElement();
    }
  }

   /**
    * Walks the whole pattern, including define bodies reached through refs, collecting name-class
    * namespaces and counting datatype libraries for setDefaultLibrary.
    */
   class CollectNamespacesVisitor implements PatternPool.RefPatternVisitor {
    /**
     * Refs already entered, so recursive refs don't loop and shared bodies are counted once.
     */
    HashSet refs = new HashSet();

    public void visitRef(RefPattern p) {
      if (!refs.contains(p)) {
        refs.add(p);
        p.getPattern().accept(this);
      }
    }

    public void visitEmpty() {
    }

    public void visitNotAllowed() {
    }

    public void visitError() {
    }
   
    /**
     * Visits the right operand at each level of the left spine and then the innermost pair; the
     * order doesn't matter because only sets and counts change.
     */
    public void visitGroup(Pattern p1, Pattern p2) {
      while (p1 instanceof GroupPattern) {
        p2.accept(this);
        GroupPattern temp = (GroupPattern)p1;
        p1 = temp.p1;
        p2 = temp.p2;
      }
      p1.accept(this);
      p2.accept(this);
    }
    
    public void visitInterleave(Pattern p1, Pattern p2) {
      p1.accept(this);
      p2.accept(this);
    }

    public void visitChoice(Pattern p1, Pattern p2) {
      p1.accept(this);
      p2.accept(this);
    }

    public void visitOneOrMore(Pattern p) {
      p.accept(this);
    }

    public void visitMN(Pattern p, int m, int n) {
      p.accept(this);
    }

    public void visitMStar(Pattern p, int m) {
      p.accept(this);
    }
      
    public void visitElement(NameClass nc, Pattern p) {
      nc.accept(collectNamespaces);
      p.accept(this);
    }

    public void visitAttribute(NameClass nc, Pattern p) {
      nc.accept(collectNamespaces);
      p.accept(this);
    }

    /**
     * The first use of a library creates a Count of 1 and each later use increments it, so three
     * XML Schema data patterns give a count of 3. Datatypes that are not DatatypeWrapper are not
     * counted.
     */
    public void visitData(Datatype dt) {
      if (dt instanceof DatatypeWrapper) {
        String library = ((DatatypeWrapper)dt).getLibraryName();
        Count count = (Count)dtcounts.get(library);
        if (count == null) {
          count = new Count();
          dtcounts.put(library, count);
        }
        else
          count.increment();
      }
    }

    public void visitDataExcept(Datatype dt, Pattern except) {
      visitData(dt);
      except.accept(this);
    }

    public void visitValue(Datatype dt, Object obj) {
      // Values count towards the default library just as data patterns do.
      visitData(dt);
    }

    public void visitText() {
    }

    public void visitList(Pattern p) {
      p.accept(this);
    }
  }

  /**
   * Rebuilds the pattern through the pool so each element, and each resolved ref, is reached
   * through one shared PrettyRefPattern. For every ref it records the shallowest element depth,
   * the repeat uses and whether it is reached from inside itself.
   */
  private class NormalizeRefsFunction implements MPatternFunction {
    /**
     * Number of elements enclosing the current position.
     */
    int level = 0;
    /**
     * Refs of the elements whose content is being rebuilt right now.
     */
    HashSet recursive = new HashSet();
    /**
     * Maps an original element, or a ref's final target, to its PrettyRefPattern, so repeats share
     * it.
     */
    private HashMap defined = new HashMap();
    NormalizeRefsFunction() {
    }

    public Object caseEmpty(EmptyPattern p) {
      return p;
    }
    
    public Object caseNotAllowed(NotAllowedPattern p) {
      return p;
    }
    
    public Object caseError(ErrorPattern p) {
      return p;
    }
     
    /**
     * Rebuilds a left-nested chain iteratively. For group(group(a,b),c) the stack holds the outer
     * group and then the inner one. The inner group is rebuilt from a and b, then the outer's c is
     * appended, keeping the left nesting with operands normalized in order a, b, c.
     */
    public Object caseGroup(GroupPattern p) {
      LinkedList stack = new LinkedList();
      Pattern result = p;
      while (result instanceof GroupPattern) {
        stack.add(result);
        result = ((GroupPattern)result).p1;
      }
      GroupPattern gp = (GroupPattern)stack.removeLast();
      result = pool.makeGroup(gp.p1.applyForPattern(this),
                              gp.p2.applyForPattern(this));
      while (stack.size() > 0) {
        gp = (GroupPattern)stack.removeLast();
        result = pool.makeGroup(result, gp.p2.applyForPattern(this));
      }
      return result;
    }
    
    public Object caseInterleave(InterleavePattern p) {
      return pool.makeInterleave(p.p1.applyForPattern(this),
                                 p.p2.applyForPattern(this));
    }
    
    public Object caseChoice(ChoicePattern p) {
      return pool.makeChoice(p.p1.applyForPattern(this),
                             p.p2.applyForPattern(this));
    }
    
    public Object caseOneOrMore(OneOrMorePattern p) {
      return pool.makeOneOrMore(p.getOperand().applyForPattern(this));
    }
    
    public Object caseMN(MNPattern p) {
      return pool.makeMN(p.getOperand().applyForPattern(this), p.getM(),
                                           p.getN());
    }
    
    public Object caseMStar(MStarPattern p) {
      return pool.makeMStar((p.getOperand()).applyForPattern(this), p.getM());
    }
    
    public Object caseElement(ElementPattern p) {
      // A repeat of the same element object returns the existing ref and counts a use.
      if (defined.containsKey(p)) {
        PatternPool.PrettyRefPattern ref = (PatternPool.PrettyRefPattern)defined.get(p);
        markUsed(ref);
        return ref;
      }
      String localName;
      NameClass nc = p.getNameClass();
      // Name hint for the define: the local name of a single name, "any" for anyName classes and
      // "ns" otherwise; uniqueDefineName may add a suffix later.
      if (nc instanceof SimpleNameClass) 
        localName = ((SimpleNameClass)nc).getName().getLocalName();
      else if (nc instanceof AnyNameClass || nc instanceof AnyNameExceptNameClass)
        localName = "any";
      else
        localName = "ns";
      PatternPool.PrettyRefPattern ref = pool.makePrettyRef(localName);
      ref.level = level;
      ref.setPattern(p);
      // Registered before the content is processed, so an element reached again from within its
      // own content is found in defined and, via recursive, marked recursive.
      defined.put(p, ref);
      patternList.add(ref);
      recursive.add(ref);
      level++;
      Pattern content = p.getContent().applyForPattern(this);
      level--;
      recursive.remove(ref);
      // The element's content is replaced in place, so the ref's pattern, which is the element
      // itself, now holds the normalized content.
      p.setContent(content);
      return ref;
    }

    /**
     * Each repeat adds a use, and level drops to the shallowest depth seen. An element first met
     * at depth 2 and later used at depth 0 ends with level 0, so template mode makes it a define.
     */
    private void markUsed(PatternPool.PrettyRefPattern r) {
      r.uses++;
      if (recursive.contains(r))
        r.recursive = true;
      if (r.level > level)
        r.level = level;
    }
    
    public Object caseRef(RefPattern p) {
      // Refs with no pattern are returned unchanged.
      if (p.getPattern() == null)
         return p;
      Pattern def = p.getPattern();
      String name = p.getName();
      // Follows a chain of refs to its first non-ref pattern, so refs that alias the same
      // definition share one PrettyRefPattern.
      while (def instanceof RefPattern)
        def = ((RefPattern)def).getPattern();
      PatternPool.PrettyRefPattern ref = 
        (PatternPool.PrettyRefPattern)defined.get(def);
      if (ref != null) {
        markUsed(ref);
        return ref;
      }
      Pattern p2 = def.applyForPattern(this);
      // For an element target, caseElement has already made the ref, and that ref is what p2
      // holds.
      if (def instanceof ElementPattern)
         return p2;
      // A non-element definition is named after the ref and is registered only after its content
      // has been processed.
      ref = pool.makePrettyRef(name);
      ref.level = level;
      ref.setPattern(p2);
      defined.put(def, ref);
      patternList.add(ref);
      return ref;
    }
    
    public Object caseAttribute(AttributePattern p) {
      // Attributes, data, values, text and lists are returned unchanged, without descending into
      // them.
      return p;
    }
    
    public Object caseData(DataPattern p) {
      return p;
    }
    
    public Object caseDataExcept(DataExceptPattern p) {
      return p;
    }
    
    public Object caseValue(ValuePattern p) {
      return p;
    }
    
    public Object caseText(TextPattern p) {
      return p;
    }
    
    public Object caseList(ListPattern p) {
      return p;
    }
    
    public Object caseAfter(AfterPattern p) {
      return pool.makeAfter(p.p1.applyForPattern(this),
                            p.p2.applyForPattern(this));
    }
  }

  /**
   * Adds the namespace URIs of name classes to namespaces; anyName adds none, but its except is
   * still visited.
   */
  private class CollectNamespaces implements NameClassVisitor {

    CollectNamespaces() {
    }

    public void visitChoice(NameClass nc1, NameClass nc2) {
      nc1.accept(this);
      nc2.accept(this);
    }

    public void visitNsName(String ns) {
      namespaces.add(ns);
    }

    public void visitNsNameExcept(String ns, NameClass nc) {
      namespaces.add(ns);
      nc.accept(this);
    }
    
    public void visitAnyName() {
    }

    public void visitAnyNameExcept(NameClass nc) {
      nc.accept(this);
    }
    
    public void visitName(Name name) {
      // The empty namespace is added too; namespaceAttributes skips it.
      namespaces.add(name.getNamespaceUri());
    }
    
    public void visitNull() {
    }

    public void visitError() {
    }
  }
  

}
