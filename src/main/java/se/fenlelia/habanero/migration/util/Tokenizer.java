/*
 * Maps SQL keywords, punctuation, '='-prefixed directive words and '!'-prefixed marker words to
 * integer token codes and back, and turns lists of tokens into text. The constructor fills two
 * tables through addKeyword, one keyed by lowercase text and one keyed by token code, and both
 * hold the same two-element entries of canonical text and code. setKeyword uses the text table to
 * classify a token, while setTokenFromKeyword and the marker output of toStringAll use the code
 * table to get the text back. Creating tokens and refining them from input text are left to
 * subclasses through the abstract methods.
 */
package se.fenlelia.habanero.migration.util;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

public abstract class Tokenizer
{
  private static Logger log=Logger.getLogger(Tokenizer.class.getName());
  
  /**
   * Bit masks over a token code: the low 24 bits hold the id and the higher bits flag the kind,
   * e.g. TOK_COMMA 0x08000001 is the special bit plus id 1, and TOK_HASHINCLUDE 0x18001001 carries
   * both the directive and the special bit.
   */
  public static final int TOKBIT_ID=0x00FFFFFF;
  public static final int TOKBIT_ALIAS=0x40000000;
  public static final int TOKBIT_DBLOCAL=0x01000000;
  public static final int TOKBIT_TYPE=0x02000000;
  public static final int TOKBIT_MARK=0x04000000;
  public static final int TOKBIT_LOCALMARK=0x04100000;
  public static final int TOKBIT_SPECIAL=0x08000000;
  public static final int TOKBIT_DIRECTIVE=0x10000000;
  /**
   * The seven codes from here carry the type bit and run from 0x02000010 to 0x02000016.
   */
  public static final int TOKEN_COMMENT=0x02000010;
  public static final int TOKEN_WHITESPACE=TOKEN_COMMENT+1;
  public static final int TOKEN_STRING=TOKEN_COMMENT+2;
  public static final int TOKEN_STRING2=TOKEN_COMMENT+3;
  public static final int TOKEN_VAR=TOKEN_COMMENT+4;
  public static final int TOKEN_NUMBER=TOKEN_COMMENT+5;
  public static final int TOKEN_OTHER=TOKEN_COMMENT+6;
  /**
   * Punctuation codes carry TOKBIT_SPECIAL.
   */
  public static final int TOK_COMMA=0x08000001;
  public static final int TOK_LPAREN=0x08000002;
  public static final int TOK_RPAREN=0x08000003;
  public static final int TOK_EQUALS=0x08000004;
  public static final int TOK_SEMICOLON=0x08000005;
  public static final int TOK_POINT=0x08000006;
  public static final int TOK_SLASH=0x08000007;
  public static final int TOK_HASH=0x08000008;
  public static final int TOK_COLON=0x08000009;
  public static final int TOK_MINUS=0x08000010;
  /**
   * Keyword codes carry no flag bits, only an id.
   */
  public static final int TOK_CREATE=0x00000100;
  public static final int TOK_ALTER=0x00000101;
  public static final int TOK_TABLE=0x00000102;
  public static final int TOK_CONSTRAINT=0x00000103; 
  public static final int TOK_DEFAULT=0x00000104; 
  public static final int TOK_FOREIGN=0x00000105; 
  public static final int TOK_NOT=0x00000106;
  public static final int TOK_NULL=0x00000107;
  public static final int TOK_CHECK=0x00000108;
  public static final int TOK_PRIMARY=0x00000109;
  public static final int TOK_KEY=0x0000010a;
  public static final int TOK_UNIQUE=0x0000010c;
  public static final int TOK_REFERENCES=0x0000010d;
  public static final int TOK_INDEX=0x0000010e; 
  public static final int TOK_GRANT=0x0000010f; 
  public static final int TOK_ON=0x00000110; 
  public static final int TOK_TO=0x00000111; 
  public static final int TOK_IN=0x00000112; 
  public static final int TOK_IS=0x00000113; 
  public static final int TOK_FUNCTION=0x00000114; 
  public static final int TOK_OR=0x00000115; 
  public static final int TOK_VIEW=0x00000116; 
  public static final int TOK_AS=0x00000117; 
  public static final int TOK_PROCEDURE=0x00000118; 
  public static final int TOK_SELECT=0x00000119; 
  public static final int TOK_FROM=0x0000011a; 
  public static final int TOK_BEGIN=0x0000011b; 
  public static final int TOK_END=0x0000011c;
  public static final int TOK_ASC=0x0000011d;
  public static final int TOK_DESC=0x0000011e;
  public static final int TOK_WITH=0x0000011f; 
  public static final int TOK_OPTION=0x00000120; 
  public static final int TOK_USER=0x00000121;
  public static final int TOK_IDENTIFIED=0x00000122; 
  public static final int TOK_BY=0x00000123;
  public static final int TOK_DATABASE=0x00000124;
  public static final int TOK_UPDATE=0x00000125;
  public static final int TOK_DELETE=0x00000126;
  public static final int TOK_TRIGGER=0x00000127;
  public static final int TOK_INSERT=0x0000012c;
  public static final int TOK_INTO=0x0000012d; 
  public static final int TOK_VALUES=0x0000012e;
  public static final int TOK_BEFORE=0x0000012f;
  public static final int TOK_AFTER=0x00000130;
  public static final int TOK_FOR=0x00000131;
  public static final int TOK_EACH=0x00000132;
  public static final int TOK_ROW=0x00000133;
  public static final int TOK_GLOBAL=0x00000134;
  public static final int TOK_ORDER=0x00000135; 
  public static final int TOK_DZO_DATE=0x00000136;
  public static final int TOK_DECIMAL=0x00000137;
  public static final int TOK_RETURNS=0x00000138;
  public static final int TOK_DATE=0x00000139;
  public static final int TOK_BLOB=0x0000013A;
  public static final int TOK_CLOB=0x0000013B;
  public static final int TOK_ADD=0x0000013C; 
  public static final int TOK_TYPE=0x0000013D;
  /**
   * Directive codes carry the directive and special bits; toStringAll writes '#' before any token
   * with the directive bit.
   */
  public static final int TOK_HASHINCLUDE=0x18001001; 
  public static final int TOK_HASHREVISION=0x18001002;
  public static final int TOK_HASHREFERENCEDATA=0x18001003; 
  public static final int TOK_HASHPROTECT=0x18001005; 
  public static final int TOK_HASHCONVERT=0x18001006;  
  public static final int TOK_HASHSQL=0x18001007; 
  public static final int TOK_HASHERROR=0x18001008; 
  public static final int TOK_HASHSWAP=0x18001009;
  public static final int TOK_HASHDEFINE=0x1800100a; 
  public static final int TOK_HASHJPA_INCLUDE=0x1800100b; 
  public static final int TOK_HASHCONDITION=0x1800100c;
  public static final int TOK_HASHNEEDED=0x1800100d; 
  public static final int TOK_HASHGENERATED=0x1800100e; 
  public static final int TOK_HASHENGINE_INFO=0x1800100f;
  public static final int TOK_CHAR=0x00002000;
  public static final int TOK_NUMBER=0x00002002;
  public static final int TOK_VARCHAR=0x00002003; 
  /**
   * Marker codes are TOKBIT_MARK plus a small id; toStringAll rebuilds them as
   * TOKBIT_MARK|attribute id to find the marker text.
   */
  public static final int MARK_DATABASE=TOKBIT_MARK|1; 
  public static final String MARK_DATABASE_TEXT="DATABASE"; 
  public static final int MARK_USER=TOKBIT_MARK|2; 
  public static final String MARK_USER_TEXT="USER"; 
  public static final int MARK_SCHEMA=TOKBIT_MARK|3; 
  public static final String MARK_SCHEMA_TEXT="SCHEMA"; 
  public static final int MARK_PASSWORD=TOKBIT_MARK|4; 
  public static final String MARK_PASSWORD_TEXT="PASSWORD"; 
  public static final int MARK_OTHERSCHEMA=TOKBIT_MARK|5; 
  public static final String MARK_OTHERSCHEMA_TEXT="OTHERSCHEMA"; 
  
  /**
   * Token code to entry {canonical text, Integer code}; only non-alias codes become keys, and a
   * later addKeyword with the same code replaces the entry.
   */
  private Map<Integer,Object[]> itsRefKeywords; 
  /**
   * Lowercased text to entry; an alias text maps to the very array of the token it names, so a
   * lookup returns the canonical text and code of that token.
   */
  private Map<String,Object[]> itsKeywords; 
  
  /**
   * Keys are lowercased in addKeyword, so a subclass can call addKeyword afterwards to add words
   * or replace a text's entry; an alias can only name a code already registered.
   */
  public Tokenizer()
  {    
    log.fine("create");
    itsKeywords=new TreeMap<>();
    itsRefKeywords=new TreeMap<>();    
    addKeyword(";",TOK_SEMICOLON);
    addKeyword(":",TOK_COLON);
    addKeyword("(",TOK_LPAREN);
    addKeyword(")",TOK_RPAREN);
    addKeyword("=",TOK_EQUALS);
    addKeyword(",",TOK_COMMA);
    addKeyword(".",TOK_POINT);
    addKeyword("/",TOK_SLASH);
    addKeyword("#",TOK_HASH);
    addKeyword("-",TOK_MINUS);

    addKeyword("create",TOK_CREATE);
    addKeyword("alter",TOK_ALTER);
    addKeyword("table",TOK_TABLE);
    addKeyword("constraint",TOK_CONSTRAINT);
    addKeyword("default",TOK_DEFAULT);
    addKeyword("foreign", TOK_FOREIGN);
    addKeyword("key",TOK_KEY);
    addKeyword("primary",TOK_PRIMARY);
    addKeyword("unique",TOK_UNIQUE);
    addKeyword("null", TOK_NULL);
    addKeyword("not", TOK_NOT);
    addKeyword("references", TOK_REFERENCES);
    addKeyword("index", TOK_INDEX);
    addKeyword("on", TOK_ON);    
    addKeyword("grant", TOK_GRANT);
    addKeyword("to", TOK_TO);
    addKeyword("check", TOK_CHECK);
    addKeyword("in", TOK_IN);
    addKeyword("is", TOK_IS);
    addKeyword("as", TOK_AS);

    addKeyword("varchar",TOK_VARCHAR);
    addKeyword("char",TOK_CHAR);
    
    addKeyword("function",TOK_FUNCTION);
    addKeyword("or",TOK_OR);
    addKeyword("view",TOK_VIEW);

    addKeyword("procedure", TOK_PROCEDURE);
    addKeyword("select", TOK_SELECT);
    addKeyword("from", TOK_FROM);
    addKeyword("begin", TOK_BEGIN);
    addKeyword("end", TOK_END);
    addKeyword("asc", TOK_ASC);
    addKeyword("desc", TOK_DESC);
    addKeyword("with", TOK_WITH);
    addKeyword("option", TOK_OPTION);      
    addKeyword("user", TOK_USER);
    addKeyword("identified", TOK_IDENTIFIED);
    addKeyword("by", TOK_BY);
    addKeyword("database", TOK_DATABASE);      
    addKeyword("update", TOK_UPDATE);
    addKeyword("delete", TOK_DELETE);
    addKeyword("trigger", TOK_TRIGGER);
	  // Directive words are registered with a leading '=', and that prefix is part of their
	  // canonical text.
	  addKeyword("=include", TOK_HASHINCLUDE);
	  addKeyword("=revision", TOK_HASHREVISION);
    addKeyword("insert",TOK_INSERT);
    addKeyword("into",TOK_INTO);
    addKeyword("values",TOK_VALUES);
	  addKeyword("=referencedata", TOK_HASHREFERENCEDATA);
	  addKeyword("=needed", TOK_HASHNEEDED);
  	addKeyword("=generated", TOK_HASHGENERATED);
  	addKeyword("=protect", TOK_HASHPROTECT);
  	addKeyword("=convert", TOK_HASHCONVERT);
  	addKeyword("=sql", TOK_HASHSQL);
  	addKeyword("=error", TOK_HASHERROR);
    addKeyword("=swap", TOK_HASHSWAP);
    addKeyword("=define", TOK_HASHDEFINE);
    addKeyword("=jpainclude", TOK_HASHJPA_INCLUDE);
    addKeyword("=condition", TOK_HASHCONDITION);    
    addKeyword("=engineinfo", TOK_HASHENGINE_INFO);
    addKeyword("before", TOK_BEFORE);
    addKeyword("after", TOK_AFTER);
    addKeyword("for", TOK_FOR);
    addKeyword("each", TOK_EACH);
    addKeyword("row", TOK_ROW);
    addKeyword("global", TOK_GLOBAL);
    addKeyword("order", TOK_ORDER);
    addKeyword("dzo_date",TOK_DZO_DATE);
    addKeyword("decimal",TOK_DECIMAL);
    addKeyword("returns",TOK_RETURNS);
    addKeyword("date",TOK_DATE);          
    addKeyword("blob",TOK_BLOB);
    addKeyword("clob",TOK_CLOB);
    addKeyword("add",TOK_ADD);
    addKeyword("type",TOK_TYPE);

    // Marker entries keep upper-case canonical text such as "!DATABASE", while their lookup key is
    // "!database".
    addKeyword("!"+MARK_DATABASE_TEXT,MARK_DATABASE);
    addKeyword("!"+MARK_USER_TEXT,MARK_USER);
    addKeyword("!"+MARK_SCHEMA_TEXT,MARK_SCHEMA);
    addKeyword("!"+MARK_PASSWORD_TEXT,MARK_PASSWORD);	
    addKeyword("!"+MARK_OTHERSCHEMA_TEXT,MARK_OTHERSCHEMA);
  }
  
  /**
   * An alias code is masked down to its DBLOCAL and id bits to find its target, so the target must
   * be added first, and an unknown target throws. Example: code TOKBIT_ALIAS|TOK_CREATE looks up
   * 0x100 and makes the alias text resolve to "create" and TOK_CREATE.
   */
  protected void addKeyword(String s,int token)
  {
    Object[] o;
    
    // an alias shares the entry of the token it refers to
    if((token&TOKBIT_ALIAS)!=0)
      o=itsRefKeywords.get(token&(TOKBIT_DBLOCAL|TOKBIT_ID));
    else {
      o=new Object[] { s, Integer.valueOf(token) };
      itsRefKeywords.put(Integer.valueOf(token), o);
    }
    if(o==null)
      throw new RuntimeException("No array for string "+s);
    // Only the key is lowercased, so lookups in setKeyword ignore case while the canonical text
    // keeps its case.
    itsKeywords.put(s.toLowerCase(), o);
  }
  
  /**
   * If s names a registered word, the token takes its canonical text as normalized value and its
   * code; otherwise the token is left unchanged. If the token then does not report itself as a
   * keyword, this throws.
   */
  public void setKeyword(String s,Token t)
  {
    Object[] o;
    
    o=itsKeywords.get(s.toLowerCase());
    if(o!=null) {
      t.setNormalizedValue((String)o[0]);
      t.setToken(this,((Integer)o[1]).intValue());
      if(!t.isKeyword())
        throw new RuntimeException("not a keyword:"+t);      
    }
  }
  
  /**
   * Normalized text of the whole list with format 0x200: no whitespace or comments, and spacing
   * chosen by separator().
   */
  public String toString(List<Token> t)
  {
    return toString(t,0,t.size());
  }
  
  public String toString(List<Token> tok,int start,int end)
  {
    return toStringAll(tok,start,end,0x200);
  }
  
  public String toStringAll(List<Token> tok,int format)
  {
    return toStringAll(tok,0,tok.size(),format);
  }
  
  /**
   * Format bits: 1 whitespace, 2 comments, 4 trim leading blanks of the first whitespace, 8 marker
   * comments, 0x100 original text, 0x200 normalized text. 0x100 wins if both are set, and with
   * neither every token's text is skipped. end is clamped to tok.size().
   */
  public String toStringAll(List<Token> tok,int start,int end,int format)
  {
    Token t;
    String app;
    StringBuilder sb;
    char bef;
    
    boolean skipInitialNl=(format&4)!=0;
    boolean ws=(format&1)!=0;
    boolean comment=(format&2)!=0;
    boolean formatOrg=(format&0x100)!=0;
    boolean formatNorm=(format&0x200)!=0;
    boolean marker=(format&8)!=0;    
    sb=new StringBuilder();
    for(int i=start;i<tok.size() && i<end;i++) {
      t=tok.get(i);
      // Whitespace and comments are kept on the token they precede, so they are written before its
      // text, even if that text is then skipped.
      if(ws || comment) {
        Token[] tws=t.getSpace();
        if(tws!=null)
          for(int ii=0;ii<tws.length;ii++) {
            if(ws && tws[ii].getToken()==TOKEN_WHITESPACE) {
              String space=tws[ii].getOrgValue();
              int jjj=0;
              // Only for the first token's first whitespace entry with bit 4 set, leading tabs,
              // newlines and spaces are counted off; continue restarts the while and the first
              // other character breaks out. Example: "\n\t " gives jjj=3 and appends "".
              while(i==start && ii==0 && skipInitialNl && jjj<space.length()) {
                switch(space.charAt(jjj)) {
                  case '\t':
                  case '\n':
                  case ' ':jjj++;continue;                  
                }
                break;
              }
              sb.append(jjj>0?space.substring(jjj):space);
            }
            else if(comment && tws[ii].getToken()==TOKEN_COMMENT)
              sb.append(tws[ii].getOrgValue());
          }
      }     
      if(formatOrg)
        app=t.getOrgValue();
      else if(formatNorm)
        app=t.getNormalizedValue();
      else
        app=null;
      // A token with no text adds neither text nor separator.
      if(app==null || app.length()==0)
        continue;
      // Without bit 1 the source spacing is lost, so separator() decides from the last char
      // written and the first char of this text; e.g. "table" then "t1" gets a space, "f" then "("
      // gets none.
      if(!ws && sb.length()>0) {
        bef=sb.charAt(sb.length()-1);
        char nochar=app.charAt(0);
        char separator=separator(bef, nochar);
        if(separator!=0)
          sb.append(separator);
      }
      if(marker && t.isStartMark()) {
        int id=TOKBIT_MARK|t.getAttrId();
        sb.append("/*");
        sb.append(itsRefKeywords.get(Integer.valueOf(id))[0]);
        sb.append("*/");
      }
      // The '#' comes after the separator and any start marker and is not part of app, so the
      // separator was chosen from app's first char.
      if((t.getToken()&TOKBIT_DIRECTIVE)!=0)
        sb.append('#');
      sb.append(app);
      if(marker && t.isEndMark())
        sb.append("/*!*/");
    }
    return sb.toString();
  }
  
  /**
   * keyword must be a non-alias code in itsRefKeywords; original and normalized text both become
   * its canonical text, e.g. TOK_SEMICOLON gives ";". Throws if the token does not report itself
   * as a keyword.
   */
  public Token setTokenFromKeyword(Token t,int keyword)
  {
    String s=(String)itsRefKeywords.get(Integer.valueOf(keyword))[0];
    t.setToken(keyword);
    t.setOrgValue(s);
    t.setNormalizedValue(s);
    if(!t.isKeyword())
      throw new RuntimeException("not a keyword:"+Integer.toHexString(t.getToken()));
    return t;
  }
  
  /**
   * The token is reset with a null tokenizer and code 0, given s as original text and TOKEN_OTHER,
   * and then the subclass's setToken(Token,String) may reclassify it.
   */
  public Token setToken(String s)
  {
    Token t=createToken();
    t.setToken((Tokenizer)null, 0);
    t.setOrgValue(s);
    t.setToken(TOKEN_OTHER);
    setToken(t,s);
    return t;    
  }
  
  public Token setTokenFromKeyword(int keyword)
  {
    Token t=createToken();
    setTokenFromKeyword(t,keyword);
    return t;
  }
  
  /**
   * Same steps as setToken(String), but the preset code is TOKEN_VAR.
   */
  public Token setTokenFromVar(String s)
  {
    Token t=createToken();
    t.setToken((Tokenizer)null, 0);
    t.setOrgValue(s);
    t.setToken(TOKEN_VAR);
    setToken(t,s);
    return t;    
  }
  
  /**
   * The original text is s in single quotes with each inner quote doubled, while the normalized
   * text stays unquoted; e.g. it's becomes 'it''s'. Prefix and suffix are both set to the quote.
   */
  public Token setTokenFromString(String s)
  {
    Token t=createToken();
    t.setNormalizedValue(s);
    StringBuilder sb=new StringBuilder();
    char c;
    sb.append('\'');
    for(int i=0;i<s.length();i++) {
      c=s.charAt(i);
      // quotes are doubled by falling through
      switch(c) {
        case '\'':sb.append(c);
        default:sb.append(c);
      }
    }
    sb.append('\'');
    t.setOrgValue(sb.toString());
    t.setFix("'","'");
    t.setToken(TOKEN_STRING);
    return t;
  }
  
  /**
   * Returns the char to put between text ending in end and text starting with start, 0 meaning
   * none. start is checked first, so "a" before "=" and "=" before "b" both get none, while "a"
   * before "b" gets a space.
   */
  public char separator(char end,char start)
  {
    switch(start) {
      case '(':
      case ')':
      case ',':
      case '.':
      case '@':      
      case '=':
        return 0;
    }
    switch(end) {
      case '-': 
      case '+': 
      case '.':        
      case '=': 
      case '<': 
      case ')': 
      case '(': 
      case '@':
        return 0;
    }
    return ' ';
  }
    
  /**
   * setToken(String), setTokenFromVar, setTokenFromKeyword(int) and setTokenFromString all get
   * their token from the no-argument createToken.
   */
  public abstract Token createToken(StringBuilder in);
  public abstract Token createToken();
  public abstract int continueToken(Token t,StringBuilder in);

  /**
   * Where a block comment's suffix starts in the line, or -1. On the comment's first line the
   * search starts past the prefix, so the star of the prefix never counts as part of the suffix.
   */
  protected static int indexOfCommentEnd(Token t,StringBuilder in) {
    return in.indexOf(t.getSuffix(), in.lastIndexOf(t.getPrefix(), 0) == 0 ? t.getPrefix().length() : 0);
  }
  /**
   * Called by setToken(String) and setTokenFromVar after the base code and original text are set,
   * to refine the token for text s.
   */
  public abstract void setToken(Token t,String s);
  public abstract boolean isVar(String s); 
}
