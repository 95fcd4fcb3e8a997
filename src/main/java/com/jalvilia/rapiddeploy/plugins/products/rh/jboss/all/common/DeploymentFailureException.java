/*
 * Reports a failed deployment as a RapidDeployException. The message is either given as is or
 * built from a String.format pattern and arguments, with or without a cause.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.common;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

public class DeploymentFailureException extends RapidDeployException {

    private static final long serialVersionUID = 4480905671189055891L;

    public DeploymentFailureException(String message) {
        super(message);
    }


    /**
     * A String followed by a Throwable binds to the message-and-cause overload, not to this
     * varargs one.
     */
    public DeploymentFailureException(String format, Object...args) {
        this(String.format(format, args));
    }

    public DeploymentFailureException(String message, Throwable cause) {
        super(message, cause);
    }

    public DeploymentFailureException(Throwable cause, String format, Object...args) {
        this(String.format(format, args), cause);
    }

}
