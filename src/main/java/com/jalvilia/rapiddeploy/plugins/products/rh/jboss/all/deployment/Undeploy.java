/*
 * Application deployment that undeploys. By default it uses the type that ignores a missing
 * deployment; setting the flag to false selects the plain undeploy type instead.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.deployment;

public class Undeploy extends AbstractAppDeployment {

    private boolean ignoreMissingDeployment = true;

    @Override
    public Type getType() {
        return isIgnoreMissingDeployment() ? Type.UNDEPLOY_IGNORE_MISSING : Type.UNDEPLOY;
    }

    public boolean isIgnoreMissingDeployment() {
        return ignoreMissingDeployment;
    }

    public void setIgnoreMissingDeployment(boolean ignoreMissingDeployment) {
        this.ignoreMissingDeployment = ignoreMissingDeployment;
    }

}
