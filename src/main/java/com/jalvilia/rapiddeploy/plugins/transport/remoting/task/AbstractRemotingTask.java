package com.jalvilia.rapiddeploy.plugins.transport.remoting.task;

import com.jalvilia.rapiddeploy.domain.task.core.AbstractJalviLiaTask;

/**
 *  This abstract base class is a subclass of AbstractJalviLiaTask and is 
 *  the base class for the tasks that work through JBoss Remoting.
 *
 */
public abstract class AbstractRemotingTask extends AbstractJalviLiaTask{
}
