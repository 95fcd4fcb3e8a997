package com.jalvilia.rapiddeploy.utilities.command;

import java.util.HashMap;
import java.util.Map;

/**
 * A command configured by a plugin's domain object.
 */
public abstract class AbstractCommand<T> implements Command {

	private final T config;

	protected AbstractCommand(T config) {
		this.config = config;
	}

	public T getConfig() {
		return config;
	}

	/** No variables of its own; subclasses add theirs to this modifiable map. */
	public Map<String, String> getEnvironmentVariables() {
		return new HashMap<String, String>();
	}
}
