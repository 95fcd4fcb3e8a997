# Configuration of the Create WebLogic JDBC Store (step CREATE_JDBC_STORE_ONLY) task for SetupWebLogic.py. The task copies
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
JDBCStore_1 = {"name": "${jdbcStoreName}", "deletesPerBatchMaximum": "${jdbcStoreDeletesPerBatchMaximum}", "deletesPerStatementMaximum": "${jdbcStoreDeletesPerStatementMaximum}", "logicalName": "${jdbcStoreLogicalName}", "targets": "${jdbcStoreTargets}"}
JDBCStoreList = [JDBCStore_1]
