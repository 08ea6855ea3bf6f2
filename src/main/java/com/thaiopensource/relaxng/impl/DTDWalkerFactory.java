/*
 * Builds RELAX NG patterns from a DTD's internal and external subsets and returns a walker whose
 * start pattern is a choice over every element named in them. makeDtdWalker creates a single-use
 * factory; generateWalker parses the internal subset, then the external one, through a
 * hand-written tokenizer (nextToken) over a char buffer. Parameter entity text is read by pushing
 * the current buffer onto fStack and popping it back at the end of the text. Declarations go to
 * parseElement, parseAttlist, parseEntity and parseNotation, which fill the element map and the
 * walker, and fixupPatterns turns the map into element patterns at the end. A SAXException thrown
 * by the error handler travels through the parser inside a WrapException and is unwrapped in
 * generateWalker.
 */
package com.thaiopensource.relaxng.impl;

import com.objfac.util.Local;
import com.objfac.util.Misc;
import com.objfac.walker.EmptyWalker;
import com.objfac.walker.Entity;
import com.objfac.walker.IWalker;
import com.objfac.xml.XMLCharacter;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.DatatypeException;
import org.relaxng.datatype.ValidationContext;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Each factory serves one makeDtdWalker call: freeMemory nulls its fields in generateWalker's
 * finally block, so the instance cannot be reused afterwards.
 */
public class DTDWalkerFactory {
  /**
   * Created on first use by anyContent and shared by every element declared ANY; fixupPatterns
   * gives it its pattern once all elements are known.
   */
  private RefPattern fAny;
  /**
   * Entity whose text is being read; pushPE and popPE swap it, getContents resolves relative
   * system ids against its URL, and internalError reports its ids.
   */
  private Entity fEnt;
  private String sysid;
  private String pubid;
  /**
   * Receives parameter entity, general entity and notation declarations and finally the start
   * pattern; stays null when neither subset is given.
   */
  private DTDWalker walker;
  private char[] externalSubset;
  private char[] internalSubset;
  private ErrorHandler errorHandler;
  private EntityResolver entityResolver;
  private String dtdUrl;
  private String docUrl;
  /**
   * Starts as notAllowed and grows by one choice branch per element in fixupPatterns.
   */
  private Pattern start;
  private PatternPool pool;
  /**
   * Handed to datatypes whenever an attribute value or default is checked or converted; it reads
   * fEnt and walker, so it only works while parsing.
   */
  private Context validationContext = new Context();

  /**
   * Either subset may be null; with both null the shared EmptyWalker is returned. Errors are
   * delivered to errhandler, and a SAXException it throws comes out of this method.
   */
  public static IWalker makeDtdWalker(char[] intssb, String startid,
      char[] extssb, String xsubpubid, String xsubsysid, EntityResolver resolver,
      ErrorHandler errhandler) throws SAXException {
    return new DTDWalkerFactory(intssb, startid, extssb, xsubpubid, xsubsysid, resolver, errhandler).generateWalker();
  }
  private DTDWalkerFactory(char[] intssb, String startid,
      char[] extssb, String xsubpubid, String xsubsysid, EntityResolver resolver,
      ErrorHandler errhandler) {
    docUrl = startid;
    pubid = xsubpubid;
    sysid = xsubsysid;
    entityResolver = resolver;
    errorHandler = errhandler;
    internalSubset = intssb;
    externalSubset = extssb;
    pool = new PatternPool();
    start = pool.makeNotAllowed();
  }
  private IWalker generateWalker() throws SAXException {
    try {
      // fElements must exist before any declaration is parsed, because getElement stores into it.
      initMemory();
      walker = null;
      // The walker receives this local pool, while element, attribute and content patterns are
      // built from the field pool.
      PatternPool pool = new PatternPool();
      // The internal subset is parsed first, so its declarations reach the walker and the element
      // map before those of the external subset.
      if (internalSubset != null ){
        walker = new DTDWalker(pool);
        parseInternal(internalSubset, 0, internalSubset.length);
      }
      if (externalSubset != null ){
        if (walker == null){
          walker = new DTDWalker(pool);
        }
        parseExternal(externalSubset, 0, externalSubset.length);
      }
      if (walker == null){
        return EMPTY_WALKER;
      }
      // Runs only after both subsets, because content models point at elements through RefPatterns
      // whose patterns are set here.
      fixupPatterns();
      return walker;
    } catch (WrapException e){
      // Parsing methods do not declare SAXException, so one raised by the error handler or an
      // interrupt arrives wrapped and is rethrown unwrapped here.
      throw e.getException();
    } finally {
      // Releases buffers, maps and callbacks on success and on failure alike.
      freeMemory();
    }

  }
  private final static IWalker EMPTY_WALKER = new EmptyWalker();
  private void initMemory() {
    fElements = new HashMap();
  }
  private void freeMemory() {
    fElements = null;

    fAny = null;
    fEnt = null;
    sysid = null;
    pubid = null;
    walker = null;
    externalSubset = null;
    internalSubset = null;
    errorHandler = null;
    entityResolver = null;
    dtdUrl = null;
    docUrl = null;
    start = null;
    pool = null;

  }
  /** Parses the internal subset held in buf, from offset up to end. */
  public void parseInternal(char buf[], int offset, int end) {
    // With fInternal set, nextToken does not expand '%' references between tokens; they come back
    // as PE tokens that parse() expands only at statement level.
    fInternal = true;
    // The document-level entity takes docUrl as its absolute URL, so relative system ids in the
    // internal subset resolve against the document.
    fEnt = new Entity(null, docUrl);
    fEnt.setAbsUrl(docUrl);
    parse(buf, offset, end);
  }
  /** Parses the external subset held in buf, from offset up to end. */
  public void parseExternal(char buf[], int offset, int end) {
    fInternal = false;
    // The external subset's own system id is its base URL, and it is used when resolving
    // references made from it.
    fEnt = new Entity(pubid, sysid);
    fEnt.setAbsUrl(sysid);
    parse(buf, offset, end);
  }

  /** set whether missing entities should be ignored */
  public void setIgnoreMissingEntities(boolean ignore) {
	  // When ignore is true, the default, getContents drops an entity the resolver cannot find
	  // without reporting an error.
	  fIgnoreMissing = ignore;
  }
  /** whether missing entities are ignored */
  public boolean ignoreMissingEntities(){
    return fIgnoreMissing;
  }

  /** read token */
  private int nextToken()  {
    // Reads one token and sets fToken, fValue and the token span fTokBeg to fTokEnd used by
    // pushToken. Whitespace is skipped first, and in the external subset each '%name;' met between
    // tokens is expanded in place before scanning goes on.
    fToken = BAD;
    int cc;
    do {
      cc = skipWS();
      // skipWS has already consumed the first non-space character, so the token begins one
      // position back; at end of input nothing was consumed, hence fPos itself.
      fTokBeg = fTokEnd = fPos-1;
      if( cc < 0 ){
        fTokBeg = fTokEnd = fPos;
        break;
      }
      if( cc != '%' || fInternal )
        break;
      expandPE();
    }
    while( true );
    if( cc < 0 )
      fToken = EOF;
    else
    switch( XMLCharacter.charType(cc) )
    {
      // Character types handled by the error paths leave fToken as BAD and only report through
      // malformedError or nonXmlError.
      case 2:
        malformedError(cc);
        break;
      case 0:
        // This type needs a following character; if input ends, malformed input is reported and
        // pushChar does nothing because nextChar has set fEof.
        if( nextChar() < 0){
          malformedError(cc);
          pushChar();
        }
        else{
          error("dtdparser_illegal_token_4", cc+0x100000);
        }
        break;
      case 1:
        nonXmlError(cc);
        break;
      // Both types gather a name with collectId and differ only in the token kind; NM tokens are
      // accepted only inside attribute enumerations.
      case 6:
        fValue = collectId(cc);
        fToken = ID;
        break;
      case 7:
        fValue = collectId(cc);
        fToken = NM;
        break;
      case 8:
        fValue = "=";
        fToken = EQ;
        break;
      case 9:
      case 10:
        // fValue briefly holds the opening quote; collectString reads up to the same character and
        // then overwrites fValue with the quoted text and fString with the inner text.
        fOne[0] = (char)cc;
        fValue = new String(fOne);
        collectString(cc);
        // fToken and fTokEnd are left untouched for string literals
        return STRING;
      case 23:
        // parsePE returns "" after reporting an error, and then fToken stays BAD.
        fValue = parsePE();
        if( fValue.length() >  0 )
          fToken = PE;
        break;
      case 11:
        // Only the exact sequence '<![' yields INCBEG. For '<!E' the 'E' and then the '!' are
        // pushed back, so only '<' is consumed and parseTag's next call starts at '!'.
        cc = nextChar();
        if( cc == '!' ){
          cc = nextChar();
          if( cc == '[' )
          {
            fValue = "<![";
            fToken = INCBEG;
            break;
          }
          pushChar();
        }
        pushChar();
        fValue = "<";
        fToken = LT;
        break;
      case 12:
        fValue = ">";
        fToken = GT;
        break;
      case 18:
        {
          // Two more characters are read to recognise ']]>'; when they do not match, each one read
          // is pushed back and a lone ']' is returned.
          cc = nextChar();
          if( cc == ']' ){
            cc = nextChar();
            if( cc == '>' ){
              fValue = "]]>";
              fToken = INCEND;
              break;
            }
            pushChar();
          }
          pushChar();
          fValue = "]";
          fToken = RBRACKET;
        }
        break;
      case 19:
        fValue = "?";
        fToken = QUESTION;
        break;
      case 15:
        fValue = "(";
        fToken = LPAREN;
        break;
      case 16:
        fValue = ")";
        fToken = RPAREN;
        break;
      case 14:
        // After '!' the token is a whole comment, '![', or one of four declaration keywords; other
        // names set fValue but leave fToken BAD, and '!-' not followed by '-' pushes one character
        // back and is BAD as well.
        cc = nextChar();
        if( cc == '-' ){
          cc = nextChar();
          if( cc == '-' ){
            scanComment();
            fValue = "!--";
            fToken = COMMENT;
            break;
          }
          pushChar();
          break;
        }
        if( cc == '['){
           fValue = "![";
           fToken = INCBEG;
           break;
        }
        if( !XMLCharacter.isIDStart((char)cc) ){
          pushChar();
          break;
        }
        fValue = collectId(cc);
        if( fValue.equals("ELEMENT") ){
          fToken = ELEMENT;
          break;
        }
        if( fValue.equals("ENTITY") ){
          fToken = ENTITY;
          break;
        }
        if( fValue.equals("ATTLIST") ){
          fToken = ATTLIST;
          break;
        }
        if( fValue.equals("NOTATION") ){
          fToken = NOTATION;
          break;
        }
        break;
      case 26:
        fValue = ",";
        fToken = COMMA;
        break;
      case 25:
        fValue = "+";
        fToken = PLUS;
        break;
      case 24:
        fValue = "*";
        fToken = STAR;
        break;
      case 27:
        fValue = "|";
        fToken = OR;
        break;
      case 17:
        fValue = "[";
        fToken = LBRACKET;
        break;
      case 22:
        // collectId keeps the leading character, so keywords are compared with it included, as in
        // "#PCDATA" and "#IMPLIED".
        fValue = collectId(cc);
        fToken = KEYWORD;
        break;
      default:
        error("dtdparser_illegal_token_5");
        break;
    }
    // fTokEnd is set here for every token type except STRING, which returned early.
    fTokEnd = fPos;
    return fToken;
  } // nextToken()
  /** Reads the entity's content into buffer. */
  private boolean getContents(Entity ent, StringBuffer buffer)  {
    InputSource source = null;
    String systemId = ent.getAbsUrl();
    if (systemId == null && ent.getSysid() != null){
      systemId = Misc.getAbsUrl(fEnt.getAbsUrl(), ent.getSysid());
    }
    try{
      source = entityResolver.resolveEntity(ent.getPubid(), systemId);
    }catch(IOException e){
      // ignore
    }
    catch(SAXException e){
      //ignore
    }
    if (source == null) {
      if (!fIgnoreMissing)
        error("dtdparser_Entity_not_found_at_{0}_19", sysid);
      return false;
    }
    systemId = source.getSystemId();
    try{
      // Refuses an entity whose URL matches one in a saved frame, so an entity that includes
      // itself through its parents does not loop forever.
      if (isRecursive(systemId)){
        return false;
      }
      Reader reader = source.getCharacterStream();
      if (reader == null) {
        return false;
      }

      Misc.readContents(reader, buffer);
      // Later relative references inside this entity resolve against where it was actually found.
      ent.setAbsUrl(systemId);
      return true;
    }
    catch(IOException e){
      error("Error reading entity {0} [{1}]", systemId, e.toString());
    }
    return false;
  }
  /** Returns true if this entity is being parsed. */
  private boolean isRecursive(String url) {
    // Walks the saved frames on fStack, comparing URLs with Misc.equalUrls; outside a parse fStack
    // is null and nothing counts as recursive.
    if (fStack == null) return false;

    Iterator i = fStack.iterator();
    while (i.hasNext()) {
      Entry entry = (Entry)i.next();
      if (Misc.equalUrls(url, entry.fEnt.getAbsUrl())) return true;
    }

    return false;
  }
  /** Parses the DTD. */
  private void parse(char[] buf, int offset, int end)  {
    // Each subset starts with fresh scanning state; fMal and fNon start at -1 so the first
    // increment in the error counters gives 0.
    fBuf = buf;
    fPos = offset;
    fBeg = offset;
    fEnd = end;
    fLin = 1;
    fNon = -1;
    fMal = -1;
    fPEs = new HashMap();
    // A new, empty frame stack per subset means nextChar stops at the end of this buffer instead
    // of popping into leftovers.
    fStack = new LinkedList();
    parse();
    fPEs = null;
    fBuf = null;
    fStack = null;
  }
  private void fixupPatterns(){
    // Every element in the map gets a pattern, including names only referenced in content models
    // or ATTLISTs, which keep the Element constructor's notAllowed content and empty attribute
    // list.
    Iterator i = fElements.entrySet().iterator();
    while (i.hasNext()) {

      Map.Entry v = (Map.Entry)i.next();
      String eid = (String)v.getKey();
      Element el = (Element)v.getValue();
      // Attributes and content form one group, and the name has an empty namespace URI, since DTD
      // names are not namespace-qualified here.
      Pattern attlist = pool.makeGroup(el.attributes, el.elements);
      Pattern pp = pool.makeElement(pool.makeName("", eid), attlist);
      el.ref.setPattern(pp);
      // Each element ref is added to the start choice, so any element named anywhere in the DTD
      // may be the root.
      start = pool.makeChoice(start, el.ref);
    }
    // ANY content is text mixed with any number of the elements that start allows.
    anyContent().setPattern(pool.makeMixed(pool.makeZeroOrMore(start)));
    walker.setStartPattern(start);
  }
  private void parse()  {
    // skip a leading text declaration of the external subset
    if(!fInternal && fEnd - fPos >= "<?xml".length()
        && fBuf[fPos]=='<' && fBuf[fPos+1]=='?'
        && fBuf[fPos+2]=='x' && fBuf[fPos+3]=='m'
        && fBuf[fPos+4]=='l' ){
      fPos += XML_LEN;
      parseXML(true);
    }
    do{
      // Checked once per statement; the interrupt becomes a SAXException through WrapException and
      // ends parsing in generateWalker.
      if(Thread.currentThread().isInterrupted()){
        throw new WrapException(new SAXException(Local.getString("parser interrupted")));
      }
      int tok = nextToken();
      if( tok == EOF )
        break;
      boolean iv = true;
      switch (tok){
      case PE:
        // Only the internal subset produces PE tokens here; the entity text is pushed and the loop
        // keeps reading statements from it.
        iv = expandStmtPE();
        break;
      case LT:
        iv = parseTag();
        break;
      case INCBEG:
        iv = beginInclude();
        break;
      case INCEND:
        iv = endInclude();
        break;
      default:
        iv = invalidToken(tok);
        break;
      }
      // Error recovery: tokens are skipped up to the next '<', which skipToLT leaves unread for
      // the next statement.
      if( !iv )
        skipToLT();
    } while( true );
  }

  /** Reads a char from the input stream. */
  private int nextChar()  {
    // Cleared on every call and set only when all buffers, including saved parents, are exhausted.
    fEof = false;
    while( true ){
      if( fPos < fEnd ){
        char cc = fBuf[fPos++];
        // A '\n', or a '\r' not followed by '\n', counts as a line end; for "a\r\nb" only the '\n'
        // counts, so CRLF adds one line.
        if (cc == '\n' || cc == '\r' && fPos < fEnd && fBuf[fPos] != '\n')
          ++fLin;
        return cc;
      }
      // When a pushed entity's buffer ends, the parent buffer is restored and reading continues
      // there, making expansions invisible to callers.
      if ( fStack.size() > 0 ){
        popPE();
        continue;
      }
      fEof = true;
      return -1;
    }
  } // nextChar():int
  /** Pushes back a character onto the current stream. */
  private void pushChar()  {
    // Steps back only within the current buffer and never past its start; after end of input fEof
    // makes it a no-op, so the -1 is not undone.
    if (fPos != fBeg) {
      if (!fEof) {
        fPos--;
        if (fBuf[fPos] == '\n') {
          --fLin;
        }
      }
    }
    else {
      throw new IllegalStateException("dtdparser_internal_pushChar()_before_start_7");
    }
  }
  private String collectId(int cc){
    // Keeps reading while characters are name characters; the first non-name character is pushed
    // back for the next token.
    StringBuffer buffer = new StringBuffer();
    do{
      buffer.append((char)cc);
      cc = nextChar();
    }while( XMLCharacter.isIDPart((char)cc));
    pushChar();
    return buffer.toString();
  }
  private String collectId()  {
    // Returns "" with the character pushed back when no name can start here.
    int cc = nextChar();
    if( !XMLCharacter.isIDStart((char)cc) ){
      pushChar();
      return "";
    }
    return collectId(cc);
  } // collectId():String
  private String parsePE() {
    // Reads 'name;' after '%', so '%foo;' gives "foo"; a missing name or missing ';' reports an
    // error and gives "", with the character that should have been ';' pushed back.
    String peid = collectId();
    if (peid.length() == 0)
      error("dtdparser_pe_name_expected_9");
    else if (nextChar() != ';') {
      error("dtdparser_;_expected_after_pe_name_10");
      peid = "";
      pushChar();
    }
    return peid;
  } // parsePE():String
  private void collectString(int term)  {
    // term is the opening quote, which is included in fValue. For 'abc' fValue becomes "'abc'" and
    // fString "abc"; characters rejected by goodChar are left out of both.
    int cc = term;
    StringBuffer buffer = new StringBuffer();
    do {
      if (goodChar(cc))
        buffer.append((char)cc);
      cc = nextChar();
    } while (cc >= 0 && cc != term);
    // Unterminated literal: input ended before the closing quote, so only the opening quote is
    // stripped for fString.
    if (cc < 0) {
      fValue = buffer.toString();
      if (buffer.length() > 0) buffer.deleteCharAt(0);
      fString = buffer.toString();
    }
    else {
      buffer.append((char)cc);
      fValue = buffer.toString();
      buffer.deleteCharAt(0);
      buffer.deleteCharAt(buffer.length() - 1);
      fString = buffer.toString();
    }
  }
  /** Scans a comment. */
  private boolean scanComment()  {
    int cc;
    do{
      cc = nextChar();
      if( goodChar(cc) ){
        if (cc == '-'){
           cc = nextChar();
           if (cc == '-'){
             cc = nextChar();
             if( cc == '>' )
               return true;
             return error("dtdparser_--_not_fol_by_>_12");
           }
           pushChar();
        }
      }
      else if( cc < 0 )
        return error("dtdparser_unterminated_comment_13");
    }while( true );
  }
  /**
   * Every error overload returns false from internalError, so callers can write return error(...)
   * to fail a statement.
   */
  private boolean error(String key){
    return internalError(Local.getString (key));
  }
  private boolean error(String key, int value){
    return internalError(Local.format(key, value));
  }
  private boolean error(String key, String msg){
    return internalError(Local.format(key, msg));
  }
  private boolean error(String key, String p1, String p2){
    return internalError(Local.format(key, p1, p2));
  }
  /** Prints an error. */
  private boolean internalError(String message)  {
    // Reports message at a line and column. When characters come from string-valued parameter
    // entities, which keep the entity of the text that referenced them, the position is taken from
    // the lowest saved frame of the innermost run with the current entity, so the location points
    // into real entity text rather than into expanded text.
    Entity entity = fEnt;
    int     ipos   = fPos;
    int     ibegin = fBeg;
    int     iend   = fEnd;
    char[]  ibuf   = fBuf;
    if (fStack != null){
      Entry[] entries = (Entry[])fStack.toArray(new Entry[fStack.size()]);
      int offset = 0;
      for (int k = entries.length - 1; k >= 0; --k) {
        // Searches downward from the innermost frame for the first frame of a different entity;
        // the frame just above it starts the run sharing the current entity.
        if (entries[k].fEnt != entity) {
          offset = k + 1;
          break;
        }
      }
      if (offset != entries.length) {
        Entry entry = entries[offset];
        entity  = entry.fEnt;
        ibuf    = entry.fBuf;
        ipos    = entry.fPos;
        ibegin  = entry.fBeg;
        iend    = entry.fEnd;
      }
    }
    else if (fEnt == null) {
      // report an error without line/column.
      try {
        errorHandler.error(
          new SAXParseException(message, "", "", -1, -1));
      } catch (SAXException e) {
        throw new WrapException(e);
      }
      return false;
    }
    int line = 1;
    int c = ibegin;
    for (int i = 0; i < iend && i < ipos; ++i) {
      if (ibuf[i] == '\n') {
        ++line;
        c = i + 1;
      }
    }
    int column = ipos - c;
    try{
      errorHandler.error(
        new SAXParseException(message, entity.getPubid(), entity.getAbsUrl(), line, column));
    } catch (SAXException e) {
      // The handler's SAXException is wrapped so it can leave parsing methods that do not declare
      // it.
      throw new WrapException(e);
    }
    return false;
  }
  private boolean malformedError(int cc){
    // Reports up to five malformed characters one by one (counts 0 to 4), at count 5 reports too
    // many, and after that stays silent.
    fMal++;
    if( fMal <= MALMAX ){
      if( fMal == MALMAX )
        return error("dtdparser_too_many_malformed_characters_17");

      return error("dtdparser_malformed_character_{0}_18", "[" + Integer.toHexString(cc)
         + "]");

    }
    return false;
  }
  private boolean nonXmlError(int cc){
    // Same counting as malformedError: five single reports, then one "too many", then silence.
    fNon++;
    if( fNon <= NONMAX ){
      if( fNon == NONMAX )
        return error("dtdparser_too_many_non-XML_characters_21");
      return error("dtdparser_non-XML_character_{0}_22", "[" + Integer.toHexString(cc)
         + "]");
    }
    return false;
  }
  private boolean goodChar(int cc){
    // Returns false for end of input and for characters whose error path fires; for the type that
    // needs a partner it consumes one more character, so the caller's next read begins after it.
    if( cc < 0 )
      return false;
    switch(XMLCharacter.charType(cc)){
    default: break;
    case 1:
      return nonXmlError(cc);
    case 2:
      return malformedError(cc);
    case 0:
      if( nextChar() < 0 ){
        malformedError( cc );
        pushChar();
        return false;
      }
    }
    return true;
  }
  /** Pushes an entity onto the stack. */
  private void pushPE(String id, Object value)
  {
    char[] buf;
    Entity   ent = fEnt;
    StringBuffer buffer = null;
    if (value instanceof Entity) {
      ent = (Entity) value;
      buffer = new StringBuffer();
      // The replacement text is padded with a space on each side, as XML requires for parameter
      // entities referenced in the DTD, so a reference never joins neighbouring tokens.
      buffer.append(' ');
      if (!getContents(ent, buffer))
        return;
      buffer.append(' ');
      buf = new char[buffer.length()];
      buffer.getChars(0, buffer.length(), buf, 0);
    }
    else {
      buf = new StringBuffer(" ").append((String) value).append(' ').toString().toCharArray();
    }
    // The current buffer, positions, line, entity and name are saved so popPE can resume exactly
    // where the reference ended.
    Entry entry = new Entry();
    entry.fBuf    = fBuf;
    entry.fPos    = fPos;
    entry.fBeg    = fBeg;
    entry.fEnd    = fEnd;
    entry.fLin    = fLin;
    entry.fEnt    = fEnt;
    entry.fNam    = fNam;
    // set new parent entity and buffer
    fStack.addLast(entry);
    fBuf = buf;
    fBeg = fPos = 0;
    fEnd = fBuf.length;
    // A string-valued entity keeps the referencing entity (ent was initialised from fEnt), so URLs
    // and error positions still refer to that text.
    fEnt = ent;
    fNam = id;
    // check for text declaration
    if (buffer != null && buffer.length() >= XML_LEN && buffer.substring(0, XML_LEN).equals(XML_STR))
    {
      fPos += XML_LEN;
      parseXML(true);
      // After parseXML one position is stepped back and replaced by a space, so the character
      // before the new position reads as whitespace and separates what follows.
      fBuf[--fPos] = ' ';
    }

    return;
  }
  /**
   * Begins with a space to match the padding pushPE puts in front of external entity text.
   */
  private static final String XML_STR = " <?xml";
  private static final int XML_LEN = XML_STR.length();

  private boolean parseXML(boolean isPE)
  {
    int token;
    // xml version decl
    if ((token = nextToken()) != ID)
      return error("dtdparser_Expecting_version_or_encoding_in_xml_decl,_found_{0}_25", fValue);
    if (fValue.equals("version"))
    {
      if (nextToken() != EQ)
        return error("dtdparser_Expecting___after_version_27");
      if (nextToken() != STRING)
        return error(VALUE_AFTER_EQ);
      if (!fString.equals("1.0"))
        return error("dtdparser_Version_must_be_1.0_29");
      token = nextToken();
    }
    else if (!isPE)
      return error("dtdparser_version_is_required_in_xml_decl_30");
    // encoding decl
    if (token == ID && fValue.equals("encoding"))
    {
      if (nextToken() != EQ)
        return error("dtdparser_Expecting___after_encoding_32");
      if (nextToken() != STRING)
        return error(VALUE_AFTER_EQ);
      token = nextToken();
    }
    else if (isPE)
      error("dtdparser_Missing_required_encoding_param_33");
    // standalone decl
    if (token == ID && fValue.equals("standalone"))
    {
      if (isPE)
        error("dtdparser_standalone_not_permitted_in_external_entity_35");
      if (nextToken() != EQ)
        return error("dtdparser_Expecting___after_standalone_36");
      if (nextToken() != STRING)
        return error(VALUE_AFTER_EQ);
      if (!fString.equals("yes") && !fString.equals("no"))
        return error("dtdparser_standalone_value_must_be_yes_or_no_39");
      token = nextToken();
    }
    // end of xml decl
    if (token != QUESTION) // QUESTION == '?'
      return error("dtdparser__>_required_at_end_of_xml_decl_40");
    // The closing '?' must be followed immediately by '>', which parseEndTag then reads.
    noWS("dtdparser_no_space_allowed_between___and_>_41");
    return parseEndTag();
  } // parseXML():boolean

  private static final String VALUE_AFTER_EQ = "dtdparser_Value_required_after___24";
  /** Pop the parent entity from top of stack. */
  private void popPE()
  {
    // The buffer being left is discarded; the saved parent state replaces all scanning fields.
    Entry entry = (Entry)fStack.removeLast();

    fBuf = entry.fBuf;
    fBeg = entry.fBeg;
    fPos = entry.fPos;
    fEnd = entry.fEnd;
    fLin = entry.fLin;
    fEnt = entry.fEnt;
    fNam = entry.fNam;
  } // popPE()
  /** Skips to the LT. */
  private void skipToLT()  {
    // Tokens read here may still expand parameter entities in the external subset; the '<' or end
    // found is pushed back so parse() reads it again.
    do {
      int tok = nextToken();
      if (tok == EOF || tok == LT)
        break;

    } while (true);
    pushToken();
  } // skipToLT()

  private boolean parseTag()  {
    // Called right after '<'; the next token decides the kind of declaration, and a comment has
    // already been scanned completely by nextToken.
    switch( nextToken() )
    {
      case ELEMENT:
        return parseElement();
      case ATTLIST:
        return parseAttlist();
      case ENTITY:
        return parseEntity();
      case NOTATION:
        return parseNotation();
      case QUESTION:
        return parsePI();
      case COMMENT:
        return true;
      default:
        return error("dtdparser_expect_tag_begin_26");
    }
  } // parseTag():boolean
  private boolean parsePI() {
    // A PI whose target's first three letters are x, m and l in any case is rejected, as XML
    // reserves that target.
    if(fPos+2 < fEnd && (fBuf[fPos]=='x' || fBuf[fPos]=='X')
        && (fBuf[fPos+1]=='m' || fBuf[fPos+1]=='M')
        && (fBuf[fPos+2]=='l' || fBuf[fPos+2]=='L'))
    {
      return error("xml may not be used as target of PI");
    }
    noWS("S after <?");
    if (nextToken() != ID)
      return error("no PI target after <?");
    requireWS("no S after PI target");
    // PI data is skipped up to ?>
    while(fPos < fEnd && XMLCharacter.isWhitespace(fBuf[fPos])) fPos++;
    while(fPos < fEnd)
    {
      if(fBuf[fPos] == '?' && fPos+1 < fEnd && fBuf[fPos+1] == '>')
      {
        fPos++;
        break;
      }
      fPos++;
    }
    if(fPos == fEnd) return error("EOF in PI looking for ?>");
    return parseEndTag();
  } // parsePI():boolean
  /** Parses the NOTATION. */
  private boolean parseNotation()  {
    // PUBLIC takes a public id and an optional system id, SYSTEM takes a required system id; when
    // no second literal follows PUBLIC, the token read is pushed back.
    if (nextToken() != ID)
      return error("dtdparser_expect_notation_name_1");
    String name = fValue;
    requireWS("dtdparser_S_after_notation_name_2");
    int tok = nextToken();
    boolean isPublic = (tok == ID && fValue.equals("PUBLIC"));
    boolean isSystem = (tok == ID && fValue.equals("SYSTEM"));
    if (!isPublic && !isSystem)
      return error("dtdparser_require_PUBLIC_or_SYSTEM_after_notation_name_3");
    String publicId = null;
    String systemId = null;
    if (isPublic)
    {
      if (nextToken() != STRING)
        return error("dtdparser_PUBLIC_must_be_followed_by_public_id_4");
      publicId = fString;
      if (nextToken() == STRING) systemId = fString;
      else pushToken();
    }
    else if (isSystem)
    {
      if (nextToken() != STRING)
        return error("dtdparser_SYSTEM_must_be_followed_by_system_id_5");
      systemId = fString;
    }
    // A true result from addNotation is reported as a redefinition of the name.
    if (walker.addNotation(name, new Entity(publicId, systemId)))
      return error("dtdparser_notation_{0}_already_defined_6", name);
    return parseEndTag();
  } // parseNotation():boolean
  /** Parses the ENTITY. */
  private boolean parseEntity()  {
    // skipWS consumes the space after ENTITY; if the next character is not '%', it is pushed back
    // so the entity name is read next.
    boolean isPEntity = skipWS()== '%';
    if( !isPEntity )
      pushChar();
    else
      requireWS("dtdparser_S_after_%_27");
    if (nextToken() != ID)
      return error("dtdparser_expect_entity_name_28");
    String name = fValue;
    requireWS("dtdparser_S_after_entity_name_29");
    int tok = nextToken();
    if (tok == STRING){
      // Literal values are stored with parameter and character references already expanded by
      // peValue.
      if (isPEntity) walker.addPE(name,peValue());
      else walker.addGE(name, geValue());
    }
    else{
      // external entity
      if (tok != ID)
        return error("dtdparser_expect_entity_def_42");
      String publicid  = null;
      String systemid = null;
      String notation = null;
      // PUBLIC requires both literals; SYSTEM requires only the system id.
      if (fValue.equals("PUBLIC")){ // PUBLIC 'publicid' 'systemid'
        requireWS("dtdparser_S_after_PUBLIC_31");
        if (nextToken() != STRING)
          return error("dtdparser_expect_string_after_PUBLIC_32");
        publicid  = fString;
        requireWS("dtdparser_S_after_public_id_33");
        if (nextToken() != STRING)
          return error("dtdparser_expect_system_id_after_public_id_34");
        systemid = fString;
      }
      else if (fValue.equals("SYSTEM")){ // SYSTEM 'systemid'
        requireWS("dtdparser_S_after_SYSTEM_36");
        if (nextToken() != STRING)
          return error("dtdparser_expect_string_after_SYSTEM_37");
        systemid = fString;
      }
      else
        return error("dtdparser_expect_PUBLIC_or_SYSTEM_38");

      if( !isPEntity ){
        // Whitespace is checked before the token is read, because nextToken skips it; NDATA is
        // only looked for in general entities.
        boolean ws = peekWS();
        if( nextToken() == ID && fValue.equals("NDATA") ){
          if( !ws )
             error("dtdparser_S_after_id_string_40");
          if( nextToken() != ID )
            return error("dtdparser_expect_string_after_NDATA_41");
          notation= fValue;
        }
        else
          pushToken();
      }
      if( isPEntity ){
        // A relative system id is resolved against the entity that declares it.
        Entity pe = new Entity(publicid, systemid);
        // The parameter entity's URL is fixed now, relative to the entity being read, since it may
        // be referenced later from elsewhere; general entities keep the id as written.
        pe.setAbsUrl(Misc.getAbsUrl(fEnt.getAbsUrl(), systemid));
        walker.addPE(name, pe);
      }
      else walker.addGE(name, new Entity(publicid, systemid, notation));
    }
    return parseEndTag();
   }
   /** parse end of tag */
   private boolean parseEndTag()  {
    // Only '>' succeeds. '<' or end of input is pushed back and falls through to the error, so the
    // next statement is not swallowed.
    switch( nextToken() )
    {
      case GT: return true;
      case LT:
      case EOF:
        pushToken();
      default:
        return error("dtdparser_expect_end_of_tag_43");
    }
  }
  /** push back the current token */
  private void pushToken()  {
    // Rewinds to the start of the last token; it does not restore fToken, fValue or the line
    // count, and allows one token of pushback.
    fPos = fTokBeg;
  }
  /**
   * Returns the literal in fString with parameter and character
   * references resolved.
   */
  private String peValue()
  {
    // Expands '%name;' to the entity's contents and '&...;' through charRef. For the text
    // a&#65;%x; where x is "b", the result is "aAb"; named references such as &lt; stay as
    // written.
    StringBuffer buffer = new StringBuffer();
    char[] s = fString.toCharArray();
    int sl = s.length;
    for(int i = 0; i < sl; i++)
    {
      char ch = s[i];
      if(ch == '%')
      {
        i = paramRef(s, i, sl);
        buffer.append(fRefValue);
      }
      else if(ch == '&')
      {
        i = charRef(s, i, sl);
        buffer.append(fRefValue);
      }
      else
        buffer.append(ch);
    }

    return buffer.toString();
  }
  /** Parameter reference. */
  private int paramRef(char[] s, int i, int sl)
  {
    StringBuffer buffer = new StringBuffer();
    // i stops on the ';', so the caller's loop increment moves past it; without a ';' the whole
    // rest of the text is taken as the name and the reference gives "".
    for(++i; i < sl && s[i] != ';'; i++)
      buffer.append(s[i]);
    String ename = buffer.toString();
    if( i == sl ){
      error("dtdparser_undefined_param_ref_%{0};_44", ename);
      fRefValue = "";
    }
    else
      fRefValue = getPEContents(ename);
    return i;
  }
  /**
   * Retrieves the contents of a parameter entity as a string.
   */
  private String getPEContents(String ename)
  {
    // A string value is returned as is; an external entity's text is read in full with
    // getContents, without the padding spaces pushPE adds.
    Object value = walker.getPE(ename);
    if( value == null ){
      error("dtdparser_undef_parameter_entity_%{0};_100", ename);
      return "";
    }
    if( !(value instanceof Entity))
      return (String)value;
    StringBuffer buffer = new StringBuffer();
    if(!getContents((Entity)value, buffer)){
      error("dtdparser_error_getting_value_of_%{0};_-_{1}_46", ename, fEnt.getAbsUrl());
      return "";
    }

    return buffer.toString();
  }
  /** Character reference. */
  private int charRef(char[] s, int i, int sl)
  {
    // Handles the reference starting at s[beg] and returns the index of its ';', or sl. For
    // "&#x41;" the hex digits give n = 4*16+1 = 65, i stops at 5, length is 6, and fRefValue is
    // "A"; "&#65;" reaches 65 by decimal digits.
    boolean ok = true;
    int beg = i;
    boolean isNum = false;
    int n = 0;
    if(++i == sl)
      ok = error("dtdparser_incomplete_entity_reference_{0}_11", new String(s, beg, i - beg));
    else if(s[i++] == '#')
    {
      isNum = true;
      if(i < sl)
      {
        char ch = s[i++];
        if(ch == 'x')
        {
          for(; i < sl; i++)
          {
            int c = s[i];
            if(c >= '0' && c <= '9')
              c -= '0';
            else
            if(c >= 'a' && c <= 'f')
              c -= 'a' - 10;
            else
            if(c >= 'A' && c <= 'F')
              c -= 'A' - 10;
            else
            if(c == ';')
              break;
            else
            {
              // A non-hex character skips to the next ';' and marks the reference ill-formed.
              i = collect(beg, s, ++i, sl);
              ok = false;
              break;
            }
            n = n * 16 + c;
          }
        }
        else if(ch >= '0' && ch <= '9')
        {
          for(n = ch - '0'; i < sl; i++)
          {
            int c = s[i];
            if(c == ';')
              break;
            if(c >= '0' && c <= '9')
              n = n * 10 + s[i] - '0';
            else
            {
              i = collect(beg, s, ++i, sl);
              ok = false;
              break;
            }
          }
        }
        else
        {
          // '&#' followed by neither 'x' nor a digit is ill-formed.
          i = collect(beg, s, i, sl);
          ok = false;
        }
      }
      else
      {
        i = collect(beg, s, i, sl);
        ok = false;
      }
    }
    else
      i = collect(beg, s, i, sl);

    // the reference text includes the terminating ';' when one was found
    int length = (i != sl ? i + 1 : i) - beg;
    if(ok)
      if(isNum)
      {
        // n is stored as a single char in the shared one-character buffer and copied into a new
        // String.
        fCharArray[0] = (char)n;
        fRefValue = new String(fCharArray);
      }
      else
        fRefValue = new String(s, beg, length);
    else
    {
      fRefValue = new String(s, beg, length);
      error("dtdparser_ill-formed_numeric_character_reference_{0}_12", fRefValue);
    }
    return i;
  }
  private int collect(int pos, char[] s, int i, int sl)  {
    // Finds the ';' closing the reference starting at pos, reporting an incomplete reference when
    // the text ends first.
    for (; i < sl && s[i] != ';'; i++);
    if (i == sl)
      error("dtdparser_incomplete_entity_ref_{0}_13", new String(s, pos, i - pos));
    return i;
  }
  /** Returns the expanded general entity value. */
  private String geValue()  {
    // General entity literals get the same treatment as parameter entity literals.
    return peValue();
  }
  /** Parses the ELEMENT. */
  private boolean parseElement()  {
    if (nextToken() != ID)
      return error("dtdparser_expect_element_name_50");
    String elementName = fValue;
    // The Element may already exist from an earlier content model or ATTLIST; its undefined flag,
    // not its presence, detects a second declaration.
    Element element = getElement(elementName);

    if (!element.undefined)
      return error("dtdparser_element_{0}_already_declared_51", elementName);
    element.undefined = false;
    requireWS("dtdparser_S_after_element_name_52");
    int type = nextToken();
    if (type == ID) {
      boolean   any = fValue.equals("ANY");
      boolean empty = fValue.equals("EMPTY");
      if( !any && !empty )
        return error("dtdparser_expect_ANY_or_EMPTY_55");
      if( any )
        element.elements = anyContent();
      else
        element.elements = pool.makeEmpty();
    }
    else if (type == LPAREN) {
      boolean mixed = false;
      boolean pcdata = false;
      // Mixed content starts with #PCDATA; "(#PCDATA)" with an optional '*' is pure text, while
      // "(#PCDATA|" continues into parseModel with the '|' already consumed, so the model starts
      // as a choice.
      if (nextToken() == KEYWORD && fValue.equals("#PCDATA")) {
        mixed = true;
        type = nextToken();
        if( type == RPAREN ){
          if (nextToken() != STAR)
            pushToken();
          pcdata = true;
        }
        else if( type != OR )
          return error("dtdparser_expect_)_or_|_after__#PCDATA_58");
      }
      else
        pushToken();
      // Text is set first so "(#PCDATA)" keeps it when no names follow.
      if (mixed) element.elements = pool.makeText();
      if (!pcdata) {
        Pattern pp[]={pool.makeNotAllowed()};
        if( !parseModel(pp, mixed, mixed? CHOICE: UNKNOWN ) )
          return false;
        // A mixed model must end in '*', as in (#PCDATA|a|b)*; the check looks at the shape of the
        // pattern parseModel built.
        if (mixed && !isZeroOrMore(pp[0]))
          return error("dtdparser_mixed_model_must_use_*_59");
        element.elements = mixed ? pool.makeMixed(pp[0]) : pp[0];
      }
    }
    else
      error("dtdparser_expect_ANY,_EMPTY_or_(_60");
    return parseEndTag();
  } // parseElement():boolean
  private  boolean isZeroOrMore(Pattern pp) {
    // Recognises zero-or-more as either a choice of a oneOrMore pattern with empty, or a oneOrMore
    // pattern whose operand is nullable.
    if (pp != null && pp instanceof ChoicePattern
        && ((ChoicePattern)pp).p1 instanceof OneOrMorePattern
        && ((ChoicePattern)pp).p2 instanceof EmptyPattern)
      return true;
    if (pp != null && pp instanceof OneOrMorePattern
        && ((OneOrMorePattern)pp).getOperand().isNullable())
      return true;
    return false;
  }
  /**
   * Builds one parenthesised model into pp[0], used as an output slot. The first item replaces the
   * initial notAllowed and later items are joined by choice or group. type stays UNKNOWN until the
   * first separator fixes it; for (a,b|c) the ',' sets SEQUENCE and the '|' then fails as unlike
   * operators.
   */
  private boolean parseModel(Pattern pp[], boolean mixed, int type )  {
    int tok = nextToken();
    HashSet names = mixed? new HashSet(): null;
    do{
      Pattern ppu;
      // check for parenthetic expression
      if( tok == ID ){
        if( mixed ){
          if (names.contains(fValue))
            return error("dtdparser_duplicate_type_{0}_in_mixed_model_1", fValue);
          names.add(fValue);
        }
        // Names become element refs, so an element may be used before, or without, its own
        // declaration.
        ppu = getElement(fValue).ref;
        ppu = parseQualifier(ppu);
      }
      else if( tok == LPAREN ){
        if( mixed )
          return error("dtdparser_mixed_model_can__t_have_submodels_61");
        Pattern p2[] = {pool.makeNotAllowed()};
        if( !parseModel(p2, false, UNKNOWN ))
          return false;
        ppu = p2[0];
      }
      else
        return error("dtdparser_expect_id_or_(_in_model_62");
      pp[0] = pp[0].isNotAllowed( ) ? ppu :
               (type == CHOICE)
                ? pool.makeChoice(pp[0], ppu)
                : pp[0].isNotAllowed( )
                  ? ppu : pool.makeGroup(pp[0], ppu);
      tok = nextToken();
      if( tok == OR || tok == COMMA ){
        int nt = (tok == OR) ?  CHOICE : SEQUENCE;
        if( type != UNKNOWN && type != nt )
          return error("dtdparser_unlike_operators_in_model_63");
        type = nt;
        tok = nextToken();
      }
      else if( tok != RPAREN )
        return error("dtdparser_model_operator_not_|_or_,_-_found_{0}_64", fValue);
    }while( tok != RPAREN );
    // A qualifier after ')' applies to the whole group, for example the '*' that mixed models
    // require.
    pp[0]=parseQualifier(pp[0]);
    return true;
  }
  public Pattern parseQualifier(Pattern ppu) {
    // '*', '+' and '?' wrap the operand; any other token is pushed back and the operand is
    // returned unchanged.
    int tok = nextToken();
    Pattern pp;
    if (tok == STAR ) pp = pool.makeZeroOrMore(ppu);
    else
      if (tok == PLUS ) pp = pool.makeOneOrMore(ppu);
    else
      if (tok == QUESTION ) pp = pool.makeOptional(ppu);
    else {
      pushToken();
      pp = ppu;
    }
    return pp;
  }
  private boolean parseAttlist()
  {
    // Reads attribute definitions until '>', which is pushed back for parseEndTag. For p kind
    // (a|b) "a" the type is a choice of value patterns a and b, the default adds a choice with the
    // value a, and the attribute is made optional.
    if (nextToken() != ID)
      return error("dtdparser_expect_element_name_in_attlist_65");
    String elementName = fValue;
    Element element = getElement(elementName);
    while(true)
    {
      // Whitespace is required before each definition; missing whitespace is reported but the
      // definition is still parsed.
      boolean ws = peekWS();
      int tok = nextToken();
      if (tok == GT)
      {
        pushToken();
        break;
      }
      if (!ws)
        error("dtdparser_S_before_AttDef_66");
      // ok, continue with an attribute definition
      if (tok == ID)
      {
        String attName = fValue;
        String type = null;
        boolean optional = false;
        Pattern ppu=null;
        tok = nextToken();
        if (tok == LPAREN)
        {
          Pattern pp = pool.makeNotAllowed();
          // Enumerations are marked with a name that is not a DTD keyword, so createDatatype gives
          // token values and consistentValue searches the choice.
          type = TYPE_ENUMERATION;
          do
          {
            tok = nextToken();
            if (tok != ID && tok != NM)
              return error("dtdparser_expect_enumeration_NMTOKEN_68");
            pp = pool.makeChoice(pp, createValue(type, fValue));
            tok = nextToken();
          } while(tok == OR);
          if (tok != RPAREN){
            error("dtdparser_expect_|_or_)_after_enum_item_1");
          }
          if( pp.isNotAllowed() ){
            error("dtdparser_empty_enumeration_70");
          }
          ppu = pp;
        }
        else if (tok == ID)
        {
          if( fValue.equals("NOTATION")){
            type = TYPE_NOTATION;
            requireWS("dtdparser_S_after_NOTATION_72");
            tok = nextToken();
            if( tok != LPAREN )
              return error("expect ( after NOTATION");

            // notation
            Pattern pp = pool.makeNotAllowed();
            do{
               tok = nextToken();
               if (tok != ID)
                 return error("dtdparser_expect_notation_Name_73");
               // Notation names must be declared before the ATTLIST that lists them.
               if(walker.getNotation(fValue) == null)
                 return error("undefined notation name {0}",fValue);
               pp = pool.makeChoice(pp, createValue(type, fValue));
               tok = nextToken();
            } while(tok == OR);

            if (tok != RPAREN)
              error("dtdparser_expect_,_or_)_after_enum_item_74");
            if( pp.isNotAllowed() )
              error("dtdparser_empty_enumeration_75");
            ppu = pp;
          }
          else if( fValue.equals(TYPE_CDATA ) ||
             fValue.equals(TYPE_ID)||
             fValue.equals(TYPE_IDREF)||
             fValue.equals(TYPE_IDREFS)||
             fValue.equals(TYPE_ENTITY)||
             fValue.equals(TYPE_ENTITIES)||
             fValue.equals(TYPE_NMTOKEN)||
             fValue.equals(TYPE_NMTOKENS)){
            // These names map by createDatatype to datatypes of the same name, except CDATA, which
            // becomes a string.
            type = fValue;
            ppu = createData(type);
          } else
            return error("dtdparser_expect_NOTATION_or_attr_type_name_84");
        }
        else
          return error("dtdparser_expect_attr_type_85");
        tok = nextToken();
        if( tok == KEYWORD ){
          // #REQUIRED leaves the attribute mandatory and #IMPLIED makes it optional; #FIXED
          // replaces the type pattern with the single fixed value.
          if (fValue.equals("#IMPLIED"))
             optional = true;
          else if (fValue.equals("#FIXED")){
            requireWS("dtdparser_S_after_FIXED_90");
            if (nextToken() != STRING)
              return error("dtdparser_expect_fixed_value_string_91");
            ppu = createValue(type, fString);
            optional = true;
          }
          else if( !fValue.equals("#REQUIRED") ){
            return error("dtdparser_unrecognized_keyword_88");
          }
        }
        else if (tok == STRING){
          // A literal default must itself match the type before it is added as an extra allowed
          // value.
          if (!consistentValue(type, ppu, fString))
            return error("Default \"{0}\" is not consistent with type", fString);
          ppu = pool.makeChoice(createValue(type, fString), ppu);
          optional = true;
        }
        else
          return error("dtdparser_expect__#REQUIRED,__#IMPLIED,_FIXED_or_default_92");
        // Attributes have an empty namespace URI; later definitions of the same name are dropped
        // by addAttribute.
        ppu = pool.makeAttribute("", attName, ppu);
           if (optional) ppu = pool.makeOptional(ppu);
        element.addAttribute(attName, ppu);
      }
      else if (tok != GT)
        return error("dtdparser_expect_attr_name_or_>_67");
      else
        break;
    }
    return parseEndTag();
  }
  private boolean consistentValue(String type, Pattern ppu, String value) {

    // Enumerations are searched through their value patterns; data patterns use their datatype's
    // isValid; any other pattern accepts the default.
    if (type.equals(TYPE_ENUMERATION)) {
      return enumFinder.found(value, ppu);
    }
    else if (ppu instanceof DataPattern)
      return ((DataPattern)ppu).getDatatype().isValid(value, validationContext);

    return true;
  }
  /** Gets an element. */
  private Element getElement(String name)  {
    // Creates the Element the first time a name appears in an ELEMENT, an ATTLIST or a content
    // model.
    Element element = (Element)fElements.get(name);
    if (element == null) {
      element = new Element(name);
      fElements.put(name, element);
    }
    return element;
  } // getElement(String):Element
  /** Parses an include/ignore. */
  private boolean beginInclude()  {
    // INCLUDE only counts nesting so that its ']]>' is accepted later. IGNORE skips the raw buffer
    // to the matching ']]>', so an ignored section must end in the same buffer.
    if ((nextToken() != ID) || (!fValue.equals("INCLUDE") && !fValue.equals("IGNORE")))
      return error("dtdparser_expect_INCLUDE_or_IGNORE_95");
    String type = fValue;
    if (nextToken() != LBRACKET)
      return error("dtdparser_expect_[_after_INCLUDE_or_IGNORE_96");
    if( !type.equals("INCLUDE") ){
      int deep = 0;
      // len stops the scan two characters early so that i+1 and i+2 stay inside the buffer.
      int len = fEnd - 2;
      int i;
      for( i = fPos; i < len; i++ ){
        if( fBuf[i] == '<' && fBuf[i+1] == '!' && fBuf[i+2] == '[')
          ++deep;
        else if( fBuf[i] == ']' && fBuf[i+1] == ']' && fBuf[i+2] == '>' ){
          // In "<![IGNORE[ x <![ y ]]> z ]]>" the inner '<![' raises deep to 1, the inner ']]>'
          // lowers it back to 0 without stopping, and the outer one, seen at 0, ends the scan.
          if (deep-- == 0) break;
        }
      }
      if( i == len ){
        fPos = fEnd;
        return error("no matching ]]> for ignore");
      }
      fPos = i+3;
      return true;
    }
    ++fInclude;
    return true;
  } // beginInclude():boolean
  /** Parses an end include. */
  private boolean endInclude()  {
    // fInclude is not reset per subset, so a section opened in one subset and closed in the other
    // is accepted.
    if (fInclude == 0)
      return error("dtdparser_unbalanced_]]>_98");
    --fInclude;
    return true;
  } // endInclude():boolean
  /** Invalid token. */
  private boolean invalidToken(int token)  {
    return error("dtdparser_invalid_token_99");
  }
  /** Expands a parameter entity reference read from the input. */
  private boolean expandPE() {
    // Expands a reference met between tokens in the external subset; a malformed reference returns
    // false and nothing is pushed.
    String name = parsePE();
    if (name.length() == 0) return false;
    return expandPE(name);
  }
  private boolean expandStmtPE(){
    return expandPE(fValue);
  }
  private boolean expandPE(String name) {
    try{
      Object value = walker.getPE(name);
      // An undefined entity is reported; if reading its value throws, the error is reported and
      // parsing goes on with true.
      if( value == null ){
        return error("dtdparser_undef_parameter_entity_%{0};_100", name);
      }
      pushPE(name, value);
    } catch(Exception e){
      error("dtdparser_Error_getting_value_of_%{0};_-_{1}_101", name, e.toString());
    }
    return true;
  }
  /** Skips white space. */
  private int skipWS()  {
    // Returns the first non-whitespace character, already consumed, or -1 at end of input.
    int cc;
    do {
      cc = nextChar();
    } while (cc >= 0 && XMLCharacter.isWhitespace(cc));
    return cc;
  } // skipWS():int
  /** Skips a single required white space. */
  private void requireWS(String value)
  {
    // Only peeks one character and pushes it back; the whitespace itself is skipped later by
    // nextToken.
    if(!XMLCharacter.isWhitespace(nextChar()))
      error(value);
    pushChar();
  }
  private void noWS(String value){
    // Peeks one character and reports the error if it is whitespace, without consuming it.
    if (XMLCharacter.isWhitespace(nextChar()))
      error(value);
    pushChar();
  }
  private boolean peekWS(){
    // Lets callers learn whether whitespace precedes the next token before nextToken skips it.
    boolean ws = XMLCharacter.isWhitespace(nextChar());
    pushChar();
    return ws;
  }
  public Datatype createDatatype(String value)
  {
    try{
      if (TYPE_CDATA.equals(value))
        return pool.makeStringDatatype();
      else if (TYPE_ENUMERATION.equals(value))
        return pool.makeTokenDatatype();
      else
        return pool.makeDatatypeMaker("http://www.w3.org/2001/XMLSchema-datatypes", value).createDatatype();
    }
    catch(DatatypeException e){
      e.printStackTrace();
      throw new InternalError();
    }
  }
  private Pattern createData(String type)
  {
     Datatype dt = createDatatype(type);
     return pool.makeData(dt);
  }
  private Pattern createValue(String type, String value)
  {
     Datatype dt = createDatatype(type);
     // Values are created with the validation context and the pattern is interned through the
     // pool's interner.
     return pool.interner.intern(new ValuePattern(dt, dt.createValue(value, validationContext)));
  }
  private RefPattern anyContent(){
    // One shared ref for every ANY element, whose pattern fixupPatterns sets to text mixed with
    // any root-eligible elements.
    if (fAny == null)
      fAny = pool.makeRef("ANY");
    return fAny;
  }
  /** Entry. */
  private static class Entry
  {
    //
    // Data
    //
    /** Value. */
    public char[]           fBuf;

    /** Position. */
    public int              fPos,fBeg,fEnd;

    /** line */
    public int              fLin;

    /** Entity. */
    public Entity           fEnt;
    /** name */
    public String           fNam;
  }
  /**
   * Created for each subset parse and set back to null afterwards.
   */
  private HashMap fPEs;
  /**
   * Saved parent frames, innermost last; null outside parse(buf, offset, end).
   */
  private LinkedList fStack;
  /** parser input fields */
  /** buffer*/
  private  char[]    fBuf;
  /** position */
  private int    fPos, fBeg, fEnd;

  /** line */
  private int     fLin;
  /** internal or not, for conditional */
  private boolean fInternal;

  /** value */
  private String   fValue,fString;
  /** token: type and pos */
  private int    fToken, fTokBeg,fTokEnd;

  /** bad character count */
  private int    fBad;
  /**
   * Output of paramRef and charRef, read by peValue right after each call.
   */
  private String fRefValue;
  /**
   * Depth of open INCLUDE sections, raised by beginInclude and lowered by endInclude.
   */
  private int fInclude=0;
  /**
   * Maps element names to their Element; exists only between initMemory and freeMemory.
   */
  private HashMap fElements;
  /** predefined entities */
  private static HashMap fPredef  = new HashMap();
  static {
    /* 2.1 Built-in Entities
        [http://www.w3.org/TR/PR-xml.html#intern-ents]

        Entity references are provided for the ``<'', ``&'', ``>'',
        ``''', and ``"''.
        For example, the string ``And &lt;a&amp;b&quot;c&gt;'' is
        identical to what might be written ``And <a&b"c>'' if
        markup were permissible in place of the references.
        However, the handler SHOULD NOT expand these particular
        references; they are to be passed to the application.
        <!ENTITY lt     "&#60;">
        <!ENTITY gt     ">">
        <!ENTITY amp    "&#38;#38;">
        <!ENTITY apos   "'">
        <!ENTITY quot   """">
    */
    fPredef.put("&lt;", "&#60;");
    fPredef.put("&amp;", "&#38;");
    fPredef.put("&gt;", ">");
    fPredef.put("&quot;", "\"");
    fPredef.put("&apos;", "'");
  }
  /** bad malformed and non-xml char count */
  private int    fMal, fNon;
  /** malformed and nonxml max */
  private static final int MALMAX = 5, NONMAX = 5;
  // token types
  /** BAD */
  private static final int     BAD = 0x001;

  /** EOF */
  private static final int     EOF = 0x002;

  /** LT */
  private static final int      LT = 0x004;

  /** GT */
  private static final int      GT = 0x008;

  /** question */
  private static final int QUESTION = 0x010;
  /** ID */
  private static final int      ID = 0x020;

  /** STRING */
  private static final int  STRING = 0x040;

  /** comment */
  private static final int COMMENT = 0x080;
  /** ENTITY */
  private static final int  ENTITY = 0x100;

  /** ELEMENT */
  private static final int ELEMENT = 0x200;

  /** ATTLIST */
  private static final int ATTLIST = 0x400;

  /** INCBEG */
  private static final int INCBEG = 0x800;

  /** INCEND */
  private static final int INCEND = 0x1000;

  /** left bracket */
  private static final int LBRACKET = 0x2000;

  /** KEYWORD */
  private static final int KEYWORD = 0x4000;
  /** LPAREN */
  private static final int LPAREN = 0x8000;

  /** RPAREN */
  private static final int RPAREN =  0x10000;

  /** COMMA */
  private static final int COMMA =  0x20000;

  /** OR */
  private static final int OR =  0x40000;

  /** STAR */
  private static final int STAR =  0x80000;

  /** PLUS */
  private static final int PLUS = 0x100000;

  /** Name or Ncname */
  private static final int NM = 0x200000;

  /** RBRACKET */
  private static final int RBRACKET = 0x400000;

  /** EQ */
  private static final int  EQ = 0x800000;

  /** Notation */
  private static final int NOTATION = 0x1000000;

  /** PE */
  private static final  int PE = 0x2000000;

  /**
   * One-character buffers of this factory. Their results are copied into new Strings at once.
   */
  private char[] fOne = new char[1];

  /**
   * Holds the character produced by charRef before it is copied into fRefValue.
   */
  private char[] fCharArray = new char[1];

  /**
   * Reused for every default check; found stores the searched value in the finder before walking
   * the pattern.
   */
  private final EnumFinder enumFinder = new EnumFinder();

  /**
   * True by default, so entities the resolver cannot find are skipped silently.
   */
  private boolean fIgnoreMissing = true;
  /**
   * Set by nextChar when every buffer is exhausted, so pushChar does not back over the last real
   * character.
   */
  private boolean fEof;
  /**
   * Name of the parameter entity being read, saved in each frame and restored by popPE.
   */
  private String fNam;
  /**
   * Unchecked carrier for a SAXException through parsing methods that declare none; generateWalker
   * unwraps it.
   */
  private static class WrapException extends RuntimeException {
    private SAXException e;

    public WrapException(SAXException e) {
      this.e = e;
    }

    public SAXException getException() {
      return e;
    }
  }
  /**
   * Per-name state: the ref that content models and the start pattern use, the content pattern,
   * and the attribute group; undefined stays true until an ELEMENT declaration for the name is
   * parsed.
   */
  private class Element
  {
    private HashSet attrSet;
    public RefPattern ref;
    public Pattern elements;
    public Pattern attributes;
    public boolean undefined;
    public Element( String name ) {
      ref = pool.makeRef(name);
      elements = pool.makeNotAllowed();
      attributes = pool.makeEmpty();
      undefined = true;
    }
    public void addAttribute(String name, Pattern attr){
      // Keeps the names already added, so that the first definition of an attribute is the one
      // used.
      if (attrSet == null){
        attrSet = new HashSet();
      }
      if (!attrSet.contains(name)){
        attributes = pool.makeGroup(attributes, attr);
        attrSet.add(name);
      }
    }
  }
  /**
   * Operator state for parseModel: CHOICE for '|', SEQUENCE for ',', UNKNOWN before any separator.
   */
  private static final int CHOICE = 0;
  private static final int SEQUENCE = 1;
  private static final int UNKNOWN = 2;
  private static class EnumFinder extends BooleanFunction {
    private String value;
    EnumFinder() {}
    /**
     * Stores val in the finder and applies the pattern function to p; value patterns compare it
     * with their value through caseValue.
     */
    public boolean found(String val, Pattern p) {
      this.value = val;
      return ((Boolean)p.apply(this)).booleanValue();
    }
    public Object caseValue(ValuePattern p) {
      return value.equals(p.getValue()) ? Boolean.TRUE : Boolean.FALSE;
    }
  }
  /**
   * Validation context used while the DTD itself is processed: only the empty and "xml" prefixes
   * resolve, the base URI is that of the entity being read, and entity and notation checks ask the
   * walker.
   */
  private class Context implements ValidationContext {
    Context() {
    }
    public String resolveNamespacePrefix(String prefix) {
      if ("".equals(prefix))
        return ""; // namespace currently not supported
      if ("xml".equals(prefix))
        return "http://www.w3.org/XML/1998/namespace";
      return null;
    }
    public String getBaseUri() {
      return fEnt.getAbsUrl();
    }
    public boolean isUnparsedEntity(String entityName) {
      Object value = walker.getGE(entityName);
      // An entity counts as unparsed only if it is a declared general entity with a notation, that
      // is, one declared with NDATA.
      if (value == null || !(value instanceof Entity) || ((Entity)value).getNotation() == null)
        return false;
      return true;
    }
    public boolean isNotation(String notationName) {
      if (walker.getNotation(notationName) == null)
        return false;
      return true;
    }
  }

  /** Attribute Type */
  public static final String         TYPE_CDATA = "CDATA";
  /**
   * Attribute type names as written in ATTLIST declarations; TYPE_ENUMERATION is not a DTD keyword
   * and marks enumerated types inside parseAttlist.
   */
  public static final String            TYPE_ID = "ID";
  public static final String         TYPE_IDREF = "IDREF";
  public static final String        TYPE_IDREFS = "IDREFS";
  public static final String        TYPE_ENTITY = "ENTITY";
  public static final String      TYPE_ENTITIES = "ENTITIES";
  public static final String       TYPE_NMTOKEN = "NMTOKEN";
  public static final String      TYPE_NMTOKENS = "NMTOKENS";
  public static final String      TYPE_NOTATION = "NOTATION";
  public static final String   TYPE_ENUMERATION = "ENUMERATION";





        }
