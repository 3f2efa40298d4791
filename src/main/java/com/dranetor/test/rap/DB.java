/*
 * Thin JDBC wrapper: connect loads the driver class by name and opens one Connection kept in conn,
 * which new_rs hands to RecordSet and close closes, so connect must come first.
 */
package com.dranetor.test.rap;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DB {
	public Connection		conn;
	public String			url;
	public String			driver;
		
	public DB() {}
	
	public void connect(String driver, String url, String username, String password) throws Exception {
		this.driver = driver;
		this.url=url;
		// Class.forName registers drivers that do not register themselves before DriverManager
		// looks them up.
		Class.forName(driver);
		conn = DriverManager.getConnection(this.url, username, password);
	}
	
	public void connect(String driver, Properties prop) throws Exception {
		this.driver = driver;
		this.url=prop.getProperty("url");
		Class.forName(driver);
		conn = DriverManager.getConnection(this.url, prop);
	}
	
	public void connect(String driver, String url) throws Exception {
		this.connect(driver,url,"","");
	}
	
	public void close() throws SQLException {
		conn.close();
	}
	
	public RecordSet new_rs() {
		return new RecordSet(conn);
	}
	
	/**
	 * Example run against a local SQLite file, printing the name column of each emp row.
	 */
	public static void main(String args[]) throws Exception {
		DB db = new DB();
		db.connect("org.sqlite.JDBC", "jdbc:sqlite:c/abcd/sqlite/testdb", "", "");
		RecordSet rs = db.new_rs();
		rs.select("SELECT * from emp");
		while(rs.next()) {
			utils.say(rs.rs.getString("name"));
		}
	}
}
