package com.dranetor.test.rap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import org.json.simple.JSONValue;
import org.junit.Test;

/**
 * try_hub needs the grid that stubs/start runs.
 */
public class HubManagementTest {

	HubManagement hubs = new HubManagement((HashMap) JSONValue.parse(
			"{\"hub1\": {\"ip\": \"127.0.0.1\", \"port\": 4444}, \"hub2\": {\"ip\": \"127.0.0.2\", \"port\": 4445}}"));

	@Test
	public void loop_order() {
		// A known key goes first and the other hubs follow. An address that is no key stands
		// alone. An unknown name gives both hubs, in no checked order.
		hubs.set_loop_order("hub2");
		assertEquals(Arrays.asList("hub2", "hub1"), hubs.loop_order);
		hubs.loop_order.clear();
		hubs.set_loop_order("127.0.0.9");
		assertEquals(Arrays.asList("127.0.0.9"), hubs.loop_order);
		hubs.loop_order.clear();
		hubs.set_loop_order("no_such_hub");
		assertEquals(2, hubs.loop_order.size());
		assertTrue(hubs.loop_order.containsAll(Arrays.asList("hub1", "hub2")));
	}

	@Test
	public void url2key() {
		assertEquals("hub1", hubs.url2key("127.0.0.1:4444"));
		assertEquals(null, hubs.url2key("127.0.0.9"));
	}

	@Test
	public void try_hub() throws IOException {
		assertTrue(hubs.try_hub("127.0.0.1", 4444));
		assertEquals("http://127.0.0.1:4444/wd/hub", hubs.hub);
		assertFalse(hubs.try_hub("127.0.0.1", 1));
		assertEquals("http://127.0.0.1:4444/wd/hub", hubs.auto_select_hub("hub1", 1, 2));
	}
}
