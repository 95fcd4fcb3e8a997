package com.jalvilia.rapiddeploy.domain.task.parameter;

/**
 * A parameter type that the editor shows as a text input.
 */
public interface InputTextParameterType {
}
