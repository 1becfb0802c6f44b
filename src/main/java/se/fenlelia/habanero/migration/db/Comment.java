/*
 * Registers a comment item under the code "COMMENT" with sort rank 5, logging each creation at
 * fine level.
 */
package se.fenlelia.habanero.migration.db;

import java.util.logging.Logger;

public abstract class Comment extends DbItem {

	private static Logger log = Logger.getLogger(Comment.class.getName());
	
	
	public Comment(Database theDb) {
		super(theDb, "COMMENT", "Comment");
		log.fine("create");
		
	}
	
	
	@Override
	public int getSort() {
		return 5;
	}
	
}
