/*
 * Handles a not-null constraint that sits under a column, which sits under a table, so the
 * generators reach both through two getFather steps. While parsing, parseSave adds the shared
 * constraint-status parsing after the base parse. rephrase gives unnamed constraints a name built
 * from the table and column. normalize drops bare constraints and otherwise sets the id from the
 * tokens. For alter scripts genDiffAlter can write a disabling modify and a nullable modify of the
 * column, and genDiffSrc writes the constraint text unless it was generated.
 */
package se.fenlelia.habanero.migration.db.oracle;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Logger;

import se.fenlelia.habanero.migration.DatabaseConnection;
import se.fenlelia.habanero.migration.db.Column;
import se.fenlelia.habanero.migration.db.DbItem;
import se.fenlelia.habanero.migration.db.DbItemParse;
import se.fenlelia.habanero.migration.db.Null;
import se.fenlelia.habanero.migration.gen.GenSrc;
import se.fenlelia.habanero.migration.util.MD5Sum;
import se.fenlelia.habanero.migration.util.ParseException;
import se.fenlelia.habanero.migration.util.Parser;
import se.fenlelia.habanero.migration.util.Token;

public class OracleNull extends Null
{
    /**
     * Fine-level logger; in this class only the constructor writes to it.
     */
    private static Logger log = Logger.getLogger(OracleNull.class.getName());

    public OracleNull( se.fenlelia.habanero.migration.db.Database theDb )
    {
        super(theDb);
	log.fine("created");
    }

    public void genDiffAlter( se.fenlelia.habanero.migration.gen.GenAlter gen, 
			      DbItemParse< ? extends DbItem > item )
    {
	// The item's father is the column and the column's father is the table; both names go into the
	// statements below.
	DbItemParse< ? extends DbItem > col = item.getFather();
	DbItemParse< ? extends DbItem > tab = col.getFather();
	// Either the item's own flag test or the table's test with 16 triggers this statement; the
	// same table test also triggers the next one, so one item can produce both.
	if( item.isAlterDiff( 4 )|| tab.isAlterDiff( 16 )) {
	    gen.write( item, 9, null,
		       "alter table " 
		       + tab.getName() 
		       + " modify (" 
		       + col.getName() 
		       + " constraint " + item.getName()
		       + " " + item.getSource( ) + " disable)\n" 
		       + gen.getRunDelimiter(),
		       null, 0 );
	}
	// Written with a different order value than the disable statement above, so the generator can
	// place the two separately.
	if( item.isAlterDiff( 1 ) || tab.isAlterDiff( 16 )) {

	    gen.write( item, 536870921, null,
		       "alter table " 
		       + tab.getName() 
		       + " modify (" 
		       + col.getName() 
		       + " null)\n" 
		       + gen.getRunDelimiter(),
		       null, 0 );
	}
    }

    public int getGenSrcOrder( DbItemParse< ? extends DbItem > item )
    {
        // Constant order, also used by genDiffSrc when writing the source.
        return 2;
    }
    
    public String getGenSrcSort( DbItemParse< ? extends DbItem > item,
				    int order ) 
    {
	// Sorting is delegated to Column, so the constraint sorts the same way column source does.
	return Column.getSrcSort( item, order );
    }
    
    public void genDiffSrc( GenSrc gen, 
			    DbItemParse< ? extends DbItem > item )
    {
	// Generated items are left out of the source output.
	if ( item.isGenerated()) return;
	    
	DbItemParse< ? extends DbItem > col = item.getFather();
	DbItemParse< ? extends DbItem > tab = col.getFather();
	// The text is OracleConstraint's name prefix for the table and constraint, then the constraint
	// source, then its status suffix.
	gen.write( item, getGenSrcOrder( item ), null,
		   OracleConstraint.hideGeneratedConstraint( 
						    tab.getName(), 
						    item.getName())
		   + item.getSource( ) + OracleConstraint.status( item ), 
		   null, 2 );
    }


    public void dump( se.fenlelia.habanero.migration.db.DatabaseParse database, DatabaseConnection c, String object[], List< String > res )
        throws SQLException
    {
    }

    public boolean rephrase( DbItemParse< ? extends DbItem > ip )
    {
	List< Token > tok = ip.getTokenSource( );
	// checkForStatus works on the same token list; the item it returns gets this constraint's name
	// as its id below.
	DbItemParse< ? extends DbItem > dbStatus = OracleConstraint.checkForStatus( ip, tok );
	String name = ip.getName( );
	// An unnamed constraint is named from the table name, "__N" and a short MD5 sum of the column
	// name, e.g. table EMP and column ID give EMP__N followed by the sum of ID, so equal table and
	// column always yield the same name.
	if ( name == null ) name = 
	    ip.getFather( ).getFather( ).getName( ) + "__N" 
		+ MD5Sum.getShortSum( ip.getFather( ).getName( ), true, 5 );
	ip.setName( name );
	dbStatus.setId( name );
        return true;
    }

    public void normalize( DbItemParse< ? extends DbItem > ip,
			   boolean generateItems )
    {
        List< Token > tok = ip.getTokenSource( );
	if ( tok.size( ) < 2 ) { // constraint []; remove
	    ip.remove( );
	    return;
	}
	ip.setId( tok, 0, 0 );
    }

    public int parseSave( DbItemParse< ? extends DbItem > dip, Parser p, int i, int matchedId, PrintWriter error ) 
	throws IOException, ParseException
    {
	// The base parse runs first; status parsing continues from the index it returns, and that
	// final index goes back to the parser.
	int j = super.parseSave( dip, p, i, matchedId, error );
	j = OracleConstraint.parseCheckForStatus( dip, p, j );
	return j;
    }
}
