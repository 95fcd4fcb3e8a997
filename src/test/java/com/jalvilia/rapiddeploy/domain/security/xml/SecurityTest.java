package com.jalvilia.rapiddeploy.domain.security.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecurityTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Before
	public void setHome() {
		System.setProperty("MV_HOME", home.getRoot().getAbsolutePath());
	}

	@After
	public void clearHome() {
		System.clearProperty("MV_HOME");
	}

	@Test
	public void savedRolesEnvTypesAndProjectGroupsLoadAgain() {
		Security security = Security.getCurrentInstance();
		Role role = new Role();
		role.setName("deployer");
		role.getPermissionIds().add(Permissions.JOB_RUN_DEPLOYMENT.getId());
		role.getEnvTypeNames().add("PROD");
		role.getProjectGroupNames().add("web");
		security.getRoles().add(role);
		EnvType envType = new EnvType();
		envType.setName("PROD");
		envType.getDeploymentApprovalGroups().add("release-managers");
		security.getEnvTypes().add(envType);
		ProjectGroup projectGroup = new ProjectGroup();
		projectGroup.setName("web");
		projectGroup.getProjects().add("shop");
		security.getProjectGroups().add(projectGroup);
		security.writeFile();

		Security loaded = Security.getCurrentInstance();

		Role loadedRole = loaded.getRoles().get(0);
		assertEquals("deployer", loadedRole.getName());
		assertEquals(Permissions.JOB_RUN_DEPLOYMENT.getId(), loadedRole.getPermissionIds().get(0));
		assertEquals("PROD", loadedRole.getEnvTypeNames().get(0));
		assertEquals("web", loadedRole.getProjectGroupNames().get(0));
		assertTrue(loadedRole.getPermissions().isEmpty());
		EnvType loadedEnvType = loaded.getEnvTypes().get(0);
		assertEquals("PROD", loadedEnvType.getName());
		assertTrue(loadedEnvType.isRequiresDeploymentApproval());
		assertEquals("release-managers", loadedEnvType.getDeploymentApprovalGroups().get(0));
		assertEquals("shop", loaded.getProjectGroups().get(0).getProjects().get(0));
	}
}
