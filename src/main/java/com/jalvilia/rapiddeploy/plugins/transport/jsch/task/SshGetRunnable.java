/*
 * Copies a file or directory from a remote SSH host to a local path, wrapped as a Runnable so it
 * can run on another thread. The constructor stores the connection settings and paths and creates
 * its own SshExec. run() uses scpGet when sourceType is exactly "file" and
 * copyRemoteDirToSourceDir otherwise. Any failure is stored and also rethrown, so callers can read
 * it through hasException/getException after the thread ends.
 */
package com.jalvilia.rapiddeploy.plugins.transport.jsch.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.core.SshExec;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class SshGetRunnable implements Runnable
{
    private final String sourceServerName;
    private final String sourceServerSshUser;
    private final String sourceServerSshPassword;
    private final String sourceServerSshPassphrase;
    private final Integer sourceServerSshPort;
    private final Integer sourceServerSshTimeout;
    private final String sshIdentityFile;
    private final String sshKnownHostsFile;
    private final String sourcePath;
    private final String sourceType;
    private final String targetPath;
    private final SshExec sshExec;
    private Exception exception;

    public SshGetRunnable(String sourceServerName, String sourceServerSshUser, String sourceServerSshPassword, String sourceServerSshPassphrase, Integer sourceServerSshPort, Integer sourceServerSshTimeout, String sshIdentityFile, String sshKnownHostsFile, String sourcePath, String sourceType, String targetPath)
    {
        this.sourceServerName = sourceServerName;
        this.sourceServerSshUser = sourceServerSshUser;
        this.sourceServerSshPassword = sourceServerSshPassword;
        this.sourceServerSshPassphrase = sourceServerSshPassphrase;
        this.sourceServerSshPort = sourceServerSshPort;
        this.sourceServerSshTimeout = sourceServerSshTimeout;
        this.sshIdentityFile = sshIdentityFile;
        // A blank or whitespace-only known-hosts path is stored as null, so SshExec receives null
        // rather than an empty path.
        this.sshKnownHostsFile = (StringUtils.isBlank(sshKnownHostsFile) ? null :
                sshKnownHostsFile);
        this.sourcePath = sourcePath;
        this.sourceType = sourceType;
        this.targetPath = targetPath;

        this.sshExec = new SshExec();
    }

    @Override
    public void run()
    {
        try
        {
            // The comparison is case-sensitive, so "File" or a null sourceType takes the directory
            // branch.
            if (Strings.CS.equals("file", sourceType))
            {
                File targetFile = new File(targetPath);
                // getParentFile() is null for a bare name such as "out.txt", and then no directory
                // is created.
                if (targetFile.getParentFile() != null && !targetFile.getParentFile().exists())
                {
                    targetFile.getParentFile().mkdirs();
                }

                // The host name is trimmed here, so " host1 " is passed as "host1".
                this.sshExec.scpGet(null, sourceServerSshUser, sourceServerSshPassword, sourceServerSshPassphrase, sshIdentityFile, sshKnownHostsFile, sourceServerName.trim(), sourceServerSshPort, sourceServerSshTimeout, sourcePath, targetPath, true, true);
            }
            else
            {
                this.sshExec.copyRemoteDirToSourceDir(sourceServerSshUser, sourceServerSshPassword, sourceServerSshPassphrase, sshIdentityFile, sshKnownHostsFile, sourceServerName, sourceServerSshPort, sourceServerSshTimeout, sourcePath, targetPath, "**/*", null);
            }
        }
        catch (Exception e)
        {
            // The exception is recorded before rethrowing, so it can still be read if the
            // executing thread discards the thrown exception.
            this.exception = e;
            throw new RapidDeployException("Unable to SSH copy.", e);
        }
    }

    /**
     * Returns false before run() and after a successful run().
     */
    public boolean hasException()
    {
        return (this.exception != null);
    }

    public Exception getException()
    {
        return this.exception;
    }
}
