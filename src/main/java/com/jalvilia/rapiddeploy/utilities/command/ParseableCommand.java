package com.jalvilia.rapiddeploy.utilities.command;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;

/**
 * A command whose output can be read into a result.
 */
public interface ParseableCommand<T> {

	T parse(BufferedReader reader) throws ParseException, IOException;
}
