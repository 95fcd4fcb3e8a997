package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import java.util.Map;

/**
 * Creates a cluster by filling the cluster template with the name, messaging mode and multicast
 * settings.
 */
public class CreateWebLogicClusterTask extends CreateWebLogicResourceAbstractTask {


  /**
   * Constructor
   */
  public CreateWebLogicClusterTask() {
    super();
  }


  @Override
  protected String getPyAreaTemplateLocation() {
    return "tasksPy/createClusterTask.py";
  }

  @Override
  protected String getWebLogicImplementationStep() {
    return "CREATE_CLUSTER_ONLY";
  }

  /**
   * Returns a hashmap where each parameter is a pair ("param name", "param value").
   *
   * @return the placeholder values for the py template
   */
  @Override
  protected Map<String, Object> getParametersForPyArea() {
    // Starts from the base placeholders. The keys added here use the "${name}" form that the
    // template expects.
    Map<String, Object> parametersForPyArea = super.getParametersForPyArea();

    parametersForPyArea.put("${clusterName}", this.getTaskParameterAsString("clusterName"));
    parametersForPyArea.put("${clusterMessagingMode}", this.getTaskParameterAsString("clusterMessagingMode"));
    parametersForPyArea.put("${clusterMulticastAddress}", this.getTaskParameterAsString("clusterMulticastAddress"));
    // The multicast port is passed as a string and is not validated here.
    parametersForPyArea.put("${clusterMulticastPort}", this.getTaskParameterAsString("clusterMulticastPort"));

    return parametersForPyArea;
  } // ...end getParametersForPyArea method

}
