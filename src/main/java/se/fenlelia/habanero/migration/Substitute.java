/*
 * Looks up replacement values for keyword values in a map whose keys are built from the item type,
 * item name, keyword type and value. The stream overload reads objects with ReadFile and hands
 * each tree, with the map, to writeTree. The item overload performs a single lookup that falls
 * back through ever less specific keys. genAlternateKeyword gives each value a second spelling
 * with special characters written as words, and doc prints that character table.
 */
package se.fenlelia.habanero.migration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import se.fenlelia.habanero.migration.db.DatabaseParse;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.process.MigrationTarget;

/**
 * Substitute all values of in a file accoring to some rules.
 */
public class Substitute {

    /**
     * Letters, digits and underscore; any other character makes genAlternateKeyword build an
     * alternate spelling.
     */
    private static final String KW_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_";

    /**
     * HashMap iteration order is unspecified, which is why doc sorts its rows before printing.
     */
    private static final Map<Character, String> MAP_CHAR = new HashMap<Character, String>();

    static {
        MAP_CHAR.put('.', "DOT");
        MAP_CHAR.put(',', "COMMA");
        MAP_CHAR.put(':', "COLON");
        MAP_CHAR.put(';', "SEMICOLON");
        MAP_CHAR.put('@', "AT");
        MAP_CHAR.put('%', "PERCENT");
        MAP_CHAR.put('$', "DOLLAR");
        MAP_CHAR.put('#', "HASH");
        MAP_CHAR.put('+', "PLUS");
        MAP_CHAR.put('-', "MINUS");
        MAP_CHAR.put('*', "STAR");
        MAP_CHAR.put('!', "BANG");
        MAP_CHAR.put('&', "AMPERSAND");
    }

    /**
     * Read a datafile and write its objects out with the substitutions applied.
     *
     * @throws IOException  Any IO exception
     * @throws SQLException Any SQL exception
     */
    public static DatabaseParse substitute(
            final BufferedReader in, final PrintWriter out, DatabaseParse db, String[] objects,
            Map<String, String> map, final PrintWriter error, MigrationTarget destDb)
            throws IOException, SQLException {
        ReadFile file = new ReadFile(in, db, se.fenlelia.habanero.migration.process.Process.COMPARE);
        file.clear(true);
        if (db == null) {
            db = file.getDatabase();
        }
        // The object returned here is handed to the first fillBase call, and each fillBase result
        // feeds the following call.
        StringDbItemParse next = file.fillObject();

        // Prefer the target's from-data source when it has one; its database and connection info
        // go to every writeTree call.
        MigrationTarget fromFile = destDb.getFromData();
        if (fromFile == null) {
            fromFile = destDb;
        }

        DatabaseInfo conn = null;
        if (fromFile.getDatabase().getDatabaseInfo() != null) {
            conn = fromFile.getDatabase().getDatabaseInfo();
        }

        while (file.haveObject()) {
            file.clear(false);
            next = file.fillBase(next);
            db.writeTree(out, true, true, null, objects, true, map, error, true, fromFile.getDatabase(), conn, false);
        }
        file.writeSwap(out);
        return db;
    }

    public static String substitute(DbItemParse<? extends DbItem> item, String keywordType, String keywordValue, Map<String, String> subst) {
        char preSuffChar = 0;
        // charAt(0) requires a non-empty keywordValue. A leading double or single quote is
        // stripped, together with its closing twin when present, so 'abc' is looked up as abc and
        // the quote is put back around the result.
        switch (keywordValue.charAt(0)) {
            case '"':
                preSuffChar = '"';
                break;
            case '\'':
                preSuffChar = '\'';
                break;
        }
        if (preSuffChar != 0) {
            if (keywordValue.charAt(keywordValue.length() - 1) == preSuffChar) {
                keywordValue = keywordValue.substring(1, keywordValue.length() - 1);
            } else {
                keywordValue = keywordValue.substring(1);
            }
        }

        // Keys are tried in this order: TYPE_NAME_KWTYPE_value, TYPE_NAME_KWTYPE, then (only when
        // the name is non-empty) TYPE_KWTYPE_value and TYPE_KWTYPE, then KWTYPE_value and KWTYPE.
        // Every value step tries the plain value before its alternate spelling. The first match
        // wins, and null means nothing matched.
        StringBuilder sb = new StringBuilder(item.getDbType());
        String altKw = genAlternateKeyword(keywordValue);
        if (item.getName().length() > 0) {
            sb.append('_');
            sb.append(item.getName());
        }
        sb.append('_');
        sb.append(keywordType);
        sb.append('_');
        String to = trySubstituteKeyword(subst, sb, keywordValue, altKw);
        if (to == null) {
            // Strips the last tried value and its leading underscore. With altKw a_AT_b, the key
            // TABLE_T1_OWNER_a_AT_b loses 6 plus 1 characters and becomes TABLE_T1_OWNER. When
            // altKw exists, it is the form last appended, because the plain lookup has already
            // failed.
            sb.setLength(sb.length() - (altKw != null ? altKw.length() : keywordValue.length()) - 1);
            to = subst.get(sb.toString());
            if (to == null) {
                if (item.getName().length() > 0) {
                    sb.setLength(0);
                    sb.append(item.getDbType());
                    sb.append('_');
                    sb.append(keywordType);
                    sb.append('_');
                    to = trySubstituteKeyword(subst, sb, keywordValue, altKw);
                    to = subst.get(sb.toString());
                    if (to == null) {
                        sb.setLength(0);
                        sb.append(item.getDbType());
                        sb.append('_');
                        sb.append(keywordType);
                        to = subst.get(sb.toString());
                    }
                }
                if (to == null) {
                    sb.setLength(0);
                    sb.append(keywordType);
                    sb.append('_');
                    to = trySubstituteKeyword(subst, sb, keywordValue, altKw);
                    to = subst.get(sb.toString());
                    if (to == null) {
                        sb.setLength(0);
                        sb.append(keywordType);
                        to = subst.get(sb.toString());
                    }
                }
            }
        }
        if (to != null && preSuffChar != 0) {
            return preSuffChar + to + preSuffChar;
        } else {
            return to;
        }
    }

    /**
     * Appends kw to the key prefix in sb and looks it up. On a miss with an alternate spelling, it
     * swaps kw for altKw in place, so sb ends with whichever form was tried last.
     */
    private static final String trySubstituteKeyword(Map<String, String> subst, StringBuilder sb, String kw, String altKw) {
        sb.append(kw);
        String to = subst.get(sb.toString());
        if (to == null && altKw != null) {
            sb.replace(sb.length() - kw.length(), sb.length(), altKw);
            to = subst.get(sb.toString());
        }
        return to;
    }

    public static final String genAlternateKeyword(String kw) {
        StringBuilder sb = null;
        boolean lastRemapped = false;
        for (int i = 0; i < kw.length(); i++) {
            char ch = kw.charAt(i);
            boolean isKwChar = KW_CHARS.indexOf(ch) >= 0;
            if (!isKwChar) {
                if (sb == null) {
                    // The builder starts as the prefix before the first special character, copied
                    // unchanged.
                    sb = new StringBuilder(kw);
                    sb.delete(i, kw.length());
                }
                String rep = MAP_CHAR.get(ch);
                if (rep != null) {
                    if (i > 0) {
                        sb.append('_');
                    }
                    sb.append(rep);
                    lastRemapped = true;
                }
            } else {
                if (sb != null) {
                    if (lastRemapped && i > 0) {
                        sb.append('_');
                    }
                    sb.append(ch);
                    lastRemapped = false;
                }
            }
        }
        if (sb == null) {
            return null;
        } else {
            return sb.toString();
        }
    }

    public static void doc(PrintWriter wr) {
        // Each entry is the replacement word followed by its character, so sorting orders rows by
        // word and the character is read back from the last position.
        String[] arr = new String[MAP_CHAR.size()];
        int i = 0;
        for (Character ch : MAP_CHAR.keySet()) {
            arr[i] = MAP_CHAR.get(ch) + ch;
            i++;
        }
        Arrays.sort(arr);
        wr.println("<section>");
        wr.println(" <para>To be able to write keyword values with alphanumeric characters");
        wr.println(" special character is translated according to the following tables.");
        wr.println(" A '_' is added before and after the new mapped value.");
        wr.println(" </para>");
        DocConst.docTableBegin(wr, "Special characters", new String[]{"Character", "Map to"});
        for (String s : arr) {
            Character ch = s.charAt(s.length() - 1);
            String chstr;
            // The output is XML markup, so the ampersand must be written as an entity.
            if (ch == '&') {
                chstr = "&amp;";
            } else {
                chstr = ch.toString();
            }
            DocConst.docTableRow(wr, new String[]{chstr, s.substring(0, s.length() - 1)});
        }
        DocConst.docTableEnd(wr);
        wr.println(" <para>Example:");
        wr.println(" </para>");
        DocConst.docTableBegin(wr, "Special characters", new String[]{"Value", "Alternative value"});
        for (String val : new String[]{"janed@localhost", "jdoe@mail.example", "@jdoe", "jdoe@", "$@jdoe"}) {
            DocConst.docTableRow(wr, new String[]{val, genAlternateKeyword(val)});
        }
        DocConst.docTableEnd(wr);
        wr.println("</section>");
    }
}
