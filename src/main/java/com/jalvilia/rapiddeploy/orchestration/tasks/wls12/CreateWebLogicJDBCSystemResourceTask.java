/*
 * Prepares creation of a JDBC system resource: it names the matching Python template, reports the
 * CREATE_JDBC_SYSTEM_RESOURCE_ONLY step, and adds the connection and data-source settings to the
 * placeholder map from the base class. Unlike the domain task, its constructor adds no required
 * parameters, so it relies on whatever the base class requires.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import java.util.Map;

public class CreateWebLogicJDBCSystemResourceTask extends CreateWebLogicResourceAbstractTask {


  /**
   * Constructor
   */
  public CreateWebLogicJDBCSystemResourceTask() {
    super();
  }


  @Override
  protected String getPyAreaTemplateLocation() {
    return "tasksPy/createJDBCSystemResourceTask.py";
  }

  @Override
  protected String getWebLogicImplementationStep() {
    return "CREATE_JDBC_SYSTEM_RESOURCE_ONLY";
  }

  /**
   * Returns a hashmap where each parameter is a pair ("param name", "param value").
   *
   * @return the placeholder values for the py template
   */
  @Override
  protected Map<String, Object> getParametersForPyArea() {
    // Every value is read with getTaskParameterAsString and stored under its parameter name
    // wrapped as "${...}", overwriting any base entry with that key.
    Map<String, Object> parametersForPyArea = super.getParametersForPyArea();

    parametersForPyArea.put("${jdbcSystemResourceName}", this.getTaskParameterAsString("jdbcSystemResourceName"));
    parametersForPyArea.put("${jdbcResourceName}", this.getTaskParameterAsString("jdbcResourceName"));
    parametersForPyArea.put("${jdbcResourceDriverName}", this.getTaskParameterAsString("jdbcResourceDriverName"));
    parametersForPyArea.put("${jdbcResourceUrl}", this.getTaskParameterAsString("jdbcResourceUrl"));
    parametersForPyArea.put("${jdbcResourcePassword}", this.getTaskParameterAsString("jdbcResourcePassword"));
    parametersForPyArea.put("${jdbcResourceUsername}", this.getTaskParameterAsString("jdbcResourceUsername"));
    parametersForPyArea.put("${jdbcDataSourceStreamChunkSize}", this.getTaskParameterAsString("jdbcDataSourceStreamChunkSize"));
    parametersForPyArea.put("${jdbcDataSourceRowPrefetchSize}", this.getTaskParameterAsString("jdbcDataSourceRowPrefetchSize"));
    parametersForPyArea.put("${jdbcDataSourceRowPrefetch}", this.getTaskParameterAsString("jdbcDataSourceRowPrefetch"));
    // The JNDI names are passed on as one string, and this code does no splitting.
    parametersForPyArea.put("${jdbcDataSourceJndiNames}", this.getTaskParameterAsString("jdbcDataSourceJndiNames"));

    return parametersForPyArea;
  } // ...end getParametersForPyArea method

}
