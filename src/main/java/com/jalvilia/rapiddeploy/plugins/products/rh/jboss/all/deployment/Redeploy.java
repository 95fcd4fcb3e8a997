/*
 * Application deployment whose operation type is always redeploy.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.deployment;

public final class Redeploy extends AbstractAppDeployment {

    @Override
    public Type getType() {
        return Type.REDEPLOY;
    }

}
