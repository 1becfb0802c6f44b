/*
 * Holds one lexical token of parsed source: where it came from, its original and normalized text,
 * a token or keyword code, its parenthesis level, prefix and suffix, the whitespace tokens before
 * it, annotations, and an int that packs attribute bits with a mark id. The static helpers work on
 * token lists. reParent sets the parenthesis levels that splitComma, findParent and getColumns
 * rely on, so it has to run before them. Tokens sort by normalized value, ignoring case.
 */
package se.fenlelia.habanero.migration.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;

public class Token implements Comparable<Token> {
    /**
     * The logger is named after DbItem, not Token, so this class logs under DbItem's logger name.
     */
    private static Logger log = Logger.getLogger(DbItem.class.getName());

    private File itsFilename;
    private int itsLine, itsCol;
    private String itsOrgValue = null;
    private String itsNormValue;
    private int itsParLevel;
    private String itsPrefix, itsSuffix;
    private int itsValueToken;

    private boolean itsIsIdentifier = false;
    private boolean itsIsNormalIdentifier = false;
    private Token[] itsSpace;

    private String[] itsAnnots, itsPersistAnnots;

    /**
     * ATTR_BITS covers bits 24 to 30. setAttr accepts only bits inside it, and getAttrId and
     * setMark keep the id outside it.
     */
    public static final int ATTR_BITS = 0x7f000000;
    public static final int ATTR_ORIGINAL = 0x40000000;
    private static final int ATTR_START_MARK = 0x20000000;
    private static final int ATTR_END_MARK = 0x10000000;

    private int itsAttrib; // attribute bits 24-30, mark id in the other bits
   
    public void setAttr(int bit) {
	// Any bit outside ATTR_BITS is rejected, so setAttr(1) throws instead of corrupting the mark
	// id.
	if ((bit & ATTR_BITS) != bit) throw new RuntimeException("Cannot set bits "
	    + Integer.toBinaryString(bit));
	itsAttrib |= bit;
    }

    public boolean isAttr(int bit) {
	return (itsAttrib & ATTR_BITS & bit) != 0;
    }

    public static void mark(int mark, List<Token> tok, int start) {
	mark(mark, tok, start, start + 1);
    }

    /**
     * The end is exclusive. The token at start gets the start mark and the id, and the token at
     * end - 1 gets the end mark. With end = start + 1, one token carries both.
     */
    public static void mark(int mark, List<Token> tok, int start, int end) {
	Token t;

	t = tok.get(start);
	t.setMark(ATTR_START_MARK | mark);

	t = tok.get(end - 1);
	t.setAttr(ATTR_END_MARK);
    }

    public boolean isStartMark() {
	return isAttr(ATTR_START_MARK);
    }

    public boolean isEndMark() {
	return isAttr(ATTR_END_MARK);
    }

    /**
     * The mask is 0x80ffffff, so an itsAttrib of 0x20000005 gives 5.
     */
    public int getAttrId() { // mark id, without the attribute bits
	return itsAttrib & (0xffffffff & ~ATTR_BITS) ;
    }

    /**
     * The id is ORed in, not replaced, so marking a token twice merges the bits of both ids. The
     * whole new attribute word is returned.
     */
    public int setMark(int id) { // sets the start mark together with its id
	return itsAttrib |= ATTR_START_MARK | (id & (0xffffffff & ~ATTR_BITS) );
    }

    public void setLineCol(File filename, int line, int col) {
	itsFilename = filename;
	itsLine = line;
	itsCol = col;
    }

    /**
     * The position is copied from t when t has a filename. Otherwise it comes from the parser's
     * current file, line and column. If neither has a filename, this token keeps its old position.
     */
    public void setLineCol(Token t, 
	    DbItemParse<? extends DbItem> ip) {
	File f = t.getFilename();
	if (f == null) {
	    String fn = ip.getFilename();
	    if (fn != null) {
		f = new File(fn);
		int line = ip.getLine();
		int col = ip.getColumn();
		setLineCol(f, line, col);
	    }
	} else {
	    int line = t.getLine();
	    int col = t.getColumn();
	    setLineCol(f, line, col);
	}
    }

    /**
     * The token counts as starting on a new line when any token in its preceding space contains CR
     * or LF. With no space tokens set, the answer is false.
     */
    public boolean haveLineBreak() {
	if (itsSpace != null) {
	    for (Token t : itsSpace) {

		if (t.getValue().indexOf('\n') >= 0
			|| t.getValue().indexOf('\r') >= 0) return true;
	    }
	}
	return false;
    }

    public File getFilename() {
	return itsFilename;
    }

    public int getLine() {
	return itsLine;
    }

    public int getColumn() {
	return itsCol;
    }

    public void setFix(String prefix, String suffix) {
	itsPrefix = prefix;
	itsSuffix = suffix;
    }

    public String getPrefix() {
	return itsPrefix;
    }

    public String getSuffix() {
	return itsSuffix;
    }

    public void setSpace(Token[] tok) {
	itsSpace = tok;
    }

    public Token[] getSpace() {
	return itsSpace;
    }

    public void setAnnots(String[] annots) {
	itsAnnots = annots;
    }

    public String[] getAnnots() {
	return itsAnnots;
    }

    public void setPersistAnnots(String[] annots) {
	itsPersistAnnots = annots;
    }

    public String[] getPersistAnnots() {
	return itsPersistAnnots;
    }

    public final boolean getIsNormalIdentifier() {
	return itsIsNormalIdentifier;
    }

    public final boolean getIsIdentifier() {
	return itsIsIdentifier;
    }

    public final void setIsIdentifier(boolean normalIdentifier) {
	itsIsIdentifier = true;
	itsIsNormalIdentifier = normalIdentifier;
    }

    public void setOrgValue(String s) {
	itsOrgValue = s;
    }

    public String getOrgValue() {
	return itsOrgValue;

    }

    public String getValue() {
	String r = null;

	int start, end;
	switch (getToken()) {

	case Tokenizer.TOKEN_COMMENT:
	    // original value without prefix and suffix
	    start = 0;
	    end = itsOrgValue.length();
	    if (itsPrefix != null) start = itsPrefix.length();
	    if (itsSuffix != null) end -= itsSuffix.length();
	    r = itsOrgValue.substring(start, end);
	    break;
	case Tokenizer.TOKEN_VAR:
	    start = 0;
	    end = itsNormValue.length();
	    if (itsPrefix != null) start = itsPrefix.length();
	    if (itsSuffix != null) end -= itsSuffix.length();
	    r = itsNormValue;
	    break;
	default:
	    r = itsNormValue;
	}

	return r;
    }

    /**
     * The check is true only when bits 25, 29, 30 and 31 of the code are all clear. A code of 0
     * also passes.
     */
    public boolean isKeyword() {
	return (0x1dffffff & itsValueToken) == itsValueToken;
    }

    /**
     * A zero code is only stored, and a nonzero one is also passed to the tokenizer.
     */
    public void setToken(Tokenizer tk, int keyword) {
	itsValueToken = keyword;
	if (keyword != 0) tk.setTokenFromKeyword(this, keyword);

    }

    public void setToken(int keyword) {
	itsValueToken = keyword;
    }

    public int getToken() {
	return itsValueToken;
    }

    public void setNormalizedValue(String s) {
	itsNormValue = s;

    }

    public String getNormalizedValue() {
	// Tokens flagged ATTR_ORIGINAL and string tokens return their original text. A code with bit
	// 28 set returns the normalized value without its first character.
	if (isAttr(ATTR_ORIGINAL)) return getOrgValue();

	switch (itsValueToken) {
	case Tokenizer.TOKEN_STRING:
	    return getOrgValue();
	default:
	    if ((itsValueToken & 0x10000000) != 0) {
		return itsNormValue.substring(1);
	    }
	    return itsNormValue;
	}
    }

    public void setParLevel(int s) {
	itsParLevel = s;
    }

    public int getParLevel() {
	return itsParLevel;
    }

    @Override
    public String toString() {
	return new StringBuilder().append(" valueToken:").append(itsValueToken).append(":")
	    .append(" orgValue:").append(itsOrgValue).append(":").append(" normValue:").append(
		itsNormValue).append(":").append(" value:").append(getValue()).append(":").
		append(": (-level:").append(itsParLevel).append(")").append(" line:").append(itsLine)
		.append(" col:").append(itsCol).toString();
	
    }

    /**
     * Returns packed StartEnd ranges, with exclusive ends, for the comma-separated items at the
     * parenthesis level of tok[start]. Commas at deeper levels stay inside an item. For tokens "a
     * , b" with start 0 and end 3, the result is (0,1) and (2,3), and the commas are excluded.
     */
    public static List<Long> splitComma(int start, int end, List<Token> tok) {
	assert (end <= tok.size()) : end;
	int pl = 0;
	if (end > 0) pl = tok.get(start).getParLevel();
	int i, ii;
	Token t;
	List<Long> cl = new ArrayList<Long>();

	i = start;
	// The step i = ii, i++ resumes just past the comma that closed the previous item.
	for (; i < end; i = ii, i++) {
	    t = tok.get(i);
	    log.fine("splitComma:" + i + "pl:" + pl + " tok:" + t);
	    ii = i;
	    // advance to the next comma on the same par level
	    while (pl != t.getParLevel()
		    || (pl == t.getParLevel() && t.getToken() != Tokenizer.TOK_COMMA)) {
		if (++ii < end) {
		    t = tok.get(ii);
		    log.fine("next splitComma:" + i + "pl:" + pl + " tok:" + t);
		} else
		    break;
	    }

	    cl.add(StartEnd.makeStartEnd(i, ii));
	}
	return cl;
    }

    /**
     * The group number is zero-based. Each pass skips tokens at the first token's level and then
     * takes the run at any other level, nested ones included. For "t ( a , b )" after reParent,
     * group 0 gives {2,5}. Index 5 is the closing parenthesis, which callers treat as an exclusive
     * end. The result is null when no such group exists.
     */
    public static int[] findParent(List<Token> tok, int parentNo) {
	int start = 0, end = -1;
	int parLev;
	parLev = tok.get(0).getParLevel(); // par level of the first token

	for (int i = 0; i <= parentNo; i++) {

	    for (start = end + 1; start < tok.size() && parLev == tok.get(start).getParLevel(); start++);

	    for (end = start; end < tok.size() && tok.get(end).getParLevel() != parLev; end++);

	    end = end - 1;
	    if (start >= tok.size()) { // no such parenthesis
		return null;
	    }
	}
	start = start + 1; // skip the opening parenthesis
	return new int[] { start, end };
    }

    public static int find(List<Token> tok, int start, int token) {
	Token t;
	for (int i = start; i < tok.size(); i++) {
	    t = tok.get(i);
	    if (t.getToken() == token) return i;
	}
	return -1;
    }

    /**
     * Collects the first token of each comma-separated item in group parNo. For example, "( a int
     * , b text )" gives [a, b].
     */
    public static List<String> getColumns(DbItemParse<? extends DbItem> ip, int parNo) {
	List<String> cols = new ArrayList<String>();
	List<Token> tok = ip.getTokenSource();
	int[] par = findParent(tok, parNo);
	Token t;
	int i;
	for (i = par[0]; i < par[1]; i++) {
	    t = tok.get(i);
	    cols.add(t.getValue());

	    // Skipping one token first means a column name that is itself a comma is still taken as a
	    // name.
	    i++;
	    // advance to the next comma
	    while (i < par[1] && tok.get(i).getToken() != Tokenizer.TOK_COMMA)
		i++;

	}
	return cols;
    }

    /**
     * An opening parenthesis gets the raised level and a closing one keeps the level before the
     * drop, so both parentheses of a pair share the inner level. For example, "f ( x )" gives 0,
     * 1, 1, 1.
     */
    public static void reParent(Collection<Token> tok) {
	int parLev = 0;

	for (Token t : tok) {

	    switch (t.getToken()) {
	    case Tokenizer.TOK_LPAREN:
		parLev++;
		t.setParLevel(parLev);
		break;
	    case Tokenizer.TOK_RPAREN:
		t.setParLevel(parLev);
		parLev--;

		break;
	    default:
		t.setParLevel(parLev);

	    }
	}

    }

    public static void dump(Collection<Token> tok) {
	for (Token t : tok) {
	    if (t == null) {
		log.fine("null");
	    } else
		log.fine(t.toString());
	}
    }

    /**
     * The comparison ignores case and uses getNormalizedValue, so original-text and string tokens
     * compare by their original text.
     */
    @Override
    public int compareTo(Token cmp) {
	return getNormalizedValue().compareToIgnoreCase(cmp.getNormalizedValue());
    }

}
