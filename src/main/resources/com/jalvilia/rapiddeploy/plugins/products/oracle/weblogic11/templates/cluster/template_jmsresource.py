
# JMS system resource (one per copy of the section; _1 becomes its number)
JMSSystemResource_1 = {
	"name": "@@jmsSystemResourceName_1@@",
	"targets": "@@jmsSystemResourceTargets_1@@"}
