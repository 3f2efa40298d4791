/*
 * Wraps each test method of a SeleniumRAP test: when the test throws, a PNG of the browser is
 * written under target/surefire-reports, the window is closed and the failure is rethrown. In
 * every case the driver is quit afterwards. The target is cast to SeleniumRAP, so the rule only
 * fits such tests.
 */
package com.dranetor.test.rap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.rules.MethodRule;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;

public class ScreenShotRule implements MethodRule {

	@Override
	public Statement apply(final Statement statement, final FrameworkMethod method,
										final Object target) 
	{
		return new Statement() {

			@Override
			public void evaluate() throws Throwable {
				try {
					statement.evaluate();
				} catch (Throwable t) {
					// The capture has to come before closing the window, which would leave nothing
					// to capture.
					take_screenshot(method.getName(),(SeleniumRAP) target);
					((SeleniumRAP)target).sel.close();
					throw t;
				} finally {
					((SeleniumRAP)target).sel.quit();
				}
			}
			
			public void take_screenshot(String fileName,SeleniumRAP rap) {
				
				try {
					String dir="target/surefire-reports/";
					Date date=new Date();
					SimpleDateFormat tstamp=new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
					// The file name is ss-, the test method name, an underscore, the timestamp to
					// the second, then .png.
					String fname="ss-"+fileName+"_"+tstamp.format(date)+".png";
					
					new File(dir).mkdirs();
					// The screenshot is taken before the file is opened, and the file is closed even when
					// the write fails.
					Files.write(Paths.get(dir+fname), ((TakesScreenshot)rap.sel.driver).getScreenshotAs(OutputType.BYTES));
				
				} catch (Exception e) {
	                  // Errors here are only logged, so the test's own failure is still the one
	                  // rethrown.
	                  SeleniumRAP.log.debug(e.getMessage());
	                  SeleniumRAP.log.debug(e.getStackTrace());
	            }
				
			}
		};
	}
}
