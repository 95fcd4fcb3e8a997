package com.jalvilia.rapiddeploy.jmx.outbound.was;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.application.AppManagement;
import com.ibm.websphere.management.application.AppManagementProxy;
import com.ibm.websphere.management.application.AppNotification;
import com.ibm.websphere.management.application.client.AppDeploymentController;
import com.ibm.websphere.management.application.client.AppDeploymentException;
import com.ibm.websphere.management.application.client.AppDeploymentTask;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.config.PropertyUtils;
import com.jalvilia.rapiddeploy.utilities.lang.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.ReflectionUtils;

/**
 * This class is used to deploy, install or update a WebSphere application, mapping it
 * to a single target cluster or server of the cell, or to all of them.
 */
public class WebSphereJmxDeployer extends AbstractWebSphereJmx implements NotificationListener {
	
	// Log reference
    private static final Log log = LogFactory.getLog(WebSphereJmxDeployer.class);
    
    /** The target cluster or server you want to map the application to */
    private String target = null;
    /** Track the type of deployment task e.g. Install or Update */
    private String taskType = null;
    /** Track if the application was installed|updated successfully */
    private boolean successFlag = true;
    /** The properties delivered with the last completed task notification */
    private Properties waitProps = null;
    /** The reference to the connection to an AdminServer */
    private AdminClient adminClient = null;
    /** Reference to the AppManagementProxy object */
    private AppManagement appProxy = null;
    /** Reference to the Application Management MBean */
    private ObjectName appMBean = null;
    /** The properties to use for this deployment */
    private Properties properties;
    /** Local lock object */
    private final String waitObject = "waitObject";

    /**
     * Sets the cluster|server on which to target the deployment
     * 
     * @param configService -- configService for config locking and checkin
     * @param session -- session to distinguish lock types
     * @param targetName -- the cluster or server to target the deployment on
     * @throws ConnectorException -- default exception
     */
    @SuppressWarnings("unchecked")
	private void setTarget(ConfigService configService, Session session, String targetName) throws ConnectorException {

	    Properties props;
	    // The target string always begins with the cell of the connected server's MBean, for
	    // example "WebSphere:cell=C". A cluster or a node and server pair is then appended. The
	    // target ALL takes every cluster and server of the cell but the node agents and the
	    // deployment manager, joined by "+".
	    ObjectName serverMBean = adminClient.getServerMBean(); 
	    String cellTarget = "WebSphere:cell=" + serverMBean.getKeyProperty("cell");
	    String targetServer = "";
	    boolean all = "ALL".equals(targetName);
	    boolean foundTarget = false;

	    if (targetName != null) {
	    	try {
	    		ObjectName[] clusters = configService.resolve(session, "ServerCluster");
	    		if (clusters != null && clusters.length > 0) {
	    			for (ObjectName cluster : clusters) {
		    			props = getObjectLocation(ConfigServiceHelper.getConfigDataId(cluster).getContextUri());
		    			String clusterName = getClusterName(props);
		    			if (clusterName != null && (all || targetName.equals(clusterName))) {
		    				log.debug("Found cluster named: "  + clusterName);
		    				targetServer += "+" + cellTarget + ",cluster=" + clusterName;
		    				foundTarget = true;
		    				if (!all) break;
		    			}	    			
		    		}
	    		}
	    		
	    		// Clusters are searched before servers. If a cluster and a server share the same
	    		// name, the cluster is chosen.
	    		if (!foundTarget || all) {
	    			ObjectName[] servers = configService.resolve(session, "Server");
	    			if (servers != null && servers.length > 0) {
	    				for (ObjectName server : servers) {
	    					props = getObjectLocation(ConfigServiceHelper.getConfigDataId(server).getContextUri());
	    					String serverName = getServerName(props);
	    					if (all && ("nodeagent".equals(serverName) || "dmgr".equals(serverName))) continue;
	    					if (serverName != null && (all || targetName.equals(serverName))) {
	    						String nodeName = getNodeName(props);
	    	    				log.debug("Found server named: "  + serverName + " on node named: " + nodeName);
	    	    				targetServer += "+" + cellTarget + ",node=" + nodeName;
	    	    				targetServer += ",server=" + serverName;
	    	    				foundTarget = true;
	    	    				if (!all) break;
	    					}
	    				}
	    			}
	    		}
				
			} catch (ConfigServiceException e) {
				log.error(e.getMessage());
			}        	    	
	    }	    	
	    
	    // This is reached when targetName is null, when no name matched, or when config resolution
	    // failed (that failure is only logged above). In every such case the deployment stops
	    // before anything is installed.
	    if (!foundTarget) {
	    	throw new RapidDeployException("Did not find target cluster or server named [" 
	    			+ targetName + "] to deploy the application to.  Please check the target server or cluster exists.");
	    }
	    target = targetServer.substring(1);
	    log.info("Target mapping is: " + target);
    }	
	
    /**
     * Deploy the application to the selected application server(s).
     * 
     * @param adminClient
     * @param appName -- The name of the application after it is installed into the WebSphere configuration
     * @param appFile -- The absolute file object|file linking to the application file to deploy
     * @param target -- WebSphere target where the application will be deployed to
     * @param properties -- Properties to support target|deployment detail
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
	public void doDeployment(AdminClient adminClient, String appName, String appFile, String target, Properties properties) throws Exception { 
    	this.properties = properties;
        this.adminClient = adminClient;
        log.debug("JMX Client created");
        
        getAppManagementMBean();
        createAppMgmtProxy();
        log.debug("AppManagement Proxy created");
        
        ConfigService configService = WebSphereJmxHelper.getConfigService(adminClient);
    	Session session = getSession("RD-Deployer");

    	// Get available target mappings
        setTarget(configService, session, target);
        
        // Install application
        installApplication(appFile, appName);

        int count = 0;

        // The status only reflects the last task to run, the install or update. The application is
        // started only when that task reported Completed.
        if (getNotfStatus()) {
            log.debug("Installation completed");

            // Check when the app is started. Possible distribution values are true,false,unknown
            String appStatus = getDistributionStatus(appName);

            // Polls once per second, for at most 1200 tries (about 20 minutes), while binaries are
            // still being expanded. Each try can itself block for up to 10 minutes waiting for its
            // notification.
            while (appStatus != null && appStatus.equals("false") && count < 1200) {
                log.debug("Application Binaries are not yet expanded on the Node");

                // let's wait a while before next evaluation if app does not start right away
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    log.error(ie.getMessage(), ie);
                }

                count++;
                appStatus = getDistributionStatus(appName);
            }

            if (appStatus != null) {

                if (appStatus.equals("true")) {
                    log.debug("Application Binaries are expanded on the Node");
                    log.debug("Starting the Application.....");
                    log.debug("Start result:" + startApplication(appName));
                } else if (appStatus.equals("unknown")) {
                    log.debug("Distribution status is unknown - NodeAgent is not reachable");
                } else {
                    log.debug("Application Binaries are not expanded on the Node: " + appStatus);
                }
            } else {
                log.debug("Failed to get App Distribution Status");
            }
        }

        // The listener is removed before saving and syncing, so no later notification can change
        // the flag or wake a waiter.
        close();
        super.checkChanges(adminClient, configService, session);
        super.saveAndSync(adminClient, configService, session);
        // The session is discarded after saveAndSync, so that call must have committed the changes
        // already.
        configService.discard(session);
		log.debug("End");
    }

    /**
     * Get the reference to the WebSphere Application Management mbean
     */
    private void getAppManagementMBean() {
        try {
            String query = "WebSphere:type=AppManagement,*";
            ObjectName queryName = new ObjectName(query);
            Set<?> names = adminClient.queryNames(queryName, null);
            if (names.isEmpty()) {
                log.debug("AppManagement MBean was not found");
                throw new RapidDeployException("AppManagement MBean was not found");
            }
            appMBean = (ObjectName)names.iterator().next();
        } catch (MalformedObjectNameException e) {
            log.debug(e);
            throw new RapidDeployException(e);
        } catch (ConnectorException e) {
            log.debug(e);
            throw new RapidDeployException(e);
        }
        log.debug("Found AppManagement MBean");
    }
    
    /**
     * Create an instance of the Application Management proxy
     */
    private void createAppMgmtProxy() {
        try {
            appProxy = AppManagementProxy.getJMXProxyForClient(adminClient);
            NotificationFilterSupport myFilter = new NotificationFilterSupport();
            myFilter.enableType("websphere.admin.appmgmt");
            registerNotificationListener(myFilter);
        } catch (Exception e) {
            log.debug("Failed to create AppManagementProxy: " + e);
            log.error(e.getMessage(), e);
            throw new RapidDeployException(e);
        }
    }
    
    /**
     * Used to register for notifications from the remote NotificationBroadcasterSupport MBean.
     * 
     * @param filter
     */
    private void registerNotificationListener(NotificationFilter filter) {
        try {
            // Registration failures are only logged. Without a listener, every wait runs its full
            // 10 minutes and the status stays false.
            adminClient.addNotificationListener(appMBean, this, filter, null);
            log.debug("Registered for event notifications");
        } catch (InstanceNotFoundException e) {
            log.debug(e);
        } catch (ConnectorException e) {
            log.debug(e);
        }
    }    
    
    /**
     * Used to determine the success state of an update operation 
     * (No matter whether the notification arrives before or after
     * the main thread). If successFlag is true, the update
     * operation was successful.
     * 
     * @return
     */
    private boolean getNotfStatus() {
        return successFlag;
    }
    
    /**
     * Used to set the success state of an update operation
     * (No matter whether the notification arrives before or after
     * the main thread). If flag is true, the update operation 
     * was successful.
     * 
     * @param flag
     */
    private void setNotfStatus(boolean flag) {
        successFlag = flag;
    }
    
    /**
     * Generate the proper preferences to be used for the application deployment.
     * 
     * @return -- Hashtable containing the target mapping for the deployment and various other deployment parameters
     * @throws ClassNotFoundException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws AppDeploymentException
     */
    private Hashtable<String, Serializable> createPreferences() throws ClassNotFoundException, IllegalArgumentException, IllegalAccessException, AppDeploymentException {

    	Hashtable<String, Serializable> prefs = new Hashtable<String, Serializable>();
		prefs.put("app.client.locale", Locale.getDefault());
		
		// Add target mapping to the properties
		Hashtable<String, String> module2server = new Hashtable<String, String>();
		// The key "*" maps every module to the single resolved target.
		module2server.put("*", target);				
	    prefs.put("moduleToServer", module2server);

	    // Add web module mapping
	    Hashtable<String, Object> mapWebModToVH = new Hashtable<String, Object>();
		// The web module mapping is always set to default_host. A matching APPDEPL property can
		// overwrite this key later in the loop.
		mapWebModToVH.put("WEB-INF/web.xml", "default_host");
		prefs.put("virtualHost", mapWebModToVH);	
		
		/* * * * * * * * * * * * * * * * * * * * *
		 * Add properties found from properties from the install properties
		 * 
		 */
		ArrayList<String> keys = PropertyUtils.getKeysMatchingKeyPattern(properties, "APPDEPL");
		// Each property key matched by "APPDEPL" is treated as the name of a constant field on
		// AppConstants. The constant's value, not the property key, becomes the preference key.
		Class<?> clazz = Class.forName("com.ibm.websphere.management.application.AppConstants");
		for (String key : keys) {

			String value = PropertyUtils.getProperty(key, properties);
			
			// Get the field details for this property key
			if (value != null) {
				Field field = ReflectionUtils.findField(clazz, key);
				if (field == null) {
					log.error("Field is null for key: " + key + " Please check the supplied field name.");
					continue;
				}
				log.debug("Found field: " + field + " for key: " + key);
				
				// Only use public static final constants of the AppConstants class
				if (com.jalvilia.rapiddeploy.utilities.reflect.ReflectionUtils.isPublicStaticFinal(field)) {
					// Value forms are told apart by shape. Text equal to true or false (ignoring
					// case) becomes a Boolean. Text wrapped in brackets is parsed as a list of
					// pairs. Anything else is passed on as a String.
					if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
						// field.get ignores its argument for a static field, and only public
						// static final fields reach this point.
						prefs.put((String)field.get(clazz), Boolean.valueOf(value));
					} else if (value.trim().startsWith("[") && value.trim().endsWith("]")) {
						//Process list of property lists [ [obj,location],..]
						Hashtable<String, Object> moduleMapping = new Hashtable<String, Object>();
						moduleMapping = jythonStringToHashMap(value);
						prefs.put((String)field.get(clazz), moduleMapping);
					} else  {
						prefs.put((String)field.get(clazz), value);
					}
				}
			}
		}
	    return prefs;
    }
    
    /**
     * Map the preferences to WebSphere values to use during deployment
     * 
     * @param earFile -- Location of the ear/war to deploy
     * @param preferences -- WebSphere deployment parameters
     * @throws AppDeploymentException
     */
    @SuppressWarnings("unchecked")
	public void setMappings(String earFile, Hashtable<String, Serializable> preferences) throws AppDeploymentException {
		AppDeploymentController controller = null;
	    try { /* Try to read the IBM Specific properties that has been bound to the EAR file */
	    	// readArchive applies the preferences built so far. If the archive cannot be read, the
	    	// method returns without saving, and the install still goes ahead with those
	    	// preferences.
	    	controller = AppDeploymentController.readArchive(earFile, preferences);
	    } catch( Exception e) { /* The ear file may not be an IBM ear file so ignore */
			log.error("Could not read the IBM specific deployment descriptor in the archive. " +
					"Check that this ear file is valid for deployments to WebSphere. " +
					"Please IGNORE this error if this is a generic (non IBM) ear file.",e);
			return;  
	    }
	    
		char c = ' ';
		Vector<AppDeploymentTask> ts = controller.getAllTasks();
		log.debug("--------------------------------------------------");
		log.debug("Options for the application deployment tasks:");		
		log.debug("--------------------------------------------------");
		for (AppDeploymentTask t : ts) {
		    log.debug(t);
		}
		log.debug("--------------------------------------------------");
		AppDeploymentTask t1 = controller.getFirstTask();
		while (t1 != null) {
			String currentTaskData = null;
			try {
				// A continue inside this try still runs the finally block, so the loop always
				// moves to the next task and never spins on the same one.
				if (t1.getName() == null) continue;
				log.info("----------------------------------------------------------------------------------------------------");	
				log.info("Task:" + t1.getName());
				log.info("----------------------------------------------------------------------------------------------------");
			    String[][] dataList = t1.getTaskData();
			    if (dataList == null) continue;
			    // Only the header row (row 0) is copied. The other rows stay null unless property
			    // data replaces them below.
			    String[][] newDataList =  new String[dataList.length][];
			    for (int row = 0; row < dataList.length; row++) {
			    	String rowData = new String();
			    	
			    	newDataList[row] = new String[dataList[row].length];			    	
			    	
			    	if (row == 0) {
			    		rowData = "Attribute";
			    	} else {
			    		rowData = "Value    ";
			    	}
			    	for (int col = 0; col < dataList[row].length; col++) {
			    		if (row == 0) {
			    			newDataList[row][col] = dataList[row][col];
			    		}
			    		rowData += "| " + StringUtils.paddingString(dataList[row][col], 45, ' ', false);
			    	}
			    	log.info(rowData);
			    } // for rows
			    // A property named exactly after the task supplies replacement rows for that task,
			    // in list-of-lists form.
			    if (properties != null) 
			    	currentTaskData = PropertyUtils.getProperty(t1.getName() , properties);
			    if (currentTaskData != null) {
			    	int row=1;
			    	// For each line item in the list add in the new value to string list
			    	for (String listEntryString : stringToArray("[[","]]", "\\]\\,\\s*\\[", currentTaskData)) {
			    		/* NEW VALUES - users selected */
			    		List <String> values = stringToArray("[", "]", ",\\s+", listEntryString);
			    		// Each replacement row is sized to the header. Missing columns are filled
			    		// with empty strings, and extra values are dropped. More entries than the
			    		// task had rows would run past the end of the array.
			    		newDataList[row] = new String[newDataList[0].length];
			    		String rowData = new String("Value(ch)");
			    		for(int val=0; val < newDataList[0].length; val++) {
			    			if (val > values.size()-1) {
			    				newDataList[row][val] = new String();
			    			} else {
				    			newDataList[row][val] = values.get(val);
			    			}
				    		rowData += "| " + StringUtils.paddingString(newDataList[row][val], 45, ' ', false);
			    		}
			    		row++;
			    		log.info(rowData);
			    	} // for each entry
			    	/* Entry is added and now we need to set the data list */
			        t1.setTaskData(newDataList);
			    } // if current task data string
			} finally {
				//Get Next Task from controller
				t1 = controller.getNextTask();
			}
		} // while task list

		controller.saveAndClose();
		preferences.putAll(controller.getAppDeploymentSavedResults());
			
    }
    
    /**
     * Takes string of nested list lists and produces a Module Name string Map
     * Format: "[['',''],['','']]"
     * @param string
     */
	public Hashtable<String, Object> jythonStringToHashMap( String string) {
		log.debug("Convert string to Module Mapping: " + string);
		Hashtable<String,Object> moduleMap = new Hashtable<String,Object>();
		
		// For example, "[['a', 'b'],['c', 'd']]" is first split into "['a', 'b'" and "'c', 'd']".
		// The inner split needs a comma followed by whitespace. Quote characters are kept in the
		// resulting values.
		List <String> firstSplitStringList = stringToArray("[[","]]", "\\]\\,\\s*\\[", string);

		/* First split the string into array of strings - format [ [ str1, str2 ] ... ] */
		for( String listEntryString : firstSplitStringList ) {
			log.debug("List entry String: " + listEntryString);
			/* second round splitting */
			List<String> arr1 = stringToArray("[", "]", ",\\s+", listEntryString);
			// Each list entry contains - module name, module archive, module type = put in a hash table
			moduleMap.put(arr1.get(0), arr1.get(1));
		}
		return moduleMap;
	}	
    
    /**
     * same as above but puts in a list into the hashtable map
     * @param string
     * @return
     */
	public Hashtable<String, Object> jythonStringToHashMapAndList( String string) {
		log.debug("Convert string to Module Mapping: " + string);
		Hashtable<String,Object> moduleMap = new Hashtable<String,Object>();
		
		List <String> firstSplitStringList = stringToArray("[[","]]", "\\]\\,\\s*\\[", string);

		/* First split the string into array of strings - format [ [ str1, str2 ] ... ] */
		for( String listEntryString : firstSplitStringList ) {
			log.debug("List entry String: " + listEntryString);
			/* second round splitting */
			List<String> arr1 = stringToArray("[", "]", ",\\s+", listEntryString);
			// Each list entry contains - module name, module archive, module type = put in a hash table
			moduleMap.put(arr1.get(0), arr1);
		}
		return moduleMap;
	}	
	
	/**
	 * Generic delimiter string to array conversion method
	 * 
	 * @param startDelim
	 * @param endDelim
	 * @param listDelimRegex
	 * @param string
	 * @return
	 */
	private List<String> stringToArray( String startDelim, String endDelim, String listDelimRegex, String string) {
		if (string == null) return null;
		// The -1 check below never applies, because the start delimiter's length has already been
		// added. A missing start delimiter gives a start index of length-1, which cuts the front
		// of the string. If the end delimiter is missing, the string is taken to its end.
		int beginIndex = string.indexOf(startDelim)+startDelim.length();
		int endIndex = string.lastIndexOf(endDelim);
		if (beginIndex == -1) beginIndex = 0;
		if (endIndex == -1) endIndex = string.length();
		String[] stringList = string.substring(beginIndex, endIndex).split(listDelimRegex);
		for( String str : stringList ) {
			log.debug("List DictionaryEntry: " + str);
		}
		// The returned list is backed by the array and has a fixed size.
		return Arrays.asList(stringList);
	}

    /**
     * Executes the installation of the application
     * 
     * @param earFile -- The location of the ear/war file to deploy
     * @param appName -- The name of the application as it appears on WebSphere after deployment
     * @throws Exception
     */
	private void installApplication(String earFile, String appName) throws Exception {

		try {
			// The flag is cleared before the operation is started. Only a matching Completed
			// notification sets it back to true, so a timeout or a Failed task leaves it false.
			setNotfStatus(false);

			Hashtable<String, Serializable> preferences = createPreferences();

			listPreferences(appName, earFile, preferences);

			setMappings(earFile, preferences);

			// The operation is started while this monitor is held, and handleNotification needs
			// the same monitor before it can call notify. So a notification that arrives before
			// wait() is entered blocks until wait() releases the lock, and the wakeup is not lost.
			synchronized(waitObject) {
				if (appProxy.checkIfAppExists(appName, preferences, null)) {
					taskType = "UpdateApplication";
					// An update passes content type "app", so only the application file is
					// updated.
					preferences.put("contenttype", "app"); // Only app file, no scheduling tasks (for example)
					appProxy.updateApplication(appName, null, earFile, "update", preferences, null);
				}
				else {
					taskType = "InstallApplication";	        	  
					appProxy.installApplication(earFile, appName, preferences, null);
				}
				try {
					// The wait is bounded at 600000 ms (10 minutes). If no matching Completed or
					// Failed notification arrives in that time, execution continues with
					// successFlag still false, which was set at the start of this method.
					waitObject.wait(600000); // wait 10 min
				} catch (InterruptedException ie) {
					log.debug(taskType + ": Interrupted");				
				}
			}

		} catch (Exception e) {
			log.debug("App install failed");
			log.error(e.getMessage(), e);        
			throw new RapidDeployException(e);
		}
	}

	/**
	 * Get the current distribution status for the application
	 * 
	 * @param appName -- The name of the application
	 * @return -- String indicating true, false or unknown
	 */
	private String getDistributionStatus(String appName) {
		String appStatus = null;
		try {
			// As in installApplication, the flag is reset and taskType is set inside the monitor
			// before the query is started, so the reply notification can be matched to it.
			setNotfStatus(false);
			synchronized(waitObject) {
				taskType = "AppDistributionNode";
				appProxy.getDistributionStatus(appName, new Hashtable(), null);
				try {
					waitObject.wait(600000); // wait 10 min
				} catch (InterruptedException ie) {
					log.debug(taskType + ": Interrupted");
				}
			}
			// waitProps still holds the properties of the last accepted notification. If this
			// query timed out, those older properties are read. If waitProps is null, the split
			// below throws and the method returns "error".
			appStatus = (waitProps != null) ? waitProps.getProperty("AppDistributionAll") : null;
			log.debug("AppStatus: " + appStatus);
			// AppDistributionAll holds one ObjectName-style entry per node, joined by '+'. If any
			// node reports distribution=false, "false" is returned so the caller keeps polling.
			// Otherwise the first entry's value is used.
			String[] appStatuses = appStatus.split("\\+");
			for (String status : appStatuses) {
				ObjectName on = new ObjectName(status);
				if (on.getKeyProperty("distribution").equals("false")) {
					return on.getKeyProperty("distribution");
				}
			}
			ObjectName on = new ObjectName(appStatus.split("\\+")[0]);            
			return on.getKeyProperty("distribution");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return "error";
		}
	}

	/**
	 * Starts the application
	 * 
	 * @return -- String indicating the result of the start
	 */
	private String startApplication(String appName) {
		try {
			// The operation is invoked directly on the MBean with a String, Hashtable, String
			// signature. Any failure comes back as null.
			return (String) adminClient.invoke(appMBean, "startApplication", new Object[] {appName, new Hashtable(), null},
					new String[] { String.class.getName(), Hashtable.class.getName(), String.class.getName() });
		} catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}
	
	private void removeNotificationListener() {
		try {
			// Any failure to remove the listener is rethrown, so doDeployment then stops before
			// the configuration is saved.
			adminClient.removeNotificationListener(appMBean,this);
		} catch (ListenerNotFoundException lnfe) {
			log.debug(lnfe);
			throw new RapidDeployException(lnfe);
		} catch (InstanceNotFoundException infe) {
			log.debug(infe);
			throw new RapidDeployException(infe);
		} catch (ConnectorException ce) {
			log.debug(ce);
			throw new RapidDeployException(ce);
		}
	}
	
	private void close() {
		removeNotificationListener();
	}
	
    /**
     * Used to handle task notification events
     * 
     * @param notf
     * @param handback
     */
    @Override
    public void handleNotification(Notification notf, Object handback) {
        // The user data is cast to AppNotification without a check. A notification carrying other
        // user data would throw here.
        AppNotification ev = (AppNotification) notf.getUserData();

        log.info("InstallListener: Handling notification " + notf
                + " message " + notf.getMessage());
        log.info("InstallListener: event taskName     : " + ev.taskName);
        log.info("InstallListener: event taskStatus   : " + ev.taskStatus);
        log.info("InstallListener: event subTaskName  : " + ev.subtaskName);
        log.info("InstallListener: event subtaskStatus: " + ev.subtaskStatus);
        log.info("InstallListener: event properties   : " + ev.props );
        log.info("InstallListener: event taskType     : " + taskType);

        // A notification is accepted only when its task name matches the pending taskType and its
        // status is final, either Completed or Failed. An update can also report under the name
        // InstallApplication, so that name is accepted while an UpdateApplication is pending.
        if ((ev.taskName.equals(taskType) || (ev.taskName
                .equals("InstallApplication") && taskType
                .equals("UpdateApplication")))
                && (ev.taskStatus.equals("Completed") || ev.taskStatus
                        .equals("Failed"))) {
            synchronized (waitObject) {
                if ("Completed".equals(ev.taskStatus)) {
                    setNotfStatus(true);
                } else {
                    setNotfStatus(false);
                }
                // taskType is cleared so that later notifications for the same task do not match
                // again before the next operation sets a new taskType.
                taskType = null;
                // The event properties are kept for getDistributionStatus, which reads the
                // AppDistributionAll key from them after it wakes.
                waitProps = ev.props;
                waitObject.notify();
            }
        } else {
            log.debug(ev.taskName + " - " + ev.taskStatus);
        }
    }
    
    /**
     * Lists out the preferences that were loaded into the application deployer.  This implementation is intended for debugging only
     * 
     * @param appName -- The application name as it appears in the WebSphere configuration
     * @param appFile -- The location of the ear/war to deploy
     * @param prefs -- Deployment preference parameters that are sent to WebSphere
     */
    private void listPreferences(String appName, String appFile, Hashtable<String, Serializable> prefs) {
    	log.info("--------------------------------------------------");
    	log.info("Default Options for the application installation:");		
    	log.info("--------------------------------------------------");
    	log.info("Application file           : " + appFile);
    	log.info("Application name           : " + appName);
    	for (String key : prefs.keySet()) {
    		log.info("Preference Key             : " + key + "\t\tValue: " + String.valueOf(prefs.get(key)));
    	}
		log.info("--------------------------------------------------");
    }
    
    /**
     * @return the properties
     */
    public Properties getProperties() {
    	return properties;
    }
    /**
     * @param properties the properties to set
     */
    public void setProperties(Properties properties) {
    	this.properties = properties;
    }    
}
