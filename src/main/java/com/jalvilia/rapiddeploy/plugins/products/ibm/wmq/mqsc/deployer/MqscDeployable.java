/*
 * Declares a deployer that is configured through setters for connection details, files, timeout
 * and modes, and then runs an MQSC input file when deploy is called.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.mqsc.deployer;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

public interface MqscDeployable {
	public void deploy() throws RapidDeployException;
	
	

	public void setQmgr(String qmgr);

	public void setHostname(String hostname);

	public void setPort(String port);

	public void setSvrConn(String svrConn);

	public void setInputFile(String inputFile);

	public void setOutputFile(String outputFile);

	public void setClientMqscExec(String clientMqscExec);

	/**
	 * Returns true when the given command output shows an MQSC error.
	 */
	public Boolean checkOutputError(String mqscOutput);

	public void setPreviewMode(Boolean previewMode);

	public void setIsZos(Boolean isZos);

	public void setTimeout(String timeout);
}
