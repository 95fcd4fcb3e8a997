package com.jalvilia.rapiddeploy.domain.wmq;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.utilities.config.WMQPropertyCache;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

/**
 * The MQSC definitions of one queue manager, read from an MQSC text or from a snapshot that saveqmgr takes of the
 * queue manager (reached as a client through MQSERVER). The text is parsed into commands: lines starting with '*'
 * are comments, a trailing '-' continues the command on the next line and a trailing '+' does so without the next
 * line's leading blanks. Definitions of the default objects (SYSTEM.*) are kept only with keepDefaultParameters,
 * DEFINE SUB commands only with snapshotSubscriptions. On the way out the queue manager name, host and port become
 * the tokens that the MQSC handler replaces on deployment, and what subcomponentRegex matches becomes
 * subcomponentToken.
 */
public class WMQRepository {

	private static final Pattern OBJECT_NAME = Pattern.compile("^\\w+\\s+\\w+\\s*\\(\\s*'?([^)']*)");
	private static final Pattern DEFINE_SUB = Pattern.compile("^DEFINE\\s+SUB\\b.*", Pattern.CASE_INSENSITIVE);

	private final List<String> commands = new ArrayList<String>();
	private String snapshotExec;
	private String tempDir;
	private String queueManager;
	private String host;
	private String port;
	private String channel;
	private String subcomponentRegex;
	private String subcomponentToken;
	private boolean snapshotSubscriptions;
	private boolean keepDefaultParameters;

	public void takeSnapshot(Log log) throws CommandExecutionException, CommandInvocationException, IOException {
		File saved = new File(tempDir, queueManager + "_saveqmgr.mqsc");
		Map<String, String> env = new HashMap<String, String>();
		env.put("MQSERVER", channel + "/TCP/" + host + "(" + port + ")");
		String[] command = { StringUtils.defaultIfBlank(snapshotExec, "saveqmgr"), "-m", queueManager, "-f", saved.getAbsolutePath() };
		log.info("Taking a snapshot of queue manager " + queueManager + " through " + env.get("MQSERVER"));
		LocalScriptRunner.getInstance(log).run(command, true, env, tempDir);
		try (Reader reader = new FileReader(saved)) {
			loadFile(reader);
		} finally {
			FileUtils.deleteQuietly(saved);
		}
		log.info("Read " + commands.size() + " MQSC commands of queue manager " + queueManager);
	}

	public void loadFile(Reader reader) throws IOException {
		BufferedReader lines = new BufferedReader(reader);
		StringBuilder command = new StringBuilder();
		boolean stripLeadingBlanks = false;
		String line;
		while ((line = lines.readLine()) != null) {
			if (stripLeadingBlanks) {
				line = StringUtils.stripStart(line, null);
			}
			String text = StringUtils.stripEnd(line, null);
			if (command.length() == 0 && (text.trim().isEmpty() || text.trim().startsWith("*"))) {
				continue;
			}
			stripLeadingBlanks = text.endsWith("+");
			if (stripLeadingBlanks || text.endsWith("-")) {
				command.append(text, 0, text.length() - 1);
			} else {
				command.append(text);
				addCommand(command.toString().trim());
				command.setLength(0);
			}
		}
		if (command.length() > 0) {
			addCommand(command.toString().trim());
		}
	}

	private void addCommand(String command) {
		Matcher name = OBJECT_NAME.matcher(command);
		if (!keepDefaultParameters && name.find() && name.group(1).trim().toUpperCase().startsWith("SYSTEM.")) {
			return;
		}
		if (!snapshotSubscriptions && DEFINE_SUB.matcher(command).matches()) {
			return;
		}
		commands.add(command);
	}

	public String getMqscWithTokens() {
		String mqsc = commands.isEmpty() ? "" : StringUtils.join(commands, "\n") + "\n";
		if (StringUtils.isNotBlank(subcomponentRegex)) {
			mqsc = mqsc.replaceAll(subcomponentRegex, Matcher.quoteReplacement(subcomponentToken));
		}
		String prefix = WMQPropertyCache.getProperty("rapiddeploy.wmq.token.prefix");
		String suffix = WMQPropertyCache.getProperty("rapiddeploy.wmq.token.suffix");
		if (StringUtils.isNotBlank(host) && StringUtils.isNotBlank(port)) {
			mqsc = mqsc.replace(host + "(" + port + ")",
					prefix + WMQPropertyCache.getProperty("rapiddeploy.wmq.queuemanager.token.hostname") + suffix + "("
							+ prefix + WMQPropertyCache.getProperty("rapiddeploy.wmq.queuemanager.token.port") + suffix + ")");
		}
		if (StringUtils.isNotBlank(queueManager)) {
			String token = prefix + WMQPropertyCache.getProperty("rapiddeploy.wmq.queuemanager.token.name") + suffix;
			mqsc = mqsc.replaceAll("(?<![\\w%])" + Pattern.quote(queueManager) + "(?![\\w%])", Matcher.quoteReplacement(token));
		}
		return mqsc;
	}

	public void setSnapshotExec(String snapshotExec) {
		this.snapshotExec = snapshotExec;
	}

	public void setTempDir(String tempDir) {
		this.tempDir = tempDir;
	}

	public void setQueueManager(String queueManager) {
		this.queueManager = queueManager;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setSubcomponentRegex(String subcomponentRegex) {
		this.subcomponentRegex = subcomponentRegex;
	}

	public void setSubcomponentToken(String subcomponentToken) {
		this.subcomponentToken = subcomponentToken;
	}

	public void setSnapshotSubscriptions(boolean snapshotSubscriptions) {
		this.snapshotSubscriptions = snapshotSubscriptions;
	}

	public void setKeepDefaultParameters(boolean keepDefaultParameters) {
		this.keepDefaultParameters = keepDefaultParameters;
	}
}
