/*
 * Deployment whose type is a forced deploy, because force starts true and nothing shown changes
 * it.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.deployment;

public class Deploy extends AbstractAppDeployment {

    private boolean force = true;

    @Override
    public Type getType() {
        return force ? Type.FORCE_DEPLOY : Type.DEPLOY;
    }
}
