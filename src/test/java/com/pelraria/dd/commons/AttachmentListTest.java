/*
 * Checks which files the attachment lists pick up. It first tests CommonsFileFilter's extension
 * rule per kind. It then runs Utils.getAttachmentList over files made under MEDIA_DIR and compares
 * them by absolute path.
 */
package com.pelraria.dd.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelraria.dd.host.AppTestBase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

public class AttachmentListTest extends AppTestBase {

	@Test
	public void fileFilterAcceptsJpgAsImage3gpAndMpg4AsMediaAndNothingElse() {
		CommonsFileFilter image = new CommonsFileFilter("image");
		CommonsFileFilter media = new CommonsFileFilter("media");
		assertTrue(image.accept(new File("a.jpg")));
		assertFalse(image.accept(new File("a.png")));
		assertTrue(media.accept(new File("a.3gp")));
		assertTrue(media.accept(new File("a.mpg4")));
		assertFalse(media.accept(new File("a.mp4")));
		assertFalse(media.accept(new File("a.jpg")));
		assertFalse(new CommonsFileFilter("sound").accept(new File("a.jpg")));
	}

	private String file(String path) throws Exception {
		File file = new File(Constants.MEDIA_DIR + path);
		file.getParentFile().mkdirs();
		// Empty files suffice, since the filter accepts by name alone, and createNewFile leaves a
		// file that already exists as it is.
		file.createNewFile();
		return file.getAbsolutePath();
	}

	@Test
	public void attachmentListWalksDcimAndItsFoldersOnceSkippingThumbnails() throws Exception {
		String top = file("top.3gp");
		String camera = file("Camera/a.3gp");
		String deep = file("Camera/trip/b.mpg4");
		String thumb = file(".thumbnails/c.3gp");
		String photo = file("Camera/d.jpg");
		List<String> media = Utils.getAttachmentList("media");
		for (String path : new String[] { top, camera, deep }) {
			// A count of exactly one catches a walk that lists a nested folder's files twice.
			assertEquals(path, 1, Collections.frequency(media, path));
		}
		// A folder named .thumbnails is skipped even though its file has a media extension.
		assertFalse(media.contains(thumb));
		assertFalse(media.contains(photo));
		assertEquals(1, Collections.frequency(Utils.getAttachmentList("image"), photo));
		assertTrue(Utils.getAttachmentList("sound").isEmpty());
	}

	@Test
	public void noDcimFolderGivesAnEmptyList() throws Exception {
		// Reverse order puts children before their parents, so each folder is empty by the time it
		// is deleted.
		Files.walk(Paths.get(Constants.MEDIA_DIR)).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		assertTrue(Utils.getAttachmentList("media").isEmpty());
	}
}
