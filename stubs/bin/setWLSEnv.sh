# Stand-in for setWLSEnv.sh of WebLogic (the environment script that the WebLogic tasks source before they run
# "java weblogic.WLST"). Sourced, it sets nothing of WebLogic's: the stand-in weblogic.WLST (stubs/weblogic/WLST.java)
# must already be on CLASSPATH (for a try, export CLASSPATH as the runner's class path). It records that it was
# sourced in $STUB_BIN_LOG (default /tmp/stub-bin.log).
echo "setWLSEnv.sh (sourced)" >> "${STUB_BIN_LOG:-/tmp/stub-bin.log}"
export CLASSPATH
