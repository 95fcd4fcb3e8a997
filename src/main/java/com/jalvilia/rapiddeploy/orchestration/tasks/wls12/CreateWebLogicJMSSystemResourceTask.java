package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import java.util.Map;

/**
 * Creates a JMS system resource. Only the resource name is added to the base placeholders.
 */
public class CreateWebLogicJMSSystemResourceTask extends CreateWebLogicResourceAbstractTask {


  /**
   * Constructor
   */
  public CreateWebLogicJMSSystemResourceTask() {
    super();
  }


  @Override
  protected String getPyAreaTemplateLocation() {
    return "tasksPy/createJMSSystemResourceTask.py";
  }

  @Override
  protected String getWebLogicImplementationStep() {
    return "CREATE_JMS_SYSTEM_RESOURCE_ONLY";
  }

  /**
   * Returns a hashmap where each parameter is a pair ("param name", "param value").
   *
   * @return the placeholder values for the py template
   */
  @Override
  protected Map<String, Object> getParametersForPyArea() {
    Map<String, Object> parametersForPyArea = super.getParametersForPyArea();

    parametersForPyArea.put("${jmsSystemResourceName}", this.getTaskParameterAsString("jmsSystemResourceName"));

    return parametersForPyArea;
  } // ...end getParametersForPyArea method

}
