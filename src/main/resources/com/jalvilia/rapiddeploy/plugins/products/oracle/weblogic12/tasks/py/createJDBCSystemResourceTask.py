# Configuration of the Create WebLogic JDBC System Resource (step CREATE_JDBC_SYSTEM_RESOURCE_ONLY) task for SetupWebLogic.py. The task copies
# this file to <archive>/tasksPy and replaces each ${name} with its value.
wlsInstallDir = "${wlsInstallDir}"
domainRootDirectory = "${domainRootDirectory}"
adminUsername = "${adminUsername}"
adminPassword = "${adminPassword}"
domainName = "${domainName}"
adminServerName = "${adminServerName}"
adminPort = "${adminPort}"
adminServerListenAddress = "${adminServerListenAddress}"
protocol = "${protocol}"
JDBCSystemResource_1 = {"name": "${jdbcSystemResourceName}", "resourceName": "${jdbcResourceName}", "driverName": "${jdbcResourceDriverName}", "url": "${jdbcResourceUrl}", "username": "${jdbcResourceUsername}", "password": "${jdbcResourcePassword}", "streamChunkSize": "${jdbcDataSourceStreamChunkSize}", "rowPrefetchSize": "${jdbcDataSourceRowPrefetchSize}", "rowPrefetch": "${jdbcDataSourceRowPrefetch}", "jndiNames": "${jdbcDataSourceJndiNames}"}
JDBCSystemResourceList = [JDBCSystemResource_1]
