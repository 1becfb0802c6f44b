package se.fenlelia.habanero.driver.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.Test;

class DriverServletTest {

	@Test
	void queriesOverHttp() throws Exception {
		final Server server = new Server();
		final ServerConnector connector = new ServerConnector(server);
		// No port is set, so Jetty picks a free one, and getLocalPort is read only after start.
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
		try {
			final String url = "http://127.0.0.1:" + connector.getLocalPort() + "/driver";
			try (InputStream in = new URL(url).openStream()) {
				// new String uses the platform charset, which is fine only while this reply is
				// ASCII.
				assertEquals("Say hi to Habanero Driver", new String(in.readAllBytes()));
			}
			final Connection con = DriverManager.getConnection("jdbc:habanero:" + url);
			final Statement st = con.createStatement();
			st.execute("create table t (id int, name varchar(10))");
			assertEquals(2, st.executeUpdate("insert into t values (1, 'a'), (2, 'b')"));
			final ResultSet rs = st.executeQuery("select id, name from t order by id");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertEquals("a", rs.getString(2));
			assertTrue(rs.next());
			assertFalse(rs.next());
			rs.close();
			final PreparedStatement ps = con.prepareStatement("select name from t where id = ?");
			ps.setInt(1, 2);
			final ResultSet prs = ps.executeQuery();
			assertTrue(prs.next());
			assertEquals("b", prs.getString(1));
			st.execute("create table n (b bigint, s smallint, d double)");
			st.executeUpdate("insert into n values (9000000000, 7, 1.5)");
			final PreparedStatement ins = con.prepareStatement("insert into n values (?, ?, ?)");
			ins.setLong(1, 5L);
			ins.setShort(2, (short) 3);
			ins.setDouble(3, 2.0);
			assertEquals(1, ins.executeUpdate());
			final ResultSet nrs = st.executeQuery("select b, s, d from n order by b");
			assertTrue(nrs.next());
			assertEquals(5L, nrs.getLong(1));
			assertEquals((short) 3, nrs.getShort(2));
			assertEquals(2.0, nrs.getDouble(3));
			assertTrue(nrs.next());
			// 9000000000 exceeds the int range, so the bigint column must come back as a Long for
			// equals to hold.
			assertEquals(9000000000L, nrs.getObject(1));
			assertEquals(1.5, nrs.getObject(3));
			st.execute("create table v (p decimal(10,2), d date, ts timestamp, w varchar(10))");
			st.executeUpdate("insert into v values (12.50, date '2026-12-13', timestamp '2026-12-13 10:20:30', 'Grüße Ω')");
			final ResultSet vrs = st.executeQuery("select p, d, ts, w from v");
			assertTrue(vrs.next());
			// compareTo ignores scale, so 12.5 and 12.50 both pass.
			assertEquals(0, new BigDecimal("12.50").compareTo(vrs.getBigDecimal(1)));
			assertEquals(Date.valueOf("2026-12-13"), vrs.getDate(2));
			assertEquals(Timestamp.valueOf("2026-12-13 10:20:30"), vrs.getTimestamp(3));
			// Checks that non-ASCII text survives the HTTP round trip.
			assertEquals("Grüße Ω", vrs.getString(4));
			// The table was created as "n", and the metadata lookup expects the upper-cased name
			// "N".
			final ResultSet tables = con.getMetaData().getTables(null, null, "N", null);
			assertTrue(tables.next());
			assertEquals("N", tables.getString("TABLE_NAME"));
			con.close();
		}
		finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop();
		}
	}
}
