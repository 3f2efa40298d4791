/*
 * Sign-on page object that loads application_url, fills the username and password fields from
 * config and clicks the login control.
 */
package com.dranetor.test.meta;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

public class SignonPage extends BasePage {
	
	public SignonPage(HomePage page) {
		super(page);				
	}

	public void login() {
		sel.driver
				.get(page.app.cfg.gets("application_url"));
		// All three elements are located by name attribute before any of them is typed into.
		WebElement username = sel.wait4element(By
				.name(SignonPageObject.username.getObject()));
		WebElement password = sel.wait4element(By
				.name(SignonPageObject.password.getObject()));
		WebElement login = sel.wait4element(By
				.name(SignonPageObject.login.getObject()));
		
		log.debug("Enter Username");
		// Clearing first keeps prefilled text from joining the typed value.
		username.clear();		
		username.sendKeys(page.app.cfg
				.gets("username"));
		
		log.debug("Enter Password");
		password.clear();		
		password.sendKeys(page.app.cfg
				.gets("password"));
		
		log.debug("Login to App");
		login.click();
		
	}

}
