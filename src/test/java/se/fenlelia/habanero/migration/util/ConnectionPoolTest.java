package se.fenlelia.habanero.migration.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class ConnectionPoolTest {

    /**
     * The same session_id() on two connections means the pool handed out the same underlying
     * session.
     */
    static String session(Connection c) throws Exception {
        try (ResultSet rs = c.createStatement().executeQuery("values session_id()")) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void handsAClosedConnectionOutAgain() throws Exception {
        Connection first = ConnectionPool.getConnection("jdbc:hsqldb:mem:pool", "SA", "");
        String id = session(first);
        first.close();
        Connection second = ConnectionPool.getConnection("jdbc:hsqldb:mem:pool", "SA", "");
        assertEquals(id, session(second));
        // The closed handle must stay unusable even though its connection was handed out again.
        Exception e = assertThrows(Exception.class, () -> first.createStatement());
        String message = e.getMessage() + " " + e.getCause();
        assertEquals(true, message.contains("Cannot use a closed connection"), message);
        second.close();
    }
}
