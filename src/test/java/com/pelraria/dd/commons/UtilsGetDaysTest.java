/*
 * Checks Utils.getDays against fixed timestamps: the result is the number of whole 24-hour periods
 * between the two times plus one, in either order, with set results for empty, null and unreadable
 * input.
 */
package com.pelraria.dd.commons;

import static org.junit.Assert.assertEquals;

import com.pelraria.dd.host.AppTestBase;

import org.junit.Test;

public class UtilsGetDaysTest extends AppTestBase {

	@Test
	public void countsBothEndsOfWholeDaysInEitherOrder() {
		assertEquals(1, Utils.getDays("2011-11-22 13:44:22", "2011-11-22 20:00:00"));
		// The two times are 1 day 20 h apart, so one whole day plus one gives 2; exactly 48 h
		// apart gives 2 + 1 = 3.
		assertEquals(2, Utils.getDays("2011-11-22 13:44:22", "2011-11-24 10:00:00"));
		assertEquals(2, Utils.getDays("2011-11-24 10:00:00", "2011-11-22 13:44:22"));
		assertEquals(3, Utils.getDays("2011-11-22 13:44:22", "2011-11-24 13:44:22"));
		// An empty or null time gives 1, but text that cannot be parsed gives 0.
		assertEquals(1, Utils.getDays("", "2011-11-24 10:00:00"));
		assertEquals(1, Utils.getDays("2011-11-24 10:00:00", null));
		assertEquals(0, Utils.getDays("yesterday", "2011-11-24 10:00:00"));
	}
}
