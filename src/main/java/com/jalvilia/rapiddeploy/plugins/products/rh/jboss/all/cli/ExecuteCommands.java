/*
 * Runs a Commands object against a management client from the inherited server connection. Callers
 * set the commands with setExecCommands, then call execute, which wraps IOException in
 * RapidDeployException.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.cli;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.common.AbstractServerConnection;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.as.controller.client.ModelControllerClient;

/**
 * Executes a set of commands against the server connection.
 * 
 */
public class ExecuteCommands extends AbstractServerConnection
{
    private static final Log log = LogFactory.getLog(ExecuteCommands.class);
    private Commands execCommands;

    public Commands getExecCommands()
    {
        return execCommands;
    }

    public void setExecCommands(Commands execCommands)
    {
        this.execCommands = execCommands;
    }

    public void execute() throws RapidDeployException
    {
        log.debug("Executing commands");
        // Getting, using and closing the client all happen inside the inherited CLIENT_LOCK, so
        // other code locking on it cannot interleave.
        synchronized (CLIENT_LOCK)
        {
            ModelControllerClient client = getClient();
            try
            {
                execCommands.execute(client);
            }
            catch (IOException e)
            {
                throw new RapidDeployException("Could not execute commands.", e);
            }
            finally
            {
                // Runs on success and on failure, so the client is closed after every attempt.
                close();
            }
        }
    }
}
