/*
 * Runs as a RAP subclass and uses the inherited cfg, props, db and logging. It checks config
 * merging and lookup, option parsing, saved files, session properties and logging. Tests that
 * change global state restore it in finally blocks, so later tests see the original settings. That
 * state includes system properties, System.out, the log4j setup and cfg.root.
 */
package com.dranetor.test.rap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.junit.runner.JUnitCore;

public class RAPTest extends RAP {

	@Test
	public void merges_the_shipped_configs_in_order() {
		assertEquals("/cfg/env/local.cfg", cfg.gets("env_cfg"));
		// Key order in cfg.root shows the merge order, so root must keep insertion order.
		List<String> keys = new ArrayList<String>(cfg.root.keySet());
		assertTrue(keys.indexOf("env_cfg") < keys.indexOf("hubs"));
		assertTrue(keys.indexOf("hubs") < keys.indexOf("app_id"));
		assertEquals("127.0.0.1", cfg.gets("hubs.hub1.ip"));
	}

	@Test
	public void config_lookup_errors() {
		assertThrows(AssertionError.class, () -> cfg.interpolate("x ${no_such_key} y"));
		// A path going below app_id gives null, unlike an unknown ${...} key in interpolate, which
		// throws.
		assertNull(cfg.by_key("app_id.deeper"));
	}

	@Test
	public void no_env_stops_construction() {
		// env is put back to local afterwards because the other tests expect the local config.
		System.clearProperty("env");
		try {
			assertThrows(AssertionError.class, RAP::new);
		} finally {
			System.setProperty("env", "local");
		}
	}

	/**
	 * Run through JUnitCore so RAP's per-test teardown really runs. ran keeps the instance so its
	 * db connection can be checked afterwards.
	 */
	public static class OneTest extends RAP {
		static RAP ran;

		@Test
		public void runs() {
			ran = this;
		}
	}

	@Test
	public void connections_close_after_each_test() throws SQLException {
		assertTrue(JUnitCore.runClasses(OneTest.class).wasSuccessful());
		assertTrue(OneTest.ran.db[0].conn.isClosed());
	}

	@Test
	public void help_lists_the_options() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			print_help();
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString(), buf.toString().contains("-h : prints this help and exits"));
	}

	@Test
	public void parses_options() {
		ArgParser p = new ArgParser();
		// bare has no dash and is dropped. -v and -a are followed by another option, so they get
		// null values. -env and --b take the next token. That gives four keys.
		p.parse_args(new String[] {"bare", "-env", "qa", "-v", "-a", "--b", "x"});
		assertEquals("qa", p.get("-env"));
		assertTrue(p.args.containsKey("-v"));
		assertNull(p.get("-v"));
		assertNull(p.get("-a"));
		assertEquals("x", p.get("--b"));
		assertEquals(4, p.args.size());
	}

	@Test
	public void saves_under_inbound_dir() throws IOException {
		// save hands the callback a name under root_dir/target/inbound and returns it. The name is
		// built from local, rap, the part and a millisecond timestamp, and ends in .txt.
		String name = save(file -> {
			try (FileWriter w = new FileWriter(file)) {
				w.write("saved");
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}, "part");
		String dir = cfg.gets("root_dir") + "/target/inbound/local_rap_part_";
		String year = new SimpleDateFormat("yyyy").format(new Date());
		assertTrue(name, name.matches(Pattern.quote(dir + year) + "-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_\\d{3}\\.txt"));
		assertEquals("saved", files.slurp(name));
	}

	@Test
	public void props_outlive_the_class() {
		String value = Long.toString(System.nanoTime());
		props.setProperty("rap.test", value);
		// after then before stands for one class ending and the next starting; the value is
		// expected to survive.
		RAP.after();
		RAP.before();
		assertEquals(value, props.getProperty("rap.test"));
	}

	@Test
	public void setup_log_reads_log4j_cfg_and_debug() {
		cfg.root.put("log4j_cfg", "/cfg/log4j_test.properties");
		System.setProperty("debug", "yes");
		try {
			setup_log();
			assertEquals(Level.ERROR, Logger.getLogger("rap.log_test").getLevel());
			assertEquals(Level.DEBUG, LogManager.getRootLogger().getLevel());
		} finally {
			cfg.root.remove("log4j_cfg");
			System.clearProperty("debug");
			// The shipped log4j setup is reloaded so this test's levels do not leak into later
			// tests.
			LogManager.resetConfiguration();
			PropertyConfigurator.configure(RAP.class.getResourceAsStream("/cfg/rap/log4j.properties"));
		}
	}

	@Test
	public void dump_props_logs_each_property() {
		props.setProperty("rap.dump1", "one");
		props.setProperty("rap.dump2", "two");
		StringWriter out = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), out);
		Logger root = LogManager.getRootLogger();
		Level level = root.getLevel();
		root.addAppender(appender);
		// A message-only appender at DEBUG lets each dumped line be matched as "key : value".
		root.setLevel(Level.DEBUG);
		try {
			dump_props();
		} finally {
			root.removeAppender(appender);
			root.setLevel(level);
			props.remove("rap.dump1");
			props.remove("rap.dump2");
		}
		assertTrue(out.toString(), out.toString().contains("rap.dump1 : one\n"));
		assertTrue(out.toString(), out.toString().contains("rap.dump2 : two\n"));
	}
}
