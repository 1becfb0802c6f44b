/*
 * Adapts the generic database model to Oracle. The constructor registers the Oracle item classes
 * by their fully-qualified names and builds the list of parse keys that parseItems hands out. dump
 * counts the schema's objects by type and, when no schema name is known, reads it from the session
 * user. isExecute, parseMatchInside and parseSave decide where a parsed statement ends: at a
 * semicolon, or at the delimiter (default "/") standing alone on its line. setDb splits the login
 * string into a user login and a dba login and opens a JDBC connection for each.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Databases;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class Database extends se.fenlelia.habanero.migration.db.Database {

    /**
     * Package name with a trailing dot, so that pack + "OracleCheck" gives the fully-qualified
     * class name that addDbItem receives.
     */
    public final static String   pack                      = Database.class.getPackage().getName() + ".";

    public final static String   DBITEM_TABLE_ATTRIBUTE    = "TABATTRIB";

    public final static String   DBITEM_PACKAGE            = "PACK";
    public final static String   DBITEM_PACKAGE_BODY       = "PACKBODY";
    public final static String   DBITEM_TYPE_BODY          = "TYPEBODY";

    public final static String   DBITEM_RLS                = "RLS";
    public final static String   DBITEM_CONTEXT            = "CONTEXT";

    /**
     * Filled by the addParseDbItem calls in the constructor, and returned unchanged by parseItems
     * for every parent item.
     */
    private final List<DbItem>  itsDatabaseItems         = new ArrayList<DbItem>();
    /**
     * Set through setDelimiterX; when it is null, isExecute skips the delimiter test and relies
     * only on the item and base-class rules.
     */
    private String               itsDelimiter              = "/";
    /**
     * Null until dump runs; each dump replaces it with a map from object type to the number of
     * matching objects.
     */
    private Map<String, Integer> itsCount                  = null;

    // ----------------------------------------------------------------------------------------

    public Database() {
        super( new OracleTokenizer(), Databases.ORACLE, 30 );

        addDbItem( pack + "Database" );
        addDbItem( pack + "OracleDbRevision" );
        addDbItem( pack + "OracleComment" );
        addDbItem( pack + "OracleCode" );
        addDbItem( pack + "OracleNull" );
        addDbItem( pack + "OracleCheck" );
        addDbItem( pack + "OracleUnique" );
        addDbItem( pack + "OraclePrimaryKey" );
        addDbItem( pack + "OracleForeignKey" );
        addDbItem( pack + "OracleDefault" );
        addDbItem( pack + "OracleConstraint" );
        addDbItem( pack + "OracleTableAttrib" );
        addDbItem( pack + "OracleIndex" );
        addDbItem( pack + "OracleConstraintStatus" );
        addDbItem( pack + "OracleContext" );
        addDbItem( pack + "OracleView" );
        addDbItem( pack + "OracleFunction" );
        addDbItem( pack + "OracleProcedure" );
        addDbItem( pack + "OracleType" );
        addDbItem( pack + "OracleTypeBody" );
        addDbItem( pack + "OraclePackage" );
        addDbItem( pack + "OraclePackageBody" );
        addDbItem( pack + "OracleTrigger" );
        addDbItem( pack + "OracleGrant" );
        addDbItem( pack + "OraclePassword" );
        addDbItem( pack + "OracleSchemaAttrib" );
        addDbItem( pack + "OracleSchema" );
        addDbItem( pack + "OracleSynonym" );
        addDbItem( pack + "OracleColumn" );
        addDbItem( pack + "OracleTable" );
        addDbItem( pack + "OracleSequenceAttrib" );
        addDbItem( pack + "OracleSequence" );
        addDbItem( pack + "OracleRLS" );

        // Each key is paired with itsDatabaseItems; the DBITEM_ constants name the keys that other
        // code can refer to.
        addParseDbItem( itsDatabaseItems, "TAB" );
        addParseDbItem( itsDatabaseItems, "INDEX" );
        addParseDbItem( itsDatabaseItems, "SEQ" );
        addParseDbItem( itsDatabaseItems, "VIEW" );
        addParseDbItem( itsDatabaseItems, "TYPE" );
        addParseDbItem( itsDatabaseItems, DBITEM_TYPE_BODY );
        addParseDbItem( itsDatabaseItems, "FUNC" );
        addParseDbItem( itsDatabaseItems, "PROC" );
        addParseDbItem( itsDatabaseItems, DBITEM_PACKAGE );
        addParseDbItem( itsDatabaseItems, DBITEM_PACKAGE_BODY );
        addParseDbItem( itsDatabaseItems, "TRIGGER" );
        addParseDbItem( itsDatabaseItems, "GRANT" );
        addParseDbItem( itsDatabaseItems, "SYN" );
        addParseDbItem( itsDatabaseItems, "SCHEMA" );
        addParseDbItem( itsDatabaseItems, "REVISION" );
        addParseDbItem( itsDatabaseItems, "REFMETA" );
        addParseDbItem( itsDatabaseItems, "REFDATA" );
        addParseDbItem( itsDatabaseItems, "SQL" );
        addParseDbItem( itsDatabaseItems, "CONVERT" );
        addParseDbItem( itsDatabaseItems, "GENERATED" );
        addParseDbItem( itsDatabaseItems, "NEEDED" );
        addParseDbItem( itsDatabaseItems, "CONDITION" );
        addParseDbItem( itsDatabaseItems, "SWAP" );
        addParseDbItem( itsDatabaseItems, "DEFINE" );
        addParseDbItem( itsDatabaseItems, "PROTECT" );
        addParseDbItem( itsDatabaseItems, "COMMENT" );
        addParseDbItem( itsDatabaseItems, DBITEM_RLS );
        addParseDbItem( itsDatabaseItems, DBITEM_CONTEXT );
    }

    @Override
    public DbItemParse<? extends DbItem> createDbItemParse( final DbItemParse<? extends DbItem> theFather ) {
        final DbItemParse<? extends DbItem> di = new DatabaseParse( this, theFather );
        return di;
    }

    // **************************************************************

    /**
     * @param c
     *          Database connection.
     * @param res
     *          List of prepared item (strings).
     */

    @Override
    public void dump( final se.fenlelia.habanero.migration.db.DatabaseParse database, final DatabaseConnection c, final String[] object, final List<String> res ) throws SQLException {
        ResultSet rs = null;
        try {
            // A new map on every call, so counts from an earlier dump never mix with this one.
            itsCount = new HashMap<String, Integer>();

            // The owner is bound first, at index 1; DbItem.setArg then binds the object filter
            // values from index 2 on and returns the next free index.
            c.prepareStatement( "select object_type, count(0) from all_objects a" + " where 1 = 1 and owner = ? and " + DbItem.getSqlDumpObjects( "a.object_name", object ) + " group by object_type" );
            int ipar = 1;

            c.setString( ipar++, database.getSchemaName() );
            ipar = DbItem.setArg( c, object, ipar );

            rs = c.execute();
            boolean exists = rs.next();
            while( exists ) {
                itsCount.put( rs.getString( 1 ), rs.getInt( 2 ) );
                exists = rs.next();
            }
            // With no schema name, "owner = ?" is bound to null, which matches no rows in SQL; the
            // current user is then read from dual and stored as the schema name. The first result
            // set is closed before rs is reused, because the finally block closes only the latest
            // one.
            if( database.getSchemaName() == null ) {
                rs.close();
                c.prepareStatement( "select user from dual" );
                rs = c.execute();
                exists = rs.next();
                while( exists ) {
                    final String aSchemaName = rs.getString( 1 );
                    database.setSchemaName( aSchemaName );
                    exists = rs.next();
                }
            }
        } finally {
            if( rs != null ) rs.close();
        }
    }

    /**
     * Replaces the statement delimiter that isExecute looks for; null turns the delimiter test
     * off.
     */
    public void setDelimiterX( final String del ) {
        itsDelimiter = del;
    }

    /**
     * parse: whether the statement ends at token i and is to be executed
     */
    @Override
    public boolean isExecute( final Parser p, final int i, final DbItem item ) throws IOException, ParseException {
        // Token i ends the statement only when it equals the delimiter and is alone on its line:
        // the next token is missing or on another line, and any previous token is on another line.
        // A "/" on its own line after "end;" ends the statement; the "/" in "a / b" does not.
        if( itsDelimiter != null ) {
            final Token t = p.getToken( i );
            if( t != null && itsDelimiter.equals( t.getValue() ) ) {
                int line = t.getLine();
                if( ( p.getToken( i + 1 ) == null || line != p.getToken( i + 1 ).getLine() ) && ( i < 1 || line != p.getToken( i - 1 ).getLine() ) ) { return true; }
            }
        }
        // Items that do not use the default end can finish only at the lone delimiter; all others
        // also get the base-class test.
        if( item != null && !item.parseUseDefaultEnd() ) return false;
        return super.isExecute( p, i, item );
    }

    @Override
    public String getSchema( String url, String user, String schemaName ) throws SQLException {
        // Takes the part of the login before '/' and upper-cases it: "scott/tiger" gives "SCOTT",
        // and "scott" gives "SCOTT". The url and schemaName arguments are not used.
        int i = user.indexOf( '/' );
        if( i >= 0 ) return user.substring( 0, i ).toUpperCase();
        return user.toUpperCase();
    }

    public static void eatOrReplace( final List<Token> tok, int start ) {
        // Removes the two tokens at start and start+1 only when they are TOK_OR followed by TOK_REPLACE.
        // If either token differs, the list is left unchanged.
        if( tok.size() <= start || tok.get( start ).getToken() != Tokenizer.TOK_OR ) return;
        // start now points at the slot where REPLACE must be. That slot is removed first and start
        // - 1 second, so the first removal does not shift the index of the second.
        start++;
        if( tok.size() <= start || tok.get( start ).getToken() != OracleTokenizer.TOK_REPLACE ) return;
        tok.remove( start );
        tok.remove( start - 1 );
    }

    @Override
    public List<DbItem> parseItems( final DbItemParse<? extends DbItem> ip ) {
        // Every parent gets the same shared list, whatever ip is.
        return itsDatabaseItems;
    }

    @Override
    public int parseMatchInside( final int startParLevel, DbItemParse<? extends DbItem> dip, final Parser p, final int i, final DbItem matchedItem ) throws IOException, ParseException {
        if( matchedItem.parseUseDefaultEnd() ) {
            // For items that use the default end, token TOK_SEMICOLON ends the item; a return of 2
            // signals a match.
            if( p.getToken( i ).getToken() == Tokenizer.TOK_SEMICOLON ) return 2;
        }
        // Without a semicolon match, a lone delimiter can still end the item; 0 means the item
        // does not end at token i.
        if( isExecute( p, i, matchedItem ) ) return 2;
        return 0;
    }

    @Override
    public int parseSave( final DbItemParse<? extends DbItem> dip, final Parser p, final int i, final int matchedId, final PrintWriter error ) throws IOException, ParseException {

        int ii = p.parse( i, dip, error );
        // When the parse stops on token TOK_SEMICOLON or TOK_SLASH, that token is consumed and the
        // next index is returned negated; otherwise the index is returned unchanged and is
        // non-negative.
        if( p.getToken( ii ) != null && ( p.getToken( ii ).getToken() == Tokenizer.TOK_SEMICOLON || p.getToken( ii ).getToken() == Tokenizer.TOK_SLASH ) ) {
            // The index is incremented before it is negated, so a stop at index 0 returns -1 and
            // cannot be confused with the non-negative result.
            ii++;
            return -ii;
        }
        return ii;
    }

    @Override
    public void setDb( se.fenlelia.habanero.migration.db.DatabaseParse database, String driver, String url, String theUser ) throws SQLException {
        // The login takes the form "user(dba)": the text between '(' and the last character is the
        // dba login. "app/pw(sys/x)" gives user "app/pw" and dba "sys/x"; without '(' both
        // connections use the same login.
        int iDba = theUser.indexOf( '(' );
        String dba = null;
        String user;
        if( iDba >= 0 ) {
            dba = theUser.substring( iDba + 1, theUser.length() - 1 );
            user = theUser.substring( 0, iDba );
        } else {
            user = theUser;
            dba = theUser;
        }
        int iPass = user.indexOf( '/' );
        // Requires at least one character before '/', so "app/pw" sets the schema to "APP".
        // Without '/' the schema stays unset, and dump later fills it from the session user.
        if( iPass > 0 ) database.setSchemaName( user.substring( 0, iPass ).toUpperCase() );
        // Two connections are created, one under the label "user" and one under "dba".
        createAndSetJdbc( "user", database, driver, url, user );
        createAndSetJdbc( "dba", database, driver, url, dba );
    }

    @Override
    public boolean isQualifySchemaWithUser() {
        return true;
    }

    @Override
    public String identifier( String id ) {
        // Applies the base-class rule first and then upper-cases the result, so "emp" becomes
        // "EMP".
        id = super.identifier( id );
        return id.toUpperCase();
    }

}
