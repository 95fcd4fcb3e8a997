// Stand-in for the WebSphere admin client API (not on Maven Central); the calls answer from the in-memory cell (StandInCell).
package com.ibm.websphere.management.application;

import java.util.Properties;

public class AppNotification {

	public String taskName;
	public String taskStatus;
	public String subtaskName;
	public String subtaskStatus;
	public Properties props;
}
