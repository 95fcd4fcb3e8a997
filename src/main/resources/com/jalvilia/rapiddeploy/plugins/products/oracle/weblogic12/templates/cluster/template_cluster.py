
# Cluster (one per copy of the section; _1 becomes its number)
Cluster_1 = {
	"name": "@@clusterName_1@@",
	"messagingMode": "@@clusterMessagingMode_1@@",
	"multicastAddress": "@@clusterMulticastAddress_1@@",
	"multicastPort": "@@clusterMulticastPort_1@@"}
