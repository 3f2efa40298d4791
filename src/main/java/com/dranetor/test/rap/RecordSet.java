/*
 * Runs SQL through one JDBC connection for test code: select calls keep their ResultSet in rs,
 * while insert, update and delete calls keep their statement in stm so inserted_id can read the
 * generated keys afterwards. Positional arguments are bound by set_args according to each value's
 * Java type. Each new select closes the last result, and each new write closes the last statement
 * in stm, so at most one of each is open at a time.
 */
package com.dranetor.test.rap;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Wraps one connection. rs holds the result of the latest select and is replaced on every select
 * call, which closes the previous one and its statement; next() and single() read that field.
 */
public class RecordSet {
	
	public Connection conn=null;
	/**
	 * Holds the statement of the latest insert, update or delete; it is typed Object and cast back
	 * to Statement wherever it is used.
	 */
	public Object stm=null;
	public ResultSet rs=null;
	
	public static final Logger log = Logger.getLogger(RecordSet.class);
	
	public RecordSet(Connection c) {
		this.conn = c;
	}
	
	/**
	 * Binds args to placeholders 1, 2, 3 in order by runtime type; a value of a type not tested
	 * here, such as Double, sets nothing at its position, though the index still advances. A null
	 * goes through setNull with Types.NULL.
	 */
	public void set_args(PreparedStatement stm,Object ... args) throws SQLException {
		
		int i=1;
		for(Object a:args) {
			if (a instanceof String)
				stm.setString(i, (String)a);
			if (a instanceof Integer)
				stm.setInt(i, (Integer)a);
			if (a instanceof Date)
				stm.setDate(i, (Date)a);
			if (a instanceof Time)
				stm.setTime(i, (Time)a);
			if (a instanceof Float)
				stm.setFloat(i, (float)a);
			if (a instanceof Long)
				stm.setLong(i, (long)a);
			if (a instanceof Boolean)
				stm.setBoolean(i, (boolean)a);
			if (a == null)
				stm.setNull(i,java.sql.Types.NULL);
			i++;
		}
	}
	
	public ResultSet select_query(String query) throws SQLException {
		
		if (rs != null)
			rs.close();
		// closeOnCompletion makes this statement close itself once the returned result set is
		// closed.
		Statement stm=conn.createStatement();
		stm.closeOnCompletion();
		rs=stm.executeQuery(query);
		return rs;
	}
	
	public ResultSet select_query(String query,Object ... args) throws SQLException {
		
		log.debug(query);
		if (rs != null)
			rs.close();
		PreparedStatement stm=conn.prepareStatement(query);
		stm.closeOnCompletion();
		set_args(stm,args);
		rs=stm.executeQuery();
		return rs;
	}
	
	/**
	 * Reads the first column of the first generated key from the statement in stm, so it must
	 * follow an insert, update or delete on this object.
	 */
	public long inserted_id() throws SQLException {
		
		ResultSet keys=((Statement) stm).getGeneratedKeys();
		keys.next();
		long id = keys.getLong(1);
		keys.close();
		return id;
	}
	
	public int insrt_query(String query) throws SQLException {
		
		// The previous statement is closed here rather than right after its update, because
		// inserted_id still needs it until the next write.
		if (this.stm != null)
			((Statement) this.stm).close();
		Statement stm=conn.createStatement();
		this.stm=stm;
		return stm.executeUpdate(query,Statement.RETURN_GENERATED_KEYS);
	}
	
	public int insert_query(String query,Object ... args) throws SQLException {
		
		if (this.stm != null)
			((Statement) this.stm).close();
		PreparedStatement stm=conn.prepareStatement(query,Statement.RETURN_GENERATED_KEYS);
		this.stm=stm;
		set_args(stm,args);
		return stm.executeUpdate();
	}
	
	/**
	 * With no arguments this resolves to the varargs insert_query with an empty array, so the
	 * query runs as a prepared statement with no parameters; the one-argument delete_query and
	 * insert resolve the same way.
	 */
	public int update_query(String query) throws SQLException {
		
		return insert_query(query);
	
	}
	
	public int update_query(String query,Object ... args) throws SQLException {
	
		return insert_query(query,args);
	
	}
	
	public void delete_query(String query) throws SQLException {
	
		insert_query(query);
	
	}
	
	public void delete_query(String query,Object... args) throws SQLException {
	
		insert_query(query,args);
	
	}
	
	/**
	 * Advances the result of the latest select; rs is null until a select has run.
	 */
	public boolean next() throws SQLException {
	
		return rs.next();
	}
	
	/**
	 * Resolves to the non-varargs select_query, because Java prefers an exact match over varargs,
	 * so this path runs a plain Statement and logs nothing.
	 */
	public ResultSet select(String query) throws SQLException {
		
		return select_query(query);
	}

	public ResultSet select(String query,Object... args) throws SQLException {
		
		return select_query(query,args);
	}
	
	public int insert(String query) throws SQLException {
			
		return insert_query(query);
	}
	
	public int insert(String query,Object... args) throws SQLException {
		
		return insert_query(query,args);
	}
		
	public int update(String query) throws SQLException {
			
			return update_query(query);
	}
		
	public int update(String query,Object... args) throws SQLException {
			
			return update_query(query,args);
	}
	
	@Override
	protected void finalize() throws SQLException {
		
		close();
	}
	
	/**
	 * Returns the first column of the first row as a string, or null when the query finds no row;
	 * in main, null means the generated number matches no entry.
	 */
	public String single(String query,Object ... args) throws SQLException {
		
		select(query,args);
		boolean next=rs.next();
		String data=null;
		if (next)
			data=rs.getString(1);
		return data;
	}
		
	/**
	 * Closes the statement in the stm field before the result set, which closes its statement.
	 */
	public void close() throws SQLException {
		
		if (stm != null)
			((Statement) stm).close();
		if (this.rs != null)
			this.rs.close();
		return;
	}
	
	public static void main(String ... args) throws Exception {
		
		BasicConfigurator.configure();
		DB db=new DB();
		db.connect("com.ibm.db2.jcc.DB2Driver", "jdbc:db2://db.example:61020/cbsb1",
					"<username>","<password>");
		RecordSet rs=new RecordSet(db.conn);
		String name="";
		// Draws numbers made of SS plus nine digits until one is not yet present in the table.
		while(true) {
			name="SS"+utils.rand_numstr(9);
			String val=rs.single("select entry_nbr from es_hdr where entry_nbr = ?",name);
			if (val == null) break;
		}
		db.close();
	}
}
