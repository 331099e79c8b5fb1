/*
 * Accepts a file when its name contains the type text anywhere, not only at the end: "a.db.bak"
 * passes for ".db".
 */
package com.pelraria.dd.frame.engine.db;

import java.io.File;
import java.io.FilenameFilter;

public class DDFileFilter implements FilenameFilter {
	
	private String type;
	
	public DDFileFilter(String type) {
		
		this.type = type;
	}

	public boolean accept(File dir, String filename) {
		return filename.indexOf(type) != -1;

	}

}
