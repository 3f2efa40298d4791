/*
 * Points MQ at local port 1, where no queue manager is expected, so connect must fail with an
 * AssertionError; correlation_filter is checked without a connection.
 */
package com.dranetor.test.rap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MQTest {

	@Test
	public void connect_without_a_queue_manager_fails() {
		MQ mq = new MQ("127.0.0.1", 1, 1, "QM1", "CH");
		AssertionError e = assertThrows(AssertionError.class, mq::connect);
		assertTrue(e.getMessage(), e.getMessage().startsWith("Can't connect"));
		assertEquals("JMSCorrelationID = 'ID:abc'", mq.correlation_filter("ID:abc"));
	}
}
