package com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.mqsc.deployer.impl;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.mqsc.deployer.MqscDeployable;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractMqscDeployer implements MqscDeployable {
    
	private static final Log logger = LogFactory.getLog(AbstractMqscDeployer.class);

	private String qmgr;
	private String hostname;
	private String port;
	private String svrConn;
	private String inputFile;
	private String outputFile;
	private String clientMqscExec;
	private Boolean previewMode = false;

	

    private Boolean isZos = false;    
    private String timeout;
    private String executableShell;
    private String executableShellArg;
    private String catFile;

	private final LinkedList<String> commandArguments = new LinkedList<String>();
	private String executable;
	

	protected AbstractMqscDeployer(final Integer deploymentMethod) {
		logger.info("Operating System = " + OsUtils.getOsName());
		if (OsUtils.isWindows())  {
			thisIsWindows();
		}
		else {
			thisIsUnix(OsUtils.getOsName());
		}
	}

	public String getExecutableShell() {
		return executableShell;
	}

	public void setExecutableShell(String executableShell) {
		this.executableShell = executableShell;
	}

	public String getExecutableShellArg() {
		return executableShellArg;
	}

	public void setExecutableShellArg(String executableShellArg) {
		this.executableShellArg = executableShellArg;
	}

	public String getCatFile() {
		return catFile;
	}

	public void setCatFile(String catFile) {
		this.catFile = catFile;
	}

	public String getQmgr() {
		return qmgr;
	}

	@Override
	public void setQmgr(final String qmgr) {
		this.qmgr = qmgr;
	}

	public String getHostname() {
		return hostname;
	}

	@Override
	public void setHostname(final String hostname) {
		this.hostname = hostname;
	}

	public String getPort() {
		return port;
	}

	@Override
	public void setPort(final String port) {
		this.port = port;
	}

	public String getSvrConn() {
		return svrConn;
	}

	@Override
	public void setSvrConn(final String svrConn) {
		this.svrConn = svrConn;
	}

	public String getInputFile() {
		return inputFile;
	}

	@Override
	public void setInputFile(final String inputFile) {
		this.inputFile = inputFile;
	}

	public String getOutputFile() {
		return outputFile;
	}

	@Override
	public void setOutputFile(final String outputFile) {
		this.outputFile = outputFile;
	}

	public String getClientMqscExec() {
		return clientMqscExec;
	}

	@Override
	public void setClientMqscExec(final String clientMqscExec) {
		this.clientMqscExec = clientMqscExec;
	}

	public Boolean isPreviewMode() {
		return previewMode;
	}

	@Override
	public void setPreviewMode(final Boolean previewMode) {
		this.previewMode = previewMode;
	}
	public Boolean getIsZos() {
		return isZos;
	}

	@Override
	public void setIsZos(final Boolean isZos) {
		this.isZos = isZos;
	}
    public String getTimeout() {
		return timeout;
	}

	@Override
	public void setTimeout(final String timeout) {
		this.timeout = timeout;
	}

	/**
	 * Codes that mark a failure even when the line does not also say "error" or "abnormal".
	 */
	private static final String[] errorCodes = { "AMQ8151", "AMQ8430", "AMQ8416", "AMQ8146", "AMQ8453" };
    /**
     * checkOutputError - Checks for error in output when executing MQSC
     *
     * @param mqscOutput
     *            - output of the command
     */
    @Override
    public Boolean checkOutputError(final String mqscOutput) {
        // A line counts as an error only if it has both an AMQ or CSQ prefix and the word error or
        // abnormal, in any case.
        final StringTokenizer st = new StringTokenizer(mqscOutput, "\n");
        Boolean hasError = false;
        while (st.hasMoreTokens()) {
            final String outputLine = st.nextToken();
            if (((outputLine.indexOf("AMQ") > -1) || (outputLine.indexOf("CSQ") > -1))
                    && ((outputLine.toLowerCase().indexOf("error") > -1) || (outputLine.toLowerCase().indexOf(
                            "abnormal") > -1))) {
            	logger.error("ERROR: Found Error In The Output: " + outputLine);
                hasError = true;
            }
        }
        // This scan covers the whole text, so a code split across lines is not found, but one on
        // any line is.
        for (final String error : errorCodes) {
            if (mqscOutput.indexOf(error) > -1) {
            	logger.error("ERROR: Found Error Code: " + error);
                hasError = true;
            }
        }
        return hasError;
    }
    
    /**
	 * executes a deployment command and displays output log file or throws
	 * RapidDeploy exception if any error occurred
	 *
	 * @param inputFile
	 *            the text file used as input for the deployment command (e.g.
	 *            mqsc file)
	 * @param outputFile
	 *            the file in which the output of the deployment command is
	 *            written
	 */
	protected void executeDeployment(final String inputFile, final String outputFile) {
		executeDeployment(inputFile, outputFile, 0, new HashMap<String, String>());
	}
	
	/**
	 * executes a deployment command and displays output log file or throws
	 * RapidDeploy exception if any error occurred
	 *
	 * @param inputFile
	 *            the text file used as input for the deployment command (e.g.
	 *            mqsc file)
	 * @param outputFile
	 *            the file in which the output of the deployment command is
	 *            written
	 * @param successCode
	 *            the code that the OS will return to signify command has
	 *            completed successfully
	 */
	protected void executeDeployment(final String inputFile, final String outputFile, final Integer successCode) {
		executeDeployment(inputFile, outputFile, successCode, new HashMap<String, String>());
	}
	
	/**
	 * executes a deployment command and displays output log file or throws
	 * RapidDeploy exception if any error occurred
	 *
	 * @param inputFile
	 *            the text file used as input for the deployment command (e.g.
	 *            mqsc file)
	 * @param outputFile
	 *            the file in which the output of the deployment command is
	 *            written
	 * @param environmentVariables
	 *            environment variables passed to the command
	 */
	protected void executeDeployment(final String inputFile, final String outputFile, final Map<String, String> environmentVariables) {
		executeDeployment(inputFile, outputFile, 0, environmentVariables);
	}

	/**
	 * executes a deployment command and displays output log file or throws
	 * RapidDeploy exception if any error occurred
	 *
	 * @param inputFile
	 *            the text file used as input for the deployment command (e.g.
	 *            mqsc file)
	 * @param outputFile
	 *            the file in which the output of the deployment command is
	 *            written
	 * @param successCode
	 *            the code that the OS will return to signify command has
	 *            completed successfully
	 * @param environmentVariables
	 *            environment variables passed to the command
	 */
	protected void executeDeployment(final String inputFile, final String outputFile, final Integer successCode, final Map<String, String> environmentVariables) {
	

        // In preview mode nothing runs and no output file is read; only the command and the input
        // file are logged.
        if (!isPreviewMode()) {
        	boolean errorOccurred = false;
        	
            try {

                displayFile(inputFile, true);

                logger.info("Running Command: " + printCommand());
                // A failure to run is recorded but not rethrown here, so the output file is still
                // scanned and shown before the single exception below.
                executeCommand(successCode.intValue(), environmentVariables);

            } catch (Exception e) {
            	errorOccurred = true;
            	logger.error(e.getMessage(), e);
			}
            
			try {
				// open up and read the log file
				final BufferedReader logFile = new BufferedReader(new FileReader(outputFile));
				try {
					String line;
					while ((line = logFile.readLine()) != null) {
						// Each line is checked alone, so the whole-text code scan in
						// checkOutputError also works per line here.
						if (checkOutputError(line)) {
							errorOccurred = true;
						}
					}
				} finally {
					logFile.close();
				}
			} catch (final IOException e) {
				logger.error(e.getMessage(), e);
				throw new RapidDeployException("Error opening/reading output file: " + outputFile);
			}
			// Any error shows the full output at info level; a clean run only logs it at debug
			// level.
			if (errorOccurred) {
				logger.info(
						"Mqsc command has produced an error or errors.\n\n\nHere is the full output file produced:\n\n\n");
				logger.info(
						"\n--------------------------------- START OF ERROR OUTPUT FILE ------------------------------------------\n");
				displayFile(outputFile, false);
				logger.info(
						"\n--------------------------------- END OF ERROR OUTPUT FILE ------------------------------------------\n");
				throw new RapidDeployException(
						"Mqsc command has produced an error or errors.\n\nThe output of log file " + outputFile
								+ " can be seen above.");
			} else {
				logger.debug(
						"\n--------------------------------- START OF OUTPUT FILE ------------------------------------------\n");
				displayFile(outputFile, true);
				logger.debug(
						"\n--------------------------------- END OF OUTPUT FILE ------------------------------------------\n");
				logger.info("Script successfully deployed");
			}

		} else

		
        {
            runningInPreviewMode(printCommand(),inputFile);
        }

    }



    private void displayFile(final String filePath, final boolean debug) {
        final File f = new File(filePath);
        // The buffer is sized from the file length before reading; a file that cannot be read is
        // logged and shown as zeros of that length or as empty.
        final byte[] buffer = new byte[(int) f.length()];
        FileInputStream fin = null;
        DataInputStream dataInputStream = null;
        try {
            fin = new FileInputStream(f);
            dataInputStream = new DataInputStream(fin);
            dataInputStream.readFully(buffer);
        } catch (final IOException ioe) {
        	logger.error("Unable to display file: " + filePath, ioe);
        } finally {
        	// Closing both streams is harmless; the second close on an already closed stream does
        	// nothing.
        	IOUtils.closeQuietly(fin);
        	IOUtils.closeQuietly(dataInputStream);
        }
        // Bytes are decoded with the platform default charset.
        final String s = new String(buffer);
        if (debug) {
        	logger.debug(s);
        }
        else {
        	logger.info(s);
        }
    }
    
    /**
     * Logs the command and the MQSC file that would be run, without running them (preview mode)
     *
     */
    private void runningInPreviewMode(final String command, final String inputFile) {

        logger.info("\n\nPM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM\n\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! PREVIEW MODE - NOT RUNNING MQSC !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n\nPM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM\n\n");
        logger.info("This is the Command that would be run:");
        // The command is printed again here rather than using the command parameter, so both show
        // the same text.
        logger.info(printCommand() + "\n");
        try {
            // Open the MQSC File to read
        	logger.info("MQSC File " + new File(inputFile).getName() + " to be deployed against " + this.qmgr + ":");
            final BufferedReader br = new BufferedReader(new InputStreamReader(new DataInputStream(new FileInputStream(
                    inputFile))));
            try {
                String strLine;
                // Read File Line By Line
                while ((strLine = br.readLine()) != null) {
                    logger.info(strLine);
                }
            } finally {
                br.close();
            }
            logger.info("\n\nPM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM\n\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! PREVIEW MODE - NOT RUNNING MQSC !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n\nPM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM PM\n\n");
        } catch (final Exception e) {
        	logger.error(e.getMessage(), e);
            throw new RapidDeployException("Error opening/reading input file: " + inputFile);
        }
    }

 

	/**
	 * Shell, shell argument and cat command are set once per instance from the operating system
	 * running this code.
	 */
	private void thisIsWindows() {
		setExecutableShell("cmd");
		setExecutableShellArg("/c");
		setCatFile("type");
	}

	private void thisIsUnix(String os) {
		setExecutableShell("/bin/sh");
		setExecutableShellArg("-c");
		setCatFile("cat");
	}

	public void setExecutable(final String executable) {
		this.executable = executable;
	}

	protected void addCommandArgument(final String argument) {
		// Null and empty arguments are dropped, so a missing optional value such as a channel name
		// just disappears from the command line.
		if ((argument != null) && (argument.length() > 0)) {
			commandArguments.add(argument);
		}
	}
	
	/**
	 * Must be called before building a new command because arguments accumulate across calls.
	 */
	protected void clearCommands() {
		commandArguments.clear();
	}

	protected String executeCommand() throws CommandExecutionException, CommandInvocationException {
		return executeCommand(0, new HashMap<String, String>());
	}
	
	protected String executeCommand(final int successCode) throws CommandExecutionException, CommandInvocationException {
		return executeCommand(successCode, new HashMap<String, String>());
	}
	
	protected String executeCommand(final Map<String, String> environmentVariables) throws CommandExecutionException, CommandInvocationException {
		return executeCommand(0, environmentVariables);
	}
	
	protected String executeCommand(final int successCode, final Map<String, String> environmentVariables) throws CommandExecutionException, CommandInvocationException {
		// The executable is pushed onto the argument list itself, so calling this twice without
		// clearCommands repeats it and keeps it in later printCommand output.
		commandArguments.addFirst(executable);
		// The working directory is the input file's folder, so inputFile must be set before any
		// command runs.
		return LocalScriptRunner.getInstance(logger).run(commandArguments.toArray(new String[commandArguments.size()]), true, environmentVariables, new File(inputFile).getParent(), null);
	}
	
	protected String printCommand() {
		// Output always ends with a trailing space, for example "runmqsc -i a.mqsc ".
		String output = this.executable + " ";
		
		for (final String arg : commandArguments) {
			output = output.concat(arg) + " ";
		}
		return output;
	}
}
