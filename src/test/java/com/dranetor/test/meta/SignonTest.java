package com.dranetor.test.meta;

import static org.junit.Assert.assertEquals;

import com.dranetor.test.rap.SeleniumRAP;

import org.junit.Test;

/**
 * A test written on RAP: constructing it sets everything up and opens the browser on a free hub.
 */
public class SignonTest extends SeleniumRAP {

	@Test
	public void signs_on() throws Exception {
		HomePage home = new HomePage(this);
		home.navigatetoSignonpage();
		home.signonpage.login();
		assertEquals("Welcome", sel.driver.getTitle());
	}
}
