/*
 * Wraps a failing statement in the inherited screenshot rule. The original exception must pass
 * through, and one timestamped PNG named after the test method must appear under
 * target/surefire-reports. The browser session must also be ended.
 */
package com.dranetor.test.rap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.openqa.selenium.remote.RemoteWebDriver;

public class ScreenShotRuleTest extends SeleniumRAP {

	@Test
	public void failure_leaves_a_screenshot() throws Exception {
		// Rounded down to whole seconds because file modification times may have only second
		// precision. A shot written in the same second is still counted.
		long start = System.currentTimeMillis() / 1000 * 1000;
		Statement failing = new Statement() {
			public void evaluate() {
				throw new IllegalStateException("failed");
			}
		};
		FrameworkMethod method = new FrameworkMethod(getClass().getMethod("failure_leaves_a_screenshot"));
		Statement rule = screenshot.apply(failing, method, this);
		assertEquals("failed", assertThrows(IllegalStateException.class, rule::evaluate).getMessage());
		String year = new SimpleDateFormat("yyyy").format(new Date());
		File[] shots = new File("target/surefire-reports").listFiles((dir, name) -> name.matches(
				"ss-failure_leaves_a_screenshot_" + year + "-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.png")
				&& new File(dir, name).lastModified() >= start);
		assertEquals(1, shots.length);
		assertNull(((RemoteWebDriver) sel.driver).getSessionId());
	}
}
