/*
 * Extends Properties so a session's key/value pairs are read from a file when it is built and
 * written back by save. Any load or save IOException is logged and rethrown as an AssertionError,
 * which fails the calling test.
 */
package com.dranetor.test.rap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Session properties, kept in a file between test classes.
 */
public class Props extends Properties {

	public static final Logger log = Logger.getLogger(Props.class);
	public String file;

	/**
	 * Loads the file when it exists; otherwise starts empty.
	 */
	public Props(String file) {
		this.file = file;
		// A missing file is not an error: the properties start empty and the first save writes the
		// file.
		if (new File(file).exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				load(in);
			} catch (IOException e) {
				log_assert("Can't load session properties : " + file + " " + e.getMessage());
			}
		}
	}

	public void save() {
		try (FileOutputStream out = new FileOutputStream(file)) {
			store(out, null);
		} catch (IOException e) {
			log_assert("Can't save session properties : " + file + " " + e.getMessage());
		}
	}

	public void log_assert(String msg) {
		log.error(msg);
		throw new AssertionError(msg);
	}
}
