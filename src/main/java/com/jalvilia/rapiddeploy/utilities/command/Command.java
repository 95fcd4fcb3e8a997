package com.jalvilia.rapiddeploy.utilities.command;

import com.jalvilia.rapiddeploy.utilities.exec.ArgumentListBuilder;

import java.util.Map;

/**
 * A command line tool call: its arguments (without the program) and the environment it needs.
 */
public interface Command {

	ArgumentListBuilder getArguments() throws Exception;

	Map<String, String> getEnvironmentVariables();
}
