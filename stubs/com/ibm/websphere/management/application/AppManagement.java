// Stand-in for the WebSphere admin client API (not on Maven Central); the calls answer from the in-memory cell (StandInCell).
package com.ibm.websphere.management.application;

import com.ibm.websphere.management.exception.AdminException;

import java.util.Hashtable;
import java.util.Vector;

public interface AppManagement {

	Vector<?> listApplications(Hashtable<?, ?> prefs, String sessionId) throws AdminException;

	Vector<?> getApplicationInfo(String appName, Hashtable<?, ?> prefs, String sessionId) throws AdminException;

	boolean checkIfAppExists(String appName, Hashtable<?, ?> prefs, String sessionId) throws AdminException;

	void installApplication(String earFile, String appName, Hashtable<?, ?> prefs, String sessionId) throws AdminException;

	void updateApplication(String appName, String moduleUri, String earFile, String operation, Hashtable<?, ?> prefs, String sessionId)
			throws AdminException;

	String getDistributionStatus(String appName, Hashtable<?, ?> prefs, String sessionId) throws AdminException;
}
