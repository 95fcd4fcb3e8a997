package com.jalvilia.rapiddeploy.domain.task.parameter;

import java.util.List;

/**
 * A parameter type that offers the values starting with what the user typed.
 */
public interface AutocompleteParameterType {

	List<String> complete(String query);
}
