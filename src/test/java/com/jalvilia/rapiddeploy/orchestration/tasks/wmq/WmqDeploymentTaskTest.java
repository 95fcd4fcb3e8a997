package com.jalvilia.rapiddeploy.orchestration.tasks.wmq;

import static org.junit.Assert.assertEquals;

import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.JobRunner;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WmqDeploymentTaskTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private File write(String path, String content) throws Exception {
		File file = new File(dir.getRoot(), path);
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		return file;
	}

	@Test
	public void deploysTheMqscFilesOfTheQueueManagerWithItsTokensReplaced() throws Exception {
		write("archive/mqsc/QM1/QUEUES/orders.mqsc", "DEFINE QLOCAL(ORDERS) DESCR('@@MQSC_FILE_NAME@@ on @@QM_NAME@@')\n"
				+ "DEFINE CHANNEL(TO.@@QM_NAME@@) CHLTYPE(SDR) CONNAME('@@QM_HOST@@(@@QM_PORT@@)')\n");
		write("archive/mqsc/QM2/QUEUES/other.mqsc", "DEFINE QLOCAL(OTHER)\n");
		// runmqsc as a client: the command line and the MQSC it was given go to its output file
		File client = write("bin/runmqsc", "#!/bin/sh\nargs=\"$*\"\nwhile [ $# -gt 0 ]; do case $1 in -i) in=$2;; -o) out=$2;; esac; shift; done\n"
				+ "{ echo \"$args\"; cat \"$in\"; } > \"$out\"\n");
		File conf = write("wmq.properties", "wmq.qmgr.names=QM1\nwmq.qmgr.QM1.os=Linux\nwmq.qmgr.QM1.connection=QM1:mq01:1414:APP.SVRCONN\n"
				+ "wmq.qmgr.QM1.folderstoinclude=QUEUES\nwmq.qmgr.QM1.deploymentmode=client\nwmq.qmgr.mqsc.client=" + client + "\n");
		File overrides = write("overrides.properties", "");
		File definition = write("deploy.xml", "<batchDefinition><tasks>"
				+ "<task name=\"Deploy\" class=\"" + WmqDeploymentTask.class.getName() + "\">"
				+ "<parameter name=\"wmqmaintainOperation\">updateQmgr</parameter>"
				+ "<parameter name=\"wmqmaintainDataRootRelativePath\">mqsc</parameter>"
				+ "<parameter name=\"configurationPropertyFilePath\">" + conf + "</parameter>"
				+ "<parameter name=\"searchReplacePropertyFilePath\">" + overrides + "</parameter>"
				+ "</task></tasks></batchDefinition>");

		int rc = new JobRunner("wmq", null).main(new String[] { "definition=" + definition, "log4j=none",
				"archiveRoot=" + new File(dir.getRoot(), "archive") });

		assertEquals(0, rc);
		String input = new File(dir.getRoot(), "archive/mqsc/QM1/QUEUES/orders.ovr").getAbsolutePath();
		assertEquals("-c APP.SVRCONN -l -h mq01(1414) -m QM1 -i " + input + " -o " + input.replace(".ovr", ".out") + "\n"
				+ "DEFINE QLOCAL(ORDERS) DESCR('orders on QM1')\n"
				+ "DEFINE CHANNEL(TO.QM1) CHLTYPE(SDR) CONNAME('mq01(1414)')\n",
				FileUtils.readFileToString(new File(input.replace(".ovr", ".out")), StandardCharsets.UTF_8));
		assertEquals(false, new File(dir.getRoot(), "archive/mqsc/QM2/QUEUES/other.out").exists());
	}

	@Test
	public void eachOptionalTokenIsRemovedUpToItsOwnSuffix() throws Exception {
		write("archive/mqsc/QM1/QUEUES/orders.mqsc", "DEFINE QLOCAL(ORDERS) <<MAXDEPTH(5000)>> DESCR('orders') <<TRIGGER>>\n");
		File client = write("bin/runmqsc", "#!/bin/sh\nwhile [ $# -gt 0 ]; do case $1 in -i) in=$2;; -o) out=$2;; esac; shift; done\ncat \"$in\" > \"$out\"\n");
		client.setExecutable(true);
		File conf = write("wmq.properties", "wmq.qmgr.names=QM1\nwmq.qmgr.QM1.os=Linux\nwmq.qmgr.QM1.connection=QM1:mq01:1414:APP.SVRCONN\n"
				+ "wmq.qmgr.QM1.folderstoinclude=QUEUES\nwmq.qmgr.QM1.deploymentmode=client\nwmq.qmgr.mqsc.client=" + client + "\n");
		File definition = write("deploy.xml", "<batchDefinition><tasks><task name=\"Deploy\" class=\"" + WmqDeploymentTask.class.getName() + "\">"
				+ "<parameter name=\"wmqmaintainOperation\">updateQmgr</parameter><parameter name=\"wmqmaintainDataRootRelativePath\">mqsc</parameter>"
				+ "<parameter name=\"configurationPropertyFilePath\">" + conf + "</parameter>"
				+ "<parameter name=\"searchReplacePropertyFilePath\">" + write("overrides.properties", "") + "</parameter></task></tasks></batchDefinition>");
		Properties saved = new Properties();
		saved.putAll(PropertyCache.getProperties());
		PropertyCache.getProperties().setProperty("rapiddeploy.wmq.optional.token.prefix", "<<");
		PropertyCache.getProperties().setProperty("rapiddeploy.wmq.optional.token.suffix", ">>");
		try {
			assertEquals(0, new JobRunner("wmq", null).main(new String[] { "definition=" + definition, "log4j=none",
					"archiveRoot=" + new File(dir.getRoot(), "archive") }));
		} finally {
			PropertyCache.getProperties().clear();
			PropertyCache.getProperties().putAll(saved);
		}
		assertEquals("DEFINE QLOCAL(ORDERS)  DESCR('orders') \n",
				FileUtils.readFileToString(new File(dir.getRoot(), "archive/mqsc/QM1/QUEUES/orders.out"), StandardCharsets.UTF_8));
	}
}
