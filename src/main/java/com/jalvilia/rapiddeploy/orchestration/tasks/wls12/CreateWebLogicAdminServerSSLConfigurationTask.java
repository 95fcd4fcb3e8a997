/*
 * Prepares the admin-server SSL configuration script: it names the Python template, reports the
 * same implementation step as domain creation and fills a placeholder map from task parameters.
 * The constructor adds three names to the required-parameter list. The map method starts from the
 * base class map, adds the domain settings, then the SSL port, the verification flags, and the
 * keystore, key alias and passphrase values.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import java.util.Map;

public class CreateWebLogicAdminServerSSLConfigurationTask extends CreateWebLogicResourceAbstractTask {


  /**
   * Extends the required list inherited from the base class; uploadDirectoryName and the SSL
   * values read below are not added to it here.
   */
  public CreateWebLogicAdminServerSSLConfigurationTask() {
    super();
    this.getRequiredTaskParams().add("domainLogName");
    this.getRequiredTaskParams().add("domainWebAppContainerName");
    this.getRequiredTaskParams().add("domainConfigBackupEnabled");

  } // ...end constructor.


  @Override
  protected String getPyAreaTemplateLocation() {
    return "tasksPy/createAdminServerSSLConfigurationTask.py";
  }

  @Override
  protected String getWebLogicImplementationStep() {
    return "CREATE_DOMAIN_ONLY";
  }

  /**
   * Returns a hashmap where each parameter is a pair ("param name", "param value").
   *
   * @return the placeholder values for the py template
   */
  @Override
  protected Map<String, Object> getParametersForPyArea() {
    // Entries added below overwrite any base entry under the same key. Keys are written as
    // "${name}", and the web app container key drops the "Name" suffix that its parameter carries.
    Map<String, Object> parametersForPyArea = super.getParametersForPyArea();

    parametersForPyArea.put("${domainLogName}", this.getTaskParameterAsString("domainLogName"));
    parametersForPyArea.put("${domainWebAppContainer}", this.getTaskParameterAsString("domainWebAppContainerName"));
    parametersForPyArea.put("${domainConfigBackupEnabled}", this.getTaskParameterAsString("domainConfigBackupEnabled"));
    parametersForPyArea.put("${uploadDirectoryName}", this.getTaskParameterAsString("uploadDirectoryName"));


    // In the SSL settings each key matches its parameter name, so "adminSSLPort" fills
    // "${adminSSLPort}".
    parametersForPyArea.put("${adminSSLPort}", this.getTaskParameterAsString("adminSSLPort"));
    parametersForPyArea.put("${hostnameVerificationIgnored}", this.getTaskParameterAsString("hostnameVerificationIgnored"));
    parametersForPyArea.put("${clientCertificateEnforced}", this.getTaskParameterAsString("clientCertificateEnforced"));
    parametersForPyArea.put("${keyStoreConfiguration}", this.getTaskParameterAsString("keyStoreConfiguration"));
    parametersForPyArea.put("${identityKeystore}", this.getTaskParameterAsString("identityKeystore"));
    parametersForPyArea.put("${identityKeystoreType}", this.getTaskParameterAsString("identityKeystoreType"));
    parametersForPyArea.put("${identityKeystorePassphrase}", this.getTaskParameterAsString("identityKeystorePassphrase"));
    parametersForPyArea.put("${privateKeyAlias}", this.getTaskParameterAsString("privateKeyAlias"));
    parametersForPyArea.put("${privateKeyPassPhrase}", this.getTaskParameterAsString("privateKeyPassPhrase"));
    parametersForPyArea.put("${trustKeystore}", this.getTaskParameterAsString("trustKeystore"));
    parametersForPyArea.put("${trustKeystoreType}", this.getTaskParameterAsString("trustKeystoreType"));
    parametersForPyArea.put("${trustKeystorePassphrase}", this.getTaskParameterAsString("trustKeystorePassphrase"));

    return parametersForPyArea;
  } // ...end getParametersForPyArea method

}
