package se.fenlelia.habanero.migration;

/**
 * The database dialects; the short name is the subpackage of se.fenlelia.habanero.migration.db
 * that holds the dialect, and the default driver is the class its JDBC driver jar registers.
 */
public enum Databases {
    /**
     * Each short name is the prefix checked by fromUrl and the subpackage name of the dialect.
     */
    MYSQL("mysql", "MySQL", "com.mysql.cj.jdbc.Driver"),
    POSTGRESQL("postgresql", "PostgreSQL", "org.postgresql.Driver"),
    SQLSERVER("sqlserver", "SQL Server", "com.microsoft.sqlserver.jdbc.SQLServerDriver"),
    ORACLE("oracle", "Oracle", "oracle.jdbc.OracleDriver"),
    HSQLDB("hsqldb", "HSQLDB", "org.hsqldb.jdbc.JDBCDriver");

    private final String itsShortName;
    private final String itsName;
    private final String itsDefaultDriver;

    Databases(String shortName, String name, String defaultDriver) {
        itsShortName = shortName;
        itsName = name;
        itsDefaultDriver = defaultDriver;
    }

    public String getShortName() {
        return itsShortName;
    }

    /**
     * The display name, such as "SQL Server", unlike name(), which gives "SQLSERVER".
     */
    public String getName() {
        return itsName;
    }

    public String getDefaultDriver() {
        return itsDefaultDriver;
    }

    /**
     * The dialect whose "jdbc:short:" prefix the url has, or null.
     */
    public static Databases fromUrl(String url) {
        // The trailing ':' keeps one short name from matching a longer name that starts with it.
        // For example, "jdbc:postgresql:x" gives POSTGRESQL. A null url throws
        // NullPointerException.
        for (Databases db : values())
            if (url.startsWith("jdbc:" + db.itsShortName + ":"))
                return db;
        return null;
    }
}
