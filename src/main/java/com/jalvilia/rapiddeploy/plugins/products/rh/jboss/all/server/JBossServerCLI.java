/*
 * Provides a command-line entry point that runs a single JBoss server operation per process,
 * chosen by the fully qualified class name given in the required taskClass option. main parses the
 * arguments against the option set from createBaseOptions and builds a standalone or domain
 * JBossServer from loadServerInfo. It then reads the task-specific options, calls the matching
 * JBossServer method and prints a fixed status line on success. Any exception from a task is
 * reduced to its root-cause message on stderr and ends the process with status -1. A parse error
 * prints usage through printCliHelp, which also exits with -1, so only a task that did not throw
 * reaches the final success message and exit status 0.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.Domain;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task.CheckResourceExistTask;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task.CreateDataSourceTask;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task.CreateJdbcDriverTask;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task.DeployApplicationTask;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task.ExecuteCommandsTask;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task.StartServerTask;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task.StopServerTask;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task.TestDataSourceTask;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task.UnDeployApplicationTask;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task.WriteAttributeTask;
import com.jalvilia.rapiddeploy.utilities.bool.BooleanUtils;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.List;
import java.util.Objects;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * JBossServer CLI Client Operations.
 */
public class JBossServerCLI {

    /**
     * Status lines written to stdout after the matching task finishes. JBOSS_NOT_STARTED is the
     * one status printed on a non-throwing outcome that is not a plain success: the stop task
     * prints it when stopJBossServer returns false.
     */
    public static final String JBOSS_STARTED = "JBoss is now started.";
    public static final String JBOSS_STOPPED = "JBoss is now stopped.";
    public static final String JBOSS_NOT_STARTED = "JBoss is not started.";
    public static final String JBOSS_APPLICATION_DEPLOYED = "JBoss application has been deployed.";
    public static final String JBOSS_APPLICATION_UNDEPLOYED = "JBoss application has been undeployed.";
    public static final String JBOSS_COMMANDS_EXECUTED = "JBoss command executed.";
    public static final String JBOSS_RESOURCE_CHECKED = "JBoss Resource checked.";
    public static final String JBOSS_JDBC_DRIVER_CREATED = "JBoss JDBC driver created.";
    public static final String JBOSS_DATASOURCE_CREATED = "JBoss Data source created.";
    public static final String JBOSS_DATASOURCE_TESTED = "JBoss Data source tested.";
    public static final String JBOSS_ARRTIBUTE_WRITTEN = "JBoss Attribure written.";

    /**
     * Names of the task-specific options; createBaseOptions uses each string both as the option
     * name and as its argument name, so the command line spells them as -taskClass, -force and so
     * on.
     */
    public static final String OP_TASK_CLASS = "taskClass";
    public static final String OP_APPLICATION_NAME = "applicationName";
    public static final String OP_IGNORE_MISSING_DEPLOYMENT = "ignoreMissingDeployment";
    public static final String OP_DEPLOYMENT_FILE = "deploymentFile";
    public static final String OP_FORCE = "force";
    public static final String OP_BATCH = "batch";
    public static final String OP_COMMAND_FILE = "commandFile";
    public static final String OP_FAIL_ON_CLI_ERROR = "failOnCliError";
    public static final String OP_PROPERTY_NAME = "propertyName";
    public static final String OP_PROPERTY_VALUE = "propertyValue";
    public static final String OP_RESULT_TYPE = "resultType";
    public static final String OP_RESULTING_PROPERTY_NAME = "resultingPropertyName";
    public static final String OP_DRIVER_NAME = "driverName";
    public static final String OP_DRIVER_MODULE_NAME = "driverModuleName";
    public static final String OP_DRIVER_CLASS = "driverClass";
    public static final String OP_DATASOURCE_IS_XA = "isXA";
    public static final String OP_DATASOURCE_NAME = "datasourceName";
    public static final String OP_DATASOURCE_JNDI_NAME = "jndiName";
    public static final String OP_DATASOURCE_CONNECTION_URL = "connectionUrl";
    public static final String OP_DATASOURCE_USERNAME = "dsUsername";
    public static final String OP_DATASOURCE_PASSWORD = "dsPassword";
    public static final String OP_WRITE_ATTR_PROP_NAME_1 = "propNameLevel1";
    public static final String OP_WRITE_ATTR_PROP_VALUE_1 = "propValueLevel1";
    public static final String OP_WRITE_ATTR_PROP_NAME_2 = "propNameLevel2";
    public static final String OP_WRITE_ATTR_PROP_VALUE_2 = "propValueLevel2";
    public static final String OP_WRITE_ATTR_PROP_NAME_3 = "propNameLevel3";
    public static final String OP_WRITE_ATTR_PROP_VALUE_3 = "propValueLevel3";
    public static final String OP_WRITE_ATTR_PROP_NAME_4 = "propNameLevel4";
    public static final String OP_WRITE_ATTR_PROP_VALUE_4 = "propValueLevel4";

    /**
     * Names of the options that describe the server and its connection; loadServerInfo reads them
     * and passes their values to ServerInfo in a fixed order.
     */
    public static final String JBOSS_HOME = "jbossHome";
    public static final String STANDALONE_SERVER = "standaloneServer";
    public static final String HOSTNAME = "hostname";
    public static final String PORT = "port";
    public static final String PORT_OFFSET = "jbossSocketBindingPortOffset";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    /** The environment variable that gives the password when the password option is absent. */
    public static final String PASSWORD_VARIABLE = "JBOSS_SERVER_CLI_PASSWORD";
    public static final String JAVA_HOME = "javaHome";
    public static final String JVM_ARGS = "jvmArgs";
    public static final String PRODUCT_NAME = "productName";
    public static final String PRODUCT_VERSION = "productVersion";
    public static final String RELEASE_VERSION = "releaseVersion";
    public static final String JBOSS_BASE_DIR = "jbossBaseDir";
    public static final String JBOSS_MODULES_DIR = "jbossModulesDir";
    public static final String JBOSS_BUNDLES_DIR = "jbossBundlesDir";
    public static final String SERVER_CONFIG = "serverConfig";
    public static final String JBOSS_BIND_ADDRESS_MGMT = "jbossBindAddressMgmt";
    public static final String JBOSS_BIND_ADDRESS = "jbossBindAddress";
    public static final String JBOSS_BIND_ADDR_UNSECURE = "jbossUnsecuredBindAddress";
    public static final String JBOSS_DEFAULT_MULTICAST_ADDR = "jbossDefaultMulticastAddress";
    public static final String JBOSS_MESSAGING_GROUP_ADDRESS = "jbossMessagingGroupAddress";
    public static final String JBOSS_MESSAGING_GROUP_PORT = "jbossMessagingGroupPort";
    public static final String JBOSS_SERVER_LOG_DIR = "jbossServerLogDir";

    /**
     * Runs exactly one task and then ends the JVM through System.exit, so callers see the outcome
     * through stdout, stderr and the exit status rather than a return value or exception. The
     * status is 0 on success and -1 on a failure or a parse error, which Unix-like shells report
     * as 255.
     */
    public static final void main(final String[] args) {

        // PosixParser matches whole tokens such as -taskClass against the registered option names
        // before it tries to split a token into single-letter flags.
        final CommandLineParser parser = new PosixParser();
        CommandLine cmd = null;
        // The same Options instance is used for parsing and, on a parse error, for the usage text,
        // so both stay in step.
        final Options options = createBaseOptions();

        try {

            // With stopAtNonOption false, an unknown option raises a ParseException instead of
            // being kept as a plain argument. A missing taskClass also fails here because that
            // option is the only one marked required.
            cmd = parser.parse(options, args, false);

            try {

                // The standalone flag decides which JBossServer factory each branch uses. When the
                // flag is not standalone, a fresh Domain is passed to loadServerInfo; for a
                // standalone server null is passed instead.
                final boolean isStandalone = BooleanUtils.getSafeValue(cmd.getOptionValue(STANDALONE_SERVER));
                // The parser has already enforced taskClass, so the value is non-null once parsing
                // succeeds.
                final String taskClass = cmd.getOptionValue(OP_TASK_CLASS);
                // Dispatch compares against the getName() of each task class, so the option must
                // carry the full package-qualified name. A simple class name or an unknown value
                // matches no branch; no task runs and the process still prints the success line
                // and exits 0.
                if (taskClass.equals(StartServerTask.class.getName())) {

                    // Only the start branch passes checkDirs as true to loadServerInfo; every
                    // other branch passes false.
                    final JBossServer jbossServer = isStandalone ?
                            JBossServer.createStandaloneServer(loadServerInfo(cmd, true, null)) :
                            JBossServer.createDomainServer(loadServerInfo(cmd, true, new Domain()));
                    // When startJBossServer returns false nothing is printed here, and the process
                    // still ends with the general success line and status 0.
                    if (jbossServer.startJBossServer()) {
                        System.out.println(JBOSS_STARTED);
                    }

                } else if (taskClass.equals(StopServerTask.class.getName())) {

                    // The stop branch builds the server exactly as the start branch does, apart
                    // from passing false for checkDirs.
                    final JBossServer jbossServer = isStandalone ?
                            JBossServer.createStandaloneServer(loadServerInfo(cmd, false, null)) :
                            JBossServer.createDomainServer(loadServerInfo(cmd, false, new Domain()));
                    // A false result is reported as a status line, not as an error, so stopping a
                    // server that is not running still exits with 0.
                    if (jbossServer.stopJBossServer()) {
                        System.out.println(JBOSS_STOPPED);
                    } else {
                        System.out.println(JBOSS_NOT_STARTED);
                    }

                } else if (taskClass.equals(DeployApplicationTask.class.getName())) {

                    final JBossServer jbossServer = isStandalone ?
                            JBossServer.createStandaloneServer(loadServerInfo(cmd, false, null)) :
                            JBossServer.createDomainServer(loadServerInfo(cmd, false, new Domain()));
                    // If deploymentFile is absent the value is null, and new File(null) throws a
                    // NullPointerException. The inner catch reports that as a failed operation.
                    final String deploymentFile = cmd.getOptionValue(OP_DEPLOYMENT_FILE);
                    // A missing or blank force option becomes "false". Boolean.valueOf accepts
                    // only "true" in any letter case, so a value such as "yes" also means false.
                    String force = cmd.getOptionValue(OP_FORCE);
                    if (StringUtils.isBlank(force)) {
                        force = String.valueOf(false);
                    }
                    // The deployment is treated as successful as long as deployApplication returns
                    // without throwing; its result, if any, is not checked.
                    jbossServer.deployApplication(new File(deploymentFile), Boolean.valueOf(force));
                    System.out.println(JBOSS_APPLICATION_DEPLOYED);

                } else if (taskClass.equals(UnDeployApplicationTask.class.getName())) {

                    final JBossServer jbossServer = isStandalone ?
                            JBossServer.createStandaloneServer(loadServerInfo(cmd, false, null)) :
                            JBossServer.createDomainServer(loadServerInfo(cmd, false, new Domain()));
                    // applicationName is passed on unchanged, null included, when the option is
                    // missing.
                    final String applicationName = cmd.getOptionValue(OP_APPLICATION_NAME);
                    // Unlike force, this flag defaults to true when missing or blank, so a missing
                    // deployment is ignored unless the caller passes an explicit value other than
                    // "true".
                    String ignoreMissingDeployment = cmd.getOptionValue(OP_IGNORE_MISSING_DEPLOYMENT);
                    if (StringUtils.isBlank(ignoreMissingDeployment)) {
                        ignoreMissingDeployment = String.valueOf(true);
                    }
                    jbossServer.undeployApplication(applicationName, Boolean.valueOf(ignoreMissingDeployment));
                    System.out.println(JBOSS_APPLICATION_UNDEPLOYED);

                } else if (taskClass.equals(ExecuteCommandsTask.class.getName())) {

                    final JBossServer jbossServer = isStandalone ?
                            JBossServer.createStandaloneServer(loadServerInfo(cmd, false, null)) :
                            JBossServer.createDomainServer(loadServerInfo(cmd, false, new Domain()));
                    // As with deploymentFile, a missing commandFile reaches new File(null) and
                    // ends the task through the inner catch.
                    final String commandFile = cmd.getOptionValue(OP_COMMAND_FILE);
                    // Batch mode defaults to true when the option is missing or blank; any
                    // explicit value other than "true" in some letter case turns it off.
                    String batch = cmd.getOptionValue(OP_BATCH);
                    if (StringUtils.isBlank(batch)) {
                        batch = String.valueOf(true);
                    }
                    // The last argument is passed as null. The returned list holds one Message per
                    // result, with the command in the summary and the outcome in the detail.
                    final List<Message> result = jbossServer.executeCommands(Boolean.valueOf(batch), new File(commandFile),null);
                    // failOnCliError is read only after executeCommands has returned, so it
                    // decides how the results are reported and not whether the commands run. It
                    // defaults to true when missing or blank.
                    String failOnCliError = cmd.getOptionValue(OP_FAIL_ON_CLI_ERROR);
                    if (StringUtils.isBlank(failOnCliError)) {
                        failOnCliError = String.valueOf(true);
                    }
                    // Messages are handled in list order. Any results printed before the first
                    // error stay on stdout, and the messages after that error are not printed.
                    for (final Message message : result) {
                        // Example: with results OK, ERROR, OK and failOnCliError true, the first
                        // line is printed and the second throws. With failOnCliError false, all
                        // three are printed like normal results and the completion line follows.
                        if (message.getSeverity().equals(Severity.ERROR) && Boolean.valueOf(failOnCliError)) {
                                throw new RapidDeployException("Execute commands failed: " + message.getDetail());
                        } else {
                            // Messages whose severity is not ERROR, and ERROR messages when
                            // failing is turned off, are reported on stdout in the same format.
                            System.out.println("Command: " + message.getSummary() + ", Result: " + message.getDetail());
                        }
                    }
                    System.out.println(JBOSS_COMMANDS_EXECUTED);

                } else if (taskClass.equals(CheckResourceExistTask.class.getName())) {

                    final JBossServer jbossServer = isStandalone ?
                            JBossServer.createStandaloneServer(loadServerInfo(cmd, false, null)) :
                            JBossServer.createDomainServer(loadServerInfo(cmd, false, new Domain()));
                    // The four values go straight to checkIfResourceExists in the order
                    // propertyName, propertyValue, resultType, resultingPropertyName. The driver
                    // and data source branches below pass the same shape, for example "subsystem",
                    // "datasources", "jdbc-driver" and the driver name.
                    final String propertyName = cmd.getOptionValue(OP_PROPERTY_NAME);
                    final String propertyValue = cmd.getOptionValue(OP_PROPERTY_VALUE);
                    final String resultType = cmd.getOptionValue(OP_RESULT_TYPE);
                    final String resultingPropertyName = cmd.getOptionValue(OP_RESULTING_PROPERTY_NAME);
                    final String resource = jbossServer.checkIfResourceExists(propertyName, propertyValue, resultType, resultingPropertyName);
                    // The check succeeds only when the resource is absent: a non-null result means
                    // it was found, and the task then fails with that value in the message.
                    if (Objects.nonNull(resource)) {
                        throw new RapidDeployException("Resource Exists: " + resource);
                    }
                    System.out.println(JBOSS_RESOURCE_CHECKED);

                } else if (taskClass.equals(CreateJdbcDriverTask.class.getName())) {

                    final JBossServer jbossServer = isStandalone ?
                            JBossServer.createStandaloneServer(loadServerInfo(cmd, false, null)) :
                            JBossServer.createDomainServer(loadServerInfo(cmd, false, new Domain()));
                    final String driverName = cmd.getOptionValue(OP_DRIVER_NAME);
                    final String driverModuleName = cmd.getOptionValue(OP_DRIVER_MODULE_NAME);
                    final String driverClass = cmd.getOptionValue(OP_DRIVER_CLASS);
                    // When createJdbcDriver returns false, the branch looks for the driver under
                    // the datasources subsystem. If the driver is found, the branch still counts
                    // as created, so running it again for an existing driver does not fail.
                    if (!jbossServer.createJdbcDriver(driverName, driverModuleName, driverClass)) {
                        // A null result from checkIfResourceExists means the driver is missing, so
                        // the only failure is creation returning false and the driver being
                        // absent.
                        if (Objects.isNull(jbossServer.checkIfResourceExists("subsystem",
                                "datasources", "jdbc-driver", driverName))) {
                            throw new RapidDeployException("JDBC Driver Resource has not been created.");
                        }
                    }
                    System.out.println(JBOSS_JDBC_DRIVER_CREATED);

                } else if (taskClass.equals(CreateDataSourceTask.class.getName())) {

                    final JBossServer jbossServer = isStandalone ?
                            JBossServer.createStandaloneServer(loadServerInfo(cmd, false, null)) :
                            JBossServer.createDomainServer(loadServerInfo(cmd, false, new Domain()));
                    final String driverName = cmd.getOptionValue(OP_DRIVER_NAME);
                    // isXa defaults to "false" when missing or blank. The same string is parsed
                    // twice below, once for creation and once to pick the resource type for the
                    // fallback check.
                    String isXa = cmd.getOptionValue(OP_DATASOURCE_IS_XA);
                    if (StringUtils.isBlank(isXa)) {
                        isXa = String.valueOf(false);
                    }
                    final String datasourceName = cmd.getOptionValue(OP_DATASOURCE_NAME);
                    final String jndiName = cmd.getOptionValue(OP_DATASOURCE_JNDI_NAME);
                    final String connectionUrl = cmd.getOptionValue(OP_DATASOURCE_CONNECTION_URL);
                    final String dsUsername = cmd.getOptionValue(OP_DATASOURCE_USERNAME);
                    final String dsPassword = cmd.getOptionValue(OP_DATASOURCE_PASSWORD);

                    // The eighth argument is passed as null. The optional connection values stay
                    // null when their options are missing.
                    if (!jbossServer.createDatasource(Boolean.valueOf(isXa), datasourceName, jndiName,
                            connectionUrl, driverName, dsUsername, dsPassword,null)) {
                        // The XA flag selects the resource type searched for: "xa-data-source"
                        // when true, "data-source" otherwise. It must agree with the type used at
                        // creation, or an existing data source would not be found.
                        final String resourceType = Boolean.valueOf(isXa) ? "xa-data-source" : "data-source";
                        // As in the driver branch, a false result from createDatasource is
                        // acceptable when the data source already exists under the chosen type,
                        // which lets the task be repeated.
                        if (Objects.isNull(jbossServer.checkIfResourceExists("subsystem",
                                "datasources", resourceType, datasourceName))) {
                            throw new RapidDeployException("Data Source Resource has not been created.");
                        }
                    }
                    System.out.println(JBOSS_DATASOURCE_CREATED);

                } else if (taskClass.equals(TestDataSourceTask.class.getName())) {

                    final JBossServer jbossServer = isStandalone ?
                            JBossServer.createStandaloneServer(loadServerInfo(cmd, false, null)) :
                            JBossServer.createDomainServer(loadServerInfo(cmd, false, new Domain()));
                    // The XA flag follows the same default-to-false rule as in the create branch,
                    // so a data source created as XA must also be tested with isXa set to true.
                    String isXa = cmd.getOptionValue(OP_DATASOURCE_IS_XA);
                    if (StringUtils.isBlank(isXa)) {
                        isXa = String.valueOf(false);
                    }
                    final String datasourceName = cmd.getOptionValue(OP_DATASOURCE_NAME);
                    // There is no existence fallback here; any false result from testDataSource
                    // fails the task.
                    if (!jbossServer.testDataSource(Boolean.valueOf(isXa), datasourceName)) {
                        throw new RapidDeployException("Data source test failed.");
                    }
                    System.out.println(JBOSS_DATASOURCE_TESTED);

                } else if (taskClass.equals(WriteAttributeTask.class.getName())) {

                    final JBossServer jbossServer = isStandalone ?
                            JBossServer.createStandaloneServer(loadServerInfo(cmd, false, null)) :
                            JBossServer.createDomainServer(loadServerInfo(cmd, false, new Domain()));
                    // Up to four name/value pairs are read, and any pair that is not given reaches
                    // writeAttribute as null. The method receives the names and values interleaved
                    // by level.
                    final String propNameLevel1 = cmd.getOptionValue(OP_WRITE_ATTR_PROP_NAME_1);
                    final String propValueLevel1 = cmd.getOptionValue(OP_WRITE_ATTR_PROP_VALUE_1);
                    final String propNameLevel2 = cmd.getOptionValue(OP_WRITE_ATTR_PROP_NAME_2);
                    final String propValueLevel2 = cmd.getOptionValue(OP_WRITE_ATTR_PROP_VALUE_2);
                    final String propNameLevel3 = cmd.getOptionValue(OP_WRITE_ATTR_PROP_NAME_3);
                    final String propValueLevel3 = cmd.getOptionValue(OP_WRITE_ATTR_PROP_VALUE_3);
                    final String propNameLevel4 = cmd.getOptionValue(OP_WRITE_ATTR_PROP_NAME_4);
                    final String propValueLevel4 = cmd.getOptionValue(OP_WRITE_ATTR_PROP_VALUE_4);

                    // A false result from writeAttribute ends the task through the inner catch
                    // with the message shown below.
                    if (!jbossServer.writeAttribute(propNameLevel1, propValueLevel1,
                            propNameLevel2, propValueLevel2, propNameLevel3, propValueLevel3,
                            propNameLevel4, propValueLevel4)) {
                        throw new RapidDeployException("Data source test failed.");
                    }
                    System.out.println(JBOSS_ARRTIBUTE_WRITTEN);

                }

            } catch (final Exception e) {
                // Every exception from a task, including RapidDeployException thrown by the
                // branches above, ends here. getRootCauseMessage walks to the innermost cause and
                // gives its short class name followed by its message.
                System.err.println("JBOSS Server Operation Completed With Errors: "
                        + ExceptionUtils.getRootCauseMessage(e));
                // Exiting here keeps the success line and the zero exit status below from being
                // reached after a failure.
                System.exit(-1);
            }

        } catch (final ParseException e) {
            // printCliHelp exits the JVM itself, so a parse error does not fall through to the
            // success message.
            printCliHelp("Error in parsing arguments:\n" + e.getMessage(), options);
        }

        // Reached only when parsing succeeded and the chosen task did not throw, or when no branch
        // matched taskClass.
        System.out.println("JBOSS Server Operation Completed.");
        System.exit(0);

    }

    /**
     * OptionBuilder keeps its settings in static fields until create() consumes and resets them.
     * Each group of calls below therefore configures exactly the next create(), and the calls must
     * not be split or reordered across groups.
     */
    @SuppressWarnings("static-access")
    private static Options createBaseOptions() {

        // Options are registered in the order shown; the usage output from HelpFormatter sorts
        // them by name, so this order does not affect the help text.
        Options mOptions = new Options();

        // taskClass is the only option built with isRequired(true), so it is the only one whose
        // absence fails parsing. Every other option may be missing, and each task branch then
        // applies its own default or passes null.
        OptionBuilder.withArgName(OP_TASK_CLASS);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("JBoss EAP task class name.");
        OptionBuilder.isRequired(true);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_TASK_CLASS));

        // This is the only option given a long name as well, so it can be written as
        // -deploymentFile or --deploymentFile. The others are short options with multi-character
        // names.
        OptionBuilder.withArgName(OP_DEPLOYMENT_FILE);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("File path of the application to deploy");
        OptionBuilder.isRequired(false);
        OptionBuilder.withLongOpt(OP_DEPLOYMENT_FILE);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_DEPLOYMENT_FILE));

        // Every option in this method takes one argument, including the flags, so a flag is
        // written with a value such as "-force true" rather than alone.
        OptionBuilder.withArgName(OP_FORCE);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Force deployment of the file to deploy");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_FORCE));

        OptionBuilder.withArgName(OP_APPLICATION_NAME);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Application name to undeploy");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_APPLICATION_NAME));

        // The description mentions errors, but the value is just the string the undeploy branch
        // parses with its default of true.
        OptionBuilder.withArgName(OP_IGNORE_MISSING_DEPLOYMENT);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Ignore missing deployment of the file errors.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_IGNORE_MISSING_DEPLOYMENT));

        OptionBuilder.withArgName(OP_BATCH);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Batch commands into one transaction.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_BATCH));

        OptionBuilder.withArgName(OP_COMMAND_FILE);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Batch command file.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_COMMAND_FILE));

        // Read by the execute-commands branch after the commands have run, to decide whether an
        // ERROR result fails the process.
        OptionBuilder.withArgName(OP_FAIL_ON_CLI_ERROR);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Fail on CLI error.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_FAIL_ON_CLI_ERROR));

        OptionBuilder.withArgName(OP_PROPERTY_NAME);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("CLI property name of resource to read.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_PROPERTY_NAME));

        OptionBuilder.withArgName(OP_PROPERTY_VALUE);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("CLI property value of resource to read.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_PROPERTY_VALUE));

        OptionBuilder.withArgName(OP_RESULT_TYPE);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("CLI result type of resource to result.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_RESULT_TYPE));

        OptionBuilder.withArgName(OP_RESULTING_PROPERTY_NAME);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("CLI resulting property name of the result to check if it exists.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_RESULTING_PROPERTY_NAME));

        OptionBuilder.withArgName(OP_DRIVER_NAME);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("JDBC Driver Name.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_DRIVER_NAME));

        OptionBuilder.withArgName(OP_DRIVER_MODULE_NAME);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("JDBC Driver Module Name.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_DRIVER_MODULE_NAME));

        OptionBuilder.withArgName(OP_DRIVER_CLASS);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("JDBC Driver Class.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_DRIVER_CLASS));

        // Shared by the create and test data source branches, both of which default it to false.
        OptionBuilder.withArgName(OP_DATASOURCE_IS_XA);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Data Source is XA.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_DATASOURCE_IS_XA));

        OptionBuilder.withArgName(OP_DATASOURCE_NAME);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Data Source name");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_DATASOURCE_NAME));

        OptionBuilder.withArgName(OP_DATASOURCE_JNDI_NAME);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Data Source JNDI name");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_DATASOURCE_JNDI_NAME));

        OptionBuilder.withArgName(OP_DATASOURCE_CONNECTION_URL);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Data Source Connection URL");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_DATASOURCE_CONNECTION_URL));

        OptionBuilder.withArgName(OP_DATASOURCE_USERNAME);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Data Source Username");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_DATASOURCE_USERNAME));

        // The data source password is an ordinary option value. Unlike the admin password, it has
        // no environment-variable fallback.
        OptionBuilder.withArgName(OP_DATASOURCE_PASSWORD);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Data Source Password");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_DATASOURCE_PASSWORD));

        // The four name/value levels are read together by the write-attribute branch and passed to
        // writeAttribute in level order.
        OptionBuilder.withArgName(OP_WRITE_ATTR_PROP_NAME_1);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Write property name level 1");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_WRITE_ATTR_PROP_NAME_1));

        OptionBuilder.withArgName(OP_WRITE_ATTR_PROP_VALUE_1);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Write property value level 1");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_WRITE_ATTR_PROP_VALUE_1));

        OptionBuilder.withArgName(OP_WRITE_ATTR_PROP_NAME_2);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Write property name level 2");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_WRITE_ATTR_PROP_NAME_2));

        OptionBuilder.withArgName(OP_WRITE_ATTR_PROP_VALUE_2);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Write property value level 2");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_WRITE_ATTR_PROP_VALUE_2));

        OptionBuilder.withArgName(OP_WRITE_ATTR_PROP_NAME_3);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Write property name level 3");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_WRITE_ATTR_PROP_NAME_3));

        OptionBuilder.withArgName(OP_WRITE_ATTR_PROP_VALUE_3);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Write property value level 3");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_WRITE_ATTR_PROP_VALUE_3));

        OptionBuilder.withArgName(OP_WRITE_ATTR_PROP_NAME_4);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Write property name level 4");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_WRITE_ATTR_PROP_NAME_4));

        OptionBuilder.withArgName(OP_WRITE_ATTR_PROP_VALUE_4);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Write property value level 4");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(OP_WRITE_ATTR_PROP_VALUE_4));

        // From here on the options describe the server and its connection, and loadServerInfo
        // reads them for every task. Defaults named in the descriptions are not applied in this
        // class; missing values reach ServerInfo as null.
        OptionBuilder.withArgName(JBOSS_HOME);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("The top level directory of the JBoss installation.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(JBOSS_HOME));

        // This value is read twice: once in main to choose the standalone or domain factory, and
        // once in loadServerInfo as a ServerInfo field. Both reads use the same BooleanUtils call
        // on the same option, so they agree.
        OptionBuilder.withArgName(STANDALONE_SERVER);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Defines if the server is a standalone server or a domain server.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(STANDALONE_SERVER));

        OptionBuilder.withArgName(HOSTNAME);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("The hostname to connect to the JBoss server. If not set this value defaults to 'localhost'.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(HOSTNAME));

        OptionBuilder.withArgName(PORT);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("The admin connection port of the JBoss server.  If not set, defaults to 9999.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(PORT));

        OptionBuilder.withArgName(PORT_OFFSET);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("The ports bindings are obtained by taking the base bindings and on offset to each port.  If not set, defaults to 0.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(PORT_OFFSET));

        OptionBuilder.withArgName(USERNAME);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("The admin username to use for authenticating against the JBoss server.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(USERNAME));

        // When this option is missing, loadServerInfo uses the environment variable named by
        // PASSWORD_VARIABLE instead.
        OptionBuilder.withArgName(PASSWORD);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("The admin password to use for authenticating against the JBoss server.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(PASSWORD));

        OptionBuilder.withArgName(JAVA_HOME);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("The path to Java which is used to start the JBoss server. If not set, defaults to JAVA_HOME system property.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(JAVA_HOME));

        OptionBuilder.withArgName(JVM_ARGS);
        OptionBuilder.hasArg(true);
        // The default JVM arguments are described here but set elsewhere. This option only passes
        // a replacement string through to ServerInfo.
        OptionBuilder.withDescription("The JBoss start up JVM arguments. Defaults to: -Xms64m -Xmx512m -XX:MaxPermSize=256m " +
                "-Djava.net.preferIPv4Stack=true -Dorg.jboss.resolver.warning=true " +
                "-Dsun.rmi.dgc.client.gcInterval=3600000 -Dsun.rmi.dgc.server.gcInterval=3600000");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(JVM_ARGS));

        // The product name, product version and release version options are passed to ServerInfo
        // as plain strings, with no parsing in this class.
        OptionBuilder.withArgName(PRODUCT_NAME);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("The JBoss Server product name. System read-resource name: 'product-name'. " +
                "Used to identify the start-up process exit string.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(PRODUCT_NAME));

        OptionBuilder.withArgName(PRODUCT_VERSION);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("The JBoss Server product version. System read-resource name: 'product-version'. " +
                "Used to identify the start-up process exit string.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(PRODUCT_VERSION));

        OptionBuilder.withArgName(RELEASE_VERSION);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("The JBoss Server release version. System read-resource name: 'release-version'. " +
                "Used to identify the start-up process exit string.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(RELEASE_VERSION));

        OptionBuilder.withArgName(JBOSS_BASE_DIR);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("The path to the JBoss server base directory. If not set, defaults to '$JBOSS_HOME/standalone' " +
                "for a standalone server and '$JBOSS_HOME/domain' for a domain server.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(JBOSS_BASE_DIR));

        OptionBuilder.withArgName(JBOSS_MODULES_DIR);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("The path to the JBoss modules directory. If not set, defaults to '$JBOSS_HOME/modules'.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(JBOSS_MODULES_DIR));

        OptionBuilder.withArgName(JBOSS_BUNDLES_DIR);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("The path to the JBoss bundles directory. If not set, defaults to '$JBOSS_HOME/bundles'.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(JBOSS_BUNDLES_DIR));

        OptionBuilder.withArgName(SERVER_CONFIG);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("The path to the JBoss server configuration file.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(SERVER_CONFIG));

        OptionBuilder.withArgName(JBOSS_BIND_ADDRESS_MGMT);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("The JBoss management server interface bindings address.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(JBOSS_BIND_ADDRESS_MGMT));

        OptionBuilder.withArgName(JBOSS_BIND_ADDRESS);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("The JBoss server interface bindings address.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(JBOSS_BIND_ADDRESS));

        OptionBuilder.withArgName(JBOSS_BIND_ADDR_UNSECURE);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("The JBoss server unsecured interface bindings address.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(JBOSS_BIND_ADDR_UNSECURE));

        OptionBuilder.withArgName(JBOSS_DEFAULT_MULTICAST_ADDR);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("The JBoss server default multicast address.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(JBOSS_DEFAULT_MULTICAST_ADDR));

        OptionBuilder.withArgName(JBOSS_MESSAGING_GROUP_ADDRESS);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("The JBoss server messaging group address.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(JBOSS_MESSAGING_GROUP_ADDRESS));

        OptionBuilder.withArgName(JBOSS_MESSAGING_GROUP_PORT);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("The JBoss server messaging group port.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(JBOSS_MESSAGING_GROUP_PORT));

        OptionBuilder.withArgName(JBOSS_SERVER_LOG_DIR);
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("The JBoss server log directory.");
        OptionBuilder.isRequired(false);
        OptionBuilder.withType(String.class);
        mOptions.addOption(OptionBuilder.create(JBOSS_SERVER_LOG_DIR));

        // The set is rebuilt on each call and is not shared; main calls this method once per run.
        return mOptions;
    }

    /**
     * The arguments are positional and must follow the order of the ServerInfo constructor.
     * Several neighbours are plain Strings, so a swap compiles without error and silently
     * misassigns values. Absent options are passed as null, except the password, which is then
     * taken from the PASSWORD_VARIABLE environment variable. `checkDirs` and `jbossDomain` come
     * from the caller, and only the start task passes true.
     */
    private static ServerInfo loadServerInfo(final CommandLine cmd, final boolean checkDirs,
                                             final Domain jbossDomain) {
        // ServerInfo takes some twenty-five values in one flat list, with the domain placed
        // between the port offset and the product name. getOptionValue(PASSWORD, default) uses the
        // default only when the option is missing, and System.getenv returns null when the
        // variable is unset, so the password is null when neither source is given.
        return new ServerInfo(checkDirs,
                cmd.getOptionValue(JAVA_HOME),
                cmd.getOptionValue(JBOSS_HOME),
                BooleanUtils.getSafeValue(cmd.getOptionValue(STANDALONE_SERVER)),
                cmd.getOptionValue(HOSTNAME),
                cmd.getOptionValue(PORT),
                cmd.getOptionValue(USERNAME),
                cmd.getOptionValue(PASSWORD, System.getenv(PASSWORD_VARIABLE)),
                cmd.getOptionValue(JBOSS_BASE_DIR),
                cmd.getOptionValue(JBOSS_MODULES_DIR),
                cmd.getOptionValue(JBOSS_BUNDLES_DIR),
                cmd.getOptionValue(JVM_ARGS),
                cmd.getOptionValue(SERVER_CONFIG),
                cmd.getOptionValue(PORT_OFFSET),
                jbossDomain,
                cmd.getOptionValue(PRODUCT_NAME),
                cmd.getOptionValue(PRODUCT_VERSION),
                cmd.getOptionValue(RELEASE_VERSION),
                cmd.getOptionValue(JBOSS_BIND_ADDRESS_MGMT),
                cmd.getOptionValue(JBOSS_BIND_ADDRESS),
                cmd.getOptionValue(JBOSS_BIND_ADDR_UNSECURE),
                cmd.getOptionValue(JBOSS_DEFAULT_MULTICAST_ADDR),
                cmd.getOptionValue(JBOSS_MESSAGING_GROUP_ADDRESS),
                cmd.getOptionValue(JBOSS_MESSAGING_GROUP_PORT),
                cmd.getOptionValue(JBOSS_SERVER_LOG_DIR));
    }

    /**
     * Prints the parse error, then the usage syntax and option list, and exits with -1. Its caller
     * therefore never regains control.
     */
    private static void printCliHelp(final String message, final Options opts) {
        System.out.println(message);
        final HelpFormatter formatter = new HelpFormatter();
        // The usage prefix is the Java executable that OsUtils reports, then -jar and the location
        // this class was loaded from. URL.getPath does not decode the location, so characters such
        // as spaces appear percent-encoded.
        formatter.printHelp(OsUtils.getJavaExecutable() + " -jar " + JBossServerCLI.class.getProtectionDomain().
                getCodeSource().getLocation().getPath(), opts);
        // This exit status matches the one used for task failures in main, so callers cannot tell
        // a bad command line from a failed task by the code alone; the printed text tells them
        // apart.
        System.exit(-1);
    }
}
