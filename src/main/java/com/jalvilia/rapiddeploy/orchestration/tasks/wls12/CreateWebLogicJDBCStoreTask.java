/*
 * Prepares creation of a JDBC store: it names the JDBC-store Python template, reports the
 * CREATE_JDBC_STORE_ONLY step, and adds the store name, the per-batch and per-statement delete
 * maximums, the logical name and the targets to the base placeholder map.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import java.util.Map;

public class CreateWebLogicJDBCStoreTask extends CreateWebLogicResourceAbstractTask {


  /**
   * Constructor
   */
  public CreateWebLogicJDBCStoreTask() {
    super();
  }


  @Override
  protected String getPyAreaTemplateLocation() {
    return "tasksPy/createJDBCStoreTask.py";
  }

  @Override
  protected String getWebLogicImplementationStep() {
    return "CREATE_JDBC_STORE_ONLY";
  }

  /**
   * Returns a hashmap where each parameter is a pair ("param name", "param value").
   *
   * @return the placeholder values for the py template
   */
  @Override
  protected Map<String, Object> getParametersForPyArea() {
    // Each key is the parameter name wrapped as "${...}", and a put overwrites any base entry that
    // has the same key.
    Map<String, Object> parametersForPyArea = super.getParametersForPyArea();

    parametersForPyArea.put("${jdbcStoreName}", this.getTaskParameterAsString("jdbcStoreName"));
    parametersForPyArea.put("${jdbcStoreDeletesPerBatchMaximum}", this.getTaskParameterAsString("jdbcStoreDeletesPerBatchMaximum"));
    parametersForPyArea.put("${jdbcStoreDeletesPerStatementMaximum}", this.getTaskParameterAsString("jdbcStoreDeletesPerStatementMaximum"));
    parametersForPyArea.put("${jdbcStoreLogicalName}", this.getTaskParameterAsString("jdbcStoreLogicalName"));
    parametersForPyArea.put("${jdbcStoreTargets}", this.getTaskParameterAsString("jdbcStoreTargets"));

    return parametersForPyArea;
  } // ...end getParametersForPyArea method

}
