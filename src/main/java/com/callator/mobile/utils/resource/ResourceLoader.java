/*
 * Reads a whole text resource into a String from the classpath or the filesystem, chosen by the
 * location's type string. It throws FileNotFoundException when the source is absent, or when a
 * classpath resource is empty.
 */
package com.callator.mobile.utils.resource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Scanner;

public class ResourceLoader {

	/**
	 * Loads resource from classpath or filesystem
	 * 
	 * @param resourceLocation
	 *            resource location
	 * @return resource string
	 * @throws FileNotFoundException
	 *             if resource not found
	 */
	public String load(ResourceLocation resourceLocation)
			throws FileNotFoundException {
		String resource = null;

		// Type strings must match exactly, including the trailing colon; any other value throws
		// IllegalArgumentException.
		if (resourceLocation.getType().equals("classpath:")) {
			resource = loadClasspathResource(resourceLocation.getPath());
		} else if (resourceLocation.getType().equals("filesystem:")) {
			resource = loadFileResource(resourceLocation.getPath());
		} else {
			throw new IllegalArgumentException(String.format(
					"Unknown resource type %s", resourceLocation.getType()));
		}

		return resource;
	}

	private String loadClasspathResource(String path)
			throws FileNotFoundException {
		String result = null;

		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			throw new FileNotFoundException(String.format(
					"File %s does not exist.", path));
		}
		// The \\A delimiter matches only at the start of input, so one token holds the whole
		// stream; an empty stream has no token and leads to the exception below.
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		result = s.hasNext() ? s.next() : null;
		s.close();

		if (result == null) {
			throw new FileNotFoundException(String.format(
					"File %s does not exist.", path));
		}

		return result;
	}

	public static String loadFileResource(String name)
			throws FileNotFoundException {

		String result = null;

		Scanner s = new Scanner(new File(name));
		// \\Z reads up to the end of input; an empty file has no token, so next() throws
		// NoSuchElementException. Only this path turns CRLF line endings into LF.
		result = s.useDelimiter("\\Z").next();
		s.close();

		return result.replace("\r\n", "\n");
	}

}
