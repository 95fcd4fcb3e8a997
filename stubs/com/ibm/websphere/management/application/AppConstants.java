// Stand-in for the WebSphere admin client API (not on Maven Central): the names of the application deployment
// preferences that the deployer and the stand-in AppManagement use. A task property named like a constant here
// sets the preference that the constant names.
package com.ibm.websphere.management.application;

public class AppConstants {

	public static final String APPDEPL_LOCALE = "app.client.locale";
	public static final String APPDEPL_MODULE_TO_SERVER = "moduleToServer";
	public static final String APPDEPL_VIRTUAL_HOST = "virtualHost";
	public static final String APPDEPL_CONTENTTYPE = "contenttype";
}
