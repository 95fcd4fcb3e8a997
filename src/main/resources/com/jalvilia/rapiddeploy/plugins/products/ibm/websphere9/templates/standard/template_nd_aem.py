
# Application edition management of the WebSphere 9 standard template: a wsadmin (Jython) profile that websphere_functions.py
# acts on. @@name@@ is the data dictionary entry that the template made from the field of that name.
appEdition = "@@appEdition@@"
rolloutAppEdition = "@@rolloutAppEdition@@"
appName = "@@appName@@"
rolloutEdition = "@@appEdition@@"
rolloutStrategy = "@@rolloutStrategy@@"
resetStrategy = "@@resetStrategy@@"
groupSize = "@@groupSize@@"
drainageInterval = "@@drainageInterval@@"
