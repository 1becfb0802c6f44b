/*
 * Models a PostgreSQL function. It recognises create function statements, keeps the header tokens
 * and parses attribute and code items up to a semicolon. normalize rewrites the header into one
 * token form and builds an id from the name and argument types, so overloads stay distinct. dump
 * reads the system catalogs and emits "4/name/key:text" lines that rebuild each function's source,
 * plus "5/name:" grant lines. genDiffAlter can write a placeholder definition at order 3 and the
 * real definition with its attributes at order 13, and PostgresqlCode.diffCode writes the code
 * changes.
 */
package se.fenlelia.habanero.migration.db.postgresql;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.Code;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Function;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class PostgresqlFunction extends Function {
   /**
    * Two start patterns keyed 0 and 1: the first is create function, the second is create, or, one
    * more token, then function.
    */
   private static final Matcher itsMatcher = new Matcher();
   static {
      itsMatcher.addTokens(0, new int[] {
         Tokenizer.TOK_CREATE, Tokenizer.TOK_FUNCTION
      });
      itsMatcher.addTokens(1, new int[] {
         Tokenizer.TOK_CREATE, Tokenizer.TOK_OR, 16777231, Tokenizer.TOK_FUNCTION
      });
   }
   /**
    * Item classes allowed inside a function, looked up once per instance; parseItems hands back
    * this same list on every call.
    */
   private final List<DbItem> itsFuncItems = new ArrayList<DbItem>();

   public PostgresqlFunction(se.fenlelia.habanero.migration.db.Database theDb) {
      super(theDb);
      itsFuncItems.add(theDb.getDbItemClass("CODE"));
      itsFuncItems.add(theDb.getDbItemClass("FUNCATTR"));
   }

   public void genDiffAlter(se.fenlelia.habanero.migration.gen.GenAlter gen, DbItemParse<? extends DbItem> item) {
      // Flag 3 on the function, or flag 7 on any direct attribute, sets drop; drop only takes
      // effect inside the rewrite branch below.
      boolean drop = item.isAlterDiff(3);

      // Direct attribute children only (depth 1), among them the language attribute read further
      // down.
      DbItemParse<? extends DbItem>[] attrs = item.findDown(PostgresqlFunctionAttrib.class, 1);
      if (!drop) {
         for (DbItemParse<? extends DbItem> attr : attrs) {
            if (attr.isAlterDiff(7)) {
               drop = true;
               break;
            }
         }
      }

      // Each attribute is written at order 3, ahead of a forward definition with a placeholder
      // body, and at order 13 with every create or replace of the real code that diffCode writes.
      DbItemParse<? extends DbItem>[] body = item.findDown(Code.class, 1);
      // Rewrite branch: flag 6 on the function, or flag 2 on its first code item; the length test
      // keeps an empty body array from being indexed.
      if (item.isAlterDiff(6) || body.length > 0 && body[0].isAlterDiff(2)) {
         // create or replace cannot change a function's header, so a changed one is dropped first,
         // in the band where diffCode drops a removed one; a new one has nothing to drop
         if (drop && !item.isAlterDiff(5)) {
            // The drop is followed by the run delimiter, so it ends as its own statement ahead of
            // the recreate.
            gen.write(item, 13 | 0x20000000, null, "drop function " + item.getName() + "\n" + gen.getRunDelimiter(), null, 0);
         }
         for (DbItemParse<? extends DbItem> attr : attrs) {
            gen.write(item, 13, null, attr.getSource() + "\n", "2", 0);
         }
      }
      // The placeholder definition at order 3 is written only for flag 6.
      if (item.isAlterDiff(6)) {
         for (DbItemParse<? extends DbItem> attr : attrs) {
            // Key "2" puts the attributes between the create-or-replace part keyed "1" and the
            // delimiter keyed "9".
            gen.write(item, 3, null, attr.getSource() + "\n", "2", 0);
         }

         List<Token> tok = item.getTokenSource();
         // The token right after returns is taken as the return type for the sql placeholder.
         int i = Token.find(tok, 0, Tokenizer.TOK_RETURNS);

         // Find language
         DbItemParse<? extends DbItem> lang = item.findDownId(PostgresqlFunctionAttrib.class, "language", 1);
         // The attribute's second token holds the language name, for example plpgsql.
         String langs = lang.getTokenSource().get(1).getValue();

         /*
          * Placeholder body for the function, depending on its language and return type.
          */
         String code = createForwardCode(langs, tok.get(i + 1));

         // normalize removed create and or replace from the header, so both are added back here,
         // and the placeholder follows "as".
         gen.write(item, 3, null, "create or replace " + item.getSource() + "\n" + "as "
               + code, "1", 0);

         gen.write(item, 3, null, gen.getRunDelimiter(), "9", 0);
      }

      // Runs for every diff, whether or not the branches above wrote anything; "function" is the
      // object kind passed on.
      PostgresqlCode.diffCode(gen, item, 13, "function");
   }

   /**
    * Builds a minimal body from the language, compared case-insensitively. plpgsql gets an empty
    * block. sql selects a null cast to the normalized return type, so a return type that
    * normalizes to int4 gives "$$ select cast(null as int4) $$". Any other language gets a message
    * text as its body.
    */
   private static String createForwardCode(String lang, Token rettype) {
      String code = null;
      if ("plpgsql".equalsIgnoreCase(lang)) {
         code = "$$ begin end $$";
      } else if ("sql".equalsIgnoreCase(lang)) {
         code = "$$ select cast(null as " + rettype.getNormalizedValue() + ") $$";
      } else {
         code = "Cannot handle programming language " + lang;
      }
      return code;
   }

   /**
    * One fixed order for every function; PostgresqlFunctionAttrib takes its order from here too.
    */
   public int getGenSrcOrder(DbItemParse<? extends DbItem> item) {
      return 134217848;
   }

   /**
    * The header goes under key "1" and the semicolon under "9"; attribute text is added inside
    * with key "5".
    */
   public void genDiffSrc(GenSrc gen, DbItemParse<? extends DbItem> item) {
      int order = getGenSrcOrder(item);
      String sort = getGenSrcSort(item, order);
      gen.write(item, order, sort, "create " + item.getSource(), "1", 0);
      gen.write(item, order, sort, ";", "9", 0);
   }

   /**
    * Reads every function in the schema that matches object, one row per overload. name is
    * proname/oid, so overloads stay apart, and each key in "4/name/key:text" marks a piece: 01
    * header, 02000 and up arguments, 08 closing paren, 09 returns, 3 language, 4000 and up body
    * lines, 9 semicolon. The connection c2 runs the type and privilege lookups for each row while
    * rs stays open on c.
    */
   public void dump(se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c, String[] object, List<String> res) throws SQLException {
      ResultSet rs = null;
      DatabaseConnection c2 = null;
      try {
         // Separate connection for the per-row lookups below, closed in finally.
         c2 = new DatabaseConnection(database.getDatabaseInfo());
         String schemaName = database.getSchemaName();
         StringBuilder sql = new StringBuilder();
         sql.append("select a.oid, a.proname, a.prosrc, a.proargnames, a.proargtypes, a.prorettype, a.pronargdefaults, a.proargmodes, a.proallargtypes");
         sql.append(", pg_get_expr(a.proargdefaults, 'pg_proc'::regclass), c.lanname, pg_get_userbyid(proowner)");
         sql.append(" from ").append("pg_catalog.pg_proc a");
         sql.append("  inner join ").append("pg_catalog.pg_namespace b on (a.pronamespace = b.oid)");
         sql.append("  inner join ").append("pg_catalog.pg_language c on (a.prolang = c.oid)");
         sql.append(" where 1 = 1");
         sql.append("  and b.nspname = ?");
         // The name filter's values are bound by setArg from parameter 2, after the schema name in
         // parameter 1.
         sql.append("  and ").append(DbItem.getSqlDumpObjects("a.proname", object));
         c.prepareStatement(sql.toString());
         c.setString(1, schemaName);
         // Reused for each argument and cleared at the start of each one.
         StringBuilder argcol = new StringBuilder();
         DbItem.setArg(c, object, 2);
         rs = c.execute();
         while (rs.next()) {
            String funcname = rs.getString(2);
            // The oid makes the name unique per overload, for example "add/16384".
            String funcOid = Integer.toString(rs.getInt(1));
            String name = funcname + "/" + funcOid;
            String src = rs.getString(3);
            Integer rettype = rs.getInt(6);
            // Number of trailing arguments that have defaults; used to place the default entries
            // below.
            int defaultNbr = rs.getInt(7);
            String defaults = rs.getString(10);
            String language = rs.getString(11);
            String owner = rs.getString(12);
            res.add("4/" + name + "/01:create function " + funcname + "(");
            res.add("4/" + name + "/08:    )");
            res.add("4/" + name + "/3:language " + language);
            res.add("4/" + name + "/9:;");
            // Each source line gets its own key, 4000 + i. The first line gets "as $$" in front
            // and the last line gets "$$" behind, so a one-line body "return 1;" becomes "as
            // $$return 1;$$".
            String[] srca = src.split("\n");
            for (int i = 0; i < srca.length; i++) {
               res.add("4/" + name + "/" + Integer.toString(4000 + i) + ":" + (i == 0 ? "as $$" : "")
                     + srca[i] + (i + 1 == srca.length ? "$$" : ""));
            }
            // Get return type
            c2.prepareStatement("select a.typname from pg_type a where a.oid = ?");
            c2.setInt(1, rettype);
            ResultSet rs2 = c2.execute();
            while (rs2.next()) {
               res.add("4/" + name + "/09:returns " + rs2.getString(1));
            }
            rs2.close();
            // Get argument types and datatypes
            String argnames = rs.getString(4);
            String argmodes = rs.getString(8);
            String[] argname = null;
            if (argnames != null) {
               // The array arrives as text such as "{a,b}"; the braces are stripped and the names
               // are split on commas.
               argname = argnames.substring(1, argnames.length() - 1).split(",");
            }
            String[] argtype = null;
            String[] argmode = null;
            // With no modes every argument is an input, and proargtypes is a space-separated oid
            // list such as "23 25". With modes, proallargtypes also lists out arguments and lines
            // up with proargmodes.
            if (argmodes == null) {
               String type = rs.getString(5);
               // An empty string means no arguments, which leaves argtype null and skips the loop.
               if (type.length() > 0) {
                  argtype = type.split(" ");
               }
            } else {
               String allargtypes = rs.getString(9);
               argtype = allargtypes.substring(1, allargtypes.length() - 1).split(",");
               argmode = argmodes.substring(1, argmodes.length() - 1).split(",");
            }
            StringBuilder signature = new StringBuilder();
            int colNbr = 0;
            // For each argument the type name is looked up and written under the key "0" + (2000 +
            // i*10), so i = 1 gives "02010". signature collects mode and type for the grant
            // statements.
            for (int i = 0; argtype != null && i < argtype.length; i++) {
               argcol.setLength(0);
               c2.prepareStatement("select a.typname from pg_type a where a.oid = ?");
               c2.setInt(1, Integer.parseInt(argtype[i]));
               rs2 = c2.execute();
               while (rs2.next()) {
                  String funcattr = "";
                  if (argmode != null) {
                     // Mode 'i' keeps an empty prefix. 't', a returns-table column, sets it to
                     // null, so that argument is left out of both the signature and the entries.
                     switch (argmode[i].charAt(0)) {
                     case 'o':
                        funcattr = "out ";
                        break;
                     case 'b':
                        funcattr = "inout ";
                        break;
                     case 'v':
                        funcattr = "variadic ";
                        break;
                     case 't':
                        funcattr = null;
                        break;
                     }
                  }

                  if (funcattr != null) {
                     if (signature.length() > 0) {
                        signature.append(',');
                     }
                     signature.append(funcattr);
                     // Because argcol is reset for each argument, every entry after the first
                     // starts with a comma, for example ",b int4".
                     if (i > 0) {
                        argcol.append(',');
                     }
                     argcol.append(funcattr);
                     // Unnamed arguments get only their datatype.
                     if (argname != null) {
                        argcol.append(argname[i]);
                        argcol.append(' ');
                     }
                     String datatypep = rs2.getString(1);
                     String datatype;
                     // pg_type names array types with a leading underscore, so "_int4" is written
                     // as "int4[]".
                     if (datatypep.startsWith("_")) {
                        datatype = datatypep.substring(1) + "[]";
                     } else {
                        datatype = datatypep;
                     }
                     signature.append(datatype);
                     argcol.append(datatype);
                     res.add("4/" + name + "/0" + Integer.toString(2000 + i * 10) + ":" + argcol.toString());
                  }
               }
               rs2.close();
               // Counts every oid in argtype, whether or not an entry was written for it.
               colNbr++;
            }

            /*
             * Write default values for function.
             */
            List<Token> tokdef = Parser.parse(database.getTokenizer(), defaults);
            // Index of the first defaulted argument. With 3 arguments and 1 default, nbr is 2, so
            // the default is keyed "0" + (2000 + 1 + 20) = "02021", right after that argument's
            // "02020".
            int nbr = colNbr - defaultNbr;
            // Splits the default list at each comma token outside parentheses. Every token of each
            // default is written.
            for (int i = 0, ii; i < tokdef.size(); i = ii) {
               int end = tokdef.size();
               for (ii = i; ii < tokdef.size(); ii++) {
                  Token t = tokdef.get(ii);
                  if (t.getToken() == Tokenizer.TOK_COMMA && t.getParLevel() == 0) {
                     end = ii;
                     ii++;
                     break;
                  }
               }
               res.add("4/" + name + "/0" + Integer.toString(2000 + 1 + nbr * 10) + ": = "
                     + database.getTokenizer().toStringAll(tokdef, i, end, 0x100));
               nbr++;
            }

            // Get privileges granted on the function
            c2.prepareStatement("select a.grantor, a.grantee, a.privilege_type, a.is_grantable from information_schema.routine_privileges a where 1 = 1 and a.specific_name = ?");
            // information_schema.routine_privileges names routines proname_oid, the same parts
            // this dump uses for name.
            c2.setString(1, funcname + "_" + funcOid);
            int grantNbr = 0;
            rs2 = c2.execute();
            while (rs2.next()) {
               String grantor = rs2.getString(1);
               // Rows whose grantor is the owner are counted but produce no statement.
               if (!grantor.equals(owner)) {
                  // This is a non owner grant, create grant statement for it
                  String grantee = rs2.getString(2);
                  String privType = rs2.getString(3);
                  String grantable = rs2.getString(4);
                  res.add("5/" + name + ":"
                        + "grant " + privType + " on function " + funcname + "(" + signature + ") to "
                        + grantee + ("YES".equals(grantable) ? " with grant option" : "") + ";");
               }
               grantNbr++;
            }
            // A public execute grant is written only when there are no privilege rows at all; rows
            // that only the owner granted suppress it.
            if (grantNbr <= 0) {
               res.add("5/" + name + ":"
                     + "grant execute on function " + funcname + "(" + signature + ") to public"
                     + ";");
            }
            rs2.close();
         }
      } finally {
         if (rs != null) {
            rs.close();
         }
         c2.close();
      }
   }

   /**
    * Brings a parsed header into one token form and sets its id and name to the function name
    * followed by the argument types in parentheses. With generateItems it also attaches a
    * generated grant execute to public, the same statement dump writes when there are no privilege
    * rows.
    */
   public void normalize(DbItemParse<? extends DbItem> ip, boolean generateItems) {
      List<Token> tok = ip.getTokenSource();
      // Removes "or replace" so that the source takes one form. A leading token TOK_CREATE is dropped as
      // well.
      Database.eatOrReplace(tok, 1);
      if (tok.get(0).getToken() == Tokenizer.TOK_CREATE) {
         tok.remove(0);
      }

      Tokenizer tk = ip.getTokenizer();
      // par spans the argument list. Inside it default becomes "=" and the in keyword is removed,
      // matching how dump writes arguments; other tokens get their datatypes normalized.
      int[] par = Token.findParent(tok, 0);
      for (int i = par[0]; i < par[1]; i++) {
         Token t = tok.get(i);
         // Fix datatypes
         if (t.getToken() == Tokenizer.TOK_DEFAULT) {
            tok.set(i, tk.setTokenFromKeyword(Tokenizer.TOK_EQUALS));
         } else if (t.getToken() == Tokenizer.TOK_IN) {
            tok.remove(i);
            // Steps back so the token that moved into position i is checked as well.
            i--;
         } else {
            PostgresqlColumn.normalizeDatatype(tk, tok, i);
         }
      }
      // par[1] is the closing parenthesis; when returns follows it, the token after that is the
      // return datatype.
      if (tok.get(par[1] + 1).getToken() == Tokenizer.TOK_RETURNS) {
         PostgresqlColumn.normalizeDatatype(tk, tok, par[1] + 2);
      }

      // We must generate a distinct name for the procedure id in case a procedure is overloaded. We use the types as distinct name.
      List<Token> arg = extractArgumentTypes(tok);
      arg.add(0, tk.setTokenFromKeyword(Tokenizer.TOK_LPAREN));
      // Once create is removed, token 0 is function and token 1 is the name.
      arg.add(0, tok.get(1));
      arg.add(tk.setTokenFromKeyword(Tokenizer.TOK_RPAREN));
      // Generate new unique id
      String args = tk.toStringAll(arg, 512);

      // Id and name are the same string, so overloads with different argument types get different
      // ids.
      ip.setId(args);
      ip.setName(args);

      if (generateItems) {
         // Create grant execute on name to public;
         DbItemParse<? extends DbItem> grant = ip.getDatabaseItem().createItem("GRANT", ip);
         grant.setGenerated('9');
         grant.addSource(tk.setTokenFromKeyword(Tokenizer.TOK_GRANT));
         grant.addSource(tk.setTokenFromVar("execute"));
         grant.addSource(tk.setTokenFromKeyword(Tokenizer.TOK_ON));
         grant.addSource(tk.setTokenFromKeyword(Tokenizer.TOK_FUNCTION));
         grant.addSource(tk.setTokenFromVar(args));
         grant.addSource(tk.setTokenFromKeyword(Tokenizer.TOK_TO));
         grant.addSource(tk.setTokenFromVar("public"));
      }
   }

   public int parseMatchStart(List<Token> p, DbItemParse<? extends DbItem> father, Map<Integer, Object> theExpected) {
      return itsMatcher.match(p, theExpected);
   }

   public List<DbItem> parseItems(DbItemParse<? extends DbItem> ip) {
      return itsFuncItems;
   }

   /**
    * Returns 2 when the token at i is a semicolon and the matched item uses the default end;
    * otherwise it returns 0.
    */
   public int parseMatchInside(int startParLevel, DbItemParse<? extends DbItem> dip, Parser p, int i, DbItem matchedItem)
         throws IOException, ParseException {
      if (matchedItem.parseUseDefaultEnd()) {
         // Token TOK_SEMICOLON ends the function when the default end applies. 2 tells parseSave to
         // stop.
         if (p.getToken(i).getToken() == Tokenizer.TOK_SEMICOLON) {
            return 2;
         }
      }
      return 0;
   }

   /**
    * Saves the function header and parses the function body.
    */
   @Override
   public int parseSave(DbItemParse<? extends DbItem> dip, Parser p, int i, int matchedId, PrintWriter error)
         throws IOException, ParseException {
      // Skips to the closing parenthesis at level 1 or below, keeps a following returns keyword
      // and one more token, and stores the header. Inner items are then parsed until
      // parseMatchInside reports the end, and the final index is returned negated.
      int parLev = dip.getParseStartToken().getParLevel();
      int starti = i;
      Token t = p.getToken(i);
      while (t != null && (t.getToken() != Tokenizer.TOK_RPAREN || t.getParLevel() > 1)) {
         i++;
         t = p.getToken(i);
      }
      if (t == null) {
         // Running out of tokens before the argument list closes ends the parse with this
         // exception.
         throw new ParseException("Missing function parenthesis");
      }
      i++; // Eat right paren
      t = p.getToken(i);

      if (t != null && t.getToken() == Tokenizer.TOK_RETURNS) {
         i++; // Eat return token
         // Only one datatype token goes into the header; the loop below parses any further tokens.
         i++; // Eat one value in the datatype
      } else {
         // Without returns, the step past the closing parenthesis is undone.
         i--; // Restore token
      }
      t = p.getToken(i);

      dip.addSource(p.toList(starti, i));
      // Parse inside items until the end is found
      while (parseMatchInside(parLev, dip, p, i, this) != 2) {
         // p.parse returns the index to continue from, so each pass moves past one inner item.
         i = p.parse(i, dip, error);
      }

      return -i;
   }

   /**
    * Collects each argument's type tokens, with the commas kept and the names and defaults
    * dropped: "(a int4, b text = 'x')" gives int4 , text. The leading tokens of the first switch
    * case are kept, while the token of the second case is skipped.
    */
   private static List<Token> extractArgumentTypes(List<Token> tok) {
      List<Token> res = new ArrayList<Token>();
      int starti = Token.find(tok, 0, Tokenizer.TOK_LPAREN);
      if (starti < 0) {
         throw new RuntimeException("Missing '(' in function");
      }

      int i = starti + 1;
      while (true) {
         Token t = tok.get(i);
         // A closing parenthesis at level 1 or below belongs to the argument list itself.
         if (t.getToken() == Tokenizer.TOK_RPAREN && t.getParLevel() <= 1) {
            // Found right parenthesis end of argument list
            return res;
         }

         // Find comma or end par for this argument
         int endArg = i;
         t = tok.get(endArg);
         // endArg stops at the first comma or the closing parenthesis of the list.
         while ((t.getToken() != Tokenizer.TOK_RPAREN || t.getParLevel() > 1) && t.getToken() != Tokenizer.TOK_COMMA) {
            endArg++;
            t = tok.get(endArg);
         }

         t = tok.get(i);
         // Handle leading argument attributes
         switch (t.getToken()) {
         case 16777234:
         case 16777235:
         case 16777236: {
            res.add(t);
            i++;
            break;
         }
         case 16777233:
            i++;
            break;
         }

         // Search last token for this argument.
         int def = endArg;
         t = tok.get(def);
         // Save everything between token at position i and def
         while (def > i && t.getToken() != Tokenizer.TOK_DEFAULT && t.getToken() != Tokenizer.TOK_EQUALS) {
            def--;
            t = tok.get(def);
         }
         if (def <= i) {
            def = endArg; // No default value set to parameter
         }

         // More than one token before def means a name comes before the type, so "a int4" keeps
         // int4; a lone token is a bare type and is kept as it is.
         if (def - i > 1) {
            // This is real argument (one token is normally variable name)
            i++;
         }
         // Add token but skip any variable name
         res.addAll(tok.subList(i, def));

         if (tok.get(endArg).getToken() == Tokenizer.TOK_COMMA) {
            // Add comma to list
            res.add(tok.get(endArg));
            // Skip comma character
            endArg++;
         }
         // endArg now points past the comma or at the closing parenthesis, which the next pass
         // detects.
         i = endArg;
      }
   }

}
