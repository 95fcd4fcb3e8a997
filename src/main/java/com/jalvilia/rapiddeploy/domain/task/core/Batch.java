package com.jalvilia.rapiddeploy.domain.task.core;

import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.JobRunner;

import java.io.File;

import org.apache.log4j.PropertyConfigurator;

/**
 * The orchestration runner's start (property deployment.class):
 * definition=&lt;orchestration xml&gt; log4j=&lt;file&gt; name=&lt;job&gt; [key=value ...].
 * The process ends with the runner's return code.
 */
public final class Batch {

	private Batch() {
	}

	public static void main(String[] args) {
		String name = "mv-orchestration";
		String log4j = null;
		for (String arg : args) {
			if (arg.startsWith("name=")) {
				name = arg.substring("name=".length());
			} else if (arg.startsWith("log4j=")) {
				log4j = arg.substring("log4j=".length());
			}
		}
		if (log4j != null && new File(log4j).isFile()) {
			PropertyConfigurator.configure(log4j);
		}
		System.exit(new JobRunner(name, log4j).main(args));
	}
}
