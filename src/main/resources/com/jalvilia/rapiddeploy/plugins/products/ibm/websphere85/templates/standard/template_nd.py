# Configuration of the WebSphere 8.5 standard template: a wsadmin (Jython) profile that websphere_functions.py
# acts on. @@name@@ is the data dictionary entry that the template made from the field of that name.
installServer = "true"
installApp = "true"
cellName = "@@cellName@@"
nodeName = "@@nodeName@@"
serverName = "@@serverName@@"
entAppName = "@@appName@@"
earLocation = "@@earLocation@@"
