package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.standalone;

import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.common.DeploymentExecutionException;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.common.DeploymentFailureException;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.common.Operations;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.deployment.Deployment;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.as.controller.client.OperationBuilder;
import org.jboss.dmr.ModelNode;

/**
 * A deployment on a standalone server through its management API: the content goes with the request
 * as an attachment.
 */
public class StandaloneDeployment implements Deployment {

	private static final Log log = LogFactory.getLog(StandaloneDeployment.class);

	private final ModelControllerClient client;
	private final File content;
	private final String name;
	private final Type type;

	private StandaloneDeployment(ModelControllerClient client, File content, String name, Type type) {
		this.client = client;
		this.content = content;
		this.name = name;
		this.type = type;
	}

	/**
	 * @param content the file to deploy; not used to undeploy or redeploy
	 * @param name the deployment name
	 */
	public static Deployment create(ModelControllerClient client, File content, String name, Type type) {
		return new StandaloneDeployment(client, content, name, type);
	}

	@Override
	public Status execute() {
		try {
			boolean exists = exists();
			boolean attach = type == Type.DEPLOY || type == Type.FORCE_DEPLOY;
			ModelNode request;
			switch (type) {
			case DEPLOY:
				request = addAndDeploy();
				break;
			case FORCE_DEPLOY:
				if (exists) {
					request = operation("full-replace-deployment", false);
					request.get("content").add().get("input-stream-index").set(0);
					request.get("enabled").set(true);
				} else {
					request = addAndDeploy();
				}
				break;
			case REDEPLOY:
				if (!exists) {
					throw new DeploymentFailureException("Deployment '%s' does not exist.", name);
				}
				request = operation("redeploy", true);
				break;
			case UNDEPLOY_IGNORE_MISSING:
				if (!exists) {
					log.info("Deployment '" + name + "' does not exist, nothing to undeploy.");
					return Status.SUCCESS;
				}
				request = undeployAndRemove();
				break;
			default:
				if (!exists) {
					throw new DeploymentFailureException("Deployment '%s' does not exist.", name);
				}
				request = undeployAndRemove();
				break;
			}
			OperationBuilder builder = new OperationBuilder(request);
			if (attach) {
				builder.addFileAsAttachment(content);
			}
			ModelNode result = client.execute(builder.build());
			if (!Operations.successful(result)) {
				throw new DeploymentExecutionException("%s of '%s' failed: %s", type.name(), name,
						Operations.getFailureDescription(result));
			}
			ModelNode headers = result.get("response-headers");
			if (headers.hasDefined("operation-requires-restart") && headers.get("operation-requires-restart").asBoolean()) {
				return Status.REQUIRES_RESTART;
			}
			return Status.SUCCESS;
		} catch (IOException e) {
			throw new DeploymentExecutionException(e, "%s of '%s' failed.", type.name(), name);
		}
	}

	private boolean exists() throws IOException {
		ModelNode request = Operations.createOperation("read-children-names");
		request.get("child-type").set("deployment");
		ModelNode result = client.execute(request);
		if (!Operations.successful(result)) {
			throw new DeploymentExecutionException("Could not list the deployments: %s", Operations.getFailureDescription(result));
		}
		for (ModelNode deployment : result.get("result").asList()) {
			if (name.equals(deployment.asString())) {
				return true;
			}
		}
		return false;
	}

	private ModelNode addAndDeploy() {
		ModelNode composite = Operations.createOperation("composite");
		ModelNode add = operation("add", true);
		add.get("content").add().get("input-stream-index").set(0);
		composite.get("steps").add(add);
		composite.get("steps").add(operation("deploy", true));
		return composite;
	}

	private ModelNode undeployAndRemove() {
		ModelNode composite = Operations.createOperation("composite");
		composite.get("steps").add(operation("undeploy", true));
		composite.get("steps").add(operation("remove", true));
		return composite;
	}

	/** The operation on the deployment resource, or with the name as parameter on the root. */
	private ModelNode operation(String operation, boolean onDeployment) {
		ModelNode request = Operations.createOperation(operation);
		if (onDeployment) {
			request.get("address").add("deployment", name);
		} else {
			request.get("name").set(name);
		}
		return request;
	}
}
