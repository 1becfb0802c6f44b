package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.Matcher;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

/**
 * A package specification, stored as one source block whose inner code items are parsed as
 * children.
 */
public class OraclePackage extends DbItem
{

    private final Matcher itsMatcher;
    /**
     * The only child item class is CODE; parseItems returns this same list instance to every
     * caller, not a copy.
     */
    private final List< DbItem > itsPackItems = new ArrayList< DbItem >();

    public OraclePackage( se.fenlelia.habanero.migration.db.Database theDb )
    {
	super( theDb, "PACK", "Package");
	itsPackItems.add( theDb.getDbItemClass( "CODE" ));
	
	itsMatcher = new Matcher();
	// Matcher patterns 0 and 1 are the two accepted starts of a package statement; pattern 1 is
	// the longer one with extra leading tokens.
	itsMatcher.addTokens( 0, new int [] {
	    Tokenizer.TOK_CREATE,
	    OracleTokenizer.TOK_PACKAGE
	});
	itsMatcher.addTokens( 1, new int[] {
	    Tokenizer.TOK_CREATE, Tokenizer.TOK_OR,
	    OracleTokenizer.TOK_REPLACE,
	    OracleTokenizer.TOK_PACKAGE
	});
    }

    public int getSort()
    {
        return 81; 
    }

    public void genDiffAlter( se.fenlelia.habanero.migration.gen.GenAlter gen, DbItemParse< ? extends DbItem > item )
    {
	// A package passes 13 and "package". A package body passes 14 and "package body", and a
	// procedure also passes 13.
	OracleCode.diffCode( gen, item, 13, "package" );
    }
    
    public int getGenSrcOrder( DbItemParse< ? extends DbItem > item )
    {
        // Same order as OracleProcedure. A package body uses 134217748, which is 100 lower.
        return 134217848;
    }

    public void genDiffSrc( GenSrc gen,
			    DbItemParse< ? extends DbItem > item )
    {
        int order = getGenSrcOrder( item );
	// Worked out once so the text and the closing slash below share one order and sort.
	String sort = getGenSrcSort( item, order );

	// The body is written with sort key "1" and the closing slash with "9", so the slash always
	// follows the text within the same order and sort.
	gen.write( item, order, sort, 
		   "create " + item.getSource( ), "1", 
		   0 );
        gen.write( item, order, sort, 
		   "/", "9", 0 );
    }

    /**
     * Adds nothing to res, so a dump yields no package entries.
     */
    public void dump( se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c, String object[], List< String > res )
        throws SQLException
    {
    }

    public void normalize( DbItemParse< ? extends DbItem > ip,
			   boolean generateItems )
    {
	// eat: create [or replace] [editionable] package [editionable]
	List< Token > tok = ip.getTokenSource( );
	// With no token list, name and id stay unset.
	if ( tok == null ) return;
	// The leading create and optional "or replace" are removed; a first token of TOK_CREATE is then an
	// editionable marker and is dropped too, so the name sits at index 1.
	Database.eatOrReplace( tok, 1 );
	if ( tok.get( 0 ).getToken( ) == Tokenizer.TOK_CREATE ) // editionable
	    tok.remove( 0 );
	tok.get( 1 ).setIsIdentifier( true );
	ip.setName( tok.get( 1 ).getNormalizedValue( ));
	// The id is the normalized name, so two packages with the same name get the same id.
	ip.setId( ip.getName( ));
	
    }
    public int parseMatchStart( List< Token > p, 
				DbItemParse< ? extends DbItem > father,
				Map< Integer, Object > theExpected )
    {
	return itsMatcher.match( p,
				 theExpected );
    }
    public List< DbItem > parseItems( DbItemParse< ? extends DbItem > ip )
    {
        return itsPackItems;
    }
    public int parseSave( DbItemParse< ? extends DbItem > dip, 
			     Parser p, int i, int matchedId,
			     PrintWriter error )
    	throws IOException, ParseException
    {
	int starti = i;
	// Tokens are collected up to, but not past, the first TOK_AS or TOK_IS token, or to the end of
	// input.
	for( Token t = p.getToken( i );
	     t != null && t.getToken( ) != Tokenizer.TOK_AS && t.getToken( ) != Tokenizer.TOK_IS;
	     t = p.getToken( i )) i++;
	// skip the stop token
	i++;
	// If no AS or IS is found, i ends one past the first index where getToken returned null.
	dip.addSource( p.toList( starti, i ));
	// parse but return negative so that we will not use 
	// default stuff. We already did that
	i = p.parse( i, dip, error );
	// A negative index tells the caller that parsing is complete and the default end handling must
	// not run.
	return -i;
    }
    
    /**
     * Matches parseSave, which already ends the item by returning a negative index.
     */
    public boolean parseUseDefaultEnd( )
    {
	return false;
    }

}
