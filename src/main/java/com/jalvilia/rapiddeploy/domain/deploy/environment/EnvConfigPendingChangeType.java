package com.jalvilia.rapiddeploy.domain.deploy.environment;

/**
 * What a pending environment configuration change does: edit a target, or promote configuration to
 * other targets.
 */
public enum EnvConfigPendingChangeType {
	EDIT, PROMOTE
}
