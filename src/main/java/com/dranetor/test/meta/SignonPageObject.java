/*
 * Maps each sign-on form element to the name attribute used to locate it.
 */
package com.dranetor.test.meta;

public enum SignonPageObject {
	username("userName"), password("password"), login("login");

	String signonpageobject;

	SignonPageObject(String objectname) {
		this.signonpageobject = objectname;
	}

	public String getObject() {
		return signonpageobject;
	}
}
