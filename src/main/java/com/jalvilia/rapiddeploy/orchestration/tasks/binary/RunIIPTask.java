/*
 * Installs WebSphere from an installation image, or applies a fixpack, by preparing response files
 * and a command line and then running the image's install script. runTask calls the steps in a
 * fixed order, and they pass state to each other through instance fields. getResourceList reads
 * and derives parameters, and preInstallChecks validates the target and the image's OS and
 * version. defineResponseFiles then picks or writes the response files, setOptions and
 * createCommandline build the arguments, findInstallCmd chooses the script directory, and
 * installWebSphere runs the script. Generated temporary response files are deleted at the end, and
 * if the script throws, the installer logs decide whether the task fails.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractWebSphereBinaryTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Runs an IBM Installation Factory (IIP) image to install WebSphere Network Deployment,
 * optionally with the EJB3 and web services features, or to apply a fixpack.</p>
 *
 * <p>For a new install, a deployment manager ("dmgr") or custom node profile is created
 * from the task parameters type, cellID, hostName, startingPort, adminUserName,
 * adminPassword and, for nodes, dmgrHost and dmgrPort.</p>
 */

public class RunIIPTask extends AbstractWebSphereBinaryTask {

    private static final Log log = LogFactory.getLog(RunIIPTask.class);

    /**
     * Most fields are written once, by getResourceList or preInstallChecks, and read by later
     * steps within the same runTask call, so a field is only meaningful after the step that sets
     * it.
     */
    private String userName;
    private String osType;
    private String osName;
    private String osArch;
    private String osVersion;
    private String cellSuffix;
    private String nodeSuffix;
    private String dmgrSuffix;
    private String dmgrProfile;
    private String NodeProfile;
    private String baseRF;
    private String WEBSVRF;
    private String EJB3RF;
    /**
     * Holds opts as an array; createCommandline replaces it with the merged and then the quoted
     * version before joining it into commandLine.
     */
    private String[] options;
    /**
     * Arguments appended by setOptions in the order the install script receives them.
     */
    private final ArrayList<String> opts = new ArrayList<String>();
    private String type;
    private String adminUserName;
    private String adminPassword;
    private String hostName;
    private String installID;
    private String cellID;
    private String profileLocation;
    private String startingPort;
    private String dmgrHost;
    private String dmgrPort;
    /**
     * Result of checkiipVersion: index 1 becomes version, index 2 is logged after the product OS,
     * and index 3 is the OS the image was built for.
     */
    private String[] versionInfo;
    private String version;
    private String profileType;
    private String serverType;
    private String profileName;
    private String cellName;
    private String nodeName;
    private String profilePath;
    private String installType;
    private String features;
    private String installPath;
    /**
     * Prefix of every -iipOptionSet value, taken from scope or, when absent there, derived from
     * the archiveFile name.
     */
    private String iipOptionSetPrefix;
    private String archiveRoot;
    private String startDir;
    private String command;
    private String commandLine;
    /**
     * True only for the exact feature values EJB3, WEBSV or WEBSVEJB3; it makes
     * defineResponseFiles choose the no-profile base responses.
     */
    private boolean anyFeatures = false;
    private File responsefileBase;
    private File responsefileEJB3;
    private File responsefileWEBSV;
    /**
     * Collects only files made by the one-argument createResponseFile, so that runTask can delete
     * them; files named by baseRF, EJB3RF or WEBSVRF are never added.
     */
    private final ArrayList<File> generatedResponseFiles = new ArrayList<File>();


    /**
     * Registers installPath as required, and getResourceList enforces this through
     * hasRequiredTaskParams before it reads any value.
     */
    public RunIIPTask() {
        super();
        getRequiredTaskParams().add( "installPath" );
    }

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask( final Map<String, Object> jobParameterMap ) throws Throwable {

        // Must come first: it fills the fields that every later step reads, and it throws if
        // required parameters are missing.
        getResourceList();

        // Depends on osName, installType and profilePath from getResourceList and sets version,
        // which defineResponseFiles needs; a non-empty target or an OS mismatch throws here,
        // before any response file exists.
        preInstallChecks();

        try {
            // The response files must exist before setOptions, which reads their canonical paths.
            defineResponseFiles();

            setOptions();

            getLog().info( "Task [" + getTaskName() + "]...ArchiveRoot      : " + archiveRoot + "..." );
            getLog().info( "Task [" + getTaskName() + "]...Installation path: " + installPath + "..." );
            getLog().info( "Task [" + getTaskName() + "]...Profile path     : " + profilePath + "..." );


            // findInstallCmd sets startDir for installWebSphere, and createCommandline turns the
            // opts filled by setOptions into commandLine, so both must finish before the install
            // runs.
            findInstallCmd();
            createCommandline();
            installWebSphere();
        } finally {
            // Runs on success and on failure, but only over generated temporary files; the result
            // of delete is not checked, so a file that cannot be removed stays where it is without
            // any message.
            for( File generated : generatedResponseFiles ) {
                generated.delete();
            }
        }

    }

    /**
     * Builds the command from startDir, the platform script and commandLine, e.g.
     * /img/bin/aix/install.sh -iipNoGUI ..., and runs it with startDir as the working directory.
     */
    private void installWebSphere() throws Exception {
        // choose the platform install script in the start directory
        String runCmd;
        if( isWindows() ) {
            runCmd = startDir + sep + "install.bat " + commandLine;
        } else {
            runCmd = startDir + sep + "install.sh " + commandLine;
        }


        try {
            getLog().info( "Task [" + getTaskName() + "]... the install process will take several minutes to complete with no output, please be patient ..." );

            // The environment comes from the task's variable entries, and LIBPATH is then set to
            // an empty string, which replaces any LIBPATH those entries supplied.
            Map<String, String> env = getTaskEntries( TYPE_VARIABLE );

            // clear LIBPATH for the installer
            env.put( "LIBPATH", "" );
            // Any exception from the run goes to handleError, which rethrows only if the installer
            // logs lack the success marker; when the run returns normally, the logs are not
            // checked at all.
            LocalScriptRunner.getInstance( getMaskedPasswordLog() ).run( runCmd, env, startDir );

        } catch( Exception e ) {
            handleError( e );
        }
    }

    private void createCommandline() throws Exception {

        // fixArgsWithSpace first merges consecutive non-option values, and
        // addQuotesToArgsWithSpace then quotes values that contain spaces, so the order of these
        // two calls matters.
        this.options = opts.toArray( new String[]{} );

        this.options = fixArgsWithSpace( options );
        this.options = addQuotesToArgsWithSpace( options );


        // create arguments
        commandLine = "";
        // Every option is followed by one space, so commandLine ends with a trailing space, and an
        // empty opts gives an empty string.
        for( String opt : options ) {
            getLog().info( "Task [" + getTaskName() + "]...Options >" + opt + "<" );
            commandLine = commandLine + opt + " ";
        }
        getLog().info( "Task [" + getTaskName() + "]...commandLine >" + commandLine + "<" );


    }


    private void findInstallCmd() throws Exception {

        // matches is a full regular-expression match, so only the exact user name root counts;
        // root installs and any Windows install run the script directly from ArchiveRoot/bin.
        if( userName.matches( "root" ) || isWindows() ) { //if Windows then there's no option but to let it default (see below)
            startDir = archiveRoot + sep + "bin";
        } else {
            // non-root installs use the single platform directory below bin
            try {
                // A non-root install expects exactly one subdirectory under bin and runs from it,
                // e.g. ArchiveRoot/bin/aix.
                ArrayList dirList = FileServices.listDirectories( archiveRoot + sep + "bin" );
                if( dirList.size() == 1 ) {
                    String osDirName = (String) dirList.get( 0 );
                    startDir = archiveRoot + sep + "bin" + sep + osDirName;
                } else {
                    // With two or more directories, the loop logs and throws on its first entry,
                    // so only one name is logged; with no directories nothing is thrown and
                    // startDir keeps its earlier value.
                    for( final Object anEnt : dirList ) {
                        String dirName = (String) anEnt;
                        getLog().warn( "Task [" + getTaskName() + "]...Found multiple install scripts in the IIP image:" );
                        getLog().info( "Task [" + getTaskName() + "]...: " + dirName );
                        getLog().error( "Task [" + getTaskName() + "]...You must create an IIP for a single architecture." );
                        throw new Exception( "Found multiple install scripts in the IIP image, You must create an IIP for a single architecture." );
                    }
                }

            } catch( Exception e ) {
                // Handles both a failed listing and the multiple-directory exception above: it
                // logs the searched location and rethrows the same exception.
                getLog().error( "Task [" + getTaskName() + "]...Could not locate install command in " + archiveRoot  + sep + "bin" );
                throw e;
            }
        }
        getLog().info( "Task [" + getTaskName() + "]...Using install cmd: [${ArchiveRoot}" + sep + command + "]" );

    }

    private void preInstallChecks() throws Exception {

        // The directory, disk-space and registry checks apply only to installNew; any other
        // installType skips them and goes straight to the version and OS checks.
        if( installType.equals( "installNew" ) ) {
            // Before it fails, the product version found under installPath is reported through
            // checkInstalledVersion, which shows what already occupies the directory.
            if( !isDirEmpty( installPath, osType ) ) {
                getLog().error( "Task [" + getTaskName() + "]...Directory [" + installPath + "] is NOT empty" );

                // display installed version and profile
                // WAS product version

                checkInstalledVersion( getTaskName(), installPath + sep + "properties" + sep + "version" + sep + "WAS.product", false );

                throw new Exception( "Target product Directory must be empty." );
            } else {
                getLog().info( "Task [" + getTaskName() + "]...Directory [" + installPath + "] is empty, ok to proceed" );
            }

            // profilePath is derived in getResourceList only for installNew, which is why this
            // check stays inside the same branch.
            if( !isDirEmpty( profilePath, osType ) ) {
                getLog().error( "Task [" + getTaskName() + "]...Directory [" + profilePath + "] is NOT empty" );

                //display the WAS profile version
                checkInstalledProfileVersion( getTaskName(), profilePath + sep + "properties" + sep + "version" + sep + "profile.version", false );
                throw new Exception( "Target profile Directory must be empty." );

            } else {
                getLog().info( "Task [" + getTaskName() + "]...Directory [" + profilePath + "] is empty, ok to proceed" );
            }

            // Both branches require the value 100. A profilePath that contains both "profiles" and
            // installPath as substrings goes to FileServices.checkDiskSpace with false; any other
            // path, including the default sibling location such as
            // /opt/IBM/cell01/DeploymentManager, goes to the inherited checkDiskSpace with true.
            Integer space = 100;
            if( profilePath.contains( "profiles" ) && profilePath.contains( installPath ) ) {
                FileServices.checkDiskSpace( space, profilePath, false );
            } else {
                checkDiskSpace( getTaskName(), space, profilePath, true );
            }

            // installID is the last segment of installPath, e.g. WAS70 for /opt/IBM/WAS70, as
            // computed in getResourceList.
            checkRegEmpty( installID );

        }

        //
        // check the versions
        //
        versionInfo = checkiipVersion( getTaskName(), archiveRoot );

        // The version is read for both install types, and defineResponseFiles depends on it to
        // choose the profile type.
        version = versionInfo[ 1 ];
        String productOS = versionInfo[ 3 ];

        getLog().info( "Task [" + getTaskName() + "]...Target OS is " + osType + "(" + osName + " " + osArch + " " + osVersion + ")" );

        // correct case
        if( isWindows() ) {
            // getResourceList sets osName to wintel on Windows; it is replaced here so that the
            // substring test below can match the image's OS text.
            osName = "windows";
        }

        // Only productOS is lowercased, and it must contain osName, e.g. AIX becomes aix and
        // matches aix. An unrecognised Unix gives osName unknown, which fails unless productOS
        // contains that word.
        if( productOS.toLowerCase().contains( osName ) ) {
            getLog().info( "Task [" + getTaskName() + "]...correct version for target platform [" + osName + "]" );
        } else {
            String message = "the os type of the software to install[" + productOS + "] is not the same as the target host[" + osName + "]";
            getLog().error( message );
            throw new Exception( message );
        }

        getLog().info( "Task [" + getTaskName() + "]...Install WebSphere for " + productOS + " " + versionInfo[ 2 ] + " in " + installPath );

        if( anyFeatures ) {
            getLog().info( "Task [" + getTaskName() + "]...with features: " + features );
        }
        getLog().info( "Task [" + getTaskName() + "]...as user: " + userName );

    }


    private void getResourceList() throws Exception {

        boolean abortInstall = false;

        // Checks the parameters registered in the constructor before any of them is read.
        if( !this.hasRequiredTaskParams() ) {
            getLog().error( "Task [" + getTaskName() + "]...FAILED...With the following exception." );
            throw new Exception( "Not all required parameters have been provided to this task." );
        }

        userName = getUserName();
        archiveRoot = getArchiveRoot();

        // installType defaults to installNew; every other value is treated as a fixpack by
        // preInstallChecks, defineResponseFiles and setOptions.
        installType = getValueFromScope( "installType", "installNew", true );
        installPath = getValueFromScope( "installPath", "", false );

        iipOptionSetPrefix = getValueFromScope( "iipOptionSetPrefix" );

        // Separators are normalised before splitting, so C:\IBM\WAS70 and /opt/IBM/WAS70/ both
        // give WAS70, because split drops trailing empty strings.
        String[] pPath = FilenameUtils.separatorsToUnix( installPath ).split( "/" );
        installID = pPath[ pPath.length - 1 ];

        // for backward compatability, if this value is not set, then derive it from the archive file name
        if( iipOptionSetPrefix == null ) {
            // Example: archiveFile pkg-7_0_0_15-linux.zip loses its last four characters, keeps
            // the text after the first '-', takes the five characters 7_0_0 and becomes 7.0.0. A
            // name without '-' is read from its start, and a missing archiveFile or one too short
            // for these substrings throws.
            iipOptionSetPrefix = getTaskParameterAsString( "archiveFile" );
            iipOptionSetPrefix = iipOptionSetPrefix.substring( 0, iipOptionSetPrefix.length() - 4 ); //remove the zip suffix
            iipOptionSetPrefix = iipOptionSetPrefix.substring( iipOptionSetPrefix.indexOf( '-' ) + 1 ).substring( 0, 5 ); //take the five characters after the first '-'
            iipOptionSetPrefix = iipOptionSetPrefix.replaceAll( "_", "." ); //replace underscores with dots
        }

        // A null or empty value becomes NONE. Only the three exact names below set anyFeatures,
        // and setOptions adds feature option sets for those same three, so any other value
        // installs the base product only.
        features = getValueFromScope( "features", "", true );
        if( ( features == null ) || ( features.equals( "" ) ) ) {
            features = "NONE";
        }
        if( features.equals( "EJB3" ) || features.equals( "WEBSV" ) || features.equals( "WEBSVEJB3" ) ) {
            anyFeatures = true;
        }

        // Optional paths of existing response files; when one is set, defineResponseFiles passes
        // that file to the installer instead of generating one.
        baseRF = getTaskParameterAsString( "baseRF" );
        WEBSVRF = getTaskParameterAsString( "WEBSVRF" );
        EJB3RF = getTaskParameterAsString( "EJB3RF" );



        // Profile parameters are read and validated only for a new install; a fixpack leaves them
        // unset, together with profilePath and nodeName.
        if( installType.equals( "installNew" ) ) {

            // get the profile / cell/ node parameters if required
            type = getTaskParameterAsString( "type" );
            cellID = getTaskParameterAsString( "cellID" );
            hostName = getTaskParameterAsString( "hostName" );
            startingPort = getTaskParameterAsString( "startingPort" );
            dmgrHost = getTaskParameterAsString( "dmgrHost" );
            dmgrPort = getTaskParameterAsString( "dmgrPort" );
            adminUserName = getTaskParameterAsString( "adminUserName" );
            adminPassword = getTaskParameterAsString( "adminPassword" );

            // Each missing value is logged without stopping, so that one run reports every missing
            // field; the exception is thrown later, inside the type branch, after the
            // type-specific checks have also been logged.
            if( ( type == null ) || ( type.equals( "" ) ) ) {
                getLog().error( "Task [" + getTaskName() + "]...FAILED...installation type was not provided." );
                abortInstall = true;
            }
            if( ( cellID == null ) || ( cellID.equals( "" ) ) ) {
                getLog().error( "Task [" + getTaskName() + "]...FAILED...a cellID was not provided." );
                abortInstall = true;
            }
            if( ( hostName == null ) || ( hostName.equals( "" ) ) ) {
                getLog().error( "Task [" + getTaskName() + "]...FAILED...a hostName was not provided." );
                abortInstall = true;
            }

            if( ( startingPort == null ) || ( startingPort.equals( "" ) ) ) {
                getLog().error( "Task [" + getTaskName() + "]...FAILED...a startingPort was not provided." );
                abortInstall = true;
            }
            if( ( adminUserName == null ) || ( adminUserName.equals( "" ) ) ) {
                getLog().error( "Task [" + getTaskName() + "]...FAILED...the adminUserName was not provided." );
                abortInstall = true;
            }
            if( ( adminPassword == null ) || ( adminPassword.equals( "" ) ) ) {
                getLog().error( "Task [" + getTaskName() + "]...FAILED...the adminPassword was not provided." );
                abortInstall = true;
            }

            // default to a cellID directory next to the install path
            String tmpString = getTaskParameterAsString( "profileLocation" );
            // The default is the parent directory of installPath plus cellID. For example,
            // "/opt/IBM/WAS70" with cellID "cell01" gives "/opt/IBM/cell01". Both '/' and '\' are
            // searched for, so a path with no separator gives just the cellID.
            if( ( tmpString == null ) || ( tmpString.equals( "" ) ) ) {
                profileLocation = installPath.substring( 0, FilenameUtils.indexOfLastSeparator( installPath ) + 1 ) + cellID;
            } else {
                profileLocation = tmpString.toString();
            }

            // Any type other than dmgr, including a missing one, takes the node branch. As a
            // result, dmgrHost and dmgrPort are required only for nodes, and a missing type still
            // fails there through abortInstall.
            if( "dmgr".equals( type ) ) {

                if( abortInstall ) {
                    throw new Exception( "Not all required properties have been provided to this task." );
                }
                cellSuffix = getTaskParameterAsString( "cellSuffix" );
                if( ( cellSuffix == null ) || ( cellSuffix.equals( "" ) ) ) {
                    cellSuffix = "Network";
                }
                // unset, in any case, gives an empty suffix, so the cell name is the cellID
                // itself; an empty parameter instead gives the default suffix.
                if( cellSuffix.equalsIgnoreCase( "unset" ) ) {
                    cellSuffix = "";
                }

                nodeSuffix = getTaskParameterAsString( "nodeSuffix" );
                if( ( nodeSuffix == null ) || ( nodeSuffix.equals( "" ) ) ) {
                    nodeSuffix = "Manager";
                }
                if( nodeSuffix.equalsIgnoreCase( "unset" ) ) {
                    nodeSuffix = "";
                }

                dmgrSuffix = getTaskParameterAsString( "dmgrSuffix" );
                if( ( dmgrSuffix == null ) || ( dmgrSuffix.equals( "" ) ) ) {
                    dmgrSuffix = "_dm";
                }
                dmgrProfile = getTaskParameterAsString( "dmgrProfile" );
                if( ( dmgrProfile == null ) || ( dmgrProfile.equals( "" ) ) ) {
                    dmgrProfile = "DeploymentManager";
                }
                // Example with cellID cell01 and all defaults: cell cell01Network, node
                // cell01Manager, profile cell01_dm, and profile path profileLocation plus
                // /DeploymentManager.
                cellName = cellID + cellSuffix;
                nodeName = cellID + nodeSuffix;
                profileName = cellID + dmgrSuffix;
                profilePath = profileLocation + "/" + dmgrProfile;

            } else {

                if( ( dmgrHost == null ) || ( dmgrHost.equals( "" ) ) ) {
                    getLog().error( "Task [" + getTaskName() + "]...FAILED...the dmgrHost was not provided." );
                    abortInstall = true;
                }
                if( ( dmgrPort == null ) || ( dmgrPort.equals( "" ) ) ) {
                    getLog().error( "Task [" + getTaskName() + "]...FAILED...the dmgrPort was not provided." );
                    abortInstall = true;
                }
                if( abortInstall ) {
                    throw new Exception( "Not all required properties have been provided to this task." );
                }
                // node profile directory is AppServer if not provided.

                NodeProfile = getTaskParameterAsString( "NodeProfile" );
                if( ( NodeProfile == null ) || ( NodeProfile.equals( "" ) ) ) {
                    NodeProfile = "AppServer";
                }
                // A node gets a fixed cell name such as cell01NetworkPreFed, uses the host name as
                // its node name and the cellID as its profile name, and its path ends in AppServer
                // unless NodeProfile is given.
                cellName = cellID + "NetworkPreFed";
                nodeName = hostName;
                profilePath = profileLocation + "/" + NodeProfile;
                profileName = cellID;

            }
            // Stores the derived profile path and node name in the job parameters map.
            getJobParams().put( "profilePath", profilePath );
            getJobParams().put( "nodeName", nodeName );

        }

        // These values are set for both install types: osType is passed to isDirEmpty, and osName
        // to the image OS check in preInstallChecks.
        osArch = getOsArch();
        osVersion = getOsVersion();

        if( isWindows() ) {
            osType = "Windows";
            osName = "wintel";
        } else {
            osType = "Unix";

            if( isLinux() ) {
                osName = "linux";
            } else if( isAix() ) {
                osName = "aix";
            } else if( isSolaris() ) {
                osName = "solaris";
            } else if( isHP() ) {
                osName = "hp";
            } else {
                osName = "unknown";
            }
        }
    }

    private void setOptions() throws Exception {
        // many arguments are the same -
        // set once and then just add to the options
        opts.add( "-iipNoGUI" );
        // Only the exact user name root omits the nonroot flag, which matches the startDir choice
        // in findInstallCmd.
        if( !userName.matches( "root" ) ) {
            opts.add( "-iipUserType=nonroot" );
        }
        // The base option set is always first and carries the base response file, e.g.
        // -iipOptionSet=7.0.0-WS-WASND_1-1 -OPT installLocation=/opt/IBM/WAS70 -options /tmp/file
        // -silent.
        opts.add( "-iipOptionSet=" + iipOptionSetPrefix + "-WS-WASND_1-1" );
        opts.add( "-OPT" );
        opts.add( "installLocation=" + installPath );
        opts.add( "-options" );
        // getCanonicalPath throws a NullPointerException if createResponseFile returned null
        // because it could not create the file.
        opts.add( responsefileBase.getCanonicalPath() );
        opts.add( "-silent" );

        // Each feature adds its own option set with its own response file after the base set; for
        // WEBSVEJB3, the web services set comes before the EJB3 set.
        if( features.equals( "EJB3" ) ) {
            opts.add( "-iipOptionSet=" + iipOptionSetPrefix + "-WS-WASEJB3_1-1" );
            opts.add( "-OPT" );
            opts.add( "installLocation=" + installPath );
            opts.add( "-options" );
            opts.add( responsefileEJB3.getCanonicalPath() );
            opts.add( "-silent" );
        } else if( features.equals( "WEBSV" ) ) {
            opts.add( "-iipOptionSet=" + iipOptionSetPrefix + "-WS-WASWS_1-1" );
            opts.add( "-OPT" );
            opts.add( "installLocation=" + installPath );
            opts.add( "-options" );
            opts.add( responsefileWEBSV.getCanonicalPath() );
            opts.add( "-silent" );

        } else if( features.equals( "WEBSVEJB3" ) ) {

            // For a fixpack without a WEBSVRF file, the file from defineResponseFiles is replaced
            // by an addFeature response. Both files are in generatedResponseFiles, so both are
            // deleted. The single-feature branches above use the defineResponseFiles files
            // unchanged for either install type.
            if( !installType.equals( "installNew" ) && ( WEBSVRF == null || WEBSVRF.equals( "" ) ) ) {
                responsefileWEBSV = createResponseFile( setResponseFixpackWEBSV() );
            }
            opts.add( "-iipOptionSet=" + iipOptionSetPrefix + "-WS-WASWS_1-1" );
            opts.add( "-OPT" );
            opts.add( "installLocation=" + installPath );
            opts.add( "-options" );
            opts.add( responsefileWEBSV.getCanonicalPath() );
            opts.add( "-silent" );

            if( !installType.equals( "installNew" ) && ( EJB3RF == null || EJB3RF.equals( "" ) ) ) {
                responsefileEJB3 = createResponseFile( setResponseFixpackEJB3() );
            }
            opts.add( "-iipOptionSet=" + iipOptionSetPrefix + "-WS-WASEJB3_1-1" );
            opts.add( "-OPT" );
            opts.add( "installLocation=" + installPath );
            opts.add( "-options" );
            opts.add( responsefileEJB3.getCanonicalPath() );
            opts.add( "-silent" );

        }

    }

    private void defineResponseFiles() throws Exception {

        // This is a substring test done in this order, so any version text containing 6 gives
        // deploymentManager, otherwise text containing 7 gives management, and text with neither
        // throws before any file is created.
        if( version.contains( "6" ) ) {
            profileType = "deploymentManager";
            serverType = "";
        } else if( version.contains( "7" ) ) {
            profileType = "management";
            // serverType closes the quoted profileType value and starts a second option. For
            // version 7, profileType + serverType therefore renders as profileType="management"
            // followed by a new line PROF_serverType="DEPLOYMENT_MANAGER"; for version 6 it adds
            // nothing.
            serverType = "\"\n-OPT PROF_serverType=\"DEPLOYMENT_MANAGER";
        } else {
            throw new Exception( "Unsupported WebSphere version [" + version + "] for the current code" );
        }

        // Cleared so that a branch that sets no file leaves null instead of a file from an earlier
        // call.
        responsefileBase = null;
        responsefileEJB3 = null;
        responsefileWEBSV = null;

        // The EJB3 and WEBSV files are always prepared, even when features needs neither; only
        // setOptions decides which of them reach the command line. type is non-null here, because
        // getResourceList throws when it is missing for installNew.
        if( installType.equals( "installNew" ) ) {
            //starting to create active response files
            if( type.equals( "dmgr" ) ) {

                //create dmgr
                if( baseRF != null && !baseRF.equals( "" ) ) {
                    //use existing responsefile
                    if( anyFeatures ) {
                        // With features, the base pass installs without a profile, and the feature
                        // response (setResponseInstallEJB3DM or setResponseInstallWEBSVDM) carries
                        // the PROF_ settings; without features, the base response creates the
                        // profile itself.
                        responsefileBase = createResponseFile( setResponseInstallNewDmgrNoProfile(), baseRF );
                    } else {
                        responsefileBase = createResponseFile( setResponseInstallNewDmgrWithProfile(), baseRF );
                    }
                } else {
                    //use lib default
                    if( anyFeatures ) {
                        responsefileBase = createResponseFile( setResponseInstallNewDmgrNoProfile() );
                    } else {
                        responsefileBase = createResponseFile( setResponseInstallNewDmgrWithProfile() );
                    }
                }//end baseRF
                if( EJB3RF != null && !EJB3RF.equals( "" ) ) {
                    //use existing responsefile
                    responsefileEJB3 = createResponseFile( setResponseInstallEJB3DM(), EJB3RF );
                } else {
                    //use lib default
                    responsefileEJB3 = createResponseFile( setResponseInstallEJB3DM() );
                }//end EJB3RF

                if( WEBSVRF != null && !WEBSVRF.equals( "" ) ) {
                    //use existing responsefile
                    responsefileWEBSV = createResponseFile( setResponseInstallWEBSVDM(), WEBSVRF );
                } else {
                    //use lib default
                    responsefileWEBSV = createResponseFile( setResponseInstallWEBSVDM() );
                }//end WEBSVRF

            } else {

                //create custom
                if( baseRF != null && !baseRF.equals( "" ) ) {
                    //use existing responsefile
                    if( anyFeatures ) {
                        responsefileBase = createResponseFile( setResponseInstallNewCustomNoProfile(), baseRF );
                    } else {
                        responsefileBase = createResponseFile( setResponseInstallNewCustomWithProfile(), baseRF );
                    }
                } else {
                    //use lib default
                    if( anyFeatures ) {
                        responsefileBase = createResponseFile( setResponseInstallNewCustomNoProfile() );
                    } else {
                        responsefileBase = createResponseFile( setResponseInstallNewCustomWithProfile() );
                    }
                }//end baseRF

                if( EJB3RF != null && !EJB3RF.equals( "" ) ) {
                    //use existing responsefile
                    responsefileEJB3 = createResponseFile( setResponseInstallEJB3Node(), EJB3RF );
                } else {
                    //use lib default
                    responsefileEJB3 = createResponseFile( setResponseInstallEJB3Node() );
                }//end EJB3RF

                if( WEBSVRF != null && !WEBSVRF.equals( "" ) ) {
                    //use existing responsefile
                    responsefileWEBSV = createResponseFile( setResponseInstallWEBSVNode(), WEBSVRF );
                } else {
                    //use lib default
                    responsefileWEBSV = createResponseFile( setResponseInstallWEBSVNode() );
                }//end WEBSVRF

            }
        } //endinstallnew
        else {
            // A fixpack uses installAndPatch for the base pass, and its feature responses carry no
            // profile settings.
            if( baseRF != null && !baseRF.equals( "" ) ) {
                //use existing responsefile
                responsefileBase = createResponseFile( setResponseApplyFixpack(), baseRF );
            } else {
                //use lib default
                responsefileBase = createResponseFile( setResponseApplyFixpack() );
            }//end baseRF

            if( EJB3RF != null && !EJB3RF.equals( "" ) ) {
                //use existing responsefile
                responsefileEJB3 = createResponseFile( setResponseInstallEJB3(), EJB3RF );
            } else {
                //use lib default
                responsefileEJB3 = createResponseFile( setResponseInstallEJB3() );
            }//end EJB3RF

            if( WEBSVRF != null && !WEBSVRF.equals( "" ) ) {
                //use existing responsefile
                responsefileWEBSV = createResponseFile( setResponseInstallWEBSV(), WEBSVRF );
            } else {
                //use lib default
                responsefileWEBSV = createResponseFile( setResponseInstallWEBSV() );
            }//end WEBSVRF

        } //endapplyfixpack
    }

    /**
     * Writes the text to a new temporary file with a date-based suffix. Clearing read and write
     * for everyone and then granting them to the owner only leaves an owner-only file before the
     * content is written.
     */
    private File createResponseFile( final String responses ) {
        File responsefile = null;
        try {
            responsefile = File.createTempFile( "jalvilia-nd-response", FileServices.createDateForFileName() );
            // Registered before the content is written, so runTask also deletes a file whose
            // writing failed.
            generatedResponseFiles.add( responsefile );
            responsefile.setReadable( false, false );
            responsefile.setReadable( true, true );
            responsefile.setWritable( false, false );
            responsefile.setWritable( true, true );
            FileServices.setContents( responsefile, responses );
        } catch( Exception io ) {
            getLog().error( "Error creating the responsefile" );
        }

        return responsefile;
    }

    /**
     * Returns a File for the caller's path as given, without writing to it or registering it, so
     * runTask never deletes a caller-supplied response file.
     */
    private File createResponseFile( final String responses, final String responseFileName ) {
        File responsefile = null;

        try {
            responsefile = new File( responseFileName );
        } catch( Exception io ) {
            getLog().error( "Error creating the responsefile" );
        }

        return responsefile;
    }

    /**
     * New dmgr install that creates its profile in the same pass with admin security enabled; for
     * version 7, the profileType line spans two options through serverType.
     */
    private String setResponseInstallNewDmgrWithProfile() {
        final String response = new String(

            "-OPT silentInstallLicenseAcceptance=\"true\"\n" +
                "-OPT installType=\"installNew\"\n" +
                "-OPT if_cip_modifyexistinginstall=\"customizationAndMaintenance\"\n" +
                "-OPT allowNonRootSilentInstall=\"true\"\n" +
                "-OPT disableOSPrereqChecking=\"true\"\n" +
                "-OPT disableNonBlockingPrereqChecking=\"true\"\n" +
                "-OPT feature=\"noFeature\"\n" +
                "-OPT profileType=\"" + profileType + serverType + "\"\n" +
                "-OPT PROF_enableAdminSecurity=\"true\"\n" +
                "-OPT PROF_profileName=\"" + profileName + "\"\n" +
                "-OPT PROF_profilePath=\"" + profilePath + "\"\n" +
                "-OPT PROF_hostName=\"" + hostName + "\"\n" +
                "-OPT PROF_nodeName=\"" + nodeName + "\"\n" +
                "-OPT PROF_cellName=\"" + cellName + "\"\n" +
                "-OPT PROF_startingPort=\"" + startingPort + "\"\n" +
                "-OPT PROF_validatePorts=\"true\"\n" +
                "-OPT traceFormat=\"ALL\"\n" +
                "-OPT traceLevel=\"5\"\n" +
                "-OPT PROF_adminUserName=\"" + adminUserName + "\"\n" +
                "-OPT PROF_adminPassword=\"" + adminPassword + "\"" );

        return response;
    }

    /**
     * New custom node with a profile: admin security is off, the dmgr credentials, host and port
     * are supplied, and PROF_federateLater is true.
     */
    private String setResponseInstallNewCustomWithProfile() {
        final String response = new String(

            "-OPT silentInstallLicenseAcceptance=\"true\"\n" +
                "-OPT installType=\"installNew\"\n" +
                "-OPT if_cip_modifyexistinginstall=\"customizationAndMaintenance\"\n" +
                "-OPT allowNonRootSilentInstall=\"true\"\n" +
                "-OPT disableOSPrereqChecking=\"true\"\n" +
                "-OPT disableNonBlockingPrereqChecking=\"true\"\n" +
                "-OPT feature=\"noFeature\"\n" +
                "-OPT profileType=\"custom\"\n" +
                "-OPT PROF_enableAdminSecurity=\"false\"\n" +
                "-OPT PROF_dmgrAdminUserName=\"" + adminUserName + "\"\n" +
                "-OPT PROF_dmgrAdminPassword=\"" + adminPassword + "\"\n" +
                "-OPT PROF_profileName=\"" + profileName + "\"\n" +
                "-OPT PROF_profilePath=\"" + profilePath + "\"\n" +
                "-OPT PROF_dmgrHost=\"" + dmgrHost + "\"\n" +
                "-OPT PROF_dmgrPort=\"" + dmgrPort + "\"\n" +
                "-OPT PROF_hostName=\"" + hostName + "\"\n" +
                "-OPT PROF_nodeName=\"" + nodeName + "\"\n" +
                "-OPT PROF_cellName=\"" + cellName + "\"\n" +
                "-OPT PROF_federateLater=\"true\"\n" +
                "-OPT PROF_startingPort=\"" + startingPort + "\"\n" +
                "-OPT traceFormat=\"ALL\"\n" +
                "-OPT traceLevel=\"5\"\n");

        return response;
    }

    /**
     * The dmgr feature response repeats the base dmgr profile settings, because with features the
     * base pass uses a no-profile response.
     */
    private String setResponseInstallWEBSVDM() {
        final String response = new String(

            "-OPT silentInstallLicenseAcceptance=\"true\"\n" +
                "-OPT if_cip_modifyexistinginstall=\"maintenanceOnly\"\n" +
                "-OPT installType=\"installNew\"\n" +
                "-OPT allowNonRootSilentInstall=\"true\"\n" +
                "-OPT disableOSPrereqChecking=\"true\"\n" +
                "-OPT disableNonBlockingPrereqChecking=\"true\"\n" +
                "-OPT traceFormat=\"text\"\n" +
                "-OPT traceLevel=\"CONFIG\"\n" +
                "-OPT profileType=\"" + profileType + serverType + "\"\n" +
                "-OPT PROF_enableAdminSecurity=\"true\"\n" +
                "-OPT PROF_profileName=\"" + profileName + "\"\n" +
                "-OPT PROF_profilePath=\"" + profilePath + "\"\n" +
                "-OPT PROF_hostName=\"" + hostName + "\"\n" +
                "-OPT PROF_nodeName=\"" + nodeName + "\"\n" +
                "-OPT PROF_cellName=\"" + cellName + "\"\n" +
                "-OPT PROF_startingPort=\"" + startingPort + "\"\n" +
                "-OPT PROF_validatePorts=\"true\"\n" +
                "-OPT PROF_adminUserName=\"" + adminUserName + "\"\n" +
                "-OPT PROF_adminPassword=\"" + adminPassword + "\"" );

        return response;
    }

    /**
     * Node feature responses use profileType standAlone together with the dmgr connection and
     * credential settings.
     */
    private String setResponseInstallWEBSVNode() {
        final String response = new String(

            "-OPT silentInstallLicenseAcceptance=\"true\"\n" +
                "-OPT if_cip_modifyexistinginstall=\"maintenanceOnly\"\n" +
                "-OPT installType=\"installNew\"\n" +
                "-OPT allowNonRootSilentInstall=\"true\"\n" +
                "-OPT disableOSPrereqChecking=\"true\"\n" +
                "-OPT disableNonBlockingPrereqChecking=\"true\"\n" +
                "-OPT traceFormat=\"text\"\n" +
                "-OPT traceLevel=\"CONFIG\"\n" +
                "-OPT profileType=\"standAlone\"\n" +
                "-OPT PROF_enableAdminSecurity=\"false\"\n" +
                "-OPT PROF_dmgrAdminUserName=\"" + adminUserName + "\"\n" +
                "-OPT PROF_dmgrAdminPassword=\"" + adminPassword + "\"\n" +
                "-OPT PROF_profileName=\"" + profileName + "\"\n" +
                "-OPT PROF_profilePath=\"" + profilePath + "\"\n" +
                "-OPT PROF_dmgrHost=\"" + dmgrHost + "\"\n" +
                "-OPT PROF_dmgrPort=\"" + dmgrPort + "\"\n" +
                "-OPT PROF_hostName=\"" + hostName + "\"\n" +
                "-OPT PROF_nodeName=\"" + nodeName + "\"\n" +
                "-OPT PROF_cellName=\"" + cellName + "\"\n" +
                "-OPT PROF_federateLater=\"true\"\n" +
                "-OPT PROF_startingPort=\"" + startingPort + "\"" );

        return response;
    }

    private String setResponseInstallEJB3DM() {
        final String response = new String(

            "-OPT silentInstallLicenseAcceptance=\"true\"\n" +
                "-OPT if_cip_modifyexistinginstall=\"maintenanceOnly\"\n" +
                "-OPT installType=\"installNew\"\n" +
                "-OPT allowNonRootSilentInstall=\"true\"\n" +
                "-OPT disableOSPrereqChecking=\"true\"\n" +
                "-OPT disableNonBlockingPrereqChecking=\"true\"\n" +
                "-OPT traceFormat=\"text\"\n" +
                "-OPT traceLevel=\"CONFIG\"\n" +
                "-OPT profileType=\"" + profileType + serverType + "\"\n" +
                "-OPT PROF_enableAdminSecurity=\"true\"\n" +
                "-OPT PROF_profileName=\"" + profileName + "\"\n" +
                "-OPT PROF_profilePath=\"" + profilePath + "\"\n" +
                "-OPT PROF_hostName=\"" + hostName + "\"\n" +
                "-OPT PROF_nodeName=\"" + nodeName + "\"\n" +
                "-OPT PROF_cellName=\"" + cellName + "\"\n" +
                "-OPT PROF_startingPort=\"" + startingPort + "\"\n" +
                "-OPT PROF_validatePorts=\"true\"\n" +
                "-OPT PROF_adminUserName=\"" + adminUserName + "\"\n" +
                "-OPT PROF_adminPassword=\"" + adminPassword + "\"" );

        return response;
    }

    private String setResponseInstallEJB3Node() {
        final String response = new String(

            "-OPT silentInstallLicenseAcceptance=\"true\"\n" +
                "-OPT if_cip_modifyexistinginstall=\"maintenanceOnly\"\n" +
                "-OPT installType=\"installNew\"\n" +
                "-OPT allowNonRootSilentInstall=\"true\"\n" +
                "-OPT disableOSPrereqChecking=\"true\"\n" +
                "-OPT disableNonBlockingPrereqChecking=\"true\"\n" +
                "-OPT traceFormat=\"text\"\n" +
                "-OPT traceLevel=\"CONFIG\"\n" +
                "-OPT profileType=\"standAlone\"\n" +
                "-OPT PROF_enableAdminSecurity=\"false\"\n" +
                "-OPT PROF_dmgrAdminUserName=\"" + adminUserName + "\"\n" +
                "-OPT PROF_dmgrAdminPassword=\"" + adminPassword + "\"\n" +
                "-OPT PROF_profileName=\"" + profileName + "\"\n" +
                "-OPT PROF_profilePath=\"" + profilePath + "\"\n" +
                "-OPT PROF_dmgrHost=\"" + dmgrHost + "\"\n" +
                "-OPT PROF_dmgrPort=\"" + dmgrPort + "\"\n" +
                "-OPT PROF_hostName=\"" + hostName + "\"\n" +
                "-OPT PROF_nodeName=\"" + nodeName + "\"\n" +
                "-OPT PROF_cellName=\"" + cellName + "\"\n" +
                "-OPT PROF_federateLater=\"true\"\n" +
                "-OPT PROF_startingPort=\"" + startingPort + "\"" );

        return response;
    }

    /**
     * No-profile base response, chosen when a feature pass supplies the profile settings.
     */
    private String setResponseInstallNewDmgrNoProfile() {
        final String response = new String(

            "-OPT silentInstallLicenseAcceptance=\"true\"\n" +
                "-OPT installType=\"installNew\"\n" +
                "-OPT if_cip_modifyexistinginstall=\"customizationAndMaintenance\"\n" +
                "-OPT allowNonRootSilentInstall=\"true\"\n" +
                "-OPT disableOSPrereqChecking=\"true\"\n" +
                "-OPT disableNonBlockingPrereqChecking=\"true\"\n" +
                "-OPT feature=\"noFeature\"\n" +
                "-OPT profileType=\"none\"\n" +
                "-OPT traceFormat=\"ALL\"\n" +
                "-OPT traceLevel=\"5\"" );

        return response;
    }

    private String setResponseInstallNewCustomNoProfile() {
        final String response = new String(

            "-OPT silentInstallLicenseAcceptance=\"true\"\n" +
                "-OPT installType=\"installNew\"\n" +
                "-OPT if_cip_modifyexistinginstall=\"customizationAndMaintenance\"\n" +
                "-OPT allowNonRootSilentInstall=\"true\"\n" +
                "-OPT disableOSPrereqChecking=\"true\"\n" +
                "-OPT disableNonBlockingPrereqChecking=\"true\"\n" +
                "-OPT feature=\"noFeature\"\n" +
                "-OPT profileType=\"none\"\n" +
                "-OPT traceFormat=\"ALL\"\n" +
                "-OPT traceLevel=\"5\"\n" );
        return response;
    }

    /**
     * Fixpack feature response with only the common options and no profile settings.
     */
    private String setResponseInstallWEBSV() {
        final String response = new String(

            "-OPT silentInstallLicenseAcceptance=\"true\"\n" +
                "-OPT if_cip_modifyexistinginstall=\"maintenanceOnly\"\n" +
                "-OPT installType=\"installNew\"\n" +
                "-OPT allowNonRootSilentInstall=\"true\"\n" +
                "-OPT disableOSPrereqChecking=\"true\"\n" +
                "-OPT disableNonBlockingPrereqChecking=\"true\"\n" +
                "-OPT traceFormat=\"text\"\n" +
                "-OPT traceLevel=\"CONFIG\"\n" );
        return response;
    }

    private String setResponseInstallEJB3() {
        final String response = new String(

            "-OPT silentInstallLicenseAcceptance=\"true\"\n" +
                "-OPT if_cip_modifyexistinginstall=\"maintenanceOnly\"\n" +
                "-OPT installType=\"installNew\"\n" +
                "-OPT allowNonRootSilentInstall=\"true\"\n" +
                "-OPT disableOSPrereqChecking=\"true\"\n" +
                "-OPT disableNonBlockingPrereqChecking=\"true\"\n" +
                "-OPT traceFormat=\"text\"\n" +
                "-OPT traceLevel=\"CONFIG\"" );

        return response;
    }

    /**
     * Fixpack base response: installType installAndPatch and profileType none.
     */
    private String setResponseApplyFixpack() {
        final String response = new String(

            "-OPT silentInstallLicenseAcceptance=\"true\"\n" +
                "-OPT installType=\"installAndPatch\"\n" +
                "-OPT if_cip_modifyexistinginstall=\"customizationAndMaintenance\"\n" +
                "-OPT allowNonRootSilentInstall=\"true\"\n" +
                "-OPT disableOSPrereqChecking=\"true\"\n" +
                "-OPT disableNonBlockingPrereqChecking=\"true\"\n" +
                "-OPT feature=\"noFeature\"\n" +
                "-OPT profileType=\"none\"\n" +
                "-OPT traceFormat=\"ALL\"\n" +
                "-OPT traceLevel=\"5\"\n" );

        return response;
    }

    /**
     * addFeature variants, used by setOptions only for WEBSVEJB3 fixpacks without caller-supplied
     * files.
     */
    private String setResponseFixpackWEBSV() {
        final String response = new String(

            "-OPT silentInstallLicenseAcceptance=\"true\"\n" +
                "-OPT if_cip_modifyexistinginstall=\"maintenanceOnly\"\n" +
                "-OPT installType=\"addFeature\"\n" +
                "-OPT allowNonRootSilentInstall=\"true\"\n" +
                "-OPT disableOSPrereqChecking=\"true\"\n" +
                "-OPT disableNonBlockingPrereqChecking=\"true\"\n" +
                "-OPT traceFormat=\"text\"\n" +
                "-OPT traceLevel=\"CONFIG\"\n" );
        return response;
    }

    private String setResponseFixpackEJB3() {
        final String response = new String(

            "-OPT silentInstallLicenseAcceptance=\"true\"\n" +
                "-OPT if_cip_modifyexistinginstall=\"maintenanceOnly\"\n" +
                "-OPT installType=\"addFeature\"\n" +
                "-OPT allowNonRootSilentInstall=\"true\"\n" +
                "-OPT disableOSPrereqChecking=\"true\"\n" +
                "-OPT disableNonBlockingPrereqChecking=\"true\"\n" +
                "-OPT traceFormat=\"text\"\n" +
                "-OPT traceLevel=\"CONFIG\"\n" );

        return response;
    }

    // joins values that were split on spaces back onto the preceding non-option argument
    private static String[] fixArgsWithSpace( String[] args ) {
        // The first element is always kept, even if it does not start with '-'. A non-option value
        // goes onto the previous element unless that element starts with '-', e.g. [-OPT, a=b, c]
        // becomes [-OPT, a=b c]. An empty array gives an empty array.
        LinkedList list = new LinkedList();

        for( int i = 0; i < args.length; i++ ) {
            if( i == 0 || args[ i ].startsWith( "-" ) ) {
                list.addLast( args[ i ] );
            } else {
                if( ( (String) list.getLast() ).startsWith( "-" ) ) {
                    list.addLast( args[ i ] );
                } else {
                    list.addLast( ( ( (String) list.removeLast() ) + " " + args[ i ] ).trim() );
                }
            }
        }

        String[] result = new String[ list.size() ];
        list.toArray( result );
        return result;
    }

    /**
     * Quotes everything after the first '=' when the argument contains a space, e.g.
     * installLocation=/opt/My WAS becomes installLocation="/opt/My WAS". Without '=', indexOf
     * gives -1, so the whole argument is quoted. The array is changed in place and returned.
     */
    private static String[] addQuotesToArgsWithSpace( String[] args ) {
        for( int i = 0; i < args.length; i++ ) {
            if( args[ i ].contains( " " ) ) {
                args[ i ] = args[ i ].substring( 0, args[ i ].indexOf( "=" ) + 1 ) + "\"" + args[ i ].substring( args[ i ].indexOf( "=" ) + 1 ) + "\"";
            }
        }
        return args;
    }


    /**
     * Decides from the installer logs whether an exception from the script means failure:
     * ArchiveRoot/logs/log.txt and installPath/logs/install/log.txt must both contain
     * INSTCONFSUCCESS. If either lacks it, or cannot be read, that log is dumped and an exception
     * is thrown; if both have it, the original exception is dropped with a warning.
     */
    private void handleError( Exception e ) throws Exception {
        //now query the log.txt file to see if there was a failure
        boolean installFailed = false;
        String fileName;
        String successString = "INSTCONFSUCCESS";

        //first check the main log file
        fileName = archiveRoot + sep + "logs/log.txt";
        if( !readlog( fileName, "INSTCONFSUCCESS" ) ) {
            installFailed = true;
            getLog().error( "WAS install command failed" );
            getLog().error( e.getCause(), e );
            getLog().error( "==================================================================" );
            getLog().error( "== Contents of " + fileName + " ==" );
            getLog().error( "==================================================================" );
            getLog().error( FileServices.readFileAsString( new File( fileName ) ) );
        }
        //then check the postinstall log file
        fileName = installPath + sep + "logs/install/log.txt";
        // The second log is checked even when the first one failed, so one run dumps both logs.
        if( !readlog( fileName, "INSTCONFSUCCESS" ) ) {
            installFailed = true;
            getLog().error( "==================================================================" );
            getLog().error( "== Contents of " + fileName + " ==" );
            getLog().error( "==================================================================" );
            getLog().error( FileServices.readFileAsString( new File( fileName ) ) );
        }
        if( installFailed ) {
            throw new Exception( "Task returned non-zero RC." );
        } else {
            getLog().warn( "ignoring the return code" );
        }
    }


    /**
     * Returns true as soon as any line has contained searchString, logging each matching line. A
     * null entry ends the scan with the result so far, and a file that cannot be read only gives a
     * warning and false.
     */
    private boolean readlog( String fileName, String searchString ) throws Exception {
        ArrayList<String> fileData;
        boolean stringFound = false;
        try {
            fileData = FileServices.readFile( fileName );
            for( String line : fileData ) {
                if( line == null ) {
                    return stringFound;
                }
                if( line.contains( searchString ) ) {
                    getLog().info( line );
                    stringFound = true;
                }

            }

        } catch( Exception e ) {
            getLog().warn( "could not read the file: " + fileName );
        }

        return stringFound;

    }
}
