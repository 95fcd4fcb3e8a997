/*
 * Prepares SSL configuration of a managed server: it names the managed-server SSL Python template
 * and reports the CREATE_SERVER_ONLY step, the same step as the plain managed-server task. Its
 * placeholder map starts from the base class map. It adds that task's server settings (name,
 * listen address and port, machine, cluster, network access point, directories, class path, Java
 * arguments, protocol), then the SSL settings. Its constructor adds no required parameters.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import java.util.Map;

public class CreateWebLogicManagedServerSSLConfigurationTask extends CreateWebLogicResourceAbstractTask {


  /**
   * Constructor
   */
  public CreateWebLogicManagedServerSSLConfigurationTask() {
    super();
  }


  @Override
  protected String getPyAreaTemplateLocation() {
    return "tasksPy/createManagedServerSSLConfigurationTask.py";
  }

  @Override
  protected String getWebLogicImplementationStep() {
    return "CREATE_SERVER_ONLY";
  }


  /**
   * Returns a hashmap where each parameter is a pair ("param name", "param value").
   *
   * @return the placeholder values for the py template
   */
  @Override
  protected Map<String, Object> getParametersForPyArea() {
    // A later put overwrites an earlier one with the same key, so the server block and the SSL
    // block must keep distinct keys. Every key here is its parameter name wrapped as "${...}".
    Map<String, Object> parametersForPyArea = super.getParametersForPyArea();

    // The server block matches the plain managed-server task key for key, except that
    // ${wlsJavaHome} is not set here.
    parametersForPyArea.put("${managedServerName}", this.getTaskParameterAsString("managedServerName"));
    parametersForPyArea.put("${managedServerlistenAddress}", this.getTaskParameterAsString("managedServerlistenAddress"));
    parametersForPyArea.put("${managedServerMachine}", this.getTaskParameterAsString("managedServerMachine"));
    parametersForPyArea.put("${managedServerCluster}", this.getTaskParameterAsString("managedServerCluster"));
    parametersForPyArea.put("${managedServerNetworkAccessPoint}", this.getTaskParameterAsString("managedServerNetworkAccessPoint"));
    parametersForPyArea.put("${managedServerListenPort}", this.getTaskParameterAsString("managedServerListenPort"));
    parametersForPyArea.put("${managedServerRootDirectory}", this.getTaskParameterAsString("managedServerRootDirectory"));
    parametersForPyArea.put("${managedServerClassPath}", this.getTaskParameterAsString("managedServerClassPath"));
    parametersForPyArea.put("${managedServerBeaHome}", this.getTaskParameterAsString("managedServerBeaHome"));
    parametersForPyArea.put("${managedServerJavaArguments}", this.getTaskParameterAsString("managedServerJavaArguments"));
    parametersForPyArea.put("${managedServerProtocol}", this.getTaskParameterAsString("managedServerProtocol"));


    // The SSL block holds the default SSL config flag, the SSL port, the hostname verification and
    // client certificate flags, the keystore configuration, the identity and trust keystores with
    // their types and passphrases, and the private key alias and passphrase.
    parametersForPyArea.put("${managedServerDefaultSSLConfig}", this.getTaskParameterAsString("managedServerDefaultSSLConfig"));
    parametersForPyArea.put("${managedServerSSLPort}", this.getTaskParameterAsString("managedServerSSLPort"));
    parametersForPyArea.put("${managedServerHostnameVerificationIgnored}", this.getTaskParameterAsString("managedServerHostnameVerificationIgnored"));
    parametersForPyArea.put("${managedServerClientCertificateEnforced}", this.getTaskParameterAsString("managedServerClientCertificateEnforced"));
    // Both the parameter and the key keep the lowercase "k" in "keyStore", so the template
    // placeholder must use the same spelling.
    parametersForPyArea.put("${managedServerkeyStoreConfiguration}", this.getTaskParameterAsString("managedServerkeyStoreConfiguration"));
    parametersForPyArea.put("${managedServerIdentityKeystore}", this.getTaskParameterAsString("managedServerIdentityKeystore"));
    parametersForPyArea.put("${managedServerIdentityKeystoreType}", this.getTaskParameterAsString("managedServerIdentityKeystoreType"));
    parametersForPyArea.put("${managedServerIdentityKeystorePassphrase}", this.getTaskParameterAsString("managedServerIdentityKeystorePassphrase"));
    parametersForPyArea.put("${managedServerPrivateKeyAlias}", this.getTaskParameterAsString("managedServerPrivateKeyAlias"));
    parametersForPyArea.put("${managedServerPrivateKeyPassPhrase}", this.getTaskParameterAsString("managedServerPrivateKeyPassPhrase"));
    parametersForPyArea.put("${managedServerTrustKeystore}", this.getTaskParameterAsString("managedServerTrustKeystore"));
    parametersForPyArea.put("${managedServerTrustKeystoreType}", this.getTaskParameterAsString("managedServerTrustKeystoreType"));
    parametersForPyArea.put("${managedServerTrustKeystorePassphrase}", this.getTaskParameterAsString("managedServerTrustKeystorePassphrase"));

    return parametersForPyArea;
  } // ...end getParametersForPyArea method

}
