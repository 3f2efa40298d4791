package com.dranetor.test.rap;

import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Small static helpers used across the rap classes.
 */
public class utils {

	private static final Random random = new Random();

	public static void say(String str) {
		System.out.println(str);
	}

	/**
	 * One "key : value" line per entry.
	 */
	public static String dump(Map<?, ?> map) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			sb.append(entry.getKey()).append(" : ").append(entry.getValue()).append("\n");
		}
		return sb.toString();
	}

	/**
	 * A null element is joined as "null".
	 */
	public static String join(String sep, List<String> lst) {
		return String.join(sep, lst);
	}

	/**
	 * Every OS but Windows counts as unix.
	 */
	public static boolean is_unix() {
		return !System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	public static String rand_numstr(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}
}
