package com.jalvilia.rapiddeploy.utilities.io;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes a text file to the log, as the cat command prints it.
 */
public class Cat {

	private static final Log log = LogFactory.getLog(Cat.class);

	public static void cat(String path) {
		for (String line : FileServices.readFile(path)) {
			log.info(line);
		}
	}
}
