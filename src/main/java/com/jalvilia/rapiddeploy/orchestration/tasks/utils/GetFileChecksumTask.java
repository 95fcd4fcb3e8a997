/*
 * Computes an MD5 or CRC32 checksum of an existing file through FileServices and stores it in the
 * job parameters under the name given by outputParameter. filePath and outputParameter are
 * required, and type selects the algorithm. A blank path, a missing file, or any other type, null
 * included, ends in RapidDeployException.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GetFileChecksumTask extends AbstractDeploymentTask {
	
	/**
	 * These are compared with the type parameter ignoring case, so "md5" and "Md5" both select
	 * MD5.
	 */
	private static final String CKSUM_MD5 			= "MD5";
	private static final String CKSUM_CRC32 		= "CRC32";
	
    /**
     * Constructor to specify the required parameters that are needed to
     * run the task.
     */
    public GetFileChecksumTask() {
        getRequiredTaskParams().add("filePath");
        getRequiredTaskParams().add("outputParameter");
    }

    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        // With a required parameter missing, nothing is computed or stored.
        if (hasRequiredTaskParams()) {
            final String filePath = getTaskParameterAsString("filePath");
            final String outputParameter = getTaskParameterAsString("outputParameter");
            // type is not a required parameter; a null type is reported as unsupported below.
            final String type = getTaskParameterAsString("type");
            
            if (StringUtils.isBlank(filePath)) {
                throw new RapidDeployException("filePath cannot be blank.");
            }
            
            final File fileToInvestigate = new File(filePath);
            
            // The checksum is computed only for a path that exists.
            if (!fileToInvestigate.exists()) {
                throw new RapidDeployException("A file at: " + filePath + " does not exist.");
            }
            
            String cksum = null;
            
            // The match ignores case; a type that selects neither branch is rejected.
            if (CKSUM_MD5.equalsIgnoreCase(type)) {
            	cksum = FileServices.getMD5CheckSum(filePath);		// MD5 check sum
            }
            
            // Tracing the branches: with "crc32", the first if is skipped and CRC32 is computed.
            // With "md5", MD5 is computed and the else-if does not throw. With "sha1" or null,
            // neither matches and the exception is thrown.
            if (CKSUM_CRC32.equalsIgnoreCase(type)) {
            	cksum = FileServices.getCRC32CheckSum(filePath);	// CRC32 checksum
            } else if (!CKSUM_MD5.equalsIgnoreCase(type)) {
                throw new RapidDeployException("Unsupported checksum type: " + type);
            }
            
            // When it is reached, cksum holds the result of exactly one of the two algorithms.
            getJobParams().put(outputParameter, cksum);
        }
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        // filePath and type remain subject to replacement.
        return Arrays.asList("outputParameter");
    }
}
