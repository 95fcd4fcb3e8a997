// Stand-in for the WebSphere admin client API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package com.ibm.websphere.management.application;

import java.util.Properties;

public class AppNotification {

	public String taskName;
	public String taskStatus;
	public String subtaskName;
	public String subtaskStatus;
	public Properties props;
}
