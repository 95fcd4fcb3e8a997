package com.jalvilia.rapiddeploy.domain.security;

/**
 * Where a user or group is defined; RD is this application's own database.
 */
public enum SourceType {
	RD
}
