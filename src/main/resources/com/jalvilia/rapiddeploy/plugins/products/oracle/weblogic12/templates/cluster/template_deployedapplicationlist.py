
# Application (one per copy of the section; _1 becomes its number)
deployableAppList_1 = {
	"name": "@@applicationName_1@@",
	"path": "@@applicationPath_1@@",
	"targets": "@@applicationTargets_1@@"}
