/*
 * Maps each home-page element to the link text used to locate it.
 */
package com.dranetor.test.meta;

public enum HomePageObject {
	signon("SIGN-ON");
	
	String HomePageobject;
	
	HomePageObject(String objectname) {
		this.HomePageobject = objectname;
	}
	
	public String getObject(){
		return HomePageobject;
	}
}
