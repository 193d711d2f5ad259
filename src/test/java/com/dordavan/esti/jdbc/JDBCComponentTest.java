/*
 * Checks the JDBC pool manager of the running web application against a local PostgreSQL database
 * reached through the alias test. createTable fills esti_jdbc_test with five rows whose names mix
 * literal and SQL wildcard characters, and dropTable removes it after the class; the tests in
 * between query that table. The reload test rewrites jdbc.xml under target/test-conf and polls
 * until the manager shows the change, and the mail test goes through the notification service to
 * the GreenMail server that TestServer starts.
 */
package com.dordavan.esti.jdbc;

import static com.dordavan.esti.TestServer.*;
import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dordavan.esti.ESTIContext;
import com.dordavan.esti.ESTIServerException;
import com.dordavan.esti.util.DBRecord;

/** The JDBC pools of the running web application against the local PostgreSQL. */
public class JDBCComponentTest
{
	private static ESTI_JDBC_PoolManager manager() throws Exception
	{
		return (ESTI_JDBC_PoolManager) service(ESTI_JDBC_PoolManager.class);
	}

	@BeforeClass
	public static void createTable() throws Exception
	{
		Connection conn = manager().getConnection("test");
		Statement st = conn.createStatement();
		// Dropping first lets a table left behind by an interrupted run be recreated.
		st.execute("DROP TABLE IF EXISTS esti_jdbc_test");
		st.execute("CREATE TABLE esti_jdbc_test (id INT, name VARCHAR(20))");
		PreparedStatement ps = conn.prepareStatement("INSERT INTO esti_jdbc_test VALUES (?, ?)");
		// Ids follow the array order from 1, so a_b is 1 and xyz is 5; the ORDER BY id queries and
		// the expected strings depend on this.
		String[] names = { "a_b", "axb", "a%c", "abc", "xyz" };
		for (int i = 0; i < names.length; i++) {
			ps.setInt(1, i + 1);
			ps.setString(2, names[i]);
			ps.executeUpdate();
		}
		conn.close();
	}

	@AfterClass
	public static void dropTable() throws Exception
	{
		Connection conn = manager().getConnection("test");
		conn.createStatement().execute("DROP TABLE esti_jdbc_test");
		conn.close();
	}

	@Test
	public void pooledConnectionsByAlias() throws Exception
	{
		ESTI_JDBC_PoolManager m = manager();
		Connection conn = m.getConnection("test");
		ResultSet rs = conn.createStatement().executeQuery("SELECT current_user");
		assertTrue(rs.next());
		assertEquals("root", rs.getString(1));
		conn.close();
		assertTrue(m.aliasExists("test"));
		assertFalse(m.aliasExists("nope"));
		try {
			m.getConnection("nope");
			fail();
		}
		catch (ESTIServerException e) {
			// endsWith is used because the message may carry a prefix before the alias text.
			assertTrue(e.getMessage(), e.getMessage().endsWith("Unknown JDBC alias nope"));
		}
	}

	private static String names(String pattern) throws Exception
	{
		Connection conn = manager().getConnection("test");
		try {
			DBRecord[] rows = JDBCUtils.getRecordMaps(conn,
				"SELECT name FROM esti_jdbc_test WHERE name LIKE ? ORDER BY id", Arrays.asList(pattern));
			StringBuilder sb = new StringBuilder();
			for (DBRecord r : rows) {
				sb.append(r.getFieldValue("name")).append(' ');
			}
			return sb.toString().trim();
		}
		finally {
			conn.close();
		}
	}

	@Test
	public void recordMapsWithParametersAndWildcards() throws Exception
	{
		assertEquals("xyz", names("xyz"));
		// Left unescaped, _ matches any one character, so a_b also finds axb.
		assertEquals("a_b axb", names("a_b"));
		// fixWildCards escapes the SQL underscore, so only the literal a_b matches.
		assertEquals("a_b", names(JDBCUtils.fixWildCards("a_b")));
		// The * becomes a multi-character wildcard, matching every name that starts with a, in id
		// order.
		assertEquals("a_b axb a%c abc", names(JDBCUtils.fixWildCards("a*")));
		// The ? becomes a single-character wildcard, so a?b matches a_b and axb.
		assertEquals("a_b axb", names(JDBCUtils.fixWildCards("a?b")));
		// Here the % is matched literally while * becomes the wildcard, so only a%c is found.
		assertEquals("a%c", names(JDBCUtils.replaceWildCards("a%*")));
		// Escaping both _ and % turns a_b into a literal pattern.
		assertEquals("a_b", names(JDBCUtils.escapeCharacters("a_b", new char[] { '_', '%' })));
		assertTrue(JDBCUtils.containsWildCards("a%") && JDBCUtils.containsWildCards("a_"));
		// containsWildCards looks only at the SQL wildcards, isWithUserInterfaceWildCards only at
		// * and ?, and isWithWildCards accepts either kind.
		assertFalse(JDBCUtils.containsWildCards("a*?"));
		assertTrue(JDBCUtils.isWithUserInterfaceWildCards("a?") && JDBCUtils.isWithUserInterfaceWildCards("a*"));
		assertFalse(JDBCUtils.isWithUserInterfaceWildCards("a%") || JDBCUtils.isWithUserInterfaceWildCards(null));
		assertTrue(JDBCUtils.isWithWildCards("a%") && JDBCUtils.isWithWildCards("a*"));
		assertFalse(JDBCUtils.isWithWildCards("abc") || JDBCUtils.isWithWildCards(""));
		assertEquals("", JDBCUtils.replaceWildCards(null));
	}

	private static ResultSet all(Connection conn) throws Exception
	{
		return conn.createStatement().executeQuery("SELECT id, name FROM esti_jdbc_test ORDER BY id");
	}

	@Test
	public void resultSetToMapsWholeAndInChunks() throws Exception
	{
		Connection conn = manager().getConnection("test");
		try {
			// getRecordsAsStrings gives every column as text, while getRecordsAsObjects keeps the
			// JDBC type, an Integer for id.
			Map[] strings = new ResultSetToMapArray(all(conn)).getRecordsAsStrings();
			assertEquals(5, strings.length);
			assertEquals("1", strings[0].get("id"));
			Map[] objects = new ResultSetToMapArray(all(conn)).getRecordsAsObjects();
			assertEquals(Integer.valueOf(5), objects[4].get("id"));
			DBRecord[] records = new ResultSetToMapArray(all(conn)).getRecordsAsDBRecords();
			assertEquals("xyz", records[4].getFieldValue("name"));
			// Widening the field list adds a column that setFieldValue can fill and getFieldValue
			// can read by position, here index 2.
			records[4].setFieldList(new String[] { "id", "name", "extra" });
			records[4].setFieldValue("extra", "x");
			assertEquals("x", records[4].getFieldValue(2));

			// The chunked getters continue where the previous call left the result set: 2 rows
			// (ids 1 and 2), then 1 row (id 3), then a request for 5 that gets only the remaining
			// 2 (ids 4 and 5).
			ResultSetToMapArray chunks = new ResultSetToMapArray(all(conn));
			assertEquals("1", chunks.getRecordsAsStrings(2)[0].get("id"));
			assertEquals("3", chunks.getRecordsAsDBRecords(1)[0].getFieldValue("id"));
			Map[] rest = chunks.getRecordsAsObjects(5);
			assertEquals(2, rest.length);
			assertEquals(Integer.valueOf(4), rest[0].get("id"));
		}
		finally {
			conn.close();
		}
	}

	@Test
	public void descriptorsHideThePasswordAndCompareUnsetValues() throws Exception
	{
		SQLPoolDescriptor pool = new SQLPoolDescriptor();
		pool.setTestWhen("return");
		JDBCDescriptor desc = new JDBCDescriptor("a", "org.postgresql.Driver",
			"jdbc:postgresql://127.0.0.1:5432/test", "root", "pw-text", pool);
		// The descriptor's text form must not contain the password it was given.
		assertFalse(desc.toString(), desc.toString().contains("pw-text"));
		// A pool with testWhen set is not identical to a default pool descriptor.
		assertFalse(pool.identical(new SQLPoolDescriptor()));
	}

	@Test
	public void poolStatusAndReload() throws Exception
	{
		String status = post(request(fn("Admin.getStatusValue", PASSWORD,
			"/Components/BLC-JDBCComponent/JDBCComponent.test/JDBCComponent.test.MaxActive")));
		// MaxActive of the test pool as set in the shipped jdbc.xml.
		assertTrue(status, status.contains("<val name=\"Value\">8</val>"));

		ESTI_JDBC_PoolManagerImpl m = (ESTI_JDBC_PoolManagerImpl) manager();
		JDBCPool before = (JDBCPool) m.getElements().getPoolMap().get("test");
		// Inserts a second descriptor before the closing sqldb tag; old keeps the shipped text for
		// restoring.
		String old = rewrite("jdbc.xml", "</sqldb>", "  <JDBCDescriptor alias=\"second\" driverClass=\"org.postgresql.Driver\""
			+ " url=\"jdbc:postgresql://127.0.0.1:5432/test\" username=\"postgres\" password=\"\">"
			+ "<poolDescriptor maxActive=\"2\" maxIdle=\"1\" testWhen=\"return\"/><ping enabled=\"false\" value=\"SELECT 1\"/>"
			+ "</JDBCDescriptor>\n</sqldb>");
		try {
			for (int i = 0; i < 50 && !m.aliasExists("second"); i++) {
				Thread.sleep(100);
			}
			assertTrue(m.aliasExists("second"));
			// Adding an alias leaves the unchanged test pool object in place.
			assertSame(before, m.getElements().getPoolMap().get("test"));
			// Changing a setting of the test pool replaces its pool object, so the loop below
			// waits for a different instance.
			rewrite("jdbc.xml", "maxActive=\"8\"", "maxActive=\"6\"");
			for (int i = 0; i < 50 && m.getElements().getPoolMap().get("test") == before; i++) {
				Thread.sleep(100);
			}
			JDBCPool after = (JDBCPool) m.getElements().getPoolMap().get("test");
			assertNotSame(before, after);
			// getStatus reports the new limit as a string.
			assertEquals("6", after.getStatus("").get("MaxActive"));
			Connection conn = m.getConnection("second");
			ResultSet rs = conn.createStatement().executeQuery("SELECT current_user");
			rs.next();
			assertEquals("postgres", rs.getString(1));
			conn.close();
		}
		finally {
			// Writing the shipped text back triggers another reload, restoring the pools for the
			// tests that follow.
			write("jdbc.xml", old);
		}
	}

	@Test
	public void errorMailThroughTheNotificationService() throws Exception
	{
		ESTIContext ctx = context();
		try {
			// The call runs with the context set as current, as it would inside a component;
			// resetting it to null before cleanup keeps the cleaned-up context from staying
			// current on this thread.
			com.dordavan.esti.BLC.setCurrentContext(ctx);
			manager().sendErrorEMail("pool test failure", new Exception("cause text"));
		}
		finally {
			com.dordavan.esti.BLC.setCurrentContext(null);
			ctx.cleanup();
		}
		// awaitMail polls GreenMail for up to ten seconds, since the mail may arrive after
		// sendErrorEMail returns.
		MimeMessage m = awaitMail("JDBC Error", "pool test failure");
		assertEquals("dba@localhost", m.getRecipients(Message.RecipientType.TO)[0].toString());
		String body = (String) m.getContent();
		assertTrue(body, body.contains("pool test failure") && body.contains("cause text"));
	}
}
