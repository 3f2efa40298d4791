/*
 * Each test gets a fresh HtmlUnit browser opened on helpers.html and quit afterwards, so no state
 * carries between tests. Covered: waiting and lookup, drop-downs, scripts, the certificate path
 * and close.
 */
package com.dranetor.test.rap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.support.ui.Select;

/**
 * The helpers on a local HtmlUnit browser over src/test/resources/pages.
 */
public class SeleniumTest {

	Selenium sel = new Selenium();

	static String page(String name) {
		return SeleniumTest.class.getResource("/pages/" + name).toString();
	}

	@Before
	public void open() {
		sel.set_browser("htmlunit");
		sel.start_page(page("helpers.html"));
	}

	@After
	public void quit() {
		sel.quit();
	}

	@Test
	public void waits_and_looks_up() {
		assertNotNull(sel.wait4id("color"));
		// With a timeout of 1, a missing element gives null rather than an exception.
		assertNull(sel.wait4element(By.id("missing"), 1));
		assertTrue(sel.is_present(By.id("out")));
		assertFalse(sel.is_present(By.id("missing")));
		assertTrue(sel.verify_text("Hello from the table"));
		assertFalse(sel.verify_text("Goodbye"));
		// A timer adds the hr half a second later, so wait4elements has to wait rather than find
		// it at once.
		sel.execute_js("setTimeout(function() { document.body.appendChild(document.createElement('hr')); }, 500);");
		assertEquals(1, sel.wait4elements(By.tagName("hr"), 10).size());
	}

	@Test
	public void drop_down_selects_the_matching_option() {
		// Gre is only part of an option text, and Green is picked. Blue matches no option, so it
		// returns false.
		assertTrue(sel.drop_down_byid("color", "Gre"));
		assertEquals("Green", new Select(sel.driver.findElement(By.id("color"))).getFirstSelectedOption().getText());
		assertFalse(sel.drop_down_byid("color", "Blue"));
	}

	@Test
	public void scripts_change_the_page() {
		sel.execute_js("document.getElementById('out').textContent = arguments[0];", "by js");
		assertEquals("by js", sel.driver.findElement(By.id("out")).getText());
		// The element is hidden, so a plain WebElement click would be refused.
		sel.click_hidden_element(sel.driver.findElement(By.id("hidden")));
		assertEquals("clicked", sel.driver.findElement(By.id("out")).getText());
	}

	@Test
	public void certificate_get_follows_the_override_link() {
		// The certificate page is expected to lead on to helpers.html, whose title is Helpers.
		sel.certificate_get(page("certificate.html"));
		assertEquals("Helpers", sel.driver.getTitle());
	}

	@Test
	public void close_ends_the_browser() {
		sel.close();
		assertThrows(Exception.class, () -> sel.driver.getTitle());
	}
}
