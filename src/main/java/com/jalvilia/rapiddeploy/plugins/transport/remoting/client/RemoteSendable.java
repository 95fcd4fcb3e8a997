/*
 * Defines clients that push local files to a remote path. sendStream performs the transfer and
 * reports success as a boolean, the path accessors let a caller retarget the transfer, and
 * keepRunning carries cancellation.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.client;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;

import java.util.UUID;

public interface RemoteSendable
{
    boolean sendStream(boolean isAgentComponent,
            UUID uuid) throws CommandExecutionException;

    boolean sendStream(boolean isAgentComponent,
            UUID uuid,
            boolean generateToken) throws CommandExecutionException;

    String getLocalFilePath();

    void setLocalFilePath(String localFilePath);

    String getRemoteFilePath();

    void setRemoteFilePath(String remoteFilePath);

    Boolean getKeepRunning();

    void setKeepRunning(Boolean keepRunning);

}
