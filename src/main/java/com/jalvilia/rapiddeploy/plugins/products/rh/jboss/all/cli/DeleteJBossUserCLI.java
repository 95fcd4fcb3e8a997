/*
 * Deletes a JBoss user. The constructor starts a DeleteUser state on new StateValues for the
 * server, and run follows each returned state until execute yields null.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.cli;

import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.State;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.StateValues;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.security.DeleteUser;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server.ServerInfo;

public class DeleteJBossUserCLI
{
    private State nextState;

    public DeleteJBossUserCLI(ServerInfo serverInfo) throws Exception
    {
        nextState = new DeleteUser(new StateValues(serverInfo));
    }

    public void run()
    {
        // Leaves nextState null, so each instance drives a single run.
        while ((nextState = nextState.execute()) != null)
        {}
    }
}
