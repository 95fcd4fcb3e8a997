
# JDBC system resource (one per copy of the section; _1 becomes its number)
JDBCSystemResource_1 = {
	"name": "@@jdbcSystemResourceName_1@@",
	"resourceName": "@@jdbcResourceName_1@@",
	"driverName": "@@jdbcResourceDriverName_1@@",
	"url": "@@jdbcResourceUrl_1@@",
	"username": "@@jdbcResourceUsername_1@@",
	"password": "@@jdbcResourcePassword_1@@",
	"streamChunkSize": "@@jdbcDataSourceStreamChunkSize_1@@",
	"rowPrefetchSize": "@@jdbcDataSourceRowPrefetchSize_1@@",
	"rowPrefetch": "@@jdbcDataSourceRowPrefetch_1@@",
	"jndiNames": "@@jdbcDataSourceJndiNames_1@@",
	"targets": "@@jdbcTargets_1@@"}
