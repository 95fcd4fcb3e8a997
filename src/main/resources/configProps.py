# The WebSphere configuration properties tasks' script for wsadmin (-lang jython, -f). The task's
# profile sets: type ("export" or "import"), configData (the configuration object, e.g.
# Server=server1; blank for the whole cell), exportFile (the properties file written or read),
# reportFile, options, filterMechanism, selectedSubTypes and debug (1 writes what is done).
import sys

def say(text):
	if debug:
		print("[configProps] " + text)

def arguments():
	args = "-propertiesFileName " + exportFile
	if configData:
		args = args + " -configData " + configData
	if options:
		args = args + " -options [" + options + "]"
	if filterMechanism:
		args = args + " -filterMechanism " + filterMechanism
	if selectedSubTypes:
		args = args + " -selectedSubTypes [" + selectedSubTypes.replace(",", " ") + "]"
	return args

if not exportFile:
	print("[configProps] No properties file (exportFile) given")
	sys.exit(1)
try:
	if type == "export":
		say("Extracting the properties of [" + configData + "] to " + exportFile)
		AdminTask.extractConfigProperties("[" + arguments() + "]")
	elif type == "import":
		say("Validating " + exportFile + ", report in " + reportFile)
		AdminTask.validateConfigProperties("[" + arguments() + " -reportFileName " + reportFile + "]")
		say("Applying " + exportFile)
		AdminTask.applyConfigProperties("[" + arguments() + " -reportFileName " + reportFile + "]")
		AdminConfig.save()
	else:
		print("[configProps] Unknown type: " + type)
		sys.exit(1)
except:
	print("[configProps] Failed: " + str(sys.exc_info()[1]))
	AdminConfig.reset()
	sys.exit(1)
print("[configProps] " + type + " done: " + exportFile)
