package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils;

import com.azure.resourcemanager.compute.fluent.models.SshPublicKeyResourceInner;

import java.io.Serializable;

/**
 * An SSH Public Key resource data access object wrapper
 */
public class AzureSshPublicKeyDao implements Serializable {

    private static final long serialVersionUID = -2871266042950873113L;

    private String name;

    public AzureSshPublicKeyDao(SshPublicKeyResourceInner sshPublicKey) {
        this.name = sshPublicKey.name();
    }

    public String getName() {
        return name;
    }
}
