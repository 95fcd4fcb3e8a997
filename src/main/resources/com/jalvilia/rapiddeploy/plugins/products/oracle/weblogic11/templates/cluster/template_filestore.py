
# File store (one per copy of the section; _1 becomes its number)
FileStore_1 = {
	"name": "@@fileStoreName_1@@",
	"directory": "@@fileStoreDirectory_1@@",
	"targets": "@@fileStoreTargets_1@@"}
