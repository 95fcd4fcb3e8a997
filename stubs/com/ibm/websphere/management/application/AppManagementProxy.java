// Stand-in for the WebSphere admin client API (not on Maven Central): application management on the in-memory cell
// (StandInCell). Installing or updating records the application and its archive in the cell (as a Deployment
// object) and reports the result to the notification listeners, as the server does.
package com.ibm.websphere.management.application;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.StandInCell;
import com.ibm.websphere.management.StandInCell.ConfigObject;
import com.ibm.websphere.management.application.client.AppDeploymentController;
import com.ibm.websphere.management.exception.AdminException;
import com.ibm.websphere.management.exception.ConnectorException;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.management.ObjectName;

public class AppManagementProxy implements AppManagement {

	private final StandInCell cell;

	private AppManagementProxy(StandInCell cell) {
		this.cell = cell;
	}

	public static AppManagementProxy getJMXProxyForClient(AdminClient adminClient) throws ConnectorException {
		if (!(adminClient instanceof StandInCell)) {
			throw new ConnectorException("Not a client of the stand-in cell: " + adminClient);
		}
		return new AppManagementProxy((StandInCell) adminClient);
	}

	@Override
	public Vector<?> listApplications(Hashtable<?, ?> prefs, String sessionId) {
		return new Vector<String>(cell.applications.keySet());
	}

	@Override
	public Vector<?> getApplicationInfo(String appName, Hashtable<?, ?> prefs, String sessionId) throws AdminException {
		return AppDeploymentController.readArchive(archive(appName), new Hashtable<Object, Object>(deployment(appName).attributes)).getAllTasks();
	}

	@Override
	public boolean checkIfAppExists(String appName, Hashtable<?, ?> prefs, String sessionId) {
		return cell.applications.containsKey(appName);
	}

	@Override
	public void installApplication(String earFile, String appName, Hashtable<?, ?> prefs, String sessionId) throws AdminException {
		if (cell.applications.containsKey(appName)) {
			throw new AdminException("Application " + appName + " is already installed");
		}
		checkArchive(earFile);
		ConfigObject deployment = new ConfigObject();
		deployment.type = "Deployment";
		deployment.contextUri = "cells/" + cell.cellName + "/applications/" + appName + ".ear/deployments/" + appName;
		deployment.href = "deployment.xml";
		deployment.displayName = appName;
		deployment.attributes.put("binariesURL", earFile);
		Object moduleToServer = prefs.get("moduleToServer");
		deployment.attributes.put("deploymentTargets", String.valueOf(((Map<?, ?>) moduleToServer).get("*")));
		try {
			cell.add(deployment);
		} catch (Exception e) {
			throw new AdminException(e);
		}
		cell.applications.put(appName, earFile);
		cell.unsaved.add(deployment.contextUri + "/" + deployment.href);
		cell.notifyListeners("InstallApplication", "Completed", new Properties());
	}

	@Override
	public void updateApplication(String appName, String moduleUri, String earFile, String operation, Hashtable<?, ?> prefs,
			String sessionId) throws AdminException {
		ConfigObject deployment = deployment(appName);
		checkArchive(earFile);
		deployment.attributes.put("binariesURL", earFile);
		cell.applications.put(appName, earFile);
		cell.unsaved.add(deployment.contextUri + "/" + deployment.href);
		cell.notifyListeners("UpdateApplication", "Completed", new Properties());
	}

	/** Answers, through a notification, the distribution of the binaries on each node of the application's targets (joined by "+"). */
	@Override
	public String getDistributionStatus(String appName, Hashtable<?, ?> prefs, String sessionId) throws AdminException {
		ConfigObject deployment = deployment(appName);
		boolean present = new File(archive(appName)).isFile();
		List<String> statuses = new ArrayList<String>();
		try {
			Set<String> nodes = new LinkedHashSet<String>();
			for (String each : String.valueOf(deployment.attributes.get("deploymentTargets")).split("\\+")) {
				ObjectName target = new ObjectName(each);
				if (target.getKeyProperty("node") != null) {
					nodes.add(target.getKeyProperty("node"));
				}
				for (ConfigObject object : cell.objects) {
					if ("ServerCluster".equals(object.type) && object.displayName.equals(target.getKeyProperty("cluster"))) {
						Object members = object.attributes.get("members");
						for (Object member : members instanceof List ? (List<?>) members : List.of(members)) {
							nodes.add(String.valueOf(((ConfigObject) member).attributes.get("nodeName")));
						}
					}
				}
			}
			for (String node : nodes) {
				statuses.add("WebSphere:cell=" + cell.cellName + ",node=" + node + ",distribution=" + present);
			}
		} catch (Exception e) {
			throw new AdminException(e);
		}
		Properties props = new Properties();
		props.setProperty("AppDistributionAll", String.join("+", statuses));
		cell.notifyListeners("AppDistributionNode", "Completed", props);
		return props.getProperty("AppDistributionAll");
	}

	private ConfigObject deployment(String appName) throws AdminException {
		for (ConfigObject object : cell.objects) {
			if ("Deployment".equals(object.type) && object.contextUri.endsWith("/deployments/" + appName)) {
				return object;
			}
		}
		throw new AdminException("Application " + appName + " is not installed");
	}

	private String archive(String appName) throws AdminException {
		return String.valueOf(deployment(appName).attributes.get("binariesURL"));
	}

	private static void checkArchive(String earFile) throws AdminException {
		if (!new File(earFile).isFile()) {
			throw new AdminException("Application archive " + earFile + " not found");
		}
	}
}
