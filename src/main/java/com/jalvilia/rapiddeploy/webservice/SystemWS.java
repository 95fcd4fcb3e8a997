package com.jalvilia.rapiddeploy.webservice;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.service.security.SecurityService;
import com.jalvilia.rapiddeploy.utilities.compress.ZipArchiveFileHelper;
import com.jalvilia.rapiddeploy.utilities.config.ManifestUtil;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.web.managedbean.help.ActiveSessionCounter;

import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <pre>
 * Web Service Endpoint ({@linkplain RestController}) for RapidDeploy system-level endpoints.
 * Current operations:
 *   - <b>Endpoint System Configuration : {@code General Information}</b>
 *       - Retrieves RapidDeploy environment and system information.
 *       - <b>Endpoint Method : {@code @GetMapping(value = "/general-info")}</b>
 *       - <b>Requires Authorization</b>
 *   - <b>Endpoint System Configuration : {@code Configuration}</b>
 *       - Retrieves RapidDeploy configuration details.
 *       - <b>Endpoint Method : {@code @GetMapping(value = "/configuration")}</b>
 *       - <b>Requires Authorization</b>
 *   - <b>Endpoint System Configuration : {@code Application Logs}</b>
 *       - Download RapidDeploy application logs as a zip file (application-logs-{date-time}.zip).
 *       - <b>Endpoint Method : {@code @GetMapping(value = "/application-logs")}</b>
 *       - <b>Requires Authorization</b>
 * </pre>
 */
@RestController
@RequestMapping("/system")
public class SystemWS extends AbstractWebService {

	@Autowired
    ServletContext context;

    @Inject
    protected SecurityService securityService;

    /**
     * Retrieves the RapidDeploy system information details as plain text key=value lines.
     * 
     * @param authorization The authorization header.
     * @return The system information details, one {@code key=value} per line.
     */
    @GetMapping(value = "/general-info", produces = MediaType.TEXT_PLAIN_VALUE)
	public ResponseEntity<?> getGeneralInfo(@RequestHeader("Authorization") String authorization) throws Exception{
		return callObjectService(authorization, "getGeneralInfo", new Callable<ResponseEntity<?>>() {
			public ResponseEntity<?> call() throws Exception {
				List<EnvironmentProperty> systemInfoList = new ArrayList<EnvironmentProperty>();
				Map<String, String> manifestDetails = ManifestUtil.getManifestDetails(context.getResourceAsStream("/META-INF/MANIFEST.MF"));
				// getInitParameter returns null when the parameter is not set, and that null is
				// passed on as is.
				String projectStage = context.getInitParameter("jakarta.faces.PROJECT_STAGE");
				systemInfoList.addAll(securityService.getSystemInfo(manifestDetails, projectStage));
				// Appended after the security service entries, so the session count is always the
				// last line.
				systemInfoList.add(new EnvironmentProperty("Active Session count", String.valueOf(ActiveSessionCounter.getActiveSessions())));
				
				// Only the formatting sits inside this try. Failures while collecting the
				// properties above propagate out of call() to callObjectService instead of being
				// turned into messages here.
				try {
					StringBuilder sb = new StringBuilder();
			        for(EnvironmentProperty property : systemInfoList) {
			        	// Each property becomes one line, e.g. key "Active Session count" with
			        	// value 3 gives "Active Session count=3" plus the platform line separator
			        	// ("\n" or "\r\n"). An empty list gives an empty 200 body.
			        	sb.append(property.getKey()).append("=").append(property.getRawValue()).append(System.lineSeparator());
			        }
			        // getBytes() with no argument encodes with the platform default charset.
			        ByteArrayInputStream bais = new ByteArrayInputStream(sb.toString().getBytes());
			        return ResponseEntity.ok(readBytesAndClose(bais));
				} catch(Exception e) {
		        	List<Message> msgs = new ArrayList<Message>();
		            msgs.add(new Message(Severity.ERROR, "getGeneralInfo", e.getMessage(), e));
		            return convertMessages("getGeneralInfo", msgs);
		        }
			}
		});
	}

    /**
     * Retrieves the RapidDeploy setting and configuration details as plain text key=value lines.
     * 
     * @param authorization The authorization header.
     * @return The configuration and setting details, one {@code key=value} per line.
     */
    @GetMapping(value = "/configuration", produces = MediaType.TEXT_PLAIN_VALUE)
	public ResponseEntity<?> getConfiguration(@RequestHeader("Authorization") String authorization) throws Exception{
		return callObjectService(authorization, "getConfiguration", new Callable<ResponseEntity<?>>() {
			public ResponseEntity<?> call() throws Exception {
				// Unlike general-info, the property lookup is also inside this try, so its
				// failures become messages too.
				try {
					StringBuilder sb = new StringBuilder();
			        for(EnvironmentProperty property : securityService.getRapidDeployProperties()) {
			        	sb.append(property.getKey()).append("=").append(property.getRawValue()).append(System.lineSeparator());
			        }
			        ByteArrayInputStream bais = new ByteArrayInputStream(sb.toString().getBytes());
			        return ResponseEntity.ok(readBytesAndClose(bais));
		        } catch(Exception e) {
		        	List<Message> msgs = new ArrayList<Message>();
		            msgs.add(new Message(Severity.ERROR, "getConfiguration", e.getMessage(), e));
		            return convertMessages("getConfiguration", msgs);
		        }
			}
		});
	}

    /**
     * Downloads the application log file as a zip file.
     * 
     * @param authorization The authorization header.
     * @return The zip file content as ResponseEntity.
     */
    @GetMapping(value = "/application-logs", produces="application/zip")
	public ResponseEntity<?> getApplicationLogs(@RequestHeader("Authorization") String authorization) throws Exception{
		return callObjectService(authorization, "getApplicationLogs", new Callable<ResponseEntity<?>>() {
			public ResponseEntity<?> call() throws Exception {
				// Declared outside the try so the finally block can remove the temp archive
				// whatever happens after it is named.
				File zipFile = null;
				try {
					File appLogsFile = securityService.getSystemLogFile();
					// A null or unreadable log file returns 404 with a plain-text body before any
					// temp file is named, so the finally block has nothing to delete.
					if(appLogsFile == null || !appLogsFile.canRead()) {
						return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Application Logs NOT FOUND.");
					}
					// The archive goes in the OS temp directory and is named from the global
					// config's log-name date, e.g. application-logs-<date>.zip. The same name is
					// sent in Content-Disposition.
					zipFile = new File(OsUtils.getTmpDir()+File.separator+"application-logs-"+getGlobalConfig().createDateForLogName()+".zip");
					ZipArchiveFileHelper.createNewZip(zipFile, Arrays.asList(appLogsFile));
					return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION,
						"attachment; filename=" + zipFile.getName()).body(readBytesAndClose(zipFile));
				} catch(Exception e) {
		        	List<Message> msgs = new ArrayList<Message>();
		            msgs.add(new Message(Severity.ERROR, "getApplicationLogs", e.getMessage(), e));
		            return convertMessages("getApplicationLogs", msgs);
		        } finally {
		        	// Runs on every path, including a failed zip. By then readBytesAndClose has
		        	// already pulled the archive into memory for the body, so deleting the temp
		        	// file does not affect the response.
		        	if(zipFile != null) zipFile.delete();
		        }
			}
		});
	}
}
