/*
 * Runs as a deployment task that starts a remoting agent in the current process and keeps the task
 * alive until the agent should stop. It reads all settings from task parameters, optionally
 * replaces the host with one looked up for AWS, falls back to the local hostname, and refuses to
 * start if the plain or secure port is already taken. After AgentServiceHelper sets up and starts
 * the agent, a one-second polling loop waits for an update with auto-restart and no deployments
 * running, or exits at once in test mode. Outside test mode the JVM is then ended with
 * System.exit(0).
 */
package com.jalvilia.rapiddeploy.orchestration.remoting.server;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.helper.AgentServiceHelper;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.AbstractAgentService;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.CopyCheckServer;
import com.jalvilia.rapiddeploy.utilities.cloud.CloudUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StartAgent extends AbstractDeploymentTask {
    
    private static final Log log = LogFactory.getLog(StartAgent.class);
    /**
     * Set during runTask to this machine's hostname and used as the default host.
     */
    private String localMachine;
    /**
     * Recorded just before agent setup, for logging only.
     */
    private String processId;
    
    @Override
    protected Log getLog() {
        return log;
    }
    
    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        
        String host = getTaskParameterAsString("host");
        String port = getTaskParameterAsString("port");
        String bindPorts = getTaskParameterAsString("bind.ports");
        String sslPort = getTaskParameterAsString("secure.port");
        String sslBindPorts = getTaskParameterAsString("secure.bind.ports");
        String transport = getTaskParameterAsString("transport");
        String multicastAddress = getTaskParameterAsString("multicast.address");
        String multicastBindAddress = getTaskParameterAsString("multicast.bind.address");
        String multicastDefaultIp = getTaskParameterAsString("multicast.default.ip");
        String multicastPort = getTaskParameterAsString("multicast.port");
        // Boolean.valueOf is true only for "true" in any case, so a missing or other value turns
        // each flag off.
        Boolean agentAutoUpdate = Boolean.valueOf(getTaskParameterAsString("agent.auto.update"));
        Boolean agentAutoRestart = Boolean.valueOf(getTaskParameterAsString("agent.auto.restart"));
        String authServers = getTaskParameterAsString("auth.servers");
        Boolean agentDetermineHost = Boolean.valueOf(getTaskParameterAsString("agent.determine.host"));
        String cloudProvider = getTaskParameterAsString("cloud.provider");
        Boolean testMode = Boolean.valueOf(getTaskParameterAsString("test.mode"));
        Boolean backwardCompatibility = Boolean.valueOf(getTaskParameterAsString("backward.compatibility"));
        
        getLog().info("Task [ StartAgent ]...Starting...");
        getLog().debug("Agent is running on " + cloudProvider + " ,determine own ip:" + agentDetermineHost);
        // The AWS lookup runs only when agent.determine.host is true and cloud.provider is exactly
        // "AWS", case-sensitive, and it overrides any configured host.
        if (agentDetermineHost && Strings.CS.equals("AWS", cloudProvider)) {
            String awsHostname = CloudUtils.getAWSHostByUrl();
            getLog().info("AWS Cloudprovider... Updating hostname from [" + host + "] to [" + awsHostname + "]");
            host = awsHostname;
        }
        localMachine = getHostname();
        
        // Runs after the AWS step, so a blank AWS lookup result also falls back to the local
        // hostname.
        if (StringUtils.isBlank(host)) {
            getLog().warn("Host: " + host + " is not set. Setting to: " + localMachine);
            host = localMachine;
        }
        // Check port is not already in use before starting.
        if (StringUtils.isBlank(port)) {
            throw new Exception("Processing Exception Port is not defined.");
        } else {
            // The port must be an integer string; text like "abc" makes Integer.valueOf throw
            // NumberFormatException before the in-use check.
            if (isPortInUse(host, Integer.valueOf(port))) {
                throw new Exception("Processing Exception Port: " + port + " is in use.");
            }
        }
        
        // The secure port is optional and is checked only when set.
        if (!StringUtils.isBlank(sslPort)) {
            if (isPortInUse(host, Integer.valueOf(sslPort))) {
                throw new Exception("Processing Exception SSL Port: " + sslPort + " is in use.");
            }
        }
        
        processId = getCurrentProcessId();
        
        // A mismatch is only logged, so the agent still starts on a host name that differs from
        // the local one.
        if (!Strings.CS.equals(localMachine, host)) {
            getLog().warn("Host: " + host + " does not match local machine: " + localMachine);
        }
        
        getLog().info("Backward Compatibility mode: " + backwardCompatibility);
        getLog().info("Starting server with Process Id     : " + processId);
        AgentServiceHelper.doAgentSetup(host, port, bindPorts, sslPort, sslBindPorts, transport, multicastPort,
                multicastAddress, multicastBindAddress, multicastDefaultIp, agentAutoUpdate, authServers,
                backwardCompatibility);
        
        AgentServiceHelper.startAgent();
        getLog().info("Agent has been started, now listening.");
        
        // Leaving the loop needs test mode, or the update flag together with agent.auto.restart
        // and no deployments, so an update during a deployment waits for it to finish.
        while (true) {
            Thread.sleep(1000);
            if (CopyCheckServer.getAgentIsUpdated() && agentAutoRestart) {
                if (AbstractAgentService.getDeployments().size() == 0) {
                    break;
                }
            }
            // Test mode breaks after the first one-second sleep, whatever the update state.
            if (testMode) {
                getLog().info("Test Mode - Exiting.");
                break;
            }
        }
        
        // Logged on both exit paths, including test mode.
        getLog().info("Agent has been updated and no deployments in progress, stopping agent ...");
        
        if (testMode) {
            getLog().info("Test Mode - Return.");
            return;
        } else {
            // Ends the whole JVM, not just this task, once the update condition is met.
            System.exit(0);
        }
        
    }
    
}
