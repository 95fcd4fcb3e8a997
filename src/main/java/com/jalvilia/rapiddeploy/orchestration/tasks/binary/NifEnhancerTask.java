/*
 * Writes a fixed XML package registry into the running user's home directory, at
 * .ibm/.nif/.nifregistry, with every entry pointing at the configured install path. runTask first
 * checks that the required parameters are present, then returns early on Windows or when the user
 * is root. Otherwise it reads installType and picks one of three private builders, each of which
 * pastes installPath into a hard-coded XML template. Finally it creates the directory and hands
 * the chosen text to FileServices. No state is kept between calls apart from what the inherited
 * base task holds.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractWebSphereBinaryTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task run by the orchestration framework through runTask; the base class supplies parameter
 * lookup, platform and user checks, the home directory and the task name used in log messages.
 */
public class NifEnhancerTask extends AbstractWebSphereBinaryTask {

  /**
   * Shared by every instance and returned from getLog, so inherited code that logs through
   * getLog() writes under this class's category.
   */
  private static final Log log = LogFactory.getLog(NifEnhancerTask.class);

  /**
   * Adds installPath to the inherited list of required task parameters, which runTask checks
   * through hasRequiredTaskParams before doing anything else. No other parameter is registered
   * here, so installType and NIFrequired may be absent without failing that check.
   */
  public NifEnhancerTask() {
    // ////////////////////////////////////////////////////////////////////////////////////
    // ADD REQUIRED PARAMETERS
    // ////////////////////////////////////////////////////////////////////////////////////

    getRequiredTaskParams().add("installPath");

  }

  /**
   * PREBUILT METHOD This method provides control over the log file used for this taskName
   */

  @Override
  protected Log getLog() {
    // Returns the class-level logger rather than creating one per call, so all instances log to
    // the same category.
    return log;
  }

  /**
   * Steps run in this order: parameter check, Windows and root checks, flag read, template choice,
   * directory creation, file write. Any return before the last step leaves the registry file
   * untouched. Exceptions from the base-class helpers or from FileServices are not caught here and
   * reach the caller through the throws clause.
   */
  public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

    // The error is logged before the throw so the task name appears in this task's log even if the
    // caller reports the exception elsewhere; nothing is written to disk on this path.
    if (!hasRequiredTaskParams()) {
      getLog().error("Task [ " + getTaskName() + " ]...FAILED...With the following exception.");
      throw new Exception("Not all required parameters have been provided to this task.");
    }

    String installPath = getValueFromScope("installPath", "", false);

    // The NIF enhancement is skipped on Windows and when run by the root user

    if (isWindows()) {
      // Returns without creating the directory or the file, so on Windows the task always succeeds
      // and has no effect.
      getLog().debug("Task [ " + getTaskName() + " ]... not required on the Windows platform");
      return;
    }

    // contentEquals is an exact, case-sensitive match, so only the user name "root" skips the
    // write; "Root" or "root2" go on to write the file. This check comes after the Windows check,
    // so on Windows the user name is never looked at.
    if (getUserName().contentEquals("root")) {
      getLog().debug("Task [ " + getTaskName() + " ]... not required for the root user");
      return;
    }

    // The optional NIFrequired parameter is read as text. It is not in the required list, so it
    // may come back null or empty.
    String tmpObject = this.getTaskParameterAsString("NIFrequired");
    Boolean NIFrequired;
    // A null or empty value means false. Otherwise Boolean.valueOf returns true only for "true" in
    // any letter case, so "TRUE" gives true while "yes" or "1" give false.
    if (tmpObject == null || tmpObject.equals("")) {
      NIFrequired = false;
    } else {
      NIFrequired = Boolean.valueOf(tmpObject);
    }

    // Execution continues past this check whatever the flag's value; the flag only decides whether
    // this debug line is logged, and the file is written in both cases.
    if (NIFrequired != true) {
      getLog().debug("Task [ " + getTaskName() + " ]... the nif file contains data for this cell .");
    }

    // The nif contents written depend on the value of installType

    String nifLocation = getHomeDirectory();
    // Reads installType with the default "installNew", which matches neither of the two special
    // values below, so an absent installType selects the base template.
    String installType = getValueFromScope("installType", "installNew", true);

    // Each branch of the chain below assigns nif, so it is never null when it reaches setContents.
    String nif = null;

    // String.equals is case-sensitive, so only the exact values "installEJB3" and "installWEBSV"
    // select the feature-pack templates; anything else, including "installejb3", falls through to
    // setBaseNif.
    if (installType.equals("installEJB3")) {
      nif = setEJB3Nif(installPath);
    } else if (installType.equals("installWEBSV")) {
      nif = setWEBSVNif(installPath);
    } else {
      nif = setBaseNif(installPath);
    }

    // Builds the directory from the home directory with the platform separator. For example, a
    // home of "/home/appuser" gives "/home/appuser/.ibm/.nif". mkdirs also creates a missing .ibm
    // parent and does nothing if the directory already exists. It runs before the write so the
    // registry file has a parent directory to land in.
    File nifDir = new File(nifLocation + File.separator + ".ibm" + File.separator + ".nif");
    nifDir.mkdirs();

    // Same directory path plus the file name, giving for example
    // "/home/appuser/.ibm/.nif/.nifregistry". Keep it in step with the directory above if either
    // path changes.
    File nifFile = new File(nifLocation + File.separator + ".ibm" + File.separator + ".nif" + File.separator + ".nifregistry");

    // Hands the selected XML text to FileServices.setContents for this file. This is the only side
    // effect of the task besides the directory creation.
    FileServices.setContents(nifFile, nif);
  }

  private String setEJB3Nif(String installPath) {
    return new String(
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!--Do not delete this file.  It is for IBM WebSphere Application Server internal use.-->\n<nifregistry>\n    <pak installrooturi=\"file://"
            + installPath + "/\" name=\"was.primary.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.primary.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.embed.common.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.embed.common.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.embed.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.embed.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.server.common.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.server.common.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.server.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.server.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.license.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.license.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.ndonly.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.ndonly.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.ndonly.common.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.ndonly.common.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.itlm.nd.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.itlm.nd.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.jre.pak\" paklocationuri=\"zip://" + installPath + "/properties/version/nif/backup/was.jre.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath + "/\" name=\"was.sdk.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.sdk.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"6.1.0-WS-WASSDK-AixPPC64-FP0000013\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/6.1.0-WS-WASSDK-AixPPC64-FP0000013.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"sdk.FP61013\" paklocationuri=\"zip://" + installPath + "/properties/version/nif/backup/sdk.FP61013.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"6.1.0-WS-WAS-AixPPC64-FP0000013\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/6.1.0-WS-WAS-AixPPC64-FP0000013.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.ndonly.FP61013\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.ndonly.FP61013.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.ndonly.common.FP61013\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.ndonly.common.FP61013.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.license.FP61013\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.license.FP61013.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.server.FP61013\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.server.FP61013.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.server.common.FP61013\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.server.common.FP61013.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.itlm.nd.FP61013\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.itlm.nd.FP61013.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.embed.FP61013\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.embed.FP61013.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.embed.common.FP61013\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.embed.common.FP61013.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"6.1.0.13-WS-WASFeature-EP0000013\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/6.1.0.13-WS-WASFeature-EP0000013.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"6.1.0.13-WS-WASEJB3-EP0000013\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/6.1.0.13-WS-WASEJB3-EP0000013.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"6.1.0.13-WS-WASEJB3-IFII000001\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/6.1.0.13-WS-WASEJB3-IFII000001.pak\" productid=\"ND\"/>\n    <product installrooturi=\"file://" + installPath
            + "/\" lastvisited=\"2010-07-31 13:29:41+0100\" productid=\"ND\" version=\"6.1.0.13\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"fep.ejb3.primary.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/fep.ejb3.primary.pak\" productid=\"EJB3\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"fep.ejb3.core.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/fep.ejb3.core.pak\" productid=\"EJB3\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"fep.ejb3.core.nd.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/fep.ejb3.core.nd.pak\" productid=\"EJB3\"/>\n    <product installrooturi=\"file://" + installPath
            + "/\" lastvisited=\"2010-07-31 13:30:48+0100\" productid=\"EJB3\" version=\"6.1.0.13\"/>\n</nifregistry>");

  }

  /**
   * Built the same way as setEJB3Nif, with the same layout. Here the fix-pack entries carry a
   * different level, and the feature section lists six packages and a closing product element, all
   * with productid WEBSERVICES. Only installPath varies between calls; the names, product ids,
   * versions and timestamps are fixed in the literal.
   */
  private String setWEBSVNif(String installPath) {
    return new String(
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!--Do not delete this file.  It is for IBM WebSphere Application Server internal use.-->\n<nifregistry>\n    <pak installrooturi=\"file://"
            + installPath + "/\" name=\"was.primary.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.primary.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.embed.common.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.embed.common.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.embed.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.embed.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.server.common.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.server.common.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.server.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.server.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.license.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.license.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.ndonly.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.ndonly.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.ndonly.common.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.ndonly.common.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.itlm.nd.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.itlm.nd.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.jre.pak\" paklocationuri=\"zip://" + installPath + "/properties/version/nif/backup/was.jre.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath + "/\" name=\"was.sdk.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.sdk.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"6.1.0-WS-WASSDK-AixPPC64-FP0000009\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/6.1.0-WS-WASSDK-AixPPC64-FP0000009.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"sdk.FP6109\" paklocationuri=\"zip://" + installPath + "/properties/version/nif/backup/sdk.FP6109.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"6.1.0-WS-WAS-AixPPC64-FP0000009\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/6.1.0-WS-WAS-AixPPC64-FP0000009.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.ndonly.FP6109\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.ndonly.FP6109.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.ndonly.common.FP6109\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.ndonly.common.FP6109.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.license.FP6109\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.license.FP6109.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.server.FP6109\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.server.FP6109.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.server.common.FP6109\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.server.common.FP6109.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.itlm.nd.FP6109\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.itlm.nd.FP6109.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.embed.FP6109\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.embed.FP6109.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"was.embed.common.FP6109\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/was.embed.common.FP6109.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"6.1.0.9-WS-WASFeature-EP0000009\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/6.1.0.9-WS-WASFeature-EP0000009.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"6.1.0.9-WS-WASWebSvc-EP0000009\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/6.1.0.9-WS-WASWebSvc-EP0000009.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"6.1.0.9-WS-WASFeature-IFII000002\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/6.1.0.9-WS-WASFeature-IFII000002.pak\" productid=\"ND\"/>\n    <product installrooturi=\"file://" + installPath
            + "/\" lastvisited=\"2010-08-03 09:23:52+0100\" productid=\"ND\" version=\"6.1.0.9\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"fep.websv.primary.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/fep.websv.primary.pak\" productid=\"WEBSERVICES\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"fep.websv.featurepack.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/fep.websv.featurepack.pak\" productid=\"WEBSERVICES\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"fep.websv.featurepack.nd.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/fep.websv.featurepack.nd.pak\" productid=\"WEBSERVICES\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"fep.websv.axis2pack.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/fep.websv.axis2pack.pak\" productid=\"WEBSERVICES\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"fep.websv.thinclient.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/fep.websv.thinclient.pak\" productid=\"WEBSERVICES\"/>\n    <pak installrooturi=\"file://" + installPath
            + "/\" name=\"fep.websv.webuipack.pak\" paklocationuri=\"zip://" + installPath
            + "/properties/version/nif/backup/fep.websv.webuipack.pak\" productid=\"WEBSERVICES\"/>\n    <product installrooturi=\"file://" + installPath
            + "/\" lastvisited=\"2010-08-03 09:25:17+0100\" productid=\"WEBSERVICES\" version=\"6.1.0.9\"/>\n</nifregistry>");

  }

  /**
   * Smallest template: the base ND packages, one extra pak entry and a single product element for
   * ND. Unlike the two feature-pack templates, it has no comment line after the XML declaration
   * and ends with a trailing newline. Its first pak line is also not indented, which only affects
   * layout, since XML ignores whitespace between elements.
   */
  private String setBaseNif(String installPath) {
    return new String("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<nifregistry>\n<pak installrooturi=\"file://" + installPath
        + "/\" name=\"was.primary.pak\" paklocationuri=\"zip://" + installPath
        + "/properties/version/nif/backup/was.primary.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
        + "/\" name=\"was.embed.common.pak\" paklocationuri=\"zip://" + installPath
        + "/properties/version/nif/backup/was.embed.common.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
        + "/\" name=\"was.embed.pak\" paklocationuri=\"zip://" + installPath
        + "/properties/version/nif/backup/was.embed.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
        + "/\" name=\"was.server.common.pak\" paklocationuri=\"zip://" + installPath
        + "/properties/version/nif/backup/was.server.common.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
        + "/\" name=\"was.server.pak\" paklocationuri=\"zip://" + installPath
        + "/properties/version/nif/backup/was.server.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
        + "/\" name=\"was.license.pak\" paklocationuri=\"zip://" + installPath
        + "/properties/version/nif/backup/was.license.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
        + "/\" name=\"was.ndonly.pak\" paklocationuri=\"zip://" + installPath
        + "/properties/version/nif/backup/was.ndonly.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
        + "/\" name=\"was.ndonly.common.pak\" paklocationuri=\"zip://" + installPath
        + "/properties/version/nif/backup/was.ndonly.common.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
        + "/\" name=\"was.itlm.nd.pak\" paklocationuri=\"zip://" + installPath
        + "/properties/version/nif/backup/was.itlm.nd.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
        + "/\" name=\"was.jre.pak\" paklocationuri=\"zip://" + installPath + "/properties/version/nif/backup/was.jre.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath + "/\" name=\"was.sdk.pak\" paklocationuri=\"zip://" + installPath
        + "/properties/version/nif/backup/was.sdk.pak\" productid=\"ND\"/>\n    <pak installrooturi=\"file://" + installPath
        + "/\" name=\"com.jalvilia.wasnd61_1.0.0.0was.ifcii.pak\" paklocationuri=\"zip://" + installPath
        + "/properties/version/nif/backup/com.jalvilia.wasnd61_1.0.0.0was.ifcii.pak\" productid=\"ND\"/>\n    <product installrooturi=\"file://" + installPath
        + "/\" lastvisited=\"2010-05-04 12:07:11+0100\" productid=\"ND\" version=\"6.1.0.0\"/>\n</nifregistry>\n");

  }
}
