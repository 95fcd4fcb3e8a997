package com.jalvilia.rapiddeploy.utilities.io;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.VerifyJar;

/**
 * Checks the signatures of a jar, or of the jars of a directory selected by the patterns, with the Ant
 * verifyjar task (which runs the JDK's jarsigner).
 */
public class AntBasedVerifyJar {

	private static final Log log = LogFactory.getLog(AntBasedVerifyJar.class);

	public void doVerify(String targetDir, String targetFile, boolean failOnError, String includes, String excludes) {
		Project project = AntProject.create(log, false);
		VerifyJar verify = AntProject.task(project, new VerifyJar(), "verifyjar");
		if (StringUtils.isNotBlank(targetFile)) {
			verify.setJar(new File(targetFile));
		} else {
			verify.addFileset(AntProject.fileSet(project, targetDir, includes, excludes));
		}
		AntProject.execute(verify, failOnError, log);
	}
}
