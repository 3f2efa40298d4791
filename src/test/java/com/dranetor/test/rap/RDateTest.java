/*
 * Checks that RDate skips weekends and configured holidays when moving by business days. The month
 * argument is zero-based: 11 comes back as 12 in the yyyy-MM-dd strings.
 */
package com.dranetor.test.rap;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;

/**
 * 25 December 2026, a Friday, is a configured holiday.
 */
public class RDateTest extends RAP {

	private String ymd(RDate d) {
		return d.toString(RDate.ymd);
	}

	@Test
	public void steps_over_weekends_and_holidays() {
		assertEquals("2026-12-21", ymd(new RDate(2026, 11, 18).next_bis_day()));
		assertEquals("2026-12-28", ymd(new RDate(2026, 11, 24).next_bis_day()));
		assertEquals("2026-12-24", ymd(new RDate(2026, 11, 28).prev_bis_day()));
	}

	@Test
	public void moves_exactly_n_business_days() {
		assertEquals("2026-12-22", ymd(new RDate(2026, 11, 21).bis_days_apart(1)));
		assertEquals("2026-12-29", ymd(new RDate(2026, 11, 23).bis_days_apart(3)));
		assertEquals("2026-12-24", ymd(new RDate(2026, 11, 29).bis_days_apart(-2)));
		// This extra holdidays.2027 entry exists only for this case. It is removed in finally so
		// the shared cfg list is left unchanged.
		LinkedList<Long> holiday = new LinkedList<Long>(Arrays.asList(4L, 1L));
		cfg.get_lst("holdidays.2027").add(holiday);
		try {
			assertEquals("2027-01-05", ymd(new RDate(2026, 11, 30).bis_days_apart(2)));
		} finally {
			cfg.get_lst("holdidays.2027").remove(holiday);
		}
	}
}
