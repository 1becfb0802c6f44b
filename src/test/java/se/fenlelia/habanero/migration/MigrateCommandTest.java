package se.fenlelia.habanero.migration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class MigrateCommandTest {

    static boolean hasTable(DataSource ds, String table) throws Exception {
        // The table name is looked up in schema PUBLIC and in upper case, the form HSQLDB stores
        // unquoted names in.
        try (Connection c = ds.getConnection(); ResultSet rs = c.getMetaData().getTables(null, "PUBLIC", table, null)) {
            return rs.next();
        }
    }

    @Test
    void checksAndMigratesTheDatabase() throws Exception {
        // The in-memory database lives for the rest of the JVM, so its name must not be reused by
        // another test.
        DataSource ds = JdbcDataSource.apply("org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:mem:migrate", "SA", "");
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            st.execute("create table item (id integer not null, primary key (id))");
        }
        // With false the command only checks: the ALTER is reported and TAG is not created.
        MigrateCommand.DzoResult check = new MigrateCommand().execute("hsqldb", "/migrate.sql", ds, false);
        assertTrue(check.isDbOutdated());
        assertTrue(check.toString().contains("alter table ITEM add column TITLE varchar(40)"), check.toString());
        assertFalse(hasTable(ds, "TAG"), check.toString());

        // the container's JNDI, where the application's DataSource is bound as jdbc/appDb
        System.setProperty("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        InitialContext ctx = new InitialContext();
        ctx.createSubcontext("jdbc");
        ctx.bind("jdbc/appDb", ds);
        // With true the migration is applied, after which a plain check finds nothing outdated.
        assertFalse(new MigrateCommand().execute("hsqldb", "/migrate.sql", ds, true).isDbOutdated());
        assertTrue(hasTable(ds, "TAG"));
        assertFalse(new MigrateCommand().execute("hsqldb", "/migrate.sql", ds, false).isDbOutdated());
    }
}
