package com.jalvilia.rapiddeploy.service.plugin.transport;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTransport;
import com.jalvilia.rapiddeploy.domain.transport.TransportCredentials;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.job.JobCommand;
import com.jalvilia.rapiddeploy.service.job.JobHandler;
import com.jalvilia.rapiddeploy.service.plugin.AbstractPluginHandler;

import jakarta.inject.Named;

/**
 * Registered by a fixed name even though the class is abstract; concrete transports supply init,
 * destroy and credentials.
 */
@Named("abstractTransportHandler")
public abstract class AbstractTransportHandler<T> extends AbstractPluginHandler<T> implements IPluginTransport {

    private static final long serialVersionUID = 704104151140835481L;
    /**
     * Platform line separator, for subclasses building command or log text.
     */
    protected static final String newline = System.getProperty("line.separator");

    /**
     * {@inheritDoc}
     */
    @Override
    public void init() {
        // Kept explicit so subclasses overriding init can still chain through here to the plugin
        // base setup.
        super.init();
    }

    /**
     * Initialises the transport for the given job handler and returns the command to run.
     */
    public abstract JobCommand init(JobHandler<?> serviceHandler) throws Exception;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(Environment environment) {
        // Transports run per job rather than per deployment scope, so every scoped init variant
        // fails immediately instead of being ignored.
        throw new RuntimeException("Cannot specify an environment for transport plugins");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(Project project) {
        throw new RuntimeException("Cannot specify a project for transport plugins");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(Project project, Environment environment) {
        throw new RuntimeException("Cannot specify a project and environment for transport plugins");
    }

    /**
     * Takes what discovery on the host finds (operating system and version) into the server.
     */
    public abstract void discoverServer(String hostname) throws RapidDeployException;

    /**
     * Releases the resources held by the transport.
     */
    public abstract void destroy();

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract TransportCredentials getTransportCredentials();
}
