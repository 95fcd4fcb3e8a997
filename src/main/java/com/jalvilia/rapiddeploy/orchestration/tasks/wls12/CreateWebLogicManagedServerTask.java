/*
 * Prepares creation of a managed server: it names the managed-server Python template and reports
 * the CREATE_SERVER_ONLY step. It fills the base placeholder map with the server's name, address,
 * port, machine, cluster, network access point, directories, class path, Java arguments and
 * protocol, plus the Java home.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import java.util.Map;

public class CreateWebLogicManagedServerTask extends CreateWebLogicResourceAbstractTask {


  /**
   * Constructor
   */
  public CreateWebLogicManagedServerTask() {
    super();
  }


  @Override
  protected String getPyAreaTemplateLocation() {
    return "tasksPy/createManagedServerTask.py";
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
    // Values come from getTaskParameterAsString, and each put overwrites any base entry with the
    // same key.
    Map<String, Object> parametersForPyArea = super.getParametersForPyArea();

    parametersForPyArea.put("${managedServerName}", this.getTaskParameterAsString("managedServerName"));
    // The key and the parameter both keep the lowercase "l" in "listenAddress", so they match
    // exactly.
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

    // This is the only entry whose key differs from its parameter: the "javaPath" task parameter
    // fills the "${wlsJavaHome}" placeholder.
    parametersForPyArea.put("${wlsJavaHome}", this.getTaskParameterAsString("javaPath"));

    return parametersForPyArea;
  } // ...end getParametersForPyArea method

}
