package com.jalvilia.rapiddeploy.domain.approval;

/**
 * What an approval is asked for.
 */
public enum ApprovalType {
	deployment, configuration, pipeline
}
