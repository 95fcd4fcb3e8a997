
# Machine (one per copy of the section; _1 becomes its number)
Machine_1 = {
	"name": "@@machineName_1@@",
	"listenAddress": "@@machineListenAddress_1@@",
	"listenPort": "@@machineListenPort_1@@"}
