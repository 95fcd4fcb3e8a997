package com.jalvilia.rapiddeploy.domain.approval;

/**
 * The state of one group's decision on an approval.
 */
public enum ApprovalStatus {
	requested, approved, rejected
}
