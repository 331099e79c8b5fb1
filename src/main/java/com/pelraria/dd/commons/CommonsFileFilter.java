/*
 * Filters files by name suffix: type "image" accepts names ending in jpg, "media" accepts 3gp or
 * mpg4, and any other type rejects every file.
 */
package com.pelraria.dd.commons;

import java.io.File;
import java.io.FileFilter;

public class CommonsFileFilter implements FileFilter {

	private String fileType;
	
	public CommonsFileFilter(String fileType){
		this.fileType = fileType;
	}
	
	public boolean accept(File file) {
		String fileName = file.getName();
		return (fileType.equals("image"))?(fileName.endsWith("jpg")):( (fileType.equals("media"))?(fileName.endsWith("3gp") || fileName.endsWith("mpg4")):false);
	}

}
