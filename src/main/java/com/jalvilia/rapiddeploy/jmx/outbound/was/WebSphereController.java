/*
 * Controls a WebSphere cell over JMX. The three instance operations each open an AdminClient
 * through WebSphereJmxHelper from a host, port, credentials and keystore/truststore settings. They
 * query MBeans by an ObjectName pattern and act only on those whose type key matches.
 * startInstance asks NodeAgent MBeans to launch a server process. performOperation invokes an
 * operation on, or reads an attribute from, Cluster MBeans. findAll compares the configured nodes
 * and servers against the running Server MBeans. The private invokeAdminCommand and the static
 * getAttribute wrap the MBean calls, log the outcome and rethrow failures as RapidDeployException;
 * apart from the logger, no state is kept between calls.
 */
package com.jalvilia.rapiddeploy.jmx.outbound.was;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.exception.AdminException;
import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.control.OperationType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebSphereController extends AbstractWebSphereJmx {

    private static final Log log = LogFactory.getLog(WebSphereController.class); 

    public void startInstance(String node, String clone, 
            String hostname, Integer port, String username, String password,
              String keystore, String truststore, 
              String keystorePassword, String truststorePassword) {
        
        try {
            AdminClient adminClient = WebSphereJmxHelper.getAdminClient(hostname, port, username, password, keystore,
                    truststore, keystorePassword, truststorePassword);
            // The trailing ",*" makes this a pattern, so it matches NodeAgent MBeans of the given
            // node whatever other key properties they carry.
            ObjectName on = new ObjectName(
                    "WebSphere:type=NodeAgent,node=" + node + ",*");
            //get the node agent mbeans of the node
            Set objectNameSet = adminClient.queryNames(on, null);
            // A null or empty result is only logged at debug level, so the caller gets no sign
            // that nothing was launched.
            if (objectNameSet != null && objectNameSet.size() > 0) {
                Iterator i = objectNameSet.iterator();
                while (i.hasNext()) {
                    ObjectName oname = (ObjectName) i.next();
                    String type = oname.getKeyProperty("type");
                    log.debug("objectName = " + oname);
                    if ((type != null) && type.equals("NodeAgent")) {
                        log.debug("got Node Agent for: " + 
                            oname.getKeyProperty("node"));
                        //launch the clone server through the node agent
                        String[] signature = {"java.lang.String"}; 
                        // The clone value is the single String argument to launchProcess, and the
                        // signature array must list exactly one matching type name for the MBean
                        // server to select that operation.
                        Object[] params = {clone};
                        invokeAdminCommand(adminClient, oname, "launchProcess", 
                            params, signature);

                    }
                }
            } else {
                log.debug("Error: No NodeAgent MBeans found!");
            }
        } catch (Exception ex) {
            // Every failure, including one thrown by invokeAdminCommand, ends here. The method
            // prints and logs it and then returns normally, so startInstance never reports failure
            // to its caller.
            new AdminException(ex).printStackTrace();
            ex.printStackTrace();
            log.debug(
                "Failed to start all Application Servers. Error message: " + ex.getMessage());
        }
    }
    
    /**
     * Each entry in processes is treated as a cluster name, and a fresh AdminClient is opened for
     * every entry. The state argument names the operation to run or the attribute to read. For
     * example, with processes [a, b] and a non-invoke type, the method returns a's attribute value
     * as soon as a's Cluster MBean is found, and b is never queried. The result is null after an
     * invoke, for an empty list, or when no Cluster MBean matched.
     */
    public String performOperation(String hostname, Integer port, String username,
            String password, String state, OperationType operationType,
            List<String> processes, String keystore, String truststore,
            String keystorePassword, String truststorePassword) {
        for(String cluster : processes) {
            
            if(log.isDebugEnabled()) {
                log.debug("Host: " + hostname + " cluster: " + cluster);
                log.debug("Cluster: dmgr=\"" + hostname + ":\", cluster=\"" + cluster + "\"");
            }
        
            try {
                AdminClient adminClient = WebSphereJmxHelper.getAdminClient(hostname, port, username, password, keystore,
                        truststore, keystorePassword, truststorePassword);
                ObjectName on = new ObjectName(
                        "WebSphere:type=Cluster,name=" + cluster + ",*");
                //get the cluster mbeans
                Set objectNameSet = adminClient.queryNames(on, null);
                if (objectNameSet != null && objectNameSet.size() > 0) {
                    Iterator i = objectNameSet.iterator();
                    while (i.hasNext()) {
                        ObjectName oname = (ObjectName) i.next();
                        String type = oname.getKeyProperty("type");
                        log.debug("objectName = " + oname);
    
                        if ((type != null) && type.equals("Cluster")) {
                            // Any operation type other than invoke falls through to the attribute
                            // read. That read casts the value to String and returns from inside
                            // the loop.
                            if(operationType == OperationType.invoke) {
                                invokeAdminCommand(adminClient, oname, state, null, null);
                            } else {
                                //return specific value
                                return (String) getAttribute(adminClient, oname, state);
                            }
                        }
                    }
                } else {
                    log.error("Error: No Cluster MBeans found!");
                }
            } catch(RuntimeException ex) {
                // RapidDeployException is thrown from the helpers without a throws clause, so it
                // is unchecked and passes through here unwrapped instead of being wrapped again
                // below.
                throw ex;
            } catch (Exception ex) {
                new AdminException(ex).printStackTrace();
                log.error(
                    "Failed to " + state + " all clusters. Error message: " + ex.getMessage());
                // A checked failure for one cluster, such as a malformed name or a connector
                // error, aborts the whole loop, and the remaining clusters are not processed.
                throw new RapidDeployException(
                    "The following error occurred: ", ex);
            }
        }
        //no attribute value was read, so just return null
        return null;
    }

    /**
     * Lists the configured nodes and their servers through ConfigService and the running Server
     * MBeans through queryNames, and adds one INFO message per match. A configured server whose
     * name equals a running MBean's name key is reported with the attribute named by state.
     * Otherwise it is reported as " STOPPED", with the leading space kept in the message text.
     */
    public List<Message> findAll(String hostname, Integer port,
            String username, String password, String state,
            String keystore, String truststore, String keystorePassword,
            String truststorePassword) {

        List<Message> messages = new ArrayList<Message>();

        try {
            AdminClient adminClient = WebSphereJmxHelper.getAdminClient(hostname, port, username, password, keystore,
                    truststore, keystorePassword, truststorePassword);

            Session session = new Session(username, false);
            ConfigService configService = WebSphereJmxHelper.getConfigService(adminClient);

            ObjectName[] nodes = configService.resolve(session, "Node");

            for (ObjectName nodeName : nodes) {
                // The configured node's name attribute becomes the node key of the runtime query,
                // which joins the configuration view to the running MBeans.
                Object objectNameNode = configService.getAttribute(session, nodeName, "name");

                ObjectName on = new ObjectName(
                        "WebSphere:type=Server,node=" + (String)objectNameNode + ",name=" + "*,*");
                //get all the running server mbeans of the node
                Set runningObjectNameSet = adminClient.queryNames(on, null);
                log.debug("NODE: " + (String)objectNameNode);

                ObjectName[] servers = configService.resolve(session, nodeName, "Server");

                for (ObjectName serverName : servers) {
                    Object objectNameServer = configService.getAttribute(session, serverName, "name");
                    if (runningObjectNameSet != null && runningObjectNameSet.size() > 0) {
                        boolean found = false;
                        Iterator i = runningObjectNameSet.iterator();
                        while(i.hasNext()) {
                            ObjectName oname = (ObjectName) i.next();
                            String type = oname.getKeyProperty("type");
                            // The pattern requires a name key, so getKeyProperty("name") cannot
                            // return null here. Servers are matched by name alone.
                            if(oname.getKeyProperty("name").equals((String)objectNameServer)) {
                                if ((type != null)) {
                                    // The debug line always reads the "state" attribute, while the
                                    // message below reads the attribute named by the state
                                    // parameter. Each call is a separate remote read.
                                    log.debug("\t" + oname.getKeyProperty("type") + ": " + oname.getKeyProperty("name") + " " + (String)getAttribute(adminClient, oname, "state"));
                                    messages.add(new Message(Severity.INFO,
                                        "Node: " + (String)objectNameNode + ", " + oname.getKeyProperty("type") + ": " + oname.getKeyProperty("name"),
                                            (String)getAttribute(adminClient, oname, state)));

                                    // The scan goes on after a match, so each running MBean with
                                    // the same name adds its own message. For example, two
                                    // matching MBeans yield two INFO messages and no STOPPED
                                    // entry.
                                    found = true;
                                }
                            }
                        } if(!found) {
                            log.debug("\tServer: " + (String)objectNameServer + " STOPPED");
                            messages.add(new Message(Severity.INFO,
                                "Node: " + (String)objectNameNode + ", Server: " + (String)objectNameServer,
                                    " STOPPED"));
                        }
                    } else {
                        // A node with no running server MBeans reports each configured server as
                        // STOPPED.
                        log.error("Error: No Cluster MBeans found!");
                        log.debug("\tServer: " + (String)objectNameServer + " STOPPED");
                        messages.add(new Message(Severity.INFO,
                            "Node: " + (String)objectNameNode + ", Server: " + (String)objectNameServer,
                                " STOPPED"));
                    }
                }
            }
            
        } catch(RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            new AdminException(ex).printStackTrace();
            log.error("Failed to " + state + " all clusters. Error message: " + ex.getMessage());
            throw new RapidDeployException("The following error occurred: ", ex);
        }
 
        return messages;
    }

    /**
     * Returns the operation's result cast to Boolean. Only an explicit false is logged as a
     * failure; a null result, as from an operation with no return value, is treated as success. A
     * result that is not a Boolean raises a ClassCastException inside the try, so it is wrapped
     * like any invoke failure.
     */
    private Boolean invokeAdminCommand(AdminClient adminClient, ObjectName oname,
            String action, Object[] parameters, String[] signature) {

        Boolean rc = true;

        if(log.isDebugEnabled()) {
            log.debug("Action: " + action + " on objectName: " + oname + " starting.");
        }
        
        try {
            rc = (Boolean) adminClient.invoke(oname, action,
                parameters,
                signature);
            if(rc != null && !rc) {
                log.error("Failed to perform action: " + action + " on objectName: " + oname);
            } else {
                if(log.isDebugEnabled()) {
                    log.debug("Action: " + action + " on objectName: " + oname + " completed.");
                }
            }
        } catch (Exception ex) {
            log.error("Failed to perform action: " + action + " on objectName: " + oname + " Error: " + ex.getMessage());
            throw new RapidDeployException("Could not perform action: " + action + " Error: " + 
                ex.getMessage(), ex);
        }
        return rc;
    }

    /**
     * Being static, it can be called without a controller instance. Callers in this class cast the
     * result to String, so a non-String attribute value fails at the call site rather than here.
     */
    public static Object getAttribute(AdminClient adminClient, ObjectName oname,
            String attributeName) {
        
        Object attribute = new Object();
        
        if(log.isDebugEnabled()) {
            log.debug("Get attribute for " + attributeName + " from objectName: " + oname + " starting.");
        }
        
        try {
            attribute = adminClient.getAttribute(oname, attributeName);
            // A null value is logged as an error but still returned, so callers receive null
            // rather than an exception.
            if(attribute == null) {
                log.error("Failed to get attribute: " + attributeName + " from objectName: " + oname);
            } else {
                if(log.isDebugEnabled()) {
                    log.debug("Got: " + attributeName + " from objectName: " + oname + " completed.");
                }
            }
        } catch (Exception ex) {
            // Any exception from the remote read is logged and rethrown as RapidDeployException
            // with the cause kept. The placeholder Object created above is therefore never
            // returned.
            log.error("Failed to get attribute: " + attributeName + " on objectName: " + oname + " Error: " + ex.getMessage());
            throw new RapidDeployException("Could not get attribute: " +  
                attributeName, ex);
        }
        return attribute;
    }
}
