/*
 * Entry page object that owns the SignonPage and goes from the configured application_url to the
 * sign-on link.
 */
package com.dranetor.test.meta;

import com.dranetor.test.rap.SeleniumRAP;

import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

public class HomePage {
	SeleniumRAP app;
	public static final Logger log = Logger.getLogger(HomePage.class);
	public SignonPage signonpage;

	public HomePage(SeleniumRAP app) {
		super();
		this.app = app;
		// Must follow the assignment of app, because the SignonPage constructor reads
		// page.app.sel.
		init();
	}
	
	public void init() {
		log.debug("In Home Page Init");
		signonpage = new SignonPage(this);
	}

	public void navigatetoSignonpage() throws Exception {	
	
		app.sel.driver.get(app.cfg.gets("application_url"));		
		app.sel.driver.manage().window().maximize();
		log.debug("Maximized window");
		Thread.sleep(5000);
		log.debug("Waited for 5 secs");
		// The link is located by its visible text, taken from HomePageObject.
		WebElement signon = app.sel.wait4element(By
				.linkText(HomePageObject.signon.getObject()));
		signon.click();
		Thread.sleep(2000);

	}




}
