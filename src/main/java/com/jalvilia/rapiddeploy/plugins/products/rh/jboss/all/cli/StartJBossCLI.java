/*
 * Starts a JBoss server only when needed. A TestJBossIsStarted check shares one StateValues with a
 * StartJBossServer state, and run follows the returned states until one is null.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.cli;

import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.State;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.StateValues;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server.ServerInfo;

public class StartJBossCLI
{
    private State nextState;

    public StartJBossCLI(ServerInfo serverInfo) throws Exception
    {
        StateValues stateValues = new StateValues(serverInfo);
        // null fills the state slot beside the "already running" message, and StartJBossServer
        // sits beside the "is stopped" message, so only the stopped case has a follow-on state.
        nextState = new TestJBossIsStarted(stateValues, null, new StartJBossServer(stateValues), "JBoss server on host '"
                + stateValues.getServerInfo().getHostAddress().getHostName() + ":" + stateValues.getServerInfo().getPort()
                + "' is already running. No need to start the server.", "JBoss server on host '"
                + stateValues.getServerInfo().getHostAddress().getHostName() + ":" + stateValues.getServerInfo().getPort()
                + "' is stopped.");
    }

    public void run()
    {
        while ((nextState = nextState.execute()) != null)
        {}
    }
}
