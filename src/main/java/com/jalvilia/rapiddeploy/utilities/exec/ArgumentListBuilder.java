package com.jalvilia.rapiddeploy.utilities.exec;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.types.Commandline;

/**
 * Builds the argument list of a command.
 */
public class ArgumentListBuilder implements Cloneable {

	private List<String> arguments = new ArrayList<String>();

	/** Adds the argument and returns this builder. */
	public ArgumentListBuilder add(String argument) {
		arguments.add(argument);
		return this;
	}

	/** Adds the arguments of a command line part; quoted parts stay one argument. */
	public void addTokenized(String arguments) {
		for (String argument : Commandline.translateCommandline(arguments)) {
			add(argument);
		}
	}

	/** Puts the argument first (e.g. the program) and returns this builder. */
	public ArgumentListBuilder prepend(String argument) {
		arguments.add(0, argument);
		return this;
	}

	public String[] toCommandArray() {
		return arguments.toArray(new String[0]);
	}

	@Override
	public ArgumentListBuilder clone() {
		try {
			ArgumentListBuilder copy = (ArgumentListBuilder) super.clone();
			copy.arguments = new ArrayList<String>(arguments);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return String.join(" ", arguments);
	}
}
