/*
 * Starts a JBoss operation in a separate Java process that runs the JBossServerCLI main class and
 * returns the script runner's result. runAsSeparateJavaProcess gets its argument list from
 * createLaunchCommand, quotes each argument for the platform shell, joins them into one string and
 * hands that string to the shell together with its switch. createLaunchCommand turns the shared
 * task parameters into flag and value pairs, and each subclass appends its own operation through
 * getOperationAndOptions. The password travels in the child's environment, never in the argument
 * list, and getLogFile picks the log4j configuration the child uses.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.common.Files;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server.JBossServerCLI;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class JBossCliTask extends AbstractJBossTask {

  // ------------------------------ FIELDS ------------------------------

  private static final Log log = LogFactory.getLog(JBossCliTask.class);

  // --------------------- GETTER / SETTER METHODS ---------------------

  @Override
  protected Log getLog() {
    return log;
  }

  // -------------------------- OTHER METHODS --------------------------

  protected String runAsSeparateJavaProcess() throws Exception {
    // The shell gets exactly three arguments: the shell itself, its switch, and the whole java
    // command line joined into one string, which the shell then splits again.
    final ArrayList<String> commandExtension = new ArrayList<>();
    commandExtension.add(OsUtils.getCommandShell());
    commandExtension.add(OsUtils.getCommandShellSwitch());
    final List<String> quotedCommand = new ArrayList<>();
    for (final String arg : createLaunchCommand()) {
      // Quoting is needed because the joined string is re-parsed by the shell, so a class path or
      // directory containing spaces must still reach the child as one word.
      quotedCommand.add(quoteForShell(arg));
    }
    commandExtension.add(StringUtils.join(quotedCommand, " "));
    // The password goes to the child in its environment, which other users cannot list.
    final Map<String, String> env = new HashMap<>(getTaskEntries(TYPE_VARIABLE));
    // A blank or whitespace-only password is stored as null instead of an empty string.
    env.put(JBossServerCLI.PASSWORD_VARIABLE, StringUtils.trimToNull(getTaskParameterAsString("password")));
    try {
      return LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(
          commandExtension.toArray(new String[commandExtension.size()]), true, env,
          getArchiveRoot(), "JBOSS Server Operation Completed.");
    } catch (final Exception e) {
      // A RapidDeployException is rethrown unchanged so it is not wrapped twice, while any other
      // failure is logged with its stack trace and then wrapped.
      if (e instanceof RapidDeployException) {
        throw e;
      }
      getLog().error("JBoss Server Error due to error: " + e.getMessage(), e);
      throw new RapidDeployException(e);
    }
  }

  /**
   * Builds the argument list in a fixed order: the java executable, the log4j property, this JVM's
   * class path, the JBossServerCLI main class, the shared flags and finally "-taskClass" followed
   * by the subclass list. A flag is added only when its parameter is not blank, with the one
   * exception of -standaloneServer.
   */
  protected List<String> createLaunchCommand() throws Exception {
    String javaExec = Files.createPath(getJavaHome(), "bin", "java");
    if (isWindows()) {
      // On Windows the launcher file is java.exe, so the suffix is appended to the path under the
      // Java home's bin directory.
      javaExec += ".exe";
    }

    final List<String> cmd = new ArrayList<String>();
    cmd.add(javaExec);
    cmd.add("-Dlog4j.configuration=file:" + getLogFile());
    cmd.add("-cp");
    // The child reuses the current JVM's class path, which is how it can load JBossServerCLI and
    // the task classes.
    cmd.add(System.getProperty("java.class.path"));
    cmd.add(JBossServerCLI.class.getName());

    // Common arguments
    String resource = getTaskParameterAsString("jbossHome");
    if (StringUtils.isNotBlank(resource)) {
      cmd.add("-jbossHome");
      cmd.add(resource.trim());
    }

    resource = getTaskParameterAsString("standaloneServer");
    // This flag is always emitted, and a blank value defaults to "true".
    cmd.add("-standaloneServer");
    if (StringUtils.isBlank(resource)) {
      cmd.add("true");
    } else
    {
      cmd.add(resource.trim());
    }

    resource = getTaskParameterAsString("hostname");
    if (StringUtils.isNotBlank(resource)) {
      cmd.add("-hostname");
      cmd.add(resource.trim());
    }

    resource = getTaskParameterAsString("port");
    if (StringUtils.isNotBlank(resource)) {
      cmd.add("-port");
      cmd.add(resource.trim());
    }

    resource = getTaskParameterAsString("jbossSocketBindingPortOffset");
    if (StringUtils.isNotBlank(resource)) {
      cmd.add("-jbossSocketBindingPortOffset");
      cmd.add(resource.trim());
    }

    resource = getTaskParameterAsString("username");
    if (StringUtils.isNotBlank(resource)) {
      cmd.add("-username");
      cmd.add(resource.trim());
    }

    resource = getTaskParameterAsString("javaHome");
    if (StringUtils.isNotBlank(resource)) {
      cmd.add("-javaHome");
      cmd.add(resource.trim());
    }

    resource = getTaskParameterAsString("jvmArgs");
    if (StringUtils.isNotBlank(resource)) {
      cmd.add("-jvmArgs");
      // Unlike the other values, jvmArgs is passed untrimmed, so any leading or trailing
      // whitespace reaches the child as given.
      cmd.add(resource);
    }

    resource = getTaskParameterAsString("productName");
    if (StringUtils.isNotBlank(resource)) {
      cmd.add("-productName");
      cmd.add(resource.trim());
    }

    resource = getTaskParameterAsString("productVersion");
    if (StringUtils.isNotBlank(resource)) {
      cmd.add("-productVersion");
      cmd.add(resource.trim());
    }

    resource = getTaskParameterAsString("releaseVersion");
    if (StringUtils.isNotBlank(resource)) {
      cmd.add("-releaseVersion");
      cmd.add(resource.trim());
    }

    resource = getTaskParameterAsString("jbossBaseDir");
    if (StringUtils.isNotBlank(resource)) {
      cmd.add("-jbossBaseDir");
      cmd.add(resource.trim());
    }

    resource = getTaskParameterAsString("jbossModulesDir");
    if (StringUtils.isNotBlank(resource)) {
      cmd.add("-jbossModulesDir");
      cmd.add(resource.trim());
    }

    resource = getTaskParameterAsString("jbossBundlesDir");
    if (StringUtils.isNotBlank(resource)) {
      cmd.add("-jbossBundlesDir");
      cmd.add(resource.trim());
    }

    resource = getTaskParameterAsString("serverConfig");
    if (StringUtils.isNotBlank(resource)) {
      cmd.add("-serverConfig");
      cmd.add(resource.trim());
    }

    resource = getTaskParameterAsString("jbossBindAddressMgmt");
    if (StringUtils.isNotBlank(resource)) {
      cmd.add("-jbossBindAddressMgmt");
      cmd.add(resource.trim());
    }

    resource = getTaskParameterAsString("jbossBindAddress");
    if (StringUtils.isNotBlank(resource)) {
      cmd.add("-jbossBindAddress");
      cmd.add(resource.trim());
    }

    resource = getTaskParameterAsString("jbossUnsecuredBindAddress");
    if (StringUtils.isNotBlank(resource)) {
      cmd.add("-jbossUnsecuredBindAddress");
      cmd.add(resource.trim());
    }

    resource = getTaskParameterAsString("jbossDefaultMulticastAddress");
    if (StringUtils.isNotBlank(resource)) {
      cmd.add("-jbossDefaultMulticastAddress");
      cmd.add(resource.trim());
    }

    resource = getTaskParameterAsString("jbossMessagingGroupAddress");
    if (StringUtils.isNotBlank(resource)) {
      cmd.add("-jbossMessagingGroupAddress");
      cmd.add(resource.trim());
    }

    resource = getTaskParameterAsString("jbossMessagingGroupPort");
    if (StringUtils.isNotBlank(resource)) {
      cmd.add("-jbossMessagingGroupPort");
      cmd.add(resource.trim());
    }

    resource = getTaskParameterAsString("jbossServerLogDir");
    if (StringUtils.isNotBlank(resource)) {
      cmd.add("-jbossServerLogDir");
      cmd.add(resource.trim());
    }

    // The value of -taskClass is the first element of the subclass list, and the shown subclasses
    // put their own class name there.
    cmd.add("-taskClass");
    cmd.addAll(getOperationAndOptions());

    return cmd;
  }

  /**
   * Returns the task's class name first, then its own flags. It is called while the command is
   * being built, so any fields it reads must already be set before runAsSeparateJavaProcess runs.
   */
  protected abstract List<String> getOperationAndOptions();

  /**
   * On Windows the value is wrapped in double quotes and each embedded double quote is doubled, so
   * a"b becomes "a""b". Elsewhere it is wrapped in single quotes and each embedded ' becomes '\''
   * so it's becomes 'it'\''s'. A null value becomes an empty quoted argument.
   */
  private static String quoteForShell(final String arg) {
    final String value = arg == null ? "" : arg;
    if (OsUtils.isWindows()) {
      return '"' + value.replace("\"", "\"\"") + '"';
    }
    return "'" + value.replace("'", "'\\''") + "'";
  }

  /**
   * Tries the configured Log4J file first if it exists, then log4j.properties next to the code
   * location of AbstractJBossTask. If neither exists, it returns the path under the working
   * directory without checking that the file exists.
   */
  private String getLogFile() throws Exception {
    if ((getLog4JFile() != null) && getLog4JFile().exists()) {
      return getLog4JFile().getAbsolutePath();
    } else {
      final String jarFile = AbstractJBossTask.class.getProtectionDomain().getCodeSource().getLocation().getPath();

      final File log4J = new File(new File(jarFile).getParent() + OsUtils.getFileSep() + "log4j.properties");
      if (log4J.exists()) {
        return log4J.getAbsolutePath();
      } else {
        return new File(System.getProperty("user.dir") + OsUtils.getFileSep() + "log4j.properties").getAbsolutePath();
      }

    }
  }
}
