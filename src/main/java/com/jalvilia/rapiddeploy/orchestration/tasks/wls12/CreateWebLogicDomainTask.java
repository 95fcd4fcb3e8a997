/*
 * Prepares domain creation: it points to the domain Python template, reports the
 * CREATE_DOMAIN_ONLY step, and adds the log name, web app container, config backup flag and upload
 * directory to the base placeholder map.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import java.util.Map;

public class CreateWebLogicDomainTask extends CreateWebLogicResourceAbstractTask {


  public CreateWebLogicDomainTask() {
    super();
    // Three of the four values read below are declared required; uploadDirectoryName is read
    // without being added here.
    this.getRequiredTaskParams().add("domainLogName");
    this.getRequiredTaskParams().add("domainWebAppContainerName");
    this.getRequiredTaskParams().add("domainConfigBackupEnabled");

  } // ...end constructor.


  @Override
  protected String getPyAreaTemplateLocation() {
    return "tasksPy/createDomainTask.py";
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
    Map<String, Object> parametersForPyArea = super.getParametersForPyArea();

    parametersForPyArea.put("${domainLogName}", this.getTaskParameterAsString("domainLogName"));
    // The placeholder key lacks the "Name" suffix that its parameter carries.
    parametersForPyArea.put("${domainWebAppContainer}", this.getTaskParameterAsString("domainWebAppContainerName"));
    parametersForPyArea.put("${domainConfigBackupEnabled}", this.getTaskParameterAsString("domainConfigBackupEnabled"));
    parametersForPyArea.put("${uploadDirectoryName}", this.getTaskParameterAsString("uploadDirectoryName"));

    return parametersForPyArea;
  } // ...end getParametersForPyArea method

}
