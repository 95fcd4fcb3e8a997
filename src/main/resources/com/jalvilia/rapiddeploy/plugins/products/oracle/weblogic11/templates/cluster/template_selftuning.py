
# Work manager (one per copy of the section; _1 becomes its number)
SelfTuning_1 = {
	"name": "@@workManagerName_1@@",
	"targets": "@@workManagerTargets_1@@"}
