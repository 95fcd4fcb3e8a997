/*
 * Creates a JDBC provider and data source through WebSphereGenericDeploymentTask. The constructor
 * requires cellName plus the first, _1-suffixed set of data source parameters. runTask sets
 * installJdbc, calls addUnderscoresForResources, logs the resulting parameter names and delegates,
 * and getResourcesToAddUnderscore supplies the base names that addUnderscoresForResources is
 * given.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.was.jython;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InstallDatasourceTask extends WebSphereGenericDeploymentTask {

    private static final Log log = LogFactory.getLog(InstallDatasourceTask.class);

    @Override
    protected Log getLog() {
        return log;
    }
    
    /**
     * Only names ending in _1 are registered as required, so only the first resource set is
     * enforced at this point.
     */
    public InstallDatasourceTask() {
        getRequiredTaskParams().add("cellName");
        
        getRequiredTaskParams().add("jdbcscope_1");
        getRequiredTaskParams().add("databasePasswordAlias_1");
        getRequiredTaskParams().add("databaseDescription_1");
        getRequiredTaskParams().add("databaseUserId_1");
        getRequiredTaskParams().add("databasePassword_1");
        getRequiredTaskParams().add("jdbcname_1");
        getRequiredTaskParams().add("driverPath_1");
        getRequiredTaskParams().add("jdbcimplclass_1");
        getRequiredTaskParams().add("jdbcdesc_1");
        getRequiredTaskParams().add("templateName_1");
        getRequiredTaskParams().add("dsname_1");
        getRequiredTaskParams().add("dsjndiname_1");
        getRequiredTaskParams().add("databaseURL_1");
        getRequiredTaskParams().add("dsHelper_1");
        getRequiredTaskParams().add("agedTimeout_1");
        getRequiredTaskParams().add("connectionTimeout_1");
        getRequiredTaskParams().add("maxConnections_1");
        getRequiredTaskParams().add("minConnections_1");
        getRequiredTaskParams().add("purgePolicy_1");
        getRequiredTaskParams().add("reapTime_1");
        getRequiredTaskParams().add("unusedTimeout_1");
        getRequiredTaskParams().add("cfname_1");
    }
    
    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        getTaskParams().put("installJdbc", "true");
        
        // Runs after installJdbc is set and before the debug log and super.runTask, so both see
        // the parameters as this call leaves them.
        addUnderscoresForResources();
        
        // only the names are logged, the values include the database password
        getLog().debug("All parameters re-set: " + getTaskParams().keySet());
        
        super.runTask(jobParameterMap);
    }

    @Override
    public List<String> getResourcesToAddUnderscore() {
        // A new mutable list is built on every call, so a caller may change it without affecting
        // later calls. It holds more names than the constructor requires: dsMappingAuthDataAlias,
        // stmentCacheSize, the stuck settings, dsPreTestConnection and dsRetryInterval are in the
        // list but not required.
        return new ArrayList<String>(Arrays.asList( "jdbcscope"
                ,"databasePasswordAlias"
                ,"databaseDescription"
                ,"databaseUserId"
                ,"databasePassword"
                ,"jdbcname"
                ,"driverPath"
                ,"jdbcimplclass"
                ,"jdbcdesc"
                ,"templateName"
                ,"dsname"
                ,"dsjndiname"
                ,"databaseURL"
                ,"dsHelper"
                ,"dsMappingAuthDataAlias"
                ,"dsMappingConfigAlias"
                ,"stmentCacheSize"
                ,"agedTimeout"
                ,"connectionTimeout"
                ,"maxConnections"
                ,"minConnections"
                ,"purgePolicy"
                ,"reapTime"
                ,"unusedTimeout"
                ,"stuckTime"
                ,"stuckTimerTime"
                ,"stuckThreshold"
                ,"dsPreTestConnection"
                ,"dsRetryInterval"
                ,"cfname"
                ));
    }
}
