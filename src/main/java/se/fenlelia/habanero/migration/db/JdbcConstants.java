/*
 * Fixed integer positions, counted from 1, for database name, schema name and locked flag.
 */
package se.fenlelia.habanero.migration.db;

public class JdbcConstants {
    public final static int COLUMN_DATABASE_NAME = 1;
    public final static int COLUMN_SCHEMA_NAME = 2;
    public final static int COLUMN_IS_LOCKED = 3;
}
