/*
 * Runs a create, insert, select, update and delete cycle through db[0] on an emp table it
 * recreates. It checks that each new query closes the previous statement or result set, and that
 * close releases the last one.
 */
package com.dranetor.test.rap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

public class RecordSetTest extends RAP {

	@Test
	public void round_trip_through_the_configured_db() throws SQLException {
		RecordSet rs = db[0].new_rs();
		rs.update("DROP TABLE IF EXISTS emp");
		rs.update("CREATE TABLE emp (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
		rs.insert("INSERT INTO emp (name) VALUES (?)", "ann");
		long id = rs.inserted_id();
		// The insert's statement is kept so the test can see that the later update closes it.
		Statement insert = (Statement) rs.stm;
		ResultSet first = rs.select("SELECT id, name FROM emp");
		assertTrue(rs.next());
		assertEquals(id, rs.rs.getLong("id"));
		assertEquals("ann", rs.single("SELECT name FROM emp WHERE id = ?", id));
		assertTrue(first.isClosed());
		assertEquals(1, rs.update("UPDATE emp SET name = ? WHERE id = ?", "bob", id));
		assertTrue(insert.isClosed());
		assertEquals("bob", rs.single("SELECT name FROM emp WHERE id = ?", id));
		rs.delete_query("DELETE FROM emp WHERE id = ?", id);
		assertNull(rs.single("SELECT name FROM emp WHERE id = ?", id));
		Statement last = rs.rs.getStatement();
		rs.close();
		assertTrue(last.isClosed());
	}
}
