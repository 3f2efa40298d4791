package com.dranetor.test.rap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads whole text files and class-path resources.
 */
public class files {

	public static String slurp(String file) throws IOException {
		return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
	}

	/**
	 * Lines that fully match the skip regex are dropped, or stand as replace when it is not null.
	 */
	public static String slurp_skip(Class<?> cls, String resource, String skip, String replace) throws IOException {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(cls.getResourceAsStream(resource), StandardCharsets.UTF_8))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				if (line.matches(skip)) {
					if (replace == null)
						continue;
					line = replace;
				}
				sb.append(line).append("\n");
			}
		}
		return sb.toString();
	}
}
