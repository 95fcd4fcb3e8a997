/*
 * Reloads or starts a JBoss server. The constructor builds one StateValues and shares it between a
 * TestJBossIsStarted check and the two follow-on states, ReloadJBossServer and StartJBossServer.
 * Each of those states is passed with a message naming the host and port. run then follows the
 * returned states until one is null.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.cli;

import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.State;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.StateValues;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server.ServerInfo;

public class ReloadJBossCLI
{
    private State nextState;

    public ReloadJBossCLI(ServerInfo serverInfo) throws Exception
    {
        StateValues stateValues = new StateValues(serverInfo);
        nextState = new TestJBossIsStarted(stateValues, new ReloadJBossServer(stateValues), new StartJBossServer(stateValues),
                "JBoss server on host '" + stateValues.getServerInfo().getHostAddress().getHostName() + ":" + stateValues.getServerInfo().getPort()
                        + "' is started.  About to reload the server.",
                "JBoss server on host '" + stateValues.getServerInfo().getHostAddress().getHostName() + ":" + stateValues.getServerInfo().getPort()
                        + "' is already started.  About to start the server.");
    }

    public void run()
    {
        // nextState ends as null, so one instance serves one run.
        while ((nextState = nextState.execute()) != null)
        {}
    }
}
