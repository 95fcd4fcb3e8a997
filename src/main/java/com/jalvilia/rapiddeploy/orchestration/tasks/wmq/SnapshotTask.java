/*
 * Captures a snapshot of an IBM MQ queue manager's definitions and stores it as MQSC text. runTask
 * reads the connection and filter settings, configures a WMQRepository, takes the snapshot and
 * writes the tokenised MQSC to a file in a new snapshot directory. It then compacts that directory
 * and either uploads the result or leaves it on the target. Any Exception is rethrown as a
 * RapidDeployException that carries the full stack text.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wmq;

import com.jalvilia.rapiddeploy.domain.wmq.WMQRepository;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractSnapshotTask;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SnapshotTask extends AbstractSnapshotTask {

	private static final Log log = LogFactory.getLog(SnapshotTask.class);
	


	@Override
	protected Log getLog() {
		return log;
	}
	
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		try {


			String queueManager =getValueFromScope("queueManagerName", "", false);
			String server = getTaskParameter("hostname", "localhost");
			// The host and port default to localhost and 1414 when these task parameters are not
			// set.
			String port = getTaskParameter("port", "1414");
			String chl =getValueFromScope("channel", "JALVILIA.SVRCONN", false);
			String regularExpression =getValueFromScope("regularExpression", "", true);
			// The token is wrapped below in the data dictionary start and end delimiters. For
			// example, with "@@" on each side it becomes "@@JALVILIA.SVRCONN@@".
			String regularExpressionToken =getValueFromScope("regularExpressionToken", "JALVILIA.SVRCONN", true);
			boolean snapshotDefaultParameters = getValueFromScope("snapshotDefaultParameters", false, true);
			boolean snapshotSubscriptions = getValueFromScope("snapshotSubscriptions", false, true);
			String saveQmgrPath=getValueFromScope("saveQmgrPath", "", true);
			String startDelimiter = PropertyCache.getProperty("data.dictionary.delim.start");
			String endDelimiter = PropertyCache.getProperty("data.dictionary.delim.end");

			File snapshotDirectory = createSnapshotDirectory();
			// The file is named after the queue manager: for example, QM1 gives QM1_snapshot.msqc
			// inside the snapshot directory.
			File file = new File(snapshotDirectory + sep + queueManager
					+ "_snapshot.msqc");

			WMQRepository wmqr = new WMQRepository();
			
			wmqr.setSnapshotExec(saveQmgrPath);
			wmqr.setTempDir(OsUtils.getTmpDir());
			
			wmqr.setQueueManager(queueManager);
			wmqr.setHost(server);
			wmqr.setPort(port);
			wmqr.setChannel(chl);
			
			wmqr.setSubcomponentRegex(regularExpression);
			wmqr.setSubcomponentToken(startDelimiter +regularExpressionToken+endDelimiter);
			wmqr.setSnapshotSubscriptions(snapshotSubscriptions);
			wmqr.setKeepDefaultParameters(snapshotDefaultParameters);
			// takeSnapshot is given the masked-password log, and the MQSC text is read from the
			// repository only after that call.
			wmqr.takeSnapshot(getMaskedPasswordLog());
			String snapshotMqsc = wmqr.getMqscWithTokens();
			// The file is written in the JVM's default charset, so its encoding follows the
			// platform where the task runs.
			FileUtils.writeStringToFile(file, snapshotMqsc,
					Charset.defaultCharset());

			File snapshotFile = compactSnapshot(snapshotDirectory, true);
			// isSaveOnTarget decides whether the compacted file is sent to the RapidDeploy server
			// or stays at its path on the target.
			if (!isSaveOnTarget()) {
				uploadSnapshotFile(snapshotFile);
				getLog().info("Uploaded snapshot file to the RapidDeploy server.");
			} else {
				getLog().info("Saved snapshot file locally in the target server ["+ snapshotFile.getAbsolutePath() + "]");
			}

		} catch (Exception ex) {
			throw new RapidDeployException(
					"Could not take Snapshot. Error: "
							+ ExceptionHelper.stack2string(ex));
		}
	}
	
	@Override
	public String getEnvironmentProductType() {
		return "IBM MQ domain";
	}
}
