/*
 * Recognizes create [or replace] package body statements with a two-pattern Matcher. It keeps the
 * header up to AS or IS as the item's source and hands the rest to the parser, with CODE as the
 * only child item class. normalize strips the create prefix so the body's name becomes the item's
 * name and id. The alter and source generators write the item as a create statement followed by a
 * slash line. parseSave returns a negative index so the default end handling is skipped, matching
 * parseUseDefaultEnd returning false.
 */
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

public class OraclePackageBody extends DbItem
{

    /**
     * Pattern 0 is create package body and pattern 1 is create or replace package body; the
     * matched pattern's number is passed to parseSave as matchedId.
     */
    private final Matcher itsMatcher;
    /**
     * Child item classes allowed inside the body; it holds only CODE and is returned unchanged by
     * parseItems.
     */
    private final List< DbItem > itsPackBodyItems = new ArrayList< DbItem >();

    public OraclePackageBody( se.fenlelia.habanero.migration.db.Database theDb )
    {
	super( theDb, "PACKBODY", "PackageBody");
	itsPackBodyItems.add( theDb.getDbItemClass( "CODE" ));
	itsMatcher = new Matcher();
	itsMatcher.addTokens( 0, new int [] {
	    Tokenizer.TOK_CREATE,
	    OracleTokenizer.TOK_PACKAGE,
	    OracleTokenizer.TOK_BODY
	});
	itsMatcher.addTokens( 1, new int[] {
	    Tokenizer.TOK_CREATE, Tokenizer.TOK_OR,
	    OracleTokenizer.TOK_REPLACE,
	    OracleTokenizer.TOK_PACKAGE,
	    OracleTokenizer.TOK_BODY
	});
    }

    public int getSort()
    {
        // Fixed sort value for this item kind.
        return 8; 
    }

    public void genDiffAlter( se.fenlelia.habanero.migration.gen.GenAlter gen, DbItemParse< ? extends DbItem > item )
    {
	// Alter output is delegated to OracleCode.diffCode, labelled "package body" in the generated
	// text.
	OracleCode.diffCode( gen, item, 14, "package body" );
    }
    
    public int getGenSrcOrder( DbItemParse< ? extends DbItem > item )
    {
        return 134217748;
    }

    public void genDiffSrc( GenSrc gen,
			    DbItemParse< ? extends DbItem > item )
    {
        int order = getGenSrcOrder( item );

	// Both writes below use the same order and sort and differ only in their tag argument, so the
	// create text and its slash are kept under one key.
	String sort = getGenSrcSort( item, order );

	gen.write( item, order, sort,
		   "create " + item.getSource( ), "1",
		   0 );
        // A lone slash line ends the PL/SQL block when the script is run.
        gen.write( item, order, sort,
		   "/", "9", 0 );
    }

    public void dump( se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c, String object[], List< String > res )
        throws SQLException
    {
    }

    public void normalize( DbItemParse< ? extends DbItem > ip,
			   boolean generateItems )
    {
	// eat: create [or replace] [editionable] package body [editionable]
	List< Token > tok = ip.getTokenSource( );
	// Without a token source there is nothing to take the name from, so name and id stay unset.
	if ( tok == null ) return;
	Database.eatOrReplace( tok, 1 );
	if ( tok.get( 0 ).getToken( ) == Tokenizer.TOK_CREATE ) // editionable
	    tok.remove( 0 );

	// With the prefix gone the list starts with package and body, so the name is at index 2, one
	// place later than in a package spec because of the extra body keyword.
	tok.get( 2 ).setIsIdentifier( true );
	ip.setName( tok.get( 2 ).getNormalizedValue( ));
	// Id equals the name, so bodies are paired across databases by name.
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
        return itsPackBodyItems;
    }
    public int parseSave( DbItemParse< ? extends DbItem > dip, 
			     Parser p, int i, int matchedId,
			     PrintWriter error )
    	throws IOException, ParseException
    {
	// Tokens are collected up to the first TOK_AS or TOK_IS token; the stop token is then included in
	// the source.
	int starti = i;
	// The loop also stops at the end of input (null token); in that case the i++ below moves one
	// past the last token.
	for( Token t = p.getToken( i );
	     t != null && t.getToken( ) != Tokenizer.TOK_AS && t.getToken( ) != Tokenizer.TOK_IS;
	     t = p.getToken( i )) i++;
	// skip the stop token
	i++;
	dip.addSource( p.toList( starti, i ));
	// parse but return negative so that we will not use 
	// default stuff. We already did that
	i = p.parse( i, dip, error );
	return -i;
    }
    
    public boolean parseUseDefaultEnd( )
    {
	// False because parseSave already parses the body itself and ends the item there.
	return false;
    }

}
