
# JMS server (one per copy of the section; _1 becomes its number)
JMSServer_1 = {
	"name": "@@jmsServerName_1@@",
	"targets": "@@jmsServerTargets_1@@",
	"persistentStore": "@@jmsPersistentStore_1@@"}
