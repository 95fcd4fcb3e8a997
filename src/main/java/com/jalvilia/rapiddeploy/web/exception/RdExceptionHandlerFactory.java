/*
 * Serves as the JSF exception handler factory and returns a new RdExceptionHandler around the
 * parent factory's handler on each call, so the custom handling runs before the default.
 */
package com.jalvilia.rapiddeploy.web.exception;

import jakarta.faces.context.ExceptionHandler;
import jakarta.faces.context.ExceptionHandlerFactory;

public class RdExceptionHandlerFactory extends ExceptionHandlerFactory {
    private ExceptionHandlerFactory parent;

    public RdExceptionHandlerFactory(ExceptionHandlerFactory parent) {
        super(parent);
        this.parent = parent;
    }

    @Override
    public ExceptionHandler getExceptionHandler() {
        return new RdExceptionHandler(parent.getExceptionHandler());
    }
}
