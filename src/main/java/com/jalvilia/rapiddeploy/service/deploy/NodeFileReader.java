package com.jalvilia.rapiddeploy.service.deploy;

import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the targets (server.environment.application) of a project's configuration, its data
 * dictionary file, as a tree: server nodes, their environments, and the applications under them.
 */
public class NodeFileReader {

	private NodeFileReader() {
	}

	/**
	 * The server nodes of the project's targets; a target name that is not made of three parts
	 * is refused.
	 */
	public static List<SelectableNode> listNodes(Project project) {
		List<SelectableNode> servers = new ArrayList<SelectableNode>();
		for (String target : ProjectFilesHelper.getDictionaryQuietly(project).getTargets()) {
			List<String> names = parseNodes(target);
			if (names.size() != 3) {
				throw new IllegalArgumentException("Invalid target name [" + target + "]: a target is named server.environment.application.");
			}
			SelectableNode server = findByName(servers, names.get(0));
			if (server == null) {
				server = new Server(names.get(0));
				server.setSelectableNodeName(names.get(0));
				servers.add(server);
			}
			SelectableNode environment = server.findByName(names.get(1));
			if (environment == null) {
				Environment node = new Environment();
				node.setName(names.get(1));
				environment = addChild(server, node, names.get(1));
			}
			if (environment.findByName(names.get(2)) == null) {
				addChild(environment, new DeploymentComponent(), names.get(2));
			}
		}
		return servers;
	}

	/**
	 * The server, environment and application names of a target name.
	 */
	public static List<String> parseNodes(String targetName) {
		return Arrays.asList(StringUtils.split(StringUtils.defaultString(targetName), '.'));
	}

	private static SelectableNode findByName(List<SelectableNode> nodes, String name) {
		for (SelectableNode node : nodes) {
			if (name.equals(node.getSelectableNodeName())) {
				return node;
			}
		}
		return null;
	}

	private static SelectableNode addChild(SelectableNode parent, SelectableNode child, String name) {
		child.setSelectableNodeName(name);
		child.setParent(parent);
		parent.getChildren().add(child);
		return child;
	}
}
