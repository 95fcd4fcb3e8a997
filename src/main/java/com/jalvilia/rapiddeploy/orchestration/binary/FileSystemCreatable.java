/*
 * Adds sizing, ownership, mounting and unmounting of a file system to the installer contract;
 * mount and unmount report success as booleans.
 */
package com.jalvilia.rapiddeploy.orchestration.binary;

/**
 * Interface for creatable mount points
 */
public interface FileSystemCreatable extends InstallerExecutable {
    public void setSize(Integer size, String units);

    public Integer getSize();

    public void setOwner(String userName);

    public boolean mount();

    public boolean unmount();
}
