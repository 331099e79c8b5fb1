/*
 * Checks that Journey sorts by its waydate, treats two journeys with the same id as equal, and
 * maps a file extension to an attachment type: 0 for video, 1 for audio, 2 for image, and -1 when
 * there is nothing to go on.
 */
package com.pelraria.dd.frame.msg.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelraria.dd.host.AppTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class JourneyTest extends AppTestBase {

	@Test
	public void sortsByTimeAndEqualsById() {
		List<Journey> list = new ArrayList<Journey>(Arrays.asList(journey("3", "2011-12-01 08:00:00"),
				journey("1", "2011-10-01 08:00:00"), journey("2", "2011-10-01 09:30:00")));
		// The input order is 3, 1, 2, and sorting by waydate gives 1 (Oct 1 08:00), 2 (Oct 1
		// 09:30), 3 (Dec 1).
		Collections.sort(list);
		assertEquals("1", list.get(0).getId());
		assertEquals("2", list.get(1).getId());
		assertEquals("3", list.get(2).getId());
		// Equality looks at the id only: id 2 with a different date counts as present, while id 4
		// with a date already in the list does not.
		assertTrue(list.contains(journey("2", "2012-01-01 00:00:00")));
		assertFalse(list.contains(journey("4", "2011-10-01 08:00:00")));
	}

	@Test
	public void attachmentTypeFollowsTheFileExtension() {
		Journey j = new Journey();
		assertEquals(-1, j.getAttachementType());
		// ".MP4" shows that the case of the extension does not matter.
		String[] names = { ".3gp", ".MP4", ".mpg4", ".amr", ".wav", ".mp3", ".jpg" };
		int[] types = { 0, 0, 0, 1, 1, 1, 2 };
		for (int i = 0; i < names.length; i++) {
			j.setFileext(names[i]);
			assertEquals(names[i], types[i], j.getAttachementType());
		}
		// With an empty extension, the type comes from the extension at the end of the file URL.
		j.setFileext("");
		j.setFileURL("http://127.0.0.1/files/9/song.mp3");
		assertEquals(1, j.getAttachementType());
	}

	private static Journey journey(String id, String waydate) {
		Journey j = new Journey();
		j.setId(id);
		j.setWaydate(waydate);
		return j;
	}
}
