package com.jalvilia.rapiddeploy.domain.security.xml;

/**
 * The permissions a role can grant, by category.
 */
public final class Permissions {

	private static final PermissionCategory PROJECTS = new PermissionCategory("Projects");
	private static final PermissionCategory JOBS = new PermissionCategory("Jobs");
	private static final PermissionCategory RESOURCES = new PermissionCategory("Resources");

	public static final Permission PROJECT_ADD = new Permission(PROJECTS, "PROJECT_ADD", "Add Project", false, false);
	public static final Permission PROJECT_EDIT = new Permission(PROJECTS, "PROJECT_EDIT", "Edit Project", true, false);
	public static final Permission PROJECT_DELETE = new Permission(PROJECTS, "PROJECT_DELETE", "Delete Project", true, false);
	public static final Permission PROJECT_DOWNLOAD = new Permission(PROJECTS, "PROJECT_DOWNLOAD", "Download Project Files", true, false);
	public static final Permission PROJECT_PKG_ADD = new Permission(PROJECTS, "PROJECT_PKG_ADD", "Create Deployment Package", true, false);
	public static final Permission PROJECT_PKG_EDIT = new Permission(PROJECTS, "PROJECT_PKG_EDIT", "Edit Deployment Package", true, false);
	public static final Permission PROJECT_PKG_COMPARE = new Permission(PROJECTS, "PROJECT_PKG_COMPARE", "Compare Deployment Packages", true, false);
	public static final Permission PROJECT_ENV_CREATE = new Permission(PROJECTS, "PROJECT_ENV_CREATE", "Create Project Environment", true, true);
	public static final Permission PROJECT_ENV_COPY = new Permission(PROJECTS, "PROJECT_ENV_COPY", "Copy Project Environment", true, true);
	public static final Permission PROJECT_ENV_DELETE = new Permission(PROJECTS, "PROJECT_ENV_DELETE", "Delete Project Environment", true, true);
	public static final Permission PROJECT_ENV_PROMOTE = new Permission(PROJECTS, "PROJECT_ENV_PROMOTE", "Promote Environment Configuration", true, true);
	public static final Permission PROJECT_ENV_REQ_PROMOTE = new Permission(PROJECTS, "PROJECT_ENV_REQ_PROMOTE", "Request Environment Configuration Promotion", true, true);

	public static final Permission JOB_RUN_DEPLOYMENT = new Permission(JOBS, "JOB_RUN_DEPLOYMENT", "Run Deployment", true, true);
	public static final Permission JOB_RUN_PROJ_JOB = new Permission(JOBS, "JOB_RUN_PROJ_JOB", "Run Project Job", true, false);
	public static final Permission JOB_GET_LOG = new Permission(JOBS, "JOB_GET_LOG", "View Job Log", true, false);

	public static final Permission RESOURCES_ENV_EDIT = new Permission(RESOURCES, "RESOURCES_ENV_EDIT", "Edit Environments", false, false);
	public static final Permission RESOURCES_SVR_EDIT = new Permission(RESOURCES, "RESOURCES_SVR_EDIT", "Edit Servers", false, false);
	public static final Permission RESOURCES_LIB_EDIT = new Permission(RESOURCES, "RESOURCES_LIB_EDIT", "Edit Resources", false, false);
	public static final Permission RESOURCES_PLAN_EDIT = new Permission(RESOURCES, "RESOURCES_PLAN_EDIT", "Edit Job Plans", false, false);
	public static final Permission RESOURCES_SNAPSHOT_COMPARE = new Permission(RESOURCES, "RESOURCES_SNAPSHOT_COMPARE", "Compare Snapshots", false, false);

	public static final PermissionCategory[] ALL_CATEGORIES = { PROJECTS, JOBS, RESOURCES };

	private Permissions() {
	}
}
