/*
 * Builds an MqscDeployable for one queue manager. createInstance picks one of four deployer
 * classes by the queue manager's deployment mode. It then copies connection details from the queue
 * manager, and the client executable path and preview flag from the Properties given to the
 * constructor. Input and output files are not set here, so callers must set them before deploy.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.mqsc.deployer;

import com.jalvilia.rapiddeploy.domain.wmq.QueueManager;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.mqsc.deployer.impl.ClientChlTabMqscDeployer;
import com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.mqsc.deployer.impl.ClientMqscDeployer;
import com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.mqsc.deployer.impl.LocalMqscDeployer;
import com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.mqsc.deployer.impl.ServerMqscDeployer;
import com.jalvilia.rapiddeploy.utilities.config.RDFactory;

import java.util.Properties;

public class MqscDeployerFactory extends RDFactory<MqscDeployerFactory> {
	protected final Properties props;

	public MqscDeployerFactory(Properties props) {
		this.props = props;
	}

	public MqscDeployable createInstance(QueueManager qmgr) throws RapidDeployException {

	
		Integer deploymentMode = qmgr.getDeploymentMode().getValue();
		String qmgrHostName = qmgr.getQmgrHostName();
		String qmgrName = qmgr.getQmgrPhysicalName();
		int qmgrPort = qmgr.getQmgrPort();
		String svrConnChl = qmgr.getSvrConnChl();
		String timeout = qmgr.getTimeoutSeconds();

		// isZos is true only for the exact string "zOS"; a null operating system throws
		// NullPointerException here.
		Boolean isZos = qmgr.getOperatingSystem().equals("zOS");

		MqscDeployable deployer = null;

		// A mode value that matches none of the four constants, including null, reaches the
		// exception below.
		if (QueueManager.DEPLOYMODE_CLIENT.equals(deploymentMode)) {
			deployer = new ClientMqscDeployer(deploymentMode);

		} else if (QueueManager.DEPLOYMODE_CLIENT_CHLTAB.equals(deploymentMode)) {
			deployer = new ClientChlTabMqscDeployer(deploymentMode);

		} else if (QueueManager.DEPLOYMODE_SERVER.equals(deploymentMode)) {
			deployer = new ServerMqscDeployer(deploymentMode);
		} else if (QueueManager.DEPLOYMODE_LOCAL.equals(deploymentMode)) {
			deployer = new LocalMqscDeployer(deploymentMode);
		} else
			throw new RapidDeployException("Invalid deployment method in configuration file");

		deployer.setClientMqscExec(props.getProperty("wmq.qmgr.mqsc.client"));
		deployer.setQmgr(qmgrName);
		// Boolean.valueOf gives true only for "true" in any case, so a missing property leaves
		// preview mode off.
		deployer.setPreviewMode(Boolean.valueOf(props.getProperty("wmq.qmgr.previewmode")));
		deployer.setHostname(qmgrHostName);
		deployer.setPort(Integer.toString(qmgrPort));
		deployer.setSvrConn(svrConnChl);
		deployer.setTimeout(timeout);
		deployer.setIsZos(isZos);
		return deployer;
	}

	/**
	 * The factory method from RDFactory that takes no arguments is unsupported here and always
	 * throws.
	 */
	@Override
	public MqscDeployerFactory createInstance() {
		// not needed
		throw new RapidDeployException("Not implemented method!");
	}

}
