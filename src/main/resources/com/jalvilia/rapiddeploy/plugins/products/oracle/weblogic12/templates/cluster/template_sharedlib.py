
# Shared library (one per copy of the section; _1 becomes its number)
SharedLib_1 = {
	"name": "@@sharedLibName_1@@",
	"path": "@@sharedLibPath_1@@",
	"targets": "@@sharedLibTargets_1@@"}
