package com.jalvilia.rapiddeploy.domain.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin domain field as plugin data and says how its value is checked.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PluginFieldValidation {

	enum Type {
		NONE, STRING, NOTEMPTY, INTEGER, BOOLEAN, URL, DIRECTORY, FILE, PASSWORD
	}

	Type type();
}
