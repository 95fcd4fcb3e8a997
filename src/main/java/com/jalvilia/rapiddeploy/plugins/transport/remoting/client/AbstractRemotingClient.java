/*
 * Runs commands on one remote server over JBoss Remoting and handles the certificate handshake
 * that a secure connection needs first. The constructor starts from the client defaults in
 * RemotingPropertiesHelper, lets the server domain override them, and, when the domain asks for a
 * secure connection on a non-ssl socket, runs doSecureHandShake before it switches to the ssl
 * transport and secure ports. getLocator builds the InvokerLocator, either from a discovered
 * server or from host and port. The command methods (deleteFile, addFile2Classpath,
 * validateCertificates, exchangeCertificates) fill a parameter map with uuid, hostname,
 * credentials and token and pass it through executeCallbackCommand to execute. execute opens a
 * client, may register a callback listener, invokes the handler and always removes the listener
 * and disconnects.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.client;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.core.AbstractRemoting;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.helper.RemotingHelper;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.helper.RemotingPropertiesHelper;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;
import com.jalvilia.rapiddeploy.utilities.crypto.CertificateHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.naming.InvalidNameException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.operator.OperatorCreationException;
import org.jboss.remoting.Client;
import org.jboss.remoting.InvokerLocator;
import org.jboss.remoting.callback.InvokerCallbackHandler;
import org.jboss.remoting.transport.Connector;
import org.jboss.remoting.transport.bisocket.BisocketServerInvoker;
import org.jboss.remoting.transport.socket.SocketServerInvoker;
import org.jboss.remoting.transport.sslbisocket.SSLBisocketServerInvoker;

/**
 * {@code AbstractRemotingClient} provides the means of executing commands in a single target server
 * defined by its host: {@code host} and its port: {@code port}.
 * 
 */
public class AbstractRemotingClient extends AbstractRemoting {

   /**
    * 3072 shifted left by 10 is 3072 * 1024 = 3,145,728; the boxed Integer is unboxed into the int
    * constant.
    */
   protected static final int CHUNK_SIZE = Integer.valueOf(3072 << 10);

   /**
    * Set by the constructor, but doSecureHandShake replaces it with the host of the locator it
    * resolves.
    */
   protected String host;
   /**
    * Plain port from the domain; replaced by the locator's port during the handshake and then by
    * the domain's secure port when the connection is upgraded to ssl.
    */
   protected Integer port;
   /**
    * Kept in raw form; getLocator converts it with convertToJBossPorts each time it builds the
    * secondaryBindPorts query parameter.
    */
   protected String bindPorts;
   protected String callbackPort;
   /**
    * Always held in converted form, because both the constructor and setCallbackBindPorts pass the
    * value through convertToJBossPorts before storing it.
    */
   protected String callbackBindPorts;
   /**
    * Not assigned in this class, so it stays 0 unless changed elsewhere; it is used as both
    * clientLeasePeriod and timeout in the locator query and as the client timeout in execute.
    */
   protected int timeout;
   private Boolean keepRunning = true;
   protected File logFile;
   protected boolean secureConnection = false;
   /**
    * Credential and store defaults come from RemotingPropertiesHelper; the constructor replaces
    * each one only when the domain has custom security and a non-blank value for it.
    */
   protected String username = RemotingPropertiesHelper.getClientUsername();
   protected String password = RemotingPropertiesHelper.getClientPassword();
   protected String credentialsExchangeMode = RemotingPropertiesHelper
         .getClientCredentialsExchangeMode();
   protected String keyStorePath = RemotingPropertiesHelper
         .getClientKeyStoreFilePath();
   protected String keyStoreType = RemotingPropertiesHelper
         .getClientKeyStoreType();
   protected String keyStorePassword = RemotingPropertiesHelper
         .getClientKeyStorePassword();
   protected String keyAlias = RemotingPropertiesHelper
         .getClientKeyAlias();
   protected String keyPassword = RemotingPropertiesHelper
         .getClientKeyPassword();
   protected String trustStorePath = RemotingPropertiesHelper
         .getClientTrustStoreFilePath();
   protected String trustStoreType = RemotingPropertiesHelper
         .getClientTrustStoreType();
   protected String trustStorePassword = RemotingPropertiesHelper
         .getClientTrustStorePassword();

   /**
    * Shared discovery singleton; getLocator asks it for the locators registered under the host
    * name.
    */
   private final ServerDiscoveryClient serverDiscoveryClient = ServerDiscoveryClient
         .getInstance();

   /**
    * A null serverDomain leaves transport, port and ports unset, so getLocator can only succeed
    * through discovery in that case.
    */
   public AbstractRemotingClient(String host,
         JBossRemotingTransportDomain serverDomain, File logFile)
         throws CommandExecutionException {
      this.host = host;
      this.logFile = logFile;
      if (serverDomain != null) {
         transport = serverDomain.getSocketImplementation();
         port = serverDomain.getPort();
         bindPorts = serverDomain.getBindPorts();
         callbackPort = serverDomain.getCallbackPort();
         // Converted here so the stored field matches what setCallbackBindPorts would store.
         callbackBindPorts = convertToJBossPorts(serverDomain
               .getCallbackBindPorts());
         if (BooleanUtils.isTrue(serverDomain.getCustomSecurity())) {
            // The password override depends on the username: a blank domain username keeps both
            // property defaults, even when the domain has a password.
            if (StringUtils.isNotBlank(serverDomain.getUsername())) {
               username = serverDomain.getUsername();
               if (StringUtils.isNotBlank(serverDomain.getPassword())) {
                  // The domain password is stored as the value PluginServiceHelper.encryptValue
                  // returns for this username and password; a blank domain password sets it to
                  // null, and null is then sent to the server.
                  password = PluginServiceHelper.encryptValue(username,
                        serverDomain.getPassword());
               } else {
                  password = null;
               }
            }
            // A blank mode or "default" in any letter case keeps the mode from the properties
            // file.
            if (StringUtils
                  .isNotBlank(serverDomain.getCredentialsExchangeMode())
                  && !serverDomain.getCredentialsExchangeMode()
                        .equalsIgnoreCase("default")) {
               credentialsExchangeMode = serverDomain
                     .getCredentialsExchangeMode();
            }
            if (StringUtils.isNotBlank(serverDomain.getKeyStorePath())) {
               keyStorePath = serverDomain.getKeyStorePath();
            }
            if (StringUtils.isNotBlank(serverDomain.getKeyStoreType())) {
               keyStoreType = serverDomain.getKeyStoreType();
            }
            if (StringUtils.isNotBlank(serverDomain.getKeyStorePassword())) {
               keyStorePassword = serverDomain.getKeyStorePassword();
            }
            if (StringUtils.isNotBlank(serverDomain.getKeyAlias())) {
               keyAlias = serverDomain.getKeyAlias();
            }
            if (StringUtils.isNotBlank(serverDomain.getKeyPassword())) {
               keyPassword = serverDomain.getKeyPassword();
            }
            if (StringUtils.isNotBlank(serverDomain.getTrustStorePath())) {
               trustStorePath = serverDomain.getTrustStorePath();
            }
            if (StringUtils.isNotBlank(serverDomain.getTrustStoreType())) {
               trustStoreType = serverDomain.getTrustStoreType();
            }
            if (StringUtils.isNotBlank(serverDomain.getTrustStorePassword())) {
               trustStorePassword = serverDomain.getTrustStorePassword();
            }
         }
         // The handshake runs before transport and port are switched, so it talks to the server
         // over the plain transport and port; only after it succeeds do the ssl transport, for
         // example "bisocket" becoming "sslbisocket", and the secure ports apply.
         if (serverDomain.isSecureConnection() && !serverDomain.getSocketImplementation().startsWith("ssl")) {
            doSecureHandShake();
            transport =  "ssl" + serverDomain.getSocketImplementation();
            port = serverDomain.getSecurePort();
            bindPorts = serverDomain.getSecureBindPorts();
         }
      }
   }

   /**
    * Returns null when no matching locator can be built: no discovery result and no port, no
    * discovered locator with matching ssl-ness, or a malformed URI.
    */
   protected InvokerLocator getLocator() {
      InvokerLocator[] locators = null;
      // Discovery is skipped for a blank host or the literal "localhost", which forces the
      // point-to-point path.
      if (StringUtils.isNotBlank(host) && !host.equals("localhost")) {
         locators = serverDiscoveryClient.getLocatorForServer(host);
      }
      StringBuilder sb = new StringBuilder();
      // With timeout 0 and no bind ports the query is
      // "clientLeasePeriod=0&timeout=0&isCallbackServer=true".
      sb.append("clientLeasePeriod").append("=").append(timeout);
      sb.append("&").append("timeout").append("=").append(timeout);
      sb.append("&").append("isCallbackServer").append("=").append(true);
      if (StringUtils.isNotBlank(getBindPorts())) {
         sb.append("&").append("secondaryBindPorts").append("=")
               .append(convertToJBossPorts(getBindPorts()));
      }
      // Only a null discovery result falls back to host and port; an empty array skips both paths
      // and returns null.
      if (locators == null) {
         if (port != null) {
            if (log.isDebugEnabled()) {
               log.debug("Using point-to-point location.");
            }
            String locValue;
            if (StringUtils.isNotBlank(host) && host.contains(":")) {
               locValue = this.transport + "://" + "[" + host + "]:" + port
                     + "/?" + sb;
            } else {
               locValue = this.transport + "://" + host + ":" + port + "/?"
                     + sb;
            }
            try {
               return new InvokerLocator(locValue);
            } catch (MalformedURLException e) {
               log.error(e.getMessage(), e);
               return null;
            }
         }
      } else {
         if (log.isDebugEnabled()) {
            log.debug("Using multicast location.");
         }
         // The first discovered locator whose protocol matches this client's ssl-ness wins: an ssl
         // bisocket client takes only "ssl..." protocols and any other client takes only non-ssl
         // ones.
         for (InvokerLocator locator : locators) {
            if ((this.isSslBisocketTransport() && locator.getProtocol()
                  .startsWith("ssl"))
                  || (!this.isSslBisocketTransport() && !locator.getProtocol()
                        .startsWith("ssl"))) {
               String locValue = locator.getLocatorURI();
               // The discovered URI may already carry parameters, so an '&' is added when missing
               // before the client's own query is appended.
               if (!locValue.endsWith("&")) {
                  locValue += "&";
               }
               locValue += sb;
               try {
                  return new InvokerLocator(locValue);
               } catch (MalformedURLException e) {
                  log.error(e.getMessage(), e);
                  return null;
               }
            }
         }
      }
      return null;
   }

   public Integer getPort() {
      return port;
   }

   public String getHost() {
      return host;
   }

   public void setHost(String host) {
      this.host = host;
   }

   public void setPort(Integer port) {
      this.port = port;
   }

   public String getBindPorts() {
      return bindPorts;
   }

   public void setBindPorts(String bindPorts) {
      this.bindPorts = bindPorts;
   }

   public String getCallbackPort() {
      return callbackPort;
   }

   public void setCallbackPort(String callbackPort) {
      this.callbackPort = callbackPort;
   }

   public String getCallbackBindPorts() {
      return callbackBindPorts;
   }

   public void setCallbackBindPorts(String callbackBindPorts) {
      this.callbackBindPorts = convertToJBossPorts(callbackBindPorts);
   }

   public Boolean getKeepRunning() {
      return keepRunning;
   }

   public void setKeepRunning(Boolean keepRunning) {
      this.keepRunning = keepRunning;
   }

   /**
    * The map overloads send the map as the invocation payload; the stream overloads send the
    * stream with the target file path as the parameter. Each passes a null handler or the given
    * one to execute.
    */
   protected Object executeCallbackCommand(InvokerLocator locator,
         String subsystem, HashMap<String, Object> params) throws Throwable {
      return execute(locator, null, subsystem, null, params);
   }

   protected Object executeCallbackCommand(InvokerLocator locator,
         InvokerCallbackHandler handler, String subsystem,
         HashMap<String, Object> params) throws Throwable {
      return execute(locator, handler, subsystem, null, params);
   }
   
   protected Object executeCallbackCommand(InvokerLocator locator,
         String subsystem, InputStream inputStream, String filePath)
         throws Throwable {
      return execute(locator, null, subsystem, inputStream, filePath);
   }

   protected Object executeCallbackCommand(InvokerLocator locator,
         InvokerCallbackHandler handler, String subsystem,
         InputStream inputStream, String filePath) throws Throwable {
      return execute(locator, handler, subsystem, inputStream, filePath);
   }

   @SuppressWarnings({ "rawtypes", "unchecked" })
   private Object execute(InvokerLocator locator,
         InvokerCallbackHandler handler, String subsystem,
         InputStream inputStream, Object params) throws Throwable {
      Client remotingClient = null;
      Object result;
      try {
         // Each call opens a new client with the current key store, trust store and timeout
         // settings, so a changed store is picked up on the next command.
         remotingClient = RemotingHelper.createAndConnectClient(locator,
               subsystem, keyStorePath, keyStoreType, keyStorePassword,
               keyAlias, keyPassword, trustStorePath, trustStoreType,
               trustStorePassword, timeout);
         if (handler != null) {
            // The metadata tells the remoting layer to start a callback server using this client's
            // transport, with the callback port and secondary bind ports when they are set.
            HashMap metadata = new HashMap();
            metadata.put("isCallbackServer", "true");
            metadata.put("callbackServerProtocol", getTransport());
            if (StringUtils.isNotBlank(getCallbackPort())) {
               metadata.put("callbackServerPort", getCallbackPort());
            }
            if (StringUtils.isNotBlank(getCallbackBindPorts())) {
               metadata.put("secondaryBindPorts",
                     convertToJBossPorts(getCallbackBindPorts()));

            }
            remotingClient.addListener(handler, metadata);
            Set callbackConnectors = remotingClient
                  .getCallbackConnectors(handler);
            // A count other than one is only logged; the invocation still goes ahead.
            if (callbackConnectors.size() != 1) {
               this.log.info("There should be one callback Connector");
            } else {
               Connector callbackConnector = (Connector) callbackConnectors
                     .iterator().next();
               BisocketServerInvoker bisocketServerInvoker = null;
               SSLBisocketServerInvoker sslBisocketServerInvoker = null;
               // The connector's invoker is cast to the SSL or plain bisocket class according to
               // this client's transport; a mismatched invoker raises ClassCastException, which
               // goes through the cleanup below and is rethrown.
               if (isSslBisocketTransport()) {
                  sslBisocketServerInvoker = (SSLBisocketServerInvoker) callbackConnector
                        .getServerInvoker();
                  // The private serverSockets field is declared on SocketServerInvoker, so it is
                  // looked up there and opened by reflection only to log how many server sockets
                  // the callback invoker holds.
                  Field serverSocketsField = SocketServerInvoker.class
                        .getDeclaredField("serverSockets");
                  serverSocketsField.setAccessible(true);
                  List serverSockets = (List) serverSocketsField
                        .get(sslBisocketServerInvoker);
                  this.log
                        .info("Number of ServerSockets held by callback BisocketServerInvoker: "
                              + serverSockets.size());
               } else {
                  bisocketServerInvoker = (BisocketServerInvoker) callbackConnector
                        .getServerInvoker();
                  Field serverSocketsField = SocketServerInvoker.class
                        .getDeclaredField("serverSockets");
                  serverSocketsField.setAccessible(true);
                  List serverSockets = (List) serverSocketsField
                        .get(bisocketServerInvoker);
                  this.log
                        .info("Number of ServerSockets held by callback BisocketServerInvoker: "
                              + serverSockets.size());
               }
            }
         }
         // With a stream the stream is the payload and params travels as metadata; without one
         // params alone is sent.
         if (inputStream != null) {
            result = remotingClient.invoke(inputStream, params);
         } else {
            result = remotingClient.invoke(params);
         }
         // The server returns a failure as an Exception value instead of throwing it, so it is
         // written to the log file with message and stack trace and then thrown, which runs the
         // catch block below.
         if (result instanceof Exception) {
            Exception e = (Exception) result;
            addContents(logFile, "\n" + "Error occurred on the target server"
                  + ".\n");
            addContents(logFile, e.getMessage());
            for (StackTraceElement ste : e.getStackTrace()) {
               addContents(logFile, "\n" + ste.toString());
            }
            throw e;
         } 
      } catch (Throwable e) {
         // The original exception is rethrown after cleanup; a failure while removing the listener
         // is only logged, and disconnect runs in every case.
         IOUtils.closeQuietly(inputStream);
         if (remotingClient != null) {
            try {
               if (handler != null) {
                  remotingClient.removeListener(handler);
               }
            } catch (Throwable t) {
               log.error(t.getMessage(), t);
            } finally {
               remotingClient.disconnect();
            }
         }
         throw e;
      }
      // Same cleanup as the failure path, so every connection is released after each invocation.
      IOUtils.closeQuietly(inputStream);
      if (remotingClient != null) {
         try {
            if (handler != null) {
               remotingClient.removeListener(handler);
            }
         } catch (Throwable e) {
            log.error(e.getMessage(), e);
         } finally {
            remotingClient.disconnect();
         }
      }
      return result;
   }

   /**
    * Removes a file from the target server.
    * 
    * @param locator
    *           the {@code InvokerLocator}
    * @param agentComponent
    *           indicates whether the command will be executed by an agent
    *           component
    * @param uuid
    *           the command execution uuid
    * @param guiToken
    *           Indicates whether it was a command that invoked token generation.
    * @param filePath
    *           path of the file to remove
    */
   protected void deleteFile(InvokerLocator locator, boolean agentComponent,
         UUID uuid, boolean guiToken, String filePath)
         throws CommandExecutionException {
      // Name of the server-side handler that receives this call.
      String command = "RapidDeployDeleteHandler";
      try {
         addContents(logFile, "\n" + "Start Remote deletion" + " at: "
               + new Date() + " Target: " + filePath + " Host: " + host
               + " Port: " + port + "\n");
         // A null uuid gets a random one, so the token and log entries always have an id to refer
         // to.
         if (uuid == null) {
            uuid = UUID.randomUUID();
         }
         HashMap<String, Object> params = new HashMap<String, Object>();
         params.put("filePath", filePath);
         params.put("uuid", uuid.toString());
         params.put("hostname", getHostname());
         params.put("username", username);
         params.put("password", password);
         // The token is derived from username, guiToken and uuid, so the uuid placed in the map
         // must be the same one passed here.
         params.put("token", getToken(username, guiToken, uuid));
         params.put("agentComponent", agentComponent);
         Object result = executeCallbackCommand(locator, command, params);
         addContents(logFile, "Deleting File: " + new Date() + " - "
               + result + "\n");
         addContents(logFile, "Deleting File" + " at: " + new Date()
               + " - Completed Successfully." + "\n\n");
      } catch (InvocationTargetException e) {
         log.error(e.getTargetException().getMessage(),
               e.getTargetException());
         throw new CommandExecutionException("The deletion failed"
               + " with the following exception: "
               + e.getTargetException().getMessage(),
               e.getTargetException());
      } catch (Throwable e) {
         log.error(e.getMessage(), e);
         throw new CommandExecutionException("The deletion failed"
               + " with the following exception: " + e.getMessage(), e);
      } finally {
         log.debug("Finished deleteFile()");
      }
   }
   
   /**
    * Adds a file on the remote server to the classpath.
    * 
    * @param locator
    *           the {@code InvokerLocator}
    * @param agentComponent
    *           indicates whether the command will be executed by an agent
    *           component
    * @param uuid
    *           the command execution uuid
    * @param guiToken
    *           Indicates whether it was a command that invoked token generation.
    * @param filePath
    *           target file path
    * @throws CommandExecutionException
    *           If the target file could not be added to the classpath.
    */
   protected void addFile2Classpath(InvokerLocator locator,
         boolean agentComponent, UUID uuid, boolean guiToken, String filePath)
         throws CommandExecutionException {
      // Same flow as deleteFile, sent to the classpath handler instead of the delete handler.
      String command = "RapidDeployAdd2ClasspathHandler";
      try {
         addContents(logFile, "\n" + "Start Adding Remote File to Classpath"
               + " at: " + new Date() + " Target: " + filePath + " Host: "
               + host + " Port: " + port + "\n");
         if (uuid == null) {
            uuid = UUID.randomUUID();
         }
         HashMap<String, Object> params = new HashMap<String, Object>();
         params.put("filePath", filePath);
         params.put("uuid", uuid.toString());
         params.put("hostname", getHostname());
         params.put("username", username);
         params.put("password", password);
         params.put("token", getToken(username, guiToken, uuid));
         params.put("agentComponent", agentComponent);
         Object result = executeCallbackCommand(locator, command, params);
         addContents(logFile, "Add Remote File to Classpath: " + new Date()
               + " - " + result + "\n");
         addContents(logFile, "Add Remote File to Classpath" + " at: "
               + new Date() + " - Completed Successfully." + "\n\n");
      } catch (InvocationTargetException e) {
         log.error(e.getTargetException().getMessage(),
               e.getTargetException());
         throw new CommandExecutionException(
               "The adding remote file to classpath failed"
                     + " with the following exception: "
                     + e.getTargetException().getMessage(),
               e.getTargetException());
      } catch (Throwable e) {
         log.error(e.getMessage(), e);
         throw new CommandExecutionException(
               "The adding remote file to classpath failed"
                     + " with the following exception: " + e.getMessage(), e);
      } finally {
         log.debug("Finished add2Classpath()");
      }
   }
   
   /**
    * Asks the server whether its copies of both certificates match; returns the server's Boolean
    * answer and throws CommandExecutionException for any other response or failure.
    */
   protected boolean validateCertificates(InvokerLocator locator, UUID uuid,
         boolean guiToken, Certificate clientCertificate,
         Certificate serverCertificate) throws CommandExecutionException {
      String command = "RapidDeploySecureHandShakeHandler";
      boolean result;
      try {
         addContents(logFile, "\nStart validating credentials:" + new Date()
               + "\n");
         if (log.isDebugEnabled()) {
            log.debug("Calling on remoting server with locator uri of: "
                  + locator.getLocatorURI());
         }
         if (uuid == null) {
            uuid = UUID.randomUUID();
         }
         // Calculate the MD5 checksum of both certificates
         String clientCertMD5Checksum = CertificateHelper
               .createMD5checksum(clientCertificate);
         String serverCertMD5Checksum = CertificateHelper
               .createMD5checksum(serverCertificate);
         HashMap<String, Object> params = new HashMap<String, Object>();
         params.put("command", "validateCertificates");
         params.put("clientCertMD5Checksum", clientCertMD5Checksum);
         params.put("serverCertMD5Checksum", serverCertMD5Checksum);
         params.put("uuid", uuid.toString());
         params.put("hostname", getHostname());
         params.put("username", username);
         params.put("password", password);
         params.put("token", getToken(username, guiToken, uuid));
         try {
            Object response = executeCallbackCommand(locator, command, params);
            // A null or non-Boolean response is rejected; the CommandExecutionException thrown
            // here is caught by the Throwable handler and wrapped a second time.
            if (response instanceof Boolean) {
               result = (Boolean) response;
            } else {
               String msg = "Unexpected response type on "
                     + "RapidDeploySecureHandShakeHandler command.";
               throw new CommandExecutionException(msg);
            }
         } finally {
            // The completion line is written to the log file only when debug logging is on.
            if (log.isDebugEnabled()) {
               addContents(logFile, "End validating credentials at: "
                     + new Date() + " - Completed Successfully.\n");
            }
         }
      } catch (InvocationTargetException e) {
         log.error(e.getTargetException().getMessage(),
               e.getTargetException());
         throw new CommandExecutionException("Validating Credentials "
               + "failed with the following exception: "
               + e.getTargetException().getMessage(), e.getTargetException());
      } catch (Throwable e) {
         log.error(e.getMessage(), e);
         throw new CommandExecutionException("Validating credentials "
               + "failed with the following exception: " + e.getMessage(), e);
      } finally {
         if (log.isDebugEnabled()) {
            log.debug("Finished validateCertificates()");
         }
      }
      return result;
   }
   
   /**
    * Sends this client's certificate chain and returns the chain the server sends back, decoded
    * from its encoded form.
    */
   protected List<Certificate> exchangeCertificates(InvokerLocator locator, UUID uuid,
         boolean guiToken, Certificate[] clientCertificateChain)
               throws CommandExecutionException {
      String command = "RapidDeploySecureHandShakeHandler";
      List<Certificate> result;
      try {
         addContents(logFile, "\nStart exchanging certificates:" + new Date()
               + "\n");
         if (log.isDebugEnabled()) {
            log.debug("Calling on remoting server with locator uri of: "
                  + locator.getLocatorURI());
         }
         if (uuid == null) {
            uuid = UUID.randomUUID();
         }
         // Encode certificates into a byte array[][] to pass as
         // parameter to the remote command.
         byte[][] encodedCertChain = new byte[clientCertificateChain.length][];
         for (int i = 0; i < encodedCertChain.length; i++) {
            encodedCertChain[i] = clientCertificateChain[i].getEncoded();
         }
         HashMap<String, Object> params = new HashMap<String, Object>();
         params.put("command", "exchangeCertificates");
         params.put("clientCertChain", encodedCertChain);
         params.put("uuid", uuid.toString());
         params.put("hostname", getHostname());
         params.put("username", username);
         params.put("password", password);
         params.put("token", getToken(username, guiToken, uuid));
         try {
            Object response = executeCallbackCommand(locator, command, params);
            // Only a byte[][] is accepted; a null or any other type becomes a
            // CommandExecutionException.
            if (response instanceof byte[][]) {
               // Decode certificates from byte[][].
               result = RemotingHelper
                     .createCertificateChain((byte[][]) response);
            } else {
               String msg = "Unexpected response type on "
                     + "RapidDeploySecureHandShakeHandler command.";
               throw new CommandExecutionException(msg);
            } 
         } finally {
            if (log.isDebugEnabled()) {
               addContents(logFile, "End exchanging certificates at: "
                     + new Date() + " - Completed Successfully.\n");
            }
         }
      } catch (InvocationTargetException e) {
         log.error(e.getTargetException().getMessage(),
               e.getTargetException());
         throw new CommandExecutionException("Exchanging certificates "
               + "with the following exception: "
               + e.getTargetException().getMessage(), e.getTargetException());
      } catch (Throwable e) {
         log.error(e.getMessage(), e);
         throw new CommandExecutionException("Exchanging certificates "
               + "failed with the following exception: " + e.getMessage(), e);
      } finally {
         if (log.isDebugEnabled()) {
            log.debug("Finished exchangeCertificates()");
         }
      }
      return result;
   }

   /**
    * Resolves the locator first, then picks the handshake by credentials mode: two-way and two-way
    * strict share one path, manual has its own, and every other value runs the auto handshake.
    */
   protected void doSecureHandShake() throws CommandExecutionException {
      if (log.isDebugEnabled()) {
         log.debug("doSecureHandShake");
      }
      InvokerLocator locator = this.getLocator();
      if (locator != null) {
         // The resolved locator's port and host replace the configured ones, so the handshake and
         // later commands reach the server that was actually found.
         port = locator.getPort();
         host = locator.getHost();
      } else {
         throw new CommandExecutionException("The host: " + host +
               " is not registered with RapidDeploy. Check that it " +
               "is running.");
      }
      try {
         if (RemotingPropertiesHelper.isCredentialsTwoWayMode(credentialsExchangeMode) ||
               RemotingPropertiesHelper.isCredentialsTwoWayStrictMode(credentialsExchangeMode)) {
            if (log.isDebugEnabled()) {
               if (RemotingPropertiesHelper.isCredentialsTwoWayMode(credentialsExchangeMode)) {
                  log.debug("Credentials Mode: TWO-WAY");
               }
               if (RemotingPropertiesHelper.isCredentialsTwoWayStrictMode(credentialsExchangeMode)) {
                  log.debug("Credentials Mode: TWO-WAY STRICT");
               }
            }
            doTwoWayModeHandShake(locator);
         } else if (RemotingPropertiesHelper.isCredentialsManualMode(credentialsExchangeMode)) {
            if (log.isDebugEnabled()) {
               log.debug("Credentials Mode: MANUAL");
            }
            doManualModeHandShake();
         } else {// AUTO mode
            if (log.isDebugEnabled()) {
               log.debug("Credentials Mode: AUTO");
            }
            doAutoModeHandShake(locator);
         }
      } catch (Exception e) {
         log.error(e.getMessage(), e);
         throw new CommandExecutionException(e.getMessage(), e);
      }
   }

   /**
    * Reads the client certificate from the key store by alias and the server certificate from the
    * trust store by host; the strict flag follows the mode and the last argument is true.
    */
   protected void doTwoWayModeHandShake(final InvokerLocator locator) throws KeyStoreException, 
         NoSuchAlgorithmException, CertificateException, CommandExecutionException, 
         FileNotFoundException, IOException, UnrecoverableKeyException, InvalidNameException, 
         UnknownHostException, InvalidAlgorithmParameterException, NoSuchProviderException {

      if (log.isDebugEnabled()) {
         log.debug("doTwoWayModeHandShake");
      }
      // Get the client certificate from the key store and the server
      // certificate from the trust store.
      Certificate clientCertificate = RemotingHelper.getCertificate(
            keyStorePath, keyStorePassword, keyStoreType, keyAlias, 
            getHostname(), 
            RemotingPropertiesHelper.isCredentialsTwoWayStrictMode(
            credentialsExchangeMode), true);

      Certificate serverCertificate = RemotingHelper.getCertificate(
            trustStorePath, trustStorePassword, trustStoreType, host, 
            host, 
            RemotingPropertiesHelper.isCredentialsTwoWayStrictMode(
            credentialsExchangeMode), true);
      // The remote check runs only when both certificates exist, so a missing one skips the
      // network call and goes straight to the exchange.
      if (clientCertificate == null || 
            serverCertificate == null ||
            !validateCertificates(locator, UUID.randomUUID(), true,
                  clientCertificate, serverCertificate)) {
         if (log.isDebugEnabled()) {
            log.debug("Certificates chechsum validation FAILED!");
         }
         // The key store is verified before its chain is sent; a failed check throws and ends the
         // handshake before the exchange.
         RemotingHelper.verifyKeyStore(keyStorePath,keyStoreType, 
               keyStorePassword, keyAlias, keyPassword,getHostname(),
               RemotingPropertiesHelper.isCredentialsTwoWayStrictMode
               (credentialsExchangeMode), true);
         Certificate[] certificateChain = RemotingHelper
               .getCertificateChain(keyStorePath, keyStorePassword,
                     keyStoreType, keyAlias);
         List<Certificate> servCertList = exchangeCertificates(locator, UUID
               .randomUUID(), true, certificateChain);
         // The server's returned chain is stored under the host name, the same alias
         // getCertificate looks up, so the next handshake can find it and validate without another
         // exchange.
         RemotingHelper.appendToTrustStore(trustStorePath, trustStorePassword,
               trustStoreType, host, servCertList);
         RemotingHelper.verifyTrustStore(trustStorePath, trustStoreType,
               trustStorePassword, host, RemotingPropertiesHelper
               .isCredentialsTwoWayStrictMode(credentialsExchangeMode), true);
      }
   }

   
   /**
    * Makes no remote call: both stores must already be in place, and each is only verified with
    * strict mode off and the last argument true.
    */
   protected void doManualModeHandShake() throws KeyStoreException, 
         NoSuchAlgorithmException, CertificateException, FileNotFoundException, 
         IOException, UnrecoverableKeyException, InvalidNameException, NoSuchProviderException, InvalidAlgorithmParameterException {
      
      RemotingHelper.verifyKeyStore(keyStorePath,keyStoreType, 
            keyStorePassword, keyAlias, keyPassword,getHostname(),
            false, true);
      RemotingHelper.verifyTrustStore(trustStorePath, trustStoreType,
            trustStorePassword, host, false, true);
   }

   /**
    * Works like the two-way handshake with both boolean arguments false, and can create a client
    * key store when the existing one fails verification.
    */
   protected void doAutoModeHandShake(final InvokerLocator locator) throws 
         CommandExecutionException, IOException, FileNotFoundException, 
         KeyStoreException, NoSuchAlgorithmException, CertificateException, 
         UnrecoverableKeyException, InvalidNameException, NoSuchProviderException, 
         InvalidAlgorithmParameterException, InvalidKeyException, 
         IllegalStateException, SignatureException, OperatorCreationException {
      
      Certificate clientCertificate = RemotingHelper.getCertificate(
            keyStorePath, keyStorePassword, keyStoreType, keyAlias, 
            getHostname(), false, false);

      Certificate serverCertificate = RemotingHelper.getCertificate(
            trustStorePath, trustStorePassword, trustStoreType, host, 
            host, false, false);
      if (clientCertificate == null || 
            serverCertificate == null ||
            !validateCertificates(locator, UUID.randomUUID(), true, 
                  clientCertificate, 
                  serverCertificate)) {
         if (log.isDebugEnabled()) {
            log.debug("Certificates chechsum validation FAILED!");
         }
         // Any failure of the first verification, including a missing file, leads to a new client
         // key store; a failure of the second verification propagates to the caller.
         try {
            RemotingHelper.verifyKeyStore(keyStorePath,keyStoreType, 
                  keyStorePassword, keyAlias, keyPassword, getHostname(),
                  true, false);
         } catch (Exception e) {
            // The client key store is missing or invalid: create a new one.
            RemotingHelper.createClientKeyStore(keyStorePath,keyStoreType, 
                  keyStorePassword, keyAlias, keyPassword, getHostname()
                  );
            RemotingHelper.verifyKeyStore(keyStorePath, keyStoreType, 
                  keyStorePassword, keyAlias, keyPassword, getHostname(),
                  true, false);
         }
         
         // Read after any re-creation so the chain sent to the server comes from the current key
         // store.
         Certificate[] certificateChain = RemotingHelper
               .getCertificateChain(keyStorePath, keyStorePassword,
                     keyStoreType, keyAlias);
         List<Certificate> servCertList = exchangeCertificates(locator, UUID
               .randomUUID(), true, certificateChain);
         RemotingHelper.appendToTrustStore(trustStorePath, trustStorePassword,
               trustStoreType, host, servCertList);
         // The trust store is verified after the append, with strict mode and the last argument
         // both false.
         RemotingHelper.verifyTrustStore(trustStorePath, trustStoreType,
               trustStorePassword, host, false, false);
      }
      
   }

}
