/*
 * Finds every R.type.name reference in the app's sources and checks that each id resolves to a
 * packaged resource with the same type and name. The source walk gathers the names, reflection
 * into the nested R classes gives the ids, and Resources maps each id back. The test passes only
 * when the two sets match.
 */
package com.pelraria.dd.ui;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.pelraria.dd.host.AppTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

public class ResourcesTest extends AppTestBase {

	/** Every R constant the code uses names a packaged resource of that name and type. */
	@Test
	public void everyConstantTheCodeUsesResolvesToItsResource() throws Exception {
		TreeSet<String> used = new TreeSet<String>();
		// Group 1 is the resource type (string, id, drawable…) and group 2 the entry name.
		Pattern constant = Pattern.compile("\\bR\\.(\\w+)\\.(\\w+)");
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			// The generated R.java is skipped, as it defines the constants rather than using them;
			// the method reference turns the stream into an Iterable for the loop.
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java") && !f.endsWith("R.java"))::iterator) {
				Matcher m = constant.matcher(new String(Files.readAllBytes(file), "UTF-8"));
				while (m.find()) {
					used.add(m.group(1) + "/" + m.group(2));
				}
			}
		}
		Resources res = app.getResources();
		TreeSet<String> found = new TreeSet<String>();
		for (String name : used) {
			String[] parts = name.split("/");
			// Nested classes are named R$type; getInt(null) reads the static field.
			int id = Class.forName("com.pelraria.dd.ui.R$" + parts[0]).getField(parts[1]).getInt(null);
			// An id with no packaged resource makes these calls throw NotFoundException, which
			// fails the test.
			found.add(res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
		}
		assertEquals(used, found);
	}
}
