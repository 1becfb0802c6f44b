package se.fenlelia.habanero.migration.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public abstract class Default extends DbItem
{

   public Default(Database theDb)
   {
     // The two-argument constructor is used, so the dump sort is 5.
     super(theDb, "DEFAULT", "DefaultValue");
   }

   
   public int getSort()
   {
     return 5;
   }


  /**
   * Returns 0 for a list that is exactly one DEFAULT token and -2 for anything else, including a
   * longer list starting with DEFAULT.
   */
  public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected)
  {
    // Matches only a single DEFAULT token.
    if (p.size() == 1 && p.get(0).getToken() == Tokenizer.TOK_DEFAULT) {
       return 0;
    }
    return -2;
  }

  /**
   * A number default of a decimal(p,s) or numeric(p,s) column takes the column's scale, as a
   * database writes it back: 0 is 0.00 in decimal(10,2). The token list is changed in place.
   */
  protected static void scaleNumber(DbItemParse<? extends DbItem> item)
  {
    List<Token> tok = item.getTokenSource();
    List<Token> col = item.getFather().getTokenSource();
    // Only a column written as exactly six tokens, decimal ( p , s ), is scaled, and index 4 is
    // then s, e.g. 2 for decimal ( 10 , 2 ); the default itself must be the DEFAULT token and one
    // value.
    if (tok.size() != 2 || col.size() != 6 || !col.get(0).getValue().matches("(?i)decimal|numeric") || !",".equals(col.get(3).getValue()))
       return;
    try {
       // setScale without a rounding mode throws ArithmeticException rather than round, e.g. "1.5"
       // in decimal(10,2) becomes "1.50", but "1.555" keeps its written form.
       BigDecimal number = new BigDecimal(tok.get(1).getValue()).setScale(Integer.parseInt(col.get(4).getValue()));
       tok.set(1, item.getTokenizer().setToken(number.toPlainString()));
    } catch (NumberFormatException | ArithmeticException e) {
       // not a number, or more decimals than the scale: compared as written
    }
  }

  public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error)
      throws IOException, ParseException
  {
    int starti = i;
    // The default ends at the first token that drops below the starting parenthesis level, or that
    // the father claims.
    int parLev = dip.getParseStartToken().getParLevel();
    // Skips the DEFAULT keyword and the token after it before scanning.
    i += 2;
    Token t = p.getToken(i);
    int match = 0;
    for (; t != null && parLev <= t.getParLevel(); t = p.getToken(i)) {
        if (i > starti) {
           match = dip.getFather().getDbItem().parseMatchInside(parLev, dip, p, i, this);
           if (match != 0)
              break;
        }
        i++;
    }
    // The saved source starts at starti, so it keeps the DEFAULT keyword as token 0.
    dip.addSource(p.toList(starti, i));
    // The negative index is returned together with the source, which is saved up to but excluding
    // i.
    return -i;
  }

}
