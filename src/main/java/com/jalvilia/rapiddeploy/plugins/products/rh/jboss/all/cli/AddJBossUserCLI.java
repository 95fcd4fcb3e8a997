/*
 * Adds a JBoss user. It builds one StateValues from the server info, stores the given realm and
 * roles on it, and hands it to an AddUser state. run then follows the states each execute returns.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.cli;

import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.State;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.StateValues;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.security.AddUser;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server.ServerInfo;

public class AddJBossUserCLI
{
    private State nextState;

    public AddJBossUserCLI(ServerInfo serverInfo, String realm, String roles) throws Exception
    {
        StateValues stateValues = new StateValues(serverInfo);
        stateValues.setRealm(realm);
        stateValues.setRoles(roles);

        nextState = new AddUser(stateValues);
    }

    public void run()
    {
        // Each execute returns the next state, and null ends the loop, which leaves nextState null
        // afterward.
        while ((nextState = nextState.execute()) != null)
        {}
    }
}
