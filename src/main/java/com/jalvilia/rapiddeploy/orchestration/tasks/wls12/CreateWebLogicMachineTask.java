package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import java.util.Map;

/**
 * Creates a machine with a listen address and port.
 */
public class CreateWebLogicMachineTask extends CreateWebLogicResourceAbstractTask {


  /**
   * Constructor
   */
  public CreateWebLogicMachineTask() {
    super();
  }


  @Override
  protected String getPyAreaTemplateLocation() {
    return "tasksPy/createMachineTask.py";
  }

  @Override
  protected String getWebLogicImplementationStep() {
    return "CREATE_MACHINE_ONLY";
  }

  /**
   * Returns a hashmap where each parameter is a pair ("param name", "param value").
   *
   * @return the placeholder values for the py template
   */
  @Override
  protected Map<String, Object> getParametersForPyArea() {
    Map<String, Object> parametersForPyArea = super.getParametersForPyArea();

    parametersForPyArea.put("${machineName}", this.getTaskParameterAsString("machineName"));
    // The template keys have no machine prefix, but the values come from the machineListenAddress
    // and machineListenPort parameters.
    parametersForPyArea.put("${listenAddress}", this.getTaskParameterAsString("machineListenAddress"));
    parametersForPyArea.put("${listenPort}", this.getTaskParameterAsString("machineListenPort"));

    return parametersForPyArea;
  } // ...end getParametersForPyArea method

}
