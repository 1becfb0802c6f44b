/*
 * Handles Oracle primary-key constraints, whether written inline on a column or at table level.
 * rephrase moves inline keys up to the table, appends the column in parentheses, names unnamed
 * keys after the table with "__PK", and builds a generated create unique index item on the same
 * columns. normalize uses the parenthesized column list as the id, and dependingObjectChanged uses
 * that same text to find the matching index on the table. genDiffAlter writes rename, add and drop
 * statements, or a comma-led clause for index-organized tables; genDiffSrc writes the key into the
 * table's source. dump reads primary and unique keys from the data dictionary as text lines.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Index;
import se.fenlelia.habanero.migration.db.PrimaryKey;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;
import se.fenlelia.habanero.migration.util.Tokenizer;

public class OraclePrimaryKey extends PrimaryKey
{

    public OraclePrimaryKey( se.fenlelia.habanero.migration.db.Database theDb )
    {
        super(theDb);
    }

    public String getGenAlterSort( DbItemParse< ? extends DbItem > item,
				   int order )
    {
	// After masking, order 3 (the clause written for index-organized tables) takes the table's
	// sort, so it lands next to the table's own text.
	switch( order & 0x403fffff ) {
	case 3:
	    return item.getFather( ).getDbItem( ).getGenAlterSort( item.getFather( ),
								   order );
	default:
	    return super.getGenAlterSort( item, order );
	}
    }

    public boolean dependingObjectChanged(DbItemParse<? extends DbItem> item) {
        // If the table's flag test with 16 is true, the key is always rechecked.
        if (item.getFather().isAlterDiff(16))
            return true;
        // if the index referenced has implicitly changed
        // this constraint should also be checked for changes
        List< Token > tok = item.getTokenSource( );
        // The first parenthesized group is the column list; the range from one before its start to
        // one after its end includes the parentheses, the same text normalize uses as the id.
        int[] ref = Token.findParent( tok, 0 );
        if (ref != null) {
            Tokenizer tk = item.getTokenizer( );
            String rid = tk.toStringAll( tok, ref[ 0 ] - 1, ref[ 1 ] + 1, 512 );
            DbItemParse< ? extends DbItem > table = item.getFather( );
            DbItemParse< ? extends DbItem > indexs[] = table.findDown( Index.class, 1 );
            // The first index whose id equals that text decides the result; if none matches, the
            // method returns false.
            for( DbItemParse< ? extends DbItem > index: indexs ) {
                if ( index.getId( ).equals( rid ))
                    return index.isAlterDiff(536870912);
            }
        }
        return false;
    }
    
    public void genDiffAlter( se.fenlelia.habanero.migration.gen.GenAlter gen, 
			      DbItemParse< ? extends DbItem > item )
    {
	DbItemParse< ? extends DbItem > tab = item.getFather();
	
	boolean isIndexOrg = 
	    ((OracleTable)(tab.getDbItem())).isIndexOrganized( tab );
	if( tab.isAlterDiff( 1 )) return;
	
	// The id is the column list, so equal columns with different names count as the same key and
	// are renamed instead of dropped and added.
	if ( !item.isAlterDiff( 7 )
	     && item.getDiffItem( ) != null 
	     && !item.getName( ).equals( item.getDiffItem( ).getName( ))) {
	    // abc:primarykey != def:primarykey
	    // i.e. rename needed
	    gen.write( item, 12, null, 
		       "alter table " 
		       + item.getFather( ).getName( )
		       + " rename constraint " 
		       + item.getDiffItem( ).getName( )
		       + " to " 
		       + item.getName( )
		       + "\n" 
		       + gen.getRunDelimiter( ),
		       null, 0 );
	}
	// On an index-organized table the key can only be written as a clause in the table text, and
	// only when both the item's and the table's flags hold.
	if( isIndexOrg ) {
	    if( item.isAlterDiff( 6 ) 
		&& tab.isAlterDiff( 4 )) {
		gen.write( item, 3, null, 
			   ","
			   + "constraint " 
			   + item.getName( )
			   + " " 
			   + item.getSource( ),
			   "4", 1 );
	    }
	} else {
	    // A changed key is dropped below and added again.
	    if( item.isAlterDiff( 6 )) {
		// The new key is added disabled; a separate step may enable it.
		gen.write( item, 11, null, 
			   "alter table " 
			   + tab.getName( )
			   + " add constraint " 
			   + item.getName( )
			   + " " 
			   + item.getSource( )
			   + " disable"
			   + "\n" 
			   + gen.getRunDelimiter( ),
			   null, 0 );
	    }
	    // The drop names the old constraint from getDiffItem, which can differ from the current
	    // name.
	    if( item.isAlterDiff( 2 )) {
		gen.write( item, 536870923, null, 
			   "alter table " 
			   + tab.getName( )
			   + " drop constraint " 
			   + item.getDiffItem( ).getName( )
			   + "\n" 
			   + gen.getRunDelimiter( ),
			   null, 0 );
	    }
	}
	// This drop is written whether or not the table is index-organized.
	if( item.isAlterDiff( 1 )) {
	    gen.write( item, 536870923, null, 
		       "alter table " + tab.getName( ) 
		       + " drop constraint " 
		       + item.getDiffItem( ).getName( )
		       + "\n" + gen.getRunDelimiter( ),			
		       null, 0 );
	}
    }
    
    public int getGenSrcOrder( DbItemParse< ? extends DbItem > item )
    {
	// the primary key will be handled as part of the column sort thing!!!
	return 134217889;
    }

    public void genDiffSrc( GenSrc gen, DbItemParse< ? extends DbItem > item )
    {
	DbItemParse< ? extends DbItem > tab = item.getFather( );
	// Written under the table item with a leading comma, so it becomes one clause inside the
	// table's create text.
	gen.write( item.getFather( ), getGenSrcOrder( item ), null,
		   "," + OracleConstraint.hideGeneratedConstraint( tab.getName( ),
								   item.getName( ))
		   + item.getSource( ) 
		   + OracleConstraint.status( item ),
		   null, 1 );
    }

    public void dump( se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c, String object[], List< String > res ) 
    	throws SQLException
    {
	ResultSet rs = null;
	try {
	    // Rows are ordered by constraint name and then column position, so each constraint's
	    // columns come together and in key order.
	    c.prepareStatement( 
		    "select a.table_name"
		    + ", a.constraint_name"
		    + ", a.status"
		    + ", b.column_name"
		    + ", a.constraint_type" 
		    + " from all_constraints a "
		    + " ,all_cons_columns b"
		    + " where a.owner = ? " 
		    + " and a.constraint_type in ('P','U') "
		    + " and a.owner = b.owner "
		    + " and a.constraint_name = b.constraint_name "
		    + " and a.constraint_name not like 'BIN$%' "
		    + " and " + DbItem.getSqlDumpObjects( "a.table_name", object )
		    + " order by a.constraint_name, b.position");

	    // Parameter 1 is the schema; setArg binds the requested object names starting at parameter
	    // 2.
	    c.setString( 1, database.getSchemaName( ));
	    DbItem.setArg( c, object, 2 );

	    rs = c.execute( );
	    boolean exists = rs.next( );
	    StringBuilder sb = new StringBuilder( );
	    // The outer loop handles one constraint at a time, and the inner loop gathers its columns
	    // until the name changes or rows run out; e.g. rows PK_EMP/ID and PK_EMP/DEPT give
	    // ID,DEPT.
	    while( exists ) {
	        sb.setLength( 0 );
		String constrName = rs.getString( 2 );
		String tab = rs.getString( 1 );
		String status = rs.getString( 3 );
		String type = rs.getString( 5 );
		while(exists && constrName.equals( rs.getString( 2 ))) {
		    if ( sb.length( ) > 0 ) sb.append( ',' );
		    sb.append( rs.getString( 4 ) );
		    exists = rs.next( );
		}
		// E.g. an enabled primary key PK_EMP on EMP(ID,DEPT) becomes "5/EMP/020:,constraint PK_EMP
		// primary key(ID,DEPT)enable".
		res.add( "5/" + tab + "/" 
			 + "020:"
			 + "," 
			 + "constraint " + constrName 
			 + ("P".equals( type ) ? " primary key" : " unique")
			 + "(" + sb.toString( ) + ")"
			 + ("DISABLED".equals( status ) ? "disable" : "enable")
			 );
	    }
	} finally {
	    // The result set is closed even when reading fails.
	    if ( rs != null ) rs.close( );
	}
    }
    public boolean rephrase( DbItemParse< ? extends DbItem > ip )
    {
	List< Token > tok = ip.getTokenSource( );
	Tokenizer tk = ip.getTokenizer( );
	
	DbItemParse< ? extends DbItem > father = ip.getFather( );
	// A key written inline on a column is moved up to the table.
	if( father.getDbItem( ) instanceof Column ) {
	    // inline constraint. move it up
	    ip.moveTo( father.getFather( ));
	}
	DbItemParse< ? extends DbItem > dbStatus = OracleConstraint.checkForStatus( ip, tok );
	// father was read before moveTo, so it still refers to the column here.
	if( father.getDbItem( ) instanceof Column ) {
	    // reparse row:
	    tok.add( tk.setTokenFromKeyword( Tokenizer.TOK_LPAREN ));
	    tok.add( tk.setTokenFromVar( father.getName( )));
	    tok.add( tk.setTokenFromKeyword( Tokenizer.TOK_RPAREN ));
	    // The parent links are rebuilt so that findParent below sees the appended column group.
	    Token.reParent( tok );
	}
	String name = ip.getName( );
	if ( name == null ) {
	    // E.g. an unnamed key on table EMP is named EMP__PK.
	    name = ip.getFather( ).getName( ) + "__PK";
	}
	// The name is inserted as a token only so setName and setId can read it from the list; it is
	// removed again so the source keeps no name token.
	tok.add( 0, tk.setTokenFromVar( name )); 
	ip.setName( tok, 0, 1 );
	dbStatus.setId( tok, 0, 1 );
	// remove the constraint name again
	tok.remove( 0 );

	// generate the index
	DbItemParse< ? extends DbItem > ind = 
	    ip.getDatabase( ).getDbItem( ).getDbItemClass( "INDEX" ).createDbItemParse( ip.getDatabase( ));
	// index name is "primary" index name if userdefined.
	int[] p = Token.findParent( tok, 0 );
	if( p == null ) {
	    for( int i = 0; i < tok.size( ); i++ ) {
		System.err.println( "tok:" + i + " " + tok.get( i ).getValue( ));
	    }
	}
	// Searching starts after the column list's closing parenthesis.
	int using = Token.find( tok, p[ 1 ], 16777251 );
	String indxName;
	// The token two places after the match supplies the index name, guarded so it stays inside the
	// list; otherwise the index takes the constraint's name.
	if ( using >= 0 && using + 2 < tok.size( )) {
	    // "using index <name>"
	    indxName = tok.get( using + 2 ).getNormalizedValue( );
	} else {
	    indxName = ip.getName( );
	}
	List< Token > indTok = ind.getTokenSource( );
	// E.g. key EMP__PK on EMP(ID) yields create unique index EMP__PK on EMP (ID).
	indTok.add( tk.setTokenFromKeyword( Tokenizer.TOK_CREATE ));
	indTok.add( tk.setTokenFromKeyword( Tokenizer.TOK_UNIQUE ));
	indTok.add( tk.setTokenFromKeyword( Tokenizer.TOK_INDEX ));
	indTok.add( tk.setTokenFromVar( indxName ));
	indTok.add( tk.setTokenFromKeyword( Tokenizer.TOK_ON ));
	indTok.add( tk.setTokenFromVar( ip.getFather( ).getName( )));
	// the () around primary key columns
	indTok.addAll( tok.subList( p[ 0 ] - 1, p[ 1 ] + 1 ));
	// The index is marked generated and given the constraint's line and column.
	ind.setGenerated( '9' );
	// same line/column as the constraint
	ind.setLineCol( ip );
        return true;
    }

    public void normalize( DbItemParse< ? extends DbItem > ip,
			   boolean generateItems )
    {
        List< Token > tok = ip.getTokenSource( );
	// id consists of list of columns
	int[ ] p = Token.findParent( tok, 0 );
	// Id is the column list with its parentheses, so keys on the same columns are paired across
	// databases whatever their names.
	String id = ip.getTokenizer( ). 
	    toStringAll( tok,  
			 p[ 0 ] - 1, 
			 p[ 1 ] + 1, 
			 512 );
	ip.setId( id );
    }

    public int parseSave( DbItemParse< ? extends DbItem > dip, 
			  Parser p, int i, int matchedId,
			  PrintWriter error )
    	throws IOException, ParseException
    {

        // Same order as in OracleNull: the base parse, then status parsing from the index it
        // returns.
        int j = super.parseSave( dip, p, i, matchedId, error);
	j = OracleConstraint.parseCheckForStatus( dip, p, j );
	return j;
    }
}
