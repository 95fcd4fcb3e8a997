/*
 * Stops a JBoss server only when needed. A TestJBossIsStarted check shares one StateValues with a
 * StopJBossServer state, and run follows the returned states until one is null.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.cli;

import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.State;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.StateValues;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server.ServerInfo;

public class StopJBossCLI
{
    private State nextState;

    public StopJBossCLI(ServerInfo serverInfo) throws Exception
    {
        StateValues stateValues = new StateValues(serverInfo);
        // StopJBossServer sits beside the "is running" message and null beside "already stopped",
        // so only the running case has a follow-on state.
        nextState = new TestJBossIsStarted(stateValues, new StopJBossServer(stateValues), null, "JBoss server on host '"
                + stateValues.getServerInfo().getHostAddress().getHostName() + ":" + stateValues.getServerInfo().getPort()
                + "' is running.", "JBoss server on host '"
                + stateValues.getServerInfo().getHostAddress().getHostName() + ":" + stateValues.getServerInfo().getPort()
                + "' is already stopped.  No need to stop the server.");
    }

    public void run()
    {
        while ((nextState = nextState.execute()) != null)
        {}
    }
}
