/*
 * Signals an error while carrying out a deployment. Each overload takes either a finished message
 * or a format pattern with arguments, and may also take a cause.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.common;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

public class DeploymentExecutionException extends RapidDeployException {

    private static final long serialVersionUID = -3430314008590693403L;

    public DeploymentExecutionException(String message, Exception cause) {
        super(message, cause);
    }

    /**
     * Builds the message with String.format before delegating, so a pattern that does not match
     * its arguments throws from String.format and no exception of this type is created.
     */
    public DeploymentExecutionException(Exception cause, String format, Object... args) {
        this(String.format(format, args), cause);
    }

    public DeploymentExecutionException(String message, Throwable cause) {
        super(message, cause);
    }

    public DeploymentExecutionException(Throwable cause, String format, Object... args) {
        this(String.format(format, args), cause);
    }

    public DeploymentExecutionException(String message) {
        super(message);
    }

    public DeploymentExecutionException(String format, Object... args) {
        this(String.format(format, args));
    }
}
