/*
 * Shared base type for the SSH tasks; it adds nothing to its parent.
 */
package com.jalvilia.rapiddeploy.plugins.transport.jsch.task;

import com.jalvilia.rapiddeploy.domain.task.core.AbstractJalviLiaTask;

public abstract class AbstractSshTask extends AbstractJalviLiaTask {
}
