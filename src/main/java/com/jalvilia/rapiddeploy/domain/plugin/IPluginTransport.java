package com.jalvilia.rapiddeploy.domain.plugin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.OsType;
import com.jalvilia.rapiddeploy.domain.file.FileInfo;
import com.jalvilia.rapiddeploy.domain.link.IResourceLink;
import com.jalvilia.rapiddeploy.domain.transport.TransportCredentials;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.jboss.remoting.InvokerLocator;

/**
 * A way to reach target hosts: run commands, move files, manage agents.
 */
public interface IPluginTransport extends IPluginFunction {

	String executeCommandOnTarget(String hostname, List<Message> messages, String command) throws Exception;

	/**
	 * Runs a command; transports without a terminal choice ignore the pty flag.
	 */
	default String executeCommandOnTarget(String hostname, List<Message> messages, String command, boolean pty) throws Exception {
		return executeCommandOnTarget(hostname, messages, command);
	}

	boolean canTestConnection();

	List<Message> testConnection(String hostname);

	boolean canStartAgent();

	List<Message> startAgent(String hostname);

	boolean canDeployBinaries();

	List<Message> deployAgent(String hostname);

	List<Message> deployJava(String hostname);

	boolean supportsArchitecture(OsType osType);

	List<Message> upload(String hostname, String sourcePath, String targetPath, boolean checkIdentical, boolean overwrite,
			String filesetIncludes, String filesetExcludes, String libraryIncludes, String libraryExcludes, boolean downloadBinaries,
			File logFile) throws Exception;

	void download(String hostname, String sourcePath, String targetPath, boolean checkIdentical, boolean overwrite,
			String filesetIncludes, String filesetExcludes, File logFile) throws Exception;

	List<InvokerLocator> getAllLocators();

	Map<String, String> mappingCriteria();

	String getRemoteJavaPath();

	String getRemoteAgentPath();

	boolean canSetEnvironmentVariables();

	TransportCredentials getTransportCredentials();

	List<String> listFiles(String hostname, String directoryPath, String fileNamePattern);

	List<String> listFiles(String hostname, String directoryPath, String filesetIncludes, String filesetExcludes);

	void downloadFile(String hostname, String sourceFile, String targetFile);

	void uploadFile(String hostname, String sourceFile, String targetFile);

	void deleteFile(String hostname, String remoteFile);

	IResourceLink createFileResourceLink(String hostname, String sourceFile);

	IResourceLink createDirResourceLink(String hostname, String sourcePath, String filesetIncludes, String filesetExcludes);

	FileInfo retrieveFileInformation(String hostname, String targetPath, boolean fetchSize, boolean fetchLastModified, boolean fetchChecksum);
}
