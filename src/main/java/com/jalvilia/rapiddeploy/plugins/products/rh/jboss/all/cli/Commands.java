package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.cli;

import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.common.Operations;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.as.cli.CliInitializationException;
import org.jboss.as.cli.CommandContext;
import org.jboss.as.cli.CommandContextFactory;
import org.jboss.as.cli.CommandFormatException;
import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.dmr.ModelNode;

/**
 * A list of CLI commands or operations (e.g. ":read-attribute(name=server-state)",
 * "/subsystem=logging:read-resource", "read-attribute server-state"), turned into management requests
 * by a CLI command context and run on a connected client. In batch mode the requests run as the steps
 * of one composite operation, all or none; otherwise one after the other, each on its own. Blank lines
 * and lines starting with '#' are removed from the given list, so that its indexes match the results.
 */
public class Commands {

	private static final Log log = LogFactory.getLog(Commands.class);

	private final boolean batch;
	private final List<String> commands;

	public Commands(boolean batch, List<String> commands) {
		this.batch = batch;
		this.commands = commands;
		commands.removeIf(command -> StringUtils.isBlank(command) || command.trim().startsWith("#"));
	}

	/** A command context that is not connected; it only builds requests. */
	public static CommandContext create() {
		try {
			return CommandContextFactory.getInstance().newCommandContext();
		} catch (CliInitializationException e) {
			throw new IllegalStateException("Could not create the CLI command context.", e);
		}
	}

	/** Runs the commands and fails on the first unsuccessful result. */
	public void execute(ModelControllerClient client) throws IOException {
		ModelNode result = run(client);
		for (ModelNode outcome : batch ? List.of(result) : result.asList()) {
			if (!Operations.successful(outcome)) {
				throw new IllegalArgumentException("The commands were unsuccessful. Reason: " + Operations.getFailureDescription(outcome));
			}
		}
	}

	/**
	 * The result as JSON: in batch mode the composite result (steps "step-1", "step-2"... in command
	 * order), otherwise an array with one result per command.
	 */
	public String executeAndReturnResult(ModelControllerClient client) throws IOException {
		return run(client).toJSONString(true);
	}

	private ModelNode run(ModelControllerClient client) throws IOException {
		CommandContext ctx = create();
		try {
			ModelNode composite = Operations.createOperation("composite");
			ModelNode results = new ModelNode().setEmptyList();
			for (String command : commands) {
				ModelNode request;
				try {
					request = ctx.buildRequest(command.trim());
				} catch (CommandFormatException e) {
					throw new IllegalArgumentException(String.format("Command '%s' is invalid", command), e);
				}
				if (batch) {
					composite.get("steps").add(request);
				} else {
					log.debug("Executing: " + request);
					results.add(client.execute(request));
				}
			}
			if (batch) {
				log.debug("Executing: " + composite);
				return client.execute(composite);
			}
			return results;
		} finally {
			ctx.terminateSession();
		}
	}
}
