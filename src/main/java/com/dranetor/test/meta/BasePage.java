/*
 * Base for page objects: the constructor takes the driver, logger and Selenium wrapper from the
 * given HomePage and sets wait times on that shared wrapper.
 */
package com.dranetor.test.meta;

import com.dranetor.test.rap.Selenium;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebDriver;

public class BasePage {

	protected Selenium sel;
	protected HomePage page;
	protected WebDriver driver;
	protected Logger log;

	public BasePage(HomePage page) {
		super();
		System.out.println("In Base Page Init");
		this.page = page;
		this.driver = page.app.sel.driver;
		this.log = HomePage.log;
		sel = page.app.sel;
		sel.elem_wait_time = 60;
		// Implicit waits apply to every later element lookup through this driver.
		sel.driver.manage().timeouts()
				.implicitlyWait(120, TimeUnit.SECONDS);

	}
	
	

}
