
# JDBC store (one per copy of the section; _1 becomes its number)
JDBCStore_1 = {
	"name": "@@jdbcStoreName_1@@",
	"dataSource": "@@jdbcStoreDataSource_1@@",
	"logicalName": "@@jdbcStoreLogicalName_1@@",
	"deletesPerBatchMaximum": "@@jdbcStoreDeletesPerBatchMaximum_1@@",
	"deletesPerStatementMaximum": "@@jdbcStoreDeletesPerStatementMaximum_1@@",
	"targets": "@@jdbcStoreTargets_1@@"}
