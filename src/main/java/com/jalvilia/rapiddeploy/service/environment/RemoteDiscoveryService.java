package com.jalvilia.rapiddeploy.service.environment;

/**
 * A transport's discovery of what a target server runs.
 */
public interface RemoteDiscoveryService {
}
