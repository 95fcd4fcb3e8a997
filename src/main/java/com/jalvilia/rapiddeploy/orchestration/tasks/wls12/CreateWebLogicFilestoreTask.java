package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import java.util.Map;

/**
 * Creates a file store. Both of its parameters are optional at this level.
 */
public class CreateWebLogicFilestoreTask extends CreateWebLogicResourceAbstractTask {


  /**
   * Constructor
   */
  public CreateWebLogicFilestoreTask() {
    super();
  }


  @Override
  protected String getPyAreaTemplateLocation() {
    return "tasksPy/createFilestoreTask.py";
  }

  @Override
  protected String getWebLogicImplementationStep() {
    return "CREATE_FILE_STORE_ONLY";
  }

  /**
   * Returns a hashmap where each parameter is a pair ("param name", "param value").
   *
   * @return the placeholder values for the py template
   */
  @Override
  protected Map<String, Object> getParametersForPyArea() {
    Map<String, Object> parametersForPyArea = super.getParametersForPyArea();

    parametersForPyArea.put("${fileStoreName}", this.getTaskParameterAsString("fileStoreName"));
    // Targets are passed as one string, and the template decides how to interpret it.
    parametersForPyArea.put("${fileStoreTargets}", this.getTaskParameterAsString("fileStoreTargets"));

    return parametersForPyArea;
  } // ...end getParametersForPyArea method

}
