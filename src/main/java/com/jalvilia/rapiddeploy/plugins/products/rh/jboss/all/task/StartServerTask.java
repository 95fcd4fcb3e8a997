/*
 * Starts the JBoss server: on Windows it runs in this process, elsewhere it runs in a child Java
 * process whose task class is this class.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task;

import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StartServerTask extends JBossCliTask {
    @Override
    public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {
        if (OsUtils.isWindows()) {
            getJBossServer(true).startJBossServer();
        } else {
            runAsSeparateJavaProcess();
        }
    }

    @Override
    protected List<String> getOperationAndOptions() {
        final List<String> cmd = new ArrayList<String>();
        // The only operation argument is the class name, which becomes the value of -taskClass.
        cmd.add(getClass().getName());
        return cmd;
    }
}
