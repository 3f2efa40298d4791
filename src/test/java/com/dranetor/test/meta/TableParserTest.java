/*
 * Checks TableParser against the static page pages/tables.html in an HtmlUnit browser. The
 * Selenium and parser are static, so one browser is opened before all tests, quit after them, and
 * shared by both tests.
 */
package com.dranetor.test.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dranetor.test.rap.Selenium;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;

public class TableParserTest {

	static Selenium sel = new Selenium();
	static TableParser parser = new TableParser(sel);

	@BeforeClass
	public static void open() {
		sel.set_browser("htmlunit");
		sel.driver.get(TableParserTest.class.getResource("/pages/tables.html").toString());
	}

	@AfterClass
	public static void quit() {
		sel.quit();
	}

	@Test
	public void tables() {
		ArrayList<HashMap<String, String>> rows = parser.extract_table("people");
		assertEquals(2, rows.size());
		assertEquals("ann", rows.get(0).get("name"));
		assertEquals("42", rows.get(1).get("age"));
		// table_as_list is expected to map ann and bob to their ages, one entry per row.
		HashMap<String, String> ages = parser.table_as_list("people");
		assertEquals("31", ages.get("ann"));
		assertEquals("42", ages.get("bob"));
		// For "headless", extract_table must give null rather than an empty list.
		assertNull(parser.extract_table("headless"));
	}

	@Test
	public void lists() {
		HashMap<String, String> list = parser.extract_list("list");
		assertEquals("red", list.get("color"));
		assertEquals("L", list.get("size"));
		HashMap<String, String> desc = parser.extract_desc_list(sel.driver.findElement(By.id("desc")));
		assertEquals("{owner=ann}", desc.toString());
	}
}
