/*
 * Base for view items. fixView rewrites a view's tokens so its column names form an explicit
 * parenthesised list. An existing list is moved over as it is; otherwise names are derived from
 * the aliases or expressions of the first SELECT, and AS and aliases are removed from the select.
 * Each listed name, with the comments found on its tokens, is then parsed as a "COL" item under
 * the view. getAlias supports the name derivation, and doc writes the documentation section for
 * views.
 */
package se.fenlelia.habanero.migration.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * Represents a database view
 */
public abstract class View extends DbItem
{
    private static Logger log = Logger.getLogger(View.class.getName());
    public View(Database theDb, int dumpOrder)
    {
        super(theDb, "VIEW", "View", dumpOrder);
        log.fine("create");
    }

    public View(Database theDb)
    {
        super(theDb, "VIEW", "View");
        log.fine("create");
    }

    public int getSort()
    {
        return 8;
    }

    /**
     * Adds tokens "AS COL(name1,name2,...)" if needed to a VIEW.
     */
    public List<Token> fixView(DbItemParse<? extends DbItem> ip, List<Token> vtok)
    {
        Tokenizer tk = ip.getTokenizer();
        List<Token> ctok = new ArrayList<Token>();
        // When the first parenthesis range found from index 0 starts at index 3, the view already
        // has a column list.
        int[] par = Token.findParent(vtok, 0);

        // The first two tokens of vtok always open the result.
        ctok.addAll(vtok.subList(0, 2));

        if (par != null && par[0] == 3) {
            // has "AS COL (...)"
            List<Token> tmp = new ArrayList<Token>(vtok.subList(par[0] - 1, par[1] + 2));
            vtok.removeAll(ctok);
            ctok.addAll(tmp);
            vtok.removeAll(tmp);
        } else {
            // No "AS COL (...)"
            vtok.removeAll(ctok);
            // The token after the first two is held back and placed after the generated list.
            Token tokAs = vtok.get(0);
            vtok.remove(0);
            ctok.add(tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
            int starti = 0;
            int endi;
            int coli;
            int seli = 0;
            while (starti < vtok.size()) {
                // Each pass starts at the next SELECT; later passes only strip AS and aliases,
                // since names are added only while seli is 0.
                while (starti < vtok.size() && vtok.get(starti).getToken() != Tokenizer.TOK_SELECT) {
                    ++starti;
                }
                ++starti; // skip "SELECT"
                coli = 0;
                columns:
                while (starti < vtok.size()) {
                    Token[] saveComment = null;
                    endi = starti + 1;

                    // find the end of the column expression
                    while (endi < vtok.size()) {
                        // Tokens inside parentheses are stepped over, so commas within a call do
                        // not split a column.
                        if (vtok.get(endi).getParLevel() != 0) {
                            ++endi;
                            continue;
                        }
                        // The space of the terminating token, which may hold comments, is kept and
                        // later attached to the column's name.
                        saveComment = vtok.get(endi).getSpace();
                        switch (vtok.get(endi).getToken()) {
                            case Tokenizer.TOK_SELECT:
                                // A SELECT at level 0 ends this select list at once, without
                                // handling the current column, and the outer loop moves on to it.
                                break columns;
                            case Tokenizer.TOK_FROM:
                            case Tokenizer.TOK_COMMA:
                                break;
                            default:
                                ++endi;
                                continue;
                        }
                        break;
                    }
                    Token alias;

                    // E.g. for "t.x, b AS y, f(z) w FROM" the names become x, y and w, and the
                    // select keeps t.x, b and f(z); a column like "a + b" without an alias is
                    // named after its own text.
                    alias = getAlias(vtok, starti, endi - 1);

                    // The token before the end is dropped when it is of kind TOK_AS, the same kind
                    // getAlias accepts before an alias.
                    if (vtok.get(endi - 2).getToken() == Tokenizer.TOK_AS) {
                        vtok.remove(endi - 2);
                        --endi;
                    }

                    if (alias == null) {
                        String al;
                        if (((endi - starti) == 3) && vtok.get(starti + 1).getToken() == Tokenizer.TOK_POINT) {
                            // tablename . colname
                            al = vtok.get(endi - 1).getValue();
                        } else {
                            al = tk.toStringAll(vtok, starti, endi, 517);
                        }
                        alias = tk.setTokenFromVar(al);
                    } else {
                        // alias exists (with or without "as")
                        vtok.remove(endi - 1);
                        --endi;
                    }
                    alias.setSpace(saveComment);
                    if (seli == 0) {
                        if (coli > 0) {
                            // A new comma token goes before every name but the first.
                            Token nt = tk.setTokenFromKeyword(Tokenizer.TOK_COMMA);
                            ctok.add(nt);
                        }
                        ctok.add(alias);
                    }

                    // Stops at a token of kind TOK_FROM or at the end of the select.
                    if (endi < vtok.size()
                        && vtok.get(endi).getToken() != Tokenizer.TOK_FROM) {
                        // Scanning resumes after the comma.
                        starti = endi + 1;
                        ++coli;
                        continue;
                    }
                    break;
                }
                ++seli;
            }
            // The list is closed with ')' followed by the held-back token.
            ctok.add(tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));

            ctok.add(tokAs);
        }

        //Add comments for columns
        DbItem col = ip.getDatabase().getDbItem().getDbItemClass("COL");
        List<DbItem> items = new ArrayList<DbItem>();
        items.add(col);
        StringBuilder comment = new StringBuilder();
        Parser p = new Parser(ip.getDatabaseItem());
        Token.reParent(ctok);
        // Tokens are re-parented so the list's parenthesis range can be found again in the new
        // token list.
        par = Token.findParent(ctok, 0); // Get the par of the list

        int coli = 0;
        for (int i = par[0] ; i < par[1]; coli++) {
            Token nameTok;
            comment.setLength(0);
            nameTok = ctok.get(i);
            // Each entry runs to the next comma, and comment tokens in the space of any of its
            // tokens, that comma included, are joined into its comment.
            while (i < par[1]) {
                Token tok = ctok.get(i);
                Token[] coms = tok.getSpace();
                if (coms != null) {
                    for (int ii = 0; ii < coms.length; ++ii) {
                        Token com = coms[ii];
                        if (com.getToken() == Tokenizer.TOKEN_COMMENT) {
                            comment.append(com.getValue());
                        }
                    }
                }
                if (tok.getToken() == Tokenizer.TOK_COMMA) break;
                ++i;
            }
            // The parser gets the name followed by the comments, or "name unknown" when there are
            // none, e.g. "x unknown" for a name x without comments.
            if (comment.length() == 0) {
                comment.append(nameTok.getNormalizedValue());
                comment.append(" unknown");
            } else {
                comment.insert(0, ' ');
                comment.insert(0, nameTok.getNormalizedValue());
            }
            // Each entry is parsed on its own, with the parser cleared first and given a fresh
            // stream.
            p.clear(9999);
            BufferedReader r = new BufferedReader(new StringReader(comment.toString()));
            ++i; // skip ","
            try {
                p.setStream(r, nameTok.getFilename());
                p.parse(0, ip, items, null);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (ParseException e) {
            }
        }

        // The returned list holds the moved or generated column list, and vtok holds what remains.
        return ctok;
    }

    /**
     * Returns the alias used in a select as a Token.
     * The variable tok contains a select-list of columns.
     * @parm tok Select-list
     * @parm s start index in list
     * @parm e end index in list (inclusive)
     * @return Alias from the select-list
     */
    public Token getAlias(List<Token> tok, int s, int e)
    {
        // The last token counts as an alias only when it is of kind TOKEN_VAR and follows a token
        // of kind TOK_AS, TOKEN_VAR or TOK_RPAREN. A single-token range never has an alias.
        Token alias = null;
        int last = tok.get(e).getToken();

        // E.g. "b AS y" gives y and "f(z) w" gives w, while "t . x" gives null because the token
        // before x is a point.
        if (e > s) {
            int plast = tok.get(e - 1).getToken();
            switch (last) {
                case Tokenizer.TOKEN_VAR:
                    switch (plast) {
                        case Tokenizer.TOK_AS:
                        case Tokenizer.TOKEN_VAR:
                        case Tokenizer.TOK_RPAREN:
                            alias = tok.get(e);
                            break;
                        default:
                    }
                    break;
                default:
            }
        }

        return alias;
    }

    /**
     * Writes the documentation section for views
     */
    public static void doc(PrintWriter wr, String db, String extra)
    {
        // Writes DocBook-style markup: an index term with db as its primary entry, a fixed warning
        // against select * in views, then extra if it is given.
        wr.println("<section>");
        wr.println("<title>view</title>");
        wr.println("<indexterm><primary>" + db + "</primary><secondary>view</secondary></indexterm>");
        wr.println("<para>Dont use star (\"<filename>select *</filename>\" to select all columns from a table) in a view.");
        wr.println("There is no way for dzo to detect a change when columns change in the underlying table.");
        wr.println("</para>");

        if (extra != null) {
            wr.println(extra);
        }
        wr.println("</section>");
    }
}
