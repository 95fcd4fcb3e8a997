/*
 * Adds Server lookups on top of JpaBase: by display name with or without an enabled filter, lists
 * of servers or of their display names, and a count of active nodes. It also returns collections
 * for hierarchy and infrastructure views and deletes by name.
 */
package com.jalvilia.rapiddeploy.repository.admin;

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.repository.JpaBase;

import java.util.Collection;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

@Transactional(noRollbackFor= Exception.class)
public interface ServerRepository extends JpaBase<Server> {
    public abstract Server loadServerObjectTreeByDisplayName(String name);
    
    public abstract void deleteServer(String name);
    
    public abstract List<Server> findAll(final boolean checkIsEnabled);
    
    /**
     * The enabled flag comes first here, before the list of display names to match.
     */
    public abstract List<Server> findByNames(boolean checkIsEnabled, List<String> enabledServerDisplayNames);
    
    public abstract List<Server> findAllServers();
    
    public abstract List<String> findAllServerDisplayNames();
    
    public abstract List<String> findAllServerDisplayNames(final boolean checkIsEnabled);
    
    public abstract Server findByName(String serverDisplayName);
    
    public abstract Server findByName(String serverDisplayName, boolean checkIsEnabled);
    
    public abstract boolean validatebyName(String serverDisplayName, boolean checkIsEnabled);

    /**
     * Returns a primitive int, unlike the Long of JpaBase.countAll.
     */
    public abstract int countAllActiveNodes();

    public abstract Collection<Server> findAllServers4HierarchyView();

    public abstract List<Server> findServers4Infrastructureview();        
}
