/*
 * Static helper that copies one path to another through CoreTaskHelper.copy, with onlyIfNewer
 * passed along. failOnError decides what happens when the source is unreadable or the copy throws.
 * When it is true, the exception propagates. When it is false, the problem is logged and the
 * method returns normally.
 */
package com.jalvilia.rapiddeploy.orchestration.core;

import com.jalvilia.rapiddeploy.orchestration.utils.CoreTaskHelper;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CopyTaskCore {

	private static final Log log = LogFactory.getLog(CopyTaskCore.class);
	
	/**
	 * 
	 * Core Method for Consistency of Operations.
	 * 
	 * @param sourcePath
	 * @param targetPath
	 * @param failOnError
	 * @param onlyIfNewer
	 * @throws Exception 
	 */
	public static void copy(String sourcePath, String targetPath, 
	        boolean failOnError, boolean onlyIfNewer) throws Exception {
		
		File lfileSource = new File(sourcePath);
		File lfileTarget = new File(targetPath);
		// When failOnError is false, an unreadable source is only logged and the copy is still
		// attempted. Any failure from that copy is then logged too.
		if (!lfileSource.canRead() )
        {
            if (failOnError) { throw new Exception("Cannot read: " + sourcePath); }
            else { log.error("Cannot read: " + sourcePath); 
                log.info("Continuing as failOnError: " + failOnError); }
        }
		
		log.info("Copying from: " + sourcePath +
				" to: " + targetPath + 
				" with onlyIfNewer: " + onlyIfNewer);
		
		try {
			CoreTaskHelper.copy(lfileSource, lfileTarget, onlyIfNewer);
		} catch (Exception e) {
			// The original exception is rethrown unchanged, so callers see the helper's own error
			// type.
			if (failOnError) { throw e; }
			else
			{
				log.error("Core Task [ CopyTaskCore ]...FAILED...With the following exception.");
				log.error(e.getMessage(), e);
				log.info("Continuing as failOnError: " + failOnError);
			}
		}
	}
}
