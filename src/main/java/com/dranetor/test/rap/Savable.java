/*
 * Declares one method, write, that takes a string and returns nothing.
 */
package com.dranetor.test.rap;

public interface Savable {
	
	void write(String s);
}
