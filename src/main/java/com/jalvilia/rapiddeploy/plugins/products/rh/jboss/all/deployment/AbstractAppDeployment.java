/*
 * Holds the directory and file name of an application deployment and joins them into the File that
 * file() returns. Both must be set through the setters before file() is called, or it throws.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.deployment;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;

public abstract class AbstractAppDeployment extends AbstractDeployment {
    private File targetDir;
    private String filename;

    public File getTargetDir() {
        return targetDir;
    }

    public void setTargetDir(File targetDir) {
        this.targetDir = targetDir;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Override
    protected File file() {

        if (filename == null) {
            throw new RapidDeployException("The deployment file is not set.");
        }
        if (targetDir == null) {
            throw new RapidDeployException("The target deployment directory is not set.");
        }

        // The file name is resolved inside targetDir, so a directory /opt/deploy with app.war
        // gives /opt/deploy/app.war.
        return new File(targetDir, getFilename());
    }
}
