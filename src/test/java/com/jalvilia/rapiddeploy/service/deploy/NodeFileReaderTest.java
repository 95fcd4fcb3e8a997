package com.jalvilia.rapiddeploy.service.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;

import java.util.List;

import org.junit.Test;

/**
 * The target tree the selection parameters and the target screens read from a project's dictionary.
 */
public class NodeFileReaderTest {

	private static Project project(String... targets) {
		DataDictionary dictionary = new DataDictionary();
		for (String target : targets) {
			dictionary.addTarget(target);
		}
		Project project = new Project("p", null, true);
		project.setDataDictionary(dictionary);
		return project;
	}

	@Test
	public void groupsTargetsByServerAndEnvironment() {
		List<SelectableNode> servers = NodeFileReader.listNodes(project("web01.dev.app", "web01.dev.api", "web01.test.app", "db01.dev.app"));
		assertEquals(2, servers.size());
		SelectableNode web01 = servers.get(1);
		assertTrue(web01 instanceof Server);
		assertEquals("web01", web01.getSelectableNodeName());
		SelectableNode dev = web01.findByName("dev");
		assertTrue(dev instanceof Environment);
		assertEquals(2, dev.getChildren().size());
		DeploymentComponent api = (DeploymentComponent) dev.findByName("api");
		assertEquals("web01", api.getServerName());
		assertEquals("dev", api.getEnvironmentName());
	}

	@Test
	public void refusesATargetThatIsNotThreeNames() {
		try {
			NodeFileReader.listNodes(project("web01.dev"));
			fail("two names");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("[web01.dev]"));
		}
	}
}
