/*
 * Holds test configuration as a tree of insertion-ordered maps. merge_config parses a file and
 * merges it into root, expanding ${name} references in string values against what root already
 * holds, so files must be merged in the order their references need. Getters resolve plain or
 * dotted keys in root.
 */
package com.dranetor.test.rap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Config {

	public JSONParser parser;
	public LinkedHashMap<String, Object> root = null;
	private ContainerFactory ocf = null;
	public static final Logger log = Logger.getLogger(Config.class);

	private static Config instance = null;

	protected Config() {
	}

	public static Config getInstance() {
		if (instance == null) {
			instance = new Config();
			instance.init();
		}
		return instance;
	}

	/**
	 * Makes parsed JSON objects LinkedHashMap so keys keep file order; merge_json and the getter
	 * casts rely on this type.
	 */
	public void preserve_insertion_order() {
		ocf = new ContainerFactory() {
			public Map createObjectContainer() {
				return new LinkedHashMap<String, Object>();
			}

			public List creatArrayContainer() {
				return new LinkedList<Object>();
			}
		};
	}

	public void init() {
		preserve_insertion_order();
		parser = new JSONParser();
		try {
			root = (LinkedHashMap<String, Object>) parser.parse("{}", ocf);
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	public String interpolate(String str) {
		// Reluctant match stops at the first closing brace, so "${a}${b}" holds two references.
		String regex = "(\\$\\{.+?\\})";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(str);
		StringBuffer sb = new StringBuffer(str.length());
		while (matcher.find()) {
			String var = matcher.group(1);
			String name = var.substring(2, var.length() - 1);
			String value = gets(name);
			if (value == null) {				
				value = "???";
				String msg = "\n Undefined cfg variable : " + name + "\n"
						+ " at line: " + str;
				log.error(msg);
				throw new AssertionError(msg);
			}
			// Quoting keeps $ and backslash in values literal rather than group references.
			value = Matcher.quoteReplacement(value);
			matcher.appendReplacement(sb, value);
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Wraps the text from files.slurp_skip, given a pattern for # comment lines, in braces, so a
	 * file lists top-level entries without outer braces. Parse errors are logged and rethrown as
	 * AssertionError.
	 */
	public LinkedHashMap parse_config(String path) throws Exception {
		String str = null;
		LinkedHashMap json = null;
		try {
			str = "{ "
					+ files.slurp_skip(this.getClass(), path, "^\\s*#.+", null)
					+ " }";
			json = (LinkedHashMap) parser.parse(str, ocf);
			return json;
		} catch (ParseException e) {
			String msg = "*Json parsing error : " + path + "\n" + e.toString();
			log.error(msg);
			log.debug(str);
			throw new AssertionError(msg);
		}
	}

	/**
	 * Merges j2 into j1 in place and returns j1. Strings are interpolated against root at merge
	 * time, so they see only keys merged before, including earlier ones from the same file; a map
	 * put under a new key goes in as is, without interpolation. Example: {a:{x:1}} merged with
	 * {a:{y:2}} gives {a:{x:1,y:2}}.
	 */
	public LinkedHashMap merge_json(LinkedHashMap j1, LinkedHashMap j2) {
		Map.Entry entry;
		Object key;
		Object val;
		for (Iterator it = j2.entrySet().iterator(); it.hasNext();) {
			entry = (Map.Entry) it.next();
			key = entry.getKey();
			// Only an existing map whose new value is a map is merged recursively; any other value
			// replaces the old one.
			if ((j1.get(key) instanceof LinkedHashMap)
					&& (entry.getValue() instanceof LinkedHashMap)) {
				LinkedHashMap merged = merge_json(
						(LinkedHashMap) j1.get(key),
						(LinkedHashMap) entry.getValue());
				j1.put(key, merged);
			} else {
				val = entry.getValue();
				if (val instanceof String) {
					val = interpolate((String) val);
				}
				j1.put(entry.getKey(), val);
			}
		}
		return j1;
	}

	public void merge_config(String path) throws Exception {
		LinkedHashMap config = parse_config(path);
		merge_json(root, config);
	}

	/**
	 * Walks one key per level; returns null when a key is missing or keys remain but the value is
	 * not a map. Example: [db,port] on {db:{port:5}} gives 5, [db,port,x] gives null.
	 */
	private Object _by_key(String[] keys, LinkedHashMap val) {
		Object rv = null;
		if (val.containsKey(keys[0])) {
			rv = val.get(keys[0]);
		} else {
			return null;
		}
		if ((rv instanceof LinkedHashMap) && (keys.length > 1)) {
			return _by_key(Arrays.copyOfRange(keys, 1, keys.length),
					(LinkedHashMap) rv);
		} else {
			return (keys.length > 1) ? null : rv;
		}
	}

	public Object by_key(String key) {
		// get by "key.subkey.subsubKey";
		String[] keys = key.split("\\.");
		return _by_key(keys, root);
	}

	private Object find(String key) {
		return (key.contains(".")) ? by_key(key) : get(key);
	}

	public Object get(String key) {
		return root.get(key);
	}

	/**
	 * Throws NullPointerException for a missing key, because getl returns null then.
	 */
	public Integer geti(String key) {
		return getl(key).intValue();
	}

	public boolean exists(String key) {
		return root.containsKey(key);
	}

	public LinkedList get_lst(String key) {
		// get by "key.subkey.subsubKey";
		Object obj = find(key);
		if (obj == null) {
			return null;
		} else {
			return (LinkedList) obj;
		}
	}

	public LinkedHashMap geth(String key) {
		// get by "key.subkey.subsubKey";
		Object obj = find(key);
		if (obj == null) {
			return null;
		} else {
			return (LinkedHashMap) obj;
		}
	}

	/**
	 * json-simple parses integers as Long, so this cast holds for them; other types throw
	 * ClassCastException.
	 */
	public Long getl(String key) {
		// get by "key.subkey.subsubKey";
		Object obj = find(key);
		if (obj == null) {
			return null;
		} else {
			return (Long) obj;
		}
	}

	public String gets(String key) {
		// get by "key.subkey.subsubKey";
		Object obj = find(key);
		return (obj instanceof String) ? (String) obj : (obj == null) ? null
				: obj.toString(); // cast or to str if not null
	}

	public ArrayList by_keys(String... keys) {
		// get a series of keys
		ArrayList<String> lst = new ArrayList<String>();
		for (String key : keys) {
			lst.add(this.gets(key));
		}
		return lst;
	}

	public String dir(String key) {
		return this.gets(key + "_dir");
	}
	
	public String dump() {
		return "\n"+utils.dump(this.root);
	}

	public static void main(String[] args) throws Exception {
		Config c = new Config();
		c.init();

		c.merge_config("/data/cfg1.json");
		utils.say("Before :" + c.root.toString());
		c.merge_config("/data/cfg2.json");
		utils.say("Merged :" + c.root.toString());
	}

}
