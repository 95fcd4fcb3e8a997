package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import java.util.Map;

/**
 * Creates a JMS server, its targets and the persistent store it uses.
 */
public class CreateWebLogicJMSServerTask extends CreateWebLogicResourceAbstractTask {


  /**
   * Constructor
   */
  public CreateWebLogicJMSServerTask() {
    super();
  }


  @Override
  protected String getPyAreaTemplateLocation() {
    return "tasksPy/createJMSServerTask.py";
  }

  @Override
  protected String getWebLogicImplementationStep() {
    return "CREATE_JMS_SERVER_ONLY";
  }

  /**
   * Returns a hashmap where each parameter is a pair ("param name", "param value").
   *
   * @return the placeholder values for the py template
   */
  @Override
  protected Map<String, Object> getParametersForPyArea() {
    Map<String, Object> parametersForPyArea = super.getParametersForPyArea();

    parametersForPyArea.put("${jmsServerName}", this.getTaskParameterAsString("jmsServerName"));
    parametersForPyArea.put("${jmsServerTargets}", this.getTaskParameterAsString("jmsServerTargets"));
    // The persistent store is named by a string, so the file store or JDBC store it refers to must
    // already exist.
    parametersForPyArea.put("${jmsPersistentStore}", this.getTaskParameterAsString("jmsPersistentStore"));

    return parametersForPyArea;
  } // ...end getParametersForPyArea method

}
